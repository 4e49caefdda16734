/*
 * Shows one seller's header and a paged list of their ads. onCreate wires the list and a scroll
 * listener. Each downward scroll that reaches the last row while no request runs advances
 * curQueryOffset by curQueryLimit and calls getAds, which appends the next page to adArray. Only
 * the first page, at offset 0, also fills the header through showSeller. The listener and the
 * request callbacks share isLoadingData and curQueryOffset: each callback resets the flag, and the
 * failure callbacks undo the offset step.
 */
package com.selbevia.mashinakg.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.complain.ComplainUserActivity;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private seller's page (extra "user_hash"): name, avatar and number of ads, then the seller's
 * ads, 20 a page, from the same /user/{hash}/info list the ad page uses for a dealer's other ads.
 * The menu files a complaint about the seller.
 */
public class AdsSellerActivity extends RootActivity implements AdsListAdapter.OnItemClicked {

    /**
     * The list the adapter shows; getAds only appends to it and then notifies the inserted range.
     */
    private final List<Object> adArray = new ArrayList<>();
    private AdsListAdapter adsListAdapter;
    private String user_hash;
    /**
     * Offset of the page last requested, e.g. 0, 20, 40 with a page size of 20.
     */
    private int curQueryOffset = 0;
    /**
     * True from the start of a request until one of its callbacks runs; it keeps the scroll
     * listener from asking for a page twice.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_seller);
        setTitle(getResources().getString(R.string.user));

        user_hash = getIntent().getStringExtra("user_hash");

        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);
        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits loading to downward scrolls, so upward scrolls and zero-distance
                // calls never fetch. The offset is raised before the request, e.g. from 20 to 40.
                if (dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)) {
                    curQueryOffset += curQueryLimit;
                    getAds();
                }
            }
        });

        // First page at offset 0, which also fills the seller header.
        getAds();
    }

    /**
     * The answer's data holds the seller (name, image) and ads {list, count}; list may be an
     * array or a string holding one.
     */
    private void getAds() {
        // Set before the request, so scrolls during it do nothing.
        isLoadingData = true;
        ApiRestClient.get("/user/" + user_hash + "/info?limit=" + curQueryLimit + "&offset=" + curQueryOffset, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject ads = data.getJSONObject("ads");
                        // The header and the ad count are set from the first page only.
                        if (curQueryOffset == 0) {
                            showSeller(data, ads.getInt("count"));
                        }
                        // getString returns either a string value or the text of an array, and the
                        // JSONArray constructor parses both the same way.
                        JSONArray list = new JSONArray(ads.getString("list"));
                        // Size before appending, e.g. 20; if the page adds 15 items, rows 20 to 34
                        // are reported as inserted.
                        int start = adArray.size();
                        AdObj adObj = new AdObj(app);
                        PartObj partObj = new PartObj(app);
                        ServiceObj serviceObj = new ServiceObj(app);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject ad = list.getJSONObject(i);
                            // The checks run in order: a non-null service_category_id makes a
                            // service item, then a type_id found in SPARE_PARTS_ARRAY makes a
                            // part, and anything else is built as a car ad.
                            if (ad.has("service_category_id") && !ad.isNull("service_category_id")) {
                                adArray.add(serviceObj.build(ad));
                            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(ad.getInt("type_id"))) {
                                adArray.add(partObj.build(ad));
                            } else {
                                adArray.add(adObj.build(ad));
                            }
                        }
                        adsListAdapter.notifyItemRangeInserted(start, adArray.size() - start);
                        // The empty layout shows only while no ad has been loaded at all, not when
                        // a later page comes back empty.
                        findViewById(R.id.noAds_layout).setVisibility(adArray.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } catch (JSONException ignored) {
                }
                // Also reached after a JSONException, so a malformed page does not block further
                // scrolling.
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array answer adds nothing and only frees the listener.
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_message_try_again));
                // The step taken in the scroll listener is undone, e.g. 40 back to 20, so the next
                // scroll asks for the same page again; the first page stays at 0.
                if (curQueryOffset > 0) {
                    curQueryOffset -= curQueryLimit;
                }
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.no_connection));
                if (curQueryOffset > 0) {
                    curQueryOffset -= curQueryLimit;
                }
                isLoadingData = false;
            }
        });
    }

    private void showSeller(JSONObject data, int count) {
        // An empty name falls back to the generic "user" label, as on the ad page.
        String name = data.isNull("name") || data.optString("name").isEmpty() ? getResources().getString(R.string.user) : data.optString("name");
        // The same name goes to both the screen title and the header text.
        setTitle(name);
        ((TextView) findViewById(R.id.username_txt)).setText(name);
        ((TextView) findViewById(R.id.user_ads_amount_txt)).setText(getResources().getQuantityString(R.plurals.number_of_user_ads, count, count));
        // The default avatar stands in while the image loads and when loading fails.
        Ion.with((ImageView) findViewById(R.id.user_image))
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(data.optString("image"));
    }

    @Override
    public void onItemClick(int position, Object object) {
        try {
            // The adapter's item is cast to a JSONObject; a JSONException while reading it opens
            // nothing.
            JSONObject obj = (JSONObject) object;
            Intent intent = new Intent(this, AdDetailActivity.class);
            // The entry point travels as the enum constant's name string.
            intent.putExtra("entry_point", EntryPoints.ADS_SELLER.name());
            // As in the result list: an ad with a VIN report is loaded again by id, any other is
            // passed whole.
            if (!obj.isNull("vincode_data") && Utilities.isJsonObj(obj.getString("vincode_data"))) {
                intent.putExtra("ad_id", obj.getInt("ad_id"));
            } else {
                intent.putExtra("data", obj.toString());
            }
            startActivity(intent);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_userseller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_complain) {
            Intent intent = new Intent(this, ComplainUserActivity.class);
            // The complaint screen gets the same seller hash this page was opened with.
            intent.putExtra("user_hash", user_hash);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
