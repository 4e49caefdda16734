/*
 * Turns one community post from the server into a display JSON object whose keys match ad objects
 * (ad_id, dealer_name, town, imageUrl), so posts can be shown the same way as ads. build reads
 * dates, media, text and counters from the input and adds fixed values: an empty town and the
 * logbook label as the dealer name. Any JSONException is logged and build returns null.
 */
package com.selbevia.mashinakg.models;

import android.util.Log;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPostModel {

    public SharedData app;

    public CommunityPostModel(SharedData app){
        this.app = app;
    }

    public JSONObject build(JSONObject json){

        try {

            String updated_at = json.getString("updated_at");
            // True when the post was never edited, that is, when created_at and updated_at are
            // equal strings; it drives upped_at_icon below.
            boolean isUpdated = json.getString("created_at").equals(updated_at);

            JSONArray images = new JSONArray(json.getString("media"));
            String imageUrl = images.length() > 0 ? ((JSONObject)images.get(0)).getString("thumb") : "";
            // Same fallback as for ads: with no media, the video thumbnail is used only when both
            // video fields are non-empty.
            if(images.length() == 0 && !json.isNull("video_url") && !json.isNull("video_thumbnail") && json.getString("video_url").length() > 0 && json.getString("video_thumbnail").length() > 0){
                imageUrl = json.getString("video_thumbnail");
            }

            String created_at = Utilities.parseDate(json.getString("created_at"));
            String created_at_human = Utilities.parseToHumanDate(json.getString("created_at"));
            String uppedAt = Utilities.parseDate(updated_at);
            String uppedAtHuman = Utilities.parseToHumanDate(updated_at);
            String sDate = Utilities.parseDateToTimestamp(json.getString("created_at"));

            String text = "";
            // Strips HTML tags with a regex and then trims, so "<p>Hi</p> " becomes "Hi"; a null
            // or empty text leaves an empty description.
            if(!json.getString("text").isEmpty() && !json.isNull("text")){ text = json.getString("text").replaceAll("\\<[^>]*>","").trim(); }

            JSONObject post = new JSONObject();

            if(json.has("title") && !json.isNull("title")){ post.put("name", json.getString("title")); }

            post.put("ad_id", json.getInt("id"));
            post.put("sDate", sDate);
            // "0" marks an unedited post and "1" an edited one.
            post.put("upped_at_icon", isUpdated ? "0" : "1");
            post.put("created_at", created_at);
            post.put("created_at_human", created_at_human);
            post.put("upped_at", uppedAt);
            post.put("upped_at_human", uppedAtHuman);
            post.put("description", text);
            post.put("imageUrl", imageUrl);
            post.put("slug", json.getString("slug"));
            post.put("user_id", json.getString("user_id"));
            post.put("user_image", json.get("user_image"));
            post.put("user_name", json.get("user_name"));
            post.put("user_hash", json.get("user_hash"));
            post.put("status", json.get("status"));
            post.put("category", json.get("category"));
            post.put("comment_count", json.getString("comment_counter"));
            post.put("comment_count", json.getString("comment_counter"));
            post.put("counter", json.getInt("view_counter"));
            post.put("town", "");
            post.put("dealer_name",  SharedData.getContext().getResources().getString(R.string.logbook));

            if(json.has("other_type") && !json.isNull("other_type")){ post.put("other_type", json.get("other_type")); }

            return post;

        } catch (JSONException e) {
            // Any missing required key (id, slug, user_id, counters, dates) ends here, and the
            // caller receives null.
            Log.d("MyActivity", "CommunityPostModel JSONException = " + e);
        }

        return null;
    }
}
