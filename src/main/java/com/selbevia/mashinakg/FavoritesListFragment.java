/*
 * Shows the signed-in user's favorite ads and saved searches in two tabs that share one
 * RecyclerView list, and pages through server results by offset and limit. Tab changes,
 * pull-to-refresh, scrolling to the end, resuming and a detail screen reporting a favorite change
 * all go through getList, which picks the endpoint from the selected tab or shows a login prompt.
 * The response handlers drop results once the user has moved to the other tab. They switch between
 * the list and the empty-state layouts, then replace or extend the shared adArray through
 * buildAdList or buildSavedSearchAds. Tapping a saved search turns its stored fields into a filter
 * JSON and opens a results fragment, while tapping an ad opens the detail activity.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.SavedSearchAd;
import com.selbevia.mashinakg.models.ServiceObj;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the adapter's click listener and the tab listener, so item clicks, delete
 * requests and tab switches all arrive here.
 */
public class FavoritesListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener {
    private SharedData app;
    private AdsListAdapter adsListAdapter;
    /**
     * Backing list shared with the adapter, holding ad JSONObjects or SavedSearchAd entries
     * depending on the tab. It may also hold NativeAd items, which the duplicate check in
     * buildAdList skips.
     */
    private List<Object> adArray;
    private RecyclerView recyclerView;
    private LinearLayout noFavoritesLayout, noSearchLayout, noLoggedIn_lt;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Paging guard: set before each request and cleared by the request handlers, so the scroll
     * listener does not start another page while one is loading.
     */
    private boolean isLoadingData = false;

    /**
     * Builds the fragment with an empty arguments bundle, because it needs no parameters.
     */
    public static FavoritesListFragment newInstance() {
        FavoritesListFragment aFragment = new FavoritesListFragment();
        Bundle args = new Bundle();
        aFragment.setArguments(args);
        return aFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into menu callbacks so that onCreateOptionsMenu can clear the host's items while
        // this fragment is shown.
        setHasOptionsMenu(true);
        // The application cast to SharedData supplies the context for the ad builders and the
        // lookup maps for sort order and creation time.
        app = (SharedData) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_favorites_view, container, false);

        noFavoritesLayout = (LinearLayout) view.findViewById(R.id.noFavorites_lt);
        noSearchLayout = (LinearLayout) view.findViewById(R.id.noSearch_lt);
        noLoggedIn_lt = (LinearLayout) view.findViewById(R.id.noLoggedIn_lt);
        // The login button sits inside the logged-out layout, so it is found from that layout
        // rather than from the root view.
        Button loginBtn = (Button) noLoggedIn_lt.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openLoginPage(getActivity());
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        final DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecor);
        // The list is created before the adapter, and the adapter receives this same instance.
        // Later clears and appends therefore only need notify calls.
        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(getActivity(), adArray);
        adsListAdapter.setOnClick(this);
        // Turns off nested scrolling so the list scrolls on its own inside the swipe container.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adsListAdapter);

        // Paging on scroll is wired for every user; getList shows the login prompt instead of
        // requesting a page while the user is logged out.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls page, and only when no request is running and the last
                // item is visible. The offset moves ahead one page before the request. For
                // example, with a limit of 20, offset 0 becomes 20, and undoPageAdvance moves it
                // back if the request fails.
                if (dy > 0) {
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        curQueryOffset += curQueryLimit;
                        getList();
                    }
                }
            }
        });

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        TabLayout.Tab tabAds = tabLayout.newTab().setText(getResources().getString(R.string.ads));
        // The tags 0 and 1 match the tab positions, but getList and the handlers read
        // getSelectedTabPosition, not these tags.
        tabAds.setTag(0);
        tabLayout.addTab(tabAds);
        TabLayout.Tab tabSearches = tabLayout.newTab().setText(getResources().getString(R.string.searches));
        tabSearches.setTag(1);
        tabLayout.addTab(tabSearches);
        // The listener is added after the tabs, so the automatic selection of the first added tab
        // does not fire onTabSelected; the first load comes from the getList call below.
        tabLayout.addOnTabSelectedListener(this);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at the first page, so the builders clear the list
                // instead of appending.
                curQueryOffset = 0;
                getList();
            }
        });

        // Initial load for the default first tab.
        getList();

        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tab switch restarts at the first page and hides every layout until the new response
        // chooses between the list and an empty state.
        curQueryOffset = 0;
        swipeRefreshLayout.setVisibility(View.GONE);
        noFavoritesLayout.setVisibility(View.GONE);
        noSearchLayout.setVisibility(View.GONE);
        noLoggedIn_lt.setVisibility(View.GONE);
        getList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Sends the request for the selected tab at the current offset and limit: position 0 is
     * favorite ads and position 1 is saved searches. When the user is logged out, it makes no
     * request and shows the login prompt with a message for that tab.
     */
    private void getList() {
        isLoadingData = true;
        if (tabLayout.getSelectedTabPosition() == 0) {
            if (SharedData.isLoggedIn) {
                // Example: offset 40 and limit 20 give "offset=40&limit=20".
                String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getAuthorizedFavorites(queryParams);
            } else {
                // Logged-out users see only the login layout, and the list and both empty layouts
                // are hidden.
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);

                final TextView noLoggedInTxt = noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt);
                noLoggedInTxt.setText(getResources().getString(R.string.login_to_save_favorites));
            }
        } else {
            if (SharedData.isLoggedIn) {
                String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getSearchResults(queryParams);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);

                final TextView noLoggedInTxt = noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt);
                noLoggedInTxt.setText(getResources().getString(R.string.login_to_save_search));
            }
        }
    }

    private void getNotAuthorizedFavorites(final String type, final RequestParams params, final JSONArray ids) {
        ApiRestClient.getRaw("/public/" + type + "/ids", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (tabLayout.getSelectedTabPosition() != 0) {
                        return;
                    }
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        if (type.equals("ads")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray adIds = new JSONArray(data.getString("list"));
                            getNotAuthorizedFavorites("services", params, adIds);
                        } else {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray serviceIds = new JSONArray(data.getString("list"));
                            for (int i=0;i<serviceIds.length();i++) {
                                ids.put(serviceIds.getJSONObject(i));
                            }
                            if (ids.length() == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noFavoritesLayout.setVisibility(View.VISIBLE);
                                noSearchLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noFavoritesLayout.setVisibility(View.GONE);
                                noSearchLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                                buildAdList(ids);
                            }
                        }
                    }
                } catch (JSONException e) {}
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Moves the offset back one page after a failed request, so the next scroll asks for the same
     * page again. It does this only when the request was not for the first page and the offset has
     * not changed since. For example, a failed request at 40 with limit 20 goes back to 20, but if
     * a refresh reset the offset to 0 in the meantime, nothing changes.
     */
    private void undoPageAdvance(int requestOffset) {
        if (requestOffset > 0 && curQueryOffset == requestOffset) {
            curQueryOffset -= curQueryLimit;
        }
    }

    /**
     * Loads one page of favorites through the union endpoint and hands the entries to buildAdList,
     * or shows the empty-favorites layout when the total count is zero.
     */
    private void getAuthorizedFavorites(String params) {
        isLoadingData = true;
        // Records the offset this request was made with, so a failure rolls back only its own page
        // advance.
        final int requestOffset = curQueryOffset;
        ApiRestClient.get("/ads/favourites/union?" + params, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response that arrives after the user switched to the searches tab is
                    // ignored, so ads never mix into the saved-search list.
                    if (tabLayout.getSelectedTabPosition() != 0) {
                        return;
                    }
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // The list comes as a JSON string inside data, so it is parsed a second
                        // time into an array.
                        JSONArray ids = new JSONArray(data.getString("list"));
                        // The empty state depends on the server's total count, not on this page's
                        // size, so a short final page still shows the list.
                        int totalCount = data.getInt("count");
                        if (totalCount == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noFavoritesLayout.setVisibility(View.VISIBLE);
                            noSearchLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noSearchLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                            buildAdList(ids);
                        }
                    }
                } catch (JSONException e) {}
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                undoPageAdvance(requestOffset);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                undoPageAdvance(requestOffset);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Loads one page of saved searches and hands them to buildSavedSearchAds, or shows the
     * empty-search layout when the total count is zero.
     */
    private void getSearchResults(final String params) {
        isLoadingData = true;
        final int requestOffset = curQueryOffset;
        ApiRestClient.get("/search-result?" + params, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Drops the response if the user has moved back to the ads tab in the
                    // meantime.
                    if (tabLayout.getSelectedTabPosition() != 1) {
                        return;
                    }
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        int totalCount = data.getInt("count");
                        if (totalCount == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noSearchLayout.setVisibility(View.VISIBLE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noSearchLayout.setVisibility(View.GONE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);

                            // As with favorites, the list field is a JSON string that is parsed
                            // into an array.
                            JSONArray ads = new JSONArray(data.getString("list"));
                            buildSavedSearchAds(ads);
                        }
                    }
                } catch (JSONException e) {}
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                undoPageAdvance(requestOffset);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                undoPageAdvance(requestOffset);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Turns raw ad entries into display objects and puts them in adArray. It replaces the list on
     * the first page and appends on later pages. An entry whose ad_id is already present is moved
     * to the end, and the adapter is told the matching remove and insert counts.
     */
    public void buildAdList(JSONArray adArrayResponse) {
        try {
            // Offset 0 means a fresh load, so the old entries are dropped before adding.
            if (curQueryOffset == 0) {
                adArray.clear();
            }
            // The position where this page's items start, used for the range insert notification.
            // It goes down when a duplicate from an earlier page is removed above it.
            int innerAdArrayIndex = adArray.size();
            int adArrayResponseSize = adArrayResponse.length();

            // The three builders are created once per batch and reused for each entry.
            AdObj dataClassObj = new AdObj(app);
            PartObj partClassObj = new PartObj(app);
            ServiceObj serviceClassObj = new ServiceObj(app);
            for (int i = 0; i < adArrayResponse.length(); i++) {
                JSONObject jsonObject = (JSONObject) adArrayResponse.get(i);
                JSONObject ad;
                // An entry with a non-null service_category_id is built as a service. An entry
                // whose type_id is in SPARE_PARTS_ARRAY is built as a part, and any other entry as
                // a regular ad. A missing type_id throws JSONException, which ends the whole batch
                // in the catch below.
                if (jsonObject.has("service_category_id") && !jsonObject.isNull("service_category_id")) {
                    ad = serviceClassObj.build(jsonObject);
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(jsonObject.getInt("type_id"))) {
                    ad = partClassObj.build(jsonObject);
                } else {
                    ad = dataClassObj.build(jsonObject);
                }
                // Removes every earlier entry with the same ad_id, skipping NativeAd items, which
                // are not JSON. The x-- after a removal rechecks the index that the next element
                // has moved into.
                for (int x=0; x < adArray.size(); x++) {
                    if (!(adArray.get(x) instanceof NativeAd)) {
                        JSONObject existJsonObj = (JSONObject) adArray.get(x);
                        if (existJsonObj.has("ad_id") && ad.getString("ad_id").equals(existJsonObj.getString("ad_id"))) {
                            adArray.remove(x);
                            if (x < innerAdArrayIndex) {
                                // A duplicate from an earlier page is reported as removed there.
                                innerAdArrayIndex -= 1;
                                adsListAdapter.notifyItemRemoved(x);
                            } else {
                                // A duplicate within this page shrinks the reported insert count,
                                // e.g. 5 new items with 1 duplicate grow the list by 4.
                                adArrayResponseSize -= 1;
                            }
                            x--;
                        }
                    }
                }
                adArray.add(ad);
            }

            adsListAdapter.setData(adArray);
            // Clears cached view holders so that rows of another item type, such as saved searches
            // from the other tab, are not reused.
            recyclerView.getRecycledViewPool().clear();
            // A first page gets a full refresh and a scroll to the top. Later pages only announce
            // the appended range.
            if (curQueryOffset == 0) {
                adsListAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(0);
            } else {
                adsListAdapter.notifyItemRangeInserted(innerAdArrayIndex, adArrayResponseSize);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    /**
     * Wraps each saved-search JSON in a SavedSearchAd and puts it in adArray, replacing the list
     * on the first page and appending otherwise. Unlike buildAdList, it does no duplicate check.
     */
    public void buildSavedSearchAds(JSONArray adArrayResponse) {
        try {
            // The start index is read before any clear. It is used only for later pages, because
            // the first page calls notifyDataSetChanged instead.
            int innerAdArrayIndex = adArray.size();
            int adArrayResponseSize = adArrayResponse.length();
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            for (int i = 0; i < adArrayResponse.length(); i++) {
                JSONObject jsonObject = (JSONObject) adArrayResponse.get(i);
                SavedSearchAd savedSearch = new SavedSearchAd(jsonObject);
                adArray.add(savedSearch);
            }

            adsListAdapter.setData(adArray);
            recyclerView.getRecycledViewPool().clear();
            if (curQueryOffset == 0) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(innerAdArrayIndex, adArrayResponseSize);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so the host's action items are hidden while this fragment is shown.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false so menu selections are left to the host.
        return false;
    }

    /**
     * Deletes a saved search on the server. On success it shows a toast and reloads from the first
     * page, and a failure changes nothing on screen.
     */
    private void deleteSavedSearch(int searchId) {
        ApiRestClient.delete("/search-result/" + searchId, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(getActivity(), getResources().getString(R.string.search_deleted));
                curQueryOffset = 0;
                getList();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    @Override
    public void onItemClick(int p, Object item) {
        try {
            if (p == -1) {
                deleteSavedSearch(((SavedSearchAd)item).jsonObject.getInt("id"));
            } else {
                if (item instanceof SavedSearchAd) {
                    JSONObject jsonObject = ((SavedSearchAd) item).jsonObject;
                    // Builds a filter object from the saved search's fields. Each kept key becomes
                    // a value/operator entry under the name the results screen filters on.
                    Iterator<String> temp = jsonObject.keys();
                    JSONObject filter = new JSONObject();
                    int currentSorting = 0;
                    while (temp.hasNext()) {
                        String key = temp.next();
                        // Skips null values, any key containing "text", and values that
                        // isValidSavedSearchObj rejects.
                        if (!jsonObject.isNull(key) && !key.contains("text") && Utilities.isValidSavedSearchObj(jsonObject.get(key))) {
                            String[] keyArr = key.split("_");
                            // When the key has one of the listed suffixes, the part from the last
                            // underscore on is dropped, so "price_from" and "price_to" both give
                            // the field name "price".
                            String searchKey = Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"}) ? key.substring(0, key.lastIndexOf("_")) : key;

                            // Multi-select fields hold arrays of objects, and only their ids are
                            // kept. For example, [{"id":3},{"id":7}] becomes
                            // {"value":[3,7],"operator":"in"}. The field car_condition is sent as
                            // condition.
                            if (key.contains("multiple")) {
                                JSONArray arr = jsonObject.getJSONArray(key);
                                JSONArray objIdArr = new JSONArray();
                                for (int i = 0; i < arr.length(); i++) {
                                    objIdArr.put(arr.getJSONObject(i).getInt("id"));
                                }
                                JSONObject arrObj = new JSONObject();
                                arrObj.put("value", objIdArr);
                                arrObj.put("operator", "in");

                                if (searchKey.equals("car_condition")) {
                                    searchKey = "condition";
                                }
                                filter.put(searchKey, arrObj);
                            } else if (keyArr.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_from") && !filter.has(searchKey)) {
                                JSONObject fromObj = new JSONObject();
                                fromObj.put("value", jsonObject.get(key));
                                fromObj.put("operator", ">=");
                                JSONArray priceArr = new JSONArray();
                                priceArr.put(fromObj);

                                if (jsonObject.has(searchKey + "_to") && !jsonObject.isNull(searchKey + "_to")) {
                                    JSONObject toObj = new JSONObject();
                                    toObj.put("value", jsonObject.get(searchKey + "_to"));
                                    toObj.put("operator", "<=");
                                    priceArr.put(toObj);
                                }

                                if (searchKey.equals("volume")) {
                                    searchKey = "engine_volume";
                                }
                                filter.put(searchKey, priceArr);
                            } else if (keyArr.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_to") && !filter.has(searchKey)) {
                                JSONArray priceArr = new JSONArray();
                                if (jsonObject.has(searchKey + "_from") && !jsonObject.isNull(searchKey + "_from")) {
                                    JSONObject fromObj = new JSONObject();
                                    fromObj.put("value", jsonObject.get(searchKey + "_from"));
                                    fromObj.put("operator", ">=");
                                    priceArr.put(fromObj);
                                }

                                JSONObject toObj = new JSONObject();
                                toObj.put("value", jsonObject.get(key));
                                toObj.put("operator", "<=");
                                priceArr.put(toObj);

                                if (searchKey.equals("volume")) {
                                    searchKey = "engine_volume";
                                }
                                filter.put(searchKey, priceArr);
                            } else if (key.equals("sort_by")) {
                                String[] sorting = jsonObject.getString(key).split(" ");
                                LinkedHashMap<String, JSONObject> sortArray = app.getMapData("sort");
                                currentSorting = Utilities.findIndexForSortArray(new JSONArray(sortArray.values()), sorting[0], sorting[1]);
                            } else if (jsonObject.get(key) instanceof Boolean) {
                                JSONObject buyNowObj = new JSONObject();
                                buyNowObj.put("value", Boolean.compare(jsonObject.getBoolean(key), false));
                                buyNowObj.put("operator", "=");

                                if (searchKey.equals("has_vin")) {
                                    searchKey = "vincode";
                                } else if (searchKey.equals("has_vin_report")) {
                                    searchKey = "vincode_data";
                                } else if (searchKey.equals("has_plate_report")) {
                                    searchKey = "license_plate_data";
                                } else if (searchKey.equals("has_body_data")) {
                                    searchKey = "body_data";
                                }
                                filter.put(searchKey, buyNowObj);
                            } else if (key.equals(searchKey)) {
                                int objId = jsonObject.get(key) instanceof JSONObject ? jsonObject.getJSONObject(key).getInt("id") : jsonObject.getInt(key);
                                JSONObject objIdArr = new JSONObject();
                                if (searchKey.equals("time_created")) {
                                    key = "created_at";
                                    JSONArray storedTimeObjArr = new JSONArray(app.getMapData("created_at").values());
                                    JSONObject timeObj = Utilities.findObjByIdFromJSON(storedTimeObjArr, objId);
                                    objIdArr.put("id", objId);
                                    objIdArr.put("operator", ">=");
                                    objIdArr.put("value", Utilities.getDateFromDaysAgo(timeObj.getInt("days")));
                                } else {
                                    objIdArr.put("value", objId);
                                    objIdArr.put("operator", "=");
                                }

                                filter.put(key, objIdArr);
                            }
                        }
                    }

                    // A currency filter is kept only when a price range is present.
                    if (jsonObject.has("currency") && !filter.has("price")) {
                        filter.remove("currency");
                    }
                    // The saved search's own id must not become a filter field.
                    filter.remove("id");

                    // The results fragment is added rather than swapped in and put on the back
                    // stack, so pressing back returns to this list.
                    AdsResultListFragment fragment = AdsResultListFragment.newInstance(1, "search", "favorites", "&filter=" + filter, currentSorting);
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frame_layout, fragment, "adsResultFragment")
                            .addToBackStack("adsResultFragment")
                            .commit();
                } else {
                    // When vincode_data holds a JSON object, only the ad id is passed and the
                    // detail screen loads the ad. Otherwise the full ad JSON is passed.
                    JSONObject jsonObject = (JSONObject) item;
                    Intent intent = new Intent(getContext(), AdDetailActivity.class);
                    if (!jsonObject.isNull("vincode_data") && Utilities.isJsonObj(jsonObject.getString("vincode_data"))) {
                        intent.putExtra("ad_id", jsonObject.getInt("ad_id"));
                    } else {
                        intent.putExtra("data", jsonObject.toString());
                    }
                    // Request code 1; onActivityResult reloads when the detail screen returns an
                    // is_favorite extra.
                    startActivityForResult(intent, 1);
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("is_favorite")) {
            // the detail screen reported a favorite state, so reload from the first page
            curQueryOffset = 0;
            getList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page when the fragment is visible or when
        // SharedData.refreshFavoritesCabinet asks for it. The flag is then cleared so the next
        // resume does not reload again.
        if (isVisible() || SharedData.refreshFavoritesCabinet) {
            curQueryOffset = 0;
            getList();
            SharedData.refreshFavoritesCabinet = false;
        }
    }

    /**
     * Called from outside to reload at the current offset. Unlike a refresh, it does not reset to
     * the first page.
     */
    public void refreshView() {
        getList();
    }

}
