import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's score server (Java SE, not part of the game). It listens on a loopback
 * port and is reached as the game's HTTP proxy, so it answers requests for any host and path. It
 * keeps in memory what is submitted to it:
 * <ul>
 * <li>data=submit: the player's best score, by uid;</li>
 * <li>data=feed: the feedback message;</li>
 * <li>data=show: the ranking, best first, as HttpRequest reads it: "RANK r" (the rank of the
 * asking uid, 0 if not ranked), then one line a player: name, score, country, tab-separated.</li>
 * </ul>
 * Start: {@code java -cp target/classes ScoreServer <port>}.
 */
public final class ScoreServer implements HttpHandler {

    /** Best entry by uid: name, score, country. */
    private final Map<String, Object[]> best = new HashMap<String, Object[]>();
    final List<String> feedback = new ArrayList<String>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new ScoreServer().start(Integer.parseInt(args[0]));
        System.out.println("score server on 127.0.0.1:" + port);
    }

    /** Starts listening on a loopback port (0: any free one) and returns the port. */
    int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply = answer(query);
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(reply.isEmpty() ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(Map<String, String> query) {
        String data = query.get("data");
        if ("submit".equals(data)) {
            String uid = query.get("uid");
            int score = Integer.parseInt(query.get("score"));
            Object[] entry = best.get(uid);
            if (entry == null || (Integer) entry[1] < score) {
                best.put(uid, new Object[] { query.get("player"), score, "LOC" });
            }
            return "OK\n";
        }
        if ("feed".equals(data)) {
            feedback.add(query.get("player") + ": " + query.get("msg"));
            return "OK\n";
        }
        if ("show".equals(data)) {
            List<Map.Entry<String, Object[]>> ranked = new ArrayList<Map.Entry<String, Object[]>>(best.entrySet());
            Collections.sort(ranked, new Comparator<Map.Entry<String, Object[]>>() {
                public int compare(Map.Entry<String, Object[]> a, Map.Entry<String, Object[]> b) {
                    return (Integer) b.getValue()[1] - (Integer) a.getValue()[1];
                }
            });
            int rank = 0;
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < ranked.size(); i++) {
                Object[] e = ranked.get(i).getValue();
                if (ranked.get(i).getKey().equals(query.get("uid"))) {
                    rank = i + 1;
                }
                rows.append(e[0]).append('\t').append(e[1]).append('\t').append(e[2]).append('\n');
            }
            return "RANK " + rank + "\n" + rows;
        }
        return "";
    }
}
