/*
 * Shows a vehicle report for the license plate passed in the launching intent, using two
 * independent requests started from onCreate. The basic check fills the attribute table and the
 * owner-period list. When the vehicle and the products map allow it, that check also reveals an
 * offer for a paid extended report. When the products map has key "26", a second request fills an
 * ad-history block and a horizontal list of active ads. Buying either report goes from a
 * confirmation in openBuyDialog to the purchase POST in buyExtendedCarcheck, whose success opens
 * the returned PDF link through openSuccessDialog and rewires the extended buy button. The shared
 * progressDialog only covers the purchase request, while each lookup has its own inline progress
 * bars.
 */
package com.selbevia.mashinakg.carcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen built on RootActivity, from which it uses the inherited toolbar, app (the products map
 * source) and mFirebaseAnalytics fields. All views it touches are looked up by id in
 * content_car_check_results, so that layout must contain every id used below.
 */
public class CarCheckResultsActivity extends RootActivity {

    /**
     * Modal spinner for the purchase request only: shown in buyExtendedCarcheck, hidden by each of
     * its callbacks, and dismissed in onDestroy.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_car_check_results, true);
        setTitle(getResources().getString(R.string.carcheck_results));


        // Created before any request is sent, so it already exists by the time a purchase button
        // can call buyExtendedCarcheck.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // The toolbar arrow closes the screen instead of going up the activity hierarchy.
        toolbar.setNavigationOnClickListener(view -> finish());

        // The plate comes from the "plate" extra and must be non-null, because getBasicCarcheck
        // calls isEmpty on it before anything else.
        String plate = getIntent().getStringExtra("plate");
        getBasicCarcheck(plate);

        // The products map is keyed by product id as a string and holds each product's JSON; its
        // id, amount and name are read later when offering a report. The history request is only
        // sent when key "26" is present, so without it the ad-history and active-ads blocks keep
        // their progress bars as the layout defines them.
        LinkedHashMap<String, JSONObject> mapProducts = app.getMapData("products");
        if (mapProducts.containsKey(String.valueOf(26)))
            checkHistoryAndActiveAds(plate, mapProducts.get(String.valueOf(26)));
    }

    /**
     * Rejects an empty plate with a dialog; otherwise logs a "carcheck" analytics event and sends
     * the public check request, whose callbacks either render the result through
     * showCarCheckResults or show the not-found text and hide the extended wrapper.
     */
    private void getBasicCarcheck(final String plate) {
        if (!plate.isEmpty()) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "license_plate");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, plate);
            mFirebaseAnalytics.logEvent("carcheck", params);
            final ProgressBar carcheck_pb = (ProgressBar) findViewById(R.id.carcheck_pb);
            final ProgressBar extended_carcheck_pb = (ProgressBar) findViewById(R.id.extended_carcheck_pb);

            // The timeout is 2 * 60 * 1000 = 120000 ms, two minutes. The plate is appended to the
            // query string as given, without URL encoding.
            ApiRestClient.getRaw("/public/gov/carcheck?license_plate=" + plate, null, 2 * 60 * 1000, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A body without a "status" field is treated as not found: the layout's
                    // default not-found text is shown and the extended block wrapper is hidden.
                    if (response == null || !response.has("status")) {
                        ((TextView) findViewById(R.id.carcheck_not_found_txt)).setVisibility(View.VISIBLE);
                        LinearLayout extended_carcheck_wrap_lt = (LinearLayout) findViewById(R.id.extended_carcheck_wrap_lt);
                        extended_carcheck_wrap_lt.setVisibility(View.GONE);
                    } else {
                        try {
                            // The branch uses the "status" field inside the JSON body, not the
                            // HTTP status code. For example, a body with status 200 renders the
                            // results, status 500 swaps in the not-available message, and any
                            // other value such as 404 shows the default not-found text.
                            if (response.getInt("status") == 200) {
                                showCarCheckResults(response, plate);
                            } else if (response.getInt("status") == 500) {
                                TextView carcheck_not_found_txt = (TextView) findViewById(R.id.carcheck_not_found_txt);
                                carcheck_not_found_txt.setText(getResources().getString(R.string.carcheck_not_available));
                                carcheck_not_found_txt.setVisibility(View.VISIBLE);
                                LinearLayout extended_carcheck_wrap_lt = (LinearLayout) findViewById(R.id.extended_carcheck_wrap_lt);
                                extended_carcheck_wrap_lt.setVisibility(View.GONE);
                            } else {
                                ((TextView) findViewById(R.id.carcheck_not_found_txt)).setVisibility(View.VISIBLE);
                                LinearLayout extended_carcheck_wrap_lt = (LinearLayout) findViewById(R.id.extended_carcheck_wrap_lt);
                                extended_carcheck_wrap_lt.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // Reached when "status" exists but is not a number; nothing is shown,
                            // but the progress bars below are still hidden.
                            Log.d("MyActivity", "4.JSONException = " + response);
                        }
                    }

                    // Runs after every branch above, including the exception path, so neither
                    // spinner stays visible after a JSON object reply.
                    carcheck_pb.setVisibility(View.GONE);
                    extended_carcheck_pb.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    carcheck_pb.setVisibility(View.GONE);
                    extended_carcheck_pb.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObj) {
                    TextView carcheck_not_found_txt = (TextView) findViewById(R.id.carcheck_not_found_txt);
                    try {
                        if (jsonObj == null || !jsonObj.has("status") || jsonObj.getInt("status") != 404) {
                            // getString throws when "outcome" is missing, and that case is handled
                            // by the catch below, which also sets the generic error text.
                            if (jsonObj != null && jsonObj.getString("outcome").equals("error")) {
                                JSONObject dataObj = jsonObj.getJSONObject("data");
                                String userMessage;
                                if (dataObj == null || !dataObj.has("user_message"))
                                    userMessage = getResources().getString(R.string.carcheck_error_response);
                                else
                                    userMessage = dataObj.getString("user_message");
                                carcheck_not_found_txt.setText(userMessage);
                            } else
                                carcheck_not_found_txt.setText(getResources().getString(R.string.carcheck_error_response));
                        }
                    } catch (JSONException e) {
                        // Parse failures anywhere in the error body end in the same generic
                        // message as an unknown error.
                        carcheck_not_found_txt.setText(getResources().getString(R.string.carcheck_error_response));
                    }

                    // Whatever message was chosen, both spinners stop and the extended wrapper is
                    // hidden, so a failed check never offers the paid report.
                    carcheck_pb.setVisibility(View.GONE);
                    extended_carcheck_pb.setVisibility(View.GONE);

                    carcheck_not_found_txt.setVisibility(View.VISIBLE);
                    LinearLayout extended_carcheck_wrap_lt = (LinearLayout) findViewById(R.id.extended_carcheck_wrap_lt);
                    extended_carcheck_wrap_lt.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));

                    carcheck_pb.setVisibility(View.GONE);
                    extended_carcheck_pb.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.carcheck_not_found_txt)).setVisibility(View.VISIBLE);
                    LinearLayout extended_carcheck_wrap_lt = (LinearLayout) findViewById(R.id.extended_carcheck_wrap_lt);
                    extended_carcheck_wrap_lt.setVisibility(View.GONE);
                }
            });
        } else
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
    }

    /**
     * Fills the basic block from the "car" object and the "period" field, then decides between the
     * extended-report offer and its not-found text. Any JSONException stops the rest of the method
     * silently, so rows already added stay on screen and later blocks are not filled.
     */
    private void showCarCheckResults(JSONObject carcheckObj, String plate) {
        try {

            LinearLayout basic_carcheck_lt = (LinearLayout) findViewById(R.id.basic_carcheck_lt);
            basic_carcheck_lt.setVisibility(View.VISIBLE);

            JSONObject vehicle = carcheckObj.getJSONObject("car");

            //Создание табличной части "Информация о автомобиле"
            LayoutInflater inflaterCarInfo = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout info_about_vehicle_lt = (LinearLayout) findViewById(R.id.info_about_vehicle_lt);
            // Each key is used twice: as the name of the string resource for the row label and as
            // the key in the car object. A new key therefore needs a string resource of the same
            // name. Without one, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException, which the JSONException catch does not handle.
            String[] attributes = {"govPlate", "brand", "year", "engineVolume", "motorType", "tintingWindow", "specialNotes"};
            for (String item : attributes) {
                int index = getResources().getIdentifier(item, "string", getPackageName());
                String attributeName = getResources().getString(index);


                // Rows are inflated without a parent and then appended, so their order on screen
                // follows the attributes array.
                View cellView = inflaterCarInfo.inflate(R.layout.row_type_title_subtitle, null, true);
                TextView frontAttributeName = cellView.findViewById(R.id.title_txt);
                frontAttributeName.setText(attributeName + ":");

                TextView attributeValue = cellView.findViewById(R.id.subtitle_txt);

                String value;
                // isNull is true for both an absent key and an explicit null, and values rejected
                // by Utilities.isValidSavedSearchObj also count as missing. specialNotes asks the
                // "missing" plural for quantity 2 and every other attribute asks for 1, so the
                // label can take a different plural form for that row.
                if (vehicle.isNull(item) || !Utilities.isValidSavedSearchObj(vehicle.get(item))) {
                    int numberMissing = (item.equals("specialNotes") ? 2 : 1);
                    value = getResources().getQuantityString(R.plurals.missing, numberMissing, numberMissing);
                } else if (item.equals("brand"))
                    value = vehicle.getString(item) + ' ' + vehicle.optString("model");
                else if (item.equals("tintingWindow"))
                    value = getResources().getString(R.string.to_range) + ' ' + vehicle.getString(item);
                else
                    value = vehicle.getString(item);

                attributeValue.setText(value);

                info_about_vehicle_lt.addView(cellView);
            }

            //Создание табличной части "Количество собственников"
            LinearLayout info_period_lt = (LinearLayout) findViewById(R.id.info_period_lt);

            // "period" can be a single object or an array. getString returns either one as JSON
            // text, and Utilities.isJsonObj tells them apart. A single object becomes row 1 and
            // leaves the title's visibility as the layout sets it.
            if (Utilities.isJsonObj(carcheckObj.getString("period"))) {
                showPeriodOwners(carcheckObj.getJSONObject("period"), 0, info_period_lt, inflaterCarInfo);
            } else {

                TextView info_period_title_txt = (TextView) findViewById(R.id.info_period_title_txt);

                JSONArray periods = carcheckObj.getJSONArray("period");


                // For the array form, the section title is shown only when there is at least one
                // period, and rows are numbered 1, 2, 3 in array order.
                if (periods.length() > 0)
                    info_period_title_txt.setVisibility(View.VISIBLE);
                else
                    info_period_title_txt.setVisibility(View.GONE);

                for (int i = 0; i < periods.length(); i++) {
                    showPeriodOwners(periods.getJSONObject(i), i, info_period_lt, inflaterCarInfo);
                }
            }

            LinkedHashMap<String, JSONObject> mapProducts = app.getMapData("products");
            // The extended block appears only when vehicle.paidVersion is true and the products
            // map holds key "28". A missing paidVersion key is treated as false.
            if (!vehicle.optBoolean("paidVersion") || !mapProducts.containsKey(String.valueOf(28))) {
                // Shown when the vehicle is not marked paidVersion or product "28" is not offered;
                // the extended block itself stays hidden.
                TextView extended_carcheck_not_found_txt = (TextView) findViewById(R.id.extended_carcheck_not_found_txt);
                extended_carcheck_not_found_txt.setVisibility(View.VISIBLE);
            } else {
                LinearLayout extended_carcheck_lt = (LinearLayout) findViewById(R.id.extended_carcheck_lt);
                extended_carcheck_lt.setVisibility(View.VISIBLE);

                JSONObject extendedProduct = mapProducts.get(String.valueOf(28));

                // Copied into final locals so the click listeners below can capture them. The same
                // product's amount and name appear in the confirmation dialog.
                final int product_id = extendedProduct.getInt("id");
                final int amount = extendedProduct.getInt("amount");
                final String product_name = extendedProduct.getString("name");

                LinearLayout extended_carcheck_list_lt = (LinearLayout) findViewById(R.id.extended_carcheck_list_lt);

                TextView extended_carcheck_txt = (TextView) findViewById(R.id.extended_carcheck_txt);
                String extendedStaticText = getResources().getString(R.string.extended_carcheck_title);
                // The title string contains HTML markup, so it goes through Html.fromHtml instead
                // of being set as plain text.
                extended_carcheck_txt.setText(Html.fromHtml(extendedStaticText));


                // The loop follows the same resource-name pattern as the attribute table and
                // currently holds one description key. Its text is lowercased before display.
                String[] extendedCarcheckDescriptions = {"extended_carcheck_desc"};
                for (String item : extendedCarcheckDescriptions) {
                    int index = getResources().getIdentifier(item, "string", getPackageName());
                    final String carcheckItem = getResources().getString(index).toLowerCase();

                    View cellView = inflaterCarInfo.inflate(R.layout.row_type_paid_carcheck_info, null, true);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Adds a 5 dp top gap between description rows, converted to pixels for the
                    // current screen density.
                    layoutParams.setMargins(0, Utilities.dpToPx(this, 5), 0, 0);

                    cellView.setLayoutParams(layoutParams);


                    ((TextView) cellView.findViewById(R.id.title_txt)).setText(carcheckItem);

                    // Tapping a description row acts like the buy button: logged-in users get the
                    // confirmation dialog, and others go to the login page tagged
                    // "entry_car_check_result_logged_out".
                    cellView.setOnClickListener(view -> {
                        if (SharedData.isLoggedIn)
                            openBuyDialog(plate, product_id, product_name, amount);
                        else
                            Utilities.openLoginPage(CarCheckResultsActivity.this, "entry_car_check_result_logged_out");
                    });

                    extended_carcheck_list_lt.addView(cellView);
                }


                Button buy_extended_carcheck_btn = (Button) findViewById(R.id.buy_extended_carcheck_btn);
                // The button label formats the product's amount into the buy string.
                buy_extended_carcheck_btn.setText(getResources().getString(R.string.buy_extended_carcheck_for_x_som, extendedProduct.getInt("amount")));
                buy_extended_carcheck_btn.setOnClickListener(view -> {
                    if (SharedData.isLoggedIn)
                        openBuyDialog(plate, product_id, product_name, amount);
                    else
                        Utilities.openLoginPage(CarCheckResultsActivity.this, "entry_car_check_result_logged_out");
                });


                Button sample_report_carcheck_btn = (Button) findViewById(R.id.sample_report_carcheck_btn);
                // Opens a fixed sample report: the site URL plus "/checkvin_examples/28-ex.pdf".
                sample_report_carcheck_btn.setOnClickListener(view -> Utilities.showPDF(CarCheckResultsActivity.this, BuildConfig.SITE_URL + "/checkvin_examples/28-ex.pdf"));
            }
        } catch (JSONException e) {

        }

    }

    /**
     * Adds one numbered row per ownership period; index is zero-based and shown as index + 1. A
     * missing or invalid dateFrom leaves that field at its layout default. A missing or invalid
     * dateTo shows the period_present string, marking an ownership that is still running. A
     * JSONException drops just this row.
     */
    private void showPeriodOwners(JSONObject periodObj, int index, LinearLayout info_period_lt, LayoutInflater inflaterCarInfo) {
        try {

            View periodView = inflaterCarInfo.inflate(R.layout.row_type_owner_period, null, true);

            ((TextView) periodView.findViewById(R.id.bullet_txt)).setText(String.valueOf(index + 1));

            if (!periodObj.isNull("dateFrom") && Utilities.isValidSavedSearchObj(periodObj.get("dateFrom"))) {
                String dateFrom = periodObj.getString("dateFrom");
                ((TextView) periodView.findViewById(R.id.date_from_txt)).setText(dateFrom);
            }

            TextView date_to_txt = (TextView) periodView.findViewById(R.id.date_to_txt);
            if (periodObj.isNull("dateTo") || !Utilities.isValidSavedSearchObj(periodObj.get("dateTo"))) {
                date_to_txt.setText(getResources().getString(R.string.period_present));
            } else {
                String dateTo = periodObj.getString("dateTo");
                date_to_txt.setText(dateTo);
            }

            info_period_lt.addView(periodView);
        } catch (JSONException e) {

        }
    }

    /**
     * Public entry for the history lookup. It logs a "plate" analytics event and calls
     * /report/check with the plate, the product id and ads=1. The reply fills two separate blocks:
     * the paid-history teaser through showHistoryAds, and the active ads list through
     * showActiveAds. productObj must hold an integer "id"; if it does not, the catch at the end
     * skips the request entirely.
     */
    public void checkHistoryAndActiveAds(final String plate, JSONObject productObj) {
        try {
            int product_id = productObj.getInt("id");

            Bundle params = new Bundle();
            params.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);
            String apiUrlParams = "check?plate=" + plate + "&product_id=" + product_id + "&ads=1";
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "plate");
            SharedData.getFirebaseAnalytics().logEvent("plate", params);

            final ProgressBar ads_history_pb = (ProgressBar) findViewById(R.id.ads_history_pb);
            final ProgressBar active_ads_pb = (ProgressBar) findViewById(R.id.active_ads_pb);

            ApiRestClient.get("/report/" + apiUrlParams, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");

                            // A records count of 0 shows the not-found text for history. Otherwise
                            // the title is built from data.data as make, model and engine joined
                            // by spaces, and all three keys are required.
                            if (data.getInt("records") == 0)
                                ((TextView) findViewById(R.id.ads_history_not_found_txt)).setVisibility(View.VISIBLE);
                            else {
                                int amount = productObj.getInt("amount");
                                String name = productObj.getString("name");

                                JSONObject carObj = data.getJSONObject("data");
                                String vehicleName = carObj.getString("make") + ' ' + carObj.getString("model") + ' ' + carObj.getString("engine");
                                showHistoryAds(plate, product_id, amount, vehicleName, name, data);
                            }

                            // The active-ads part is decided independently of the history result.
                            // An absent or empty "ads" array shows its own not-found text.
                            if (!data.has("ads") || data.getJSONArray("ads").length() <= 0)
                                ((TextView) findViewById(R.id.active_ads_not_found_txt)).setVisibility(View.VISIBLE);
                            else
                                showActiveAds(data.getJSONArray("ads"));
                        } else
                            Utilities.showToastMsg(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));

                    } catch (JSONException e) {
                        // A parse error skips the rest of the UI updates, but the spinners below
                        // are still hidden.
                        Log.d("MyActivity", "JSONException e = " + e);
                    }

                    // Both spinners stop after any JSON object reply, whether or not the outcome
                    // was success.
                    ads_history_pb.setVisibility(View.GONE);
                    active_ads_pb.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject dataObj = errorResponse.getJSONObject("data");
                            String userMessage;
                            if (dataObj == null || !dataObj.has("user_message"))
                                userMessage = getResources().getString(R.string.carcheck_error_response);
                            else
                                userMessage = dataObj.getString("user_message");

                            Utilities.showToastMsg(CarCheckResultsActivity.this, userMessage);
                        } else
                            Utilities.showToastMsg(CarCheckResultsActivity.this, getResources().getString(R.string.error_occured_please_try_again));

                    } catch (JSONException e) {
                        Utilities.showToastMsg(CarCheckResultsActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                    }

                    ads_history_pb.setVisibility(View.GONE);
                    active_ads_pb.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    Utilities.showToastMsg(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));

                    ads_history_pb.setVisibility(View.GONE);
                    active_ads_pb.setVisibility(View.GONE);
                }
            });

        } catch (JSONException e) {

        }
    }

    /**
     * Builds a confirmation that names the amount, the product and the plate. It is not
     * cancelable, so the user has to choose Pay, which starts buyExtendedCarcheck, or Cancel,
     * which just closes it. Nothing is charged until Pay is tapped.
     */
    private void openBuyDialog(final String plate, final int product_id, final String product_name, final int amount) {
        String text = getResources().getString(R.string.you_are_paying_for_plate_report, amount, product_name, plate);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CarCheckResultsActivity.this);

        alertDialogBuilder.setMessage(text)
                .setCancelable(false).setPositiveButton(getResources().getString(R.string.pay),
                (dialog, id2) -> {
                    buyExtendedCarcheck(plate, product_id, product_name);
                })
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id2) -> dialog.dismiss());


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Sends the purchase as a JSON body with plate, product_id and source 1, after logging a
     * "product_paid" analytics event. The progress dialog is shown before the POST, and every
     * callback path hides it again.
     */
    private void buyExtendedCarcheck(final String plate, int product_id, final String product_name) {
        try {
            JSONObject body = new JSONObject();
            body.put("plate", plate);
            body.put("product_id", product_id);
            body.put("source", 1);


            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, plate);
            params.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был куплен " + product_name + " для " + plate);
            SharedData.getFirebaseAnalytics().logEvent("product_paid", params);

            progressDialog.show();

            ApiRestClient.postJsonBody(CarCheckResultsActivity.this, "/report/purchase", body, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A purchase counts as done only when outcome is "success" and
                        // data.report.url exists. That URL then feeds the success dialog and the
                        // extended block's buy button, which changes to a "watch report" button
                        // reopening the same URL. This rewiring happens whichever block started
                        // the purchase.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject dataObj = response.getJSONObject("data");

                            if (dataObj.has("report") && dataObj.getJSONObject("report").has("url")) {
                                String reportUrl = dataObj.getJSONObject("report").getString("url");

                                openSuccessDialog(reportUrl);

                                Button buy_extended_carcheck_btn = (Button) findViewById(R.id.buy_extended_carcheck_btn);
                                buy_extended_carcheck_btn.setText(getResources().getString(R.string.watch_report));
                                buy_extended_carcheck_btn.setBackgroundResource(R.drawable.default_btn);
                                buy_extended_carcheck_btn.setOnClickListener(view -> {
                                    if (SharedData.isLoggedIn)
                                        openSuccessDialog(reportUrl);
                                    else
                                        Utilities.openLoginPage(CarCheckResultsActivity.this, "entry_car_check_result_logged_out");
                                });
                            }
                        }
                    } catch (JSONException e) {

                    }

                    // Runs after any success reply, including ones without a report URL; in that
                    // case the dialog just closes with no message shown.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // Error replies with outcome "error" show data.user_message, or the retry
                        // string when it is absent. Any other error body, or a parse error, shows
                        // the retry string in a plain dialog.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject dataObj = errorResponse.getJSONObject("data");

                            String userMessage;
                            if (dataObj == null || !dataObj.has("user_message"))
                                userMessage = getResources().getString(R.string.error_message_try_again);
                            else
                                userMessage = dataObj.getString("user_message");

                            // Code 150004 in the error data opens the fill-balance dialog with
                            // entry point CAR_CHECK_RESULT instead of a plain message dialog.
                            if (dataObj.has("code") && dataObj.getInt("code") == 150004)
                                Utilities.showFillBalanceDialog(CarCheckResultsActivity.this, userMessage, EntryPoints.CAR_CHECK_RESULT);
                            else
                                Utilities.showDialog(CarCheckResultsActivity.this, userMessage);
                        } else
                            Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));
                    } catch (JSONException e) {
                        Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    // A failure without a JSON body shows a retry dialog and releases the progress
                    // dialog.
                    Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));

                    progressDialog.hide();
                }


            }, true);
        } catch (JSONException e) {
            // Reached only if building the request body fails, before the progress dialog is
            // shown, so hiding it here is a no-op guard.
            progressDialog.hide();

        }
    }

    /**
     * Thanks the user and offers to open the bought report's PDF; the dialog can be dismissed
     * without opening it. Any exception thrown by show is swallowed, leaving the screen without
     * the dialog.
     */
    private void openSuccessDialog(final String filePath) {
        String text = getResources().getString(R.string.thank_you_report_bough_and_my_reports);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CarCheckResultsActivity.this);

        alertDialogBuilder.setMessage(text)
                .setCancelable(true).setPositiveButton(getResources().getString(R.string.watch_report),
                (dialog, id) -> Utilities.showPDF(CarCheckResultsActivity.this, filePath));


        AlertDialog alertDialog = alertDialogBuilder.create();

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Fills the history block in one of two modes. If data.report.url exists, the report is
     * already paid, so the button opens that PDF. Otherwise it shows a teaser (thumbnail, title,
     * record count, buy and sample buttons) that leads to openBuyDialog. positiveBtnText is the
     * product name and is passed on as the dialog's product_name.
     */
    private void showHistoryAds(final String plate, final int product_id, final int amount, String vehicleName, String positiveBtnText, JSONObject data) {
        try {
            LinearLayout ads_history_lt = (LinearLayout) findViewById(R.id.ads_history_lt);
            ads_history_lt.setVisibility(View.VISIBLE);

            TextView ads_history_found_txt = (TextView) findViewById(R.id.ads_history_found_txt);
            Button ads_history_buy_btn = (Button) findViewById(R.id.ads_history_buy_btn);

            // Both the paid-report button and the buy button send logged-out users to the login
            // page instead of opening anything.
            if (data.has("report") && data.getJSONObject("report").has("url")) {
                final String reportUrl = data.getJSONObject("report").getString("url");
                ads_history_found_txt.setText(getResources().getString(R.string.report_paid));
                ads_history_buy_btn.setText(getResources().getString(R.string.watch_report));
                ads_history_buy_btn.setBackgroundResource(R.drawable.default_btn);
                ads_history_buy_btn.setOnClickListener(view -> {
                    if (SharedData.isLoggedIn)
                        Utilities.showPDF(CarCheckResultsActivity.this, reportUrl);
                    else
                        Utilities.openLoginPage(CarCheckResultsActivity.this, "entry_car_check_result_logged_out");
                });
            } else {

                // The thumbnail is only tried when data.data is a JSON object with a non-empty
                // "photo". Otherwise the image view keeps its layout default.
                if (data.get("data") instanceof JSONObject) {
                    JSONObject carData = data.getJSONObject("data");
                    if (carData.has("photo") && !carData.isNull("photo") && !carData.getString("photo").isEmpty()) {

                        ImageView ads_history_thumb_img = (ImageView) findViewById(R.id.ads_history_thumb_img);

                        // A URL photo is loaded asynchronously through Ion, with the same square
                        // no-image drawable as placeholder and error image, picked by light or
                        // dark mode.
                        if (Utilities.isValidURL(carData.getString("photo"))) {
                            int noImageResId;
                            if (!Utilities.isNightMode(CarCheckResultsActivity.this))
                                noImageResId = R.drawable.no_image_square;
                            else
                                noImageResId = R.drawable.no_image_square_dark;

                            ads_history_thumb_img.setBackground(null);
                            Ion.with(ads_history_thumb_img)
                                    .placeholder(noImageResId)
                                    .error(noImageResId)
                                    .load(carData.getString("photo"));
                        } else {
                            // A non-URL photo is treated as base64 text. Only the exact
                            // "data:image/jpeg;base64," prefix is stripped before decoding.
                            // BitmapFactory returns null for bytes it cannot decode, which leaves
                            // the view blank with its background cleared.
                            String photo = carData.getString("photo").replace("data:image/jpeg;base64,", "");
                            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            ads_history_thumb_img.setBackground(null);
                            ads_history_thumb_img.setImageBitmap(decodedByte);
                        }
                    }
                }

                ((TextView) findViewById(R.id.ads_history_title_txt)).setText(vehicleName);

                int recordsCount = data.getInt("records");

                // The record count picks the plural form and is also the formatted number, so 3
                // records yields the found_ads text for quantity 3.
                ads_history_found_txt.setText(getResources().getQuantityString(R.plurals.found_ads, recordsCount, recordsCount));

                // The buy label formats the product amount. The click path matches the extended
                // block: confirmation dialog when logged in, login page otherwise.
                ads_history_buy_btn.setText(getResources().getString(R.string.buy_full_report_for, amount));
                ads_history_buy_btn.setOnClickListener(view -> {
                    if (SharedData.isLoggedIn)
                        openBuyDialog(plate, product_id, positiveBtnText, amount);
                    else
                        Utilities.openLoginPage(CarCheckResultsActivity.this, "entry_car_check_result_logged_out");
                });


                Button ads_history_sample_btn = (Button) findViewById(R.id.ads_history_sample_btn);
                // The sample URL is built from the product id, so a product_id of 7 gives the site
                // URL plus "/checkvin_examples/7-ex.pdf". The button is only made visible in the
                // unpaid branch.
                ads_history_sample_btn.setOnClickListener(view -> Utilities.showPDF(CarCheckResultsActivity.this, BuildConfig.SITE_URL + "/checkvin_examples/" + product_id + "-ex.pdf"));
                ads_history_sample_btn.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Converts each raw ad through one shared AdObj builder into a list, then shows it in a
     * horizontal RecyclerView backed by SimilarAdsAdapter, tagged "carcheck_activeads_block" for
     * analytics. The block becomes visible only after every ad is built, so a JSONException leaves
     * it hidden.
     */
    private void showActiveAds(JSONArray ads) {
        try {
            if (ads.length() > 0) {
                AdObj adObj = new AdObj(app);
                List<JSONObject> activeAdsList = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    activeAdsList.add(adObj.build((JSONObject) ads.get(i)));
                }

                LinearLayout active_ads_lt = (LinearLayout) findViewById(R.id.active_ads_lt);
                active_ads_lt.setVisibility(View.VISIBLE);

                RecyclerView recyclerView = active_ads_lt.findViewById(R.id.active_ads_rv);
                // Fixed size tells the RecyclerView that adapter changes do not resize it, letting
                // it skip a relayout of its parent.
                recyclerView.setHasFixedSize(true);
                // Horizontal and not reversed, so ads scroll left to right in array order.
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(new SimilarAdsAdapter(null, CarCheckResultsActivity.this, activeAdsList, SharedData.getFirebaseAnalytics(), "carcheck_activeads_block", null, EntryPoints.CAR_CHECK_RESULT));
            }
        } catch (JSONException e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not still attached to the window of a
        // destroyed activity.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
