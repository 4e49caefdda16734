/*
 * Buys a paid product for an ad from the user's balance on the test server, which prices it by
 * region and refuses when funds are short. The screen loads the balance and lists each plan with
 * its price. The selected plan sets the pay button. A result tells the caller to refresh. A guest
 * is sent to log in, and a premium for a named ad asks for confirmation before paying.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userprofile.AccountSteps;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A paid product for an ad, bought from the balance; the server prices the plan and refuses with 150004 when the balance is short. */
@RunWith(AppTestRunner.class)
public class BuyProductActivityTest {

    private SharedData app;

    @Before
    public void setUp() throws Exception {
        // A fresh app per test; each test signs in itself or stays a guest.
        app = AccountSteps.freshApp();
    }

    /** As the ad page's VIP row opens it for Nurlan's truck in the Chuy region (ad 4, type 5, region 2). */
    private BuyProductActivity openVip() {
        // The product JSON is taken from the app's products map under key 1, and an empty
        // date_until means the ad has no running VIP.
        Intent intent = new Intent(app, BuyProductActivity.class)
                .putExtra("ad_slug", "isuzu-elf-2015-4").putExtra("ad_id", "4").putExtra("region_id", 2).putExtra("type_id", 5)
                .putExtra("product", app.getMapData("products").get("1").toString()).putExtra("date_until", "");
        return Robolectric.buildActivity(BuyProductActivity.class, intent).setup().get();
    }

    /**
     * The activity form searches from the window's decor view, so views in the whole window are
     * found.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The balance is loaded in the background and shown as the amount followed by the unit string.
     */
    private void awaitBalance(Activity screen, int balance) {
        Await.until("the balance", () -> text(screen, R.id.balance_txt).equals(balance + " " + app.getString(R.string.edinits)));
    }

    @Test
    public void aVipWeekIsBoughtFromTheBalanceAtTheRegionsPrice() throws Exception {
        AccountSteps.signIn(app, "+996700111222", "secret2");
        // User 2 gets 250, which is the week's price in this region.
        SERVER.creditBalance(2, 250);
        BuyProductActivity screen = openVip();
        awaitBalance(screen, 250);
        assertEquals("VIP", text(screen, R.id.title_txt));
        assertEquals("VIP for your ad.", text(screen, R.id.description_txt).trim());

        LinearLayout plans = screen.findViewById(R.id.plans_layout);
        // each plan's radio button takes its duration as id
        View day = plans.getChildAt(1), week = plans.getChildAt(2);
        // The day plan's label is found by id 1, its duration, and reads as one day.
        assertEquals(app.getResources().getQuantityString(R.plurals.number_of_days, 1, 1), text(day, 1));
        assertEquals("40 " + app.getString(R.string.edinits), text(day, R.id.price_default_txt));
        assertEquals("250 " + app.getString(R.string.edinits), text(week, R.id.price_default_txt));
        // The week shows 7 days at the day price, 7 times 40, which is 280, next to its own price
        // of 250.
        assertEquals("the day's price for seven days", "280 " + app.getString(R.string.edinits), text(week, R.id.price_discount_txt));
        // The week plan, id 7, is checked when the screen opens.
        assertTrue("the default plan", ((RadioButton) week.findViewById(7)).isChecked());
        // The pay button shows the checked plan's price.
        assertEquals(app.getString(R.string.pay_amount_money, 250), text(screen, R.id.pay_btn));

        screen.findViewById(R.id.pay_btn).performClick();
        AlertDialog thanks = AccountSteps.dialog();
        // The thanks message names the product and the seven days.
        assertEquals(app.getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, 7, "VIP", 7), shadowOf(thanks).getMessage().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal finish the screen with its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("product_id", 0));
        // The result names product 1 and asks the caller to refresh.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("doRefresh", false));

        // 250 paid from 250 leaves 0.
        assertEquals(0, SERVER.balance(2));
        JSONObject ad = SERVER.ad(4);
        assertEquals(1, ad.getInt("is_vip"));
        // The server marks the ad as VIP with an end date.
        assertFalse(ad.isNull("vipped_until"));
    }

    @Test
    public void aShortBalanceIsRefusedWith150004AndTheTopUpIsOffered() throws Exception {
        AccountSteps.signIn(app, "+996700111222", "secret2");
        // 100 is less than the week's 250 but more than the day's 40.
        SERVER.creditBalance(2, 100);
        BuyProductActivity screen = openVip();
        awaitBalance(screen, 100);
        // The shortage note stays hidden here; the refusal in this test comes from the server.
        assertEquals(View.GONE, screen.findViewById(R.id.not_sufficient_funds_txt).getVisibility());
        ((LinearLayout) screen.findViewById(R.id.plans_layout)).getChildAt(1).performClick(); // one day: 40
        // Choosing the day plan changes the pay button to 40.
        assertEquals(app.getString(R.string.pay_amount_money, 40), text(screen, R.id.pay_btn));
        ((LinearLayout) screen.findViewById(R.id.plans_layout)).getChildAt(2).performClick(); // back to the week: 250

        screen.findViewById(R.id.pay_btn).performClick();
        AlertDialog dialog = AccountSteps.dialog();
        // The server's refusal with code 150004 is shown with this message.
        assertEquals("There is not enough money on your balance. Please top it up.", shadowOf(dialog).getMessage().toString());
        assertEquals(100, SERVER.balance(2));
        // Nothing was charged and the ad got no VIP date.
        assertTrue(SERVER.ad(4).isNull("vipped_until") || !SERVER.ad(4).has("vipped_until"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's button handler start the top-up screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent topUp = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserBalanceActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals("buy_product", topUp.getStringExtra("entry_point"));
        // The screen stays open so the purchase can be retried after the top-up.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aGuestIsSentToTheLoginAndAPremiumForANamedAdIsConfirmedFirst() throws Exception {
        BuyProductActivity guestScreen = openVip();
        // For a guest the pay button invites to log in and pay, with the same price.
        assertEquals(app.getString(R.string.login_and_pay, 250), text(guestScreen, R.id.pay_btn));
        guestScreen.findViewById(R.id.pay_btn).performClick();
        Intent login = shadowOf(guestScreen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is told that it came from paid services.
        assertEquals("entry_listing_paid_services", login.getStringExtra("entry_point"));

        AccountSteps.signIn(app, "+996555123456", "secret1");
        SERVER.creditBalance(1, 1000);
        // Product 22 for ad 1 with a title, for which paying asks for confirmation first.
        Intent intent = new Intent(app, BuyProductActivity.class).putExtra("ad_slug", "toyota-camry-2018-1").putExtra("type_id", 1)
                .putExtra("ad_title", "Toyota Camry").putExtra("product", app.getMapData("products").get("22").toString());
        BuyProductActivity screen = Robolectric.buildActivity(BuyProductActivity.class, intent).setup().get();
        screen.findViewById(R.id.pay_btn).performClick();
        AlertDialog confirm = AccountSteps.dialog();
        // The confirmation names the ad by its title.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Toyota Camry"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining sends no pay request and leaves the balance at 1000.
        assertNull(SERVER.lastRequest("POST /ads/toyota-camry-2018-1/pay"));
        assertEquals(1000, SERVER.balance(1));
    }
}
