import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first startApp builds the game screen and runs it on its own
 * thread; later calls only resume it.
 */
public class MP extends MIDlet {

    public static MP midlet;
    public static GameScreen main;
    public static byte replic;
    public static byte aimtype;
    public static byte sound;
    public static boolean canvasHidden;
    public boolean introShown;

    public void startApp() {
        // Only the first start builds the screen and its thread; the host calls startApp again
        // after pauseApp, and then only canvasHidden is cleared.
        if (main == null) {
            midlet = this;
            main = new GameScreen();
            Display.getDisplay(this).setCurrent(main);
            new Thread(main).start();
        } else {
            canvasHidden = false;
        }
    }

    public void pauseApp() {
        canvasHidden = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
