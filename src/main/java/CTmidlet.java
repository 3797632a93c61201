/*
 * Drives the MIDlet lifecycle: builds one GameCanvas on first start, forwards pause to its
 * hideNotify, and on destroy quits the game, releases the canvas and tells the host.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet
{
        GameCanvas screen;
        /**
         * Set in the constructor, so other code can reach the running MIDlet.
         */
        public static CTmidlet instance;
        
        public CTmidlet()
        {
                instance = this;
        }
        
        public void startApp()
        {
                // startApp runs again when the host resumes a paused MIDlet; the running game goes on.
                if(screen == null)
                        screen = new GameCanvas(this, Display.getDisplay(this));
        }
        
        public void pauseApp()
        {
                if(screen != null)
                        screen.hideNotify();
        }
        
        public void destroyApp(boolean unconditional)
        {
                if(screen != null)
                {
                        screen.quitGame();
                        // With screen cleared, a repeated destroyApp call skips quitGame and
                        // notifyDestroyed.
                        screen = null;
                        notifyDestroyed();
                }
        }
}
