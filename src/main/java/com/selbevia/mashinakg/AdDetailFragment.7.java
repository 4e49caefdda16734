/*
 * Fills parts of an ad's detail screen from JSON and handles the actions a user can take from it.
 * The seller row, dealer rating block and credit lead block are each bound into views found
 * through the shared `view` field, and their click listeners open other activities. Adding or
 * removing a favorite sends a request built from `endpoint` and `ad_id`, shows the progress dialog
 * while it runs, and on a "success" outcome updates `is_favorite`, the menu item and a shared
 * refresh flag. The comments and product screens are both started with request code 1, so
 * onActivityResult tells their results apart by which extra is present rather than by the code.
 * Calling opens the dialer and logs an analytics event, and a granted permission for request 123
 * repeats the call with the stored number.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.comments.CommentsAdActivity;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.reviews.ReviewsAddActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment
        implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    /**
     * Context for intents, resources, dialogs and the image views created here.
     */
    private Activity activity;

    private FirebaseAnalytics mFirebaseAnalytics;

    private SharedData app;

    /**
     * Used in favorite request paths and passed to the comments screen; the favorite calls do
     * nothing unless it is positive.
     */
    private int ad_id;

    public String ad_slug;

    /**
     * Path segment placed before the ad id in favorite requests and also forwarded to the comments
     * screen.
     */
    private String endpoint;

    /**
     * Ad JSON read for "status" and "banner"; an activation result sets its status to 1, which the
     * lead form check later relies on.
     */
    private JSONObject adObject;

    private int type_id;

    private int user_id;

    private String ad_user_id;

    private int loggedin_dealer_id;

    private int dealer_id;

    /**
     * Forwarded to the comments screen and replaced by the count that screen returns, which then
     * relabels comments_btn.
     */
    private int numOfComments;

    /**
     * Number reused when a permission result retries a call, since that callback gets no number of
     * its own.
     */
    private String phoneNumber;

    private int comment_allowed;

    private int comment_id;

    private boolean isAutoPush;

    private boolean isFavoriteAction;

    private boolean is_favorite;

    private CustomProgressDialog progressDialog;

    /**
     * Request body sent with the add-favorite POST; removal sends none.
     */
    private RequestParams postParams;

    /**
     * Root view; every lookup below goes through it, so it must be set before any of these binders
     * run.
     */
    private View view;

    private Button comments_btn;

    private boolean isEditSuccess;

    private boolean isRestoredSuccess;

    private boolean isLastAdCall;

    private void setUserSellerRow(String user_image, String user_name, String user_hash, int user_ads_count, final int dealer_id, int user_last_activity, final JSONObject user_message_data) {

        // Ion shows the default avatar while loading and if the load fails.
        Ion.with((ImageView) view.findViewById(R.id.userAvatar_img))
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(user_image);

        TextView username_txt = (TextView) view.findViewById(R.id.username_txt);
        // An empty name falls back to the localized generic user label; the name must not be null
        // because isEmpty is called on it.
        user_name = user_name.isEmpty() ? activity.getResources().getString(R.string.user) : user_name;
        username_txt.setText(user_name);

        LinearLayout userinfo_layout = (LinearLayout) view.findViewById(R.id.userinfo_layout);
        userinfo_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A positive dealer_id means a business seller, so the company page is opened by
                // id; otherwise the private seller's ads list is opened by user_hash.
                if (dealer_id > 0) {
                    intent = new Intent(activity, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                } else {
                    intent = new Intent(activity, AdsSellerActivity.class);
                    intent.putExtra("user_hash", user_hash);
                }
                startActivity(intent);
            }
        });


        TextView user_ads_amount_txt = (TextView) view.findViewById(R.id.user_ads_amount_txt);
        // The label uses a different plural resource for dealers and private sellers, e.g. a count
        // of 3 picks the "3 ads" form of the matching set; zero or less hides it.
        if (user_ads_count > 0) {
            String ads_text;
            if (dealer_id > 0) {
                ads_text = activity.getResources().getQuantityString(R.plurals.number_of_business_ads, user_ads_count, user_ads_count);
            } else {
                ads_text = activity.getResources().getQuantityString(R.plurals.number_of_user_ads, user_ads_count, user_ads_count);
            }
            user_ads_amount_txt.setText(ads_text);
            user_ads_amount_txt.setVisibility(View.VISIBLE);
        } else {
            user_ads_amount_txt.setVisibility(View.GONE);
        }

        try {
            TextView user_last_activity_txt = (TextView) view.findViewById(R.id.user_last_activity_txt);

            // The text is rendered as HTML; the online dot is shown only when it equals the
            // "online" string exactly, and an empty text hides the label.
            String text = Utilities.getLastActivityText(activity, user_last_activity);
            if (!text.isEmpty()) {
                user_last_activity_txt.setText(Html.fromHtml(text));

                if (text.equals(activity.getResources().getString(R.string.online))) {
                    view.findViewById(R.id.online_status).setVisibility(View.VISIBLE);
                }
            } else {
                user_last_activity_txt.setVisibility(View.GONE);
            }

            TextView reply_percentage_txt = (TextView) view.findViewById(R.id.reply_percentage_txt);
            TextView reply_time_txt = (TextView) view.findViewById(R.id.reply_time_txt);
            // Without message data both reply labels are hidden; otherwise reply time and reply
            // percentage are read as ints from the object.
            if (user_message_data == null) {
                reply_percentage_txt.setVisibility(View.GONE);
                reply_time_txt.setVisibility(View.GONE);
            } else {
                text = Utilities.getReplyTimeText(activity, user_message_data.getInt("reply_time"));
                reply_time_txt.setText(text);
                int reply_percent = user_message_data.getInt("reply_percentage");
                text = activity.getResources().getString(R.string.for_several_days_ago, reply_percent);
                reply_percentage_txt.setText(text);
            }

        } catch (JSONException e) {
            // A missing key stops binding at that point, so views after the failing lookup keep
            // whatever state they had.
            Log.d("MyActivity", "JSONException = " + e.toString());
        }

    }

    /**
     * Shows the dealer's rating block with a one-decimal score, five stars and a pluralized review
     * count, or hides the block when there is no nonzero rating.
     */
    private void setDealerRating(final JSONObject dataObject) {
        try {
            LinearLayout rating_lt = (LinearLayout) view.findViewById(R.id.rating_lt);
            rating_lt.setVisibility(View.VISIBLE);

            TableRow rating_value_tr = (TableRow) view.findViewById(R.id.rating_value_tr);
            TextView rating_score_txt = (TextView) view.findViewById(R.id.rating_score_txt);
            TextView rating_rate_count_txt = (TextView) view.findViewById(R.id.rating_rate_count_txt);

            // getInt truncates decimals, so a rating of 0.5 reads as 0 and hides the block just
            // like a null rating.
            if (dataObject.isNull("dealer_rating") || (dataObject.getInt("dealer_rating") == 0)) {
                rating_lt.setVisibility(View.GONE);
            } else {

                if (dataObject.isNull("dealer_rating")) {
                    dataObject.put("dealer_rating", 0);
                }
                if (dataObject.isNull("dealer_review_count")) {
                    dataObject.put("dealer_review_count", 0);
                }

                // The "0.#" pattern keeps at most one decimal and drops a trailing zero (4.56
                // prints as 4.6, 4.0 as 4); forcing '.' keeps the separator the same in every
                // locale.
                DecimalFormat formatter = new DecimalFormat("0.#");

                DecimalFormatSymbols otherSymbols = formatter.getDecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                formatter.setDecimalFormatSymbols(otherSymbols);

                // getString returns the number's text form, which is parsed back into a float for
                // the score and stars.
                float ratingValue = Float.parseFloat(dataObject.getString("dealer_rating"));
                // Existing stars are removed first so that binding again does not append a second
                // set.
                rating_value_tr.removeAllViews();
                if (ratingValue == (float) 0) {
                    rating_score_txt.setVisibility(View.GONE);
                } else {
                    // Going through the float's string form keeps the printed digits; widening
                    // 4.6f directly to double would give 4.599999904632568.
                    rating_score_txt.setText(formatter.format(Double.parseDouble(String.valueOf(ratingValue))));
                }

                // All five stars share one 10dp square LayoutParams with a 3dp right margin; the
                // extra 5px bottom margin applies only when the rating is zero.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(Utilities.dpToPx(activity, 10), Utilities.dpToPx(activity, 10));
                for (int i = 1; i <= 5; i++) {
                    ImageView rating_star_icon = new ImageView(activity);
                    lp.setMargins(0, 0, Utilities.dpToPx(activity, 3), ratingValue == (float) 0 ? 5 : 0);
                    // Star i is filled when i is at most the rounded rating, so 3.5 gives four
                    // filled stars and 3.4 gives three.
                    rating_star_icon.setImageResource(i <= Math.round(ratingValue) ? R.drawable.star_filled : R.drawable.star_empty);
                    rating_star_icon.setLayoutParams(lp);
                    rating_value_tr.addView(rating_star_icon);
                }

                rating_rate_count_txt.setText(activity.getResources().getQuantityString(R.plurals.review_count,
                        dataObject.getInt("dealer_review_count"),
                        dataObject.getInt("dealer_review_count")));
                rating_lt.setVisibility(View.VISIBLE);
                rating_lt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent;
                            // With a zero rating the click leads to writing a review, via login
                            // first when logged out; otherwise it opens the reviews list with the
                            // dealer id wrapped in a JSON "data" extra.
                            if (ratingValue == (float) 0) {
                                if (!SharedData.isLoggedIn) {
                                    intent = new Intent(activity, LoginActivity.class);
                                    startActivity(intent);
                                } else {
                                    intent = new Intent(activity, ReviewsAddActivity.class);
                                    intent.putExtra("dealer_id", dataObject.getInt("id"));
                                    startActivity(intent);
                                }
                            } else {
                                intent = new Intent(activity, ReviewsActivity.class);
                                JSONObject obj = new JSONObject();
                                obj.put("dealer_id", dataObject.getInt("id"));
                                intent.putExtra("data", obj.toString());
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex.getMessage());
        }
    }

    /**
     * Shows the credit lead block with a title and one thumbnail per client, but only when the
     * data has "lead" and the ad's status is 1.
     */
    private void setCreditLeadForm(final JSONObject dataObject) {

        try {

            // Returning early leaves the block's visibility as it was; adObject must already be
            // set because its status is read here.
            if (!dataObject.has("lead") || adObject.getInt("status") != 1) {
                return;
            }

            JSONObject leadObj = dataObject.getJSONObject("lead");
            final JSONArray clients = leadObj.getJSONArray("clients");
            final String leadTitle = leadObj.getString("cta");

            LinearLayout lead_layout = (LinearLayout) view.findViewById(R.id.lead_lt);
            lead_layout.setVisibility(View.VISIBLE);

            TextView lead_title_txt = (TextView) lead_layout.findViewById(R.id.lead_title_txt);

            lead_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With exactly one client the whole block opens that client's calculator
                    // directly; with several it shows a chooser dialog built from the lead object.
                    if (clients.length() == 1) {
                        try {
                            Utilities.openCreditLeadCalcPage(activity, clients.getJSONObject(0), leadTitle, AdDetailFragment.this.ad_slug);
                        } catch (JSONException ignore) {
                        }
                    } else {
                        Utilities.showCreditLeadDialog(activity, leadObj, AdDetailFragment.this.ad_slug);
                    }
                }
            });

            final FlowLayout lead_list_fl = (FlowLayout) lead_layout.findViewById(R.id.lead_list_fl);
            // Old thumbnails are cleared so binding again does not duplicate them.
            lead_list_fl.removeAllViews();
            lead_list_fl.setGravity(Gravity.LEFT);
            lead_title_txt.setText(leadTitle);

            // Thumbnails are sized after layout, once the container width is known
            lead_list_fl.post(new Runnable() {
                @Override
                public void run() {
                    int spaceBetweenImages = (int) getResources().getDimension(R.dimen.lead_thumb_spacing);

                    // Five thumbnails fit per row with four gaps; with width 1000 and spacing 10
                    // the width is (1000 - 40) / 5 = 192 and the height 192 * 0.75 = 144. The
                    // division is done on ints before Math.floor sees it.
                    int thumbWidth = (int) Math.floor((lead_list_fl.getWidth() - (spaceBetweenImages * 4)) / 5);
                    int thumbHeight = (int) Math.floor(((double) thumbWidth) * 0.75);

                    // One LayoutParams with no margins is shared by every thumbnail, so the
                    // spacing between them is left to the FlowLayout.
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
                    lp.setMargins(0, 0, 0, 0);

                    try {

                        // Each thumbnail opens the calculator for its own client; a JSON error on
                        // any client stops adding the rest.
                        for (int i = 0; i < clients.length(); i++) {
                            final JSONObject jsonObject = clients.getJSONObject(i);
                            ImageView img = new ImageView(activity);
                            img.setLayoutParams(lp);
                            Ion.with(img).load(jsonObject.getString("image_url"));
                            lead_list_fl.addView(img);

                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utilities.openCreditLeadCalcPage(activity, jsonObject, leadTitle, AdDetailFragment.this.ad_slug);
                                }
                            });
                        }

                    } catch (JSONException ignore) {
                    }
                }
            });
        } catch (JSONException ignore) {
        }
    }

    /**
     * Packs the ad, user, dealer and comment state into a JSON string extra and starts the
     * comments screen with request code 1; the count it sends back is handled in onActivityResult.
     */
    private void showComments(boolean isAutoPush) {
        try {
            Intent intent = new Intent(activity, CommentsAdActivity.class);
            JSONObject dataObject = new JSONObject();
            dataObject.put("ad_id", ad_id);
            dataObject.put("ad_user_id", ad_user_id);
            dataObject.put("user_id", user_id);
            dataObject.put("loggedin_dealer_id", loggedin_dealer_id);
            dataObject.put("dealer_id", dealer_id);
            dataObject.put("endpoint", endpoint);
            dataObject.put("numOfComments", numOfComments);
            dataObject.put("comment_allowed", comment_allowed);
            dataObject.put("isAutoPush", isAutoPush);
            dataObject.put("comment_id", comment_id);
            intent.putExtra("data", dataObject.toString());
            startActivityForResult(intent, 1);
            // Stored only after the screen has started; if building the JSON fails, nothing is
            // started and the flag keeps its old value.
            this.isAutoPush = isAutoPush;
        } catch (JSONException ex) {
        }
    }

    /**
     * POSTs to endpoint + "/42/favourite" for ad 42; nothing happens when the id is not positive
     * or the user is logged out. Every callback path hides the progress dialog.
     */
    public void addFavorite() {
        if (ad_id > 0) {
            if (SharedData.isLoggedIn) {
                progressDialog.show();
                ApiRestClient.post("/" + endpoint + "/" + ad_id + "/favourite", postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Only an "outcome" of "success" changes state; any other outcome just
                            // closes the dialog without a message.
                            if (response != null && response.has("outcome")) {
                                if (response.getString("outcome").equals("success")) {
                                    addFavoriteSuccess();
                                }
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                        }
                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }
                });
            }
        }
    }

    /**
     * Mirrors addFavorite with a DELETE on the same path and no body, reporting errors with the
     * removal message.
     */
    public void removeFavorite() {
        if (ad_id > 0) {
            if (SharedData.isLoggedIn) {
                progressDialog.show();
                ApiRestClient.delete("/" + endpoint + "/" + ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // As with adding, only a "success" outcome updates the favorite state.
                            if (response != null && response.has("outcome")) {
                                if (response.getString("outcome").equals("success")) {
                                    removeFavoriteSuccess();
                                }
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                        }
                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }
                });
            }
        }
    }

    /**
     * Marks the ad as a favorite, refreshes the menu item, confirms with a toast and sets the
     * shared flag so the favorites list reloads.
     */
    private void addFavoriteSuccess() {
        is_favorite = true;
        setFavoriteMenuItem();
        Utilities.showToastMsg(activity, getResources().getString(R.string.ad_added_to_favorites));
        SharedData.refreshFavoritesCabinet = true;
    }

    /**
     * Same as the add case but without a toast.
     */
    private void removeFavoriteSuccess() {
        is_favorite = false;
        setFavoriteMenuItem();
        SharedData.refreshFavoritesCabinet = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results with extras are handled, checked in the order "data", then
        // "numOfComments", then "product_id", and only the first one present is acted on.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("data")) {
                    String ad_data = data.getStringExtra("data");
                    isEditSuccess = data.getBooleanExtra("isEditSuccess", false);
                    // Rebuilds the screen from the returned ad JSON, then calls incrementVisitor
                    // with the "?no_counter=1" query suffix.
                    buildAdDetails(ad_data);
                    incrementVisitor("?no_counter=1");
                } else if (data.hasExtra("numOfComments")) {
                    // Falls back to the current count if the extra cannot be read as an int.
                    numOfComments = data.getIntExtra("numOfComments", numOfComments);
                    String comments_txt = Utilities.commentsTotalAndNew(numOfComments, 0, activity);
                    comments_btn.setText(comments_txt);
                } else if (data.hasExtra("product_id")) {
                    // For product ids other than 23 and 30 the paid dates are reloaded and the
                    // paid service actions rebuilt once that finishes; for 23 or 30 the ad is
                    // shown as active at once.
                    if ((data.getIntExtra("product_id", 0) != 23) && (data.getIntExtra("product_id", 0) != 30)) {
                        isRestoredSuccess = true;
                        updateAdPaidDates(ad_id, new Runnable() {
                            @Override
                            public void run() {
                                buildPaidServicesActions();
                            }
                        });
                    } else {
                        try {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));

                            ScrollView scrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                            scrollView.smoothScrollTo(0, 0);
                            setButtonsToActiveAd();
                            // Setting status to 1 lets a later setCreditLeadForm call pass its
                            // status check.
                            adObject.put("status", 1);

                            isRestoredSuccess = true;
                        } catch (JSONException ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether an ad JSON came back with isEditSuccess set in onActivityResult.
     */
    public boolean getIsEditSuccess() {
        return isEditSuccess;
    }

    public boolean getIsFavoriteAction() {
        return isFavoriteAction;
    }

    /**
     * Set when a product result has been processed in onActivityResult.
     */
    public boolean getIsRestoredAd() {
        return isRestoredSuccess;
    }

    public boolean getIsFavorite() {
        return is_favorite;
    }

    /**
     * For a last-ad call a non-empty banner phone replaces the given number; the parameter shadows
     * the field, so only the local value changes.
     */
    public void onCall(String phoneNumber) {
        if (isLastAdCall) {
            try {
                JSONObject obj = adObject.getJSONObject("banner");
                String call_phone_number = obj.getString("phone");
                if (call_phone_number != null && !call_phone_number.equals("")) {
                    phoneNumber = call_phone_number;
                }
            } catch (JSONException ignore) {
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The number is trimmed and percent-encoded, so a '#' becomes %23. ACTION_DIAL only
            // opens the dialer with the number filled in.
            intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber.trim())));
            startActivity(intent);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            // The analytics event is logged only when starting the dialer did not throw.
            mFirebaseAnalytics.logEvent("call_start", params);

        } catch (SecurityException ex) {
            // Both a security failure and a missing dialer app show the same generic error dialog.
            Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
        } catch (ActivityNotFoundException ex) {
            Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted result for request 123 retries the call with the stored phoneNumber field; a
        // denied or empty result does nothing.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(phoneNumber);
            }
        }
    }

    /**
     * Looks up the product JSON by its id as a string in the shared "products" map; an unknown id
     * does nothing.
     */
    private void openProduct(int product_id) {
        LinkedHashMap<String, JSONObject> map = app.getMapData("products");
        if (map.containsKey(String.valueOf(product_id))) {
            JSONObject jsonObject = map.get(String.valueOf(product_id));
            Intent intent = new Intent(activity, BuyProductActivity.class);
            intent.putExtra("ad_slug", ad_slug);
            intent.putExtra("type_id", type_id);
            intent.putExtra("product", jsonObject.toString());
            intent.putExtra("date_until", "");
            // Request code 1 means the result comes back through onActivityResult together with
            // the comments results.
            startActivityForResult(intent, 1);
        }
    }
}
