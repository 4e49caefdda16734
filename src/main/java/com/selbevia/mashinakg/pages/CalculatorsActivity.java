/*
 * Opens a site page inside a WebView; a "slug" extra chooses the page and a "title" extra sets the
 * title. A loading dialog is shown at start and dismissed a second after a page finishes loading.
 * onDestroy also dismisses it if it is still visible, so it does not outlive the activity.
 */
package com.selbevia.mashinakg.pages;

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

public class CalculatorsActivity extends RootActivity {
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);

        String loadingString = getResources().getString(R.string.loading);
        progressBar = ProgressDialog.show(this, "", loadingString);

        // With no slug extra, the empty default loads the site's language root, for example
        // ".../en/".
        String slug = "";
        Intent intent = getIntent();
        if (intent.hasExtra("title")) {
            setTitle(intent.getStringExtra("title"));
        }
        if (intent.hasExtra("slug")) {
            slug = intent.getStringExtra("slug");
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself follow each link in place rather than
                // handing it to another app.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The isShowing check skips posting once the dialog is gone; the 1000 ms delay
                // keeps the dialog visible briefly while the page paints.
                if (progressBar.isShowing()) {
                    (new Handler(Looper.getMainLooper()))
                        .postDelayed(() -> progressBar.dismiss(),1000
                    );
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // The flag is added as a query parameter after the slug. For example, language "en", slug
        // "x" at night gives ".../en/x?isDark=1". For "ru" no language segment is added.
        String isDark = "";
        if (Utilities.isNightMode(getApplicationContext())) {
            // A slug that already has a query, such as "a?b=1", gets "&isDark=1", giving
            // "a?b=1&isDark=1" rather than a second "?".
            isDark = (slug.contains("?") ? "&" : "?") + "isDark=1";
        }

        webView.loadUrl(BuildConfig.SITE_URL
            + ((!SharedData.language.equals("ru")) ? "/" + SharedData.language : "")
            + "/" + slug + isDark
        );
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from staying attached to a destroyed activity
        // when the user leaves before loading ends.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
