/*
 * Checks the approved-credit row that the main list shows after the bank accepts an application,
 * and the screen that row opens. Credit applications are driven through CreditApplicationTest's
 * helpers (saved credit, bank proxy sign-in, return link). The Compose-rendered screen is then
 * checked through the helpers has, await and tap. A stale bank token must be dropped and must add
 * no approved row. A missing credit extra closes the screen with a toast, and a credit whose ad
 * the server lacks shows the credit error sheet.
 */
package com.selbevia.mashinakg.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.models.CreditApprovedModel;
import com.selbevia.mashinakg.pages.ApprovedCreditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** An approved credit: the row in the main list and the screen it opens. */
@RunWith(AppTestRunner.class)
public class ApprovedCreditTest {

    /**
     * The rule starts no activity itself; activities are built by Robolectric, and the rule only
     * supplies node finders over whatever Compose content they show.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    private boolean has(String text) {
        // The text is matched as a substring, and no Compose root is required, so this returns
        // false instead of throwing while the screen is not yet composed.
        return !FindersKt.onAllNodesWithText(compose, text, true, false, false).fetchSemanticsNodes(false, null).isEmpty();
    }

    private void await(String text) {
        Await.until(text, () -> has(text));
    }

    /** A button below the fold: scrolled to first, as a user would. */
    private void tap(String label) {
        // The label must match exactly and the node must be clickable, so plain text with the same
        // words is not chosen.
        SemanticsNodeInteraction button = compose.onNode(FiltersKt.hasText(label, false, false).and(FiltersKt.hasClickAction()), false);
        ActionsKt.performScrollTo(button);
        ActionsKt.performClick(button);
    }

    private static ApprovedCreditActivity screen(CreditApprovedModel credit) {
        Intent intent = new Intent(Browse.app(), ApprovedCreditActivity.class);
        // With a null credit the intent carries no "credit" extra at all, which is the case the
        // screen must reject.
        if (credit != null) intent.putExtra("credit", credit);
        return Robolectric.buildActivity(ApprovedCreditActivity.class, intent).setup().get();
    }

    @Test
    public void aBankTokenTheProxyRefusesIsDroppedAndNoApprovedRowIsAdded() {
        // A token stored by an earlier sign-in makes the main list ask the bank proxy about it;
        // the seeded proxy refuses it.
        Browse.app().saveStringToPref("mbank_id", "token-of-an-earlier-sign-in");
        AdsListView a = Browse.mainList();
        // The test waits until the preference reads null, so the list's reaction to the refusal
        // has finished before the rows are checked.
        Await.until("the token dropped", () -> Browse.app().getStringFromPref("mbank_id") == null);
        RecyclerView.Adapter<?> adapter = Browse.list(a).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // No row may use view type -6 or -7; -7 is the type the next test waits for at
            // position 1 as the approved row.
            assertFalse(adapter.getItemViewType(i) == -6 || adapter.getItemViewType(i) == -7);
        }
    }

    @Test
    public void anApprovedApplicationIsARowOfTheListThatOpensTheApprovedCreditScreenWithTheBranchAndTheCar() throws Exception {
        CreditApplicationTest.saved(CreditType.MURABAH, 12);
        CreditApplicationTest.returnFromBank("token=bank-code&state=" + CreditApplicationTest.signInStarted(2));
        await(Browse.app().getString(R.string.mbank_id_success_title));

        AdsListView list = Browse.mainList();
        // Both conditions are needed: position 1 must exist before its view type can be read, and
        // the row is added only after the list's own request answers.
        Await.until("the approved row", () -> Browse.list(list).getAdapter().getItemCount() > 1 && Browse.list(list).getAdapter().getItemViewType(1) == -7);
        View row = Browse.row(Browse.list(list), 1);
        assertEquals(list.getString(R.string.credit_application_approved_murabaha), ((TextView) row.findViewById(R.id.banner_title)).getText().toString());
        row.performClick();
        ApprovedCreditActivity a = DetailFixture.next(list, ApprovedCreditActivity.class);
        // The branch address and the car name come from the server's seeded data for the saved
        // application.
        await("101 Chui avenue, Bishkek");
        await("Toyota Camry");
        tap(a.getString(R.string.approve_credit_ad_button_text));
        Intent ad = shadowOf(a).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        // The slug is the one saved with the credit (toyota-camry-2018-1), so the ad button opens
        // that exact ad.
        assertEquals("toyota-camry-2018-1", ad.getStringExtra("ad_slug"));
        tap(a.getString(R.string.approve_credit_button_text));
        // The confirm button only closes the screen; it starts nothing the test checks.
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutACreditTheScreenClosesAndAnAdThatIsGoneGivesTheCreditErrorSheet() {
        ApprovedCreditActivity none = screen(null);
        // The screen shows this literal message and finishes during setup when it has no credit.
        assertEquals("Что-то пошло не так", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        // The slug no-such-ad-99 is absent from the seed, so loading the ad fails and the screen
        // shows the sheet tagged with the fragment's canonical class name.
        ApprovedCreditActivity gone = screen(new CreditApprovedModel("app-3", "no-such-ad-99", "-", CreditType.CREDIT, ""));
        Await.until("the error sheet", () -> gone.getSupportFragmentManager().findFragmentByTag(CreditErrorDialogFragment.class.getCanonicalName()) != null);
    }
}
