import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BadDataTest {

    @Test
    public void aScoreThatDoesNotParseKeepsTheBuiltInValue() throws Exception {
        Game.start();
        Game.restart(() -> {
            Game.writeConfig(7 + 32, "1600  ".getBytes("UTF-16BE"));
            Game.writeConfig(7 + 2 * 32, "12x   ".getBytes("UTF-16BE"));
        });
        assertEquals(1600, UfoCanvas.highScores[1]);
        assertEquals(1000, UfoCanvas.highScores[2]);
    }
}
