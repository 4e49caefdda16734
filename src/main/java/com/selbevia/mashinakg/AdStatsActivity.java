/*
 * Shows a price statistics page in a WebView: the page path comes from the "slug" extra, a
 * language prefix and query flags for app view and dark mode are added, and a progress dialog
 * covers the load. The dialog is dismissed one second after a page finishes, or when the activity
 * is destroyed first.
 */
package com.selbevia.mashinakg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

public class AdStatsActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.stats));

        Intent callingIntent = getIntent();
        // With no "slug" extra the path stays empty and the site root is requested.
        String statsUri = "";
        if (callingIntent.hasExtra("slug")) {
            statsUri = callingIntent.getStringExtra("slug");
        }

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView webView = (WebView)findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each link in this same WebView keeps navigation inside the app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismissal is posted to the main looper a second after loading so the page has
                // time to draw.
                if (progressBar.isShowing()){
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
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

        // Only night mode adds the isDark flag; it is appended with "&" because app_view_stat=1
        // already opens the query.
        String darkModeParam = Utilities.isNightMode(this.getApplicationContext()) ? "&isDark=1" : "";
        // "ru" gets no path prefix, and any other language becomes the first path segment, so "en"
        // with slug "x" requests "/en/x".
        webView.loadUrl("https://www.autolistings.example" + (!SharedData.language.equals("ru") ? "/" + SharedData.language : "" ) + "/" + statsUri + "?app_view_stat=1" + darkModeParam);

    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-visible dialog here keeps it from outliving the activity's window.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
