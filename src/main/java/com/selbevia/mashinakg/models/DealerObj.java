/*
 * Converts a dealer JSON object into a new JSONObject that carries a fixed set of dealer fields
 * and normalises two of them. The constructor reads eight lookup maps from SharedData by key.
 * build works only from its argument and returns null when the input lacks a key it reads.
 */
package com.selbevia.mashinakg.models;

import com.selbevia.mashinakg.common.SharedData;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerObj
{
	private final LinkedHashMap<String, JSONObject> makeMap;
	private final LinkedHashMap<String, JSONObject> regionMap;
	private final LinkedHashMap<String, JSONObject> bodyMap;
	private final LinkedHashMap<String, JSONObject> fuelMap;
	private final LinkedHashMap<String, JSONObject> gearboxMap;
	private final LinkedHashMap<String, JSONObject> currencyMap;
	private final LinkedHashMap<String, JSONObject> colorMap;
	private final LinkedHashMap<String, JSONObject> steeringWheelMap;

	public DealerObj(SharedData app)
	{
		makeMap = app.getMapData("make");
		regionMap = app.getMapData("region");
		bodyMap = app.getMapData("body");
		fuelMap = app.getMapData("fuel");
		gearboxMap = app.getMapData("gear_box");
		currencyMap = app.getMapData("currency");
		colorMap = app.getMapData("color");
		steeringWheelMap = app.getMapData("steering_wheel");
	}

	/**
	 * Each get or getString on an absent key throws JSONException, so one missing field makes the
	 * whole call return null instead of a partial object; callers must check for null.
	 */
	public JSONObject build(JSONObject o)
	{
		try {
			String description;
			// A description sent as the literal text "null" becomes an empty string, so
			// {"description":"null"} yields "". The key itself must exist, or build returns null.
			if (o.getString("description").equals("null"))
				description = "";
			else
				description = o.getString("description");

			String moto_ad_count;
			// Unlike the other counts, moto_ad_count is optional. When it is absent or JSON null
			// it defaults to the string "0", so input without it still builds.
			if (o.has("moto_ad_count") && !o.isNull("moto_ad_count"))
				moto_ad_count = o.getString("moto_ad_count");
			else
				moto_ad_count = "0";

			JSONObject result = new JSONObject();

			// Values are copied unchanged, so a JSON null in the input passes through as
			// JSONObject.NULL rather than being dropped.
			result.put("id", o.get("id"));
			result.put("name", o.get("name"));
			result.put("description", description);
			result.put("type", o.get("type"));
			result.put("logo_path", o.get("logo_path"));
			result.put("address", o.get("address"));
			result.put("website", o.get("website"));
			result.put("email", o.get("email"));
			result.put("phone", o.get("phone"));
			result.put("banner_path", o.get("banner_path"));

			result.put("latitude", o.get("latitude"));
			result.put("longitude", o.get("longitude"));

			result.put("skype", o.get("skype"));
			result.put("website", o.get("website"));
			result.put("instagram", o.get("instagram"));
			result.put("facebook", o.get("facebook"));
			result.put("email", o.get("email"));
			result.put("phones", o.get("phones"));
			result.put("work_schedule", o.get("work_schedule"));

			result.put("ad_count", o.get("ad_count"));
			result.put("commercial_ad_count", o.get("commercial_ad_count"));
			result.put("spec_ad_count", o.get("spec_ad_count"));
			result.put("moto_ad_count", moto_ad_count);
			result.put("part_ad_count", o.get("part_ad_count"));
			result.put("service_ad_count", o.get("service_ad_count"));
			result.put("buy_ad_count", o.get("buy_ad_count"));
			result.put("total_ad_count", o.get("total_ad_count"));

			return result;

		}
		catch(JSONException e) {
			// Null here is the only signal of malformed input, because the exception is not
			// rethrown.
			return null;
		}
	}
}
