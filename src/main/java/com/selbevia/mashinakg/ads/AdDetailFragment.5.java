package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.PriceStatsActivity;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one ad. REST paths are built as "/" + endpoint + "/" + ad_slug, so both must
 * be set before any action runs. The outcome of an action reaches the caller only through the host
 * activity's result.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    public String ad_slug;
    private Activity activity;
    private JSONObject adObject;
    private SharedData app;
    private boolean isPartAd, isServiceAd;
    private View view;
    private int type_id;
    private String endpoint;
    private boolean isRestoredSuccess;
    private BottomSheetCustomFragment bottomSheetChoosePhone;

    /**
     * Fills the price analytics block. A null argument leaves the block as the layout defines it.
     * Any missing required key throws JSONException, which ends the method with only the views set
     * so far changed.
     */
    private void showPriceStatsBlock(JSONObject dataObj) {
        if (dataObj == null) {
            return;
        }

        try {
            Button loginToAnalyticsBtn = view.findViewById(R.id.login_to_see_analytics_btn);

            if (SharedData.isLoggedIn) {
                loginToAnalyticsBtn.setVisibility(View.GONE);
                SpannableStringBuilder ssb;
                CharSequence sequence = Html.fromHtml(dataObj.getString("averagePriceText"));
                ssb = new SpannableStringBuilder(sequence);
                URLSpan[] spans = ssb.getSpans(0, sequence.length(), URLSpan.class);
                final String params = dataObj.getString("params");
                for (URLSpan span : spans) {
                    int start = ssb.getSpanStart(span);
                    int end = ssb.getSpanEnd(span);
                    int flags = ssb.getSpanFlags(span);
                    ClickableSpan clickable = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Turns the query fragment into a parameter to append. For example,
                            // "?filter=abc" becomes "abc", which is then sent as "&filter=abc".
                            // replace() strips every "?filter=" occurrence, not only a leading
                            // one.
                            String filter = params.replace("?filter=", "");
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            AdsResultListFragment fragment = AdsResultListFragment.newInstance(type_id, "search", "favorites", "&filter=" + filter, -1);
                            // The result list is added on top of this fragment with a back-stack
                            // entry, so Back returns to the ad rather than leaving the screen.
                            fm.beginTransaction().add(R.id.frame_layout, fragment, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                        }
                    };
                    ssb.setSpan(clickable, start, end, flags);
                    // The URLSpan's start, end and flags are read before it is removed. After
                    // removeSpan the getters return -1. Adding the ClickableSpan over the same
                    // range first keeps the link text clickable.
                    ssb.removeSpan(span);
                }

                TextView priceLoggedIn = view.findViewById(R.id.averagePrice_loggedin_txt);
                priceLoggedIn.setText(ssb);
                // Without LinkMovementMethod the TextView ignores taps on ClickableSpans.
                priceLoggedIn.setMovementMethod(LinkMovementMethod.getInstance());
                priceLoggedIn.setVisibility(View.VISIBLE);

                RelativeLayout imageLayout = view.findViewById(R.id.price_market_image_fl);
                LinearLayout priceStatsBtn = view.findViewById(R.id.price_stats_btn);
                ImageView marketImage = view.findViewById(R.id.price_market_img);
                RelativeLayout mashinaPlusRt = view.findViewById(R.id.mashina_plus_rt);
                SegmentedGroup averagePriceSg = view.findViewById(R.id.averagePrice_sg);
                RelativeLayout statsImageLt = view.findViewById(R.id.price_stats_image_lt);

                if (app.isMashinaPlus()) {
                    // The statistics sit in a nested object also called "dataObj". If it is
                    // absent, the exception skips every view change below.
                    JSONObject statsObj = dataObj.getJSONObject("dataObj");
                    int detailShimmerImage;
                    if (Utilities.isNightMode(activity)) {
                        detailShimmerImage = R.drawable.no_image_detail_dark;
                    } else {
                        detailShimmerImage = R.drawable.no_image_detail;
                    }

                    // Only "market" is checked here, but in night mode the URL comes from
                    // "market_dark". If that key is missing, the URL stays empty.
                    if (statsObj.has("market") && !statsObj.isNull("market")) {
                        String marketImageUrl = "";
                        if (Utilities.isNightMode(activity)) {
                            if (statsObj.has("market_dark")) {
                                marketImageUrl = statsObj.getString("market_dark");
                            }
                        } else {
                            if (statsObj.has("market")) {
                                marketImageUrl = statsObj.getString("market");
                            }
                        }

                        Ion.with(marketImage)
                                .placeholder(detailShimmerImage)
                                .error(detailShimmerImage)
                                .load(marketImageUrl);

                        imageLayout.setVisibility(View.VISIBLE);
                        imageLayout.setOnClickListener(v -> {
                            Intent priceAnalyticsIntent = new Intent(activity, PriceStatsActivity.class);
                            priceAnalyticsIntent.putExtra("slug", ad_slug);
                            startActivity(priceAnalyticsIntent);
                        });
                    }


                    if (statsObj.has("chart") && !statsObj.isNull("chart")) {
                        String chart = "";
                        String count_chart = "";

                        if (Utilities.isNightMode(activity)) {
                            if (statsObj.has("chart_dark")) {
                                chart = statsObj.getString("chart_dark");
                            }

                            if (statsObj.has("count_chart_dark")) {
                                count_chart = statsObj.getString("count_chart_dark");
                            }
                        } else {
                            if (statsObj.has("chart")) {
                                chart = statsObj.getString("chart");
                            }

                            if (statsObj.has("count_chart")) {
                                count_chart = statsObj.getString("count_chart");
                            }
                        }

                        // Both chart URLs for the current theme are needed. With only one, the
                        // charts, the switch and the image layout stay as they were, and the
                        // Mashina Plus prompt is not hidden.
                        if (!chart.isEmpty() && !count_chart.isEmpty()) {
                            ImageView averagePriceImg = view.findViewById(R.id.averagePrice_img);
                            ImageView adsCountImg = view.findViewById(R.id.adsCount_img);

                            averagePriceImg.setVisibility(View.VISIBLE);
                            adsCountImg.setVisibility(View.VISIBLE);

                            Ion.with(averagePriceImg)
                                    .placeholder(detailShimmerImage)
                                    .error(detailShimmerImage)
                                    .load(chart);

                            Ion.with(adsCountImg)
                                    .placeholder(detailShimmerImage)
                                    .error(detailShimmerImage)
                                    .load(count_chart);

                            // Only type_id 1 makes the chart area open PriceStatsActivity. Other
                            // types show the charts without a tap action.
                            if (type_id == 1) {
                                statsImageLt.setOnClickListener(v -> {
                                    Intent priceAnalyticsIntent = new Intent(activity, PriceStatsActivity.class);
                                    priceAnalyticsIntent.putExtra("slug", ad_slug);
                                    startActivity(priceAnalyticsIntent);
                                });
                            }

                            // Only a change of selection hides one image. Until the user picks a
                            // segment, both charts set visible above remain shown.
                            averagePriceSg.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == R.id.averagePrice_rb) {
                                    averagePriceImg.setVisibility(View.VISIBLE);
                                    adsCountImg.setVisibility(View.GONE);
                                } else if (checkedId == R.id.adsCount_rb) {
                                    averagePriceImg.setVisibility(View.GONE);
                                    adsCountImg.setVisibility(View.VISIBLE);
                                }
                            });

                            // Once charts are available, the Mashina Plus offer is replaced by the
                            // statistics.
                            mashinaPlusRt.setVisibility(View.GONE);
                            statsImageLt.setVisibility(View.VISIBLE);
                            averagePriceSg.setVisibility(View.VISIBLE);
                        }
                    }

                    if (type_id == 1) {
                        priceStatsBtn.setVisibility(View.VISIBLE);
                        priceStatsBtn.setOnClickListener(v -> {
                            Intent priceStatsIntent = new Intent(activity, PriceStatsActivity.class);
                            priceStatsIntent.putExtra("slug", ad_slug);
                            startActivity(priceStatsIntent);
                        });
                    }
                } else { // no Mashina Plus: offer it instead of the statistics
                    imageLayout.setVisibility(View.GONE);
                    priceStatsBtn.setVisibility(View.GONE);
                    statsImageLt.setVisibility(View.GONE);
                    averagePriceSg.setVisibility(View.GONE);
                    mashinaPlusRt.setVisibility(View.VISIBLE);
                    mashinaPlusRt.setOnClickListener(v -> {
                        Intent mashinaPlusIntent = new Intent(activity, CreateMashinaPlusActivity.class);
                        mashinaPlusIntent.putExtra("feature", "price_statistics");
                        // Request code 1 is also used by doEdit, so the result handler cannot tell
                        // these two launches apart by code.
                        startActivityForResult(mashinaPlusIntent, 1);
                    });
                }
            } else {
                loginToAnalyticsBtn.setVisibility(View.VISIBLE);
                loginToAnalyticsBtn.setOnClickListener(v -> {
                    // The "entry_listing_analytics" key goes with the login request. The block is
                    // rebuilt only if this fragment reacts to the login result.
                    Utilities.openLoginPageForResult(this, activity, activity.getResources().getString(R.string.login_to_see_page), "entry_listing_analytics");
                });
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Offers three fixed reasons with ids 1, 2 and 3 in a bottom sheet. This fragment is the
     * callback for the choice. The integer passed to doInactivate is sent as "reason".
     */
    private void showDeactivateReason() {
        try {
            JSONArray reasonsArray = new JSONArray();
            reasonsArray.put(new JSONObject().put("id", 1).put("name", getResources().getString(R.string.sold_on_mashinakg)));
            reasonsArray.put(new JSONObject().put("id", 2).put("name", getResources().getString(R.string.sold_on_elsewhere)));
            reasonsArray.put(new JSONObject().put("id", 3).put("name", getResources().getString(R.string.sold_on_withdrawn)));

            ItemObj obj = new ItemObj(getResources().getString(R.string.why_deactivate_reason), "", 0, "select_deactivate_reason", false, false, -1);
            bottomSheetChoosePhone = new BottomSheetCustomFragment(obj, reasonsArray, activity);
            bottomSheetChoosePhone.setCallback(this);

            bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
        } catch (JSONException e) {
        }
    }

    private void showActivateDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> {
                    // Yes does not call doActivate directly; it goes through openProduct with 23.
                    openProduct(23);
                })
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showInActivateDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.inactive_btn), (dialog, id) -> showDeactivateReason())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showDeleteDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> doDelete())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * In this dialog submit_btn does not raise the ad; it scrolls to the paid services section.
     * The cancel button is the one that calls doUpAction.
     */
    private void doUp() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_promo_up, null);
        mBuilder.setView(mView);

        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        ScrollView scrollView = view.findViewById(R.id.detail_list_scrollview);
        LinearLayout promoTitleLt = view.findViewById(R.id.paid_services_title_lt);
        mView.findViewById(R.id.submit_btn).setOnClickListener(v -> {
            dialog.dismiss();
            // getTop() is relative to the title's direct parent. It lands on the title only while
            // that parent starts at the top of the scroll content.
            scrollView.smoothScrollTo(0, promoTitleLt.getTop());
        });
        mView.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            dialog.dismiss();
            doUpAction();
        });

        dialog.show();
    }

    private void doUpAction() {
        // The success handling here is the same in activate, deactivate and delete. It sets
        // isRestoredSuccess, returns RESULT_OK with "doRefresh" true and finishes the host
        // activity, so the caller can reload. Only a JSON object body reaches this path; a JSON
        // array body is ignored.
        ApiRestClient.post("/" + endpoint + "/" + ad_slug + "/up", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_upped));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // The error body shape read here is
                    // {"outcome":"error","data":{"user_message":...}}. A body without these keys
                    // shows no message.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject errorData = errorResponse.getJSONObject("data");
                        Utilities.showToastMsg(activity, errorData.getString("user_message"));
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    private void doEdit() {
        Intent intent = new Intent(activity, EditAdActivity.class);
        // A service ad takes precedence over a part ad. When neither flag is set, no "type_key"
        // extra is sent.
        if (isServiceAd) {
            intent.putExtra("type_key", "service");
        } else if (isPartAd) {
            intent.putExtra("type_key", "part");
        }
        intent.putExtra("type_id", type_id);
        // The whole ad is passed as a JSON string for the edit screen to parse.
        intent.putExtra("data", adObject.toString());
        startActivityForResult(intent, 1);
    }

    private void showStats() {
        Intent adStatsIntent = new Intent(activity, AdStatsActivity.class);
        // Service precedence matches doEdit. For example, a part ad with slug "abc" gives
        // "parts/abc", and an ordinary ad gives "details/abc".
        String slug = isServiceAd ? "service" : isPartAd ? "parts" : "details";
        adStatsIntent.putExtra("slug", slug + "/" + ad_slug);
        startActivity(adStatsIntent);
    }

    private void doActivate() {
        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void doInactivate(int reason) {
        RequestParams params = new RequestParams();
        // Takes one of the ids offered in showDeactivateReason.
        params.put("reason", reason);
        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/deactivate", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_inactivated));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void doDelete() {
        // The DELETE goes to the ad's base path with no extra segment.
        ApiRestClient.delete("/" + endpoint + "/" + ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.your_ad_has_been_deleted));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }
}
