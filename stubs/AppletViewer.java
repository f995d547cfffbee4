/*
 * Stand-in for the browser's Java plug-in, which is not part of this project.
 * Reads the page at the URL given, takes each <param name="..." value="..."> of it,
 * creates Updater, hands it those values and the page's folder as its code base,
 * puts it in a Frame and calls init() and start().
 * Run: java -cp target/classes stubs/AppletViewer.java http://localhost/updater.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
  /**
   * Takes a param only when name comes before value, both in double quotes. The plug-in reads the
   * attributes in any order.
   */
  private static final Pattern PARAM =
    Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

  private final URL page;
  private final Map<String, String> params = new HashMap<>();

  AppletViewer(URL page) throws Exception
  {
    this.page = page;
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher m = PARAM.matcher(html);
    while (m.find())
      params.put(m.group(1), m.group(2));
  }

  public static void main(String[] args) throws Exception
  {
    AppletViewer viewer = new AppletViewer(new URL(args[0]));
    Updater applet = new Updater();
    applet.setStub(viewer);

    Frame frame = new Frame("Updater");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    frame.add(applet);
    frame.setSize(500, 180);
    frame.setVisible(true);

    applet.init();
    applet.start();
    frame.validate();
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase()
  {
    try { return new URL(page, "."); }
    catch (Exception e) { return page; }
  }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext: showDocument prints where the browser would go
  public void showDocument(URL url) { System.out.println(url); }
  public void showDocument(URL url, String target) { showDocument(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
