package com.selbevia.mashinakg.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;

import org.json.JSONObject;

public class PriceStatsActivity extends RootActivity implements SharedData.SelfInfoListener {

    private WebView webView;
    private ProgressDialog progressBar;
    private String ad_slug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);

        setTitle(getResources().getString(R.string.price_stats));

        // finish() does not end onCreate, so it returns here while the login screen opens.
        if(!SharedData.isLoggedIn){
            Utilities.openLoginPage(this, "entry_price_stats_logged_out");
            finish();
            return;
        }

        // Without the extra the slug stays empty, which yields ".../statistics/?app=1".
        ad_slug = "";

        Intent intent = getIntent();

        if(intent.hasExtra("slug")){
            ad_slug = intent.getStringExtra("slug");
        }

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing "yandex" are offered to an external app, and afterwards they
                // still go through the branch below, so they also load in the WebView.
                if(url.contains("yandex")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // ignore
                    }
                }
                // The plus screen is opened for a result tagged with this feature; its RESULT_OK
                // leads to the reload in onActivityResult.
                if(url.contains("callback://offerMashinaPlus")){
                    Intent intent = new Intent(PriceStatsActivity.this, CreateMashinaPlusActivity.class);
                    intent.putExtra("feature", "price_statistics");
                    startActivityForResult(intent, 1);
                }else{
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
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

        loadUrl();
    }

    private void loadUrl(){
        String isMashinaPlusStr = "";
        if(app.isMashinaPlus()){
            isMashinaPlusStr = "&plus=1";
        }
        String isDark = "";
        if(Utilities.isNightMode(getApplicationContext())){
            isDark = "&isDark=1";
        }
        String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;
        // With slug "abc", language "ru", plus and night mode, this gives SITE_URL +
        // "/statistics/abc?app=1&plus=1&isDark=1".
        String url = BuildConfig.SITE_URL + lang + "/statistics/" + ad_slug + "?app=1" + isMashinaPlusStr + isDark;
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            progressBar.show();
            app.onSelfInfoLoaded = this;
            app.getSelfInfo();
        }
    }

    @Override
    public void onSelfInfoLoaded(JSONObject response) {
        loadUrl();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {

    }

    @Override
    protected void onDestroy() {
        // progressBar is still null when onCreate returned early for a logged-out user, so the
        // null check is needed here.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        super.onDestroy();
    }
}
