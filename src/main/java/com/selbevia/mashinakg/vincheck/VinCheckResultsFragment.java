/*
 * Shows the results of a car check for one VIN or plate number: a preview block, one row per
 * report product, an optional horizontal strip of active ads, and a purchase flow for each row.
 * When the arguments carry preview data and saved records, the rows are filled from them directly.
 * Otherwise a precheck request fills the preview and the ads, and one check request per product
 * fills each row. Every filled row goes through showProductReport, which updates the shared
 * counters that decide when the no-records message appears. Buying runs from a row's button to
 * openBuyDialog and then doPay, whose success turns that button into a link to the bought PDF.
 */
package com.selbevia.mashinakg.vincheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throughout this class a code of exactly 17 characters is sent to the server as "vincode", and a
 * code of any other length is sent as "plate".
 */
public class VinCheckResultsFragment extends Fragment {
    /**
     * Root of the inflated layout, set in onCreateView. showProductLayout, showProductReport and
     * showActiveAds all look up their containers through it, so none of them can run before
     * onCreateView.
     */
    private View view;
    private Activity activity;
    /**
     * productList is the full set of products, one row each, and its length is the target count
     * for the no-records check. recordsArray holds saved check results; when it is null, every
     * product is requested from the server.
     */
    private JSONArray productList, recordsArray;
    private boolean maskVin;
    /**
     * The raw code the user entered. It is used in request URLs, in analytics events and in the
     * purchase body, and its length picks VIN versus plate handling.
     */
    private String vincode;
    private CustomProgressDialog progressDialog;
    private final AnalyticsService analyticsService;
    /**
     * Number of showProductReport calls so far. It is raised once per finished product, whether
     * that product came from saved records or from a server reply.
     */
    private int recordsCompleted = 0;
    /**
     * Sum of the "records" counts over every finished product. The no-records message needs both
     * this sum to be zero and every product to have finished.
     */
    private int totalRecordsFound = 0;

    public VinCheckResultsFragment() {
        analyticsService = new AnalyticsService();
    }

    /**
     * Everything is stored as strings or booleans so that it survives in the Bundle. The reports
     * array is serialized with toString(), and a null reports value is kept as null so that
     * onCreate can tell "no saved results" apart from an empty array.
     */
    public static VinCheckResultsFragment newInstance(String productList, String vincode, String vinPreviewData, boolean maskVin, JSONArray reports) {
        VinCheckResultsFragment fragment = new VinCheckResultsFragment();
        Bundle args = new Bundle();
        args.putString("vinPreviewData", vinPreviewData);
        args.putString("productList", productList);
        args.putString("vincode", vincode);
        args.putBoolean("maskVin", maskVin);
        // Storing null instead of "[]" matters: onCreateView only falls back to per-product
        // network checks when recordsArray is null.
        args.putString("recordsArray",  reports != null ? reports.toString() : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and used by every later callback for resources, toasts and
        // dialogs.
        this.activity = getActivity();
        SharedData sharedData = (SharedData) activity.getApplication();
        try {
            if(getArguments() != null) {
                // If no product list was passed, the list kept in the application's SharedData is
                // used instead. A malformed JSON string stops the remaining assignments, because
                // the catch below drops the exception.
                this.productList = getArguments().getString("productList") == null ? sharedData.getVinProductList() : new JSONArray(getArguments().getString("productList"));
                this.vincode = getArguments().getString("vincode");
                this.maskVin = getArguments().getBoolean("maskVin");
                this.recordsArray = getArguments().getString("recordsArray") == null ? null : new JSONArray(getArguments().getString("recordsArray"));
            }
        } catch(JSONException ignored) { }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vin_check_results, container, false);
        progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);

        // The preview is a child fragment declared in this fragment's layout, so it can only be
        // found after the inflate above.
        VinPreviewFragment vinPreview_fr = (VinPreviewFragment) getChildFragmentManager().findFragmentById(R.id.vinPreview_fr);

        //Show vin / plate data
        try {
            // Preview data passed in is shown at once. Without it, the preview stays hidden and
            // precheck decides later whether to reveal it.
            if (getArguments() != null && getArguments().getString("vinPreviewData") != null) {
                vinPreview_fr.setVinData(new JSONObject(getArguments().getString("vinPreviewData")), vincode, maskVin);
                vinPreview_fr.getView().setVisibility(View.VISIBLE);
            } else {
                vinPreview_fr.getView().setVisibility(View.GONE);
                precheck(vincode, vinPreview_fr);
            }

            // Saved results path: each record is matched to its product by "product_id", and
            // records whose product is not in productList are skipped without creating a row.
            if(recordsArray != null) {
                for (int i=0; i < recordsArray.length(); i++) {
                    JSONObject record = recordsArray.getJSONObject(i);
                    JSONObject product = Utilities.findObjByIdFromJSON(productList, record.getInt("product_id"));
                    if (product != null) {
                        View productLayout = showProductLayout(product, inflater);
                        JSONObject data = record.getJSONObject("data");
                        // A stored report_url is rewritten into the same data.report.url shape
                        // that a server reply uses. For example, a record with report_url "x.pdf"
                        // gets data.report = {"url":"x.pdf"}, so showProductReport renders that
                        // row as already paid.
                        if (record.has("report_url") && !record.getString("report_url").isEmpty()) {
                            data.put("report", new JSONObject().put("url", record.getString("report_url")));
                        }
                        showProductReport(product.getInt("id"), product.getInt("amount"), product.getString("name"), data, productLayout);
                    }
                }
            } else {
                // Live path: every product gets a row in its loading state first, and its check
                // request is then sent. Rows are appended in list order, but replies can arrive in
                // any order.
                for (int i = 0; i < productList.length(); i++) {
                        View productLayout = showProductLayout(productList.getJSONObject(i), inflater);
                        submit(vincode, productList.getJSONObject(i), productLayout);
                }
            }
        } catch(JSONException ignored){ }

        return view;
    }

    /**
     * Sends the precheck request that fills the preview and the active ads. For a 7-character
     * plate "AB1234C", the request path is "/report/precheck?plate=AB1234C&ads=1" and the logged
     * event is "precheck_plate". An empty code shows a dialog instead.
     */
    private void precheck(String vincode, VinPreviewFragment vinPreview_fr) {
        if(!vincode.isEmpty()) {
            String code = vincode.length() != 17 ? "plate" : "vincode";
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, code);
            SharedData.getFirebaseAnalytics().logEvent("precheck_" + code, bundle);

            String posts = "precheck?" + code + "=" + vincode + "&ads=1";
            String url = "/report/" + posts;

            ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    try {
                        // Only a JSON object with outcome "success" is treated as a result. Any
                        // other object, including one with no outcome field, shows the generic
                        // try-again toast.
                        if (responseObject != null && responseObject.has("outcome") && responseObject.has("outcome") && responseObject.getString("outcome").equals("success")) {
                            JSONObject data = responseObject.getJSONObject("data");
                            // The preview becomes visible only when the reply has a non-empty
                            // "make" and the child fragment still has a view. Otherwise it stays
                            // hidden.
                            if(vinPreview_fr.getView() != null && data.has("make") && !data.isNull("make") && !data.getString("make").isEmpty()) {
                                vinPreview_fr.setVinData(data, vincode, maskVin);
                                vinPreview_fr.getView().setVisibility(View.VISIBLE);
                            }
                            // The ads strip is built only when the "ads" array is present and
                            // non-empty. Its layout is otherwise left in its default state.
                            if (data.has("ads") && data.getJSONArray("ads").length() > 0) {
                                showActiveAds(data.getJSONArray("ads"));
                            }
                        } else {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        Log.d("MyActivity", "JSONException e = " +  e);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // For an error reply, the server's data.user_message is preferred, then a
                        // carcheck-specific message. A reply without outcome "error", or one whose
                        // JSON is malformed, gets the general error toast.
                        if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String msg =  data != null && data.has("user_message") ? data.getString("user_message") : activity.getResources().getString(R.string.carcheck_error_response);
                            Utilities.showToastMsg(activity, msg);
                        }else{
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                        }
                    } catch (JSONException e) {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message_try_again));
                }
            });
        } else {
            Utilities.showDialog(activity, getResources().getString(R.string.please_fill_vin_input));
        }
    }

    /**
     * Requests one product's check result and feeds it into that product's row. For a 17-character
     * code and product id 5, the path is "/report/check?vincode=<code>&product_id=5" and the
     * logged event name is "vincode". The id, amount, name and row are captured for the callback.
     */
    public void submit(String vincode, JSONObject product, View productLayout){
        if(!vincode.isEmpty()) {
            try {
                int product_id = product.getInt("id");
                int amount = product.getInt("amount");
                // Reading all three fields up front means a product missing any of them sends no
                // request, because the outer catch drops the exception.
                String name = product.getString("name");

                Bundle bundle = new Bundle();
                bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);
                String code;
                if(vincode.length() != 17) {
                    code = "plate";
                } else {
                    code = "vincode";
                }

                String reportUrl = "check?" + code + "=" + vincode + "&product_id=" + product_id;
                String url = "/report/" + reportUrl;

                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, code);
                SharedData.getFirebaseAnalytics().logEvent(code, bundle);

                ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                        try {
                            if (responseObject != null && responseObject.has("outcome") && responseObject.has("outcome") && responseObject.getString("outcome").equals("success")) {
                                JSONObject data = responseObject.getJSONObject("data");
                                // The row is filled with the product's own id, amount and name,
                                // not with values from the reply. Only the "data" object comes
                                // from the server.
                                showProductReport(product_id, amount, name, data, productLayout);
                            } else {
                                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message_try_again));
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " +  e);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        try {
                            if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                                JSONObject data = errorResponse.getJSONObject("data");
                                String msg =  data != null && data.has("user_message") ? data.getString("user_message") : activity.getResources().getString(R.string.carcheck_error_response);
                                Utilities.showToastMsg(activity, msg);
                            }else{
                                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                            }
                        } catch (JSONException e) {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_occured_please_try_again));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.error_message_try_again));
                    }
                });
            } catch(JSONException ignored){ }
        } else {
            Utilities.showDialog(activity, getResources().getString(R.string.please_fill_vin_input)) ;
        }
    }

    //Show loading animations & products layout
    private View showProductLayout(JSONObject product, LayoutInflater inflater) {
        try {
            LinearLayout wrapper_ll = view.findViewById(R.id.group_wrapper);
            // Inflated without a parent and then added by addView below, so the row takes its
            // layout params from group_wrapper.
            View productLayout = inflater.inflate(R.layout.row_type_vin_product, null, true);


            LinearLayout vin_sample_lt =  productLayout.findViewById(R.id.vin_sample_lt);
            LinearLayout vin_search_lt =  productLayout.findViewById(R.id.vin_search_lt);

            vin_sample_lt.setVisibility(View.GONE);
            vin_search_lt.setVisibility(View.VISIBLE);

            TextView title_txt = productLayout.findViewById(R.id.title_txt);
            title_txt.setText(product.getString("name"));

            ImageView thumb_img = productLayout.findViewById(R.id.thumb_img);
            // The thumbnail is looked up by resource name. For example, product id 26 resolves the
            // drawable named "product_26" in the app package.
            Drawable resDrawable = getResources().getDrawable(getResources().getIdentifier("product_" + product.getInt("id"), "drawable", activity.getPackageName()));
            thumb_img.setBackground(resDrawable);

            wrapper_ll.addView(productLayout);
            return productLayout;
        } catch(JSONException ignored) {
            return null;
        }
    }

    /**
     * Turns a finished check into the row's final state and updates the shared counters. A zero
     * count hides the row. A reply with report.url shows a "watch report" button. Otherwise the
     * found count, an optional photo, a buy button and a sample-report button are shown.
     */
    private void showProductReport( int productId, int amount, String name, JSONObject responseData, View productLayout) {
        try {
            // The counter is raised before "records" is read, so a reply without "records" still
            // counts as finished but adds nothing to the total.
            recordsCompleted++;
            int records = responseData.getInt("records");
            totalRecordsFound += records;

            // The no-records check runs before the zero-count early return so that the last empty
            // product can still trigger it. For example, with 3 products returning 0, 0 and 0
            // records, the third call sees completed = 3 and total = 0 and shows the message.
            if (recordsCompleted == productList.length() && totalRecordsFound == 0) {
                TextView noRecords_txt = view.findViewById(R.id.noRecords_txt);
                noRecords_txt.setVisibility(View.VISIBLE);
            }

            if(records == 0) {
                productLayout.setVisibility(View.GONE);
                return;
            }

            LinearLayout vin_sample_lt =  productLayout.findViewById(R.id.vin_sample_lt);
            vin_sample_lt.setVisibility(View.VISIBLE);
            TextView sample_report_txt =  vin_sample_lt.findViewById(R.id.sample_report_txt);

            LinearLayout vin_search_lt =  productLayout.findViewById(R.id.vin_search_lt);
            vin_search_lt.setVisibility(View.GONE);

            Button buyBtn =  productLayout.findViewById(R.id.buy_btn);
            buyBtn.setVisibility(View.VISIBLE);

            // A report URL means the report is already owned. The button opens the PDF for a
            // logged-in user and sends anyone else to the login page.
            if(responseData.has("report") && responseData.getJSONObject("report").has("url")) {
                String reportUrl = responseData.getJSONObject("report").getString("url");

                sample_report_txt.setText(activity.getResources().getString(R.string.report_paid));
                buyBtn.setText(activity.getResources().getString(R.string.watch_report));
                buyBtn.setBackgroundResource(R.drawable.default_btn);
                buyBtn.setOnClickListener(v -> {
                    if(SharedData.isLoggedIn) {
                        Utilities.showPDF(activity, reportUrl);
                    } else {
                        Utilities.openLoginPage(activity, "entry_vin_check_result_buy_logged_out");
                    }
                });
            } else {
                // The optional photo sits under data.data and is used only when that value is a
                // JSON object. get() throws when "data" is absent, and the outer catch then leaves
                // the row in its current, partly updated state.
                if (responseData.get("data") instanceof JSONObject) {
                    JSONObject data = responseData.getJSONObject("data");
                    if (data.has("photo") && !data.isNull("photo") && !data.getString("photo").isEmpty()) {
                        ImageView thumb_img = productLayout.findViewById(R.id.thumb_img);
                        // A valid URL is loaded asynchronously by Ion, with a placeholder chosen
                        // by night mode. Any other string is treated as base64 JPEG data, with the
                        // data-URI prefix stripped before decoding. In both cases the product
                        // background drawable is cleared so it does not show behind the photo.
                        if (Utilities.isValidURL(data.getString("photo"))) {
                            int no_image_square_dark = Utilities.isNightMode(activity) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
                            thumb_img.setBackground(null);
                            Ion.with(thumb_img).placeholder(no_image_square_dark).error(no_image_square_dark).load(data.getString("photo"));
                        } else {
                                byte[] imageBytes = Base64.decode(data.getString("photo").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
                                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0 , imageBytes.length);
                                thumb_img.setBackground(null);
                                thumb_img.setImageBitmap(decodedImage);
                        }
                    }
                }

                // Product 26 uses the found_ads plural and every other product uses found_records,
                // both formatted with the count. For example, 3 records gives the "3" form of that
                // plural.
                sample_report_txt.setText(productId == 26 ? activity.getResources().getQuantityString(R.plurals.found_ads, records, records) : activity.getResources().getQuantityString(R.plurals.found_records, records, records) );
                buyBtn.setText(activity.getResources().getString(R.string.buy_full_report_for, amount));
                // Buying requires a logged-in user; anyone else is sent to the login page before
                // any dialog appears.
                buyBtn.setOnClickListener(v -> {
                    if(SharedData.isLoggedIn) {
                        openBuyDialog(productLayout, productId, name, amount);
                    } else {
                        Utilities.openLoginPage(activity, "entry_listing_buy_reports");
                    }
                });

                // The sample URL is built from the product id. For example, id 5 gives SITE_URL +
                // "/checkvin_examples/5-ex.pdf".
                String url = BuildConfig.SITE_URL + "/checkvin_examples/"+ productId + "-ex.pdf";
                Button sample_report_btn = productLayout.findViewById(R.id.sample_report_btn);
                sample_report_btn.setOnClickListener(v -> Utilities.showPDF(activity, url));
                sample_report_btn.setVisibility(View.VISIBLE);
            }

        } catch(JSONException ignored) {}
    }

    /**
     * The car's active ads from the precheck, in a horizontal strip.
     */
    private void showActiveAds(JSONArray ads) throws JSONException {
        // Each raw ad is converted by AdObj.build before it goes to the adapter. A JSONException
        // here propagates to precheck's handler, which logs it.
        List<JSONObject> items = new ArrayList<>();
        AdObj adObj = new AdObj((SharedData) activity.getApplication());
        for (int i = 0; i < ads.length(); i++) {
            items.add(adObj.build(ads.getJSONObject(i)));
        }
        LinearLayout active_ads_lt = view.findViewById(R.id.active_ads_lt);
        active_ads_lt.setVisibility(View.VISIBLE);
        RecyclerView active_ads_rv = active_ads_lt.findViewById(R.id.active_ads_rv);
        active_ads_rv.setHasFixedSize(true);
        active_ads_rv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        active_ads_rv.setAdapter(new SimilarAdsAdapter(null, activity, items, SharedData.getFirebaseAnalytics(), "carcheck_activeads_block", null, EntryPoints.VIN_CHECK_RESULT));
    }

    /**
     * Asks the user to confirm the purchase before any request is sent. Only the positive button
     * leads to doPay, and the dialog cannot be dismissed by tapping outside it.
     */
    private void openBuyDialog(View productLayout, int product_id, String product_name, int cost) {
        String msg;
        if (vincode.length() != 17) {
            msg = getResources().getString( R.string.you_are_paying_for_plate_report, cost, product_name, vincode);
        } else {
            //Mask VIN
            String vin = maskVin && vincode.length() > 3 ? vincode.substring(0, 3) + "*************" : vincode;
            msg = getResources().getString( R.string.you_are_paying_for_report, cost, product_name, vin);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.pay), (dialog, id) -> doPay(productLayout, product_id, product_name))
                .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        try {
            // Any exception thrown by show() is caught and dropped, so in that case no dialog
            // appears and nothing else changes.
            alert.show();
        }catch (Exception ignored){ }

    }

    /**
     * Confirms a completed purchase. Its single button opens the report PDF, and unlike the buy
     * dialog it can be dismissed.
     */
    private void openSuccessDialog(String reportUrl) {
        String msg = getResources().getString(R.string.thank_you_report_bough_and_my_reports);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.watch_report), (dialog, id) -> Utilities.showPDF(activity, reportUrl));
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                }catch (Exception ignored){ }

    }

    /**
     * Posts the purchase for the current code and the given product, then updates that product's
     * row on success. The body is, for example, {"vincode":"<code>","product_id":5,"source":1}.
     * The progress dialog is shown before the request and hidden when it ends.
     */
    private void doPay(View productLayout, int product_id, String product_name) {
        try {
            JSONObject posts = new JSONObject();
            if (vincode.length() != 17) {
                posts.put("plate", vincode);
            } else {
                posts.put("vincode", vincode);
            }
            posts.put("product_id", product_id);
            posts.put("source", 1);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, vincode);
            // This put uses the same Bundle key as the line above, so it replaces the string value
            // and the event carries the product id.
            bundle.putInt(FirebaseAnalytics.Param.ITEM_ID, product_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,  "Был куплен " + product_name + " для " + vincode);
            SharedData.getFirebaseAnalytics().logEvent("product_paid", bundle);

            // Product 28 sets the flag that is passed to postJsonBodyWithTimeout together with 120
            // as its last argument.
            boolean largeReport = product_id == 28;
            progressDialog.show();
            ApiRestClient.postJsonBodyWithTimeout(activity, "/report/purchase", posts, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    try {
                        if (responseObject != null && responseObject.has("outcome") && responseObject.getString("outcome").equals("success")) {
                            JSONObject data = responseObject.getJSONObject("data");
                            // After a successful purchase, the success dialog opens at once and
                            // the row's button is switched to reopen it. A success reply without a
                            // report URL leaves the row unchanged.
                            if(data.has("report") && data.getJSONObject("report").has("url")) {
                                String reportUrl = data.getJSONObject("report").getString("url");
                                openSuccessDialog(reportUrl);
                                Button buyBtn =  productLayout.findViewById(R.id.buy_btn);
                                buyBtn.setText(activity.getResources().getString(R.string.watch_report));
                                buyBtn.setBackgroundResource(R.drawable.default_btn);
                                buyBtn.setOnClickListener(v -> {
                                    if(SharedData.isLoggedIn) {
                                        openSuccessDialog(reportUrl);
                                    } else {
                                        Utilities.openLoginPage(activity, "entry_vin_check_result_buy_logged_out");
                                    }
                                });
                            }
                        }
                    } catch(JSONException ignored) {}

                    // The dialog is hidden after the try block, so it also closes when the reply's
                    // JSON is malformed.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String msg =  data != null && data.has("user_message") ? data.getString("user_message") : getResources().getString(R.string.error_message_try_again);

                            // Error code 150004 opens the fill-balance dialog with the server
                            // message. Every other error shows that message in a plain dialog.
                            if(data.has("code") && data.getInt("code") == 150004) {
                                Utilities.showFillBalanceDialog(activity, msg, EntryPoints.VIN_CHECK_RESULT);
                            } else {
                                Utilities.showDialog(activity, msg);
                            }
                        }else{
                            Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            }, largeReport, 120);
        } catch(JSONException ignored) {}
    }

}
