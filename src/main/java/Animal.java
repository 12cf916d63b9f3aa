/**
 * What sheep and bulls share: a place on the ground, a walk that lasts waitTime ms, and an
 * animation that steps through the columns of the current direction.
 */
abstract class Animal {

    int x;
    int y;
    int speed;
    byte direction;
    byte frame;
    long turnTime;
    long waitTime;
    boolean grabbed;
    /**
     * The y where it was first placed, which respawn returns it to.
     */
    private final int groundY;
    /**
     * The subclass's animFrames.
     */
    private final byte[][] animFrames;

    Animal(int x, int y, byte kind, long waitTime, int speed, byte[][] animFrames) {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.animFrames = animFrames;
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
     * Brings it back at x on its ground line, free of the beam.
     */
    void respawn(int x) {
        this.x = x;
        y = groundY;
        grabbed = false;
    }
}
