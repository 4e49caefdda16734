/*
 * Shows a paged, pull-to-refresh list of listings fetched from a REST endpoint, and mixes in
 * native ad slots filled through the Yandex Mobile Ads loader. onCreate turns the type_id argument
 * into a JSON filter string, an endpoint and a page title. onCreateView wires the list, the sort
 * dialog and scroll paging, then either builds rows from preloaded JSON or starts a request
 * through sortList. sortList builds the URL from the filter, the offset and limit, an optional
 * server timestamp and the chosen sort, then passes the response to buildAdList, which merges rows
 * into adArray, the list shared with the adapter. isLoadingData and isPageAdvanced tie each
 * request to the paging offset so overlapping loads are skipped and a failed page can be rolled
 * back.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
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

import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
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

/**
 * Serves as the adapter's click listener and as the listener for the radio sort dialog, so item
 * clicks and sort choices both come back here.
 */
public class AdsResultListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked,
        AlertDialogRadioFragment.AlertPositiveListener {
    /**
     * Category id from the arguments. The values 100, 101, 103 and 102 select range filters, 34
     * and 105 switch to the services endpoint, and any other value filters on equality.
     */
    private int type_id;
    /**
     * filterQueryStr is appended raw after "&source=1", so a non-empty value must carry its own
     * leading ampersand. refPath doubles as the analytics event name in onItemClick.
     */
    private String refPath, filterQueryStr, endpoint, pageTitle;
    private Context  context;
    private LinearLayout noAdsLayout, sort_order_layout;
    private Button sort_btn;
    private JSONArray sortList;
    private JSONObject curSelectedSortJsonObj = null;
    /**
     * Index into sortList. It is passed to the dialog as the preselected radio and stays 0 until
     * setSortValues runs.
     */
    private int curSelectedSortChoice;
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    /**
     * True from the start of a request until a success or failure handler clears it; the scroll
     * listener checks it so only one page request runs at a time.
     */
    private boolean isLoadingData = false;
    /**
     * Marks the next sortList call as a page advance, so its failure handlers know whether to step
     * curQueryOffset back.
     */
    private boolean isPageAdvanced = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds JSONObject listing rows, YandexAdSlot placeholders, loaded NativeAd objects and
     * TopCategorySlot entries. The adapter receives this same list, so in-place changes show after
     * a notify call.
     */
    private List<Object> adArray;
    /**
     * curPosition is the adapter position of the last opened row, read in onActivityResult.
     * adsTimestamp is the server timestamp sent back on later requests, with 0 meaning none is
     * sent.
     */
    private int curPosition, adsTimestamp;
    /**
     * A cloned array, so this instance never aliases the shared constant.
     */
    private int[] YANDEXAD_POSITIONS;
    /**
     * fillYandexAds appends one entry per first-page ad slot, and buildAdList passes its size
     * minus one to loadYandexAd for later pages.
     */
    private List<NativeAdLoader> nativeAdLoaders ;
    private String filter_type_id_str;
    private boolean isHiddenSortOptions = false;
    private WebView netkgWebView;
    private Point pointSize;
    /**
     * sortList pre-increments this counter, so the first request after a reset asks for page=1.
     */
    private int netkgPageCount;
    /**
     * Sent with every WebView load in sortList. It carries a single Cookie header.
     */
    private Map<String, String> extraHeaders;

    /**
     * data selects the source mode in onCreateView: "favorites", "search",
     * "cardetails_recommendedcars_block", or otherwise a raw JSON response string.
     */
    public static AdsResultListFragment newInstance(int type_id, String refPath, String data, String queryStr, int sortedChoiceIndex) {
        AdsResultListFragment f = new AdsResultListFragment();

        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", data);
        args.putString("filterQueryStr", queryStr);
        // Negative indices are not stored at all. That means "no preset sort", and
        // onCreateView then reads the default -1.
        if (sortedChoiceIndex >= 0) {
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        }

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults are set before the arguments are read, so a fragment created without arguments
        // still has a non-null refPath, endpoint, title and list.
        super.onCreate(savedInstanceState);
        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<>();
        extraHeaders.put("Cookie", "astratop=1; path=/");
        filterQueryStr = "";
        adsTimestamp = 0;
        refPath = "search";
        endpoint = "ads";
        context = getContext();
        pageTitle = "";
        adArray = new ArrayList<>();
        // The adapter is created here with the adArray reference, so it outlives view recreation
        // and keeps the same backing list.
        adsListAdapter = new AdsListAdapter(getActivity(), adArray);
        adsListAdapter.setOnClick(this);
        YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();
        nativeAdLoaders = new ArrayList<>();

        if (getArguments() != null) {
            // The filter key starts as "type_id" and is switched to "service_category_id" only in
            // the two services branches, so the key matches the endpoint chosen beside it.
            String field = "type_id";
            type_id = getArguments().getInt(field);
            refPath = getArguments().getString("refPath");

            try {
                JSONArray jsonArr = new JSONArray();
                // Each branch adds one or two conditions to jsonArr. The range branches add a ">="
                // and a "<=" bound, giving an inclusive range, while the other branches add a
                // single "=" or "<>" condition.
                if (type_id == 1) {
                    pageTitle = getResources().getString(R.string.passenger);
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(type_id));
                    jsonObj.put("operator", "=");
                    jsonArr.put(jsonObj);

                } else if (type_id == 100) { // Commercial
                    refPath = "commercialsearch";
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(2));
                    jsonObj.put("operator", ">=");
                    jsonArr.put(jsonObj);

                    jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(6));
                    jsonObj.put("operator", "<=");
                    jsonArr.put(jsonObj);

                    pageTitle = getResources().getString(R.string.commercial);
                } else if (type_id == 101) { // spec
                    refPath = "specsearch";
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(8));
                    jsonObj.put("operator", ">=");
                    jsonArr.put(jsonObj);

                    jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(15));
                    jsonObj.put("operator", "<=");
                    jsonArr.put(jsonObj);
                    pageTitle = getResources().getString(R.string.special_machinery);
                } else if (type_id == 103) { // moto
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(20));
                    jsonObj.put("operator", ">=");
                    jsonArr.put(jsonObj);

                    jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(26));
                    jsonObj.put("operator", "<=");
                    jsonArr.put(jsonObj);
                    pageTitle = getResources().getString(R.string.moto);
                } else if (type_id == 102) { // spare_parts
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(30));
                    jsonObj.put("operator", ">=");
                    jsonArr.put(jsonObj);

                    jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(37));
                    jsonObj.put("operator", "<=");
                    jsonArr.put(jsonObj);
                    pageTitle = getResources().getString(R.string.parts);
                    // Spare parts and both services branches set this flag, which keeps the sort
                    // row hidden in onCreateView.
                    isHiddenSortOptions = true;
                } else if (type_id == 34) { // services
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(type_id));
                    jsonObj.put("operator", "=");
                    jsonArr.put(jsonObj);
                    endpoint = "services";
                    field = "service_category_id";
                    pageTitle = getResources().getString(R.string.buy);
                    isHiddenSortOptions = true;
                } else if (type_id == 105) { //all services
                    JSONObject jsonObj = new JSONObject();
                    // The value is put as a number here, so it serializes as 34 rather than the
                    // quoted strings the other branches produce.
                    jsonObj.put("value", 34);
                    jsonObj.put("operator", "<>");
                    jsonArr.put(jsonObj);
                    endpoint = "services";
                    field = "service_category_id";
                    pageTitle = getResources().getString(R.string.services);
                    isHiddenSortOptions = true;
                } else {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", String.valueOf(type_id));
                    jsonObj.put("operator", "=");
                    jsonArr.put(jsonObj);
                }

                // For type_id 100 this yields
                // {"type_id":[{"value":"2","operator":">="},{"value":"6","operator":"<="}]}, and
                // it is sent unchanged as the filter query value. It is only assigned when
                // arguments exist and no JSONException was thrown.
                filter_type_id_str = "{\""+field+"\":"+jsonArr+"}";
            } catch (JSONException ignore) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_car_list_view, container, false);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        netkgWebView = view.findViewById(R.id.netkg_webview);
        WebSettings webSettings = netkgWebView.getSettings();
        // The WebView loads a page in every sortList call, and JavaScript is enabled for that
        // page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        noAdsLayout = view.findViewById(R.id.noAds_layout);
        IconicsDrawable noAdsicon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_error_outline).color(Color.GRAY).sizeDp(28);

        ImageView noAdsImg = view.findViewById(R.id.noAdsImg);
        noAdsImg.setImageDrawable(noAdsicon);
        TextView noAdsTxt = view.findViewById(R.id.noAds_txt);
        noAdsTxt.setText(getResources().getString(R.string.no_ads));

        // The map values keep insertion order, so a dialog index equals a position in sortList and
        // can be passed straight to setSortValues.
        LinkedHashMap<String, JSONObject> sortMap = app.getMapData("sort");
        sortList = new JSONArray(sortMap.values());
        sort_btn = view.findViewById(R.id.sort_btn);
        // The selection is cleared on every view creation, and a preset index from the arguments
        // is reapplied further down.
        curSelectedSortJsonObj = null;
        sort_order_layout = view.findViewById(R.id.sort_order_layout);
        sort_order_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogRadioFragment alertDialogFragment = new AlertDialogRadioFragment();
                Bundle bundle = new Bundle();
                int pos = curSelectedSortChoice;
                // Setting Dialog Title
                String title = getResources().getString(R.string.sort_on);

                bundle.putInt("position", pos);
                bundle.putString("title", title);
                bundle.putString("list", sortList.toString());
                alertDialogFragment.setArguments(bundle);
                // Setting this fragment as target lets the dialog reach it, since it implements
                // AlertPositiveListener.
                alertDialogFragment.setTargetFragment(AdsResultListFragment.this, 0);
                alertDialogFragment.show(getFragmentManager(), "alert_dialog_radio");
            }
        });

        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManagerList = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManagerList.getOrientation());
        Drawable drawable = getResources().getDrawable(R.drawable.recycle_line_divider);
        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // only load more while scrolling down
                if (dy <= 0) {
                    return;
                }
                // The flag is set before sortList is called, so further scroll events during the
                // request do nothing.
                if (!isLoadingData) {
                    if (isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;

                        // With a limit of 20, an offset of 0 becomes 20. isPageAdvanced lets a
                        // failed request step it back to 0.
                        curQueryOffset += curQueryLimit;
                        isPageAdvanced = true;

                        String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
                        sortList(queryParams);
                    }
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Resetting the offset, timestamp, page counter and ad positions makes buildAdList clear
        // adArray and place first-page ad slots again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                YANDEXAD_POSITIONS = Constants.YANDEXAD_POSITIONS.clone();

                String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
                sortList(queryParams);
            }
        });

        // This overrides the endpoint chosen in onCreate: a query that mentions
        // service_category_id goes to services, and any other query goes to ads, whatever the
        // type_id.
        if (getArguments() != null && getArguments().getString("filterQueryStr") != null) {
            filterQueryStr = getArguments().getString("filterQueryStr");
            if (filterQueryStr.contains("service_category_id")) {
                endpoint = "services";
            } else {
                endpoint = "ads";
            }
        }

        LinearLayout sort_view_layout = view.findViewById(R.id.sort_view_layout);
        // The sort row is shown only when data is present and sort options were not hidden for
        // this category.
        if (getArguments() != null && getArguments().getString("data") != null) {
            if (!isHiddenSortOptions) {
                sort_view_layout.setVisibility(View.VISIBLE);
            }
            try {
                // getInt returns -1 here when the key was never stored, which happens for negative
                // indices in newInstance. In that case no sort entry is applied.
                if (getArguments().getInt("sortedChoiceIndex", -1) >= 0) {
                    setSortValues(getArguments().getInt("sortedChoiceIndex"));
                }
                if (getArguments().getString("data").equals("favorites")) {
                    String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
                    sortList(queryParams);
                    pageTitle = getResources().getString(R.string.search_results);
                } else if (getArguments().getString("data").equals("search")) {
                    // The cached search response is read once and then cleared in the app, so
                    // recreating the view does not rebuild from a stale response.
                    String dataResponse = app.getSearchApiResponse();
                    app.setSearchApiResponse(null);

                    if (dataResponse != null) {
                        JSONObject jsonObject = new JSONObject(dataResponse);
                        buildAdList(jsonObject);
                    }
                    pageTitle = getResources().getString(R.string.search_results);
                } else if (getArguments().getString("data").equals("cardetails_recommendedcars_block"))  {
                    // Set after the filterQueryStr step above, so this mode always uses the
                    // recommendations endpoint and hides the sort control.
                    endpoint = "ads/recommendations";
                    sort_order_layout.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
                    sortList(queryParams);
                    pageTitle = getResources().getString(R.string.search_results);
                }
                else {
                    // In this branch the argument itself is the JSON response. An empty title
                    // leaves the activity title unchanged and hides the search menu item.
                    String dataResponse = getArguments().getString("data");
                    swipeRefreshLayout.setVisibility(View.VISIBLE);

                    JSONObject jsonObject = new JSONObject(dataResponse);
                    buildAdList(jsonObject);
                    pageTitle = "";
                }
            } catch (JSONException ignored) {
            }
        }


        if (!pageTitle.isEmpty()) {
            getActivity().setTitle(pageTitle);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void sortList(String queryParams) {
        // The spinner is shown only for the first page; later pages load without it.
        if (curQueryOffset == 0) {
            swipeRefreshLayout.setRefreshing(true);
        }
        isLoadingData = true;
        // Holds the offset this request advanced to, or -1. The failure handlers roll back only if
        // curQueryOffset still equals it, so a refresh or sort change made in the meantime is not
        // undone.
        final int pageOffset = isPageAdvanced ? curQueryOffset : -1;
        // Cleared at once so the page-advance mark applies only to this request.
        isPageAdvanced = false;

        String filter = "?filter="+filter_type_id_str;

        // For type_id 1, offset 0 and a limit of 20, this builds
        // /ads?filter={"type_id":[{"value":"1","operator":"="}]}&offset=0&limit=20&source=1,
        // followed by filterQueryStr.
        String reqUrl = "/"+endpoint+filter+"&"+queryParams+"&source=1"+filterQueryStr;
        if (adsTimestamp > 0) {
            reqUrl += "&timestamp="+ adsTimestamp;
        }

        // Every call advances the counter, including 401 retries and reloads after an activity
        // result.
        String netKgQuery = "page="+(++netkgPageCount);
        netkgWebView.loadUrl(Utilities.getNetKgUrl(netKgQuery, pointSize.x, pointSize.y), extraHeaders);

        try {
            // The selected sort entry supplies "key" for orderby and "order" for sort. Without a
            // selection, no ordering parameters are sent.
            if (curSelectedSortJsonObj != null) {
                reqUrl += "&orderby="+ curSelectedSortJsonObj.getString("key")+"&sort="+ curSelectedSortJsonObj.getString("order");
            }
        } catch(JSONException ignored) {
        }

        ApiRestClient.get(reqUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try
                {
                    // Only an outcome of "success" changes the list. Any other outcome falls
                    // through to clearing the spinner and the loading flag.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // A count of zero swaps the list for the empty-state layout with the
                        // no-results text.
                        if (data.getInt("count") == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noAdsLayout.setVisibility(View.VISIBLE);
                            TextView noAdsTxt = noAdsLayout.findViewById(R.id.noAds_txt);
                            noAdsTxt.setText(getResources().getString(R.string.no_search_ads));
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noAdsLayout.setVisibility(View.GONE);
                            if (data.has("timestamp")) {
                                // The timestamp arrives as a string and is parsed. It is sent back
                                // on later requests until a refresh or sort change resets it.
                                adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                            }
                            buildAdList(data);
                        }
                    }
                }
                catch (JSONException ex){
                    // A malformed success body is reported with the same no-connection dialog that
                    // a network failure uses.
                    Utilities.showDialog(context, getResources().getString(R.string.no_connection));
                }

                // Runs after both the success path and the parse-error path, so paging can resume.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                // If scrolling advanced the offset from 20 to 40 and this request fails, the
                // offset returns to 20, so the next scroll asks for 40 again.
                if (pageOffset >= 0 && curQueryOffset == pageOffset) {
                    curQueryOffset -= curQueryLimit;
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On 401 a logged-in user is logged out and the same page is requested again on the
                // next UI loop pass. The spinner and loading flag stay on for the retry.
                if (statusCode == 401 && SharedData.isLoggedIn) {
                    app.logout(getActivity());

                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // isPageAdvanced was cleared when the first attempt started, so it is
                            // recomputed here to keep rollback possible for the retried page.
                            isPageAdvanced = pageOffset >= 0 && curQueryOffset == pageOffset;
                            String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
                            sortList(queryParams);
                        }
                    });
                } else {
                    Utilities.showDialog(context, context.getResources().getString(R.string.no_connection));
                    if (pageOffset >= 0 && curQueryOffset == pageOffset) {
                        curQueryOffset -= curQueryLimit;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                }
            }
        });

    }

    /**
     * Resetting the offset to 0 makes the next response replace the list instead of appending to
     * it. An out-of-range index makes JSONArray.get throw, which is only logged.
     */
    public void setSortValues(int position) {
        try {
            curSelectedSortChoice = position;
            curSelectedSortJsonObj = (JSONObject) sortList.get(position);
            sort_btn.setText(getSortName(curSelectedSortJsonObj));
            curQueryOffset = 0;
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException = " + ex);
        }
    }

    /**
     * Returns an empty string when the entry has no "name".
     */
    private String getSortName(JSONObject jsonObject){
        String sortName = "";
        try {
            sortName = jsonObject.getString("name");
        } catch(JSONException ignored) {
        }

        return sortName;
    }

    /**
     * Scrolls to the top, drops the server timestamp and reloads from offset 0. It then stores the
     * chosen sort's title and index in the saved search form items, but only if that map exists
     * and has a "sort" entry.
     */
    @Override
    public void onPositiveClick(int position) {
        setSortValues(position);

        recyclerView.scrollToPosition(0);
        adsTimestamp = 0;

        String queryParams = "offset="+curQueryOffset+"&limit="+curQueryLimit;
        sortList(queryParams);

        LinkedHashMap<String, ItemObj> mapItemObjs = app.getItemObjMapFromPref("searchFormItems18");
        if (mapItemObjs != null && mapItemObjs.get("sort") != null) {
            try {
                ItemObj favSortItemObj = mapItemObjs.get("sort");
                favSortItemObj.title = curSelectedSortJsonObj.getString("name");
                favSortItemObj.selectedIndex = position;
                app.saveItemObjMapToPref("searchFormItems18", mapItemObjs);
            } catch(JSONException ignored) {
            }
        }
    }

    public void buildAdList(JSONObject jsonObject) {
        try {
            JSONArray jsonList = jsonObject.getJSONArray("list");

            // On the first page (offset 0), the response replaces everything, including earlier ad
            // slots.
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            // startPosition is where new items begin and is used for the range insert
            // notification.
            int startPosition = adArray.size();
            int totalCount =  jsonList.length();
            // On later pages the ad slot goes before the sixth new row. With 40 existing items and
            // no removals, rows 0 to 4 land at indexes 40 to 44 and the slot at 45.
            int slotPosition = startPosition + 5;
            boolean rowsRemoved = false;
            AdObj adObjBuilder = new AdObj(app);
            PartObj partObjBuilder = new PartObj(app);
            ServiceObj serviceObjBuilder = new ServiceObj(app);
            // The range categories 100, 101 and 103 do not pass their id to the ad builder.
            if (type_id != 100 && type_id != 101 && type_id != 103) {
                adObjBuilder.setTypeId(type_id);
            }

            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jObj = (JSONObject) jsonList.get(i);
                JSONObject jsonObj;
                // A row with a non-null service_category_id is built as a service even in a
                // listing category. Spare-parts categories use the part builder, and all other
                // rows use the ad builder.
                if (jObj.has("service_category_id") && !jObj.isNull("service_category_id")) {
                    jsonObj = serviceObjBuilder.build(jObj);
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id) || type_id == 102) {
                    jsonObj = partObjBuilder.build(jObj);
                } else {
                    jsonObj = adObjBuilder.build(jObj);
                }

                // Removes any earlier row with the same ad_id so the newly built row takes its
                // place. Ad entries are skipped because they are not JSONObject rows.
                for (int t = 0; t < adArray.size(); t++) {
                    if (adArray.get(t) instanceof NativeAd ||
                            adArray.get(t) instanceof YandexAdSlot || adArray.get(t) instanceof TopCategorySlot)  {
                        continue;
                    }
                    JSONObject listJsonObj = (JSONObject) adArray.get(t);
                    if (listJsonObj.has("ad_id") &&
                            jsonObj.getString("ad_id").equals(listJsonObj.getString("ad_id"))) {
                        adArray.remove(t);
                        // Shifting rows invalidates the range insert, so rowsRemoved forces a full
                        // refresh. An earlier removal before the slot also moves the slot index
                        // down by one.
                        totalCount--;
                        rowsRemoved = true;
                        if (t < slotPosition) {
                            slotPosition--;
                        }
                    }
                }

                // On the first page, fillYandexAds may add a slot before row i. Later pages add
                // one slot, before the row with index 5.
                if (curQueryOffset == 0) {
                    fillYandexAds(i);
                } else if (i == 5) {
                    YandexAdSlot ad = new YandexAdSlot();
                    adArray.add(ad);
                    totalCount++;
                }

                adArray.add(jsonObj);
            }

            adsListAdapter.setData(adArray);
            // Clearing the pool drops recycled views that may have been bound to a different item
            // type.
            recyclerView.getRecycledViewPool().clear();

            if (curQueryOffset == 0) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                // Requests one native ad for this page's slot. It replaces the placeholder at
                // slotPosition when it loads.
                loadYandexAd("adf-000000/0000000", slotPosition, nativeAdLoaders.size() - 1);
                if (rowsRemoved) {
                    adsListAdapter.notifyDataSetChanged();
                } else {
                    // With 10 new rows and no removals, this inserts 11 items starting at
                    // startPosition: the 10 rows plus one slot.
                    adsListAdapter.notifyItemRangeInserted(startPosition, totalCount);
                }
            }

        } catch (JSONException ex) {
            Log.d("MyActivity", "AdArray JSONException = " + ex);
        }
    }

    /**
     * A new loader is created for each request. On success the ad replaces the entry at position,
     * and on failure the placeholder slot stays in the list.
     */
    private void loadYandexAd(String adMobBlockId, final int position, int i) {
        NativeAdLoader nativeAdLoader = new NativeAdLoader(context);
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(final NativeAd ad) {
                insertYandexAds(ad, position);
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError adRequestError) {

            }
        });

        final NativeAdRequestConfiguration adRequestConfiguration = new NativeAdRequestConfiguration.Builder(adMobBlockId).build();
        nativeAdLoader.loadAd(adRequestConfiguration);
    }

    private void fillYandexAds(int position) {
        YandexAdSlot yandexAdObj = new YandexAdSlot();
        // Only listed positions get a slot. The slot is added before row position is appended, so
        // it sits ahead of that row.
        if (ArrayUtils.contains(Constants.YANDEXAD_EMPTY_POSITIONS, position)) {
            adArray.add(yandexAdObj);
            // Once a slot exists for the first listed position, a later slot lands one index past
            // its row number, so the index is raised by one. The adjusted index is also the key
            // for the block id lookup.
            if (Constants.YANDEXAD_EMPTY_POSITIONS[0] != position) {
                position++;
            }
            nativeAdLoaders.add(new NativeAdLoader(context));
            loadYandexAd(Constants.YANDEXAD_MAPPING.get(position), position, position);
        }
    }

    private void insertYandexAds(NativeAd ad, int number) {
        // The list may have been emptied or shortened by a refresh while the ad was loading, so an
        // index past the end is ignored.
        if (adArray.size() < 1) {
            return;
        }

        if (adArray.size() > number) {
            adArray.set(number, ad);
            adsListAdapter.notifyItemChanged(number);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already in the menu. The search item is hidden when no
        // page title was set.
        menu.clear();
        inflater.inflate(R.menu.menu_search_results, menu);

        MenuItem item = menu.findItem(R.id.menu_item_search_results);
        item.setIcon(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(22));
        if (pageTitle.isEmpty()) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_search_results) {
            BaseActivity activity = (BaseActivity) getActivity();
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // On the favorites tab with fewer than two back stack entries, a search form opens on
            // top, prefilled with the current filter. Otherwise the action just goes back.
            if (activity != null && activity.bottomNavigationView.getSelectedItemId() == R.id.favorites_item && fm.getBackStackEntryCount() < 2) {
                String requestParams = "";
                try {
                    if (curSelectedSortJsonObj != null) {
                        // The sort is passed as its position in sortList, found by its id through
                        // Utilities.getPositionIndex.
                        requestParams = "&sortIndex="+ Utilities.getPositionIndex(sortList, curSelectedSortJsonObj.getString("id"));
                    }
                } catch (JSONException ignored) {
                }

                String queryString;
                if (filterQueryStr.isEmpty()) {
                    // With no filter string, the search form gets null and starts empty.
                    queryString = null;
                } else {
                    queryString = filterQueryStr + requestParams;
                }

                SearchFormFragment searchForm = SearchFormFragment.newInstance(type_id, queryString);
                fm.beginTransaction().add(R.id.frame_layout, searchForm, "searchFragmentForm").addToBackStack("searchFragmentForm").commit();
            } else {
                activity.onBackPressed();
            }
        }
        // Returns false in every case, so the menu event is not marked as consumed here.
        return false;
    }

    public void onItemClick(int position, Object dataObj){
        try {
            JSONObject adObj = (JSONObject) dataObj;
            Intent intent = new Intent(context, AdDetailActivity.class);

            // The full row JSON is passed unless vincode_data holds a JSON object; in that case
            // only the ad_id is sent.
            if (adObj.isNull("vincode_data") || !Utilities.isJsonObj(adObj.getString("vincode_data"))) {
                intent.putExtra("data", adObj.toString());
            } else {
                intent.putExtra("ad_id", adObj.getInt("ad_id"));
            }
            startActivityForResult(intent, 1);
            // The position is remembered so onActivityResult can update that same row.
            curPosition = position;

            // Only a cardetails-based refPath logs a view event, and refPath itself is the event
            // name.
            if (refPath.contains("cardetails")) {
                Bundle params = new Bundle();
                params.putString("content_type", "ad");
                params.putString("item_id", adObj.getString("ad_id"));
                SharedData.getFirebaseAnalytics().logEvent(refPath, params);
            }
        }
        catch (JSONException ex){
            Log.d("MyActivity", "onItemClick() JSONException ex = "+ex);
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // With an is_favorite extra, only the clicked row's is_favourite field is updated in
        // place. Any other OK result reloads the current offset.
        if(responseCode == Activity.RESULT_OK) {
            if (intent != null && intent.hasExtra("is_favorite")) {
                try {
                    int isFavoriteVal = intent.getIntExtra("is_favorite", 0);
                    JSONObject jObj = (JSONObject) adArray.get(curPosition);
                    jObj.put("is_favourite", isFavoriteVal);
                    adArray.set(curPosition, jObj);
                    adsListAdapter.notifyItemChanged(curPosition);
                } catch (JSONException ignored) {
                }
            } else {
                sortList("offset="+curQueryOffset+"&limit="+curQueryLimit);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The title from onCreateView is kept, so onCreateOptionsMenu shows the search item
        // whenever a title was set.
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
