/*
 * Builds lists of ad-status entries, each a JSON object with a localized name, a count under value
 * and a numeric status code. One overload gives a fixed set with zero counts. The other reads
 * counts from a response keyed by status codes as strings, and includes each status only when its
 * rule matches. Both overloads read label text from the given Activity's resources.
 */
package com.selbevia.mashinakg.models;

import android.app.Activity;
import android.util.Log;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAdModel {

    private SharedData app;

    private static Activity context;


    /**
     * Returns active (1), archive (5), review (6) and blocked (3) in that order, all with value 0.
     * A JSONException is swallowed, leaving the list with the entries added before it.
     */
    public static ArrayList<JSONObject> populateAdsList(Activity context) {
        ArrayList<JSONObject> adStatuses = new ArrayList<>();

        try {
            JSONObject activeNum = new JSONObject();
            activeNum.put("name", context.getResources().getString(R.string.STATUS_ACTIVE));
            activeNum.put("value", 0);
            activeNum.put("status", 1);
            adStatuses.add(activeNum);

            JSONObject inActiveNum = new JSONObject();
            inActiveNum.put("name", context.getResources().getString(R.string.STATUS_INARCHIVE));
            inActiveNum.put("value", 0);
            inActiveNum.put("status", 5);
            adStatuses.add(inActiveNum);

            JSONObject inReviewNum = new JSONObject();
            inReviewNum.put("name", context.getResources().getString(R.string.STATUS_INREVIEW));
            inReviewNum.put("value", 0);
            inReviewNum.put("status", 6);
            adStatuses.add(inReviewNum);

            JSONObject blckActiv = new JSONObject();
            blckActiv.put("name", context.getResources().getString(R.string.STATUS_BLOCKED_BY_MODERATOR));
            blckActiv.put("value", 0);
            blckActiv.put("status", 3);
            adStatuses.add(blckActiv);
        } catch (JSONException ignored) {}

        return adStatuses;
    }

    /**
     * Entries come in the order unpaid (4), active (1), inactive (5). Unpaid and inactive appear
     * only with a count above 0, while active appears whenever its key exists, even at 0. For
     * {"1":3,"5":0} the result holds just the active entry with value 3. A count that is not an
     * integer makes getInt throw; the error is logged and the entries built so far are returned.
     */
    public static JSONArray populateAdsList(Activity context, JSONObject statusesResponse) {
        JSONArray adStatuses = new JSONArray();

        try {
            if (statusesResponse.has(String.valueOf(4)) && statusesResponse.getInt(String.valueOf(4)) > 0) {
                JSONObject unpaidNum = new JSONObject();
                unpaidNum.put("name", context.getResources().getString(R.string.unpaid));
                unpaidNum.put("value", statusesResponse.get(String.valueOf(4)));
                unpaidNum.put("status", 4);
                adStatuses.put(unpaidNum);
            }


            if (statusesResponse.has(String.valueOf(1))) {
                JSONObject activeNum = new JSONObject();
                activeNum.put("name", context.getResources().getString(R.string.STATUS_ACTIVE));
                activeNum.put("value", statusesResponse.get(String.valueOf(1)));
                activeNum.put("status", 1);
                adStatuses.put(activeNum);
            }


            if (statusesResponse.has(String.valueOf(5)) && statusesResponse.getInt(String.valueOf(5)) > 0) {
                JSONObject inactiveNum = new JSONObject();
                inactiveNum.put("name", context.getResources().getString(R.string.STATUS_INACTIVE));
                inactiveNum.put("value", statusesResponse.get(String.valueOf(5)));
                inactiveNum.put("status", 5);
                adStatuses.put(inactiveNum);
            }
        } catch (JSONException e) {
           Log.d("MyActivity", "populateAdsList() JSONException = " + e);
        }

        return adStatuses;
    }
}
