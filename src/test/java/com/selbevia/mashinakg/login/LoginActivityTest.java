/*
 * Drives the two-step login screen against the test server. Step A sends the phone or e-mail, and
 * step B then asks for a password or a mailed code. The helpers share the activity field, which
 * open() must set before any of them is used. Finishing signs the user in and returns RESULT_OK
 * with the caller's request code.
 */
package com.selbevia.mashinakg.login;

import static com.selbevia.mashinakg.userprofile.AccountSteps.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Sign in with a phone or e-mail and a password, sign up and reset the password with a code. */
@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    /**
     * The application object, made fresh per test, whose login state and user data the tests read.
     */
    private SharedData app;
    private LoginActivity activity;
    /**
     * Kept so the screen can be stopped and destroyed after each test.
     */
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh app so no earlier sign-in leaves isLoggedIn set.
        app = AccountSteps.freshApp();
    }

    /** Opened as Utilities.openLoginPageForResult opens it. */
    private void open() {
        // The request code 1000 set here is checked later in the result intent, so the screen must
        // pass it back.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("entry_point", "entry_listing_analytics")
                .putExtra("message", "Log in to see this page").putExtra("request_res_code", 1000);
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Closes the screen, so that the code step's one-minute countdown stops on its next tick instead of outliving the test. */
    @After
    public void close() {
        // The null check covers a test that fails before open() has run.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Step A: the login goes to POST /public/sso/exists, then step B shows. */
    private void continueWith(int field, String login) {
        type(field, login);
        click(R.id.login_btn);
        // Step B is known to be showing once its layout exists in the screen.
        Await.until("step B", () -> activity.findViewById(R.id.login_finish_layout) != null);
    }

    private void awaitLoggedIn() {
        // A successful sign-in finishes the screen, so the test waits for isFinishing, then checks
        // the global flag and the result code.
        Await.until("the login screen to close", () -> activity.isFinishing());
        assertTrue(SharedData.isLoggedIn);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void phoneAndPasswordSignInReturnsTheLoginResultWithTheSelfInfoLoaded() throws Exception {
        open();
        // Only the local digits are typed into the phone field.
        continueWith(R.id.phone_txt, "555123456");
        // The login field of step B shows the number with the +996 country prefix added, for
        // example 555123456 becomes +996555123456.
        assertEquals("+996555123456", ((EditText) activity.findViewById(R.id.login_txt)).getText().toString());
        type(R.id.password_txt, "secret1");
        click(R.id.login_btn);

        awaitLoggedIn();
        assertEquals(1000, shadowOf(activity).getResultIntent().getIntExtra("request_res_code", 0));
        // The self info is loaded into the app's user object as part of the sign-in.
        assertEquals("Aibek", app.getUserObject().getString("name"));
        assertEquals("1", app.getUserId_2());
    }

    @Test
    public void emptyLoginOrPasswordIsRefusedWithoutARequest() {
        open();
        // Pressing login with an empty phone field shows the check-values dialog before any
        // request.
        click(R.id.login_btn);
        assertEquals(activity.getString(R.string.check_entered_values), dialogMessage());

        continueWith(R.id.phone_txt, "700111222");
        // In step B an empty password gets the same dialog.
        click(R.id.login_btn);
        assertEquals(activity.getString(R.string.check_entered_values), dialogMessage());
        assertFalse(SharedData.isLoggedIn);
    }

    @Test
    public void unknownEmailSignsUpWithTheCodeAndTwoEqualPasswords() throws Exception {
        open();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        continueWith(R.id.email_txt, "new@example.com");
        // An unknown e-mail leads to sign-up, and the server records the code it sent, which the
        // test reads back.
        Await.until("the code to be sent", () -> AppTestRunner.SERVER.sentCode("new@example.com") != null);

        // The code is checked as soon as it is typed, with no button press, so a wrong one shows
        // the server's message at once.
        type(R.id.code_txt, "abcd");
        assertEquals("The code is wrong.", dialogMessage());
        type(R.id.code_txt, AppTestRunner.SERVER.sentCode("new@example.com"));
        Await.until("the new password form", () -> activity.findViewById(R.id.login_finish_layout).getVisibility() == View.VISIBLE);

        // The two new passwords differ, so saving is refused on the device.
        type(R.id.newpassword_txt, "pass1");
        type(R.id.renewpassword_txt, "pass2");
        click(R.id.saveLogin_btn);
        assertEquals(activity.getString(R.string.passwords_not_match), dialogMessage());

        type(R.id.renewpassword_txt, "pass1");
        click(R.id.saveLogin_btn);
        awaitLoggedIn();
        // The server stores the password that was set.
        assertEquals("pass1", AppTestRunner.SERVER.user("new@example.com").getString("password"));
    }

    @Test
    public void wrongPasswordOffersTheForgotFlowWhichResetsThePassword() throws Exception {
        open();
        continueWith(R.id.phone_txt, "555123456");
        type(R.id.password_txt, "wrong");
        click(R.id.login_btn);

        AlertDialog dialog = AccountSteps.dialog();
        assertEquals("Wrong login or password.", shadowOf(dialog).getMessage().toString());
        // The negative button of the wrong-password dialog starts the reset flow for the same
        // phone number.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The reset code goes to the phone number used in step A.
        Await.until("the reset code to be sent", () -> AppTestRunner.SERVER.sentCode("+996555123456") != null);
        type(R.id.code_txt, AppTestRunner.SERVER.sentCode("+996555123456"));
        Await.until("the new password form", () -> activity.findViewById(R.id.login_finish_layout).getVisibility() == View.VISIBLE);
        type(R.id.newpassword_txt, "newsecret");
        type(R.id.renewpassword_txt, "newsecret");
        click(R.id.saveLogin_btn);

        awaitLoggedIn();
        // The server keeps this phone's account under its e-mail, so the new password is read from
        // that record.
        assertEquals("newsecret", AppTestRunner.SERVER.user("aibek@example.com").getString("password"));
    }
}
