/*
 * Builds the second list of fields for a commercial vehicle ad and forwards row taps to the
 * hosting activity. onAttach takes the shared application data and the listener, onCreate fills an
 * ordered map of rows, and onActivityCreated binds that map to a PostAdAdapter owned by a
 * PostCommercialAdView. Condition and customs get default values right away, both on their rows
 * and in the shared PostCommercialAdView.postParams. setDataStr lets the activity write a chosen
 * value back into a row.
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
import com.selbevia.mashinakg.models.SearchItem;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommercialAdViewFragment2 extends ListFragment {

    public LinkedHashMap<String, SearchItem> items;

    private PostPassengerAdView parentView;

    private SharedData app;
    public PostAdAdapter postAdAdapter;

    ListFragmentItemClickListener ifaceItemClickListener;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_post_ad_view_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new LinkedHashMap<String, SearchItem>();
        SearchItem item;
        // Insertion order into this map is the order rows appear on screen.
        items.put("color", new SearchItem(getResources().getString(R.string.color), getResources().getString(R.string.color) + " *", "", 0, "color", true, -1, true));
        items.put("mileage", new SearchItem(getResources().getString(R.string.mileage), getResources().getString(R.string.mileage) + ", " + getResources().getString(R.string.mileage_unit), "", 3, "mileage", true, -1, false));

        JSONArray jsonArray;
        JSONObject jsonObj;
        // app comes from onAttach, which the fragment lifecycle runs before onCreate.
        jsonArray = new JSONArray(app.getMapData("condition").values());
        try {
            // With no condition entries get(0) throws, so the condition row and its default are
            // both left out.
            jsonObj = (JSONObject) jsonArray.get(0);
            item = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), jsonObj.getString("name"), 0, "condition", true, 0, false);
            item.dataStr = jsonArray.toString();
            items.put(item.key, item);
            // The first condition's id is posted by default even if the user never opens this row.
            PostCommercialAdView.postParams.put("condition", jsonObj.getString("id"));
        } catch (JSONException e) {

        }

        item = new SearchItem(getResources().getString(R.string.customs), getResources().getString(R.string.customs), "", 1, "customs", true, -1, false);
        // Customs starts as "1" on the row and in postParams, so both agree before any user
        // change.
        item.dataStr = "1";
        items.put("customs", item);
        try {
            PostCommercialAdView.postParams.put("customs", "1");
        } catch (JSONException e) {

        }

        items.put("other_option", new SearchItem(getResources().getString(R.string.other_option), getResources().getString(R.string.other_option), "", 0, "other_option", true, -1, false));

        // Blank last row, kept after every real field.
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, false));
    }

    public void setDataStr(String key, String tmpString) {
        // The key must be one of the keys added in onCreate; an unknown key gives a null item.
        SearchItem item = items.get(key);
        item.dataStr = tmpString;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Forwards the map and adapter so the activity can work out which row was tapped and
        // redraw it.
        ifaceItemClickListener.onListFragment2ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PostCommercialAdView activity = (PostCommercialAdView) getActivity();

        postAdAdapter = new PostAdAdapter(activity);
        postAdAdapter.setCallback(activity);
        postAdAdapter.setData(items);
        setListAdapter(postAdAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            app = (SharedData) activity.getApplication();
            app.refreshIfNeeded();
            // Throws ClassCastException unless the hosting activity implements this fragment's
            // listener interface.
            ifaceItemClickListener = (PostCommercialAdViewFragment2.ListFragmentItemClickListener) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface ListFragmentItemClickListener {
        void onListFragment2ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter adapter);
    }
}
