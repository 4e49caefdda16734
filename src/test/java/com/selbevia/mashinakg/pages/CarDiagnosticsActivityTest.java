/*
 * Covers the car diagnostics screen, a site page that passes payment requests back to the app as
 * callback URLs. Each test starts from a reset test server with Russian chosen and a user signed
 * in. A pay callback from the screen's own page creates a diagnostics order, debits the balance
 * and shows a thank-you dialog, and confirming the dialog ends the screen with a product id. The
 * same callback arriving while the web view shows another site must change nothing on the server.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.callback;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.press;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static com.selbevia.mashinakg.ServicesTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CarDiagnosticsActivityTest {

    /**
     * The order travels URI-encoded as a JSON query parameter. Both tests send this same request,
     * so the only difference between them is which page is loaded when it arrives.
     */
    private static final String PAY = "callback://quattroPay?order=" + Uri.encode("{\"date\":\"2025-04-02\",\"service\":\"Full check\"}");

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        russian();
        login("aibek@example.com", "secret1");
    }

    @Test
    public void theSignedInUsersVisitIsPaidAndReturnsTheProduct() throws Exception {
        // Crediting exactly the price leaves a balance of 1500 - 1500 = 0 after payment, so the
        // zero check below also proves that the full amount was taken.
        SERVER.creditBalance(1, 1500);
        Activity activity = Robolectric.buildActivity(CarDiagnosticsActivity.class).setup().get();
        // The page address carries the signed-in user's name and phone as query parameters, which
        // come from the account that setUp logged in.
        assertEquals(BuildConfig.SITE_URL + "/app/quattro-service?&name=Aibek&phone=996555123456", page(activity));

        callback(activity, PAY);
        assertEquals(activity.getString(R.string.thank_you_service_has_been_activated, activity.getString(R.string.car_diagnostics)), dialogMessage());
        assertEquals("Full check", SERVER.serviceOrders("diagnostics").get(0).getString("service"));
        assertEquals(0, SERVER.balance(1));
        // The result intent is only checked after the dialog's positive button, where the product
        // id 21 is expected.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(21, shadowOf(activity).getResultIntent().getIntExtra("product_id", 0));
    }

    @Test
    public void aPayRequestFromAnotherSitesPageIsIgnored() throws Exception {
        SERVER.creditBalance(1, 1500);
        Activity activity = Robolectric.buildActivity(CarDiagnosticsActivity.class).setup().get();
        // Switching the web view to a page on another host makes the following pay callback come
        // from outside the site.
        webView(activity).loadUrl("https://elsewhere.example/offer");

        callback(activity, PAY);
        // Nothing can be awaited when the expected outcome is that nothing happens, so queued
        // main-thread work is drained and the test waits briefly before checking that no order
        // exists and the 1500 balance is untouched.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(SERVER.serviceOrders("diagnostics").isEmpty());
        assertEquals(1500, SERVER.balance(1));
    }
}
