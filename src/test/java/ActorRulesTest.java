/*
 * Checks the walking, edge-turn, respawn and bull-drop rules by building actors directly and
 * invoking the canvas's private update methods through Game.call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs updateSheep and updateBulls on actors placed here, while the game waits in the main menu.
 */
public class ActorRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Clears the bulls so that only the sheep each test places are in play.
        UfoCanvas.bulls = new Bull[0];
    }

    static Sheep sheep(int x, int direction, long waitTime) {
        Sheep sheep = new Sheep(x, 260, (byte) direction, waitTime, 2);
        UfoCanvas.sheep = new Sheep[] {sheep};
        return sheep;
    }

    @Test
    public void sheepWalkUntilTheirTimeIsUpAndTurnAtTheEdges() throws Exception {
        Sheep walker = sheep(100, 1, 300);
        long start = walker.turnTime;
        Game.call(Game.canvas, "updateSheep");
        assertEquals(102, walker.x);
        assertEquals(1, walker.direction);
        Thread.sleep(300);
        Game.call(Game.canvas, "updateSheep");
        // Once the 300 ms walk time has passed, the update starts a new walk, which sets a later
        // turnTime.
        assertTrue(walker.turnTime >= start + 300);

        // Fresh sheep are checked 20 times, so the edge rule must hold on every run: a sheep at x
        // 10 going left or at 230 going right moves 2 pixels and leaves its old direction.
        for (int i = 0; i < 20; i++) {
            Sheep left = sheep(10, 0, 100000);
            Game.call(Game.canvas, "updateSheep");
            assertTrue(left.x == 12 && left.direction != 0);
            Sheep right = sheep(230, 1, 100000);
            Game.call(Game.canvas, "updateSheep");
            assertTrue(right.x == 228 && right.direction != 1);
        }
    }

    @Test
    public void anAbductedSheepRespawnsOnItsGroundLine() throws Exception {
        Sheep sheep = sheep(120, 2, 100000);
        sheep.grabbed = true;
        sheep.abducted = true;
        sheep.y = 100;
        // respawn restores the constructor's y of 260 and clears grabbed and abducted, and the
        // next update still moves the sheep from -36 to -34.
        sheep.respawn(-36);
        assertEquals(260, sheep.y);
        assertFalse(sheep.grabbed || sheep.abducted);
        Game.call(Game.canvas, "updateSheep");
        assertEquals(-34, sheep.x);
    }

    @Test
    public void bullsTurnAtTheEdgesAndDropAfterTenSeconds() throws Exception {
        UfoCanvas.sheep = new Sheep[0];
        Bull left = new Bull(10, 260, (byte) 0, 100000, 2);
        Bull right = new Bull(230, 260, (byte) 1, 100000, 2);
        Bull carried = new Bull(120, 260, (byte) 0, 100000, 2);
        carried.grabbed = true;
        // grabTime is 9.9 s back, so the first update leaves the bull carried in direction 2.
        // After 150 ms more the ten-second limit has passed, so it drops and carriedCount falls
        // from 1 to 0.
        carried.grabTime = System.currentTimeMillis() - 9900;
        UfoCanvas.bulls = new Bull[] {left, right, carried};
        Bull.resetCounters();
        Bull.carriedCount = 1;
        // A null target works here because updateBulls is static.
        Game.call(null, "updateBulls");
        assertTrue(left.x == 12 && left.direction == 1);
        assertTrue(right.x == 228 && right.direction == 0);
        assertEquals(2, carried.direction);
        assertFalse(carried.dropped);
        Thread.sleep(150);
        Game.call(null, "updateBulls");
        assertTrue(carried.dropped);
        assertEquals(0, Bull.carriedCount);

        carried.gone = true;
        carried.respawn(284);
        assertFalse(carried.grabbed || carried.dropped || carried.gone);
        assertEquals(260, carried.y);
        // Empties the bulls again so later code doesn't see these three.
        UfoCanvas.bulls = new Bull[0];
    }
}
