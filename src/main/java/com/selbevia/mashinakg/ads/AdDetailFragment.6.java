package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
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
 * Ad detail screen. It loads one ad by slug and fills the optional blocks below it: similar ads,
 * similar parts, recommendations and community posts. Each block stays hidden until its own
 * request succeeds with data. Any failure or JSON error leaves that block hidden and does not
 * touch the others.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private View view;

    private SharedData app;
    /**
     * 0 until filled from the logged-in user's object in getAdBySlug.
     */
    private int user_id;

    private CommonViewModel commonViewModel;

    private RelativeLayout content_ad_detail_layout;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    public String ad_slug;
    private String ad_details_slug;

    private FirebaseAnalytics mFirebaseAnalytics;

    private Activity activity;

    /**
     * Read inside the similar-ads and similar-parts callbacks (dealer_plan_id, dealer_name, make,
     * model), so it must be set before those responses arrive.
     */
    private JSONObject adObject;
    private String endpoint;

    private int type_id;
    /**
     * Above 0, this switches the similar-ads title to the dealer's name and hides "look all".
     */
    private int dealer_id;

    private void getSimilarAds(final String raw_ad_string, final String queryParams, final String similar_item_title) {
        final String adsPath = queryParams;
        ApiRestClient.get(raw_ad_string + adsPath, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list;
                    int count;
                    // Two response shapes are accepted: {data:{ads:{list,count}}} or
                    // {data:{list,count}}.
                    if (data.has("ads")) {
                        JSONObject ads = data.getJSONObject("ads");
                        // The list is read with getString and re-parsed, so it works whether the
                        // server sends an array or a string containing one.
                        list = new JSONArray(ads.getString("list"));
                        count = ads.getInt("count");
                    } else {
                        list = new JSONArray(data.getString("list"));
                        count = data.getInt("count");
                    }
                    if (list.length() > 0) {
                        AdObj adObj = new AdObj(app);
                        PartObj partObj = new PartObj(app);
                        ServiceObj serviceObj = new ServiceObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject ad = (JSONObject) list.get(i);
                            if (ad.has("service_category_id") && !ad.isNull("service_category_id")) {
                                arrayList.add(serviceObj.build(ad));
                            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(ad.getInt("type_id"))) {
                                arrayList.add(partObj.build(ad));
                            } else {
                                arrayList.add(adObj.build(ad));
                            }
                        }
                        // mRecyclerView and mLayoutManager are shared by the similar, parts and
                        // recommended blocks. Each callback overwrites them, so the fields hold
                        // whichever response arrived last.
                        mRecyclerView = view.findViewById(R.id.similar_ads_view);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarAdsAdapter mAdapter = new SimilarAdsAdapter(AdDetailFragment.this, activity, arrayList, mFirebaseAnalytics, "cardetails_similarcars_block", commonViewModel, EntryPoints.AD_DETAIL);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        TextView title = view.findViewById(R.id.similar_ads_title);
                        String resultTxt = "";
                        // For a dealer ad (dealer_id > 0) whose dealer_plan_id is not 5, the title
                        // names the dealer and the "look all" button is neither wired nor shown.
                        if (dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5) {
                            resultTxt = activity.getResources().getString(R.string.similar_ads_from, adObject.getString("dealer_name"));
                        } else {
                            resultTxt = similar_item_title;
                            Button lookAllAuto = view.findViewById(R.id.look_all_auto_btn);
                            // The lambda parameter view shadows the fragment's view field.
                            lookAllAuto.setOnClickListener(view -> {
                                // Start Ads Result List
                                int catId = Utilities.getCategoryIdFromTypeId(type_id);
                                String origin = "cardetails_similarcars_block";
                                // The result list is given the response already loaded here plus
                                // the same query, so it can show these items without a fresh
                                // request.
                                AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, data.toString(), queryParams, -1);
                                // add() rather than replace() keeps this fragment underneath, so
                                // Back returns to the ad.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                                mFirebaseAnalytics.logEvent("cardetails_all_similarcars", bundle);
                            });
                            // The number shown is the server's total count, not the number of
                            // cards. For example, 20 cards can sit beside "- 57".
                            lookAllAuto.setText(activity.getResources().getString(R.string.look_all_similar) + " - " + count);
                            lookAllAuto.setVisibility(View.VISIBLE);
                        }
                        title.setText(Html.fromHtml(resultTxt));
                        title.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void getSimilarParts(final String queryParams) {
        // limit=20 and similar=true are fixed. queryParams must therefore begin with '&' to extend
        // this query.
        String url = "/ads?limit=20&similar=true" + queryParams;
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = new JSONArray(data.getString("list"));
                    int count = data.getInt("count");
                    if (list.length() > 0) {
                        PartObj partObj = new PartObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject part = (JSONObject) list.get(i);
                            arrayList.add(partObj.build(part));
                        }
                        mRecyclerView = view.findViewById(R.id.similar_parts_view);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarPartsAdapter mAdapter = new SimilarPartsAdapter(activity, arrayList);
                        mAdapter.setOnClick(AdDetailFragment.this::onSimilarItemClick);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);

                        String make_model = adObject.getString("make") + " " + adObject.getString("model");

                        TextView title = view.findViewById(R.id.similar_parts_title);
                        String resultTxt = activity.getResources().getString(R.string.parts_for, make_model);
                        title.setText(resultTxt);
                        title.setVisibility(View.VISIBLE);

                        Button lookAllParts = view.findViewById(R.id.look_all_parts_btn);

                        lookAllParts.setOnClickListener(view -> {
                            // Start Ads Result List
                            int catId = 102;
                            String origin = "cardetails_repairparts_block";
                            AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, data.toString(), queryParams, -1);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                            mFirebaseAnalytics.logEvent("cardetails_all_repairparts", bundle);
                        });
                        lookAllParts.setText(activity.getResources().getString(R.string.look_all_parts) + " - " + count);
                        lookAllParts.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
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

    private void getRecommendedAds(String queryParams) {
        final String adsPath = queryParams;
        ApiRestClient.get("/ads/recommendations?" + adsPath, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = new JSONArray(data.getString("list"));
                    int count = data.getInt("count");
                    // Visibility follows the server count, not the list length. A count above zero
                    // with an empty list still shows the block with no cards.
                    if (count > 0) {
                        AdObj adObj = new AdObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject ad = (JSONObject) list.get(i);
                            arrayList.add(adObj.build(ad));
                        }
                        LinearLayout rl = AdDetailFragment.this.view.findViewById(R.id.recommended_lt);
                        AdDetailFragment thisFragment = AdDetailFragment.this;
                        mRecyclerView = rl.findViewById(R.id.recommended_rv);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarAdsAdapter mAdapter = new SimilarAdsAdapter(thisFragment, activity, arrayList, mFirebaseAnalytics, "cardetails_recommendedcars_block", commonViewModel, EntryPoints.AD_DETAIL);
                        mRecyclerView.setAdapter(mAdapter);

                        Button lookAllRecommended = rl.findViewById(R.id.see_all_recommended_btn);

                        lookAllRecommended.setOnClickListener(view -> {
                            // Start Ads Result List
                            int catId = Utilities.getCategoryIdFromTypeId(type_id);
                            String origin = "cardetails_recommendedcars_block";
                            // No preloaded data is passed; the origin string fills that slot.
                            // Other callers pass queries starting with '&' (see getSimilarParts),
                            // so one is prepended to the bare recommendations query.
                            AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, origin, "&" + adsPath, -1);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                            mFirebaseAnalytics.logEvent("cardetails_all_recommendedcars", bundle);
                        });
                        lookAllRecommended.setText(activity.getResources().getString(R.string.see_all_recommended) + " - " + count);
                        rl.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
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

    private void getCommunityCars(String queryParams) {
        final String url = "/public/community/widget?" + queryParams;
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONObject post;
                    String title;
                    String text;
                    // Two response shapes are handled: "cars" uses generation, name and
                    // description, and "posts" uses title and text. Only the first entry is shown.
                    // An empty array throws, and the block stays hidden.
                    if (data.has("cars")) {
                        JSONArray cars = new JSONArray(data.getString("cars"));
                        post = cars.getJSONObject(0);
                        title = post.getString("generation") + " " + post.getString("name");
                        text = post.getString("description");
                    } else {
                        JSONArray list = new JSONArray(data.getString("posts"));
                        post = list.getJSONObject(0);
                        title = post.getString("title");
                        text = post.getString("text");
                    }
                    TextView driveTitle = AdDetailFragment.this.view.findViewById(R.id.drive_reviews_title_lt);
                    LinearLayout drive_lt = AdDetailFragment.this.view.findViewById(R.id.drive_reviews_lt);
                    // Clearing first keeps repeated responses from stacking rows.
                    drive_lt.removeAllViews();

                    // With a null parent, the row's root layout_* attributes are dropped, and
                    // addView gives it default params.
                    View child = LayoutInflater.from(activity).inflate(R.layout.row_type_community_post, null);
                    drive_lt.addView(child);

                    ImageView thumb_img = child.findViewById(R.id.thumb_img);
                    if (post.getJSONArray("media").length() > 0) {
                        thumb_img.setVisibility(View.VISIBLE);
                        Ion.with(thumb_img).load(post.getJSONArray("media").getJSONObject(0).getString("medium"));
                    } else {
                        thumb_img.setVisibility(View.GONE);
                    }

                    ((TextView) child.findViewById(R.id.title_txt)).setText(title);
                    TextView desc_txt = child.findViewById(R.id.desc_txt);
                    // Strip HTML tags before building the preview
                    String clean_text = text.replaceAll("\\<[^>]*>", "").trim();
                    // The preview is cut to 100 characters and "..." is always appended. A
                    // 250-character text becomes 103 characters, and "Nice car" becomes "Nice
                    // car...".
                    String preview_text = clean_text.substring(0, Math.min(clean_text.length(), 100)) + "...";
                    // With an empty user_name, the full cleaned text is shown without truncation
                    // and without the ellipsis.
                    String formatted_text = !post.getString("user_name").isEmpty() ? "<strong>" + post.getString("user_name") + "</strong>: " + preview_text : clean_text;
                    desc_txt.setText(Html.fromHtml(formatted_text));

                    // The whole container is clickable. The post's slug is sent under the
                    // "ad_slug" extra, and "category" is added only when present.
                    drive_lt.setOnClickListener(view -> {
                        try {
                            Intent driveItemIntent = new Intent(activity, DriveMashinaActivity.class);
                            driveItemIntent.putExtra("ad_slug", post.getString("slug"));
                            if (post.has("category")) {
                                driveItemIntent.putExtra("category", post.getInt("category"));
                            }
                            startActivity(driveItemIntent);
                        } catch (JSONException ignored) {
                        }
                    });

                    driveTitle.setVisibility(View.VISIBLE);
                    drive_lt.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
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
     * The dialog cannot be dismissed by Back or an outside tap. The user must choose: Yes runs
     * doDelete() and No only closes it.
     */
    private void showAnotherApplicationDialog(Context mContext, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, id) -> doDelete())
                .setNegativeButton(activity.getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void share() {
        String http = "https://www.autoads.example/";
        String detail_slug = ad_details_slug;
        // The link is base + details slug + "/" + ad slug. A null slug would appear as the text
        // "null".
        String shareUrl = http + detail_slug + "/" + ad_slug;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_with)));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        mFirebaseAnalytics.logEvent("share_action", bundle);
    }

    /**
     * Only status 1 passes. Any other value shows "not found", navigates back and returns false.
     */
    private boolean checkAdStatus(int status) {
        if (status != 1) {
            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_not_found));
            activity.onBackPressed();
            return false;
        }
        return true;
    }

    private void getAdBySlug(String slug) {
        // endpoint is inserted as a path segment before "/slug/", and the slug is appended
        // unencoded.
        ApiRestClient.get("/" + endpoint + "/slug/" + slug + "?reports=1&community_car_details=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The ad counts as found only when data is a JSON object with an "id".
                    // Otherwise the activity is finished, not just popped back.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")
                            && Utilities.isJsonObj(response.getString("data")) && response.getJSONObject("data").has("id")) {
                        JSONObject ad = response.getJSONObject("data");
                        // When nobody is logged in, user_id keeps its earlier value (0 unless set
                        // before). The ownership test below compares against that value.
                        if (SharedData.isLoggedIn && app.getUserObject() != null) {
                            user_id = app.getUserObject().getInt("id");
                        }
                        boolean is_my_ad = ad.getInt("user_id") == user_id;
                        // The order matters. checkAdStatus shows a toast and navigates back, so
                        // the owner's check comes first and short-circuits it. The owner of an ad
                        // therefore sees it whatever its status is.
                        if (is_my_ad || checkAdStatus(ad.getInt("status"))) {
                            JSONObject detailsObj;
                            // type_id is read through getString and parsed, so a numeric or a
                            // quoted value both work. A missing key gives 0, which falls through
                            // to the regular-ad branch.
                            int typeId = ad.has("type_id") ? Integer.parseInt(ad.getString("type_id")) : 0;
                            // The classification order must match getSimilarAds. A non-null
                            // service_category_id wins, then a spare-parts type_id, and everything
                            // else is treated as a regular ad.
                            if (ad.has("service_category_id") && !ad.isNull("service_category_id")) {
                                ServiceObj serviceObj = new ServiceObj(app);
                                detailsObj = serviceObj.build(ad);
                            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId)) {
                                PartObj partObj = new PartObj(app);
                                detailsObj = partObj.build(ad);
                            } else {
                                AdObj adObj = new AdObj(app);
                                detailsObj = adObj.build(ad);
                            }
                            // buildAdDetails receives the normalized object as a string, while
                            // buildExtraDataAdDetails receives the raw server object.
                            buildAdDetails(detailsObj.toString());
                            buildExtraDataAdDetails(ad);
                        }
                    } else {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_not_found));
                        activity.finish();
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "getAdBySlug() JSONException ex = " + ex);
                }
                // This runs after success, after a JSON error and after the not-found branch, so
                // the content is never left hidden once a JSON object arrives.
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            // An array response builds nothing but still reveals the layout, as the failure
            // handlers below do.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

}
