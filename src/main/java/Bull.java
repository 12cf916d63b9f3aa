/**
 * A bull on the ground, carried by the beam, or dropped.
 */
public final class Bull extends Animal {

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

    long grabTime;
    boolean dropped;
    boolean gone;

    Bull(int x, int y, byte kind, long waitTime, int speed) {
        super(x, y, kind, waitTime, speed, animFrames);
    }

    void respawn(int x) {
        super.respawn(x);
        dropped = false;
        gone = false;
    }

    static void resetCounters() {
        carriedCount = 0;
        droppedCount = 0;
    }
}
