/*
 * Lets the user attach a phone number or email address to their account in two steps: send the
 * address to get a code, then enter that code to confirm it. onCreate reads the mode ("email" or
 * "phone") from the intent and sets up the views. submit posts the entered login to
 * /sso/phone_check; on success it shows the code input and starts a 60-second resend countdown.
 * Typing a 4-character code calls verify, which posts to /sso/phone, logs the user in with the
 * returned token, sets an OK result and finishes. When the entry point is "create_listing", a view
 * model records analytics for failure, back press and success.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.CompletionStatus;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingAnalytics;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.CustomSpinnerAdapter;
import com.selbevia.mashinakg.helpers.PhoneTextFormatter;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.CountryCodeItem;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.presentation.post_ad.PostAdViewModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAddPhoneEmailActivity extends RootActivity {

    /**
     * The current formatter is kept so the spinner listener can detach it before attaching one
     * built for the newly chosen country's mask.
     */
    private PhoneTextFormatter phoneTextFormatter;
    private EditText phone_txt;
    private Spinner phonecode_sp;
    private Button login_btn;
    private Button sendCode_btn;
    private LinearLayout phoneinput_layout;
    private LinearLayout code_layout;
    private EditText login_txt;
    private EditText email_txt;
    private EditText code_txt;
    private CustomProgressDialog progressDialog;
    /**
     * Holds the most recent countdown so onDestroy can cancel it; startTimer replaces it on each
     * call.
     */
    private Timer countdownTimer;

    /**
     * Full value built by submit (dial code plus digits for phone, raw text for email); after a
     * successful check it is copied into login_txt, which verify reads.
     */
    private String login;

    /**
     * One instance serves both requests, and put replaces a key already present, so verify's
     * request repeats submit's keys and adds "code".
     */
    private RequestParams postParams;

    private Activity activity;
    /**
     * Positions match the spinner's items because phoneCodes is filled in the same loop order, so
     * a spinner position can index this array directly.
     */
    private JSONArray countriesArray;

    /**
     * Either "email" or "phone" from the intent; it is also used as the request parameter name for
     * the login value.
     */
    private String inputTypeMode;

    /**
     * Created only for the "create_listing" entry point; otherwise it stays null and both
     * analytics helpers do nothing.
     */
    private PostAdViewModel viewModel;
    private int userId = -1;
    private int typeId = -1;
    private String entryPoint = "";

    private PostListingAnalytics analyticsService = new PostListingAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The icon-aware inflater factory is installed before super.onCreate so it is in place
        // before any layout is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_add_phone_email);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        TextView loginTextView = findViewById(R.id.login_lb);
        phoneinput_layout = findViewById(R.id.phoneinput_layout);
        TextView wrongcodeTextView = findViewById(R.id.wrong_code_lb);
        TextView sendcodeTextView = findViewById(R.id.send_with_code_lb);
        login_btn = findViewById(R.id.login_btn);
        LinearLayout login_layout = findViewById(R.id.login_layout);
        login_txt = findViewById(R.id.login_txt);
        phone_txt = findViewById(R.id.phone_txt);
        email_txt = findViewById(R.id.email_txt);
        code_txt = findViewById(R.id.code_txt);
        code_layout = findViewById(R.id.code_layout);

        final Intent intent = getIntent();
        inputTypeMode = intent.getStringExtra("type");
        typeId = intent.getIntExtra("type_id", -1);
        userId = intent.getIntExtra("user_id", -1);
        entryPoint = intent.getStringExtra("entry_point");

        // Objects.equals tolerates a missing "entry_point" extra, which yields null here.
        if (Objects.equals(entryPoint, "create_listing")) {
            viewModel = new PostAdViewModel();
            viewModel.setUserId(userId);
            viewModel.setTypeId(typeId);
        }

        // Each mode shows only its own input and swaps the label, code hint and title; the phone
        // branch shows the dial-code row and hides the email field.
        if (inputTypeMode.equals("email")) {
            loginTextView.setText(getResources().getString(R.string.email));
            phoneinput_layout.setVisibility(View.GONE);
            email_txt.setVisibility(View.VISIBLE);
            sendcodeTextView.setText(getResources().getString(R.string.send_mail_with_code));
            code_txt.setHint(getResources().getString(R.string.code_from_mail));
            setTitle(getResources().getString(R.string.add_email));
        } else if (inputTypeMode.equals("phone")) {
            loginTextView.setText(getResources().getString(R.string.phone_number));
            phoneinput_layout.setVisibility(View.VISIBLE);
            sendcodeTextView.setText(getResources().getString(R.string.send_sms_with_code));
            email_txt.setVisibility(View.GONE);
            code_txt.setHint(getResources().getString(R.string.code_from_phone));
            setTitle(getResources().getString(R.string.add_phone));
        }

        activity = this;
        phonecode_sp = findViewById(R.id.phonecode_sp);
        ArrayList<CountryCodeItem> phoneCodes = new ArrayList<>();

        try {
            JSONObject obj;
            // Builds a JSON array from the string form of the country map's values; each element
            // must carry dial_code, name, is_default and mask. Any JSONException in this block
            // skips everything after it, including setting the spinner adapter and listener.
            countriesArray = new JSONArray(app.getMapData("country").values().toString());

            int defaultCodeId = 0;
            for (int i = 0; i < countriesArray.length(); i++) {
                obj = (JSONObject) countriesArray.get(i);
                // A country with dial_code "44" gets the label "+44 " followed by its name and the
                // id "+44"; submit later prefixes the phone number with that id.
                phoneCodes.add(new CountryCodeItem("+" + obj.getString("dial_code") + " " + obj.getString("name"), "+" + obj.getString("dial_code")));
                // If several countries are flagged default, the last one wins both the selection
                // and the formatter; if none is, index 0 is selected and no formatter is attached
                // here.
                if (obj.getString("is_default").equalsIgnoreCase("1")) {
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, obj.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                    defaultCodeId = i;
                }
            }

            CustomSpinnerAdapter countryCodeSpinnerAdapter = new CustomSpinnerAdapter(activity, R.layout.custom_spinner_item, phoneCodes);
            phonecode_sp.setAdapter(countryCodeSpinnerAdapter);
            // The selection is set before the listener is attached below.
            phonecode_sp.setSelection(defaultCodeId);

            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    try {
                        JSONObject obj = (JSONObject) countriesArray.get(position);
                        // The field is cleared first so a number typed under the old mask is not
                        // reformatted by the new one, and the old watcher is removed so only one
                        // formatter acts on the field.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, obj.getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } catch (JSONException e) {
        }

        postParams = new RequestParams();

        // Both buttons call submit; sendCode_btn acts as a resend once the countdown re-enables
        // it.
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        sendCode_btn = (Button) findViewById(R.id.sendCode_btn);
        sendCode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        code_txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // onTextChanged runs on every edit, so verify fires whenever the text length
                // becomes exactly 4, including when a fifth character is deleted.
                if (s.toString().length() == 4)
                    verify();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Closes the screen without setting a result and without the abandon event that
        // onBackPressed sends.
        ImageButton clearBtn = (ImageButton) findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Utilities.hideKeyboard(this);
    }

    /**
     * Builds the login value, checks it is present, and asks the server to send a code; on success
     * it switches the screen to code entry. Every failure path sends the PHONE_ERROR analytics
     * event and shows a dialog.
     */
    public void submit() {
        boolean noInput = true;
        if (inputTypeMode.equals("email")) {
            login = email_txt.getText().toString();
            noInput = login.isEmpty();
        } else {
            String phone = phone_txt.getText().toString();
            // Dashes and spaces added by the formatter are removed: "555 12-34-56" becomes
            // "555123456", and with dial code "+44" the login becomes "+44555123456".
            phone = phone.replace("-", "");
            phone = phone.replace(" ", "");
            CountryCodeItem code = (CountryCodeItem) phonecode_sp.getSelectedItem();
            login = (code != null ? code.getId() : "") + phone;
            // Phone input counts as missing when the digits are empty or nothing is selected in
            // the spinner.
            noInput = phone.isEmpty() || code == null;
        }

        if (!noInput) {
            // Both modes post to the same endpoint; only the parameter name differs, "email" or
            // "phone".
            postParams.put(inputTypeMode, login);
            postParams.put("site_id", 1);
            postParams.put("source", 1);

            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/phone_check", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an "outcome" of "success" counts; any other outcome or a missing
                        // key falls to the else branch.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            login_txt.setText(login);

                            // Hides the login inputs and button and shows the code section, so the
                            // login cannot be edited while a code is pending.
                            login_btn.setVisibility(View.GONE);
                            phoneinput_layout.setVisibility(View.GONE);
                            email_txt.setVisibility(View.GONE);
                            code_layout.setVisibility(View.VISIBLE);

                            startTimer();

                        } else {
                            sendFailedAddPhone();
                            Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        sendFailedAddPhone();
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    }

                    // Runs after both branches and after a JSONException, so the dialog is always
                    // hidden on this path.
                    progressDialog.hide();
                }

                // A JSON array body is treated as failure, but no dialog is shown.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    sendFailedAddPhone();
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    sendFailedAddPhone();
                    try {
                        // If "outcome" is absent, getString throws and the catch shows the generic
                        // retry message.
                        if (response != null && response.getString("outcome").equals("error")) {
                            JSONObject data = response.getJSONObject("data");
                            String message = data != null && data.has("user_message") ? data.getString("user_message") :
                                    getResources().getString(R.string.error_message_try_again);

                            Utilities.showDialog(activity, message);
                        } else {
                            Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    sendFailedAddPhone();
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            });

        } else {
            // Reached when the email is empty, or when the phone digits or dial code are missing.
            sendFailedAddPhone();
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Disables the resend button and counts down once per second on a Timer thread, posting every
     * update to the UI thread because the button is a view. With delay 0, the first tick shows
     * "59"; values below 10 are zero-padded, for example "09". The tick that shows "00" is the
     * 60th, and the next one cancels the timer and re-enables the button. A resend is only
     * possible after the previous timer has cancelled itself.
     */
    public void startTimer() {
        sendCode_btn.setEnabled(false);
        sendCode_btn.setVisibility(View.VISIBLE);
        code_txt.requestFocus();

        final Timer timer = new Timer();
        countdownTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {

            int secs = 60;
            String text;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (secs > 0) {
                        secs--;
                        text = secs < 10 ? "0" + String.valueOf(secs) : String.valueOf(secs);
                        sendCode_btn.setText(getResources().getString(R.string.send_code_after, text));
                    } else {
                        timer.cancel();
                        sendCode_btn.setText(getResources().getString(R.string.send_code_again));
                        sendCode_btn.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Records the add-phone step as abandoned with PHONE_ERROR; a no-op unless viewModel exists.
     */
    private void sendFailedAddPhone() {
        if (viewModel != null) {
            viewModel.sendAddPhoneEvent(true, PostListingErrorType.PHONE_ERROR, CompletionStatus.ABANDONED);
        }
    }

    /**
     * Same event without an error type, used when the user backs out.
     */
    private void sendFinishAddPhone() {
        if (viewModel != null) {
            viewModel.sendAddPhoneEvent(true, null, CompletionStatus.ABANDONED);
        }
    }


    /**
     * Posts the login shown in login_txt, not the current input fields, together with the typed
     * code. On success it logs the user in and returns a result to the caller.
     */
    public void verify() {
        code_layout.setVisibility(View.VISIBLE);

        final String login_local = login_txt.getText().toString();
        final String code = code_txt.getText().toString();

        // An empty login_txt means submit never succeeded, so no request is sent.
        if (!login_local.isEmpty() && !code.isEmpty()) {
            postParams.put(inputTypeMode, login_local);
            postParams.put("code", code);
            postParams.put("site_id", 1);
            postParams.put("source", 1);

            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/phone", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");

                            // Only phone mode stores the value locally through app.addPhone; both
                            // modes log in with the returned "user_token".
                            if (inputTypeMode.equals("phone")) app.addPhone(login_local);
                            app.loginUser(UserAddPhoneEmailActivity.this, data.getString("user_token"), getContentResolver());

                            Intent intent = new Intent();
                            // The "phone" extra carries the login in both modes; callers read
                            // "type" to tell email from phone.
                            intent.putExtra("phone", login_local);
                            intent.putExtra("type", inputTypeMode);
                            intent.putExtra("success", true);
                            setResult(RESULT_OK, intent);

                            // The success event is sent before finish so it is recorded while the
                            // activity is still alive.
                            if (viewModel != null) {
                                viewModel.sendAddPhoneEvent(true, null, CompletionStatus.SUCCESS);
                            }
                            finish();

                        } else {
                            // A non-success outcome is reported with the no-connection message, as
                            // in submit.
                            sendFailedAddPhone();
                            Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        sendFailedAddPhone();
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                // An array body counts as failure and shows no dialog.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    sendFailedAddPhone();
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    sendFailedAddPhone();
                    try {
                        // A missing "outcome" throws here and leads to the generic retry message.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject error = errorResponse.getJSONObject("data");
                            String message = error != null && error.has("user_message") ? error.getString("user_message") :
                                    getResources().getString(R.string.error_message_try_again);

                            Utilities.showDialog(activity, message);
                        } else {
                            Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    sendFailedAddPhone();
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            });

        } else {
            // Shown when the code or the confirmed login is empty.
            sendFailedAddPhone();
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Reports the screen name to Firebase Analytics; any mode other than "email" or "phone"
     * reports an empty name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String name = "";
        if (inputTypeMode.equals("email")) {
            name = getResources().getString(R.string.add_email);
        } else if (inputTypeMode.equals("phone")) {
            name = getResources().getString(R.string.add_phone);
        }

        mFirebaseAnalytics.setCurrentScreen(this, name, null);
    }

    /**
     * Records the abandon event before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        sendFinishAddPhone();
        super.onBackPressed();
    }

    /**
     * Cancelling the countdown stops ticks from touching the button after destruction, and
     * dismissing the progress dialog keeps its window from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        progressDialog.dismiss();
        super.onDestroy();
    }
}
