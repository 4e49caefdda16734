/*
 * Turns a raw ad JSON object into a flattened, display-ready copy. Region and town ids are
 * resolved to names, timestamps are formatted several ways, and optional or null fields get fixed
 * defaults. The region lookup map is fetched from SharedData once in the constructor and used by
 * every build call. build copies only the keys it lists, so other input keys are dropped. If a
 * required key is missing or has the wrong type, it logs and returns null.
 */
package com.selbevia.mashinakg.models;

import android.util.Log;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdModel {
    public SharedData app;
    /**
     * Maps a region id (as a string) to a region object holding "name" and a "towns" JSON array
     * string.
     */
    private final LinkedHashMap<String, JSONObject> regionMap;

    protected AdModel(SharedData app) {
        super();
        this.regionMap =  app.getMapData("region");
        this.app = app;
    }

    protected JSONObject build(final JSONObject ad){
        try {
            // An unknown region leaves both names empty. A town is looked up only when the ad has
            // a non-empty town id, by parsing the region's towns string and matching the integer
            // id.
            JSONObject regionObj = regionMap.get(ad.getString("region"));
            String regionName = "";
            String townName = "";
            if (regionObj != null){
                regionName = regionObj.getString("name");
                if (!ad.isNull("town") && !ad.getString("town").isEmpty()) {
                    final JSONObject townObj = Utilities.findObjByIdFromJSON(
                            new JSONArray(regionObj.getString("towns")), Integer.parseInt(ad.getString("town")));
                    if(townObj != null) {
                        townName = townObj.getString("name");
                    }
                }
            }

            // service_upped_at is used when present and non-null, otherwise upped_at. The icon
            // flag is "1" when that time differs from created_at and "0" when they are equal.
            final String uppedAt = ad.has("service_upped_at") && !ad.isNull("service_upped_at") ?
                    ad.getString("service_upped_at") : ad.getString("upped_at");
            String adIconUppedAt = !ad.getString("created_at").equals(uppedAt) ? "1" : "0";

            // Utilities formats each date into a custom form and a human-readable form. created_at
            // is also converted to the timestamp string stored as sDate.
            String createdAtCustom = Utilities.parseDate(ad.getString("created_at"));
            String createdAtHuman = Utilities.parseToHumanDate(ad.getString("created_at"));

            String uppedAtCustom = Utilities.parseDate(uppedAt);
            String uppedAtHuman = Utilities.parseToHumanDate(uppedAt);

            String parsedDate = Utilities.parseDateToTimestamp(ad.getString("created_at"));

            final String description = !ad.getString("description").isEmpty() && !ad.isNull("description") ?
                    ad.getString("description") : "";

            JSONObject ad2 = new JSONObject();
            if(ad.has("name") && !ad.isNull("name")) {
                ad2.put("name", ad.getString("name"));
            }
            // Keys read with getInt, getString, getJSONArray or get are required: a missing one
            // throws, and build returns null.
            ad2.put("ad_id", ad.getInt("id"));
            ad2.put("sDate", parsedDate);
            ad2.put("is_favourite", ad.getInt("is_favourite"));
            ad2.put("unread_count", ad.getInt("unread_count"));
            ad2.put("region_id", ad.getString("region"));
            ad2.put("region", regionName);
            ad2.put("town_id", ad.getString("town"));
            ad2.put("town", townName);
            ad2.put("upped_at_icon", adIconUppedAt);
            ad2.put("created_at", createdAtCustom);
            ad2.put("created_at_human", createdAtHuman);
            ad2.put("upped_at", uppedAtCustom);
            ad2.put("upped_at_human", uppedAtHuman);
            ad2.put("description", description);
            ad2.put("phone", ad.getString("phone"));
            ad2.put("phones", ad.getJSONArray("phones"));
            ad2.put("slug", ad.getString("slug"));
            ad2.put("user_id", ad.getString("user_id"));
            // Optional counters fall back to 0 when missing or JSON null.
            ad2.put("comment_allowed", ad.has("comment_allowed") && !ad.isNull("comment_allowed") ? ad.getInt("comment_allowed") : 0);
            ad2.put("counter", ad.getInt("counter"));
            ad2.put("dealer_name", ad.get("dealer_name"));
            ad2.put("dealer_type", ad.get("dealer_type"));
            ad2.put("dealer_id", ad.has("dealer_id") && !ad.isNull("dealer_id")? ad.get("dealer_id") : 0);
            ad2.put("dealer_plan_id", ad.has("dealer_plan_id") && !ad.isNull("dealer_plan_id")? ad.getInt("dealer_plan_id") : 0);
            ad2.put("dealer_slug", ad.getString("dealer_slug"));
            ad2.put("user_image", ad.get("user_image"));
            ad2.put("user_name", ad.get("user_name"));
            ad2.put("user_hash", ad.get("user_hash"));
            ad2.put("status", ad.get("status"));
            ad2.put("block_reason", ad.get("block_reason"));
            ad2.put("comment_count", ad.has("comment_count") && !ad.isNull("comment_count")? ad.getInt("comment_count") : 0);
            ad2.put("favourite_counter", ad.has("favourite_counter") && !ad.isNull("favourite_counter")? ad.getInt("favourite_counter") : 0);
            if(ad.has("banner")) {
                ad2.put("banner", ad.get("banner"));
            }
            if(ad.has("other_type") && !ad.isNull("other_type")) {
                ad2.put("other_type", ad.get("other_type"));
            }
            ad2.put("is_top", ad.get("is_top"));
            // isNull is true for both a missing key and JSON null, so each *_until date becomes an
            // empty string in either case.
            ad2.put("topped_until", ad.isNull("topped_until") ? "" : ad.get("topped_until"));
            ad2.put("is_vip", ad.get("is_vip"));
            ad2.put("vipped_until", ad.isNull("vipped_until") ? "" : ad.get("vipped_until"));
            ad2.put("ad_color", ad.get("ad_color"));
            ad2.put("ad_dark_color", ad.get("ad_dark_color"));
            ad2.put("colored_until", ad.isNull("colored_until") ? "" : ad.get("colored_until"));
            ad2.put("is_autoup", ad.get("is_autoup"));
            ad2.put("autoup_until", ad.isNull("autoup_until") ? "" : ad.get("autoup_until"));
            ad2.put("is_urgent", ad.get("is_urgent"));
            ad2.put("urgent_until", ad.isNull("urgent_until") ? "" : ad.get("urgent_until"));
            // With org.json, putting a null value removes the key. So when premium_gradient,
            // premium_dark_gradient or is_paid is absent, that key is simply missing from the
            // result.
            ad2.put("premium_gradient", ad.has("premium_gradient") ? ad.get("premium_gradient") : null);
            ad2.put("premium_dark_gradient", ad.has("premium_dark_gradient") ? ad.get("premium_dark_gradient") : null);
            ad2.put("is_premium", ad.has("is_premium") && !ad.isNull("is_premium") ? ad.get("is_premium") : 0);
            ad2.put("premium_until", ad.has("premium_until") && !ad.isNull("premium_until") ?  ad.get("premium_until") : "");
            ad2.put("video_url", ad.get("video_url"));
            ad2.put("video_thumbnail", ad.get("video_thumbnail"));
            ad2.put("is_paid", ad.has("is_paid") ? ad.get("is_paid") : null);
            return ad2;
        } catch (JSONException e) {
            Log.d("MyActivity", "AdModel JSONException = " + e);
        }
        return null;
    }
}
