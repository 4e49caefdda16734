/*
 * Lets the user report another user, named by the "user_hash" extra, with free text only. The text
 * is posted with a source value to /user/{hash}/complain. The screen reuses the ad-complaint
 * layout and the same order of steps: send menu item, then validation in submit, progress dialog,
 * POST, and a result dialog. On success, an OK press goes back through okPressed.
 */
package com.selbevia.mashinakg.complain;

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
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainUserActivity extends RootActivity {

    private EditText complaint_txt;

    private RequestParams params;
    /**
     * Taken from the intent as it is and put directly into the request path.
     */
    private String user_hash;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        // The ad-complaint layout is reused, and only the complaint text box is wired up here.
        setContentViewWithBackButton(R.layout.content_complain_ad);

        setTitle(getResources().getString(R.string.complaint));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        Intent intent = getIntent();
        user_hash = intent.getStringExtra("user_hash");

        params = new RequestParams();
        complaint_txt = findViewById(R.id.complaint_txt);
        EditText email_txt = findViewById(R.id.email_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_user));

        Utilities.hideKeyboard(ComplainUserActivity.this);
    }

    public void submit() {
        // Trimmed text that is left empty stops with a dialog before any request or progress
        // dialog.
        String complainStr = complaint_txt.getText().toString().trim();
        if (complainStr.isEmpty()) {
            Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        // The progress dialog shows before the request is built; every handler below hides it.
        progressDialog.show();
        // RequestParams is kept between submits, so a second try replaces the earlier complaint.
        params.put("complaint", complainStr);
        params.put("source", 1);

        // Unlike the ad complaint, no user_id is attached, so the request is the same whether or
        // not anyone is logged in.
        ApiRestClient.post("/user/" + user_hash + "/complain", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A body without "outcome" shows no dialog, and only the progress dialog and
                    // keyboard are hidden.
                    if (null != response && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {

                            // The success dialog's OK goes through okPressed and leaves the
                            // screen.
                            showDialog(ComplainUserActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                        } else {
                            // A non-success outcome shows the complaint error message.
                            Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                }
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array body counts as a failed complaint.
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.menu_item_submit) {
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the success dialog's OK button to close this screen.
     */
    public void okPressed() {
        onBackPressed();
    }

    public void showDialog(Context mContext, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // The dialog cannot be cancelled, so the screen closes only through OK.
        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, whichButton) -> okPressed());

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the progress dialog before the activity is destroyed keeps it from outliving
        // the screen during a pending request.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
