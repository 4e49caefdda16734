/*
 * Collects feedback text and an optional reply email, then posts both to the feedback endpoint
 * with source "1". Submitting from the menu checks that the feedback is not blank, shows a
 * progress dialog and sends the request. A success outcome opens a dialog whose OK button closes
 * the screen. Parse errors, array bodies and failures show an error message and leave the form
 * filled in. Every handler shown hides the progress dialog and the keyboard when it finishes.
 */
package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsView extends RootActivity {

    private EditText feedback_txt;
    private CustomProgressDialog progressDialog;
    private EditText email_txt;
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_contact_us_view);
        setTitle(getResources().getString(R.string.write_to_us));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        params = new RequestParams();
        email_txt = findViewById(R.id.email_txt);
        feedback_txt = findViewById(R.id.feedback_txt);

        // The hints are set in code from string resources rather than in the layout.
        email_txt.setHint(getResources().getString(R.string.email_to_answer));
        feedback_txt.setHint(getResources().getString(R.string.write_your_review));
        Utilities.hideKeyboard(this);
    }

    /**
     * Runs when the menu's submit item is chosen. The email is not checked and is sent even when
     * empty. Only the feedback text is required.
     */
    public void submit() {

        String email = email_txt.getText().toString().trim();
        String feedback = feedback_txt.getText().toString().trim();

        // The length is tested after trimming, so feedback made only of spaces counts as empty and
        // is rejected before any request is made.
        if(feedback.length() < 1) {
            String text = getResources().getString(R.string.please_fill_your_review);
            Utilities.showDialog(this, text);
            return;
        }

        progressDialog.show();

        params.put("email", email);
        params.put("feedback", feedback);
        // Source is sent as the string "1" and tells the server the request came from this client.
        params.put("source", "1");

        ApiRestClient.post("/user/feedback", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    if(responseObject != null) {
                        if(responseObject.has("outcome")) {
                            String res = responseObject.getString("outcome");

                            // Only an exact "success" outcome shows the thank-you dialog. Any
                            // other value just hides the progress dialog, and the text stays in
                            // the form.
                            if(res.equals("success")) {
                                String text = getResources().getString(R.string.thank_you_for_review);
                                showDialog(ContactUsView.this, text);
                            }
                        }
                    }
                } catch (JSONException e) {
                    String text = getResources().getString(R.string.error_contact_us);
                    Utilities.showDialog(ContactUsView.this, text);
                }
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                String text = getResources().getString(R.string.error_contact_us);
                Utilities.showDialog(ContactUsView.this, text);
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                String text = getResources().getString(R.string.error_contact_us);
                Utilities.showDialog(ContactUsView.this, text);
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                String text = getResources().getString(R.string.error_contact_us);
                Utilities.showDialog(ContactUsView.this, text);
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

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_submit)  {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cannot be cancelled, and OK calls onBackPressed, so after a successful send the screen
     * always closes.
     */
    public void showDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics under a fixed Russian name, not a resource string.
        mFirebaseAnalytics.setCurrentScreen(this, "Связаться с нами", null /* class override */);
    }
}
