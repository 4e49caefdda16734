// Routes of the local API stand-in for the start and shell area: the user's own community cars and the "write to us" feedback.
package apiserver;

import apiserver.ApiServer.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShellApi {

    private ShellApi() {}

    static void register(ApiServer s) {
        // The signed-in user's cars of the community portal, paged: {list, count}.
        s.on("GET", "/self/community/cars", r -> {
            int userId = r.requireUser().getInt("id");
            int limit = r.qInt("limit", 20);
            int offset = r.qInt("offset", 0);
            JSONArray list = new JSONArray();
            int count = 0;
            for (JSONObject car : r.store.communityCars) {
                if (car.getInt("user_id") != userId) continue;
                if (count >= offset && list.length() < limit) list.put(new JSONObject(car.toString()));
                count++;
            }
            return new JSONObject().put("list", list).put("count", count);
        });
        // Feedback form (form fields email, feedback, source); a signed-in sender is recorded too.
        s.on("POST", "/user/feedback", r -> {
            String text = r.form("feedback") == null ? "" : r.form("feedback").trim();
            if (text.isEmpty()) throw new ApiError(400, 400, "Please write your message.");
            JSONObject user = r.user();
            JSONObject entry = new JSONObject().put("email", r.form("email") == null ? "" : r.form("email"))
                    .put("feedback", text).put("source", r.form("source") == null ? JSONObject.NULL : r.form("source"))
                    .put("user_id", user == null ? JSONObject.NULL : user.get("id")).put("created_at", Store.now());
            r.store.feedback.add(entry);
            return new JSONObject().put("id", r.store.feedback.size());
        });
    }
}
