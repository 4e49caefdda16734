/*
 * Lets a signed-in user set a new password. onCreate finds the two password fields and builds a
 * progress dialog, and the save menu item calls submit. submit checks that both fields are
 * non-empty and equal, then posts the password with fixed site_id and source values to
 * /sso/change_password. When the reply has an "outcome" of "success", the token from its data goes
 * to app.loginUser and the screen closes; other replies show a message dialog. The progress dialog
 * is shown before the request, hidden in each response callback and dismissed in onDestroy.
 */
package com.selbevia.mashinakg.userprofile;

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

public class UserChangePasswordActivity extends RootActivity {

    /**
     * Created once in onCreate and kept for the life of the activity; each valid submit fills it
     * again before posting.
     */
    private RequestParams postParams;
    private CustomProgressDialog progressDialog;

    // Input Data
    private EditText password_txt;
    private EditText repassword_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory must be set before super.onCreate, because AppCompat installs its
        // own factory there and a LayoutInflater accepts only one; passing getDelegate() keeps
        // AppCompat view handling.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_change_password);

        setTitle(getResources().getString(R.string.change_password));

        // Init params
        postParams = new RequestParams();

        // Init progress dialog
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // Password input fields
        password_txt = findViewById(R.id.password_txt);
        repassword_txt = findViewById(R.id.repassword_txt);

        Utilities.hideKeyboard(UserChangePasswordActivity.this);
    }

    public void submit() {
        final String password = password_txt.getText().toString();
        final String repassword = repassword_txt.getText().toString();

        // Input is not trimmed, so a single space counts as filled. Example: "abc" and "" gives
        // check_entered_values, "abc" and "abd" gives passwords_not_match, and "abc" and "abc"
        // sends the request.
        if(password.isEmpty() || repassword.isEmpty() || !password.equals(repassword)) {
            // Both fields filled but the passwords differ
            if (password.length() > 0 && repassword.length() > 0 && !password.equals(repassword)) {
                Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.passwords_not_match));
            } else {
                Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.check_entered_values));
            }
        } else {
            getContentResolver();

            // Set params
            postParams.put("password", password);
            postParams.put("site_id", 1);
            postParams.put("source", 1);

            // Every response callback below hides this again, so a failed request does not leave
            // it on screen.
            progressDialog.show();

            // JsonHttpResponseHandler routes the reply by what the body parses to: a JSON object,
            // a JSON array, or text that is not JSON.
            ApiRestClient.postEncodedWithToken("/sso/change_password", postParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                    try {
                        if(responseBody != null && responseBody.has("outcome")) {
                            // A missing "data" object or "token" throws JSONException, which falls
                            // into the generic error dialog below.
                            if(responseBody.has("outcome") && responseBody.getString("outcome").equals("success")) {
                                JSONObject data = responseBody.getJSONObject("data");
                                app.loginUser(UserChangePasswordActivity.this, data.getString("token"), getContentResolver());
                                finish();
                            } else {
                                Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message_try_again));
                            }
                        } else {
                            Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message_try_again));
                        }
                    } catch(JSONException e) {
                        Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                    // Placed after the try/catch so it runs whichever branch was taken.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if(errorResponse != null && errorResponse.has("outcome")) {
                            // Only an "error" outcome shows a message. A missing or different
                            // outcome just hides the dialog, so the user sees nothing.
                            if(errorResponse.getString("outcome").equals("error")) {
                                JSONObject data = errorResponse.getJSONObject("data");

                                String message = null;
                                // The server's user_message is preferred; without it the generic
                                // retry text is used.
                                if(data != null && data.has("user_message")) {
                                    message = data.getString("user_message");
                                } else {
                                    message = getResources().getString(R.string.error_message_try_again);
                                }

                                Utilities.showDialog(UserChangePasswordActivity.this, message);
                            }
                        }
                    } catch(JSONException e) {
                        Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                    Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    } // end of onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // R ids are not constants here (as with AGP 8), so no switch on them
        if (item.getItemId() == R.id.menu_item_save) {
            submit();
        }

        // Every item, including save, still goes to super, so back-button handling in the parent
        // activity keeps working.
        return super.onOptionsItemSelected(item);
    } // end of onOptionsItemSelected

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to Firebase Analytics on every resume, using the localized title
        // string as the screen name.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.change_password), null);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so a dialog still open when the activity goes away does
        // not leak its window.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
