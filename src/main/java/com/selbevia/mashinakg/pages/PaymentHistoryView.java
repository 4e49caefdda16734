/*
 * Shows the user's payment transactions from /self/transactions in a paged RecyclerView. onCreate
 * wires the list, an infinite-scroll listener and pull-to-refresh, then requests the first page;
 * every path calls getTransactions with an offset/limit query built from curQueryOffset. Each
 * reply is matched against the offset it was requested for, so stale replies are dropped, and
 * isLoadingData keeps the scroll listener from issuing overlapping page requests. Each transaction
 * is kept as raw JSON in an ItemObj, and tapping one opens the linked ad or service ad in
 * AdDetailActivity.
 */
package com.selbevia.mashinakg.pages;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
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

public class PaymentHistoryView extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecycleViewAdapter adapter;

    /**
     * Backing list shared with the adapter; pages are appended, and it is cleared only when a
     * non-empty first page arrives, so a refresh keeps the old rows until new ones load.
     */
    private final List<ItemObj> dataArray = new ArrayList<>();

    /**
     * Offset of the newest page requested; it grows by curQueryLimit per scroll page and resets to
     * 0 on refresh.
     */
    private int curQueryOffset;

    private LinearLayout noDataLayout;

    /**
     * Set before each request and cleared by the reply that matches the current offset; while
     * true, scrolling requests no new page.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate because the inflater factory has to be in place before
        // any layout inflation, which lets layouts use Iconics views.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_payment_history_view);

        setTitle(getResources().getString(R.string.payment_history));

        app = (SharedData)getApplication();

        noDataLayout = findViewById(R.id.noData_layout);

        IconicsDrawable bulletImg = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_forum).color(Color.GRAY).sizeDp(24);
        ImageView notificationsImg = findViewById(R.id.notificationsImg);
        notificationsImg.setImageDrawable(bulletImg);

        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                mLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new RecycleViewAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls that reach the last item advance the offset; with
                // curQueryLimit 20, offsets go 0, 20, 40.
                if (dy > 0){ // check for scroll down
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;

                        curQueryOffset += curQueryLimit;

                        String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

                        getTransactions(queryStr);
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // A refresh restarts at offset 0, so the reply to any page request still in flight no
        // longer matches and is ignored.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;

            String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

            getTransactions(queryStr);
        });

        String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

        getTransactions(queryStr);
    }

    private void getTransactions(String queryStr) {

        // Captured so the callbacks can tell whether curQueryOffset has moved since this request
        // was sent.
        final int requestOffset = curQueryOffset;

        isLoadingData = true;

        ApiRestClient.getAuth("/self/transactions?" + queryStr, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // A reply for an outdated offset is dropped without clearing isLoadingData or the
                // refresh spinner; the reply to the newer request resets them.
                if (requestOffset != curQueryOffset)
                    return;

                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        // getString returns the list's JSON text, which is then parsed into a
                        // JSONArray.
                        JSONArray list = new JSONArray(data.getString("list"));

                        // An empty first page swaps the list for the no-data view; an empty later
                        // page leaves the list as it is.
                        if (list.length() == 0 && curQueryOffset == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else if (list.length() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            if (curQueryOffset == 0)
                                dataArray.clear();

                            for (int i = 0; i < list.length(); ++i) {
                                JSONObject transaction = list.getJSONObject(i);
                                // The constructor values are the same for every row; only dataStr
                                // carries the transaction JSON, which onItemClick parses back.
                                ItemObj itemObj = new ItemObj("", "", 36, "", false, false, 0);
                                itemObj.dataStr = transaction.toString();
                                dataArray.add(itemObj);
                            }
                            adapter.setData(dataArray);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException ignored) {

                }
                isLoadingData = false;

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (requestOffset != curQueryOffset)
                    return;
                // A failed later page moves curQueryOffset back one step, e.g. from 40 to 20, so
                // the next scroll to the end requests 40 again.
                if (requestOffset > 0)
                    curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (requestOffset != curQueryOffset)
                    return;
                if (requestOffset > 0)
                    curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }
        });
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        JSONObject itemObj;
        try {
            itemObj = new JSONObject(item.dataStr);
            Intent intent = new Intent(this, AdDetailActivity.class);
            intent.putExtra("entry_point", EntryPoints.PAYMENT_HISTORY.name());
            if (!itemObj.isNull("ad")) {
                intent.putExtra("ad_id", itemObj.getInt("ad"));
                startActivityForResult(intent, 1);
            } else if (!itemObj.isNull("service")) {
                intent.putExtra("ad_id", itemObj.getInt("service"));
                intent.putExtra("isServiceAd", true);
                startActivityForResult(intent, 1);
            }
        } catch (JSONException ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen view on every resume, including the return from AdDetailActivity.
        mFirebaseAnalytics.setCurrentScreen(this, "История платежей", null);
    }
}
