/*
 * Checks the paginated payment history screen against the test server. The first test adds 25
 * payments, expects the first page of 20 with the newest at the top, then scrolls to the end and
 * expects the remaining 5 to be appended. The second test signs in a different account with no
 * payments and expects the empty layout to appear. Loading is asynchronous, so every expectation
 * is polled with Await.until.
 */
package com.selbevia.mashinakg.pages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The payment history, newest first, 20 a page, the next page on scrolling down. */
@RunWith(AppTestRunner.class)
public class PaymentHistoryViewTest {

    @Test
    public void theHistoryLoadsTheNextPageWhenScrolledToTheEnd() throws Exception {
        SharedData app = AccountSteps.freshApp();
        AccountSteps.signIn(app, "+996555123456", "secret1");
        // Credits of 1, 2, ..., 25 go to user 1 in that order, so the amount in each row also
        // shows its position; the newest payment is 25.
        for (int amount = 1; amount <= 25; amount++) AppTestRunner.SERVER.creditBalance(1, amount);
        PaymentHistoryView activity = Robolectric.buildActivity(PaymentHistoryView.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);

        Await.until("the first page", () -> list.getAdapter().getItemCount() == 20);
        // The adapter can already report 20 items before any row is laid out, so the test waits
        // separately until the row at position 0 is bound.
        Await.until("the rows", () -> list.findViewHolderForAdapterPosition(0) != null);
        // A first row showing "25" shows that the history is ordered newest first.
        assertEquals("25", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.amount_txt)).getText().toString());
        // Scrolling by far more than the list's height reaches the end whatever the row size,
        // which triggers loading the next page.
        list.scrollBy(0, 100000);
        // The second page holds the remaining 25 - 20 = 5 payments and is added to the 20 already
        // shown, not swapped in for them.
        Await.until("the second page", () -> list.getAdapter().getItemCount() == 25);
    }

    @Test
    public void noPaymentsShowTheEmptyView() throws Exception {
        // This account gets no credits, so its history comes back empty.
        AccountSteps.signIn(AccountSteps.freshApp(), "+996700111222", "secret2");
        PaymentHistoryView activity = Robolectric.buildActivity(PaymentHistoryView.class).setup().get();
        Await.until("the empty view", () -> activity.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
    }
}
