/*
 * Opens the main AdsListView, switches to the personal cabinet through the bottom navigation and
 * checks the cabinet fragment's view once the account name has loaded. Server state is set up
 * before the screen opens, through a balance credit, a report purchase or a dealer login. The
 * cabinet's buttons are then clicked, and the started intents are read one by one with
 * nextStarted. The last test sets the static refreshUserCabinet flag while nobody is logged in,
 * and expects a login request and the flag reset.
 */
package com.selbevia.mashinakg.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The personal cabinet on the main screen's bottom navigation. */
@RunWith(AppTestRunner.class)
public class UserCabinetFragmentTest {

    private SharedData app;
    private AdsListView main;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
    }

    private View openCabinet() {
        // The screen is built with doSwitchLanguage true; the click selects the cabinet item, and
        // its fragment is read straight from the activity's field.
        main = Robolectric.buildActivity(AdsListView.class, new Intent(app, AdsListView.class).putExtra("doSwitchLanguage", true)).setup().get();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        View cabinet = main.userCabinetFragment.getView();
        // username_txt filling in is taken as the sign that the account has loaded, so the other
        // fields are read only after it.
        Await.until("the account", () -> ((TextView) cabinet.findViewById(R.id.username_txt)).length() > 0);
        return cabinet;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theCabinetShowsTheProfileBalanceAndAdsAndOpensTheTopUp() throws Exception {
        String token = AccountSteps.signIn(app, "+996555123456", "secret1");
        // 1250 minus the 500 the report purchase costs leaves the 750 the cabinet is expected to
        // show.
        AppTestRunner.SERVER.creditBalance(1, 750 + 500);
        // a registry report for 500, which the cabinet lists among the last reports
        ServicesTestSupport.call("POST", "/report/purchase", token, "{\"plate\":\"01KG777AAA\",\"product_id\":28,\"source\":1}");
        View cabinet = openCabinet();

        assertEquals("Aibek", text(cabinet, R.id.username_txt));
        assertEquals("+996555123456", text(cabinet, R.id.phone_txt));
        assertEquals("1", text(cabinet, R.id.id_txt));
        assertEquals("750 " + app.getString(R.string.edinits), text(cabinet, R.id.balance_txt));
        TabLayout tabs = cabinet.findViewById(R.id.tabLayout);
        // The first tab title carries the count of active ads, 2, matching the two rows of
        // my_ads_rv awaited on the next line.
        assertEquals(app.getString(R.string.STATUS_ACTIVE) + " - 2", tabs.getTabAt(0).getText().toString());
        Await.until("the own ads", () -> ((RecyclerView) cabinet.findViewById(R.id.my_ads_rv)).getAdapter().getItemCount() == 2);
        // For an account without a company, the create-company block is shown.
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.create_company_lt).getVisibility());
        // Session.row gives the first row of the reports list, which is expected to be the report
        // just bought.
        View report = Session.row(cabinet.findViewById(R.id.myreports_rv), 0);
        assertEquals("Registry report", text(report, R.id.title_txt));
        assertEquals("01KG777AAA", text(report, R.id.desc_txt));
        assertEquals("1", app.getUserObject().getString("id"));

        cabinet.findViewById(R.id.fill_balance_btn).performClick();
        Intent topUp = nextStarted();
        assertEquals(UserBalanceActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals("user_cabinet", topUp.getStringExtra("entry_point"));
        // The balance is passed on as an int extra, 750, along with the cabinet's own entry point.
        assertEquals(750, topUp.getIntExtra("balance", 0));
    }

    @Test
    public void aDealerSeesTheCompanyBlockAndTheProfileOpensTheSettings() throws Exception {
        AccountSteps.signIn(app, "+996312900900", "dealer1");
        View cabinet = openCabinet();

        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.edit_company_lt).getVisibility());
        assertEquals("Auto House", text(cabinet, R.id.company_name_txt));
        // The plan is read from the server's record, so the expected text matches whatever the
        // seed holds.
        String plan = AppTestRunner.SERVER.user("+996312900900").getJSONObject("dealer").getString("plan");
        assertEquals(app.getString(R.string.plan) + ": " + plan, text(cabinet, R.id.company_desc_txt));
        cabinet.findViewById(R.id.edit_company_lt).performClick();
        Intent company = nextStarted();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        // 11 is the dealer id from the seed record; the settings intent carries the same dealer
        // inside its userdata JSON.
        assertEquals(11, company.getIntExtra("dealer_id", 0));

        cabinet.findViewById(R.id.userinfo_layout).performClick();
        Intent settings = nextStarted();
        assertEquals(UserSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(11, new JSONObject(settings.getStringExtra("userdata")).getJSONObject("dealer").getInt("id"));
    }

    @Test
    public void resumedAfterLogoutTheCabinetAsksForTheLogin() {
        // The flag is set before the main screen is built, so the cabinet finds it set while
        // nobody is logged in.
        SharedData.refreshUserCabinet = true;
        main = Robolectric.buildActivity(AdsListView.class, new Intent(app, AdsListView.class).putExtra("doSwitchLanguage", true)).setup().get();

        Intent login = nextStarted();
        while (login != null && !LoginActivity.class.getName().equals(login.getComponent().getClassName())) login = nextStarted();
        assertEquals("entry_user_cabinet_resume_logged_out", login.getStringExtra("entry_point"));
        // Handling the flag resets it to false.
        assertFalse(SharedData.refreshUserCabinet);
    }
}
