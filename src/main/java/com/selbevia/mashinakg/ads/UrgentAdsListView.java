/*
 * Shows a paged list of urgent ads from "/public/ads/urgent", split into category tabs. onCreate
 * sets up the RecyclerView and the scroll and swipe listeners, then calls getList. getList builds
 * the query from the selected tab, offset, limit, sort and filter, and passes the parsed "list" to
 * buildAdList. The first successful response also creates one tab per category whose counter is
 * positive, and selecting a tab resets paging and reloads. curQueryOffset and isLoadingData are
 * shared by every load path; item clicks open AdDetailActivity.
 */
package com.selbevia.mashinakg.ads;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrgentAdsListView extends RootActivity implements
        TabLayout.OnTabSelectedListener,
        AdsListAdapter.OnItemClicked {

    public SharedData app;
    public String title;
    private AdsListAdapter adsListAdapter;
    /**
     * Backs the adapter; holds the JSONObject built for each ad, and buildAdList also allows
     * NativeAd entries, which its duplicate check skips.
     */
    private List<Object> adArray;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a request is in flight so the scroll listener does not start a second page load;
     * every response callback clears it.
     */
    private boolean isLoadingData = false;

    private String filterQueryStr;
    /**
     * Offset of the last page requested; 0 means the next successful load replaces the list
     * instead of appending to it.
     */
    private int curQueryOffset;
    private String curSortKey;
    private String curSortOrder;
    /**
     * Tag of the selected tab, 0 to 6, which getList maps to a "type=" filter; the default 0 maps
     * to type=car.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate so it is in place before any
        // layout is inflated.
        IconicsLayoutInflater mLayoutInflater = new IconicsLayoutInflater(getDelegate());
        LayoutInflaterCompat.setFactory(getLayoutInflater(), mLayoutInflater);
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_urgent_ads_list_view);

        this.setTitle(getResources().getString(R.string.urgent_ads));

        this.app = (SharedData) this.getApplication();
        this.app.refreshIfNeeded();

        // Initial paging and sort: first page, newest first by date, with no extra filter
        // appended.
        this.curQueryOffset = 0;
        this.curSortKey = "date";
        this.curSortOrder = "desc";
        this.filterQueryStr = "";

        tabLayout = findViewById(R.id.mTab_ID);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

        this.adArray = new ArrayList<>();
        this.adsListAdapter = new AdsListAdapter(this, this.adArray);
        this.adsListAdapter.setIsMyAds(false, this.app);
        this.adsListAdapter.setOnClick(this);
        // Turned off so the list scrolls smoothly on its own inside the swipe container.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(this.adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loading more data...
                if ( dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)) {
                    isLoadingData = true;
                    // The offset advances before the request, for example from 20 to 40 with a
                    // limit of 20; the failure callbacks in getList step it back.
                    curQueryOffset = curQueryOffset + curQueryLimit;
                    getList("offset=" + curQueryOffset + "&limit=" + curQueryLimit +
                            "&orderby=" + curSortKey + "&sort=" + curSortOrder);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull to refresh goes back to offset 0, so buildAdList clears the list before adding the
        // first page again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            getList("offset=" + curQueryOffset + "&limit=" + curQueryLimit +
                    "&orderby=" + curSortKey + "&sort=" + curSortOrder);
        });

        // Build Ads List...
        this.getList("offset=" + curQueryOffset + "&limit=" + curQueryLimit +
                "&orderby=" + curSortKey + "&sort=" + curSortOrder);
    }


    /**
     * Prefixes getStr with the type filter for selectedTab and appends filterQueryStr, then sends
     * the request; callers pass offset, limit, orderby and sort.
     */
    private void getList(String getStr) {
        String isType = "type=car&";
        if (selectedTab == 1) {
            isType = "type=commercial&";
        } else if (selectedTab == 2) {
            isType = "type=spec&";
        } else if (selectedTab == 3) {
            isType = "type=moto&";
        } else if (selectedTab == 4) {
            isType = "type=part&";
        } else if (selectedTab == 5) {
            isType = "type=service&";
        } else if (selectedTab == 6) {
            isType = "type=buy&";
        }

        // Also set here so the initial, swipe and tab loads block scroll-triggered loads until a
        // callback clears the flag.
        isLoadingData = true;

        ApiRestClient.getRaw("/public/ads/urgent?" + isType +  getStr + filterQueryStr, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json != null && json.has("outcome")) {
                        if (json.getString("outcome").equals("success")) {
                            JSONObject data = json.getJSONObject("data");

                            // Tabs are built only from the first response, while the TabLayout is
                            // still empty; later responses reuse them and their counters are not
                            // updated.
                            if (tabLayout.getTabCount() < 1) {
                                JSONObject counters = data.getJSONObject("counters");
                                int car = Integer.valueOf(counters.getString("car"));
                                int commercial = Integer.valueOf(counters.getString("commercial"));
                                int spec = Integer.valueOf(counters.getString("spec"));
                                int moto = Integer.valueOf(counters.getString("moto"));
                                int part = Integer.valueOf(counters.getString("part"));
                                int service = Integer.valueOf(counters.getString("service"));
                                int buy = Integer.valueOf(counters.getString("buy"));


                                if (car > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.passenger) + " " + car);
                                    // Each tag matches the selectedTab value that getList maps
                                    // back to the same type filter, so a category with a zero
                                    // counter leaves a gap in the tags.
                                    tab.setTag(0);
                                    tabLayout.addTab(tab);
                                }
                                if (commercial > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.commercial) + " " + commercial);
                                    tab.setTag(1);
                                    tabLayout.addTab(tab);
                                }
                                if (spec > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.special_machinery) + " " + spec);
                                    tab.setTag(2);
                                    tabLayout.addTab(tab);
                                }
                                if (moto > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.moto) + " " + moto);
                                    tab.setTag(3);
                                    tabLayout.addTab(tab);
                                }
                                if (part > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.parts) + " " + part);
                                    tab.setTag(4);
                                    tabLayout.addTab(tab);
                                }
                                if (service > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.services) + " " + service);
                                    tab.setTag(5);
                                    tabLayout.addTab(tab);
                                }
                                if (buy > 0) {
                                    final TabLayout.Tab tab = tabLayout.newTab().setText(getResources().getString(R.string.buy) + " " + buy);
                                    tab.setTag(6);
                                    tabLayout.addTab(tab);
                                }
                                // Registered after the tabs are added, so TabLayout's automatic
                                // selection of the first added tab does not call onTabSelected and
                                // start a second load.
                                tabLayout.setOnTabSelectedListener(UrgentAdsListView.this);
                            }

                            // Parse Ads
                            JSONArray array = new JSONArray(data.getString("list"));
                            // When the server reports a count of zero, buildAdList is skipped and
                            // adArray keeps its current contents.
                            if (data.getInt("count") != 0) {
                                buildAdList(array);
                            }
                        }
                    }
                } catch (JSONException e) {
                }

                // Placed after the catch block, so a JSONException from a malformed body still
                // stops the spinner and releases the loading flag.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // A top-level JSON array is not parsed; it only ends the loading state.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                // Undoes the advance made by the scroll listener, for example 40 back to 20, so
                // the same page is requested again next time; at 0 nothing is changed.
                if (curQueryOffset > 0) {
                    curQueryOffset = curQueryOffset - curQueryLimit;
                }
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject json) {
                swipeRefreshLayout.setRefreshing(false);
                if (curQueryOffset > 0) {
                    curQueryOffset = curQueryOffset - curQueryLimit;
                }
                isLoadingData = false;
            }
        });
    }


    /**
     * Turns each JSON item into a display object, moves any duplicate ad_id to the end, and picks
     * the adapter notification that matches the change.
     */
    public void buildAdList(JSONArray array) {
        try {
            // Captured before any clearing, so it is the insert position used for an appended
            // page.
            int prevListSize = this.adArray.size();
            int curListSize = this.adArray.size();
            boolean itemsRemoved = false;
            AdObj adObj = new AdObj(this.app);
            PartObj partObj = new PartObj(this.app);
            ServiceObj serviceObj = new ServiceObj(this.app);

            // Clear prev list
            if (this.curQueryOffset == 0) {
                // Offset 0 means a fresh first page from the initial load, a refresh or a tab
                // change, so the old items are dropped.
                this.adArray.clear();
            }

            // Convert JSON to Obj
            for (int i = 0; i < array.length(); i++) {
                JSONObject curItem = (JSONObject) array.get(i);
                JSONObject jsonObj;

                // Items with a non-null service_category_id are treated as services first;
                // otherwise a type_id listed in SPARE_PARTS_ARRAY selects the part builder, and
                // any other item is built as a regular ad.
                if (curItem.has("service_category_id") && !curItem.isNull("service_category_id")) {
                    jsonObj = serviceObj.build(curItem);
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(curItem.getInt("type_id"))) {
                    jsonObj = partObj.build(curItem);
                } else {
                    jsonObj = adObj.build(curItem);
                }

                // Check duplicates
                for (int j = this.adArray.size() - 1; j >= 0; j--) {
                    if (!(this.adArray.get(j) instanceof NativeAd)) {
                        JSONObject curItemCmp =(JSONObject) this.adArray.get(j);
                        if (curItemCmp.has("ad_id")) {
                            String itemAdId = jsonObj.getString("ad_id");
                            String curItemAdId = curItemCmp.getString("ad_id");
                            if (itemAdId.equals(curItemAdId)) {
                                this.adArray.remove(j);
                                itemsRemoved = true;
                            }
                        }
                    }
                }

                // New items always go to the end, so an ad that was already present moves from its
                // old position to the bottom of the list.
                this.adArray.add(jsonObj);
            }

            this.adsListAdapter.setData(this.adArray);

            // A reset or any removal changes positions, so the whole list is refreshed; a pure
            // append of 20 items to a list of 20 notifies an insert of 20 at position 20.
            if (this.curQueryOffset == 0 || itemsRemoved) {
                this.adsListAdapter.notifyDataSetChanged();
            } else {
                this.adsListAdapter.notifyItemRangeInserted(prevListSize, this.adArray.size() - prevListSize);
            }

        } catch (JSONException e) {
            // Items converted before the exception stay in adArray, and the adapter is not
            // notified.
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Paging is reset and the list emptied so the new category replaces the old one instead of
        // being appended to it.
        curQueryOffset = 0;
        this.adArray.clear();
        // The tag set when the tab was built decides the type filter that getList sends.
        selectedTab = (int) tab.getTag();
        this.getList("offset=" + curQueryOffset + "&limit=" + curQueryLimit +
                "&orderby=" + curSortKey + "&sort=" + curSortOrder);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and gives its info item a white 20dp Material info icon.
        getMenuInflater().inflate(R.menu.menu_urgents_ads_item, menu);
        MenuItem infoMenuItem = menu.findItem(R.id.menu_item_info);
        infoMenuItem.setIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_info)
                .color(Color.WHITE)
                .sizeDp(20));
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info item opens a cancelable dialog that renders the urgent_ads_promo string as
        // HTML; its OK button only closes it.
        if (id == R.id.menu_item_info) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.urgent_ads_promo)))
                    .setCancelable(true)
                    .setPositiveButton("OK", (dialog, id1) -> {

                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
        // The superclass result is returned even after the info item is handled here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(int pos, Object item) {
        try {
            JSONObject curItem = (JSONObject) item;
            Intent intent = new Intent(this, AdDetailActivity.class);
            intent.putExtra("entry_point", EntryPoints.URGENT_ADS_LIST.name());

            // When vincode_data holds a JSON object only the numeric ad_id is passed; otherwise
            // the whole item is sent as a JSON string under "data".
            if (!curItem.isNull("vincode_data") && Utilities.isJsonObj(curItem.getString("vincode_data"))) {
                intent.putExtra("ad_id", curItem.getInt("ad_id"));
            } else {
                intent.putExtra("data", curItem.toString());
            }

            intent.putExtra("parentClassName", getClass().getSimpleName());
            // Started for a result with request code 1; a JSONException while reading the item
            // means nothing is opened.
            startActivityForResult(intent, 1);
        } catch (JSONException err) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, "Срочные объявления", null);
    }
}
