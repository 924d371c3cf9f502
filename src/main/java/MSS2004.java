import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a full-screen Nokia canvas where the Nokia UI API is there, a plain canvas with
 * Select and Back commands elsewhere; the splash, then the game.
 */
public class MSS2004 extends MIDlet {

    private Canvas canvas = null;
    private ScreenBase hook;
    ManagerGame game = null;

    protected void startApp() {
        if (canvas != null) {
            // A resume.
            hook.onShow();
            return;
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            // Named, not referred to, so that no Nokia class is loaded where there is none.
            canvas = (Canvas) Class.forName("FullGameCanvas").newInstance();
            hook = (ScreenBase) Class.forName("LightScreen").newInstance();
        } catch (Throwable ex) {
            canvas = new GameCanvas(true);
            hook = new ScreenBase();
        }
        SplashScreen splash = new SplashScreen(this, canvas);
        ((ScreenHost) canvas).setScreen(splash);
        Display.getDisplay(this).setCurrent(canvas);
        splash.startTimer();
    }

    /**
     * Called by the splash on a key or when its timer runs out, perhaps both; only the first call
     * starts the game.
     */
    public synchronized void splashDone() {
        if (game != null) {
            return;
        }
        game = new ManagerGame(this, canvas);
        ((ScreenHost) canvas).setScreen(game);
        hook.onShow();
        canvas.repaint();
    }

    protected void pauseApp() {
        hook.onHide();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
