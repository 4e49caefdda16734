/*
 * Fetches the price history of one ad and lists it. onCreate binds a RecyclerView to dataArray,
 * then sends a GET to /ads/{slug}/price-history through ApiRestClient.get, which adds the bearer
 * token while logged in. When a success body has "outcome" equal to "success", each element of
 * data.list is stored whole as a JSON string in a new ItemObj, and the adapter is told to redraw.
 * Failures end in a dialog instead.
 */
package com.selbevia.mashinakg.mashinaplus;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price changes of one ad (extra "ad_slug"), a Mashina Plus feature: the ad page opens it only
 * for subscribers. Each change is a type 53 row of RecycleViewAdapter.
 */
public class PriceHistory extends RootActivity {

    /**
     * The adapter holds this same list, so rows appended in the callback appear once
     * notifyDataSetChanged is called.
     */
    private final List<ItemObj> dataArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_price_history);
        setTitle(getResources().getString(R.string.price_change_history));

        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecycleViewAdapter adapter = new RecycleViewAdapter(this, dataArray);
        recyclerView.setAdapter(adapter);

        // The handler is built here on the main thread, so its callbacks return on the main
        // Looper, where the adapter and views may be touched.
        ApiRestClient.get("/ads/" + getIntent().getStringExtra("ad_slug") + "/price-history", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any other outcome leaves the list and the empty-state view as they were. A
                    // missing data or list key lands in the catch below, and nothing is shown.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // Each entry is {date, price, move, change}; move is null for the first
                        // price.
                        JSONArray list = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            ItemObj itemObj = new ItemObj("", "", 53, "", false, false, -1);
                            itemObj.dataStr = list.getJSONObject(i).toString();
                            dataArray.add(itemObj);
                        }
                        adapter.notifyDataSetChanged();
                        // For example, "list": [] leaves dataArray at size 0, so the empty state
                        // is VISIBLE; one entry hides it.
                        findViewById(R.id.noData_layout).setVisibility(dataArray.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The server's user_message is shown when the error body carries one.
                JSONObject data = errorResponse == null ? null : errorResponse.optJSONObject("data");
                // For example, {"data":{"user_message":"..."}} shows that text. A null body, a
                // body without data, or data without user_message falls back to the retry message.
                Utilities.showDialog(PriceHistory.this, data != null && data.has("user_message") ? data.optString("user_message") : getResources().getString(R.string.error_message_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // loopj routes bodies that are not JSON to this overload, so these failures show
                // the no-connection text whatever the status code.
                Utilities.showDialog(PriceHistory.this, getResources().getString(R.string.no_connection));
            }
        });
    }
}
