import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows one GameCanvas, whose constructor starts the game thread. The thread's
 * quit item ends the MIDlet through instance.
 */
public class MainMIDlet extends MIDlet {

    public static MainMIDlet instance;
    private GameCanvas canvas;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.release();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
