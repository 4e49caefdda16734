/*
 * Drives PriceStatsActivity under Robolectric against the shared test server to check the
 * statistics page for one ad slug. A signed-in user gets the site's statistics URL for the slug. A
 * page callback starts CreateMashinaPlusActivity for a result. Once Plus is paid and that screen
 * answers RESULT_OK, the page reloads with a plus flag. A guest is sent to LoginActivity, and the
 * screen finishes without loading a page. Before each test, setUp resets the server, switches to
 * Russian and rebuilds the starting intent.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.call;
import static com.selbevia.mashinakg.ServicesTestSupport.callback;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class PriceStatsActivityTest {

    /**
     * The intent as the ad page starts this screen, with only the slug extra; setUp builds a new
     * one before each test.
     */
    private Intent fromTheAdPage;

    @Before
    public void setUp() throws Exception {
        // SERVER is a static field of the runner, so it is reset here; accounts, balances and ads
        // changed by another test do not carry over.
        SERVER.reset();
        russian();
        fromTheAdPage = new Intent(ApplicationProvider.getApplicationContext(), PriceStatsActivity.class).putExtra("slug", "toyota-camry-2018-1");
    }

    @Test
    public void theStatisticsOfferPlusAndShowMoreOnceItIsBought() throws Exception {
        // Login comes before the activity is built; the second test shows that building it without
        // a session takes the guest route.
        String token = login("aibek@example.com", "secret1");
        Activity activity = Robolectric.buildActivity(PriceStatsActivity.class, fromTheAdPage).setup().get();
        // The expected URL is the site base, then /statistics/, the slug, and app=1.
        String statistics = BuildConfig.SITE_URL + "/statistics/toyota-camry-2018-1?app=1";
        assertEquals(statistics, page(activity));

        // Simulates the page firing the offerMashinaPlus callback; the activity answers with
        // startActivityForResult, so the intent is read from the for-result queue.
        callback(activity, "callback://offerMashinaPlus");
        Intent offer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateMashinaPlusActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("price_statistics", offer.getStringExtra("feature"));

        // The purchase is made straight on the server: 500 is credited to account 1, then POST
        // /plus/pay buys 30 days. The offer screen never runs; receiveResult hands the activity
        // its RESULT_OK reply with product_id 35.
        SERVER.creditBalance(1, 500);
        call("POST", "/plus/pay", token, "{\"duration\":30,\"source\":1}");
        shadowOf(activity).receiveResult(offer, Activity.RESULT_OK, new Intent().putExtra("product_id", 35));
        // The reload is asynchronous, so the test polls until the URL is the earlier one with
        // &plus=1 appended, e.g. ...?app=1&plus=1.
        Await.until("the page with Plus", () -> page(activity).equals(statistics + "&plus=1"));
    }

    @Test
    public void aGuestIsSentToLoginAndNoPageLoads() {
        // No login here, so the activity is built with no session.
        Activity activity = Robolectric.buildActivity(PriceStatsActivity.class, fromTheAdPage).setup().get();
        Intent toLogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("entry_price_stats_logged_out", toLogin.getStringExtra("entry_point"));
        // The screen finishes right after starting login, and page returns null because nothing
        // was loaded.
        assertTrue(activity.isFinishing());
        assertNull(page(activity));
    }
}
