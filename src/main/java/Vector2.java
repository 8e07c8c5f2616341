/**
 * An integer pixel point or velocity (px/s).
 */
public final class Vector2 {

    private int x;
    private int y;

    public Vector2() {
    }

    /**
     * Sets the fields directly; the no-argument constructor leaves both at zero.
     */
    public static Vector2 of(int x, int y) {
        Vector2 v = new Vector2();
        v.x = x;
        v.y = y;
        return v;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }
}
