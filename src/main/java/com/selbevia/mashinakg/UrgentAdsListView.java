/*
 * Shows the urgent ads, split into category tabs, with paged loading and pull-to-refresh. onCreate
 * sets up the list and requests the first page. getList builds the query from selectedTab and the
 * paging fields and calls ApiRestClient. On the first successful response it builds tabs from the
 * counters and may switch to the first tab's category. buildAdList turns each record into a
 * service, part or general ad, replaces duplicates by ad_id, and either appends to or replaces
 * adArray. isLoadingData and curQueryOffset are shared by the scroll, refresh, tab and network
 * callbacks. Failed page loads roll the offset back, and tapping an ad opens AdDetailActivity.
 */
package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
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

public class UrgentAdsListView extends RootActivity implements TabLayout.OnTabSelectedListener, AdsListAdapter.OnItemClicked {
    public String title;
    public SharedData app;
    /**
     * Set before each request and cleared in every response callback; the scroll listener starts a
     * new page only while it is false.
     */
    private boolean isLoadingData = false;
    private RecyclerView recyclerView;
    /**
     * Typed as Object because the adapter list can also hold NativeAd entries, which buildAdList
     * skips when it looks for duplicates.
     */
    private List<Object> adArray;
    private String curSortKey;
    private String curSortOrder;
    /**
     * Grows by curQueryLimit for each page and resets to 0 on refresh or tab change; buildAdList
     * treats 0 as replacing the list instead of appending.
     */
    private int curQueryOffset;
    private int curQueryLimit;
    private AdsListAdapter adsListAdapter;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String filterQueryStr;
    /**
     * Starts at 0, the car category, and matches the tags 0 to 6 given to the tabs.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory has to be installed before super.onCreate and before any layout is
        // inflated, or icon attributes in the layouts are not processed.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_urgent_ads_list_view);

        setTitle(getResources().getString(R.string.urgent_ads));

        app = ((SharedData) getApplication());
        app.refreshIfNeeded();

        // Pages of 20 ads, newest first.
        curQueryLimit = 20;
        curQueryOffset = 0;
        curSortKey = "date";
        curSortOrder = "desc";
        filterQueryStr = "";

        tabLayout = (TabLayout) findViewById(R.id.mTab_ID);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(this, (ArrayList) adArray);
        adsListAdapter.setOnClick(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls load more. For example, with 20 ads shown the offset moves
                // from 0 to 20 and the request asks for offset=20&limit=20.
                if ( dy > 0 ) {
                    if ( !isLoadingData ) {
                        // check if last item isVisible
                        if ( isLastItemDisplaying(recyclerView) ) {
                            // Set right away so that further onScrolled calls before the request
                            // starts do not queue duplicate pages.
                            isLoadingData = true;
                            // load more list items;
                            curQueryOffset += curQueryLimit;
                            getList("offset="+curQueryOffset+"&limit="+curQueryLimit+"&orderby="+curSortKey+"&sort="+curSortOrder);
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset makes buildAdList clear and rebuild the list from the first
                // page.
                curQueryOffset = 0;
                getList("offset="+curQueryOffset+"&limit="+curQueryLimit+"&orderby="+curSortKey+"&sort="+curSortOrder);
            }
        });

        getList("offset="+curQueryOffset+"&limit="+curQueryLimit+"&orderby="+curSortKey+"&sort="+curSortOrder);
    }

    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        // An empty adapter returns false, so paging never starts before the first page arrives.
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            // Triggers once the last fully visible item is within the final six. With 20 items, 20
            // - 6 = 14, so position 14 or later loads the next page.
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount() - 6)
                return true;
        }
        return false;
    }

    private void getList(final String queryParams) {
        // Maps selectedTab to the category type; 0 and any value not listed keep "car".
        String type = "type=car&";
        if ( selectedTab == 1 ) {
            type = "type=commercial&";
        } else if ( selectedTab == 2 ) {
            type = "type=spec&";
        } else if ( selectedTab == 3 ) {
            type = "type=moto&";
        } else if ( selectedTab == 4 ) {
            type = "type=part&";
        } else if ( selectedTab == 5 ) {
            type = "type=service&";
        } else if ( selectedTab == 6 ) {
            type = "type=buy&";
        }
        isLoadingData = true;
        // The type part ends with "&" to join queryParams; filterQueryStr is appended with no
        // separator after the sort value.
        String url = "/public/ads/urgent?"+type+queryParams+filterQueryStr;
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response without outcome, or with any outcome other than success, only
                    // reaches the spinner and flag cleanup at the end.
                    if ( response != null && response.has("outcome") ) {
                        // success or failure message will come now
                        String outcome = response.getString("outcome");

                        if (outcome.equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // Tabs are built once, on the first successful response, while the tab
                            // bar is still empty.
                            if ( tabLayout.getTabCount() < 1 ) {
                                JSONObject counter_data = data.getJSONObject("counters");
                                int carCounter = Integer.valueOf(counter_data.getString("car"));
                                int commercialCounter = Integer.valueOf(counter_data.getString("commercial"));
                                int specCounter = Integer.valueOf(counter_data.getString("spec"));
                                int motoCounter = Integer.valueOf(counter_data.getString("moto"));
                                int partsCounter = Integer.valueOf(counter_data.getString("part"));
                                int serviceCounter = Integer.valueOf(counter_data.getString("service"));
                                int buyCounter = Integer.valueOf(counter_data.getString("buy"));

                                // A category tab appears only when its count is above zero. Its
                                // tag holds the category index, so selection does not depend on
                                // tab position: with no car ads and 5 commercial ads, the first
                                // tab is tagged 1.
                                if (carCounter > 0) {
                                    TabLayout.Tab pTab = tabLayout.newTab().setText(getResources().getString(R.string.passenger) + " " + carCounter);
                                    pTab.setTag(0);
                                    tabLayout.addTab(pTab);
                                }
                                if (commercialCounter > 0) {
                                    TabLayout.Tab cTab = tabLayout.newTab().setText(getResources().getString(R.string.commercial) + " " + commercialCounter);
                                    cTab.setTag(1);
                                    tabLayout.addTab(cTab);
                                }
                                if (specCounter > 0) {
                                    TabLayout.Tab sTab = tabLayout.newTab().setText(getResources().getString(R.string.special_machinery) + " " + specCounter);
                                    sTab.setTag(2);
                                    tabLayout.addTab(sTab);
                                }
                                if (motoCounter > 0) {
                                    TabLayout.Tab mTab = tabLayout.newTab().setText(getResources().getString(R.string.moto) + " " + motoCounter);
                                    mTab.setTag(3);
                                    tabLayout.addTab(mTab);
                                }
                                if (partsCounter > 0) {
                                    TabLayout.Tab pTab = tabLayout.newTab().setText(getResources().getString(R.string.parts) + " " + partsCounter);
                                    pTab.setTag(4);
                                    tabLayout.addTab(pTab);
                                }
                                if (serviceCounter > 0) {
                                    TabLayout.Tab sTab = tabLayout.newTab().setText(getResources().getString(R.string.services) + " " + serviceCounter);
                                    sTab.setTag(5);
                                    tabLayout.addTab(sTab);
                                }
                                if (buyCounter > 0) {
                                    TabLayout.Tab bTab = tabLayout.newTab().setText(getResources().getString(R.string.buy) + " " + buyCounter);
                                    bTab.setTag(6);
                                    tabLayout.addTab(bTab);
                                }

                                // The listener is attached only after the tabs exist, so adding
                                // them does not start reloads.
                                tabLayout.setOnTabSelectedListener(UrgentAdsListView.this);
                                // When the first tab's category differs from selectedTab, this
                                // response belongs to a category with no tab. It switches to the
                                // first tab and returns before the cleanup below; the new
                                // request's callbacks then clear the flag and spinner.
                                if ( tabLayout.getTabCount() > 0 && (int) tabLayout.getTabAt(0).getTag() != selectedTab ) {
                                    onTabSelected(tabLayout.getTabAt(0));
                                    return;
                                }
                            }

                            /* this returns object array */
                            JSONArray myObjects = new JSONArray(data.getString("list"));
                            // A count of 0 builds nothing, so the list keeps its current contents.
                            if ( data.getInt("count") != 0 ) {
                                buildAdList(myObjects);
                            }
                        }

                    }
                } catch (JSONException e) {
                }
                // Also reached after a JSONException, so a malformed response still ends the
                // refresh and allows paging again.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
                // The offset rolls back so the next scroll retries the same page: a failed request
                // at offset 40 returns it to 20, while offset 0 stays at 0.
                if ( curQueryOffset > 0 ) {
                    curQueryOffset -= curQueryLimit;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                if ( curQueryOffset > 0 ) {
                    curQueryOffset -= curQueryLimit;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    public void buildAdList(JSONArray list) {
        try {
            // prevCount is a snapshot taken before this batch; curCount drops once for each
            // duplicate removed, which later selects the kind of notification.
            int prevCount = adArray.size();
            int curCount = adArray.size();

            // One builder of each kind is created per batch and reused for every record.
            AdObj adObj = new AdObj(app);
            PartObj partObj = new PartObj(app);
            ServiceObj serviceObj = new ServiceObj(app);

            // Offset 0 means a first page, from a refresh, a tab change or the initial load, so
            // the old ads are dropped.
            if ( curQueryOffset == 0 ) {
                adArray.clear();
            }
            for ( int i=0; i<list.length(); i++ ) {
                JSONObject cur_ad = (JSONObject) list.get(i);
                JSONObject newAd;
                // Precedence: a non-null service_category_id makes a service; otherwise a type_id
                // found in SPARE_PARTS_ARRAY makes a part; anything else is a general ad.
                if ( cur_ad.has("service_category_id") && !cur_ad.isNull("service_category_id") ) {
                    newAd = serviceObj.build(cur_ad);
                } else if ( Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(cur_ad.getInt("type_id")) ) {
                    newAd = partObj.build(cur_ad);
                } else {
                    newAd = adObj.build(cur_ad);
                }

                /* Delete ads with the same ID */
                for ( int j = 0; j < adArray.size(); j++) {
                    if ( adArray.get(j) instanceof NativeAd ) {

                    } else {
                        JSONObject _cur_ad = (JSONObject) adArray.get(j);
                        if (_cur_ad.has("ad_id") && newAd.getString("ad_id").equals(_cur_ad.getString("ad_id"))) {
                            adArray.remove(j);
                            curCount--;
                        }
                    }
                }
                adArray.add(newAd);
            }
            adsListAdapter.setData(adArray);
            // A full refresh is needed when the list was replaced or duplicates shifted positions.
            // Otherwise only the new range is announced: with prevCount 20 and 20 new ads,
            // notifyItemRangeInserted(20, 20).
            if ( curQueryOffset == 0 || curCount != prevCount ) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(prevCount, adArray.size() - prevCount);
            }
        } catch (JSONException e) {
            // A bad record ends the batch at that point; ads added before it stay in adArray, but
            // the adapter is not notified.
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // called when tab selected

        curQueryOffset = 0;
        adArray.clear();

        // The tab's tag, not its position, picks the category, because tabs with zero ads are
        // never added.
        selectedTab = (int) tab.getTag();

        getList("offset="+curQueryOffset+"&limit="+curQueryLimit+"&orderby="+curSortKey+"&sort="+curSortOrder);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // called when a tab unselected
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // called once a tab has been reselected
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_urgents_ads_item, menu);
        // The info item gets a white 20dp Material info icon.
        menu.findItem(R.id.menu_item_info).setIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_info)
                .color(0xFFFFFFFF)
                .sizeDp(20)
        );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens a dialog with the promo text, read as HTML; its OK button only
        // closes it.
        if ( item.getItemId() == R.id.menu_item_info ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.urgent_ads_promo)))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position, Object object) {

        try {
            JSONObject adObj = (JSONObject) object;

            Intent intent = new Intent(this, AdDetailActivity.class);
            // When vincode_data is null or not a JSON object, the whole ad is passed as a JSON
            // string; otherwise only its ad_id is passed.
            if ( adObj.isNull("vincode_data") || !Utilities.isJsonObj(adObj.getString("vincode_data")) ) {
                intent.putExtra("data", adObj.toString());
            } else {
                intent.putExtra("ad_id", adObj.getInt("ad_id"));
            }
            // The simple name of this class is sent along with the ad data.
            intent.putExtra("parentClassName", getClass().getSimpleName());
            startActivityForResult(intent, 1);
        } catch ( JSONException e ) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is reported to Firebase Analytics on every resume, through
        // mFirebaseAnalytics from RootActivity.
        mFirebaseAnalytics.setCurrentScreen(this, "Срочные объявления", null);
    }
}
