/*
 * Covers the car wash booking screen, a site page that reports bookings through callback URLs. A
 * signed-in user's pay callback creates a published order, spends the balance and returns a
 * product id once the dialog is confirmed. Given an existing order in the "data" extra, the page
 * opens in edit mode and a second pay callback changes that order instead of buying again. For a
 * guest, the page asks for sign-in: the screen starts the login for a result and then reloads the
 * page without the request.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.call;
import static com.selbevia.mashinakg.ServicesTestSupport.callback;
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
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class CarWashActivityTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        russian();
    }

    /**
     * With a credit of 800 and a balance of 0 afterwards, the booking costs the whole credited
     * amount.
     */
    @Test
    public void aBookedPreparationIsPaidPublishedAndReturnsTheProduct() throws Exception {
        login("aibek@example.com", "secret1");
        SERVER.creditBalance(1, 800);
        Activity activity = Robolectric.buildActivity(CarWashActivity.class).setup().get();
        // For a signed-in user the query string is empty apart from the "?", unlike the guest URL
        // in the last test.
        assertEquals(BuildConfig.SITE_URL + "/app/carwash-service?", page(activity));

        callback(activity, "callback://carwashPay?order=" + Uri.encode("{\"package_id\":1,\"date\":\"2025-04-01\"}"));
        assertEquals(activity.getString(R.string.carwash_signup_success), dialogMessage());
        JSONObject order = SERVER.serviceOrders("carwash").get(0);
        // The test's JSON has no "publish" field, so the published flag on the stored order comes
        // from the screen's purchase, not from the page.
        assertTrue(order.getBoolean("publish"));
        assertEquals(0, SERVER.balance(1));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(25, shadowOf(activity).getResultIntent().getIntExtra("product_id", 0));
    }

    @Test
    public void aBookingOpenedForEditingIsChangedWithoutANewPayment() throws Exception {
        String token = login("aibek@example.com", "secret1");
        SERVER.creditBalance(1, 800);
        // The first booking is made directly on the test server's API with the returned token, so
        // the screen starts with an existing order and the balance already spent.
        call("POST", "/carwash/purchase", token, "{\"package_id\":1,\"date\":\"2025-04-01\",\"publish\":true}");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CarWashActivity.class)
                .putExtra("data", SERVER.serviceOrders("carwash").get(0).toString());
        Activity activity = Robolectric.buildActivity(CarWashActivity.class, intent).setup().get();
        // Only the prefix is compared, because the params JSON, written here with a plain brace,
        // carries the whole order.
        assertTrue(page(activity).startsWith(BuildConfig.SITE_URL + "/app/carwash-service?action=edit&params={"));

        // The edit callback carries the order's id 1 and a new date, with no package.
        callback(activity, "callback://carwashPay?order=" + Uri.encode("{\"id\":1,\"date\":\"2025-04-03\"}"));
        // The dialog's message is read but not compared; the checks below concern only the server.
        dialogMessage();
        assertEquals("2025-04-03", SERVER.serviceOrders("carwash").get(0).getString("date"));
        // A size of 1 shows that the edit changed the existing order and did not add a second one.
        assertEquals(1, SERVER.serviceOrders("carwash").size());
    }

    @Test
    public void theGuestsPageAsksForALoginAndComesBackWithoutTheRequest() throws Exception {
        ActivityController<CarWashActivity> controller = Robolectric.buildActivity(CarWashActivity.class).setup();
        // A guest's URL carries authRequired=1 followed by a trailing "&".
        assertEquals(BuildConfig.SITE_URL + "/app/carwash-service?authRequired=1&", page(controller.get()));

        // The "authRequired" callback starts LoginActivity for a result, not with a plain start.
        callback(controller.get(), "callback://authRequired");
        Intent toLogin = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // Signing in before the result is delivered means the reload that follows sees a signed-in
        // user.
        login("aibek@example.com", "secret1");
        shadowOf(controller.get()).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        // The reload runs on the main looper, so the looper is drained before the URL is read; the
        // flag is gone and the URL matches the signed-in form.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.SITE_URL + "/app/carwash-service?", page(controller.get()));
    }
}
