/*
 * The constructor writes static fields, so each new instance replaces the categories array and
 * context shared by all instances.
 */
package com.selbevia.mashinakg.models;

import android.content.Context;

import org.json.JSONArray;

public class TopCategorySlot {

    private static Context context;

    public static JSONArray categories;

    public TopCategorySlot(JSONArray categories, Context context) {
        TopCategorySlot.categories = categories;
        TopCategorySlot.context = context;
    }
}
