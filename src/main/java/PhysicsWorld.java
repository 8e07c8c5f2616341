import java.util.Vector;

/**
 * The world of a level: its bodies, gravity and the collisions between them, in pixels and
 * seconds. step() advances one frame of the game loop in sub-steps short enough that no body
 * passes through a wall at the speeds of play.
 */
public final class PhysicsWorld {

    /** Time of one frame of the game loop, in seconds. */
    static final double FRAME_TIME = 0.03;
    /**
     * Six sub-steps of 0.005 s each; at 600 px/s a body moves 3 px per sub-step.
     */
    private static final int SUB_STEPS = 6;
    /** Share of the speed into a contact that comes back out of it. */
    private static final double BOUNCE = 0.1;
    /** Share of the speed along a contact lost in each sub-step of touching. */
    private static final double FRICTION = 0.002;

    private Vector bodies = new Vector();
    private double gravity;

    /** A world holding the bodies read from a level file. */
    public static PhysicsWorld load(LevelFile file) {
        PhysicsWorld world = new PhysicsWorld();
        for (int i = 0; i < file.bodies.size(); i++) {
            world.addBody((PhysicsBody) file.bodies.elementAt(i));
        }
        return world;
    }

    /** Adds every body of another world to this one. */
    public void addWorld(PhysicsWorld world) {
        for (int i = 0; i < world.bodies.size(); i++) {
            addBody((PhysicsBody) world.bodies.elementAt(i));
        }
    }

    public void addBody(PhysicsBody body) {
        bodies.addElement(body);
    }

    public int bodyCount() {
        return bodies.size();
    }

    public PhysicsBody[] bodies() {
        PhysicsBody[] all = new PhysicsBody[bodies.size()];
        bodies.copyInto(all);
        return all;
    }

    /** Gravity in px/s^2, downward. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /** Advances one frame. */
    public void step() {
        // A snapshot of the bodies: ones added during a step are first moved in the next step.
        PhysicsBody[] all = bodies();
        double dt = FRAME_TIME / SUB_STEPS;
        for (int s = 0; s < SUB_STEPS; s++) {
            // In each sub-step every body moves first, then all contacts are resolved.
            for (int i = 0; i < all.length; i++) {
                all[i].move(dt, gravity);
            }
            for (int i = 0; i < all.length; i++) {
                PhysicsBody a = all[i];
                // Only moving circles are resolved. Polygons and fixed circles push others but are
                // never pushed themselves.
                if (a.cornersX != null || !a.grabbed) {
                    continue;
                }
                for (int j = 0; j < all.length; j++) {
                    PhysicsBody b = all[j];
                    // Every polygon is tested, whether it moves or not.
                    if (b.cornersX != null) {
                        collidePolygon(a, b);
                    } else if (j > i && b.grabbed) {
                        collideCircles(a, b);
                    }
                }
            }
        }
    }

    /** Pushes a moving circle out of a polygon and takes away its speed into the polygon. */
    static void collidePolygon(PhysicsBody c, PhysicsBody p) {
        int n = p.cornersX.length;
        double bestDist = Double.MAX_VALUE;
        double qx = 0;
        double qy = 0;
        // The centre is inside when it lies on the same side of every edge; this holds for a
        // convex polygon wound either way.
        boolean inside = true;
        double side = 0;
        for (int k = 0; k < n; k++) {
            double ax = p.x + p.cornersX[k];
            double ay = p.y + p.cornersY[k];
            double bx = p.x + p.cornersX[(k + 1) % n];
            double by = p.y + p.cornersY[(k + 1) % n];
            double ex = bx - ax;
            double ey = by - ay;
            double cross = ex * (c.y - ay) - ey * (c.x - ax);
            // The first non-zero cross product fixes the side the others are compared with.
            if (side == 0) {
                side = cross;
            } else if (cross * side < 0) {
                inside = false;
            }
            // Projects the centre onto the edge, clamped to the segment, so the nearest point may
            // be a corner.
            double t = ((c.x - ax) * ex + (c.y - ay) * ey) / (ex * ex + ey * ey);
            t = Math.max(0, Math.min(1, t));
            double px = ax + t * ex;
            double py = ay + t * ey;
            double d = Math.sqrt((c.x - px) * (c.x - px) + (c.y - py) * (c.y - py));
            if (d < bestDist) {
                bestDist = d;
                qx = px;
                qy = py;
            }
        }
        // No contact when the centre is outside and at least a radius away. A distance of 0 gives
        // no normal, so that case is skipped too.
        if ((!inside && bestDist >= c.radius) || bestDist == 0) {
            return;
        }
        // The normal points from the polygon to where the circle must go.
        double nx = (inside ? qx - c.x : c.x - qx) / bestDist;
        double ny = (inside ? qy - c.y : c.y - qy) / bestDist;
        // From inside, the circle must cross the edge and then move a radius more; from outside,
        // only the overlap.
        double depth = inside ? c.radius + bestDist : c.radius - bestDist;
        c.x += nx * depth;
        c.y += ny * depth;
        // A fixed polygon counts as still, so its velocity is ignored.
        double pvx = p.grabbed ? p.vx : 0;
        double pvy = p.grabbed ? p.vy : 0;
        double rvx = c.vx - pvx;
        double rvy = c.vy - pvy;
        double vn = rvx * nx + rvy * ny;
        // Only speed into the polygon is reflected, keeping BOUNCE of it: vn = -100 becomes +10.
        if (vn < 0) {
            rvx -= (1 + BOUNCE) * vn * nx;
            rvy -= (1 + BOUNCE) * vn * ny;
        }
        // Friction takes 0.2% of the whole relative velocity in every sub-step of contact, six
        // times a frame.
        c.vx = pvx + rvx * (1 - FRICTION);
        c.vy = pvy + rvy * (1 - FRICTION);
    }

    /** Separates two moving circles, half each, and trades their speeds along the contact. */
    static void collideCircles(PhysicsBody a, PhysicsBody b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        double overlap = a.radius + b.radius - d;
        // When the centres coincide, there is no direction to part them.
        if (overlap <= 0 || d == 0) {
            return;
        }
        double nx = dx / d;
        double ny = dy / d;
        a.x -= nx * overlap / 2;
        a.y -= ny * overlap / 2;
        b.x += nx * overlap / 2;
        b.y += ny * overlap / 2;
        // vn < 0 means the circles approach each other. Masses count as equal, so the impulse is
        // shared half each.
        double vn = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
        if (vn < 0) {
            // a at +100 hitting b at rest: vn = -100, impulse = -55, so a ends at 45 and b at 55;
            // they part at 10, which is BOUNCE of 100.
            double impulse = (1 + BOUNCE) * vn / 2;
            a.vx += impulse * nx;
            a.vy += impulse * ny;
            b.vx -= impulse * nx;
            b.vy -= impulse * ny;
        }
    }
}
