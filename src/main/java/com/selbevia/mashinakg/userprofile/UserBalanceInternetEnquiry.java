/*
 * Tops up the user's balance through a phone-and-code payment flow with a provider chosen by the
 * "key" extra; mbank, megapay and bakai each get their own endpoints and response parsing.
 * onCreate reads the extras, passes them to the view model and fills the phone form. submit checks
 * the phone and calls the provider's first endpoint; on success nextStep swaps to the code layout
 * and attaches a watcher that calls verify once the code reaches the provider's length. verify
 * calls the confirming endpoint and, on success, sets an OK result and finishes. The progress
 * dialog is shown before each request and hidden in every response callback; back from the code
 * step returns to the phone form.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.userprofile.presentation.user_balance.UserBalanceViewModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInternetEnquiry extends RootActivity {
    /**
     * Read from the "id" extra, defaulting to 0, and only passed on to the view model.
     */
    private int accountId;
    /**
     * Provider name from the "key" extra; it is the title, the drawable name prefix, the endpoint
     * path segment and the branch selector in both response handlers.
     */
    private String key;
    /**
     * Phone-entry and code-entry layouts; only one is visible at a time, and onBackPressed uses
     * the phone layout's visibility to tell which step is active.
     */
    private LinearLayout enter_phone_lt, enter_code_lb;
    /**
     * Read from the "amount" extra, defaulting to 0; shown in the label and sent as the amount
     * parameter in both requests.
     */
    private int amount;
    /**
     * Shown before each request, hidden in each response callback, and dismissed in onDestroy.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Kept across calls so nextStep can detach the previous watcher before attaching a new one;
     * otherwise a second submit would leave two watchers, each calling verify.
     */
    private TextWatcher codeWatcher;
    /**
     * Collects the payment details and sends the success, failure and abandon analytics events.
     */
    private final UserBalanceViewModel viewModel = new UserBalanceViewModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_internet_enquiry);
        Intent intent = getIntent();
        this.accountId = intent.getIntExtra("id", 0);
        this.key = intent.getStringExtra("key");
        this.amount = intent.getIntExtra("amount", 0);

        // The view model gets account, name and amount before any event can be sent from submit or
        // verify.
        viewModel.setPaymentAccountId(this.accountId);
        viewModel.setPaymentAccountName(this.key);
        viewModel.setAmount(this.amount);

        setTitle(this.key);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        this.enter_phone_lt = findViewById(R.id.enter_phone_lt);

        ImageView logo_img = findViewById(R.id.logo_img);
        // The resource is found by name at runtime, e.g. key "mbank" gives "mbank_dark_ic" in
        // night mode and "mbank_ic" otherwise, so each key needs both drawables.
        String drawableName = Utilities.isNightMode(this.getApplicationContext()) ? this.key + "_dark_ic" : this.key + "_ic";
        logo_img.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(drawableName, "drawable", getPackageName())));

        TextView enter_phone_lb = enter_phone_lt.findViewById(R.id.enter_phone_lb);
        // Html.fromHtml renders the markup in the format string after the key is inserted.
        enter_phone_lb.setText(Html.fromHtml(getResources().getString(R.string.enter_account_number_for, this.key)));

        TextView fill_amount_lb = enter_phone_lt.findViewById(R.id.fill_amount_lb);
        fill_amount_lb.setText(Html.fromHtml(getResources().getString(R.string.fill_balance_amount, this.amount)));

        final EditText enter_phone_txt = enter_phone_lt.findViewById(R.id.enter_phone_txt);
        // The country prefix is the default; the first saved phone replaces it when the list is
        // not empty.
        enter_phone_txt.setText("+996");
        List<String> phones = app.getPhones();
        if (phones.size() > 0) {
            enter_phone_txt.setText(phones.get(0));
        }
        // Puts the cursor after the prefilled text so typing appends to it.
        Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
        enter_phone_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that removes the "+996" prefix resets the field to just the prefix,
                // dropping the rest of the input. The setText call fires this method again, but
                // the new text starts with the prefix, so it does not loop.
                if(!s.toString().startsWith("+996")){
                    enter_phone_txt.setText("+996");
                    Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
                }
            }
        });
        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(view -> {
            // Only emptiness is checked here; submit does the length check.
            if (!enter_phone_txt.getText().toString().isEmpty()) {
                submit(enter_phone_txt.getText().toString());
            }
        });
        // Looked up here because nextStep and onBackPressed both use this layout.
        this.enter_code_lb = findViewById(R.id.enter_code_lb);
    }

    private void submit(final String phone) {
        // Strips separators and the plus sign, e.g. "+996 555-123-456" becomes "996555123456".
        final String requestPhone = phone.replace("-", "").replace("+", "").replace(" ", "");
        viewModel.setPhone(requestPhone);
        // Any result not exactly 12 characters long is rejected locally with an INVALID_PHONE
        // event, and no request is sent.
        if (requestPhone.length() != 12) {
            viewModel.sendPaymentFailedEvent(CashinErrorType.INVALID_PHONE, null, null);
            Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.check_entered_values));
            return;
        }
        String requestParams = "phone=" + requestPhone + "&amount=" + this.amount + "&source=1";
        progressDialog.show();
        String endpoint = "";
        // mbank and bakai start with "<key>/create" and megapay with "megapay/check", e.g.
        // "/secured/payment/mbank/create?phone=996555123456&amount=100&source=1".
        if (this.key.equals("mbank") || this.key.equals("bakai")) {
            endpoint = this.key + "/create";
        } else if (this.key.equals("megapay")) {
            endpoint = this.key + "/check";
        }
        ApiRestClient.get("/secured/payment/" + endpoint + "?" + requestParams, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A body without outcome "success" goes to the else branch; the data object is
                    // then parsed differently per provider.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        if (key.equals("mbank")) {
                            // Only code 110 moves mbank to the code step; the returned quid is the
                            // token for verify, displayName is shown, and the code length is 4.
                            if (jsonObject.getInt("code") == 110) {
                                nextStep(jsonObject.getString("quid"), jsonObject.getString("displayName"), 4);
                            } else {
                                String comment = jsonObject.getString("comment");
                                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, comment);
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, comment);
                            }
                        } else if (key.equals("megapay")) {
                            // megapay nests its flag in data.data; the token passed on is the
                            // stripped phone itself, because verify sends it back as the phone
                            // parameter.
                            if (jsonObject.getJSONObject("data").has("payment_confirmation") && jsonObject.getJSONObject("data").getBoolean("payment_confirmation")) {
                                nextStep(requestPhone, jsonObject.getString("message"), 4);
                            } else {
                                String message = jsonObject.getJSONObject("data").getString("message");
                                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, message);
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, message);
                            }
                        } else if (key.equals("bakai")) {
                            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("waiting")) {
                                // bakai moves on only when status is "waiting" in any letter case;
                                // id becomes the token, order_id is shown, and the code length is
                                // 5.
                                nextStep(jsonObject.getString("id"), jsonObject.getString("order_id"), 5);
                            } else {
                                String message = jsonObject.getString("detail");
                                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, message);
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, message);
                            }
                        }
                    } else {
                        // The detailed text goes only to analytics; the user sees the generic
                        // no-connection string.
                        String apiErrorMessage = "Invalid API response: payment initialization failed without success outcome.";
                        viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, apiErrorMessage);
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    // A missing key or a wrong type in the provider fields lands here and shows
                    // the generic retry message.
                    String apiErrorMessage = "Invalid API response structure: failed to parse payment initialization response. " +
                            "Error: " + e.getMessage();
                    viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, apiErrorMessage);
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                }
                // Runs after both the parsed branches and the JSONException catch, so the dialog
                // is cleared in either case.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body is reported to analytics only; the dialog is hidden but no message
                // is shown to the user.
                String apiErrorMessage = "Invalid API response type: expected JSONObject but received JSONArray " +
                        "during payment initialization.";
                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, null, apiErrorMessage);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String apiErrorMessage = "API request failed: payment initialization request returned error response. " +
                        "Error: " + throwable.getMessage();
                // Unlike the other failure events in this method, this one carries the HTTP status
                // code.
                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, statusCode, apiErrorMessage);

                try {
                    // If "outcome" or "data" is missing, getString or getJSONObject throws and the
                    // catch shows the retry message; otherwise the server's user_message is shown
                    // when present.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject jsonObject = errorResponse.getJSONObject("data");
                        String buyMoneyError = jsonObject != null && jsonObject.has("user_message") ?
                                jsonObject.getString("user_message") :
                                getResources().getString(R.string.error_message_try_again);
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, buyMoneyError);
                    } else {
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException jsonException) {
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Called when the error body is not JSON, so only the throwable's message is
                // available.
                String apiErrorMessage = "Network error: payment initialization request failed without valid response. " +
                        "Error: " + throwable.getMessage();
                viewModel.sendPaymentFailedEvent(CashinErrorType.PHONE_ERROR, statusCode, apiErrorMessage);
                Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    /**
     * quid is the provider token from submit (mbank quid, megapay phone, bakai id), and len is the
     * code length that triggers verify.
     */
    private void nextStep(final String quid, String displayName, int len) {
        this.enter_phone_lt.setVisibility(View.GONE);
        this.enter_code_lb.setVisibility(View.VISIBLE);
        Spanned sp = Html.fromHtml(getResources().getString(R.string.client, displayName));
        TextView client_lb = this.enter_code_lb.findViewById(R.id.client_lb);
        client_lb.setText(sp);

        final int codeLength = len;
        EditText enter_code_from_sms_txt = this.enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
        // Detaches the watcher from an earlier call so only one is active after the user goes back
        // and submits again.
        enter_code_from_sms_txt.removeTextChangedListener(codeWatcher);
        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                String code = s.toString();
                // verify fires only when the text reaches exactly codeLength characters, e.g. on
                // the fourth digit for mbank. A fifth character does not fire it again, but
                // deleting and retyping the last digit does.
                if (code.length() == codeLength) {
                    verify(code, quid);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        enter_code_from_sms_txt.addTextChangedListener(codeWatcher);
        enter_code_from_sms_txt.requestFocus();
    }

    private void verify(String code, String quid) {
        // An empty code sends no request; it is reported as a client validation error instead.
        if (code.length() > 0) {
            progressDialog.show();
            String endpoint = "";
            String requestParams = "";
            // mbank confirms with quid and otp, megapay finishes through megapay/create with phone
            // and sms_code, and bakai confirms with id and otp.
            if (this.key.equals("mbank")) {
                endpoint = this.key + "/confirm";
                requestParams = "quid=" + quid + "&otp=" + code + "&amount=" + this.amount + "&source=1";
            } else if (this.key.equals("megapay")) {
                endpoint = this.key + "/create";
                requestParams = "phone=" + quid + "&sms_code=" + code + "&amount=" + this.amount + "&source=1";
            } else if (this.key.equals("bakai")) {
                endpoint = this.key + "/confirm";
                requestParams = "id=" + quid + "&otp=" + code + "&amount=" + this.amount + "&source=1";
            }
            ApiRestClient.get("/secured/payment/" + endpoint + "?" + requestParams, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            if (key.equals("mbank")) {
                                // Only code 330 completes mbank; its result carries the new
                                // "userBalance" int, while the other providers return a "return"
                                // flag instead, so the caller has to handle both extras.
                                if (jsonObject.getInt("code") == 330) {
                                    viewModel.sendPaymentSuccessEvent();
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("userBalance", jsonObject.getInt("userBalance"));
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    String comment = jsonObject.getString("comment");
                                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, comment);
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, comment);
                                }
                            } else if (key.equals("megapay")) {
                                // The status is read from the data object, but the failure message
                                // comes from the nested data.data.message.
                                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                    viewModel.sendPaymentSuccessEvent();
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("return", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    String message = jsonObject.getJSONObject("data").getString("message");
                                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, message);
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, message);
                                }
                            } else if (key.equals("bakai")) {
                                // bakai succeeds only on status "executed"; otherwise a non-empty
                                // "detail" is shown, and without one the generic retry message is
                                // used.
                                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("executed")) {
                                    viewModel.sendPaymentSuccessEvent();
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("return", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else if (jsonObject.has("detail") && !jsonObject.getString("detail").isEmpty()) {
                                    String message = jsonObject.getString("detail");
                                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, message);
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, message);
                                } else {
                                    String apiErrorMessage = "Invalid API response: OTP confirmation failed without error details.";
                                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                                }
                            }
                        } else {
                            // As in submit, a non-success outcome shows the user the no-connection
                            // string and sends the detail to analytics only.
                            String apiErrorMessage = "Invalid API response: OTP confirmation request returned non-success outcome.";
                            viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                            Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        String apiErrorMessage = "Invalid API response structure: failed to parse OTP confirmation response. " +
                                "Error: " + e.getMessage();
                        viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // As in submit, an array body only sends an event and clears the dialog.
                    String apiErrorMessage = "Invalid API response type: expected JSONObject but received JSONArray during OTP confirmation.";
                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    String apiErrorMessage = "API request failed: OTP confirmation request returned error response. " +
                            "Error: " + throwable.getMessage();
                    // This confirmation failure passes null instead of the status code, unlike the
                    // matching handler in submit.
                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                    try {
                        // Same parsing as in submit: a missing "outcome" or "data" key falls to
                        // the catch and shows the retry message.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject jsonObject = errorResponse.getJSONObject("data");
                            String buyMoneyError = jsonObject != null && jsonObject.has("user_message") ?
                                    jsonObject.getString("user_message") :
                                    getResources().getString(R.string.error_message_try_again);
                            Utilities.showDialog(UserBalanceInternetEnquiry.this, buyMoneyError);
                        } else {
                            Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    String apiErrorMessage = "Network error: OTP confirmation request failed without valid response. " +
                            "Error: " + throwable.getMessage();
                    // A non-JSON error body gets the same generic handling as the matching
                    // callback in submit.
                    viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, apiErrorMessage);
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            });
        } else {
            viewModel.sendPaymentFailedEvent(CashinErrorType.OTP_ERROR, null, "Client validation error: OTP code is empty or missing.");
            Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.check_entered_values));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity's window goes away, so the dialog does not
        // outlive it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the phone step, back counts as abandoning the payment and leaves the activity. On the
        // code step, it returns to the phone form and clears the code; the cleared text has length
        // 0 and does not match codeLength, so verify is not called.
        if(enter_phone_lt.getVisibility() == View.VISIBLE){
            viewModel.sendPaymentAbandonedEvent();
            super.onBackPressed();
        } else {
            this.enter_phone_lt.setVisibility(View.VISIBLE);
            this.enter_code_lb.setVisibility(View.GONE);
            EditText enter_code_from_sms_txt = this.enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
            enter_code_from_sms_txt.setText("");
        }
    }
}
