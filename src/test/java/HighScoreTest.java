/*
 * Reaches 300 points, loses the last life to a missile, enters a name at rank 4 with number keys,
 * then checks the saved bytes and that a restart reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void aRankedScoreGetsANameThatIsSavedAndReadBack() throws Exception {
        Game.start();
        Game.play(1);
        Game.beam(0, 1, 2);
        Game.waitFor(() -> UfoCanvas.score == 300, 3000);
        Game.paused(() -> {
            UfoCanvas.lives = 1;
            MissileHitTest.aim(0);
        });
        Game.waitFor(() -> UfoCanvas.state == 11, 6000);
        Game.press('0');
        assertEquals(8, UfoCanvas.state);
        assertTrue(UfoCanvas.scoreEntry);
        assertEquals(4, UfoCanvas.scoreRank);
        // These keys and FIRE give the name "B." and move nameCursor to 10; a second FIRE ends
        // entry.
        Game.press('2');
        Game.press('6');
        Game.press('8');
        Game.press('4');
        Game.press('6');
        Game.press(Game.FIRE);
        assertEquals(10, UfoCanvas.nameCursor);
        Game.press(Game.FIRE);
        assertFalse(UfoCanvas.scoreEntry);
        // Slot 4 starts at byte 7 + 4 × 32 = 135 and holds the score and name padded with spaces.
        assertEquals("300   B.        ", new String(Game.config(), 7 + 4 * 32, 32, "UTF-16BE"));

        Game.press('0');
        assertEquals(4, UfoCanvas.state);
        Game.restart(() -> {
            // Zeroing the in-memory entry first shows the values come back from the record store.
            UfoCanvas.highScores[4] = 0;
            UfoCanvas.highNames[4] = "";
        });
        assertEquals(300, UfoCanvas.highScores[4]);
        assertEquals("B.", UfoCanvas.highNames[4]);
    }
}
