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
 * Shows the site's vehicle registration service page in a WebView.
 */
public class RegistrationUnaaActivity extends RootActivity {
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        setTitle(getResources().getString(R.string.registration_unaa));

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
                + "/app/registration-service?app_view=1"
                + (Utilities.isNightMode(getApplicationContext()) ? "&isDark=1" : ""));
    }
}
