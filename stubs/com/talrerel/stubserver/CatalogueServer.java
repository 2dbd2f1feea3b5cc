/*
 * Stand-in for the catalogue server that can't be had. One small HTTP server on the JDK's own
 * com.sun.net.httpserver, with only the endpoints the app calls, answering from the small
 * catalogue in stubs/server-data (catalogue.json, users.json, files/).
 *
 * Start: java -cp target/classes com.talrerel.stubserver.CatalogueServer [port] [data dir]
 * (port 8080 and stubs/server-data by default); in tests: new CatalogueServer().start(0).
 * The app's base URL is then http://localhost:<port> (no path prefix).
 *
 * Protocol:
 *  POST /oauth/token  form grant_type=password (username, password[, client_id, client_secret])
 *                     or grant_type=refresh_token (refresh_token) -> {access_token, token_type,
 *                     expires_in, refresh_token}; a bad login or refresh token -> 401.
 *  Every other call but /files/* needs "Authorization: Bearer <access_token>" (else 401).
 *  GET  user_info.json -> {"user":{...}};  version/current.json -> {...};
 *  GET  time/current.json -> {"date": unix seconds};
 *  GET  jsons.json -> [{"endpoint", "file_url"}] for every table the user's catalogues fill;
 *  GET  <x>/diff.json[?since=unix seconds] -> the rows of x the user may see, updated after since;
 *  GET  <x>/to_remove.json[?ids=1,2[&since=unix seconds]] -> {"ids":[...]}: the given ids the user
 *       no longer has, or whose rows changed after since (without ids: the ids the catalogue lists
 *       as removed);
 *  GET  comments.json[?furniture_id=n] -> the comments of the user's furniture;
 *  POST security  {"event": ...} -> {"status":"ok"} (the event is kept);
 *  POST connectors/ecolix/quotes  the quote map -> 201 {"quote_id", "total"}; a wrong account
 *       -> 403, no or unknown furniture -> 422.
 *  GET  files/<name> -> the photos and models the documents point at.
 * "{base}" in the data is replaced by this server's address as the request names it.
 */
package com.talrerel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CatalogueServer {

    private static final long TOKEN_LIFETIME = 3600;

    private final Path dir;
    public final Map<String, Object> catalogue;
    private final List<Object> users;
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> quotes = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    private static final class Session {
        final Map<String, Object> user;
        final long expiresAt;

        Session(Map<String, Object> user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public CatalogueServer() throws IOException {
        this(Paths.get(System.getProperty("stubserver.data", "stubs/server-data")));
    }

    @SuppressWarnings("unchecked")
    public CatalogueServer(Path dir) throws IOException {
        this.dir = dir;
        this.catalogue = (Map<String, Object>) Json.parse(read("catalogue.json"));
        this.users = (List<Object>) Json.parse(read("users.json"));
    }

    /** Starts listening on the port (0: any free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer s = args.length > 1 ? new CatalogueServer(Paths.get(args[1])) : new CatalogueServer();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Catalogue stand-in server on http://localhost:" + port);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("files/")) {
                sendFile(ex, path.substring(6));
                return;
            }
            if (path.equals("oauth/token")) {
                requireMethod(ex, "POST");
                send(ex, 200, token(form(body), ex.getRequestHeaders().getFirst("Authorization")), base);
                return;
            }
            Map<String, Object> user = authenticate(ex, query);
            Object answer;
            int code = 200;
            if (path.equals("user_info.json")) {
                Map<String, Object> info = new LinkedHashMap<>(user);
                info.remove("password");
                info.remove("ecolix");
                answer = Map.of("user", info);
            } else if (path.equals("version/current.json")) {
                answer = catalogue.get("version");
            } else if (path.equals("time/current.json")) {
                answer = Map.of("date", System.currentTimeMillis() / 1000);
            } else if (path.equals("jsons.json")) {
                answer = jsons(user, base);
            } else if (path.equals("comments.json")) {
                answer = comments(user, query.get("furniture_id"));
            } else if (path.equals("security")) {
                requireMethod(ex, "POST");
                answer = security(user, body);
            } else if (path.equals("connectors/ecolix/quotes")) {
                requireMethod(ex, "POST");
                answer = quote(user, body);
                code = 201;
            } else if (path.endsWith("/diff.json") && table(path, "/diff.json") != null) {
                answer = diff(user, table(path, "/diff.json"), query.get("since"));
            } else if (path.endsWith("/to_remove.json") && table(path, "/to_remove.json") != null) {
                answer = toRemove(user, table(path, "/to_remove.json"), query.get("ids"), query.get("since"));
            } else {
                throw new HttpError(404, "No such endpoint: " + path);
            }
            send(ex, code, answer, base);
        } catch (HttpError e) {
            send(ex, e.code, Map.of("error", e.getMessage()), "");
        } catch (RuntimeException e) {
            send(ex, 400, Map.of("error", String.valueOf(e.getMessage())), "");
        }
    }

    private static void requireMethod(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equals(method)) throw new HttpError(405, method + " expected");
    }

    private String table(String path, String suffix) {
        String name = path.substring(0, path.length() - suffix.length());
        return catalogue.containsKey(name) && catalogue.get(name) instanceof List ? name : null;
    }

    // ---- authentication

    @SuppressWarnings("unchecked")
    private Map<String, Object> token(Map<String, String> form, String authorization) {
        Map<String, Object> user;
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("password")) {
            String username = form.get("username");
            String password = form.get("password");
            if (username == null && authorization != null && authorization.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                username = pair[0];
                password = pair.length > 1 ? pair[1] : null;
            }
            checkClient(form.get("client_id"), form.get("client_secret"));
            user = null;
            for (Object u : users) {
                Map<String, Object> candidate = (Map<String, Object>) u;
                if (candidate.get("username").equals(username) && candidate.get("password").equals(password)) {
                    user = candidate;
                }
            }
            if (user == null) throw new HttpError(401, "invalid_grant");
        } else if (grant.equals("refresh_token")) {
            checkClient(form.get("client_id"), form.get("client_secret"));
            user = form.get("refresh_token") == null ? null : refreshTokens.remove(form.get("refresh_token"));
            if (user == null) throw new HttpError(401, "invalid_grant");
        } else {
            throw new HttpError(400, "unsupported_grant_type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Session(user, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME));
        refreshTokens.put(refresh, user);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("token_type", "bearer");
        answer.put("expires_in", TOKEN_LIFETIME);
        answer.put("refresh_token", refresh);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private void checkClient(String clientId, String secret) {
        if (clientId == null) return;
        Map<String, Object> clients = (Map<String, Object>) catalogue.get("clients");
        if (!clients.containsKey(clientId) || (secret != null && !secret.equals(clients.get(clientId)))) {
            throw new HttpError(401, "invalid_client");
        }
    }

    private Map<String, Object> authenticate(HttpExchange ex, Map<String, String> query) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                ? header.substring(7).trim() : query.get("access_token");
        Session session = token == null ? null : accessTokens.get(token);
        if (session == null || session.expiresAt <= System.currentTimeMillis() / 1000) {
            throw new HttpError(401, "invalid_token");
        }
        return session.user;
    }

    // ---- catalogue

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> visibleRows(Map<String, Object> user, String table) {
        List<Object> allowed = (List<Object>) user.get("catalogs");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : (List<Object>) catalogue.get(table)) {
            Map<String, Object> row = (Map<String, Object>) o;
            Object catalog = table.equals("catalogs") ? row.get("id") : row.get("catalog_id");
            if (catalog == null || allowed.contains(catalog)) rows.add(row);
        }
        return rows;
    }

    private List<Object> jsons(Map<String, Object> user, String base) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : catalogue.entrySet()) {
            if (!(entry.getValue() instanceof List) || entry.getKey().equals("comments")) continue;
            list.add(Map.of("endpoint", entry.getKey(), "file_url", base + "/" + entry.getKey() + "/diff.json"));
        }
        list.add(Map.of("endpoint", "version", "file_url", base + "/version/current.json"));
        list.add(Map.of("endpoint", "comments", "file_url", base + "/comments.json"));
        return list;
    }

    private List<Object> diff(Map<String, Object> user, String table, String since) {
        long after = since == null ? Long.MIN_VALUE : Long.parseLong(since);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : visibleRows(user, table)) {
            Object updated = row.get("updated_at");
            if (updated == null || ((Number) updated).longValue() > after) rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> toRemove(Map<String, Object> user, String table, String ids, String since) {
        Set<Long> removed = new TreeSet<>();
        if (ids == null) {
            Map<String, Object> listed = (Map<String, Object>) catalogue.get("removed");
            for (Object id : (List<Object>) listed.getOrDefault(table, List.of())) removed.add(((Number) id).longValue());
        } else {
            Set<Long> present = new TreeSet<>();
            List<Object> changed = since == null ? List.of() : diff(user, table, since);
            for (Map<String, Object> row : visibleRows(user, table)) {
                if (!changed.contains(row)) present.add(((Number) row.get("id")).longValue());
            }
            for (String id : ids.split(",")) {
                if (!id.isBlank() && !present.contains(Long.parseLong(id.trim()))) removed.add(Long.parseLong(id.trim()));
            }
        }
        return Map.of("ids", new ArrayList<>(removed));
    }

    private List<Object> comments(Map<String, Object> user, String furnitureId) {
        Set<Object> furniture = new TreeSet<>();
        for (Map<String, Object> row : visibleRows(user, "furnitures")) furniture.add(((Number) row.get("id")).longValue());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : visibleRows(user, "comments")) {
            long id = ((Number) row.get("furniture_id")).longValue();
            if (furniture.contains(id) && (furnitureId == null || Long.parseLong(furnitureId) == id)) rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> security(Map<String, Object> user, String body) {
        Map<String, Object> request = body.trim().startsWith("{")
                ? (Map<String, Object>) Json.parse(body) : new HashMap<>(form(body));
        if (request.get("event") == null) throw new HttpError(400, "event missing");
        Map<String, Object> event = new LinkedHashMap<>(request);
        event.put("user_id", user.get("id"));
        events.add(event);
        return Map.of("status", "ok");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> quote(Map<String, Object> user, String body) {
        Map<String, Object> request = (Map<String, Object>) Json.parse(body);
        Map<String, Object> account = (Map<String, Object>) user.get("ecolix");
        if (account == null || !account.get("login").equals(request.get("ecolix_login"))
                || !account.get("password").equals(request.get("ecolix_password"))
                || !account.get("storecode").equals(request.get("ecolix_storecode"))) {
            throw new HttpError(403, "bad connector account");
        }
        List<Object> lines = (List<Object>) request.get("furnitures");
        if (lines == null || lines.isEmpty()) throw new HttpError(422, "no furniture to quote");
        Map<Long, Map<String, Object>> furniture = new HashMap<>();
        for (Map<String, Object> row : visibleRows(user, "furnitures")) furniture.put(((Number) row.get("id")).longValue(), row);
        double total = 0;
        for (Object o : lines) {
            Map<String, Object> line = (Map<String, Object>) o;
            Map<String, Object> known = furniture.get(((Number) line.get("id")).longValue());
            if (known == null) throw new HttpError(422, "unknown furniture " + line.get("id"));
            Object quantity = line.get("quantity");
            total += ((Number) known.get("price")).doubleValue() * (quantity == null ? 1 : ((Number) quantity).intValue());
        }
        Map<String, Object> stored = new LinkedHashMap<>(request);
        stored.put("quote_id", String.format("Q-%06d", quotes.size() + 1));
        stored.put("total", total);
        quotes.add(stored);
        return Map.of("quote_id", stored.get("quote_id"), "total", total);
    }

    // ---- HTTP plumbing

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private void send(HttpExchange ex, int code, Object answer, String base) throws IOException {
        byte[] bytes = Json.write(answer).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        Path root = dir.resolve("files").normalize();
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, Map.of("error", "no such file"), "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The little JSON this server needs: numbers read as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.skip();
            if (p.i != text.length()) throw new IllegalArgumentException("Trailing JSON at " + p.i);
            return value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("Bad JSON object at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("Bad JSON array at " + i);
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                    } else {
                        b.append(c);
                    }
                }
                return b.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object item : (List<?>) o) {
                    b.append(sep);
                    write(item, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(o);
            }
        }
    }
}
