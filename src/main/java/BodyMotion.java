/**
 * Sets a body's velocity. The callers push every frame, so a push replaces the velocity rather
 * than adding to it.
 */
public final class BodyMotion {

    private PhysicsBody body;

    BodyMotion(PhysicsBody body) {
        this.body = body;
    }

    /** Sets the body's velocity to v px/s. */
    public void push(Vector2 v) {
        // Both components are replaced, so gravity added since the last push is lost.
        body.vx = v.x();
        body.vy = v.y();
    }
}
