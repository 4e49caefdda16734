/*
 * Renders a plate check result that arrives as a JSON string in the launching Intent's "data"
 * extra, then always tries to host a VinCheckResultsFragment below it. When the result's status is
 * 200, onCreate fills a vehicle-details list and an owner-period list (via showPeriodOwners). If
 * the car is flagged paidVersion and product "28" exists in the app's products map, it also builds
 * an upsell section whose rows and button lead to openBuyDialog, then buyExtendedCarcheck, which
 * posts to "/report/purchase". On success, openSuccessDialog offers the returned report URL, and
 * the buy button is rewired to reopen it. A JSONException anywhere in onCreate stops all later
 * building, including the fragment.
 */
package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCheckResultsActivity extends RootActivity {
    /**
     * Shown just before the purchase request; the JSON-object success callback and both failure
     * callbacks hide it.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Assigned only while the extended section is being built; the purchase success callback later
     * relabels it and replaces its click listener.
     */
    private Button buy_extended_carcheck_btn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_car_check_results);

        setTitle(getResources().getString(R.string.carcheck_results));

        progressDialog = new CustomProgressDialog(this,R.style.CustomProgressDialogTheme);

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        Intent intent = getIntent();
        // The plate is captured by the click listeners, goes into the purchase dialog and request,
        // and is also handed to the fragment.
        final String carcheckData = intent.getStringExtra("data");
        final String plate = intent.getStringExtra("plate");
        try {
            JSONObject jsonObject = new JSONObject(carcheckData);
            // A missing or non-200 status skips every info section, but the code still falls
            // through to the fragment setup below.
            if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                ((LinearLayout) findViewById(R.id.carcheck_lt)).setVisibility(View.VISIBLE);
                JSONObject carObj = jsonObject.getJSONObject("car");

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                LinearLayout info_about_vehicle_lt = (LinearLayout) findViewById(R.id.info_about_vehicle_lt);

                // Each key is used twice: as the name of a string resource for the row title, and
                // as a field of the "car" object, so every key needs a string resource of the same
                // name or getString throws Resources.NotFoundException.
                String[] arr = {"govPlate", "brand", "year", "engineVolume", "motorType", "tintingWindow", "specialNotes"};
                for (String key : arr) {
                    String title = getResources().getString(getResources().getIdentifier(key,
                            "string", getPackageName()));

                    // Inflated with a null root, so the attach flag has no effect; the row is
                    // attached by addView at the end of the loop.
                    View rowView = inflater.inflate(R.layout.row_type_title_subtitle, null, true);
                    ((TextView) rowView.findViewById(R.id.title_txt)).setText(title + ":");

                    TextView subtitle_txt = rowView.findViewById(R.id.subtitle_txt);
                    String subtitle = "";

                    // A null value, or one rejected by isValidSavedSearchObj, shows the "missing"
                    // plural. specialNotes passes quantity 2, so its text takes the plural form
                    // for 2 instead of the form for 1.
                    if (carObj.isNull(key) || !Utilities.isValidSavedSearchObj(carObj.get(key))) {
                        int val = 1;
                        if (key.equals("specialNotes")) {
                            val = 2;
                        }
                        subtitle = getResources().getQuantityString(R.plurals.missing, val, val);
                    } else {
                        // The brand row joins two fields, e.g. brand "A" and model "B" give "A B".
                        // This requires a "model" field; otherwise getString throws and the rest
                        // of onCreate is skipped.
                        if (key.equals("brand")) {
                            subtitle = carObj.getString(key) + " " + carObj.getString("model");
                        } else if (key.equals("tintingWindow")) {
                            subtitle = getResources().getString(R.string.to_range) + " " + carObj.getString(key);
                        } else {
                            subtitle = carObj.getString(key);
                        }
                    }

                    subtitle_txt.setText(subtitle);
                    info_about_vehicle_lt.addView(rowView);
                }

                LinearLayout info_period_lt = (LinearLayout) findViewById(R.id.info_period_lt);
                // "period" can be a single object or an array. getString yields its raw text, and
                // isJsonObj decides which case applies. A single object becomes one row numbered 1
                // and leaves the title's visibility as it is. An array shows the title only when
                // it is non-empty and numbers the rows from 1.
                if (Utilities.isJsonObj(jsonObject.getString("period"))) {
                    showPeriodOwners(jsonObject.getJSONObject("period"), 0, info_period_lt, inflater);
                } else {
                    TextView info_period_title_txt = (TextView) findViewById(R.id.info_period_title_txt);
                    JSONArray perArr = jsonObject.getJSONArray("period");
                    if (perArr.length() > 0) {
                        info_period_title_txt.setVisibility(View.VISIBLE);
                    } else {
                        info_period_title_txt.setVisibility(View.GONE);
                    }

                    for (int j = 0; j < perArr.length(); j++) {
                        showPeriodOwners(perArr.getJSONObject(j), j, info_period_lt, inflater);
                    }
                }

                // Products are keyed by their id as a string; the same map is read again after
                // this block for product "26".
                LinkedHashMap<String, JSONObject> productsMapData = app.getMapData("products");
                // Both conditions must hold for the extended section to appear; otherwise
                // extended_carcheck_lt keeps its layout visibility and buy_extended_carcheck_btn
                // stays unassigned.
                if (carObj.getBoolean("paidVersion") && productsMapData.containsKey(String.valueOf(28))) {
                    JSONObject item = productsMapData.get(String.valueOf(28));
                    // Final copies so the anonymous click listeners below can capture them.
                    final int product_id = item.getInt("id");
                    final int amount = item.getInt("amount");
                    final String productName = item.getString("name");

                    ((LinearLayout)findViewById(R.id.extended_carcheck_lt)).setVisibility(View.VISIBLE);
                    LinearLayout extended_carcheck_list_lt = (LinearLayout) findViewById(R.id.extended_carcheck_list_lt);
                    TextView extended_carcheck_txt = (TextView) findViewById(R.id.extended_carcheck_txt);
                    extended_carcheck_txt.setText(Html.fromHtml(getResources().getString(R.string.extended_carcheck_title)));

                    // These rows show only lowercased titles and no car data. Tapping any of them
                    // starts the same purchase flow as the buy button.
                    arr = new String[] {"car_photos", "mileage", "steering_wheel_location", "color", "info_about_arest", "period"};
                    for (String key : arr) {
                        String title = getResources().getString(getResources().getIdentifier(key,
                                "string", getPackageName())).toLowerCase();

                        View rowView = inflater.inflate(R.layout.row_type_paid_carcheck_info, null, true);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Adds a 5dp top gap between rows, converted to pixels for the current
                        // screen density.
                        params.setMargins(0, Utilities.dpToPx(CarCheckResultsActivity.this, 5), 0, 0);
                        rowView.setLayoutParams(params);

                        ((TextView)rowView.findViewById(R.id.title_txt)).setText(title);

                        rowView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Login state is checked at click time, so a user who logs
                                        // in after the screen opened goes straight to the dialog.
                                        if (SharedData.isLoggedIn) {
                                            openBuyDialog(plate, product_id, productName, amount);
                                        } else {
                                            Utilities.openLoginPage(CarCheckResultsActivity.this);
                                        }
                                    }
                                });

                        extended_carcheck_list_lt.addView(rowView);
                    }

                    buy_extended_carcheck_btn = (Button) findViewById(R.id.buy_extended_carcheck_btn);
                    buy_extended_carcheck_btn.setText(getResources().getString(R.string.buy_extended_carcheck_for_x_som, 10));
                    buy_extended_carcheck_btn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SharedData.isLoggedIn) {
                                        openBuyDialog(plate, product_id, productName, amount);
                                    } else {
                                        Utilities.openLoginPage(CarCheckResultsActivity.this);
                                    }
                                }
                            });

                    // Opens the sample report PDF in whatever app handles ACTION_VIEW for that
                    // link.
                    Button sample_report_carcheck_btn = (Button) findViewById(R.id.sample_report_carcheck_btn);
                    sample_report_carcheck_btn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.autoportal.example/checkvin_examples/28-ex.pdf")));
                                }
                            });

                }

            }

            // The array holds product "26" when the map has it and is empty otherwise. It is
            // serialized to a string for the fragment's factory.
            JSONArray productsArr = new JSONArray();
            LinkedHashMap<String, JSONObject> productsMapData = app.getMapData("products");
            if (productsMapData.containsKey(String.valueOf(26))) {
                productsArr.put(productsMapData.get(String.valueOf(26)));
            }

            VinCheckResultsFragment fragment = VinCheckResultsFragment.newInstance(productsArr.toString(), plate, null, false, null);

            // Adding the fragment to the back stack means the first back press pops it in
            // super.onBackPressed, before finish runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment, "vinCheckResultsFragment").addToBackStack(null).commit();

        } catch (JSONException e) {
            // Errors are only logged, so the screen may end up partly filled and without the
            // fragment.
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * Adds one numbered owner row (j is zero-based, shown as j + 1). dateFrom is set only when
     * valid; otherwise the layout's text stays. A missing or invalid dateTo shows the
     * period_present text, marking an ongoing ownership. addView comes last, so a JSONException
     * drops the whole row silently.
     */
    private void showPeriodOwners(JSONObject obj, int j, LinearLayout info_period_lt, LayoutInflater inflater) {
        try {
            View rowView = inflater.inflate(R.layout.row_type_owner_period, null, true);
            ((TextView)rowView.findViewById(R.id.bullet_txt)).setText(String.valueOf(j + 1));

            if (!obj.isNull("dateFrom") && Utilities.isValidSavedSearchObj(obj.get("dateFrom"))) {
                ((TextView)rowView.findViewById(R.id.date_from_txt)).setText(obj.getString("dateFrom"));
            }

            TextView date_to_txt = (TextView)rowView.findViewById(R.id.date_to_txt);
            if (!obj.isNull("dateTo") && Utilities.isValidSavedSearchObj(obj.get("dateTo"))) {
                date_to_txt.setText(obj.getString("dateTo"));
            } else {
                date_to_txt.setText(getResources().getString(R.string.period_present));
            }
            info_period_lt.addView(rowView);

        } catch (JSONException e) {
        }
    }

    /**
     * Builds the confirmation message from amount, product name and plate. The dialog is not
     * cancelable, so it closes only through Pay, which calls buyExtendedCarcheck, or Cancel. Any
     * exception from show is swallowed, so the dialog may simply not appear.
     */
    private void openBuyDialog(String plate, int product_id, String productName, int amount) {
        final String q_vinCode = plate;
        final int product_id_temp = product_id;
        final String productName_temp = productName;
        String message = getResources().getString(R.string.you_are_paying_for_plate_report, amount, productName_temp, q_vinCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.pay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buyExtendedCarcheck(q_vinCode, product_id_temp, productName_temp);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog switchDialog = builder.create();
        try {
            switchDialog.show();
        } catch(Exception e) {
        }
    }

    /**
     * Sends plate, product_id and a fixed source of 1 as a JSON body. The analytics event is
     * logged before the request is sent, whatever its outcome.
     */
    private void buyExtendedCarcheck(String plate, int product_id, String productName) {
        try {
            JSONObject postParams = new JSONObject();

            postParams.put("plate", plate);
            postParams.put("product_id", product_id);
            postParams.put("source", 1);

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "ad");
            bundle.putString("item_id", plate);
            bundle.putInt("item_id", product_id);
            bundle.putString("item_name", "Был куплен " + productName + " для " + plate);
            SharedData.getFirebaseAnalytics().logEvent("product_paid", bundle);

            // Each JSON-object and failure callback below ends by hiding this dialog.
            progressDialog.show();

            ApiRestClient.postJsonBody(CarCheckResultsActivity.this, "/report/purchase", postParams, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null) {
                            // Only outcome "success" with data.report.url triggers the success
                            // dialog and the button change. Any other success body just hides the
                            // progress without feedback.
                            if (response.has("outcome") && response.getString("outcome").equals("success")) {
                                JSONObject jsonObject = response.getJSONObject("data");

                                if (jsonObject.has("report") && jsonObject.getJSONObject("report").has("url")) {
                                    final String url = jsonObject.getJSONObject("report").getString("url");

                                    openSuccessDialog(url);

                                    // After purchase the same button opens the report instead of
                                    // buying. The url is captured from this response, and the
                                    // login check still applies.
                                    buy_extended_carcheck_btn.setText(getResources().getString(R.string.watch_report));
                                    buy_extended_carcheck_btn.setBackgroundResource(R.drawable.default_btn);
                                    buy_extended_carcheck_btn.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (SharedData.isLoggedIn) {
                                                        openSuccessDialog(url);
                                                    } else {
                                                        Utilities.openLoginPage(CarCheckResultsActivity.this);
                                                    }
                                                }
                                            });

                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // With outcome "error", data.user_message is shown when present, otherwise
                        // a generic message. A body without "outcome" or "data" makes getString or
                        // getJSONObject throw, which falls back to the try-again message.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            String message = "";

                            JSONObject errorDataArr = errorResponse.getJSONObject("data");
                            if (errorDataArr != null && errorDataArr.has("user_message")) {
                                message = errorDataArr.getString("user_message");
                            } else {
                                message = getResources().getString(R.string.error_message);
                            }

                            Utilities.showDialog(CarCheckResultsActivity.this, message);

                        } else {
                            Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Utilities.showDialog(CarCheckResultsActivity.this, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

            }, true);
        } catch (JSONException e) {
            // Reached only if building the request body throws, in which case no request is sent.
            progressDialog.hide();
        }
    }

    /**
     * Cancelable, unlike the buy dialog. The positive button hands the report link to an external
     * viewer via ACTION_VIEW.
     */
    private void openSuccessDialog(String pdfLink) {
        String message = getResources().getString(R.string.thank_you_report_bough_and_my_reports);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.watch_report), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfLink)));
                    }
                });

        AlertDialog switchDialog = builder.create();
        try {
            switchDialog.show();
        } catch(Exception e) {
        }
    }

    /**
     * super pops the fragment back-stack entry if one exists; finish then closes the activity
     * anyway, so one back press always leaves this screen.
     */
    @Override
    public void onBackPressed () {
        super.onBackPressed();
        finish();
    }

}
