/*
 * The tabs drive showStepA, which rebuilds the entry form in the shared container. submit posts
 * the login to /public/sso/exists, and showStepB swaps in the step-B fragment with the answer. The
 * fragment reports its progress through setFlow and ends with goToUserCabinet, which waits for the
 * self info before onSelfInfoLoaded finishes the screen. The fields mode, flow and step are shared
 * by these paths and decide which analytics events are logged.
 */
package com.selbevia.mashinakg.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.auth.AuthField;
import com.selbevia.mashinakg.analytics.auth.AuthTextWatcher;
import com.selbevia.mashinakg.analytics.events.AuthErrorType;
import com.selbevia.mashinakg.analytics.events.AuthForgotCompleted;
import com.selbevia.mashinakg.analytics.events.AuthSignInCompleted;
import com.selbevia.mashinakg.analytics.events.AuthSignInContinue;
import com.selbevia.mashinakg.analytics.events.AuthSignInStart;
import com.selbevia.mashinakg.analytics.events.AuthSignUpCompleted;
import com.selbevia.mashinakg.analytics.events.CompletionStatus;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.CustomSpinnerAdapter;
import com.selbevia.mashinakg.helpers.PhoneTextFormatter;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.CountryCodeItem;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. Step A takes a phone (tab 0) or an e-mail (tab 1) and asks the server whether the
 * account exists; step B is LoginStepBFragment (password sign-in, or sign-up / reset by code). On
 * success the user is logged in, the self info is loaded, and the screen finishes with RESULT_OK.
 * Extras: "entry_point" (analytics) and an optional "message" shown above the tabs.
 */
public class LoginActivity extends RootActivity implements LoginStepBFragment.OnFragmentInteractionListener, SharedData.SelfInfoListener {

    private TabLayout tabLayout;
    private FrameLayout frameLayout;
    private Spinner phonecode_sp;
    private EditText phone_txt, email_txt;
    private PhoneTextFormatter phoneTextFormatter;
    private CustomProgressDialog progressDialog;
    private LoginStepBFragment stepB;

    /**
     * Used both as the request key in submit ("phone" or "email") and as the method label in every
     * analytics event.
     */
    private String mode = "phone";
    /**
     * The step-B fragment sets flow and step through setFlow. logCompleted reads them, and
     * onBackPressed resets them to sign-in step 1.
     */
    private String flow = "auth_sign_in";
    private int step = 1;

    private final AnalyticsService analyticsService = new AnalyticsService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_login);
        setTitle(getResources().getString(R.string.login_registration));

        // One dialog is reused for the exists request and for the wait on the self info.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        String entryPoint = getIntent().getStringExtra("entry_point");
        // An intent without an entry point is logged as "unknown".
        analyticsService.logEvent(new AuthSignInStart(entryPoint != null ? entryPoint : "unknown"));

        String message = getIntent().getStringExtra("message");
        if (message != null && !message.isEmpty()) {
            TextView desc_txt = findViewById(R.id.desc_txt);
            desc_txt.setText(message);
            desc_txt.setVisibility(View.VISIBLE);
        }

        frameLayout = findViewById(R.id.frame_layout);
        tabLayout = findViewById(R.id.tabLayout);
        // Adds one tab per title. showStepA treats position 1 as e-mail and any other position as
        // phone.
        for (String title : getResources().getStringArray(R.array.login_tab_title)) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs rebuilds the form, so text typed in the other tab is dropped.
                showStepA();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // addTab already selected the first tab before the listener was added, so the first form
        // is built here directly.
        showStepA();
    }

    /**
     * Puts the entry form of the selected tab into the container: the country-code spinner and
     * phone field, or the e-mail field.
     */
    private void showStepA() {
        // With no tab selected (position -1) the mode falls back to phone.
        mode = tabLayout.getSelectedTabPosition() == 1 ? "email" : "phone";
        // Clears the previous form, or what is left of step B, before inflating the new one.
        frameLayout.removeAllViews();
        tabLayout.setVisibility(View.VISIBLE);

        // With attachToRoot true the returned view is frameLayout itself, so the lookups below
        // find the widgets of the form just added.
        View view = getLayoutInflater().inflate(mode.equals("email") ? R.layout.fragment_login_email : R.layout.fragment_login_step_a, frameLayout, true);
        Button login_btn = view.findViewById(R.id.login_btn);
        login_btn.setOnClickListener(v -> submit());

        if (mode.equals("email")) {
            email_txt = view.findViewById(R.id.email_txt);
            email_txt.addTextChangedListener(new AuthTextWatcher(mode, AuthField.EMAIL, analyticsService));
            // The e-mail form has no country list, so the phone setup below is skipped.
            return;
        }

        phone_txt = view.findViewById(R.id.phone_txt);
        phone_txt.addTextChangedListener(new AuthTextWatcher(mode, AuthField.PHONE, analyticsService));
        phonecode_sp = view.findViewById(R.id.phonecode_sp);
        ArrayList<CountryCodeItem> phoneCodes = new ArrayList<>();
        try {
            // Same country list and masks as the add-phone screen.
            JSONArray countriesArray = new JSONArray(app.getMapData("country").values().toString());
            int defaultCodeId = 0;
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject obj = countriesArray.getJSONObject(i);
                // The spinner shows "+dial name" and keeps "+dial" as the item id that submit puts
                // in front of the number. For example, dial_code 996 gives the id "+996".
                phoneCodes.add(new CountryCodeItem("+" + obj.getString("dial_code") + " " + obj.getString("name"), "+" + obj.getString("dial_code")));
                // The entry flagged is_default "1" gets the starting mask and selection. If none
                // is flagged, entry 0 is selected and no formatter is attached yet.
                if (obj.getString("is_default").equalsIgnoreCase("1")) {
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, obj.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                    defaultCodeId = i;
                }
            }
            phonecode_sp.setAdapter(new CustomSpinnerAdapter(this, R.layout.custom_spinner_item, phoneCodes));
            phonecode_sp.setSelection(defaultCodeId);
            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The previous country's mask is replaced, and the typed number cleared.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        // position indexes countriesArray directly, which holds because the
                        // adapter list was built from it in the same order.
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, countriesArray.getJSONObject(position).getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the login of the current tab and asks the server whether such an account exists. The
     * phone login is the dial code plus the digits, e.g. "+996555123456".
     */
    private void submit() {
        String login;
        boolean noInput;
        if (mode.equals("email")) {
            login = email_txt.getText().toString().trim();
            noInput = login.isEmpty();
        } else {
            // Strips the dashes and spaces the mask inserts, so "555 12-34-56" becomes
            // "555123456".
            String phone = phone_txt.getText().toString().replace("-", "").replace(" ", "");
            CountryCodeItem code = (CountryCodeItem) phonecode_sp.getSelectedItem();
            login = (code != null ? code.getId() : "") + phone;
            // A missing country code counts as no input even when digits were typed.
            noInput = phone.isEmpty() || code == null;
        }

        if (noInput) {
            // Empty input is logged as a failed validation and never reaches the server.
            analyticsService.logEvent(new AuthSignInContinue(mode, true, AuthErrorType.WRONG_CREDENTIALS, CompletionStatus.VALIDATION_FAILED, null, null));
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
            return;
        }

        RequestParams params = new RequestParams();
        // The login goes under the key named by mode, so the request carries either phone or
        // email.
        params.put(mode, login);
        params.put("site_id", 1);
        params.put("source", 1);

        progressDialog.show();

        ApiRestClient.postEncoded("/public/sso/exists", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                try {
                    // Only outcome "success" counts. data.exists is then passed on to step B as
                    // isUserFound.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        boolean exists = response.getJSONObject("data").getBoolean("exists");
                        analyticsService.logEvent(new AuthSignInContinue(mode, false, null, CompletionStatus.SUCCESS, null, null));
                        showStepB(login, exists);
                    } else {
                        analyticsService.logEvent(new AuthSignInContinue(mode, true, AuthErrorType.RESPONSE_ERROR, CompletionStatus.ABANDONED, null, null));
                        Utilities.showDialog(LoginActivity.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    analyticsService.logEvent(new AuthSignInContinue(mode, true, AuthErrorType.JSON_PARSE_ERROR, CompletionStatus.ABANDONED, null, e.getMessage()));
                    Utilities.showDialog(LoginActivity.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                progressDialog.hide();
                String errorText = getResources().getString(R.string.no_connection);
                try {
                    // A user_message from the server replaces the no-connection text. A body
                    // without outcome or data throws here and gives the try-again text instead.
                    if (response != null && response.getString("outcome").equals("error") && response.getJSONObject("data").has("user_message")) {
                        errorText = response.getJSONObject("data").getString("user_message");
                    }
                } catch (JSONException e) {
                    errorText = getResources().getString(R.string.error_message_try_again);
                }
                // The HTTP status and the text that was shown go into the event.
                analyticsService.logEvent(new AuthSignInContinue(mode, true, AuthErrorType.RESPONSE_ERROR, CompletionStatus.ABANDONED, statusCode, errorText));
                Utilities.showDialog(LoginActivity.this, errorText);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.hide();
                // This overload handles replies that are not JSON objects, such as connection
                // errors or plain-text bodies.
                analyticsService.logEvent(new AuthSignInContinue(mode, true, AuthErrorType.RESPONSE_ERROR, CompletionStatus.ABANDONED, statusCode, throwable.getMessage()));
                Utilities.showDialog(LoginActivity.this, getResources().getString(R.string.error_message_try_again));
            }
        });
    }

    private void showStepB(String login, boolean isUserFound) {
        Utilities.hideKeyboard(this);
        frameLayout.removeAllViews();
        // The tabs stay hidden during step B, so the mode cannot change under it. showStepA shows
        // them again.
        tabLayout.setVisibility(View.GONE);
        stepB = LoginStepBFragment.newInstance(mode, login, isUserFound);
        // commitNow attaches the fragment at once, so stepB is in the manager when onBackPressed
        // later removes it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, stepB).commitNow();
    }

    /**
     * Back from step B returns to the entry form; back from step A closes the screen. Either way
     * the current flow is logged as abandoned at its step.
     */
    @Override
    public void onBackPressed() {
        // Logged before the reset below, so the event carries the flow and step that step B
        // reached.
        logCompleted(CompletionStatus.ABANDONED);
        if (stepB != null) {
            // The fragment is removed through the manager, because clearing the container's views
            // would leave it attached.
            getSupportFragmentManager().beginTransaction().remove(stepB).commitNow();
            stepB = null;
            flow = "auth_sign_in";
            step = 1;
            showStepA();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Picks the completion event by flow: "auth_sign_up", "auth_forgot", or sign-in for any other
     * value.
     */
    private void logCompleted(CompletionStatus status) {
        if (flow.equals("auth_sign_up")) {
            analyticsService.logEvent(new AuthSignUpCompleted(step, mode, status));
        } else if (flow.equals("auth_forgot")) {
            analyticsService.logEvent(new AuthForgotCompleted(step, mode, status));
        } else {
            analyticsService.logEvent(new AuthSignInCompleted(step, mode, status));
        }
    }

    @Override
    public void setFlow(String flow, int step) {
        // Called by step B as the user moves between its stages, so a later back press or success
        // reports where the user was.
        this.flow = flow;
        this.step = step;
    }

    /**
     * Stores the session, then waits for /self/info: the balance, settings and company screens read
     * the user from the saved self info, so the screen closes only once it has arrived.
     */
    @Override
    public void goToUserCabinet(String flow, String token, String userHash) {
        // The flow from the fragment replaces the current one, so the success event names how the
        // login ended.
        this.flow = flow;
        app.loginUser(this, token, getContentResolver());
        progressDialog.show();
        // The listener is registered before getSelfInfo starts, so the loaded callback reaches
        // this screen.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject resp) {
        // Cleared first, so a later self-info load does not call back into a finished screen.
        app.onSelfInfoLoaded = null;
        progressDialog.dismiss();
        SharedData.refreshUserCabinet = true;
        // Success is always reported at step 2, whatever step the fragment last set.
        step = 2;
        logCompleted(CompletionStatus.SUCCESS);
        // A login opened for a result hands its "request_res_code" back, so the caller can tell it apart.
        setResult(RESULT_OK, new Intent().putExtra("request_res_code", getIntent().getIntExtra("request_res_code", 0)));
        finish();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
