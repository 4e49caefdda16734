/*
 * Builds the first page of the passenger ad form as a list: vehicle fields from make through
 * engine volume, a steering-wheel row prefilled from shared app data, and a trailing blank row.
 * The host activity supplies the SharedData application in onAttach, which runs before onCreate
 * reads it, and must implement ListFragmentItemClickListener. The rows live in a LinkedHashMap
 * whose insertion order is the row order. onActivityCreated wraps that same map in a
 * PostAdAdapter, and each tap hands the map, the position and the adapter back to the activity.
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

public class PostPassengerAdViewFragment1 extends ListFragment {

    /**
     * Set in onAttach from the host activity; receives every row tap.
     */
    ListFragmentItemClickListener ifaceItemClickListener;

    public PostAdAdapter postAdAdapter;
    /**
     * Keyed by field name. Insertion order fixes the on-screen order, and the activity can edit
     * these items through the map passed with each click.
     */
    public LinkedHashMap<String, SearchItem> items;

    private SharedData app;

    public PostPassengerAdViewFragment1() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_post_ad_view_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only make gets a description, from the choose string, and true as its sixth argument;
        // the other required vehicle fields start with empty descriptions and false.
        items = new LinkedHashMap<>();
        items.put("make", new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make) + " *", getResources().getString(R.string.choose), 0,"make",true, -1, true));
        items.put("model", new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model) + " *", "",0,"model", false, -1, true));
        items.put("year", new SearchItem(getResources().getString(R.string.year), getResources().getString(R.string.year) + " *", "",0,"year", false, -1, true));
        items.put("body", new SearchItem(getResources().getString(R.string.body), getResources().getString(R.string.body) + " *", "",0,"body", false, -1, true));
        items.put("generation", new SearchItem(getResources().getString(R.string.generation), getResources().getString(R.string.generation) + " *", "",0,"generation", false, -1, true));
        items.put("fuel", new SearchItem(getResources().getString(R.string.fuel), getResources().getString(R.string.fuel) + " *", "",0,"fuel", false, -1, true));
        items.put("transmission", new SearchItem(getResources().getString(R.string.transmission), getResources().getString(R.string.transmission) + " *", "",0,"transmission", false, -1, true));
        items.put("gear_box", new SearchItem(getResources().getString(R.string.gear_box), getResources().getString(R.string.gear_box) + " *", "",0,"gear_box", false, -1, true));
        items.put("modification", new SearchItem(getResources().getString(R.string.engine_volume), getResources().getString(R.string.engine_volume) + " *", "",0,"modification", false, -1, true));
        // Values of the shared steering-wheel map, in that map's iteration order; the first entry
        // becomes the default choice.
        JSONArray potentialArray = new JSONArray(app.getMapData("steering_wheel").values());
        try {
            // An empty list makes get(0) throw JSONException, which is swallowed, so the
            // steering-wheel row and its post parameter are then both left out.
            JSONObject obj = (JSONObject) potentialArray.get(0);
            SearchItem item = new SearchItem(getResources().getString(R.string.steering_wheel), getResources().getString(R.string.steering_wheel), obj.getString("name"), 0, "steering_wheel", true, 0, true);
            // The whole option list is kept as JSON text on the item, while the chosen entry's
            // name shows as its description.
            item.dataStr = potentialArray.toString();
            items.put(item.key, item);
            // The default id is recorded only when the activity's static postParams exists; the
            // row is added either way.
            if (PostPassengerAdView.postParams != null)
                PostPassengerAdView.postParams.put("steering_wheel", obj.getString("id"));
        } catch (JSONException ignored) {}

        // Added last so the blank row stays at the bottom of the list.
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, true));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ifaceItemClickListener.onListFragment1ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be PostPassengerAdView, which also serves as the adapter's
        // callback.
        PostPassengerAdView postActivity = (PostPassengerAdView) getActivity();

        postAdAdapter = new PostAdAdapter(postActivity);
        postAdAdapter.setCallback(postActivity);
        // The adapter gets the live map, not a copy, so later edits to items appear once the
        // adapter is notified.
        postAdAdapter.setData(items);
        setListAdapter(postAdAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // app and the click listener are only set for an Activity context; onCreate depends on app
        // being set here first.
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
        void onListFragment1ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter postAdAdapter);
    }

}
