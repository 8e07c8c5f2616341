/*
 * Taps through the menu and the screens reached from it, asserting GameState.state and canvas
 * fields after each tap. Every test starts at the menu through the shared driver and ends there
 * again, so their order does not matter. The exit test cannot let the host really close the game:
 * GameDriver's proxy records the close and reopen hands the game back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens outside play, tapped through as the host runs the game.
 */
public class MenuTest {

    @Before
    public void atMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    @Test
    public void splashGivesWayToMenuAfter200FramesAndButtonsDropInTurn() {
        // The splash counter reads 200 once the menu has appeared, the number of frames the splash
        // ran.
        assertEquals(200, GameDriver.getInt("logoTimer"));
        // startAtMenu already waited for menuDropping to clear, so these are the buttons' resting
        // y values, 40 px apart from 30.
        assertArrayEquals(new int[] { 30, 70, 110, 150 }, (int[]) GameDriver.get("menuButtonY"));
    }

    @Test
    public void menuHitBoxesReachPastTheLeftEdgeAndMissesDoNothing() throws Exception {
        // A tap between the buttons must leave the menu in state 2.
        GameDriver.tap(150, 100);
        assertEquals(2, GameState.state);
        // x 268 is left of the 300 used elsewhere for the same button, so the hit box reaches
        // further left; it opens the level select, state 3.
        GameDriver.tap(268, 43);
        assertEquals(3, GameState.state);
        // 24,120 is the back point that every sub-screen here uses.
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndGoBack() throws Exception {
        // 300,123 opens help, state 6; the arrows at x 368 and x 30 on y 120 turn its pages.
        GameDriver.tap(300, 123);
        assertEquals(6, GameState.state);
        GameDriver.tap(368, 120);
        waitForHelpPage(2);
        GameDriver.tap(368, 120);
        waitForHelpPage(3);
        GameDriver.tap(30, 120);
        waitForHelpPage(2);
        GameDriver.tap(30, 120);
        waitForHelpPage(1);
        // On page 1 the left arrow leaves help instead of turning a page.
        GameDriver.tap(30, 120);
        assertEquals(2, GameState.state);
    }

    /**
     * Polls because a page turn scrolls: scrollTarget must be (page - 1) × 400, so page 3 gives
     * 800, one 400 px screen per page.
     */
    private static void waitForHelpPage(final int page) throws Exception {
        GameDriver.waitFor("help page " + page, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.getInt("helpPage") == page && GameDriver.getInt("scrollTarget") == (page - 1) * 400;
            }
        });
    }

    @Test
    public void achievementsScrollAndGoBack() throws Exception {
        GameDriver.tap(300, 163);
        assertEquals(8, GameState.state);
        // Two taps on the lower arrow step achievementPage from 0 to 2; the upper arrow at y 68
        // steps back one.
        GameDriver.tap(372, 188);
        GameDriver.tap(372, 188);
        assertEquals(2, GameDriver.getInt("achievementPage"));
        GameDriver.tap(372, 68);
        assertEquals(1, GameDriver.getInt("achievementPage"));
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
        // Going back resets the page to 0, so the next visit starts at the top.
        assertEquals(0, GameDriver.getInt("achievementPage"));
    }

    @Test
    public void aboutAndCreditsReturnWithOk() throws Exception {
        // Two of the bottom-row buttons open states 9 and 10; each screen closes with the OK at
        // 380,20.
        GameDriver.tap(146, 215);
        assertEquals(9, GameState.state);
        GameDriver.tap(380, 20);
        assertEquals(2, GameState.state);
        GameDriver.tap(201, 215);
        assertEquals(10, GameState.state);
        GameDriver.tap(380, 20);
        assertEquals(2, GameState.state);
    }

    @Test
    public void linkButtonsOpenTheStoreAddresses() throws Exception {
        // requests lasts the whole run, so it is emptied first; GameDriver's proxy adds each
        // platformRequest URL in call order.
        GameDriver.requests.removeAllElements();
        GameDriver.tap(36, 215);
        GameDriver.tap(91, 215);
        // Polls instead of asserting at once, since the requests need not be made within the two
        // frames that settle waits.
        GameDriver.waitFor("two requests", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.requests.size() == 2;
            }
        });
        assertEquals("http://social.example/penguingame", GameDriver.requests.elementAt(0));
        assertEquals("http://games.example/more", GameDriver.requests.elementAt(1));
        // Opening the links leaves the game at the menu.
        assertEquals(2, GameState.state);
    }

    @Test
    public void exitShowsTheAdStandInThenCloses() throws Exception {
        GameDriver.tap(358, 215);
        // The exit button shows AdScreen first; the close comes only after its Continue command.
        assertTrue(GameDriver.current() instanceof AdScreen);
        assertFalse(GameDriver.destroyed);
        GameDriver.command(new Command("Continue", Command.OK, 1));
        // destroyed was set by the proxy instead of the host closing, so the MIDlet still runs.
        assertTrue(GameDriver.destroyed);
        // reopen registers the saved context again and shows the canvas, so later tests find the
        // game at the menu.
        GameDriver.reopen();
    }

    @Test
    public void levelSelectPagesPurchaseDialogAndBack() throws Exception {
        GameDriver.tap(300, 43);
        assertEquals(3, GameState.state);
        assertTrue(ScoreStore.isUnlocked(0));
        // 376,120 turns to the second page of cards; helpPage serves here as the level-select page
        // number.
        GameDriver.tap(376, 120);
        GameDriver.waitFor("page 2", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.getInt("menuScrollX") == 400 && GameDriver.getInt("helpPage") == 2;
            }
        });
        // The first card of page 2 is index 15, still locked: tapping it sets gameFinished and
        // shows the purchase dialog while staying in state 3.
        GameDriver.tap(79, 63);
        assertTrue(((Boolean) GameDriver.get("gameFinished")).booleanValue());
        assertEquals(3, GameState.state);
        GameDriver.requests.removeAllElements();
        GameDriver.tap(200, 175);
        GameDriver.waitFor("the buy request", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.requests.size() == 1;
            }
        });
        assertEquals("http://store.example/penguingame-pro", GameDriver.requests.elementAt(0));
        // Asking to buy does not by itself unlock the level.
        assertFalse(ScoreStore.isUnlocked(15));
        GameDriver.tap(298, 80);
        assertFalse(((Boolean) GameDriver.get("gameFinished")).booleanValue());
        // On page 2, back first scrolls menuScrollX back to 0, and a second back leaves for the
        // menu.
        GameDriver.tap(24, 120);
        GameDriver.waitFor("page 1", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.getInt("menuScrollX") == 0 && GameDriver.getInt("helpPage") == 1;
            }
        });
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
    }
}
