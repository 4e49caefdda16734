// Routes of the local API stand-in for the user's own ads and their paid services: products bought from the balance, restoring an archived ad, promo codes, own VIN reports, own offers and the ads matching one.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

final class MyAdsApi {

    private MyAdsApi() {}

    static void register(ApiServer s) {
        for (String ep : new String[]{"ads", "services"}) {
            boolean services = ep.equals("services");
            // A product for one's own ad: the price of the chosen plan (or amount x period) leaves the balance, else 150004.
            s.on("POST", "/" + ep + "/{slug}/pay", r -> {
                JSONObject user = r.requireUser();
                JSONObject ad = own(r, user, services);
                JSONObject body = r.json();
                JSONObject product = ServicesApi.product(r.store, body.optInt("product_id"));
                int units = body.optInt(product.getString("period"), 1);
                if (units < 1) throw new ApiError(400, 400, "Choose for how long.");
                charge(r.store, user, ad, product, price(r.store, user, ad, product, units));
                activate(ad, product.getInt("id"), product.getString("period"), units, body);
                return new JSONObject().put("product_id", product.getInt("id"));
            });
            // Product 23: an archived ad (status 5) is published again for the plan's price.
            s.on("POST", "/" + ep + "/{slug}/restore", r -> {
                JSONObject user = r.requireUser();
                JSONObject ad = own(r, user, services);
                if (ad.getInt("status") != 5) throw new ApiError(400, 400, "Only an archived ad can be restored.");
                JSONObject product = ServicesApi.product(r.store, 23);
                charge(r.store, user, ad, product, price(r.store, user, ad, product, 1));
                ad.put("status", 1).put("upped_at", Store.now());
                return new JSONObject().put("id", ad.getInt("id")).put("status", 1);
            });
        }
        // A promo code from data/promocodes.json adds its amount to the balance, once for each user, until it expires.
        s.on("POST", "/promo/redeem", r -> {
            JSONObject user = r.requireUser();
            String code = r.json().optString("code").trim().toUpperCase(Locale.ROOT);
            JSONObject promo = null;
            JSONArray codes = r.store.promoCodes();
            for (int i = 0; i < codes.length(); i++) if (codes.getJSONObject(i).getString("code").equals(code)) promo = codes.getJSONObject(i);
            if (promo == null) throw new ApiError(404, 404, "There is no such promo code.");
            if (LocalDate.parse(promo.getString("expires")).isBefore(LocalDate.now())) throw new ApiError(400, 400, "This promo code has expired.");
            int id = user.getInt("id");
            if (!r.store.redeemed.add(id + ":" + code)) throw new ApiError(400, 400, "You have already used this promo code.");
            r.store.creditBalance(id, promo.getLong("amount"));
            r.store.addTransaction(id, promo.getLong("amount"), "Promo code " + code, null, null);
            return new JSONObject().put("userBalance", r.store.balance(id));
        });
        // The VIN and plate reports the user bought, newest first: {count, list[{type, vincode, plate, url, updated_at}]}.
        s.on("GET", "/report/vincode", r -> {
            int id = r.requireUser().getInt("id");
            int offset = r.qInt("offset", 0), limit = r.qInt("limit", 20), count = 0;
            JSONArray list = new JSONArray();
            for (int i = r.store.orders.size() - 1; i >= 0; i--) {
                JSONObject o = r.store.orders.get(i);
                if (!o.getString("kind").equals("report") || o.getInt("user_id") != id) continue;
                if (count >= offset && list.length() < limit) list.put(report(o));
                count++;
            }
            return new JSONObject().put("count", count).put("list", list);
        });
        // The user's offers (POST /offer/pay), each with the number of active ads matching it.
        s.on("GET", "/self/offers", r -> {
            int id = r.requireUser().getInt("id");
            int offset = r.qInt("offset", 0), limit = r.qInt("limit", 20), count = 0;
            JSONArray list = new JSONArray();
            for (JSONObject o : r.store.orders) {
                if (!o.getString("kind").equals("offer") || o.getInt("user_id") != id) continue;
                if (count >= offset && list.length() < limit) list.put(new JSONObject(o.toString()).put("notifications", matching(r.store, o).length()));
                count++;
            }
            return new JSONObject().put("offers", list).put("count", count);
        });
        // Another period of the offer at product 20's price a day; it runs on from its end, or from today when it has ended.
        s.on("POST", "/offer/{id}/renew", r -> {
            JSONObject user = r.requireUser();
            JSONObject offer = ServicesApi.own(r, ServicesApi.order(r.store, "offer", r.var("id")));
            int days = Math.max(1, offer.optInt("duration", 1));
            JSONObject product = ServicesApi.product(r.store, 20);
            long price = product.getLong("amount") * days;
            ServicesApi.pay(r.store, user, price);
            LocalDate end = LocalDate.parse(offer.getString("offer_end"));
            offer.put("offer_end", (end.isBefore(LocalDate.now()) ? LocalDate.now() : end).plusDays(days).toString()).put("status", 1);
            r.store.addTransaction(user.getInt("id"), -price, product.getString("name"), null, null);
            return new JSONObject(offer.toString());
        });
        s.on("DELETE", "/offer/{id}", r -> {
            r.requireUser();
            JSONObject offer = ServicesApi.own(r, ServicesApi.order(r.store, "offer", r.var("id")));
            r.store.orders.remove(offer);
            return new JSONObject().put("id", offer.getInt("id"));
        });
        // The active ads of other users whose make and model names are both in the offer's name, paged: {list}.
        s.on("GET", "/offer/{id}/notifications", r -> {
            JSONObject offer = ServicesApi.order(r.store, "offer", r.var("id"));
            JSONArray all = matching(r.store, offer), list = new JSONArray();
            int offset = r.qInt("offset", 0), limit = r.qInt("limit", 20);
            for (int i = offset; i < all.length() && list.length() < limit; i++) list.put(r.store.renderAd(all.getJSONObject(i), r.user()));
            return new JSONObject().put("list", list).put("count", all.length());
        });
    }

    private static JSONObject own(Req r, JSONObject user, boolean services) throws JSONException {
        for (JSONObject ad : r.store.ads) {
            if (services == !ad.isNull("service_category_id") && r.var("slug").equals(ad.optString("slug")) && ad.optInt("status") != 0) {
                if (ad.getInt("user_id") != user.getInt("id")) throw new ApiError(403, 403, "This is not your ad.");
                return ad;
            }
        }
        throw new ApiError(404, 404, "Ad not found");
    }

    /** A bought report as the report lists read it: {type, vincode, plate, url, updated_at}. */
    static JSONObject report(JSONObject order) throws JSONException {
        return new JSONObject().put("type", order.getString("type")).put("vincode", order.optString("vincode")).put("plate", order.optString("plate"))
                .put("url", order.getString("url")).put("updated_at", order.getString("updated_at"));
    }

    /** The plan kind of an ad, as the products' plans name it. */
    private static String kind(JSONObject ad) throws JSONException {
        if (!ad.isNull("service_category_id")) return ad.optInt("service_category_id") == 34 ? "buy" : "service";
        int t = ad.getInt("type_id");
        if (t == 1) return "car";
        if (t >= 2 && t <= 6) return "commercial";
        if (t >= 8 && t <= 15) return "spec";
        if (t >= 30 && t <= 37) return "parts";
        return "moto";
    }

    /** The plan of the ad's kind for that many units: the owner's dealer price, else the ad's region price, else the price; amount x units without plans. */
    private static long price(Store store, JSONObject user, JSONObject ad, JSONObject product, int units) throws JSONException {
        JSONArray groups = product.optJSONArray("plans");
        if (groups == null || groups.length() == 0) return product.getLong("amount") * units;
        JSONArray plans = null;
        for (int i = 0; i < groups.length(); i++) if (kind(ad).equals(groups.getJSONObject(i).optString("type"))) plans = groups.getJSONObject(i).getJSONArray("plans");
        if (plans == null) throw new ApiError(400, 400, "This service is not offered for this ad.");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getInt("duration") != units) continue;
            JSONObject dealer = user.optJSONObject("dealer");
            if (dealer != null && dealer.optInt("status") == 1 && plan.has("dealer_price")) return plan.getLong("dealer_price");
            JSONObject regional = plan.optJSONObject("region_price");
            String region = String.valueOf(ad.optInt("region"));
            return regional != null && regional.has(region) ? regional.getLong(region) : plan.getLong("price");
        }
        throw new ApiError(400, 400, "Choose one of the plans.");
    }

    private static void charge(Store store, JSONObject user, JSONObject ad, JSONObject product, long price) throws JSONException {
        ServicesApi.pay(store, user, price);
        store.addTransaction(user.getInt("id"), -price, product.getString("name"), null, ad);
    }

    /** Marks the product on the ad: its "*_until" date runs on from a later one still running. */
    private static void activate(JSONObject ad, int productId, String period, int units, JSONObject body) throws JSONException {
        String[] keys = switch (productId) {
            case 22 -> new String[]{"premium_until", "is_premium"};
            case 1 -> new String[]{"vipped_until", "is_vip"};
            case 9 -> new String[]{"topped_until", "is_top"};
            case 2 -> new String[]{"colored_until", null};
            case 3 -> new String[]{"autoup_until", "is_autoup"};
            case 4 -> new String[]{"urgent_until", "is_urgent"};
            default -> null;
        };
        if (productId == 2) ad.put("ad_color", body.getString("color")).put("ad_dark_color", body.getString("color"));
        if (productId == 3) ad.put("up_time", body.getString("up_time"));
        if (productId == 34) ad.put("paid_sticker", body.getJSONArray("paid_sticker"));
        if (keys == null) return;
        LocalDateTime from = LocalDateTime.now();
        if (!ad.isNull(keys[0]) && ad.has(keys[0]) && LocalDateTime.parse(ad.getString(keys[0]), Store.DATE).isAfter(from)) from = LocalDateTime.parse(ad.getString(keys[0]), Store.DATE);
        ad.put(keys[0], (period.equals("weeks") ? from.plusWeeks(units) : from.plusDays(units)).format(Store.DATE));
        if (keys[1] != null) ad.put(keys[1], 1);
    }

    /** The active ads of other users whose make and model names both appear in the offer's name. */
    private static JSONArray matching(Store store, JSONObject offer) throws JSONException {
        String name = " " + offer.optString("name").toLowerCase(Locale.ROOT) + " ";
        JSONArray list = new JSONArray();
        for (JSONObject ad : store.ads) {
            if (ad.optInt("status") != 1 || ad.getInt("user_id") == offer.getInt("user_id") || ad.isNull("make") || !ad.has("make")) continue;
            JSONObject make = store.makes.get(ad.getString("make"));
            if (make == null || !name.contains(" " + make.getString("name").toLowerCase(Locale.ROOT) + " ")) continue;
            JSONArray models = make.optJSONArray("models");
            for (int i = 0; models != null && i < models.length(); i++) {
                JSONObject model = models.getJSONObject(i);
                if (model.getString("id").equals(ad.optString("model")) && name.contains(" " + model.getString("name").toLowerCase(Locale.ROOT) + " ")) list.put(ad);
            }
        }
        return list;
    }
}
