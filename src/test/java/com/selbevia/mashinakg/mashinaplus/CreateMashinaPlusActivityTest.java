/*
 * Opens the Plus purchase page, a web page whose callback URLs the activity handles, and checks
 * both paths through it. The page URL carries a feature or an authRequired flag. A plan callback
 * leads to a dialog: a paid plan makes the user Plus, and a short balance sends the user to top
 * up. A guest is sent to the login screen.
 */
package com.selbevia.mashinakg.mashinaplus;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.callback;
import static com.selbevia.mashinakg.ServicesTestSupport.dialog;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.press;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CreateMashinaPlusActivityTest {

    /**
     * A plan callback whose order JSON is URL-encoded, asking for a 30-day plan.
     */
    private static final String MONTH = "callback://plusPay?order=" + Uri.encode("{\"duration\":30}");

    private SharedData app;
    private Intent fromTheAdPage;

    @Before
    public void setUp() throws Exception {
        // The server, the Russian locale and the app are set up anew, since every test depends on
        // them.
        SERVER.reset();
        russian();
        app = ApplicationProvider.getApplicationContext();
        // Opened as the ad page opens it, naming the feature that led here.
        fromTheAdPage = new Intent(app, CreateMashinaPlusActivity.class).putExtra("feature", "price_history");
    }

    @Test
    public void aPlanIsBoughtFromTheBalanceAndTheUserBecomesPlus() throws Exception {
        login("aibek@example.com", "secret1");
        // User 1 gets 500, and after the purchase the balance is 0, so the 30-day plan costs
        // exactly 500.
        SERVER.creditBalance(1, 500);
        Activity activity = Robolectric.buildActivity(CreateMashinaPlusActivity.class, fromTheAdPage).setup().get();
        // The feature extra is carried into the page URL, next to app_view=1.
        assertEquals(BuildConfig.SITE_URL + "/app/mashina-plus?app_view=1&feature=price_history", page(activity));

        callback(activity, MONTH);
        // The purchase ends in a dialog, and by then Plus is already set and the money taken.
        dialog();
        assertTrue(app.isMashinaPlus());
        assertEquals(0, SERVER.balance(1));
        // Confirming the dialog closes the screen with RESULT_OK.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aShortBalanceOffersATopUpAndNoPlus() throws Exception {
        // No credit here, so the balance is short for the plan.
        login("aibek@example.com", "secret1");
        Activity activity = Robolectric.buildActivity(CreateMashinaPlusActivity.class, fromTheAdPage).setup().get();
        callback(activity, MONTH);
        dialog();
        // On a short balance the dialog's positive button opens the balance screen instead.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UserBalanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.isMashinaPlus());
        // No Plus order reaches the server when the balance is short.
        assertTrue(SERVER.serviceOrders("plus").isEmpty());
    }

    @Test
    public void aGuestIsAskedToSignInFirst() {
        // Without a signed-in user the page URL asks for authentication.
        Activity activity = Robolectric.buildActivity(CreateMashinaPlusActivity.class).setup().get();
        assertEquals(BuildConfig.SITE_URL + "/app/mashina-plus?app_view=1&authRequired=1", page(activity));
        callback(activity, "callback://authRequired");
        // The authRequired callback starts the login screen for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
