/*
 * Plays from main-menu entry 1 and checks abduction scoring. One sheep under the beam gives 10
 * points; three caught together show a combo, add 300 and launch a heart, and reaching the heart
 * raises lives from 2 to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbductionTest {

    @Test
    public void sheepUnderTheBeamAreAbductedAndThreeAtOnceLaunchTheHeart() throws Exception {
        Game.start();
        Game.play(1);
        Game.beam(0);
        Game.waitFor(() -> UfoCanvas.sheep[0].grabbed, 1000);
        Game.waitFor(() -> UfoCanvas.sheep[0].abducted, 3000);
        assertEquals(10, UfoCanvas.score);

        Game.paused(() -> UfoCanvas.lives = 2);
        Game.beam(1, 2, 3);
        Game.waitFor(() -> UfoCanvas.comboShown, 3000);
        assertEquals(3, UfoCanvas.lastCaught);
        assertEquals(310, UfoCanvas.score);
        assertTrue(UfoCanvas.heartActive);
        Game.paused(() -> {
            // Moving the UFO onto the heart while the thread is held lets the next step collect
            // it.
            UfoCanvas.ufoX = UfoCanvas.heartX;
            UfoCanvas.ufoY = UfoCanvas.heartY;
        });
        Game.waitFor(() -> !UfoCanvas.heartActive, 1000);
        assertEquals(4, UfoCanvas.lives);
    }
}
