/*
 * Tests of the dealer directory: a list fetched from the fake server, split into an
 * official-dealer section and a business section, each with a header row. Also covered are a text
 * filter that narrows both sections, and the menu and up actions that start other screens. Every
 * test starts from a reset server, a loaded dictionary and a guest session. Each test except the
 * last-but-one opens the screen with the isBack extra set to true.
 */
package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;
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

/** The dealer directory, as the drawer opens it (Utilities.openDealersPage with isBack). */
@RunWith(AppTestRunner.class)
public class DealersViewTest {

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.guest();
    }

    private DealersView open() {
        // isBack true is how the drawer opens the screen. The test without it builds its intent
        // separately.
        Intent intent = new Intent(Session.app(), DealersView.class).putExtra("isBack", true);
        return Robolectric.buildActivity(DealersView.class, intent).setup().get();
    }

    @Test
    public void officialDealersComeFirstThenBusinessesAndARowOpensTheCompany() {
        DealersView screen = open();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // Four rows are expected: a header, one official dealer, a second header and one business.
        Await.until("the dealers", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(screen.getString(R.string.official_dealers), ((TextView) Session.row(list, 0).findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Auto House", ((TextView) Session.row(list, 1).findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Official dealer", ((TextView) Session.row(list, 1).findViewById(R.id.dealer_plan_type_txt)).getText().toString());
        assertEquals("Quick Tyres", ((TextView) Session.row(list, 3).findViewById(R.id.title_txt)).getText().toString());

        // Tapping a dealer row starts the company page for that row's dealer id, 12 for the
        // business row.
        Session.row(list, 3).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("dealer_id", 0));
    }

    @Test
    public void theMenuOpensTheOwnersCompanyOrOffersToCreateOne() throws Exception {
        DealersView guestScreen = open();
        shadowOf(guestScreen).clickMenuItem(R.id.menu_item_create);
        // For a guest the create item starts the creation screen, which itself sends guests on to
        // sign in.
        assertEquals(CreateCompanyActivity.class.getName(), shadowOf(guestScreen).getNextStartedActivity().getComponent().getClassName());

        Session.login("sales@autohouse.example", "dealer1");
        // A fresh screen is opened after the login. The owner's my-company item then opens their
        // own dealer, 11.
        DealersView ownerScreen = open();
        shadowOf(ownerScreen).clickMenuItem(R.id.menu_item_my_company);
        Intent next = shadowOf(ownerScreen).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("dealer_id", 0));
    }

    @Test
    public void withoutTheBackFlagTheListShowsAndUpOpensNoCompanyForAGuest() {
        DealersView screen = Robolectric.buildActivity(DealersView.class, new Intent(Session.app(), DealersView.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        Await.until("the dealers", () -> list.getAdapter().getItemCount() == 4);
        // Without isBack, pressing up for a guest starts no other screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theTextFilterKeepsTheMatchingDealersUnderTheirHeader() {
        DealersView screen = open();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        Await.until("the dealers", () -> list.getAdapter().getItemCount() == 4);
        ((SearchView) screen.findViewById(R.id.searchView_txt)).setQuery("quick", false);
        // Only one business matches "quick", so two rows remain: its section header and the match.
        // The official section, with no matches, drops out together with its header.
        Await.until("the filtered dealers", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(screen.getString(R.string.autobusiness), ((TextView) Session.row(list, 0).findViewById(R.id.title_txt)).getText().toString());
        assertEquals("Quick Tyres", ((TextView) Session.row(list, 1).findViewById(R.id.title_txt)).getText().toString());
    }
}
