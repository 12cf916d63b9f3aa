/*
 * Walks the main menu into options and checks that sound and language presses write their config
 * bytes and relabel the menu at once. It then leaves back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndLanguageAreSavedAndRelabelTheMenu() throws Exception {
        Game.start();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(6, UfoCanvas.state);
        assertEquals("Sound: On", MenuPanel.label());
        Game.press(Game.FIRE);
        assertEquals(0, Game.config()[1]);
        assertEquals("Sound: Off", MenuPanel.label());

        Game.press(Game.RIGHT);
        assertEquals("Language: English", MenuPanel.label());
        Game.press(Game.FIRE);
        assertEquals(2, Game.config()[6]);
        assertEquals("Langue: Fran\u00e7ais", MenuPanel.label());
        for (int i = 0; i < 5; i++) {
            Game.press(Game.FIRE);
        }
        // Language starts at 1, English; the first press gives 2, and five more would give 7,
        // which wraps to 0.
        assertEquals("wraps after the seventh", 0, Game.config()[6]);
        assertEquals("Idioma: Espa\u00f1ol", MenuPanel.label());

        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(4, UfoCanvas.state);
        assertEquals("Opciones", MenuPanel.label());
    }
}
