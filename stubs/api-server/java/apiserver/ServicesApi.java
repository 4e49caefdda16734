// Routes of the local API stand-in for the service pages and car checks: offers, diagnostics, car wash, notes to the moderator, the Plus subscription, price history, VIN and plate reports, the registry check and plate recognition.
package apiserver;

import apiserver.ApiServer.ApiError;
import apiserver.ApiServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.Locale;

final class ServicesApi {

    private ServicesApi() {}

    static void register(ApiServer s) {
        // Profitable proposition: {offers:[{name, duration (days), ...}], source}; product 20's amount a day for each offer.
        s.on("POST", "/offer/pay", r -> {
            JSONObject user = r.requireUser();
            JSONArray offers = r.json().getJSONArray("offers");
            long price = 0;
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                if (offer.optString("name").isBlank()) throw new ApiError(400, 400, "Describe the car you are looking for.");
                if (offer.optInt("duration") < 1) throw new ApiError(400, 400, "Choose how long the offer runs.");
                price += product(r.store, 20).getLong("amount") * offer.getInt("duration");
            }
            pay(r.store, user, price);
            JSONArray ids = new JSONArray();
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = add(r.store, user, "offer", offers.getJSONObject(i));
                offer.put("status", 1).put("percent", offer.optInt("percent")).put("notifications", 0)
                        .put("offer_end", LocalDate.now().plusDays(offer.getInt("duration")).toString());
                ids.put(offer.getInt("id"));
            }
            return new JSONObject().put("ids", ids);
        });
        // The owner changes an offer: the given fields replace the stored ones.
        s.on("PATCH", "/offer/{id}", r -> {
            JSONObject offer = own(r, order(r.store, "offer", r.var("id")));
            JSONObject changes = r.json();
            for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.equals("id") && !key.equals("user_id") && !key.equals("kind") && !key.equals("source")) offer.put(key, changes.get(key));
            }
            return new JSONObject(offer.toString());
        });
        // Car diagnostics: the page's order as it is, at product 21's price.
        s.on("POST", "/diagnostics/pay", r -> {
            JSONObject user = r.requireUser();
            pay(r.store, user, product(r.store, 21).getLong("amount"));
            return add(r.store, user, "diagnostics", r.json());
        });
        // Pre-sale preparation: {package_id, ..., publish} at the package's price; with the id of one's own order, that order is changed.
        s.on("POST", "/carwash/purchase", r -> {
            JSONObject user = r.requireUser();
            JSONObject order = r.json();
            if (order.has("id")) {
                JSONObject stored = own(r, order(r.store, "carwash", order.getString("id")));
                for (String key : new String[]{"date", "time", "phone", "comment", "publish"}) if (order.has(key)) stored.put(key, order.get(key));
                return new JSONObject(stored.toString());
            }
            JSONObject pack = find(r.store.services.getJSONArray("carwash_packages"), "id", order.optInt("package_id"));
            if (pack == null) throw new ApiError(400, 400, "Choose a package.");
            pay(r.store, user, pack.getLong("price"));
            return add(r.store, user, "carwash", order);
        });
        // The owner's note to the moderator about a blocked or rejected ad: {review_note, source}.
        for (String ep : new String[]{"ads", "services"}) {
            boolean services = ep.equals("services");
            s.on("PATCH", "/" + ep + "/{slug}/notes", r -> {
                JSONObject user = r.requireUser();
                JSONObject ad = DetailApi.bySlug(r, services);
                if (ad.getInt("user_id") != user.getInt("id")) throw new ApiError(403, 403, "This is not your ad.");
                String note = r.json().optString("review_note").trim();
                if (note.isEmpty()) throw new ApiError(400, 400, "Write your message to the moderator.");
                ad.put("review_note", note).put("review_note_at", Store.now());
                return new JSONObject().put("id", ad.getInt("id")).put("review_note", note);
            });
        }
        // The Plus subscription: {duration (days), source} at the plan's price; the subscription runs from today.
        s.on("POST", "/plus/pay", r -> {
            JSONObject user = r.requireUser();
            int duration = r.json().optInt("duration");
            JSONObject plan = find(r.store.services.getJSONArray("plus_plans"), "duration", duration);
            if (plan == null) throw new ApiError(400, 400, "Choose a plan.");
            pay(r.store, user, plan.getLong("price"));
            add(r.store, user, "plus", new JSONObject().put("duration", duration));
            user.put("plus", new JSONObject().put("status", 1).put("end", LocalDate.now().plusDays(duration).toString()));
            return new JSONObject(user.getJSONObject("plus").toString());
        });
        // An ad's price changes, for Plus subscribers: {list:[{date, price, move ("up"/"down", null first), change}]}.
        s.on("GET", "/ads/{slug}/price-history", r -> {
            JSONObject plus = r.requireUser().optJSONObject("plus");
            if (plus == null || plus.optInt("status") != 1) throw new ApiError(403, 403, "The price history comes with the Plus subscription.");
            JSONObject ad = DetailApi.bySlug(r, false);
            String sign = find(r.store.dictionary.getJSONArray("currency"), "id", ad.optInt("currency_id")).getString("sign");
            JSONArray history = r.store.services.getJSONArray("price_history");
            JSONArray list = new JSONArray();
            Long last = null;
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.getJSONObject(i);
                if (h.getInt("ad_id") != ad.getInt("id")) continue;
                long price = h.getLong("price");
                JSONObject row = new JSONObject().put("date", h.getString("date")).put("price", price + " " + sign).put("move", JSONObject.NULL);
                if (last != null) row.put("move", price > last ? "up" : "down").put("change", (price > last ? "+" : "-") + Math.abs(price - last) + " " + sign);
                list.put(row);
                last = price;
            }
            return new JSONObject().put("list", list);
        });
        // The car known for a VIN or plate (make "" when unknown), with its active ads when ads=1.
        s.on("GET", "/report/precheck", r -> {
            JSONObject car = vehicle(r.store, code(r.q("vincode"), r.q("plate")));
            JSONObject data = car == null ? new JSONObject().put("make", "") : summary(r.store, car);
            if ("1".equals(r.q("ads"))) data.put("ads", ads(r, code(r.q("vincode"), r.q("plate")), car, true));
            return data;
        });
        // One report product for a VIN or plate: how many records it holds, the car, and the report when the caller bought it.
        s.on("GET", "/report/check", r -> {
            String[] code = code(r.q("vincode"), r.q("plate"));
            int productId = product(r.store, r.qInt("product_id", 0)).getInt("id");
            JSONObject car = vehicle(r.store, code);
            JSONObject data = new JSONObject().put("records", records(r, code, car, productId))
                    .put("data", car == null ? JSONObject.NULL : summary(r.store, car));
            JSONObject user = r.user();
            JSONObject report = user == null ? null : bought(r.store, user, code, productId);
            if (report != null) data.put("report", new JSONObject().put("url", report.getString("url")));
            if ("1".equals(r.q("ads"))) data.put("ads", ads(r, code, car, true));
            return data;
        });
        // Buys a report from the balance: {vincode|plate, product_id, source}; one bought before is given again.
        s.on("POST", "/report/purchase", r -> {
            JSONObject user = r.requireUser();
            JSONObject body = r.json();
            String[] code = code(body.has("vincode") ? body.getString("vincode") : null, body.has("plate") ? body.getString("plate") : null);
            JSONObject product = product(r.store, body.optInt("product_id"));
            int productId = product.getInt("id");
            JSONObject report = bought(r.store, user, code, productId);
            if (report == null) {
                if (records(r, code, vehicle(r.store, code), productId) == 0) throw new ApiError(404, 404, "There are no records for this car.");
                pay(r.store, user, product.getLong("amount"));
                report = add(r.store, user, "report", new JSONObject().put("product_id", productId)
                        .put("type", product.optString("reportType", code[0])).put(code[0], code[1]).put("updated_at", Store.now()));
                report.put("url", r.store.root + "/reports/" + report.getInt("id") + ".pdf");
            }
            return new JSONObject().put("report", new JSONObject().put("url", report.getString("url")));
        });
        // The registry check of a plate, answered as the registry does: top-level status 200 with car and period, or 404.
        s.on("GET", "/public/gov/carcheck", r -> {
            JSONObject car = vehicle(r.store, code(null, r.q("license_plate")));
            if (car == null) {
                r.top.put("status", 404);
                return null;
            }
            r.top.put("status", 200).put("car", new JSONObject(car.getJSONObject("registry").toString())).put("period", car.get("owners"));
            return null;
        });
        // Plate recognition from a photo (multipart "plate"): there is no recognition engine here, so no plate is read.
        s.on("POST", "/plate/recognize", r -> {
            String type = r.headers.getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart/form-data")) throw new ApiError(400, 400, "Send a photo of the plate.");
            return new JSONObject().put("plate", JSONObject.NULL);
        });
    }

    /** {"vincode"|"plate", the code in upper case without spaces}; 400 without either. */
    private static String[] code(String vincode, String plate) {
        if (vincode != null && !vincode.isBlank()) return new String[]{"vincode", vincode.replace(" ", "").toUpperCase(Locale.ROOT)};
        if (plate != null && !plate.isBlank()) return new String[]{"plate", plate.replace(" ", "").toUpperCase(Locale.ROOT)};
        throw new ApiError(400, 400, "Enter a VIN or a plate number.");
    }

    private static JSONObject vehicle(Store store, String[] code) throws JSONException {
        JSONArray list = store.services.getJSONArray("vehicles");
        for (int i = 0; i < list.length(); i++) {
            if (code[1].equals(list.getJSONObject(i).optString(code[0]))) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject summary(Store store, JSONObject car) throws JSONException {
        return new JSONObject().put("make", car.getString("make")).put("model", car.getString("model")).put("year", car.get("year"))
                .put("engine", car.getString("engine")).put("photo", car.isNull("photo") ? JSONObject.NULL : store.image(car.getString("photo")).get("medium"));
    }

    /** The ads posted for the car: those whose VIN or plate is the code asked or the car's own. */
    private static JSONArray ads(Req r, String[] code, JSONObject car, boolean activeOnly) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject viewer = r.user();
        for (JSONObject ad : r.store.ads) {
            if (activeOnly && ad.optInt("status") != 1) continue;
            String vin = ad.isNull("vincode") ? null : ad.optString("vincode").toUpperCase(Locale.ROOT);
            String plate = ad.isNull("license_plate") ? null : ad.optString("license_plate").replace(" ", "").toUpperCase(Locale.ROOT);
            boolean match = code[1].equals(code[0].equals("vincode") ? vin : plate)
                    || car != null && vin != null && vin.equals(car.optString("vincode"))
                    || car != null && plate != null && plate.equals(car.optString("plate"));
            if (match) list.put(r.store.renderAd(ad, viewer));
        }
        return list;
    }

    /** Product 26 counts the ads ever posted for the car; the others the car's records of that product. */
    private static int records(Req r, String[] code, JSONObject car, int productId) throws JSONException {
        if (productId == 26) return ads(r, code, car, false).length();
        return car == null ? 0 : car.getJSONObject("records").optInt(String.valueOf(productId));
    }

    private static JSONObject bought(Store store, JSONObject user, String[] code, int productId) throws JSONException {
        for (JSONObject o : store.orders) {
            if (o.getString("kind").equals("report") && o.getInt("user_id") == user.getInt("id") && o.getInt("product_id") == productId
                    && code[1].equals(o.optString(code[0]))) return o;
        }
        return null;
    }

    /** The product with this id, or 404. */
    static JSONObject product(Store store, int id) throws JSONException {
        JSONObject p = store.product(id);
        if (p == null) throw new ApiError(404, 404, "There is no such service.");
        return p;
    }

    private static JSONObject find(JSONArray list, String key, int value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).has(key) && list.getJSONObject(i).getInt(key) == value) return list.getJSONObject(i);
        }
        return null;
    }

    /** The price leaves the balance, or the answer is error 150004. */
    static void pay(Store store, JSONObject user, long price) throws JSONException {
        if (!store.charge(user.getInt("id"), price)) throw new ApiError(400, 150004, "There is not enough money on your balance. Please top it up.");
    }

    /** Stores a bought service (the request's fields less "source") and answers it. */
    private static JSONObject add(Store store, JSONObject user, String kind, JSONObject fields) throws JSONException {
        JSONObject o = new JSONObject(fields.toString());
        o.remove("source");
        o.put("id", store.orders.size() + 1).put("kind", kind).put("user_id", user.getInt("id")).put("created_at", Store.now());
        store.orders.add(o);
        return o;
    }

    /** The stored order of this kind with this id, or 404. */
    static JSONObject order(Store store, String kind, String id) throws JSONException {
        for (JSONObject o : store.orders) if (o.getString("kind").equals(kind) && String.valueOf(o.getInt("id")).equals(id)) return o;
        throw new ApiError(404, 404, "Not found");
    }

    /** The order when the caller placed it; 401 without a token, 403 for another user's. */
    static JSONObject own(Req r, JSONObject order) throws JSONException {
        if (order.getInt("user_id") != r.requireUser().getInt("id")) throw new ApiError(403, 403, "This is not yours.");
        return order;
    }
}
