/*
 * Robolectric tests for the VIN reports screen, each starting from a fresh app and a signed-in
 * session. One test buys two reports through the server API, one by VIN and one by plate. It then
 * checks that rows come in reverse purchase order and that a row opens its report URL. The other
 * test checks the placeholder when nothing was bought.
 */
package com.selbevia.mashinakg.userpages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** My VIN reports, opened from the drawer: the reports bought, newest first, each opening its file. */
@RunWith(AppTestRunner.class)
public class MyReportsActivityTest {

    /**
     * Token of the signed-in user, used to pay for reports through the API.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        AccountSteps.freshApp();
        token = AccountSteps.signIn(Session.app(), "+996555123456", "secret1");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theBoughtReportsAreListedAndOpenTheirFile() throws Exception {
        // 800 is credited before either purchase so both reports can be paid.
        SERVER.creditBalance(1, 800);
        // The VIN purchase answer holds the report URL that the row later opens.
        String vinUrl = ServicesTestSupport.call("POST", "/report/purchase", token, "{\"vincode\":\"JTNB11HK3J3000001\",\"product_id\":12,\"source\":1}")
                .getJSONObject("data").getJSONObject("report").getString("url");
        ServicesTestSupport.call("POST", "/report/purchase", token, "{\"plate\":\"01KG777AAA\",\"product_id\":28,\"source\":1}");

        MyReportsActivity screen = Robolectric.buildActivity(MyReportsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the reports", () -> list.getAdapter().getItemCount() == 2);
        // The plate report was bought last and shows first, so rows run newest first.
        View plate = Session.row(list, 0), vin = Session.row(list, 1);
        assertEquals("Registry report", text(plate, R.id.title_txt));
        assertEquals("01KG777AAA", text(plate, R.id.desc_txt));
        assertEquals("VIN history report", text(vin, R.id.title_txt));
        assertEquals("JTNB11HK3J3000001", text(vin, R.id.desc_txt));

        vin.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        // A tap starts a VIEW intent on the stored report URL rather than an in-app screen.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(vinUrl, open.getDataString());
    }

    @Test
    public void withoutReportsThePlaceholderShows() {
        MyReportsActivity screen = Robolectric.buildActivity(MyReportsActivity.class).setup().get();
        Await.until("the placeholder", () -> screen.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
        // With no reports, the list is INVISIBLE, not GONE, while the placeholder shows.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.recycleView).getVisibility());
    }
}
