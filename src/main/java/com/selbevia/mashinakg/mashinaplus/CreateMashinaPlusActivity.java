/*
 * onCreate installs a WebView client that catches the page's callback URLs, and loadUrl builds the
 * page address from the language, the login state, the feature extra and the night mode. A plusPay
 * callback goes to doPay, which posts to /plus/pay and on success sets isPaid and requests the
 * self info. An authRequired callback opens the login for a result, and onActivityResult requests
 * the self info too. onSelfInfoLoaded then branches on isPaid: reload the page, or thank the user
 * and finish. onDestroy drops the self-info registration.
 */
package com.selbevia.mashinakg.mashinaplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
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

/**
 * The site's Mashina Plus subscription page in a WebView, like the offer-service page. Extra
 * "feature" (price_history, price_statistics, price_deviation) names what led here and goes to the
 * page. The page asks to pay with callback://plusPay?data={order JSON} and for a login with
 * callback://authRequired. The server takes the price from the balance and answers 150004 when
 * the balance is short. After a payment the self info is reloaded, so that isMashinaPlus() is
 * current, and the screen returns RESULT_OK with product_id 35.
 */
public class CreateMashinaPlusActivity extends RootActivity implements SharedData.SelfInfoListener {

    private WebView webView;
    private CustomProgressDialog progressDialog;
    /**
     * Tells onSelfInfoLoaded whether the load followed a payment (thank the user and finish) or a
     * login (reload the page).
     */
    private boolean isPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        setTitle(getResources().getString(R.string.mashina_plus));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Callbacks count only from the site's own page.
                if ("callback".equalsIgnoreCase(uri.getScheme()) && isSitePage(view.getUrl())) {
                    if ("plusPay".equalsIgnoreCase(uri.getHost())) {
                        // The first query parameter holds the order, e.g. {"product_id":35,"duration":30}.
                        List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);
                        try {
                            JSONObject order = new JSONObject(params.get(0).getValue());
                            // "source" 1 is added to every order, the same value the login's
                            // exists request sends.
                            order.put("source", 1);
                            doPay(order);
                        } catch (JSONException ignored) {
                        }
                        // Returning true stops the WebView from loading the callback URL itself,
                        // also when the order JSON does not parse.
                        return true;
                    } else if ("authRequired".equalsIgnoreCase(uri.getHost())) {
                        // A successful login comes back through onActivityResult.
                        Utilities.openLoginPageForResult(CreateMashinaPlusActivity.this, "", "entry_mashina_plus");
                        return true;
                    }
                }
                // Other URLs, and callbacks from any other page, load normally in the WebView.
                return false;
            }
        });

        loadUrl();
    }

    /**
     * Compares only scheme and host with BuildConfig.SITE_URL, not path or port. A page with no
     * URL yet never qualifies.
     */
    private boolean isSitePage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri site = Uri.parse(BuildConfig.SITE_URL);
        return site.getScheme().equalsIgnoreCase(page.getScheme()) && site.getHost().equalsIgnoreCase(page.getHost());
    }

    private void loadUrl() {
        // No language segment for "ru", as on the other site pages.
        String url = BuildConfig.SITE_URL + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language) + "/app/mashina-plus?app_view=1";
        if (!SharedData.isLoggedIn) {
            // Added only for a logged-out user, so the reload after login leaves it out.
            url += "&authRequired=1";
        }
        if (getIntent().hasExtra("feature")) {
            url += "&feature=" + getIntent().getStringExtra("feature");
        }
        if (Utilities.isNightMode(getApplicationContext())) {
            url += "&isDark=1";
        }
        webView.loadUrl(url);
    }

    private void doPay(JSONObject order) {
        // Every path that does not end in a self-info load hides the dialog below.
        progressDialog.show();
        ApiRestClient.postJsonBody(this, "/plus/pay", order, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // The dialog stays up until the self info with the new plus status is in.
                        isPaid = true;
                        app.onSelfInfoLoaded = CreateMashinaPlusActivity.this;
                        app.getSelfInfo();
                        return;
                    }
                } catch (JSONException ignored) {
                }
                // Reached when the outcome is not success or the body cannot be read. Only the
                // dialog is hidden.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body is not treated as a reply, so only the dialog is hidden.
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // Without outcome or data the getters throw, and the catch shows the try-again
                    // text.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject d = response.getJSONObject("data");
                        String msg = d.has("user_message") ? d.getString("user_message") : getResources().getString(R.string.error_message_try_again);
                        // 150004: the balance is short, so offer to top it up.
                        if (d.has("code") && d.getInt("code") == 150004) {
                            Utilities.showFillBalanceDialog(CreateMashinaPlusActivity.this, msg, EntryPoints.BUY_PRODUCT);
                        } else {
                            Utilities.showDialog(CreateMashinaPlusActivity.this, msg);
                        }
                    } else {
                        Utilities.showDialog(CreateMashinaPlusActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(CreateMashinaPlusActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CreateMashinaPlusActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the login: reload the self info, then the page without authRequired.
        if (resultCode == Activity.RESULT_OK) {
            progressDialog.show();
            // Reuses the self-info path, and isPaid (still false) makes onSelfInfoLoaded reload
            // the page.
            app.onSelfInfoLoaded = this;
            app.getSelfInfo();
        }
    }

    @Override
    public void onSelfInfoLoaded(JSONObject resp) {
        progressDialog.hide();
        // Without a payment this load came from the login, so only the page is reloaded.
        if (!isPaid) {
            loadUrl();
            return;
        }
        // Not cancelable, so the screen sets its result and finishes only through OK.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.thank_you_service_has_been_activated, getResources().getString(R.string.mashina_plus)))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    Intent returnIntent = new Intent();
                    // The fixed 35 is returned whatever product_id the page put in the order.
                    returnIntent.putExtra("product_id", 35);
                    setResult(Activity.RESULT_OK, returnIntent);
                    progressDialog.dismiss();
                    finish();
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Clears the listener only while it is still this screen, so one set by another screen is
        // left in place.
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
