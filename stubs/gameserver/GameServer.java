/*
 * Stand-in for the game's server, which is not rebuilt here. It answers the two requests that
 * the game makes, a puzzle (get.kff) and the best-score table (high.kff), and takes them as an
 * HTTP proxy gets them, with the whole URL, so the game keeps its server address: start the
 * game's JVM with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>. The puzzles come from
 * puzzles.txt beside this file; the best scores are kept in memory.
 */
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

    private static final int TABLE_PLACES = 5;

    private final List<String[]> puzzles = new ArrayList<String[]>();
    private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
    private final HttpServer server;

    public GameServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GameServer.class.getResourceAsStream("puzzles.txt"), StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) puzzles.add(line.trim().split(" +"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scramble/j/get.kff", exchange -> reply(exchange, puzzle(query(exchange))));
        server.createContext("/scramble/j/high.kff", exchange -> reply(exchange, bestTable(query(exchange))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The puzzle after puzzle p: its number, its start word, its words and its hash, a line each.
     * Past the last puzzle of the file they start again from the first, the numbers still going up.
     */
    private String puzzle(Map<String, String> query) {
        int number = Integer.parseInt(query.get("p")) + 1;
        String[] puzzle = puzzles.get((number - 1) % puzzles.size());
        StringBuilder body = new StringBuilder().append(number).append('\n');
        for (String word : puzzle) body.append(word).append('\n');
        return body.append(hash(number, puzzle[0])).append('\n').toString();
    }

    static String hash(int number, String startWord) {
        return Integer.toHexString((number + ":" + startWord).hashCode());
    }

    /** Keeps the name's best score, then lists the five best as "SCORE NAME", an empty place as "0 ". */
    private synchronized String bestTable(Map<String, String> query) {
        String name = query.get("n");
        if (name != null && !name.isEmpty()) bestScores.merge(name, Integer.parseInt(query.get("s")), Math::max);
        List<Map.Entry<String, Integer>> table = new ArrayList<Map.Entry<String, Integer>>(bestScores.entrySet());
        table.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        StringBuilder body = new StringBuilder();
        for (int place = 0; place < TABLE_PLACES; place++) {
            if (place < table.size()) body.append(table.get(place).getValue()).append(' ').append(table.get(place).getKey()).append('\n');
            else body.append("0 \n");
        }
        return body.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "US-ASCII"));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The port is the first argument, 8080 when none is given. */
    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in listening on localhost:" + server.port());
    }
}
