/*
 * Stores a category list, its context, a key and a type id in static fields, so each new instance
 * replaces the values seen through every reference.
 */
package com.selbevia.mashinakg.models;

import android.content.Context;

import org.json.JSONArray;

public class CategoriesSlot {

    private static Context context;
    public static  JSONArray categories;
    public static int type_id;
    public static String key;

    public CategoriesSlot(JSONArray categories, Context context, String key, int type_id){

        this.categories = categories;
        this.context = context;
        this.key = key;
        this.type_id = type_id;

    }

}
