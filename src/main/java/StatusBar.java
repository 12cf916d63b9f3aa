/*
 * Keeps one loading bar's position, size, colours and progress in static fields. The constructor
 * fills them and empties the bar, advance raises progress, and draw paints back, fill and border
 * in that order so the outline lands on top.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loading bar. Progress runs from 0 to 100.
 */
public final class StatusBar {

    static short x;
    static short y;
    static short width;
    static short height;
    static int borderColor;
    static int fillColor;
    static int backColor;
    static int progress;

    StatusBar(short x, short y, short width, short height, int borderColor, int fillColor, int backColor) {
        StatusBar.x = x;
        StatusBar.y = y;
        StatusBar.width = width;
        StatusBar.height = height;
        StatusBar.borderColor = borderColor;
        StatusBar.fillColor = fillColor;
        StatusBar.backColor = backColor;
        progress = 0;
    }

    static void advance(byte amount) {
        progress += amount;
    }

    /**
     * The fill covers progress / 100 of the width.
     */
    static void draw(Graphics g, boolean border, boolean back, boolean fill) {
        if (back) {
            g.setColor(backColor);
            g.fillRect(x, y, width, height);
        }
        if (fill) {
            g.setColor(fillColor);
            // Multiplying before dividing keeps small steps visible: width 200 and progress 45
            // give 9000 / 100 = 90 pixels.
            g.fillRect(x, y, width * progress / 100, height);
        }
        if (border) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
    }
}
