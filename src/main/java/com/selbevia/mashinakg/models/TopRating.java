/*
 * Each construction overwrites the static data and context fields that every instance shares.
 */
package com.selbevia.mashinakg.models;

import android.content.Context;

import org.json.JSONObject;

public class TopRating {

    private static Context context;

    public static JSONObject data;

    public TopRating(Context context, JSONObject mTop) {
        TopRating.data = mTop;
        TopRating.context = context;
    }
}
