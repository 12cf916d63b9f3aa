import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It builds the one UfoCanvas on the first startApp and lets the
 * canvas's game thread run while the MIDlet is active.
 */
public final class GameMIDlet extends MIDlet {

    static GameMIDlet instance;
    /**
     * While set, the game thread and paint() do nothing. The canvas constructor sets it, resume()
     * clears it, and pauseApp sets it again. Volatile, since the game thread spins on it while it
     * is set and other threads clear it.
     */
    static volatile boolean paused;
    UfoCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    /**
     * The canvas makes itself current, except when the record store can't be opened: it then stays
     * in state 21 with no thread, and is made current here so that the error shows.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new UfoCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.resume();
    }

    protected void pauseApp() {
        paused = true;
    }

    /**
     * UfoCanvas.run() calls this when the game ends.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
