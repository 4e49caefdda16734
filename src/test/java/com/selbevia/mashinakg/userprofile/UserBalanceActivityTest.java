/*
 * Drives UserBalanceActivity, opened with entry_point "vin_check_result". Row 0 of its list shows
 * the account id and balance, amount tiles are chosen by a simulated touch, and refill_btn starts
 * UserBalancePaymentMethods with the chosen amount. The helpers combine: row() scrolls a position
 * into view and waits for its holder, tap() touches the radio choice inside that row, and
 * paymentMethods() takes the next started intent and checks its target. Payment results are fed
 * back with receiveResult, in the shape the payment methods screen returns them.
 */
package com.selbevia.mashinakg.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.userprofile.presentation.user_balance.UserBalanceViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The balance, opened as the fill-balance dialog opens it; auto-replenishment as the code has it. */
@RunWith(AppTestRunner.class)
public class UserBalanceActivityTest {

    private SharedData app;
    private UserBalanceActivity activity;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
    }

    private void open() {
        // The entry point is only carried along; the first test reads it back from the screen's
        // view model.
        activity = Robolectric.buildActivity(UserBalanceActivity.class,
                new Intent(app, UserBalanceActivity.class).putExtra("entry_point", "vin_check_result")).setup().get();
    }

    private View row(int position) {
        RecyclerView rv = activity.findViewById(R.id.recycleView);
        // scrollToPosition only requests a layout, so the holder for a far row can be missing
        // until the wait on the next line sees it bound.
        rv.scrollToPosition(position);
        Await.until("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger's tap on the middle of the row's choice, as on the screen. */
    private void tap(View row) {
        View choice = row.findViewById(R.id.balance_rb);
        // The centre comes from the choice's own bounds, e.g. left 20 and width 40 give x = 40, so
        // the touch lands on the radio button rather than on the row's edge.
        float x = choice.getLeft() + choice.getWidth() / 2f, y = choice.getTop() + choice.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms later make a tap; idling the main looper afterwards runs whatever
        // click handling the touch posted.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownBalance() {
        // Row 0 carries the balance text: the number, a space and the unit, e.g. "300 " followed
        // by edinits.
        return ((TextView) row(0).findViewById(R.id.balance_txt)).getText().toString();
    }

    private Intent paymentMethods() {
        // getNextStartedActivity removes the intent it returns, so each call checks the screen
        // started after the previous check.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserBalancePaymentMethods.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theBalanceAndTheChosenAmountGoToThePaymentMethods() throws Exception {
        AccountSteps.signIn(app, "+996555123456", "secret1");
        // The credit goes to user id 1, the signed-in account, as the id_txt check below confirms.
        AppTestRunner.SERVER.creditBalance(1, 300);
        open();
        // The balance arrives after the screen opens, so the test waits for the text before
        // reading it.
        Await.until("the balance", () -> shownBalance().startsWith("300 "));
        assertEquals("1", ((TextView) row(0).findViewById(R.id.id_txt)).getText().toString());
        assertEquals("vin_check_result", ReflectionHelpers.<UserBalanceViewModel>getField(activity, "viewModel").getEntryPoint());

        activity.findViewById(R.id.refill_btn).performClick();
        // Without any tap, the refill button already carries 500.
        assertEquals("the default tile", 500, paymentMethods().getIntExtra("amount", 0));

        // Row 6 is the tile whose amount the next start is expected to carry: 1000.
        tap(row(6));
        activity.findViewById(R.id.refill_btn).performClick();
        assertEquals(1000, paymentMethods().getIntExtra("amount", 0));

        // Row 1 is not an amount; clicking it opens the payment history.
        row(1).performClick();
        assertEquals("com.selbevia.mashinakg.pages.PaymentHistoryView", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherAmountKeepsTheMinimumAndPreviewsTheBonus() throws Exception {
        AccountSteps.signIn(app, "+996555123456", "secret1");
        open();
        // Row 8 opens a dialog for typing another amount instead of choosing a tile.
        tap(row(8));
        AlertDialog dialog = AccountSteps.dialog();
        EditText amount = dialog.findViewById(R.id.input_txt);

        amount.setText("20");
        dialog.findViewById(R.id.refill_btn).performClick();
        // 20 is below the minimum of 50, so refill shows a toast built from min_balance_payment
        // with 50 and starts nothing, and the bonus line stays invisible.
        assertEquals(app.getString(R.string.min_balance_payment, 50),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.discount_balance_lt).getVisibility());

        // Setting the text alone updates the preview: for 1200 the test expects the bonus line to
        // show +60 units before anything is pressed.
        amount.setText("1200");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.discount_balance_lt).getVisibility());
        assertEquals("+60 " + app.getString(R.string.edinits), ((TextView) dialog.findViewById(R.id.discount_balance_txt)).getText().toString());
        dialog.findViewById(R.id.refill_btn).performClick();
        assertEquals(1200, paymentMethods().getIntExtra("amount", 0));
    }

    @Test
    public void aPaymentResultUpdatesTheBalanceOrClosesTheScreen() throws Exception {
        AccountSteps.signIn(app, "+996555123456", "secret1");
        AppTestRunner.SERVER.creditBalance(1, 300);
        open();
        Await.until("the balance", () -> shownBalance().startsWith("300 "));
        activity.findViewById(R.id.refill_btn).performClick();
        Intent request = paymentMethods();
        // The same request intent is reused for both results. A userBalance of 900 replaces the
        // shown balance and sets the static refreshUserCabinet flag, which freshApp had set to
        // false.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("userBalance", 900));
        assertEquals("900 " + app.getString(R.string.edinits), shownBalance());
        assertTrue(SharedData.refreshUserCabinet);

        // A result carrying return=true closes the balance screen instead.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("return", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutALoginTheBalanceOpensTheLoginAndCloses() {
        // freshApp leaves nobody logged in, so opening the screen starts LoginActivity with its
        // own entry point and finishes.
        open();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("entry_listing_paid_services", login.getStringExtra("entry_point"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoReplenishmentIsOfferedNowhereAndShowsOnlyItsTitle() throws Exception {
        AccountSteps.signIn(app, "+996555123456", "secret1");
        open();
        // The adapter's item list is read by reflection, and no item may carry the key
        // "autoReplenishment".
        for (ItemObj item : ReflectionHelpers.<List<ItemObj>>getField(activity, "adapterArray")) {
            assertNotEquals("autoReplenishment", item.key);
        }
        // The auto-fill-up screen is built without an intent, and only its title is checked.
        Activity screen = Robolectric.buildActivity(UserBalanceAutoFillUpActivity.class).setup().get();
        assertEquals(app.getString(R.string.auto_replenishment), screen.getTitle().toString());
    }
}
