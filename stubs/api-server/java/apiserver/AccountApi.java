// Routes of the local API stand-in for accounts: login exists check, sign-up and password reset by code, password login, own profile and badge.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountApi {

    private AccountApi() {}

    static void register(ApiServer s) {
        // Step A of the login screen: {phone|email} -> {exists}
        s.on("POST", "/public/sso/exists", r -> new JSONObject().put("exists", r.store.userByLogin(login(r)) != null));
        s.on("POST", "/public/sso/user_check", r -> {
            String login = login(r);
            if (r.store.userByLogin(login) != null) throw new ApiError(400, 400, "An account with this login already exists.");
            r.store.sendCode(login, "register");
            return new JSONObject().put("sent", true);
        });
        s.on("POST", "/public/sso/forgot_password", r -> {
            String login = login(r);
            if (r.store.userByLogin(login) == null) throw new ApiError(404, 404, "No account with this login.");
            r.store.sendCode(login, "reset");
            return new JSONObject().put("sent", true);
        });
        s.on("POST", "/public/sso/verify", r -> {
            String once = r.store.verifyCode(login(r), r.form("code"));
            if (once == null) throw new ApiError(400, 400, "The code is wrong.");
            return new JSONObject().put("token", once);
        });
        s.on("POST", "/public/sso/register", r -> {
            String password = password(r);
            String login = r.store.useVerified(r.form("token"), "register");
            if (login == null) throw new ApiError(400, 400, "The confirmation has expired. Request a new code.");
            if (r.store.userByLogin(login) != null) throw new ApiError(400, 400, "An account with this login already exists.");
            return session(r.store, r.store.createUser(login, password));
        });
        s.on("POST", "/public/sso/reset_password", r -> {
            String password = password(r);
            String login = r.store.useVerified(r.form("token"), "reset");
            JSONObject user = login == null ? null : r.store.userByLogin(login);
            if (user == null) throw new ApiError(400, 400, "The confirmation has expired. Request a new code.");
            user.put("password", password);
            return session(r.store, user);
        });
        s.on("POST", "/login_check", r -> {
            JSONObject user = r.store.userByLogin(r.form("username"));
            if (user == null || !user.getString("password").equals(r.form("password"))) {
                throw new ApiError(401, 401, "Wrong login or password.");
            }
            return session(r.store, user);
        });
        s.on("GET", "/self/info", r -> r.store.profile(r.requireUser()));
        // The chat badge: messages to the user not read yet.
        s.on("GET", "/self/badge", r -> {
            int id = r.requireUser().getInt("id");
            int badge = 0;
            for (JSONObject m : r.store.messages) if (m.getInt("to") == id && m.optInt("read") == 0) badge++;
            return new JSONObject().put("badge", badge);
        });
    }

    /** The login of a form: the "phone" or "email" field, as the login screens send it. */
    private static String login(Req r) throws JSONException {
        String login = r.form("phone") != null ? r.form("phone") : r.form("email");
        if (login == null || login.isBlank()) throw new ApiError(400, 400, "Enter a phone number or an e-mail.");
        return login;
    }

    private static String password(Req r) throws JSONException {
        String password = r.form("password");
        if (password == null || password.isEmpty()) throw new ApiError(400, 400, "Enter a password.");
        return password;
    }

    private static JSONObject session(Store store, JSONObject user) throws JSONException {
        JSONObject u = new JSONObject().put("id", user.getInt("id")).put("hash", user.getString("hash")).put("name", user.get("name"));
        return new JSONObject().put("token", store.issueToken(user)).put("user", u);
    }
}
