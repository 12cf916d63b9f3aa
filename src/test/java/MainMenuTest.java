/*
 * Steps the main menu: from entry 2, two LEFT presses wrap past entry 1 to 6, so entry 0 is out of
 * reach, RIGHT wraps back to 1, and FIRE on 6 exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void stepsAndWrapsPastLevelSelectAndExits() throws Exception {
        Game.start();
        Game.press(Game.RIGHT);
        assertEquals(2, MenuPanel.selected);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals("level select is out of reach", 6, MenuPanel.selected);
        Game.press(Game.RIGHT);
        assertEquals(1, MenuPanel.selected);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.destroyed(), 3000);
        assertTrue(UfoCanvas.exitRequested);
    }
}
