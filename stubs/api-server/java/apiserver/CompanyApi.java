// Routes of the local API stand-in for companies and their reviews: a company's page, create, edit, pictures, paying a business plan, and reviews with replies.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class CompanyApi {

    /** Keys of a company that its owner sets when creating or editing it. */
    private static final String[] EDITABLE = {"name", "description", "address", "email", "website", "instagram", "facebook", "youtube",
            "is_autoup", "autoup_time", "welcome_message", "extra_settings"};

    /** Ad counters of a company's page: type ranges as the app's list categories, then services and "buy" ads. */
    private static final String[] COUNTERS = {"ad_count", "commercial_ad_count", "spec_ad_count", "moto_ad_count", "part_ad_count", "service_ad_count", "buy_ad_count"};

    private CompanyApi() {}

    static void register(ApiServer s) {
        s.on("GET", "/dealer/{id}", r -> page(r, find(r.store, "id", r.var("id"))));
        s.on("GET", "/dealer/slug/{slug}", r -> page(r, find(r.store, "slug", r.var("slug"))));
        // A tap on a phone, link or address of the company.
        s.on("POST", "/dealer/{id}/contact", r -> {
            JSONObject dealer = visible(r, find(r.store, "id", r.var("id")));
            dealer.put("contact_counter", dealer.optInt("contact_counter") + 1);
            return new JSONObject().put("id", dealer.getInt("id")).put("contact_counter", dealer.getInt("contact_counter"));
        });
        // A new company starts inactive (status 0, no plan) until its plan is paid.
        s.on("POST", "/dealer", r -> {
            JSONObject user = r.requireUser();
            if (user.has("dealer")) throw new ApiError(400, 400, "You already have a company.");
            JSONObject body = r.json();
            int id = 10;
            for (JSONObject u : r.store.users) if (u.has("dealer")) id = Math.max(id, u.getJSONObject("dealer").getInt("id"));
            JSONObject dealer = new JSONObject().put("id", id + 1).put("type", 2).put("status", 0).put("plan_id", JSONObject.NULL)
                    .put("product_id", 0).put("plan", JSONObject.NULL).put("plan_end", JSONObject.NULL).put("rating", JSONObject.NULL)
                    .put("review_count", 0).put("created_at", Store.now());
            edit(user, dealer, body);
            if (!dealer.has("phones")) throw new ApiError(400, 400, "Choose at least one phone number.");
            String slug = dealer.getString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            dealer.put("slug", slug.isEmpty() || find(r.store, "slug", slug) != null ? slug + "-" + dealer.getInt("id") : slug);
            user.put("dealer", dealer);
            return new JSONObject().put("dealer_id", dealer.getInt("id")).put("slug", dealer.getString("slug"));
        });
        s.on("PATCH", "/dealer", r -> {
            JSONObject body = r.json();
            JSONObject dealer = own(r, body.optInt("id"));
            edit(r.requireUser(), dealer, body);
            return new JSONObject().put("dealer_id", dealer.getInt("id")).put("slug", dealer.getString("slug"));
        });
        // A picture upload (multipart, part "file"): the company gets a new picture name, served under /static.
        s.on("POST", "/dealer/{id}/image/{kind}", r -> {
            String kind = r.var("kind");
            if (!kind.equals("logo") && !kind.equals("banner")) throw new ApiError(404, 404, "Not found");
            JSONObject dealer = own(r, Integer.parseInt(r.var("id")));
            if (!new String(r.raw(), StandardCharsets.ISO_8859_1).contains("name=\"file\"")) throw new ApiError(400, 400, "Choose a picture.");
            int n = dealer.optInt("pictures") + 1;
            dealer.put("pictures", n).put(kind, "dealer_" + dealer.getInt("id") + "_" + kind + "_" + n + ".png");
            return new JSONObject().put(kind + "_path", r.store.image(dealer.getString(kind)).get("medium"));
        });
        // A business plan from the balance: the plan of the product whose price is the amount sent. The company becomes
        // active; the same plan is prolonged from its end, another one starts today.
        s.on("POST", "/dealer/{id}/pay", r -> {
            JSONObject dealer = own(r, Integer.parseInt(r.var("id")));
            int userId = r.requireUser().getInt("id");
            JSONObject body = r.json();
            int productId = body.optInt("product_id");
            JSONObject product = r.store.product(productId);
            JSONObject plan = null;
            JSONArray plans = product == null ? new JSONArray() : product.getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).optLong("price", -1) == body.optLong("amount")) plan = plans.getJSONObject(i);
            if (plan == null) throw new ApiError(400, 400, "There is no such business plan.");
            long price = plan.getLong("price");
            if (r.store.balance(userId) < price) throw new ApiError(400, 150004, "There is not enough money on your balance.");
            r.store.creditBalance(userId, -price);
            LocalDate from = LocalDate.now();
            if (dealer.optInt("plan_id") == productId && !dealer.isNull("plan_end") && LocalDate.parse(dealer.getString("plan_end")).isAfter(from)) {
                from = LocalDate.parse(dealer.getString("plan_end"));
            }
            dealer.put("plan_id", productId).put("product_id", productId).put("plan", product.getString("name")).put("status", 1)
                    .put("plan_end", from.plusDays(plan.getInt("duration")).toString());
            return new JSONObject().put("dealer_id", dealer.getInt("id")).put("plan_id", productId).put("plan_end", dealer.getString("plan_end"))
                    .put("balance", String.valueOf(r.store.balance(userId)));
        });

        // Entity 1 is a company. The checked reviews, newest first (the caller's own one answered apart, as my_review),
        // the company's rating and whether the caller owns it.
        s.on("GET", "/reviews/1/{dealer_id}", r -> {
            JSONObject dealer = visible(r, find(r.store, "id", r.var("dealer_id")));
            JSONObject viewer = r.user();
            int viewerId = viewer == null ? 0 : viewer.getInt("id");
            List<JSONObject> hits = new ArrayList<>();
            JSONObject mine = null;
            for (JSONObject review : r.store.reviews) {
                if (review.getInt("entity_id") != dealer.getInt("id")) continue;
                if (review.getInt("user_id") == viewerId) mine = review;
                else if (review.getInt("moderated") == 1) hits.add(0, review);
            }
            int offset = r.qInt("offset", 0);
            int limit = r.qInt("limit", 20);
            JSONArray list = new JSONArray();
            for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) list.put(render(r.store, hits.get(i)));
            r.top.put("my_review", mine == null ? JSONObject.NULL : render(r.store, mine));
            JSONObject counts = new JSONObject();
            for (int i = 1; i <= 5; i++) counts.put(String.valueOf(i), 0);
            for (JSONObject review : r.store.reviews) {
                if (review.getInt("entity_id") == dealer.getInt("id") && review.getInt("moderated") == 1) {
                    String key = String.valueOf(review.getInt("rating"));
                    counts.put(key, counts.getInt(key) + 1);
                }
            }
            return new JSONObject().put("list", list).put("count", hits.size()).put("is_owner", owner(r.store, dealer) == viewer && viewer != null)
                    .put("dealer", new JSONObject().put("id", dealer.getInt("id")).put("rating", dealer.opt("rating")).put("review_count", dealer.optInt("review_count"))
                            .put("review_rating", counts));
        });
        // A new or changed review waits for a moderator (moderated 0) and counts in the rating only once checked.
        s.on("POST", "/review", r -> {
            JSONObject user = r.requireUser();
            JSONObject body = r.json();
            JSONObject dealer = visible(r, find(r.store, "id", String.valueOf(body.optInt("entity_id"))));
            if (owner(r.store, dealer) == user) throw new ApiError(400, 400, "You cannot review your own company.");
            for (JSONObject review : r.store.reviews) {
                if (review.getInt("entity_id") == dealer.getInt("id") && review.getInt("user_id") == user.getInt("id")) {
                    throw new ApiError(400, 400, "You have already reviewed this company. You can edit your review.");
                }
            }
            int id = 0;
            for (JSONObject review : r.store.reviews) id = Math.max(id, review.getInt("id"));
            JSONObject review = new JSONObject().put("id", id + 1).put("entity_id", dealer.getInt("id")).put("user_id", user.getInt("id"))
                    .put("created_at", Store.now()).put("reply", "").put("reply_created_at", JSONObject.NULL);
            write(review, body);
            r.store.reviews.add(review);
            return new JSONObject().put("id", review.getInt("id")).put("moderated", 0);
        });
        s.on("PATCH", "/review", r -> {
            JSONObject body = r.json();
            JSONObject review = review(r.store, body.optInt("id"));
            if (review.getInt("user_id") != r.requireUser().getInt("id")) throw new ApiError(403, 403, "This is not your review.");
            write(review, body);
            rate(r.store, review.getInt("entity_id"));
            return new JSONObject().put("id", review.getInt("id")).put("moderated", 0);
        });
        // The company's owner answers a review once.
        s.on("POST", "/review/{id}/reply", r -> {
            JSONObject review = review(r.store, Integer.parseInt(r.var("id")));
            JSONObject dealer = find(r.store, "id", String.valueOf(review.getInt("entity_id")));
            if (owner(r.store, dealer) != r.requireUser()) throw new ApiError(403, 403, "Only the company can answer its reviews.");
            String reply = r.json().optString("reply").trim();
            if (reply.isEmpty()) throw new ApiError(400, 400, "The reply is empty.");
            if (!review.getString("reply").isEmpty()) throw new ApiError(400, 400, "This review has already been answered.");
            review.put("reply", reply).put("reply_created_at", Store.now());
            return new JSONObject().put("id", review.getInt("id"));
        });
        s.on("DELETE", "/review/{id}", r -> {
            JSONObject review = review(r.store, Integer.parseInt(r.var("id")));
            if (review.getInt("user_id") != r.requireUser().getInt("id")) throw new ApiError(403, 403, "This is not your review.");
            r.store.reviews.remove(review);
            rate(r.store, review.getInt("entity_id"));
            return new JSONObject().put("id", review.getInt("id"));
        });
    }

    /** The company's page; log_view=1 counts a view. Ad counters are of the owner's active ads. */
    private static JSONObject page(Req r, JSONObject dealer) throws JSONException {
        visible(r, dealer);
        if ("1".equals(r.q("log_view"))) dealer.put("view_counter", dealer.optInt("view_counter") + 1);
        JSONObject owner = owner(r.store, dealer);
        JSONObject o = new JSONObject(dealer.toString());
        o.remove("logo");
        o.remove("banner");
        o.put("logo_path", r.store.image(Store.str(dealer, "logo")).get("medium"));
        o.put("banner_path", r.store.image(Store.str(dealer, "banner")).get("big"));
        if (!o.has("phones")) o.put("phones", owner.getJSONArray("phones"));
        int[] counts = new int[COUNTERS.length];
        for (JSONObject ad : r.store.ads) {
            if (ad.getInt("user_id") != owner.getInt("id") || ad.getInt("status") != 1) continue;
            int t = ad.optInt("type_id");
            int i = !ad.isNull("service_category_id") ? (ad.getInt("service_category_id") == 34 ? 6 : 5)
                    : t == 1 ? 0 : t >= 2 && t <= 6 ? 1 : t >= 8 && t <= 15 ? 2 : t >= 20 && t <= 26 ? 3 : t >= 30 && t <= 37 ? 4 : -1;
            if (i >= 0) counts[i]++;
        }
        int total = 0;
        for (int i = 0; i < COUNTERS.length; i++) {
            o.put(COUNTERS[i], counts[i]);
            total += counts[i];
        }
        return o.put("total_ad_count", total);
    }

    /** Sets the editable keys sent; a name and a description may not be blank, phones must be the owner's own. */
    private static void edit(JSONObject user, JSONObject dealer, JSONObject body) throws JSONException {
        for (String key : EDITABLE) {
            if (!body.has(key)) continue;
            if ((key.equals("name") || key.equals("description")) && body.optString(key).trim().isEmpty()) {
                throw new ApiError(400, 400, "Fill in the company's name and description.");
            }
            dealer.put(key, body.get(key));
        }
        if (!dealer.has("name") || !dealer.has("description")) throw new ApiError(400, 400, "Fill in the company's name and description.");
        if (!body.has("phones")) return;
        JSONArray sent = body.getJSONArray("phones");
        JSONArray phones = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            String number = sent.optJSONObject(i) != null ? sent.getJSONObject(i).getString("number") : sent.getString(i);
            boolean own = false;
            JSONArray mine = user.getJSONArray("phones");
            for (int j = 0; j < mine.length(); j++) own |= Store.loginKey(mine.getString(j)).equals(Store.loginKey(number));
            if (!own) throw new ApiError(400, 400, "The phone " + number + " is not one of your numbers.");
            phones.put(Store.loginKey(number));
        }
        if (phones.length() == 0) throw new ApiError(400, 400, "Choose at least one phone number.");
        dealer.put("phones", phones);
    }

    /** A rating of 1 to 5 and a text of at least 20 characters; the review goes back to the moderator. */
    private static void write(JSONObject review, JSONObject body) throws JSONException {
        int rating = body.optInt("rating");
        String text = body.optString("body").trim();
        if (rating < 1 || rating > 5) throw new ApiError(400, 400, "Choose a rating from 1 to 5.");
        if (text.length() < 20) throw new ApiError(400, 400, "A review must be at least 20 characters long.");
        review.put("rating", rating).put("body", text).put("moderated", 0).put("reject_reason", JSONObject.NULL);
    }

    /** The company's rating and review count from its checked reviews (no rating without any). */
    static void rate(Store store, int dealerId) throws JSONException {
        JSONObject dealer = find(store, "id", String.valueOf(dealerId));
        int n = 0;
        int sum = 0;
        for (JSONObject review : store.reviews) {
            if (review.getInt("entity_id") == dealerId && review.getInt("moderated") == 1) {
                n++;
                sum += review.getInt("rating");
            }
        }
        dealer.put("rating", n == 0 ? JSONObject.NULL : Math.round(sum * 10.0 / n) / 10.0).put("review_count", n);
    }

    /** A review as the list reads it, with its author (a company when the author has an active one) and the company's reply. */
    private static JSONObject render(Store store, JSONObject review) throws JSONException {
        JSONObject o = new JSONObject(review.toString()).put("entity", 1);
        JSONObject author = store.userById(review.getInt("user_id"));
        o.put("user_name", author.get("name")).put("user_image", store.image(Store.str(author, "image")).get("medium")).put("user_hash", author.getString("hash"));
        JSONObject own = author.optJSONObject("dealer");
        boolean company = own != null && own.optInt("status") == 1;
        o.put("dealer_id", company ? own.get("id") : JSONObject.NULL).put("dealer_name", company ? own.get("name") : JSONObject.NULL)
                .put("dealer_image", company ? store.image(Store.str(own, "logo")).get("medium") : JSONObject.NULL);
        JSONObject dealer = find(store, "id", String.valueOf(review.getInt("entity_id")));
        JSONObject owner = owner(store, dealer);
        o.put("reply_user_name", owner.get("name")).put("reply_user_image", store.image(Store.str(owner, "image")).get("medium"))
                .put("reply_dealer_name", dealer.get("name")).put("reply_dealer_image", store.image(Store.str(dealer, "logo")).get("medium"));
        return o;
    }

    /** The company whose key (id or slug) equals value, or null. */
    static JSONObject find(Store store, String key, String value) throws JSONException {
        for (JSONObject u : store.users) {
            JSONObject dealer = u.optJSONObject("dealer");
            if (dealer != null && dealer.get(key).toString().equals(value)) return dealer;
        }
        return null;
    }

    /** The company when active, or when the caller owns it; 404 otherwise. */
    private static JSONObject visible(Req r, JSONObject dealer) throws JSONException {
        if (dealer == null || dealer.optInt("status") != 1 && owner(r.store, dealer) != r.user()) throw new ApiError(404, 404, "Company not found");
        return dealer;
    }

    /** The caller's company with this id; 401 without a token, 403 for another one's. */
    private static JSONObject own(Req r, int id) throws JSONException {
        JSONObject dealer = r.requireUser().optJSONObject("dealer");
        if (dealer == null || dealer.getInt("id") != id) throw new ApiError(403, 403, "This is not your company.");
        return dealer;
    }

    private static JSONObject owner(Store store, JSONObject dealer) {
        for (JSONObject u : store.users) if (u.optJSONObject("dealer") == dealer) return u;
        return null;
    }

    private static JSONObject review(Store store, int id) throws JSONException {
        for (JSONObject review : store.reviews) if (review.getInt("id") == id) return review;
        throw new ApiError(404, 404, "Review not found");
    }
}
