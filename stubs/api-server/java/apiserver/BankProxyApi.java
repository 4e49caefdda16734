// Replacement of the bank proxy at BuildConfig.MBANK_OAUTH_URL (/api/mbank-proxy/v1/): product conditions from credit.json; the bank's sign-in is a plain stand-in that links the signed-in app user as a bank client; applications of a linked client are checked, stored and, having passed the checks, approved.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BankProxyApi {

    static final String PREFIX = "/api/mbank-proxy/v1/";

    private BankProxyApi() {}

    /** A proxy error: HTTP status and the body {"message": "<dict literal with code and detail>"} the app parses. */
    private static final class BankError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final int code;

        BankError(int status, int code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    /** Answers one request below PREFIX (path without it); success bodies are plain JSON, as the proxy sends them. */
    static void serve(ApiServer server, HttpExchange ex, String path) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        Map<String, String> query = pairs(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Object answer;
        try {
            Store store = server.store;
            synchronized (store) {
                if (method.equals("GET") && path.equals("calculator/product_conditions")) answer = productConditions(store, query);
                else if (method.equals("GET") && path.equals("oauth/authorize")) answer = authorize(store, query);
                else if (method.equals("GET") && path.equals("oauth/callback")) answer = callback(store, query);
                else if (method.equals("POST") && path.equals("applications")) answer = apply(store, token, new String(body, StandardCharsets.UTF_8));
                else if (method.equals("GET") && path.equals("applications/approved")) answer = approved(store, token, query);
                else throw new BankError(404, 40400, "Not found");
            }
        } catch (BankError e) {
            String message = "{'code': " + e.code + ", 'detail': '" + e.getMessage().replace("'", "") + "'}";
            send(ex, e.status, new JSONObject().put("message", message).toString());
            return;
        } catch (JSONException | IllegalArgumentException e) {
            send(ex, 422, new JSONObject().put("message", "{'code': 42200, 'detail': 'Invalid request'}").toString());
            return;
        }
        send(ex, path.equals("applications") ? 201 : 200, answer.toString());
    }

    /** The bank with its products and conditions, for a car that is a stored ad. */
    private static JSONObject productConditions(Store store, Map<String, String> query) throws JSONException {
        if (!"mbank".equals(query.get("bank_type"))) throw new BankError(404, 40401, "Unknown bank");
        String slug = query.get("product_code");
        for (JSONObject ad : store.ads) if (ad.optString("slug").equals(slug)) return store.credit.getJSONObject("bank");
        throw new BankError(404, 40402, "Unknown product");
    }

    /** Starts a sign-in: a token at once for a user whose bank client is linked, else the bank's sign-in page with a new state. */
    private static JSONObject authorize(Store store, Map<String, String> query) throws JSONException {
        String fcm = query.get("fsm_token");
        if (fcm == null || fcm.isEmpty()) throw new BankError(400, 40001, "fsm_token is required");
        String state = UUID.randomUUID().toString();
        String user = query.get("mashina_user_id");
        JSONObject session = new JSONObject().put("state", state).put("fsm_token", fcm)
                .put("mashina_user_id", user == null || user.isEmpty() ? JSONObject.NULL : Integer.valueOf(user));
        store.bankSessions.put(state, session);
        JSONObject client = find(store.credit.getJSONArray("clients"), session.get("mashina_user_id"));
        if (client != null && client.optBoolean("linked")) {
            String accessToken = UUID.randomUUID().toString();
            session.put("access_token", accessToken);
            return new JSONObject().put("access_token", accessToken);
        }
        return new JSONObject().put("redirect_uri", store.credit.getString("sign_in_url") + "?client_id=mashina&state=" + state);
    }

    /** The bank's return to the app: a session token for a started sign-in, whose app user is linked as a bank client; an error or an unknown state is refused. */
    private static JSONObject callback(Store store, Map<String, String> query) throws JSONException {
        String error = query.get("error");
        if (error != null) throw new BankError(400, 40003, query.getOrDefault("error_reason", error));
        JSONObject session = query.get("state") == null ? null : store.bankSessions.get(query.get("state"));
        if (session == null) throw new BankError(400, 40004, "Unknown state");
        if (query.get("token") == null) throw new BankError(400, 40005, "token is required");
        String accessToken = UUID.randomUUID().toString();
        session.put("access_token", accessToken);
        Object user = session.get("mashina_user_id");
        if (user != JSONObject.NULL) {
            JSONObject client = find(store.credit.getJSONArray("clients"), user);
            if (client == null) store.credit.getJSONArray("clients").put(client = new JSONObject().put("mashina_user_id", user));
            client.put("linked", true);
        }
        return new JSONObject().put("access_token", accessToken);
    }

    private static JSONObject session(Store store, String token) throws JSONException {
        for (JSONObject s : store.bankSessions.values()) if (token != null && token.equals(s.optString("access_token", null))) return s;
        throw new BankError(401, 40101, "Invalid or expired token");
    }

    /** The bank client a sign-in linked; a sign-in without an app user links none. */
    private static JSONObject client(Store store, JSONObject session) throws JSONException {
        JSONObject client = find(store.credit.getJSONArray("clients"), session.get("mashina_user_id"));
        if (client == null || !client.optBoolean("linked")) throw new BankError(401, 40102, "No bank client is linked to this sign-in");
        return client;
    }

    /**
     * An application of a linked client, checked as the bank checks it: the attempt limit, the client's age now and
     * at the end of the term, an application already open (unless is_override, which replaces it); past them it is
     * stored as approved and answered as created.
     */
    private static JSONObject apply(Store store, String token, String text) throws JSONException {
        JSONObject client = client(store, session(store, token));
        JSONObject body = new JSONObject(text);
        int months = body.getInt("term_months");
        body.getDouble("request_amount");
        body.getString("product_code");
        Object user = client.get("mashina_user_id");
        store.bankAttempts.add(new JSONObject(text).put("mashina_user_id", user));
        JSONObject rules = store.credit.getJSONObject("rules");
        int attempts = 0;
        for (JSONObject a : store.bankAttempts) if (a.get("mashina_user_id").equals(user)) attempts++;
        if (attempts > rules.getInt("attempt_limit")) throw new BankError(429, 42901, "Too many applications");
        if (client.has("birth_date")) {
            LocalDate born = LocalDate.parse(client.getString("birth_date"));
            int age = Period.between(born, LocalDate.now()).getYears();
            if (age < rules.getInt("min_age") || age > rules.getInt("max_age")) throw new BankError(400, 40002, "Client age is out of range");
            if (Period.between(born, LocalDate.now().plusMonths(months)).getYears() > rules.getInt("max_age_at_term_end")) {
                throw new BankError(400, 40008, "Client age at the end of the term is out of range");
            }
        }
        JSONArray applications = store.credit.getJSONArray("applications");
        if (find(applications, user) != null && !body.optBoolean("is_override")) throw new BankError(409, 40903, "An application already exists");
        for (int i = applications.length() - 1; i >= 0; i--) if (applications.getJSONObject(i).get("mashina_user_id").equals(user)) applications.remove(i);
        String id = UUID.randomUUID().toString();
        body.remove("is_override");
        applications.put(body.put("application_id", id).put("mashina_user_id", user).put("status", "approved").put("branch", store.credit.getJSONObject("branch")));
        return new JSONObject().put("application_id", id);
    }

    /** The linked client's approved applications, newest first, at most limit. */
    private static JSONArray approved(Store store, String token, Map<String, String> query) throws JSONException {
        Object user = client(store, session(store, token)).get("mashina_user_id");
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JSONArray applications = store.credit.getJSONArray("applications");
        JSONArray list = new JSONArray();
        for (int i = applications.length() - 1; i >= 0 && list.length() < limit; i--) {
            JSONObject a = applications.getJSONObject(i);
            if (a.get("mashina_user_id").equals(user) && a.getString("status").equals("approved")) list.put(a);
        }
        return list;
    }

    private static JSONObject find(JSONArray list, Object user) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).get("mashina_user_id").equals(user)) return list.getJSONObject(i);
        }
        return null;
    }

    /** For tests only: a bank client's birth date (yyyy-MM-dd), by app user id. */
    public static void setBirthDate(ApiServer server, int userId, String date) {
        synchronized (server.store) {
            try {
                JSONObject client = find(server.store.credit.getJSONArray("clients"), userId);
                if (client == null) server.store.credit.getJSONArray("clients").put(client = new JSONObject().put("mashina_user_id", userId));
                client.put("birth_date", date);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** For tests only: the application attempts received, oldest first, each with the sender's mashina_user_id. */
    public static List<JSONObject> attempts(ApiServer server) {
        synchronized (server.store) {
            return new ArrayList<>(server.store.bankAttempts);
        }
    }

    private static Map<String, String> pairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : ApiServer.decode(pair.substring(eq + 1));
            if (!value.isEmpty()) map.put(ApiServer.decode(eq < 0 ? pair : pair.substring(0, eq)), value);
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
