/*
 * Robolectric tests of the company-creation screen. The screen loads a promo web page with the
 * session's bearer token, and the page's plan link decides what happens next: a new company gets
 * the form, a short balance gets a top-up dialog, and an existing company is paid for at once.
 * Tests fill the form through its RecyclerView rows, then read the stored dealer and the balances
 * back from the shared fake server. Every test resets that server first, so the ids and balances
 * below are fixed by its fixture.
 */
package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.ArrayList;

/** A company is created on the plan chosen on the promo page and paid from the balance; the price is checked against it first. */
@RunWith(AppTestRunner.class)
public class CreateCompanyActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resetting the server puts dealer ids and balances back to their fixture values, so the
        // next new dealer is always 13. Storage permissions are granted up front, so the logo
        // picker is not stopped by a permission request.
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        shadowOf(Session.app()).grantPermissions(Constants.STORAGE_PERMISSIONS_33);
    }

    private CreateCompanyActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume. The form's adapter is only
        // checked for afterwards, so rows cannot be reached until the wait below ends.
        CreateCompanyActivity screen = Robolectric.buildActivity(CreateCompanyActivity.class, intent).setup().get();
        Await.until("the form", () -> ((RecyclerView) screen.findViewById(R.id.recycle_view)).getAdapter() != null);
        return screen;
    }

    /** The promo page's link to a plan, as the page would follow it. */
    private static boolean choosePlan(CreateCompanyActivity screen, int plan, int duration) {
        WebView page = screen.findViewById(R.id.webView);
        // The returned flag is the WebViewClient's answer. True means the screen handled the plan
        // link itself and the WebView does not navigate to it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, BuildConfig.SITE_MOBILE_URL + "/business-add?plan=" + plan + "&duration=" + duration);
    }

    @Test
    public void aCompanyIsCreatedWithItsLogoAndPhoneAndItsPlanIsPaidFromTheBalance() throws Exception {
        Session.login("aibek@example.com", "secret1");
        // User 1 gets a balance of 1500. Plan 5 for 30 days costs 1000, the price the
        // short-balance test shows, so it can be paid and 500 is left.
        AppTestRunner.SERVER.creditBalance(1, 1500);
        CreateCompanyActivity screen = open(new Intent(Session.app(), CreateCompanyActivity.class));
        WebView page = screen.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(BuildConfig.SITE_MOBILE_URL));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/business/promo?app_view=1"));
        // The page request carries the session token as an Authorization header, so the promo page
        // is loaded as the signed-in user.
        assertEquals("Bearer " + SharedData.token, shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));

        // The balance covers the price, so the screen answers the plan link by showing the form.
        choosePlan(screen, 5, 30);
        RecyclerView form = screen.findViewById(R.id.recycle_view);
        assertEquals(View.VISIBLE, form.getVisibility());

        // The logo, through the picker.
        Session.row(form, 0).findViewById(R.id.choose_logo_btn).performClick();
        Session.pickImage(screen);

        ((EditText) Session.row(form, 1).findViewById(R.id.title_txt)).setText("Aibek Motors");
        ((EditText) Session.row(form, 2).findViewById(R.id.description_txt)).setText("Used cars with a warranty.");
        // The switch is marked pressed before the click, as a finger touch would leave it, and is
        // then toggled to attach the account's phone.
        Switch phone = Session.row(form, 4).findViewById(R.id.switch_btn);
        phone.setPressed(true);
        phone.performClick();
        // The submit button sits in the last row, whatever the number of rows before it.
        Session.row(form, form.getAdapter().getItemCount() - 1).findViewById(R.id.postad_btn).performClick();

        Await.until("the paid company", screen::isFinishing);
        // The new company is stored under id 13, the next id after the fixture dealers.
        JSONObject company = AppTestRunner.SERVER.dealer(13);
        assertEquals("Aibek Motors", company.getString("name"));
        // The one phone switched on is stored as a one-element array.
        assertEquals("[\"+996555123456\"]", company.getJSONArray("phones").toString());
        assertTrue(company.getString("logo").contains("logo"));
        assertEquals(5, company.getInt("plan_id"));
        assertEquals(1, company.getInt("status"));
        // The plan ends the chosen duration after today: now plus 30 days.
        assertEquals(LocalDate.now().plusDays(30).toString(), company.getString("plan_end"));
        // The payment comes from the balance: 1500 - 1000 = 500.
        assertEquals(500, AppTestRunner.SERVER.balance(1));
        // The flag is left set so the user cabinet reloads and shows the new company.
        assertTrue(SharedData.refreshUserCabinet);
    }

    @Test
    public void aPlanDearerThanTheBalanceOffersToTopItUp() throws Exception {
        Session.login("aibek@example.com", "secret1");
        CreateCompanyActivity screen = open(new Intent(Session.app(), CreateCompanyActivity.class));
        assertTrue("the page stays", choosePlan(screen, 5, 30));
        // The balance is 0 because nothing was credited. The dialog's message is formatted from
        // the balance 0, the plan name, the 30 days and the price 1000.
        assertEquals(screen.getString(R.string.not_enough_balance_to_buy, 0, "Start", 30, 1000),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.recycle_view).getVisibility());
        // No company was created, because the form never appeared.
        assertNull(AppTestRunner.SERVER.dealer(13));
    }

    @Test
    public void anExistingCompanyProlongsItsPlanStraightAway() throws Exception {
        Session.login("info@quicktyres.example", "dealer2");
        AppTestRunner.SERVER.creditBalance(4, 1000);
        // With a dealer_id extra the screen treats the company as existing. The page URL then
        // carries the current plan and the company name.
        CreateCompanyActivity screen = open(new Intent(Session.app(), CreateCompanyActivity.class)
                .putExtra("dealer_id", 12).putExtra("plan_id", 5).putExtra("name", "Quick Tyres"));
        // The space in the name is URL-encoded as %20.
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("&current_plan=5&business_name=Quick%20Tyres"));
        choosePlan(screen, 5, 30);
        Await.until("the payment", screen::isFinishing);
        assertEquals("2031-01-30", AppTestRunner.SERVER.dealer(12).getString("plan_end"));
        // Prolonging skips the form and charges the same price: 1000 - 1000 = 0.
        assertEquals(0, AppTestRunner.SERVER.balance(4));
    }

    @Test
    public void aGuestIsSentToSignInFirst() {
        Session.guest();
        // The screen is built directly instead of through open(), because a guest never gets the
        // form and the wait in open() would not end.
        CreateCompanyActivity screen = Robolectric.buildActivity(CreateCompanyActivity.class, new Intent(Session.app(), CreateCompanyActivity.class)).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Without a token the page is never loaded, so the last loaded URL stays null.
        assertNull("no page is loaded without a token", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
