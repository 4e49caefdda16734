package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.comments.CommentsAdActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyContactActivity;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.reviews.ReviewsAddActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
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

public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    public String ad_slug;
    private View view;
    private boolean isFavoriteAction;
    private boolean isEditSuccess;
    private boolean is_favorite;
    private boolean isLastAdCall;
    private boolean isAutoPush;
    private int ad_id, user_id, comment_id, dealer_id, loggedin_dealer_id;
    private String ad_user_id, endpoint;
    private RequestParams postParams;
    private int type_id, numOfComments, comment_allowed;
    private Activity activity;
    private SharedData app;
    private boolean isRestoredSuccess;
    private JSONObject adObject, averagePriceJsonObj;
    private CustomProgressDialog progressDialog;
    private String phoneNumber;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * company, address and registerDate must not be null, since isEmpty is called on each of them.
     * A dealer_id above 0 marks a company seller, and 0 or less marks a private seller.
     */
    private void setUserSellerRow(String logoImageStr, String company, final String dealer_hash, final int adsTotal, final int dealer_id, final int lastActivity, JSONObject replyRate, String address, String registerDate) {
        ImageView userAvatarImg = (ImageView) view.findViewById(R.id.userAvatar_img);
        Ion.with(userAvatarImg)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(logoImageStr);
        TextView sellerTxt = (TextView) view.findViewById(R.id.username_txt);
        // An empty company name falls back to the generic "user" label.
        if (company.isEmpty()) {
            company = activity.getResources().getString(R.string.user);
        }
        sellerTxt.setText(company);
        LinearLayout userRow = (LinearLayout) this.view.findViewById(R.id.userinfo_layout);
        userRow.setOnClickListener(v -> {
            Intent intent;
            if (dealer_id > 0) {
                intent = new Intent(activity, CompanyDetailActivity.class);
                intent.putExtra("dealer_id", dealer_id);
            } else { // List of personal ads
                intent = new Intent(activity, AdsSellerActivity.class);
                intent.putExtra("user_hash", dealer_hash);
            }
            startActivity(intent);
        });

        TextView user_since_txt = (TextView) view.findViewById(R.id.user_since_txt);
        // The registration date is shown only for company sellers.
        if (dealer_id > 0 && !registerDate.isEmpty()) {
            String date = Utilities.parseToNameDate(registerDate);
            user_since_txt.setText(activity.getResources().getString(R.string.on_mashina_since, date));
            user_since_txt.setVisibility(View.VISIBLE);
        } else {
            user_since_txt.setVisibility(View.GONE);
        }
        TextView userAdsTxt = (TextView) view.findViewById(R.id.user_ads_amount_txt);
        String str;
        if (adsTotal > 0) {
            if (dealer_id > 0) {
                str = activity.getResources().getQuantityString(R.plurals.number_of_business_ads, adsTotal, adsTotal);
            } else {
                str = activity.getResources().getQuantityString(R.plurals.number_of_user_ads, adsTotal, adsTotal);
            }
            userAdsTxt.setText(str);
            userAdsTxt.setVisibility(View.VISIBLE);
        } else {
            userAdsTxt.setVisibility(View.GONE);
        }

        // A missing "reply_time" or "reply_percentage" throws here and skips the address block.
        // That block then keeps whatever visibility it had before.
        try {
            TextView user_last_activity_txt = (TextView) view.findViewById(R.id.user_last_activity_txt);
            str = Utilities.getLastActivityText(activity, lastActivity);
            if (!str.isEmpty()) {
                user_last_activity_txt.setText(Html.fromHtml(str));
                // The online marker is shown only when the text matches the "online" string
                // exactly. Nothing in this method hides it again.
                if (str.equals(activity.getResources().getString(R.string.online))) {
                    View online_status = this.view.findViewById(R.id.online_status);
                    online_status.setVisibility(View.VISIBLE);
                }
            } else {
                user_last_activity_txt.setVisibility(View.GONE);
            }
            TextView reply_percentage_txt = (TextView) view.findViewById(R.id.reply_percentage_txt);
            TextView reply_time_txt = (TextView) view.findViewById(R.id.reply_time_txt);
            if (replyRate == null) {
                reply_percentage_txt.setVisibility(View.GONE);
                reply_time_txt.setVisibility(View.GONE);
            } else {
                str = Utilities.getReplyTimeText(activity, replyRate.getInt("reply_time"));
                reply_time_txt.setText(str);
                reply_percentage_txt.setText(activity.getResources().getString(R.string.for_several_days_ago, replyRate.getInt("reply_percentage")));
            }

            LinearLayout dealer_address_lt = (LinearLayout) view.findViewById(R.id.dealer_address_lt);
            if (!address.isEmpty()) {
                TextView dealer_address_txt = (TextView) dealer_address_lt.findViewById(R.id.dealer_address_txt);
                dealer_address_txt.setText(address);
                dealer_address_lt.setVisibility(View.VISIBLE);
                dealer_address_lt.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, CompanyContactActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                    startActivity(intent);
                });
            } else {
                dealer_address_lt.setVisibility(View.GONE);
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException = " + ex);
        }
    }

    private void setDealerRating(final JSONObject dealer) {
        try {
            LinearLayout rating_block = (LinearLayout) this.view.findViewById(R.id.rating_lt);
            rating_block.setVisibility(View.VISIBLE);
            TableRow rating_layout = this.view.findViewById(R.id.rating_value_tr);
            TextView rating_score_txt = (TextView) this.view.findViewById(R.id.rating_score_txt);
            TextView rating_rate_count_txt = (TextView) this.view.findViewById(R.id.rating_rate_count_txt);

            // Missing ratings are hidden, and so are ratings whose integer part is 0 (0.4 reads as
            // 0 through getInt). The rest of this method runs only for ratings that pass this
            // check.
            if (dealer.isNull("dealer_rating") || (dealer.getInt("dealer_rating") == 0)) {
                rating_block.setVisibility(View.GONE);
            } else {
                if (dealer.isNull("dealer_rating")) dealer.put("dealer_rating", 0);
                if (dealer.isNull("dealer_review_count")) dealer.put("dealer_review_count", 0);
                // Pattern "0.#" keeps at most one decimal, so 4.26 prints "4.3" and 4.0 prints
                // "4". The separator is forced to '.' so locales that use a comma still show a
                // dot.
                DecimalFormat df = new DecimalFormat("0.#");
                DecimalFormatSymbols otherSymbols = df.getDecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(otherSymbols);

                final float value = Float.parseFloat(dealer.getString("dealer_rating"));

                rating_layout.removeAllViews();
                if (value == 0) {
                    rating_score_txt.setVisibility(View.GONE);
                } else {
                    rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(value))));
                }
                // All five stars share this one params object. The margins set inside the loop
                // therefore end up the same on every star.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(Utilities.dpToPx(activity, 10), Utilities.dpToPx(activity, 10));
                for (int i = 1; i <= 5; i++) {
                    ImageView starImgView = new ImageView(activity);
                    layoutParams.setMargins(0, 0, Utilities.dpToPx(activity, 3), value == 0 ? 5 : 0);

                    // Stars are filled up to the rounded rating: 3.5 fills four stars and 3.4
                    // fills three.
                    starImgView.setImageResource(i <= Math.round(value) ? R.drawable.star_filled : R.drawable.star_empty);
                    starImgView.setLayoutParams(layoutParams);
                    rating_layout.addView(starImgView);
                }
                String str = activity.getResources().getQuantityString(R.plurals.review_count, dealer.getInt("dealer_review_count"), dealer.getInt("dealer_review_count"));
                rating_rate_count_txt.setText(str);
                rating_block.setVisibility(View.VISIBLE);


                rating_block.setOnClickListener(v -> {
                    try {
                        Intent intent;
                        if (value == 0) {
                            if (!SharedData.isLoggedIn) {
                                intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("entry_point", "entry_listing_rating");
                            } else {
                                intent = new Intent(activity, ReviewsAddActivity.class);
                                intent.putExtra("dealer_id", dealer.getInt("id"));
                            }
                        } else {
                            intent = new Intent(activity, ReviewsActivity.class);
                            JSONObject reviewObj = new JSONObject();
                            reviewObj.put("dealer_id", dealer.getInt("id"));
                            intent.putExtra("data", reviewObj.toString());
                        }
                        startActivity(intent);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex.getMessage());
        }
    }

    private void setCreditLeadForm(JSONObject props) {
        try {
            // The lead block appears only when props carries "lead" and the ad status is 1.
            // Otherwise the block is left as it was.
            if (!props.has("lead") || adObject.getInt("status") != 1) return;

            JSONObject lead = props.getJSONObject("lead");
            final JSONArray clients = lead.getJSONArray("clients");
            final String cta = lead.getString("cta");
            LinearLayout leadLayout = (LinearLayout) view.findViewById(R.id.lead_lt);
            leadLayout.setVisibility(View.VISIBLE);
            TextView leadTitle = (TextView) leadLayout.findViewById(R.id.lead_title_txt);
            leadLayout.setOnClickListener(v -> {
                // With exactly one lender, the calculator opens directly. With several, or none, a
                // chooser dialog opens instead.
                if (clients.length() == 1) {
                    try {
                        JSONObject data = clients.getJSONObject(0);
                        Utilities.openCreditLeadCalcPage(activity, data, cta, ad_slug);
                    } catch (JSONException e) {}
                } else {
                    Utilities.showCreditLeadDialog(activity, lead, ad_slug);
                }
            });
            FlowLayout leadImgsLayout = (FlowLayout) leadLayout.findViewById(R.id.lead_list_fl);
            leadImgsLayout.removeAllViews();
            // 3 is the Gravity.LEFT constant.
            leadImgsLayout.setGravity(3);
            leadTitle.setText(cta);

            // thumbnails are sized once the layout width is known: five per row
            leadImgsLayout.post(() -> {
                int padding = (int) activity.getResources().getDimension(R.dimen.lead_thumb_spacing);
                // Four gaps separate five thumbnails in a row. For example, a width of 1000 px
                // with 20 px spacing gives (1000 - 80) / 5 = 184 px wide and 184 * 0.75 = 138 px
                // high. The division is already integer, so Math.floor changes nothing.
                int size = (int) Math.floor((leadImgsLayout.getWidth() - 4*padding) / 5);
                int height = (int) Math.floor(size * 0.75);
                // One params object is shared by every logo, so all thumbnails get the same size.
                // Any change to it affects all of them.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, height);
                params.setMargins(0, 0, 0, 0);
                try {
                    for (int i = 0; i < clients.length(); i++) {
                        JSONObject client = clients.getJSONObject(i);
                        final ImageView logoImg = new ImageView(activity);
                        logoImg.setLayoutParams(params);
                        Ion.with(logoImg).load(client.getString("image_url"));
                        leadImgsLayout.addView(logoImg);
                        logoImg.setOnClickListener(v -> {
                            Utilities.openCreditLeadCalcPage(activity, client, cta, ad_slug);
                        });
                    }
                } catch(JSONException ex) {}
            });
        } catch (JSONException e) {
        }

    }

    private void showComments(boolean isAutoPush){
        try {
            Intent intent = new Intent(activity, CommentsAdActivity.class);
            JSONObject commentsObj = new JSONObject();
            commentsObj.put("ad_id", ad_id);
            commentsObj.put("ad_user_id", ad_user_id);
            commentsObj.put("user_id", user_id);
            commentsObj.put("loggedin_dealer_id", loggedin_dealer_id);
            commentsObj.put("dealer_id", dealer_id);
            commentsObj.put("endpoint", endpoint);
            commentsObj.put("numOfComments", numOfComments);
            commentsObj.put("comment_allowed", comment_allowed);
            commentsObj.put("isAutoPush", isAutoPush);
            commentsObj.put("comment_id", comment_id);
            intent.putExtra("data", commentsObj.toString());
            // This uses request code 1, the same as openProduct. onActivityResult tells the
            // results apart by their extras.
            startActivityForResult(intent, 1);
            // The flag is stored after the activity launch has been requested, so it reflects the
            // most recent call.
            this.isAutoPush = isAutoPush;
        } catch(JSONException e) {}
    }

    public void addFavorite() {
        // Ads without a positive id are ignored, and no request is sent.
        if (ad_id <= 0) return;

        progressDialog.show();
        if (SharedData.isLoggedIn) {
            ApiRestClient.post("/" + endpoint + "/" + ad_id + "/favourite", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        // Only an "outcome" of "success" changes the favorite state. Any other
                        // outcome just hides the dialog.
                        if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                            addFavoriteSuccess();
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    }
                    progressDialog.hide();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] header, Throwable e, JSONObject response) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    progressDialog.hide();
                }
            });
        }
    }

    public void removeFavorite()
    {
        if (ad_id <= 0) return;

        progressDialog.show();
        if (SharedData.isLoggedIn) {
            ApiRestClient.delete("/" + endpoint + "/" + ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                            removeFavoriteSuccess();
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    }
                    progressDialog.hide();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] e, Throwable error, JSONObject response) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    progressDialog.hide();
                }
            });
        }
    }

    private void addFavoriteSuccess() {
        is_favorite = true;
        setFavoriteMenuItem();
        String message = getResources().getString(R.string.ad_added_to_favorites);
        Utilities.showToastMsg(activity, message);
        // Setting this flag makes the favorites list reload the next time it reads the flag.
        SharedData.refreshFavoritesCabinet = true;
    }

    private void removeFavoriteSuccess() {
        is_favorite = false;
        setFavoriteMenuItem();
        SharedData.refreshFavoritesCabinet = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent){
        super.onActivityResult(requestCode, resultCode, dataIntent);

        // Only the first matching extra is handled. "data" wins over "numOfComments", which wins
        // over "product_id", which wins over "request_res_code". Comments and products both use
        // request code 1, so these extras are what tell the results apart.
        if(resultCode == Activity.RESULT_OK && dataIntent != null) {
            if(dataIntent.hasExtra("data")) {
                String data = dataIntent.getStringExtra("data");
                isEditSuccess = dataIntent.getBooleanExtra("isEditSuccess", false);
                buildAdDetails(data);
                incrementVisitor("?no_counter=1&community_car_details=1");
                final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                mScrollView.smoothScrollTo(0, 0);
            } else if (dataIntent.hasExtra("numOfComments")) {
                int value = 0;
                // If the extra is absent, the current count is kept. The count of new comments is
                // passed as 0.
                numOfComments = dataIntent.getIntExtra("numOfComments", numOfComments);
                String buttonText = Utilities.commentsTotalAndNew(numOfComments, value, activity);
                LinearLayout commentsBtn = view.findViewById(R.id.comments_btn);
                TextView btnText = (TextView) commentsBtn.findViewById(R.id.comments_btn_txt);
                btnText.setText(buttonText);
            } else if (dataIntent.hasExtra("product_id")) {
                if (dataIntent.getIntExtra("product_id", 0) == 30) {
                    try {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));
                        final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                        mScrollView.smoothScrollTo(0, 0);
                        setButtonsToActiveAd();
                        // The local status becomes 1 so that later checks on the ad object, such
                        // as the status test in the credit lead form, treat the ad as active
                        // without a reload.
                        adObject.put("status", 1);
                    } catch(JSONException e) {}
                } else if (dataIntent.getIntExtra("product_id", 0) == 23) {
                    getAd(ad_id);
                } else if (dataIntent.getIntExtra("product_id", 0) == 35) {
                    TextView mashina_plus_history_price_txt = view.findViewById(R.id.mashina_plus_history_price_txt);
                    if (app.isMashinaPlus()) {
                        mashina_plus_history_price_txt.setText(R.string.price_change_history);
                   } else {
                        mashina_plus_history_price_txt.setText(R.string.connect_mashina_plus);
                    }
                    showPriceStatsBlock(averagePriceJsonObj);
                } else {
                    final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                    mScrollView.smoothScrollTo(0, 0);
                    // Paid dates are fetched again before the paid-service actions are rebuilt, so
                    // the actions reflect the new purchase.
                    updateAdPaidDates(ad_id, () -> buildPaidServicesActions());
                }
                // This is set for every product result, whatever its id, and is read back through
                // getIsRestoredAd.
                isRestoredSuccess = true;
            } else if (dataIntent.hasExtra("request_res_code") && dataIntent.getIntExtra("request_res_code", 0) == 1000) {
                showPriceStatsBlock(averagePriceJsonObj);
            }
        }
    }

    public boolean getIsEditSuccess() {
        return isEditSuccess;
    }

    public boolean getIsFavoriteAction() {
        return isFavoriteAction;
    }
    public boolean getIsRestoredAd() {
        return isRestoredSuccess;
    }
    public void setIsRestoredAd(boolean status) {
        isRestoredSuccess = status;
    }

    public boolean getIsFavorite() {
        return is_favorite;
    }

    private void onCall(String phoneNumber) {
        String number = phoneNumber;
        // For this case, the banner's phone replaces the ad's number when it is present and
        // non-empty. A missing banner or phone leaves the ad number in use.
        if (isLastAdCall) {
            try {
                JSONObject banner = (JSONObject) adObject.get("banner");
                String bannerPhone = banner.getString("phone");
                if (bannerPhone != null && !bannerPhone.isEmpty()) {
                    number = bannerPhone;
                }
            } catch (JSONException e) {}
        }
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
        // permission.
        Intent i = new Intent(Intent.ACTION_DIAL);
        try {
            // The number is trimmed and URI-encoded so that characters such as '#' or spaces are
            // not read as URI syntax.
            i.setData(Uri.parse("tel:" + Uri.encode(number.trim())));
            startActivity(i);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            // The call event is logged only after the dialer starts without a SecurityException.
            mFirebaseAnalytics.logEvent("call_start", bundle);
        } catch (SecurityException e) {
            Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 must match the request code used when asking for the permission. The stored
        // phoneNumber is dialled only when the first result is granted.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(phoneNumber);
            }
        }
    }

    private void openProduct(int product_id) {
        LinkedHashMap<String, JSONObject> data = app.getMapData("products");
        // Product keys are ids stored as strings. An id that is not in the map opens nothing.
        if(data.containsKey(String.valueOf(product_id))) {
            JSONObject product = data.get(String.valueOf(product_id));
            Intent intent = new Intent(activity, BuyProductActivity.class);
            intent.putExtra("ad_slug", ad_slug);
            intent.putExtra("ad_id", ad_id);
            intent.putExtra("type_id", type_id);
            intent.putExtra("product", product.toString());
            intent.putExtra("date_until", "");
            startActivityForResult(intent, 1);
        }
    }
}
