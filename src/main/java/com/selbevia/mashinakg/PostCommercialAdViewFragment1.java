/*
 * Builds the first list of fields for a commercial vehicle ad and forwards row taps to the hosting
 * activity. onAttach takes the application data and the listener, onCreate fills an ordered map of
 * rows whose set depends on type_id, and onActivityCreated binds that map to a PostAdAdapter. For
 * the steering wheel row it picks the first available option as the default and writes its id into
 * the shared PostCommercialAdView.postParams. The hosting activity must be a PostCommercialAdView
 * that implements ListFragmentItemClickListener.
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

import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.SearchItem;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommercialAdViewFragment1 extends ListFragment {

    private SharedData app;
    public LinkedHashMap<String, SearchItem> items;
    /**
     * Read only in onCreate, so it must be set before that runs; left unset it is 0.
     */
    public int type_id;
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

        // Insertion order is display order, and each row's key also names its entry in postParams.
        items = new LinkedHashMap<String, SearchItem>();

        SearchItem item;

        items.put("make", new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make) + " *", getResources().getString(R.string.choose), 0, "make", true, -1, true));
        items.put("model", new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model) + " *", "", 0, "model", false, -1, true));
        items.put("year", new SearchItem(getResources().getString(R.string.year), getResources().getString(R.string.year) + " *", "", 0, "year", false, -1, true));

        // For example, type_id 3 or any value of 8 and up has no body row, while 4 keeps it.
        if(type_id != 3 && type_id < 8)
            items.put("body", new SearchItem(getResources().getString(R.string.body), getResources().getString(R.string.body) + " *", "", 0, "body", false, -1, true));

        if(type_id != 4 && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id))
            items.put("fuel", new SearchItem(getResources().getString(R.string.fuel), getResources().getString(R.string.fuel) + " *", "", 0, "fuel", false, -1, true));

        // Types below 8 other than 4 get the transmission, gear box and engine volume rows; 4 or 8
        // gets none of them.
        if(type_id != 4 && type_id < 8) {
            items.put("transmission", new SearchItem(getResources().getString(R.string.transmission), getResources().getString(R.string.transmission) + " *", "", 0, "transmission", false, -1, true));
            items.put("gear_box", new SearchItem(getResources().getString(R.string.gear_box), getResources().getString(R.string.gear_box) + " *", "", 0, "gear_box", false, -1, true));
            items.put("engine_volume", new SearchItem(getResources().getString(R.string.engine_volume), getResources().getString(R.string.engine_volume) + " *", "", 9, "engine_volume", true, -1, true));
        }

        if(type_id != 4 && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
            // app was set in onAttach, which the fragment lifecycle runs before onCreate.
            JSONArray jsonArray = new JSONArray(app.getMapData("steering_wheel").values());
            try {
                // An empty map makes get(0) throw, so the row is skipped and no default reaches
                // postParams.
                JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                // The 0 after the row flags matches the index of the entry taken as the default.
                item = new SearchItem(getResources().getString(R.string.steering_wheel), getResources().getString(R.string.steering_wheel), jsonObj.getString("name"), 0, "steering_wheel", true, 0, true);
                item.dataStr = jsonArray.toString();
                items.put(item.key, item);

                // The default is written into postParams at once, so it is posted even if the user
                // never opens this row.
                PostCommercialAdView.postParams.put("steering_wheel", jsonObj.getString("id"));
            } catch (JSONException e) {

            }
        }

        if(Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
            items.put("serie", new SearchItem(getResources().getString(R.string.serie), getResources().getString(R.string.serie) + " *", "", 0, "serie", false, -1, true));
            items.put("modification", new SearchItem(getResources().getString(R.string.modification), getResources().getString(R.string.modification) + " *", "", 0, "modification", false, -1, true));
        }

        // Blank last row; it is added after all optional rows so it always stays at the end.
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, true));

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The whole map and adapter are passed so the activity can map the position to a row and
        // refresh it.
        ifaceItemClickListener.onListFragment1ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails if the fragment is hosted by any other activity.
        PostCommercialAdView activity = (PostCommercialAdView) this.getActivity();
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

            // The cast throws if the activity does not implement the listener interface.
            ifaceItemClickListener = (ListFragmentItemClickListener) activity;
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
        void onListFragment1ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter adapter);
    }
}
