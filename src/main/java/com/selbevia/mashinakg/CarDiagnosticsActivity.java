package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDiagnosticsActivity extends RootActivity {
    /**
     * Loading dialog shown from onCreate. It is dismissed one second after a page finishes, or in
     * onDestroy if it is still up.
     */
    private ProgressDialog progressBar;
    private JSONObject passedJsonObj;
    /**
     * Separate progress indicator used only while the payment request runs.
     */
    private CustomProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_offer_service);

        setTitle(getResources().getString(R.string.car_diagnostics));

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        progressDialog = new CustomProgressDialog(this,R.style.CustomProgressDialogTheme);

        // Stays empty unless the user is logged in and has at least one phone. For example, a name
        // of " Ann " and a phone of "+996555" give "&name=Ann&phone=996555". If "name" is missing,
        // getString throws before the assignment, so it stays empty.
        String userParams = "";
        try {
            if (SharedData.isLoggedIn) {
                JSONObject userObj = app.getUserObject();

                List phones = app.getPhones();
                if (phones.size() > 0) {
                    userParams = "&name=" + Uri.encode(userObj.getString("name").trim()) + "&phone=" + ((String)phones.get(0)).replace("+" ,"");
                }
            }
        }  catch (JSONException e) {
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page requests payment through a callback URL whose first parameter holds the order as JSON
                if (url.contains("callback://quattroPay")) {
                    // The callback is acted on only while the WebView's current page is https on
                    // the service host; otherwise it is swallowed without loading anything.
                    if (!isServicePage(view.getUrl())) {
                        return true;
                    }
                    // The value of the first parsed name=value pair is taken as the order JSON.
                    // Malformed JSON is ignored, and no payment starts.
                    List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);

                    JSONObject postParams = null;
                    try {
                        postParams = new JSONObject(params.get(0).getValue());
                        doPay(postParams);
                    } catch (JSONException e) {
                    }
                }  else {
                    // Loads every other URL in this same WebView; returning true stops the default
                    // handling from loading it a second time.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onLoadResource(final WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished load schedules the dismissal. After it the dialog is no
                // longer showing, so later page loads do nothing here.
                if (progressBar.isShowing()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.dismiss();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // The URL always gets a "?" so that userParams, which starts with "&", attaches correctly.
        // For example, light mode while logged out ends in "quattro-service?", and dark mode while
        // logged in ends in "?isDark=1&name=...&phone=...". The language segment is omitted for
        // "ru".
        String nightMode = "?";
        if (Utilities.isNightMode(getApplicationContext())) {
            nightMode = "?isDark=1";
        }
        webView.loadUrl("https://www.autoportal.example" + ((!SharedData.language.equals("ru")) ? "/" + SharedData.language: "") + "/app/quattro-service" + (nightMode) + userParams);
    }

    /**
     * A null URL, such as before any page has loaded, counts as not the service page.
     */
    private boolean isServicePage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri pageUri = Uri.parse(pageUrl);
        return "https".equalsIgnoreCase(pageUri.getScheme())
                && "www.autoportal.example".equalsIgnoreCase(pageUri.getHost());
    }

    /**
     * Logs the analytics event, then posts the order JSON from the page unchanged.
     */
    private void doPay(JSONObject postParams) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + getResources().getString(R.string.car_diagnostics));
        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();

        ApiRestClient.postJsonBody(CarDiagnosticsActivity.this, "/diagnostics/pay", postParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // Only outcome "success" leads to doReturn. Every other body just closes
                        // the progress dialog without feedback.
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            String title = getResources().getString(R.string.thank_you_service_has_been_activated, getResources().getString(R.string.car_diagnostics));

                            doReturn(title);
                        }
                    }
                } catch (JSONException e) {
                }
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // With outcome "error", data.user_message is shown when present, otherwise a
                    // generic message. A missing "outcome" or "data" throws and falls back to the
                    // try-again message.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        String message = "";

                        JSONObject errorDataArr = errorResponse.getJSONObject("data");
                        if (errorDataArr != null && errorDataArr.has("user_message")) {
                            message = errorDataArr.getString("user_message");
                        } else {
                            message = getResources().getString(R.string.error_message);
                        }

                        Utilities.showDialog(CarDiagnosticsActivity.this, message);

                    } else {
                        Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

        });
    }

    /**
     * Not cancelable, so the user must press OK. That sets RESULT_OK with product_id 21 for the
     * caller and then finishes the activity.
     */
    private void doReturn(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent();
                        intent.putExtra("product_id", 21);
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                });

        AlertDialog switchDialog = builder.create();

        try {
            switchDialog.show();
        } catch(Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog if the activity is destroyed before any page finished, so
        // the dialog's window does not outlive the activity.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
