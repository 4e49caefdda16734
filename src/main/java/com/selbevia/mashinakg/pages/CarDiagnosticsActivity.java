/*
 * Hosts a car diagnostics service page from the site in a WebView and carries out its payment
 * through the app's API. The page URL carries the language and a dark-mode flag, and for a
 * logged-in user with a phone it also carries the prefilled name and first phone. The page may
 * navigate to the payment callback URL while the current page is on the site's own scheme and
 * host. In that case the JSON payload is posted to the pay endpoint, and success shows a
 * confirmation dialog whose OK button returns a result to the caller and closes the screen. One
 * progress dialog covers the initial page load and a second one covers the payment request.
 */
package com.selbevia.mashinakg.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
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
     * Computed once when the class loads, from the same SITE_URL used to build the page address.
     */
    private static final String PORTAL_HOST = Uri.parse(BuildConfig.SITE_URL).getHost();

    private ProgressDialog progressBar;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_offer_service);
        setTitle(getResources().getString(R.string.car_diagnostics));

        String loadingString = getResources().getString(R.string.loading);
        progressBar = ProgressDialog.show(this, "", loadingString);
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // Starts empty and gets "&name=...&phone=..." appended, so it can follow the "?" or
        // "?isDark=1" added below.
        String name_phone = "";

        try {
            if (SharedData.isLoggedIn && app.getUserObject() != null) {
                JSONObject user = app.getUserObject();
                List<String> phones = app.getPhones();

                // Only the first phone is sent, with "+" removed, so "+123" becomes "123". The
                // name is URL-encoded. With no phones, neither field is sent.
                if (phones.size() > 0) {
                    String name = user.getString("name").trim();

                    name_phone += "&name=" + Uri.encode(name);
                    name_phone += "&phone=" + phones.get(0).replace("+", "");
                }
            }
        } catch (JSONException ignored) { }

        WebView webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true); //Set javascript enable in webview
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Payment callbacks are acted on only when the page currently shown is on the
                // portal; from any other page the callback is dropped.
                if (url.startsWith("callback://quattroPay")) {
                    if (isPortalPage(view.getUrl())) {
                        // The callback string is split as form-encoded name/value pairs, and the
                        // first pair's value is parsed as the JSON body for the payment. Malformed
                        // JSON is ignored.
                        List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);
                        try {
                            if (!params.isEmpty()) {
                                JSONObject js = new JSONObject(params.get(0).getValue());
                                doPay(js);
                            }
                        }
                        catch (JSONException ignored) { }
                    }
                }
                else {
                    // Every other link is loaded into this same view, and returning true below
                    // means the system never opens it in another app.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.isShowing()) {
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> progressBar.dismiss(),1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });



        // Day mode still adds "?" so the name and phone pairs starting with "&" form a query, for
        // example "...?&name=Ann&phone=123".
        String isDark = "";
        if (Utilities.isNightMode(getApplicationContext())) {
            isDark = "?isDark=1";
        }
        else {
            isDark = "?";
        }

        webView.loadUrl(BuildConfig.SITE_URL
            + ((!SharedData.language.equals("ru")) ? "/" + SharedData.language : "")
            + "/app/quattro-service" + isDark + name_phone
        );

    }

    /**
     * Compares both scheme and host case-insensitively against SITE_URL, so a null URL, or a
     * same-host page over a different scheme, is rejected.
     */
    private static boolean isPortalPage(String pageUrl) {
        if (pageUrl == null) return false;
        Uri page = Uri.parse(pageUrl);
        return Uri.parse(BuildConfig.SITE_URL).getScheme().equalsIgnoreCase(page.getScheme()) && PORTAL_HOST.equalsIgnoreCase(page.getHost());
    }

    /**
     * Logs an analytics event, shows the blocking progress dialog, then posts the callback's JSON
     * unchanged to the pay endpoint.
     */
    private void doPay(JSONObject params) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + getResources().getString(R.string.car_diagnostics));
        mFirebaseAnalytics.logEvent ("product_paid", bundle);

        progressDialog.show();

        ApiRestClient.postJsonBody(this, "/diagnostics/pay", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // On success the confirmation dialog is shown; any other outcome just closes
                    // the progress dialog without a message.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String message = getResources().getString(
                            R.string.thank_you_service_has_been_activated,
                            getResources().getString(R.string.car_diagnostics)
                        );
                        doReturn(message);
                    }
                } catch (JSONException e1) {
                }
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // Shows the server's user_message when the error body carries one. A missing
                    // outcome or data key throws, and the dialog falls back to the generic retry
                    // text.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String err_msg;
                        if (data != null && data.has("user_message"))
                            err_msg = data.getString("user_message");
                        else
                            err_msg = getResources().getString(R.string.error_message_try_again);

                        Utilities.showDialog(CarDiagnosticsActivity.this, err_msg);
                    } else {
                        Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                }

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CarDiagnosticsActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });


    }

    /**
     * Builds a non-cancelable dialog so the user must press OK, which sets RESULT_OK with a
     * product_id extra and finishes. The show call is wrapped because it can throw if the
     * activity's window is no longer valid when the response arrives.
     */
    private void doReturn(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("product_id", 21);

                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the page-load dialog so its window is not left attached after the activity is
        // destroyed.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
