/*
 * Opens CompanyDetailActivity with the extras other screens send, either a numeric dealer_id or a
 * dealer_slug with isAutoPush, and checks what it shows and which screens its taps start. open
 * waits until the title is filled or an alert dialog appears, so one helper serves both found and
 * unknown companies. Started screens are not launched by Robolectric; the filter test builds each
 * started intent into its own activity and hands each result back by hand with receiveResult,
 * going from the company page to the search form, the make picker and back.
 */
package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.Browse;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.search.MultipleSelectItemActivity;
import com.selbevia.mashinakg.search.SearchFormActivity;
import com.selbevia.mashinakg.search.SearchFormFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A company's page (as the directory opens it), its description, and the ways into its reviews; its ads through the search form. */
@RunWith(AppTestRunner.class)
public class CompanyDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    private CompanyDetailActivity open(Intent intent) {
        CompanyDetailActivity screen = Robolectric.buildActivity(CompanyDetailActivity.class, intent).setup().get();
        // Ending on a dialog as well as on a title lets an unknown company end the wait instead of
        // hanging.
        Await.until("the company", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                || ((TextView) screen.findViewById(R.id.title_txt)).getText().length() > 0);
        return screen;
    }

    @Test
    public void thePageShowsTheCompanyItsAdsByCategoryAndItsDescriptionInFull() throws Exception {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 11));
        assertEquals("Auto House", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
        // The rating line shows the review count as text.
        assertEquals("2 reviews", ((TextView) screen.findViewById(R.id.rating_rate_count_txt)).getText().toString());
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        // Two tabs, one per category; the first tab's label ends with its ad count, 1.
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("(1)"));
        // The page view is already counted by the time the title shows.
        assertEquals("the view is counted", 1, AppTestRunner.SERVER.dealer(11).getInt("view_counter"));
        RecyclerView ads = screen.findViewById(R.id.content_layout).findViewById(R.id.recycle_view);
        // The ads list sits inside the content area and fills separately, so it is awaited on its
        // own.
        Await.until("the company's cars", () -> ads.getAdapter() != null && ads.getAdapter().getItemCount() > 0);
        Session.row(ads, 0).performClick();
        // Tapping a car starts the ad page with the ad's JSON; a substring check keeps the test
        // independent of field order.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("data").contains("\"slug\":\"toyota-corolla-2024-3\""));

        screen.findViewById(R.id.desc_txt).performClick();
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyAboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen is built from the captured intent, since starting it did not create it.
        CompanyAboutActivity aboutScreen = Robolectric.buildActivity(CompanyAboutActivity.class, about).setup().get();
        assertEquals("Auto House", aboutScreen.getTitle().toString());
        assertEquals("Official dealer: new cars, trade-in and service.", ((TextView) aboutScreen.findViewById(R.id.desc_txt)).getText().toString());

        screen.findViewById(R.id.contact_btn).performClick();
        Intent contacts = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyContactActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts screen receives the company's JSON, including its e-mail, so it needs no
        // fetch.
        assertTrue(contacts.getStringExtra("data").contains("\"email\":\"sales@autohouse.example\""));

        screen.findViewById(R.id.rating_lt).performClick();
        Intent reviews = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        // The reviews screen gets only the company id, as exact JSON.
        assertEquals("{\"dealer_id\":11}", reviews.getStringExtra("data"));
    }

    @Test
    public void theFiltersButtonNarrowsTheCompanysCarsToAMake() throws Exception {
        AppTestRunner.SERVER.moveAd(2, 3); // a Honda beside the company's Toyota
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 11));
        // With the moved ad the company has two cars, which the filter below must cut to one.
        Await.until("the company's two cars", () -> Browse.list(screen) != null && Browse.list(screen).getAdapter().getItemCount() == 2);

        screen.findViewById(R.id.filter_txt).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        SearchFormActivity form = Robolectric.buildActivity(SearchFormActivity.class, search).setup().get();
        // Idling the main looper lets the form commit its fragment before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        SearchFormFragment fragment = (SearchFormFragment) form.getSupportFragmentManager().findFragmentByTag("searchFragmentForm");
        Browse.formRow(fragment, "make").findViewById(R.id.add_make_rt).performClick();
        Intent makes = shadowOf(form).getNextStartedActivity();
        MultipleSelectItemActivity picker = Robolectric.buildActivity(MultipleSelectItemActivity.class, makes).setup().get();
        // The picker's window is laid out and the looper idled so its first pager page, tagged
        // "f0", has views and list rows to tap.
        Browse.layout(picker.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        Browse.rowWithText(picker.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.recycleView), "Toyota").performClick();
        picker.findViewById(R.id.choose_btn).performClick();
        // The picker's result is passed to the form by hand, as Robolectric does not return
        // results between separately built activities.
        shadowOf(form).receiveResult(makes, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Browse.searchButton(fragment).performClick();
        // The form's search result is passed to the company page in the same way, which makes it
        // reload its cars.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        // Only the car of the chosen make remains.
        Await.until("the Toyota alone", () -> Browse.list(screen).getAdapter().getItemCount() == 1);
        Session.row(Browse.list(screen), 0).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("data").contains("\"slug\":\"toyota-corolla-2024-3\""));
        // Index 2 of the relative compound drawables is the end drawable, set once a filter is
        // active.
        assertTrue("the badge shows", ((TextView) screen.findViewById(R.id.filter_txt)).getCompoundDrawablesRelative()[2] != null);
    }

    @Test
    public void aChatLinkOpensTheCompanyBySlugStraightAtItsReviews() {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class)
                .putExtra("dealer_slug", "auto-house").putExtra("isAutoPush", true));
        // Opened by slug with isAutoPush, the page goes straight to the reviews screen.
        Intent reviews = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        // The slug has been resolved to the numeric id 11 before the reviews screen is started.
        assertEquals("{\"dealer_id\":11}", reviews.getStringExtra("data"));
    }

    @Test
    public void aCompanyWithoutReviewsAsksAGuestToSignInBeforeWritingOne() {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 12));
        // For company 12, the tap on the rating area starts LoginActivity rather than
        // ReviewsActivity.
        screen.findViewById(R.id.rating_lt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownCompanySaysSo() {
        open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 99));
        // An unknown id ends open through the dialog branch, and the dialog carries the not-found
        // message.
        assertEquals("Company not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
