/*
 * Wraps one JSON object, holding the reference the constructor receives.
 */
package com.selbevia.mashinakg.models;

import org.json.JSONObject;

public class SavedSearchAd {
    public JSONObject jsonObject;

    public SavedSearchAd(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
