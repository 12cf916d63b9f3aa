/*
 * Unlocks up to level 4 through config and plays its four stages to the win state. It then starts
 * the bonus level and checks that an abducted sheep returns from off screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest {

    @Test
    public void theLastLevelWinsAndABonusLevelBringsSheepBack() throws Exception {
        Game.start();
        Game.restart(() -> {
            Game.writeConfig(0, (byte) 0);
            // Entry 0 set to 0 opens the main menu on level select, and best level 3 lets four
            // downs reach level 4.
            Game.writeConfig(3, (byte) 3);
        });
        Game.press(Game.FIRE);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        for (int stage = 0; stage < 4; stage++) {
            Game.control();
            assertEquals(4, UfoCanvas.level);
            Game.clearStage();
        }
        assertEquals(12, UfoCanvas.state);
        Game.waitFor(() -> Game.config()[4] == 1, 1000);
        assertEquals(20, UfoCanvas.sheep.length);

        Game.press('0');
        Game.control();
        assertTrue(UfoCanvas.bonusMode);
        assertEquals(5, UfoCanvas.level);
        Game.beam(0);
        Game.waitFor(() -> Sheep.abductedCount == 1 && !UfoCanvas.sheep[0].abducted, 3000);
        assertTrue(UfoCanvas.sheep[0].x < 0 || UfoCanvas.sheep[0].x > 240);
        Game.waitFor(() -> UfoCanvas.sheep[0].x > UfoCanvas.sheepMinX && UfoCanvas.sheep[0].x < UfoCanvas.sheepMaxX, 3000);
    }
}
