/*
 * Opens UserBalancePaymentMethods for an amount of 500 and taps logos in its list to check where
 * each kind of account leads. A wallet starts UserBalanceInternetEnquiry with its key, id and the
 * amount, a terminal starts UserBalanceInstructionActivity with the account as JSON, and a card
 * only shows a refusal dialog. The second test feeds an OK result back and checks that the screen
 * passes it up and finishes.
 */
package com.selbevia.mashinakg.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Choosing a payment method for the amount the balance screen chose. */
@RunWith(AppTestRunner.class)
public class UserBalancePaymentMethodsTest {

    private UserBalancePaymentMethods activity;

    @Before
    public void setUp() throws Exception {
        AccountSteps.signIn(AccountSteps.freshApp(), "+996555123456", "secret1");
        activity = Robolectric.buildActivity(UserBalancePaymentMethods.class,
                new Intent(ApplicationProvider.getApplicationContext(), UserBalancePaymentMethods.class).putExtra("amount", 500)).setup().get();
    }

    /** The logo of an account: rows are a note, then a header and a logo row per payment type. */
    private void tap(int logoRow, int logo) {
        RecyclerView rv = activity.findViewById(R.id.recycleView);
        // With the note at 0 and a header before each logo row, logo rows fall at even positions:
        // 2, 4 and 6 for the first three types.
        rv.scrollToPosition(logoRow);
        // The wait needs the row to be bound and to have more than logo children, because each
        // logo is one of the row's own children.
        Await.until("the logos", () -> rv.findViewHolderForAdapterPosition(logoRow) != null
                && ((ViewGroup) rv.findViewHolderForAdapterPosition(logoRow).itemView).getChildCount() > logo);
        ((ViewGroup) rv.findViewHolderForAdapterPosition(logoRow).itemView).getChildAt(logo).findViewById(R.id.thumbLayout).performClick();
    }

    @Test
    public void eachKindOfAccountLeadsToItsOwnWayOfPaying() throws Exception {
        tap(4, 0);
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalanceInternetEnquiry.class.getName(), wallet.getComponent().getClassName());
        assertEquals("mbank", wallet.getStringExtra("key"));
        assertEquals(2, wallet.getIntExtra("id", 0));
        // The 500 given to this screen is handed on unchanged.
        assertEquals(500, wallet.getIntExtra("amount", 0));

        tap(6, 0);
        Intent terminal = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalanceInstructionActivity.class.getName(), terminal.getComponent().getClassName());
        assertEquals("Payment terminals", new JSONObject(terminal.getStringExtra("data")).getString("label"));

        tap(2, 0);
        // The card row starts no screen; only its dialog is checked.
        assertEquals("Card payments are not available. Choose another way to pay.", AccountSteps.dialogMessage());
    }

    @Test
    public void anOkResultOfTheWalletScreenIsHandedBackToTheBalance() {
        // The second logo of the wallet row is used here, since only the result handling is under
        // test.
        tap(4, 1);
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        // return=true is the extra the balance screen closes on, so this screen is expected to
        // finish with RESULT_OK and pass the same extra up.
        shadowOf(activity).receiveResult(wallet, Activity.RESULT_OK, new Intent().putExtra("return", true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("return", false));
    }
}
