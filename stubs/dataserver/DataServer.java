/*
 * Stand-in for the app's JSON draw server, which can't be had here: a JDK HttpServer on a localhost
 * port that computes every answer from the small data file data.json beside this file.
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataServer {

    static final String[] PRIZES = {"1", "2", "3", "S", "S", "S", "S", "S", "S", "S", "S", "S", "S",
            "C", "C", "C", "C", "C", "C", "C", "C", "C", "C"};

    final HttpServer server;
    final JSONObject upcoming;
    final JSONArray draws, dream;

    /** Starts on the given localhost port, or on a free one for 0. */
    public DataServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs", "dataserver", "data.json")), StandardCharsets.UTF_8));
        upcoming = data.getJSONObject("upcoming");
        draws = data.getJSONArray("draws");
        dream = data.getJSONArray("dream");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sg4djson.jsp";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    JSONObject answer(String path, Map<String, String> q) throws JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "jDateList":
                return result("datelist", dateList(q.getOrDefault("d", ""), q.getOrDefault("t", "")));
            case "jHistory":
                return result("draw4d", history(q.getOrDefault("d", "")));
            case "jMoney":
                return result("mbox", money(q.getOrDefault("d", "")));
            case "jAnalyze":
                return result("analyze", analyze(q.getOrDefault("n", ""), "1".equals(q.get("b"))));
            case "jDream":
                return result("dream", new JSONObject().put("n", dream(q.getOrDefault("n", ""))));
            default:
                if (!q.getOrDefault("typ", "").startsWith("jLive")) {
                    throw new IllegalArgumentException("unknown request " + path);
                }
                String base = url().substring(0, url().lastIndexOf('/') + 1);
                JSONObject urls = new JSONObject();
                for (String u : new String[]{"jDateList", "jHistory", "jMoney", "jAnalyze", "jDream"}) {
                    urls.put(u, base + u);
                }
                return new JSONObject().put("url", urls);
        }
    }

    static JSONObject result(String key, Object value) throws JSONException {
        return new JSONObject().put("result", new JSONObject().put(key, value));
    }

    /** The upcoming date, the past dates from start to today newest first, then start. */
    JSONArray dateList(String start, String today) throws JSONException {
        JSONArray list = new JSONArray().put(new JSONObject().put("date", upcoming.getString("date")));
        for (int i = 0; i < draws.length(); i++) {
            String date = draws.getJSONObject(i).getString("date");
            if (date.compareTo(start) >= 0 && date.compareTo(today) <= 0) {
                list.put(new JSONObject().put("date", date));
            }
        }
        return list.put(new JSONObject().put("date", start));
    }

    JSONObject draw(String date) throws JSONException {
        for (int i = 0; i < draws.length(); i++) {
            if (draws.getJSONObject(i).getString("date").equals(date)) {
                return draws.getJSONObject(i);
            }
        }
        return null;
    }

    JSONArray history(String date) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject draw = draw(date);
        if (draw != null) {
            JSONArray n = new JSONArray();
            for (String number : draw.getString("n").split(" ")) {
                n.put(new JSONObject().put("i", number));
            }
            list.put(new JSONObject().put("date", date).put("n", n));
        }
        return list;
    }

    /** The box of the date, with the numbers whose digit k stands in cell k, k+4, k+8 or k+12. */
    JSONObject money(String date) throws JSONException {
        JSONObject draw = date.equals(upcoming.getString("date")) ? upcoming : draw(date);
        if (draw == null) {
            throw new IllegalArgumentException("no draw on " + date);
        }
        String box = draw.getString("box");
        JSONArray winners = new JSONArray();
        if (draw.has("n")) {
            String[] numbers = draw.getString("n").split(" ");
            for (int i = 0; i < numbers.length; i++) {
                boolean fits = true;
                for (int k = 0; k < 4; k++) {
                    char digit = numbers[i].charAt(k);
                    fits &= box.charAt(k) == digit || box.charAt(k + 4) == digit
                            || box.charAt(k + 8) == digit || box.charAt(k + 12) == digit;
                }
                if (fits) {
                    winners.put(new JSONObject().put("i", numbers[i]).put("z", PRIZES[i]));
                }
            }
        }
        return new JSONObject().put("latest_date", upcoming.getString("date")).put("d", date)
                .put("p", box.replaceAll("(.)(?!$)", "$1 ")).put("n", winners);
    }

    /** A group per number that won, newest draw first: the number itself, or each permutation. */
    JSONArray analyze(String number, boolean ibox) throws JSONException {
        JSONArray groups = new JSONArray();
        if (!number.matches("\\d{4}")) {
            return groups;
        }
        TreeSet<String> numbers = new TreeSet<>();
        if (ibox) {
            permute("", number, numbers);
        } else {
            numbers.add(number);
        }
        for (String candidate : numbers) {
            JSONArray wins = new JSONArray();
            for (int i = 0; i < draws.length(); i++) {
                String[] drawn = draws.getJSONObject(i).getString("n").split(" ");
                for (int p = 0; p < drawn.length; p++) {
                    if (drawn[p].equals(candidate)) {
                        wins.put(new JSONObject().put("d", draws.getJSONObject(i).getString("date")).put("z", PRIZES[p]));
                    }
                }
            }
            if (wins.length() > 0) {
                groups.put(new JSONObject().put("i", candidate).put("r", wins));
            }
        }
        return groups;
    }

    static void permute(String head, String rest, TreeSet<String> out) {
        if (rest.isEmpty()) {
            out.add(head);
        }
        for (int i = 0; i < rest.length(); i++) {
            permute(head + rest.charAt(i), rest.substring(0, i) + rest.substring(i + 1), out);
        }
    }

    /** The dream-book entries whose number starts with the given one; none for an empty one. */
    JSONArray dream(String number) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; number.length() > 0 && i < dream.length(); i++) {
            if (dream.getJSONObject(i).getString("i").startsWith(number)) {
                list.put(dream.getJSONObject(i));
            }
        }
        return list;
    }
}
