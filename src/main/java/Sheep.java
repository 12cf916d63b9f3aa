/**
 * A sheep on the ground, under the beam or abducted.
 */
public final class Sheep extends Animal {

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

    boolean abducted;
    /**
     * Set once trySheepTurn has had its one chance in this walk.
     */
    boolean dodgeChecked;

    Sheep(int x, int y, byte kind, long waitTime, int speed) {
        super(x, y, kind, waitTime, speed, animFrames);
    }

    void walk(byte kind, long waitTime) {
        super.walk(kind, waitTime);
        dodgeChecked = false;
    }

    void respawn(int x) {
        super.respawn(x);
        abducted = false;
    }

    static void resetCounters() {
        abductedCount = 0;
        liftingCount = 0;
    }
}
