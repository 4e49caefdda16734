/*
 * Opens the check results screen for a plate and reads what it shows: the vehicle rows, the owner
 * periods and the ads history, which loads after the record. One test buys the extended report
 * twice. With no funds, the second dialog's positive button opens the balance screen. After the
 * balance is credited, the purchase goes through and the button turns into a link to the report.
 * The other test checks the not-found texts for a car with a short record.
 */
package com.selbevia.mashinakg.carcheck;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.dictionary;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CarCheckResultsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the server's reset state, not from the balance or purchase the
        // other test left behind.
        SERVER.reset();
    }

    @Test
    public void theRegistryRecordShowsAndItsExtendedReportIsBought() throws Exception {
        // The purchase flow below runs as this signed-in user.
        login("aibek@example.com", "secret1");
        Activity activity = open("01KG777AAA");
        LinearLayout car = activity.findViewById(R.id.info_about_vehicle_lt);
        // The rows are read by position (child 1, child 5). Reordering the vehicle rows in the
        // layout would break these indexes.
        assertEquals(7, car.getChildCount());
        assertEquals("Toyota Camry", text(car.getChildAt(1), R.id.subtitle_txt));
        assertEquals("up to 30%", text(car.getChildAt(5), R.id.subtitle_txt));
        LinearLayout owners = activity.findViewById(R.id.info_period_lt);
        assertEquals(2, owners.getChildCount());
        // The second of the two owner periods shows the period_present string where an end date
        // would go.
        assertEquals(activity.getString(R.string.period_present), text(owners.getChildAt(1), R.id.date_to_txt));
        // The ads history arrives after the registry record that open() waits for, so it needs its
        // own wait.
        Await.until("the ads history", () -> activity.findViewById(R.id.ads_history_lt).getVisibility() == View.VISIBLE);
        assertEquals("1 ad found", text(activity.findViewById(R.id.ads_history_lt), R.id.ads_history_found_txt));

        Button buy = activity.findViewById(R.id.buy_extended_carcheck_btn);
        buy.performClick();
        // Confirms the purchase. With nothing on the balance, another dialog follows, and its
        // message is read before its positive button is pressed.
        press(AlertDialog.BUTTON_POSITIVE);
        dialogMessage();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent topUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalanceActivity.class.getName(), topUp.getComponent().getClassName());
        // The balance screen is told where it was opened from through the "entry_point" extra.
        assertEquals("car_check_result", topUp.getStringExtra("entry_point"));

        SERVER.creditBalance(1, 500);
        buy.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.thank_you_report_bough_and_my_reports), dialogMessage());
        assertEquals(activity.getString(R.string.watch_report), buy.getText().toString());
        // The balance ends at 0 after 500 was credited, so this purchase took the whole amount.
        assertEquals(0, SERVER.balance(1));
    }

    @Test
    public void aCarWithoutAPaidRecordOrAdsShowsOnlyItsBasicRecord() throws Exception {
        // Unlike the first test, this one loads the dictionary and does not sign in.
        dictionary();
        Activity activity = open("02KG123BBB");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extended_carcheck_not_found_txt).getVisibility());
        // A single owner period here, against two for the first plate.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.info_period_lt)).getChildCount());
        Await.until("the ads history", () -> activity.findViewById(R.id.active_ads_not_found_txt).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_history_not_found_txt).getVisibility());
    }

    /** The results screen as the car check opens it, once the registry has answered. */
    private static Activity open(String plate) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CarCheckResultsActivity.class).putExtra("plate", plate);
        Activity activity = Robolectric.buildActivity(CarCheckResultsActivity.class, intent).setup().get();
        // The tests read the record right after open() returns, so it waits for the basic record
        // block to become visible.
        Await.until("the registry record", () -> activity.findViewById(R.id.basic_carcheck_lt).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(View parent, int id) {
        // The search starts from the given parent. Rows that share ids such as subtitle_txt are
        // read one row at a time, not from the first match on the screen.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
