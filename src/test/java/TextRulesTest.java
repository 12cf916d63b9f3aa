/*
 * Checks TextRenderer's escape decoding and its three alignments, reading back the pixels it
 * draws. It also checks how Dialog wraps help text into lines of a given width and count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void escapePairsBecomeCharacters() {
        assertEquals("cr\u00edtico \u00e9s", TextRenderer.decode("cr/aitico /aes"));
        assertEquals("plan\u00e8te \u00e0 \u00c0", TextRenderer.decode("plan/eete /ea /eA"));
        assertEquals("Gl\u00fcckwunsch M\u00ea", TextRenderer.decode("Gl/ouckwunsch M/ie"));
        assertEquals("That's \u00a9 \u00a1A \u25c4\u25ba", TextRenderer.decode("That/'s /0 /1A /8/9"));
        // Pairs seen here: /a makes an acute, /e a grave, /o an umlaut and /i a circumflex on the
        // next letter; /' gives an apostrophe, /0 ©, /1 ¡, and /8 and /9 the two arrows; other
        // slashes stay as they are.
        assertEquals("a/b 1/2 ~", TextRenderer.decode("a/b 1/2 ~"));
    }

    /**
     * The first and last columns that the text lights, drawn at y 0 of a black strip.
     */
    static int[] drawn(String text, int x, int align) {
        Image image = Image.createImage(240, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 20);
        TextRenderer.drawAligned(g, x, 0, text, (byte) align);
        int[] rgb = new int[240 * 20];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 20);
        int[] span = {-1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops alpha, so any non-black pixel counts as lit.
            if ((rgb[i] & 0xffffff) != 0) {
                int column = i % 240;
                span[0] = span[0] < 0 ? column : Math.min(span[0], column);
                span[1] = Math.max(span[1], column);
            }
        }
        return span;
    }

    @Test
    public void alignmentCentresEndsOrStartsAtX() {
        int[] centred = drawn("TOP_SCORE", 120, 0);
        // Align 0 centres on x, so first plus last column should be about twice 120; align 1 ends
        // the text at x, and align 2 starts it there, each with a few pixels of slack.
        assertTrue(Math.abs(centred[0] + centred[1] - 240) <= 3);
        int[] ended = drawn("2000", 178, 1);
        assertTrue(ended[1] <= 178 && ended[1] >= 175);
        int[] started = drawn("Alba", 62, 2);
        assertTrue(started[0] >= 62 && started[0] <= 64);
        assertEquals(-1, drawn("~~~", 120, 2)[0]);
        // '~' lights no pixel yet still adds its font width.
        assertEquals(3 * TextRenderer.font.charWidth('~'), TextRenderer.width("~~~"));
    }

    @Test
    public void dialogWrapsWithinWidthAndMaxLines() {
        String text = UfoCanvas.helpTexts[2][1];
        Dialog.setText(text, (short) 47, (short) 45, (short) 10, (short) 146, (byte) 5);
        assertTrue(Dialog.lines.length > 1 && Dialog.lines.length <= 5);
        for (int i = 0; i < Dialog.lines.length; i++) {
            assertTrue(Dialog.lines[i], TextRenderer.width(Dialog.lines[i]) <= 146);
        }
        // The joined lines are a prefix of the text, so wrapping keeps the words in order and
        // drops what does not fit in the line limit.
        assertTrue(text.startsWith(String.join(" ", Dialog.lines)));

        Dialog.setText(text, (short) 47, (short) 45, (short) 10, (short) 60, (byte) 2);
        assertEquals(2, Dialog.lines.length);
        assertTrue(text.startsWith(Dialog.lines[0] + " " + Dialog.lines[1] + " "));

        Dialog.setText(UfoCanvas.helpTexts[1][7], (short) 47, (short) 45, (short) 10, (short) 146, (byte) 5);
        assertEquals(4, Dialog.lines.length);
        assertEquals("Go, catch them all!", Dialog.lines[3]);
    }
}
