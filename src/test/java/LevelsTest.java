/*
 * Drives levels 5 to 15 through the game host that GameDriver starts once per JVM, opening each
 * level from the menu with playLevel and reading physics bodies and canvas fields by reflection.
 * Unlocks and scores live in ScoreStore and persist across tests, so name order matters: the a
 * tests each check one mechanic and leave the game back at the menu, then b1 plays every level
 * from 5 through to the congratulations screen and the purchase dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels 5 to 15: switches, gates, the extra penguin and the end of the game, as the host runs
 * them. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    /** Drops, in turn, that win each level from 5 to 15. */
    private static final int[][] WINNING_DROPS = {
        { 380, 100, 100 }, { 380, 100, 100 }, { 212, 225, 45 }, { 136, 72, 350 }, { 28, 28, 28 },
        { 380, 380, 380 }, { 380, 200, 200 }, { 360, 360, 360 }, { 380, 28, 28 }, { 25, 25, 25 },
        { 32, 380, 32 }
    };

    /**
     * startAtMenu returns at once after the first start and only waits for the menu to settle, so
     * each test must leave its level before it ends.
     */
    @Before
    public void atMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    /**
     * Scans the world's bodies in order and returns the first whose descriptor kind matches, or
     * null when none does; with two bodies of one kind, only the earlier is found.
     */
    private static PhysicsBody bodyOfKind(int kind) {
        PhysicsBody[] bodies = ((PhysicsWorld) GameDriver.get("physicsWorld")).bodies();
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i].descriptor().kind() == kind) {
                return bodies[i];
            }
        }
        return null;
    }

    /**
     * Reads goalReached by reflection on every call, so the loops below can poll it while the game
     * thread sets it.
     */
    private static boolean goal() {
        return ((Boolean) GameDriver.get("goalReached")).booleanValue();
    }

    /** Drops penguins in turn at the given x, each given time to reach the cube, until one does. */
    private static void winWith(int[] drops) throws Exception {
        // The loop ends as soon as a drop wins, so later entries of a WINNING_DROPS row are used
        // only when earlier drops fail.
        for (int i = 0; i < drops.length && !goal(); i++) {
            GameDriver.drop(drops[i]);
            // Up to 60 waits of 5 frames each, about 60 × 5 × 40 ms = 12 s per drop, checking the
            // goal between waits.
            for (int f = 0; f < 60 && !goal(); f++) {
                GameDriver.frames(5);
            }
        }
        // The message reads the level back from the canvas, so a failure in b1 shows which row
        // fell short.
        assertTrue("level " + GameDriver.getInt("currentLevel") + " won", goal());
    }

    @Test
    public void a1_aSwitchLatchesAndPushesItsWedges() throws Exception {
        GameDriver.playLevel(6);
        // Records the door wedge and its starting height before any drop, so the lift can be
        // measured against it.
        final PhysicsBody door = bodyOfKind(GameState.typeWedgeD);
        final int doorY = door.position().y();
        // The switch must start unpressed, or the wait below could pass without a penguin touching
        // it.
        assertFalse(((Boolean) GameDriver.get("touchHitArrows1")).booleanValue());
        GameDriver.drop(380);
        GameDriver.waitFor("the switch", new GameDriver.Condition() {
            public boolean holds() {
                return ((Boolean) GameDriver.get("touchHitArrows1")).booleanValue();
            }
        });
        GameDriver.waitFor("the door lifted", new GameDriver.Condition() {
            public boolean holds() {
                // Requires a lift of more than 10 px, so small movement of a resting body cannot
                // satisfy it.
                return door.position().y() < doorY - 10;
            }
        });
        assertEquals(door.position().x(), 103);
        // A second penguin at x 100 then reaches the cube; winWith asserts the win.
        winWith(new int[] { 100 });
        GameDriver.waitForResult();
        // This result-screen button returns to the menu, where playLevel and the next test start.
        GameDriver.tap(220, 193);
    }

    @Test
    public void a2_theGateTravelsBetweenItsWindowsAndATouchHoldsItsHeight() throws Exception {
        GameDriver.playLevel(7);
        final PhysicsBody gate = bodyOfKind(GameState.typeGateA);
        int gateY = gate.position().y();
        // Waits for a full sweep, first right (x past 288) and then back left (x under 108),
        // showing the gate moves both ways by itself.
        GameDriver.waitFor("the gate at the right window", new GameDriver.Condition() {
            public boolean holds() {
                return gate.position().x() > 288;
            }
        });
        GameDriver.waitFor("the gate back at the left window", new GameDriver.Condition() {
            public boolean holds() {
                return gate.position().x() < 108;
            }
        });
        // Moves the gate 7 px down by hand, so the check below can tell a held height from the
        // level's own one.
        gate.setPosition(Vector2.of(gate.position().x(), gateY + 7));
        // After a tap in the play area, topTargetY must equal the gate's current height and the
        // gate must stay there.
        GameDriver.tap(200, 150);
        assertEquals(gateY + 7, GameDriver.getInt("topTargetY"));
        assertEquals(gateY + 7, gate.position().y());
        // The level is not won, so the test leaves through the pause menu.
        GameDriver.leaveToMenu();
    }

    @Test
    public void a3_theExtraPenguinIsInPlayFromTheStartAndWinsAtTheCube() throws Exception {
        GameDriver.playLevel(8);
        // Index 3 of levelObjects must be the same object as the first typePenguinC body in the
        // world, so the entity and the world share one body.
        final PhysicsBody extra = GameDriver.penguin(3);
        assertEquals(GameState.typePenguinC, extra.descriptor().kind());
        assertTrue(bodyOfKind(GameState.typePenguinC) == extra);
        GameDriver.frames(10);
        // Within 10 frames it has fallen past y 192 by itself, before any drop.
        assertTrue(extra.position().y() > 192);
        // The extra penguin does not count among those left to drop, which stay at 2.
        assertEquals(2, GameState.penguinsLeft);
        GameDriver.drop(136);
        GameDriver.waitFor("the goal", new GameDriver.Condition() {
            public boolean holds() {
                return goal();
            }
        });
        // It is the extra penguin that ends past x 320, at the cube.
        assertTrue(extra.position().x() > 320);
        GameDriver.waitForResult();
        GameDriver.tap(220, 193);
    }

    @Test
    public void b1_everyLevelFromFiveIsWonAndWinningLevelFifteenOpensTheCongratulations() throws Exception {
        // Levels 5 to 15 are card indices 4 to 14, all on the first card page, so playLevel never
        // turns the page here.
        for (int level = 5; level <= 15; level++) {
            GameDriver.playLevel(level);
            winWith(WINNING_DROPS[level - 5]);
            // After level 15 the result screen comes only after the congratulations state 13.
            if (level < 15) {
                GameDriver.waitForResult();
                // isUnlocked takes a zero-based index, so index level is the level after the one
                // just won.
                assertTrue(ScoreStore.isUnlocked(level));
                GameDriver.tap(220, 193);
            }
            // starsFor and levelScores are zero-based too, hence level - 1.
            assertTrue(ScoreStore.starsFor(level - 1) > 0);
            assertTrue(ScoreStore.levelScores[level - 1] > 0);
        }
        GameDriver.waitForState(13);
        GameDriver.waitFor("the congratulations panel", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.getInt("congratsY") == 10;
            }
        });
        // Closing the congratulations leads on to level 15's result screen.
        GameDriver.tap(380, 20);
        GameDriver.waitForResult();
        // This result button shows AdScreen, and its Continue command then sets gameFinished, the
        // same flag MenuTest sees when a locked second-page card is tapped.
        GameDriver.tap(260, 158);
        assertTrue(GameDriver.current() instanceof AdScreen);
        GameDriver.command(new Command("Continue", Command.OK, 1));
        assertTrue(((Boolean) GameDriver.get("gameFinished")).booleanValue());
        // Index 15 stays locked; nothing in this run buys it.
        assertFalse(ScoreStore.isUnlocked(15));
        // The tap at 298,80 closes that dialog and clears gameFinished.
        GameDriver.tap(298, 80);
        assertFalse(((Boolean) GameDriver.get("gameFinished")).booleanValue());
    }
}
