/*
 * Builds the second page of the passenger ad form: color, mileage, options, a condition row
 * defaulted from shared data, a customs row preset to "1", other options and a trailing blank row.
 * Besides filling its own LinkedHashMap, onCreate writes the condition and customs defaults into
 * the activity's static postParams, so postParams must exist before this fragment is created.
 * setDataStr stores a field's value and, for mileage, marks whether the entry is valid. The
 * SharedData app and the click listener come from onAttach, and the adapter is built over the same
 * map in onActivityCreated.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.SearchItem;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPassengerAdViewFragment2 extends ListFragment {

    ListFragmentItemClickListener ifaceItemClickListener;

    public PostAdAdapter postAdAdapter;
    /**
     * Insertion order gives the row order; setDataStr and the activity's click handler change
     * items in place.
     */
    public LinkedHashMap<String, SearchItem> items;

    private SharedData app;
    private PostPassengerAdView parentView;

    public PostPassengerAdViewFragment2() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_post_ad_view_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new LinkedHashMap<>();
        items.put("color", new SearchItem(getResources().getString(R.string.color), getResources().getString(R.string.color) + " *", "", 0,"color", true, -1, true));
        // The mileage title joins the mileage label, a comma and space, the unit string and the
        // required marker.
        items.put("mileage", new SearchItem(getResources().getString(R.string.mileage), getResources().getString(R.string.mileage) + ", " + getResources().getString(R.string.mileage_unit) + " *", "",3,"mileage", true, -1, true));
        items.put("configuration", new SearchItem(getResources().getString(R.string.options), getResources().getString(R.string.options), "",0,"configuration", true, -1, false));
        // The default condition is the first value of the shared condition map; an empty map makes
        // get(0) throw, which skips both the row and its parameter.
        JSONArray potentialArray = new JSONArray(app.getMapData("condition").values());
        try {
            JSONObject obj = (JSONObject) potentialArray.get(0);
            SearchItem item = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), obj.getString("name"), 0, "condition", true, 0, false);
            item.dataStr = potentialArray.toString();
            items.put(item.key, item);
            // Records the default condition id alongside the row's default.
            PostPassengerAdView.postParams.put("condition", obj.getString("id"));
        } catch (JSONException ignored) {}
        // Customs starts with dataStr "1", and the same "1" is written to postParams so the row
        // and the request parameters agree.
        SearchItem item = new SearchItem(getResources().getString(R.string.customs), getResources().getString(R.string.customs), "", 1, "customs", true, -1, false);
        item.dataStr = "1";
        items.put("customs", item);
        try {
            PostPassengerAdView.postParams.put("customs", "1");
        } catch (JSONException ignored) {}
        items.put("other_option", new SearchItem(getResources().getString(R.string.other_option), getResources().getString(R.string.other_option), "",0,"other_option", true, -1, false));
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, false));
    }

    /**
     * Stores newData on the row under key; the key must already be in items. For mileage, a
     * non-empty value that Utilities.isValidMileage accepts sets selectedIndex 0 and valStatus
     * "normal"; anything else, such as an empty string, sets selectedIndex -1 and leaves valStatus
     * as it was.
     */
    public void setDataStr(String key, String newData) {
        SearchItem item = items.get(key);
        item.dataStr = newData;
        if (key.equals("mileage")) {
            if (!newData.isEmpty() && Utilities.isValidMileage(newData)) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ifaceItemClickListener.onListFragment2ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires a PostPassengerAdView host; the adapter is created here, so postAdAdapter is
        // null until then.
        PostPassengerAdView postActivity = (PostPassengerAdView) getActivity();

        postAdAdapter = new PostAdAdapter(postActivity);
        postAdAdapter.setCallback(postActivity);
        postAdAdapter.setData(items);
        setListAdapter(postAdAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onCreate reads app, so it must be assigned here first; the host must implement this
        // fragment's listener interface or the cast fails.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            app = (SharedData) activity.getApplication();
            app.refreshIfNeeded();
            ifaceItemClickListener = (ListFragmentItemClickListener) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public interface ListFragmentItemClickListener {
        void onListFragment2ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter postAdAdapter);
    }

}
