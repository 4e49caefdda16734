/*
 * Loads the current user's notifications page by page into a RecyclerView, with pull-to-refresh,
 * and routes taps to the matching detail screen or browser. onCreate wires the views. The scroll
 * listener, refresh listener, onResume and onActivityResult all go through getList, which builds
 * the offset/limit query for getNotifications. The offset, the loading flag and dataArray are
 * shared with the response handler, which replaces the list at offset 0, appends otherwise, and
 * moves the offset back one page on failure. On resume it also clears the app's system
 * notifications when started from a push.
 */
package com.selbevia.mashinakg;

import android.app.NotificationManager;
import android.content.Context;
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
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.Drawer;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click callback, so row taps come back to onItemClick with the row's
 * JSON object.
 */
public class NotificationsView extends BaseActivity implements NotificationsAdapter.OnItemClicked {

    private SharedData app;
    private Drawer result;
    private CustomProgressDialog progressDialog;
    private NotificationsAdapter adapter;
    private LinearLayout noNotificationsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private JSONArray dataArray;
    /**
     * Guards load-more: set before each request and cleared in every success and failure callback.
     */
    private boolean isLoadingData = false;
    /**
     * The offset moves in steps of the limit (20) and is reset to 0 by refresh and resume.
     */
    private int curQueryOffset,curQueryLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is set before super.onCreate and setContentView because a
        // LayoutInflater accepts a factory only once, and it must be in place before any view is
        // inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_notifications_view);
        // The application object is cast to SharedData for the read-marking calls and the badge
        // count.
        app = (SharedData) getApplication();

        // progress dialog
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        noNotificationsLayout = findViewById(R.id.noNotifications_layout);
        IconicsDrawable sendIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY)
                .sizeDp(24);
        ((ImageView) findViewById(R.id.notificationsImg)).setImageDrawable(sendIcon);

        //paging parameters
        curQueryLimit = 20;
        // Starts at the first page; onResume resets it again before the first load.
        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        // Starts empty so the adapter can be attached before any response arrives.
        dataArray = new JSONArray();

        //set adapter
        adapter = new NotificationsAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        //recycler view scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rView, int dx, int dy) {
                // Only downward scrolls that reach the last fully visible row start a load, and
                // only while no load is running.
                if (dy > 0) {
                    if (!isLoadingData) {
                        if (isLastItemDisplaying(rView)) {
                            //load more data
                            isLoadingData = true;
                            // Steps one page ahead before requesting. With a limit of 20, the
                            // second page asks for offset=20&limit=20.
                            curQueryOffset = curQueryOffset + curQueryLimit;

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
                // Refresh restarts at offset 0, so the response replaces the list instead of
                // appending to it.
                curQueryOffset = 0;
                getList();
            }
        });
    }

    /**
     * Returns true only when the adapter has rows and the last completely visible position is the
     * last index. With 20 rows, a last fully visible position of 19 gives true and 18 gives false.
     * It relies on the LinearLayoutManager set in onCreate.
     */
    protected boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    /**
     * Turns the paging fields into the query string, so every caller uses the values current at
     * call time.
     */
    private void getList() {
        String endPoint = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getNotifications(endPoint);
    }

    /**
     * Fetches one page from the authenticated notifications endpoint. The callbacks use
     * curQueryOffset as it is when the response arrives to decide between replacing and appending.
     */
    private void getNotifications(String query){

        isLoadingData = true;

        ApiRestClient.getAuth("/self/notifications?" + query, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null) {
                        // Only an outcome of exactly "success" changes the view; other outcomes
                        // still reach the flag and spinner reset.
                        if(response.has("outcome") && response.getString("outcome").equals("success")){

                            JSONObject data = response.getJSONObject("data");
                            // The count is compared as text. getString turns a numeric 0 into "0",
                            // so both a number and a string zero show the empty state.
                            String count = data.getString("count");

                            if(count.equals("0")) {
                                // INVISIBLE keeps the list's space in the layout while the
                                // empty-state layout is shown.
                                recyclerView.setVisibility(View.INVISIBLE);
                                noNotificationsLayout.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                noNotificationsLayout.setVisibility(View.GONE);

                                // Parsing the string form accepts the list whether it arrives as a
                                // JSON array or as a string that holds one.
                                JSONArray dataList = new JSONArray(data.getString("list"));

                                if (dataList.length() > 0) {

                                    // Offset 0 replaces the rows. A later page appends, so 20
                                    // existing rows plus 20 new ones give 40.
                                    if(curQueryOffset==0) {
                                        dataArray = dataList;
                                    }else {
                                        for (int i = 0; i < dataList.length(); i++){
                                            dataArray.put(dataList.getJSONObject(i));
                                        }
                                    }

                                    //set adapter
                                    adapter.setData(dataArray);
                                    // setData runs first because dataArray may be a new object
                                    // after a replacement.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }

                // Also reached after a JSONException, so a malformed body still re-enables paging
                // and stops the spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Moves back the page the scroll listener advanced, so the same page is retried
                // next time. At offset 0 nothing changes.
                if (curQueryOffset > 0) curQueryOffset = curQueryOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (curQueryOffset > 0) curQueryOffset = curQueryOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The type string becomes a code (comment 0 through product_expired 5, otherwise -1, which
     * opens nothing), and the code chooses the target. All codes except comment send a read
     * request for the notification's id before opening anything. A missing key read with getInt or
     * getString ends the method through the JSONException catch. For example, an offer without
     * ad_id is marked read but opens nothing.
     */
    @Override
    public void onItemClick(int p, JSONObject obj) {

        int type = 0;

        try {
            switch(obj.getString("type")) {
                case "comment" : type = 0; break;
                case "archive_reminder" : type = 1; break;
                case "ad_block" : type = 2; break;
                case "marketing" : type = 3; break;
                case "offer" : type = 4; break;
                case "product_expired" : type = 5; break;
                default: type = -1;
            }

            switch(type){

                case 0:

                    //Open comment section
                    Intent commentList = getAdTypeIntent(obj);

                    // getAdTypeIntent yields null when no id can be read, and then the comment
                    // opens nothing.
                    if (commentList == null) {
                        break;
                    }

                    if (obj.has("comment_id") && !obj.isNull("comment_id")) {
                        commentList.putExtra("comment_id", obj.getInt("comment_id"));
                    }

                    // isAutoPush is added only for comment notifications; comment_id is added only
                    // when present and non-null.
                    commentList.putExtra("isAutoPush", true);
                    startActivity(commentList);

                    break;

                // Archive reminders fall through and share the ad-block handling.
                case 1:

                case 2:

                    //Open ad page with read status

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    Intent adArchivePage = getAdTypeIntent(obj);
                    if (adArchivePage != null) {
                        startActivity(adArchivePage);
                    }

                    break;

                case 5:

                    //Open ad page with the product

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    // Product-expired notices reuse the ad intent and add product_id only when it
                    // is present.
                    Intent adTypeIntent = getAdTypeIntent(obj);
                    if (adTypeIntent == null) break;

                    if (obj.has("product_id") && !obj.isNull("product_id")) {
                        adTypeIntent.putExtra("product_id", obj.getInt("product_id"));
                    }

                    startActivity(adTypeIntent);

                    break;

                case 3:

                    //Open external link

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    // Without a url, only the read request is sent. Otherwise the url goes to
                    // whatever app handles ACTION_VIEW.
                    if (obj.has("url") && !obj.isNull("url")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.getString("url")));
                        startActivity(browserIntent);
                    }

                    break;

                case 4:

                    //Open ad page with read status

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    Intent detailListItem = new Intent(this, DetailListItem.class);

                    // Offers always open by ad_id and do not consult service_id or type_id.
                    int curId = obj.getInt("ad_id");

                    detailListItem.putExtra("ad_id", curId);
                    startActivity(detailListItem);

                    break;

            }

        } catch (JSONException ignored) {

        }
    }

    /**
     * Chooses the id to open. For a type_id that Utilities.isPartsType accepts, ad_id is used even
     * when service_id exists; otherwise a non-null service_id wins over ad_id. For example,
     * service_id 7 and ad_id 3 open 3 for a parts type and 7 otherwise. The intent is created only
     * after the id is read, so a JSONException leaves it null for callers to check.
     */
    private Intent getAdTypeIntent(JSONObject obj) {

        Intent adIntent = null;

        try {

            int ad_id = 0;

            if (obj.has("type_id") && !obj.isNull("type_id")
                    && Utilities.isPartsType(obj.getInt("type_id"))) {
                ad_id = obj.getInt("ad_id");
            } else {

                if (obj.has("service_id") && !obj.isNull("service_id")) {
                    ad_id = obj.getInt("service_id");
                } else {
                    ad_id = obj.getInt("ad_id");
                }
            }

            adIntent = new Intent(this, DetailListItem.class);
            adIntent.putExtra("ad_id", ad_id);

        } catch (JSONException e) {

        }
        return adIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the current page is requested again, and the badge is refreshed from the
        // stored badgeCount preference as text.
        if (resultCode == RESULT_OK) {
            getList();
            updateBadge(String.valueOf(app.getIntFromPref("badgeCount")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen's name to Firebase Analytics each time it becomes visible.
        mFirebaseAnalytics.setCurrentScreen(this, "Уведомления", null);

        // Every resume reloads from the first page, replacing the list.
        curQueryOffset=0;
        getList();

        // When opened with a pushData extra, every notification this app has posted is removed
        // from the status bar.
        if (getIntent().hasExtra("pushData")) {
            final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll( );
        }
    }
}
