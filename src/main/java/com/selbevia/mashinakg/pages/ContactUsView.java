package com.selbevia.mashinakg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback form. The submit menu item posts the email and feedback text to /user/feedback.
 */
public class ContactUsView extends RootActivity {

	private CustomProgressDialog progressDialog;
	/**
	 * The same params object is reused for every submit. put replaces the same keys, so a repeated
	 * submit sends the latest field values.
	 */
	private RequestParams params;

	private EditText email_txt;
	private EditText feedback_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithBackButton(R.layout.content_contact_us_view);
		setTitle(getResources().getString(R.string.write_to_us));

		progressDialog = new CustomProgressDialog(ContactUsView.this, R.style.CustomProgressDialogTheme);
		params = new RequestParams();

		email_txt = (EditText) findViewById(R.id.email_txt);
		feedback_txt = (EditText) findViewById(R.id.feedback_txt);
		email_txt.setHint(getResources().getString(R.string.email_to_answer));
		feedback_txt.setHint(getResources().getString(R.string.write_your_review));
		Utilities.hideKeyboard(this);
	}

	public void submit() {
		String email = email_txt.getText().toString().trim();
		String feedback = feedback_txt.getText().toString().trim();

		// Only the feedback text is required after trimming. The email may be empty and is sent as
		// it is.
		if (feedback.length() < 1) {
			Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.please_fill_your_review));
			return;
		}

		progressDialog.show();

		params.put("email", email);
		params.put("feedback", feedback);
		params.put("source", "1");

		ApiRestClient.post("/user/feedback", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only a "success" outcome shows the thank-you dialog, which closes the form.
					// Any other outcome only hides the progress dialog.
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						showDialog(ContactUsView.this, getResources().getString(R.string.thank_you_for_review));
					}
				} catch (JSONException e) {
					Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
				}

				progressDialog.hide();
				Utilities.hideKeyboard(ContactUsView.this);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
				Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
				progressDialog.hide();
				Utilities.hideKeyboard(ContactUsView.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
				progressDialog.hide();
				Utilities.hideKeyboard(ContactUsView.this);
			}

			@Override
			public void onFailure(int status, Header[] headers, String string, Throwable throwable) {
				Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
				progressDialog.hide();
				Utilities.hideKeyboard(ContactUsView.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_complain_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_submit) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unlike Utilities.showDialog, this dialog cannot be cancelled, and its OK button calls
	 * onBackPressed to leave the form.
	 */
	public void showDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", (dialog, which) -> onBackPressed());

		builder.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen name is reported again on every resume.
		mFirebaseAnalytics.setCurrentScreen(this, "Связаться с нами", null);
	}

	@Override
	protected void onDestroy() {
		progressDialog.dismiss();
		super.onDestroy();
	}
}
