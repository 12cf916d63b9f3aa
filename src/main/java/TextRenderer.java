import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws every text of the game with the device's small proportional font, in one light colour.
 * The texts hold "/" escape pairs: "/a", "/e", "/o" and "/i" before a vowel give that vowel with an
 * acute, grave, diaeresis or circumflex, "/'" is an apostrophe, "/0" the copyright sign, "/1" an
 * inverted exclamation mark, and "/8" and "/9" the left and right soft-key marks. "~" is a blank
 * one character wide.
 */
public final class TextRenderer {

    static final int COLOR = 0xffffff;
    static Font font;

    private static final String VOWELS = "aeiouAEIOU";
    /**
     * One row per accent code, in the order of ACCENT_CODES, with the accented forms of VOWELS.
     */
    private static final String ACCENT_CODES = "aeoi";
    private static final String[] ACCENTED = {
        "\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da",
        "\u00e0\u00e8\u00ec\u00f2\u00f9\u00c0\u00c8\u00cc\u00d2\u00d9",
        "\u00e4\u00eb\u00ef\u00f6\u00fc\u00c4\u00cb\u00cf\u00d6\u00dc",
        "\u00e2\u00ea\u00ee\u00f4\u00fb\u00c2\u00ca\u00ce\u00d4\u00db"
    };
    private static final String SYMBOL_CODES = "'0189";
    private static final String SYMBOLS = "'\u00a9\u00a1\u25c4\u25ba";

    /**
     * Returns 1 once the font is ready.
     */
    static int load() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return font != null ? 1 : 0;
    }

    /**
     * The text with its top-left corner at x, y.
     */
    static void draw(Graphics g, int x, int y, String text) {
        drawShown(g, x, y, decode(text));
    }

    /**
     * align 0 centres the text on x, 1 ends it at x and 2 starts it at x.
     */
    static void drawAligned(Graphics g, int x, int y, String text, byte align) {
        String shown = decode(text);
        if (align == 0) {
            x -= shownWidth(shown) / 2;
        } else if (align == 1) {
            x -= shownWidth(shown);
        }
        drawShown(g, x, y, shown);
    }

    /**
     * The width of the text as draw shows it.
     */
    static int width(String text) {
        return shownWidth(decode(text));
    }

    private static void drawShown(Graphics g, int x, int y, String shown) {
        g.setFont(font);
        g.setColor(COLOR);
        for (int i = 0; i < shown.length(); i++) {
            char c = shown.charAt(i);
            if (c != '~') {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += font.charWidth(c);
        }
    }

    private static int shownWidth(String shown) {
        int width = 0;
        for (int i = 0; i < shown.length(); i++) {
            width += font.charWidth(shown.charAt(i));
        }
        return width;
    }

    /**
     * Resolves the escape pairs. A "/" that starts no pair is kept as it is.
     */
    static String decode(String text) {
        StringBuffer shown = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/' && i + 1 < text.length()) {
                int accent = ACCENT_CODES.indexOf(text.charAt(i + 1));
                int vowel = i + 2 < text.length() ? VOWELS.indexOf(text.charAt(i + 2)) : -1;
                int symbol = SYMBOL_CODES.indexOf(text.charAt(i + 1));
                if (accent >= 0 && vowel >= 0) {
                    shown.append(ACCENTED[accent].charAt(vowel));
                    i += 2;
                    continue;
                } else if (symbol >= 0) {
                    shown.append(SYMBOLS.charAt(symbol));
                    i++;
                    continue;
                }
            }
            shown.append(c);
        }
        return shown.toString();
    }
}
