/*
 * Runs a live game and places missiles on the UFO by hand to check what a hit does. The first of
 * two lives is lost with a splash and a push to the right; the second ends the level, and the
 * flash and state 11 follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissileHitTest {

    /**
     * Puts a missile in flight over the UFO's centre, so that its bottom-right corner is inside.
     */
    static void aim(int i) {
        Missile missile = UfoCanvas.missiles[i];
        missile.active = true;
        missile.steps = 50;
        missile.x = UfoCanvas.ufoX;
        missile.y = UfoCanvas.ufoY;
    }

    @Test
    public void aHitCostsAnEnergyBarAndTheLastEndsTheGame() throws Exception {
        Game.start();
        Game.play(1);
        Game.paused(() -> {
            // Two lives, so one hit leaves one and the next leaves none.
            UfoCanvas.lives = 2;
            aim(0);
        });
        Game.waitFor(() -> UfoCanvas.lives == 1, 1000);
        assertTrue(UfoCanvas.missiles[0].splash > 0);
        assertTrue("knocked right", UfoCanvas.ufoVelX > 0);
        assertFalse(UfoCanvas.levelLost);

        Game.paused(() -> aim(1));
        Game.waitFor(() -> UfoCanvas.levelLost, 1000);
        assertEquals(0, UfoCanvas.lives);
        Game.waitFor(() -> UfoCanvas.flashIndex >= 0, 1000);
        Game.waitFor(() -> UfoCanvas.state == 11, 5000);
    }
}
