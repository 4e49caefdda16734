/*
 * Lets the user report an ad. The user picks one of eleven reasons shown as radio buttons, and the
 * eleventh opens a text box for their own words; the complaint is then posted to
 * /ads/complain/{ad_id}. The RequestParams field carries the chosen complaint from the radio
 * listener to submit, which runs from the send menu item. Preset reasons are sent as their Russian
 * strings whatever the device locale. A success dialog closes the screen on OK, and each other
 * outcome that reaches a handler shows an error dialog and hides the progress dialog and keyboard.
 */
package com.selbevia.mashinakg.complain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainAd extends RootActivity {

    private EditText complaint_txt;

    private RequestParams params;
    /**
     * Read from the "ad_id" extra, defaulting to 0, and appended to the complaint URL.
     */
    private int ad_id;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate and setContentView so that every
        // view inflated for this screen passes through it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_ad);

        setTitle(getResources().getString(R.string.complaint));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        Intent intent = getIntent();
        ad_id = intent.getIntExtra("ad_id", 0);

        params = new RequestParams();
        complaint_txt = findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // Right and bottom margins space out the reason buttons; all buttons share this one params
        // object.
        rprms.setMargins(0, 0, 10, 20);
        RadioGroup rg = findViewById(R.id.radioGroup);
        // Button ids 1 to 11 match the resource names complaint_reason_1 to complaint_reason_11,
        // and the change listener uses that same number to find the reason again.
        for (int i = 1; i <= 11; i++) {
            String reasonId = "complaint_reason_" + i;
            String reasonStr = getResources().getString(getResources().getIdentifier(reasonId, "string", getPackageName()));

            RadioButton radioBtn = new RadioButton(this);
            // Ids are the small numbers 1 to 11, so checkedId in the listener is the reason
            // number.
            radioBtn.setId(i);
            radioBtn.setText(reasonStr);
            radioBtn.setLayoutParams(rprms);
            rg.addView(radioBtn);
        }
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            // Reason 11 is free text: any stored preset is removed so that submit has to take the
            // typed text.
            if (checkedId == 11) {
                params.remove("complaint");
                complaint_txt.setVisibility(View.VISIBLE);
            } else {
                Configuration conf = getResources().getConfiguration();
                // Этим мы возвращаем русский для всех значений локали
                conf.locale = new Locale("ru");
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // This Resources object is built with the Russian configuration, so the reason
                // text put into the request is Russian even when the buttons show another
                // language.
                Resources resources = new Resources(getAssets(), metrics, conf);

                String reasonId = "complaint_reason_" + checkedId;
                String res = resources.getString(resources.getIdentifier(reasonId, "string", getPackageName()));

                // The preset reason is stored at once, and the text box is hidden so that submit
                // will not override it.
                params.put("complaint", res);
                complaint_txt.setVisibility(View.GONE);
            }
        });

        Utilities.hideKeyboard(ComplainAd.this);
    }

    public void submit() {
        // When the box is visible, its trimmed text replaces any stored complaint, and blank text
        // stops with a dialog.
        if (complaint_txt.getVisibility() == View.VISIBLE) {
            String complainStr = complaint_txt.getText().toString().trim();
            if (complainStr.isEmpty()) {
                Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.complain_cannot_be_empty));
                return;
            }
            params.put("complaint", complainStr);
        }

        // Catches the case where no reason was picked and the text box was hidden.
        if (!params.has("complaint")) {
            Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        // user_id is sent only for a logged-in user, and a parse error sends the complaint without
        // it.
        if (SharedData.isLoggedIn && app.getUserObject() != null) {
            try {
                JSONObject userObject = app.getUserObject();
                int user_id = userObject.getInt("id");

                params.put("user_id", user_id);
            } catch (JSONException ignored) {
            }
        }

        // params is kept between submits, so a retry overwrites these keys instead of adding
        // duplicates.
        params.put("source", 1);
        progressDialog.show();
        // The progress dialog is already showing; each handler below hides it.
        ApiRestClient.post("/ads/complain/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A body without "outcome" shows no dialog, but the progress dialog is still
                    // hidden below.
                    if (null != response && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {

                            // This class's showDialog leaves the screen on OK.
                            showDialog(ComplainAd.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                        } else {
                            // A non-success outcome shows the complaint error message.
                            Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.error_complain));
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.error_complain));
                }
                // The progress dialog is hidden after the result dialog in both the success and
                // error branches.
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAd.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array body is treated as an error, not a success.
                Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAd.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAd.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(ComplainAd.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAd.this);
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
     * This dialog cannot be cancelled, so only its OK button dismisses it, and OK leaves the
     * screen through onBackPressed.
     */
    public void showDialog(Context mContext, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, whichButton) -> onBackPressed());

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
        // Dismissing here keeps the progress dialog from outliving the activity if it is destroyed
        // while a request is running.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
