package com.selbevia.mashinakg.ads;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.ui.platform.ComposeView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.ads.presentation.model.CreateCreditApplicationKt;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.ads.ui.CalculatorFragmentKt;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.analytics.events.credit.CreditErrorType;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.domain.MisingDataType;
import com.selbevia.mashinakg.postad.uii.AdCreditDataActivity;
import com.selbevia.mashinakg.postad.uii.PostAdDialogFragment;
import com.selbevia.mashinakg.utils.DialogType;
import com.selbevia.mashinakg.utils.UtilsKt;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    private SharedData app;
    public String ad_slug;
    private Activity activity;
    private JSONObject adObject;
    private int ad_id;
    private CreditAutoViewModel creditAutoViewModel;
    private LinearLayout credit_ad_badge_layout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean isLastAdCall;
    private LinearLayout paid_services_expandable_lt;
    private int user_id;
    private int lengthOfImages;
    private View view;
    private CustomProgressDialog progressDialog;
    private String video_url = "";
    /**
     * Used as the key for one credit application attempt. It is replaced with a new random value
     * after either the success or the error callback, so a retry before a callback reuses it and a
     * later attempt gets a new one.
     */
    private UUID uuid = UUID.randomUUID();

@Override
public void doLastAdBanner(Context contex) {
    try {

        // A missing banner or campaign ends the method without any navigation or event.
        JSONObject object = (JSONObject) adObject.get("banner");
        String campaign = object.getString("campaign");
        // A non-empty phone takes precedence over the url: the banner offers a call instead of
        // opening a link.
        if (!object.isNull("phone") && !object.getString("phone").isEmpty()) {
            final Object phone = object.get("phone");
            final AlertDialog.Builder alert = new AlertDialog.Builder(contex);

            // The phone is shown with a leading plus, but onCall receives the raw value.
            alert.setMessage("+" + phone).setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.call),
                            (dialog, id) -> {
                                // Marks the call as coming from the last-photo banner before
                                // onCall runs.
                                isLastAdCall = true;
                                onCall(phone.toString());
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                                params.putString("campaign", campaign);
                                params.putString("banner", "last-photo");
                                mFirebaseAnalytics.logEvent("banner_call", params);
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            (dialog, id) -> dialog.dismiss());
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {

            String url = object.getString("url");
            // Matching is by substring anywhere in the url, and checkvin is tested first.
            // Plate-check links open the same screen with isPlateChecked set.
            if(url.contains("mashina.kg/checkvin")) {
                startActivity(new Intent(contex, VinCheckActivity.class));
            }else if(url.contains("mashina.kg/carcheck") || url.contains("mashina.kg/checkplate")) {
                Intent intent = new Intent(contex, VinCheckActivity.class);
                intent.putExtra("isPlateChecked", true);
                startActivity(intent);
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            }
            // Same parameters as the call and impression events, so the three can be compared per
            // campaign and differ only by event name.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            params.putString("campaign", campaign);
            params.putString("banner", "last-photo");
            mFirebaseAnalytics.logEvent("banner_click", params);
        }
    } catch (JSONException e) {
    }
}

@Override
public void sendAdLastViewedEvent() {
    try {
        JSONObject object = (JSONObject) adObject.get("banner");
        String campaign = object.getString("campaign");

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        params.putString("campaign", campaign);
        params.putString("banner", "last-photo");
        mFirebaseAnalytics.logEvent("banner_impression", params);

    } catch (JSONException e) {
    }
}

@Override
public void doPlayVideo(Context con) {
    try {

        // Playback is gated on the field, while the id is taken from the ad's own video_url.
        if (video_url.length() > 0) {
            String videoId = Utilities.extractVideoId(adObject.get("video_url").toString());
            Intent intent = new Intent(activity, YoutubePlayerActivity.class);
            intent.putExtra("video_id", videoId);
            // Started from the host activity with request code 1, so the result goes to the
            // activity.
            activity.startActivityForResult(intent, 1);
        }
    } catch (JSONException e) {
    }
}

@Override
public void onResume() {
    super.onResume();
    // This label is the analytics screen name; changing it starts a separate series in reports.
    mFirebaseAnalytics.setCurrentScreen(activity, "Детали объявления", null);
}

@Override
public void onSimilarItemClick(int position, JSONObject object) {
    try {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("ad_id", object.getInt("ad_id"));
        intent.putExtra("entry_point", EntryPoints.AD_DETAIL.name());
        activity.startActivityForResult(intent, 1);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, object.getString("ad_id"));
        mFirebaseAnalytics.logEvent("cardetails_repairparts_block", params);
    } catch (JSONException e) {
    }
}

/**
 * The parameter is used as the width bound, while the height is left unspecified so measuring
 * yields the content's natural height. The view is made visible before the animation grows it from
 * 0.
 */
private void expand(int height) {
    paid_services_expandable_lt.setVisibility(View.VISIBLE);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    paid_services_expandable_lt.measure(widthSpec, heightSpec);
    ValueAnimator mAnimator = slideAnimator(0, paid_services_expandable_lt.getMeasuredHeight());
    mAnimator.start();
}

/**
 * Animates from the current height down to 0, then hides the layout and swaps the arrows only once
 * the animation ends. The layout height stays 0, and expand starts from 0 again anyway.
 */
private void collapse(ImageView image_arrow_down, ImageView image_arrow_up) {
    int finalHeight = paid_services_expandable_lt.getHeight();
    ValueAnimator mAnimator = slideAnimator(finalHeight, 0);
    mAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Do Nothing
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            paid_services_expandable_lt.setVisibility(View.GONE);

            image_arrow_down.setVisibility(View.VISIBLE);
            image_arrow_up.setVisibility(View.GONE);
            //Height=0, but it set visibility to GONE
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Do Nothing.
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Do Nothing.
        }
    });
    mAnimator.start();
}

/**
 * Each frame writes the value into the layout height; setLayoutParams is needed for the new height
 * to be laid out.
 */
private ValueAnimator slideAnimator(int start, int end) {
    ValueAnimator animator = ValueAnimator.ofInt(start, end);
    animator.addUpdateListener(valueAnimator -> {
        //Update Height
        int value = (Integer) valueAnimator.getAnimatedValue();

        ViewGroup.LayoutParams layoutParams = paid_services_expandable_lt.getLayoutParams();
        layoutParams.height = value;
        paid_services_expandable_lt.setLayoutParams(layoutParams);
    });
    return animator;
}

/**
 * Limits the calculator-shown report to once per fragment instance.
 */
boolean calculatorTracked = false;
/**
 * For the ad's owner, three separate checks run in order, and a later block overrides an earlier
 * one. For example, with is_autocredit_eligible null and isOwnAd true, the badge is first shown
 * and then hidden again in favour of the seller banner. Other viewers see the calculator and buyer
 * banner only when eligibility is 1.
 */
private void showCreditInfo(boolean isOwnAd) throws JSONException {
    // Ownership needs a login and a matching user_id. A null user_id counts as not the owner, and
    // isOwnAd is consulted only inside this branch.
    if (SharedData.isLoggedIn && !adObject.isNull("user_id") && adObject.getInt("user_id") == user_id) {
        if((!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 1) || isOwnAd) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.credit_banner_container).setVisibility(View.GONE);
        }
        // The seller banner asks the owner to apply. A tap records the loan intent before checking
        // for missing ad data.
        if (adObject.isNull("is_autocredit_eligible")) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.GONE);
            View creditOwnAd = view.findViewById(R.id.credit_banner_container);
            creditOwnAd.setVisibility(View.VISIBLE);
            creditOwnAd.setOnClickListener(view -> {
                creditAutoViewModel.setTakeOutLoanClick(true);
                navigateEditDataForCredit();
            });
            view.findViewById(R.id.credit_banner_button).setVisibility(View.GONE);
            TextView titleTextView = view.findViewById(R.id.credit_banner_title);
            titleTextView.setText(activity.getResources().getString(R.string.credit_banner_seller_title));
            TextView descriptionTextView = view.findViewById(R.id.credit_banner_description);
            descriptionTextView.setText(activity.getResources().getString(R.string.credit_banner_seller_description));
            descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if(!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 0) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.GONE);
            view.findViewById(R.id.credit_banner_container).setVisibility(View.GONE);
        }

    } else if (!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 1) {
        setScrollListener();
        // currency_id 1 selects price_default; any other value selects price_other.
        String price = adObject.getInt("currency_id") == 1 ? adObject.getString("price_default") : adObject.getString("price_other");
        CalculatorFragmentKt.calculatorFragment(view, price, ad_slug, (requestAmount, downPayment, propertyValue, extraValue, termMonths, id, creditType, requestRate) -> {
            // Terms are stored in the view model before the OAuth call starts.
            creditAutoViewModel.initCreditData(creditType, propertyValue, requestAmount, downPayment, extraValue, requestRate);
            callMBankOAuthEndpoint(requestAmount, downPayment, propertyValue, termMonths, id, creditType, requestRate);
            // Returning null satisfies the Kotlin function type the callback implements.
            return null;
        }, errorMessage -> {
            // Calculator errors are reported as product-condition failures.
            creditAutoViewModel.sendApplicationFailed(CreditErrorType.PRODUCT_CONDITIONS_ERROR);
            showCreditErrorDialog();
            return null;
        });
        credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
        credit_ad_badge_layout.setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_banner_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_banner).setOnClickListener(view -> scrollToCalculator());
        View creditOwnAdButton = view.findViewById(R.id.credit_banner_button);
        creditOwnAdButton.setVisibility(View.VISIBLE);
        creditOwnAdButton.setOnClickListener(view -> scrollToCalculator());
        TextView titleTextView = view.findViewById(R.id.credit_banner_title);
        titleTextView.setText(activity.getResources().getString(R.string.credit_banner_buyer_title));
        TextView descriptionTextView = view.findViewById(R.id.credit_banner_description);
        descriptionTextView.setText(activity.getResources().getString(R.string.credit_banner_buyer_description));
        descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}

private void setScrollListener() {
    ScrollView scrollView = view.findViewById(R.id.detail_list_scrollview);
    ComposeView calculatorView = view.findViewById(R.id.calculator);
    scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
        // The scroll listener keeps firing on every scroll; the flag keeps the view-model call to
        // a single report.
        if (!calculatorTracked && UtilsKt.isVisibleOnScreen(calculatorView, 50)) {
            calculatorTracked = true;
            creditAutoViewModel.showedCalculator();
        }
    });
}

private void navigateEditDataForCredit() {
    // If anything is missing, the edit screen gets the whole ad JSON and the set. Otherwise the
    // fast-sell dialog opens directly with the VIN and plate.
    HashSet<MisingDataType> misingDataType = getMisingDataType();

    if (!misingDataType.isEmpty()) {
        Intent intent = new Intent(activity, AdCreditDataActivity.class);
        intent.putExtra("data", adObject.toString());
        intent.putExtra("missing_fields", misingDataType);
        // Started from the fragment, so the result comes back here rather than to the host
        // activity as at 157 and 175.
        startActivityForResult(intent, 1);
    } else {
        try {
            showWantFastSellDialog(adObject.getString("vincode"), adObject.getString("license_plate"));
        } catch (JSONException e) {
        }
    }
}

/**
 * VIN and plate count as missing when null or empty, and images when lengthOfImages is 0. For
 * example, no vincode, an empty plate and 3 images give {VINCODE, LICENSE_PLATE}. A JSONException
 * returns whatever was collected up to that point.
 */
private HashSet<MisingDataType> getMisingDataType() {
    HashSet<MisingDataType> misingDataType = new HashSet<>();
    try {
        if (adObject.isNull("vincode") || adObject.getString("vincode").isEmpty()) {
            misingDataType.add(MisingDataType.VINCODE);
        }

        if (adObject.isNull("license_plate") || adObject.getString("license_plate").isEmpty()) {
            misingDataType.add(MisingDataType.LICENSE_PLATE);
        }

        if (lengthOfImages == 0) {
            misingDataType.add(MisingDataType.IMAGES);
        }
    } catch (JSONException e) {
    }

    return misingDataType;
}

/**
 * Shows progress, fetches the messaging token, then asks the OAuth endpoint for either an
 * access_token, which creates the application, or a redirect_uri, which starts sign-in. Every
 * failure path reports OAUTH_ERROR and shows the generic error dialog.
 */
private void callMBankOAuthEndpoint(final double requestAmount, final double downPayment, final double propertyValue, final int termMonths, final int id, final CreditType creditType, final double requestRate) {
    progressDialog.show();
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        // A token failure reports only sendApplicationFailed, unlike the OAuth failures below,
        // which also call finalFlowFailed.
        if (!task.isSuccessful()) {
            creditAutoViewModel.sendApplicationFailed(CreditErrorType.GET_FCM_TOKEN_ERROR);
            showCreditErrorDialog();
            return;
        }
        String token = task.getResult();
        String credit_url = "https://api.mashina.kg/api/mbank-proxy/v1/oauth/authorize?fsm_token=" + token + "&mashina_user_id=" + app.getUserId_2();

        ApiRestClient.mbankOAuth(credit_url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    // Credit terms are saved on every object response, before access_token is
                    // examined, so they are also stored when the redirect path is taken.
                    CreditData.Companion.saveCreditData(new CreditData(requestAmount, downPayment, propertyValue, termMonths, ad_id, ad_slug, id, creditType, requestRate));
                    if (data.has("access_token") && !data.isNull("access_token")) {
                        String access_token = data.getString("access_token");
                        // A null or empty token falls through to the redirect_uri check below
                        // instead of creating an application.
                        if (!access_token.isEmpty()) {
                            app.saveStringToPref("mbank_id", access_token);
                            CreateCreditApplicationKt.createCreditApplication(requireActivity(), access_token, requestAmount, downPayment, propertyValue, termMonths, ad_slug, id, creditType, requestRate, uuid, false, () -> {
                                // Rotated on both outcomes so the next attempt is not sent with a
                                // key that was already used.
                                uuid = UUID.randomUUID();
                                createCreditApplicationSuccess();
                                return null;
                            }, (error -> {
                                uuid = UUID.randomUUID();
                                handleErrorCreateCreditApplication(error, access_token, creditType);
                                return null;
                            }));
                            // Returning here keeps the redirect dialog from also opening when a
                            // usable token was found.
                            return;
                        }
                    }

                    if (data.has("redirect_uri")) {
                        String redirectUri = data.getString("redirect_uri");
                        progressDialog.hide();
                        showMbankIdDialog(redirectUri, creditType);
                    }
                } catch (JSONException e) {
                    creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                    creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, null, e.getMessage());
                    showCreditErrorDialog();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, null);
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray obj) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }
        });
    });
}

/**
 * Error codes arrive as strings; safeParseInt gives analytics the numeric form. An existing
 * application is reported through its own event rather than as a failure, and its dialog receives
 * the token. Any unlisted code takes the generic path.
 */
private void handleErrorCreateCreditApplication(String error, String access_token, CreditType creditType) {
    switch (error) {
        case "40903":
            creditAutoViewModel.sendApplicationAlreadyExist();
            showAnotherApplicationDialog(access_token);
            break;
        case "40002":
            sendCreateCreditErrorAnalytics(CreditErrorType.AGE_CREDIT_ERROR, UtilsExtKt.safeParseInt(error), null);
            showAgeCreditErrorDialog(creditType);
            break;
        case "40008":
            sendCreateCreditErrorAnalytics(CreditErrorType.AGE_AFTER_CREDIT_ERROR, UtilsExtKt.safeParseInt(error), null);
            showAgeAfterCreditErrorDialog(creditType);
            break;
        case "42901":
            sendCreateCreditErrorAnalytics(CreditErrorType.LIMIT_APPLICATION_ERROR, UtilsExtKt.safeParseInt(error), null);
            showLimitApplicationDialog();
            break;
        default:
            sendCreateCreditErrorAnalytics(CreditErrorType.UNKNOWN_ERROR, UtilsExtKt.safeParseInt(error), null);
            showCreditErrorDialog();
            break;
    }
}

/**
 * Both failure events are always sent as a pair.
 */
private void sendCreateCreditErrorAnalytics(CreditErrorType errorCode, Integer statusCode, String errorMessage) {
    creditAutoViewModel.sendApplicationFailed(errorCode);
    creditAutoViewModel.finalFlowFailed(errorCode, statusCode, errorMessage);
}

private void showAgeCreditErrorDialog(CreditType creditType) {
    // Progress is hidden even if the activity is gone; the dialog opens only while it is alive.
    // Credit types other than CREDIT and MURABAH show nothing.
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        switch (creditType) {
            case CREDIT:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_CREDIT_ERROR, true, null, null, null);
                break;
            case MURABAH:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_MURABAHA_ERROR, true, null, null, null);
                break;
        }
    }
}
}
