/*
 * Shows the current user's notifications in a paged, pull-to-refresh list inside a fragment, and
 * opens the matching screen when a row is tapped. onCreateView wires the RecyclerView, adapter,
 * scroll listener and refresh listener. The scroll listener, the refresh listener, onResume and
 * onActivityResult each build an offset/limit query and call getNotifications. The offset, the
 * loading flag and dataArray are shared with the response handler: offset 0 replaces the list, a
 * larger offset appends to it, and a failed request moves the offset back one page. onItemClick
 * maps a notification's type to a destination and, for every type except comment, first reports
 * the notification as read.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.base.BaseFragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the adapter as its click listener, so a tap on a row arrives in onItemClick with
 * that row's JSON object.
 */
public class NotificationsListFragment extends BaseFragment implements NotificationsAdapter.OnItemClicked {

    private SharedData app;
    private NotificationsAdapter adapter;
    private LinearLayout noNotificationsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter. A page at offset 0 replaces the whole array, and later pages
     * are appended to it.
     */
    private JSONArray dataArray;
    /**
     * Set before every request and cleared in each success and failure callback. The scroll
     * listener checks it so scrolling does not start a second load while one is running.
     */
    private boolean isLoadingData = false;
    /**
     * The offset is the index of the first row requested and moves in steps of the limit (20): 0,
     * 20, 40 and so on.
     */
    private int curQueryOffset,curQueryLimit;

    /**
     * Creates the fragment with an empty argument bundle; nothing is read back from it.
     */
    public static NotificationsListFragment newInstance() {
        NotificationsListFragment fragment = new NotificationsListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        getActivity().setTitle(getResources().getString(R.string.notifications));
        // The application object is cast to SharedData and passed to the read-marking calls in
        // onItemClick.
        app = (SharedData) getActivity().getApplication();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_notifications_view, container, false);
        noNotificationsLayout = view.findViewById(R.id.noNotifications_layout);
        IconicsDrawable sendIcon = new IconicsDrawable(getContext())
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY)
                .sizeDp(24);
        ((ImageView) view.findViewById(R.id.notificationsImg)).setImageDrawable(sendIcon);

        //paging parameters
        curQueryLimit = 20;
        // Reset here so a recreated view starts again from the first page.
        curQueryOffset = 0;

        recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        // Starts empty so the adapter can be attached before the first response arrives.
        dataArray = new JSONArray();

        //set adapter
        adapter = new NotificationsAdapter(getContext(), dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        //recycler view scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger loading. The flag check stops
                // repeated triggers while the last row stays visible during a request.
                if (dy > 0) {
                    if (!isLoadingData) {
                        if (isLastItemDisplaying(rView)) {
                            //load more data
                            isLoadingData = true;
                            // Advances one page before the request. After the first page the
                            // offset goes from 0 to 20, and a failure callback moves it back to 0.
                            curQueryOffset = curQueryOffset + curQueryLimit;

                            String endPoint = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

                            getNotifications(endPoint);
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at the first page, so the response replaces the whole
                // list instead of appending to it.
                curQueryOffset = 0;

                String endPoint = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

                getNotifications(endPoint);
            }
        });

        return view;
    }

    /**
     * Requests one page from the authenticated notifications endpoint; query must already hold the
     * offset and limit parameters. The callbacks read curQueryOffset as it is when the response
     * arrives, not as it was when the request was sent.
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
                        // Only a body whose outcome is exactly "success" changes the view. Any
                        // other outcome still falls through to reset the flag and the spinner.
                        if(response.has("outcome") && response.getString("outcome").equals("success")){

                            JSONObject data = response.getJSONObject("data");
                            int count = data.getInt("count");

                            // A total count of zero swaps the list for the empty-state layout. The
                            // list is set INVISIBLE rather than GONE, so it keeps its space in the
                            // layout.
                            if(count == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                noNotificationsLayout.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                noNotificationsLayout.setVisibility(View.GONE);

                                // The list is read as a string and parsed again. This works
                                // whether the server sends a JSON array or a string that holds
                                // one.
                                JSONArray dataList = new JSONArray(data.getString("list"));

                                // An empty page leaves the current rows unchanged, and the offset
                                // stays advanced.
                                if (dataList.length() > 0) {

                                    // Offset 0 means a first page or a refresh, so the new array
                                    // replaces the old one. At offset 20, the 20 new objects are
                                    // appended, giving 40 rows.
                                    if(curQueryOffset==0) {
                                        dataArray = dataList;
                                    }else {
                                        for (int i = 0; i < dataList.length(); i++){
                                            dataArray.put(dataList.getJSONObject(i));
                                        }
                                    }

                                    //set adapter
                                    adapter.setData(dataArray);
                                    // setData runs first because dataArray may now be a different
                                    // object after a replacement.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }

                // Reached after success and after parse errors alike, so a malformed body still
                // re-enables paging and stops the refresh spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Undoes the page advance made by the scroll listener, so the same page is
                // requested next time. At offset 0 there is nothing to undo.
                if (curQueryOffset > 0) curQueryOffset = curQueryOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // Same rollback for an error that arrives with a JSON body.
                if (curQueryOffset > 0) curQueryOffset = curQueryOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Maps the type string to a code: comment is 0 through product_expired 5, and anything else is
     * -1, which opens nothing. The code then picks the target screen. Every code except comment
     * first sends a read request for the notification's id. Any key that is missing when read with
     * getInt or getString throws JSONException, which ends the method. For example, an offer
     * without ad_id is marked read but opens nothing.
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
                    // getAdTypeIntent returns null when the ids cannot be read, and then nothing
                    // opens.
                    if (commentList == null) break;

                    if (obj.has("comment_id") && !obj.isNull("comment_id")) {
                        commentList.putExtra("comment_id", obj.getInt("comment_id"));
                    }

                    // isAutoPush is set only for comment notifications; comment_id is added only
                    // when it is present and non-null.
                    commentList.putExtra("isAutoPush", true);
                    startActivity(commentList);

                    break;

                // Archive reminders fall through to the ad-block branch, so both share the same
                // handling.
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

                    Intent adTypeIntent = getAdTypeIntent(obj);
                    if (adTypeIntent == null) break;

                    // product_id is optional. Without it, the detail screen opens with only the ad
                    // or service id.
                    if (obj.has("product_id") && !obj.isNull("product_id")) {
                        adTypeIntent.putExtra("product_id", obj.getInt("product_id"));
                    }

                    startActivity(adTypeIntent);

                    break;

                case 3:

                    //Open external link

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    // Opens the url in whatever app handles ACTION_VIEW. Without a url, only the
                    // read request is sent.
                    if (obj.has("url") && !obj.isNull("url")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.getString("url")));
                        startActivity(browserIntent);
                    }

                    break;

                case 4:

                    //Open ad page with read status

                    ApiRestClient.doReadByOwner("/notification/" + obj.getInt("id") + "/read", app);

                    Intent detailListItem = new Intent(getContext(), DetailListItem.class);

                    // Offers always open the ad by ad_id and ignore service_id, unlike
                    // getAdTypeIntent.
                    int curId = obj.getInt("ad_id");

                    detailListItem.putExtra("ad_id", curId);
                    startActivity(detailListItem);

                    break;

            }

        } catch (JSONException ignored) {

        }
    }

    /**
     * Builds the detail-screen intent. A non-null service_id is used first and also sets
     * isServiceAd; otherwise ad_id is used. For example, {service_id: 7, ad_id: 3} gives ad_id 7
     * with isServiceAd true. If the chosen id cannot be read as an int, the method returns null,
     * which callers check.
     */
    private Intent getAdTypeIntent(JSONObject obj) {

        Intent adIntent = null;

        try {
            adIntent = new Intent(getContext(), DetailListItem.class);

            if (obj.has("service_id") && !obj.isNull("service_id")) {
                adIntent.putExtra("isServiceAd", true);
                adIntent.putExtra("ad_id", obj.getInt("service_id"));
            } else {
                adIntent.putExtra("ad_id", obj.getInt("ad_id"));
            }

        } catch (JSONException e) {
            adIntent = null;
        }
        return adIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return from a launched screen triggers a reload, using the offset and
        // limit as they currently stand.
        if (resultCode == Activity.RESULT_OK) {
            String endPoint = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

            getNotifications(endPoint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads from the first page, so the list is replaced with fresh data.
        curQueryOffset=0;
        String endPoint = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;

        getNotifications(endPoint);
    }

}
