/*
 * Tests the results screen for one VIN. It shows three product rows in group_wrapper: row 0 holds
 * the VIN history report and row 1 the ads found. The tests cover buying the report from the
 * balance, the top-up offer when the balance is short, the sign-in redirect for a guest, and the
 * empty state for an unknown car. The server is reset before each test, and open() returns only
 * after every product row has finished loading.
 */
package com.selbevia.mashinakg.vincheck;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.dictionary;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class VinCheckResultsActivityTest {

    private static final String VIN = "JTNB11HK3J3000001";

    @Before
    public void setUp() throws Exception {
        // Resetting before each test keeps balances, orders and bought reports from one test out
        // of the next.
        SERVER.reset();
    }

    @Test
    public void theCarsReportIsBoughtFromTheBalanceAndStaysBought() throws Exception {
        login("aibek@example.com", "secret1");
        // User 1 is credited 300 before the screen opens; after the purchase the balance is 0, so
        // the report took the whole 300.
        SERVER.creditBalance(1, 300);
        Activity activity = open(VIN);
        assertEquals("Toyota Camry, 2018", text(activity, R.id.title_txt));
        // Only the first three characters of the VIN are shown and the rest is masked, both here
        // and in the purchase dialog.
        assertEquals("JTN*************", text(activity, R.id.vin_txt));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.active_ads_rv)).getAdapter().getItemCount());
        // Kept as a view, so the same row's button can be checked again after the purchase without
        // looking it up.
        View vinHistory = row(activity, 0);
        assertEquals("3 records found", text(vinHistory, R.id.sample_report_txt));
        assertEquals("1 ad found", text(row(activity, 1), R.id.sample_report_txt));

        vinHistory.findViewById(R.id.buy_btn).performClick();
        // The confirmation names the masked VIN; its positive button makes the purchase, which is
        // followed by a thank-you dialog.
        assertTrue(dialogMessage().contains("JTN*************"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.thank_you_report_bough_and_my_reports), dialogMessage());
        assertEquals(activity.getString(R.string.watch_report), ((Button) vinHistory.findViewById(R.id.buy_btn)).getText().toString());
        assertEquals(0, SERVER.balance(1));

        // A fresh screen for the same VIN shows the report as paid, so the purchase is stored on
        // the server and not only in the first screen.
        assertEquals(activity.getString(R.string.report_paid), text(row(open(VIN), 0), R.id.sample_report_txt));
    }

    @Test
    public void aShortBalanceOffersATopUp() throws Exception {
        login("aibek@example.com", "secret1");
        Activity activity = open(VIN);
        row(activity, 0).findViewById(R.id.buy_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The second dialog's message is not checked; only its positive button matters, and it
        // opens the balance screen.
        dialogMessage();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent topUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalanceActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals("vin_check_result", topUp.getStringExtra("entry_point"));
        // No report order exists, so a short balance stops the purchase before any order is made.
        assertTrue(SERVER.serviceOrders("report").isEmpty());
    }

    @Test
    public void aGuestMustSignInToBuy() throws Exception {
        dictionary();
        Activity activity = open(VIN);
        row(activity, 0).findViewById(R.id.buy_btn).performClick();
        // A guest's buy tap goes straight to the login screen with no dialog, tagged with its
        // entry point.
        Intent toLogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("entry_listing_buy_reports", toLogin.getStringExtra("entry_point"));
    }

    @Test
    public void anUnknownCarHasNoRecords() throws Exception {
        dictionary();
        Activity activity = open("WVWZZZ1JZXW000001");
        // For an unknown car the screen shows its no-records text; row 0 is hidden, but as the
        // check in open() shows, hidden rows still count towards the three.
        Await.until("no records", () -> activity.findViewById(R.id.noRecords_txt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(activity, 0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vinPreview_fr).getVisibility());
    }

    /** The results screen as the ad page's VIN button opens it, once every product has answered. */
    private static Activity open(String vincode) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), VinCheckResultsActivity.class).putExtra("vincode", vincode);
        Activity activity = Robolectric.buildActivity(VinCheckResultsActivity.class, intent).setup().get();
        LinearLayout rows = activity.findViewById(R.id.group_wrapper);
        // The wait fails while any visible row still shows its search progress view; hidden rows
        // are skipped, so a product that gives up does not block.
        Await.until("the checks", () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.vin_search_lt).getVisibility() == View.VISIBLE) return false;
            }
            // Once no visible row is loading, the wait ends only when all three product rows have
            // been added.
            return rows.getChildCount() == 3;
        });
        return activity;
    }

    private static View row(Activity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.group_wrapper)).getChildAt(index);
    }

    /**
     * Takes an Activity or a View, because both declare findViewById but share no type that does.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
