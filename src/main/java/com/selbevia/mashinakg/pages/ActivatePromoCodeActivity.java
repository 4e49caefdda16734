/*
 * Lets the user redeem a promo code. The entered code, plus the user's id when logged in, is
 * posted to the redeem endpoint, and the outcome goes both to the user and to the balance view
 * model's analytics events. On success the new balance is returned to the calling activity as a
 * result and the screen closes. Each failure path sends a failure event, and most also show a
 * dialog while the screen stays open. The code is handed to the view model before the request, so
 * it is already set when any event is sent.
 */
package com.selbevia.mashinakg.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.cashin.CashinErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.userprofile.presentation.user_balance.UserBalanceViewModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatePromoCodeActivity extends RootActivity {
    private EditText promocode_et;
    /**
     * Created with the activity and used only from submit and the response callbacks, so it lives
     * as long as this screen.
     */
    private final UserBalanceViewModel viewModel = new UserBalanceViewModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_activate_promocode, true);
        setTitle(getResources().getString(R.string.activate_promocode));

        promocode_et = (EditText) findViewById(R.id.promocode);
        Button activate_btn = (Button) findViewById(R.id.activate_btn);

        activate_btn.setOnClickListener(view -> submit());


    }

    /**
     * Reads and trims the field, so a blank or whitespace-only entry sends nothing and gives no
     * feedback.
     */
    public void submit() {
        String promocode = promocode_et.getText().toString().trim();
        if (promocode.isEmpty()) return;

        viewModel.setPromoCode(promocode);
        final JSONObject params = new JSONObject();

        try {
            // Anonymous users still send the code; user_id is added only when a session and a user
            // object both exist.
            if (SharedData.isLoggedIn && app.getUserObject() != null) {
                params.put("user_id", app.getUserObject().getInt("id"));
            }
            params.put("code", promocode);
            params.put("source", 1);
        } catch (JSONException e) {
        }

        ApiRestClient.postJsonBody(this, "/promo/redeem", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing outcome, or any value other than "success", is logged as a failure
                    // event without a dialog.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(ActivatePromoCodeActivity.this, getResources().getString(R.string.activate_promocode_success));
                        viewModel.sendActivatePromoCodeSuccessEvent();

                        Intent resultIntent = new Intent();
                        // If data or userBalance is absent, the getter throws after the toast and
                        // success event have already fired. The catch block then logs a failure
                        // and shows the retry dialog, and the screen does not close.
                        JSONObject responseData = response.getJSONObject("data");
                        resultIntent.putExtra("userBalance", responseData.getInt("userBalance"));
                        // The caller receives RESULT_OK with the new balance in the userBalance
                        // extra; finish runs after the result is set so the result is delivered.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } else {
                        viewModel.sendActivatePromoCodeFailedEvent(CashinErrorType.UNKNOWN_ERROR, null, "Invalid API response: promo code activation failed without success outcome.");
                    }
                } catch (JSONException e) {
                    String networkError = "Invalid API response structure: failed to parse promo code activation response. Error: " + e.getMessage();
                    viewModel.sendActivatePromoCodeFailedEvent(CashinErrorType.UNKNOWN_ERROR, null, networkError);
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                }

                // Runs for every success-callback outcome, including parse failures.
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                viewModel.sendActivatePromoCodeFailedEvent(CashinErrorType.UNKNOWN_ERROR, null, "Invalid API response type: expected JSONObject but received JSONArray during promo code activation.");
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String serverError = "API request failed: promo code activation request returned error response. Error: " + throwable.getMessage();
                // Failure events from this callback carry the HTTP status code, while those from
                // the success callbacks pass null for it.
                viewModel.sendActivatePromoCodeFailedEvent(CashinErrorType.UNKNOWN_ERROR, statusCode, serverError);

                try {
                    // A server message is shown only for an error body whose data holds
                    // user_message. A missing outcome or data key throws, and the dialog falls
                    // back to the generic retry text.
                    if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String err_msg;
                        if(data != null && data.has("user_message"))
                            err_msg = data.getString("user_message");
                        else
                            err_msg = getResources().getString(R.string.error_message_try_again);

                        Utilities.showDialog(ActivatePromoCodeActivity.this, err_msg);
                    } else {
                        Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            // Used when the error body could not be read as JSON; the raw text is ignored and the
            // generic message is shown.
            public void onFailure(int statusCode, Header[] headers, String resString, Throwable throwable) {
                String serverError = "API request failed: invalid error response format during promo code activation. Error: " + throwable.getMessage();
                viewModel.sendActivatePromoCodeFailedEvent(CashinErrorType.UNKNOWN_ERROR, statusCode, serverError);
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }
        });
    }
}
