/*
 * Shows a price statistics web page in a WebView behind a progress dialog. The page path is built
 * from the slug extra, the app language and night mode. The WebViewClient keeps navigation inside
 * the view, except for links it hands to an external app.
 */
package com.selbevia.mashinakg;

import android.app.ProgressDialog;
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

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

public class PriceStatsActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.price_stats));

        Intent intent = getIntent();
        String priceStatsSlug = "";
        if (intent.hasExtra("slug"))
            priceStatsSlug = intent.getStringExtra("slug");

        // Shown before loading starts and dismissed about a second after a page finishes, or in
        // onDestroy.
        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // URLs containing the marker substring are opened through ACTION_VIEW by whichever
                // app handles them, and every other URL loads in this same view. Returning true
                // means the WebView does not load the URL by itself in either case.
                if (url.contains("yandex")) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(webIntent);
                } else
                    view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run for every page, so this check skips scheduling a dismiss
                // once the dialog is already gone.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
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

            @Override
            public void onLoadResource(final WebView view, String url) {
            }
        });

        String isDarkMode = "";
        if (Utilities.isNightMode(getApplicationContext()))
            isDarkMode = "&isDark=1";

        // Language ru uses the root path and any other gets a prefix: language en, slug abc and
        // night mode give the path /en/statistics/abc?app=1&isDark=1.
        String fullUrl = "https://www.carmarket.example"
                + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language)
                + "/statistics/" + priceStatsSlug + "?app=1" + isDarkMode;
        webView.loadUrl(fullUrl);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity window when the activity
        // closes before the delayed dismiss runs.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
