/**
 * A sheep on the ground, under the beam or abducted.
 */
public final class Sheep {

    static int abductedCount;
    static int liftingCount;
    /**
     * The column of each animation step, per direction: 0 walking left, 1 walking right, 2
     * standing still, 3 hanging from the beam.
     */
    static final byte[][] animFrames = {{0, 1, 2, 1}, {0, 1, 2, 1}, {0, 1}, {0}};
    /**
     * {first column, row} of each direction's frames in oveja.png.
     */
    static final byte[][] animOffsets = {{0, 0}, {0, 1}, {3, 0}, {3, 1}};

    int x;
    int y;
    int speed;
    byte direction;
    byte frame;
    long turnTime;
    long waitTime;
    boolean grabbed;
    boolean abducted;
    boolean dodgeChecked;
    /**
     * The y where it was first placed, which respawn returns it to.
     */
    private final int groundY;

    Sheep(int x, int y, byte kind, long waitTime, int speed) {
        this.x = x;
        this.y = y;
        this.speed = speed;
        groundY = y;
        walk(kind, waitTime);
    }

    /**
     * From now it goes in direction kind for waitTime ms.
     */
    void walk(byte kind, long waitTime) {
        direction = kind;
        turnTime = System.currentTimeMillis();
        this.waitTime = waitTime;
        frame = 0;
        dodgeChecked = false;
    }

    void animate() {
        if (++frame >= animFrames[direction].length) {
            frame = 0;
        }
    }

    /**
     * Brings an abducted sheep back at x on its ground line.
     */
    void respawn(int x) {
        this.x = x;
        y = groundY;
        grabbed = false;
        abducted = false;
    }

    static void resetCounters() {
        abductedCount = 0;
        liftingCount = 0;
    }
}
