/*
 * Shows one classified ad and lets its owner manage it. getAdBySlug loads the ad from the current
 * endpoint and sorts it into a service, part or car object. It passes the result to buildAdDetails
 * and the raw data to buildExtraDataAdDetails. Owner actions (edit, stats, activate, deactivate,
 * delete) either open another activity or send one REST call; each status change, on success,
 * returns a doRefresh result and finishes the host activity. Three loaders fill horizontal lists
 * of similar ads, parts and recommendations, each with a "see all" button that stacks an
 * AdsResultListFragment. The fields endpoint, ad_slug, adObject, type_id, dealer_id, view and
 * activity must hold values before these methods run, because every request URL and view lookup
 * reads them.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the detail screen, the class is the click target for the image slider, the radio dialog,
 * both bottom sheets, the full-screen view and the similar-parts adapter, so callbacks from all of
 * these come back to this one instance.
 */
public class AdDetailFragment extends BaseFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    /**
     * Used as the last path segment of every ad request, in the share link, in the stats slug and
     * as item_id in each analytics event.
     */
    public String ad_slug;

    private Activity activity;
    private SharedData app;
    private View view;

    /**
     * Read by doEdit (sent whole as a string), by getSimilarAds (dealer_plan_id, dealer_name) and
     * by getSimilarParts (make, model); a missing key there throws JSONException inside those
     * handlers.
     */
    private JSONObject adObject;

    /**
     * Shared by all three list loaders, so after several responses these two fields point at
     * whichever list was filled last.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Passed to the edit screen and mapped to a category id for the "see all" result lists.
     */
    private int type_id;
    /**
     * Stays 0 until a logged-in load copies the user's id; compared with the ad's user_id to
     * decide ownership.
     */
    private int user_id;
    /**
     * When above 0, getSimilarAds may switch to the dealer title and skip the "see all" button.
     */
    private int dealer_id;

    /**
     * Set to true by the success handler of each of the activate, deactivate and delete requests.
     */
    private boolean isRestoredSuccess;
    /**
     * First path segment of the shared link, placed before ad_slug.
     */
    private String ad_details_slug;

    /**
     * These two flags pick the type_key sent to the edit screen; isServiceAd also picks the stats
     * path prefix.
     */
    private boolean isServiceAd;
    private boolean isPartAd;

    /**
     * Made visible after every response path of getAdBySlug, whether the ad loaded or not.
     */
    private RelativeLayout content_ad_detail_layout;
    private CustomProgressDialog progressDialog;

    /**
     * First path segment for loading, activating, deactivating and deleting the ad.
     */
    private String endpoint;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Opens the editor for a result with request code 1, sending the type, the type id and the
     * full ad JSON as a string.
     */
    private void doEdit() {
        Intent intent = new Intent(activity, EditAdActivity.class);
        // Service takes priority over part; when neither flag is set, no type_key extra is added
        // at all.
        if(isServiceAd) {
            intent.putExtra("type_key", "service");
        } else if(isPartAd) {
            intent.putExtra("type_key", "part");
        }
        intent.putExtra("type_id", type_id);
        intent.putExtra("data", adObject.toString());
        startActivityForResult(intent,1);
    }
    /**
     * Builds the stats slug from a prefix and ad_slug, for example ad_slug "abc" gives
     * "service/abc" for a service ad and "details/abc" for any other ad, parts included.
     */
    private void showStats() {
        Intent i = new Intent(activity, AdStatsActivity.class);
        i.putExtra("slug", (isServiceAd ? "service" : "details") + "/" + ad_slug);
        startActivity(i);
    }

    /**
     * Sends PATCH /<endpoint>/<ad_slug>/activate with no body; only the JSONObject success
     * callback acts, the other three bodies are empty.
     */
    private void doActivate() {
        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));
                // The result carries doRefresh=true with RESULT_OK so the caller can reload its
                // list once this activity finishes.
                isRestoredSuccess = true;
                Intent data = new Intent();
                data.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Same flow as doActivate, but the PATCH goes to /deactivate and carries the chosen reason id
     * as the "reason" parameter.
     */
    private void doInactivate(int reason_id) {
        RequestParams rp = new RequestParams();
        rp.put("reason", reason_id);

        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/deactivate", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_inactivated));
                isRestoredSuccess = true;
                Intent data = new Intent();
                data.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Sends DELETE /<endpoint>/<ad_slug>; reached from the yes button of showDialog, and on
     * success returns the same doRefresh result as the status changes.
     */
    private void doDelete() {

        ApiRestClient.delete("/" + endpoint + "/" + ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.your_ad_has_been_deleted));
                isRestoredSuccess = true;
                Intent data = new Intent();
                data.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Appends queryParams directly to baseEndpoint, so the caller must supply the right separator
     * in queryParams; queryParams is also handed on to the result list behind the "see all"
     * button.
     */
    private void getSimilarAds(String baseEndpoint, final String queryParams, final String passedTitle) {
        ApiRestClient.get(baseEndpoint + queryParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data;
                JSONArray adArray;
                int count = 0;

                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                        // Two response shapes are accepted: data.ads.list/count when data has an
                        // "ads" object, otherwise data.list/count; list is read as text and parsed
                        // again into an array.
                        data = response.getJSONObject("data");
                        if (data.has("ads")) {
                            JSONObject ads = data.getJSONObject("ads");
                            adArray = new JSONArray(ads.getString("list"));
                            count = ads.getInt("count");
                        } else {
                            adArray = new JSONArray(data.getString("list"));
                            count = data.getInt("count");
                        }

                        if ( adArray!= null && adArray.length() > 0) {

                            AdObj ado = new AdObj(app);
                            PartObj po = new PartObj(app);
                            ServiceObj so = new ServiceObj(app);

                            List<JSONObject> tmpArr = new ArrayList<>();

                            for (int i = 0; i < adArray.length(); i++) {
                                JSONObject objAds = (JSONObject) adArray.get(i);
                                // Each item is sorted in order: a non-null service_category_id
                                // makes a service object, else a type_id in SPARE_PARTS_ARRAY
                                // makes a part object, else a car object; a missing type_id on a
                                // non-service item throws and ends the whole handler.
                                if(objAds.has("service_category_id") && !objAds.isNull("service_category_id")) {
                                    tmpArr.add(so.build(objAds));
                                } else if( Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(objAds.getInt("type_id"))) {
                                    tmpArr.add(po.build(objAds));
                                } else {
                                    tmpArr.add(ado.build(objAds));
                                }
                            }

                            // The list is attached and shown before the title logic, so an
                            // exception in the title step below still leaves the list visible but
                            // without a title.
                            mRecyclerView = view.findViewById(R.id.similar_ads_view);
                            mRecyclerView.setHasFixedSize(true);

                            mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                            mRecyclerView.setLayoutManager(mLayoutManager);

                            SimilarAdsAdapter sAdapter = new SimilarAdsAdapter(AdDetailFragment.this, activity,  tmpArr, mFirebaseAnalytics, "cardetails_similarcars_block");
                            mRecyclerView.setAdapter(sAdapter);
                            mRecyclerView.setVisibility(View.VISIBLE);

                            String title = passedTitle;

                            TextView titleTv = view.findViewById(R.id.similar_ads_title);

                            // A dealer ad whose dealer_plan_id is not 5 gets a "similar ads from
                            // <dealer_name>" title and no "see all" button; every other ad keeps
                            // passedTitle and gets the button.
                            if(dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5) {
                                title = activity.getResources().getString(R.string.similar_ads_from, adObject.getString("dealer_name"));
                            } else {

                                // Final copies are needed because the click listener below
                                // captures them after this callback returns.
                                final int finalCount = count;
                                final JSONObject finalData = data;
                                Button seeAllBtn = view.findViewById(R.id.look_all_auto_btn);
                                seeAllBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The result list is opened in the category derived from
                                        // this ad's type_id, with the already fetched data passed
                                        // as JSON text.
                                        int catId = Utilities.getCategoryIdFromTypeId(type_id);

                                        AdsResultListFragment ar = AdsResultListFragment.newInstance(catId, "cardetails_similarcars_block", finalData.toString(), queryParams, -1);
                                        // Uses add with a back-stack entry rather than replace, so
                                        // pressing back removes the result list and shows this
                                        // detail screen again.
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .add(R.id.frame_layout,ar, "adsResultFragment")
                                                .addToBackStack("adsResultFragment").commit();

                                        Bundle params = new Bundle();
                                        params.putString("content_type", "ad");
                                        params.putString("item_id", ad_slug);
                                        mFirebaseAnalytics.logEvent("cardetails_all_similarcars", params);
                                    }
                                });
                                // The label ends with the server's total count, for example 37
                                // gives "<look_all_similar> - 37", which can be larger than the
                                // number of items in the list.
                                seeAllBtn.setText(activity.getResources().getString(R.string.look_all_similar)+" - "+finalCount);
                                seeAllBtn.setVisibility(View.VISIBLE);
                            }

                            // The title goes through Html.fromHtml, so markup in the dealer name
                            // or passedTitle is rendered.
                            titleTv.setText(Html.fromHtml(title));
                            titleTv.setVisibility(View.VISIBLE);

                        }
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });

    }

    /**
     * Queries a fixed path limited to 20 similar ads, with queryParams appended as is, so it
     * should begin with "&".
     */
    private void getSimilarParts(final String queryParams) {
        ApiRestClient.get("/ads?limit=20&similar=true" + queryParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data;
                int count;
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {

                        data = response.getJSONObject("data");
                        JSONArray adArray = new JSONArray(data.getString("list"));
                        count = data.getInt("count");
                        // The section is shown only when the list itself has items; count is used
                        // only for the button label.
                        if (adArray.length() > 0 ) {

                            PartObj po = new PartObj(app);

                            List<JSONObject> tmpArr = new ArrayList<>();

                            for (int i = 0; i < adArray.length(); i++) {
                                JSONObject objAds = (JSONObject) adArray.get(i);
                                // Every item here is built as a part object, with no check of
                                // service_category_id or type_id.
                                tmpArr.add(po.build(objAds));
                            }

                            mRecyclerView = view.findViewById(R.id.similar_parts_view);
                            mRecyclerView.setHasFixedSize(true);
                            mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                            mRecyclerView.setLayoutManager(mLayoutManager);

                            SimilarPartsAdapter sAdapter = new SimilarPartsAdapter(activity, tmpArr);
                            // Item clicks are routed to this fragment's onSimilarItemClick, which
                            // the OnItemClicked interface requires.
                            sAdapter.setOnClick(AdDetailFragment.this::onSimilarItemClick);
                            mRecyclerView.setAdapter(sAdapter);
                            mRecyclerView.setVisibility(View.VISIBLE);

                            // The title names the current ad's make and model joined by a space,
                            // for example make "Honda" and model "Fit" give "Honda Fit".
                            String make = adObject.getString("make");
                            String model = adObject.getString("model");
                            final String newMakeModel = make + " " + model;

                            TextView titleTv = view.findViewById(R.id.similar_parts_title);
                            titleTv.setText(activity.getResources().getString(R.string.parts_for, newMakeModel));
                            titleTv.setVisibility(View.VISIBLE);

                            final int finalCount = count;
                            final JSONObject finalData = data;
                            Button seeAllBtn = view.findViewById(R.id.look_all_parts_btn);
                            seeAllBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the result list in category 102 with the fetched data
                                    // and the same queryParams, tagged with the repair parts block
                                    // as source.
                                    AdsResultListFragment ar = AdsResultListFragment.newInstance(102, "cardetails_repairparts_block", finalData.toString(), queryParams, -1);
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.frame_layout,ar, "adsResultFragment")
                                            .addToBackStack("adsResultFragment").commit();

                                    Bundle params = new Bundle();
                                    params.putString("content_type", "ad");
                                    params.putString("item_id", ad_slug);
                                    mFirebaseAnalytics.logEvent("cardetails_all_repairparts", params);
                                }
                            });
                            seeAllBtn.setText(activity.getResources().getString(R.string.look_all_parts)+" - "+finalCount);
                            seeAllBtn.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * The request path ends with "?", so queryParams must come without a leading separator here.
     */
    private void getRecommendedAds(final String queryParams) {
        ApiRestClient.get("/ads/recommendations?"+queryParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data;
                JSONArray adArray;
                int count = 0;

                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {

                        data = response.getJSONObject("data");
                        adArray = new JSONArray(data.getString("list"));
                        count = data.getInt("count");

                        // Unlike the other two loaders, the test is on count, so a positive count
                        // with an empty list still shows the section with no items.
                        if (count > 0 ) {

                            AdObj ado = new AdObj(app);

                            List<JSONObject> tmpArr = new ArrayList<>();
                            for (int i = 0; i < adArray.length(); i++) {
                                JSONObject objAds = (JSONObject) adArray.get(i);
                                tmpArr.add(ado.build(objAds));
                            }

                            // The list and its button are looked up inside recommended_lt, and
                            // only that container is made visible at the end.
                            LinearLayout recommendedLt = view.findViewById(R.id.recommended_lt);
                            mRecyclerView = recommendedLt.findViewById(R.id.recommended_rv);
                            mRecyclerView.setHasFixedSize(true);
                            mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                            mRecyclerView.setLayoutManager(mLayoutManager);

                            SimilarAdsAdapter sAdapter = new SimilarAdsAdapter(AdDetailFragment.this, activity,  tmpArr, mFirebaseAnalytics, "cardetails_recommendedcars_block");
                            mRecyclerView.setAdapter(sAdapter);

                            final int finalCount = count;
                            Button seeAllBtn = recommendedLt.findViewById(R.id.see_all_recommended_btn);
                            seeAllBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Here queryParams is prefixed with "&", unlike the raw form
                                    // used in this request's URL, and the source label is passed
                                    // as both the second and third argument.
                                    AdsResultListFragment ar = AdsResultListFragment.newInstance(Utilities.getCategoryIdFromTypeId(type_id), "cardetails_recommendedcars_block", "cardetails_recommendedcars_block", "&"+queryParams, -1);
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.frame_layout,ar, "adsResultFragment")
                                            .addToBackStack("adsResultFragment").commit();

                                    Bundle params = new Bundle();
                                    params.putString("content_type", "ad_id");
                                    params.putString("item_id", ad_slug);
                                    mFirebaseAnalytics.logEvent("cardetails_all_recommendedcars", params);
                                }
                            });
                            seeAllBtn.setText(activity.getResources().getString(R.string.see_all_recommended)+" - "+finalCount);

                            recommendedLt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must choose; yes runs
     * doDelete and no only closes the dialog.
     */
    private void showDialog(Context mContext, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDelete();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The link is the site's base address followed by ad_details_slug and ad_slug joined by "/",
     * for example "details" and "abc" end it with "details/abc".
     */
    private void share() {
        String url_to_share = "https://www.mashina.kg/"+this.ad_details_slug+"/"+this.ad_slug;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, url_to_share);
        // The chooser lets the user pick the target app; the share_action event is logged right
        // after the chooser starts, whether or not anything is sent.
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));

        Bundle params = new Bundle();
        params.putString("content_type", "ad");
        params.putString("item_id", ad_slug);
        mFirebaseAnalytics.logEvent("share_action", params);

    }

    /**
     * Only status 1 counts as available; any other value shows ad_not_found, triggers the
     * activity's back action and returns false, so calling it has side effects beyond the check.
     */
    private boolean checkAdStatus(int status) {
        if(status != 1) {
            Utilities.showToastMsg(activity, getResources().getString(R.string.ad_not_found));
            activity.onBackPressed();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requests /<endpoint>/slug/<slug> with reports=1 added to the query.
     */
    private void getAdBySlug(String slug) {
        ApiRestClient.get("/" + this.endpoint + "/slug/" + slug + "?reports=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The response is accepted only when outcome is "success", data is a JSON
                    // object and data has an id; anything else shows ad_not_found and finishes the
                    // activity.
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")
                            && Utilities.isJsonObj(response.getString("data"))
                            && response.getJSONObject("data").has("id")) {

                        JSONObject data = response.getJSONObject("data");

                        // When nobody is logged in, user_id keeps its earlier value, 0 on a fresh
                        // instance.
                        if(SharedData.isLoggedIn) {
                            user_id = app.getUserObject().getInt("id");
                        }

                        // The owner sees the ad whatever its status
                        if(data.getInt("user_id") == user_id || checkAdStatus(data.getInt("status"))) {

                            // type_id is read as text and parsed; when absent it becomes 0, so a
                            // non-service ad without it is built as a car object.
                            int t_id = (data.has("type_id")) ? Integer.parseInt(data.getString("type_id")) : 0;

                            JSONObject adJsonObject;
                            if(data.has("service_category_id") && !data.isNull("service_category_id")) {
                                // Build service obj
                                ServiceObj so = new ServiceObj(app);
                                adJsonObject = so.build(data);
                            } else if( Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(t_id)) {
                                // Build parts obj
                                PartObj po = new PartObj(app);
                                adJsonObject = po.build(data);
                            } else {
                                // Build ads obj
                                AdObj ado = new AdObj(app);
                                adJsonObject = ado.build(data);
                            }
                            // The sorted object goes on as a string, while the unsorted response
                            // data goes to the extra-data builder.
                            buildAdDetails(adJsonObject.toString());
                            buildExtraDataAdDetails(data);
                        }

                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.ad_not_found));
                        activity.finish();
                    }
                } catch (JSONException ex) {
                    // A JSON error here is only logged, and the layout below is still made
                    // visible.
                    Log.d("MyActivity", "getAdBySlug() JSONException ex = " + ex);
                }
                // The content layout is shown on every JSONObject response, including after finish
                // or the back action above.
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }



            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // Only this failure path hides the progress dialog; the other response paths here
                // only show the content layout.
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

}
