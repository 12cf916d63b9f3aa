/*
 * Pauses a running game, visits help from the pause menu and comes back, then resumes and checks
 * that the UFO is where the pause saved it. A second pause, by key code -6, then exits to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseKeepsTheUfoThroughHelpAndLeavesForTheMainMenu() throws Exception {
        Game.start();
        Game.play(1);
        Game.hold(Game.LEFT, 400);
        Game.waitFor(() -> UfoCanvas.ufoVelX == 0, 1000);
        Game.press(Game.POUND);
        assertEquals(5, UfoCanvas.state);
        int x = UfoCanvas.savedX;
        int y = UfoCanvas.savedY;
        assertTrue(x < 110);

        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(9, UfoCanvas.state);
        Game.press(Game.LEFT);
        // Left on the first help page leads back to the pause menu within 5 seconds.
        Game.waitFor(() -> UfoCanvas.state == 5, 5000);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(0, UfoCanvas.state);
        assertEquals(x, UfoCanvas.ufoX);
        assertTrue(Math.abs(UfoCanvas.ufoY - y) <= 2);

        Game.press(-6);
        assertEquals(5, UfoCanvas.state);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(4, UfoCanvas.state);
        // The main menu opens with selection 1 here, as on a fresh start.
        assertEquals(1, MenuPanel.selected);
    }
}
