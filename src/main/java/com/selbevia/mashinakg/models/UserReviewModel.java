/*
 * Constructing an instance replaces the class-wide static data and context fields, so only the
 * latest values remain.
 */
package com.selbevia.mashinakg.models;

import android.content.Context;

import org.json.JSONObject;

public class UserReviewModel {

    private static Context context;

    public static JSONObject data;

    public UserReviewModel(Context context, JSONObject reviews) {
        UserReviewModel.data = reviews;
        UserReviewModel.context = context;
    }
}
