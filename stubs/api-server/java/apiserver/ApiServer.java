// Local stand-in for the app's backend API: an HTTP JSON server on 127.0.0.1 (JDK HttpServer) with a router, the answer envelope and placeholder images.
package apiserver;

import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ApiServer {

    /** Answers a matched request with the "data" of a success envelope, or throws ApiError. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error answer: HTTP status, user_message and code, as the app reads them. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record Route(String method, String[] parts, Handler handler) {}

    volatile Store store;
    final Object lock = new Object();
    private volatile boolean offline;
    private final Path dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private SocketIOServer socket;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private ApiServer(Path dataDir, Store store, HttpServer http, ExecutorService executor) {
        this.dataDir = dataDir;
        this.store = store;
        this.http = http;
        this.executor = executor;
    }

    /** Loads the seed data and serves it on 127.0.0.1:port (0 picks a free port). */
    public static ApiServer start(int port) throws IOException {
        Path dataDir = Path.of(System.getProperty("api.server.data", "stubs/api-server/data"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Store store;
        try {
            store = new Store(dataDir, "http://127.0.0.1:" + http.getAddress().getPort());
        } catch (IOException | JSONException e) {
            http.stop(0);
            throw new IOException("Cannot load the seed data in " + dataDir.toAbsolutePath(), e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        ApiServer server = new ApiServer(dataDir, store, http, executor);
        PublicApi.register(server);
        AccountApi.register(server);
        AccountApi.registerCabinet(server);
        AdsApi.register(server);
        BrowseApi.register(server);
        ShellApi.register(server);
        DetailApi.register(server);
        ServicesApi.register(server);
        CompanyApi.register(server);
        CommentsApi.register(server);
        MyAdsApi.register(server);
        PostApi.register(server);
        http.createContext("/", server::serve);
        http.setExecutor(executor);
        http.start();
        server.socket = ChatSocket.start(server);
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    /** The chat socket's root (socket.io with the path /socket). */
    public String socketUrl() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    public void stop() {
        socket.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** For tests only: forgets what requests changed and loads the seed data again. */
    public void reset() throws IOException {
        synchronized (lock) {
            try {
                store = new Store(dataDir, "http://127.0.0.1:" + port());
                requests.clear();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** For tests only: while offline, every connection is closed without an answer, as if no server were there. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** For tests only: the one way a balance grows. */
    public void creditBalance(int userId, long amount) {
        synchronized (lock) {
            store.creditBalance(userId, amount);
            try {
                store.addTransaction(userId, amount, "Balance top-up", "Test credit", null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: a copy of the stored account with this login (phone or e-mail), or null. */
    public JSONObject user(String login) {
        synchronized (lock) {
            try {
                JSONObject u = store.userByLogin(login);
                return u == null ? null : new JSONObject(u.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: the last code "sent" by SMS or e-mail to this login, or null. */
    public String sentCode(String login) {
        synchronized (lock) {
            return store.sentCode(login);
        }
    }

    /** For tests only: the stored record of a device (POST /device), or null. */
    public JSONObject device(String deviceUid) {
        synchronized (lock) {
            return store.devices.get(deviceUid);
        }
    }

    /** For tests only: the feedback messages received (POST /user/feedback), oldest first. */
    public List<JSONObject> feedback() {
        synchronized (lock) {
            return new ArrayList<>(store.feedback);
        }
    }

    /** For tests only: the last request received whose "METHOD /path?query" (query decoded) starts with prefix, or null. */
    public String lastRequest(String prefix) {
        synchronized (lock) {
            for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).startsWith(prefix)) return requests.get(i);
            return null;
        }
    }

    /** For tests only: adds n copies of a stored ad (new ids and slugs), e.g. to fill more than one page. */
    public void copyAd(int adId, int n) throws JSONException {
        synchronized (lock) {
            JSONObject ad = null;
            int max = 0;
            for (JSONObject a : store.ads) {
                if (a.getInt("id") == adId) ad = a;
                max = Math.max(max, a.getInt("id"));
            }
            for (int i = 1; i <= n; i++) store.ads.add(new JSONObject(ad.toString()).put("id", max + i).put("slug", ad.getString("slug") + "-" + (max + i)));
        }
    }

    /** For tests only: hands a stored ad to another owner (a company lists its owner's ads). */
    public void moveAd(int adId, int userId) throws JSONException {
        synchronized (lock) {
            for (JSONObject a : store.ads) if (a.getInt("id") == adId) a.put("user_id", userId);
        }
    }

    /** For tests only: a company as stored (its owner's "dealer"), or null. */
    public JSONObject dealer(int id) {
        synchronized (lock) {
            try {
                JSONObject dealer = CompanyApi.find(store, "id", String.valueOf(id));
                return dealer == null ? null : new JSONObject(dealer.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: the stored reviews, oldest first. */
    public List<JSONObject> reviews() {
        synchronized (lock) {
            return new ArrayList<>(store.reviews);
        }
    }

    /** For tests only: an ad's stored comments (replies in "children"), or null. */
    public JSONArray comments(int adId) {
        synchronized (lock) {
            try {
                for (JSONObject ad : store.ads) if (ad.getInt("id") == adId && ad.optJSONArray("comments") != null) return new JSONArray(ad.getJSONArray("comments").toString());
                return null;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: a user's balance. */
    public long balance(int userId) {
        synchronized (lock) {
            return store.balance(userId);
        }
    }

    /** For tests only: a copy of the stored ad, or null. */
    public JSONObject ad(int id) {
        synchronized (lock) {
            try {
                for (JSONObject ad : store.ads) if (ad.optInt("id") == id) return new JSONObject(ad.toString());
                return null;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: the complaints received (ads, users, comments), oldest first. */
    public List<JSONObject> complaints() {
        synchronized (lock) {
            return new ArrayList<>(store.complaints);
        }
    }

    /** For tests only: whether the user keeps the ad among the favourites. */
    public boolean favourite(int userId, int adId) {
        synchronized (lock) {
            return store.favourites.contains(userId + ":" + adId);
        }
    }

    /** For tests only: the paid services bought of one kind ("offer", "diagnostics", "carwash", "report", "plus"), oldest first. */
    public List<JSONObject> serviceOrders(String kind) {
        synchronized (lock) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject o : store.orders) if (o.optString("kind").equals(kind)) list.add(o);
            return list;
        }
    }

    /** Adds a route below /v1; "{name}" in the pattern matches one path segment. */
    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            if (offline) return;
            String path = ex.getRequestURI().getRawPath();
            // Pictures: this server's images, and the site's (/bundles, e.g. the terminal instructions) as placeholders.
            if ((path.startsWith("/static/") || path.startsWith("/bundles/")) && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1).hashCode()));
                return;
            }
            if (path.startsWith(BankProxyApi.PREFIX)) {
                BankProxyApi.serve(this, ex, path.substring(BankProxyApi.PREFIX.length()));
                return;
            }
            if (!path.startsWith("/v1/")) {
                SiteApi.page(ex);
                return;
            }
            Object data;
            Req req;
            try {
                Map<String, String> vars = new HashMap<>();
                Route route = match(ex.getRequestMethod(), path.substring(3), vars);
                if (route == null) throw new ApiError(404, 404, "Not found");
                req = new Req(this, ex, path.substring(3), vars);
                synchronized (lock) {
                    String query = ex.getRequestURI().getRawQuery();
                    requests.add(ex.getRequestMethod() + " " + path.substring(3) + (query == null ? "" : "?" + decode(query)));
                    data = route.handler.handle(req);
                }
            } catch (ApiError e) {
                sendJson(ex, e);
                return;
            } catch (JSONException | IllegalArgumentException e) {
                sendJson(ex, new ApiError(400, 400, "Invalid request: " + e.getMessage()));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                sendJson(ex, new ApiError(500, 500, "Server error: " + e));
                return;
            }
            JSONObject body = req.top;
            body.put("outcome", "success");
            body.put("data", data == null ? JSONObject.NULL : data);
            send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The matching route with the most literal segments (so "/ads/recommendations" wins over "/ads/{id}"); on a tie the first added. */
    private Route match(String method, String path, Map<String, String> vars) {
        String[] parts = path.split("/");
        Route best = null;
        int bestLiterals = -1;
        for (Route route : routes) {
            if (!route.method.equals(method) || route.parts.length != parts.length) continue;
            boolean ok = true;
            int literals = 0;
            for (int i = 0; i < parts.length && ok; i++) {
                if (route.parts[i].startsWith("{")) continue;
                ok = route.parts[i].equals(parts[i]);
                literals++;
            }
            if (ok && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        vars.clear();
        for (int i = 0; best != null && i < parts.length; i++) {
            String p = best.parts[i];
            if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), decode(parts[i]));
        }
        return best;
    }

    private static void sendJson(HttpExchange ex, ApiError e) throws IOException, JSONException {
        JSONObject data = new JSONObject().put("user_message", e.getMessage()).put("code", e.code);
        JSONObject body = new JSONObject().put("outcome", "error").put("user_message", e.getMessage()).put("data", data);
        send(ex, e.status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A 64x48 PNG of one colour taken from the seed (the image name's hash), the same for all sizes of an image. */
    static byte[] png(int seed) throws IOException {
        int w = 64, h = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(0x80 | (seed >> 16) & 0x7f);
                    z.write(0x80 | (seed >> 8) & 0x7f);
                    z.write(0x80 | seed & 0x7f);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    /** One request: path variables, query and form values (the last of a repeated name wins), JSON body, caller. */
    static final class Req {
        final ApiServer server;
        final Store store;
        final String path;
        final Map<String, String> vars;
        final Headers headers;
        /** Keys answered beside "outcome" and "data" (e.g. my_review of the reviews list). */
        final JSONObject top = new JSONObject();
        private final Map<String, String> query;
        private final byte[] body;
        private Map<String, String> form;

        Req(ApiServer server, HttpExchange ex, String path, Map<String, String> vars) throws IOException {
            this.server = server;
            this.store = server.store;
            this.path = path;
            this.vars = vars;
            this.headers = ex.getRequestHeaders();
            this.query = parsePairs(ex.getRequestURI().getRawQuery());
            this.body = ex.getRequestBody().readAllBytes();
        }

        String var(String name) {
            return vars.get(name);
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
        }

        /** A value of an x-www-form-urlencoded body. */
        String form(String name) {
            if (form == null) form = parsePairs(new String(body, StandardCharsets.UTF_8));
            return form.get(name);
        }

        byte[] raw() {
            return body;
        }

        JSONObject json() throws JSONException {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }

        /** The user of the Authorization token ("<token>" or "Bearer <token>"), null without one; 401 for a bad one. */
        JSONObject user() throws JSONException {
            String auth = headers.getFirst("Authorization");
            if (auth == null) return null;
            String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
            if (token.isEmpty() || token.equals("null")) return null;
            JSONObject user = store.userByToken(token);
            if (user == null) throw new ApiError(401, 401, "Your session has expired. Please sign in again.");
            return user;
        }

        JSONObject requireUser() throws JSONException {
            JSONObject user = user();
            if (user == null) throw new ApiError(401, 401, "Please sign in.");
            return user;
        }

        private static Map<String, String> parsePairs(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                map.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return map;
        }
    }
}
