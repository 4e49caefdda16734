/*
 * Runs UserBalanceInternetEnquiry for a wallet key and id with an amount of 500. The phone step is
 * prefilled from the signed-in login, continue_btn moves to the code step, and typing a code alone
 * leads to the NOT_COMPLETED dialog. Each wallet flow is expected to end in that same dialog, with
 * the screen left open and the balance unchanged, and the back button returns from the code step
 * to the phone step.
 */
package com.selbevia.mashinakg.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A mobile-wallet top-up with the code sent by SMS; the billing stand-in never completes a payment. */
@RunWith(AppTestRunner.class)
public class UserBalanceInternetEnquiryTest {

    /**
     * This is the exact dialog text every wallet test expects once a code has been typed.
     */
    private static final String NOT_COMPLETED = "The payment was not completed: payments can't be taken here. Your balance has not changed.";

    private UserBalanceInternetEnquiry activity;

    @Before
    public void setUp() throws Exception {
        // The test later expects this account's server balance to read 0 after the payment
        // attempt.
        AccountSteps.signIn(AccountSteps.freshApp(), "+996555123456", "secret1");
    }

    private void open(String key, int id) {
        // key and id go together as the payment methods screen sends them, for example "mbank"
        // with 2.
        activity = Robolectric.buildActivity(UserBalanceInternetEnquiry.class, new Intent(ApplicationProvider.getApplicationContext(),
                UserBalanceInternetEnquiry.class).putExtra("id", id).putExtra("key", key).putExtra("amount", 500)).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void continueToTheCode() {
        activity.findViewById(R.id.continue_btn).performClick();
        // enter_code_lb turning visible is the sign that the continue step went through and the
        // code step is showing.
        Await.until("the code step", () -> activity.findViewById(R.id.enter_code_lb).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theCodeStepIsReachedButThePaymentNeverCompletes() throws Exception {
        open("mbank", 2);
        // The phone field already holds the signed-in login before anything is typed.
        assertEquals("+996555123456", field(R.id.enter_phone_txt).getText().toString());
        continueToTheCode();
        assertEquals("Client: +996555123456", ((TextView) activity.findViewById(R.id.client_lb)).getText().toString());

        field(R.id.enter_code_from_sms_txt).setText("1234");
        assertEquals(NOT_COMPLETED, AccountSteps.dialogMessage());
        assertFalse(activity.isFinishing());
        // The balance is read straight from the server with the app's token, so the assertion does
        // not depend on what the screen shows.
        assertEquals("0", ServicesTestSupport.call("GET", "/self/balance", SharedData.token, null)
                .getJSONObject("data").getString("balance"));

        // Back from the code step shows the phone step again and clears the typed code.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enter_phone_lt).getVisibility());
        assertEquals("", field(R.id.enter_code_from_sms_txt).getText().toString());
    }

    @Test
    public void aPhoneThatIsNotTwelveDigitsIsRefusedWithoutARequest() {
        open("mbank", 2);
        // "+996 555 12" has eight digits rather than twelve, so continue is refused with
        // check_entered_values and the code label stays GONE.
        field(R.id.enter_phone_txt).setText("+996 555 12");
        activity.findViewById(R.id.continue_btn).performClick();
        assertEquals(activity.getString(R.string.check_entered_values), AccountSteps.dialogMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.enter_code_lb).getVisibility());
    }

    @Test
    public void megaPayAndBakaiReadTheirOwnAnswers() {
        open("megapay", 3);
        continueToTheCode();
        field(R.id.enter_code_from_sms_txt).setText("1234");
        assertEquals(NOT_COMPLETED, AccountSteps.dialogMessage());

        // A second open replaces activity; the bakai screen gets four digits and then five before
        // the dialog is read.
        open("bakai", 5);
        continueToTheCode();
        field(R.id.enter_code_from_sms_txt).setText("1234");
        field(R.id.enter_code_from_sms_txt).setText("12345");
        assertEquals(NOT_COMPLETED, AccountSteps.dialogMessage());
    }
}
