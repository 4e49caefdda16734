/*
 * Loads the account's payment transactions from the /self/transactions endpoint in pages of 20 and
 * shows them in a RecyclerView. onCreate requests the first page. Scrolling near the bottom
 * advances curQueryOffset and requests the next page, and a swipe refresh resets it to zero. Every
 * response passes through getTransactions, which appends entries to the shared dataArray, clearing
 * it first when the offset is zero. It steps the offset back when a page fails and ignores
 * callbacks from superseded requests. isLoadingData stops scrolling from starting a second load
 * while one is pending, and tapping an entry opens the linked ad or service detail screen.
 */
package com.selbevia.mashinakg;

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

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryView extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecycleViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True while a request is in flight; the scroll listener starts no new page while it is set,
     * and each current callback clears it.
     */
    private boolean isLoadingData = false;
    /**
     * Backing list shared with the adapter; it is cleared only when a page at offset 0 arrives
     * with entries.
     */
    private final List<ItemObj> dataArray = new ArrayList<>();
    /**
     * Paging window: the limit is fixed at 20 in onCreate, and the offset is the index of the
     * first entry of the last requested page (0, 20, 40, ...).
     */
    private int curQueryLimit, curQueryOffset;
    private LinearLayout noDataLayout;
    /**
     * Incremented by every getTransactions call; callbacks compare it with the value they
     * captured, so only the newest request updates the screen.
     */
    private int requestSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the icon-aware inflater is in place before any layout
        // is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_payment_history_view);
        setTitle(getResources().getString(R.string.payment_history));

        app = (SharedData) getApplication();

        noDataLayout = findViewById(R.id.noData_layout);
        IconicsDrawable noDataImage = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY).sizeDp(24);
        ImageView imgView = findViewById(R.id.notificationsImg);
        imgView.setImageDrawable(noDataImage);

        curQueryLimit = 20;
        curQueryOffset = 0;
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new RecycleViewAdapter(this, dataArray);
        adapter.setOnClick(PaymentHistoryView.this);
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    // Only downward scrolls reach here. With offset 20, this advances it to 40 and
                    // requests offset=40&limit=20; setting isLoadingData at once keeps further
                    // scroll events from advancing it again before the request starts.
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        curQueryOffset += curQueryLimit;
                        getTransactions("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        //Setup refresh listener which triggers new data loading
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at offset 0 makes the success handler replace dataArray instead of
                // appending, and the new serial supersedes any page request still pending.
                curQueryOffset = 0;
                getTransactions("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            }
        });

        getTransactions("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    /**
     * Reports whether the last fully visible row is within the final six positions: with 20 items,
     * positions 14 through 19 count. An empty adapter, or no fully visible row (NO_POSITION),
     * gives false, so paging starts only once a list exists.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() - 6)
                return true;
        }
        return false;
    }

    /**
     * Undoes the advance made before a page request that did not load, e.g. 40 back to 20; the
     * guard keeps the offset from going below zero after a failed first page or refresh.
     */
    private void rollBackPage() {
        if (curQueryOffset > 0) {
            curQueryOffset -= curQueryLimit;
        }
    }

    private void getTransactions(String filterStr) {
        isLoadingData = true;
        // Captured per request: if a page load gets serial 3 and a swipe refresh then gets 4, the
        // page response sees 3 != 4 and returns without touching the list, the offset or the
        // spinner.
        final int serial = ++requestSerial;
        ApiRestClient.getAuth("/self/transactions?" + filterStr, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (serial != requestSerial) {
                    return;
                }
                boolean loaded = false;
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject obj = response.getJSONObject("data");
                            // The list is read with getString and parsed again as a JSONArray;
                            // each element is kept whole as a JSON string.
                            JSONArray elements = new JSONArray(obj.getString("list"));
                            // An empty first page shows the empty-state view. An empty later page
                            // changes nothing on screen but still counts as loaded, so the
                            // advanced offset is kept.
                            if (elements.length() == 0 && curQueryOffset == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else if (elements.length() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                if (curQueryOffset == 0) {
                                    dataArray.clear();
                                }
                                for (int i = 0; i < elements.length(); i++) {
                                    JSONObject jsonObj = elements.getJSONObject(i);
                                    // Only dataStr carries the entry's content; onItemClick parses
                                    // it back to find the linked ad or service.
                                    ItemObj item = new ItemObj("", "", 36, "", false, false, 0);
                                    item.dataStr = jsonObj.toString();
                                    dataArray.add(item);
                                }
                                adapter.setData(dataArray);
                                adapter.notifyDataSetChanged();
                            }
                            loaded = true;
                        }
                    }
                } catch (JSONException ignored) {
                }
                // Reached when the response was null, its outcome was not success, or parsing
                // threw; the page is not counted, so the offset steps back.
                if (!loaded) {
                    rollBackPage();
                }
                // This runs after every current success callback, including a non-"success" outcome or a
                // JSONException, so loading can start again and the spinner stops.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            // For the current request, both failure overloads step the offset back and clear the
            // loading flag and the spinner, so the next scroll or swipe can retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                if (serial != requestSerial) {
                    return;
                }
                rollBackPage();
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                if (serial != requestSerial) {
                    return;
                }
                rollBackPage();
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onItemClick(int pos, ItemObj item) {
        // Opens the detail screen for the entry's ad id, or, when ad is null or absent, for its
        // service id with isServiceAd set. Entries with neither do nothing, and a malformed entry
        // or a non-integer id ends in the caught JSONException.
        try {
            JSONObject json = new JSONObject(item.dataStr);
            Intent newIntent = new Intent(PaymentHistoryView.this, AdDetailActivity.class);
            if (!json.isNull("ad")) {
                newIntent.putExtra("ad_id", json.getInt("ad"));
                startActivityForResult(newIntent, 1);
            } else if (!json.isNull("service")) {
                newIntent.putExtra("ad_id", json.getInt("service"));
                newIntent.putExtra("isServiceAd", true);
                startActivityForResult(newIntent, 1);
            }

        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time the activity returns to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, "История платежей", null);
    }
}
