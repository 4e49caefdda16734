/*
 * Builds the third list of fields for a commercial vehicle ad (photos, price, region, comments,
 * description and phones) and lets the hosting activity update it. onAttach takes the shared
 * application data and listener, onCreate fills an ordered map of rows and writes defaults for
 * featured option, region, town, comment permission and phones into
 * PostCommercialAdView.postParams, and onActivityCreated binds the map to a PostAdAdapter.
 * Afterwards the activity changes rows through setDataStr, setExtraDataStr, addPhone and
 * updateItemAtPosition. phoneKey numbers phone rows across onCreate and addPhone.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.SearchItem;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommercialAdViewFragment3 extends ListFragment {

    public LinkedHashMap<String, SearchItem> items;

    private SharedData app;
    public PostAdAdapter postAdAdapter;

    ListFragmentItemClickListener ifaceItemClickListener;
    /**
     * Next free number for a "phone_" key; it only grows, so removed numbers are never reused.
     */
    private int phoneKey;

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

        items.put("photo", new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, -1, false));
        items.put("video_url", new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "", 14, "video_url", true, -1, false));

        item = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "", 5, "currency", true, -1, true);
        item.selectedSegment = -1;
        items.put("currency", item);
        // app was set in onAttach, which runs before onCreate.
        item.dataStr = app.getMapData("currency").values().toString();

        item = new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price) + " *", "", 13, "price", true, -1, true);
        items.put("price", item);

        JSONArray jsonArray;
        JSONObject jsonObj;

        jsonArray = new JSONArray(app.getMapData("featured_option").values());
        try {
            // With no featured options get(0) throws, so neither the param nor the row is added.
            jsonObj = (JSONObject) jsonArray.get(0);
            PostCommercialAdView.postParams.put("featured_option", jsonObj.getString("id"));

            item = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), jsonObj.getString("name"), 0, "featured_option", true, 0, false);
            item.dataStr = jsonArray.toString();
            items.put(item.key, item);
        } catch (JSONException e) {

        }

        items.put("exchange", new SearchItem(getResources().getString(R.string.exchange), getResources().getString(R.string.exchange), "", 0, "exchange", true, -1, false));

        // Region and town share one try, so a failure on the town side leaves the region row and
        // param in place.
        jsonArray = new JSONArray(app.getMapData("region").values());
        try {
            jsonObj = (JSONObject) jsonArray.get(0);
            item = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", jsonObj.getString("name"), 0, "region", true, 0, true);
            item.dataStr = jsonArray.toString();
            items.put(item.key, item);
            PostCommercialAdView.postParams.put("region", jsonObj.getString("id"));

            // towns is read as a string and parsed as a JSON array; an empty towns array makes
            // get(0) throw, which leaves out the town row only.
            if (jsonObj.has("towns")) {
                jsonArray = new JSONArray(jsonObj.getString("towns"));
                jsonObj = (JSONObject) jsonArray.get(0);
                item = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", jsonObj.getString("name"), 0, "town", true, 0, true);
                items.put("town", item);
                // Setting dataStr after the put still works, because the map holds the same
                // object.
                item.dataStr = jsonArray.toString();
                PostCommercialAdView.postParams.put("town", jsonObj.getString("id"));
            }

        } catch (JSONException e) {

        }

        jsonArray = new JSONArray(app.getMapData("comment_allowed").values());
        try {
            // The third entry is the default, and index 2 is also passed as the row's selected
            // index; with fewer than three entries the row is omitted.
            jsonObj = (JSONObject) jsonArray.get(2);
            item = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), jsonObj.getString("name"), 0, "comment_allowed", true, 2, true);
            item.dataStr = jsonArray.toString();
            items.put(item.key, item);
            PostCommercialAdView.postParams.put("comment_allowed", jsonObj.getString("id"));
        } catch (JSONException e) {

        }

        items.put("description", new SearchItem(getResources().getString(R.string.ad_description), getResources().getString(R.string.ad_description), "", 6, "description", true, -1, false));

        items.put("vincode", new SearchItem(getResources().getString(R.string.vincode), getResources().getString(R.string.vincode), "", 19, "vincode", true, -1, false));
        items.put("license_plate", new SearchItem(getResources().getString(R.string.licenseplate), getResources().getString(R.string.licenseplate), "", 20, "license_plate", true, -1, false));

        try {
            List<String> phones = app.getPhones();

            phoneKey = 0;
            // Each saved phone gets its own row; with two phones the keys are phone_0 and phone_1,
            // and phoneKey ends at 2.
            for (int k = 0; k < phones.size(); k++) {
                String phone = phones.get(k);
                item = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, -1, false);
                item.dataStr = "1";
                items.put("phone_" + phoneKey, item);
                phoneKey++;
            }

            JSONArray jsonArr = new JSONArray(phones);
            // The whole phone list is posted as one JSON array under "phone".
            PostCommercialAdView.postParams.put("phone", jsonArr);

            item = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, -1, false);
            items.put("addphone", item);
        } catch (JSONException e) {

        }

        // Blank last row; addPhone moves it back to the end.
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, false));
    }

    public SearchItem getItem(String key) {
        return items.get(key);
    }

    public void setDataStr(String key, String tmpString) {
        // Calls made before onCreate has built the map are ignored.
        if(items == null)
            return;

        SearchItem item = items.get(key);
        item.dataStr = tmpString;
    }

    public void addPhone(String phone) {
        // Removing and re-adding the trailing rows keeps them after the new phone, because a
        // LinkedHashMap only moves a key to the end when it is removed and inserted again.
        items.remove("empty");
        items.remove("addphone");

        // With phoneKey at 2 this row is phone_2, and phoneKey becomes 3.
        SearchItem item = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
        item.dataStr = "1";
        items.put("phone_" + phoneKey, item);
        phoneKey++;
        item = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", item);
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, 0, false));
        // Needs onActivityCreated to have run first, since postAdAdapter is created there.
        postAdAdapter.notifyDataSetChanged();
    }

    public void updateItemAtPosition(int position) {
        int firstListItemPosition = getListView().getFirstVisiblePosition();

        // Converts an adapter position to a child index of the visible rows, e.g. position 7 with
        // row 5 first visible gives child 2.
        int indexZeroBased = position - firstListItemPosition;
        View view = getListView().getChildAt(indexZeroBased);

        ListAdapter adapter = getListView().getAdapter();
        // Re-binds just that row by handing its current view to getView; an off-screen row gives a
        // null view, and the view built for it is discarded.
        adapter.getView(position, view, getListView());
    }

    public void setExtraDataStr(String key, String tmpString) {
        // Like setDataStr but for the second stored value, and with no null check on the map, so
        // it must be called after onCreate with a key that exists.
        SearchItem item = items.get(key);
        item.extraDataStr = tmpString;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ifaceItemClickListener.onListFragment3ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails unless the fragment is hosted by a PostCommercialAdView.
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
            // The host activity must implement this fragment's listener interface, or the cast
            // throws.
            ifaceItemClickListener = (PostCommercialAdViewFragment3.ListFragmentItemClickListener) activity;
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
        void onListFragment3ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter adapter);
    }
}
