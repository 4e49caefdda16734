// Routes of the local API stand-in for an ad's comments, kept in the ad record's "comments" array (replies in each comment's "children").
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommentsApi {

    private CommentsApi() {}

    static void register(ApiServer s) {
        for (String ep : new String[]{"ads", "services"}) {
            boolean services = ep.equals("services");
            s.on("GET", "/" + ep + "/{id}/comments", r -> {
                JSONArray comments = comments(DetailApi.byId(r, services));
                JSONArray list = new JSONArray();
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject c = render(r.store, comments.getJSONObject(i));
                    JSONArray children = new JSONArray();
                    JSONArray stored = comments.getJSONObject(i).optJSONArray("children");
                    for (int j = 0; stored != null && j < stored.length(); j++) children.put(render(r.store, stored.getJSONObject(j)));
                    list.put(c.put("children", children));
                }
                return new JSONObject().put("list", list);
            });
            // parent_id 0 writes a comment; another id answers that comment (replies stay one level deep).
            s.on("POST", "/" + ep + "/{id}/comments", r -> {
                JSONObject user = r.requireUser();
                JSONObject ad = DetailApi.byId(r, services);
                if (ad.optInt("comment_allowed", 1) == 2) throw new ApiError(403, 403, "The author has turned comments off.");
                JSONObject body = r.json();
                String text = body.optString("body").trim();
                if (text.isEmpty()) throw new ApiError(400, 400, "The comment is empty.");
                JSONArray into = comments(ad);
                int parentId = body.optInt("parent_id");
                if (parentId != 0) {
                    JSONObject parent = null;
                    for (int i = 0; i < into.length(); i++) if (into.getJSONObject(i).getInt("id") == parentId) parent = into.getJSONObject(i);
                    if (parent == null) throw new ApiError(404, 404, "Comment not found");
                    if (!parent.has("children")) parent.put("children", new JSONArray());
                    into = parent.getJSONArray("children");
                }
                int id = 0;
                for (JSONObject other : r.store.ads) {
                    JSONArray list = comments(other);
                    for (int i = 0; i < list.length(); i++) {
                        id = Math.max(id, list.getJSONObject(i).getInt("id"));
                        JSONArray children = list.getJSONObject(i).optJSONArray("children");
                        for (int j = 0; children != null && j < children.length(); j++) id = Math.max(id, children.getJSONObject(j).getInt("id"));
                    }
                }
                JSONObject comment = new JSONObject().put("id", id + 1).put("user_id", user.getInt("id")).put("body", text).put("created_at", Store.now());
                into.put(parentId == 0 ? comment.put("children", new JSONArray()) : comment);
                return new JSONObject().put("id", id + 1);
            });
        }
        // The author deletes a comment (a comment's replies go with it).
        s.on("DELETE", "/comment/{id}", r -> {
            JSONObject user = r.requireUser();
            int id = Integer.parseInt(r.var("id"));
            for (JSONObject ad : r.store.ads) {
                JSONArray list = comments(ad);
                for (int i = 0; i < list.length(); i++) {
                    if (remove(list, i, id, user)) return new JSONObject().put("id", id);
                    JSONArray children = list.getJSONObject(i).optJSONArray("children");
                    for (int j = 0; children != null && j < children.length(); j++) if (remove(children, j, id, user)) return new JSONObject().put("id", id);
                }
            }
            throw new ApiError(404, 404, "Comment not found");
        });
        s.on("POST", "/comment/{id}/complain", r -> {
            JSONObject user = r.requireUser();
            int id = Integer.parseInt(r.var("id"));
            JSONObject comment = null;
            for (JSONObject ad : r.store.ads) {
                JSONArray list = comments(ad);
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getInt("id") == id) comment = list.getJSONObject(i);
                    JSONArray children = list.getJSONObject(i).optJSONArray("children");
                    for (int j = 0; children != null && j < children.length(); j++) if (children.getJSONObject(j).getInt("id") == id) comment = children.getJSONObject(j);
                }
            }
            if (comment == null) throw new ApiError(404, 404, "Comment not found");
            if (comment.getInt("user_id") == user.getInt("id")) throw new ApiError(400, 400, "You cannot complain about your own comment.");
            r.store.complaints.add(new JSONObject().put("comment_id", id).put("user_id", user.getInt("id")).put("source", r.form("source")).put("created_at", Store.now()));
            return new JSONObject().put("id", r.store.complaints.size());
        });
    }

    private static boolean remove(JSONArray list, int i, int id, JSONObject user) throws JSONException {
        if (list.getJSONObject(i).getInt("id") != id) return false;
        if (list.getJSONObject(i).getInt("user_id") != user.getInt("id")) throw new ApiError(403, 403, "This is not your comment.");
        list.remove(i);
        return true;
    }

    /** The ad's comments array, created empty when the ad has none yet. */
    private static JSONArray comments(JSONObject ad) throws JSONException {
        if (ad.optJSONArray("comments") == null) ad.put("comments", new JSONArray());
        return ad.getJSONArray("comments");
    }

    /** A comment with its author: the company's name and logo when the author has an active company. */
    private static JSONObject render(Store store, JSONObject comment) throws JSONException {
        JSONObject o = new JSONObject(comment.toString());
        o.remove("children");
        JSONObject author = store.userById(comment.getInt("user_id"));
        JSONObject dealer = author.optJSONObject("dealer");
        boolean company = dealer != null && dealer.optInt("status") == 1;
        return o.put("user_name", author.get("name")).put("user_image", store.image(Store.str(author, "image")).get("medium"))
                .put("user_hash", author.getString("hash"))
                .put("dealer_name", company ? dealer.get("name") : JSONObject.NULL)
                .put("dealer_image", company ? store.image(Store.str(dealer, "logo")).get("medium") : JSONObject.NULL);
    }
}
