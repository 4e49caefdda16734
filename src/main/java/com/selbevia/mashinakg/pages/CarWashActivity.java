package com.selbevia.mashinakg.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashActivity extends RootActivity {

	private ProgressDialog progressBar;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithBackButton(R.layout.content_offer_service);

		setTitle(getResources().getString(R.string.pre_sale_preparation));

		progressBar = ProgressDialog.show(CarWashActivity.this, "", getResources().getString(R.string.loading));

		progressDialog = new CustomProgressDialog(CarWashActivity.this, R.style.CustomProgressDialogTheme);

		WebView myWebView = (WebView) findViewById(R.id.webView);

		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setBackgroundColor(getResources().getColor(R.color.white));

		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Pay callbacks are never loaded. The value of the first query parameter is read
				// as JSON, gets publish=true and is posted. Malformed JSON makes the tap do
				// nothing.
				if (url.contains("callback://carwashPay")) {
					List<NameValuePair> params = URLEncodedUtils.parse(url, StandardCharsets.UTF_8);
					try {
						JSONObject data = new JSONObject(params.get(0).getValue());
						data.put("publish", true);
						doPay(data);
					} catch (JSONException e) {}
				} else if (url.contains("callback://authRequired")) {
					Utilities.openLoginPageForResult(CarWashActivity.this, "", "entry_services_carwash");
				} else if (url.contains("app/carwash-service")) {
					// Pages under app/carwash-service stay in this WebView. Any other link opens
					// outside the app through ACTION_VIEW.
					view.loadUrl(url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// ignore
					}
				}
				// Every branch returns true, so the WebView never navigates on its own.
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {}

			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}

			public void onPageFinished(WebView view, String url) {
				// The loading dialog closes one second after the first page finishes. Later page
				// loads find it already hidden and skip this.
				if (progressBar.isShowing()) {
					new Handler(Looper.getMainLooper())
							.postDelayed(() -> progressBar.dismiss(), 1000);
				}
			}
		});

		// Russian pages have no language prefix. Any other language adds "/<code>", for example
		// "/en/app/carwash-service?". Each optional part ends in "&" so the next part can be
		// appended directly.
		String url = BuildConfig.SITE_URL + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language) + "/app/carwash-service?";

		if (!SharedData.isLoggedIn) {
			url += "authRequired=1&";
		}

		url += Utilities.isNightMode(getApplicationContext()) ? "isDark=1&" : "";

		Intent intent = getIntent();

		if (intent.hasExtra("data")) {
			try {
				JSONObject intentData = new JSONObject(intent.getStringExtra("data"));
				// The extra is appended as the text JSONObject produces. If the extra is
				// malformed, the edit parameters are left out and the page opens in its default
				// mode.
				url += "action=edit&params=" + intentData;
			} catch (JSONException je) {}
		}

		myWebView.loadUrl(url);
	}

	/**
	 * Logs an analytics event, then posts the JSON to /carwash/purchase. Every response callback
	 * below hides the progress dialog shown here.
	 */
	private void doPay(JSONObject json) {
		Bundle bundle = new Bundle();
		bundle.putString("content_type", "ad");
		bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + getResources().getString(R.string.carwash_signup));
		mFirebaseAnalytics.logEvent("product_paid", bundle);

		progressDialog.show();

		ApiRestClient.postJsonBody(this, "/carwash/purchase", json, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArr) {}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						// Only an outcome of "success" leads to doReturn. Any other outcome just
						// hides the dialog, and the user stays on the page.
						doReturn(getResources().getString(R.string.carwash_signup_success));
					}
				} catch (JSONException e) {}
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				try {
					// A missing "outcome" key throws, and the catch below shows the generic retry
					// message.
					if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
						JSONObject data = errorResponse.getJSONObject("data");
						String message = (data != null && data.has("user_message")) ? data.getString("user_message") : getResources().getString(R.string.error_message_try_again);
						Utilities.showDialog(CarWashActivity.this, message);
					} else {
						Utilities.showDialog(CarWashActivity.this, getResources().getString(R.string.error_message_try_again));
					}
				} catch (JSONException jEx) {
					Utilities.showDialog(CarWashActivity.this, getResources().getString(R.string.error_message_try_again));
				}
				progressDialog.hide();
			}

			@Override
			public void onFailure(int status, Header[] headers, String string, Throwable e) {
				Utilities.showDialog(CarWashActivity.this, getResources().getString(R.string.error_message_try_again));
				progressDialog.hide();
			}
		});
	}

	/**
	 * The dialog is non-cancelable, so the user can only leave through OK. OK returns RESULT_OK
	 * with product_id 25 to the caller and closes the screen.
	 */
	private void doReturn(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",
						(dialog, which) -> {
							Intent backIntent = new Intent();
							backIntent.putExtra("product_id", 25);
							setResult(RESULT_OK, backIntent);
							progressDialog.dismiss();
							finish();
						});

		AlertDialog alert = builder.create();

		// show() can throw once the activity window is gone. Catching it keeps a late network
		// callback from crashing the app.
		try {
			alert.show();
		} catch (Exception e) {}
	}

	/**
	 * Back from the login that the page asked for: the page is built again, now without
	 * authRequired.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			recreate();
		}
	}

	@Override
	protected void onDestroy() {
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}
}
