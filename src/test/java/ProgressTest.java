/*
 * Plays one game across three tests that run in name order and share the game started once in
 * start, so b and c begin where the test before them left off. It clears level 0 and checks the
 * saved progress and that the main menu then opens on level select. From there it starts level 1
 * and measures how a carried bull slows the UFO.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, in order: level 0's four stages, level select, then a bull on level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void a_fourStagesCompleteTheLevelAndSaveIt() throws Exception {
        Game.play(1);
        for (int stage = 0; stage < 4; stage++) {
            if (stage > 0) {
                Game.control();
            }
            assertEquals(stage, UfoCanvas.stage);
            Game.clearStage();
        }
        assertEquals(1, UfoCanvas.level);
        byte[] config = Game.config();
        assertEquals("first main entry", 0, config[0]);
        // Clearing level 0 saves 0 as best level and 0 as the first main entry, which moves the
        // main menu's start selection from 1 to 0.
        assertEquals("best level", 0, config[3]);
        Game.control();
        Game.press(Game.POUND);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(4, UfoCanvas.state);
        assertEquals("level select comes first", 0, MenuPanel.selected);
    }

    @Test
    public void b_levelSelectStartsOnlyUnlockedLevels() throws Exception {
        Game.press(Game.FIRE);
        assertEquals(7, UfoCanvas.state);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Selection starts at 0, so two downs reach level 2, which is locked and leaves state 7;
        // one up then picks level 1, which starts.
        Game.press(Game.FIRE);
        assertEquals(7, UfoCanvas.state);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(13, UfoCanvas.state);
        assertEquals(1, UfoCanvas.level);
    }

    @Test
    public void c_aCarriedBullSlowsTheUfoAndDropsAfterTenSeconds() throws Exception {
        Game.control();
        int x = UfoCanvas.ufoX;
        Game.hold(Game.LEFT, 400);
        Game.waitFor(() -> UfoCanvas.ufoVelX == 0, 1000);
        int free = x - UfoCanvas.ufoX;

        Game.beam(~0);
        Game.waitFor(() -> UfoCanvas.bulls[0].grabbed, 1000);
        long grabbed = System.currentTimeMillis();
        assertEquals(1, Bull.carriedCount);
        Game.waitFor(() -> !UfoCanvas.beamOn, 3000);
        x = UfoCanvas.ufoX;
        Game.hold(Game.RIGHT, 400);
        Game.waitFor(() -> UfoCanvas.ufoVelX == 0, 1000);
        int carrying = UfoCanvas.ufoX - x;
        // Example: a free drift of 60 pixels requires the carrying drift to be between 1 and 39.
        assertTrue(free + " vs " + carrying, carrying > 0 && carrying < free * 2 / 3);

        Game.waitFor(() -> UfoCanvas.bulls[0].dropped, 11000);
        assertTrue(System.currentTimeMillis() - grabbed > 9800);
        assertEquals(0, Bull.carriedCount);
        Game.waitFor(() -> UfoCanvas.bulls[0].gone, 3000);
    }
}
