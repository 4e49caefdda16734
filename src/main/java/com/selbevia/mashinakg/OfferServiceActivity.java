package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferServiceActivity extends RootActivity {

    /**
     * Spinner shown around pay and edit requests. It is hidden after each response and dismissed
     * in onDestroy.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Blocking dialog shown from creation until the page finishes loading.
     */
    private ProgressDialog progressBar;
    /**
     * Offer being edited. Its "id" selects the offer that doEditPay updates, and it is set only
     * when the "data" extra parses.
     */
    private JSONObject passedJsonObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_offer_service);
        String page_title = getResources().getString(R.string.profitable_proposition);
        setTitle(page_title);
        String lbl_loading = getResources().getString(R.string.loading);
        // ProgressDialog.show displays the dialog at once, covering the WebView until
        // onPageFinished dismisses it.
        progressBar = ProgressDialog.show(this, "", lbl_loading);
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient (){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A pay callback is honoured only while the current page is on the site's own
                // address. The value of the first parsed pair is one offer object, which is
                // wrapped in a one-element "offers" array with source 1.
                if (url.startsWith("callback://offerPay") && isOwnPage(view)){
                    List<NameValuePair> params = URLEncodedUtils.parse(url , StandardCharsets.UTF_8);
                    String selectedOffers = params.get(0).getValue();
                    try {
                        JSONArray offersArr = new JSONArray();
                        JSONObject offers = new JSONObject(selectedOffers);
                        offersArr.put(offers);

                        JSONObject postParams = new JSONObject();
                        postParams.put("offers", offersArr);
                        postParams.put("source", 1);
                        doPay(postParams);
                        return true;
                    } catch (JSONException je){

                    }
                }  else if (url.contains("callback://offerEdit")){
                    List<NameValuePair> params = URLEncodedUtils.parse(url , StandardCharsets.UTF_8);
                    String selectedOffers = params.get(0).getValue();
                    try {
                        JSONObject offer = new JSONObject(selectedOffers);
                        offer.put("source", 1);
                        doEditPay(offer, passedJsonObj.getInt("id"));
                        return true;
                    } catch (JSONException je){

                    }

                }
                // Any remaining URL either opens the login page for authRequired or is loaded into
                // the same WebView.
                if (url.contains("callback://authRequired")) {
                    Utilities.openLoginPage(OfferServiceActivity.this);
                } else {
                    view.loadUrl(url);
                }

                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url){
                // Dismissal is delayed by one second and checked again inside the runnable,
                // because onPageFinished can fire more than once and the dialog may already be
                // gone.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        }
                    }, 1000);

                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(final WebView view, final String url) {
            }
        });

        // Language "ru" uses the site root; other languages get a path prefix, so "en" gives
        // "/en/app/offer-service?".
        String targetLanguage = (SharedData.language.equals("ru")) ? "" : "/"+ SharedData.language;
        String offer_url = "https://www.carsite.example" + targetLanguage + "/app/offer-service?";
        // Each query flag ends with "&" so that the flags can be joined. A logged-out user in
        // night mode editing an offer gets "?authRequired=1&isDark=1&action=edit&params=...".
        if (!SharedData.isLoggedIn){
            offer_url += "authRequired=1&";
        }
        String targetDark = "";
        if (Utilities.isNightMode(getApplicationContext())){
            targetDark = "isDark=1&";
        }

        String action = "";
        Intent intent = getIntent();
        if (intent.hasExtra("data")){
            try{
                passedJsonObj = new JSONObject(intent.getStringExtra("data"));
                // The edit data is URL-encoded as UTF-8, so its braces, quotes and commas survive
                // inside the query.
                action = "action=edit&params="+ URLEncoder.encode(passedJsonObj.toString(), "UTF-8");
            } catch (JSONException je){
            } catch (UnsupportedEncodingException ue){
            }
        }

        offer_url += targetDark + action;

        webView.loadUrl(offer_url);
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before destruction, so neither window outlives the activity.
        progressBar.dismiss();
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Checks the prefix of the page currently loaded in the WebView. A null URL, before anything
     * has loaded, gives false.
     */
    private static boolean isOwnPage(WebView view) {
        String current = view.getUrl();
        return current != null && current.startsWith("https://www.carsite.example/");
    }

    private void doPay(JSONObject postParams){

        // The analytics event is logged before the request, so it records the button press
        // whatever the outcome.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна Выгодное Предложение");


        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();
        // Body sent: {"offers":[{...}],"source":1}.
        ApiRestClient.postJsonBody(this, "/offer/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // Only a "success" outcome shows the confirmation; any other body just hides
                    // the spinner.
                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                        String title = getResources().getString(R.string.profitable_proposition);
                        String success_msg = getResources().getString(R.string.thank_you_service_has_been_activated, title);
                        doReturn(success_msg);
                    }
                } catch (JSONException je){
                }

                // hide rather than dismiss keeps the dialog reusable for a later request.
                progressDialog.hide();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try{
                    // A body with outcome "error" shows data.user_message if present, or else a
                    // generic error. A null body, another outcome, or a missing "data" key, which
                    // throws into the catch, shows the try-again message.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")){

                        JSONObject data = errorResponse.getJSONObject("data");
                        String msg = (data != null && data.has("user_message")) ? data.getString("user_message")  :  getResources().getString(R.string.error_message);
                        Utilities.showDialog(OfferServiceActivity.this,  msg);
                    } else {
                        Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException je){
                    Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                }

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Failures without a JSON body always show the try-again message.
                Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }


    private void doEditPay(JSONObject postParams, int offer_id ){
        progressDialog.show();
        // The offer id forms the path, so id 15 gives "/offer/15".
        ApiRestClient.patchJsonBody(this, "/offer/"+ offer_id, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {

                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {

                        String success_msg = getResources().getString(R.string.offer_service_changed_success);
                        doReturn(success_msg);
                    }
                } catch (JSONException je){
                }
                progressDialog.hide();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try{
                    // Error handling is the same as in doPay.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")){
                        JSONObject data = errorResponse.getJSONObject("data");
                        String msg = (data != null && data.has("user_message")) ? data.getString("user_message")  :  getResources().getString(R.string.error_message);
                        Utilities.showDialog(OfferServiceActivity.this,  msg);
                    } else {
                        Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException je){
                    Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(OfferServiceActivity.this,  getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }


    /**
     * The dialog cannot be cancelled, so pressing OK is the only way to return RESULT_OK with
     * product_id 20 and finish. If show throws, the exception is swallowed and the activity stays
     * open.
     */
    private void doReturn(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("product_id", 20);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        try{
            alert.show();
        } catch (Exception e){

        }
    }


}
