import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless mode and plays it through the canvas's
 * key handlers. Whatever a test places, it places while the game thread is paused.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;

    static UfoCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the emulator with the game and waits for the main menu.
     */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        toMenu();
    }

    interface Change {
        void run() throws Exception;
    }

    /**
     * Leaves through the main menu's exit entry, makes the change while no game runs, then starts
     * a new GameMIDlet in the same emulator, which reads the record store again.
     */
    static void restart(Change whileStopped) throws Exception {
        exit();
        whileStopped.run();
        new GameMIDlet().startApp();
        toMenu();
    }

    static void exit() throws Exception {
        while (MenuPanel.selected != 6) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> destroyed(), 3000);
    }

    static boolean destroyed() throws Exception {
        Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(GameMIDlet.instance);
    }

    private static void toMenu() throws Exception {
        waitFor(() -> GameMIDlet.instance != null && GameMIDlet.instance.canvas != null, 10000);
        canvas = GameMIDlet.instance.canvas;
        press('0');
        waitFor(() -> UfoCanvas.state == 4, 15000);
    }

    /**
     * From the main menu with the given entry selected: plays until the player has control.
     */
    static void play(int entry) throws Exception {
        while (MenuPanel.selected != entry) {
            press(RIGHT);
        }
        press(FIRE);
        control();
    }

    /**
     * Skips the fly-by and waits for the player to get control, then calms the missiles.
     */
    static void control() throws Exception {
        waitFor(() -> UfoCanvas.state == 13 && UfoCanvas.subState == 3, 10000);
        // The step that enters sub-state 3 clears the keys after it: let it end first.
        Thread.sleep(100);
        press('0');
        waitFor(() -> UfoCanvas.state == 0 && UfoCanvas.subState == 0, 5000);
        calm();
    }

    /**
     * Puts the missiles off screen and holds them there.
     */
    static void calm() throws Exception {
        paused(() -> {
            for (int i = 0; i < UfoCanvas.missiles.length; i++) {
                UfoCanvas.missiles[i].active = false;
                UfoCanvas.missiles[i].x = -100;
                UfoCanvas.missiles[i].delay = 1000000000L;
            }
        });
    }

    /**
     * Fires the beam and, once it is out, puts the given sheep (index >= 0) or bull (~index) at its
     * tip, so that the next step hooks them.
     */
    static void beam(int... targets) throws Exception {
        waitFor(() -> !UfoCanvas.beamOn, 3000);
        press(FIRE);
        waitFor(() -> UfoCanvas.beamOn, 1000);
        paused(() -> {
            for (int i : targets) {
                if (i >= 0) {
                    UfoCanvas.sheep[i].x = UfoCanvas.ufoX;
                    UfoCanvas.sheep[i].y = UfoCanvas.ufoY + UfoCanvas.beamLength + UfoCanvas.sheepHalfH;
                } else {
                    UfoCanvas.bulls[~i].x = UfoCanvas.ufoX;
                    UfoCanvas.bulls[~i].y = UfoCanvas.ufoY + UfoCanvas.beamLength + UfoCanvas.bullHalfH;
                }
            }
        });
    }

    /**
     * Abducts every sheep of the stage at once and waits for the next stage's title or another
     * screen.
     */
    static void clearStage() throws Exception {
        int[] all = new int[UfoCanvas.sheep.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        beam(all);
        waitFor(() -> UfoCanvas.state == 0 && UfoCanvas.subState == 2, 3000);
        waitFor(() -> UfoCanvas.state != 0, 10000);
    }

    static void press(int key) throws Exception {
        hold(key, 200);
    }

    /**
     * Holds the key over a few game steps, then lets it go and waits for the release to be seen.
     */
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

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + UfoCanvas.state + "/" + UfoCanvas.subState);
            }
            Thread.sleep(10);
        }
    }

    static RecordStore store() throws Exception {
        return RecordStore.openRecordStore("ConfigKukufo", false);
    }

    /**
     * Overwrites the config record's bytes from index on.
     */
    static void writeConfig(int index, byte... bytes) throws Exception {
        byte[] data = config();
        System.arraycopy(bytes, 0, data, index, bytes.length);
        RecordStore store = store();
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
    }

    /**
     * Calls one of UfoCanvas's private methods.
     */
    static void call(Object target, String name) throws Exception {
        java.lang.reflect.Method method = UfoCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    /**
     * The one config record.
     */
    static byte[] config() throws Exception {
        RecordStore store = store();
        if (store.getNumRecords() != 1) {
            throw new AssertionError(store.getNumRecords() + " records");
        }
        return store.enumerateRecords(null, null, false).nextRecord();
    }
}
