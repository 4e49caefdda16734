/*
 * Drives the seller's credit flow on the ad page under Robolectric, with a Compose test rule for
 * the bottom sheets, after DetailFixture is started and an account is signed in before each test.
 * A test clicks the credit banner view, presses sheet buttons found by their localized text, and
 * checks the result both on the test server's copy of the ad and on the page's views. One test
 * takes the server offline to reach the retry sheet. Another opens an ad that lacks VIN and plate
 * and checks the intent that asks for them.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static com.selbevia.mashinakg.ads.DetailFixture.shown;
import static com.selbevia.mashinakg.ads.DetailFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.postad.domain.MisingDataType;
import com.selbevia.mashinakg.postad.uii.AdCreditDataActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Set;

/** The seller's side of sales on credit on the ad page; the buyer's calculator is the credit area's. */
@RunWith(AppTestRunner.class)
public class AdDetailCreditTest {

    /**
     * The empty rule owns no activity, so the finders search the Compose content of whichever
     * activity the fixture has opened.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    @Before
    public void setUp() throws Exception {
        // The fixture is started before the login, and the tests below treat the signed-in account
        // as the owner of the ads they open.
        DetailFixture.start();
        DetailFixture.login("+996700111222", "secret2");
    }

    /**
     * Resolves the string resource to its text and waits until at least one node shows it, because
     * the sheets appear asynchronously and onNodeWithText fails when no node matches. Only then
     * does it click.
     */
    private void tap(int label) {
        String text = androidx.test.core.app.ApplicationProvider.getApplicationContext().getString(label);
        // The three false flags ask for an exact, case-sensitive match on the merged tree.
        // fetchSemanticsNodes(false, null) returns an empty list instead of failing while no
        // Compose root exists yet.
        Await.until(text, () -> !FindersKt.onAllNodesWithText(compose, text, false, false, false).fetchSemanticsNodes(false, null).isEmpty());
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, text, false, false, false));
    }

    @Test
    public void anOwnerWithVinPlateAndPhotosAsksForCreditSalesAndTheAdBecomesEligible() throws Exception {
        AdDetailActivity a = open(adId(21));
        // Ad 21 has VIN, plate and photos, so the banner shows the seller's title rather than
        // asking for data.
        assertEquals(a.getString(R.string.credit_banner_seller_title), text(a, R.id.credit_banner_title));
        a.findViewById(R.id.credit_banner_container).performClick();
        tap(R.string.want_fast_sell_bottom_sheet_primary_button_text);
        tap(R.string.post_ad_success_bottom_sheet_success_button_text);
        // Read from the server's copy of the ad, so this proves the request was stored and not
        // just that the sheet closed.
        assertEquals(1, AppTestRunner.SERVER.ad(21).getInt("is_autocredit_eligible"));
        // The badge is awaited because the page updates asynchronously. Once the ad is eligible,
        // the banner must no longer show.
        Await.until("the credit badge", () -> shown(a, R.id.credit_ad_badge_layout));
        assertFalse(shown(a, R.id.credit_banner_container));
    }

    @Test
    public void aRequestThatFailedIsSentAgainFromTheRetrySheet() throws Exception {
        AdDetailActivity a = open(adId(21));
        a.findViewById(R.id.credit_banner_container).performClick();
        // Offline from here on, so the request sent by the primary button fails and the retry
        // sheet appears.
        AppTestRunner.SERVER.setOffline(true);
        tap(R.string.want_fast_sell_bottom_sheet_primary_button_text);
        String retry = a.getString(R.string.failure_publish_bottom_sheet_button_text);
        Await.until(retry, () -> !FindersKt.onAllNodesWithText(compose, retry, false, false, false).fetchSemanticsNodes(false, null).isEmpty());
        // has() guards getInt, which throws on a missing key. The flag may be absent or any value
        // but 1.
        assertFalse(AppTestRunner.SERVER.ad(21).has("is_autocredit_eligible") && AppTestRunner.SERVER.ad(21).getInt("is_autocredit_eligible") == 1);
        // Back online before retry is pressed, so the second attempt reaches the server and the
        // success sheet follows.
        AppTestRunner.SERVER.setOffline(false);
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, retry, false, false, false));
        tap(R.string.post_ad_success_bottom_sheet_success_button_text);
        assertEquals(1, AppTestRunner.SERVER.ad(21).getInt("is_autocredit_eligible"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOwnerWithoutVinOrPlateIsAskedToAddThemFirst() {
        // Ad 2 has neither VIN nor plate, so the banner starts AdCreditDataActivity instead of
        // opening a sheet.
        AdDetailActivity a = open(adId(2));
        a.findViewById(R.id.credit_banner_container).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AdCreditDataActivity.class.getName(), add.getComponent().getClassName());
        // The cast is unchecked because getSerializableExtra returns Serializable. Set equality
        // ignores order and the concrete set class, so both missing fields must be present and
        // nothing else.
        assertEquals(Set.of(MisingDataType.VINCODE, MisingDataType.LICENSE_PLATE), (Set<MisingDataType>) add.getSerializableExtra("missing_fields"));
        // The ad travels as a JSON string, and its slug identifies it here.
        assertTrue(add.getStringExtra("data").contains("\"slug\":\"honda-fit-2010-2\""));
    }
}
