/**
 * A body of the physics world: a circle (radius) or a convex polygon (corners around its
 * position). Its flags, as the game sets them: grabbed, it moves with its velocity, else it stays
 * where it is; launched, gravity acts on it; active, it turns as it rolls.
 */
public final class PhysicsBody {

    /** A full turn in the fixed-point angle of angle(): 2 pi times 2^24. */
    static final int FULL_TURN = 105414356;

    double x;
    double y;
    double vx;
    double vy;
    double radius;
    /** Polygon corners relative to the position, in order around it; null for a circle. */
    double[] cornersX;
    double[] cornersY;
    boolean grabbed;
    boolean launched;
    boolean active;
    private double turn;
    private BodyDescriptor descriptor;
    private BodyMotion motion = new BodyMotion(this);

    /** A circle of the given radius centred on (x, y). */
    PhysicsBody(int kind, double x, double y, double radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        // The cast drops the fraction before the shift; radius 12 gives 49152.
        descriptor = new BodyDescriptor(kind, (int) radius << 12);
    }

    /** A convex polygon with its corners in screen coordinates, placed at their mean. */
    PhysicsBody(int kind, int[] xs, int[] ys) {
        for (int i = 0; i < xs.length; i++) {
            // Each corner adds its share of the mean; corners at x 0, 10 and 20 give x = 10.
            x += (double) xs[i] / xs.length;
            y += (double) ys[i] / ys.length;
        }
        cornersX = new double[xs.length];
        cornersY = new double[ys.length];
        for (int i = 0; i < xs.length; i++) {
            // Corners are kept relative to the centre, so changing x and y moves the whole
            // polygon.
            cornersX[i] = xs[i] - x;
            cornersY[i] = ys[i] - y;
        }
        descriptor = new BodyDescriptor(kind, 0);
    }

    public BodyDescriptor descriptor() {
        return descriptor;
    }

    public BodyMotion motion() {
        return motion;
    }

    /** The rounded centre. */
    public Vector2 position() {
        // Rounds half up: 2.5 gives 3, and -2.5 gives -2.
        return Vector2.of((int) Math.floor(x + 0.5), (int) Math.floor(y + 0.5));
    }

    /** The rotation, in fixed point with FULL_TURN a whole turn, from 0 up to FULL_TURN. */
    public int angle() {
        // turn stays in [0, 2 pi), so this is never negative and stays below FULL_TURN.
        return (int) (turn / (2 * Math.PI) * FULL_TURN);
    }

    /** The polygon's corners in screen coordinates, or the centre alone for a circle. */
    public Vector2[] outline() {
        if (cornersX == null) {
            return new Vector2[] { position() };
        }
        Vector2[] points = new Vector2[cornersX.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = Vector2.of((int) Math.floor(x + cornersX[i] + 0.5), (int) Math.floor(y + cornersY[i] + 0.5));
        }
        return points;
    }

    public void setGrabbed(boolean grabbed) {
        this.grabbed = grabbed;
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPosition(Vector2 p) {
        x = p.x();
        y = p.y();
    }

    /** Moves the body dt seconds on: gravity if launched, then its velocity if grabbed. */
    void move(double dt, double gravity) {
        // A body that is not grabbed does not move at all, even when launched.
        if (!grabbed) {
            return;
        }
        if (launched) {
            vy += gravity * dt;
        }
        x += vx * dt;
        y += vy * dt;
        // Polygons never turn.
        if (active && cornersX == null) {
            // Rolling without slipping: the turn follows the distance rolled.
            turn += vx * dt / radius;
            // Wraps turn into [0, 2 pi), negative values included.
            turn -= Math.floor(turn / (2 * Math.PI)) * 2 * Math.PI;
        }
    }
}
