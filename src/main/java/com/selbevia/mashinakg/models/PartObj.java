/*
 * Turns one part listing's JSON into the object returned by AdModel.build, adding resolved names
 * and formatted prices. The condition and currency maps are read once from SharedData in the
 * constructor, while the make map is fetched on each build call. build picks a preview image,
 * resolves make and model names, formats each price entry and adds a prefix for dealers. It then
 * copies raw fields, plus tire or wheel fields chosen by type_id. Any JSONException is logged and
 * makes build return null.
 */
package com.selbevia.mashinakg.models;

import android.util.Log;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartObj extends AdModel {

    private final LinkedHashMap<String, JSONObject> currencyMap;
    private final LinkedHashMap<String, JSONObject> conditionMap;

    public PartObj(SharedData app) {
        super(app);

        conditionMap = app.getMapData("parts_condition");
        currencyMap = app.getMapData("currency");
    }

    @Override
    public JSONObject build(JSONObject obj) {
        try {
            JSONObject o = super.build(obj);

            LinkedHashMap<String, JSONObject> make_1 = this.app.getMapData("make_1");

            String imgUrl = "";
            String numOfImages = "";
            // images holds JSON array text, and the first element's thumb is the preview. The code
            // falls back to video_thumbnail only when both video fields are non-null and
            // non-empty; otherwise the preview stays empty.
            JSONArray searchImgs = new JSONArray(obj.getString("images"));
            String sPrice = "";
            String sYear = "";
            String price_other = "";
            String price_default = "";
            String price_id = "";

            if (searchImgs.length() > 0) {
                JSONObject imgObj = (JSONObject) searchImgs.get(0);
                imgUrl = imgObj.getString("thumb");
            }
            else if (!obj.isNull("video_url") && !obj.isNull("video_thumbnail") && obj.getString("video_url").length() > 0 && obj.getString("video_thumbnail").length() > 0) {
                imgUrl = obj.getString("video_thumbnail");
            }

            // Counts only the listed images, so it is "0" even when the video thumbnail is used.
            numOfImages = String.valueOf(searchImgs.length());


            String make = "";
            String model = "";
            // An unknown make id leaves both make and model empty. A model is looked up only when
            // its text is neither empty nor "null", and it must then parse as an integer, because
            // Integer.valueOf throws a NumberFormatException that this method does not catch.
            JSONObject m = make_1.get(obj.getString("make"));
            if (m != null) {
                make = m.getString("name");
                if (!obj.getString("model").equalsIgnoreCase("") && !obj.getString("model").equalsIgnoreCase("null")) {
                    JSONArray models = new JSONArray(m.getString("models"));
                    JSONObject model_obj = Utilities.findObjByIdFromJSON(models, Integer.valueOf(obj.getString("model")));
                    if (model_obj != null) {
                        model = model_obj.getString("name");
                    }
                }

            }


            JSONArray prices = new JSONArray(obj.getString("prices"));
            for (int i = 0; i < prices.length(); i++) {
                JSONObject priceObj = (JSONObject)prices.get(i);
                // Each price entry's id is a currency id, resolved against currencyMap.
                JSONObject currency = Utilities.findObjByIdFromMap(currencyMap, Integer.valueOf(priceObj.getString("id")));

                String price = "";
                try {
                    // Digits are grouped and the separators turned into spaces, so with a
                    // comma-grouping locale 1500000 becomes 1 500 000. Text that is not a whole
                    // number is kept as given.
                    Long l = Long.valueOf(priceObj.getString("price"));
                    price = String.format("%,d", l).replace(',', ' ');
                }
                catch (NumberFormatException e) {
                    price = priceObj.getString("price");
                }

                // price_id gets the bare formatted amount of the entry in the ad's own currency.
                // price_default gets the default currency's sign plus the amount, and sPrice gets
                // that entry's unformatted amount; a later default entry overwrites an earlier
                // one. Every other currency is appended to price_other as amount, sign and a
                // trailing space.
                if (currency.getString("id").equals(obj.getString("currency_id"))) {
                    price_id = price;
                }

                if (currency.getString("is_default").equals("1")) {
                    price_default = currency.getString("sign") + " " + price;
                    sPrice  = priceObj.getString("price");
                }
                else
                    price_other += price + " " + currency.getString("sign") + " ";
            }


            // For dealer_type 1, both strings get the "от " prefix, even when they are empty.
            if (!obj.isNull("dealer_type") && obj.getInt("dealer_type") == 1) {
                price_default = "от " + price_default;
                price_other = "от " + price_other;
            }


            sYear = obj.getString("year");

            o.put("type_id", obj.getString("type_id"));
            o.put("sPrice", sPrice);
            o.put("sYear", sYear);

            o.put("year", obj.getString("year"));
            o.put("unread_count", obj.getInt("unread_count"));

            o.put("imageUrl", imgUrl);
            o.put("make_id", obj.isNull("make") ? "" : obj.getString("make"));
            o.put("make", make);
            o.put("name", obj.getString("name"));

            o.put("model_id", obj.isNull("model") ? "" : obj.getString("model"));
            o.put("model", model);

            o.put("generation_id", obj.getString("generation_id").isEmpty() || obj.isNull("generation_id") ? "" : obj.getString("generation_id"));
            o.put("generation", obj.getString("generation").isEmpty() || obj.isNull("generation_id") ? "" : obj.getString("generation"));

            o.put("currency_id", obj.getString("currency_id"));
            o.put("price_id", price_id);
            o.put("price_default", price_default);

            o.put("price_other", price_other);
            o.put("numOfImages", numOfImages);
            o.put("images", obj.getString("images"));


            o.put("condition", obj.getString("condition"));
            o.put("featured_option", obj.getString("featured_option"));

            JSONObject condition = conditionMap.get(obj.getString("condition"));

            o.put("parts_condition", condition == null ? "" : condition.getString("name"));

            // type_id 31 copies the tire_* fields and 32 copies the wheel_* fields; any other type
            // adds neither set.
            if (Integer.parseInt(obj.getString("type_id")) == 31) {
                o.put("tire_size", obj.getString("tire_size"));
                o.put("tire_type", obj.getString("tire_type"));
                o.put("tire_width", obj.getString("tire_width"));
                o.put("tire_height", obj.getString("tire_height"));
            }
            else if (Integer.parseInt(obj.getString("type_id")) == 32) {
                o.put("wheel_type", obj.getString("wheel_type"));
                o.put("wheel_size", obj.getString("wheel_size"));
                o.put("wheel_pcd", obj.isNull("wheel_pcd") ? "" : obj.getString("wheel_pcd"));
            }

            // Stored as an int, whereas type_id above is stored as the original string.
            o.put("part_type_id", obj.getInt("type_id"));

            return o;
        } catch (JSONException e) {
            Log.d("MyActivity", "PartObj JSONException = " + e);
        }
        return null;
    }
}
