/*
 * Shows one paged list of classified listings fetched from the ads or services API, mixing in
 * Yandex native ad rows, category and region slots and a credit approval card, and routes push
 * notifications, app links and an OAuth callback to other screens. onCreate turns the type_id
 * argument into JSON filter members in filterQueryMap, and onCreateView wires the views, restores
 * the saved region and starts the first load. sortList builds the request URL from filterQueryMap
 * and the paging offset, and its success handler passes the page to buildAdList, which edits
 * adArray in place and notifies the adapter. Paging, region rollback and ad placement share
 * curQueryOffset, tempRegObj and YANDEXAD_POSITIONS across these calls.
 */
package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.ads.presentation.model.CreateCreditApplicationKt;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.analytics.events.credit.CreditErrorType;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.CategoriesSlot;
import com.selbevia.mashinakg.models.CommunityPostModel;
import com.selbevia.mashinakg.models.CreditApprovedModel;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.SelectLocationSlot;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.CarWashActivity;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.pages.PriceStatsActivity;
import com.selbevia.mashinakg.pages.RegistrationUnaaActivity;
import com.selbevia.mashinakg.postad.uii.PostAdDialogFragment;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.search.SearchFormFragment;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.selbevia.mashinakg.utils.DialogType;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsActivity;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click target, the new-car tab listener and the receiver of bottom-sheet
 * picks, so onItemClick, onTabSelected and bottomSheetItemClicked each end by changing filters or
 * opening another screen. Paging relies on curQueryOffset, curQueryLimit and app, which are not
 * declared in this class and so come from the BaseFragment hierarchy.
 */
public class AdsListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener, BottomSheetCustomFragment.CallbackClass {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noAdsLayout, select_location_lt;
    /**
     * True from the start of a page request until its response or failure is handled; the scroll
     * listener checks it so one page is not requested twice. A 401 retry keeps it true across the
     * second request.
     */
    private boolean isLoadingData = false;
    /**
     * One-shot flag set only by the scroll listener; sortList reads and clears it, so only a
     * scroll-triggered page records its offset for rollback.
     */
    private boolean nextPageRequested = false;

    private AdsListAdapter adsListAdapter;
    private BottomSheetCustomFragment bottomSheetChooseCarCheckOption;
    /**
     * Mixed row list shared with AdsListAdapter: listing JSONObjects plus YandexAdSlot
     * placeholders, NativeAd, TopCategorySlot, SelectLocationSlot, CategoriesSlot and
     * CreditApprovedModel entries. Indexes in this list are the adapter positions passed to
     * notifyItemChanged.
     */
    private List<Object> adArray;
    /**
     * Region choices plus one extra all-regions entry, built in onCreateView and shown by the
     * region bottom sheet.
     */
    private JSONArray regionArray;
    /**
     * Loaders of the current ad round; loopYandexAds clears and refills it, indexed like
     * Constants.YANDEXAD_LISTING.
     */
    private List<NativeAdLoader> nativeAdLoaders;
    /**
     * Raised by each loopYandexAds call; a loader callback whose captured value differs belongs to
     * an earlier round and is ignored, so a late ad cannot overwrite a row of a reloaded list.
     */
    private int adLoadGeneration;
    private Context context;
    /**
     * Adapter position of the last listing opened from onItemClick; onActivityResult and
     * buildAdList read it back.
     */
    private int curPosition;
    /**
     * Mutable copy of Constants.YANDEXAD_POSITIONS. buildAdList raises every entry by one for each
     * slot it inserts, so the copy is cloned again on each reset and the constant array itself is
     * never changed.
     */
    private int[] YANDEXAD_POSITIONS;
    private CustomProgressDialog progressDialog;
    /**
     * Filter members keyed by field name, each value already a JSON member such as "region":{...};
     * the LinkedHashMap keeps insertion order, so the joined filter string has a stable member
     * order.
     */
    private LinkedHashMap<String,String> filterQueryMap;
    private String endpoint, pageTitle;
    /**
     * adsTimestamp is the last timestamp the server returned, sent with later requests while above
     * zero; netkgPageCount numbers the netkg WebView loads and restarts with the list.
     */
    private int type_id, adsTimestamp, netkgPageCount;
    /**
     * Headers sent with every netkg WebView load; only a Cookie entry is set.
     */
    private Map<String, String> extraHeaders;
    /**
     * Set in onCreate and onResume and cleared in onPause; onCreateView starts the first
     * non-passenger load only while it is true.
     */
    private boolean isInFront;
    /**
     * Screen size in pixels, filled in onCreateView and passed to Utilities.getNetKgUrl.
     */
    private Point pointSize;
    private WebView netkgWebView;
    /**
     * True only for type_id 104; it turns off listing ad rows, the other-list merge and the search
     * menu item, and enables the native ad slot at the top.
     */
    private boolean isNewAuto = false;
    private CreditAutoViewModel creditAutoViewModel;
    private CommonViewModel commonViewModel;
    private AdsListView adsListView;
    /**
     * Id passed with each credit application attempt and replaced by a fresh random UUID in both
     * its success and error callbacks.
     */
    private UUID uuid = UUID.randomUUID();
    /**
     * Lets buildAdList run checkApprovedApplications once per fragment instance, after the first
     * page is built.
     */
    private boolean needApprovedAction = true;

    /**
     * Sets the final isBack field to false; all other setup comes from the arguments bundle in
     * onCreate.
     */
    public AdsListFragment() {
        isBack = false;
    }

    /**
     * type_id is the list's type. A non-empty refPath becomes the page title, and data carries the
     * parent category id as a string or null.
     */
    public static AdsListFragment newInstance(int type_id, String refPath, String data, int sortedChoiceIndex) {
        AdsListFragment fragment = new AdsListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", data);
        // A negative index is left out of the bundle, so the sortedChoiceIndex key is present only
        // for a real sort choice.
        if (sortedChoiceIndex >= 0) {
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds all list state before any view exists: the adapter over adArray, the two
     * activity-scoped view models and the type filter, then sends start analytics. The arguments
     * must hold a non-null refPath, since isEmpty is called on it without a guard.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the search item to the toolbar.
        setHasOptionsMenu(true);

        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<>();
        // This Cookie header goes only to the netkg WebView, not to the API client.
        extraHeaders.put("Cookie", "astratop=1; path=/");

        isInFront = true;
        adsTimestamp = 0;
        endpoint = "ads";
        // The context is read once here and reused by later methods; the fragment is attached by
        // the time onCreate runs.
        context = getContext();
        pageTitle = "";
        filterQueryMap = new LinkedHashMap<>();
        adArray = new ArrayList<>();
        // The adapter keeps this adArray reference, and buildAdList also hands it over through
        // setData after each page.
        adsListAdapter = new AdsListAdapter(getActivity(), adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);
        // Cloned so buildAdList can shift slot positions without touching the shared constant.
        YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();

        progressDialog = new CustomProgressDialog(getActivity(), R.style.CustomProgressDialogTheme);

        nativeAdLoaders = new ArrayList<>();

        // Both view models are scoped to the activity, so other fragments of the same activity
        // share their state.
        creditAutoViewModel = new ViewModelProvider(getActivity()).get(CreditAutoViewModel.class);

        commonViewModel = new ViewModelProvider(getActivity()).get(CommonViewModel.class);

        if (getArguments() != null) {
            type_id = getArguments().getInt("type_id");
            try {
                //Parse the Filters Array
                JSONArray typeArray = new JSONArray();

                // Field name of the filter member; most branches filter on type_id, and the
                // service branches switch it to service_category_id.
                String field = "type_id";
                // Each branch adds one exact match or a >= and <= pair. Example: type_id 100 adds
                // a >= 2 entry and a <= 6 entry, so the list covers type ids 2 through 6; 101
                // covers 8 to 15, 103 covers 20 to 26 and 102 covers 30 to 37.
                if (type_id == 1) {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", String.valueOf(type_id));
                    idObj.put("operator", "=");
                    typeArray.put(idObj);
                    pageTitle = getResources().getString(R.string.passenger);
                } else if (type_id == 100) {
                    JSONObject idObj1 = new JSONObject();
                    idObj1.put("value", String.valueOf(2));
                    idObj1.put("operator", ">=");
                    typeArray.put(idObj1);
                    JSONObject idObj2 = new JSONObject();
                    idObj2.put("value", String.valueOf(6));
                    idObj2.put("operator", "<=");
                    typeArray.put(idObj2);
                    pageTitle = getResources().getString(R.string.commercial);
                } else if (type_id == 101) {
                    JSONObject idObj1 = new JSONObject();
                    idObj1.put("value", String.valueOf(8));
                    idObj1.put("operator", ">=");
                    typeArray.put(idObj1);
                    JSONObject idObj2 = new JSONObject();
                    idObj2.put("value", String.valueOf(15));
                    idObj2.put("operator", "<=");
                    typeArray.put(idObj2);
                    pageTitle = getResources().getString(R.string.special_machinery);
                } else if (type_id == 103) {
                    JSONObject idObj1 = new JSONObject();
                    idObj1.put("value", String.valueOf(20));
                    idObj1.put("operator", ">=");
                    typeArray.put(idObj1);
                    JSONObject idObj2 = new JSONObject();
                    idObj2.put("value", String.valueOf(26));
                    idObj2.put("operator", "<=");
                    typeArray.put(idObj2);
                    pageTitle = getResources().getString(R.string.moto);
                } else if (type_id == 102) {
                    JSONObject idObj1 = new JSONObject();
                    idObj1.put("value", String.valueOf(30));
                    idObj1.put("operator", ">=");
                    typeArray.put(idObj1);
                    JSONObject idObj2 = new JSONObject();
                    idObj2.put("value", String.valueOf(37));
                    idObj2.put("operator", "<=");
                    typeArray.put(idObj2);
                    pageTitle = getResources().getString(R.string.parts);
                } else if (type_id == 34 && getArguments().getString("refPath").isEmpty()) {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", String.valueOf(type_id));
                    idObj.put("operator", "=");
                    typeArray.put(idObj);

                    endpoint = "services";
                    field = "service_category_id";
                    pageTitle = getResources().getString(R.string.buy);
                } else if (type_id == 105) {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", 34);
                    idObj.put("operator", "<>");
                    typeArray.put(idObj);

                    endpoint = "services";
                    field = "service_category_id";
                    pageTitle = getResources().getString(R.string.services);
                } else if (type_id == 104) {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", 1);
                    idObj.put("operator", "=");
                    pageTitle = getResources().getString(R.string.new_cars);
                    isNewAuto = true;
                    filterQueryMap.put("is_new", "\"is_new\":" + idObj);
                } else {
                    JSONObject idObj = new JSONObject();
                    idObj.put("value", String.valueOf(type_id));
                    idObj.put("operator", "=");
                    typeArray.put(idObj);

                    // A child category opened from the services tile carries data "105", so it
                    // loads from the services endpoint filtered by its own service_category_id.
                    // Integer.valueOf throws NumberFormatException, not JSONException, on
                    // non-numeric data.
                    if (getArguments().getString("data") != null && Integer.valueOf(getArguments().getString("data")) == 105) {
                        endpoint = "services";
                        field = "service_category_id";
                    }
                }
                // A supplied refPath overrides every title chosen above.
                if (!getArguments().getString("refPath").isEmpty()) {
                    pageTitle = getArguments().getString("refPath");
                }

                // Example: type_id 1 stores "type_id":[{"value":"1","operator":"="}], which
                // sortList later wraps in braces together with the other members.
                filterQueryMap.put(field, "\""+field+"\":" + typeArray);
            } catch (JSONException ignored) {}
        }

        // Runs on every onCreate, so a recreated fragment reports the main page again.
        sendStartAnalytics();
    }

    /**
     * Initialises the shared CommonViewModel with the user id parsed by safeParseInt, then reports
     * the main page.
     */
    private void sendStartAnalytics() {
        commonViewModel.init(UtilsExtKt.safeParseInt(app.getUserId_2()));
        commonViewModel.showMainPage();
    }

    /**
     * Inflates the list layout, configures the netkg WebView, empty state, optional new-car tabs,
     * RecyclerView, paging and refresh listeners, restores the saved region, then either handles a
     * pending app link or starts the first load. The host activity must be an AdsListView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.content_car_list_view, container, false);

        Intent composeIntent = getActivity().getIntent();
        // The doSwitchLanguage extra reapplies the app language through the cached context.
        if (composeIntent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(context);
        }

        // Direct cast: any other host activity throws ClassCastException here.
        adsListView = (AdsListView)getActivity();

        netkgWebView = rootView.findViewById(R.id.netkg_webview);
        // JavaScript and wide-viewport settings apply to every netkg page that sortList loads
        // later.
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);
        getActivity().getWindowManager().getDefaultDisplay().getSize(pointSize);

        noAdsLayout = rootView.findViewById(R.id.noAds_layout);
        IconicsDrawable icon1 = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_error_outline)
                .color(Color.GRAY).sizeDp(28);

        ImageView noAdsImg = (ImageView) rootView.findViewById(R.id.noAdsImg);
        noAdsImg.setImageDrawable(icon1);

        TextView noAdsTxt = (TextView) rootView.findViewById(R.id.noAds_txt);
        noAdsTxt.setText(getResources().getString(R.string.no_ads));

        // The region picker inside the empty-state layout is shown by sortList only for
        // region-filtered lists that return no rows.
        select_location_lt = (LinearLayout) noAdsLayout.findViewById(R.id.select_location_lt);
        select_location_lt.setOnClickListener(v -> { showRegionSelectionDialog(); });

        // Only the new-car list gets tabs; each tab tag is the type_id that onTabSelected turns
        // into a type range.
        if (type_id == 104) {
            TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
            tabLayout.setVisibility(View.VISIBLE);
            // Creating TabItems
            TabLayout.Tab tabItem = tabLayout.newTab();
            tabItem.setText(getResources().getString(R.string.passenger));
            tabItem.setTag(1);
            tabLayout.addTab(tabItem);

            TabLayout.Tab tabItem2 = tabLayout.newTab();
            tabItem2.setText(getResources().getString(R.string.commercial));
            tabItem2.setTag(100);
            tabLayout.addTab(tabItem2);

            TabLayout.Tab tabItem3 = tabLayout.newTab();
            tabItem3.setText(getResources().getString(R.string.special_machinery));
            tabItem3.setTag(101);
            tabLayout.addTab(tabItem3);

            tabLayout.addOnTabSelectedListener(this);
        }

        //Recyclerview
        recyclerView = rootView.findViewById(R.id.recycle_view);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Dividers follow the layout manager's orientation and use the recycle_line_divider
        // drawable.
        DividerItemDecoration horizontalDecoration = new DividerItemDecoration(recyclerView.getContext(), ((LinearLayoutManager) layoutManager).getOrientation());
        Drawable horizontalDivider = getResources().getDrawable(R.drawable.recycle_line_divider);
        horizontalDecoration.setDrawable(horizontalDivider);
        recyclerView.addItemDecoration(horizontalDecoration);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Infinite scroll: a downward scroll that reveals the last row while no request is running
        // advances curQueryOffset by one page and requests it. Example: with curQueryLimit 20 and
        // offset 20, the next request asks for offset=40&limit=20.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { //check for scroll down
                    if (!isLoadingData) {
                        if (isLastItemDisplaying(recyclerView)) {
                            // Set before sortList so further scroll events during this call cannot
                            // queue a second page.
                            isLoadingData = true;
                            curQueryOffset = curQueryOffset + curQueryLimit;
                            // Marks this request as a scroll page, so sortList records its offset
                            // and a failure can step it back.
                            nextPageRequested = true;
                            sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
                        }
                    }
                }
            }
        });

        //SwipeContainer
        swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        // Pull to refresh restarts paging from the first page, drops the server timestamp,
        // restarts netkg page numbering and restores the unshifted ad positions, since buildAdList
        // will insert its slots again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;
            YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();
            sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
        });

        try {
            // Region list comes from cached map data, with one extra entry labelled all regions.
            regionArray = new JSONArray(app.getMapData("region").values());
            regionArray = Utilities.addEmptyJsonObjToJsonArray(regionArray, getResources().getString(R.string.all_regions));

            //Set & Save current region for Filters
            JSONObject regionObjLastChoice = new JSONObject(app.getStringFromPref("region_id"));
            int lastChoiceRegionId = regionObjLastChoice.getInt("id");
            JSONObject curRegionObj = Utilities.findObjByIdFromJSON(regionArray, lastChoiceRegionId);
            // The preference is overwritten with the matching entry taken from regionArray.
            app.saveStringToPref("region_id", curRegionObj.toString());
            // An id above zero becomes an exact region filter; any other id drops the region
            // member so all regions are listed.
            if (curRegionObj.getInt("id") > 0) {
                JSONObject regionValueObj = new JSONObject();
                regionValueObj.put("value", curRegionObj.getInt("id"));
                regionValueObj.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + regionValueObj);
            } else {
                filterQueryMap.remove("region");
            }

            // Passenger lists show the region name as the toolbar title, open the region sheet
            // from the toolbar and make their first request here rather than at the end of this
            // method.
            if (type_id == 1) { //Passengers
                pageTitle = curRegionObj.getString("name");
                adsListView.toolbar_txt.setText(pageTitle);
                adsListView.arrow_down_img.setVisibility(View.VISIBLE);
                // The listener stays on the toolbar, but it opens the sheet only while the arrow
                // is visible, which other lists hide.
                adsListView.toolbar.setOnClickListener(v -> {
                    if (adsListView.arrow_down_img.getVisibility() == View.VISIBLE) {
                        showRegionSelectionDialog();
                    }
                });

                adsListView.arrow_down_img.setVisibility(View.VISIBLE);

                //Refresh Ads list
                sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
                // Passenger lists start a new title array; other lists append their title to the
                // activity's array when one is set.
                adsListView.pageTitleArray = new JSONArray();
            } else {
                adsListView.toolbar_txt.setText(pageTitle);
                adsListView.arrow_down_img.setVisibility(View.GONE);
                if (!pageTitle.isEmpty()) {
                    adsListView.pageTitleArray.put(pageTitle);
                }
            }
        } catch (JSONException e) {}

        //Check for AppLinks call
        if (composeIntent.hasExtra("appLinkData")) {
            Intent intent;

            // App links are dispatched by their last path segment. Example: a link ending in
            // /checkvin?vin=X opens VinCheckResultsActivity with vincode X, and one ending in
            // /service/some-slug opens the service ad with ad_slug some-slug.
            Uri appLinkData = Uri.parse(composeIntent.getStringExtra("appLinkData"));
            List<String> pathSegments = appLinkData.getPathSegments();

            // Built up front but started only by the branch for links with two or more segments.
            Intent adDetailIntent = new Intent(context, AdDetailActivity.class);
            adDetailIntent.putExtra("entry_point", EntryPoints.ADS_LIST.name());
            if (pathSegments.isEmpty()) {
                // A link to the site root opens nothing beyond the list.
            } else if (pathSegments.get(pathSegments.size() - 1).equals("checkvin")) {
                String vincode = appLinkData.getQueryParameter("vin");
                if (vincode != null) {
                    intent = new Intent(context, VinCheckResultsActivity.class);
                    intent.putExtra("vincode", vincode);
                } else {
                    intent = new Intent(context, VinCheckActivity.class);
                }
                startActivity(intent);
            } else if (pathSegments.get(pathSegments.size() - 1).equals("checkplate") ||
                    pathSegments.get(pathSegments.size() - 1).equals("carcheck")) {
                // Both plate paths open VinCheckActivity with isPlateChecked; the plate, when
                // present, is passed under the vincode key.
                String platecode = appLinkData.getQueryParameter("plate");
                if (platecode != null) {
                    intent = new Intent(context, VinCheckActivity.class);
                    intent.putExtra("vincode", platecode);
                } else {
                    intent = new Intent(context, VinCheckActivity.class);
                }
                intent.putExtra("isPlateChecked", true);
                startActivity(intent);
            } else if (pathSegments.get(pathSegments.size() - 1).equals("optima24")) {
                // The optima24 segment opens the user cabinet through the host activity.
                adsListView.openUserCabinet();
            } else if (pathSegments.get(pathSegments.size() - 1).equals("mbank_id")) {
                // The mbank_id segment carries the OAuth redirect parameters that
                // handleMBankCallback forwards.
                handleMBankCallback(appLinkData);
            } else if (pathSegments.size() >= 2) {
                adDetailIntent.putExtra("ad_slug", pathSegments.get(pathSegments.size() - 1));
                if (pathSegments.get(pathSegments.size() - 2).equals("service") ||
                    pathSegments.get(pathSegments.size() - 2).equals("buy")) {
                    adDetailIntent.putExtra("isServiceAd", true);
                }
                startActivity(adDetailIntent);
            }
            // Removed so a recreated view does not handle the same link again.
            composeIntent.removeExtra("appLinkData");
        } else if (isInFront && type_id != 1) {
            sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
        }

        return rootView;
    }

    /**
     * Jumps without animation, unlike the smooth scroll in onTabSelected.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Switches the new-car list between passenger, commercial and special machinery by rewriting
     * the type_id member, then reloads from the first page. Ad positions are not reset here
     * because new-car lists never place listing ad rows.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        curQueryOffset = 0;
        adsTimestamp = 0;
        netkgPageCount = 0;
        recyclerView.smoothScrollToPosition(0);
        // The tag was stored as an Integer in onCreateView; any tag other than 1 or 100 is treated
        // as the 8 to 15 range.
        int newType_id = (int)tab.getTag();

        try {

            //Build New filter
            //Parse the Filters Array
            JSONArray typeArray = new JSONArray();

            if (newType_id == 1) {
                JSONObject idObj = new JSONObject();
                idObj.put("value", String.valueOf(1));
                idObj.put("operator", "=");
                typeArray.put(idObj);

            } else if (newType_id == 100) {
                JSONObject idObj1 = new JSONObject();
                idObj1.put("value", String.valueOf(2));
                idObj1.put("operator", ">=");
                typeArray.put(idObj1);
                JSONObject idObj2 = new JSONObject();
                idObj2.put("value", String.valueOf(6));
                idObj2.put("operator", "<=");
                typeArray.put(idObj2);

            } else {
                JSONObject idObj1 = new JSONObject();
                idObj1.put("value", String.valueOf(8));
                idObj1.put("operator", ">=");
                typeArray.put(idObj1);
                JSONObject idObj2 = new JSONObject();
                idObj2.put("value", String.valueOf(15));
                idObj2.put("operator", "<=");
                typeArray.put(idObj2);
            }

            // is_new is written again with the same value, so sortList keeps skipping the region
            // member for this list.
            JSONObject idObj = new JSONObject();
            idObj.put("value", 1);
            idObj.put("operator", "=");
            filterQueryMap.put("is_new", "\"is_new\":" + idObj);

            filterQueryMap.put("type_id", "\"type_id\":" + typeArray);
            sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
        } catch (JSONException ignored) {}
    }

    /**
     * Requests one page; offsetLimit is the offset=...&limit=... part, and the filter JSON,
     * endpoint and timestamp come from fields. The handlers update the list or empty state, clear
     * the loading flags and undo a failed page or region change.
     */
    private void sortList(final String offsetLimit) {
        // The spinner shows for first-page loads of non-passenger lists; passenger lists and later
        // pages load without it.
        if ((curQueryOffset == 0) && (type_id != 1)) {
            swipeRefreshLayout.setRefreshing(true);
        }
        isLoadingData = true;
        // Only a scroll-triggered next page steps the offset back when it fails.
        final int pageOffset = nextPageRequested ? curQueryOffset : -1;
        // Consumed here so the flag never carries into a later refresh or region change.
        nextPageRequested = false;

        // Joins the filterQueryMap values into one JSON object. Example: type_id and region
        // members give
        // {"type_id":[{"value":"1","operator":"="}],"region":{"value":3,"operator":"="}}. With an
        // empty map the filter parameter stays empty.
        String filterStr = "";
        if (filterQueryMap.size() > 0) {
            String queryClause = "{";
            for (Map.Entry<String,String> entry : filterQueryMap.entrySet()) {
                // New-car lists ignore the region member even when one is stored, so a saved
                // region never narrows them.
                if (entry.getKey().equals("region") && filterQueryMap.containsKey("is_new")) {
                    continue;
                }
                queryClause += entry.getValue();
                queryClause += ",";
            }
            // Drops the trailing comma; region is skipped only when is_new is present, and is_new
            // is then appended, so at least one member precedes it.
            queryClause = queryClause.substring(0, queryClause.length() - 1);
            queryClause += "}";
            filterStr = queryClause;
        }
        // Example: /ads?filter={...}&offset=20&limit=20&source=1&other=1, plus &timestamp=T once a
        // response has supplied one.
        String url = "/"+endpoint+"?filter=" + filterStr + "&" + offsetLimit + "&source=1&other=1";
        if (adsTimestamp > 0) {
            url += "&timestamp=" + adsTimestamp;
        }

        //Call WebView for ads stats
        netkgPageCount++;
        // Every request, including retries and later pages, loads the next netkg page number.
        String netKgExtraHeaders = "page=" + netkgPageCount;
        netkgWebView.loadUrl(Utilities.getNetKgUrl(netKgExtraHeaders, pointSize.x, pointSize.y), extraHeaders);

        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                try {
                    if (responseObj != null) {
                        if (responseObj.has("outcome") && responseObj.getString("outcome").equals("success")) {
                            JSONObject objData = responseObj.getJSONObject("data");
                            // A successful response commits any pending region change, so
                            // rollbackRegionObj has nothing to restore afterwards.
                            tempRegObj = null;
                            int count = objData.getInt("count");
                            // An empty result hides the list. The region picker is offered only
                            // for region-filtered lists, neither passenger nor new cars, and shows
                            // the saved region name.
                            if (count == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noAdsLayout.setVisibility(View.VISIBLE);
                                if ((type_id != 1) && !filterQueryMap.containsKey("is_new")) {
                                    JSONObject regionObjLastChoice = new JSONObject(app.getStringFromPref("region_id"));
                                    TextView selectLocTitleTxt = (TextView) select_location_lt.findViewById(R.id.title_txt);
                                    selectLocTitleTxt.setText(regionObjLastChoice.getString("name"));
                                    select_location_lt.setVisibility(View.VISIBLE);
                                } else {
                                    select_location_lt.setVisibility(View.GONE);
                                }
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noAdsLayout.setVisibility(View.GONE);
                                if (objData.has("timestamp")) {
                                    // The timestamp arrives as a string and is parsed to int;
                                    // later requests send it back while it is above zero.
                                    adsTimestamp = Integer.parseInt(objData.getString("timestamp"));
                                }
                                buildAdList(objData);
                            }
                        } else {
                            // A response without a success outcome only steps back a failed scroll
                            // page; the region change stays applied.
                            rollbackPageOffset(pageOffset);
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(context, getResources().getString(R.string.no_connection));
                }
                // Reached after every JSONObject response, null included, so the spinner, the
                // loading flag and the activity's progress dialog are cleared each time.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
                adsListView.progressDialog.hide();
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // A 401 while logged in logs out and retries the same page in a later pass of the
                // main thread's message queue. isLoadingData stays true and the spinner keeps
                // running across the retry.
                if (statusCode == 401 && SharedData.isLoggedIn) {
                    app.logout(getActivity());
                    swipeRefreshLayout.post(() -> {
                        // The retry keeps the rollback marker only if nothing moved curQueryOffset
                        // while it waited, since sortList clears nextPageRequested on each call.
                        nextPageRequested = pageOffset >= 0 && curQueryOffset == pageOffset;
                        sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
                    });
                } else {
                    // Other failures show the no-connection dialog and undo both the pending
                    // region change and a scroll page advance.
                    Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                    rollbackRegionObj();
                    rollbackPageOffset(pageOffset);
                }
                adsListView.progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
                adsListView.progressDialog.hide();
                rollbackRegionObj();
                rollbackPageOffset(pageOffset);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}
        });
    }

    /**
     * Restores the region that was current before the last bottom-sheet pick, from the JSON string
     * kept in tempRegObj: the filter member, the title or location slot text and the region_id
     * preference. It returns at once when no change is pending.
     */
    private void rollbackRegionObj() {
        if (tempRegObj == null) {
            return;
        }

        JSONObject curRegionObj = null;
        try {
            curRegionObj = new JSONObject(tempRegObj);
            // Same rule as in onCreateView: an id above zero filters, any other id removes the
            // member.
            if (curRegionObj.getInt("id") > 0) {
                JSONObject regionValueObj = new JSONObject();
                regionValueObj.put("value", curRegionObj.getInt("id"));
                regionValueObj.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + regionValueObj);
            } else {
                filterQueryMap.remove("region");
            }
            if (type_id == 1) {
                pageTitle = curRegionObj.getString("name");
                adsListView.toolbar_txt.setText(pageTitle);
            } else {
                // Only a SelectLocationSlot in the first row is updated; the empty-state picker
                // text is set in every case.
                if (adArray.size() > 0 && adArray.get(0) instanceof SelectLocationSlot) {
                    ((SelectLocationSlot)adArray.get(0)).title = curRegionObj.getString("name");
                    adsListAdapter.notifyItemChanged(0);
                }
                TextView selectLocTitleTxt = (TextView) select_location_lt.findViewById(R.id.title_txt);
                selectLocTitleTxt.setText(curRegionObj.getString("name"));
            }
            app.saveStringToPref("region_id", tempRegObj);
        } catch (JSONException e) {}
    }

    /**
     * Steps back one page only if the failed request was a scroll page and the offset still equals
     * the one it asked for. Example: limit 20 and a failed page at offset 40 give 20 again, so the
     * next scroll asks for 40 again; a refresh that already reset the offset to 0 is left alone.
     */
    private void rollbackPageOffset(int pageOffset) {
        if (pageOffset >= 0 && curQueryOffset == pageOffset) {
            curQueryOffset -= curQueryLimit;
        }
    }

    /**
     * Turns one response page into rows: the first page clears adArray and inserts the fixed slots
     * before its first item, each page drops earlier duplicates of passenger ads, and the adapter
     * is told which rows changed. data must hold a list array; a JSONException is logged and
     * leaves adArray as far as it got.
     */
    public void buildAdList(JSONObject data) {
        try {
            JSONArray array = data.getJSONArray("list");

            if (curQueryOffset == 0) {
                adArray.clear();
            }

            //Fill Ad view model
            int adPosition = adArray.size();
            int removedCount = 0;
            // One builder of each kind is reused for every item of the page.
            AdObj adObj = new AdObj(app);
            PartObj partObj = new PartObj(app);
            ServiceObj serviceObj = new ServiceObj(app);
            CommunityPostModel communityPostModel = new CommunityPostModel(app);

            // Passenger lists append the first entry of the response's other list, tagged with its
            // type under other_type, as one more item at the end of the page.
            if (!isNewAuto && (type_id == 1) && data.has("other")) {
                JSONArray otherArr = data.getJSONObject("other").getJSONArray("list");
                if (otherArr.length() > 0) {
                    JSONObject adPost = data.getJSONObject("other").getJSONArray("list").getJSONObject(0);
                    adPost.put("other_type", data.getJSONObject("other").getString("type"));

                    array.put(adPost);
                }
            }

            //Parsing our Ads items
            JSONObject adItem;
            // Counts the rows this page adds for the range notification; it drops by one for each
            // removed duplicate and rises for each inserted slot.
            int arrLength = array.length();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = (JSONObject) array.get(i);

                // Item kind is chosen in this order: a non-null service_category_id, then a parts
                // list or a spare-parts type_id, then a community_post other item, else a normal
                // ad.
                if (json.has("service_category_id") && !json.isNull("service_category_id")) {
                    adItem = serviceObj.build(json);
                } else if ((type_id == 102) || (json.has("type_id") && Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(json.getInt("type_id")))) {
                    adItem = partObj.build(json);
                } else if (json.has("other_type") && json.getString("other_type").equals("community_post")) {
                    adItem = communityPostModel.build(json);
                } else {
                    adItem = adObj.build(json);
                }

                //Remove earlier list entries that duplicate this passenger ad
                for (int j = 0; j < adArray.size(); j++) {
                    Object object = adArray.get(j);
                    // Only plain JSONObject rows are compared; slot, native ad, String and credit
                    // rows are skipped before the cast.
                    if (!(object instanceof NativeAd) && !(object instanceof YandexAdSlot) && !(object instanceof TopCategorySlot) && !(object instanceof SelectLocationSlot) && !(object instanceof CategoriesSlot) && !(object instanceof String) && !(object instanceof CreditApprovedModel)) {
                        JSONObject curObj = (JSONObject) object;
                        // An earlier row is removed when it has no other_type and the same ad_id
                        // while the new item's raw JSON has type_id 1; j is stepped back because
                        // the next row has moved into index j.
                        if (!curObj.has("other_type") && curObj.has("ad_id") && adItem.getString("ad_id").equals(curObj.getString("ad_id"))
                                && json.has("type_id") && (json.getInt("type_id") == 1)) {
                            adArray.remove(j);
                            arrLength--;
                            removedCount++;
                            j--;
                        }
                    }
                }

                // Slots and ad placeholders are inserted only on the first page.
                if (curQueryOffset == 0) {
                    if ((i == 0) && isNewAuto) {
                        // Added before the first item, so the native ad placeholder becomes row 0.
                        loadNewAutoAd();
                    }

                    //Add TopCategories slot
                    if ((i == 0) && (type_id == 1)) {
                        // The top category tiles come before every item, so each ad position moves
                        // down one row.
                        TopCategorySlot topCategorySlot = new TopCategorySlot(app.getMainCategories(), context);
                        adArray.add(topCategorySlot);
                        arrLength = arrLength + 1;

                        for (int yPos = 0; yPos < YANDEXAD_POSITIONS.length; yPos++) {
                            // Example: a position of 5 becomes 6, so it still names the same row
                            // once the slot is in place.
                            YANDEXAD_POSITIONS[yPos]++;
                        }
                    }

                    //Select Location & categories slots for submenu categories
                    if ((i == 0) && !(type_id == 1) && !filterQueryMap.containsKey("is_new")
                            && !Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)) {
                        //Add region selection slot
                        SelectLocationSlot selectLocationSlot = new SelectLocationSlot();
                        // The location slot's title comes from the saved region_id preference.
                        JSONObject regionObjLastChoice = new JSONObject(app.getStringFromPref("region_id"));
                        selectLocationSlot.title = regionObjLastChoice.getString("name");
                        adArray.add(selectLocationSlot);

                        for (int yPos = 0; yPos < YANDEXAD_POSITIONS.length; yPos++) {
                            YANDEXAD_POSITIONS[yPos]++;
                        }

                        //Add PART CATEGORY slot for PARTS : type_id == 102
                        if (type_id == 102) {
                            JSONArray parts_type_idArr = new JSONArray(app.getMapData("part_type_id").values());
                            CategoriesSlot categoriesSlot = new CategoriesSlot(parts_type_idArr, context, "part_category", type_id);
                            adArray.add(categoriesSlot);
                            // Two rows were inserted here, the location slot and the part
                            // categories slot.
                            arrLength = arrLength + 2;

                            for (int yPos = 0; yPos < YANDEXAD_POSITIONS.length; yPos++) {
                                YANDEXAD_POSITIONS[yPos]++;
                            }
                        } else {
                            // Only the location slot was inserted on this path.
                            arrLength = arrLength + 1;
                        }

                        //Add SERVICE CATEGORY slot for SERVICES : type_id == 105
                        if (type_id == 105) {
                            // Category 34 is removed from the choices, matching the <> 34 filter
                            // of the services list.
                            JSONArray service_category_idArr = Utilities.removeIdFromJsonArray(new JSONArray(app.getMapData("service_category_id").values()), 34);
                            CategoriesSlot servicesSlot = new CategoriesSlot(service_category_idArr, context, "service_category", type_id);
                            adArray.add(servicesSlot);
                            arrLength = arrLength + 1;

                            for (int yPos = 0; yPos < YANDEXAD_POSITIONS.length; yPos++) {
                                YANDEXAD_POSITIONS[yPos]++;
                            }
                        }
                    }

                    if (!isNewAuto) {
                        // fillYandexAds receives the item index i, so placeholders land before the
                        // items whose index is in YANDEXAD_EMPTY_POSITIONS.
                        fillYandexAds(i);
                    }
                }

                adArray.add(adItem);
            }

            // When a passenger page added a single row and the row at curPosition is a JSONObject,
            // that row is dropped if it and the row before it both carry a non-null other_type.
            if (!isNewAuto && (type_id == 1) && (arrLength == 1) && (adArray.get(curPosition) instanceof JSONObject)) {
                if ((adArray.get(curPosition - 1) instanceof JSONObject) &&
                    ((JSONObject)adArray.get(curPosition)).has("other_type") && !((JSONObject) adArray.get(curPosition)).isNull("other_type") &&
                    ((JSONObject)adArray.get(curPosition - 1)).has("other_type") && !((JSONObject) adArray.get(curPosition - 1)).isNull("other_type")
                ) {
                    adArray.remove(curPosition);
                }
            }

            // setData hands the same adArray to the adapter after the in-place edits.
            adsListAdapter.setData(adArray);
            // Clearing RecyclerView cache
            recyclerView.getRecycledViewPool().clear();
            // First pages notify everything after starting the native ad round; later pages notify
            // a full change when duplicates were removed from earlier positions, and otherwise
            // only the inserted range. Example: 30 rows before and 20 new rows give
            // notifyItemRangeInserted(30, 20).
            if (curQueryOffset == 0) {
                if (!isNewAuto) {
                    loopYandexAds();
                }

                // Notify the adapter that the dataset has changed
                adsListAdapter.notifyDataSetChanged();
            } else if (removedCount > 0) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(adPosition, arrLength);
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }

        // Runs after the first build even when parsing failed, and never again for this fragment.
        if (needApprovedAction) {
            needApprovedAction = false;
            checkApprovedApplications();
        }
    }

    /**
     * Adds a placeholder row for the new-car native ad and requests it. A loaded ad replaces row
     * 0, where the placeholder sits because this runs right after the first page cleared adArray;
     * a failed load leaves the placeholder.
     */
    private void loadNewAutoAd() {
        adArray.add(new YandexAdSlot());

        NativeAdLoader nativeAdLoader = new NativeAdLoader(context);
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                // NativeAd is loaded
                adArray.set(0, nativeAd);
                adsListAdapter.notifyItemChanged(0);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {}
        });
        NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder("YANDEX_NATIVE_AD_UNIT_ID").build();
        nativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    /**
     * Starts a new ad round: one loader for each Constants.YANDEXAD_LISTING entry, aimed at the
     * matching entry of YANDEXAD_POSITIONS. Both arrays are read with the same index, so the
     * positions array must be at least as long.
     */
    private void loopYandexAds() {
        adLoadGeneration++;
        // Loaders of the earlier round leave the list; their callbacks are also ignored through
        // adLoadGeneration.
        nativeAdLoaders.clear();
        for (int i = 0; i < Constants.YANDEXAD_LISTING.length; i++) {
            nativeAdLoaders.add(new NativeAdLoader(context));
            loadYandexAd(Constants.YANDEXAD_LISTING[i], YANDEXAD_POSITIONS[i], i);
        }
    }

    /**
     * adPosition is captured when the request starts, so slots inserted later do not move an ad
     * that is still loading.
     */
    private void loadYandexAd(String YA_AD_ID, int adPosition, int aryIndx) {
        final int generation = adLoadGeneration;
        nativeAdLoaders.get(aryIndx).setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                // Only the latest round writes into the list.
                if (generation == adLoadGeneration)
                    insertYandexAds(nativeAd, adPosition);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {}
        });
        final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder(YA_AD_ID).build();
        nativeAdLoaders.get(aryIndx).loadAd(nativeAdRequestConfiguration);
    }

    /**
     * Adds a YandexAdSlot placeholder when adPosition is one of
     * Constants.YANDEXAD_EMPTY_POSITIONS; other positions add nothing.
     */
    private void fillYandexAds(int adPosition) {
        YandexAdSlot yandexAdSlot = new YandexAdSlot();
        if (ArrayUtils.contains(Constants.YANDEXAD_EMPTY_POSITIONS, adPosition)) {
            adArray.add(yandexAdSlot);
        }
    }

    /**
     * Replaces the row at adPosition with the loaded ad rather than inserting it, and drops the ad
     * when the list is too short. Example: with 12 rows an ad for position 15 is discarded.
     */
    private void insertYandexAds(NativeAd nativeAd, int adPosition) {
        if (adArray.size() < 1) {
            return;
        }

        if (adArray.size() > adPosition) {
            adArray.set(adPosition, nativeAd);
            adsListAdapter.notifyItemChanged(adPosition);
        }
    }

    /**
     * Routes a push payload by its type string, marking some notifications read first, then
     * reloads the current page and cancels every notification the app has posted. A null type
     * throws NullPointerException in the string switch, and unknown types only reload.
     */
    private void handlePush(Bundle pushObjData) {
        if (pushObjData == null) return;

        switch (pushObjData.getString("type")) {
            case "offer":
            case "ad_block":
            case "archive_reminder":

                //Mark notif as isRead = true
                String urlStr = "/notification/" + Integer.parseInt(pushObjData.get("notification_id").toString()) + "/read";
                ApiRestClient.doReadByOwner(urlStr, app);

                Intent intentAdDetail = new Intent(context, AdDetailActivity.class);
                intentAdDetail.putExtra("entry_point", EntryPoints.ADS_LIST.name());
                // service and buy ad types open the detail screen in service mode; ad_type must be
                // present.
                if (pushObjData.getString("ad_type").equals("service") || pushObjData.getString("ad_type").equals("buy")) {
                    intentAdDetail.putExtra("isServiceAd", true);
                }
                intentAdDetail.putExtra("ad_id", Integer.parseInt(pushObjData.get("ad_id").toString()));
                startActivity(intentAdDetail);
                break;
            case "community":
                Intent driveMashinaIntent = new Intent(context, DriveMashinaActivity.class);
                driveMashinaIntent.putExtra("push_slug", pushObjData.getString("url"));
                startActivity(driveMashinaIntent);
                break;
            case "message":
                Intent chatActivity = new Intent(context, ChatActivity.class);
                chatActivity.putExtra("userHash", pushObjData.get("userHash").toString());
                startActivity(chatActivity);
                break;
            case "search_result":
                try {
                    // Converts the saved search filter and takes sortedChoiceIndex out of it
                    // before the rest is sent as the filter query.
                    JSONObject pushFiltersObj = Utilities.getFilterFromSavedSearchObj(new JSONObject(pushObjData.get("filters").toString()), app);
                    int sortedChoiceIndex = pushFiltersObj.getInt("sortedChoiceIndex");
                    pushFiltersObj.remove("sortedChoiceIndex");

                    // The result list is added on top of this one and is popped by back.
                    AdsResultListFragment fragment = AdsResultListFragment.newInstance(1, "search", "favorites", "&filter=" + pushFiltersObj, sortedChoiceIndex);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_layout, fragment, "adsResultFragment")
                            .addToBackStack("adsResultFragment")
                            .commit();
                } catch (JSONException ignored) {}
                break;
            case "review":
                try {
                    Intent reviewIntent = new Intent(context, ReviewsActivity.class);
                    JSONObject reviewJsonObj = new JSONObject();
                    reviewJsonObj.put("dealer_id", Integer.parseInt(pushObjData.get("entity_id").toString()));
                    reviewIntent.putExtra("data", reviewJsonObj.toString());
                    startActivity(reviewIntent);
                } catch (JSONException ignored) {}
                break;
            case "comment":
                // Comment pushes without both ids open nothing.
                if (pushObjData.containsKey("comment_id") && pushObjData.containsKey("ad_id")) {
                    Intent adDetailIntent = new Intent(context, AdDetailActivity.class);
                    adDetailIntent.putExtra("entry_point", EntryPoints.ADS_LIST.name());
                    if (pushObjData.getString("ad_type").equals("service") || pushObjData.getString("ad_type").equals("buy")) {
                        adDetailIntent.putExtra("isServiceAd", true);
                    }
                    adDetailIntent.putExtra("ad_id", Integer.parseInt(pushObjData.get("ad_id").toString()));
                    adDetailIntent.putExtra("isAutoPush", true);
                    adDetailIntent.putExtra("comment_id", Integer.parseInt(pushObjData.get("comment_id").toString()));
                    adDetailIntent.putExtra("parentClassName", this.getClass().getSimpleName());

                    startActivity(adDetailIntent);
                }
                break;
            case "offer_expired":
                //Mark notif as isRead = true
                String offerExpUrlStr = "/notification/" + Integer.parseInt(pushObjData.get("notification_id").toString()) + "/read";
                ApiRestClient.doReadByOwner(offerExpUrlStr, app);
                Utilities.startActivity(context, MyOffersServiceActivity.class);
                break;
            case "balance":
                Intent paymentIntent = new Intent(context, UserBalanceActivity.class);
                // This screen receives the entry point in lower case, unlike the detail screens.
                paymentIntent.putExtra("entry_point", EntryPoints.ADS_LIST.name().toLowerCase());
                startActivity(paymentIntent);
                break;
            case "mashina_plus":
                Intent mashinaPlusIntent = new Intent(context, CreateMashinaPlusActivity.class);
                startActivity(mashinaPlusIntent);
                break;
            case "update":
                //Mark notif as isRead = true
                String updateUrlStr = "/notification/" + Integer.parseInt(pushObjData.get("notification_id").toString()) + "/read";
                ApiRestClient.doReadByOwner(updateUrlStr, app);
                Utilities.openPlayGoogle(context);
                break;
            case "product_expired":
                //Mark notif as isRead = true
                String prodExpUlrStr = "/notification/" + Integer.parseInt(pushObjData.get("notification_id").toString()) + "/read";
                ApiRestClient.doReadByOwner(prodExpUlrStr, app);

                Intent adDetIntent = new Intent(context, AdDetailActivity.class);
                adDetIntent.putExtra("entry_point", EntryPoints.ADS_LIST.name());
                // A service_id key, whatever its value, marks a service ad.
                if (pushObjData.containsKey("service_id")) {
                    adDetIntent.putExtra("isServiceAd", true);
                }
                adDetIntent.putExtra("ad_id", Integer.parseInt(pushObjData.get("ad_id").toString()));
                adDetIntent.putExtra("product_id", Integer.parseInt(pushObjData.get("product_id").toString()));
                startActivity(adDetIntent);
                break;
            case "marketing":
                //Mark notif as isRead = true
                String marketingUrlStr = "/notification/" + Integer.parseInt(pushObjData.get("notification_id").toString()) + "/read";
                ApiRestClient.doReadByOwner(marketingUrlStr, app);

                // The link opens in any app that handles ACTION_VIEW; an empty or missing link
                // opens nothing.
                if (pushObjData.containsKey("link") && !pushObjData.getString("link").isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushObjData.getString("link"))));
                }
                break;
        }

        // The reload uses the current offset, so it refetches that page rather than starting over.
        sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Replaces any existing items with the main menu and gives search a white icon; new-car lists
     * hide search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);

        IconicsDrawable icon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_search)
                .color(Color.WHITE).sizeDp(22);
        searchItem.setIcon(icon);

        if (isNewAuto) {
            searchItem.setVisible(false);
        }
    }

    /**
     * The search form opens over this list on the back stack with this list's type_id. Returning
     * false leaves the event unconsumed for other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_search) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SearchFormFragment searchFormFragment = SearchFormFragment.newInstance(type_id, null);
            fragmentManager.beginTransaction()
                    .add(R.id.frame_layout, searchFormFragment, "searchFragmentForm")
                    .addToBackStack("searchFragmentForm")
                    .commit();
        }
        return false;
    }

    /**
     * Handles every row click. The object must be a JSONObject; other row types throw
     * ClassCastException, which is not caught. Category tiles, marked by topCategoryId and
     * topCategoryName, open sub-lists or screens and log one analytics event; community posts open
     * the community screen; anything else opens the ad detail for a result.
     */
    @Override
    public void onItemClick(int position, Object object) {
        try {
            JSONObject adItem = (JSONObject) object;
            //All Categories Click
            if (adItem.has("topCategoryId") && adItem.has("topCategoryName")) {
                String analItemName = "name";
                String analItemVal = adItem.getString("topCategoryName");
                // Fallback slug for ids without their own name. Example: tile id 104 opens a new
                // list and logs cars_newauto.
                String analSlug = "newauto";
                int topCategoryId = adItem.getInt("topCategoryId");
                // Part and service tiles open a child list titled by the tile name with the parent
                // type_id as data, which onCreate uses to pick the services endpoint for 105.
                if ((adItem.has("type_id") && (adItem.getInt("type_id") == 102)) ||
                    (adItem.has("type_id") && (adItem.getInt("type_id") == 105))
                ) {
                    AdsListFragment newFragment = newInstance(topCategoryId, adItem.getString("name"), adItem.getString("type_id"), -1);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_layout, newFragment)
                            .addToBackStack(null)
                            .commit();
                    analSlug = analItemVal;
                } else if (topCategoryId == 106) {
                    //Open Dealers page
                    Utilities.openDealersPage(context, true);
                    analSlug = "autobiz";
                } else if (topCategoryId == 19) {
                    //Check Vin Code
                    if ((bottomSheetChooseCarCheckOption != null) && (bottomSheetChooseCarCheckOption.isVisible())) {
                        return;
                    }

                    analSlug = "checkvin";

                    JSONArray checkVinCarArr = new JSONArray();
                    checkVinCarArr.put(new JSONObject().put("id", "checkcar_by_vin").put("name", getResources().getString(R.string.check_by_vin)));
                    checkVinCarArr.put(new JSONObject().put("id", "checkcar_by_plate").put("name", getResources().getString(R.string.check_by_plate)));
                    // This row reuses the checkcar_by_plate id, so bottomSheetItemClicked handles
                    // it exactly like the plate row.
                    checkVinCarArr.put(new JSONObject().put("id", "checkcar_by_plate").put("name", getResources().getString(R.string.carcheck)));

                    ItemObj bottomSheetItem = new ItemObj(getResources().getString(R.string.choose_check_car_option), "", 0, "locale", false, false, -1);
                    bottomSheetItem.dataStr = checkVinCarArr.toString();
                    bottomSheetChooseCarCheckOption = new BottomSheetCustomFragment(bottomSheetItem, checkVinCarArr, getActivity());
                    bottomSheetChooseCarCheckOption.setCallback(this);
                    bottomSheetChooseCarCheckOption.show(getActivity().getSupportFragmentManager(), bottomSheetChooseCarCheckOption.getTag());
                } else if (topCategoryId == -4) {
                    if ((bottomSheetChooseCarCheckOption != null) && (bottomSheetChooseCarCheckOption.isVisible())) {
                        return;
                    }

                    analSlug = "location_select";

                    JSONObject regionObjLastChoice = new JSONObject(app.getStringFromPref("region_id"));
                    int currentRegionId = regionObjLastChoice.getInt("id");
                    int positionIndex = Utilities.getPositionIndex(regionArray, currentRegionId);

                    ItemObj bottomSheetItem = new ItemObj(getResources().getString(R.string.region), "", 0, "region", false, false, positionIndex);
                    bottomSheetItem.dataStr = regionArray.toString();
                    bottomSheetChooseCarCheckOption = new BottomSheetCustomFragment(bottomSheetItem, regionArray, getActivity());
                    bottomSheetChooseCarCheckOption.setCallback(this);
                    bottomSheetChooseCarCheckOption.show(getActivity().getSupportFragmentManager(), bottomSheetChooseCarCheckOption.getTag());
                } else if (topCategoryId == 25) {
                    //Open Car Wash page
                    Utilities.startActivity(context, CarWashActivity.class);
                    analSlug = "carwash";
                } else if (topCategoryId == 20) {
                    //Open Offer Service page
                    Utilities.startActivity(context, OfferServiceActivity.class);
                    analSlug = "profitprop";
                } else if (topCategoryId == 14) {
                    //Open Price Stats page
                    if (SharedData.isLoggedIn) {
                        Utilities.startActivity(context, PriceStatsActivity.class);
                    } else {
                        Utilities.openLoginPage(context, getResources().getString(R.string.login_to_see_page), "entry_services_price_stats");
                    }
                    analSlug = "pricestats";
                } else if (topCategoryId == 4) {
                    //Open Urgent Sales Page
                    Utilities.startActivity(context, UrgentAdsListView.class);
                    analSlug = "urgentads";
                } else if (topCategoryId == 107) {
                    //Drive Mashina Community
                    Utilities.startActivity(context, DriveMashinaActivity.class);
                    analSlug = "drivemashinakg";
                } else if (topCategoryId == 517) {
                    Intent companyDetailsIntent = new Intent(context, CompanyDetailActivity.class);
                    companyDetailsIntent.putExtra("isBack", false);
                    companyDetailsIntent.putExtra("dealer_id", 517);
                    startActivity(companyDetailsIntent);
                    analSlug = "mashinakg_dealer";
                } else if (topCategoryId == 518) {
                    startActivity(new Intent(context, RegistrationUnaaActivity.class));
                    analSlug = "registration_unaa";
                } else {
                    // Remaining ids, such as 100, 101, 103, 102, 34 and 105, open a new list of
                    // that type with an empty title and no data.
                    AdsListFragment newFragment = newInstance(topCategoryId, "", null, -1);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_layout, newFragment)
                            .addToBackStack(null)
                            .commit();

                    if (topCategoryId == 100) {
                        analSlug = "commercial";
                    } else if (topCategoryId == 101) {
                        analSlug = "specialeq";
                    } else if (topCategoryId == 103) {
                        analSlug = "moto";
                    } else if (topCategoryId == 102) {
                        analSlug = "repairparts";
                    } else if (topCategoryId == 34) {
                        analSlug = "buy";
                    } else if (topCategoryId == 105) {
                        analSlug = "services";
                    }
                }

                //Firebase Analytics
                Bundle bundle = new Bundle();
                // The event name is cars_ plus the slug; ITEM_ID is the literal "name" and
                // ITEM_NAME the tile name.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, analItemName);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, analItemVal);
                SharedData.getFirebaseAnalytics().logEvent("cars_"+ analSlug, bundle);

            } else if (adItem.has("other_type") && adItem.getString("other_type").equals("community_post")) {
                //Open Community details
                Intent driveMashinaActivity = new Intent(context, DriveMashinaActivity.class);
                driveMashinaActivity.putExtra("ad_slug", adItem.getString("slug"));
                if (adItem.has("category")) {
                    driveMashinaActivity.putExtra("category", adItem.getInt("category"));
                }
                startActivity(driveMashinaActivity);
            } else {
                //Check for vin_data JSON Object
                Intent intentAdDetail = new Intent(context, AdDetailActivity.class);
                intentAdDetail.putExtra("entry_point", EntryPoints.ADS_LIST.name());
                // When vincode_data is a JSON object string only ad_id is passed; a missing or
                // null vincode_data, or any other value, sends the whole row JSON as data.
                if (!(adItem.isNull("vincode_data")) && Utilities.isJsonObj(adItem.getString("vincode_data"))) {
                    intentAdDetail.putExtra("ad_id", adItem.getInt("ad_id"));
                } else {
                    intentAdDetail.putExtra("data", adItem.toString());
                }
                intentAdDetail.putExtra("entry_point", EntryPoints.ADS_LIST.name());
                // Request code 1 is not checked in onActivityResult.
                this.startActivityForResult(intentAdDetail, 1);

                // Stored after starting the activity; it tells onActivityResult which row to
                // update.
                this.curPosition = position;
            }
        } catch (JSONException ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with is_favorite updates the remembered row in place; any other OK result
        // reloads the current page.
        if (resultCode == Activity.RESULT_OK) {
            if((data != null) && data.hasExtra("is_favorite")) {

                try {
                    //Update favourite flag of the item
                    int isFavorite = data.getIntExtra("is_favorite", 0);
                    JSONObject adObj = (JSONObject)adArray.get(curPosition);
                    adObj.put("is_favourite", isFavorite);
                    adArray.set(curPosition, adObj);
                } catch (JSONException ignored) {}
            } else {
                sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
            }
        }
    }

    /**
     * Receives picks from both bottom sheets, and the picked object's id decides: the two
     * car-check ids open the check screens, and any other id is read as a region id and reloads
     * the list with it. A non-numeric id there throws NumberFormatException, which is not caught.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj bottomSheetItem, int position, JSONObject curRegionObj) {
        bottomSheetChooseCarCheckOption.dismiss();
        try {
            String dataIdStr = curRegionObj.getString("id");
            if (dataIdStr.equals("checkcar_by_vin")) {
                //VIN Code Check
                Utilities.startActivity(context, VinCheckActivity.class);
            }  else if (dataIdStr.equals("checkcar_by_plate")) {
                //Plate Check
                Intent intent = new Intent(context, VinCheckActivity.class);
                intent.putExtra("isPlateChecked", true);
                startActivity(intent);
            } else {
                // A region change restarts paging and the ad positions just as pull to refresh
                // does.
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();

                int currentRegionId = Integer.valueOf(dataIdStr);
                if (type_id == 1) {
                    pageTitle = curRegionObj.getString("name");
                    adsListView.toolbar_txt.setText(pageTitle);
                    adsListView.arrow_down_img.setVisibility(View.VISIBLE);
                } else {
                    if (adArray.size() > 0 && adArray.get(0) instanceof SelectLocationSlot) {
                        ((SelectLocationSlot)adArray.get(0)).title = curRegionObj.getString("name");
                        adsListAdapter.notifyItemChanged(0);
                    }

                    TextView selectLocTitleTxt = (TextView) select_location_lt.findViewById(R.id.title_txt);
                    selectLocTitleTxt.setText(curRegionObj.getString("name"));
                }

                // Region 0 means all regions and drops the filter member. Example: id 3 stores
                // "region":{"value":3,"operator":"="}.
                if (currentRegionId == 0) {
                    filterQueryMap.remove("region");
                } else {
                    JSONObject regionValueObj = new JSONObject();
                    regionValueObj.put("value", currentRegionId);
                    regionValueObj.put("operator", "=");
                    filterQueryMap.put("region", "\"region\":" + regionValueObj);
                }

                //Save Region Obj
                JSONObject savedRegionObj = new JSONObject(curRegionObj.toString());
                savedRegionObj.remove("towns");
                // The previous preference string is kept until the request settles: a success
                // clears it and a failure restores it through rollbackRegionObj.
                tempRegObj = app.getStringFromPref("region_id");
                app.saveStringToPref("region_id", savedRegionObj.toString());

                // Hidden again by the response handlers of sortList.
                adsListView.progressDialog.show();
                //Refresh Ads list
                sortList("offset=" + curQueryOffset + "&" + "limit=" + curQueryLimit);
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Previous region_id preference JSON while a region change is unconfirmed, otherwise null.
     */
    private String tempRegObj = null;
    private final boolean isBack;

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
        pageTitle = "";

        Intent composeIntent = getActivity().getIntent();
        // Push data is read from the activity intent and removed after handling, so a later resume
        // does not handle it again.
        if (getActivity().getIntent().hasExtra("pushData")) {
            Bundle pushObjData = composeIntent.getBundleExtra("pushData");
            handlePush(pushObjData);
            composeIntent.removeExtra("pushData");
        }
    }

    /**
     * Opens the region sheet by sending a synthetic -4 category tile to onItemClick, which also
     * logs cars_location_select; the position argument is not used for tiles.
     */
    private void showRegionSelectionDialog() {
        try {
            JSONObject adItem = new JSONObject();
            //Open region selection through the category click handler
            adItem.put("topCategoryId", -4);
            adItem.put("topCategoryName", "");
            onItemClick(0, adItem);
        } catch (JSONException ignored) {}
    }

    /**
     * Completes the OAuth redirect: forwards its token, state, error and error_reason to the
     * callback endpoint, stores the returned access token under mbank_id and, when saved credit
     * data exists, submits a credit application with it. The progress dialog shown here is hidden
     * by whichever dialog or branch ends the flow.
     */
    private void handleMBankCallback(@NonNull Uri uri) {
        progressDialog.show();

        String token = uri.getQueryParameter("token");
        String state = uri.getQueryParameter("state");
        String error = uri.getQueryParameter("error");
        String errorReason = uri.getQueryParameter("error_reason");

        // Credit data saved earlier; without it the view model is not initialised and a received
        // token ends with the data load error.
        final CreditData creditData = CreditData.Companion.loadCreditData();
        if (creditData != null) {
            creditAutoViewModel.init(UtilsExtKt.safeParseInt(app.getUserId_2()), creditData.getIdProduct());
        }

        // Only non-empty parameters are forwarded, each URL-encoded; the first gets ? and later
        // ones the & held in androidRedirectUri. Example: token abc and error denied give
        // ...oauth/callback?token=abc&error=denied.
        StringBuilder sb = new StringBuilder(BuildConfig.MBANK_OAUTH_URL + "oauth/callback");
        boolean hasParam = false;
        final String androidRedirectUri = "&";

        if (token != null && !token.isEmpty()) {
            sb.append("?token=").append(Uri.encode(token));
            hasParam = true;
        }

        if (state != null && !state.isEmpty()) {
            sb.append(hasParam ? androidRedirectUri : "?").append("state=").append(Uri.encode(state));
            hasParam = true;
        }

        if (error != null && !error.isEmpty()) {
            sb.append(hasParam ? androidRedirectUri : "?").append("error=").append(Uri.encode(error));
            hasParam = true;
        }

        if (errorReason != null && !errorReason.isEmpty()) {
            sb.append(hasParam ? androidRedirectUri : "?").append("error_reason=").append(Uri.encode(errorReason));
        }

        ApiRestClient.mbankOAuth(sb.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response without a non-empty access_token only hides the progress dialog.
                    if (response.has("access_token") && !response.isNull("access_token")) {
                        String accessToken = response.getString("access_token");
                        if (!accessToken.isEmpty()) {
                            // Saved before the application is created; checkApprovedApplications
                            // later reads this key for its bearer token.
                            app.saveStringToPref("mbank_id", accessToken);

                            // then create credit application
                            if (creditData == null) {
                                creditAutoViewModel.callbackMbank(statusCode, CreditErrorType.CREDIT_DATA_LOAD_ERROR.name());
                                showCreditErrorDialog();
                                return;
                            }
                            creditAutoViewModel.callbackMbank(statusCode, "OK");

                            CreditType creditType = creditData.getCreditType();
                            // Passes false in the position where the retry from
                            // showAnotherApplicationDialog passes true.
                            CreateCreditApplicationKt.createCreditApplication(
                                    requireActivity(),
                                    accessToken,
                                    creditData.getRequestAmount(),
                                    creditData.getDownPayment(),
                                    creditData.getPropertyValue(),
                                    creditData.getTermMonths(),
                                    creditData.getSlugProduct(),
                                    creditData.getId(),
                                    creditType,
                                    creditData.getRequestRate(),
                                    uuid,
                                    false,
                                    () -> {
                                        // Each outcome replaces uuid, so the next attempt is sent
                                        // with a new id. The lambdas return null because the
                                        // callback types require a return value.
                                        uuid = UUID.randomUUID();
                                        createCreditApplicationSuccess();
                                        return null;
                                    },
                                    (s -> {
                                        uuid = UUID.randomUUID();
                                        // The access token travels on as the applicationId
                                        // argument, and showAnotherApplicationDialog passes it
                                        // back to createCreditApplication in the same slot it
                                        // filled here.
                                        handleErrorCreateCreditApplication(s, accessToken, creditType);
                                        return null;
                                    })
                            );
                        } else {
                            progressDialog.hide();
                        }
                    } else {
                        progressDialog.hide();
                    }
                } catch (JSONException ignored) {
                    // A JSON error while reading the response shows the credit error dialog, which
                    // also hides the progress dialog.
                    showCreditErrorDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showMBankIdErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showMBankIdErrorDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                showMBankIdErrorDialog();
            }
        });
    }

    /**
     * Reports both application success and the end of the flow to the view model before the
     * success dialog appears.
     */
    private void createCreditApplicationSuccess() {
        creditAutoViewModel.sendApplicationSuccess();
        creditAutoViewModel.finalFlowSuccess();

        showCreditApplicationSuccessDialog();
    }

    private void showCreditApplicationSuccessDialog() {
        progressDialog.hide();
        // Shown through the child fragment manager, so the dialog is tied to this fragment.
        MBankIdSuccessDialogFragment.Companion.newInstance().show(getChildFragmentManager(), MBankIdSuccessDialogFragment.class.getCanonicalName());
    }

    /**
     * Asks the OAuth API for approved applications with the stored mbank_id token as a bearer
     * header and, when one comes back, puts a CreditApprovedModel card at row 1. With no stored
     * token nothing is requested and no progress dialog appears.
     */
    private void checkApprovedApplications() {
        String token = app.getStringFromPref("mbank_id");
        if (token == null || token.isEmpty()) return;

        progressDialog.show();

        // Extra request headers as Pair entries; only Authorization is sent.
        ArrayList headers = new ArrayList<>();
        headers.add(new Pair("Authorization", "Bearer " + token));

        // limit=1 asks for a single application; the code still reads the last element of the
        // returned array.
        String url = BuildConfig.MBANK_OAUTH_URL + "applications/approved?limit=1";
        ApiRestClient.mbankOAuth(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    if (responseArray != null && responseArray.length() > 0) {
                        JSONObject jsonObject = responseArray.getJSONObject(responseArray.length() - 1);
                        String applicationId = jsonObject.getString("application_id");
                        String productCode = jsonObject.getString("product_code");

                        // Branch text prefers the address, then branch_name, and stays "-" when
                        // the response has no branch object.
                        String branchName = "-";
                        if (jsonObject.has("branch")) {
                            JSONObject branch = jsonObject.getJSONObject("branch");
                            if (branch.has("address") && (branch.optString("address") != "null")) {
                                branchName = branch.optString("address");
                            } else if (branch.has("branch_name") && (branch.optString("branch_name") != "null")) {
                                branchName = branch.optString("branch_name");
                            }
                        }

                        CreditType creditType = null;
                        if (jsonObject.has("credit_type")) {
                            String ct = jsonObject.getString("credit_type");
                            // Any credit_type containing murabah maps to MURABAH and every other
                            // value to CREDIT; without credit_type the value stays null and no
                            // card is added.
                            creditType = ct.contains("murabah") ? CreditType.MURABAH : CreditType.CREDIT;
                        }

                        // remove a previous CreditApprovedModel; the new one is added only when none was found
                        boolean isDeleted = false;
                        while (true) {
                            int idx = 0;
                            while (idx < adArray.size()) {
                                Object object = adArray.get(idx);
                                if (object instanceof CreditApprovedModel) {
                                    adArray.remove(idx);
                                    isDeleted = true;
                                    break;
                                } else {
                                    idx++;
                                }
                            }

                            if (!isDeleted) {
                                if (creditType != null) {
                                    CreditApprovedModel approvedModel = new CreditApprovedModel(applicationId, productCode, branchName, creditType,  "");
                                    // Index 1 places the card after the first row; an empty
                                    // adArray makes add throw, and the catch turns that into the
                                    // credit error dialog.
                                    adArray.add(1, approvedModel);
                                }

                                if (adsListAdapter != null) {
                                    adsListAdapter.setData(adArray);
                                    adsListAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    showCreditErrorDialog();
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 401 saves null under mbank_id and hides the progress dialog without an error
                // dialog; other JSON-object failures show the credit error dialog.
                if (statusCode == 401) {
                    app.saveStringToPref("mbank_id", null);
                    progressDialog.hide();
                } else {
                    showCreditErrorDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showCreditErrorDialog();
            }
        }, headers);
    }

    /**
     * Hides the progress dialog first, then shows the error dialog only while the activity is
     * still present and not finishing or destroyed.
     */
    private void showCreditErrorDialog() {
        progressDialog.hide();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.CREDIT_ERROR, true, null, null, null);
    }

    /**
     * Used by every failure path of the OAuth callback request.
     */
    private void showMBankIdErrorDialog() {
        progressDialog.hide();
        MBankIdErrorDialogFragment.Companion.newInstance().show(getChildFragmentManager(), MBankIdErrorDialogFragment.class.getCanonicalName());
    }

    /**
     * Offers to send the application again after a 40903 response. The retry reloads the saved
     * credit data and passes true where handleMBankCallback passes false; its outcomes go through
     * the same success and error handlers, so another 40903 offers this dialog again.
     */
    private void showAnotherApplicationDialog(String applicationId) {
        progressDialog.hide();

        CreditData creditData = CreditData.Companion.loadCreditData();
        if (creditData == null) {
            showCreditErrorDialog();
            return;
        }
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.ANOTHER_APPLICATION, true, () -> {
            CreditType creditType = creditData.getCreditType();
            CreateCreditApplicationKt.createCreditApplication(
                    requireActivity(),
                    applicationId,
                    creditData.getRequestAmount(),
                    creditData.getDownPayment(),
                    creditData.getPropertyValue(),
                    creditData.getTermMonths(),
                    creditData.getSlugProduct(),
                    creditData.getId(),
                    creditType,
                    creditData.getRequestRate(),
                    uuid,
                    true,
                    () -> {
                        uuid = UUID.randomUUID();
                        createCreditApplicationSuccess();
                        return null;
                    },
                    (s -> {
                        uuid = UUID.randomUUID();
                        handleErrorCreateCreditApplication(s, applicationId, creditType);
                        return null;
                    })
            );
            return null;
        },  null, null);
    }

    /**
     * Maps the error code string from createCreditApplication to analytics and a dialog. Example:
     * "42901" reports LIMIT_APPLICATION_ERROR with code 42901 and shows the limit dialog; 40903
     * reports an existing application and offers another; unlisted codes report UNKNOWN_ERROR.
     */
    private void handleErrorCreateCreditApplication(String s, String applicationId, CreditType creditType) {
        switch (s) {
            case "40903":
                creditAutoViewModel.sendApplicationAlreadyExist();
                showAnotherApplicationDialog(applicationId);
                break;
            case "42901":
                sendCreateCreditErrorAnalytics(CreditErrorType.LIMIT_APPLICATION_ERROR, UtilsExtKt.safeParseInt(s), null);
                showLimitApplicationDialog();
                break;
            case "40002":
                sendCreateCreditErrorAnalytics(CreditErrorType.AGE_CREDIT_ERROR, UtilsExtKt.safeParseInt(s), null);
                showAgeCreditErrorDialog(creditType);
                break;
            case "40008":
                sendCreateCreditErrorAnalytics(CreditErrorType.AGE_AFTER_CREDIT_ERROR, UtilsExtKt.safeParseInt(s), null);
                showAgeAfterCreditErrorDialog(creditType);
                break;
            default:
                sendCreateCreditErrorAnalytics(CreditErrorType.UNKNOWN_ERROR, UtilsExtKt.safeParseInt(s), null);
                showCreditErrorDialog();
                break;
        }
    }

    /**
     * Sends both the failed-application and failed-flow events for the same error type; every
     * caller here passes a null description.
     */
    private void sendCreateCreditErrorAnalytics(CreditErrorType type, Integer errorCode, String description) {
        creditAutoViewModel.sendApplicationFailed(type);
        creditAutoViewModel.finalFlowFailed(type, errorCode, description);
    }

    /**
     * Picks the credit or murabaha variant of the age dialog from creditType; nothing is shown
     * when the activity is gone.
     */
    private void showAgeCreditErrorDialog(CreditType creditType) {
        progressDialog.hide();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        switch (creditType) {
            case CREDIT:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_CREDIT_ERROR, true, null, null, null);
                break;
            case MURABAH:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_MURABAHA_ERROR, true, null, null, null);
                break;
        }
    }

    /**
     * Same choice as showAgeCreditErrorDialog, but requireActivity throws IllegalStateException
     * when the fragment is detached instead of returning early.
     */
    private void showAgeAfterCreditErrorDialog(CreditType creditType) {
        progressDialog.hide();
        switch (creditType) {
            case CREDIT:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog((AppCompatActivity)requireActivity(), DialogType.AGE_AFTER_CREDIT_ERROR, true, null, null, null);
                break;
            case MURABAH:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog((AppCompatActivity)requireActivity(), DialogType.AGE_AFTER_MURABAHA_ERROR, true, null, null, null);
                break;
        }
    }

    /**
     * Shown after a 42901 response, once the progress dialog is hidden and only while the activity
     * is usable.
     */
    private void showLimitApplicationDialog() {
        progressDialog.hide();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.LIMIT_APPLICATION, true, null, null, null);
    }

    /**
     * Only a selection change reloads the list; unselect and reselect do nothing.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
}
