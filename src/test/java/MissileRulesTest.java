/*
 * Steps updateMissiles by name on a lone missile to check its straight and weaving flight paths.
 * It then calls explode and advanceSplash directly to check where the splash lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs updateMissiles on one missile for each path.
 */
public class MissileRulesTest {

    /**
     * Sets the level on UfoCanvas and in Missile.setup, makes this the only missile, and runs one
     * update that must leave it active, so callers then count exactly the remaining steps.
     */
    static Missile fly(int level, int targetY, int steps) throws Exception {
        UfoCanvas.level = (byte) level;
        Missile.setup(level);
        Missile missile = new Missile(-Missile.halfWidth, 50, 240 + Missile.halfWidth, targetY, steps, 0, (byte) 0);
        UfoCanvas.missiles = new Missile[] {missile};
        Game.call(null, "updateMissiles");
        assertTrue(missile.active);
        return missile;
    }

    @Test
    public void aStraightMissileReachesItsTargetInItsSteps() throws Exception {
        Missile missile = fly(0, 120, 85);
        for (int step = 0; step < 85; step++) {
            Game.call(null, "updateMissiles");
        }
        // After as many further updates as the steps given, steps reach 0 and the missile stands
        // at its target y of 120.
        assertEquals(0, missile.steps);
        assertEquals(248, missile.x);
        assertEquals(120, missile.y);
    }

    @Test
    public void levelOneWeavesInEightPixelStrokes() throws Exception {
        Missile missile = fly(1, 200, 60);
        int low = missile.y;
        int high = missile.y;
        for (int step = 0; step < 60; step++) {
            Game.call(null, "updateMissiles");
            low = Math.min(low, missile.y);
            high = Math.max(high, missile.y);
        }
        assertEquals(249, missile.x);
        // On level 1, y stays between 50 and 58 over all 60 updates, far from the target y of 200.
        assertEquals(50, low);
        assertEquals(58, high);
    }

    @Test
    public void explosionsSplashOnTheCornerThatHit() {
        Missile.setup(0);
        Missile missile = new Missile(0, 0, 240, 100, 60, 0, (byte) 1);
        missile.explode(1);
        // The argument names the corner that hit: 1 puts the splash at (8, -8), 2 at (-8, 8) and 4
        // at (0, 0).
        assertTrue(missile.splash == 2 && missile.splashX == 8 && missile.splashY == -8);
        missile.explode(2);
        assertTrue(missile.splashX == -8 && missile.splashY == 8);
        missile.explode(4);
        assertTrue(missile.splashX == 0 && missile.splashY == 0);
        missile.advanceSplash();
        assertEquals(4, missile.splash);
    }
}
