/*
 * Builds small PhysicsWorlds directly, without the host, and steps them by hand under gravity 350
 * to check landing, rolling, wall contact and pushes between bodies. Bodies are either polygons
 * from corner arrays with a kind number, or circles from a kind, a centre and radius 12.
 * setGrabbed and setLaunched decide which bodies move: the floors and the ungrabbed circle stay
 * where they were made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The physics model the levels rest on: falling, landing, rolling, and contacts.
 */
public class PhysicsTest {

    /**
     * Adds bodies in array order, then sets gravity to 350, the value the expected numbers below
     * depend on.
     */
    private static PhysicsWorld world(PhysicsBody[] bodies) {
        PhysicsWorld world = new PhysicsWorld();
        for (int i = 0; i < bodies.length; i++) {
            world.addBody(bodies[i]);
        }
        world.setGravity(350);
        return world;
    }

    /** A penguin dropped as the game launches it. */
    private static PhysicsBody launched(int x, int y) {
        // Takes the body from a LevelEntity so the penguin is set up as a level builds it, then
        // marks it grabbed, launched and active with 200 px/s downward.
        PhysicsBody body = new LevelEntity(x, y, GameState.typePenguinA, false, false).body;
        body.setGrabbed(true);
        body.setLaunched(true);
        body.setActive(true);
        body.motion().push(Vector2.of(0, 200));
        return body;
    }

    @Test
    public void aDroppedCircleLandsOnAFloorAndStaysThereWithoutTurning() {
        // The floor's top edge is at y 200, so a radius-12 circle rests with its centre at 200 -
        // 12 = 188.
        PhysicsBody floor = new PhysicsBody(8, new int[] { 0, 400, 400, 0 }, new int[] { 200, 200, 240, 240 });
        PhysicsBody penguin = launched(100, 12);
        PhysicsWorld world = world(new PhysicsBody[] { floor, penguin });
        for (int i = 0; i < 150; i++) {
            world.step();
        }
        assertEquals(188, penguin.position().y());
        assertEquals(100, penguin.position().x());
        // Landing on flat ground adds no turn, so the angle stays 0.
        assertEquals(0, penguin.angle());
        // Resting contact may leave vy with a small value, below 15 px/s.
        assertTrue(Math.abs(penguin.vy) < 15);
    }

    @Test
    public void onASlopeItRollsDownhillTurningAsItGoes() {
        // The top edge runs from (0,100) to (400,200), dropping 1 px every 4 px, so its height at
        // x is 100 + x / 4.
        PhysicsBody slope = new PhysicsBody(2, new int[] { 0, 400, 400, 0 }, new int[] { 100, 200, 210, 110 });
        PhysicsBody penguin = launched(100, 12);
        PhysicsWorld world = world(new PhysicsBody[] { slope, penguin });
        for (int i = 0; i < 60; i++) {
            world.step();
        }
        assertTrue(penguin.position().x() > 130);
        // At x 160, for instance, the surface is at 140, so the centre must lie within 2 px of
        // 128.
        int surface = 100 + penguin.position().x() / 4;
        assertTrue(Math.abs(surface - 12 - penguin.position().y()) <= 2);
        int angle = penguin.angle();
        // One more step must change the angle, showing the penguin is still rolling.
        world.step();
        assertTrue(angle != penguin.angle());
    }

    @Test
    public void aFastCircleDoesNotPassThroughAThinWall() {
        PhysicsBody wall = new PhysicsBody(8, new int[] { 200, 210, 210, 200 }, new int[] { 0, 0, 240, 240 });
        PhysicsBody penguin = new PhysicsBody(GameState.typePenguinA, 100, 100, 12);
        penguin.setGrabbed(true);
        PhysicsWorld world = world(new PhysicsBody[] { wall, penguin });
        for (int i = 0; i < 30; i++) {
            // Pushes 600 px/s again before each step, so the circle meets the wall at speed.
            penguin.motion().push(Vector2.of(600, 0));
            world.step();
        }
        // The wall's left face at x 200 less the radius gives 188 as the furthest centre; above
        // 180 shows it reached the wall, at most 188 that it did not cross.
        assertTrue(penguin.position().x() > 180 && penguin.position().x() <= 188);
    }

    @Test
    public void twoMovingCirclesBothMoveOnContactAndAFixedOneIsPassedThrough() {
        PhysicsBody a = new PhysicsBody(GameState.typePenguinA, 100, 100, 12);
        PhysicsBody b = new PhysicsBody(GameState.typePenguinB, 160, 100, 12);
        PhysicsBody waiting = new PhysicsBody(GameState.typePenguinB, 100, 160, 12);
        a.setGrabbed(true);
        b.setGrabbed(true);
        // Only a is pushed, 100 px/s to the right, toward b 60 px away.
        a.motion().push(Vector2.of(100, 0));
        PhysicsWorld world = world(new PhysicsBody[] { a, b, waiting });
        for (int i = 0; i < 20; i++) {
            world.step();
        }
        // After contact b moves faster than a, and a still moves right.
        assertTrue(b.vx > 40);
        assertTrue(a.vx > 0 && a.vx < b.vx);
        // Centres stay at least 24 px apart, twice the radius, so the circles do not overlap.
        assertTrue(b.position().x() - a.position().x() >= 24);
        // waiting is never grabbed, so it keeps its place despite gravity.
        assertEquals(100, waiting.position().x());
        assertEquals(160, waiting.position().y());
    }

    @Test
    public void aMovingWedgeCarriesACircleAlongAndPushReplacesTheVelocity() {
        PhysicsBody wedge = new PhysicsBody(GameState.typeWedgeB, new int[] { 60, 80, 80, 60 }, new int[] { 50, 50, 150, 150 });
        // The circle's left edge at 93 - 12 = 81 sits 1 px from the wedge's right face at x 80.
        PhysicsBody penguin = new PhysicsBody(GameState.typePenguinA, 93, 100, 12);
        penguin.setGrabbed(true);
        wedge.setGrabbed(true);
        PhysicsWorld world = world(new PhysicsBody[] { wedge, penguin });
        for (int i = 0; i < 30; i++) {
            // The same 90 px/s each step keeps the wedge at a constant speed instead of adding up,
            // which the 151 after 30 steps checks.
            wedge.motion().push(Vector2.of(90, 0));
            world.step();
        }
        assertEquals(151, wedge.position().x());
        // The circle ends at least 12 px right of the wedge's position, carried along ahead of it.
        assertTrue(penguin.position().x() >= 163);
    }
}
