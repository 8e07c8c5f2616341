/*
 * Runs the scores screen and the two online forms against a ScoreServer on a loopback port, which
 * the game reaches through the JVM's http.proxyHost and http.proxyPort properties. Class setup
 * seeds six players scoring 100 to 600, then the tests read GameState's ranking fields, fill forms
 * through their TextFields and check what the server stored. Order matters: a2 and a3 forget the
 * saved player, a3 saves the name that a4 relies on, and b1 stops the server for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scores screen, the submit and feedback buttons and their forms, against the stand-in score
 * server on a loopback port, set as the game's HTTP proxy. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    private static ScoreServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ScoreServer();
        // start(0) takes any free port and returns it.
        port = server.start(0);
        // The game's HTTP connections go through ScoreServer via these properties, so the host
        // names in its URLs need not resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Seeds players p1 to p6 with i × 100 points, so p6 has 600 and the ranking has six rows.
        for (int i = 1; i <= 6; i++) {
            get("http://scores.example/scorecenter2/index.php?player=p" + i + "&&score=" + (i * 100)
                + "&&data=submit&&uid=u" + i);
        }
    }

    /** A request of the test's own, through the stand-in. */
    private static String get(String url) throws Exception {
        // Gives the proxy explicitly, so this request reaches the server without relying on the
        // system properties.
        HttpURLConnection c = (HttpURLConnection) new URL(url)
            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        InputStream in = c.getInputStream();
        StringBuffer body = new StringBuffer();
        int ch;
        while ((ch = in.read()) != -1) {
            body.append((char) ch);
        }
        in.close();
        return body.toString();
    }

    @Before
    public void atMenu() throws Exception {
        GameDriver.startAtMenu();
    }

    /** Drops the saved player, as on a phone where none was saved yet. */
    private static void forgetPlayer() throws Exception {
        // A record store cannot be deleted while open, so it is closed first; an empty store under
        // the same name then replaces ScoreStore.records.
        ScoreStore.records.closeRecordStore();
        RecordStore.deleteRecordStore("player");
        ScoreStore.records = RecordStore.openRecordStore("player", true);
    }

    private static void winLevelOne() throws Exception {
        // Level 1 is won with a single drop at x 350.
        GameDriver.playLevel(1);
        GameDriver.drop(350);
        GameDriver.waitForResult();
    }

    /**
     * Polls until the game's request has ended, then gives the screen two frames to update.
     */
    private static void waitForReply() throws Exception {
        GameDriver.waitFor("the reply", new GameDriver.Condition() {
            public boolean holds() {
                return !GameState.connecting;
            }
        });
        GameDriver.frames(2);
    }

    /** Sets a text field of the form shown, runs its OK and returns the alert text, or null. */
    private static String submitForm(String fieldName, String text) throws Exception {
        ((TextField) GameDriver.get(fieldName)).setString(text);
        // Calls commandAction on the canvas directly rather than through the host, so the form's
        // checks run on the test thread before the two frames.
        GameDriver.canvas.commandAction(new Command("OK", Command.OK, 1), GameDriver.current());
        GameDriver.frames(2);
        // A refused entry leaves an Alert current, whose trimmed text is returned; an accepted one
        // shows the canvas again, giving null.
        return GameDriver.current() instanceof Alert ? ((Alert) GameDriver.current()).getString().trim() : null;
    }

    @Test
    public void a1_scoresScreenShowsTheRankingFromTheServer() throws Exception {
        // 292,83 opens the scores screen, state 7, which starts a request at once.
        GameDriver.tap(292, 83);
        assertEquals(7, GameState.state);
        waitForReply();
        // onlineMode reads false while the ranking is shown and true again after leaving.
        assertFalse(GameState.onlineMode);
        assertEquals(6, GameState.rankRows);
        // Rows come highest first: p6 with 600 at row 0, p1 at row 5.
        assertEquals("p6", GameState.rankNames[0]);
        assertEquals("600", GameState.rankScores[0]);
        assertEquals("p1", GameState.rankNames[5]);
        // rankText is null here; in a3 it reads "1" once the saved player tops the list.
        assertNull(GameState.rankText);
        // Two taps on the lower arrow reach page 2, and the upper arrow at y 72 steps back to 1.
        GameDriver.tap(372, 188);
        GameDriver.tap(372, 188);
        assertEquals(2, GameDriver.getInt("currentPage"));
        GameDriver.tap(372, 72);
        assertEquals(1, GameDriver.getInt("currentPage"));
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
        assertTrue(GameState.onlineMode);
    }

    @Test
    public void a2_feedbackFormChecksItsFieldsAndSendsWithSpacesEncoded() throws Exception {
        // With no saved player, the feedback form asks for a name as well as the message.
        forgetPlayer();
        winLevelOne();
        GameDriver.tap(80, 217);
        assertTrue(GameDriver.current() instanceof Form);
        ((TextField) GameDriver.get("feedbackField")).setString("good game");
        // Names must have 3 to 7 characters: two characters and sixteen are both refused, each
        // leaving an Alert.
        assertEquals("PLEASE ENTER ATLEAST 3 CHARACTERS", submitForm("feedbackNameField", "ab"));
        assertEquals("CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED", submitForm("feedbackNameField", "abcdefghijklmnop"));
        assertEquals("PLEASE ENTER YOUR NAME", submitForm("feedbackNameField", ""));
        ((TextField) GameDriver.get("feedbackField")).setString("");
        // A valid name with an empty message is refused too.
        assertEquals("YOU CANT LEAVE FEEDBACK  FIELD EMPTY", submitForm("feedbackNameField", "fred"));
        ((TextField) GameDriver.get("feedbackField")).setString("good game");
        // With both fields valid there is no alert, and the canvas shows again while the request
        // runs.
        assertNull(submitForm("feedbackNameField", "fred"));
        assertTrue(GameDriver.current() == GameDriver.canvas);
        waitForReply();
        // Sending feedback also sets submitFlow, and onlineMode stays off until the reply panel is
        // closed with the tap at 104,71.
        assertTrue(GameState.feedbackFlow && GameState.submitFlow && !GameState.onlineMode);
        // The server stores the name and message joined by ": ", with the message's space arriving
        // intact.
        assertEquals("fred: good game", server.feedback.get(0));
        // The name typed in the feedback form is saved as the player.
        assertEquals("fred", ScoreStore.playerId());
        GameDriver.tap(104, 71);
        assertTrue(GameState.onlineMode);
        assertFalse(GameState.feedbackFlow || GameState.submitFlow);
        GameDriver.tap(220, 193);
    }

    @Test
    public void a3_nameFormChecksTheNameThenSubmitsAndTheScoresScreenRanksThePlayer() throws Exception {
        forgetPlayer();
        winLevelOne();
        GameDriver.tap(340, 217);
        assertTrue(GameDriver.current() instanceof Form);
        // Same 3 to 7 limit as feedback, but these alert texts differ in spacing, so each is
        // compared exactly.
        assertEquals("PLEASE ENTER YOUR NAME", submitForm("nameField", ""));
        assertEquals("PLEASE ENTER ATLEAST 3  CHARACTERS", submitForm("nameField", "ab"));
        assertEquals("CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED", submitForm("nameField", "abcdefgh"));
        assertNull(submitForm("nameField", "tester"));
        assertTrue(GameDriver.current() == GameDriver.canvas);
        // The name is saved before the submit reply arrives.
        assertEquals("tester", ScoreStore.playerId());
        waitForReply();
        assertTrue(GameState.resultPending && GameState.submitFlow && !GameState.onlineMode);
        // Reads the total before closing the reply, to compare with the ranking later.
        int overall = GameDriver.getInt("overallScore");
        GameDriver.tap(104, 71);
        assertFalse(GameState.resultPending);
        GameDriver.tap(220, 193);
        GameDriver.tap(292, 83);
        waitForReply();
        // One level-1 win puts the saved player ahead of the six seeded players, so rankText is
        // "1".
        assertEquals("tester", GameState.rankNames[0]);
        assertEquals(String.valueOf(overall), GameState.rankScores[0]);
        assertEquals("1", GameState.rankText);
        GameDriver.tap(24, 120);
    }

    @Test
    public void a4_withASavedNameSubmitSendsAtOnceAndFeedbackAsksOnlyForTheMessage() throws Exception {
        // No forgetPlayer here: the name saved in a3 remains, so submit sends without a form.
        winLevelOne();
        GameDriver.tap(340, 217);
        assertTrue(GameDriver.current() == GameDriver.canvas);
        waitForReply();
        assertTrue(GameState.resultPending);
        GameDriver.tap(104, 71);
        GameDriver.tap(80, 217);
        // The feedback form then holds only the message field.
        assertEquals(1, ((Form) GameDriver.current()).size());
        assertNull(submitForm("feedbackField", "more levels and more penguins"));
        waitForReply();
        // Index 1, because a2's feedback is index 0 on the same server.
        assertEquals("tester: more levels and more penguins", server.feedback.get(1));
        GameDriver.tap(104, 71);
        GameDriver.tap(220, 193);
    }

    @Test
    public void b1_withTheServerStoppedSubmitShowsNoConnectionAndScoresFallBack() throws Exception {
        // The proxy settings still point at the stopped server's port, so the game's requests
        // fail.
        server.stop();
        winLevelOne();
        GameDriver.tap(340, 217);
        waitForReply();
        // A failed submit sets noConnection and keeps onlineMode on; the tap at 104,71 clears it.
        assertTrue(GameState.noConnection);
        assertTrue(GameState.onlineMode);
        GameDriver.tap(104, 71);
        assertFalse(GameState.noConnection);
        GameDriver.tap(220, 193);
        GameDriver.tap(292, 83);
        waitForReply();
        // The scores request fails as well, but keeps onlineMode on without setting noConnection,
        // and back still reaches the menu.
        assertTrue(GameState.onlineMode);
        assertFalse(GameState.noConnection);
        GameDriver.tap(24, 120);
        assertEquals(2, GameState.state);
    }
}
