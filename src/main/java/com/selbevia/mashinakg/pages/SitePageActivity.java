package com.selbevia.mashinakg.pages;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

/**
 * Shows one of the site's pages in a WebView, under the title and at the path the screen gives.
 */
abstract class SitePageActivity extends RootActivity {
    private ProgressDialog progressBar;

    /** The screen's title. */
    abstract int titleRes();

    /** The page's path on the site, after the language segment. */
    abstract String path();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        setTitle(getResources().getString(titleRes()));

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
                }
            }
        });

        // No language segment for "ru", as on the other site pages.
        webView.loadUrl(BuildConfig.SITE_URL
                + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language)
                + path() + "?app_view=1"
                + (Utilities.isNightMode(getApplicationContext()) ? "&isDark=1" : ""));
    }

    @Override
    protected void onDestroy() {
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
