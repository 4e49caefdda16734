/*
 * Builds the third page of the passenger ad form, covering media, price and currency, sale
 * options, location, comment permission, description, VIN, licence plate and the saved phone
 * numbers, followed by an add-phone row and a trailing blank row. While building rows, onCreate
 * also writes default values into the activity's static postParams, reading option lists and saved
 * phones from the SharedData app set in onAttach. The public methods let callers read and change
 * rows by key, append phones and redraw one row. All of them act on the same LinkedHashMap the
 * adapter displays, whose insertion order is the row order.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPassengerAdViewFragment3 extends ListFragment {

    ListFragmentItemClickListener ifaceItemClickListener;

    public PostAdAdapter postAdAdapter;
    public LinkedHashMap<String, SearchItem> items;

    /**
     * Next free suffix for phone_ keys. It counts up from 0 in onCreate and on each addPhone, so
     * keys stay unique while the fragment lives.
     */
    private int phoneKey;

    private SharedData app;

    public PostPassengerAdViewFragment3() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_post_ad_view_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new LinkedHashMap<>();
        items.put("photo", new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4,"photo", true, -1, false));
        SearchItem item = new SearchItem(getResources().getString(R.string.auto_blur_photo), getResources().getString(R.string.auto_blur_photo), "",1,"blur", true, -1, false);
        // Blur starts at "0", and the same value goes into postParams.
        item.dataStr = "0";
        items.put("blur", item);
        try {
            PostPassengerAdView.postParams.put("blur", item.dataStr);
        } catch (JSONException ignored) {}
        items.put("video_url", new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "",14,"video_url", true, -1, false));
        item = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "",5,"currency", true, -1, true);
        item.selectedSegment = -1;
        items.put("currency", item);
        // Unlike the other option rows, currency options are stored as the collection's toString
        // text, in the form [a, b], not as JSONArray text; the item is already in the map, so the
        // adapter sees this change.
        item.dataStr = app.getMapData("currency").values().toString();
        items.put("price", new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price) + " *", "",13,"price", true, -1, true));
        // The first featured option is the default. Its id is written to postParams before the row
        // is built, so if reading name fails, the id stays recorded but no row is added.
        JSONArray headerArray = new JSONArray(app.getMapData("featured_option").values());
        try {
            JSONObject obj = (JSONObject) headerArray.get(0);
            PostPassengerAdView.postParams.put("featured_option", obj.getString("id"));
            item = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), obj.getString("name"), 0, "featured_option", true, 0, false);
            item.dataStr = headerArray.toString();
            items.put(item.key, item);
        } catch (JSONException ignored) {}
        items.put("exchange", new SearchItem(getResources().getString(R.string.exchange), getResources().getString(R.string.exchange), "",0,"exchange", true, -1, false));
        item = new SearchItem(getResources().getString(R.string.installment), getResources().getString(R.string.installment), "",1,"installment", true, -1, false);
        item.dataStr = "0";
        items.put("installment", item);
        try {
            PostPassengerAdView.postParams.put("installment", item.dataStr);
        } catch (JSONException ignored) {}
        // Region defaults to its first entry, and town defaults to the first town of that region
        // when the region has a towns field.
        headerArray = new JSONArray(app.getMapData("region").values());
        try {
            JSONObject obj = (JSONObject) headerArray.get(0);
            item = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", obj.getString("name"), 0, "region", true, 0, true);
            item.dataStr = headerArray.toString();
            items.put(item.key, item);
            PostPassengerAdView.postParams.put("region", obj.getString("id"));
            if (obj.has("towns")) {
                // The towns value is read as a string and parsed again. A parse error or an empty
                // list skips the town row and town parameter, while the region row and region id,
                // already stored, remain.
                JSONArray townsArray = new JSONArray(obj.getString("towns"));
                JSONObject townsObj = (JSONObject) townsArray.get(0);
                item = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", townsObj.getString("name"), 0, "town", true, 0, true);
                items.put("town", item);
                item.dataStr = townsArray.toString();
                PostPassengerAdView.postParams.put("town", townsObj.getString("id"));
            }
        } catch (JSONException ignored) {}
        headerArray = new JSONArray(app.getMapData("comment_allowed").values());
        try {
            // Comment permission defaults to the third entry, matching the 2 passed to the item;
            // with fewer than three entries get(2) throws and the row is omitted.
            JSONObject obj = (JSONObject) headerArray.get(2);
            item = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), obj.getString("name"), 0, "comment_allowed", true, 2, true);
            item.dataStr = headerArray.toString();
            items.put(item.key, item);
            PostPassengerAdView.postParams.put("comment_allowed", obj.getString("id"));
        } catch (JSONException ignored) {}
        items.put("description", new SearchItem(getResources().getString(R.string.ad_description), getResources().getString(R.string.ad_description), "", 6,"description", true, -1, false));
        item = new SearchItem(getResources().getString(R.string.vincode), getResources().getString(R.string.vincode), "", 19, "vincode", true, -1, false);
        // The VIN row gets a hidden description only when the stored vin_bonus preference is
        // non-empty.
        String bonus = app.getStringFromPref("vin_bonus");
        if (bonus != null && !bonus.isEmpty())
            item.hiddenDescription = bonus;
        items.put("vincode", item);
        items.put("license_plate", new SearchItem(getResources().getString(R.string.licenseplate), getResources().getString(R.string.licenseplate), "", 20, "license_plate", true, -1, false));
        JSONArray phones;
        try {
            // Each saved phone becomes a row keyed phone_0, phone_1 and so on, with dataStr "1";
            // for example, two saved numbers give phone_0 and phone_1 and leave phoneKey at 2.
            List<String> storedPhones = app.getPhones();
            phoneKey = 0;
            for (int index = 0; index < storedPhones.size(); index++) {
                String element = storedPhones.get(index);
                SearchItem item3 = new SearchItem(element, element, "", 15,"phone_" + phoneKey, true, -1, false);
                item3.dataStr = "1";
                items.put("phone_" + phoneKey, item3);
                phoneKey += 1;
            }
            // The whole stored list goes to postParams as the phone array; an exception here also
            // skips the add-phone row.
            phones = new JSONArray(storedPhones);
            PostPassengerAdView.postParams.put("phone", phones);
            item = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, -1, false);
            items.put("addphone", item);
        } catch (JSONException ignored) {}
        // Put after the catch so the blank row always ends the list.
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, -1, false));
    }

    /**
     * Returns null for an unknown key.
     */
    public SearchItem getItem(String key) {
        return items.get(key);
    }

    /**
     * Changes only the item and does not redraw; callers that need the row updated must notify the
     * adapter or call updateItemAtPosition.
     */
    public void setDataStr(String key, String newData) {
        SearchItem item = items.get(key);
        item.dataStr = newData;
    }

    /**
     * Unlike setDataStr, this redraws the whole list after changing the title.
     */
    public void setTitle(String key, String newData) {
        SearchItem item = items.get(key);
        item.title = newData;

        postAdAdapter.notifyDataSetChanged();
    }

    /**
     * The on-screen child index is position minus the first visible position; for example,
     * position 7 with row 5 at the top gives child 2. That child is passed as convertView and the
     * returned view is discarded. For an off-screen row, getChildAt returns null.
     */
    public void updateItemAtPosition(int position) {
        int firstListItemPosition = getListView().getFirstVisiblePosition();
        int childIndex = position - firstListItemPosition;
        View view = getListView().getChildAt(childIndex);
        getListView().getAdapter().getView(position, view, getListView());
    }

    /**
     * Stores secondary data on the row without redrawing it.
     */
    public void setExtraDataStr(String key, String newData) {
        SearchItem item = items.get(key);
        item.extraDataStr = newData;
    }

    /**
     * A LinkedHashMap keeps a re-put key in its old slot, so addphone and empty are removed and
     * re-added to keep them after the new phone. For example, with phoneKey 2 the new row is
     * phone_2 and phoneKey becomes 3. Only the rows change; postParams is not touched here.
     */
    public void addPhone(String phone) {
        items.remove("empty");
        items.remove("addphone");

        SearchItem item2 = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
        item2.dataStr = "1";
        items.put("phone_" + phoneKey,item2);
        phoneKey += 1;

        SearchItem item3 = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone",item3);

        items.put("empty", new SearchItem("", "", "", 0,"empty", false, 0, false));
        // Redraws the list so the new phone and the moved rows appear.
        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ifaceItemClickListener.onListFragment3ItemClick(items, position, postAdAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires a PostPassengerAdView host; postAdAdapter stays null until this runs.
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
        void onListFragment3ItemClick(LinkedHashMap<String, SearchItem> items, int position, PostAdAdapter postAdAdapter);
    }

}
