/*
 * Shows the ads of the account behind the authenticated /self/account endpoint in a paged list
 * that can be filtered by status. onCreate seeds the status choices from the launching intent,
 * sets up infinite scroll, pull-to-refresh and a status picker, then calls loadList, which turns
 * the current offset, limit and chosen status into a query for queryAds. Each successful response
 * is merged into adArray by buildAdList and rebuilds the status choices from the response counters
 * through buildAdStatusList. curQueryOffset, adsTimestamp and isLoadingData are shared by every
 * path: a refresh, a new status pick or a doRefresh result resets offset and timestamp to zero,
 * while scrolling advances the offset by one page.
 */
package com.selbevia.mashinakg.userpages;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsListAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadio;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.UserAdModel;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdsView extends RootActivity implements AlertDialogRadio.AlertPositiveListener, AdsListAdapter.OnItemClicked {
    private AdsListAdapter adsListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout noMyAdsLayout;
    private TextView  sort_txt;
    /**
     * Choices shown by the status picker; each entry holds a display name of the form "name -
     * value", a status and a value, and its position in this list is what onPositiveClick
     * receives.
     */
    private ArrayList<JSONObject> adStatusList;
    /**
     * Currently chosen status; while it is null no status parameter is sent, until
     * buildAdStatusList picks the first choice from a response.
     */
    private JSONObject curAdStatusChoiceObj = null;
    /**
     * Timestamp taken from the last non-empty response and sent with later requests; zero means
     * none is sent, so every reset sets it back to zero.
     */
    private int adsTimestamp;
    private int curAdStatusChoiceIndex, curQueryOffset;
    private List<Object> adArray;
    /**
     * Keeps the scroll listener to one request at a time; every response path sets it back to
     * false.
     */
    private boolean isLoadingData = false;
    private String  filterQueryStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory must be set before super.onCreate inflates views, because a
        // LayoutInflater accepts a factory only once.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(this.getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_my_ads_view);
        setTitle(getResources().getString(R.string.my_ads));

        filterQueryStr = "";
        adsTimestamp   = 0;
        curQueryOffset = 0;
        curAdStatusChoiceIndex = 0;

        try{
            Intent contentIntent = getIntent();
            // Both extras are needed to prefill the picker: each status in "data" becomes a
            // choice, and the one whose status equals the status in selectedData becomes the
            // current choice and index, so statuses [a, b, c] with b selected give index 1.
            if(contentIntent.hasExtra("data") && contentIntent.hasExtra("selectedData")){
                adStatusList       = new ArrayList<JSONObject>();
                JSONArray dataArr  = new JSONArray(contentIntent.getStringExtra("data"));
                JSONObject selData = new JSONObject(contentIntent.getStringExtra("selectedData"));

                for(int i=0;i<dataArr.length();i++){
                    JSONObject jObj = dataArr.getJSONObject(i);
                    JSONObject statusObj = new JSONObject();
                    statusObj.put("name", jObj.getString("name") + " - " + jObj.getString("value"));
                    statusObj.put("status", jObj.getInt("status"));
                    statusObj.put("value", jObj.getString("value"));
                    adStatusList.add(statusObj);

                    if(selData.getInt("status") == jObj.getInt("status")){
                        // The source object, not the copy added to adStatusList, becomes
                        // curAdStatusChoiceObj, so it gets the same " - value" suffix for the
                        // label shown in sort_txt.
                        jObj.put("name", jObj.getString("name") + " - " + jObj.getString("value"));
                        curAdStatusChoiceIndex = i;
                        curAdStatusChoiceObj   = jObj;
                    }
                }

            }else{
                // Without a data array the picker starts empty and is filled by the first
                // response; selectedData alone still sets the status filter for that first
                // request.
                adStatusList = new ArrayList<JSONObject>();

                if(contentIntent.hasExtra("selectedData"))
                    curAdStatusChoiceObj = new JSONObject(contentIntent.getStringExtra("selectedData"));
            }
        } catch (JSONException ex){}

        noMyAdsLayout = (LinearLayout) findViewById(R.id.noAds_layout);

        //Recycler views
        recyclerView  = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adArray = new ArrayList<>();

        //Adapter
        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setIsMyAds(true, app);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that reaches the last item loads a page, and the flag is
                // set before loadList so further scroll events in the same gesture do not send
                // duplicate requests.
                if(dy > 0 && !isLoadingData){
                    if(isLastItemDisplaying(recyclerView)){
                        isLoadingData = true;
                        // The offset moves forward one page before the request; queryAds moves it
                        // back if that request fails.
                        curQueryOffset= curQueryOffset + curQueryLimit;
                        loadList();
                    }
                }
            }
        });

        //SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull-to-refresh restarts at the first page without a timestamp; because the offset is
        // zero, buildAdList clears the old items.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp   = 0;
            loadList();
        });


        LinearLayout sortBlock = (LinearLayout) findViewById(R.id.sort_order_layout);
        sort_txt = (TextView) sortBlock.findViewById(R.id.sort_txt);
        // Shows the prefilled choice, or an empty label when none was given.
        sort_txt.setText(getName(curAdStatusChoiceObj));
        sortBlock.setOnClickListener(view -> {
            FragmentManager fragManager = getFragmentManager();
            AlertDialogRadio alertRadio = new AlertDialogRadio();

            Bundle sendBundle = new Bundle();
            // The dialog gets the current index to preselect and the choices as a JSON array
            // string; the picked position comes back through onPositiveClick.
            sendBundle.putInt("position", curAdStatusChoiceIndex);
            sendBundle.putString("title", getResources().getString(R.string.my_ads));
            sendBundle.putString("list", adStatusList.toString());
            alertRadio.setArguments(sendBundle);

            alertRadio.show(fragManager, "alert_dialog_radio");
        });

        loadList();
    }

    private String getName(JSONObject jObj){
        // Returns an empty string for a null object or one without a name.
        if(jObj == null) return "";

        String name = "";
        try{
            name = jObj.getString("name");
        }catch (JSONException e){}
        return name;
    }

    private void loadList(){
        try{
            String fQ = "";
            if(curAdStatusChoiceObj != null){
                // With a choice the query carries its status, so offset 0 and status 2 give
                // "offset=0&limit=<limit>&status=2"; without one no status parameter is added.
                fQ = "&status=" + curAdStatusChoiceObj.getInt("status");
            }

            queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit + fQ);
        }catch (JSONException e){
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    private void queryAds(String query){
        this.isLoadingData = true;
        // The offset is captured so a failure can tell whether this request's page step is still
        // the current one before undoing it.
        final int requestOffset = curQueryOffset;
        String url = "/self/account?" + query + filterQueryStr;

        if(adsTimestamp > 0)
            url = url + "&timestamp=" + adsTimestamp;

        ApiRestClient.getAuth(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataJobj = response.getJSONObject("data");

                        // A non-empty ads array shows the list and takes the response timestamp;
                        // an empty one on the first page shows the empty-state layout, while an
                        // empty later page leaves the current list as it is.
                        if(dataJobj.has("ads") && dataJobj.getJSONArray("ads").length() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            noMyAdsLayout.setVisibility(View.GONE);

                            if (dataJobj.has("timestamp"))
                                adsTimestamp = Integer.parseInt(dataJobj.getString("timestamp"));

                            buildAdList(dataJobj.getJSONArray("ads"));

                        } else if (curQueryOffset == 0) {
                            recyclerView.setVisibility(View.GONE);
                            noMyAdsLayout.setVisibility(View.VISIBLE);
                        }

                        //Set status for selection
                        buildAdStatusList(dataJobj.getJSONObject("counters"));

                        // The loading flag and spinner are cleared only after the counters have
                        // been turned into status choices; if counters is missing, getJSONObject
                        // throws and the catch below clears them instead.
                        isLoadingData = false;
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        isLoadingData = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (JSONException exx) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(MyAdsView.this, getResources().getString(R.string.no_connection));
                // A failed page step is undone only if it was a paging request and no refresh or
                // new pick has moved the offset since; with a limit of 20, a failure at offset 40
                // sets it back to 20, so the next scroll asks for 40 again.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(MyAdsView.this, getResources().getString(R.string.no_connection));
                // Same rollback as above, for failures that arrive with a text body.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Replaces the picker choices with the entries UserAdModel.populateAdsList builds from the
     * response counters, then finds the current choice among them by status and updates its index
     * and the label.
     */
    private void buildAdStatusList(JSONObject statusJsonObj) {
        try {
            adStatusList.clear();

            JSONArray adStatusArray = UserAdModel.populateAdsList(MyAdsView.this, statusJsonObj);

            // With no choice yet, or a choice whose status is 4 and whose value is 1, the first
            // returned entry becomes the choice.
            if ((curAdStatusChoiceObj == null)||(curAdStatusChoiceObj.getInt("status") == 4 && curAdStatusChoiceObj.getInt("value") == 1))
                curAdStatusChoiceObj = adStatusArray.getJSONObject(0);

            if (curAdStatusChoiceObj.getInt("value") == 1) {
                String name = curAdStatusChoiceObj.getString("name");
                curAdStatusChoiceObj.put("name", name.replace("1","0"));
            }

            // Each choice here stores its status as a string, while onCreate stores an integer;
            // both are read back with getString or getInt, which accept either form.
            for (int i = 0; i < adStatusArray.length(); i++) {
                JSONObject jObj = adStatusArray.getJSONObject(i);
                JSONObject statusObj = new JSONObject();
                statusObj.put("name", jObj.getString("name") + " - " + jObj.getString("value"));
                statusObj.put("status", jObj.getString("status"));
                statusObj.put("value", jObj.getString("value"));
                adStatusList.add(statusObj);

                // The matching returned object, not its copy, becomes the choice, so its name also
                // gets the " - value" suffix; if statuses repeat, the last match wins.
                if(curAdStatusChoiceObj != null && curAdStatusChoiceObj.getString("status").equals(jObj.getString("status"))){
                    jObj.put("name", jObj.getString("name") + " - " + jObj.getString("value"));
                    curAdStatusChoiceIndex = i;
                    curAdStatusChoiceObj   = jObj;
                }
            }

            sort_txt.setText(getName(curAdStatusChoiceObj));

        } catch (JSONException ex){
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    @Override
    public void onPositiveClick(int position) {
        // Picking a choice restarts that status from offset zero with no timestamp; the copy from
        // adStatusList becomes the choice, so its name already carries the value.
        JSONObject jObj = adStatusList.get(position);
        sort_txt.setText(getName(jObj));
        curQueryOffset = 0;
        curAdStatusChoiceIndex = position;
        curAdStatusChoiceObj   = jObj;
        recyclerView.smoothScrollToPosition(0);
        adsTimestamp   = 0;
        loadList();
    }

    public void buildAdList(JSONArray adListObj) {
        try{
            // oldSize is read before any clear, so the growth of a later page can be measured
            // against it.
            int oldSize  = adArray.size();
            int adArrSize= adArray.size();
            AdObj adObj  = new AdObj(app);
            PartObj partsBuilder = new PartObj(app);
            ServiceObj serviceBuilder = new ServiceObj(app);
            JSONObject jobs;

            // Offset zero means a first page or a refresh, so earlier items are dropped before the
            // new ones are added.
            if(curQueryOffset == 0) adArray.clear();

            for(int i=0;i<adListObj.length();i++){
                JSONObject inside = (JSONObject) adListObj.get(i);

                // Service ads are recognised by a non-null service_category_id, spare parts by a
                // type_id found in Constants.SPARE_PARTS_ARRAY, and every other item is built by
                // AdObj.
                if (inside.has("service_category_id") && !inside.isNull("service_category_id")) {
                    jobs = serviceBuilder.build(inside);
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(inside.getInt("type_id"))) {
                    jobs = partsBuilder.build(inside);
                } else {
                    jobs = adObj.build(inside);
                }

                // An item already listed with the same ad_id is removed so the fresh copy is
                // appended at the end; NativeAd entries are skipped because they are not JSON
                // objects.
                for (int j=0; j<adArray.size(); j++){

                    if (adArray.get(j) instanceof NativeAd) continue;
                    JSONObject jobsTmp = (JSONObject) adArray.get(j);

                    if(jobsTmp.has("ad_id") && jobs.getString("ad_id").equals(jobsTmp.getString("ad_id")))
                        adArray.remove(j);
                }

                adArray.add(jobs);
            }

            adsListAdapter.setData(adArray);
            // Recycled views are discarded so rows are bound from new view holders rather than
            // reused ones.
            recyclerView.getRecycledViewPool().clear();
            // A full refresh is used on the first page or when duplicates were removed; otherwise
            // only the appended range is announced, so 20 items plus 20 new with no duplicates
            // insert positions 20 to 39, while one duplicate gives growth 19 and a full refresh.
            if(curQueryOffset == 0 || adArray.size() - oldSize != adListObj.length()) {
                adsListAdapter.notifyDataSetChanged();
            }else{
                adsListAdapter.notifyItemRangeInserted(oldSize, adArray.size() - oldSize);
            }

        }catch (JSONException e){}
    }

    @Override
    public void onItemClick(int position, Object itemObj) {
        try{
            JSONObject jObj = (JSONObject) itemObj;
            Intent myIntent = new Intent(MyAdsView.this, AdDetailActivity.class);
            myIntent.putExtra("entry_point", EntryPoints.MY_ADS_LIST.name());
            myIntent.putExtra("ad_id", jObj.getInt("ad_id"));
            if (jObj.has("service_category_id") && !jObj.isNull("service_category_id")) {
                myIntent.putExtra("isServiceAd", true);
            }
            startActivityForResult(myIntent, 1);
        }catch (JSONException ex){}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A doRefresh result reloads from the first page without a timestamp and also sets
        // SharedData.refreshUserCabinet.
        if(resultCode == RESULT_OK && data != null && data.hasExtra("doRefresh")) {
            curQueryOffset = 0;
            adsTimestamp   = 0;
            loadList();
            SharedData.refreshUserCabinet = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.my_ads), null);
    }


}
