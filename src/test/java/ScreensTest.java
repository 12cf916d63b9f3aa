/*
 * Opens scores, credits and help from the main menu and checks that each returns to it. Help pages
 * step with left and right, and help ends by itself after the last page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreensTest {

    @Test
    public void scoresCreditsAndHelpOpenAndReturn() throws Exception {
        Game.start();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        // From the start selection 1, two rights reach 3, scores; the menu keeps 3 on return.
        assertEquals(8, UfoCanvas.state);
        Game.press('0');
        assertEquals(4, UfoCanvas.state);
        assertEquals(3, MenuPanel.selected);

        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(10, UfoCanvas.state);
        Game.press('0');
        assertEquals(4, UfoCanvas.state);

        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor(() -> UfoCanvas.state == 9 && UfoCanvas.subState == 0, 1000);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, UfoCanvas.subState);
        assertEquals(UfoCanvas.helpTexts[1][2], String.join(" ", Dialog.lines));
        Game.press(Game.LEFT);
        assertEquals(1, UfoCanvas.subState);
        // From page 1, seven fire presses reach page 8.
        for (int page = 2; page <= 8; page++) {
            Game.press(Game.FIRE);
        }
        assertEquals(8, UfoCanvas.subState);
        Game.waitFor(() -> UfoCanvas.state == 4, 5000);
    }
}
