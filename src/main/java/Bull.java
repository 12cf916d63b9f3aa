/**
 * A bull on the ground, carried by the beam, or dropped.
 */
public final class Bull {

    static int carriedCount;
    static int droppedCount;
    /**
     * The column of each animation step, per direction: 0 walking left, 1 walking right, 2
     * carried.
     */
    static final byte[][] animFrames = {{0, 1, 2, 1}, {0, 1, 2, 1}, {0}};
    /**
     * {first column, row} of each direction's frames in toro.png.
     */
    static final byte[][] animOffsets = {{0, 0}, {0, 1}, {3, 0}};

    int x;
    int y;
    int speed;
    byte direction;
    byte frame;
    long turnTime;
    long waitTime;
    long grabTime;
    boolean grabbed;
    boolean dropped;
    boolean gone;
    /**
     * The y where it was first placed, which respawn returns it to.
     */
    private final int groundY;

    Bull(int x, int y, byte kind, long waitTime, int speed) {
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
    }

    void animate() {
        if (++frame >= animFrames[direction].length) {
            frame = 0;
        }
    }

    /**
     * Brings a bull that fell off the screen back at x on its ground line.
     */
    void respawn(int x) {
        this.x = x;
        y = groundY;
        grabbed = false;
        dropped = false;
        gone = false;
    }

    static void resetCounters() {
        carriedCount = 0;
        droppedCount = 0;
    }
}
