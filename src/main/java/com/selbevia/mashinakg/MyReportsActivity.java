/*
 * Shows the signed-in user's reports as a paged list fetched from the authenticated
 * "/report/vincode" endpoint, and opens a report's URL when its row is tapped. Paging state
 * (curQueryOffset, curQueryLimit, isLoadingData) is shared by the scroll listener, the
 * swipe-to-refresh listener, onResume and the response callbacks. A request at offset 0 replaces
 * the rows, and later offsets append to them. Each report's type is matched against a product
 * catalog, taken from an intent extra or from shared app data, to get the name shown beside its
 * VIN or plate.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.Drawer;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReportsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked  {

    /**
     * Product catalog used to find a display name for each report type through its "reportType"
     * key; it is set once in onCreate.
     */
    private JSONArray productList;
    private LinearLayout noData_layout;
    private SharedData app;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Paging window sent to the server. Offset 0 is the first page, and each further page moves
     * the offset up by the limit of 20, so the third page is requested as offset=40&limit=20.
     */
    private int curQueryOffset, curQueryLimit;
    /**
     * Set when a request starts and cleared by every response callback, so scrolling and
     * refreshing do not start overlapping requests.
     */
    private boolean isLoadingData = false;
    private RecycleViewAdapter adapter;
    /**
     * Backing list handed to the adapter. It is cleared only when a first-page response with items
     * arrives; other pages append to it.
     */
    List<ItemObj> adapterArray = new ArrayList();
    private Drawer result;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate and before any layout is inflated, because a LayoutInflater
        // factory can be set only once and must be in place before views are created.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_my_reports_view);
        String page_title = getResources().getString(R.string.my_reports);
        setTitle(page_title);

        app = (SharedData) this.getApplication();
        try {
            noData_layout = findViewById(R.id.noData_layout);
            IconicsDrawable noData_img = new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_forum)
                    .color(Color.GRAY)
                    .sizeDp(24);

            ImageView nodata_view = findViewById(R.id.noData_img);
            nodata_view.setImageDrawable(noData_img);

            curQueryLimit = 20;
            curQueryOffset = 0;

            recyclerView = findViewById(R.id.recycleView);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager lnm = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(lnm);


            // A catalog passed as JSON text in the intent takes priority. Otherwise the values of
            // the shared "products" map are used.
            if (getIntent().hasExtra("productList")) {
                productList = new JSONArray(getIntent().getStringExtra("productList"));
            } else {
                productList = new JSONArray(app.getMapData("products").values());
            }


            // The adapter starts empty; rows arrive from the getList call in onResume.
            adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls that bring the final row fully into view load more.
                    // The offset is advanced before getList, so the request asks for the next
                    // window.
                    if (dy > 0) {
                        if (!isLoadingData) {
                            if (isLastItemDisplaying(recyclerView)) {
                                isLoadingData = true;
                                curQueryOffset += curQueryLimit;
                                getList();
                            }
                        }
                    }
                }
            });


            swipeRefreshLayout = findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh during a running request only stops the spinner. Otherwise it
                    // restarts at offset 0, so the response replaces the list.
                    if (isLoadingData) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    curQueryOffset = 0;
                    getList();
                }
            });



        } catch (JSONException e){

        }

    }


    /**
     * True when the list is not empty and the last completely visible position is the final index;
     * with 20 rows that is position 19. NO_POSITION is excluded, and the cast relies on the
     * LinearLayoutManager set in onCreate.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }


    private void getList(){
        // For example, the second page gives "offset=20&limit=20".
        String param = "offset=" + curQueryOffset + "&limit=" +  curQueryLimit;
        getReports(param);
    }

    private void getReports (final String param){
        // Also set here, so the onResume and refresh paths mark loading as well.
        isLoadingData = true;
        RequestParams rp = null;
        ApiRestClient.getAuth("/report/vincode?" + param, rp, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {

                    // Only an outcome of "success" is processed; any other body just clears the
                    // loading state below.
                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")){
                        JSONObject data_json = json.getJSONObject("data");
                        int NewsCount = data_json.getInt("count");

                        // A count of 0 hides the list and shows the placeholder, but leaves
                        // adapterArray unchanged.
                        if (NewsCount == 0){
                            recyclerView.setVisibility(View.INVISIBLE);
                            noData_layout.setVisibility(View.VISIBLE);

                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noData_layout.setVisibility(View.GONE);
                            // "list" is read with getString and then parsed again, so both a
                            // nested array and an array sent as JSON text are accepted.
                            JSONArray items = new JSONArray(data_json.getString("list"));
                            // An empty page leaves the current rows untouched, so scrolling past
                            // the end keeps the list as it is.
                            if (items.length() > 0){

                                // Clearing only for the first page makes a refresh replace the
                                // rows instead of duplicating them.
                                if (curQueryOffset == 0){
                                    adapterArray.clear();
                                }

                                for (int i = 0; i < items.length(); i++) {

                                    JSONObject ji = items.getJSONObject(i);
                                    String report_type = ji.getString("type");
                                    // When no catalog entry matches, the product name stays empty.
                                    JSONObject product_info = Utilities.findObjByKeyFromJSON(productList, report_type, "reportType");

                                    String product_name = "";
                                    if (product_info != null){
                                        product_name = product_info.getString("name");
                                    }

                                    // An empty VIN falls back to the plate number.
                                    String vin = ji.getString("vincode");
                                    if (vin.isEmpty()){
                                        vin = ji.getString("plate");
                                    }
                                    ItemObj a = new ItemObj(vin,product_name, 22,"" , false, false, 0);
                                    // The report URL kept in selectedData is what onItemClick
                                    // opens later.
                                    a.selectedData = ji.getString("url");
                                    String updated_data = ji.getString("updated_at");
                                    a.dataStr = Utilities.parseDate(updated_data);
                                    adapterArray.add(a);
                                }

                                adapter.setData(adapterArray);
                                adapter.notifyDataSetChanged();

                            }

                        }

                    }
                } catch (JSONException je){
                }



                // Reached after any success callback, including one whose JSON failed to parse, so
                // the guard is always released and the spinner stopped.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures only release the guard and stop the spinner; no message is shown.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String page_name = "  Мои отчеты";
        // Reports this screen to Firebase Analytics under a fixed screen name.
        mFirebaseAnalytics.setCurrentScreen(this, page_name,  null /* class override */);

        // Every return to the screen reloads from the first page, which replaces the list.
        curQueryOffset = 0;
        getList();
    }


    @Override
    public void onItemClick(int p, ItemObj data) {
        // ACTION_VIEW lets the system choose an app, such as a browser, to open the stored report
        // URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.selectedData));
        startActivity(browserIntent);
    }
}
