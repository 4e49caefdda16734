// Routes of the local API stand-in for the ad page: one ad with the seller's data, owner actions, favourites, counters, complaints, analytics and the side blocks.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class DetailApi {

    private DetailApi() {}

    static void register(ApiServer s) {
        for (String ep : new String[]{"ads", "services"}) {
            boolean services = ep.equals("services");
            s.on("GET", "/" + ep + "/{id}", r -> detail(r, byId(r, services), services));
            s.on("GET", "/" + ep + "/slug/{slug}", r -> detail(r, bySlug(r, services), services));
            // The description in another language: the original one, or a stored translation.
            s.on("GET", "/" + ep + "/slug/{slug}/description", r -> {
                JSONObject ad = bySlug(r, services);
                String lang = r.q("language") == null ? "" : r.q("language");
                JSONObject translations = ad.optJSONObject("translations");
                if (lang.equals(ad.optString("original_language", "ru"))) return new JSONObject().put("description", ad.optString("description"));
                if (translations == null || !translations.has(lang)) throw new ApiError(404, 404, "There is no translation into this language.");
                return new JSONObject().put("description", translations.getString(lang));
            });
            s.on("GET", "/" + ep + "/{slug}/print", r -> {
                JSONObject ad = bySlug(r, services);
                if (ad.getInt("status") != 1) throw new ApiError(404, 404, "Ad not found");
                return new JSONObject().put("print_url", r.store.root + "/print/" + ep + "/" + ad.getString("slug") + ".pdf");
            });
            // A free raise to the top of the list: the owner's active ad, once a day.
            s.on("POST", "/" + ep + "/{slug}/up", r -> {
                JSONObject ad = own(r, bySlug(r, services));
                if (ad.getInt("status") != 1) throw new ApiError(400, 400, "Only an active ad can be raised.");
                if (LocalDateTime.parse(ad.getString("upped_at"), Store.DATE).isAfter(LocalDateTime.now().minusDays(1))) {
                    throw new ApiError(400, 400, "The ad can be raised for free once a day.");
                }
                ad.put("upped_at", Store.now());
                return new JSONObject().put("id", ad.getInt("id")).put("upped_at", ad.getString("upped_at"));
            });
            // reason: 1 sold here, 2 sold elsewhere, 3 withdrawn; the ad becomes inactive (status 5).
            s.on("PATCH", "/" + ep + "/{slug}/deactivate", r -> {
                JSONObject ad = own(r, bySlug(r, services));
                String reason = r.form("reason");
                if (reason == null || !reason.matches("[123]")) throw new ApiError(400, 400, "Choose why the ad is deactivated.");
                if (ad.getInt("status") != 1) throw new ApiError(400, 400, "Only an active ad can be deactivated.");
                ad.put("status", 5).put("deactivate_reason", Integer.parseInt(reason));
                return new JSONObject().put("id", ad.getInt("id")).put("status", 5);
            });
            // A deleted ad keeps its record with status 0, so its page says it was deleted.
            s.on("DELETE", "/" + ep + "/{slug}", r -> {
                JSONObject ad = own(r, bySlug(r, services));
                ad.put("status", 0).put("deleted_at", Store.now());
                return new JSONObject().put("id", ad.getInt("id")).put("status", 0);
            });
            s.on("POST", "/" + ep + "/{id}/favourite", r -> {
                int userId = r.requireUser().getInt("id");
                int id = byId(r, services).getInt("id");
                r.store.favourites.add(userId + ":" + id);
                return new JSONObject().put("id", id).put("is_favourite", 1);
            });
            s.on("DELETE", "/" + ep + "/{id}/favourite", r -> {
                int userId = r.requireUser().getInt("id");
                int id = byId(r, services).getInt("id");
                r.store.favourites.remove(userId + ":" + id);
                return new JSONObject().put("id", id).put("is_favourite", 0);
            });
            s.on("POST", "/" + ep + "/{id}/message", r -> count(byId(r, services), "message_counter"));
        }
        // Calls are counted under /ads for every kind of ad.
        s.on("POST", "/ads/{id}/call", r -> {
            JSONObject ad = find(r.store, "id", r.var("id"), false);
            return count(ad != null ? ad : byId(r, true), "call_counter");
        });
        // Car ads like the given one for a private seller's page: same type, other owners, nearest price first.
        s.on("GET", "/ads/recommendations", r -> {
            JSONObject id = new JSONObject(r.q("filter")).getJSONObject("id");
            JSONObject base = find(r.store, "id", id.get("value"), false);
            if (base == null) throw new ApiError(404, 404, "Ad not found");
            double price = price(r.store, base);
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject ad : r.store.ads) {
                if (ad.getInt("status") == 1 && ad.isNull("service_category_id") && ad.optInt("type_id") == base.optInt("type_id")
                        && ad.getInt("user_id") != base.getInt("user_id")) hits.add(ad);
            }
            hits.sort((a, b) -> Double.compare(Math.abs(price(r.store, a) - price), Math.abs(price(r.store, b) - price)));
            return page(r, hits).put("timestamp", System.currentTimeMillis() / 1000);
        });
        // Average price of the active ads the filter matches, in the default currency (null when none match), and its rate to USD.
        s.on("GET", "/public/analytics", r -> {
            JSONObject filter = new JSONObject(r.q("filter"));
            double sum = 0;
            int count = 0;
            for (JSONObject ad : r.store.ads) {
                if (ad.getInt("status") != 1 || !ad.isNull("service_category_id") || !AdsApi.matches(r.store, ad, filter)) continue;
                sum += price(r.store, ad);
                count++;
            }
            String chart = r.store.root + "/static/medium/analytics_" + Integer.toHexString(filter.toString().hashCode());
            JSONObject data = new JSONObject().put("count", String.valueOf(count)).put("rate", String.valueOf(rate(r.store)))
                    .put("average_price", count == 0 ? JSONObject.NULL : String.valueOf(Math.round(sum / count)));
            for (String key : new String[]{"market", "chart", "count_chart"}) {
                data.put(key, chart + "_" + key + ".png").put(key + "_dark", chart + "_" + key + "_dark.png");
            }
            return data;
        });
        // The community cars of this make and model (matched by their "make model" name).
        s.on("GET", "/public/community/widget", r -> {
            JSONObject filter = new JSONObject(r.q("filter"));
            String name = makeModel(r.store, filter.getJSONObject("make").get("value"), filter.getJSONObject("model").get("value"));
            JSONArray cars = new JSONArray();
            for (JSONObject car : r.store.communityCars) {
                if (car.optString("name").equalsIgnoreCase(name)) cars.put(renderCar(r.store, car));
            }
            return new JSONObject().put("cars", cars);
        });
        // A seller's page: the user and his active ads that match the filter, paged.
        s.on("GET", "/user/{hash}/info", r -> {
            JSONObject user = userByHash(r);
            JSONObject filter = r.q("filter") == null ? new JSONObject() : new JSONObject(r.q("filter"));
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject ad : r.store.ads) {
                if (ad.getInt("user_id") == user.getInt("id") && ad.getInt("status") == 1 && AdsApi.matches(r.store, ad, filter)) hits.add(ad);
            }
            hits.sort((a, b) -> b.optString("upped_at").compareTo(a.optString("upped_at")));
            JSONObject dealer = user.optJSONObject("dealer");
            return new JSONObject().put("id", user.getInt("id")).put("name", user.get("name")).put("hash", user.getString("hash"))
                    .put("image", r.store.image(Store.str(user, "image")).get("medium")).put("created_at", user.getString("created_at"))
                    .put("dealer_id", dealer == null ? JSONObject.NULL : dealer.get("id")).put("ads", page(r, hits));
        });
        s.on("POST", "/ads/complain/{id}", r -> {
            JSONObject ad = byId(r, false);
            String text = r.form("complaint") == null ? "" : r.form("complaint").trim();
            if (text.isEmpty()) throw new ApiError(400, 400, "The complaint is empty.");
            JSONObject user = r.user();
            r.store.complaints.add(new JSONObject().put("ad_id", ad.getInt("id")).put("complaint", text)
                    .put("user_id", user == null ? JSONObject.NULL : user.get("id")).put("source", r.form("source")).put("created_at", Store.now()));
            return new JSONObject().put("id", r.store.complaints.size());
        });
        s.on("POST", "/user/{hash}/complain", r -> {
            JSONObject target = userByHash(r);
            String text = r.form("complaint") == null ? "" : r.form("complaint").trim();
            if (text.isEmpty()) throw new ApiError(400, 400, "The complaint is empty.");
            JSONObject user = r.user();
            r.store.complaints.add(new JSONObject().put("user_hash", target.getString("hash")).put("complaint", text)
                    .put("user_id", user == null ? JSONObject.NULL : user.get("id")).put("source", r.form("source")).put("created_at", Store.now()));
            return new JSONObject().put("id", r.store.complaints.size());
        });
        // The owner asks for credit sales: the VIN or plate sent is stored; a VIN or plate and a photo make the ad eligible.
        s.on("POST", "/ads/{slug}/validate", r -> {
            JSONObject ad = own(r, bySlug(r, false));
            JSONObject body = r.json();
            for (String key : new String[]{"vincode", "license_plate"}) if (!body.optString(key).isEmpty()) ad.put(key, body.getString(key));
            boolean hasId = !ad.optString("vincode").isEmpty() && !ad.isNull("vincode") || !ad.optString("license_plate").isEmpty() && !ad.isNull("license_plate");
            boolean hasPhotos = ad.optJSONArray("images") != null && ad.getJSONArray("images").length() > 0;
            if (!hasId || !hasPhotos) throw new ApiError(400, 400, "The ad needs a VIN or a plate number and at least one photo.");
            ad.put("is_autocredit_eligible", 1);
            return new JSONObject().put("success", true).put("ad_id", ad.getInt("id")).put("is_autocredit_eligible", 1)
                    .put("validation_details", new JSONObject().put("vincode", ad.opt("vincode")).put("has_valid_photos", true).put("car_year", ad.opt("year")));
        });
    }

    /**
     * The ad as its page reads it: the list form plus the seller's data, characteristics, comments and, with
     * community_car_details=1, the owner's community car. The view counter grows unless no_counter=1.
     */
    private static JSONObject detail(Req r, JSONObject ad, boolean services) throws JSONException {
        Store store = r.store;
        if (!"1".equals(r.q("no_counter"))) ad.put("counter", ad.optInt("counter") + 1);
        JSONObject o = store.renderAd(ad, r.user());
        o.remove("translations");
        JSONObject owner = store.userById(ad.getInt("user_id"));
        int ownAds = 0;
        for (JSONObject other : store.ads) if (other.getInt("user_id") == owner.getInt("id") && other.getInt("status") == 1) ownAds++;
        o.put("user_ads_count", ownAds).put("user_created_at", owner.getString("created_at"));
        o.put("user_last_activity", owner.isNull("last_activity") ? JSONObject.NULL : Store.epochSeconds(owner.getString("last_activity")))
                .put("user_message_data", replies(store, owner.getInt("id")));
        JSONObject dealer = owner.optJSONObject("dealer");
        if (dealer != null) {
            o.put("dealer_image", store.image(Store.str(dealer, "logo")).get("medium"));
            o.put("dealer_address", dealer.isNull("address") ? JSONObject.NULL : dealer.get("address"));
            o.put("dealer_rating", dealer.isNull("rating") ? JSONObject.NULL : dealer.get("rating"));
            o.put("dealer_review_count", dealer.optInt("review_count"));
            if (dealer.has("forms")) o.put("forms", dealer.get("forms"));
        }
        if (!o.has("characteristics")) o.put("characteristics", new JSONArray());
        JSONArray comments = ad.optJSONArray("comments") == null ? new JSONArray() : ad.getJSONArray("comments");
        int total = comments.length();
        for (int i = 0; i < comments.length(); i++) total += comments.getJSONObject(i).optJSONArray("children") == null ? 0 : comments.getJSONObject(i).getJSONArray("children").length();
        o.put("comments", comments).put("comment_count", total);
        if (!services && "1".equals(r.q("community_car_details"))) {
            Object car = JSONObject.NULL;
            String name = makeModel(store, ad.opt("make"), ad.opt("model"));
            for (JSONObject c : store.communityCars) {
                if (c.getInt("user_id") == owner.getInt("id") && c.optString("name").equalsIgnoreCase(name)
                        && c.optString("generation").equals(ad.optString("generation"))) car = renderCar(store, c);
            }
            o.put("community_car", car);
        }
        return o;
    }

    /**
     * How the user answers the messages received: {reply_time: average minutes to the first answer to the sender,
     * reply_percentage: share of the messages answered}; null before any answer.
     */
    private static Object replies(Store store, int userId) throws JSONException {
        int received = 0, answered = 0;
        long minutes = 0;
        for (JSONObject m : store.messages) {
            if (m.getInt("to") != userId) continue;
            received++;
            long at = Store.epochSeconds(m.getString("created_at")), first = Long.MAX_VALUE;
            for (JSONObject reply : store.messages) {
                long t = Store.epochSeconds(reply.getString("created_at"));
                if (reply.getInt("from") == userId && reply.getInt("to") == m.getInt("from") && t > at) first = Math.min(first, t);
            }
            if (first == Long.MAX_VALUE) continue;
            answered++;
            minutes += (first - at) / 60;
        }
        return answered == 0 ? JSONObject.NULL : new JSONObject().put("reply_time", minutes / answered).put("reply_percentage", answered * 100 / received);
    }

    /** A community car as the ad page and the widget read it. */
    private static JSONObject renderCar(Store store, JSONObject car) throws JSONException {
        JSONObject owner = store.userById(car.getInt("user_id"));
        JSONObject image = store.image(car.optString("image", "community_car_" + car.getInt("id") + ".png"));
        return new JSONObject().put("id", car.getInt("id")).put("name", car.optString("name")).put("generation", car.optString("generation"))
                .put("description", car.optString("description")).put("thumbnail", image.get("medium")).put("media", new JSONArray().put(image))
                .put("created_at", car.optString("created_at", owner.getString("created_at")))
                .put("slug", car.optString("slug", "car-" + car.getInt("id"))).put("user_name", owner.get("name"));
    }

    private static JSONObject count(JSONObject ad, String key) throws JSONException {
        ad.put(key, ad.optInt(key) + 1);
        return new JSONObject().put("id", ad.getInt("id")).put(key, ad.getInt(key));
    }

    /** The stored ad (a service ad or not) of the path's {id}, or 404. */
    static JSONObject byId(Req r, boolean services) throws JSONException {
        JSONObject ad = r.var("id").matches("\\d+") ? find(r.store, "id", Integer.valueOf(r.var("id")), services) : null;
        if (ad == null) throw new ApiError(404, 404, "Ad not found");
        return ad;
    }

    /** The stored ad (a service ad or not) of the path's {slug}, or 404. */
    static JSONObject bySlug(Req r, boolean services) throws JSONException {
        JSONObject ad = find(r.store, "slug", r.var("slug"), services);
        if (ad == null) throw new ApiError(404, 404, "Ad not found");
        return ad;
    }

    /** The stored ad (a service ad or not, as the path says) whose key equals value. */
    private static JSONObject find(Store store, String key, Object value, boolean services) throws JSONException {
        for (JSONObject ad : store.ads) {
            if (services == !ad.isNull("service_category_id") && AdsApi.compare(ad.opt(key), value) == 0) return ad;
        }
        return null;
    }

    /** The ad when the caller owns it; 401 without a token, 403 for another user's ad. */
    static JSONObject own(Req r, JSONObject ad) throws JSONException {
        if (ad.getInt("user_id") != r.requireUser().getInt("id")) throw new ApiError(403, 403, "This is not your ad.");
        return ad;
    }

    private static JSONObject userByHash(Req r) throws JSONException {
        for (JSONObject u : r.store.users) if (u.getString("hash").equals(r.var("hash"))) return u;
        throw new ApiError(404, 404, "User not found");
    }

    private static JSONObject page(Req r, List<JSONObject> hits) throws JSONException {
        int offset = r.qInt("offset", 0);
        int limit = r.qInt("limit", 20);
        JSONArray list = new JSONArray();
        JSONObject viewer = r.user();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) list.put(r.store.renderAd(hits.get(i), viewer));
        return new JSONObject().put("count", hits.size()).put("list", list);
    }

    /** The price in the default currency, 0 without one. */
    private static double price(Store store, JSONObject ad) {
        try {
            Double p = store.price(ad, null);
            return p == null ? 0 : p;
        } catch (JSONException e) {
            return 0;
        }
    }

    /** Default currency per USD, the average over the ads priced in both. */
    static double rate(Store store) throws JSONException {
        String usdId = null;
        JSONArray currencies = store.dictionary.getJSONArray("currency");
        for (int i = 0; i < currencies.length(); i++) if (currencies.getJSONObject(i).getString("name").equals("USD")) usdId = currencies.getJSONObject(i).getString("id");
        double sum = 0;
        int n = 0;
        for (JSONObject ad : store.ads) {
            Double local = store.price(ad, null), usd = usdId == null ? null : store.price(ad, usdId);
            if (local != null && usd != null && usd > 0) {
                sum += local / usd;
                n++;
            }
        }
        return n == 0 ? 1 : Math.round(sum / n * 100) / 100.0;
    }

    /** "Make Model" of the dictionary, or "" when unknown. */
    private static String makeModel(Store store, Object makeId, Object modelId) throws JSONException {
        JSONObject make = store.makes.get(String.valueOf(makeId));
        if (make == null) return "";
        JSONArray models = make.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (AdsApi.compare(models.getJSONObject(i).get("id"), modelId) == 0) return make.getString("name") + " " + models.getJSONObject(i).getString("name");
        }
        return "";
    }
}
