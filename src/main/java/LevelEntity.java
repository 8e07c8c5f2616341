/**
 * A penguin of a level: a 12 px circle of the given kind. A normal one waits fixed where it is
 * made until it is launched; one with a custom spawn is in play from the start (customSpawn: it
 * moves and falls; customSpawnAlt: it turns as it rolls).
 */
public final class LevelEntity {

    public PhysicsBody body;

    public LevelEntity(int x, int y, int kind, boolean customSpawn, boolean customSpawnAlt) {
        // The radius is always 12, whatever the kind.
        body = new PhysicsBody(kind, x, y, 12);
        body.setGrabbed(customSpawn);
        body.setLaunched(customSpawn);
        // A normal entity is neither grabbed nor launched, so move() leaves it where it was made.
        body.setActive(customSpawnAlt);
    }
}
