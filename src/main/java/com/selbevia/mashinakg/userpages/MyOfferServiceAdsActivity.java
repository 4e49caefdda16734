/*
 * Lists the ads returned by the /offer/{offer_id}/notifications endpoint in a paged list, with
 * pull-to-refresh and an empty-state message. onCreate reads offer_id, sets up the list and
 * requests the first page; scrolling to the end requests the next page, and refreshing or a
 * doRefresh result restarts at offset zero. queryAds ignores any response whose captured offset no
 * longer matches curQueryOffset, so only the newest request changes the list, and buildAdList
 * merges accepted pages into adArray. Tapping an item opens the detail screen with either the ad
 * id or the whole item.
 */
package com.selbevia.mashinakg.userpages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOfferServiceAdsActivity extends RootActivity implements AdsListAdapter.OnItemClicked {
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noData_layout;
    /**
     * offer_id stays 0 when the intent has no offer_id extra; curQueryOffset is the offset of the
     * page last requested.
     */
    private int offer_id, curQueryOffset;
    private List<Object> adArray;
    /**
     * Set while a request is in flight so scrolling cannot start a second one; a response ignored
     * as stale leaves clearing it to the newer request.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(this.getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_my_reports_view);
        setTitle(getResources().getString(R.string.ads));

        curQueryOffset = 0;

        Intent contentIntent = getIntent();
        if(contentIntent.hasExtra("offer_id"))
            offer_id = contentIntent.getIntExtra("offer_id", 0);

        noData_layout = (LinearLayout) findViewById(R.id.noData_layout);

        ImageView noData_img = (ImageView) findViewById(R.id.noData_img);
        noData_img.setBackground(getResources().getDrawable(R.drawable.no_offers));

        TextView noData_txt = (TextView) noData_layout.findViewById(R.id.noData_txt);
        noData_txt.setText(getResources().getString(R.string.no_offer_service_ads));

        adArray = new ArrayList<>();

        // Recycler views
        recyclerView  = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adArray = new ArrayList<>();

        // Adapter
        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A downward scroll that reaches the last item moves the offset forward one page
                // and requests it; the flag is set first so later scroll events wait.
                if(dy > 0 && !isLoadingData){
                    if (isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        curQueryOffset= curQueryOffset + curQueryLimit;
                        queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        //SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Refreshing resets the offset to zero, which also makes any paging response still in
        // flight stale.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        });

        queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    private void queryAds(String query) {
        this.isLoadingData = true;
        final int requestOffset = curQueryOffset;
        // The offer id goes into the path and the paging parameters into the query string.
        ApiRestClient.get("/offer/" + offer_id +"/notifications?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response for an offset that has since changed is ignored, so a page at offset
                // 20 returning after a refresh set the offset to 0 cannot append to the refreshed
                // list.
                if (requestOffset != curQueryOffset) return;
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataJobj = response.getJSONObject("data");
                        JSONArray adsArray  = dataJobj.getJSONArray("list");

                        // Only an empty first page shows the empty state; an empty later page
                        // still goes through buildAdList, which then adds nothing.
                        if (curQueryOffset == 0 && adsArray.length() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            noData_layout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noData_layout.setVisibility(View.GONE);
                            buildAdList(dataJobj);
                        }
                    }

                    // A response whose outcome is not success clears the loading state without
                    // moving the offset back.
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException exx) {
                    // A malformed success body undoes the page step, so the next scroll requests
                    // the same offset again.
                    if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (requestOffset != curQueryOffset) return;
                Utilities.showDialog(MyOfferServiceAdsActivity.this, getResources().getString(R.string.no_connection));
                // A failed page undoes its step; the stale check above ensures the offset still
                // belongs to this request.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (requestOffset != curQueryOffset) return;
                Utilities.showDialog(MyOfferServiceAdsActivity.this, getResources().getString(R.string.no_connection));
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void buildAdList(JSONObject dataObj) {
        try{
            // The list is read as a string and parsed again into a JSONArray, and every item is
            // then built by AdObj.
            JSONArray adListObj  = new JSONArray(dataObj.getString("list"));
            int oldSize  = adArray.size();
            int adArrSize= adArray.size();
            AdObj adObj  = new AdObj(app);
            JSONObject jobs;
            boolean removed = false;

            // Offset zero means a fresh first page, so earlier items are cleared; oldSize was read
            // before this.
            if (curQueryOffset == 0) adArray.clear();

            for (int i = 0; i < adListObj.length(); i++) {
                JSONObject inside = (JSONObject) adListObj.get(i);
                jobs = adObj.build(inside);

                // An existing item with the same ad_id is removed so the new copy is appended at
                // the end, and removed records that the appended range no longer matches the
                // growth; NativeAd entries are skipped because they are not JSON objects.
                for (int j=0; j<adArray.size(); j++) {
                    if (adArray.get(j) instanceof NativeAd) continue;
                    JSONObject jobsTmp = (JSONObject) adArray.get(j);

                    if(jobsTmp.has("ad_id") && jobs.getString("ad_id").equals(jobsTmp.getString("ad_id"))) {
                        adArray.remove(j);
                        removed = true;
                    }
                }

                adArray.add(jobs);
            }

            adsListAdapter.setData(adArray);
            recyclerView.getRecycledViewPool().clear();
            // A full refresh follows a first page or any removal; otherwise the new items are
            // announced after oldSize, so 20 existing items plus 20 new insert positions 20 to 39.
            if(curQueryOffset == 0 || removed){
                adsListAdapter.notifyDataSetChanged();
            }else{
                adsListAdapter.notifyItemRangeInserted(oldSize, adArray.size() - oldSize);
            }
        }catch (JSONException e){
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A doRefresh result from the detail screen reloads from the first page.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("doRefresh")) {
            curQueryOffset = 0;
            queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        }
    }

    @Override
    public void onItemClick(int position, Object itemObj) {
        try {
            JSONObject jObj = (JSONObject) itemObj;
            Intent myIntent = new Intent(MyOfferServiceAdsActivity.this, AdDetailActivity.class);

            if (!jObj.isNull("vincode_data") && Utilities.isJsonObj(jObj.getString("vincode_data")))
                myIntent.putExtra("ad_id", jObj.getInt("ad_id"));
            else
                myIntent.putExtra("data", jObj.toString());

            startActivityForResult(myIntent, 1);
        }catch (JSONException e){
            Log.d("MyActivity", "JSONException = " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.ads), null);
    }

}
