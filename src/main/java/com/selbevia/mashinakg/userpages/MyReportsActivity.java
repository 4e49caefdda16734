/*
 * Shows the user's VIN or plate reports, paged from /report/vincode, and opens a report's PDF when
 * its row is tapped. Each report's type is labelled by looking it up in productList, which comes
 * from the productList intent extra or, if that is absent, from the products map in SharedData.
 * onResume and pull-to-refresh load from offset 0, and scrolling down to the last row loads the
 * next page. getReports shares curQueryOffset and isLoadingData with these triggers and drops
 * pages whose offset has since changed.
 */
package com.selbevia.mashinakg.userpages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReportsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;
    private int curQueryOffset;
    private boolean isLoadingData = false;
    private SwipeRefreshLayout  swipeRefreshLayout;
    private LinearLayout noData_layout;
    /**
     * Report product definitions; each entry's reportType is matched against a report's type to
     * get the row label.
     */
    private JSONArray  productList;
    List<ItemObj> adapterArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_my_reports_view);


        setTitle(getResources().getString(R.string.my_reports));

        SharedData  sharedData = (SharedData) getApplication();
        // A malformed productList extra throws JSONException from the parse below, which skips the
        // remaining setup in this block.
        try {
            noData_layout = findViewById(R.id.noData_layout);
            IconicsDrawable iconicsDrawable = new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_forum)
                    .color(Color.GRAY)
                    .sizeDp(24);

            ((ImageView) findViewById(R.id.noData_img)).setImageDrawable(iconicsDrawable);


            curQueryOffset = 0;

            recyclerView = findViewById(R.id.recycleView);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if (getIntent().hasExtra("productList")) {
                productList = new JSONArray(getIntent().getStringExtra("productList"));
            } else {
                // Builds the array from the products map's values, so entry order follows that
                // map's iteration order.
                productList = new JSONArray(sharedData.getMapData("products").values());
            }

            adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) {
                        if (isLoadingData) return;
                        if (isLastItemDisplaying(recyclerView)) {
                            // Raised here as well as in getReports, so further scroll events
                            // arriving before the request starts are already blocked.
                            isLoadingData = true;
                            curQueryOffset += curQueryLimit;

                            String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                            getReports(query);
                        }
                    }
                }
            });

            swipeRefreshLayout = findViewById(R.id.swipeContainer);

            swipeRefreshLayout.setOnRefreshListener(() -> {
                    // A refresh while any load is running only stops the spinner, so a refresh and
                    // a page request never overlap.
                    if (isLoadingData) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    curQueryOffset = 0;
                    String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                    getReports(query);
                }
            );
        } catch (JSONException ignored) {}

    }

    private void getReports(String query) {
        isLoadingData = true;
        final int requestOffset = curQueryOffset;
        
        ApiRestClient.getAuth("/report/vincode?" + query,null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // count alone decides the empty state, whatever the offset. A nonzero
                        // count with an empty list only switches visibility and adds no rows.
                        if (data.getInt("count") == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noData_layout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noData_layout.setVisibility(View.GONE);
                            JSONArray array = new JSONArray(data.getString("list"));

                            // Only the response for the current offset is applied, and a page at
                            // offset 0 replaces the list instead of appending to it.
                            if (array.length() > 0 && requestOffset == curQueryOffset) {
                                if (requestOffset == 0) adapterArray.clear();
                                for (int i=0; i<array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);

                                    // A type with no match in productList leaves the label empty
                                    // instead of failing.
                                    JSONObject mark  = Utilities.findObjByKeyFromJSON(productList, item.getString("type"),"reportType");
                                    String _markStr =  "";
                                    if (mark != null) {
                                        _markStr =  mark.getString("name");
                                    }

                                    // The row title is the VIN code, or the plate number when the
                                    // VIN is an empty string.
                                    String vin_key = item.getString("vincode").isEmpty() ? item.getString("plate") : item.getString("vincode");

                                    ItemObj obj = new ItemObj(vin_key, _markStr, 22, "", false, false, 0);
                                    // selectedData carries the report URL used by onItemClick;
                                    // dataStr carries the formatted update date.
                                    obj.selectedData = item.getString("url");
                                    obj.dataStr = Utilities.parseDate(item.getString("updated_at"));
                                    adapterArray.add(obj);
                                }

                                adapter.setData(adapterArray);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }

                // Runs after the try block, so a malformed response still frees the loader and
                // stops the spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject rs) {
                // Steps a failed later page back by curQueryLimit so the next scroll retries it;
                // with a limit of 20, a failed offset 20 returns curQueryOffset to 0.
                if (requestOffset > 0 && requestOffset == curQueryOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (requestOffset > 0 && requestOffset == curQueryOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Мои отчеты", null);
        // Reloads from the first page each time the screen comes to the foreground; onCreate
        // itself starts no request.
        curQueryOffset = 0;

        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getReports(query);
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // Opens the report at the URL stored in selectedData when its row is parsed.
        Utilities.showPDF(this, item.selectedData);
    }
}
