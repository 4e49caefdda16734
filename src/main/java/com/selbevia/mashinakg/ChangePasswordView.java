/*
 * Lets a signed-in user set a new password. Tapping the save menu item calls submit, which
 * requires both fields to be non-empty and equal before it posts the password to
 * /sso/change_password through ApiRestClient.postEncodedWithToken. When the response's outcome is
 * success, it carries a new token, which is saved to preferences and decoded into the user object;
 * the app is then marked as logged in and the screen closes. Any other outcome, or a failure,
 * shows an error dialog and leaves the screen open. onCreate has to run first because it sets up
 * the shared application object, the reusable request params and the progress dialog that submit
 * and its callbacks depend on.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordView extends BaseActivity {

    /**
     * Kept so the anonymous response handler can pass this screen to Utilities.showDialog.
     */
    private Activity activity;
    private boolean isUserFound;
    private CustomProgressDialog progressDialog;
    /**
     * Created once in onCreate and reused, so each submit puts the current password under the same
     * key of the same params object.
     */
    private RequestParams postParams;
    private SharedData app;
    private EditText password_txt, repassword_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentViewWithBackButton(R.layout.content_change_password_view);

        setTitle(getResources().getString(R.string.change_password));

        // The Application is cast to SharedData, and refreshIfNeeded is called before any token or
        // user state is read or written here.
        app = ((SharedData)getApplication());
        app.refreshIfNeeded();

        postParams = new RequestParams();
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        password_txt = (EditText) findViewById(R.id.password_txt);
        repassword_txt = (EditText) findViewById(R.id.repassword_txt);

        Utilities.hideKeyboard(this);
    }

    /**
     * There are three cases. Both fields filled and equal sends the request. Both filled but
     * different shows the mismatch message, for example "abc" and "abd". If either field is empty,
     * the check-values message is shown, for example "" and "abc".
     */
    public void submit() {
        final String password = password_txt.getText().toString();
        final String repassword = repassword_txt.getText().toString();

        if ( password.length() > 0 && repassword.length() > 0 && password.equals(repassword) ) {
            // Taken on the UI thread before the request so the success callback can hand it to
            // Utilities.signInToggle.
            final ContentResolver contentResolver = getContentResolver();

            postParams.put("password", password);

            // The dialog stays up until one of the handler callbacks hides it.
            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/change_password", postParams, new JsonHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseJSON) {
                                                        try {
                                                            if (responseJSON != null && responseJSON.has("outcome")) {
                                                                if (responseJSON != null && responseJSON.has("outcome")) {
                                                                    // Only the exact outcome string "success" is
                                                                    // accepted; any other value shows the try-again
                                                                    // message and keeps the screen open for a retry.
                                                                    if (responseJSON.getString("outcome").equals("success")) {
                                                                        // A missing data object or token makes getJSONObject
                                                                        // or getString throw JSONException, which lands in
                                                                        // the catch below and shows the general error
                                                                        // message.
                                                                        JSONObject data = responseJSON.getJSONObject("data");
                                                                        String token = data.getString("token");

                                                                        // The new token is stored under the "token"
                                                                        // preference key, then decoded into the user object
                                                                        // that setUserObjectWithToken keeps together with
                                                                        // the token.
                                                                        app.saveStringToPref("token", token);

                                                                        JSONObject userObject = app.parseTokenToJson(token);
                                                                        app.setUserObjectWithToken(userObject, token);

                                                                        boolean isLoggedIn = true;
                                                                        // A static flag; ComplainView reads it to decide
                                                                        // whether to attach the user id to a complaint.
                                                                        SharedData.isLoggedIn = isLoggedIn;

                                                                        Utilities.signInToggle(contentResolver);
                                                                        progressDialog.dismiss();
                                                                        // The screen closes only on this path; every other
                                                                        // branch leaves it open so the user can try again.
                                                                        finish();
                                                                    } else {
                                                                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                                                                    }
                                                                } else {
                                                                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                                                                }
                                                            } else {
                                                                Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                                                            }
                                                        } catch (JSONException ex) {
                                                            Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                                                        }
                                                        // Runs after every branch of this callback,
                                                        // including the JSONException catch.
                                                        progressDialog.hide();
                                                    }

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                                        progressDialog.hide();
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                                                        try {
                                                            if (response != null && response.has("outcome")) {
                                                                if (response.getString("outcome").equals("error")) {
                                                                    JSONObject data = response.getJSONObject("data");
                                                                    String message = (data != null && data.has("user_message")) ? data.getString("user_message") : getResources().getString(R.string.error_message);
                                                                    Utilities.showDialog(activity, message);
                                                                } else {
                                                                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                                                                }
                                                            } else {
                                                                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                                                            }
                                                        } catch (JSONException ex) {
                                                            Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                                                        }
                                                        progressDialog.hide();
                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                                                        progressDialog.hide();
                                                    }
                                                }
            );
        } else if (password.length() > 0 && repassword.length() > 0 && !password.equals(repassword)) {
            Utilities.showDialog(activity, getResources().getString(R.string.passwords_not_match));
        } else {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_save) {
            // After submit, the event still goes to the superclass handler, whichever item was
            // chosen.
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the foreground, it is reported to Firebase Analytics under
        // a fixed screen name.
        mFirebaseAnalytics.setCurrentScreen(this, "Форма изменения пароля", null);

    }
}
