/*
 * Collects a free-text note about one listing and sends it to the server as a moderator review.
 * onCreate reads the listing slug and a service flag from the launching Intent, which picks
 * "/services/" or "/ads/" as the path prefix. The send item in the options menu calls submit,
 * which fills the JSON body and PATCHes it to prefix + slug + "/notes". A JSON-object reply whose
 * "outcome" is "success" returns RESULT_OK with a "writeModerator" extra and finishes. JSON-array
 * replies and failures show the complaint error dialog. The progress dialog is shown per request
 * and dismissed in onDestroy.
 */
package com.selbevia.mashinakg.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteToModeratorActivity extends RootActivity {

    private EditText complaint_txt;
    /**
     * Created once in onCreate and reused, so each submit overwrites the same two keys rather than
     * building a new body.
     */
    private JSONObject params;
    private String ad_slug;
    /**
     * Carries both slashes so the slug can be joined directly, e.g. "/ads/" + "abc" + "/notes"
     * gives "/ads/abc/notes".
     */
    private String endpoint;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory must be installed before super.onCreate, because the inflater
        // accepts only one factory and inflation starts after this point; passing the delegate
        // keeps the AppCompat view handling inside the factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_write_to_moderator);
        setTitle(getResources().getString(R.string.write_please_to_moderator));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme) ;

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        // A missing extra reads as false, so the screen then targets the ordinary "/ads/" path.
        if (intent.getBooleanExtra("isServiceAd", false)) {
            endpoint = "/services/";
        } else {
            endpoint = "/ads/";
        }
        params = new JSONObject();
        complaint_txt = findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_your_msg_to_moderator));
        Utilities.hideKeyboard(this);
    }

    public void submit() {
        String complaint = complaint_txt.getText().toString();
        // Only a zero-length text is rejected; a note of just spaces has length 1 or more and is
        // sent.
        if (complaint.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.message_cannot_be_empty));
        } else {
            // Shown before the request; every callback path below hides it again.
            progressDialog.show();
            try {
                // Both keys are non-null literals with a String and an int value, so the ignored
                // JSONException is not expected here.
                params.put("review_note", complaint);
                params.put("source", 1);
            } catch (JSONException ignored) {
            }
            String url_data = endpoint + ad_slug + "/notes";

            // JsonHttpResponseHandler calls the onSuccess or onFailure overload that matches the
            // parsed shape of the reply body.
            ApiRestClient.patchJsonBody(this, url_data, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // All three checks must hold; a JSON object with any other outcome shows
                        // no message, only hides the progress dialog and keeps the screen open.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            Utilities.showToastMsg(WriteToModeratorActivity.this,
                                    getResources().getString(R.string.thank_you_for_review_moderator_will_check));

                            Intent intent = new Intent();
                            intent.putExtra("writeModerator", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_complain));
                    }
                    // Runs after finish() too, since finish only schedules the close.
                    progressDialog.hide();
                    Utilities.hideKeyboard(WriteToModeratorActivity.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(WriteToModeratorActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(WriteToModeratorActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(WriteToModeratorActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the send item triggers submit; every item is still passed to the superclass, which
        // handles the back button.
        if (id == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    public void okPressed() {
        onBackPressed();
    }

    /**
     * The dialog cannot be cancelled, so OK is its only way out, and OK navigates back through
     * okPressed.
     */
    public void showDialog(Context context, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title).setCancelable(false).setPositiveButton("OK", (dialog, id) -> {
            okPressed();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.write_please_to_moderator), null);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is torn down so the dialog window does not outlive it.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
