/*
 * Checks MenuPanel's static selection and label rules by calling setup, move and the setters
 * directly, with no running game. Each test calls setup first, because the asserts read shared
 * static fields that later moves change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesTest {

    @Test
    public void movingStepsAndWrapsWithinFirstToLast() {
        MenuPanel.setup(120, 307, 3, 0, 1, 1, 1);
        // Worked sequence under the first setup: 6, then 1, then 0; under the second, a move of
        // kind 0 stays at 0 and one of kind 1 goes to 4.
        MenuPanel.move(1, 1);
        assertEquals(6, MenuPanel.selected);
        MenuPanel.move(0, 1);
        assertEquals(1, MenuPanel.selected);
        MenuPanel.move(1, 0);
        assertEquals(0, MenuPanel.selected);
        MenuPanel.setup(120, 307, 3, 1, 1, 4, 1);
        MenuPanel.move(0, 0);
        assertEquals(0, MenuPanel.selected);
        MenuPanel.move(1, 0);
        assertEquals(4, MenuPanel.selected);
    }

    @Test
    public void optionsRelabelOnSoundAndLanguage() {
        MenuPanel.setup(120, 307, 3, 2, 1, 0, 1);
        assertEquals("Sound: On", MenuPanel.label());
        MenuPanel.setSound(0);
        assertEquals("Sound: Off", MenuPanel.label());
        MenuPanel.setLanguage(3);
        assertEquals("Ton: Aus", MenuPanel.label());
        MenuPanel.move(0, 0);
        assertEquals("Sprache: Deutsch", MenuPanel.label());
        MenuPanel.move(0, 0);
        // Labels come back still in slash escape form, which TextRenderer.decode turns into
        // accented characters.
        assertEquals("Zur/ouck", MenuPanel.label());
    }
}
