/*
 * Starts a new game from the title and follows the intro states until the player controls the UFO.
 * It then checks that held keys move the UFO and that pressing 5 extends the beam fully before it
 * retracts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void titleFlyByAndDescentHandOverControl() throws Exception {
        Game.start();
        Game.press(Game.FIRE);
        Game.waitFor(() -> UfoCanvas.state == 13 && UfoCanvas.subState == 2, 3000);
        assertEquals(0, UfoCanvas.level);
        assertEquals(5, UfoCanvas.lives);
        Game.waitFor(() -> UfoCanvas.subState == 3 && UfoCanvas.ufoY > 0, 3000);
        Game.waitFor(() -> UfoCanvas.state == 0 && UfoCanvas.subState == 1, 10000);
        Game.waitFor(() -> UfoCanvas.subState == 0, 3000);
        assertTrue(UfoCanvas.ufoY > 50);
        Game.calm();

        int x = UfoCanvas.ufoX;
        Game.hold(Game.RIGHT, 400);
        assertTrue(x + " -> " + UfoCanvas.ufoX, UfoCanvas.ufoX > x + 10);
        int y = UfoCanvas.ufoY;
        Game.hold(Game.DOWN, 400);
        assertTrue(UfoCanvas.ufoY > y + 10);

        Game.press('5');
        Game.waitFor(() -> UfoCanvas.beamLength == 100, 2000);
        Game.waitFor(() -> !UfoCanvas.beamOn, 2000);
        // The beam goes out to 100 and, once off, rests at 14.
        assertEquals(14, UfoCanvas.beamLength);
    }
}
