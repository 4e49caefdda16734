/*
 * Extends the AdModel.build result for a service listing with a preview image, name, category id
 * and image data taken from service_images. A JSONException is logged and yields null.
 */
package com.selbevia.mashinakg.models;

import android.util.Log;

import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceObj extends AdModel {
    public ServiceObj(SharedData app) {
        super(app);
    }

    @Override
    public JSONObject build(JSONObject obj) {
        try {
            JSONObject o = super.build(obj);

            String imgUrl = "";
            JSONArray searchImgs = new JSONArray(obj.getString("service_images"));

            // The first service image's thumb is used when there is one. Otherwise the video
            // thumbnail is used only when video_url and video_thumbnail are both non-null and
            // non-empty.
            if (searchImgs.length() > 0) {
                JSONObject imgObj = (JSONObject)searchImgs.get(0);
                imgUrl = imgObj.getString("thumb");
            }
            else if (!obj.isNull("video_url") && !obj.isNull("video_thumbnail") && obj.getString("video_url").length() > 0 && obj.getString("video_thumbnail").length() > 0) {
                imgUrl = obj.getString("video_thumbnail");
            }

            // Counts only service_images, so a listing with only a video reports "0".
            String numOfImages = String.valueOf(searchImgs.length());

            o.put("service_category_id", obj.getInt("service_category_id"));
            o.put("imageUrl", imgUrl);
            o.put("name", obj.getString("name"));

            o.put("numOfImages", numOfImages);

            o.put("images", obj.getString("service_images"));

            return o;
        } catch (JSONException e) {
            Log.d("MyActivity", "ServiceObj JSONException = " + e);
        }
        return null;
    }
}
