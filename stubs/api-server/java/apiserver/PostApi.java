// Routes of the local API stand-in for posting and editing ads: the catalog choices left by a filter, publishing, editing by the owner, photo upload and delete.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PostApi {

    /** Oldest year offered for vehicles without generations in the catalog. */
    private static final int FIRST_YEAR = 1980;
    /** Keys of the body that the stored ad keeps under another name or form. */
    private static final Set<String> SPECIAL = Set.of("source", "slug", "price", "currency", "phone", "generation", "modification");

    private PostApi() {}

    static void register(ApiServer s) {
        s.on("GET", "/public/data/car-images", PostApi::carChoices);
        s.on("GET", "/public/data/truck", PostApi::truckChoices);
        s.on("GET", "/public/data/moto", PostApi::motoChoices);
        for (String ep : new String[]{"ads", "trucks", "services"}) {
            boolean services = ep.equals("services");
            s.on("POST", "/" + ep, r -> publish(r, services));
            s.on("PATCH", "/" + ep, r -> edit(r, services));
        }
        for (String ep : new String[]{"ads", "services"}) {
            boolean services = ep.equals("services");
            // Multipart parts file[i] (and certificate[i], kept apart): each becomes a picture name served under /static.
            s.on("POST", "/" + ep + "/{id}/images", r -> {
                JSONObject ad = DetailApi.own(r, DetailApi.byId(r, services));
                String body = new String(r.raw(), StandardCharsets.ISO_8859_1);
                String key = services ? "service_images" : "images";
                JSONArray names = ad.optJSONArray(key) == null ? new JSONArray() : ad.getJSONArray(key);
                JSONArray added = new JSONArray();
                int parts = 0;
                for (String part : new String[]{"file", "certificate"}) {
                    Matcher m = Pattern.compile("name=\"" + part + "\\[\\d+\\]\"").matcher(body);
                    while (m.find()) {
                        parts++;
                        int n = ad.optInt("pictures") + 1;
                        String name = (services ? "svc_" : "ad_") + ad.getInt("id") + "_" + (part.equals("file") ? "" : "cert_") + "u" + n + ".png";
                        ad.put("pictures", n);
                        if (part.equals("file")) {
                            if (ad.has("image_ids")) ad.getJSONArray("image_ids").put(n + 1000);
                            names.put(name);
                            added.put(new JSONObject().put("image_id", names.length()).put("thumb", r.store.image(name).get("thumb")));
                        } else {
                            ad.put("certificates", (ad.has("certificates") ? ad.getJSONArray("certificates") : new JSONArray()).put(name));
                        }
                    }
                }
                if (parts == 0) throw new ApiError(400, 400, "Choose a photo.");
                ad.put(key, names);
                if ("1".equals(r.q("blur"))) ad.put("blur", 1);
                r.top.put("status", ad.getInt("status"));
                return added;
            });
            // The image ids are the places in the list as the owner last read it (Store.images); an edit (PATCH) keeps
            // them, so that the deletes it is followed by, in any order, each remove the photo meant.
            s.on("DELETE", "/" + ep + "/{id}/images/{image_id}", r -> {
                JSONObject ad = DetailApi.own(r, DetailApi.byId(r, services));
                JSONArray names = ad.optJSONArray(services ? "service_images" : "images");
                JSONArray ids = ad.has("image_ids") ? ad.getJSONArray("image_ids") : places(names);
                int index = -1;
                for (int i = 0; i < ids.length(); i++) if (String.valueOf(ids.getInt(i)).equals(r.var("image_id"))) index = i;
                if (names == null || index < 0 || index >= names.length()) throw new ApiError(404, 404, "Photo not found");
                names.remove(index);
                ids.remove(index);
                ad.put("image_ids", ids);
                return new JSONObject().put("id", ad.getInt("id")).put("image_count", names.length());
            });
        }
    }

    /** A car model's years, generations, bodies, fuels, drives, gear boxes and modifications left by the filter. */
    private static Object carChoices(Req r) throws JSONException {
        JSONArray gens = r.store.generations.optJSONArray(r.q("model_id") == null ? "" : r.q("model_id"));
        if (gens == null) throw new ApiError(404, 404, "Model not found");
        int now = LocalDate.now().getYear();
        Set<Integer> years = new LinkedHashSet<>();
        JSONArray generation = new JSONArray(), modification = new JSONArray();
        Set<String> fuels = new LinkedHashSet<>(), boxes = new LinkedHashSet<>();
        for (int i = 0; i < gens.length(); i++) {
            JSONObject g = gens.getJSONObject(i);
            int begin = g.getInt("begin"), end = g.isNull("end") ? now : g.getInt("end");
            for (int y = end; y >= begin; y--) years.add(y);
            if (r.q("year") != null && (Integer.parseInt(r.q("year")) < begin || Integer.parseInt(r.q("year")) > end)) continue;
            if (r.q("generation_id") != null && !g.getString("id").equals(r.q("generation_id"))) continue;
            JSONObject shown = new JSONObject(g.toString());
            shown.remove("modifications");
            generation.put(shown.put("image", r.store.image(g.getString("image"))));
            JSONArray mods = g.getJSONArray("modifications");
            for (int j = 0; j < mods.length(); j++) {
                JSONObject m = mods.getJSONObject(j);
                fuels.add(m.getString("fuel"));
                if (r.q("fuel_id") != null && !m.getString("fuel").equals(r.q("fuel_id"))) continue;
                boxes.add(m.getString("gear_box"));
                if (r.q("gear_box_id") != null && !m.getString("gear_box").equals(r.q("gear_box_id"))) continue;
                modification.put(new JSONObject().put("id", m.get("id")).put("name", m.getString("name")));
            }
        }
        JSONArray yearList = new JSONArray();
        years.stream().sorted((a, b) -> b - a).forEach(yearList::put);
        JSONObject data = new JSONObject();
        left(r, data, "year", "year", yearList);
        left(r, data, "generation", "generation_id", generation);
        left(r, data, "body", "body_id", visible(r.store.dictionary.getJSONArray("body")));
        left(r, data, "fuel", "fuel_id", pick(r.store.dictionary.getJSONArray("fuel"), fuels));
        left(r, data, "transmission", "transmission_id", r.store.dictionary.getJSONArray("transmission"));
        left(r, data, "gear_box", "gear_box_id", pick(r.store.dictionary.getJSONArray("gear_box"), boxes));
        left(r, data, "modification", "modification_id", modification);
        return data;
    }

    /** Only the steps not chosen yet are answered (the edit screen asks again until none is left). */
    private static void left(Req r, JSONObject data, String key, String param, JSONArray choices) throws JSONException {
        if (r.q(param) == null) data.put(key, choices);
    }

    /** A motorbike model's years and the series of the chosen year, each with its modifications ({id, name}). */
    private static Object motoChoices(Req r) throws JSONException {
        JSONArray series = r.store.generations.optJSONArray(r.q("model_id") == null ? "" : r.q("model_id"));
        if (series == null) throw new ApiError(404, 404, "Model not found");
        int now = LocalDate.now().getYear();
        Set<Integer> years = new LinkedHashSet<>();
        JSONArray serie = new JSONArray();
        for (int i = 0; i < series.length(); i++) {
            JSONObject g = series.getJSONObject(i);
            int begin = g.getInt("begin"), end = g.isNull("end") ? now : g.getInt("end");
            for (int y = end; y >= begin; y--) years.add(y);
            if (r.q("year") != null && (Integer.parseInt(r.q("year")) < begin || Integer.parseInt(r.q("year")) > end)) continue;
            JSONArray mods = new JSONArray(), all = g.getJSONArray("modifications");
            for (int j = 0; j < all.length(); j++) mods.put(new JSONObject().put("id", all.getJSONObject(j).get("id")).put("name", all.getJSONObject(j).getString("name")));
            serie.put(new JSONObject().put("id", g.get("id")).put("name", g.getString("name")).put("modifications", mods));
        }
        JSONArray yearList = new JSONArray();
        years.stream().sorted((a, b) -> b - a).forEach(yearList::put);
        JSONObject data = new JSONObject();
        left(r, data, "year", "year", yearList);
        left(r, data, "serie", "serie", serie);
        return data;
    }

    /** Commercial and special vehicles: years, the bodies of the model's vehicle type, fuels, drives and gear boxes. */
    private static Object truckChoices(Req r) throws JSONException {
        JSONObject make = null;
        for (JSONObject m : r.store.makes.values()) {
            JSONArray models = m.getJSONArray("models");
            for (int i = 0; i < models.length(); i++) if (models.getJSONObject(i).getString("id").equals(r.q("model_id"))) make = m;
        }
        if (make == null) throw new ApiError(404, 404, "Model not found");
        JSONArray bodies = new JSONArray(), all = r.store.dictionary.getJSONObject("truck").getJSONArray("body");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("type_id") == make.getInt("type")) bodies.put(all.getJSONObject(i));
        JSONObject data = new JSONObject();
        left(r, data, "year", "year", years(FIRST_YEAR, LocalDate.now().getYear()));
        left(r, data, "body", "body_id", bodies);
        left(r, data, "fuel", "fuel_id", r.store.dictionary.getJSONArray("fuel"));
        left(r, data, "transmission", "transmission_id", r.store.dictionary.getJSONArray("transmission"));
        left(r, data, "gear_box", "gear_box_id", r.store.dictionary.getJSONArray("gear_box"));
        return data;
    }

    /** 1..n: the ids of n photos as the ad is served. */
    private static JSONArray places(JSONArray names) {
        JSONArray a = new JSONArray();
        for (int i = 1; names != null && i <= names.length(); i++) a.put(i);
        return a;
    }

    private static JSONArray years(int from, int to) {
        JSONArray a = new JSONArray();
        for (int y = to; y >= from; y--) a.put(y);
        return a;
    }

    private static JSONArray visible(JSONArray list) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optInt("visible", 1) == 1) a.put(list.getJSONObject(i));
        return a;
    }

    private static JSONArray pick(JSONArray list, Set<String> ids) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.length(); i++) if (ids.contains(list.getJSONObject(i).getString("id"))) a.put(list.getJSONObject(i));
        return a;
    }

    /**
     * A new ad of the signed-in user. Past the free limit (ad_limit, dealer_ad_limit for companies) of active ads it is
     * stored unpaid (status 4). A car may be sold on credit; the VIN or plate it lacks for that is answered as missing.
     */
    private static Object publish(Req r, boolean services) throws JSONException {
        JSONObject user = r.requireUser();
        JSONObject body = r.json();
        boolean part = !services && body.optInt("type_id") >= 30 && body.optInt("type_id") <= 37;
        if (services || part) {
            if (body.optString("name").isBlank() || body.optString("description").isBlank()) throw new ApiError(400, 400, "Fill in the name and the description.");
        } else if (r.store.makes.get(body.optString("make")) == null || body.optString("model").isEmpty() || body.optString("year").isEmpty()) {
            throw new ApiError(400, 400, "Choose the make, the model and the year.");
        }
        if (!services && !part && body.optString("price").isEmpty()) throw new ApiError(400, 400, "Enter the price.");
        int id = 0, active = 0;
        for (JSONObject ad : r.store.ads) {
            id = Math.max(id, ad.getInt("id"));
            if (ad.getInt("user_id") == user.getInt("id") && ad.getInt("status") == 1) active++;
        }
        id++;
        JSONObject dealer = user.optJSONObject("dealer");
        int limit = r.store.dictionary.getJSONObject(dealer != null && dealer.optInt("status") == 1 ? "dealer_ad_limit" : "ad_limit").getInt("free");
        JSONObject ad = new JSONObject().put("id", id).put("user_id", user.getInt("id")).put("status", active < limit ? 1 : 4)
                .put("created_at", Store.now()).put("upped_at", Store.now()).put("counter", 0);
        if (services) ad.put("service_category_id", body.getInt("service_category_id"));
        else ad.put("service_category_id", JSONObject.NULL);
        write(r.store, user, ad, body);
        String title = services || part ? ad.getString("name")
                : r.store.makes.get(ad.getString("make")).getString("name") + " " + modelName(r.store, ad) + " " + ad.get("year");
        ad.put("slug", title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + "-" + id);
        r.store.ads.add(ad);
        JSONObject data = new JSONObject().put("slug", ad.getString("slug")).put("status", ad.getInt("status"));
        if (services) return data.put("service_id", id);
        boolean credit = ad.optInt("type_id") == 1;
        JSONArray missing = new JSONArray();
        if (credit && ad.optString("vincode").isEmpty() && ad.optString("license_plate").isEmpty()) missing.put("vincode").put("license_plate");
        return data.put("ad_id", id).put("is_autocredit_possible", credit).put("missing_fields", missing);
    }

    /** The owner's changes to an ad found by its slug; "" clears a value. */
    private static Object edit(Req r, boolean services) throws JSONException {
        JSONObject user = r.requireUser();
        JSONObject body = r.json();
        JSONObject ad = null;
        for (JSONObject a : r.store.ads) if (a.getString("slug").equals(body.optString("slug")) && services == !a.isNull("service_category_id")) ad = a;
        if (ad == null) throw new ApiError(404, 404, "Ad not found");
        DetailApi.own(r, ad);
        if (body.has("price") && body.optString("price").isEmpty() && !services) throw new ApiError(400, 400, "Enter the price.");
        write(r.store, user, ad, body);
        ad.put("updated_at", Store.now()).put("image_ids", places(ad.optJSONArray(services ? "service_images" : "images")));
        JSONObject data = new JSONObject().put("slug", ad.getString("slug")).put("status", ad.getInt("status"));
        return services ? data.put("service_id", ad.getInt("id")) : data.put("ad_id", ad.getInt("id"));
    }

    /** The body's values as the ad is stored: prices in every currency, phones of the user only, names beside catalog ids. */
    private static void write(Store store, JSONObject user, JSONObject ad, JSONObject body) throws JSONException {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (SPECIAL.contains(key)) continue;
            Object v = body.get(key);
            if (v instanceof String && ((String) v).isEmpty()) ad.remove(key);
            else if (v instanceof String && ((String) v).matches("-?\\d{1,9}")) ad.put(key, Integer.parseInt((String) v));
            else ad.put(key, v);
        }
        for (String key : new String[]{"generation", "modification"}) {
            if (!body.has(key)) continue;
            String idValue = body.optString(key);
            ad.put(key + "_id", idValue);
            ad.put(key, idValue.isEmpty() ? "" : catalogName(store, ad.optString("model"), key, idValue));
        }
        if (body.has("phone")) {
            JSONArray phones = body.getJSONArray("phone"), own = user.getJSONArray("phones");
            for (int i = 0; i < phones.length(); i++) {
                boolean found = false;
                for (int j = 0; j < own.length(); j++) found |= Store.loginKey(own.getString(j)).equals(Store.loginKey(phones.getString(i)));
                if (!found) throw new ApiError(400, 400, "The phone " + phones.getString(i) + " is not in your profile.");
            }
            if (phones.length() == 0) throw new ApiError(400, 400, "Give at least one phone.");
            ad.put("phones", phones);
        }
        if (body.has("price") && !body.optString("price").isEmpty()) {
            String currency = body.has("currency") ? body.getString("currency") : ad.optString("currency_id", "1");
            double price = body.getDouble("price"), rate = DetailApi.rate(store);
            JSONArray currencies = store.dictionary.getJSONArray("currency"), prices = new JSONArray();
            boolean usd = false;
            for (int i = 0; i < currencies.length(); i++) {
                if (currencies.getJSONObject(i).getString("id").equals(currency)) usd = currencies.getJSONObject(i).getString("name").equals("USD");
            }
            for (int i = 0; i < currencies.length(); i++) {
                JSONObject c = currencies.getJSONObject(i);
                boolean isUsd = c.getString("name").equals("USD");
                double p = c.getString("id").equals(currency) ? price : usd ? price * rate : isUsd ? price / rate : price;
                prices.put(new JSONObject().put("id", c.getInt("id")).put("price", Math.round(p)));
            }
            ad.put("prices", prices).put("currency_id", Integer.parseInt(currency));
        }
    }

    /** The name of a generation or modification of the ad's model, or the id itself when the catalog has none. */
    private static String catalogName(Store store, String modelId, String key, String id) throws JSONException {
        JSONArray gens = store.generations.optJSONArray(modelId);
        for (int i = 0; gens != null && i < gens.length(); i++) {
            JSONObject g = gens.getJSONObject(i);
            if (key.equals("generation") && g.getString("id").equals(id)) return g.getString("name");
            JSONArray mods = g.getJSONArray("modifications");
            for (int j = 0; key.equals("modification") && j < mods.length(); j++) {
                if (mods.getJSONObject(j).getString("id").equals(id)) return mods.getJSONObject(j).getString("name");
            }
        }
        return id;
    }

    private static String modelName(Store store, JSONObject ad) throws JSONException {
        JSONArray models = store.makes.get(ad.getString("make")).getJSONArray("models");
        for (int i = 0; i < models.length(); i++) if (models.getJSONObject(i).getString("id").equals(ad.getString("model"))) return models.getJSONObject(i).getString("name");
        throw new ApiError(400, 400, "Choose the make, the model and the year.");
    }
}
