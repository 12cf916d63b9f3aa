import javax.microedition.lcdui.Graphics;

/**
 * A block of wrapped text: the help pages.
 */
public final class Dialog {

    static String[] lines = new String[0];
    static short x;
    static short y;
    static short lineHeight;
    static short width;

    /**
     * Wraps the text at its spaces into lines no wider than width, as TextRenderer draws them, and
     * keeps at most maxLines. A word wider than width takes a line of its own.
     */
    static void setText(String text, short x, short y, short lineHeight, short width, byte maxLines) {
        Dialog.x = x;
        Dialog.y = y;
        Dialog.lineHeight = lineHeight;
        Dialog.width = width;
        String[] kept = new String[maxLines];
        int count = 0;
        String line = "";
        int start = 0;
        while (start <= text.length() && count < maxLines) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
            if (line.length() > 0 && TextRenderer.width(joined) > width) {
                kept[count++] = line;
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        if (count < maxLines && line.length() > 0) {
            kept[count++] = line;
        }
        lines = new String[count];
        System.arraycopy(kept, 0, lines, 0, count);
    }

    /**
     * The lines from y down, lineHeight apart, each aligned as in TextRenderer.drawAligned across
     * x .. x + width.
     */
    static void draw(Graphics g, byte align) {
        int anchor = align == 2 ? x : align == 1 ? x + width : x + width / 2;
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawAligned(g, anchor, y + i * lineHeight, lines[i], align);
        }
    }
}
