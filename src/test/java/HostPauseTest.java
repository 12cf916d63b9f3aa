/*
 * Checks that pauseApp freezes frameTime and startApp makes it advance again; the 150 ms sleep
 * lets a step already running end first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPauseTest {

    @Test
    public void pauseAppStopsTheGameAndStartAppResumesIt() throws Exception {
        Game.start();
        GameMIDlet.instance.pauseApp();
        Thread.sleep(150);
        long frame = UfoCanvas.frameTime;
        Thread.sleep(300);
        assertEquals(frame, UfoCanvas.frameTime);
        GameMIDlet.instance.startApp();
        Thread.sleep(300);
        assertTrue(UfoCanvas.frameTime > frame);
    }
}
