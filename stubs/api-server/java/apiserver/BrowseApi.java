// Routes of the local API stand-in for browsing: favourite ads, saved searches, urgent ads, the dealer list and the YouTube link check.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BrowseApi {

    /** The urgent-list tabs: type parameter -> the ads it holds. */
    private static final String[] URGENT_TYPES = {"car", "commercial", "spec", "moto", "part", "service", "buy"};

    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$");

    private BrowseApi() {}

    static void register(ApiServer s) {
        s.on("GET", "/ads/favourites/union", r -> {
            JSONObject user = r.requireUser();
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject ad : r.store.ads) {
                if (r.store.favourites.contains(user.getInt("id") + ":" + ad.getInt("id"))) hits.add(ad);
            }
            hits.sort((a, b) -> b.optInt("id") - a.optInt("id"));
            return page(r, hits, user);
        });

        s.on("GET", "/public/ads/urgent", r -> {
            JSONObject counters = new JSONObject();
            for (String type : URGENT_TYPES) counters.put(type, urgent(r.store, type).size());
            String type = r.q("type") == null ? "car" : r.q("type");
            List<JSONObject> hits = urgent(r.store, type);
            // orderby=date: the upped date, newest first unless sort=asc
            int direction = "asc".equals(r.q("sort")) ? 1 : -1;
            hits.sort((a, b) -> direction * a.optString("upped_at").compareTo(b.optString("upped_at")));
            return page(r, hits, r.user()).put("counters", counters);
        });

        s.on("POST", "/search-result", r -> {
            JSONObject user = r.requireUser();
            JSONObject saved = r.json();
            int id = 1;
            for (JSONObject other : r.store.searches) id = Math.max(id, other.getInt("id") + 1);
            saved.put("id", id);
            saved.put("user_id", user.getInt("id"));
            saved.put("created_at", Store.now());
            r.store.searches.add(saved);
            return new JSONObject().put("id", saved.getInt("id"));
        });

        s.on("GET", "/search-result", r -> {
            int userId = r.requireUser().getInt("id");
            List<JSONObject> own = new ArrayList<>();
            for (int i = r.store.searches.size() - 1; i >= 0; i--) if (r.store.searches.get(i).getInt("user_id") == userId) own.add(r.store.searches.get(i));
            int offset = r.qInt("offset", 0);
            int limit = r.qInt("limit", 20);
            JSONArray list = new JSONArray();
            for (int i = offset; i < Math.min(own.size(), offset + limit); i++) list.put(renderSearch(r.store, own.get(i)));
            return new JSONObject().put("count", own.size()).put("list", list);
        });

        s.on("DELETE", "/search-result/{id}", r -> {
            int userId = r.requireUser().getInt("id");
            int id = Integer.parseInt(r.var("id"));
            for (Iterator<JSONObject> it = r.store.searches.iterator(); it.hasNext(); ) {
                JSONObject saved = it.next();
                if (saved.getInt("id") != id) continue;
                if (saved.getInt("user_id") != userId) throw new ApiError(403, 403, "This search belongs to another account.");
                it.remove();
                return new JSONObject().put("id", id);
            }
            throw new ApiError(404, 404, "No such saved search.");
        });

        // Dealers (companies) with their active ad count; the list is filtered on the phone.
        s.on("GET", "/public/dealer", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject u : r.store.users) {
                JSONObject dealer = u.optJSONObject("dealer");
                if (dealer == null || dealer.optInt("status", 1) != 1) continue;
                int ads = 0;
                for (JSONObject ad : r.store.ads) if (ad.getInt("user_id") == u.getInt("id") && ad.getInt("status") == 1) ads++;
                list.put(new JSONObject()
                        .put("id", dealer.getInt("id"))
                        .put("name", dealer.getString("name"))
                        .put("type", dealer.getInt("type"))
                        .put("product_id", dealer.optInt("product_id"))
                        .put("address", dealer.isNull("address") ? JSONObject.NULL : dealer.get("address"))
                        .put("total_ad_count", ads)
                        .put("logo_path", r.store.image(Store.str(dealer, "logo")).get("medium"))
                        .put("rating", dealer.isNull("rating") ? JSONObject.NULL : dealer.get("rating"))
                        .put("review_count", dealer.optInt("review_count")));
            }
            return new JSONObject().put("count", list.length()).put("list", list);
        });

        // A YouTube link answers the URL of its thumbnail (served here); anything else is refused.
        s.on("POST", "/public/validate/youtube", r -> {
            Matcher m = YOUTUBE_ID.matcher(r.json().optString("url").trim());
            if (!m.matches()) throw new ApiError(400, 400, "This is not a YouTube video link.");
            return r.store.root + "/static/medium/youtube_" + m.group(1) + ".png";
        });
    }

    /** Active urgent ads of one urgent-list type. */
    private static List<JSONObject> urgent(Store store, String type) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject ad : store.ads) {
            if (ad.getInt("status") != 1 || ad.optInt("is_urgent") != 1) continue;
            int t = ad.optInt("type_id");
            int category = ad.optInt("service_category_id", -1);
            boolean ok = switch (type) {
                case "car" -> category < 0 && t == 1;
                case "commercial" -> category < 0 && t >= 2 && t <= 6;
                case "spec" -> category < 0 && t >= 8 && t <= 15;
                case "moto" -> category < 0 && t >= 20 && t <= 26;
                case "part" -> category < 0 && t >= 30 && t <= 37;
                case "service" -> category >= 0 && category != 34;
                case "buy" -> category == 34;
                default -> throw new ApiError(400, 400, "Unknown type: " + type);
            };
            if (ok) hits.add(ad);
        }
        return hits;
    }

    /** One offset/limit page of ads as the lists read it, with count = all hits. */
    private static JSONObject page(Req r, List<JSONObject> hits, JSONObject viewer) throws JSONException {
        int offset = r.qInt("offset", 0);
        int limit = r.qInt("limit", 20);
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) list.put(r.store.renderAd(hits.get(i), viewer));
        return new JSONObject().put("count", hits.size()).put("list", list);
    }

    /**
     * A saved search as the favourites tab shows it: the saved keys (switches as booleans, picked options as
     * {id, name}) plus a "<key>_text" line for ranges, multiple choices, makes and the search text.
     */
    private static JSONObject renderSearch(Store store, JSONObject saved) throws JSONException {
        JSONObject o = new JSONObject();
        Map<String, String[]> ranges = new LinkedHashMap<>();
        for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = saved.get(key);
            if (key.equals("user_id") || key.equals("created_at")) continue;
            if (key.endsWith("_from") || key.endsWith("_to")) {
                String base = key.substring(0, key.lastIndexOf('_'));
                String[] bounds = ranges.computeIfAbsent(base, k -> new String[2]);
                bounds[key.endsWith("_from") ? 0 : 1] = String.valueOf(value);
                o.put(key, value);
            } else if (key.endsWith("_multiple")) {
                String base = key.substring(0, key.length() - "_multiple".length());
                JSONArray picked = new JSONArray();
                List<String> names = new ArrayList<>();
                JSONArray ids = value instanceof JSONArray a ? a : new JSONArray().put(value);
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject option = option(store, base.equals("car_condition") ? "car_condition" : base, ids.get(i));
                    picked.put(option);
                    names.add(option.getString("name"));
                }
                o.put(key, picked);
                o.put(base + "_text", String.join(", ", names));
            } else if (key.equals("makes") || key.equals("not_makes")) {
                o.put(key, value);
                o.put(key + "_text", makesText(store, (JSONArray) value, key.equals("makes") ? "models" : "not_models"));
            } else if (key.startsWith("has_") || key.equals("is_urgent") || key.equals("installment") || key.equals("is_autocredit_eligible")) {
                o.put(key, !"0".equals(String.valueOf(value)) && !Boolean.FALSE.equals(value));
            } else if (key.equals("search")) {
                o.put(key, value);
                o.put("search_text", String.valueOf(value));
            } else if (key.equals("id") || key.equals("sort_by") || key.equals("price_deviation")) {
                o.put(key, value);
            } else {
                o.put(key, option(store, key, value));
            }
        }
        for (Map.Entry<String, String[]> e : ranges.entrySet()) {
            String[] b = e.getValue();
            String text = b[0] != null && b[1] != null ? b[0] + " - " + b[1] : b[0] != null ? "from " + b[0] : "to " + b[1];
            o.put(e.getKey() + "_text", text);
        }
        return o;
    }

    /** {id, name} of a dictionary option (region, town, body, ...); the id alone as its name when unknown. */
    private static JSONObject option(Store store, String key, Object id) throws JSONException {
        JSONObject o = new JSONObject().put("id", id).put("name", String.valueOf(id));
        JSONArray choices = choices(store, key);
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject c = choices.getJSONObject(i);
            if (c.get("id").toString().equals(String.valueOf(id))) return o.put("name", c.getString("name"));
        }
        return o;
    }

    private static JSONArray choices(Store store, String key) throws JSONException {
        JSONObject d = store.dictionary;
        switch (key) {
            case "town": {
                JSONArray towns = new JSONArray();
                JSONArray regions = d.getJSONArray("region");
                for (int i = 0; i < regions.length(); i++) {
                    JSONArray t = regions.getJSONObject(i).getJSONArray("towns");
                    for (int j = 0; j < t.length(); j++) towns.put(t.get(j));
                }
                return towns;
            }
            case "seller_type":
                return new JSONArray().put(new JSONObject().put("id", 1).put("name", "Private seller")).put(new JSONObject().put("id", 2).put("name", "Dealer"));
            case "customs":
                return new JSONArray().put(new JSONObject().put("id", 1).put("name", "Yes")).put(new JSONObject().put("id", 0).put("name", "No"));
            case "service_category_id":
                return d.getJSONArray("service_category");
            case "time_created":
                return d.getJSONArray("time_created");
            case "tire_type": case "tire_width": case "tire_height": case "tire_size":
                return d.getJSONObject("tire").getJSONArray(key);
            case "wheel_type": case "wheel_size": case "wheel_pcd":
                return d.getJSONObject("wheel").getJSONArray(key);
            default:
                return d.optJSONArray(key);
        }
    }

    /** "Toyota Camry, Honda" for a makes filter: each make with its chosen models. */
    private static String makesText(Store store, JSONArray makes, String modelsKey) throws JSONException {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < makes.length(); i++) {
            JSONObject pick = makes.getJSONObject(i);
            JSONObject make = store.makes.get(pick.get("id").toString());
            String name = make == null ? pick.get("id").toString() : make.getString("name");
            JSONArray models = pick.optJSONArray(modelsKey);
            if (models == null || models.length() == 0 || make == null) {
                parts.add(name);
                continue;
            }
            JSONArray known = make.getJSONArray("models");
            for (int j = 0; j < models.length(); j++) {
                String modelId = models.getJSONObject(j).get("id").toString();
                String modelName = modelId;
                for (int k = 0; k < known.length(); k++) {
                    if (known.getJSONObject(k).get("id").toString().equals(modelId)) modelName = known.getJSONObject(k).getString("name");
                }
                parts.add(name + " " + modelName);
            }
        }
        return String.join(", ", parts);
    }
}
