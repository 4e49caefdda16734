/*
 * Robolectric tests for the offer screens: the list of the user's offers and the list of ads
 * matching one offer. order credits the balance and buys an offer through the server API. stored
 * reads the first stored offer from the test server, and toast reads the latest custom toast text.
 * Tests buy an offer, build the screen, act on a row, then check the server's stored offer. setUp
 * gives each test a fresh app and a signed-in session whose token order uses.
 */
package com.selbevia.mashinakg.userpages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** My offers, opened from the drawer: notifications on and off, renewal from the balance, the matching ads, deletion. */
@RunWith(AppTestRunner.class)
public class MyOffersServiceActivityTest {

    private SharedData app;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
        token = AccountSteps.signIn(app, "+996555123456", "secret1");
    }

    /**
     * Credits 200 first, so the purchase of the named offer with duration 1 can be paid from the
     * balance.
     */
    private void order(String name) throws Exception {
        SERVER.creditBalance(1, 200);
        ServicesTestSupport.call("POST", "/offer/pay", token, "{\"offers\":[{\"name\":\"" + name + "\",\"duration\":1}],\"source\":1}");
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns the first offer order held by the test server; callers use it after a single order.
     */
    private static JSONObject stored() {
        return SERVER.serviceOrders("offer").get(0);
    }

    @Test
    public void anOfferIsSwitchedRenewedOpenedAndDeleted() throws Exception {
        order("Toyota Camry 2015-2020");
        MyOffersServiceActivity screen = Robolectric.buildActivity(MyOffersServiceActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the offer", () -> list.getAdapter().getItemCount() == 1);
        View row = Session.row(list, 0);
        assertEquals("Toyota Camry 2015-2020", ((TextView) row.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("the other sellers' Camrys", "2", ((TextView) row.findViewById(R.id.amount_txt)).getText().toString());

        ((CompoundButton) row.findViewById(R.id.switch_btn)).setChecked(false);
        // Unchecking the switch sends the change. The toast confirms it, and the stored status
        // becomes 3.
        Await.until("switched off", () -> ShadowToast.getLatestToast() != null && toast().equals(app.getString(R.string.notifications_off)));
        assertEquals(3, stored().getInt("status"));

        // A second credit of 200 is made for the renewal, which leaves the balance at 0.
        SERVER.creditBalance(1, 200);
        Session.row(list, 0).findViewById(R.id.prolong_btn).performClick();
        AlertDialog confirm = AccountSteps.dialog();
        assertEquals(app.getString(R.string.you_are_renewing_offer_service, "Toyota Camry 2015-2020"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("renewed", () -> toast().equals(app.getString(R.string.offer_service_renewed_success)));
        // Bought with duration 1 and renewed once, the offer ends two days from today, and its
        // status returns to 1.
        assertEquals(LocalDate.now().plusDays(2).toString(), stored().getString("offer_end"));
        assertEquals(1, stored().getInt("status"));
        assertEquals(0, SERVER.balance(1));

        // Tapping the title opens the matching-ads screen with the stored offer's id.
        Session.row(list, 0).findViewById(R.id.title_rl).performClick();
        Intent ads = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyOfferServiceAdsActivity.class.getName(), ads.getComponent().getClassName());
        assertEquals(stored().getInt("id"), ads.getIntExtra("offer_id", 0));

        // Delete acts only after the dialog's confirmation. The list then gives way to the
        // placeholder, and the server holds no offer orders.
        Session.row(list, 0).findViewById(R.id.delete_btn).performClick();
        AccountSteps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the placeholder", () -> screen.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_offer_service), ((TextView) screen.findViewById(R.id.noData_txt)).getText().toString());
        assertTrue(SERVER.serviceOrders("offer").isEmpty());
    }

    @Test
    public void aFirstOfferReplacesThePlaceholderOnReturn() throws Exception {
        // The controller is kept so the activity can be paused and resumed after an offer is
        // bought.
        ActivityController<MyOffersServiceActivity> controller = Robolectric.buildActivity(MyOffersServiceActivity.class).setup();
        MyOffersServiceActivity screen = controller.get();
        Await.until("the placeholder", () -> screen.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
        order("Honda Fit");
        // Resuming reloads the offers, so the list shows and the placeholder hides.
        controller.pause().resume();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the offer", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.noData_layout).getVisibility());
    }

    @Test
    public void aRenewalTheBalanceCannotPayChangesNothingAndChangeAndAddOpenTheOfferPage() throws Exception {
        // Unlike the first test, no second credit is made before the renewal, so the balance
        // cannot pay for it.
        order("Honda Fit");
        String end = stored().getString("offer_end");
        MyOffersServiceActivity screen = Robolectric.buildActivity(MyOffersServiceActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the offer", () -> list.getAdapter().getItemCount() == 1);
        Session.row(list, 0).findViewById(R.id.prolong_btn).performClick();
        AccountSteps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the renewal request to reach the server, then drains the looper so its answer
        // is handled before the end date is compared.
        Await.until("the answer", () -> SERVER.lastRequest("POST /offer/") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(end, stored().getString("offer_end"));

        Session.row(list, 0).findViewById(R.id.change_btn).performClick();
        Intent change = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfferServiceActivity.class.getName(), change.getComponent().getClassName());
        // Change opens the offer page with the offer JSON in the data extra, which carries its id.
        assertEquals(stored().getInt("id"), new JSONObject(change.getStringExtra("data")).getInt("id"));

        // The add menu item opens the same offer page.
        shadowOf(screen).clickMenuItem(R.id.menu_item_add);
        assertEquals(OfferServiceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestIsSentToTheLogin() {
        // With a guest session, the screen starts the login with its own entry point and finishes
        // itself.
        Session.guest();
        MyOffersServiceActivity screen = Robolectric.buildActivity(MyOffersServiceActivity.class).setup().get();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("entry_my_offer_service_start_logged_out", login.getStringExtra("entry_point"));
        assertTrue(screen.isFinishing());
    }

    /** The ads matching one offer, opened from the offer's row with its id. */
    private MyOfferServiceAdsActivity matching(String offerName) throws Exception {
        // The offer is bought first so the matching screen has a stored offer id to load.
        order(offerName);
        Intent intent = new Intent(app, MyOfferServiceAdsActivity.class).putExtra("offer_id", SERVER.serviceOrders("offer").get(0).getInt("id"));
        return Robolectric.buildActivity(MyOfferServiceAdsActivity.class, intent).setup().get();
    }

    @Test
    public void theOtherSellersMatchingAdsOpenTheirPage() throws Exception {
        MyOfferServiceAdsActivity screen = matching("Toyota Camry 2015-2020");
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the matching ads", () -> list.getAdapter().getItemCount() == 2); // the Camrys of ads 21 and 22, not Aibek's own
        Session.row(list, 0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(21, detail.getIntExtra("ad_id", 0)); // ad 21 keeps a VIN report, so it opens by its id
    }

    @Test
    public void anOfferNothingMatchesShowsThePlaceholder() throws Exception {
        // No ad matches this offer name, so the placeholder shows with its own text.
        MyOfferServiceAdsActivity screen = matching("Lada Niva");
        Await.until("the placeholder", () -> screen.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_offer_service_ads), ((TextView) screen.findViewById(R.id.noData_txt)).getText().toString());
    }
}
