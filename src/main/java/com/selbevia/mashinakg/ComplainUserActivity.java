/*
 * Lets a signed-in or anonymous user send a complaint about another user, whose hash arrives as
 * the "user_hash" intent extra. Submitting from the menu checks that the complaint text is not
 * blank, shows a progress dialog and posts the text to the user's complaint endpoint. The response
 * handler hides the progress dialog on every callback shown here. A success outcome opens a dialog
 * whose OK button leaves the screen, while parse errors, array bodies and failures show an error
 * message and keep the user on the form.
 */
package com.selbevia.mashinakg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainUserActivity extends RootActivity {

    private EditText complaint_txt;
    private CustomProgressDialog progressDialog;
    private EditText email_txt;
    private RequestParams params;
    private String user_hash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The icon-aware inflater factory is installed before super.onCreate, because a layout
        // inflater accepts only one factory and the activity's own setup would otherwise register
        // its factory first.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_ad);
        setTitle(getResources().getString(R.string.complaint));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        Intent intent = getIntent();
        // The hash is read once here and spliced into the request path in submit. For a hash "abc"
        // the post goes to "/user/abc/complain".
        user_hash = intent.getStringExtra("user_hash");

        // One params object is created per screen and filled on each submit, so repeated submits
        // put the same keys again.
        params = new RequestParams();
        complaint_txt = findViewById(R.id.complaint_txt);
        email_txt = findViewById(R.id.email_txt);

        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_user));
        Utilities.hideKeyboard(this);
    }

    /**
     * Called from the menu's submit item. A complaint that is empty after trimming, such as "   ",
     * stops here with a message, and no request or progress dialog is started.
     */
    public void submit() {

        String complaint = complaint_txt.getText().toString().trim();

        if(complaint.isEmpty()) {
            String text = getResources().getString(R.string.complain_cannot_be_empty);
            Utilities.showDialog(this, text);
            return;
        }

        progressDialog.show();
        params.put("complaint", complaint);
        params.put("source", 1);

        ApiRestClient.post("/user/"+user_hash+"/complain", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    // Only a JSON object whose "outcome" is exactly "success" shows the thank-you
                    // dialog. A missing or different outcome falls through, so the progress dialog
                    // is hidden and no message appears.
                    if(responseObject != null) {
                        if(responseObject.has("outcome")) {
                            String res = responseObject.getString("outcome");

                            if(res.equals("success")) {
                                String text = getResources().getString(R.string.thank_you_for_review_moderator_will_check);
                                // This uses the activity's own showDialog, not the Utilities one,
                                // so that pressing OK closes the screen after a successful
                                // complaint.
                                showDialog(ComplainUserActivity.this, text);
                            }
                        }
                    }
                } catch (JSONException e) {
                    String text = getResources().getString(R.string.error_complain);
                    Utilities.showDialog(ComplainUserActivity.this, text);
                }
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                String text = getResources().getString(R.string.error_complain);
                Utilities.showDialog(ComplainUserActivity.this, text);
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                String text = getResources().getString(R.string.error_complain);
                Utilities.showDialog(ComplainUserActivity.this, text);
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONArray errorResponse) {
                String text = getResources().getString(R.string.error_complain);
                Utilities.showDialog(ComplainUserActivity.this, text);
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_submit)  {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only by the OK button of the success dialog, and acts like the back button, so the
     * complaint screen closes.
     */
    public void okPressed() {
        onBackPressed();
    }

    /**
     * Builds a dialog that cannot be cancelled, so the only way out is OK, which calls okPressed.
     * Error messages go through Utilities.showDialog instead, and the form stays open for them.
     */
    public void showDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        okPressed();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the localized "complain" string each time the
        // activity comes to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null /* class override */);
    }
}
