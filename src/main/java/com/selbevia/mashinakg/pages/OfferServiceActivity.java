package com.selbevia.mashinakg.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferServiceActivity extends RootActivity implements SharedData.SelfInfoListener {

    private WebView webView;
    /**
     * Full-screen loading dialog shown from onCreate until a page finishes, and shown again while
     * the profile is re-fetched after a RESULT_OK.
     */
    private ProgressDialog progressBar;
    /**
     * Spinner for the pay and edit requests; every response callback in doPay and doEditPay hides
     * it.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Offer passed in the "data" extra. It stays null when the extra is absent or not valid JSON,
     * which keeps loadUrl in create mode; its "id" is the target of doEditPay.
     */
    private JSONObject passedJsonObj;
    private final AnalyticsService analyticsService = new AnalyticsService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_offer_service);

        setTitle(getResources().getString(R.string.profitable_proposition));
        // ProgressDialog.show both creates and displays the dialog, so loading is visible before
        // the WebView is configured.
        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Callbacks count only while the WebView's current page is on the configured site
                // (see isSitePage); a callback link from any other page skips both branches below.
                boolean isSiteCallback = "callback".equalsIgnoreCase(uri.getScheme()) && isSitePage(view.getUrl());
                if (isSiteCallback && "offerPay".equalsIgnoreCase(uri.getHost())) {
                    List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);
                    // If the payload is not valid JSON, the exception is swallowed and control
                    // drops to the generic handling below, which loads the callback URL into the
                    // WebView.
                    try {
                        JSONArray offer = new JSONArray();
                        JSONObject order = new JSONObject(params.get(0).getValue());
                        offer.put(order);
                        // The single order is wrapped as {"offers":[order],"source":1} before it
                        // is posted.
                        JSONObject offerSpec = new JSONObject();
                        offerSpec.put("offers", offer);
                        offerSpec.put("source", 1);
                        doPay(offerSpec);
                        return true;
                    } catch (JSONException ignored) {

                    }
                } else if (isSiteCallback && "offerEdit".equalsIgnoreCase(uri.getHost())) {
                    List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);
                    try {
                        // Edit payloads are sent as the object itself with "source" added, not
                        // wrapped in an offers array, and target the id of the offer passed in at
                        // launch.
                        JSONObject offer = new JSONObject(params.get(0).getValue());
                        offer.put("source", 1);
                        doEditPay(offer, passedJsonObj.getInt("id"));
                        return true;
                    } catch (JSONException ignored) {

                    }
                }
                // Matched as a substring of the whole URL, so this works from any page; the login
                // screen is opened for a result so onActivityResult can rebuild the page
                // afterwards.
                if (url.contains("callback://authRequired")) {
                    Utilities.openLoginPageForResult(OfferServiceActivity.this, "", "entry_services_best_offer");
                } else {
                    // Every other link, including callbacks from non-site pages, loads inside this
                    // WebView, and returning true keeps the system from handing it to another app.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The dismiss is delayed by a second and re-checked inside the runnable, because
                // several pages or redirects can finish in a row and each posts its own runnable.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }
        });

        Intent intent = getIntent();

        if (intent.hasExtra("data")) {
            try {
                passedJsonObj = new JSONObject(intent.getStringExtra("data"));
            } catch (JSONException ignored) {

            }
        }

        loadUrl();
    }

    /**
     * Compares only scheme and host with BuildConfig.SITE_URL, so any path on the site qualifies.
     * A null URL, as before the first page has loaded, counts as off-site.
     */
    private boolean isSitePage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return Uri.parse(BuildConfig.SITE_URL).getScheme().equalsIgnoreCase(page.getScheme()) && Uri.parse(BuildConfig.SITE_URL).getHost().equalsIgnoreCase(page.getHost());
    }

    private void loadUrl() {
        // The "ru" language adds no path prefix; any other code becomes one, e.g. "en" gives
        // "/en".
        String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;
        // Each flag appends "key=value&", so a logged-out plus user in light mode with no offer
        // gets ".../app/offer-service?authRequired=1&plus=1&".
        String url = BuildConfig.SITE_URL + lang + "/app/offer-service?";
        if (!SharedData.isLoggedIn) {
            url += "authRequired=1&";
        }
        if (app.isMashinaPlus()) {
            url += "plus=1&";
        }
        String isDark = "";
        if(Utilities.isNightMode(getApplicationContext())){
            isDark = "isDark=1&";
        }
        String params = "";
        if(passedJsonObj != null){
            // In edit mode the whole passed offer goes to the page as one URL-encoded parameter.
            params = "action=edit&params=" + Uri.encode(passedJsonObj.toString());
        }
        webView.loadUrl(url + isDark + params);
    }

    /**
     * The "product_paid" event is logged before the request is sent, so it records button presses
     * whatever the payment outcome.
     */
    private void doPay(JSONObject params) {

        Bundle bundleBtn = new Bundle();
        bundleBtn.putString("content_type", "ad");
        bundleBtn.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна Выгодное Предложение");
        mFirebaseAnalytics.logEvent("product_paid", bundleBtn);

        progressDialog.show();
        ApiRestClient.postJsonBody(this, "/offer/pay", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A 2xx reply counts as success only when "outcome" is "success"; any other
                    // body just hides the spinner without a message.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        String msg = getResources().getString(R.string.thank_you_service_has_been_activated, getResources().getString(R.string.profitable_proposition));
                        doReturn(msg);
                    }
                } catch (JSONException ignore) {

                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // Error bodies are read as {"outcome":"error","data":{...}}; a missing
                    // "outcome" or "data" key throws JSONException and falls back to the generic
                    // retry message.
                    if(response != null && response.getString("outcome").equals("error")){
                        JSONObject d = response.getJSONObject("data");
                        String msg;
                        if(d != null && d.has("user_message")){
                            msg = d.getString("user_message");
                        }else{
                            msg = getResources().getString(R.string.error_message_try_again);
                        }
                        // Error code 150004 opens the fill-balance dialog with the server message
                        // instead of a plain alert.
                        if (d.has("code") && d.getInt("code") == 150004) {
                            Utilities.showFillBalanceDialog(OfferServiceActivity.this, msg, EntryPoints.OFFER_SERVICE);
                        } else {
                            Utilities.showDialog(OfferServiceActivity.this, msg);
                        }
                    }else{
                        Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures without a JSON object body, such as network errors, always get the
                // generic retry message.
                Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    /**
     * Follows the same reply handling as doPay for an existing offer, but logs no analytics event
     * and shows every server error message in a plain dialog.
     */
    private void doEditPay(JSONObject params, int offerId) {
        progressDialog.show();
        ApiRestClient.patchJsonBody(this, "/offer/" + offerId, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        String msg = getResources().getString(R.string.offer_service_changed_success);
                        doReturn(msg);
                    }
                } catch (JSONException ignore) {

                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if(response != null && response.getString("outcome").equals("error")){
                        JSONObject d = response.getJSONObject("data");
                        String msg;
                        if(d != null && d.has("user_message")){
                            msg = d.getString("user_message");
                        }else{
                            msg = getResources().getString(R.string.error_message_try_again);
                        }
                        Utilities.showDialog(OfferServiceActivity.this, msg);
                    }else{
                        Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(OfferServiceActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so their windows do not outlive the activity; the listener is
        // cleared only if it still points here, leaving any newer registrant in place.
        progressBar.dismiss();
        progressDialog.dismiss();
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        super.onDestroy();
    }

    private void doReturn(String message) {
        // shows the message, then returns to the previous screen with the result
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog1, which) -> {
                    Intent returnIntent = new Intent();
                    // The caller receives this fixed product_id extra together with RESULT_OK.
                    returnIntent.putExtra("product_id", 20);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                });
        final AlertDialog alert = dialog.create();
        // show can throw if the activity is already finishing when the reply arrives; the dialog
        // is then skipped and the screen stays open.
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_reports, menu);
        // The item from menu_my_reports gets a white 20dp icon and, in onOptionsItemSelected,
        // opens MyOffersServiceActivity.
        menu.findItem(R.id.menu_item_reports).setIcon(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_description)
                        .color(Color.WHITE)
                        .sizeDp(20));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_reports) {
            Intent intent = new Intent(this, MyOffersServiceActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Any RESULT_OK, whatever the request code, re-fetches the profile; the page is rebuilt in
        // onSelfInfoLoaded once getSelfInfo reports back.
        if (resultCode == Activity.RESULT_OK) {
            progressBar.show();
            app.onSelfInfoLoaded = this;
            app.getSelfInfo();
        }
    }

    @Override
    public void onSelfInfoLoaded(JSONObject response) {
        // The rebuilt URL leaves out authRequired=1 when SharedData.isLoggedIn is now true, and
        // the next onPageFinished hides progressBar again.
        loadUrl();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {

    }
}
