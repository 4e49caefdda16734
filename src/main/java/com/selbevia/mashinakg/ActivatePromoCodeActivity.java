/*
 * Redeems a promo code: the button calls submit, which posts the trimmed code, a source value and,
 * for a logged-in user, the user id to the redeem endpoint. On a "success" outcome it shows a
 * toast, returns the new userBalance to the calling activity as RESULT_OK and finishes; every
 * other reply ends in an error dialog. A server error body with outcome "error" can supply its own
 * user_message. Array and plain-string failures both funnel into one private five-argument
 * overload that shows a generic message.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatePromoCodeActivity extends RootActivity {

    private EditText promocode_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_activate_promocode);
        setTitle(getResources().getString(R.string.activate_promocode));
        promocode_et  = (EditText) findViewById(R.id.promocode);

        final Button activate_btn = (Button) findViewById(R.id.activate_btn);
        activate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submit();

            }
        });

    }

    public void submit() {

        String promoCode = promocode_et.getText().toString().trim();

        // A blank or whitespace-only entry sends nothing and gives no feedback.
        if (promoCode.isEmpty()) return;

        JSONObject json = new JSONObject();
        try{
            // user_id is added only for a logged-in session, so an anonymous redemption posts just
            // code and source.
            if (SharedData.isLoggedIn) {
                json.put("user_id", app.getUserObject().getInt("id"));
            }
            json.put("code", promoCode);
            json.put("source", 1);
        } catch (JSONException e) {}

        ApiRestClient.postJsonBody(this, "/promo/redeem", json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The reply counts as a success only when it is non-null, has "outcome" and
                    // that outcome equals "success"; anything else shows the generic error.
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                    } else {
                        Utilities.showToastMsg(ActivatePromoCodeActivity.this, getResources().getString(R.string.activate_promocode_success));
                        Intent returnIntent = new Intent();
                        // The caller receives the balance under "userBalance"; a reply without
                        // data.userBalance throws here and falls to the catch, so setResult and
                        // finish are skipped.
                        returnIntent.putExtra("userBalance", response.getJSONObject("data").getInt("userBalance"));
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                }
                // Runs after both the success and the error branch, so the keyboard is hidden
                // whichever dialog or toast is shown.
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // Only a JSON error body whose outcome is "error" may carry a server message;
                    // a null body or any other outcome shows the try-again message.
                    if (errorResponse == null || !errorResponse.getString("outcome").equals("error")) {
                        Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                    } else {
                        JSONObject dataNode = errorResponse.getJSONObject("data");
                        // getJSONObject throws when "data" is absent, so that case reaches the
                        // catch; when data lacks "user_message" the generic error text is used
                        // instead.
                        String error_message = dataNode != null && dataNode.has("user_message") ? dataNode.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(ActivatePromoCodeActivity.this, error_message);
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, null, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, responseString, null);
            }

            // Shared tail for the array and string failures; the response contents are ignored and
            // the same generic dialog is shown before hiding the keyboard.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String res, JSONArray errorResponse) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }
        });
    }
}
