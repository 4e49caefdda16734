/*
 * Checks the price history screen for an ad. The server answers a Plus subscriber with the list
 * and anyone else with a refusal, which is shown as a dialog. The list rows show each price, and
 * every entry after the first also shows how the price changed.
 */
package com.selbevia.mashinakg.mashinaplus;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class PriceHistoryTest {

    private Intent fromTheAdPage;

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        // The screen is opened as the ad page opens it, with the ad's slug.
        fromTheAdPage = new Intent(ApplicationProvider.getApplicationContext(), PriceHistory.class).putExtra("ad_slug", "toyota-camry-2018-1");
    }

    @Test
    public void aSubscriberSeesEachPriceAndItsChange() throws Exception {
        // This dealer account has the subscription, so the server returns the history.
        login("sales@autohouse.example", "dealer1");
        Activity activity = Robolectric.buildActivity(PriceHistory.class, fromTheAdPage).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The prices arrive in the background, so the test waits for the adapter to hold both
        // entries.
        Await.until("the prices", () -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying the list out at 720 by 1280 makes it bind its rows, without which
        // getChildAt finds no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        View first = list.getChildAt(0);
        assertEquals("23500 $", ((TextView) first.findViewById(R.id.price_txt)).getText().toString());
        // The first price has nothing before it, so its change arrow is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.price_change_img).getVisibility());
        View second = list.getChildAt(1);
        // The second entry shows the change as a signed amount in dollars, here a drop of 1200.
        assertEquals("-1200 $", ((TextView) second.findViewById(R.id.price_change_txt)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.price_change_img).getVisibility());
    }

    @Test
    public void theServerKeepsItForSubscribers() throws Exception {
        // A user without the subscription gets the server's message as a dialog.
        login("aibek@example.com", "secret1");
        Robolectric.buildActivity(PriceHistory.class, fromTheAdPage).setup();
        assertEquals("The price history comes with the Plus subscription.", dialogMessage());
    }
}
