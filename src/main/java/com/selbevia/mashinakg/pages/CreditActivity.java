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

import java.util.List;

import org.json.JSONException;

/**
 * Loads the leads web page for the item given by the "id" and "slug" extras. The page receives the
 * user's phone and, when available, the user id.
 */
public class CreditActivity extends RootActivity {

	private ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentViewWithBackButton(R.layout.content_for_advertisers);

		progressBar = ProgressDialog.show(CreditActivity.this, "", getResources().getString(R.string.loading));

		WebView myWebView = (WebView) findViewById(R.id.webView);

		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Every link loads inside this WebView, including links to other sites.
				view.loadUrl(url);
				return true;
			}

			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				super.onReceivedError(view, req, rerr);
			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}

			public void onPageFinished(WebView view, String url) {
				if (progressBar.isShowing()) {
					new Handler(Looper.getMainLooper())
							.postDelayed(() -> progressBar.dismiss(), 1000);
				}
			}
		});

		Intent intent = getIntent();

		setTitle(getResources().getString(R.string.send_request));

		String url;
		// This starts with "&" because it always follows the phone parameter.
		String isDark = (Utilities.isNightMode(this.getApplicationContext())) ? "&isDark=1" : "";
		String language = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

		List<String> phones = app.getPhones();
		String phone = "";

		// Only the first stored phone is used. With no phones, "phone=" is sent empty. The "+" is
		// stripped, so "+123" becomes "123".
		if (phones.size() > 0) {
			phone = phones.get(0);
		}

		String slug = intent.getStringExtra("slug");
		// A missing id becomes 0, and a missing slug is concatenated as the text "null".
		int id = intent.getIntExtra("id", 0);

		// user_id is added only when logged in and the user object has an integer "id". Otherwise
		// the same URL is built without it.
		if (!SharedData.isLoggedIn || app.getUserObject() == null) {
			url = BuildConfig.SITE_URL + language + "/app/leads/" + id + "/" + slug + "?source=1&phone=" + phone.replace("+", "") + isDark;
		} else {
			try {
				int user_id = app.getUserObject().getInt("id");
				url = BuildConfig.SITE_URL + language + "/app/leads/" + id + "/" + slug + "?source=1&user_id=" + user_id + "&phone=" + phone.replace("+", "") + isDark;
			} catch (JSONException je) {
				url = BuildConfig.SITE_URL + language + "/app/leads/" + id + "/" + slug + "?source=1&phone=" + phone.replace("+", "") + isDark;
			}
		}

		myWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		progressBar.dismiss();
		super.onDestroy();
	}
}
