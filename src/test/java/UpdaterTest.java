/*
 * Tests Updater by starting it through a proxy stub and checking how it talks to a fake device.
 * The stub reads page parameters from a map and records showDocument calls. The device is a local
 * HttpServer that logs each request as path, query and body, and replies with whatever Answer the
 * test registered for that path. A test sets parameters and answers, runs init and start, and
 * waits until the restart CGI is requested. It then checks the recorded requests, the label texts
 * and the Swing state. The server, answers and request log are static and shared; setUp clears
 * them and closeWindows disposes leftover windows.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives Updater as the browser's plug-in does, against a device played by a
 * small HTTP server on localhost port 80 that answers as each test sets.
 */
@SuppressWarnings("removal")
public class UpdaterTest
{
  /**
   * Builds the reply from the trimmed request body; if it throws, the handler sends an empty reply
   * instead.
   */
  interface Answer { String to(String body) throws Exception; }

  /**
   * One key per line, in the order the getlang request lists them, so each text the applet shows
   * equals its key, e.g. the button reads "ABORT-BUT".
   */
  static final String TEXTS = "ABORT-BUT\nSTATE-CONN\nCONN-ERR\nCONN-OK\nUPG-OK\nUPG-ERR\nWARNING\nCLOSE-BUT\nJVMPERMISS\n";
  /**
   * A request for this path marks the end of an update run, both on success and after a failure or
   * abort.
   */
  static final String RESTART = "/cgi-bin/apache-restart.cgi";

  /**
   * The collections below are concurrent because server threads add to them while the test thread
   * reads and streams them.
   */
  static HttpServer device;
  static final Map<String, Answer> answers = new ConcurrentHashMap<>();
  static final List<String> requests = new CopyOnWriteArrayList<>();

  /**
   * Per-test state filled by the stub and label listeners; labelTexts keeps every text change of
   * both labels in order.
   */
  final Map<String, String> params = new HashMap<>();
  final List<String> shownDocuments = new CopyOnWriteArrayList<>();
  final List<String> labelTexts = new CopyOnWriteArrayList<>();

  @BeforeClass
  public static void startDevice() throws Exception
  {
    device = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
    device.createContext("/", ex -> {
      // Trimming drops the trailing newline, so answers can compare bodies like "/tmp/dl/0.txt"
      // exactly.
      String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
      String path = ex.getRequestURI().getPath();
      String query = ex.getRequestURI().getRawQuery();
      requests.add(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
      String text;
      // Paths with no registered answer get an empty reply.
      try { text = answers.getOrDefault(path, b -> "").to(body); }
      catch (Exception e) { text = ""; }
      // Length 0 sends the body chunked with unknown length; it ends at close.
      ex.sendResponseHeaders(200, 0);
      ex.getResponseBody().write(text.getBytes(UTF_8));
      ex.close();
    });
    device.start();
  }

  @AfterClass
  public static void stopDevice() { device.stop(0); }

  @Before
  public void setUp()
  {
    // Static state survives between tests, so each test starts with an empty log and only the
    // texts answer.
    answers.clear();
    requests.clear();
    answers.put("/cgi-bin/getlang.cgi", b -> TEXTS);
    // No downloads and no after-CGIs by default, so a plain run goes straight from texts to the
    // end.
    params.put("NUMDNLOAD", "0");
    params.put("NUMAFTERCGI", "0");
  }

  @After
  public void closeWindows()
  {
    // Without this, a dialog left by one test would be found by openDialog or counted in a later
    // one.
    for (Window w : Window.getWindows())
      w.dispose();
  }

  // --- helpers ---

  Updater newApplet()
  {
    Updater applet = new Updater();
    // One proxy serves as both stub and context, so getAppletContext returns the proxy itself;
    // unknown parameters come back null, which is how tests exercise defaults.
    applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { AppletStub.class, AppletContext.class }, (host, m, a) -> {
        switch (m.getName()) {
          case "getParameter": return params.get(a[0]);
          case "getCodeBase": case "getDocumentBase": return new URL("http://localhost/");
          case "getAppletContext": return host;
          case "isActive": return true;
          case "showDocument": shownDocuments.add(a[0].toString()); return null;
          default: return null;
        }
      }));
    // PropertyChangeSupport skips equal old and new values, so a text set twice in a row is logged
    // once.
    applet.state_label.addPropertyChangeListener("text", e -> labelTexts.add((String) e.getNewValue()));
    applet.progress_label.addPropertyChangeListener("text", e -> labelTexts.add((String) e.getNewValue()));
    return applet;
  }

  /** Starts an applet as the plug-in does and waits for its last call, the web server restart. */
  Updater runUpdate()
  {
    Updater applet = newApplet();
    applet.init();
    applet.start();
    await(() -> requests.contains(RESTART));
    return applet;
  }

  /**
   * Polls every 50 ms for up to 20 s and fails with the request log, which shows how far the
   * applet got.
   */
  static void await(BooleanSupplier condition)
  {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline)
        fail("timed out; device was asked: " + requests);
      try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /**
   * Depth-first over nested containers, with a parent listed before its own children.
   */
  static <T extends Component> List<T> find(Container c, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(find((Container) child, type));
    }
    return found;
  }

  static void click(Container c, String text) throws Exception
  {
    // get() throws if no button has that text; invokeAndWait runs the click and its listeners on
    // the event thread before returning.
    JButton button = find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    SwingUtilities.invokeAndWait(button::doClick);
  }

  /** Download i of the page: files/i.txt into /tmp/dl/i.txt. */
  void download(int i, String len)
  {
    // NUMDNLOAD becomes i + 1, so calls must go in order from 0: download(0) then download(1)
    // gives two downloads.
    params.put("NUMDNLOAD", String.valueOf(i + 1));
    params.put("DNLOADURL_" + i, "http://localhost/files/" + i + ".txt");
    params.put("DNLOADDST_" + i, "/tmp/dl/" + i + ".txt");
    params.put("DNLOADLEN_" + i, len);
    params.put("DNLOADMSG_" + i, "Fetching " + i);
  }

  int requestIndex(String request)
  {
    assertTrue(request + " in " + requests, requests.contains(request));
    // indexOf gives the first occurrence, which the tests compare to check ordering.
    return requests.indexOf(request);
  }

  // --- tests ---

  @Test
  public void textsAndPanelComeInThePageLanguageAndColours()
  {
    params.put("LANGSTR", "it");
    params.put("BGCOLOR", "#102030");
    params.put("FGCOLOR", "#a0b0c0");
    Updater applet = runUpdate();
    // The texts request body is LANGTEXT=language|applet-updater|, then each key followed by a
    // bar.
    assertEquals("/cgi-bin/getlang.cgi LANGTEXT=it|applet-updater|ABORT-BUT|STATE-CONN|CONN-ERR|CONN-OK|UPG-OK|UPG-ERR|WARNING|CLOSE-BUT|JVMPERMISS|",
                 requests.get(0));
    assertEquals("ABORT-BUT", applet.button.getText());
    assertEquals(new Color(0x102030), applet.getBackground());
    assertEquals(new Color(0xa0b0c0), applet.state_label.getForeground());

    // without the parameters: English, black on white
    params.remove("LANGSTR");
    params.remove("BGCOLOR");
    params.remove("FGCOLOR");
    // Clearing makes get(0) the second applet's first request; labelTexts is not needed here and
    // stays as is.
    requests.clear();
    applet = runUpdate();
    assertTrue(requests.get(0).startsWith("/cgi-bin/getlang.cgi LANGTEXT=en|applet-updater|"));
    assertEquals(Color.white, applet.getBackground());
    assertEquals(Color.black, applet.progress_label.getForeground());
  }

  @Test
  public void refusedFileAccessShowsThePermissionWarning() throws Exception
  {
    Updater applet = newApplet();
    // init runs on its own thread so the security manager can refuse only that thread while the
    // test thread keeps polling.
    Thread starter = new Thread(applet::init);
    Permission userDir = new PropertyPermission("user.dir", "read");
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p)
      {
        // All other permission checks pass; only reading user.dir from the starter thread fails,
        // standing for refused file access.
        if (Thread.currentThread() == starter && userDir.equals(p))
          throw new SecurityException("refused: " + p);
      }
    });
    try {
      starter.start();
      await(() -> openDialog() != null);
      JDialog warning = openDialog();
      assertEquals("WARNING", warning.getTitle());
      assertTrue(warning.isModal());
      assertTrue(find(warning, JLabel.class).stream().anyMatch(l -> "JVMPERMISS".equals(l.getText())));

      // Closing the warning lets init return and sends the browser to closew.html under the code
      // base.
      click(warning, "CLOSE-BUT");
      starter.join(5000);
      assertFalse(starter.isAlive());
      assertFalse(warning.isVisible());
      assertEquals(List.of("http://localhost/closew.html"), shownDocuments);
      assertFalse("no update without permission", requests.contains(RESTART));
    }
    finally {
      // Removing the manager keeps the later tests unaffected.
      System.setSecurityManager(null);
    }
  }

  /**
   * Returns the first visible JDialog, or null when none is open.
   */
  static JDialog openDialog()
  {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isVisible())
        return (JDialog) w;
    return null;
  }

  @Test
  public void dialUpAnimatesDotsAndAFailedConnectionStopsTheUpdate()
  {
    params.put("DIALUP", "1");
    download(0, "4");
    // The 1.5 s delay keeps dialling long enough for the dot animation to reach ". . ".
    answers.put("/cgi-bin/updialup.sh", b -> { Thread.sleep(1500); return "DOK\n"; });
    // A length of 4 matches DNLOADLEN, so the download counts as complete.
    answers.put("/cgi-bin/updater-len.cgi", b -> "4\n");
    Updater applet = runUpdate();
    assertTrue(labelTexts.contains("STATE-CONN"));
    assertTrue("dots while dialling: " + labelTexts, labelTexts.contains(". . "));
    assertTrue(labelTexts.contains("CONN-OK"));
    assertTrue(requestIndex("/cgi-bin/updialup.sh") < requestIndex("/cgi-bin/updater.cgi http://localhost/files/0.txt /tmp/dl/0.txt"));
    assertTrue(requestIndex("/cgi-bin/updater-len.cgi /tmp/dl/0.txt") < requestIndex("/cgi-bin/downdialup.sh"));
    assertEquals("UPG-OK", applet.progress_label.getText());

    // DERROR fails the connection: no updater CGI is asked, yet the line is still hung up and the
    // update ends in UPG-ERR.
    answers.put("/cgi-bin/updialup.sh", b -> "DERROR\n");
    requests.clear();
    labelTexts.clear();
    applet = runUpdate();
    assertTrue(labelTexts.contains("CONN-ERR"));
    assertFalse(labelTexts.contains("CONN-OK"));
    assertTrue(requests.stream().noneMatch(r -> r.startsWith("/cgi-bin/updater")));
    requestIndex("/cgi-bin/downdialup.sh");
    assertEquals("UPG-ERR", applet.progress_label.getText());
  }

  @Test
  public void downloadsEachFileWithProgress() throws Exception
  {
    download(0, "3");
    download(1, "7");
    // Chooses the length by the file path in the body: 3 for file 0, 7 for file 1, matching each
    // DNLOADLEN.
    Answer lengths = b -> b.equals("/tmp/dl/0.txt") ? "3\n" : "7\n";
    answers.put("/cgi-bin/updater-len.cgi", lengths);
    Updater applet = runUpdate();
    requestIndex("/cgi-bin/updater.cgi http://localhost/files/0.txt /tmp/dl/0.txt");
    requestIndex("/cgi-bin/updater.cgi http://localhost/files/1.txt /tmp/dl/1.txt");
    requestIndex("/cgi-bin/updater-len.cgi /tmp/dl/1.txt");
    assertEquals(List.of("Fetching 0", "3 / 3", "Fetching 1", "7 / 7"),
                 labelTexts.stream().filter(t -> t.startsWith("Fetching") || t.contains(" / ")).toList());
    assertEquals("UPG-OK", applet.progress_label.getText());

    // a length that is no number yet is asked for again at the same pace
    answers.put("/cgi-bin/updater-len.cgi", b -> "busy\n");
    requests.clear();
    // init alone drives the update here; the await below shows the run still reaches the restart.
    newApplet().init();
    Thread.sleep(1500);
    long asked = requests.stream().filter(r -> r.startsWith("/cgi-bin/updater-len.cgi")).count();
    // At most 4 length requests in 1.5 s shows a non-number reply does not trigger rapid
    // re-asking.
    assertTrue("asked " + asked + " times in 1.5 s", asked <= 4);
    // Restoring real lengths lets this run finish before the next test clears the shared answers.
    answers.put("/cgi-bin/updater-len.cgi", lengths);
    await(() -> requests.contains(RESTART));
  }

  @Test
  public void abortStopsTheDownloadsAndFailsTheUpdate() throws Exception
  {
    download(0, "5");
    params.put("NUMAFTERCGI", "1");
    params.put("AFTERCGI_0", "check.cgi");
    // A length of 0 never reaches 5, so the download stays in progress until the abort.
    answers.put("/cgi-bin/updater-len.cgi", b -> "0\n");
    Updater applet = newApplet();
    applet.init();
    // Waiting for the first length request makes the abort land in the middle of the download.
    await(() -> requests.contains("/cgi-bin/updater-len.cgi /tmp/dl/0.txt"));
    click(applet, "ABORT-BUT");
    await(() -> requests.contains(RESTART));
    assertEquals("UPG-ERR", applet.progress_label.getText());
    // After an abort, neither the after-CGIs nor the log are asked for.
    assertFalse(requests.contains("/cgi-bin/check.cgi"));
    assertFalse(requests.contains("/cgi-bin/updater-log.cgi"));
  }

  @Test
  public void afterCgisGoOnWhileTheyAnswerUpdateOk()
  {
    params.put("NUMAFTERCGI", "3");
    // The part after ? travels as the raw query, giving the request "/cgi-bin/ok.cgi?/tmp/a.txt".
    params.put("AFTERCGI_0", "ok.cgi?/tmp/a.txt");
    params.put("AFTERCGI_1", "bad.cgi");
    params.put("AFTERCGI_2", "never.cgi");
    params.put("AFTERMSG_0", "Checking a");
    params.put("CGIOKSTRING", "Checked");
    params.put("CGIERRSTRING", "Broken");
    // UPDATEOK lets the next CGI run; the ERROR reply stops the chain, so never.cgi is not
    // requested.
    answers.put("/cgi-bin/ok.cgi", b -> "UPDATEOK\n");
    answers.put("/cgi-bin/bad.cgi", b -> "ERROR bad\n");
    Updater applet = runUpdate();
    assertFalse("Abort is off while they run", applet.button.isEnabled());
    // AFTERMSG shows before a CGI, CGIOKSTRING after a success and CGIERRSTRING after a failure.
    assertTrue(labelTexts.indexOf("Checking a") < labelTexts.indexOf("Checked"));
    assertTrue(labelTexts.indexOf("Checked") < labelTexts.indexOf("Broken"));
    assertTrue(requestIndex("/cgi-bin/ok.cgi?/tmp/a.txt") < requestIndex("/cgi-bin/bad.cgi"));
    assertFalse(requests.contains("/cgi-bin/never.cgi"));
    assertEquals("UPG-ERR", applet.progress_label.getText());
    assertFalse("no log after a failure", requests.contains("/cgi-bin/updater-log.cgi"));
  }

  @Test
  public void aSuccessShowsTheLogWhenItHasLines() throws Exception
  {
    // A log with lines opens a non-modal window holding exactly that text.
    answers.put("/cgi-bin/updater-log.cgi", b -> "wrote a\nwrote b\n");
    Updater applet = runUpdate();
    assertEquals("UPG-OK", applet.progress_label.getText());
    // Only two components remain once the button panel is removed.
    assertEquals("the button panel goes", 2, applet.getComponentCount());
    JDialog log = applet.logWindowStuff;
    assertTrue(log.isVisible());
    assertFalse(log.isModal());
    assertEquals("WARNING", log.getTitle());
    assertEquals("wrote a\nwrote b\n", applet.logWindowTA.getText());
    // The dialog's close button is found inside its content pane.
    click(log.getContentPane(), "CLOSE-BUT");
    assertFalse(log.isVisible());

    // An empty log is still requested but opens no window, leaving logWindowStuff null.
    answers.put("/cgi-bin/updater-log.cgi", b -> "");
    requests.clear();
    applet = runUpdate();
    assertTrue(requests.contains("/cgi-bin/updater-log.cgi"));
    assertNull("an empty log opens no window", applet.logWindowStuff);
  }
}
