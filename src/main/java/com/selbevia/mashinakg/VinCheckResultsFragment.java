/*
 * Shows the result of a VIN or plate check for each product and lets a logged-in user buy the full
 * report and then open it. onCreate turns the arguments into productList, vincode, maskVin and
 * recordsArray, and onCreateView either renders records that were passed in or adds one row per
 * product and calls submit for each, which queries the server asynchronously. Results from both
 * paths go through showProductReport, which updates the shared recordsCompleted and
 * totalRecordsFound counters to decide when to show the empty-results message. The preview card is
 * filled either from passed preview data or by precheck, whose reply can also fill the active ads
 * strip. A purchase runs openBuyDialog, then doPay, then openSuccessDialog.
 */
package com.selbevia.mashinakg;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VinCheckResultsFragment extends Fragment {
    /**
     * Every value is stored in the argument bundle, so it survives recreation; the JSONArray is
     * stored as text and parsed again in onCreate. VinCheckResultsActivity passes null preview
     * data and null records, which makes onCreateView call precheck and send one check request per
     * product.
     */
    public static VinCheckResultsFragment newInstance(String productList, String vincode, String vinPreviewData, boolean maskVin, JSONArray recordsArray) {
        VinCheckResultsFragment fragment = new VinCheckResultsFragment();
        Bundle args = new Bundle();

        args.putString("productList", productList);
        args.putString("vincode", vincode);
        args.putString("vinPreviewData", vinPreviewData);
        args.putBoolean("maskVin", maskVin);
        args.putString("recordsArray", recordsArray != null ? recordsArray.toString() : null);

        fragment.setArguments(args);

        return fragment;
    }

    private Activity activity;
    private View view;
    /**
     * Products being checked; its length is the number of results showProductReport waits for
     * before it can show the empty-results message.
     */
    private JSONArray productList;
    /**
     * Child preview card, looked up in onCreateView and filled either from the arguments or by
     * precheck.
     */
    private VinPreviewFragment vinPreview_fr;
    private String vincode;
    private SharedData app;
    /**
     * When true, openBuyDialog shows only the first three characters of a 17-character code.
     */
    private boolean maskVin;
    private CustomProgressDialog progressDialog;
    /**
     * Counts product results handled so far; together with totalRecordsFound it decides whether
     * every product came back empty.
     */
    private int recordsCompleted = 0;
    private int totalRecordsFound = 0;
    /**
     * Results fetched earlier; when non-null, onCreateView renders them and sends no check
     * requests.
     */
    private JSONArray recordsArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // The cast requires the application class to be SharedData, otherwise a ClassCastException
        // is thrown here.
        app = (SharedData) activity.getApplication();

        try {
            if (getArguments() != null) {
                // A missing product list argument falls back to the list held by the application
                // object. A parse error here skips the remaining assignments, which leaves vincode
                // null and maskVin false.
                productList = getArguments().getString("productList") == null ? app.getVinProductList() : new JSONArray(getArguments().getString("productList"));
                vincode = getArguments().getString("vincode");
                maskVin = getArguments().getBoolean("maskVin");
                recordsArray = (getArguments().getString("recordsArray") == null) ? null : new JSONArray(getArguments().getString("recordsArray"));
            }
        } catch (JSONException ignored) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vin_check_results, container, false);

        progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);
        vinPreview_fr = (VinPreviewFragment) getChildFragmentManager().findFragmentById(R.id.vinPreview_fr);

        try {
            // With preview data the card is shown at once; without it the card stays hidden until
            // precheck returns a non-empty make.
            if (getArguments() != null && getArguments().getString("vinPreviewData") != null) {
                vinPreview_fr.setVinData(new JSONObject(getArguments().getString("vinPreviewData")), vincode, maskVin);
                vinPreview_fr.getView().setVisibility(VISIBLE);
            } else {
                vinPreview_fr.getView().setVisibility(GONE);
                precheck(vincode, vinPreview_fr);
            }

            // Already fetched records are shown directly, otherwise every product is queried
            if (recordsArray != null) {
                // Each record must carry product_id; records whose product is not in productList
                // get no row.
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject data = recordsArray.getJSONObject(i);
                    int product_id = data.getInt("product_id");
                    JSONObject productObj = Utilities.findObjByIdFromJSON(productList, product_id);

                    if (productObj != null) {
                        View productView = showProductLayout(productObj, inflater);
                        // A non-empty report_url is moved into data.report.url, the shape
                        // showProductReport checks, so the row shows a watch button. For example,
                        // {"product_id":5,"report_url":"u","data":{"records":2}} is passed on as
                        // {"records":2,"report":{"url":"u"}}.
                        JSONObject clone = data.getJSONObject("data");

                        if (data.has("report_url") && !data.getString("report_url").isEmpty())
                            clone.put("report", (new JSONObject()).put("url", data.getString("report_url")));

                        showProductReport(productObj.getInt("id"), productObj.getInt("amount"), productObj.getString("name"), clone, productView);
                    }
                }
            } else {
                // One row is added per product, and each submit runs independently, so replies
                // arrive in any order; this is why showProductReport counts results rather than
                // using positions.
                for (int i = 0; i < productList.length(); i++) {
                    View productView = showProductLayout(productList.getJSONObject(i), inflater);
                    submit(vincode, productList.getJSONObject(i), productView);
                }
            }
        } catch (JSONException ignored) {

        }

        return view;
    }

    public void precheck(String vincode, final VinPreviewFragment vinPreview_fr) {
        // An empty code shows a dialog and sends no request.
        if (!vincode.isEmpty()) {
            // A 17 character value is a VIN, anything else is treated as a plate number
            String source;
            // For example, a 17-character code is sent as vincode, while a 10-character code is
            // sent as plate. The analytics event is then named "precheck_vincode" or
            // "precheck_plate".
            if (vincode.length() != 17)
                source = "plate";
            else
                source = "vincode";

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, source);
            SharedData.getFirebaseAnalytics().logEvent("precheck_" + source, bundle);

            // The request is /report/precheck?<source>=<code>&ads=1, with the code placed in the
            // query as given.
            String params = "precheck?" + source + "=" + vincode + "&ads=1";
            ApiRestClient.get("/report/" + params, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an outcome of "success" is used; any other reply with a successful
                        // status shows a generic error toast.
                        if (response != null && response.has("outcome") && response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // The preview is shown only while the card still has a view and the
                            // reply has a non-empty make; otherwise it stays hidden as set in
                            // onCreateView.
                            if (vinPreview_fr.getView() != null && data.has("make") && data.isNull("make") == false && !data.getString("make").isEmpty()) {
                                vinPreview_fr.setVinData(data, vincode, maskVin);
                                vinPreview_fr.getView().setVisibility(VISIBLE);
                            }

                            // A non-empty ads array fills the active ads strip under the results.
                            if (data.has("ads") && data.getJSONArray("ads").length() > 0) {
                                showActiveAds(data.getJSONArray("ads"));
                            }
                        } else
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message));
                    } catch (JSONException e) {
                        Log.d("MyActivity", "JSONException e = " + e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        // An error outcome shows the server's user_message when present, or a
                        // generic check error if not. If outcome is missing, getString throws and
                        // the catch shows the retry message.
                        if (response != null && response.getString("outcome").equals("error")) {
                            String msg;
                            JSONObject data = response.getJSONObject("data");

                            if (data != null && data.has("user_message"))
                                msg = data.getString("user_message");
                            else
                                msg = activity.getResources().getString(R.string.carcheck_error_response);

                            Utilities.showToastMsg(activity, msg);
                        } else
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                    } catch (JSONException e) {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                    // Failures whose body is not JSON get a generic error toast.
                    Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message));
                }
            });

        } else {
            String errMsg = getResources().getString(R.string.please_fill_vin_input);
            Utilities.showDialog(activity, errMsg);
        }
    }

    public void submit(String vincode, JSONObject productObj, final View productView) {
        // Uses the same empty-code dialog and 17-character source rule as precheck, but sends the
        // product id. For example, the request is /report/check?vincode=<code>&product_id=7.
        if (!vincode.isEmpty()) {
            try {
                // If the product lacks id, amount or name, the catch below skips the request and
                // the row stays in its searching state.
                final int product_id = productObj.getInt("id");
                final int amount = productObj.getInt("amount");
                final String productName = productObj.getString("name");

                Bundle bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);

                String source;
                if (vincode.length() != 17)
                    source = "plate";
                else
                    source = "vincode";

                String params = "check?" + source + "=" + vincode + "&product_id=" + product_id;
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, source);
                // This event is named just "plate" or "vincode", unlike the precheck events.
                SharedData.getFirebaseAnalytics().logEvent(source, bundle);

                ApiRestClient.get("/report/" + params, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null && response.has("outcome") && response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                JSONObject data = response.getJSONObject("data");
                                // The captured id, amount and name are passed along with the reply
                                // data, so the row can be filled without looking the product up
                                // again.
                                showProductReport(product_id, amount, productName, data, productView);
                            } else
                                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message));
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        try {
                            // A failed check only shows a toast; the row keeps its searching
                            // layout and is not counted in recordsCompleted.
                            if (response != null && response.getString("outcome").equals("error")) {
                                String msg;
                                JSONObject data = response.getJSONObject("data");

                                if (data != null && data.has("user_message"))
                                    msg = data.getString("user_message");
                                else
                                    msg = activity.getResources().getString(R.string.carcheck_error_response);

                                Utilities.showToastMsg(activity, msg);
                            } else
                                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                        } catch (JSONException e) {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message));
                    }
                });

            } catch (JSONException ignored) {
            }
        } else {
            String errMsg = getResources().getString(R.string.please_fill_vin_input);
            Utilities.showDialog(activity, errMsg);
        }
    }

    /**
     * Adds a product row in its searching state to group_wrapper and returns it, so the caller can
     * later fill that same row with results.
     */
    private View showProductLayout(final JSONObject productObj, LayoutInflater inflater) {
        View productView = null;

        try {
            LinearLayout wrapper = (LinearLayout) view.findViewById(R.id.group_wrapper);

            productView = inflater.inflate(R.layout.row_type_vin_product, null, true);
            LinearLayout sampleLayout = (LinearLayout) productView.findViewById(R.id.vin_sample_lt);
            LinearLayout searchLayout = (LinearLayout) productView.findViewById(R.id.vin_search_lt);
            TextView title = (TextView) productView.findViewById(R.id.title_txt);
            ImageView thumb_img = (ImageView) productView.findViewById(R.id.thumb_img);

            sampleLayout.setVisibility(GONE);
            searchLayout.setVisibility(VISIBLE);
            title.setText(productObj.getString("name"));
            // getIdentifier returns 0 when no drawable named product_<id> exists, and in that case
            // the thumbnail is left as the layout sets it.
            int thumbResId = getResources().getIdentifier("product_" + productObj.getInt("id"), "drawable", activity.getPackageName());
            if (thumbResId != 0)
                thumb_img.setBackground(getResources().getDrawable(thumbResId));

            wrapper.addView(productView);
        } catch (JSONException ignored) {
            // A JSON error can happen before addView, so a row that fails is never added and null
            // is returned.
            productView = null;
        }

        return productView;
    }

    private void showProductReport(final int product_id, final int amount, final String productName, JSONObject data, final View productView) {
        try {
            // The counter is raised before records is read, so a reply without records still
            // counts as completed but adds nothing to the total.
            recordsCompleted++;

            int records = data.getInt("records");
            totalRecordsFound = totalRecordsFound + records;

            // For example, with three products returning 0, 0 and 0 records, the third reply gives
            // 3 == 3 with a total of 0 and the message appears. If any product had records, the
            // message stays hidden.
            if (recordsCompleted == productList.length() && totalRecordsFound == 0)
                ((TextView) view.findViewById(R.id.noRecords_txt)).setVisibility(VISIBLE);

            // A product with no records has its row hidden entirely.
            if (records == 0) {
                productView.setVisibility(GONE);
            } else {
                final LinearLayout sampleLayout = (LinearLayout) productView.findViewById(R.id.vin_sample_lt);
                final TextView sample_report_txt;

                sampleLayout.setVisibility(VISIBLE);
                sample_report_txt = (TextView) sampleLayout.findViewById(R.id.sample_report_txt);
                LinearLayout searchLayout = (LinearLayout) productView.findViewById(R.id.vin_search_lt);
                searchLayout.setVisibility(GONE);

                Button buy_btn = (Button) productView.findViewById(R.id.buy_btn);
                buy_btn.setVisibility(VISIBLE);
                // A report URL means the report is already paid for, so the button opens it in a
                // browser instead of offering a purchase.
                if (data.has("report") && data.getJSONObject("report").has("url")) {
                    final String url = data.getJSONObject("report").getString("url");

                    sample_report_txt.setText(activity.getResources().getString(R.string.report_paid));
                    buy_btn.setText(activity.getResources().getString(R.string.watch_report));
                    buy_btn.setBackgroundResource(R.drawable.default_btn);

                    buy_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isLoggedIn is read at click time, so a user who logs in after the
                            // row was drawn can open the report without a refresh.
                            if (SharedData.isLoggedIn) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            } else
                                Utilities.openLoginPage(activity);
                        }
                    });
                } else {
                    // get throws when there is no data key, which jumps to the catch and leaves
                    // the caption and both buttons without handlers.
                    if (data.get("data") instanceof JSONObject) {
                        JSONObject recordsData = data.getJSONObject("data");
                        if (recordsData.has("photo") && recordsData.isNull("photo") == false && !recordsData.getString("photo").isEmpty()) {
                            ImageView thumb_img = (ImageView) productView.findViewById(R.id.thumb_img);

                            // A URL photo is loaded by Ion, with a night-mode or day-mode fallback
                            // image used both while it loads and if it fails.
                            if (Utilities.isValidURL(recordsData.getString("photo"))) {
                                int imgFileId = Utilities.isNightMode(activity) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;

                                // The background is cleared so the static product thumbnail does
                                // not show behind the loaded photo.
                                thumb_img.setBackground(null);
                                Ion.with(thumb_img).
                                        placeholder(imgFileId).
                                        error(imgFileId).
                                        load(recordsData.getString("photo"));
                            } else {
                                // Photo is sent inline as a base64 data URI
                                byte[] decodedString = android.util.Base64.decode(recordsData.getString("photo").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
                                // decodeByteArray returns null for bytes it cannot decode, which
                                // leaves the image empty.
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                thumb_img.setBackground(null);
                                thumb_img.setImageBitmap(decodedByte);
                            }
                        }
                    }

                    String captionStr;
                    // Product 26 uses the found_ads plural, and every other product uses
                    // found_records. The count picks the plural form and also fills the text, so 1
                    // and 5 give different wordings.
                    if (product_id == 26) {
                        captionStr = activity.getResources().getQuantityString(R.plurals.found_ads, records, records);
                    } else {
                        captionStr = activity.getResources().getQuantityString(R.plurals.found_records, records, records);
                    }

                    sample_report_txt.setText(captionStr);
                    // The product amount is formatted into the button label.
                    buy_btn.setText(activity.getResources().getString(R.string.buy_full_report_for, amount));
                    buy_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SharedData.isLoggedIn) {
                                openBuyDialog(productView, product_id, productName, amount);
                            } else
                                Utilities.openLoginPage(activity);
                        }
                    });

                    Button sample_report_btn = (Button) productView.findViewById(R.id.sample_report_btn);
                    sample_report_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sample PDF address is built from the product id, so each product
                            // opens its own example file.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vinreports.example/checkvin_examples/" + product_id + "-ex.pdf"));
                            startActivity(browserIntent);
                        }
                    });

                    sample_report_btn.setVisibility(VISIBLE);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Confirms the price and the target before a purchase. Plates are shown in full.
     */
    private void openBuyDialog(final View productView, final int product_id, final String productName, final int amount) {
        String message;
        if (vincode.length() != 17) {
            String vincode_plate = vincode;
            message = getResources().getString(R.string.you_are_paying_for_plate_report, amount, productName, vincode_plate);
        } else {
            // A masked VIN keeps its first three characters followed by a fixed run of asterisks;
            // codes of three characters or fewer are shown unchanged.
            String vincode_masked = maskVin && vincode.length() > 3 ? vincode.substring(0, 3) + "*************" : vincode;
            message = getResources().getString(R.string.you_are_paying_for_report, amount, productName, vincode_masked);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog cannot be dismissed by tapping outside it, so the user must choose pay or
        // cancel.
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.pay), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                        doPay(productView, product_id, productName);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        // Any exception from show, for example when the activity window is gone, is swallowed and
        // no dialog appears.
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the bought report's link in a browser when the user taps the watch button. The dialog
     * can be dismissed without opening the link.
     */
    private void openSuccessDialog(final String pdfLink) {
        String message;
        message = getResources().getString(R.string.thank_you_report_bough_and_my_reports);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.watch_report), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfLink));
                        startActivity(browserIntent);
                    }
                });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    private void doPay(final View productView, final int product_id, final String productName) {
        try {
            JSONObject post = new JSONObject();
            // The body key follows the same 17-character rule as the check requests.
            if (vincode.length() != 17)
                post.put("plate", vincode);
            else
                post.put("vincode", vincode);
            post.put("product_id", product_id);
            post.put("source", 1);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, vincode);
            bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был куплен " + productName + " для " + vincode);
            SharedData.getFirebaseAnalytics().logEvent("product_paid", bundle);

            // Product 28 sets a flag that is passed as the last argument to postJsonBody.
            final boolean isSpecialProduct = product_id == 28;

            // The progress dialog is hidden in the object success handler and in both failure
            // handlers.
            progressDialog.show();
            ApiRestClient.postJsonBody(activity, "/report/purchase", post, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // A success without a report URL changes nothing in the row. With a
                            // URL, the success dialog opens and the buy button becomes a watch
                            // button that reopens the dialog.
                            if (data.has("report") && data.getJSONObject("report").has("url")) {
                                final String url = data.getJSONObject("report").getString("url");

                                openSuccessDialog(url);

                                Button buy_btn = (Button) productView.findViewById(R.id.buy_btn);
                                buy_btn.setText(activity.getResources().getString(R.string.watch_report));
                                buy_btn.setBackgroundResource(R.drawable.default_btn);
                                buy_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The login state is checked again on each tap, so logging
                                        // out later sends the user to the login page.
                                        if (SharedData.isLoggedIn) {
                                            openSuccessDialog(url);
                                        } else
                                            Utilities.openLoginPage(activity);
                                    }
                                });

                            }
                        }

                    } catch (JSONException ignored) {
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        // Purchase errors use a dialog instead of a toast; user_message is shown
                        // when present, otherwise a generic error.
                        if (response != null && response.getString("outcome").equals("error")) {
                            String msg;
                            JSONObject data = response.getJSONObject("data");

                            if (data != null && data.has("user_message"))
                                msg = data.getString("user_message");
                            else
                                msg = activity.getResources().getString(R.string.error_message);

                            Utilities.showDialog(activity, msg);
                        } else
                            Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            }, isSpecialProduct);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds every ad with one shared AdObj and shows the ads in a horizontal list inside the
     * active ads block, which starts hidden.
     */
    private void showActiveAds(JSONArray jsonArray) {
        try {
            if (jsonArray.length() > 0) {
                ArrayList<JSONObject> items = new ArrayList<>();
                AdObj adObj = new AdObj(app);

                for (int i = 0; i < jsonArray.length(); i++)
                    items.add(adObj.build((JSONObject) jsonArray.get(i)));

                LinearLayout layout = (LinearLayout) view.findViewById(R.id.active_ads_lt);
                layout.setVisibility(VISIBLE);
                RecyclerView rv = (RecyclerView) layout.findViewById(R.id.active_ads_rv);
                // setHasFixedSize tells RecyclerView that item changes do not resize the list, so
                // it can skip a layout pass on updates.
                rv.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                rv.setLayoutManager(mLayoutManager);
                SimilarAdsAdapter adsAdapter = new SimilarAdsAdapter(null, activity, items, SharedData.getFirebaseAnalytics(), "carcheck_activeads_block");
                rv.setAdapter(adsAdapter);
            }
        } catch (JSONException ignored) {
        }
    }
}
