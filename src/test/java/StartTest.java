/*
 * Starts the game while a second thread records each state change until the main menu, state 4. It
 * then checks the order of the start screens and the default config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosAndLoadingLeadToTheMainMenuWithADefaultConfig() throws Exception {
        // StringBuffer is synchronized, so the watcher's appends are seen by the test thread.
        StringBuffer seen = new StringBuffer();
        Thread watcher = new Thread(() -> {
            int last = -1;
            while (last != 4) {
                if (UfoCanvas.state != last) {
                    last = UfoCanvas.state;
                    seen.append(last).append(' ');
                }
                Thread.yield();
            }
        });
        watcher.start();
        Game.start();
        watcher.join(1000);
        assertTrue(seen.toString(), seen.toString().endsWith(" 1 2 30 3 4 "));
        assertEquals(100, StatusBar.progress);
        assertEquals(167, Game.config().length);
        assertEquals(1, MenuPanel.selected);
    }
}
