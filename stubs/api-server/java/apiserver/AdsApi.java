// Routes of the local API stand-in for ad lists: GET /ads, /trucks, /services with the app's JSON filter, sort, paging and count.
package apiserver;

import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class AdsApi {

    private AdsApi() {}

    static void register(ApiServer s) {
        s.on("GET", "/ads", r -> list(r, false));
        s.on("GET", "/trucks", r -> list(r, false));
        s.on("GET", "/services", r -> list(r, true));
    }

    /**
     * Active ads (services or the rest) that match the last "filter" param, sorted by orderby/sort (newest upped
     * first by default), paged by offset/limit. A "timestamp" from an earlier page keeps out ads upped after it.
     */
    private static JSONObject list(Req r, boolean services) throws JSONException {
        Store store = r.store;
        JSONObject viewer = r.user();
        String filterText = r.q("filter");
        JSONObject filter = filterText == null || filterText.isBlank() ? new JSONObject() : new JSONObject(filterText);
        long timestamp = r.q("timestamp") == null ? 0 : Long.parseLong(r.q("timestamp"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject ad : store.ads) {
            if (ad.getInt("status") != 1 || services == ad.isNull("service_category_id")) continue;
            if (timestamp > 0 && Store.epochSeconds(ad.getString("upped_at")) > timestamp) continue;
            if (matches(store, ad, filter)) hits.add(ad);
        }
        String orderBy = r.q("orderby") == null ? "upped_at" : r.q("orderby");
        int direction = "asc".equals(r.q("sort")) ? 1 : -1;
        Map<JSONObject, Object> keys = new IdentityHashMap<>();
        Map<JSONObject, Integer> ids = new IdentityHashMap<>();
        for (JSONObject ad : hits) {
            keys.put(ad, sortValue(store, ad, orderBy));
            ids.put(ad, ad.getInt("id"));
        }
        // Ads without the value go last either way; equal values keep the newest id first.
        Comparator<JSONObject> order = (a, b) -> {
            Object x = keys.get(a), y = keys.get(b);
            return x == null || y == null ? compare(y, x) : direction * compare(x, y);
        };
        hits.sort(order.thenComparing((a, b) -> ids.get(b) - ids.get(a)));

        int offset = r.qInt("offset", 0);
        int limit = r.qInt("limit", 20);
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) list.put(store.renderAd(hits.get(i), viewer));
        JSONObject data = new JSONObject();
        data.put("count", hits.size());
        data.put("list", list);
        data.put("timestamp", timestamp > 0 ? timestamp : System.currentTimeMillis() / 1000);
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : store.posts) if (p.getInt("status") == 1) posts.add(p);
        // A community post goes with a page of ads, not with a page past the last one.
        if ("1".equals(r.q("other")) && !posts.isEmpty() && list.length() > 0) {
            JSONObject post = store.renderPost(posts.get(offset / Math.max(limit, 1) % posts.size()));
            data.put("other", new JSONObject().put("type", "community_post").put("list", new JSONArray().put(post)));
        }
        return data;
    }

    private static Object sortValue(Store store, JSONObject ad, String orderBy) throws JSONException {
        switch (orderBy) {
            case "price": return store.price(ad, null);
            case "created_date": return ad.opt("created_at");
            case "date": return ad.opt("upped_at");
            case "favourite_counter": return store.favouriteCount(ad.getInt("id"));
            default: return ad.isNull(orderBy) || "".equals(ad.get(orderBy)) ? null : ad.get(orderBy);
        }
    }

    /** Each filter member must hold; a member is one {"value","operator"} condition or an array of them. */
    static boolean matches(Store store, JSONObject ad, JSONObject filter) throws JSONException {
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            Object member = filter.get(key);
            switch (key) {
                case "category_id":
                case "currency":
                    continue;
                case "makes":
                    if (!makesMatch(ad, (JSONArray) member, "models", "generations")) return false;
                    continue;
                case "not_makes":
                    if (makesMatch(ad, (JSONArray) member, "not_models", "not_generations")) return false;
                    continue;
                default:
            }
            for (JSONObject cond : conditions(member)) {
                Object value = cond.opt("value");
                String op = cond.optString("operator", "=");
                boolean ok;
                switch (key) {
                    case "search": ok = text(store, ad).contains(String.valueOf(value).toLowerCase()); break;
                    case "seller_type": ok = test(ownerDealer(store, ad) == null ? 1 : 2, op, value); break;
                    case "dealer": ok = test(ownerDealer(store, ad) == null ? null : ownerDealer(store, ad).get("id"), op, value); break;
                    case "has_photo": ok = test(ad.has("images") && ad.getJSONArray("images").length() > 0 ? 1 : 0, op, value); break;
                    case "vincode_data":
                    case "license_plate_data":
                    case "body_data": ok = test(ad.isNull(key) ? 0 : 1, op, value); break;
                    case "price": {
                        String currency = filter.has("currency") ? conditions(filter.get("currency")).get(0).optString("value") : null;
                        ok = test(store.price(ad, currency), op, value);
                        break;
                    }
                    // "No" is sent as 0 while ads store -1 for it.
                    case "customs": ok = number(value) != null && number(value) <= 0 ? !ad.isNull(key) && !test(ad.get(key), "=", 1) : test(ad.opt(key), op, value); break;
                    case "part_type_id": ok = test(ad.opt("type_id"), op, value); break;
                    // The ad page filters by generation id; ads keep the generation's name under "generation".
                    case "generation": ok = test(ad.opt("generation_id"), op, value); break;
                    // a saved search's gas switch: the gas equipment option (6) of "configuration"
                    case "has_gas": ok = test(ad.opt("configuration"), "in", 6) == test(1, op, value); break;
                    default: ok = test(ad.isNull(key) ? null : ad.get(key), op, value);
                }
                if (!ok) return false;
            }
        }
        return true;
    }

    private static List<JSONObject> conditions(Object member) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (member instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        } else if (member instanceof JSONObject o) {
            list.add(o);
        } else {
            list.add(new JSONObject().put("value", member).put("operator", "="));
        }
        return list;
    }

    /** An ad matches a make entry when its make is listed and, if the entry lists models (and generations), those too. */
    private static boolean makesMatch(JSONObject ad, JSONArray makes, String modelsKey, String generationsKey) throws JSONException {
        for (int i = 0; i < makes.length(); i++) {
            JSONObject make = makes.getJSONObject(i);
            if (!make.getString("id").equals(ad.optString("make"))) continue;
            JSONArray models = make.optJSONArray(modelsKey);
            if (models == null || models.length() == 0) return true;
            for (int j = 0; j < models.length(); j++) {
                JSONObject model = models.getJSONObject(j);
                if (!model.getString("id").equals(ad.optString("model"))) continue;
                JSONArray gens = model.optJSONArray(generationsKey);
                if (gens == null || gens.length() == 0) return true;
                for (int k = 0; k < gens.length(); k++) {
                    if (gens.getJSONObject(k).getString("id").equals(ad.optString("generation_id"))) return true;
                }
            }
        }
        return false;
    }

    private static JSONObject ownerDealer(Store store, JSONObject ad) throws JSONException {
        return store.userById(ad.getInt("user_id")).optJSONObject("dealer");
    }

    private static String text(Store store, JSONObject ad) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONObject make = store.makes.get(ad.optString("make"));
        if (make != null) {
            sb.append(make.getString("name")).append(' ');
            JSONArray models = make.getJSONArray("models");
            for (int i = 0; i < models.length(); i++) {
                if (models.getJSONObject(i).getString("id").equals(ad.optString("model"))) sb.append(models.getJSONObject(i).getString("name")).append(' ');
            }
        }
        for (String key : new String[]{"name", "description", "generation", "modification"}) {
            if (!ad.isNull(key)) sb.append(ad.getString(key)).append(' ');
        }
        return sb.toString().toLowerCase();
    }

    /** One condition on one ad value; an array value (e.g. configuration) matches when any element does. */
    static boolean test(Object actual, String op, Object wanted) throws JSONException {
        if (actual instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) if (test(a.get(i), op, wanted)) return true;
            return false;
        }
        switch (op.toLowerCase()) {
            case "in": {
                JSONArray list = wanted instanceof JSONArray w ? w : new JSONArray().put(wanted);
                for (int i = 0; i < list.length(); i++) if (actual != null && compare(actual, list.get(i)) == 0) return true;
                return false;
            }
            case "=": return actual != null && compare(actual, wanted) == 0;
            case "<>":
            case "!=": return compare(actual == null ? "" : actual, wanted) != 0;
            case ">=": return actual != null && !"".equals(actual) && compare(actual, wanted) >= 0;
            case "<=": return actual != null && !"".equals(actual) && compare(actual, wanted) <= 0;
            case ">": return actual != null && !"".equals(actual) && compare(actual, wanted) > 0;
            case "<": return actual != null && !"".equals(actual) && compare(actual, wanted) < 0;
            default: return false;
        }
    }

    /** Numbers compare as numbers, everything else as text; null sorts first. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Double x = number(a), y = number(b);
        if (x != null && y != null) return Double.compare(x, y);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double number(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        try {
            return o == null ? null : Double.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
