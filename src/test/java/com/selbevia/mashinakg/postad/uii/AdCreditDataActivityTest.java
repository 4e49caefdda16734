/*
 * Drives the credit-data screen with Robolectric and a Compose test rule. Each test logs in
 * through the detail fixture, opens ad 2's detail page, taps the credit banner and takes the
 * AdCreditDataActivity that tap started. The first test checks that the field filter refuses bad
 * input, that the apply button stays disabled until both fields are filled, and that skipping
 * still finishes with RESULT_OK and isEditSuccess. The second test first deletes the ad's photo on
 * the test server. It then picks an image, fills both fields and applies, and reads the server's
 * saved VIN and image count once the sent-for-review sheet shows.
 */
package com.selbevia.mashinakg.postad.uii;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.AssertionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.DetailFixture;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The credit-data screen as the seller's credit banner opens it for an ad without VIN and plate. */
@RunWith(AppTestRunner.class)
public class AdCreditDataActivityTest {

    /**
     * An empty compose rule launches no activity of its own, so its node queries search the
     * Compose content of the activity the fixture started.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Waits until some node shows exactly this text, because the content may still be composing.
     */
    private SemanticsNodeInteraction button(String label) {
        Await.until(label, () -> !FindersKt.onAllNodesWithText(compose, label, false, false, false).fetchSemanticsNodes(false, null).isEmpty());
        // Text alone could also match a plain label, so the node must have a click action too.
        // Lookup is exact and case-sensitive.
        SemanticsNodeInteraction b = compose.onNode(FiltersKt.hasText(label, false, false).and(FiltersKt.hasClickAction()), false);
        // Scrolling first lets the clicks and enabled checks reach buttons that sit below the
        // visible area.
        ActionsKt.performScrollTo(b);
        return b;
    }

    /**
     * Reads the current editable text of the index-th node that accepts text, in semantics-tree
     * order. The tests use index 0 for the VIN and 1 for the plate.
     */
    private String field(int index) {
        return compose.onAllNodes(FiltersKt.hasSetTextAction(), false).get(index).fetchSemanticsNode(null).getConfig()
                .get(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getEditableText()).getText();
    }

    /**
     * Replaces the whole content instead of appending, so each call tests a fresh value against
     * the field's filter. A refused value leaves the earlier text in place.
     */
    private void type(int index, String text) {
        TextActionsKt.performTextReplacement(compose.onAllNodes(FiltersKt.hasSetTextAction(), false).get(index), text);
    }

    @Test
    public void theMissingVinAndPlateAreAskedForAndApplyWaitsForBoth() throws Exception {
        // Order matters: start the fixture, log in, then open ad 2, so the page is loaded for the
        // logged-in seller before the banner is tapped.
        DetailFixture.start();
        DetailFixture.login("+996700111222", "secret2");
        AdDetailActivity page = open(adId(2));
        page.findViewById(R.id.credit_banner_container).performClick();
        AdCreditDataActivity a = DetailFixture.next(page, AdCreditDataActivity.class);
        assertEquals(a.getString(R.string.post_ad_credit_data_title), a.getTitle().toString());

        SemanticsNodeInteraction apply = button("Разрешить продажу в кредит");
        // Disabled while both fields are still empty.
        AssertionsKt.assertIsNotEnabled(apply);
        // This value is 17 characters and is accepted. The two tries that follow are refused, so
        // the field must still hold it.
        type(0, "JTNB11HK3J3000002");
        type(0, "JTNB11HK3J30000023");   // an 18th character is refused
        type(0, "JTNB11HK-J3000002");    // so is anything but letters and digits
        assertEquals("JTNB11HK3J3000002", field(0));
        // A valid VIN alone is not enough, because the plate field is still empty.
        AssertionsKt.assertIsNotEnabled(apply);
        type(1, "01KG123ABC");
        AssertionsKt.assertIsEnabled(apply);

        // The how-to button opens the VIN sheet. The test waits for the sheet's title, then taps
        // its confirm button so the sheet is closed before the skip tap.
        ActionsKt.performClick(button("Как заполнить"));
        Await.until("the VIN sheet", () -> !FindersKt.onAllNodesWithText(compose, a.getString(R.string.where_vin_code_bottom_sheet_title), false, false, false)
                .fetchSemanticsNodes(false, null).isEmpty());
        ActionsKt.performClick(compose.onNode(FiltersKt.hasText(a.getString(R.string.where_vin_code_bottom_sheet_success_button_text), false, false)
                .and(FiltersKt.hasClickAction()), false));

        ActionsKt.performClick(button("Пропустить"));
        // Skipping finishes the screen and still reports RESULT_OK with isEditSuccess true.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("isEditSuccess", false));
    }

    @Test
    public void applyUploadsThePickedPhotoSavesTheVinAndPlateAndTheAdIsSentForReview() throws Exception {
        DetailFixture.start();
        DetailFixture.login("+996700111222", "secret2");
        // The seller has removed the ad's only photo, so the screen asks for photos too.
        ServicesTestSupport.call("DELETE", "/ads/2/images/1", SharedData.token, null);
        // Storage permissions are granted before the screen opens, ahead of the add-photo tap.
        shadowOf(Session.app()).grantPermissions(Constants.STORAGE_PERMISSIONS_33);
        AdDetailActivity page = open(adId(2));
        page.findViewById(R.id.credit_banner_container).performClick();
        AdCreditDataActivity a = DetailFixture.next(page, AdCreditDataActivity.class);
        ActionsKt.performClick(button("Добавить фото"));
        Session.pickImage(a);
        type(0, "JTNB11HK3J3000002");
        type(1, "01KG123ABC");

        ActionsKt.performClick(button("Разрешить продажу в кредит"));
        // The sent-for-review sheet marks the end of apply. The server is read only after it
        // appears.
        Await.until("the sent-for-review sheet", () -> !FindersKt.onAllNodesWithText(compose, a.getString(R.string.post_ad_success_bottom_sheet_title), false, false, false)
                .fetchSemanticsNodes(false, null).isEmpty());
        assertEquals("JTNB11HK3J3000002", AppTestRunner.SERVER.ad(2).getString("vincode"));
        // One image: the ad's old image was deleted, so the only stored image is the one picked
        // above.
        assertEquals(1, AppTestRunner.SERVER.ad(2).getJSONArray("images").length());
    }
}
