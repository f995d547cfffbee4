/*
 * Runs the whole update sequence on its own thread by calling CGI scripts on the applet's host,
 * taking its configuration from applet parameters and reporting through the owning Updater's
 * labels. The stages run in a fixed order: an optional dial-up with a DotAnimator animating dots
 * while doPoints is 1, then per-file download requests with length polling, then the after-CGIs,
 * an optional dial-down, a log fetch shown in a dialog, and a final restart request. The volatile
 * stop_everything field is shared with the Abort button on the UI thread. A value of 0 lets the
 * later loops run, and any nonzero value skips them.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/** 
 * 
 *  Updater
 *  ============
 *  This is the download management code for the Applet, as seen by the customer
 *  during the update procedure.
 */

class Downloader extends Thread
{
  /**
   * All labels, flags and parameters are read and written through this reference, both from this
   * thread and from Updater's event handler.
   */
  final Updater owner;
  Downloader(Updater o)
  {
    owner=o;
  }

  public void run()
  {
    // If running from a dialup connection, dial up first

    String encParams;

    // A non-numeric DIALUP value throws here, outside any try, and that ends run before anything
    // else happens.
    if (owner.getParameter("DIALUP") != null)
      owner.isDialup = Integer.parseInt(owner.getParameter("DIALUP"));

    // Only the value 1 dials up here. The value 2 skips dialing up but still dials down after the
    // after-CGIs.
    if (owner.isDialup  == 1)
    {
       owner.state_label.setText(owner.langStrings[1]);
       owner.doPoints = 1;
       owner.progress_label.setText("");

       DotAnimator dots=new DotAnimator(this);
       dots.start();

       try
       {
          URL urlx2 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/updialup.sh");
          URLConnection urlconnx2= urlx2.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(urlconnx2.getInputStream()));
          String lbuf;

          // The flag is set to 2 before the dial-up result arrives, and only a DOK line clears it
          // again. If the script ends without DOK, or the read throws, it stays 2 and every
          // download and after-CGI loop is skipped. An Abort sets 1, which the DOK check leaves
          // alone because it clears only 2.
          if (owner.stop_everything==0) owner.stop_everything=2; // Assume it's going to break; Abort sets 1

          while ((lbuf=in.readLine()) != null)
          {
            if (lbuf.startsWith("DERROR") || lbuf.startsWith("DOK"))
            {
                // Joining waits for DotAnimator to leave its loop, which takes at most about one
                // 500 ms sleep. Without the join, a late dot could overwrite the result text.
                owner.doPoints = 0; // Stop the dots before they overwrite the result
                dots.join();
            }

            if (lbuf.startsWith("DERROR"))
                owner.progress_label.setText(owner.langStrings[2]);

            if (lbuf.startsWith("DOK"))
            {
                owner.progress_label.setText(owner.langStrings[3]);
                if (owner.stop_everything==2) owner.stop_everything=0; // It worked, and no Abort came
            }
          }
          owner.doPoints = 0;
          // The pause keeps the dial-up result readable before the first download message replaces
          // it.
          sleep(2000);
          in.close();
       }
       catch(Exception ecx)
       {
          System.err.println("Error: " + ecx);
       }
       // This also stops the dots when the dial-up request throws before any DOK or DERROR line
       // arrives.
       owner.doPoints = 0;
    }

    // Now, DOWNLOAD REGULAR FILES

    int i, written;


    // This loop downloads the files until one of two things happens
    // a) The download is aborted from the Abortbutton functionality
    // b) The iterator (i in this case) reaches the max number of files

    for (i=0; i < Integer.parseInt(owner.getParameter("NUMDNLOAD")) && owner.stop_everything==0; i++)
    {
        // Parameters are indexed by i, so the first file reads DNLOADURL_0, DNLOADDST_0,
        // DNLOADLEN_0 and DNLOADMSG_0. The log area is cleared for every file.
        owner.filename     = owner.getParameter("DNLOADURL_" + i);
        owner.filename_dst = owner.getParameter("DNLOADDST_" + i);
        owner.filelen      = Integer.parseInt(owner.getParameter("DNLOADLEN_" + i));
        owner.state_label.setText( owner.getParameter("DNLOADMSG_" + i) );
        owner.logWindowTA.setText("");

        // 1. Send parameters to updater.cgi so that the
        //  contents of the file is sent and written.

        try
        {
           // The request body is one line holding the source and the destination, separated by a
           // space. The reply is only drained. A failure sets stop_everything to 1, which skips
           // the polling and every later stage.
           encParams = owner.filename + " " + owner.filename_dst;
           URL url2 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/updater.cgi");
           URLConnection urlconn2= url2.openConnection();
           urlconn2.setDoOutput(true);

           PrintWriter printwriter=new PrintWriter(urlconn2.getOutputStream());
           printwriter.println(encParams);
           printwriter.close();
           BufferedReader in = new BufferedReader (new InputStreamReader(urlconn2.getInputStream()));
           String lbuf;

           while ((lbuf=in.readLine()) != null) {}

           in.close();
        }
        catch(Exception ec1) { System.err.println("Error: " + ec1); owner.stop_everything=1; }

        // The count is reset for each file, so the polling loop always starts from zero.
        written = 0;

        // 2. Loop: while not all file size has been sent,
        //   let's update progress count

        while (written < owner.filelen && owner.stop_everything==0)
        {
           try
           {
              // Each poll posts the destination name and parses every reply line as the byte count
              // written so far; the last line wins. For example, with filelen 1000 a reply of 400
              // shows "400 / 1000" and polling continues, while 1000 ends the loop. A non-numeric
              // line throws, and the poll is retried after 600 ms.
              URL url2x2 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/updater-len.cgi");
              URLConnection urlconn2x2= url2x2.openConnection();
              urlconn2x2.setDoOutput(true);
              PrintWriter printwriter=new PrintWriter(urlconn2x2.getOutputStream());
              printwriter.println(owner.filename_dst);
              printwriter.close();
              BufferedReader in = new BufferedReader(new InputStreamReader(urlconn2x2.getInputStream()));

              String lbuf;

              while ((lbuf=in.readLine()) != null)
              {
                 written = Integer.parseInt(lbuf);
                 owner.progress_label.setText(written + " / " + owner.filelen);
              }

              sleep(600);
              in.close();
           }
           catch(Exception ec2)
           {
               System.err.println("Error: " + ec2);
               try { sleep(600); } catch(Exception ex) {}
           }

        }
        owner.progress_label.setText("...");
     } // Loop for all URLs 

    // Now, onto EXECUTING THE AFTER-CGIs

    for (int i2=0; i2 < Integer.parseInt(owner.getParameter("NUMAFTERCGI")) && owner.stop_everything==0; i2++)
    {
        // The Abort button is disabled while the after-CGIs run.
        owner.button.setEnabled(false);
        owner.filename = owner.getParameter("AFTERCGI_" + i2);
        owner.state_label.setText( owner.getParameter("AFTERMSG_" + i2) );
        owner.progress_label.setText("...");

        // 1. Send AFTER-CGI and checks

        try
        {
           // The script name from AFTERCGI_i2 is resolved under /cgi-bin/ on the applet's own
           // host.
           URL url3 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/" + owner.filename);
           // NOTE: we would have to force a socket connection to the
           // address given, instead of assuming with a filename the URL
           // is local to our host.

           URLConnection urlconn3= url3.openConnection();
           BufferedReader in = new BufferedReader(new InputStreamReader(urlconn3.getInputStream()));

           String lbuf="";

           // Only an UPDATEOK line clears the flag. An ERROR line changes the label only, so a
           // reply without UPDATEOK, or an exception after this point, stops the remaining
           // after-CGIs and marks the update failed.
           owner.stop_everything=1; // Temporary, will stay 1 only if we have an error on hands

           while ((lbuf=in.readLine()) != null)
           {

              if(lbuf.startsWith("ERROR"))
                 owner.progress_label.setText(owner.getParameter("CGIERRSTRING"));

              if(lbuf.startsWith("UPDATEOK"))
              {
                 owner.progress_label.setText(owner.getParameter("CGIOKSTRING"));
                 owner.stop_everything=0;
              }
           }
           sleep(2000);
           in.close();
        }
        catch(Exception ec3) { System.err.println("Error: " + ec3); }
    }

    owner.state_label.setText("");
    // Removing the panel takes the button off screen, so an Abort is no longer possible after this
    // point.
    owner.remove(owner.pan);
    owner.repaint();

    // The result text is chosen from the language table: index 4 is shown when the flag is still
    // 0, and index 5 otherwise.
    if (owner.stop_everything == 0)
       owner.progress_label.setText(owner.langStrings[4]);
    else
       owner.progress_label.setText(owner.langStrings[5]);

    // Dial-down runs for both dial-up modes, whatever the outcome of the update.
    if (owner.isDialup == 1 || owner.isDialup == 2)
    {
       try
       {
          URL url3 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/downdialup.sh");
          URLConnection urlconn3= url3.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(urlconn3.getInputStream()));
          String lbuf="";

          // The reply is only drained, because the DOK test has an empty body.
          while ((lbuf=in.readLine()) != null)
          {
              if (lbuf.startsWith("DOK"));
          }

          in.close();
       }
       catch(Exception ece)
       {
          System.err.println("Error: " + ece);
       }
    }

    // Now fetch Log and display it if it has anything

    if (owner.stop_everything==0)
    {
       try
       {
          // The log is fetched only when no stage set the stop flag.
          URL url3 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/updater-log.cgi");
          URLConnection urlconn3= url3.openConnection();
          BufferedReader in = new BufferedReader(new InputStreamReader(urlconn3.getInputStream()));
          String lbuf="";
          int lcount = 0;

          while ((lbuf=in.readLine()) != null)
          {
             // Lines are appended to the text area that the last download cleared. The dialog
             // appears only when at least one line came back.
             lcount++;
             owner.logWindowTA.append(lbuf+"\n");
          }
          if (lcount > 0)
          {
             // They want to see this only if Log has something to say
             GridBagConstraints c=new GridBagConstraints();
             // The dialog is non-modal, so run does not block here. Its button sends logCW, which
             // Updater.actionPerformed handles by hiding the dialog.
             owner.logWindowStuff = new JDialog( new JFrame(), owner.langStrings[6], false);
             owner.logWindowStuff.getContentPane().setLayout(new GridBagLayout());
             // The dialog sits 100 px from the left, is 200 px narrower than the screen and is 300
             // px tall, centred vertically. On a 1024x768 screen this gives y 234 and width 824.
             owner.logWindowStuff.setBounds(100, owner.screenSize.height/2-150,
                                            owner.screenSize.width-200, 300);
             owner.logWindowStuff.setBackground(owner.myBgColor);
             owner.logWindowStuff.setForeground(owner.myFgColor);
             c.gridx=0;
             c.gridy=0;
             c.gridwidth=1;
             c.gridheight=1;
             // The text row fills both ways and takes all the extra space, because the button row
             // below has weight 0 and fills only horizontally.
             c.fill=GridBagConstraints.BOTH;
             c.anchor=GridBagConstraints.NORTH;
             c.weightx=1;
             c.weighty=1;
             owner.logWindowTA.setForeground(Color.black);
             owner.logWindowTA.setBackground(Color.white);
             owner.logWindowTA.setEditable(false);

             owner.logWindowStuff.getContentPane().add(owner.logWindowTA, c);
             Panel p = new Panel();
             p.setBackground(owner.myBgColor);
             JButton btn1= new JButton( owner.langStrings[7]);
             btn1.setForeground(owner.myFgColor);
             btn1.setBackground(owner.myBgColor);
             btn1.setActionCommand("logCW");
             btn1.addActionListener(owner);
             p.add(btn1);
             c.gridx=0;
             c.gridy=1;
             c.gridwidth=1;
             c.gridheight=1;
             c.fill=GridBagConstraints.HORIZONTAL;
             c.anchor=GridBagConstraints.NORTH;
             c.weightx=0;
             c.weighty=0;
             owner.logWindowStuff.getContentPane().add(p,c);
             owner.logWindowStuff.setVisible(true);
          }
          in.close();
       }
       catch(Exception earr)
       {
          System.err.println("Error: " + earr);
       }
    }

    // The flag is cleared again, since no stage after the dial-up uses the dots.
    owner.doPoints=0;

    try
    {
       // The restart request is sent on every path, including after an Abort or a failed stage.
       URL url4 = new URL("http://" + owner.getCodeBase().getHost() + "/cgi-bin/apache-restart.cgi");
       URLConnection urlconn4= url4.openConnection();
       BufferedReader in = new BufferedReader(new InputStreamReader(urlconn4.getInputStream()));
       String lbuf="";

       while ((lbuf=in.readLine()) != null)
       {}
       in.close();
    }
    catch(Exception ec)
    {
       System.err.println("APRestart Error: " + ec);
    }
  }
}
