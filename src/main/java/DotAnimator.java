/** 
 * 
 *  Updater
 *  ============
 *  This is the drawing code for the Applet, as seen by the customer
 *  during the update procedure.
 *  Its only purpose is to tell the user to wait while logging on,
 *  by animating dots in a separate thread.
 */

class DotAnimator extends Thread
{
    private final Downloader downloader;
    DotAnimator(Downloader d)
    {
      downloader=d;
    }
    public void run()
    {
      // Runs only while doPoints is 1; the flag is read once per pass, so the thread can take up
      // to one 500 ms sleep to notice it was cleared.
      while (downloader.owner.doPoints == 1)
      {
         // Grows by ". " per tick until the text reaches 8 characters, which is four dots, then
         // blanks and restarts.
         if (downloader.owner.progress_label.getText().length() < 8)
           downloader.owner.progress_label.setText(downloader.owner.progress_label.getText() + ". ");
         else
           downloader.owner.progress_label.setText("");

         try {
           sleep(500); }
         catch(Exception ex) {}
       }
    }
}
