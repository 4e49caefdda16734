/*
 * Runs the second login screen for a phone number or email that was entered earlier. The user
 * either signs in with a password or, as a new user or after forgetting the password, gets a code,
 * verifies it and sets a new password. The values passed to newInstance fix mode, login and
 * isUserFound. onCreateView either starts sign-up at once through userCheck or waits on the
 * password form. userCheck or forgotPassword requests a code and starts a 60-second resend
 * countdown. Typing four code digits calls verify, whose success shows the new-password form tied
 * to the returned token for submitNewPassword. The flow field is state shared by these paths: each
 * entry point sets it before the network call whose callbacks report under it, and the hosting
 * activity, as OnFragmentInteractionListener, gets step changes and the final token and user hash.
 */
package com.selbevia.mashinakg.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.auth.AuthField;
import com.selbevia.mashinakg.analytics.auth.AuthTextWatcher;
import com.selbevia.mashinakg.analytics.events.AuthErrorType;
import com.selbevia.mashinakg.analytics.events.AuthForgotInput;
import com.selbevia.mashinakg.analytics.events.AuthForgotSaveAndEnter;
import com.selbevia.mashinakg.analytics.events.AuthForgotStart;
import com.selbevia.mashinakg.analytics.events.AuthSignInCompleted;
import com.selbevia.mashinakg.analytics.events.AuthSignInEnter;
import com.selbevia.mashinakg.analytics.events.AuthSignUpInput;
import com.selbevia.mashinakg.analytics.events.AuthSignUpSaveAndEnter;
import com.selbevia.mashinakg.analytics.events.AuthSignUpStart;
import com.selbevia.mashinakg.analytics.events.CompletionStatus;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStepBFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Some response callbacks check it for null because a
     * reply can arrive after the fragment has left its activity.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Attaching context, used for every string resource lookup and for building the AlertDialog in
     * submit's failure path.
     */
    private Context context;

    private Activity rootActivity;

    private TextView login_lb, send_with_code_lb, login_desc_txt;
    private EditText login_txt,code_txt,password_txt;
    private LinearLayout code_layout,password_layout,login_default_layout, login_finish_layout;

    private Button sendCode_btn,saveLogin_btn,reset_btn;
    private EditText newpassword_txt, repassword_txt;
    /**
     * Kept in fields so the send-code handler can remove the previous pair before adding new ones.
     * Without that, each press would stack another watcher on the same field and report each
     * keystroke more than once.
     */
    private TextWatcher newPasswordWatcher, rePasswordWatcher;

    private CustomProgressDialog progressDialog;
    /**
     * Request body shared by submit, forgotPassword and verify, which only add keys to it.
     * onCreateView and userCheck replace it, so after forgotPassword a verify call sends the
     * login, site_id, source and code together in one body.
     */
    private RequestParams postParams;

    /**
     * mode defaults to "phone", and switchMode treats any value other than "email" as phone. The
     * same string is also the parameter name under which forgotPassword, verify and userCheck post
     * the login, for example "email" -> the login address.
     */
    private String login, mode = "phone";

    /**
     * Decides the screen's path: true starts in password sign-in, and the code button and
     * submitNewPassword then use the forgot/reset_password route. false starts sign-up at once and
     * ends at the register endpoint.
     */
    private boolean isUserFound;

    private final AnalyticsService analyticsService = new AnalyticsService();
    /**
     * Analytics flow name, which is one of "auth_sign_in", "auth_sign_up" or "auth_forgot". The
     * step-event helpers log only for the last two, so events are silent while it is
     * "auth_sign_in". It is also the flow passed to goToUserCabinet after a new password is saved.
     */
    private String flow = "auth_sign_in";

    /**
     * Stores the three values in the arguments Bundle so they survive the fragment being
     * recreated; onCreate reads them back.
     */
    public static LoginStepBFragment newInstance(String mode, String login, boolean isUserFound) {
        LoginStepBFragment fragment = new LoginStepBFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        args.putString("login", login);
        args.putBoolean("isUserFound", isUserFound);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Fails fast at attach time if the host cannot take step and completion callbacks, since
        // later code calls the listener without a type check.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null mode argument keeps the "phone" default. A missing isUserFound reads as false,
        // which sends the screen into sign-up.
        if (getArguments() != null) {
            String mode = getArguments().getString("mode");
            if(mode != null){
                this.mode = mode;
            }
            login = getArguments().getString("login");
            isUserFound = getArguments().getBoolean("isUserFound");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_step_b, container, false);

        // Captured once here and used as the owner of every dialog shown from the network
        // callbacks.
        rootActivity = getActivity();

        login_lb = view.findViewById(R.id.login_lb);
        send_with_code_lb = view.findViewById(R.id.send_with_code_lb);
        Button loginBtn = view.findViewById(R.id.login_btn);

        login_txt = view.findViewById(R.id.login_txt);
        code_txt = view.findViewById(R.id.code_txt);
        password_txt = view.findViewById(R.id.password_txt);
        code_layout = view.findViewById(R.id.code_layout);
        password_layout = view.findViewById(R.id.password_layout);
        login_default_layout = view.findViewById(R.id.login_default_layout);
        login_finish_layout = view.findViewById(R.id.login_finish_layout);
        saveLogin_btn = view.findViewById(R.id.saveLogin_btn);
        newpassword_txt = view.findViewById(R.id.newpassword_txt);
        repassword_txt = view.findViewById(R.id.renewpassword_txt);

        // One progress dialog per view. submit, verify, userCheck and submitNewPassword show it
        // before posting and hide it in each callback; forgotPassword does not use it.
        progressDialog = new CustomProgressDialog(rootActivity, R.style.CustomProgressDialogTheme);
        login_desc_txt = view.findViewById(R.id.login_desc_txt);

        postParams = new RequestParams();

        // Reports password typing to analytics under the current mode; the new-password fields get
        // their own watchers once a code is requested.
        password_txt.addTextChangedListener(new AuthTextWatcher(mode, AuthField.PASSWORD, analyticsService));

        loginBtn.setOnClickListener(view1 -> submit());

        sendCode_btn = (Button) view.findViewById(R.id.sendCode_btn);
        // Resend or request a code. The old watchers are dropped, flow and watcher fields are
        // chosen by isUserFound (sign-up fields for new users, forgot fields for existing ones),
        // and then the matching code request is sent.
        sendCode_btn.setOnClickListener(view12 -> {
            newpassword_txt.removeTextChangedListener(newPasswordWatcher);
            repassword_txt.removeTextChangedListener(rePasswordWatcher);
            if(!isUserFound){
                flow = "auth_sign_up";
                newPasswordWatcher = new AuthTextWatcher(mode, AuthField.NEW_PASSWORD_SIGN_UP, analyticsService);
                rePasswordWatcher = new AuthTextWatcher(mode, AuthField.RE_PASSWORD_SIGN_UP, analyticsService);
                newpassword_txt.addTextChangedListener(newPasswordWatcher);
                repassword_txt.addTextChangedListener(rePasswordWatcher);
                userCheck();
            }else{
                flow = "auth_forgot";
                newPasswordWatcher = new AuthTextWatcher(mode, AuthField.NEW_PASSWORD_FORGOT, analyticsService);
                rePasswordWatcher = new AuthTextWatcher(mode, AuthField.RE_PASSWORD_FORGOT, analyticsService);
                newpassword_txt.addTextChangedListener(newPasswordWatcher);
                repassword_txt.addTextChangedListener(rePasswordWatcher);
                forgotPassword();
            }
        });

        reset_btn = (Button) view.findViewById(R.id.reset_btn);

        // Switches an existing user from sign-in to the forgot-password path: the host moves to
        // forgot step 1, sign-in step 2 is logged as abandoned, a forgot start is logged, and a
        // code is requested.
        reset_btn.setOnClickListener(view13 -> {
            flow = "auth_forgot";
            listener.setFlow("auth_forgot", 1);
            analyticsService.logEvent(new AuthSignInCompleted(2, mode, CompletionStatus.ABANDONED));
            analyticsService.logEvent(new AuthForgotStart(mode));
            forgotPassword();
        });

        // verify automatically once the 4-digit code has been entered
        code_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires when the length becomes exactly 4. Typing the fourth digit verifies,
                // deleting one and retyping it verifies again, and pasting five characters at once
                // does not verify.
                if(s.toString().length() == 4){
                    verify();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Needs the views bound above, because it writes labels, the hint and the disabled login
        // field.
        switchMode();

        Utilities.hideKeyboard(rootActivity);

        // A new user has no password to enter, so sign-up begins right away. The host goes to
        // sign-up step 1, sign-in step 1 is logged as abandoned, a sign-up start is logged, and
        // userCheck sends the code without a button press.
        if(!isUserFound){
            listener.setFlow("auth_sign_up", 1);
            flow = "auth_sign_up";
            analyticsService.logEvent(new AuthSignInCompleted(1, mode, CompletionStatus.ABANDONED));
            analyticsService.logEvent(new AuthSignUpStart(mode));

            userCheck();
        }else{
            flow = "auth_sign_in";
            // An existing user stays on the password form, and the host is told this is sign-in
            // step 2.
            listener.setFlow("auth_sign_in", 2);
        }

        return view;
    }

    /**
     * Fills the labels, code hint and, for a known user, the description text according to mode.
     * The login is shown but disabled, so every request on this screen uses the value passed in.
     */
    private void switchMode() {
        if(mode.equals("email")){
            login_lb.setText(context.getResources().getString(R.string.email));
            send_with_code_lb.setText(context.getResources().getString(R.string.send_mail_with_code));
            code_txt.setHint(context.getResources().getString(R.string.code_from_mail));
            if(isUserFound){
                login_desc_txt.setText(Html.fromHtml(context.getResources().getString(R.string.access_using_same_email)));
                login_desc_txt.setVisibility(View.VISIBLE);
            }
        }else{
            login_lb.setText(context.getResources().getString(R.string.phone));
            send_with_code_lb.setText(context.getResources().getString(R.string.send_sms_with_code));
            code_txt.setHint(context.getResources().getString(R.string.code_from_phone));
            if(isUserFound){
                login_desc_txt.setText(Html.fromHtml(context.getResources().getString(R.string.access_using_same_phone)));
                login_desc_txt.setVisibility(View.VISIBLE);
            }
        }
        login_txt.setText(login);
        login_txt.setEnabled(false);
    }

    /**
     * Signs in with the fixed login and typed password through /login_check. Only a JSON object
     * whose "outcome" is "success" reaches goToUserCabinet, with data.token and data.user.hash. If
     * either field is empty, no request is sent, and a WRONG_CREDENTIALS event and a dialog are
     * shown instead.
     */
    public void submit() {
        String login = login_txt.getText().toString();
        String password = password_txt.getText().toString();

        if(!login.isEmpty() && !password.isEmpty()){
            postParams.put("username", login);
            postParams.put("password", password);
            postParams.put("site_id", 1);
            postParams.put("source", 1);
            progressDialog.show();

            ApiRestClient.postEncoded("/login_check", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // A 2xx reply without outcome "success" is treated as an error: it is
                        // logged as RESPONSE_ERROR and the no-connection message is shown.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            analyticsService.logEvent(new AuthSignInEnter(mode, false, null, null, null));

                            if (listener != null) {
                                listener.goToUserCabinet("auth_sign_in", data.getString("token"), data.getJSONObject("user").getString("hash"));
                            }
                        } else {
                            analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.RESPONSE_ERROR, null, null));

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.JSON_PARSE_ERROR, null, e.getMessage()));

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                    // Runs after both branches and after a JSONException, so the progress dialog
                    // closes on every path through this callback.
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        if (response != null && response.getString("outcome").equals("error")) {
                            JSONObject data = response.getJSONObject("data");
                            String errorText;
                            if(data != null && data.has("user_message")) {
                                errorText = data.getString("user_message");
                            } else {
                                errorText = context.getResources().getString(R.string.error_message_try_again);
                            }

                            analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.RESPONSE_ERROR, statusCode, errorText));

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setMessage(errorText)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getResources().getString(R.string.try_again), (dialog, which) -> dialog.dismiss())
                                    .setNegativeButton(context.getResources().getString(R.string.forgot_password), (dialog, which) -> {
                                        flow = "auth_forgot";
                                        listener.setFlow("auth_forgot", 1);
                                        analyticsService.logEvent(new AuthSignInCompleted(2, mode, CompletionStatus.ABANDONED));
                                        analyticsService.logEvent(new AuthForgotStart(mode));

                                        forgotPassword();
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.RESPONSE_ERROR, statusCode, throwable.getMessage()));

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.RESPONSE_ERROR, statusCode, throwable.getMessage()));

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.RESPONSE_ERROR, statusCode, throwable.getMessage()));

                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.UNKNOWN_ERROR, null, null));

                    progressDialog.hide();
                }
            });
        }else{
            analyticsService.logEvent(new AuthSignInEnter(mode, true, AuthErrorType.WRONG_CREDENTIALS, null, null));

            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Disables the send button and counts down on a Timer thread, posting each change to the UI
     * thread. The first tick runs at once: 60 -> 59 shows "59". Tick 60 shows "00", and tick 61
     * cancels the timer and re-enables the button, about a minute after the start.
     */
    public void startTimer() {
        sendCode_btn.setEnabled(false);
        sendCode_btn.setVisibility(View.VISIBLE);

        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            int counter = 60;
            String counterStr;
            @Override
            public void run() {
                // Stops ticking once the fragment has no activity, because the UI update below
                // needs one to post to.
                if(getActivity() == null) {
                    timer.cancel();
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    if(counter > 0){
                        counter--;
                        // Pads single digits so the label keeps two characters, for example 5 ->
                        // "05".
                        counterStr = counter < 10 ? "0"+String.valueOf(counter) : String.valueOf(counter);
                        sendCode_btn.setText(context.getResources().getString(R.string.send_code_after, counterStr));
                    }else{
                        timer.cancel();
                        sendCode_btn.setText(context.getResources().getString(R.string.send_code_again));
                        sendCode_btn.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Swaps the password area for the code area and requests a reset code from
     * /public/sso/forgot_password, keyed by mode. Success starts the resend countdown. An empty
     * login shows a dialog, but only after the layout has already switched.
     */
    public void forgotPassword() {
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);
        reset_btn.setVisibility(View.GONE);
        sendCode_btn.setVisibility(View.VISIBLE);

        String login = login_txt.getText().toString();

        if(!login.isEmpty()){
            postParams.put(mode, login);
            postParams.put("site_id", 1);
            postParams.put("source", 1);

            ApiRestClient.postEncoded("/public/sso/forgot_password", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // As in the other requests, only outcome "success" counts; any other 2xx
                        // reply shows the no-connection message.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            startTimer();
                        } else {
                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        if (response != null && response.getString("outcome").equals("error")) {
                            JSONObject data = response.getJSONObject("data");
                            String errorText;
                            if(data != null && data.has("user_message")) {
                                errorText = data.getString("user_message");
                            } else {
                                errorText = context.getResources().getString(R.string.error_message_try_again);
                            }

                            Utilities.showDialog(rootActivity, errorText);
                        } else {
                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }
            });
        }else{
            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Posts the login under the mode key and the typed code to /public/sso/verify. On success it
     * logs the first step, replaces the default form with the finish form, and binds the save
     * button to the returned token. Empty input logs SMS_NOT_SENT instead.
     */
    public void verify(){
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);

        String login = login_txt.getText().toString();
        String code = code_txt.getText().toString();

        if(login.length()>0 && code.length()>0){
            postParams.put(mode, login);
            postParams.put("code", code);

            progressDialog.show();

            ApiRestClient.postEncoded("/public/sso/verify", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Hidden before parsing, so a JSONException below cannot leave the dialog
                    // open.
                    progressDialog.hide();
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            String token = data.getString("token");

                            sendFirstStepSuccessEvent();

                            login_default_layout.setVisibility(View.GONE);
                            sendCode_btn.setVisibility(View.GONE);
                            login_finish_layout.setVisibility(View.VISIBLE);

                            // The token is captured by the lambda. A later successful verify
                            // rebinds the button, so the newest token is the one submitted.
                            saveLogin_btn.setOnClickListener(view -> submitNewPassword(token));

                        } else {
                            sendFirstStepErrorEvent(AuthErrorType.RESPONSE_ERROR, null, null);

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        sendFirstStepErrorEvent(AuthErrorType.JSON_PARSE_ERROR, null, e.getMessage());

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    progressDialog.hide();
                    try {
                        if (response != null && response.getString("outcome").equals("error")) {
                            JSONObject data = response.getJSONObject("data");
                            String errorText;
                            if(data != null && data.has("user_message")) {
                                errorText = data.getString("user_message");
                            } else {
                                errorText = context.getResources().getString(R.string.error_message_try_again);
                            }

                            // Every verification failure is logged as VALIDATE_SMS_ERROR, whether
                            // the code was sent by SMS or email.
                            sendFirstStepErrorEvent(AuthErrorType.VALIDATE_SMS_ERROR, statusCode, errorText);

                            Utilities.showDialog(rootActivity, errorText);
                        } else {
                            sendFirstStepErrorEvent(AuthErrorType.VALIDATE_SMS_ERROR, statusCode, throwable.getMessage());

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        sendFirstStepErrorEvent(AuthErrorType.VALIDATE_SMS_ERROR, statusCode, throwable.getMessage());

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    progressDialog.hide();

                    sendFirstStepErrorEvent(AuthErrorType.VALIDATE_SMS_ERROR, statusCode, throwable.getMessage());

                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();

                    // An array reply is logged as a failed verification with no dialog, and the
                    // form stays on the code step.
                    sendFirstStepErrorEvent(AuthErrorType.VALIDATE_SMS_ERROR, null, null);
                }
            });

        }else{
            sendFirstStepErrorEvent(AuthErrorType.SMS_NOT_SENT, null, null);

            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * On a verified code, moves the host to step 2 of the current flow and logs a successful input
     * event. In the sign-in flow, nothing is sent.
     */
    private void sendFirstStepSuccessEvent(){
        if(flow == "auth_sign_up"){
            if (listener != null) listener.setFlow("auth_sign_up", 2);

            analyticsService.logEvent(new AuthSignUpInput(mode, false, null, CompletionStatus.SUCCESS, null, null));
        }
        if(flow == "auth_forgot"){
            if (listener != null) listener.setFlow("auth_forgot", 2);

            analyticsService.logEvent(new AuthForgotInput(mode, false, null, CompletionStatus.SUCCESS, null, null));
        }
    }

    /**
     * Requests a sign-up code from /public/sso/user_check with a fresh parameter set holding only
     * the login, site_id and source. Success starts the resend countdown. The reset button is
     * hidden because a new user has no password to recover.
     */
    public void userCheck(){
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);
        reset_btn.setVisibility(View.GONE);

        String login = login_txt.getText().toString();

        postParams = new RequestParams();
        postParams.put(mode, login);
        postParams.put("site_id", 1);
        postParams.put("source", 1);

        progressDialog.show();

        ApiRestClient.postEncoded("/public/sso/user_check", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        startTimer();
                    } else {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String errorText;
                        if(data != null && data.has("user_message")) {
                            errorText = data.getString("user_message");
                        } else {
                            errorText = context.getResources().getString(R.string.error_message_try_again);
                        }

                        Utilities.showDialog(rootActivity, errorText);
                    } else {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }
        });
    }

    /**
     * Both fields must be non-empty and equal. The verify token and new password go to
     * reset_password for a known user or to register for a new one. For example, isUserFound true
     * posts to "/public/sso/reset_password" and reports RESET_PASSWORD_ERROR on failure. Success
     * logs the second step and hands the new token and user hash to the host under the current
     * flow.
     */
    private void submitNewPassword(String token) {
        String password = newpassword_txt.getText().toString();
        String repassword = repassword_txt.getText().toString();

        if(!password.isEmpty() && !repassword.isEmpty() && password.equals(repassword)){
            RequestParams params = new RequestParams();
            params.put("token", token);
            params.put("password", password);
            params.put("site_id", 1);
            params.put("source", 1);
            progressDialog.show();

            String page = isUserFound ? "reset_password" : "register";
            AuthErrorType errorType = isUserFound ? AuthErrorType.RESET_PASSWORD_ERROR : AuthErrorType.REGISTER_ERROR;

            ApiRestClient.postEncoded("/public/sso/"+page, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    try {
                        if (response != null && response.has("outcome") && response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            sendSecondStepSuccessEvent();

                            JSONObject data = response.getJSONObject("data");

                            if (listener != null) {
                                listener.goToUserCabinet(flow, data.getString("token"), data.getJSONObject("user").getString("hash"));
                            }
                        } else {
                            sendSecondStepErrorEvent(errorType, null, null);

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        sendSecondStepErrorEvent(errorType, null, e.getMessage());

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    progressDialog.hide();
                    // A null body means there is no server message to show, so it is reported like
                    // a transport failure with the throwable's message.
                    if (response != null) {
                        try {
                            if (response.has("outcome") && response.getString("outcome").equals("error")) {
                                JSONObject data = response.getJSONObject("data");
                                String errorText;
                                if(data != null && data.has("user_message")) {
                                    errorText = data.getString("user_message");
                                } else {
                                    errorText = context.getResources().getString(R.string.error_message_try_again);
                                }

                                sendSecondStepErrorEvent(errorType, statusCode, errorText);

                                Utilities.showDialog(rootActivity, errorText);
                            } else {
                                sendSecondStepErrorEvent(errorType, statusCode, throwable.getMessage());

                                Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                            }
                        } catch (JSONException e) {
                            sendSecondStepErrorEvent(errorType, statusCode, throwable.getMessage());

                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                        }
                    } else {
                        sendSecondStepErrorEvent(errorType, statusCode, throwable.getMessage());

                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    progressDialog.hide();

                    sendSecondStepErrorEvent(errorType, statusCode, throwable.getMessage());

                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An array reply is logged as an error for the current flow, and only the
                    // progress dialog closes.
                    sendSecondStepErrorEvent(errorType, null, null);

                    progressDialog.hide();
                }
            });
        }else{
            sendSecondStepErrorEvent(AuthErrorType.VALIDATE_PASSWORD_ERROR, null, null);

            // Chooses the message: both fields filled but different shows passwords_not_match, and
            // any empty field shows check_entered_values.
            if(password.length()>0 && repassword.length()>0 && !password.equals(repassword)){
                Utilities.showDialog(rootActivity, context.getResources().getString(R.string.passwords_not_match));
            }else{
                Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
            }
        }
    }

    /**
     * Logs a successful save-and-enter for sign-up or forgot. A sign-in flow logs nothing here.
     */
    private void sendSecondStepSuccessEvent(){
        if(flow == "auth_sign_up"){
            analyticsService.logEvent(new AuthSignUpSaveAndEnter(mode, false, null, null, null));
        }
        if(flow == "auth_forgot"){
            analyticsService.logEvent(new AuthForgotSaveAndEnter(mode, false, null, null, null));
        }
    }

    /**
     * First-step failure event for the code stage. The step is marked ABANDONED, and the HTTP code
     * and text are passed through, either of which may be null.
     */
    private void sendFirstStepErrorEvent(AuthErrorType errorType, Integer httpErrorCode, String errorText){
        if(flow == "auth_sign_up"){
            analyticsService.logEvent(new AuthSignUpInput(mode, true, errorType, CompletionStatus.ABANDONED, httpErrorCode, errorText));
        }
        if(flow == "auth_forgot"){
            analyticsService.logEvent(new AuthForgotInput(mode, true, errorType, CompletionStatus.ABANDONED, httpErrorCode, errorText));
        }
    }

    /**
     * Second-step failure event for the save stage. It has the same flow filter as the other
     * helpers, with no completion status in this event.
     */
    private void sendSecondStepErrorEvent(AuthErrorType errorType, Integer httpErrorCode, String errorText){
        if(flow == "auth_sign_up"){
            analyticsService.logEvent(new AuthSignUpSaveAndEnter(mode, true, errorType, httpErrorCode, errorText));
        }
        if(flow == "auth_forgot"){
            analyticsService.logEvent(new AuthForgotSaveAndEnter(mode, true, errorType, httpErrorCode, errorText));
        }
    }

    /**
     * Implemented by the hosting activity, as enforced in onAttach. setFlow is called with step 1
     * or 2. goToUserCabinet receives the flow name, a session token and the user hash taken from
     * the response's data object.
     */
    public interface OnFragmentInteractionListener {
        void goToUserCabinet(String flow, String token, String userHash);
        void setFlow(String flow, int step);
    }
}
