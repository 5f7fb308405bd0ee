/*
 * Stand-in for the IC5 forum's launcher sign-in and for the save cloud, which this machine
 * cannot reach. Run: java stubs/Ic5StandIn.java PORT [QUOTA_BYTES]; then start the launcher with
 * -Dlauncher.forum=http://127.0.0.1:PORT/ -Dlauncher.cloud=http://127.0.0.1:PORT/launcher-builder/.
 *
 * Sign-in: POST /launcher/sign-in issues a request id and a code; visiting
 * /launcher/confirm?request=ID[&name=NAME] confirms it; GET /launcher/sign-in?request=ID answers
 * 202 until then, and 200 with a fresh random session, the name (default Player) and the
 * account's id after; POST /launcher/sign-out forgets the session.
 * Cloud: ?terrariaSaves= or ?stalkerSaves= list, upload, download&backup=ID, delete&backup=ID,
 * with the X-Play-Game-Session of a signed-in session; archives are kept in memory per account
 * and game, within the quota (default 16 MiB) and 64 archives.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public final class Ic5StandIn {
    record Archive(String id, byte[] data, long created, String sha) {}
    record Account(String name, long id, Map<String, List<Archive>> games) {}

    private static final long MAX_ARCHIVE = 128L << 20;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long quota = 16L << 20;
    /** Request id to the code shown and, once confirmed, the name it was confirmed for. */
    private static final Map<String, String[]> requests = new HashMap<>();
    private static final Map<String, Account> accounts = new HashMap<>(), sessions = new HashMap<>();

    public static void main(String[] arguments) throws IOException {
        if (arguments.length > 1) quota = Long.parseLong(arguments[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(arguments[0])), 0);
        // The default executor handles one exchange at a time, so the maps need no locking.
        server.createContext("/", exchange -> {
            try (exchange) { handle(exchange); }
            catch (RuntimeException exception) { exception.printStackTrace(); }
        });
        server.start();
        System.out.println("IC5 stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        for (String game : List.of("terrariaSaves", "stalkerSaves"))
            if (query.containsKey(game)) { cloud(exchange, game, query); return; }
        switch (route) {
            case "POST /launcher/sign-in" -> {
                String id = hex(16), code = hex(3).toUpperCase();
                requests.put(id, new String[] { code, null });
                json(exchange, 200, "{\"request\":\"" + id + "\",\"code\":\"" + code + "\"}");
            }
            case "GET /launcher/confirm" -> {
                String[] request = requests.get(query.getOrDefault("request", ""));
                if (request == null) { send(exchange, 404, "text/html", "<p>Unknown sign-in request.</p>"); return; }
                request[1] = query.getOrDefault("name", "Player").replaceAll("[^\\p{L}\\p{N} _-]", "");
                send(exchange, 200, "text/html", "<p>Code " + request[0] + " confirmed for " + request[1]
                    + ". Return to the launcher.</p>");
            }
            case "GET /launcher/sign-in" -> {
                String id = query.getOrDefault("request", "");
                String[] request = requests.get(id);
                if (request == null) { json(exchange, 404, "{\"error\":\"unknown_request\"}"); return; }
                if (request[1] == null) { json(exchange, 202, "{\"status\":\"pending\"}"); return; }
                requests.remove(id);
                Account account = accounts.computeIfAbsent(request[1],
                    name -> new Account(name, accounts.size() + 1, new HashMap<>()));
                String session = hex(32);
                sessions.put(session, account);
                json(exchange, 200, "{\"session\":\"" + session + "\",\"name\":\"" + account.name()
                    + "\",\"id\":" + account.id() + "}");
            }
            case "POST /launcher/sign-out" -> {
                sessions.remove(exchange.getRequestHeaders().getFirst("X-Play-Game-Session"));
                send(exchange, 204, "text/plain", "");
            }
            default -> json(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void cloud(HttpExchange exchange, String game, Map<String, String> query) throws IOException {
        Account account = sessions.get(exchange.getRequestHeaders().getFirst("X-Play-Game-Session"));
        if (account == null) { json(exchange, 401, "{\"error\":\"session_required\"}"); return; }
        List<Archive> archives = account.games().computeIfAbsent(game, key -> new ArrayList<>());
        long used = archives.stream().mapToLong(archive -> archive.data().length).sum();
        Archive chosen = archives.stream().filter(archive -> archive.id().equals(query.get("backup"))).findFirst().orElse(null);
        switch (exchange.getRequestMethod() + " " + query.get(game)) {
            case "GET list" -> {
                StringBuilder body = new StringBuilder("{\"archives\":[");
                for (Archive archive : archives) body.append(body.charAt(body.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":\"").append(archive.id()).append("\",\"size\":").append(archive.data().length)
                    .append(",\"created\":").append(archive.created()).append('}');
                json(exchange, 200, body.append("],\"used\":").append(used).append(",\"quota\":").append(quota)
                    .append('}').toString());
            }
            case "PUT upload" -> {
                String sha = exchange.getRequestHeaders().getFirst("X-Play-Game-SHA256");
                byte[] data = exchange.getRequestBody().readNBytes((int) MAX_ARCHIVE + 1);
                if (data.length < 1 || data.length > MAX_ARCHIVE) json(exchange, 413, "{\"error\":\"archive_too_large\"}");
                else if (!sha256(data).equals(sha)) json(exchange, 400, "{\"error\":\"checksum_mismatch\"}");
                else if (used + data.length > quota || archives.size() >= 64) json(exchange, 413, "{\"error\":\"quota_exceeded\"}");
                else {
                    Archive archive = new Archive(hex(16), data, Instant.now().getEpochSecond(), sha);
                    archives.add(archive);
                    json(exchange, 201, "{\"id\":\"" + archive.id() + "\",\"size\":" + data.length + "}");
                }
            }
            case "GET download" -> {
                if (chosen == null) { json(exchange, 404, "{\"error\":\"not_found\"}"); return; }
                exchange.getResponseHeaders().set("X-Play-Game-SHA256", chosen.sha());
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, chosen.data().length);
                exchange.getResponseBody().write(chosen.data());
            }
            case "DELETE delete" -> {
                if (chosen == null) { json(exchange, 404, "{\"error\":\"not_found\"}"); return; }
                archives.remove(chosen);
                json(exchange, 200, "{\"deleted\":\"" + chosen.id() + "\"}");
            }
            default -> json(exchange, 400, "{\"error\":\"bad_request\"}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (java.security.NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }
}
