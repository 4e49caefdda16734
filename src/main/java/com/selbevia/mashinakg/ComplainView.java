/*
 * Lets a user report an ad. The ad id comes from the ad_id intent extra, and the submit menu item
 * posts the trimmed complaint to /ads/complain/<ad_id> with source 1, plus the user's id when
 * logged in. A success outcome shows a thank-you dialog whose OK button closes the screen through
 * okPressed. A success body with a different outcome shows nothing. Failures, array bodies and
 * unreadable JSON show the complaint error message and keep the screen open. Each response
 * callback hides both the progress dialog and the keyboard.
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

public class ComplainView extends BaseActivity {
    /**
     * Created once in onCreate and reused by every submit from this screen.
     */
    private RequestParams params;
    private int ad_id;
    private CustomProgressDialog progressDialog;
    private EditText complaint_txt, email_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_view);
        setTitle(getResources().getString(R.string.complaint));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();

        // Falls back to 0 when the extra is missing, and that value then becomes the last segment
        // of the request path.
        ad_id = intent.getIntExtra("ad_id", 0);
        params = new RequestParams();
        complaint_txt = (EditText) findViewById(R.id.complaint_txt);
        email_txt = (EditText) findViewById(R.id.email_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        String complaint = complaint_txt.getText().toString().trim();
        // After trim, whitespace-only text counts as empty, so "   " shows the cannot-be-empty
        // message and sends nothing.
        if (complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        progressDialog.show();

        // user_id is added only when the static login flag is set. If the user object has no
        // integer id, getInt throws, and the complaint is sent without a user_id.
        if (SharedData.isLoggedIn) {
            try {
                JSONObject userObject = app.getUserObject();
                params.put("user_id", userObject.getInt("id"));
            } catch (JSONException ex) {
                // Do nothing
            }
        }

        params.put("complaint", complaint);
        // Every complaint from this screen sends source as the string "1".
        params.put("source", "1");

        ApiRestClient.post("/ads/complain/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            // Uses this class's own showDialog, whose OK button leaves the screen,
                            // rather than Utilities.showDialog.
                            showDialog(ComplainView.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(ComplainView.this, getResources().getString(R.string.error_complain));
                }

                progressDialog.hide();

                Utilities.hideKeyboard(ComplainView.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray res) {
                Utilities.showDialog(ComplainView.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();

                Utilities.hideKeyboard(ComplainView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                Utilities.showDialog(ComplainView.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();

                Utilities.hideKeyboard(ComplainView.this);
            }

            // Shows the same complaint error as the JSONObject failure path.
            public void onFailure(int statusCode, Header[] headers, Throwable t, String res, JSONArray jsonArray) {
                Utilities.showDialog(ComplainView.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();

                Utilities.hideKeyboard(ComplainView.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_complain_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_submit) {
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the thank-you dialog's OK button; going back closes this screen.
     */
    public void okPressed() {
        onBackPressed();
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK, which runs okPressed.
     */
    public void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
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
        // Reports the complaint screen to Firebase Analytics under a fixed screen name.
        mFirebaseAnalytics.setCurrentScreen(this, "Жалоба", null);

    }
}
