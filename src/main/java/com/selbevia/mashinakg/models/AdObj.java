/*
 * Turns one raw ad JSON from the server into a display-ready JSON object, adding vehicle fields to
 * what AdModel.build returns. The constructor loads lookup maps from SharedData, each keyed by an
 * id string. build then turns the ad's make, model, body, fuel, gearbox, colour, steering wheel
 * and currency ids into names through those maps, using empty strings when an id is unknown.
 * Prices are formatted per currency, and when app.isMashinaPlus() is true, price-deviation and
 * price-change hints are added. Any JSONException makes build log and return null instead of a
 * partial object.
 */
package com.selbevia.mashinakg.models;

import android.content.res.Resources;
import android.util.Log;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdObj extends AdModel {

    /**
     * Makes for the ad's vehicle type, keyed by make id. It is filled in build, not in the
     * constructor, because the map to load depends on each ad's type_id.
     */
    private LinkedHashMap<String, JSONObject> makeMap;
    private int cur_type_id;
    private final LinkedHashMap<String, JSONObject> bodyPassengerMap;
    private final LinkedHashMap<String, JSONObject> bodyCommercialMap;
    private final LinkedHashMap<String, JSONObject> fuelMap;
    private final LinkedHashMap<String, JSONObject> gearboxMap;
    private final LinkedHashMap<String, JSONObject> colorMap;
    private final LinkedHashMap<String, JSONObject> steeringWheelMap;
    private final LinkedHashMap<String, JSONObject> currencyMap;
    private final LinkedHashMap<String, JSONObject> otherCurrencyMap;
    /**
     * Display names for the special machinery type ids 8 to 15; ids 10 and 14 both map to the
     * autoloader string.
     */
    private final LinkedHashMap<Integer, String> specialMachineryBodyNames;

    public AdObj(SharedData app){

        super(app);

        // Each map is keyed by the string form of an id, so build can look values up directly with
        // the id strings it reads from the ad JSON.
        bodyPassengerMap = app.getMapData("body");
        bodyCommercialMap = app.getMapData("body_commercial");
        fuelMap = app.getMapData("fuel");
        gearboxMap = app.getMapData("gear_box");
        colorMap = app.getMapData("color");
        steeringWheelMap = app.getMapData("steering_wheel");
        currencyMap = app.getMapData("currency");
        otherCurrencyMap = app.getMapData("other_currency");

        specialMachineryBodyNames = new LinkedHashMap<>();
        specialMachineryBodyNames.put(8, SharedData.getContext().getResources().getString(R.string.truck_crane));
        specialMachineryBodyNames.put(9, SharedData.getContext().getResources().getString(R.string.bulldozer));
        specialMachineryBodyNames.put(10, SharedData.getContext().getResources().getString(R.string.autoloader));
        specialMachineryBodyNames.put(11, SharedData.getContext().getResources().getString(R.string.digger));
        specialMachineryBodyNames.put(12, SharedData.getContext().getResources().getString(R.string.agriculture_machine));
        specialMachineryBodyNames.put(13, SharedData.getContext().getResources().getString(R.string.groundscare_machine));
        specialMachineryBodyNames.put(14, SharedData.getContext().getResources().getString(R.string.autoloader));
        specialMachineryBodyNames.put(15, SharedData.getContext().getResources().getString(R.string.construction_machine));
    }

    /**
     * Starts from the base object built by AdModel and adds vehicle fields. The input's images,
     * prices and other_prices are JSON arrays stored as strings, so each is parsed again with new
     * JSONArray.
     */
    @Override
    public JSONObject build(JSONObject json){

        try {

            JSONObject ad = super.build(json);

            int type_id = json.getInt("type_id");
            // cur_type_id stays 0 in this class, so the make map is reloaded for the ad's own
            // type_id on every call, and ads of different types each resolve against their own
            // make list.
            if(makeMap == null || (makeMap != null && cur_type_id == 0)){ makeMap = app.getMapData("make_" + type_id); }

            JSONArray images = new JSONArray(json.getString("images"));
            String imageUrl = "";
            // With no images, the video thumbnail is used only when both video_url and
            // video_thumbnail are non-null and non-empty; otherwise imageUrl stays empty.
            if(images.length() > 0){imageUrl = ((JSONObject)images.get(0)).getString("thumb");}
            else if(!json.isNull("video_url") && !json.isNull("video_thumbnail") && json.getString("video_url").length() > 0 && json.getString("video_thumbnail").length() > 0){imageUrl = json.getString("video_thumbnail");}
            String numOfImages = String.valueOf(images.length());

            // Tagging Crashlytics with the ad's type, id and make before the lookups means a crash
            // further down is reported with the ad being parsed.
            FirebaseCrashlytics.getInstance().setCustomKey("type_id", type_id);
            FirebaseCrashlytics.getInstance().setCustomKey("ad_id", json.getInt("id"));
            FirebaseCrashlytics.getInstance().setCustomKey("make", json.getString("make"));

            String makeName = "";
            String modelName = "";
            // Stays 1 when the make or model is unknown or the model has no non-null
            // group_by_volume.
            int groupByVolume = 1;
            JSONObject make = makeMap.get(json.getString("make"));
            if(make != null){

                makeName = make.getString("name");

                // The make's models list is itself a JSON string; the ad's model id string is
                // turned into an int to match the model by id.
                JSONArray models = new JSONArray(make.getString("models"));
                JSONObject model = Utilities.findObjByIdFromJSON(models, Integer.valueOf(json.getString("model")));
                if(model != null){
                    modelName = model.getString("name");
                    if (model.has("group_by_volume") && !model.isNull("group_by_volume")) {
                        groupByVolume = model.getInt("group_by_volume");
                    }
                }

            }

            String id_type = "";
            if(json.has("body") && !json.isNull("body")){ id_type = json.getString("body"); }

            String typeName = "";
            // Body name priority: type 3 is always the tow truck label, then special machinery
            // ids, then motorbike ids, and only the remaining types use the body maps.
            if(type_id == 3){
                typeName = SharedData.getContext().getResources().getString(R.string.tow_truck);
            }else if(Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)){
                typeName = specialMachineryBodyNames.get(type_id);
            }else if(Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)){
                typeName = app.getMotoBodyName(type_id);
            }else {
                // Compared as strings: type_id "1" uses the passenger body map and any other type
                // the commercial one; an ad without body gives an empty id and so an empty name.
                JSONObject type = !json.getString("type_id").equals(String.valueOf(1)) ? bodyCommercialMap.get(id_type) : bodyPassengerMap.get(id_type);
                if (type != null) { typeName = type.getString("name"); }
            }

            String fuelName;
            JSONObject fuel = fuelMap.get(json.getString("fuel"));
            fuelName = fuel == null ? "" : fuel.getString("name");
            if(fuelName.isEmpty()){ fuelName = ""; }

            String steeringWheelName = "";
            JSONObject steeringWheel = steeringWheelMap.get(json.getString("steering_wheel"));
            steeringWheelName = steeringWheel == null ? "" : steeringWheel.getString("name");
            if(steeringWheelName.isEmpty()){ steeringWheelName = ""; }

            String gearboxName = "";
            JSONObject gearbox = gearboxMap.get(json.getString("gear_box"));
            gearboxName = gearbox == null ? "" : gearbox.getString("name");

            String priceDefault = "";
            String priceOther = "";
            String sPrice = "";
            JSONArray otherPrices = new JSONArray(json.getString("prices"));
            long priceId = 0;
            // Each entry pairs a currency id with a price. The entry whose currency matches the
            // ad's currency_id fills the default price fields, and every other entry fills
            // priceOther.
            for(int j=0; j<otherPrices.length();++j){

                JSONObject price = (JSONObject)otherPrices.get(j);
                JSONObject currency = Utilities.findObjByIdFromMap(currencyMap, Integer.valueOf(price.getString("id")));

                String tmpPrice;
                try {
                    // With comma grouping, 1250000 formats to "1,250,000" and becomes "1 250 000";
                    // a price that is not a whole number keeps its raw text.
                    long i_price = Long.valueOf(price.getString("price").toString());
                    tmpPrice = String.format("%,d", i_price).replace(',', ' ');
                } catch(NumberFormatException nfe) {
                    tmpPrice = price.getString("price");
                }

                if(currency.getInt("id") == json.getInt("currency_id")){

                    // priceId keeps the unformatted default price and is later compared with
                    // previous_price.
                    priceId = price.getLong("price");
                    // A zero price shows the negotiable label. Currency id 1 puts its sign after
                    // the number ("1 250 000 " plus sign); any other currency puts the sign first,
                    // with no space.
                    priceDefault = price.getInt("price") == 0 ? SharedData.getContext().getString(R.string.negotiable) : currency.getInt("id") == 1 ? tmpPrice + " " + currency.getString("sign") : currency.getString("sign") + tmpPrice;
                    // a negotiable default price also clears the other-currency price
                    if(price.getInt("price") == 0){ priceOther = ""; }
                    sPrice = price.getString("price");

                } else {
                    // Each non-default currency overwrites priceOther, so with several of them the
                    // last one in the array is kept.
                    priceOther = price.getInt("price") == 0 ? "" : currency.getInt("id") == 1 ? tmpPrice + " " + currency.getString("sign") : currency.getString("sign") + tmpPrice;
                }

            }

            String from = "";
            // The "from" prefix is added only when from_price is exactly 1, and it is also kept
            // for every entry of the other_prices string below.
            if(json.has("from_price") && !json.isNull("from_price") && json.getInt("from_price") == 1){
                from = SharedData.getContext().getResources().getString(R.string.from) + " ";
                priceDefault = from + priceDefault;
                priceOther = from + priceOther;
            }

            // Joins the other prices as number, space, sign, separated by "  •  ". For example,
            // entries 10000 and 12500 give "10 000 A  •  12 500 B", where A and B are their signs,
            // with "from " before each entry when set.
            String otherPricesStr = from;
            if(json.has("other_prices") && !json.isNull("other_prices")){
                JSONArray otherPricesArr = new JSONArray(json.getString("other_prices"));
                int otherPricesLast = otherPricesArr.length()-1;
                for(int z=0; z<otherPricesArr.length();++z){

                    JSONObject otherPrice = (JSONObject)otherPricesArr.get(z);
                    JSONObject otherCurrency = Utilities.findObjByIdFromMap(otherCurrencyMap, Integer.valueOf(otherPrice.getString("id")));
                    String tmpOtherPrice;
                    try {
                        long i_price = Long.valueOf(otherPrice.getString("price").toString());
                        tmpOtherPrice = String.format("%,d", i_price).replace(',', ' ');
                    } catch(NumberFormatException nfe) {
                        tmpOtherPrice = otherPrice.getString("price");
                    }
                    otherPricesStr += tmpOtherPrice + " " + otherCurrency.getString("sign");
                    if(z!=otherPricesLast){ otherPricesStr += "  •  " + from; }

                }
            }

            if(app.isMashinaPlus()){

                if (json.has("price_deviation") && !json.isNull("price_deviation")) {
                    // Rounded to two decimals, so -7.456 becomes -7.46. Values from -5 to 5 read
                    // as a fair price; below -5 the label shows the positive figure "7.46"; above
                    // 5 no deviation key is added.
                    double dev = Math.round(json.getDouble("price_deviation") * 100.0) / 100.0;

                    if (dev >= -5.00 && dev <= 5.00) {
                        ad.put("price_deviation", SharedData.getContext().getResources().getString(R.string.fair_price));
                    } else if (dev < -5.00) {
                        ad.put("price_deviation", SharedData.getContext().getResources().getString(R.string.below_market_price_than, String.valueOf(-dev)));
                    }
                }

                if (json.has("previous_price") && !json.isNull("previous_price")) {
                    // An unchanged price adds nothing; a current price below the previous one
                    // gives "move_down", and one above it gives "move_up".
                    if (priceId != json.getInt("previous_price")) {
                        ad.put("previous_price", priceId < json.getInt("previous_price") ? "move_down" : "move_up");
                    }
                }
            }

            String colorName = "";
            // Black is the fallback when the colour id is unknown; a known colour's hex digits get
            // a "#" prefix.
            String colorHex = "#000000";
            JSONObject color = colorMap.get(json.getString("color"));
            if(color != null){
                colorName = color.getString("name").isEmpty() ? "" : color.getString("name");
                colorHex = "#" + color.getString("color");
            }

            String mileage = "";
            if(json.has("mileage") && !json.isNull("mileage")){
                // Zero or negative mileage is treated as absent, so both mileage keys become empty
                // strings.
                mileage = json.getInt("mileage") > 0 ? json.getString("mileage") : "";
            }

            String modID = json.getString("modification_id").isEmpty() ? "" : json.getString("modification_id");
            String modName = json.getString("modification").isEmpty() ? "" : json.getString("modification");
            // getString returns the text "null" for a JSON null, so that text is treated as no
            // generation as well.
            String generation = (json.getString("generation_id").isEmpty() || json.getString("generation_id").equals("null")) ? "" : json.getString("generation_id");
            String generationName = json.isNull("generation") || json.getString("generation").isEmpty() ? "" : json.getString("generation");

            String serieName = "";
            if(json.has("serie") && !json.isNull("serie") && !json.getString("serie").isEmpty()){
                serieName = json.getString("serie");
            }

            String volumeName = "";
            // An engine volume of "0" counts as none. With no volume, "engine" shows only the fuel
            // name; otherwise it is the volume, its unit, " / " and the fuel.
            if(!json.getString("engine_volume").isEmpty() && !json.getString("engine_volume").equals("0")){
                volumeName = json.getString("engine_volume") + " " + SharedData.getContext().getResources().getString(R.string.volume_unit);
            }

            ad.put("type_id", json.getString("type_id"));
            ad.put("sPrice", sPrice);
            ad.put("sYear", json.getString("year"));
            ad.put("year", json.getString("year"));
            ad.put("imageUrl", imageUrl);
            ad.put("make_id", json.getString("make"));
            ad.put("make", makeName);
            ad.put("model_id", json.getString("model"));
            ad.put("model", modelName);
            ad.put("currency_id", json.getString("currency_id"));
            ad.put("price_id", priceId);
            ad.put("price_default", priceDefault);
            ad.put("price_other", priceOther);
            ad.put("other_prices", otherPricesStr);
            // org.json's put removes the key when the value is null, so total_price, fuel_id and
            // is_autocredit_eligible are left out of the result when the input has null.
            ad.put("total_price", !json.isNull("total_price") ? json.getInt("total_price") : null);
            ad.put("color_id", json.getString("color"));
            ad.put("color", colorName);
            ad.put("colorHex", colorHex);
            ad.put("numOfImages", numOfImages);
            ad.put("images", json.getString("images"));
            ad.put("engine_volume_raw", json.getString("engine_volume"));
            ad.put("engine_volume", volumeName);
            ad.put("engine", volumeName.isEmpty() ? fuelName : json.getString("engine_volume") + " " + SharedData.getContext().getResources().getString(R.string.volume_unit) + " / " + fuelName);
            ad.put("fuel_id", !json.isNull("fuel") ? json.getInt("fuel") : null);
            ad.put("fuel", fuelName);
            ad.put("body_id", id_type);
            ad.put("body", typeName);
            ad.put("gear_box_id", json.getString("gear_box"));
            ad.put("gear_box", gearboxName);
            ad.put("mileage_id", mileage);
            // Displayed mileage goes through Utilities.roundToThousand before the km unit is
            // appended, while mileage_id keeps the exact value.
            ad.put("mileage", mileage.isEmpty() ? "" : Utilities.roundToThousand(mileage) + " " + SharedData.getContext().getResources().getString(R.string.km_unit));
            ad.put("transmission", json.getString("transmission"));
            ad.put("steering_wheel_id", json.getString("steering_wheel"));
            ad.put("steering_wheel", steeringWheelName);
            ad.put("condition", json.getString("condition"));
            ad.put("customs", json.getString("customs"));
            // These values are copied exactly as they appear, so a JSON null stays as
            // JSONObject.NULL under its key.
            ad.put("registration_country", json.get("registration_country"));
            ad.put("optics", json.get("optics"));
            ad.put("media", json.get("media"));
            ad.put("interior", json.get("interior"));
            ad.put("exterior", json.get("exterior"));
            ad.put("safety", json.get("safety"));
            ad.put("configuration", json.get("configuration"));
            ad.put("generation_id", generation);
            ad.put("generation", generationName);
            ad.put("serie", serieName);
            ad.put("group_by_volume", groupByVolume);
            ad.put("modification_id", modID);
            ad.put("modification", modName);
            ad.put("other_option", json.getString("other_option"));
            ad.put("exchange", json.getString("exchange"));
            ad.put("featured_option", json.getString("featured_option"));
            ad.put("installment", json.get("installment"));
            ad.put("vincode", json.isNull("vincode") ? "" : json.get("vincode"));
            ad.put("license_plate", !json.isNull("license_plate") ? json.get("license_plate") : "");
            ad.put("vincode_data", json.get("vincode_data"));
            ad.put("license_plate_data", json.get("license_plate_data"));
            ad.put("hide_license_plate", json.isNull("hide_license_plate") ? 0 : json.get("hide_license_plate"));
            ad.put("is_autocredit_eligible", json.isNull("is_autocredit_eligible") ? null : json.get("is_autocredit_eligible"));

            // Optional keys are added only when present and non-null, so readers must check has()
            // for them.
            if(json.has("credit") && !json.isNull("credit")){ ad.put("credit", json.get("credit")); }
            if(json.has("lead") && !json.isNull("lead")){ ad.put("lead", json.get("lead")); }

            if(json.has("complectation") && !json.isNull("complectation")){ ad.put("complectation", json.get("complectation")); }
            if(json.has("warranty") && !json.isNull("warranty")){ ad.put("warranty", json.get("warranty")); }

            // The dealer sticker id is stored as its display name, found through SharedData.
            if(json.has("dealer_sticker") && !json.isNull("dealer_sticker")){ ad.put("dealer_sticker", app.getDealerStickerName(json.getInt("dealer_sticker"))); }
            if(json.has("body_data") && !json.isNull("body_data")){ ad.put("body_data", json.get("body_data")); }
            if(json.has("serie_id") && !json.isNull("serie_id")){ ad.put("serie_id", json.get("serie_id")); }
            // original_language and community_car are copied whenever the key exists, even when
            // the value is null.
            if(json.has("original_language") ){ ad.put("original_language", json.get("original_language")); }
            if(json.has("community_car") ){ ad.put("community_car", json.get("community_car")); }
            if(json.has("paid_sticker") && !json.isNull("paid_sticker")){ ad.put("paid_sticker", json.get("paid_sticker")); }

            return ad;

        } catch (JSONException e) {
            // Only JSONException is caught here; it is logged and the method falls through to
            // return null.
            Log.d("MyActivity", "AdObj JSONException = " + e);
        }

        return null;
    }
}
