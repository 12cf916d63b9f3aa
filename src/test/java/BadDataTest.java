/*
 * Corrupts the config record and checks how it is read back: an unparseable score keeps its
 * built-in value, and a truncated record leads to state 20, where a key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BadDataTest {

    @Test
    public void aScoreThatDoesNotParseKeepsTheBuiltInValue() throws Exception {
        Game.start();
        Game.restart(() -> {
            // Score slots start at byte 7, 32 bytes apart, as UTF-16BE text; "1600" parses, "12x"
            // doesn't.
            Game.writeConfig(7 + 32, "1600  ".getBytes("UTF-16BE"));
            Game.writeConfig(7 + 2 * 32, "12x   ".getBytes("UTF-16BE"));
        });
        assertEquals(1600, UfoCanvas.highScores[1]);
        assertEquals(1000, UfoCanvas.highScores[2]);

        // A record cut short shows the error screen, and a key then ends the game.
        Game.exit();
        RecordStore store = Game.store();
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), new byte[20], 0, 20);
        new GameMIDlet().startApp();
        Thread.sleep(1000);
        assertEquals(20, UfoCanvas.state);
        GameMIDlet.instance.canvas.keyPressed(Game.FIRE);
        Game.waitFor(() -> Game.destroyed(), 3000);
    }
}
