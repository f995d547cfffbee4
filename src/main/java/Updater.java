import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/** 
 * 
 *  Updater
 *  ============
 *  This is the front end code of the Applet, as seen by the customer
 *  during the update procedure.
 *  It gets its configuration options via its own parameters
 */

public class Updater extends Applet implements ActionListener
{

  public int filelen;
  public String filename_dst;
  public String filename;

  public JLabel state_label=new JLabel("", JLabel.CENTER);
  public JLabel progress_label=new JLabel("", JLabel.CENTER);
  public JButton button;
  /**
   * 0 runs, 1 aborts or failed, 2 means dial-up not yet confirmed. Volatile because the event
   * thread and Downloader both write it.
   */
  public volatile int stop_everything=0;
  public Panel pan;
  public Color myBgColor=Color.white;
  public Color myFgColor=Color.black;
  /**
   * Taken from the DIALUP parameter in Downloader.
   */
  public int isDialup=0;
  /**
   * Read by DotAnimator on its own thread, hence volatile.
   */
  public volatile int doPoints=0;
  public JDialog logWindowStuff;
  public TextArea logWindowTA=new TextArea();
  /**
   * Captured once when the applet is constructed.
   */
  public Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();

  // Size of the table of strings read from getlang.cgi
  public final static int MAX_LANG_STRINGS = 100;

  /**
   * The code uses index 0 for the button, 1-3 for dial-up text, 4-5 for the result, 6 for titles,
   * 7 for Close and 8 for the sandbox message, matching the keys requested after the first token.
   */
  public String langStrings[]=new String[MAX_LANG_STRINGS];

  private JDialog waitWindow;
  private int screenX=800;
  private int screenY=600;
  private GridLayout gr_lo_0_1=new GridLayout(0,1);
  private Color blu_chiaro=new Color(6656945);


  // When loaded, let's get translation strings
  // And then supply customer with the Wait Window so that he can find out
  // that JVM complains about our doing stuff here!

  public void init() {

    // We make up our language before anything else,
    // so that the Wait Window can already show translated text.

    // Local vars which we need in here:
    String lbuf="";
    // Used when LANGSTR is not given.
    String lang = "en";

    if (null!=getParameter("LANGSTR"))
    {
       lang = getParameter("LANGSTR");
    }

    try
    {
       // Runs before any UI is built, so every label below can use the translated strings.
       URL urlx = new URL("http://" + getCodeBase().getHost() + "/cgi-bin/getlang.cgi");
       URLConnection urlconnx= urlx.openConnection();
       urlconnx.setDoOutput(true);

       PrintWriter prnt_wrtrx=new PrintWriter(urlconnx.getOutputStream());

       // Strings we want:
       // applet-updater|ABORT-BUT|STATE-CONN|CONN-ERR|CONN-OK|UPG-OK|UPG-ERR|WARNING|CLOSE-BUT|JVMPERMISS|
       prnt_wrtrx.println("LANGTEXT="+lang+
                          "|applet-updater|ABORT-BUT|STATE-CONN|CONN-ERR|CONN-OK|UPG-OK|UPG-ERR|WARNING|CLOSE-BUT|JVMPERMISS|");
       prnt_wrtrx.close();

       int conta2 = 0;
       Charset utf8inx = Charset.forName("UTF-8");
       InputStreamReader inputstreamreaderx=new InputStreamReader(urlconnx.getInputStream(), utf8inx);
       BufferedReader in = new BufferedReader(inputstreamreaderx);
       while ((lbuf=in.readLine()) != null)
       {
         // Reply lines are stored in arrival order; more than MAX_LANG_STRINGS lines ends the read
         // through the catch.
         langStrings[conta2++] = lbuf;
       }
       in.close();

    }
    catch(Exception ecx)
    {
       System.err.println(ecx);
    }

    // End of language stuff
    screenX = screenSize.width; 
    screenY = screenSize.height;
    // Probe local file access; this fails when the Java sandbox denies it
    try
    {
       String s;
       File f1;
       f1     = new File(".");     // get current path
       s      = f1.getAbsolutePath();
       // Only whether this throws matters; s is not used afterwards.
       s      = s.substring(0, s.length() - 1);

    }
    catch(Exception ec1)
    {
       // Here we know that Java sandbox has trapped our existence:
       // show an alarm dialog
       waitWindow = new JDialog( new JFrame(), langStrings[6], true);
       waitWindow.getContentPane().setBackground(blu_chiaro);
       waitWindow.getContentPane().setForeground(Color.black);
       // A 600x130 dialog centred on screen; on 1024x768 it sits at x=212, y=319.
       waitWindow.setBounds(screenX/2-300, screenY/2-65, 600,130);

       waitWindow.getContentPane().setLayout(gr_lo_0_1);

       waitWindow.add( new JLabel(langStrings[8], JLabel.CENTER));

       Panel p = new Panel();
       JButton btn1 = new JButton(langStrings[7]);

       btn1.setActionCommand("evmw");
       btn1.addActionListener(this);
       p.add(btn1);
       waitWindow.add(p);
       waitWindow.setVisible(true);
       // Returning here leaves the applet without the main UI and never starts the Downloader.
       return;
    }

    // Go ahead

    button=new JButton(langStrings[0]);

    // Retrieve parameters for Appearance
    if ( getParameter("BGCOLOR") != null )
      myBgColor = new Color(Integer.valueOf(getParameter("BGCOLOR").substring(1),16).intValue());
    if ( getParameter("FGCOLOR") != null )
      myFgColor = new Color(Integer.valueOf(getParameter("FGCOLOR").substring(1),16).intValue());

    button.setEnabled(true);
    setBackground(myBgColor);
    setForeground(myFgColor);
    setFont( new Font ( "arial", Font.BOLD, 12 ) );
    // Three rows: state label, progress label, button panel.
    setLayout( new GridLayout( 3, 1 ) );
    state_label.setBackground(myBgColor);
    state_label.setForeground(myFgColor);
    progress_label.setBackground(myBgColor);
    progress_label.setForeground(myFgColor);
    add(state_label);
    add(progress_label);

    pan=new Panel();
    pan.setBackground(myBgColor);
    pan.setForeground(myFgColor);

    button.setActionCommand("butpres");
    button.addActionListener(this);

    pan.add(button);

    add(pan);

    // ---------------------------------------------------------------------
    // Let's start this beast
    // ---------------------------------------------------------------------

    new Downloader(this).start();
  }


  // Action listener: closes the Wait Window, aborts the update,
  // or closes the Log window

  public void actionPerformed(ActionEvent ev)
  {
    if ( ev.getActionCommand() == "evmw" )
    {
       waitWindow.setVisible(false);
       try {
         // Sends the browser to closew.html on the applet's own host; any failure is ignored.
         getAppletContext().showDocument(new URL("http://" + getCodeBase().getHost() + "/closew.html"
));
       }
       catch(Exception ex) {}
       waitWindow=null;
    }
    else if (ev.getActionCommand() == "butpres")
    {
       // Only requests the abort; Downloader checks the flag between steps, so a running request
       // finishes first.
       stop_everything=1;
    }
    else if(ev.getActionCommand() == "logCW")
    {
       logWindowStuff.setVisible(false);
    }
  }

}
