/*
 * Opens CompanyContactActivity two ways: by dealer_id, where it fetches the company and lists its
 * contacts, and with the company JSON already in a data extra. A tap on a contact starts the
 * matching system intent and logs the use on the fake server, which is read back through its
 * counter.
 */
package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A company's contacts, loaded by id; every contact used is logged for the company. */
@RunWith(AppTestRunner.class)
public class CompanyContactActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        // Each test starts as a guest on freshly reset server data.
        Session.guest();
    }

    @Test
    public void theContactsAreListedAndAWebsiteTapOpensItAndIsLogged() throws Exception {
        // Only the id is given, so the list appears after a fetch; the adapter is awaited before
        // it is read.
        Intent intent = new Intent(Session.app(), CompanyContactActivity.class).putExtra("dealer_id", 11);
        CompanyContactActivity screen = Robolectric.buildActivity(CompanyContactActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Await.until("the contacts", () -> list.getAdapter() != null);
        // instagram, the phone, website, e-mail, working hours, location
        assertEquals(6, list.getAdapter().getItemCount());
        // Row 1 is the phone row, titled with the number itself.
        assertEquals("+996312900900", ((TextView) Session.row(list, 1).findViewById(R.id.title_txt)).getText().toString());

        // Row 2 is the website; tapping it opens the address as an ACTION_VIEW.
        Session.row(list, 2).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://autohouse.example", web.getDataString());
        // The log is sent in the background, so the test waits for the server's contact_counter to
        // reach 1.
        Await.until("the contact log", () -> AppTestRunner.SERVER.dealer(11).optInt("contact_counter") == 1);
    }

    @Test
    public void aCompanyWithNothingToShowSaysSo() {
        // With a data extra the company is taken as given, and an empty phone list leaves nothing
        // to show.
        Intent intent = new Intent(Session.app(), CompanyContactActivity.class).putExtra("data", "{\"id\":12,\"phones\":[]}");
        CompanyContactActivity screen = Robolectric.buildActivity(CompanyContactActivity.class, intent).setup().get();
        // No wait is needed: the empty state is visible right after setup.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noData_layout).getVisibility());
    }
}
