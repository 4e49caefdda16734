// Routes of the local API stand-in for accounts: login, sign-up and reset by code, own profile, cabinet, settings, phones, password, balance, payment history and the (never completing) wallet payments.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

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
            return new JSONObject().put("badge", r.store.unread(r.requireUser().getInt("id")));
        });
        // A push the user opened marks its notification (one of the user's own) read.
        s.on("PATCH", "/notification/{id}/read", r -> {
            JSONArray notifications = r.requireUser().optJSONArray("notifications");
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject n = notifications.getJSONObject(i);
                if (!String.valueOf(n.getInt("id")).equals(r.var("id"))) continue;
                n.put("read", 1);
                return new JSONObject().put("id", n.getInt("id")).put("read", 1);
            }
            throw new ApiError(404, 404, "Notification not found");
        });
    }

    /** The personal cabinet, the settings, the balance and the mobile-wallet top-ups. */
    static void registerCabinet(ApiServer s) {
        // The cabinet: the profile, ad counters by status, own ads of one status (the first tab's
        // when not asked: unpaid if any, else active) and the last bought reports.
        s.on("GET", "/self/account", r -> {
            JSONObject u = r.requireUser();
            int id = u.getInt("id");
            int[] counts = new int[6];
            for (JSONObject ad : r.store.ads) if (ad.getInt("user_id") == id && ad.optInt("status") < 6) counts[ad.optInt("status")]++;
            int status = r.qInt("status", counts[4] > 0 ? 4 : 1);
            JSONArray ads = new JSONArray();
            int skip = r.qInt("offset", 0);
            for (JSONObject ad : r.store.ads) {
                if (ad.getInt("user_id") == id && ad.optInt("status") == status && skip-- <= 0 && ads.length() < r.qInt("limit", 20)) ads.put(r.store.renderAd(ad, u));
            }
            JSONArray reports = new JSONArray();
            for (int i = r.store.orders.size() - 1; i >= 0 && reports.length() < r.qInt("reports", 2); i--) {
                JSONObject o = r.store.orders.get(i);
                if (o.getString("kind").equals("report") && o.getInt("user_id") == id) reports.put(MyAdsApi.report(o));
            }
            return r.store.profile(u).put("ads", ads).put("reports", new JSONObject().put("list", reports))
                    .put("counters", new JSONObject().put("1", counts[1]).put("4", counts[4]).put("5", counts[5]));
        });
        s.on("GET", "/self/balance", r -> new JSONObject().put("balance", String.valueOf(r.store.balance(r.requireUser().getInt("id")))));
        // Payment history, newest first, paged: {list, count}.
        s.on("GET", "/self/transactions", r -> {
            int id = r.requireUser().getInt("id");
            int offset = r.qInt("offset", 0), limit = r.qInt("limit", 20), count = 0;
            JSONArray list = new JSONArray();
            for (int i = r.store.transactions.size() - 1; i >= 0; i--) {
                JSONObject t = r.store.transactions.get(i);
                if (t.getInt("user_id") != id) continue;
                if (count >= offset && list.length() < limit) list.put(t);
                count++;
            }
            return new JSONObject().put("list", list).put("count", count);
        });
        // Name or one notification switch; every change answers a fresh token.
        s.on("PATCH", "/self/info", r -> {
            JSONObject u = r.requireUser();
            JSONObject body = r.json();
            if (body.has("name")) u.put("name", body.getString("name").trim());
            for (String key : new String[]{"notification_message", "notification_comment", "notification_status"}) {
                if (body.has(key)) u.put(key, body.getInt(key) == 1 ? 1 : 0);
            }
            return new JSONObject().put("token", r.store.issueToken(u));
        });
        s.on("POST", "/self/image", r -> {
            JSONObject u = r.requireUser();
            if (!new String(r.raw(), StandardCharsets.ISO_8859_1).contains("name=\"file\"")) throw new ApiError(400, 400, "Choose a picture.");
            u.put("image", "avatar_" + u.getInt("id") + "_" + r.store.randomHex(4) + ".png");
            return new JSONObject().put("image", r.store.image(u.getString("image")));
        });
        s.on("DELETE", "/self/image", r -> {
            r.requireUser().put("image", JSONObject.NULL);
            return new JSONObject();
        });
        // Adding a phone or an e-mail: a code is sent to it, then checked.
        s.on("POST", "/sso/phone_check", r -> {
            JSONObject u = r.requireUser();
            String login = login(r);
            if (r.store.userByLogin(login) != null) throw new ApiError(400, 400, "This phone number or e-mail is already in use.");
            r.store.sendCode(login, "add:" + u.getInt("id"));
            return new JSONObject().put("sent", true);
        });
        s.on("POST", "/sso/phone", r -> {
            JSONObject u = r.requireUser();
            String once = r.store.verifyCode(login(r), r.form("code"));
            String login = once == null ? null : r.store.useVerified(once, "add:" + u.getInt("id"));
            if (login == null) throw new ApiError(400, 400, "The code is wrong.");
            if (login.contains("@")) u.put("email", login);
            else u.getJSONArray("phones").put(login);
            return new JSONObject().put("phone", login).put("user_token", r.store.issueToken(u));
        });
        // Removing a phone or the e-mail; the last way to sign in stays.
        s.on("DELETE", "/sso/phone/{login}", r -> {
            JSONObject u = r.requireUser();
            String login = Store.loginKey(r.var("login"));
            JSONArray phones = u.getJSONArray("phones");
            int logins = phones.length() + (u.isNull("email") ? 0 : 1);
            int index = -1;
            for (int i = 0; i < phones.length(); i++) if (Store.loginKey(phones.getString(i)).equals(login)) index = i;
            boolean email = login.equals(Store.loginKey(Store.str(u, "email")));
            if (index < 0 && !email) throw new ApiError(404, 404, "This phone number or e-mail is not in your account.");
            if (logins == 1) throw new ApiError(400, 400, "You can't remove the only phone number or e-mail you sign in with.");
            if (email) u.put("email", JSONObject.NULL);
            else phones.remove(index);
            return new JSONObject().put("phone", login).put("user_token", r.store.issueToken(u));
        });
        s.on("POST", "/sso/change_password", r -> {
            JSONObject u = r.requireUser();
            u.put("password", password(r));
            return new JSONObject().put("token", r.store.issueToken(u));
        });
        // Mobile wallets (a billing stand-in): the code step starts, but no payment ever completes.
        s.on("GET", "/secured/payment/mbank/create", r -> {
            JSONObject p = startPayment(r, "mbank");
            return new JSONObject().put("code", 110).put("quid", p.getString("id")).put("displayName", "+" + p.getString("phone"))
                    .put("comment", "A code has been sent to +" + p.getString("phone") + ".");
        });
        s.on("GET", "/secured/payment/mbank/confirm", r -> new JSONObject().put("code", 340)
                .put("comment", notCompleted(r, r.q("quid"), "mbank")));
        s.on("GET", "/secured/payment/megapay/check", r -> {
            JSONObject p = startPayment(r, "megapay");
            String message = "A code has been sent to +" + p.getString("phone") + ".";
            return new JSONObject().put("message", message).put("data", new JSONObject().put("payment_confirmation", true).put("message", message));
        });
        s.on("GET", "/secured/payment/megapay/create", r -> new JSONObject().put("status", "failed")
                .put("data", new JSONObject().put("message", notCompleted(r, r.q("phone"), "megapay"))));
        s.on("GET", "/secured/payment/bakai/create", r -> {
            JSONObject p = startPayment(r, "bakai");
            return new JSONObject().put("status", "waiting").put("id", p.getString("id")).put("order_id", "Order " + p.getString("id"))
                    .put("detail", "A code has been sent to +" + p.getString("phone") + ".");
        });
        s.on("GET", "/secured/payment/bakai/confirm", r -> new JSONObject().put("status", "rejected")
                .put("detail", notCompleted(r, r.q("id"), "bakai")));
        // Card payments (visa, paybox) have no payment page here.
        s.on("GET", "/secured/payment/{key}/create", r -> {
            r.requireUser();
            throw new ApiError(400, 400, "Card payments are not available. Choose another way to pay.");
        });
    }

    /** A wallet payment waiting for its code: phone "996" and nine digits, a positive amount. */
    private static JSONObject startPayment(Req r, String provider) throws JSONException {
        int userId = r.requireUser().getInt("id");
        String phone = r.q("phone") == null ? "" : r.q("phone");
        if (!phone.matches("996\\d{9}")) throw new ApiError(400, 400, "Enter the phone number as 996 and nine digits.");
        if (r.qInt("amount", 0) <= 0) throw new ApiError(400, 400, "Enter the amount.");
        // MegaPay knows its payment by the phone number.
        String id = provider.equals("megapay") ? phone : r.store.randomHex(8);
        JSONObject p = new JSONObject().put("id", id).put("provider", provider).put("user_id", userId).put("phone", phone).put("amount", r.qInt("amount", 0));
        r.store.payments.put(provider + ":" + id, p);
        return p;
    }

    /** The answer to a wallet's code: the payment is not found, or is never completed. */
    private static String notCompleted(Req r, String id, String provider) throws JSONException {
        JSONObject p = r.store.payments.get(provider + ":" + id);
        if (p == null || p.getInt("user_id") != r.requireUser().getInt("id")) return "Payment not found. Start again.";
        return "The payment was not completed: payments can't be taken here. Your balance has not changed.";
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
