import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's client of its score server. send() runs the GET in its own thread; while it runs
 * GameState.connecting and showSpinner are set. On failure noConnection is set; on success
 * onlineMode goes false and, by mode, the ranking is read (0) or the submit is reported (1).
 * <p>
 * The ranking reply is text, one item a line: "RANK r" (the asking player's rank, 0 when not
 * ranked), then one line a ranked player, best first: name, score and country separated by tabs.
 */
public final class HttpRequest implements Runnable {

    private String url;
    private int mode;

    /** The second argument is not used. */
    public HttpRequest(String url, boolean post) {
        this.url = url;
    }

    /** Mode 0 fetches the ranking, 1 submits a score or feedback. */
    public void send(int mode) {
        // Stored before the thread starts, because run() reads it.
        this.mode = mode;
        // The flags are set on the caller's thread, so the spinner shows before the request thread
        // runs.
        GameState.connecting = true;
        GameState.showSpinner = true;
        GameState.noConnection = false;
        new Thread(this).start();
    }

    public void run() {
        try {
            String reply = get();
            if (mode == 0) {
                readRanking(reply);
            } else {
                GameState.submitFlow = true;
                if (!GameState.feedbackFlow) {
                    GameState.resultPending = true;
                }
            }
            // Reached only on success; a failure leaves onlineMode as it was.
            GameState.onlineMode = false;
        } catch (IOException e) {
            GameState.noConnection = true;
        }
        // Cleared after a success and after an IOException alike.
        GameState.connecting = false;
        GameState.showSpinner = false;
    }

    /** Sends the GET and returns the body of a 200 reply. */
    private String get() throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            // Any status but 200 is thrown as an IOException, so run() treats it as no connection.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            StringBuffer body = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                // Each byte becomes one char, so only single-byte text arrives unchanged.
                body.append((char) ch);
            }
            in.close();
            return body.toString();
        } finally {
            connection.close();
        }
    }

    /** Reads a ranking reply into GameState's rank fields. */
    static void readRanking(String reply) {
        String[] lines = SpriteSheet.lines(reply);
        // "RANK 12" gives "12"; a first line without the "RANK " prefix gives "0".
        String rank = lines.length > 0 && lines[0].startsWith("RANK ") ? lines[0].substring(5) : "0";
        GameState.rankText = rank.equals("0") ? null : rank;
        int rows = lines.length - 1;
        String[] names = new String[rows];
        String[] scores = new String[rows];
        String[] countries = new String[rows];
        for (int i = 0; i < rows; i++) {
            String line = lines[i + 1];
            int tab1 = line.indexOf('\t');
            // Each row needs two tabs: "abc\t950\tFR" gives name abc, score 950, country FR.
            int tab2 = line.indexOf('\t', tab1 + 1);
            names[i] = line.substring(0, tab1);
            scores[i] = line.substring(tab1 + 1, tab2);
            countries[i] = line.substring(tab2 + 1);
        }
        // New arrays replace the old ones instead of being filled in place; rankRows equals their
        // length.
        GameState.rankNames = names;
        GameState.rankScores = scores;
        GameState.rankCountries = countries;
        GameState.rankRows = rows;
    }
}
