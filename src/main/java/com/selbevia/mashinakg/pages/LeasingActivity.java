/*
 * Opens a details web page in a WebView behind a loading dialog, building the URL from Intent
 * extras and app state. onCreate shows the dialog, installs a WebViewClient that keeps navigation
 * inside the view and dismisses the dialog a second after a page finishes, then loads the URL.
 * onDestroy dismisses a dialog that is still showing so it does not outlive the activity.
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

import org.json.JSONException;

public class LeasingActivity extends RootActivity {
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        String loading = getResources().getString(R.string.loading);
        String lang = "";
        progressBar = ProgressDialog.show(LeasingActivity.this, "", loading);
        WebView wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is loaded in this same WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.isShowing()) {
                    // Dismissal is posted to the main thread one second later; the isShowing check
                    // stops further posts once the dialog is gone.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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

            @Override
            public void onLoadResource(final WebView view, String url) {

            }
        });
        Intent intent = getIntent();
        this.setTitle(intent.getStringExtra("title"));
        String isDark = "";
        if(Utilities.isNightMode(this.getApplicationContext())){
            isDark = "&isDark=1";
        }
        // Russian uses the bare site path; any other language is added as a prefix, so "en" gives
        // "/en".
        if(!SharedData.language.equals("ru")){
            lang = "/" + SharedData.language;
        }
        String phone = intent.getStringExtra("phone");
        String source = "&source=1";
        if (SharedData.isLoggedIn) {
            try {
                source = "&source=1&user_id=" + app.getUserObject().getInt("id");
            } catch (JSONException e) {
                // without a user id the page is opened anonymously
            }
        }
        // params is inserted as-is after "?", so it must already be a query fragment; the other
        // values follow as name=value pairs, with isDark added only in night mode.
        wv.loadUrl(BuildConfig.SITE_URL + lang + "/details/" + intent.getStringExtra("slug") + "?" + intent.getStringExtra("params") + source + "&phone=" + phone + isDark);

    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where the activity is destroyed before onCreate assigned
        // the dialog.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
