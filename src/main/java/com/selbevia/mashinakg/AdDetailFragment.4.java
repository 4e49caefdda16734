/*
 * Shows one ad's details and carries out the actions offered on it. These are a bottom sheet of
 * ways to contact the seller's number and an options menu for favourite, edit and share. An owner
 * action list routes the picked key to up, edit, stats, deactivate, activate, pay or delete, and a
 * price comparison block is built from the analytics endpoint. Most callbacks read shared fields
 * such as phoneNumber, ad_slug, adObject, activity, view and mFirebaseAnalytics, so these must be
 * assigned before any sheet, dialog or request is started. After a successful up, the host
 * activity is finished with a refresh result.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the slider, dialog, bottom sheet and adapter listener interfaces, so this fragment
 * itself is passed as the target or callback of those components.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback,
        SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    /**
     * Identifies the ad in request paths, analytics events and the extra passed to the stats
     * activity.
     */
    public  String  ad_slug;
    /**
     * First path segment for doUp, so the up request goes to /endpoint/slug/up.
     */
    private String  endpoint;
    private int     type_id, service_category_id;
    /**
     * Ad data read by getAveragePrice; it must hold currency_id, sPrice, generation, year, body,
     * engine_volume, steering_wheel and fuel, or the comparison stops at the first missing key
     * through the JSONException catch.
     */
    private JSONObject adObject;
    /**
     * isRestoredSuccess is set once an up succeeds; isFavoriteAction is set whenever the favourite
     * item is tapped, even when the user is sent to log in; isLastAdCall is cleared before a call
     * from the contact sheet.
     */
    private boolean is_favorite, isFavoriteAction, isRestoredSuccess, isLastAdCall;
    /**
     * The contact sheet whose view is wired in bottomSheetDone; each action dismisses it through
     * this field, so it must refer to the sheet being shown.
     */
    private BottomSheetFragment bottomSheetFragment;
    /**
     * Holds the deactivation reason sheet opened by showDeactivateReason.
     */
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    /**
     * Root view the price comparison widgets are looked up in, so it must be set before
     * getAveragePrice receives its response.
     */
    private View view;
    /**
     * Used as given for the call, the clipboard copy, the sms: URI and both WhatsApp send links;
     * no formatting is applied here.
     */
    private String phoneNumber;
    /**
     * Static, so every instance shares it; edit() shows it and onPositiveClick indexes it by the
     * chosen position, so it must not change while the dialog is open. Each entry needs a string
     * key.
     */
    public static ArrayList<JSONObject> editAdActionList;
    /**
     * Context for dialogs, toasts and resources inside callbacks, and the activity that doUp
     * finishes with a result.
     */
    private Activity activity;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called with the contact sheet's view; binds one click handler per action row, all acting on
     * phoneNumber.
     */
    @Override
    public void bottomSheetDone (View view) {
        LinearLayout callActionLt = view.findViewById(R.id.call_action_lt);
        callActionLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the call is placed through onCall, after which the sheet is
                // closed.
                isLastAdCall = false;
                onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout copyLt = view.findViewById(R.id.copy_action_lt);
        copyLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(phoneNumber, getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout smsLt = view.findViewById(R.id.sms_action_lt);
        smsLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The analytics event is logged before the intent starts, so it is recorded
                    // even if no SMS app handles it. The sheet is dismissed only when
                    // startActivity returns normally; otherwise it stays open behind the error
                    // dialog.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("sms_send", bundle);
                    String msg = getResources().getString(R.string.request_from_mashina);
                    // The message text goes in the sms_body extra. SecurityException and
                    // ActivityNotFoundException are turned into an error dialog.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    smsIntent.putExtra("sms_body", msg);
                    startActivity(smsIntent);
                    bottomSheetFragment.dismiss();
                } catch (SecurityException | ActivityNotFoundException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
                }
            }
        });

        LinearLayout whatsAppLt = view.findViewById(R.id.whatsapp_action_lt);
        whatsAppLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the public send link with an empty text parameter. The install check
                // happens at click time, the event is logged only after the intent starts, and the
                // sheet closes whether or not the app is installed.
                String url = "https://api.whatsapp.com/send?phone="+ phoneNumber + "&text=";
                Intent whatsappIntent = new Intent(android.content.Intent.ACTION_VIEW);
                whatsappIntent.setData(Uri.parse(url));
                if (Utilities.isAppInstalled(activity, "com.whatsapp")) {
                    whatsappIntent.setPackage("com.whatsapp");
                    startActivity(whatsappIntent);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp", bundle);
                } else {
                    Utilities.showDialog(activity, getResources().getString(R.string.whatsapp_not_installed));
                }
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout whatsAppBusinessLt = view.findViewById(R.id.whatsapp_business_action_lt);
        // Unlike the plain WhatsApp row, the business row is checked once while binding: if the
        // package is absent the row is hidden and never gets a listener.
        if (Utilities.isAppInstalled(activity, "com.whatsapp.w4b")) {
            whatsAppBusinessLt.setVisibility(View.VISIBLE);
            whatsAppBusinessLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String businessUrl = "https://api.whatsapp.com/send?phone="+ phoneNumber + "&text=";
                    Intent whatsAppBusinessIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    whatsAppBusinessIntent.setData(Uri.parse(businessUrl));
                    whatsAppBusinessIntent.setPackage("com.whatsapp.w4b");
                    startActivity(whatsAppBusinessIntent);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp_business", bundle);
                    bottomSheetFragment.dismiss();
                }
            });
        } else {
            whatsAppBusinessLt.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for every item, handled ones included, so the event is not reported as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_favorite) {
            // Set before the login check, so it is true even when the login page opens instead of
            // a toggle.
            isFavoriteAction = true;
            if (SharedData.isLoggedIn) {
                // is_favorite decides the direction: a saved ad is removed, otherwise it is added.
                if (is_favorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
            } else {
                Utilities.showToastMsg(activity, getResources().getString(R.string.login_to_save_favorites));
                Utilities.openLoginPage(getActivity());
            }
        } else if (itemId == R.id.menu_item_edit) {
            edit();
        } else if (itemId == R.id.menu_item_share) {
            share();
        }
        return false;
    }

    /**
     * Shows the owner actions from editAdActionList as a radio dialog, passing the list as its
     * JSON text; setTargetFragment makes this fragment receive onPositiveClick with the tapped
     * index.
     */
    private void edit() {
        // dialog fragment
        AlertDialogRadioFragment listDialogFragment = new AlertDialogRadioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.action));
        bundle.putInt("position", -1);
        bundle.putString("list", editAdActionList.toString());
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setTargetFragment(this, 0);
        listDialogFragment.show(getFragmentManager(), "alert_dialog_radio");
    }

    /**
     * Maps the chosen index back to editAdActionList and dispatches on its key. An unknown key
     * does nothing, and an entry without a key throws JSONException, which is swallowed, so the
     * tap is ignored.
     */
    @Override
    public void onPositiveClick(int position) {
        try {
            JSONObject selectedObject = editAdActionList.get(position);
            if (selectedObject.getString("key").equals("up")) {
                doUp();
            } else if (selectedObject.getString("key").equals("edit")) {
                doEdit();
            } else if (selectedObject.getString("key").equals("stats")) {
                showStats();
            } else if (selectedObject.getString("key").equals("deactivate")) {
                // Deactivation takes two steps: this confirmation, then the reason sheet from
                // showDeactivateReason.
                String msg = getResources().getString(R.string.are_you_sure_to_inactivate_ad);
                showInActivateDialog(activity, msg);
            } else if (selectedObject.getString("key").equals("activate")) {
                // Activation here skips the confirmation in showActivateDialog and opens the same
                // product directly.
                openProduct(23);
            } else if (selectedObject.getString("key").equals("pay")) {
                Utilities.showPayDialog(this, activity, ad_slug, type_id, service_category_id);
            } else if (selectedObject.getString("key").equals("delete")) {
                // Deletion happens only after the yes button of showDeleteDialog.
                String msg = getResources().getString(R.string.are_you_sure_to_delete_ad);
                showDeleteDialog(activity, msg);
            }
        } catch (JSONException e) {
            // nothing to do here
        }
    }

    /**
     * Parses HTML into styled text: API 24 and newer get the legacy mode flag, older versions use
     * the one-argument form, whose deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Requests /public/analytics with params appended as the query. When at least two comparable
     * ads exist, it shows a summary comparing this ad's price with their average, a link to those
     * ads, an accuracy label and an optional chart. params is expected to carry ?filter= followed
     * by the id, since the link strips that text to rebuild the filter. Failure callbacks and
     * array responses do nothing, so the block stays hidden.
     */
    private void getAveragePrice(final String params) {
        ApiRestClient.getRaw("/public/analytics" + params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Each step is gated: a missing outcome, any outcome other than success or a
                    // non-numeric count leaves the block hidden.
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // count arrives as a string and is checked before parseInt, so a
                            // non-numeric value cannot throw there.
                            if (Utilities.isNumericString(jsonObject.getString("count"))) {
                                final int count = Integer.parseInt(jsonObject.getString("count"));
                                // With fewer than two ads there is nothing to compare, so nothing
                                // is shown.
                                if (count >= 2) {
                                    view.findViewById(R.id.averagePrice_lt).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.averagePrice_title_txt).setVisibility(View.VISIBLE);
                                    String average_price = "";
                                    // comparing
                                    float rate = Float.parseFloat(jsonObject.getString("rate"));
                                    float avgPriceFloat = Float.parseFloat(jsonObject.getString("average_price"));
                                    // The average is divided by rate; the ad price gets the same
                                    // division only when currency_id is 1, so both sides end in
                                    // one unit. Example: average_price 1750000 with rate 87.5
                                    // gives 20000.
                                    avgPriceFloat = avgPriceFloat / rate;
                                    float costFloat;
                                    if (adObject.getString("currency_id").equals("1")) {
                                        costFloat = Float.parseFloat(adObject.getString("sPrice"));
                                        costFloat = costFloat / rate;
                                    } else {
                                        costFloat = Float.parseFloat(adObject.getString("sPrice"));
                                    }
                                    // Rounding both to whole units treats near-equal prices as
                                    // equal: 19999.6 and 20000.4 both round to 20000.
                                    if (Math.round(avgPriceFloat) == Math.round(costFloat)) {
                                        average_price = getResources().getString(R.string.price_equals_with_average_price) + "<br />";
                                    } else if (costFloat < avgPriceFloat) {
                                        // percentage rounded to two decimals
                                        double percent = Math.round(((avgPriceFloat - costFloat) / avgPriceFloat) * 100f * 100.0) / 100.0;
                                        // Example: average 20000 and price 17500 give (2500 /
                                        // 20000) * 100 = 12.5 percent; multiplying by 100,
                                        // rounding and dividing by 100 keeps two decimals.
                                        String percentStr = activity.getResources().getString(R.string.at_cheaper, String.valueOf(percent));
                                        percentStr = "<b><font color='#32771c'>" + percentStr + "</font></b>";
                                        percentStr = activity.getResources().getString(R.string.this_car_than_average_price, percentStr);
                                        average_price = percentStr + "<br />";
                                    } else {
                                        // Mirror of the cheaper branch with the difference
                                        // reversed, still divided by the average: a price of 23000
                                        // against 20000 gives 15.0 percent.
                                        double percent = Math.round(((costFloat - avgPriceFloat) / avgPriceFloat) * 100f * 100.0) / 100.0;
                                        String percentStr = activity.getResources().getString(R.string.at_expensive, String.valueOf(percent));
                                        percentStr = "<b><font color='#ff0000'>" + percentStr + "</font></b>";
                                        percentStr = activity.getResources().getString(R.string.this_car_than_average_price, percentStr);
                                        average_price = percentStr + "<br />";
                                    }
                                    String ability = "";
                                    // Accuracy label from the sample size: 2 to 10 ads is low, 11
                                    // to 30 middle, above 30 high; count is at least 2 here, so
                                    // one label is always chosen.
                                    if (count <= 10) {
                                        ability = activity.getResources().getString(R.string.estimate_low);
                                    } else if (count <= 30) {
                                        ability = activity.getResources().getString(R.string.estimate_middle);
                                    } else if (count > 30) {
                                        ability = activity.getResources().getString(R.string.estimate_high);
                                    }
                                    // Describes the compared group from adObject: generation and
                                    // year, body, steering wheel with the engine volume added only
                                    // when non-empty, and fuel, followed by the rounded average in
                                    // dollars.
                                    String countCars = adObject.getString("generation") + " " + adObject.getString("year");
                                    countCars = countCars + " " + activity.getResources().getString(R.string.year_unit) + ", ";
                                    String bodyPart = adObject.getString("body") + ", ";
                                    String steeringWheel = "";
                                    if (!adObject.getString("engine_volume").isEmpty()) {
                                        String engine_volume = ", " + activity.getResources().getString(R.string.volume).toLowerCase() + " " + adObject.getString("engine_volume");
                                        steeringWheel = activity.getResources().getString(R.string.steering_wheel).toLowerCase() + " " + adObject.getString("steering_wheel") + engine_volume + ", ";
                                    } else {
                                        steeringWheel = activity.getResources().getString(R.string.steering_wheel).toLowerCase() + " " + adObject.getString("steering_wheel") + ", ";
                                    }
                                    String fuel = adObject.getString("fuel") + " - ";
                                    countCars = "<b>" + countCars + bodyPart + steeringWheel + fuel + "<font color='#008ac9'>$ " + Math.round(avgPriceFloat) + "</font></b><br />";
                                    countCars = countCars + average_price;
                                    // The count is passed in as the opening of a link with href
                                    // '#'; the closing tags are appended after the whole formatted
                                    // plural string, so the link runs from the count to the end of
                                    // that string.
                                    countCars = countCars + activity.getResources().getQuantityString(R.plurals.we_compared_x_ads, jsonObject.getInt("count"), "<b><a href='#'><font color='#008ac9'>" + jsonObject.getString("count")) + "</font></a></b><br />";
                                    countCars = countCars + activity.getResources().getString(R.string.analysis_accuracy, "<b><font color='#5ca9a1'>" + ability + "</font></b>");
                                    TextView contentTxt = (TextView) view.findViewById(R.id.averagePrice_txt);

                                    final String finalParams = params;
                                    // Html turns the anchor into a URLSpan pointing at '#'; each
                                    // one is swapped for a ClickableSpan over the same range and
                                    // flags, so a tap opens the matching ads list instead of
                                    // following the link.
                                    Spanned spanned = fromHtml(countCars);
                                    SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
                                    URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);
                                    for (final URLSpan span : urlSpans) {
                                        int start = builder.getSpanStart(span);
                                        int end = builder.getSpanEnd(span);
                                        int flags = builder.getSpanFlags(span);
                                        ClickableSpan clickable = new ClickableSpan() {
                                            public void onClick(View view) {
                                                // Strips ?filter= from the request params to recover
                                                // the filter id, then opens AdsResultListFragment
                                                // with it as &filter=id on the back stack, so back
                                                // returns here.
                                                final String id = finalParams.replace("?filter=","");
                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                String tag = "adsResultFragment";
                                                AdsResultListFragment fragment = AdsResultListFragment.newInstance(1, "search", "favorites", "&" + "filter=" + id, -1);
                                                fm.beginTransaction().add(R.id.frame_layout, fragment, tag).addToBackStack(tag).commit();
                                            }
                                        };
                                        builder.setSpan(clickable, start, end, flags);
                                        builder.removeSpan(span);
                                    }
                                    contentTxt.setText(builder);
                                    // Without LinkMovementMethod the TextView would not deliver
                                    // taps to the ClickableSpan.
                                    contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
                                    // price stats
                                    if (jsonObject.has("chart") && !jsonObject.isNull("chart")) {
                                        String statsUrl;
                                        int placeholder;
                                        // Only the chart key is checked for presence; in night
                                        // mode chart_dark is read instead, and if it is missing
                                        // getString throws, which ends the method through the
                                        // catch below before the stats button is shown.
                                        if (Utilities.isNightMode(activity)) {
                                            statsUrl = jsonObject.getString("chart_dark");
                                            placeholder = R.drawable.no_image_square_dark;
                                        } else {
                                            statsUrl = jsonObject.getString("chart");
                                            placeholder = R.drawable.no_image_square;
                                        }
                                        RelativeLayout statsLt = (RelativeLayout) view.findViewById(R.id.price_stats_image_lt);
                                        statsLt.setVisibility(View.VISIBLE);
                                        ImageView imageView = statsLt.findViewById(R.id.price_stats_image_view);
                                        // Ion loads the chart into the image, showing the theme's
                                        // placeholder while loading and on error.
                                        Ion.with(imageView)
                                                .placeholder(placeholder)
                                                .error(placeholder)
                                                .load(statsUrl);
                                        statsLt.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent priceStatisticsIntent = new Intent(activity, PriceStatsActivity.class);
                                                priceStatisticsIntent.putExtra("slug", ad_slug);
                                                startActivity(priceStatisticsIntent);
                                            }
                                        });
                                    }
                                    // The stats button appears whenever the comparison is shown,
                                    // with or without a chart, and opens the same
                                    // PriceStatsActivity as the chart.
                                    Button priceStatsButton = (Button) view.findViewById(R.id.price_stats_btn);
                                    priceStatsButton.setVisibility(View.VISIBLE);
                                    priceStatsButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent priceStatisticsIntent = new Intent(activity, PriceStatsActivity.class);
                                            priceStatisticsIntent.putExtra("slug", ad_slug);
                                            startActivity(priceStatisticsIntent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // invalid json response
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }
        });
    }

    /**
     * Offers three deactivation reasons with ids 1 to 3 in a custom bottom sheet; this fragment is
     * set as its callback, so the choice returns through its
     * BottomSheetCustomFragment.CallbackClass method. A JSONException while building the list is
     * swallowed and no sheet is shown.
     */
    private void showDeactivateReason() {
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put("id", 1).put("name", getResources().getString(R.string.sold_on_mashinakg)));
            jsonArray.put(new JSONObject().put("id", 2).put("name", getResources().getString(R.string.sold_on_elsewhere)));
            jsonArray.put(new JSONObject().put("id", 3).put("name", getResources().getString(R.string.sold_on_withdrawn)));
            ItemObj obj = new ItemObj(getResources().getString(R.string.why_deactivate_reason), "",
                    0, "select_deactivate_reason", false, false, -1);
            bottomSheetChoosePhone = new BottomSheetCustomFragment(obj, jsonArray, activity);
            bottomSheetChoosePhone.setCallback(AdDetailFragment.this);
            bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
        } catch (JSONException e) {
        }
    }

    /**
     * Confirmation for activation: yes calls openProduct(23), no only closes the dialog.
     */
    private void showActivateDialog(Context this_context, String text) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this_context);
        builder1.setMessage(text);
        // Not cancelable, so back or an outside tap cannot close it and the user must pick a
        // button; the other two dialogs below do the same.
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openProduct(23);
                    }
                });
        builder1.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Confirms deactivation; the positive button moves on to the reason sheet rather than
     * deactivating at once.
     */
    private void showInActivateDialog(Context this_context, String text) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this_context);
        builder1.setMessage(text);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                getResources().getString(R.string.inactive_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showDeactivateReason();
                    }
                });
        builder1.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Confirms deletion; doDelete runs only from the yes button.
     */
    private void showDeleteDialog(Context this_context, String text) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this_context);
        builder1.setMessage(text);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDelete();
                    }
                });
        builder1.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Bumps the ad with a POST to /endpoint/slug/up and no body. On success it shows a toast, sets
     * isRestoredSuccess and finishes the host activity with RESULT_OK and doRefresh true, so the
     * caller can reload.
     */
    private void doUp() {
        String url = "/" + endpoint + "/" + ad_slug + "/up";
        ApiRestClient.post(url, null, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_upped));
                isRestoredSuccess = true;
                Intent intentRefresh = new Intent();
                intentRefresh.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, intentRefresh);
                activity.finish();
            }

            // A JSON failure body whose outcome is error shows its data.user_message; any other
            // JSON failure or a missing key stays silent, and plain-text failures and array
            // successes below are ignored.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if (response != null
                            && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        Utilities.showToastMsg(activity, data.getString("user_message"));
                    }
                } catch (JSONException e) {
                    // do nothing
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }
        });
    }

}
