// Routes of the local API stand-in without sign-in: the dictionary, site texts, region by location, device records, generations.
package apiserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublicApi {

    /** Farthest distance from a region's centre at which /user/location still names it. */
    private static final double REGION_RADIUS_KM = 300;

    private PublicApi() {}

    static void register(ApiServer s) {
        // The dictionary only when the client's copy differs; null data means "your copy is current".
        s.on("GET", "/public/data", r -> {
            String ts = r.store.dictionary.getString("timestamp");
            return ts.equals(r.q("timestamp")) ? null : r.store.dictionary;
        });
        s.on("GET", "/public/data/about", r -> r.store.pages.getString("about"));
        s.on("GET", "/public/data/terms", r -> r.store.pages.getString("terms"));
        s.on("GET", "/user/location", r -> {
            double lat = Double.parseDouble(r.q("latitude"));
            double lon = Double.parseDouble(r.q("longitude"));
            JSONArray regions = r.store.dictionary.getJSONArray("region");
            Object nearest = JSONObject.NULL;
            double best = REGION_RADIUS_KM;
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.getJSONObject(i);
                double d = distanceKm(lat, lon, region.getDouble("latitude"), region.getDouble("longitude"));
                if (d <= best) {
                    best = d;
                    nearest = region;
                }
            }
            return new JSONObject().put("region", nearest);
        });
        // Device records are kept per device_uid; a later post replaces the earlier one.
        s.on("POST", "/device", r -> {
            JSONObject device = r.json();
            String uid = device.optString("device_uid");
            if (uid.isEmpty()) throw new ApiServer.ApiError(400, 400, "device_uid is required");
            device.put("updated_at", Store.now());
            r.store.devices.put(uid, device);
            return new JSONObject().put("device_uid", uid);
        });
        // model_ids=[11,12] -> {"11": {"name": ..., "generation": [{id, name, begin, end, image{...}}]}}
        s.on("GET", "/public/data/generation", r -> {
            JSONArray ids = new JSONArray(r.q("model_ids"));
            JSONObject data = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                String modelId = ids.getString(i);
                JSONArray gens = r.store.generations.optJSONArray(modelId);
                JSONArray out = new JSONArray();
                for (int j = 0; gens != null && j < gens.length(); j++) {
                    JSONObject g = new JSONObject(gens.getJSONObject(j).toString());
                    g.put("image", r.store.image(g.getString("image")));
                    out.put(g);
                }
                data.put(modelId, new JSONObject().put("name", modelName(r.store, modelId)).put("generation", out));
            }
            return data;
        });
    }

    private static Object modelName(Store store, String modelId) throws JSONException {
        for (JSONObject make : store.makes.values()) {
            JSONArray models = make.getJSONArray("models");
            for (int i = 0; i < models.length(); i++) {
                if (models.getJSONObject(i).getString("id").equals(modelId)) return models.getJSONObject(i).getString("name");
            }
        }
        return JSONObject.NULL;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
