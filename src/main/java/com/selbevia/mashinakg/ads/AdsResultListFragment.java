/*
 * Shows a paged, sortable list of listings, parts or services fetched from a REST endpoint, mixed
 * with Yandex native ads and paired with a WebView that is reloaded for every page. onCreate turns
 * type_id into a JSON filter and picks the endpoint and refPath, and onCreateView wires the views
 * and then either requests data, reuses a stored search response or parses JSON passed in the
 * arguments. sortList builds each request URL from the endpoint, filter, pagination, extra query,
 * timestamp and chosen sort, and a successful response goes to buildAdList, which converts rows,
 * drops repeated ad_id values and adds ad placeholders on the first page. The fields
 * curQueryOffset, isLoadingData, isPageAdvanced and adsTimestamp are shared by scroll paging,
 * pull-to-refresh, sort changes and the 401 retry.
 */
package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.gms.common.util.ArrayUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsResultListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, AlertDialogRadioFragment.AlertPositiveListener {

    /**
     * Holds mixed items: JSON rows, YandexAdSlot placeholders and NativeAd objects that replace
     * them once loaded. It is the same list given to the adapter, so changes here must be followed
     * by an adapter notify call.
     */
    private List<Object> adArray;
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    /**
     * One loader per placeholder. loadYandexAd always uses the last one added, and the list is
     * cleared when the first page is rebuilt.
     */
    private List<NativeAdLoader> nativeAdLoaders;
    /**
     * Built from the values of the app's "sort" map in their stored order, so an index chosen in
     * the dialog is an index into this array.
     */
    private JSONArray sortList;
    /**
     * When null, sortList adds no orderby or sort parameters.
     */
    private JSONObject curSelectedSortJsonObj = null;
    /**
     * Set before a request is sent and cleared when it finishes, so scroll events during a request
     * start no second page load.
     */
    private boolean isLoadingData = false;
    /**
     * Set by the scroll listener just before a page request and read and reset at once by
     * sortList, which uses it to know whether the request moved the offset forward.
     */
    private boolean isPageAdvanced = false;
    private Button sort_btn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    private LinearLayout noAdsLayout;
    private int curPosition;
    /**
     * JSON text placed into the filter parameter of every request, such as a type_id key mapped to
     * an array of value and operator objects.
     */
    private String filter_type_id_str;
    private String endpoint;
    private String filterQueryStr;
    /**
     * Taken from the server response and sent back on later requests, and reset to 0 on refresh
     * and on a new sort choice.
     */
    private int adsTimestamp;
    private int type_id;

    private WebView netkgWebView;
    private Point pointSize;
    /**
     * Counts requests since the last refresh, and its value is sent as page= in the WebView URL.
     */
    private int netkgPageCount;
    private int curSelectedSortChoice;
    /**
     * When true, the sort bar stays hidden; set for type ids 102, 34 and 105.
     */
    private boolean isHiddenSortOptions = false;

    /**
     * Cookie header sent with every WebView page load.
     */
    private Map<String, String> extraHeaders;
    /**
     * Besides its default, it may be set from arguments or by type_id, and it becomes the
     * analytics event name when it contains "cardetails".
     */
    private String refPath;

    public AdsResultListFragment() {
        // Required empty public constructor
    }

    /**
     * sortedChoiceIndex is stored only when it is 0 or more, so onCreateView reads the default -1
     * when none was given.
     */
    public static AdsResultListFragment newInstance(int type_id, String refPath, String data, String filterQueryStr, int sortedChoiceIndex) {
        AdsResultListFragment fragment = new AdsResultListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", data);
        args.putString("filterQueryStr", filterQueryStr);

        if(sortedChoiceIndex >= 0) {
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<String, String>();
        // Insertion order is kept by LinkedHashMap, and the single header is passed to every
        // netkgWebView.loadUrl call.
        extraHeaders.put("Cookie", "astratop=1; path=/");

        filterQueryStr = "";
        adsTimestamp = 0;
        refPath = "search";
        endpoint = "ads";

        context = getContext();
        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(getActivity(), adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);
        nativeAdLoaders = new ArrayList<>();

        if(getArguments() != null) {
            this.type_id  = getArguments().getInt("type_id");
            refPath = getArguments().getString("refPath");

            try {
                JSONArray values = new JSONArray();
                String filterKey = "type_id";

                // Each branch builds the list of conditions for filterKey. Type 1 and the final
                // else give one equality condition on the type id itself, while 100, 101, 103 and
                // 102 give a pair of bounds, for example 100 gives value "2" with ">=" and value
                // "6" with "<=".
                if(type_id == 1) {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(type_id));
                    filterObj.put("operator", "=");
                    values.put(filterObj);

                } else if(type_id == 100) {
                    // Besides the range, type 100 also changes the analytics path.
                    refPath = "commercialsearch";

                    JSONObject filterObjS = new JSONObject();
                    filterObjS.put("value", String.valueOf(2));
                    filterObjS.put("operator", ">=");
                    values.put(filterObjS);

                    JSONObject filterObjE = new JSONObject();
                    filterObjE.put("value", String.valueOf(6));
                    filterObjE.put("operator", "<=");
                    values.put(filterObjE);

                } else if(type_id == 101) {
                    refPath = "specsearch";

                    JSONObject filterObjS = new JSONObject();
                    filterObjS.put("value", String.valueOf(8));
                    filterObjS.put("operator", ">=");
                    values.put(filterObjS);

                    JSONObject filterObjE = new JSONObject();
                    filterObjE.put("value", String.valueOf(15));
                    filterObjE.put("operator", "<=");
                    values.put(filterObjE);

                } else if(type_id == 103) {
                    JSONObject filterObjS = new JSONObject();
                    filterObjS.put("value", String.valueOf(20));
                    filterObjS.put("operator", ">=");
                    values.put(filterObjS);

                    JSONObject filterObjE = new JSONObject();
                    filterObjE.put("value", String.valueOf(26));
                    filterObjE.put("operator", "<=");
                    values.put(filterObjE);

                } else if(type_id == 102) {
                    JSONObject filterObjS = new JSONObject();
                    filterObjS.put("value", String.valueOf(30));
                    filterObjS.put("operator", ">=");
                    values.put(filterObjS);

                    JSONObject filterObjE = new JSONObject();
                    filterObjE.put("value", String.valueOf(37));
                    filterObjE.put("operator", "<=");
                    values.put(filterObjE);

                    isHiddenSortOptions = true;
                } else if(type_id == 34) {
                    // Service types switch both the endpoint and the filter key. For 34 the
                    // condition is service_category_id equal to 34.
                    endpoint = "services";
                    filterKey = "service_category_id";

                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(type_id));
                    filterObj.put("operator", "=");
                    values.put(filterObj);

                    isHiddenSortOptions = true;
                } else if(type_id == 105) {
                    endpoint = "services";
                    filterKey = "service_category_id";

                    JSONObject filterObj = new JSONObject();
                    // For 105 the condition is service_category_id not equal to 34, and the value
                    // is stored as a number rather than a string.
                    filterObj.put("value", 34);
                    filterObj.put("operator", "<>");
                    values.put(filterObj);

                    isHiddenSortOptions = true;
                } else {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(type_id));
                    filterObj.put("operator", "=");
                    values.put(filterObj);
                }

                // The key is quoted by hand and the array is written through its JSON form. For
                // type 100 this yields the type_id key mapped to the two bound objects.
                filter_type_id_str = "{\"" + filterKey + "\":" + values + "}";
            } catch (JSONException e) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_car_list_view, container, false);
        // The options menu this enables is emptied again in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        netkgWebView = (WebView) view.findViewById(R.id.netkg_webview);
        // The screen size read below is passed as width and height into every WebView URL built in
        // sortList.
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);
        getActivity().getWindowManager().getDefaultDisplay().getSize(pointSize);

        noAdsLayout = (LinearLayout) view.findViewById(R.id.noAds_layout);
        IconicsDrawable errorIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_error_outline).color(Color.GRAY).sizeDp(28);
        ((ImageView) view.findViewById(R.id.noAdsImg)).setImageDrawable(errorIcon);
        ((TextView) view.findViewById(R.id.noAds_txt)).setText(getResources().getString(R.string.no_ads));

        LinkedHashMap<String,JSONObject> sortMap = app.getMapData("sort");
        // Filled at every view creation, so the dialog and setSortValues always index the current
        // sort map contents.
        sortList = new JSONArray(sortMap.values());

        sort_btn = (Button) view.findViewById(R.id.sort_btn);
        // Each new view starts with no sort until a stored index or a dialog choice sets one.
        curSelectedSortJsonObj = null;
        LinearLayout sortLayout = (LinearLayout) view.findViewById(R.id.sort_order_layout);
        // The dialog receives the current index, a title and the sort list as JSON text. Because
        // this fragment is its target, a confirmed choice comes back through onPositiveClick.
        sortLayout.setOnClickListener(view1 -> {
            AlertDialogRadioFragment retFragment = new AlertDialogRadioFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("position", curSelectedSortChoice);
            bundle.putString("title", getResources().getString(R.string.sort_on));
            bundle.putString("list", sortList.toString());
            retFragment.setArguments(bundle);
            retFragment.setTargetFragment(AdsResultListFragment.this, 0);
            retFragment.show(getFragmentManager(), "alert_dialog_radio");
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.setHasFixedSize(true);

        // Used only to read the orientation for the divider, while the manager created below is
        // the one attached to the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A page load starts only on downward scrolls, with no request running and the
                // last item showing. For example, with offset 0 and limit 20 the next request asks
                // for offset 20.
                if (dy > 0 && !isLoadingData) {
                    if (isLastItemDisplaying(recyclerView)) {
                        // Set here and not only in sortList, so further scroll events before the
                        // call block repeat loads.
                        isLoadingData = true;
                        curQueryOffset += curQueryLimit;
                        // Lets a failed request roll the offset back by one page.
                        isPageAdvanced = true;
                        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Offset 0 makes buildAdList clear the list and loaders, and the timestamp and WebView
        // page counter start over.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;
            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        });

        // The string is appended to the URL right after source=1 as given, and its content decides
        // the endpoint, overriding the one picked in onCreate.
        if(getArguments() != null && getArguments().getString("filterQueryStr") != null) {
            filterQueryStr = getArguments().getString("filterQueryStr");
            endpoint = (filterQueryStr.contains("service_category_id")) ? "services" : "ads";
        }

        LinearLayout sortViewLayout = (LinearLayout) view.findViewById(R.id.sort_view_layout);

        // The data argument picks the source: "favorites" requests from the server, "search"
        // reuses the stored search response, "cardetails_recommendedcars_block" requests
        // recommendations with the sort bar hidden, and any other value is parsed as a response
        // data object.
        if(getArguments() != null && getArguments().getString("data") != null) {
            if(!isHiddenSortOptions) {
                sortViewLayout.setVisibility(View.VISIBLE);
            }

            try {
                // Applied before the first request so that request already carries the stored
                // sort.
                if(getArguments().getInt("sortedChoiceIndex", -1) >= 0) {
                    setSortValues(getArguments().getInt("sortedChoiceIndex"));
                }

                if(getArguments().getString("data").equals("favorites")) {
                    sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                } else if(getArguments().getString("data").equals("search")) {
                    String searchApiResponse = app.getSearchApiResponse();
                    // Cleared at once so the stored response is used only by this fragment.
                    app.setSearchApiResponse(null);
                    if(searchApiResponse != null) {
                        buildAdList(new JSONObject(searchApiResponse));
                    }
                } else if(getArguments().getString("data").equals("cardetails_recommendedcars_block")) {
                    endpoint = "ads/recommendations";
                    sortLayout.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                } else {
                    String resultAdsStr = getArguments().getString("data");
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    buildAdList(new JSONObject(resultAdsStr));
                }
            } catch (JSONException e) {
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds and sends one page request. Rows go to buildAdList, and curQueryOffset decides
     * whether they replace the list or are appended.
     */
    private void sortList(String pagination) {
        // The refresh spinner shows only for first-page loads, and later pages load without it.
        if(curQueryOffset == 0) {
            swipeRefreshLayout.setRefreshing(true);
        }

        isLoadingData = true;
        // Records the offset this request moved to, or -1 if it did not move it. On failure the
        // offset is rolled back only if it still has this value: after a scroll from 20 to 40 a
        // failure sets 20 again, but if a refresh has meanwhile set 0, it is left as is.
        final int pageOffset = isPageAdvanced ? curQueryOffset : -1;
        isPageAdvanced = false;

        // With endpoint "ads", offset 0 and limit 20 this gives "/ads?filter=" plus the filter,
        // then "&offset=0&limit=20&source=1" and filterQueryStr.
        String apiUrl = "/" + endpoint + "?filter=" + filter_type_id_str + "&" + pagination + "&source=1" + filterQueryStr;

        // Added only after a response has supplied a timestamp.
        if(adsTimestamp > 0) {
            apiUrl += "&timestamp=" + adsTimestamp;
        }

        netkgPageCount++;
        // The WebView loads a new page with every list request, refresh and retry included.
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page=" + netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        try {
            if(curSelectedSortJsonObj != null) {
                // Both values are read before anything is appended, so a missing key adds neither
                // parameter.
                String sortUrl = "&orderby=" + curSelectedSortJsonObj.getString("key") + "&sort=" + curSelectedSortJsonObj.getString("order");
                apiUrl += sortUrl;
            }
        } catch (JSONException e) {}

        ApiRestClient.get(apiUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject serverData) {
                try {
                    if(serverData != null) {
                        if (serverData.has("outcome") && serverData.getString("outcome").equals("success")) {
                            JSONObject data = serverData.getJSONObject("data");

                            if(data.getInt("count") == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noAdsLayout.setVisibility(View.VISIBLE);
                                ((TextView) noAdsLayout.findViewById(R.id.noAds_txt)).setText(getResources().getString(R.string.no_search_ads));
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noAdsLayout.setVisibility(View.GONE);

                                if(data.has("timestamp")) {
                                    // The timestamp arrives as text and is parsed into an int.
                                    adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                                }

                                buildAdList(data);
                            }
                        }
                    }
                } catch(JSONException e) {
                    Utilities.showDialog(context, getResources().getString(R.string.no_connection));
                }

                // Reached for every object response, whatever its outcome, so paging is unlocked
                // again.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject serverData) {
                // On 401 a logged-in user is logged out and the same page is requested again. The
                // retry is posted so it runs after this callback finishes. The loading flag stays
                // set for the retry.
                if(statusCode == 401 && SharedData.isLoggedIn) {
                    app.logout(getActivity());
                    swipeRefreshLayout.post(() -> {
                        // Recomputed so the retry keeps the rollback data of the request that
                        // failed: if the offset is still the one that request moved to, the retry
                        // counts as a page advance again.
                        isPageAdvanced = pageOffset >= 0 && curQueryOffset == pageOffset;
                        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    });
                } else {
                    Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                    // Undoes the forward move only when no later action has changed the offset.
                    if(pageOffset >= 0 && curQueryOffset == pageOffset) {
                        curQueryOffset -= curQueryLimit;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                if(pageOffset >= 0 && curQueryOffset == pageOffset) {
                    curQueryOffset -= curQueryLimit;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });

    }

    /**
     * The index is stored before the lookup, so it stays even when the lookup fails for an index
     * out of range. Resetting the offset to 0 makes the next request replace the list.
     */
    public void setSortValues(int position) {
        try {
            curSelectedSortChoice = position;
            curSelectedSortJsonObj = (JSONObject) sortList.get(position);
            sort_btn.setText(getSortName(curSelectedSortJsonObj));
            curQueryOffset = 0;
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    /**
     * Returns "" when the entry has no name.
     */
    private String getSortName(JSONObject eachObj) {
        String sortName = "";

        try {
            sortName = eachObj.getString("name");
        } catch (JSONException e) {}

        return sortName;
    }

    /**
     * Handles the sort dialog result. The offset is reset inside setSortValues before the request,
     * so the new sort replaces the list from the top. The title and index are then saved into the
     * stored "searchFormItems25" map under "sort", if that map and entry exist.
     */
    @Override
    public void onPositiveClick(int position) {
        setSortValues(position);
        recyclerView.scrollToPosition(0);
        adsTimestamp = 0;
        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);

        LinkedHashMap<String, ItemObj> itemObjMap = app.getItemObjMapFromPref("searchFormItems25");

        if(itemObjMap != null) {
            ItemObj itemObj = itemObjMap.get("sort");

            if(itemObj != null) {
                try {
                    itemObj.title = curSelectedSortJsonObj.getString("name");
                    itemObj.selectedIndex = position;
                    app.saveItemObjMapToPref("searchFormItems25", itemObjMap);
                } catch (JSONException e) {}
            }
        }
    }

    /**
     * Offset 0 means the rows replace the list; otherwise they are appended. curPositionCount is
     * the number of items shown before this batch and newItemsCount the number to insert, and both
     * are lowered as duplicates are removed.
     */
    public void buildAdList(JSONObject data) {
        try {
            JSONArray list = data.getJSONArray("list");

            if(curQueryOffset == 0) {
                adArray.clear();
                nativeAdLoaders.clear();
            }

            int curPositionCount = adArray.size();
            int newItemsCount = list.length();
            boolean rowsRemoved = false;

            JSONObject obj;
            // The three builders are created once and reused for every row in the batch.
            AdObj adObj = new AdObj(app);
            PartObj partObj = new PartObj(app);
            ServiceObj serviceObj = new ServiceObj(app);
            for (int i = 0; i<list.length(); i++) {
                obj = (JSONObject) list.get(i);

                // A non-null service_category_id picks the service builder, a spare-parts type id
                // or 102 picks the part builder, and all other rows use the ad builder.
                if(obj.has("service_category_id") && !obj.isNull("service_category_id")) {
                    obj = serviceObj.build(obj);
                } else if(Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)
                        || type_id == 102) {
                    obj = partObj.build(obj);
                } else {
                    obj = adObj.build(obj);
                }

                // Drop entries already in the list with the same ad_id
                for(int m = 0; m<adArray.size(); m++) {
                    // Ad placeholders and loaded ads are skipped because they are not JSON rows.
                    if(!(adArray.get(m) instanceof NativeAd) && !(adArray.get(m) instanceof YandexAdSlot) && !(adArray.get(m) instanceof TopCategorySlot)) {
                        JSONObject adArrayObj = (JSONObject) adArray.get(m);

                        if(adArrayObj.has("ad_id") && obj.getString("ad_id").equals(adArrayObj.getString("ad_id"))) {
                            adArray.remove(m);
                            // An index below curPositionCount was shown before this batch, so the
                            // adapter is told of the removal. A higher index was added earlier in
                            // this batch, so one fewer row is inserted. Decrementing m checks the
                            // item that moved into the freed index.
                            if(m < curPositionCount) {
                                curPositionCount--;
                                adsListAdapter.notifyItemRemoved(m);
                            } else {
                                newItemsCount--;
                            }
                            m--;
                            rowsRemoved = true;
                        }
                    }
                }

                // The placeholder is added before row i, so it sits ahead of that row and only on
                // the first page.
                if(curQueryOffset == 0) {
                    fillYandexAds(i);
                }

                adArray.add(obj);
            }

            adsListAdapter.setData(adArray);
            // The recycled views are dropped, so rows are rebound from the new data.
            recyclerView.getRecycledViewPool().clear();

            // A full refresh is used on the first page or after any removal. Example: with 20 rows
            // shown and one old row matched and removed, the range insert would start one index
            // too far.
            if (curQueryOffset == 0 || rowsRemoved) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(curPositionCount, newItemsCount);
            }

        } catch (JSONException ex) {
            Log.d("MyActivity", "AdArray JSONException = " + ex);
        }
    }


    /**
     * Takes the loader fillYandexAds added just before, so it must be called right after that add.
     * The position is held by the listener, and on failure the placeholder stays.
     */
    private void loadYandexAd(String adUnitId, int position) {
        NativeAdLoader nativeAdLoader = nativeAdLoaders.get(nativeAdLoaders.size() - 1);

        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                insertYandexAds(nativeAd, position);
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError error) {}
        });

        final NativeAdRequestConfiguration nativeAdRequestConfiguration =
                new NativeAdRequestConfiguration.Builder(adUnitId).build();
        nativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    private void fillYandexAds(int pos) {
        YandexAdSlot yandexAdSlot = new YandexAdSlot();

        // pos is the row index within the response. yandexPos is both the key into
        // YANDEXAD_MAPPING and the index later replaced. If the first listed position is 3, rows 0
        // to 2 come before it and the slot lands at index 3. If a later position, say 8, is
        // reached with one slot already added, the slot lands at 9, which equals pos + 1.
        if(ArrayUtils.contains(Constants.YANDEXAD_EMPTY_POSITIONS, pos)) {
            // Placeholder slot, replaced by the native ad once it is loaded
            adArray.add(yandexAdSlot);
            int yandexPos = (Constants.YANDEXAD_EMPTY_POSITIONS[0] == pos) ? pos : pos + 1;
            NativeAdLoader nativeAdLoader = new NativeAdLoader(context);
            nativeAdLoaders.add(nativeAdLoader);
            loadYandexAd(Constants.YANDEXAD_MAPPING.get(yandexPos), yandexPos);
        }
    }

    /**
     * Replaces whatever item is at pos when the ad arrives, and does nothing if pos is past the
     * end or the list is empty.
     */
    private void insertYandexAds(NativeAd nativeAd, int pos) {
        if(adArray.size() < 1) {
            return;
        }

        if(adArray.size() > pos) {
            adArray.set(pos, nativeAd);
            adsListAdapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item while this fragment's menu is shown.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets other handlers process the selection.
        return false;
    }

    @Override
    public void onItemClick(int p, Object object) {
        try {
            JSONObject obj = (JSONObject) object;
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.putExtra("entry_point", EntryPoints.ADS_LIST.name());

            if(!obj.isNull("vincode_data") && Utilities.isJsonObj(obj.getString("vincode_data"))) {
                intent.putExtra("ad_id", obj.getInt("ad_id"));
            } else {
                intent.putExtra("data", obj.toString());
            }

            startActivityForResult(intent, 1);
            curPosition = p;

            // Only paths containing "cardetails" send an analytics event, named by refPath and
            // carrying the ad id.
            if(refPath.contains("cardetails")) {
                Bundle params = new Bundle();
                params.putString("content_type", "ad");
                params.putString("item_id", obj.getString("ad_id"));
                SharedData.getFirebaseAnalytics().logEvent(refPath, params);
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "onItemClick() JSONException ex = " + ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            if(data != null && data.hasExtra("is_favorite")) {
                try {
                    int isFavorite = data.getIntExtra("is_favorite", 0);
                    JSONObject obj = (JSONObject) adArray.get(curPosition);
                    obj.put("is_favourite", isFavorite);
                    adArray.set(curPosition, obj);
                } catch (JSONException e) {}
            } else {
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
