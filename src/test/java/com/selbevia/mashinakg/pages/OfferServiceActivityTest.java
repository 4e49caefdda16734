/*
 * Covers the offer service screen, a site page that pays for, edits and requests sign-in through
 * callback URLs. A paid order is stored on the test server, debited from the balance and ends the
 * screen with RESULT_OK and a product id once the dialog is confirmed. A balance too small for the
 * order creates nothing and offers a top-up on the balance screen. An existing offer passed in the
 * "data" extra opens the page in edit mode, and an edit callback changes it on the server. A guest
 * is sent to login for a result, and the page then reloads without the sign-in request.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.call;
import static com.selbevia.mashinakg.ServicesTestSupport.callback;
import static com.selbevia.mashinakg.ServicesTestSupport.dialog;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.press;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class OfferServiceActivityTest {

    /**
     * The pay request shared by the first two tests: one offer with a name and a duration of 1,
     * sent as URI-encoded JSON.
     */
    private static final String ORDER = "callback://offerPay?order=" + Uri.encode("{\"name\":\"Toyota Camry 2015-2020\",\"duration\":1}");

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        russian();
    }

    @Test
    public void theSitesOrderIsPaidFromTheBalanceAndTheScreenReturnsTheProduct() throws Exception {
        login("aibek@example.com", "secret1");
        // A credit of 200 that falls to 0 shows that the one-unit offer costs exactly 200.
        SERVER.creditBalance(1, 200);
        Activity activity = Robolectric.buildActivity(OfferServiceActivity.class).setup().get();
        assertEquals(BuildConfig.SITE_URL + "/app/offer-service?", page(activity));

        callback(activity, ORDER);
        // The thank-you text is formatted with the service's own name string, so the expected
        // message is built the same way from resources.
        assertEquals(activity.getString(R.string.thank_you_service_has_been_activated, activity.getString(R.string.profitable_proposition)), dialogMessage());
        assertEquals("Toyota Camry 2015-2020", SERVER.serviceOrders("offer").get(0).getString("name"));
        assertEquals(0, SERVER.balance(1));

        press(AlertDialog.BUTTON_POSITIVE);
        // Both the RESULT_OK code and the product id 20 are set only once the dialog's positive
        // button has been pressed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(20, shadowOf(activity).getResultIntent().getIntExtra("product_id", 0));
    }

    @Test
    public void aShortBalanceOffersATopUpAndBuysNothing() throws Exception {
        login("aibek@example.com", "secret1");
        // No credit is added in this test, so the balance cannot cover the same order that the
        // first test paid 200 for.
        Activity activity = Robolectric.buildActivity(OfferServiceActivity.class).setup().get();

        callback(activity, ORDER);
        // Only the dialog's presence matters here; its text is not compared.
        dialog();
        assertTrue(SERVER.serviceOrders("offer").isEmpty());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent topUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalanceActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up screen is told where the user came from through the "entry_point" extra, set
        // to "offer_service".
        assertEquals("offer_service", topUp.getStringExtra("entry_point"));
    }

    @Test
    public void anOfferOpenedForEditingIsChangedOnTheServer() throws Exception {
        String token = login("aibek@example.com", "secret1");
        SERVER.creditBalance(1, 200);
        // The offer is bought directly through the server API, with source 1, so that an existing
        // order exists before the screen opens.
        call("POST", "/offer/pay", token, "{\"offers\":[{\"name\":\"Honda Fit\",\"duration\":1}],\"source\":1}");
        JSONObject offer = SERVER.serviceOrders("offer").get(0);
        // The stored offer's JSON in the "data" extra is what puts the screen into edit mode.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), OfferServiceActivity.class).putExtra("data", offer.toString());
        Activity activity = Robolectric.buildActivity(OfferServiceActivity.class, intent).setup().get();
        // Here the params JSON appears URL-encoded, beginning with "%7B", unlike the car wash edit
        // URL.
        assertTrue(page(activity).startsWith(BuildConfig.SITE_URL + "/app/offer-service?action=edit&params=%7B"));

        // An edit uses a separate "offerEdit" callback, with the offer's fields in an "offer"
        // parameter instead of "order".
        callback(activity, "callback://offerEdit?offer=" + Uri.encode("{\"name\":\"Honda Fit 2010\",\"percent\":5}"));
        assertEquals(activity.getString(R.string.offer_service_changed_success), dialogMessage());
        // The first stored offer now has the new name, so the edit replaced that entry on the
        // server.
        assertEquals("Honda Fit 2010", SERVER.serviceOrders("offer").get(0).getString("name"));
    }

    @Test
    public void aGuestIsAskedToSignInAndThePageComesBackWithoutTheRequest() throws Exception {
        Activity activity = Robolectric.buildActivity(OfferServiceActivity.class).setup().get();
        // A guest's URL carries authRequired=1 and a trailing "&", as on the car wash screen.
        assertEquals(BuildConfig.SITE_URL + "/app/offer-service?authRequired=1&", page(activity));

        callback(activity, "callback://authRequired");
        Intent toLogin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        login("aibek@example.com", "secret1");
        shadowOf(activity).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        // The reload after login finishes asynchronously, so the test polls until the URL loses
        // the authRequired flag.
        Await.until("the page again", () -> page(activity).equals(BuildConfig.SITE_URL + "/app/offer-service?"));
    }
}
