package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** B2 and B3: a company's page (as the directory opens it), its description, and the ways into its reviews. */
@RunWith(AppTestRunner.class)
public class CompanyDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.guest();
    }

    private CompanyDetailActivity open(Intent intent) {
        CompanyDetailActivity screen = Robolectric.buildActivity(CompanyDetailActivity.class, intent).setup().get();
        Await.until("the company", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                || ((TextView) screen.findViewById(R.id.title_txt)).getText().length() > 0);
        return screen;
    }

    @Test
    public void thePageShowsTheCompanyItsAdsByCategoryAndItsDescriptionInFull() throws Exception {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 11));
        assertEquals("Auto House", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("2 reviews", ((TextView) screen.findViewById(R.id.rating_rate_count_txt)).getText().toString());
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("(1)"));
        assertEquals("the view is counted", 1, AppTestRunner.SERVER.dealer(11).getInt("view_counter"));
        RecyclerView ads = screen.findViewById(R.id.content_layout).findViewById(R.id.recycle_view);
        Await.until("the company's cars", () -> ads.getAdapter() != null && ads.getAdapter().getItemCount() > 0);
        Session.row(ads, 0).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("data").contains("\"slug\":\"toyota-corolla-2024-3\""));

        screen.findViewById(R.id.desc_txt).performClick();
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyAboutActivity.class.getName(), about.getComponent().getClassName());
        CompanyAboutActivity aboutScreen = Robolectric.buildActivity(CompanyAboutActivity.class, about).setup().get();
        assertEquals("Auto House", aboutScreen.getTitle().toString());
        assertEquals("Official dealer: new cars, trade-in and service.", ((TextView) aboutScreen.findViewById(R.id.desc_txt)).getText().toString());

        screen.findViewById(R.id.contact_btn).performClick();
        Intent contacts = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyContactActivity.class.getName(), contacts.getComponent().getClassName());
        assertTrue(contacts.getStringExtra("data").contains("\"email\":\"sales@autohouse.example\""));

        screen.findViewById(R.id.rating_lt).performClick();
        Intent reviews = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("{\"dealer_id\":11}", reviews.getStringExtra("data"));
    }

    @Test
    public void aChatLinkOpensTheCompanyBySlugStraightAtItsReviews() {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class)
                .putExtra("dealer_slug", "auto-house").putExtra("isAutoPush", true));
        Intent reviews = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("{\"dealer_id\":11}", reviews.getStringExtra("data"));
    }

    @Test
    public void aCompanyWithoutReviewsAsksAGuestToSignInBeforeWritingOne() {
        CompanyDetailActivity screen = open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 12));
        screen.findViewById(R.id.rating_lt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownCompanySaysSo() {
        open(new Intent(Session.app(), CompanyDetailActivity.class).putExtra("dealer_id", 99));
        assertEquals("Company not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
