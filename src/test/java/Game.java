import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless mode and plays it through the canvas's
 * key handlers.
 */
final class Game {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    static UfoCanvas canvas;

    /**
     * Starts the game and waits for the main menu, pressing a key to shorten the logos.
     */
    static UfoCanvas start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        waitFor(() -> GameMIDlet.instance != null && Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof UfoCanvas, 10000);
        canvas = (UfoCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
        canvas.keyPressed('0');
        canvas.keyReleased('0');
        waitFor(() -> UfoCanvas.state == 4, 15000);
        return canvas;
    }

    /**
     * Holds the key over a few game steps, then lets it go and waits for the release to be seen.
     */
    static void press(int key) throws Exception {
        hold(key, 200);
    }

    static void hold(int key, long ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Runs the change while the game thread is held, so that it doesn't race the test.
     */
    static void paused(Runnable change) throws Exception {
        GameMIDlet.paused = true;
        Thread.sleep(150);
        change.run();
        GameMIDlet.paused = false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + UfoCanvas.state + "/" + UfoCanvas.subState);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The config record as the record store holds it.
     */
    static byte[] config() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ConfigKukufo", false);
        if (store.getNumRecords() != 1) {
            throw new AssertionError(store.getNumRecords() + " records");
        }
        return store.enumerateRecords(null, null, false).nextRecord();
    }
}
