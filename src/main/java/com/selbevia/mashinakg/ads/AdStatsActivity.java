/*
 * Shows an ad's statistics page in a WebView inside the app. onCreate opens a blocking progress
 * dialog and sets a client that keeps link navigation in the view and closes the dialog shortly
 * after a page finishes. It then builds the page address from the "slug" extra, the app language
 * and the night-mode setting. Business statistics pages load from the mobile site with the user's
 * token in a bearer header; other slugs load from the main site without it.
 */
package com.selbevia.mashinakg.ads;

import android.app.ProgressDialog;
import android.content.Intent;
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

import java.util.HashMap;
import java.util.Map;

public class AdStatsActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.stats));

        Intent intent = getIntent();
        String slug = intent.hasExtra("slug") ? intent.getStringExtra("slug") : "";
        // The dialog stays up until onPageFinished or onDestroy dismisses it.
        progressBar = ProgressDialog.show(AdStatsActivity.this, "", getResources().getString(R.string.loading));

        WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded into this same WebView and true is returned, so no external
                // browser opens.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.isShowing()) {
                    // Dismissal waits one second after the page reports finished.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        progressBar.dismiss();
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });


        String isDarkMode = "";
        if (Utilities.isNightMode(getApplicationContext())) {
            isDarkMode = "&isDark=1";
        }

        String language = "";
        // Russian gets no path prefix and any other code is prefixed, so "en" turns slug "x" into
        // ".../en/x". A missing slug gives just the base with "/?app_view_stat=1".
        if (!SharedData.language.equals("ru")) {
            language = "/" + SharedData.language;
        }
        if (slug.contains("business/stats")) {

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + SharedData.token);

            // With language "en", slug "business/stats/7" and night mode on, this builds
            // SITE_MOBILE_URL + "/en/business/stats/7?app_view_stat=1&isDark=1".
            webView.loadUrl(BuildConfig.SITE_MOBILE_URL + language + "/" + slug + "?app_view_stat=1" + isDarkMode, headers);
        } else {
            webView.loadUrl(BuildConfig.SITE_URL + language + "/" + slug + "?app_view_stat=1" + isDarkMode);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to a destroyed window.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
