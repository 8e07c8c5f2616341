/*
 * Plays the game from its menu through GameDriver taps, drops, drags and frame steps, and checks
 * the outcome in GameState, ScoreStore and game fields read by name. Most tests end by leaving the
 * level, with leaveToMenu or with a tap that brings GameState.state back to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing levels 1 to 4 as the host runs the game. The tests run in name order: the help before
 * levels 1 and 2 shows only once a run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Runs before each test through GameDriver.startAtMenu, and the coordinates each test taps are
     * given from that starting screen.
     */
    @Before
    public void atMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    @Test
    public void a1_cardOneShowsItsHelpThenTheTutorialUntilOk() throws Exception {
        // These two taps lead to state 14. c2 taps the same 300, 43 first and then 199, 63 for
        // level 3, which goes straight to state 4.
        GameDriver.tap(300, 43);
        GameDriver.tap(79, 63);
        assertEquals(14, GameState.state);
        // Tapping 70, 24 leaves state 14 for state 4 with level 1 loaded. a4 uses the same tap
        // after moving on to level 2.
        GameDriver.tap(70, 24);
        assertEquals(4, GameState.state);
        assertEquals(1, GameDriver.getInt("currentLevel"));
        // While the tutorial is up the game does not play: after three frames playing is still
        // false, and a drop at x 150 leaves the first penguin at x 55.
        GameDriver.frames(3);
        assertFalse(((Boolean) GameDriver.get("playing")).booleanValue());
        GameDriver.drop(150);
        assertEquals(55, GameDriver.penguin(0).position().x());
        // Only the tap at 96, 72 ends the tutorial, clearing showTutorial and setting playing.
        GameDriver.tap(96, 72);
        assertFalse(((Boolean) GameDriver.get("showTutorial")).booleanValue());
        assertTrue(((Boolean) GameDriver.get("playing")).booleanValue());
        GameDriver.leaveToMenu();
    }

    @Test
    public void a2_droppedPenguinFallsLandsAndRollsDownTheSlope() throws Exception {
        // Level 1 begins with two penguins. One drop leaves penguinsLeft at 1 and brings the next
        // penguin to 55, 12.
        GameDriver.playLevel(1);
        final long startScore = ((Long) GameDriver.get("levelScore")).longValue();
        GameDriver.drop(150);
        final PhysicsBody first = GameDriver.penguin(0);
        assertEquals(150, first.position().x());
        assertEquals(1, GameState.penguinsLeft);
        assertEquals(55, GameDriver.penguin(1).position().x());
        assertEquals(12, GameDriver.penguin(1).position().y());
        // On the ramp the penguin rolls right and down, turning as it goes.
        GameDriver.waitFor("the roll", new GameDriver.Condition() {
            public boolean holds() {
                return first.position().x() > 200 && first.angle() != 0;
            }
        });
        // The roll ends with the penguin above y 200, and a level played out this way leaves
        // levelScore lower than it was before the drop.
        assertTrue(first.position().y() < 200);
        GameDriver.waitForResult();
        assertTrue(((Long) GameDriver.get("levelScore")).longValue() < startScore);
        GameDriver.tap(220, 193);
        assertEquals(2, GameState.state);
    }

    @Test
    public void a3_reachingTheCubeWinsWithStarsScoresAndTheNextLevelUnlocked() throws Exception {
        GameDriver.playLevel(1);
        // levelScore is set 50 above the level 1 target before the drop at x 350, so the result is
        // taken with a score over the target.
        GameDriver.set("levelScore", Long.valueOf(GameState.levelTargets[0] + 50));
        GameDriver.drop(350);
        GameDriver.waitFor("the goal", new GameDriver.Condition() {
            public boolean holds() {
                return ((Boolean) GameDriver.get("goalReached")).booleanValue();
            }
        });
        GameDriver.waitForResult();
        int lastScore = GameDriver.getInt("lastScore");
        // A score over the target gives three stars and a bonus of 1000, which is added to
        // lastScore. For example, a lastScore of 1200 makes a totalScore of 2200, and that is also
        // stored as the level's score and best score.
        assertEquals(3, GameDriver.getInt("starCount"));
        assertEquals(1000, GameDriver.getInt("bonusScore"));
        assertEquals(lastScore + 1000, GameDriver.getInt("totalScore"));
        assertEquals(lastScore + 1000, ScoreStore.levelScores[0]);
        assertEquals(lastScore + 1000, ScoreStore.bestScore(0));
        assertEquals(3, ScoreStore.starsFor(0));
        assertTrue(ScoreStore.isUnlocked(1));
        // the menu icon of the result screen
        GameDriver.tap(220, 193);
        assertEquals(2, GameState.state);
    }

    @Test
    public void a4_resultButtonsReplayAndGoOnToTheNextLevel() throws Exception {
        GameDriver.playLevel(1);
        GameDriver.drop(350);
        GameDriver.waitForResult();
        // The tap at 160, 193 replays level 1 in state 4 with both penguins back.
        GameDriver.tap(160, 193);
        assertEquals(4, GameState.state);
        assertEquals(1, GameDriver.getInt("currentLevel"));
        assertEquals(2, GameState.penguinsLeft);
        GameDriver.drop(350);
        GameDriver.waitForResult();
        // the replay's score replaces the level's old one in the overall score
        int sum = 0;
        // overallScore must equal the sum of levelScores over all levelCount levels; for example,
        // 900 for level 1 and 0 for each other level gives 900.
        for (int i = 0; i < GameState.levelCount; i++) {
            sum += ScoreStore.levelScores[i];
        }
        assertEquals(GameDriver.getInt("totalScore"), ScoreStore.levelScores[0]);
        assertEquals(sum, GameDriver.getInt("overallScore"));
        // The tap at 260, 158 loads level 2 and shows state 14 first, which the tap at 70, 24
        // closes.
        GameDriver.tap(260, 158);
        assertEquals(2, GameDriver.getInt("currentLevel"));
        assertEquals(14, GameState.state);
        GameDriver.tap(70, 24);
        assertEquals(4, GameState.state);
        GameDriver.leaveToMenu();
    }

    @Test
    public void b1_penguinOnSpikesBurstsAndAllLostLosesTheLevel() throws Exception {
        GameDriver.playLevel(2);
        // A drop at x 50 on level 2 ends with the penguin's descriptor kind turning to 112 and the
        // penguin no longer grabbed.
        GameDriver.drop(50);
        final PhysicsBody first = GameDriver.penguin(0);
        GameDriver.waitFor("the burst", new GameDriver.Condition() {
            public boolean holds() {
                return first.descriptor().kind() == 112;
            }
        });
        assertFalse(first.grabbed);
        // Level 2 also starts with 2 penguins, as b2 shows, so two more drops run the count from 1
        // through 0 to -1.
        GameDriver.drop(50);
        GameDriver.drop(50);
        assertEquals(-1, GameState.penguinsLeft);
        // Sixty frames after the last drop the game is still in state 4, and the result is then
        // awaited with waitForResult.
        GameDriver.frames(60);
        assertEquals(4, GameState.state);
        GameDriver.waitForResult();
        assertFalse(((Boolean) GameDriver.get("proEnabled")).booleanValue());
        // The lost level leaves proEnabled false and penaltyTicks at 120.
        assertEquals(120, GameDriver.getInt("penaltyTicks"));
        GameDriver.tap(220, 193);
        assertEquals(2, GameState.state);
    }

    @Test
    public void b2_launchOnlyFromADragThatBeginsBelowTheLine() throws Exception {
        GameDriver.playLevel(2);
        // The drag starts at y 20, so nothing is launched: the penguin stays at x 55 and the count
        // stays 2, while the later drop at x 200 uses one.
        GameDriver.drag(55, 20, 200, 120);
        assertEquals(55, GameDriver.penguin(0).position().x());
        assertEquals(2, GameState.penguinsLeft);
        GameDriver.drop(200);
        assertEquals(1, GameState.penguinsLeft);
        GameDriver.leaveToMenu();
    }

    @Test
    public void c1_pauseMenuButtonsAndRestart() throws Exception {
        GameDriver.playLevel(3);
        GameDriver.drop(100);
        GameDriver.pause();
        int[] dropY = (int[]) GameDriver.get("dropY");
        assertEquals(170, dropY[3]);
        // The tap at 200, 63 returns to play without a restart, so the count stays at 1 from the
        // drop before the pause.
        GameDriver.tap(200, 63);
        assertEquals(4, GameState.state);
        assertEquals(1, GameState.penguinsLeft);
        // the restart button at the top left
        GameDriver.tap(20, 20);
        assertEquals(2, GameState.penguinsLeft);
        GameDriver.drop(100);
        GameDriver.pause();
        // The tap at 200, 103 also returns to state 4, but with the count back at 2, so the level
        // has started over.
        GameDriver.tap(200, 103);
        assertEquals(4, GameState.state);
        assertEquals(2, GameState.penguinsLeft);
        // leaving the game screen pauses it
        Display.getDisplay(GameDriver.midlet).setCurrent(new Form("other"));
        GameDriver.frames(3);
        assertEquals(12, GameState.state);
        Display.getDisplay(GameDriver.midlet).setCurrent(GameDriver.canvas);
        // Back on the canvas, the test taps only once dropAnimating is false. The tap at 185, 183
        // leads to state 3, and 24, 120 leads from there to state 2.
        GameDriver.waitFor("the pause drop", new GameDriver.Condition() {
            public boolean holds() {
                return !((Boolean) GameDriver.get("dropAnimating")).booleanValue();
            }
        });
        GameDriver.tap(185, 183);
        assertEquals(3, GameState.state);
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
    }

    @Test
    public void c2_levelThreeStartsAtOnceAndItsAdLeadsToLevelFourWithTheAchievement() throws Exception {
        // setStars takes the count first and the level index second, as ResourcesTest's
        // setStars(2, 6) read back by starsFor(6) shows, so levels 0 and 1 get three stars each.
        ScoreStore.setStars(3, 0);
        ScoreStore.setStars(3, 1);
        GameDriver.tap(300, 43);
        // Index 2 is unlocked between the two taps, and level 3 then opens straight in state 4
        // with no state 14 before it.
        ScoreStore.setUnlocked(2, true);
        GameDriver.tap(199, 63);
        assertEquals(4, GameState.state);
        assertEquals(3, GameDriver.getInt("currentLevel"));
        GameDriver.set("levelScore", Long.valueOf(1000));
        GameDriver.drop(200);
        GameDriver.waitFor("the banner", new GameDriver.Condition() {
            public boolean holds() {
                return ScoreStore.achievementShown(0);
            }
        });
        GameDriver.waitForResult();
        assertTrue(ScoreStore.isUnlocked(3));
        // After level 3, the tap at 260, 158 shows an AdScreen instead of loading level 4.
        GameDriver.tap(260, 158);
        assertTrue(GameDriver.current() instanceof AdScreen);
        // AdScreen.commandAction ignores which command it gets, so a new Command with the same
        // label drives it. With showAt "mid" it calls resumeMainApp, and five frames later level 4
        // is on the canvas.
        GameDriver.command(new Command("Continue", Command.OK, 1));
        GameDriver.frames(5);
        assertEquals(4, GameDriver.getInt("currentLevel"));
        assertEquals(4, GameState.state);
        assertTrue(GameDriver.current() == GameDriver.canvas);
        GameDriver.leaveToMenu();
        // From the menu, 300, 163 leads to a screen where achievementEarned index 0 reads true.
        GameDriver.tap(300, 163);
        assertTrue(((boolean[]) GameDriver.get("achievementEarned"))[0]);
        GameDriver.tap(24, 120);
    }

    @Test
    public void d1_starsFollowTheLevelTarget() throws Exception {
        int target = GameState.levelTargets[3];
        // Each case pairs a starting levelScore with the stars expected on level 4, index 3: 5
        // under the target gives 2, and 40 under gives 1.
        int[][] cases = { { target - 5, 2 }, { target - 40, 1 } };
        for (int i = 0; i < cases.length; i++) {
            GameDriver.playLevel(4);
            GameDriver.set("levelScore", Long.valueOf(cases[i][0]));
            GameDriver.set("lastTickTime", Long.valueOf(Long.MAX_VALUE / 2));
            GameDriver.drop(360);
            GameDriver.waitForResult();
            assertEquals(cases[i][1], GameDriver.getInt("starCount"));
            // The stored stars follow the latest result even when it is lower: the second case
            // stores 1 after the first stored 2.
            assertEquals(cases[i][1], ScoreStore.starsFor(3));
            GameDriver.tap(220, 193);
        }
    }
}
