/*
 * Redeems promo codes from the balance screen against the test server, which owns the codes. A
 * success adds money, finishes the screen with the new balance, and the balance screen shows it. A
 * refused code shows the server's message and keeps the screen open. A blank code sends no request
 * at all.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.userprofile.AccountSteps;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A promo code redeemed from the balance screen; the server keeps the codes and decides. */
@RunWith(AppTestRunner.class)
public class ActivatePromoCodeActivityTest {

    private SharedData app;

    @Before
    public void setUp() throws Exception {
        // A fresh app signed in as user 1, because redeeming needs an account.
        app = AccountSteps.freshApp();
        AccountSteps.signIn(app, "+996555123456", "secret1");
    }

    private ActivatePromoCodeActivity open() {
        return Robolectric.buildActivity(ActivatePromoCodeActivity.class).setup().get();
    }

    /**
     * Types the code and presses activate, the only way a request is sent.
     */
    private static void redeem(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.promocode)).setText(code);
        screen.findViewById(R.id.activate_btn).performClick();
    }

    @Test
    public void aCodeFromTheBalanceScreenFillsTheBalance() throws Exception {
        UserBalanceActivity balance = Robolectric.buildActivity(UserBalanceActivity.class,
                new Intent(app, UserBalanceActivity.class).putExtra("entry_point", "vin_check_result")).setup().get();
        // The balance screen's rows are read by reflection to find the promo row's position by its
        // key; if no row has that key, the loop runs past the end and get throws.
        List<ItemObj> rows = ReflectionHelpers.getField(balance, "adapterArray");
        int promoRow = 0;
        while (!rows.get(promoRow).key.equals("activatePromo")) promoRow++;
        // Tapping that row must start the promo screen.
        Session.row(balance.findViewById(R.id.recycleView), promoRow).performClick();
        Intent request = shadowOf(balance).getNextStartedActivity();
        assertEquals(ActivatePromoCodeActivity.class.getName(), request.getComponent().getClassName());

        // The promo screen is built from the very intent the balance screen started.
        Activity screen = Robolectric.buildActivity(ActivatePromoCodeActivity.class, request).setup().get();
        redeem(screen, "welcome100");
        // A successful redeem finishes the screen.
        Await.until("the answer", screen::isFinishing);
        // The success toast uses a custom view, so its text is read from that view's text field.
        assertEquals(app.getString(R.string.activate_promocode_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(100, SERVER.balance(1));
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the new balance, 100 after starting at 0.
        assertEquals(100, result.getIntExtra("userBalance", 0));

        // Handing the result back must refresh the balance row, which is the first row of the
        // list.
        shadowOf(balance).receiveResult(request, Activity.RESULT_OK, result);
        RecyclerView list = balance.findViewById(R.id.recycleView);
        assertEquals("100 " + app.getString(R.string.edinits), ((TextView) Session.row(list, 0).findViewById(R.id.balance_txt)).getText().toString());
    }

    @Test
    public void usedUnknownAndExpiredCodesShowTheServersReasonAndAnEmptyOneSendsNothing() throws Exception {
        ActivatePromoCodeActivity screen = open();
        // A code of only spaces counts as empty, so no redeem request is made.
        redeem(screen, "   ");
        // Idling lets any queued work run before the test checks that nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SERVER.lastRequest("POST /promo/redeem"));

        redeem(screen, "WELCOME100");
        Await.until("the first use", screen::isFinishing);
        // A new screen is needed because the first redeem finished the old one.
        screen = open();
        redeem(screen, "WELCOME100");
        // Each refusal reason is the server's own text, shown in a dialog.
        assertEquals("You have already used this promo code.", AccountSteps.dialogMessage());
        redeem(screen, "NOSUCHCODE");
        assertEquals("There is no such promo code.", AccountSteps.dialogMessage());
        redeem(screen, "SPRING2020");
        assertEquals("This promo code has expired.", AccountSteps.dialogMessage());
        assertFalse(screen.isFinishing());
        // Only the first use added money, so the balance stays at 100 after the refused codes.
        assertEquals(100, SERVER.balance(1));
    }
}
