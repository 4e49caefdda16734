/*
 * Shows a lead-request web form in a WebView, using a URL built from the intent's "id" and "slug"
 * extras, the app language, night mode, the first stored phone and, when signed in, the user id. A
 * loading dialog opens at once and is dismissed one second after a page finishes loading, or when
 * the activity is destroyed. Every link followed inside the page loads in the same WebView.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);

        // Shown before the WebView exists, so the loading message covers the whole time until the
        // first page finishes.
        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps every navigation inside this WebView
            // instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                wv.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(progressBar.isShowing()) {
                    // The dismiss is delayed one second after the page finishes. The showing state
                    // is checked again inside the runnable because onDestroy or an earlier finish
                    // may already have dismissed the dialog.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(final WebView webview, String url) {

            }
        });

        Intent intent = getIntent();

        setTitle("Отправить заявку");

        String extraUrl = "";
        boolean is_night_mode = Utilities.isNightMode(getApplicationContext());

        if(is_night_mode) {
            extraUrl = "&isDark=1";
        }

        // Russian is the site's default language and has no path prefix. Any other language
        // becomes a leading segment, for example "/ky".
        String prefix = "";
        if(!SharedData.language.equals("ru")) {
            prefix = "/" + SharedData.language;
        }

        List<String> phones = app.getPhones();
        String phone = "";

        // An empty phone list leaves phone as "", so the phone parameter is sent with no value.
        if(phones.size() > 0) {
            phone = phones.get(0);
        }

        String slug = intent.getStringExtra("slug");
        int idInt = intent.getIntExtra("id", 0);

        String source = "source=1";
        // If the stored user object has no integer "id", the exception is swallowed and only
        // "source=1" is sent.
        if(SharedData.isLoggedIn) {
            try {
                JSONObject info = app.getUserObject();
                int user_id = info.getInt("id");
                source = source + "&user_id=" + user_id;
            } catch (JSONException e) {}
        }

        // For language "ky", id 5, slug "abc", user 7, phone "+123" and night mode, the path and
        // query are "/ky/app/leads/5/abc?source=1&user_id=7&phone=123&isDark=1". The plus sign is
        // removed from the phone.
        wv.loadUrl("https://www.autoportal.example" + prefix + "/app/leads/" + idInt + "/" + slug + "?"+source+"&phone=" + phone.replace("+", "") + extraUrl );
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here first.
        if(progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }
}
