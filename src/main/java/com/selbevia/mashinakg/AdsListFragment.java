/*
 * Shows a paged, filtered list of listings for one category and mixes in placeholder rows that
 * native ads later fill. onCreate turns the type_id argument into JSON filter fragments in
 * filterQueryMap and picks the endpoint and title. onCreateView wires the list, the
 * pull-to-refresh, the region state from prefs and any app link, then starts the first load.
 * sortList joins the filters into one request, and buildAdList merges each response into adArray,
 * which the adapter shares. Scrolling to the end advances curQueryOffset; a failed load steps it
 * back and restores the previous region. The host activity must be an AdsListView, and onCreate
 * must run before onCreateView.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.SelectLocationSlot;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives three kinds of callback: row taps from the adapter, tab changes (tabs exist only for
 * type 104), and picks from the bottom sheets it opens for car checks and regions.
 */
public class AdsListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener, BottomSheetCustomFragment.CallbackClass {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Keeps the scroll listener from firing a second page request. sortList sets it and the
     * response handlers clear it, except on the 401 path, which retries first.
     */
    private boolean isLoadingData = false;
    /**
     * Set only by the scroll listener just before it calls sortList. sortList reads it and clears
     * it, so only that request may undo its offset step on failure.
     */
    private boolean nextPageRequested = false;
    private AdsListAdapter adsListAdapter;
    private Context context;
    private AdsListView adsListView;
    private String pageTitle;
    /**
     * Holds listing JSONObjects mixed with slot objects (NativeAd, YandexAdSlot, TopCategorySlot,
     * SelectLocationSlot). The adapter gets this same instance, so each change here is followed by
     * a notify call.
     */
    private List<Object> adArray;
    /**
     * Maps a filter key to a ready JSON fragment such as "region":{...}. Insertion order is kept,
     * so the joined filter string keeps the order in which the keys were added.
     */
    private LinkedHashMap<String, String> filterQueryMap;
    private String refPath;
    /**
     * isNewAuto is set only for type 104, and it hides the search menu item.
     */
    private boolean isNewAuto, isBack = false;
    /**
     * curPosition is the row opened from the list, which onActivityResult updates. netkgPageCount
     * is the page number sent to the web view; each sortList call raises it, and a refresh or a
     * region change resets it.
     */
    private int curPosition, netkgPageCount;
    /**
     * Sent with every web view load; it carries one fixed cookie.
     */
    private Map<String, String> extraHeaders;
    /**
     * The region list from app map data plus an added all-regions entry. It feeds the region
     * bottom sheet and the position lookup for the saved region.
     */
    private JSONArray regionArray;
    /**
     * One reference serves both the car-check chooser and the region chooser. The visibility
     * checks in onItemClick use it to stop a second sheet from opening over a visible one.
     */
    private BottomSheetCustomFragment bottomSheetChooseCarCheckOption;
    private LinearLayout noAdsLayout, select_location_lt;
    /**
     * Its x and y are passed as the size arguments of getNetKgUrl on every web view load.
     */
    private Point pointSize;
    /**
     * True after onCreate and onResume, false after onPause. onCreateView only starts the list
     * load while it is true.
     */
    private boolean isInFront;
    /**
     * The latest timestamp returned with a non-empty page. While it is above zero it is appended
     * to every request, and a refresh or a region change resets it to 0 so the next query goes
     * without it.
     */
    private int adsTimestamp;
    private WebView netkgWebView;
    /**
     * A per-fragment copy of the ad slot indices. buildAdList shifts its entries, so a copy keeps
     * the shared constant untouched. Refresh and region change clone it afresh.
     */
    private int[] YANDEXAD_POSITIONS;
    /**
     * Index i matches Constants.YANDEXAD_LISTING[i]. One more loader at the end serves later
     * pages.
     */
    private List<NativeAdLoader> nativeAdLoaders;
    /**
     * Raised on every rebuild of the first page. Each ad listener keeps the value it saw, so
     * results from an older build are dropped.
     */
    private int adLoadGeneration;
    /**
     * type_id picks the filters, the title and the item builder. Ids 1, 34 and 100 to 105 are
     * handled one by one; any other id filters on that exact type.
     */
    private int type_id, type_id_for_search;
    /**
     * endpoint is "ads", or "services" for types 34 and 105. tempRegObj holds the region JSON from
     * before a region change, so a failed load can put it back; a successful response clears it.
     */
    private String endpoint, tempRegObj = null;

    /**
     * Packs the category id, ref path and filter string into the fragment arguments that onCreate
     * reads back.
     */
    public static AdsListFragment newInstance(int type_id, String refPath, String filters, int sortedChoiceIndex) {
        AdsListFragment adsListFragment = new AdsListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", filters);

        // A negative index means no sort choice, so the key is left out of the bundle. Callers in
        // this class pass -1.
        if (sortedChoiceIndex >= 0)
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        adsListFragment.setArguments(args);
        return adsListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run, so the fragment can put its own search item in the
        // toolbar.
        setHasOptionsMenu(true);
        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<>();
        // Every netkgWebView.loadUrl call in sortList sends this header map.
        extraHeaders.put("Cookie", "astratop=1; path=/");
        isInFront = true;
        adsTimestamp = 0;
        refPath = "search";
        endpoint = "ads";
        // The context is captured once here, and later callbacks and dialogs use this stored
        // value.
        context = getContext();
        pageTitle = "";
        filterQueryMap = new LinkedHashMap<>();
        adArray = new ArrayList<>();
        // The adapter is built over the same adArray instance, so later edits plus notify calls
        // reach the screen.
        adsListAdapter = new AdsListAdapter(getActivity(), adArray);
        adsListAdapter.setOnClick(this);

        YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();
        nativeAdLoaders = new ArrayList<>();
        // With no arguments, type_id stays 0, no filters or title are set, and the request goes
        // without a filter.
        if (getArguments() != null) {
            type_id = getArguments().getInt("type_id");
            refPath = getArguments().getString("refPath");
            try {
                JSONArray typeArray = new JSONArray();
                type_id_for_search = type_id;
                // Passenger cars use one equality condition: typeArray becomes
                // [{"value":"1","operator":"="}].
                if (type_id == 1) {
                    pageTitle = getResources().getString(R.string.passenger);
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(type_id));
                    typeObj.put("operator", "=");
                    typeArray.put(typeObj);
                } else if (type_id == 100) {
                    refPath = "commercialsearch";
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(2));
                    typeObj.put("operator", ">=");
                    typeArray.put(typeObj);
                    JSONObject typeObj2 = new JSONObject();
                    typeObj2.put("value", String.valueOf(6));
                    typeObj2.put("operator", "<=");
                    typeArray.put(typeObj2);
                    pageTitle = getResources().getString(R.string.commercial);
                } else if (type_id == 101) {
                    refPath = "specsearch";
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(8));
                    typeObj.put("operator", ">=");
                    typeArray.put(typeObj);
                    JSONObject typeObj2 = new JSONObject();
                    typeObj2.put("value", String.valueOf(15));
                    typeObj2.put("operator", "<=");
                    typeArray.put(typeObj2);
                    pageTitle = getResources().getString(R.string.special_machinery);
                } else if (type_id == 103) {
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(20));
                    typeObj.put("operator", ">=");
                    typeArray.put(typeObj);
                    JSONObject typeObj2 = new JSONObject();
                    typeObj2.put("value", String.valueOf(26));
                    typeObj2.put("operator", "<=");
                    typeArray.put(typeObj2);
                    pageTitle = getResources().getString(R.string.moto);
                } else if (type_id == 102) {
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(30));
                    typeObj.put("operator", ">=");
                    typeArray.put(typeObj);
                    JSONObject typeObj2 = new JSONObject();
                    typeObj2.put("value", String.valueOf(37));
                    typeObj2.put("operator", "<=");
                    typeArray.put(typeObj2);
                    pageTitle = getResources().getString(R.string.parts);
                } else if (type_id == 34) {
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(type_id));
                    typeObj.put("operator", "=");
                    typeArray.put(typeObj);
                    endpoint = "services";
                    pageTitle = getResources().getString(R.string.buy);
                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + typeArray);
                } else if (type_id == 105) {
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", 34);
                    typeObj.put("operator", "<>");
                    typeArray.put(typeObj);
                    endpoint = "services";
                    pageTitle = getResources().getString(R.string.services);
                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + typeArray);
                } else if (type_id == 104) {
                    //{{"is_new":{"value":"1","operator":"="}} - new autos
                    JSONObject typeObj = new JSONObject();
                    // is_new is one object, not an array. typeArray stays empty in this branch, so
                    // the type_id entry below becomes "type_id":[].
                    typeObj.put("value", 1);
                    typeObj.put("operator", "=");
                    pageTitle = getResources().getString(R.string.new_cars);
                    isNewAuto = true;
                    filterQueryMap.put("is_new", "\"is_new\":" + typeObj);
                } else {
                    // Any other id filters on the exact type with that id.
                    JSONObject typeObj = new JSONObject();
                    typeObj.put("value", String.valueOf(type_id));
                    typeObj.put("operator", "=");
                    typeArray.put(typeObj);
                }

                // Service types filter only by category. Every other type gets a type_id entry;
                // type 100, for example, gives
                // "type_id":[{"value":"2","operator":">="},{"value":"6","operator":"<="}].
                if (type_id != 105 && type_id != 34)
                    filterQueryMap.put("type_id", "\"type_id\":" + typeArray);
            } catch (JSONException e) {
                if (BuildConfig.DEBUG)
                    Log.d("MyActivity", "CatArray OnCreate JSONException = " + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_car_list_view, container, false);

        // The host activity's intent carries one-time requests: a language switch, an app link,
        // and push data that onResume handles.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(context);
        }

        // The cast requires the host to be an AdsListView. Its toolbar text, arrow icon, toolbar
        // and progressDialog are used all through this class.
        adsListView = (AdsListView) getActivity();

        netkgWebView = view.findViewById(R.id.netkg_webview);
        // JavaScript is enabled in the web view that sortList loads with one page number per list
        // request.
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);

        noAdsLayout = view.findViewById(R.id.noAds_layout);

        IconicsDrawable mDrawable = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_error_outline)
                .color(Color.GRAY)
                .sizeDp(28);
        ImageView imageView = view.findViewById(R.id.noAdsImg);
        imageView.setImageDrawable(mDrawable);

        TextView noAdsTxt = view.findViewById(R.id.noAds_txt);
        noAdsTxt.setText(getResources().getString(R.string.no_ads));
        // This button in the empty view reopens the region chooser. sortList shows it only for
        // lists that filter by region.
        select_location_lt = noAdsLayout.findViewById(R.id.select_location_lt);
        select_location_lt.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionSelectionDialog();
            }
        });


        // Tabs exist only for new cars, and each tag holds the type id that onTabSelected turns
        // into a filter. The listener is attached after the tabs are added, so the automatic
        // selection of the first added tab starts no reload.
        if (type_id == 104) {
            TabLayout tabLayout = view.findViewById(R.id.tabLayout);
            tabLayout.setVisibility(View.VISIBLE);

            TabLayout.Tab mtab1 = tabLayout.newTab();
            mtab1.setText(getResources().getString(R.string.passenger));
            mtab1.setTag(1);
            tabLayout.addTab(mtab1);

            TabLayout.Tab mtab2 = tabLayout.newTab();
            mtab2.setText(getResources().getString(R.string.commercial));
            mtab2.setTag(100);
            tabLayout.addTab(mtab2);

            TabLayout.Tab mtab3 = tabLayout.newTab();
            mtab3.setText(getResources().getString(R.string.special_machinery));
            mtab3.setTag(101);
            tabLayout.addTab(mtab3);

            tabLayout.addOnTabSelectedListener(this);
        }

        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.setHasFixedSize(true);

        // This manager only supplies the orientation for the divider. The RecyclerView gets its
        // own new LinearLayoutManager.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        // Up to 20 off-screen rows are kept bound, which cuts rebinding when the user scrolls back
        // over recent rows.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A page is requested only on a downward scroll, while no load is running and once
                // the last row shows. With a limit of 20, offset 0 becomes 20 and the request asks
                // for "offset=20&limit=20".
                if (dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)) {
                    // The flag is set at once, because more scroll events can arrive before
                    // sortList runs and would otherwise ask for the same page twice.
                    isLoadingData = true;
                    curQueryOffset = curQueryOffset + curQueryLimit;
                    nextPageRequested = true;
                    sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh puts the offset, timestamp, page counter and ad positions back to their
        // start values, then reloads page one. Offset 0 makes buildAdList clear and rebuild the
        // list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            }
        });

        try {
            // Loads the regions, adds the all-regions entry, then finds the saved region again by
            // id, so prefs hold the current object for that id.
            regionArray = new JSONArray(app.getMapData("region").values());

            regionArray = Utilities.addEmptyJsonObjToJsonArray(regionArray, getResources().getString(R.string.all_regions));

            // The saved region must parse as JSON with an id. If it does not, the catch below
            // skips the rest of this block, including the first load for type 1.
            JSONObject oldRegionObj = new JSONObject(app.getStringFromPref("region_id"));
            JSONObject newRegionObj = Utilities.findObjByIdFromJSON(regionArray, oldRegionObj.getInt("id"));

            app.saveStringToPref("region_id", newRegionObj.toString());
            // A region id above 0 adds a region filter. Id 0, the all-regions choice, removes it.
            if (newRegionObj.getInt("id") > 0) {
                JSONObject idObj = new JSONObject();
                idObj.put("value", newRegionObj.getInt("id"));
                idObj.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + idObj);
            } else filterQueryMap.remove("region");
            // For passenger cars the toolbar shows the region name, and tapping it opens the
            // region chooser while the arrow is visible. The first load starts here, because the
            // load further down skips type 1.
            if (type_id == 1) {
                pageTitle = newRegionObj.getString("name");
                adsListView.toolbar_txt.setText(pageTitle);
                adsListView.arrow_down_img.setVisibility(View.VISIBLE);
                adsListView.toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adsListView.arrow_down_img.getVisibility() == View.VISIBLE) {
                            showRegionSelectionDialog();
                        }
                    }
                });
                adsListView.arrow_down_img.setVisibility(View.VISIBLE);
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            } else {
                // Other types show the category title and hide the arrow, so the toolbar tap
                // listener does nothing for them.
                adsListView.toolbar_txt.setText(pageTitle);
                adsListView.arrow_down_img.setVisibility(View.GONE);
            }

        } catch (JSONException regionJSONException) {
            if (BuildConfig.DEBUG)
                Log.d("MyActivity", "RegionResponse onCreate regionJSONException = " + regionJSONException);
        }

        // The last path segment picks the screen. Anything other than the three check links is
        // treated as an ad slug, and then the segment before it marks service ads, so that branch
        // needs at least two segments; other links open nothing. The extra is removed so that
        // recreating the view does not open the link again. While a link is handled, the list
        // load below is skipped.
        if (intent.hasExtra("appLinkData")) {
            String urlData = intent.getStringExtra("appLinkData");
            Uri uriData = Uri.parse(urlData);
            List<String> params = uriData.getPathSegments();
            // Starts as the ad-detail intent, which the slug branch below fills. The check
            // branches replace it, and unmatched links set it to null.
            Intent i = new Intent(context, AdDetailActivity.class);
            //applink checkvin by vin or by plate
            if (params.isEmpty()) {
                // A link to the site root opens nothing beyond the list.
                i = null;
            } else if (params.get(params.size() - 1).equals("checkvin")) {
                String vin = uriData.getQueryParameter("vin");
                if (vin != null) {
                    i = new Intent(context, VinCheckResultsActivity.class);
                    i.putExtra("vincode", vin);
                } else i = new Intent(context, VinCheckActivity.class);
            } else if (params.get(params.size() - 1).equals("carcheck")) {
                String plate = uriData.getQueryParameter("plate");
                if (plate != null) {
                    i = new Intent(context, CarCheckActivity.class);
                    i.putExtra("license_plate", plate);
                } else i = new Intent(context, CarCheckActivity.class);
            } else if (params.get(params.size() - 1).equals("checkplate")) {
                String plate = uriData.getQueryParameter("plate");
                if (plate != null) {
                    i = new Intent(context, VinCheckActivity.class);
                    i.putExtra("vincode", plate);
                } else i = new Intent(context, VinCheckActivity.class);
                // The plate mode flag is set whether or not a plate came with the link, so
                // VinCheckActivity opens in plate mode either way.
                i.putExtra("isPlateChecked", true);
                // applink ad
            } else if (params.size() >= 2) {


                i.putExtra("ad_slug", params.get(params.size() - 1));
                if (params.get(params.size() - 2).equals("service") || params.get(params.size() - 2).equals("buy")) {
                    i.putExtra("isServiceAd", true);
                }
            } else {
                i = null;
            }
            if (i != null) {
                startActivity(i);
            }
            intent.removeExtra("appLinkData");
        } else if (isInFront == true && type_id != 1) {
            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        }

        return view;
    }

    /**
     * Jumps straight to the first row without animation.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The offset goes back to 0, so buildAdList rebuilds the list from the new tab's first
        // page.
        curQueryOffset = 0;
        recyclerView.smoothScrollToPosition(0);
        // The tag is unboxed to int. Every tag set in onCreateView is an Integer: 1, 100 or 101.
        int typeTabType = (int) tab.getTag();
        JSONArray typeArray;
        try {
            typeArray = new JSONArray();
            // Tab 1 matches type 1 exactly and tab 100 covers types 2 to 6. Any other tag, in
            // practice 101, covers types 8 to 15.
            if (typeTabType == 1) {
                JSONObject typeObj = new JSONObject();
                typeObj.put("value", String.valueOf(1));
                typeObj.put("operator", "=");
                typeArray.put(typeObj);
            } else if (typeTabType == 100) {
                JSONObject typeObj = new JSONObject();
                typeObj.put("value", String.valueOf(2));
                typeObj.put("operator", ">=");
                typeArray.put(typeObj);
                JSONObject typeObj2 = new JSONObject();
                typeObj2.put("value", String.valueOf(6));
                typeObj2.put("operator", "<=");
                typeArray.put(typeObj2);
            } else {
                JSONObject typeObj = new JSONObject();
                typeObj.put("value", String.valueOf(8));
                typeObj.put("operator", ">=");
                typeArray.put(typeObj);
                JSONObject typeObj2 = new JSONObject();
                typeObj2.put("value", String.valueOf(15));
                typeObj2.put("operator", "<=");
                typeArray.put(typeObj2);
            }
            JSONObject isNewObj = new JSONObject();
            isNewObj.put("value", 1);
            isNewObj.put("operator", "=");
            // is_new is put back each time. While it is in the map, sortList leaves out the region
            // filter, and buildAdList adds no location slot.
            filterQueryMap.put("is_new", "\"is_new\":" + isNewObj);

            filterQueryMap.put("type_id", "\"type_id\":" + typeArray);
            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        } catch (JSONException e) {
            if (BuildConfig.DEBUG)
                Log.d("MyActivity", "OnTabSelected JSONException = " + e);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void sortList(String offsetLimitStr) {
        // Set at the start so scroll events during the request do not start another one.
        isLoadingData = true;
        // Only a scroll-triggered next page steps the offset back when it fails.
        final int pageOffset = nextPageRequested ? curQueryOffset : -1;
        // Cleared at once, so a later call made for any other reason is not treated as a scroll
        // page.
        nextPageRequested = false;

        //filtering
        String filters = "";
        // Joins the map values into one JSON object. An entry "is_new":{...} plus an entry
        // "type_id":[...] gives {"is_new":{...},"type_id":[...]}.
        if (filterQueryMap.size() > 0) {
            StringBuilder valuesStr = new StringBuilder("{");
            for (Map.Entry<String, String> item : filterQueryMap.entrySet()) {
                // New-car lists ignore the region. The region entry is skipped whenever is_new is
                // present.
                if (item.getKey().equals("region") && filterQueryMap.containsKey("is_new")) {
                    continue;
                }
                valuesStr.append(item.getValue());
                valuesStr.append(",");
            }
            // Cuts the trailing comma before closing the object. At least one value was appended,
            // because region is skipped only when is_new is also present.
            String resFilters = valuesStr.substring(0, valuesStr.length() - 1);
            resFilters += "}";

            filters = resFilters;
        }

        // The request has the form "/ads?filter={...}&offset=0&limit=N&source=1", or
        // "/services?..." for service types.
        String url = "/" + endpoint + "?filter=" + filters + "&" + offsetLimitStr + "&source=1";
        // The timestamp is added only after a response has supplied one, and it is reset whenever
        // paging starts over.
        if (adsTimestamp > 0) {
            url += "&timestamp=" + adsTimestamp;
        }

        // Each list request also moves the web view to its next page number. That load runs
        // alongside the API call and does not wait for it.
        netkgPageCount++;
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page=" + netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of "success" counts as data. Any other outcome keeps the
                    // list as it is and undoes a scroll offset step.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject brandObj = response.getJSONObject("data");
                        // Success makes the region change final, so clearing the saved old region
                        // stops a later failure from putting it back.
                        tempRegObj = null;
                        // A count of 0 hides the list container and shows the empty view, whether
                        // the request was for the first page or a later one. adArray itself is
                        // left as it is.
                        if (brandObj.getInt("count") == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noAdsLayout.setVisibility(View.VISIBLE);
                            // The region button is offered only where the region filter applies:
                            // not for passenger cars, and not for new cars.
                            if (type_id != 1 && !filterQueryMap.containsKey("is_new")) {
                                JSONObject regionSelectObj = new JSONObject(app.getStringFromPref("region_id"));
                                TextView text_btn = select_location_lt.findViewById(R.id.title_txt);
                                text_btn.setText(regionSelectObj.getString("name"));
                                select_location_lt.setVisibility(View.VISIBLE);
                            } else {
                                select_location_lt.setVisibility(View.GONE);
                            }
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noAdsLayout.setVisibility(View.GONE);

                            /*set adsTimestamp*/
                            if (brandObj.has("timestamp")) {
                                // The timestamp arrives as a string and is parsed to int. Later
                                // requests send it back.
                                adsTimestamp = Integer.parseInt(brandObj.getString("timestamp"));
                            }

                            buildAdList(brandObj);
                        }
                    } else {
                        rollbackPageOffset(pageOffset);
                    }
                } catch (JSONException e) {
                    if (BuildConfig.DEBUG)
                        Log.d("MyActivity", "SortList onSuccess JSONException = " + e);
                    // A parse error in the response shows the same no-connection dialog as a
                    // network failure.
                    Utilities.showDialog(context, getResources().getString(R.string.no_connection));
                }
                // Shared cleanup for both branches above. It stops the refresh spinner, allows the
                // next load and hides the host's progress dialog.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
                adsListView.progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (BuildConfig.DEBUG)
                    Log.d("MyActivity", "String sortList HttpFailure throwable=" + throwable + ",\n" + responseString);
                Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
                adsListView.progressDialog.hide();
                // A failed load after a region pick restores the old region and its title. The
                // offset rollback only applies to scroll pages.
                rollbackRegionObj();
                rollbackPageOffset(pageOffset);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On 401 a logged-in user is logged out and the same page is requested again on the
                // next UI pass. isLoadingData stays true until that retry finishes.
                if (statusCode == 401 && SharedData.isLoggedIn) {
                    app.logout(getActivity());
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // The retry counts as a scroll page only while the offset is still the
                            // one that failed, so a failure of the retry can still step it back.
                            nextPageRequested = pageOffset >= 0 && curQueryOffset == pageOffset;
                            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                        }
                    });
                } else {
                    if (BuildConfig.DEBUG)
                        Log.d("MyActivity", "sortList HttpFailure throwAble=" + throwable + ",\nerrorResponse=" + errorResponse);
                    Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                    // Same rollback as the string failure: old region first, then the scroll
                    // offset.
                    rollbackRegionObj();
                    rollbackPageOffset(pageOffset);
                }
                adsListView.progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }
        });
    }

    /**
     * Puts back the region filter, the titles and the prefs entry saved in tempRegObj by
     * bottomSheetItemClicked. It does nothing when no region change is pending.
     */
    private void rollbackRegionObj() {
        if (tempRegObj == null)
            return;
        try {

            JSONObject tempObj = new JSONObject(tempRegObj);
            if (tempObj.getInt("id") > 0) {
                JSONObject idObj = new JSONObject();
                idObj.put("value", tempObj.getInt("id"));
                idObj.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + idObj);
            } else {
                filterQueryMap.remove("region");
            }
            if (type_id == 1) {
                pageTitle = tempObj.getString("name");
                adsListView.toolbar_txt.setText(pageTitle);
            } else {
                // Only lists whose first row is the location slot get their slot title changed
                // back. The empty-view button is updated in every case.
                if (adArray.size() > 0 && adArray.get(0) instanceof SelectLocationSlot) {
                    ((SelectLocationSlot) adArray.get(0)).title = tempObj.getString("name");
                    adsListAdapter.notifyItemChanged(0);
                }
                TextView text_btn = select_location_lt.findViewById(R.id.title_txt);
                text_btn.setText(tempObj.getString("name"));
            }
            // The old region is written back to prefs last, after the filter and the titles.
            app.saveStringToPref("region_id", tempRegObj);
        } catch (JSONException e) {
        }
    }

    /**
     * Steps back only while the offset still equals the one the failed request used. Offset 40
     * with limit 20 becomes 20, so the next scroll asks for 40 again. If a refresh has set it to 0
     * in the meantime, 0 is not 40 and nothing changes.
     */
    private void rollbackPageOffset(int pageOffset) {
        if (pageOffset >= 0 && curQueryOffset == pageOffset)
            curQueryOffset -= curQueryLimit;
    }

    /**
     * Merges one page of results into adArray. It removes duplicates, inserts slots and ad
     * placeholders, then picks the matching adapter notification.
     */
    public void buildAdList(JSONObject obj) {
        try {
            JSONArray list = new JSONArray(obj.getString("list"));
            // Offset 0 means a new first page, so every old row and slot is dropped.
            if (curQueryOffset == 0)
                adArray.clear();
            // oldSize marks where this page's rows begin. The insert notification and the
            // later-page ad position both use it.
            int oldSize = adArray.size();
            // removedCount counts rows dropped as duplicates. When it is above 0, a range
            // notification would point at the wrong rows.
            int removedCount = 0;
            int listSize = list.length();

            // One builder per kind is made for the whole page. The ad builder gets the type id,
            // except for the range categories 100, 101 and 103.
            AdObj adObj = new AdObj(app);
            PartObj partObj = new PartObj(app);
            ServiceObj serviceObj = new ServiceObj(app);
            if (type_id != 100 && type_id != 101 && type_id != 103) {
                adObj.setTypeId(type_id);
            }

            for (int i = 0; i < list.length(); i++) {
                JSONObject ad;
                JSONObject js = (JSONObject) list.get(i);

                // Any row with a non-null service_category_id is built as a service, whatever the
                // list type. Type 102 rows are built as parts, and the rest as ads.
                if (js.has("service_category_id") && !js.isNull("service_category_id")) {
                    ad = serviceObj.build(js);
                } else {
                    if (type_id == 102) {
                        ad = partObj.build(js);
                    } else ad = adObj.build(js);
                }

                // Removes any earlier row with the same ad_id, so the new copy is appended at the
                // end instead of showing twice. j is stepped back because the removal shifts the
                // next row into index j. Slot objects are skipped.
                for (int j = 0; j < adArray.size(); j++) {
                    if (adArray.get(j) instanceof NativeAd || adArray.get(j) instanceof YandexAdSlot || adArray.get(j) instanceof TopCategorySlot || adArray.get(j) instanceof SelectLocationSlot) {

                    } else {
                        JSONObject jObj = (JSONObject) adArray.get(j);
                        if (jObj.has("ad_id") && ad.getString("ad_id").equals(jObj.getString("ad_id"))) {
                            adArray.remove(j);
                            listSize--;
                            removedCount++;
                            j--;
                        }
                    }

                }
                // inserting empty slots
                if (curQueryOffset == 0) {
                    if (i == 0 && type_id == 1) {
                        TopCategorySlot topCategorySlot = new TopCategorySlot(app.getMainCategories(), context);
                        adArray.add(topCategorySlot);
                        listSize++;
                        for (int k = 0; k < YANDEXAD_POSITIONS.length; k++) {
                            YANDEXAD_POSITIONS[k] += 1;
                        }
                    }
                    if (i == 0 && type_id != 1 && !filterQueryMap.containsKey("is_new")) {
                        SelectLocationSlot selectLocationSlot = new SelectLocationSlot();
                        JSONObject regionSelectObj = new JSONObject(app.getStringFromPref("region_id"));
                        selectLocationSlot.title = regionSelectObj.getString("name");
                        adArray.add(selectLocationSlot);
                        listSize++;
                        for (int k = 0; k < YANDEXAD_POSITIONS.length; k++) {
                            YANDEXAD_POSITIONS[k] += 1;
                        }
                    }
                    // Adds an empty ad row before listing i when i is among the constant empty
                    // positions.
                    fillYandexAds(i);
                } else {
                    // On later pages one empty ad row goes before the sixth listing. With oldSize
                    // 40 and no duplicates, listings 0 to 4 fill indices 40 to 44 and the slot
                    // sits at 45.
                    if (i == 5) {
                        YandexAdSlot yandexAdSlot = new YandexAdSlot();
                        adArray.add(yandexAdSlot);
                        listSize++;
                    }
                }

                adArray.add(ad);
            }

            adsListAdapter.setData(adArray);
            // Clearing the pool stops recycled holders of one row kind from being rebound to rows
            // of another kind.
            recyclerView.getRecycledViewPool().clear();
            // A first page starts every listing loader and redraws everything.
            if (curQueryOffset == 0) {
                loopYandexAds();
                adsListAdapter.notifyDataSetChanged();
            } else {
                // A later page uses the spare last loader. Its ad goes to index oldSize, and
                // insertYandexAds adds 5 because the offset is above 0.
                loadYandexAd("adf-000000/0000000", oldSize, nativeAdLoaders.size() - 1);
                // Removals shifted earlier rows, so only a full redraw keeps the screen in step.
                // Without removals, only the appended range is announced.
                if (removedCount > 0)
                    adsListAdapter.notifyDataSetChanged();
                else
                    adsListAdapter.notifyItemRangeInserted(oldSize, listSize);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }


    /**
     * Starts one loader per listing unit, each aimed at the matching YANDEXAD_POSITIONS entry. It
     * then adds one more loader that is not started here; later pages take it as the last element.
     * Earlier loaders are dropped on each rebuild, and the last one is always the newest spare.
     */
    private void loopYandexAds() {
        // Raising the generation makes listeners from earlier builds drop their results, even when
        // those arrive after this rebuild.
        adLoadGeneration++;
        nativeAdLoaders.clear();
        for (int i = 0; i < Constants.YANDEXAD_LISTING.length; i++) {
            nativeAdLoaders.add(new NativeAdLoader(context));
            loadYandexAd(Constants.YANDEXAD_LISTING[i], YANDEXAD_POSITIONS[i], i);
        }
        nativeAdLoaders.add(new NativeAdLoader(context));
    }

    /**
     * position is the list index meant for the ad, and pos is the index of the loader in
     * nativeAdLoaders. A new listener replaces the loader's old one on each call.
     */
    private void loadYandexAd(final String AD_UNIT_ID, final int position, final int pos) {
        final int generation = adLoadGeneration;
        nativeAdLoaders.get(pos).setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(final NativeAd nativeAd) {
                // An ad from an older generation is dropped, so a late result cannot overwrite a
                // row in a rebuilt list.
                if (generation == adLoadGeneration)
                    insertYandexAds(nativeAd, position);
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError error) {
                if (BuildConfig.DEBUG)
                    Log.d("MyActivity", "YandexAd:: failed to load listing: position:" + position + ",adUnitId: " + AD_UNIT_ID + ", error: " + error);
            }
        });

        final NativeAdRequestConfiguration config = new NativeAdRequestConfiguration.Builder(AD_UNIT_ID).build();
        // Loading runs in the background, and the listener above receives the result or the error
        // later.
        nativeAdLoaders.get(pos).loadAd(config);
    }

    /**
     * index is the listing's place within the current first page. A placeholder row is appended
     * before that listing only when the index is among the configured empty positions.
     */
    private void fillYandexAds(int index) {
        YandexAdSlot yandexAdSlot = new YandexAdSlot();
        if (ArrayUtils.contains(Constants.YANDEXAD_EMPTY_POSITIONS, index))
            adArray.add(yandexAdSlot);
    }

    /**
     * Replaces the placeholder at the target index with the loaded ad and redraws only that row.
     * An empty list, or one shorter than the index, is left alone.
     */
    private void insertYandexAds(final NativeAd nativeAd, final int position) {
        if (adArray.size() < 1)
            return;

        // While a later page is loaded, the target is shifted by 5 to match the slot that
        // buildAdList placed before the sixth listing of that page.
        if (curQueryOffset > 0) {
            if (adArray.size() > position + 5) {
                adArray.set(position + 5, nativeAd);
                adsListAdapter.notifyItemChanged(position + 5);
            }
        } else {
            if (adArray.size() > position) {
                adArray.set(position, nativeAd);
                adsListAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Handles one push payload by its "type" value. Most types first mark the notification read at
     * "/notification/<id>/read"; id "15" gives "/notification/15/read". Then the matching screen
     * opens. Types not listed open nothing.
     */
    private void handlePush(Bundle data) {
        if (data == null) return;
        if (BuildConfig.DEBUG)
            Log.d("MyActivity", "PushMessage String pushData " + data);
        switch (data.getString("type")) {
            case "balance":
                startActivity(new Intent(context, UserBalanceActivity.class));
                break;
            case "marketing":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(data.get("notification_id").toString()) + "/read", app);
                // The link opens only when the key is present and not empty.
                if (data.containsKey("link") && !data.getString("link").isEmpty()) {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("link")));
                    startActivity(linkIntent);
                }
                break;
            case "message":
                Intent msgIntent = new Intent(context, ChatActivity.class);
                msgIntent.putExtra("userHash", data.get("userHash").toString());
                startActivity(msgIntent);
                break;
            case "offer":
            case "archive_reminder":
            case "ad_block":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(data.get("notification_id").toString()) + "/read", app);
                Intent adIntent = new Intent(context, AdDetailActivity.class);

                // An ad_type of "service" or "buy" opens the detail screen in service mode.
                if (data.getString("ad_type").equals("service") || data.getString("ad_type").equals("buy")) {
                    adIntent.putExtra("isServiceAd", true);
                }
                adIntent.putExtra("ad_id", Integer.parseInt(data.get("ad_id").toString()));
                startActivity(adIntent);
                break;
            case "review":
                try {
                    Intent reviewsActivity = new Intent(context, ReviewsActivity.class);
                    JSONObject reviewsObj = new JSONObject();
                    reviewsObj.put("dealer_id", Integer.parseInt(data.get("entity_id").toString()));
                    reviewsActivity.putExtra("data", reviewsObj.toString());
                    startActivity(reviewsActivity);
                } catch (JSONException e) {
                }
                break;
            case "update":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(data.get("notification_id").toString()) + "/read", app);
                Utilities.openPlayGoogle(context);
                break;
            case "product_expired":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(data.get("notification_id").toString()) + "/read", app);
                Intent productIntent = new Intent(context, AdDetailActivity.class);
                // For product_expired, the mere presence of service_id marks the ad as a service.
                if (data.containsKey("service_id"))
                    productIntent.putExtra("isServiceAd", true);
                productIntent.putExtra("ad_id", Integer.parseInt(data.get("ad_id").toString()));
                productIntent.putExtra("product_id", Integer.parseInt(data.get("product_id").toString()));
                startActivity(productIntent);
                break;
            case "offer_expired":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(data.get("notification_id").toString()) + "/read", app);
                Utilities.startActivity(context, MyOffersServiceActivity.class);
                break;
            case "comment":
                // A comment push opens the ad only when it carries both ids. isAutoPush and the
                // class name go along with the comment id.
                if (data.containsKey("comment_id") && data.containsKey("ad_id")) {
                    Intent i = new Intent(context, AdDetailActivity.class);

                    if (data.getString("ad_type").equals("service") || data.getString("ad_type").equals("buy")) {
                        i.putExtra("isServiceAd", true);
                    }
                    i.putExtra("ad_id", Integer.parseInt(data.get("ad_id").toString()));
                    i.putExtra("isAutoPush", true);
                    i.putExtra("comment_id", Integer.parseInt(data.get("comment_id").toString()));
                    i.putExtra("parentClassName", this.getClass().getSimpleName());
                    startActivity(i);
                }
                break;
        }

        // After each push the list reloads at its current offset, and every notification this app
        // has posted is cleared.
        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);

        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * The menu is cleared first, so items already in it do not show twice next to this fragment's
     * menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        menu.clear();
        inflator.inflate(R.menu.main, menu);

        MenuItem search_item = menu.findItem(R.id.menu_item_search);
        IconicsDrawable mDrawable = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_search)
                .color(Color.WHITE)
                .sizeDp(22);
        search_item.setIcon(mDrawable);
        // The new-car list hides search.
        if (isNewAuto) {
            search_item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager;
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                fragmentManager = getActivity().getSupportFragmentManager();
                SearchFormFragment searchFormFragment = SearchFormFragment.newInstance(type_id, null);
                fragmentManager.beginTransaction()
                        .add(R.id.frame_layout, searchFormFragment, "searchFragmentForm")
                        .addToBackStack("searchFragmentForm")
                        .commit();
                break;
        }
        return false;
    }

    /**
     * Every tapped object is cast to JSONObject. Rows carrying topCategoryId and topCategoryName
     * are category tiles; any other row is a listing.
     */
    @Override
    public void onItemClick(int position, Object object) {
        try {
            JSONObject obj = (JSONObject) object;
            if (obj.has("topCategoryId") && obj.has("topCategoryName")) {
                String eventName = obj.getString("topCategoryName");
                // An id with no name of its own keeps "newauto" and logs "cars_newauto". Each
                // branch below sets its own name.
                String topCategoryName = "newauto";
                if (obj.getInt("topCategoryId") == 106) {
                    Utilities.openDealersPage(context, true);
                    topCategoryName = "autobiz";
                } else if (obj.getInt("topCategoryId") == 19) {
                    // Ids 19 and -4 open a bottom sheet. If one is already visible, the method
                    // returns before anything is logged.
                    if (bottomSheetChooseCarCheckOption == null || !bottomSheetChooseCarCheckOption.isVisible()) {
                        topCategoryName = "checkvin";
                        JSONArray chooseCarCheckOptArr = new JSONArray();

                        JSONObject chooseCarCheckObj = new JSONObject();
                        chooseCarCheckObj.put("id", "checkcar_by_vin");
                        chooseCarCheckObj.put("name", getResources().getString(R.string.check_by_vin));
                        chooseCarCheckOptArr.put(chooseCarCheckObj);

                        JSONObject chooseCarCheckObj2 = new JSONObject();
                        chooseCarCheckObj2.put("id", "checkcar_by_plate");
                        chooseCarCheckObj2.put("name", getResources().getString(R.string.check_by_plate));
                        chooseCarCheckOptArr.put(chooseCarCheckObj2);

                        JSONObject chooseCarCheckObj3 = new JSONObject();
                        chooseCarCheckObj3.put("id", "checkcar_by_carcheck");
                        chooseCarCheckObj3.put("name", getResources().getString(R.string.car_check_service));
                        chooseCarCheckOptArr.put(chooseCarCheckObj3);

                        ItemObj chooseCarCheckItemObj = new ItemObj(getResources().getString(R.string.choose_check_car_option), "", 0, "locale", false, false, -1);
                        chooseCarCheckItemObj.dataStr = chooseCarCheckOptArr.toString();
                        bottomSheetChooseCarCheckOption = new BottomSheetCustomFragment(chooseCarCheckItemObj, chooseCarCheckOptArr, getActivity());
                        bottomSheetChooseCarCheckOption.setCallback(this);
                        bottomSheetChooseCarCheckOption.show(getActivity().getSupportFragmentManager(), bottomSheetChooseCarCheckOption.getTag());
                    } else return;
                } else if (obj.getInt("topCategoryId") == -4) {
                    if (bottomSheetChooseCarCheckOption == null || !bottomSheetChooseCarCheckOption.isVisible()) {
                        topCategoryName = "location_select";
                        JSONObject regionSelectObj = new JSONObject(app.getStringFromPref("region_id"));
                        // The sheet opens with the saved region preselected, found by its id in
                        // regionArray.
                        int posObj = Utilities.getPositionIndex(regionArray, regionSelectObj.getInt("id"));
                        ItemObj itemObj = new ItemObj(getResources().getString(R.string.region), "", 0, "region", false, false, posObj);
                        itemObj.dataStr = regionArray.toString();
                        bottomSheetChooseCarCheckOption = new BottomSheetCustomFragment(itemObj, regionArray, getActivity());
                        bottomSheetChooseCarCheckOption.setCallback(this);
                        bottomSheetChooseCarCheckOption.show(getActivity().getSupportFragmentManager(), bottomSheetChooseCarCheckOption.getTag());
                    } else return;
                } else if (obj.getInt("topCategoryId") == 25) {
                    Utilities.startActivity(context, CarWashActivity.class);
                    topCategoryName = "carwash";
                } else if (obj.getInt("topCategoryId") == 20) {
                    Utilities.startActivity(context, OfferServiceActivity.class);
                    topCategoryName = "profitprop";
                } else if (obj.getInt("topCategoryId") == 14) {
                    Utilities.startActivity(context, PriceStatsActivity.class);
                    topCategoryName = "pricestats";
                } else if (obj.getInt("topCategoryId") == 4) {
                    Utilities.startActivity(context, UrgentAdsListView.class);
                    topCategoryName = "urgentads";
                } else if (obj.getInt("topCategoryId") == 107) {
                    Utilities.startActivity(context, DriveMashinaActivity.class);
                    topCategoryName = "drivemashinakg";
                } else if (obj.getInt("topCategoryId") == 517) {
                    Intent dealerActivity = new Intent(context, CompanyDetailActivity.class);
                    dealerActivity.putExtra("isBack", false);
                    dealerActivity.putExtra("dealer_id", 517);
                    startActivity(dealerActivity);
                    topCategoryName = "mashinakg_dealer";
                } else {
                    // Any id without its own branch opens a new list with that id as type_id. It
                    // replaces this one and goes on the back stack.
                    AdsListFragment adsListFragment = AdsListFragment.newInstance(obj.getInt("topCategoryId"), "search", null, -1);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();

                    if (obj.getInt("topCategoryId") == 100)
                        topCategoryName = "commercial";
                    else if (obj.getInt("topCategoryId") == 101) topCategoryName = "specialeq";
                    else if (obj.getInt("topCategoryId") == 103) topCategoryName = "moto";
                    else if (obj.getInt("topCategoryId") == 102) topCategoryName = "repairparts";
                    else if (obj.getInt("topCategoryId") == 34) topCategoryName = "buy";
                    else if (obj.getInt("topCategoryId") == 105) topCategoryName = "services";
                }
                Bundle bundlePromo = new Bundle();
                bundlePromo.putString(FirebaseAnalytics.Param.ITEM_ID, "name");
                bundlePromo.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
                // Logs "cars_" plus the chosen name, with the tile's name as the item name.
                SharedData.getFirebaseAnalytics().logEvent("cars_" + topCategoryName, bundlePromo);
            } else {
                Intent i = new Intent(context, AdDetailActivity.class);

                // A listing with JSON vincode_data passes only its id. Any other listing passes
                // its whole JSON under "data".
                if (!obj.isNull("vincode_data") && Utilities.isJsonObj(obj.getString("vincode_data"))) {
                    i.putExtra("ad_id", obj.getInt("ad_id"));
                } else i.putExtra("data", obj.toString());

                startActivityForResult(i, 1);
                // The row index is kept for onActivityResult, which writes the favourite state
                // back into that row.
                curPosition = position;
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Without an is_favorite extra the current page reloads; with
        // one, the stored row's is_favourite field is updated in place.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || !data.hasExtra("is_favorite")) {
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            } else {
                try {
                    int is_fav = data.getIntExtra("is_favorite", 0);
                    JSONObject curObj = (JSONObject) adArray.get(curPosition);
                    curObj.put("is_favourite", is_fav);
                    adArray.set(curPosition, curObj);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Both sheets end here. The three check ids open their check screens, and any other id is
     * taken as a region id.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj obj, int position, JSONObject dataObj) {
        bottomSheetChooseCarCheckOption.dismiss();

        try {
            String id = dataObj.getString("id");
            if (id.equals("checkcar_by_vin")) {
                Utilities.startActivity(context, VinCheckActivity.class);
            } else if (id.equals("checkcar_by_plate")) {
                Intent intent = new Intent(context, VinCheckActivity.class);
                intent.putExtra("isPlateChecked", true);
                startActivity(intent);
            } else if (id.equals("checkcar_by_carcheck")) {
                Utilities.startActivity(context, CarCheckActivity.class);
            } else {
                // A region change starts paging over: offset, timestamp, page counter and ad
                // positions all go back to their start values.
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();
                int regId = Integer.valueOf(id);
                if (type_id == 1) {
                    pageTitle = dataObj.getString("name");
                    adsListView.toolbar_txt.setText(pageTitle);
                    adsListView.arrow_down_img.setVisibility(View.VISIBLE);
                } else {
                    if (adArray.size() > 0) {
                        // Casts the first row to SelectLocationSlot. That is the first row
                        // whenever buildAdList added a location slot, that is for non-passenger
                        // lists without is_new.
                        SelectLocationSlot selectLocationSlot = (SelectLocationSlot) adArray.get(0);
                        selectLocationSlot.title = dataObj.getString("name");
                        adsListAdapter.notifyItemChanged(0);
                    }

                    TextView text_btn = select_location_lt.findViewById(R.id.title_txt);
                    text_btn.setText(dataObj.getString("name"));
                }
                // Id 0, the all-regions choice, removes the filter. Any other id filters on
                // equality.
                if (regId == 0)
                    filterQueryMap.remove("region");
                else {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", regId);
                    idObj.put("operator", "=");
                    filterQueryMap.put("region", "\"region\":" + idObj);
                }
                // remove towns before saving the region to prefs
                JSONObject obj = new JSONObject(dataObj.toString());
                obj.remove("towns");
                // The previous prefs value is kept so rollbackRegionObj can restore it if this
                // load fails. Success clears it.
                tempRegObj = app.getStringFromPref("region_id");
                app.saveStringToPref("region_id", obj.toString());

                // The progress dialog stays up until a response handler hides it.
                adsListView.progressDialog.show();
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onResume() {
        // Push data from the host intent is handled once, then removed, so later resumes do not
        // repeat it.
        super.onResume();

        isInFront = true;
        pageTitle = "";

        Intent activityIntent = getActivity().getIntent();
        if (getActivity().getIntent().hasExtra("pushData")) {
            Bundle pushData = activityIntent.getBundleExtra("pushData");

            handlePush(pushData);
            activityIntent.removeExtra("pushData");
        }
    }

    /**
     * Passes a made-up tile with id -4 to onItemClick, which opens the region sheet and logs
     * "cars_location_select".
     */
    private void showRegionSelectionDialog(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("topCategoryId", -4);
            obj.put("topCategoryName", "");
            onItemClick(0, obj);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on onCreateView no longer starts a load until onResume sets the flag again.
        isInFront = false;
    }
}
