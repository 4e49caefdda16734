/*
 * Lists the signed-in user's offers in pages fetched from /self/offers and lets the user act on
 * each one. onResume, pull-to-refresh and a successful delete reload from offset 0. Scrolling down
 * to the last row requests the next page at curQueryOffset plus curQueryLimit. getOffers shares
 * curQueryOffset, isLoadingData and adapterArray with these triggers, and ignores a page whose
 * offset no longer matches curQueryOffset. A row click parses the offer JSON kept in the item and,
 * by the item's key, toggles status, renews, edits, deletes after confirmation or opens the
 * offer's ads.
 */
package com.selbevia.mashinakg.userpages;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.selbevia.mashinakg.pages.OfferServiceActivity;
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

public class MyOffersServiceActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;
    /**
     * Offset of the newest requested page: it grows by curQueryLimit per scroll load, returns to 0
     * on every reload and steps back when a later page fails.
     */
    private int curQueryOffset;
    /**
     * Set while a list request is out so scroll events don't start a second page load; it is
     * cleared by the JSONObject success handler and by both failure handlers of getOffers.
     */
    private boolean isLoadingData = false;
    private SwipeRefreshLayout  swipeRefreshLayout;
    private LinearLayout noData_layout;
    /**
     * Backing list handed to the adapter; a page at offset 0 replaces its contents and later pages
     * append to it.
     */
    List<ItemObj> adapterArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this, "entry_my_offer_service_start_logged_out");
            this.finish();
        }

        // Installed before super.onCreate because a LayoutInflater accepts a factory only once and
        // AppCompat sets its own during onCreate; the Iconics inflater wraps the AppCompat
        // delegate so icon attributes in the layout are resolved.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_my_reports_view);

        setTitle(getResources().getString(R.string.my_profitable_proposition));

        noData_layout = findViewById(R.id.noData_layout);
        ((ImageView)noData_layout.findViewById(R.id.noData_img)).setBackground(getResources().getDrawable(R.drawable.no_offers));
        ((TextView)noData_layout.findViewById(R.id.noData_txt)).setText(getResources().getString(R.string.no_offer_service));

        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can bring a new last row into view. If curQueryLimit were
                // 20, the load at offset 0 would be followed by offset=20&limit=20, then
                // offset=40&limit=20.
                if (dy > 0) {
                    if (isLoadingData) return;
                    if (isLastItemDisplaying(recyclerView)) {
                        // Set before the request as well as inside getOffers, so the flag is up
                        // before any further scroll event arrives.
                        isLoadingData = true;
                        curQueryOffset += curQueryLimit;

                        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                        getOffers(query);
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);

        // A refresh restarts from offset 0; adapterArray is cleared only when that first page
        // arrives, so the old rows stay visible meanwhile.
        swipeRefreshLayout.setOnRefreshListener(() -> {
                curQueryOffset = 0;
                String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getOffers(query);
            }
        );

    }

    private void getOffers(String query) {
        isLoadingData = true;
        // Captures the offset this request was made for, so its handlers can tell whether a newer
        // reload or page request has replaced it.
        final int requestOffset = curQueryOffset;
        ApiRestClient.getAuth("/self/offers?" + query,null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // called when response HTTP status is "200 OK"
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        // getString returns the text of the offers value, which is parsed back
                        // into an array, so either a JSON array or a string holding one is
                        // accepted.
                        JSONArray array = new JSONArray(data.getString("offers"));

                        // An empty first page means the user has no offers and switches to the
                        // placeholder; an empty later page leaves both the list and curQueryOffset
                        // unchanged.
                        if (array.length() == 0 && requestOffset == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noData_layout.setVisibility(View.VISIBLE);
                        } else if (array.length() > 0 && requestOffset == curQueryOffset) {
                            recyclerView.setVisibility(View.VISIBLE);
                            noData_layout.setVisibility(View.GONE);
                            // A first-page response replaces the list so a reload doesn't
                            // duplicate rows. A response whose requestOffset no longer equals
                            // curQueryOffset skips this branch, for example a reply for offset 20
                            // arriving after a refresh reset the offset to 0.
                            if (requestOffset == 0) adapterArray.clear();
                            for (int i=0; i<array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                ItemObj obj = new ItemObj("", item.getString("name"), 35, "", false, false, 0);
                                // The whole offer JSON is kept on the row so onItemClick can read
                                // its id, name and status without another request.
                                obj.dataStr = item.toString();
                                adapterArray.add(obj);
                            }

                            adapter.setData(adapterArray);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException ignored) {

                }

                // Runs after the try block, so a malformed response still frees the loader and
                // stops the refresh spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject rs) {
                // Rolls a failed later page back so the next scroll asks for it again. With
                // curQueryLimit 20, a failed offset 40 returns curQueryOffset to 20, unless a
                // reload has already moved it.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Same rollback as the JSONObject failure handler, for error responses that aren't
                // a JSON object.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Мои выгодные предложениия", null);
        // Reloads from the first page each time the screen comes to the foreground, which also
        // picks up edits made in OfferServiceActivity; onCreate itself starts no request.
        curQueryOffset = 0;

        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getOffers(query);
    }


    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            JSONObject data = new JSONObject(item.dataStr);
            int offer_id = data.getInt("id");
            // item.key names the control the user tapped; a key that matches none of the four
            // actions opens the offer's ads list.
            if (item.key.equals("status")) {
                // The status read from the stored JSON is passed along only to choose the toast
                // text.
                toggleStatus(offer_id, data, data.getInt("status"));
            } else if (item.key.equals("prolong")) {
                String msg = getResources().getString(R.string.you_are_renewing_offer_service, data.getString("name"));
                AlertDialog.Builder builder = new AlertDialog.Builder(MyOffersServiceActivity.this);
                // renew receives the row position captured now, so that row can be updated once
                // the server confirms.
                builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", (dialog, id) -> {
                        renew(offer_id, position);
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                        dialog.dismiss();
                    });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (item.key.equals("change")) {
                Intent intent = new Intent(MyOffersServiceActivity.this, OfferServiceActivity.class);
                intent.putExtra("data", data.toString());
                // Sends the full offer JSON so the editor starts from the current values; the list
                // refreshes in onResume on return.
                startActivityForResult(intent, 1);

            } else if (item.key.equals("delete")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyOffersServiceActivity.this);
                builder.setMessage(getResources().getString(R.string.are_you_sure_delete_offer_service)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> delete(offer_id))
                    .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                        //  Action for 'NO' Button
                        dialog.dismiss();
                    });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Intent intent = new Intent(MyOffersServiceActivity.this, MyOfferServiceAdsActivity.class);
                intent.putExtra("offer_id", data.getInt("id"));
                startActivityForResult(intent, 1);
            }
        } catch (JSONException ignored) {
        }
    }

    private void toggleStatus(int offer_id, JSONObject data, int status) {
        // Sends the offer JSON as stored on the row as the PATCH body; the failure handlers do
        // nothing, and the list is not reloaded.
        ApiRestClient.patchJsonBody(this, "/offer/" + offer_id, data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A status of 1 shows the notifications-on message; any other value shows the off
                // message.
                String msg = (status == 1) ? getResources().getString(R.string.notifications_on) : getResources().getString(R.string.notifications_off);
                Utilities.showToastMsg(MyOffersServiceActivity.this,msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void renew(int offer_id, int position) {
        ApiRestClient.post("/offer/" + offer_id + "/renew", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Updates only the renewed row in place instead of reloading the whole list.
                adapter.updateDataItem(position, 1);
                adapter.notifyItemChanged(position);
                Utilities.showToastMsg(MyOffersServiceActivity.this,getResources().getString(R.string.offer_service_renewed_success));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void delete(int offer_id) {
        ApiRestClient.delete("/offer/" + offer_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(MyOffersServiceActivity.this,getResources().getString(R.string.your_ad_has_been_deleted));

                // Reloads from the first page rather than removing the row locally, so the list
                // and the paging offset match the server after the deletion.
                curQueryOffset = 0;
                String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getOffers(query);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);

        // Replaces the menu item's icon with a white 20dp Material add icon drawn by Iconics.
        menu.findItem(R.id.menu_item_add).setIcon(
            new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_add_circle_outline).color(Color.WHITE).sizeDp(20));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_add) {

            // Opens the editor with no data extra, so it starts empty, unlike the change action,
            // which passes the existing offer.
            Intent intent = new Intent(this, OfferServiceActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
