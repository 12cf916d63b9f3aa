/**
 * A projectile: it waits, crosses the screen, and splashes when it hits the UFO or when all burst.
 */
public final class Missile {

    /**
     * One row per level, for met<level>.png: {frame count, rows in the sheet, non-zero when a
     * second row holds missiles flying from the right, frame width, frame height}.
     */
    static final int[][] sprites = {
        {5, 1, 0, 16, 16},
        {4, 1, 0, 18, 14},
        {4, 2, 1, 16, 16},
        {4, 1, 0, 20, 12},
        {4, 2, 1, 18, 18},
        {5, 1, 0, 16, 16}
    };
    static int frames;
    static int width;
    static int height;
    static int halfWidth;
    static int halfHeight;

    int x;
    int y;
    int targetX;
    int targetY;
    int steps;
    int counterX;
    int counterY;
    int periodX;
    int periodY;
    boolean active;
    long spawnTime;
    long delay;
    byte frame;
    byte row;
    int splash;
    int splashX;
    int splashY;

    /**
     * Takes the frame count and size of that level's sheet.
     */
    static void setup(int level) {
        frames = sprites[level][0];
        width = sprites[level][3];
        height = sprites[level][4];
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    /**
     * side is 0 for a start on the left and 1 on the right. The periods make an axis that moves
     * less than a pixel per step move one pixel every period + 1 steps, a little slower than its
     * share, so that the share per step grows to a pixel before the target.
     */
    Missile(int x, int y, int targetX, int targetY, int steps, long delay, byte side) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.steps = steps;
        this.delay = delay;
        spawnTime = System.currentTimeMillis();
        row = side;
        periodX = steps / Math.max(1, Math.abs(targetX - x));
        periodY = steps / Math.max(1, Math.abs(targetY - y));
    }

    void animate() {
        if (++frame >= frames) {
            frame = 0;
        }
    }

    /**
     * Starts the splash on the corner that hit: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right, or 4 the centre.
     */
    void explode(int edge) {
        splash = 2;
        splashX = edge == 4 ? 0 : edge % 2 == 0 ? -halfWidth : halfWidth;
        splashY = edge == 4 ? 0 : edge < 2 ? -halfHeight : halfHeight;
    }

    void advanceSplash() {
        splash += 2;
    }
}
