/*
 * Tests of the ad complaint screen, reached from the ad page of ad 2 through DetailFixture.
 * Complaints are sent from the menu and read back from the fake server. The answer is always the
 * message of the latest alert dialog. A progress dialog without a message shows first, so send()
 * waits past it.
 */
package com.selbevia.mashinakg.complain;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.next;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static com.selbevia.mashinakg.ads.DetailFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.DetailFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reporting an ad, from the ad page. */
@RunWith(AppTestRunner.class)
public class ComplainAdTest {

    /**
     * The complaint screen started from the ad page's complain button, set afresh before each
     * test.
     */
    private ComplainAd complain;

    @Before
    public void setUp() throws Exception {
        DetailFixture.start();
        AdDetailActivity page = open(adId(2));
        page.findViewById(R.id.complain_btn).performClick();
        complain = next(page, ComplainAd.class);
    }

    /** Sends from the menu; answers the message of the dialog that follows (the progress dialog has none). */
    private String send() {
        shadowOf(complain).clickMenuItem(R.id.menu_item_submit);
        // The latest dialog may still be the progress one. message() turns its null message into
        // "", which keeps the wait going until the answer dialog appears.
        Await.until("an answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && message().length() > 0);
        return message();
    }

    private static String message() {
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // A dialog without a message yields "" instead of null, so callers can test the length.
        return message == null ? "" : message.toString();
    }

    @Test
    public void aReasonPickedIsSentAndTheScreenClosesOnOk() throws Exception {
        ((RadioGroup) complain.findViewById(R.id.radioGroup)).check(3);
        assertEquals(complain.getString(R.string.thank_you_for_review_moderator_will_check), send());
        JSONObject stored = AppTestRunner.SERVER.complaints().get(0);
        assertEquals(2, stored.getInt("ad_id"));
        // The stored complaint is the reason's text, not its id.
        assertEquals(complain.getString(R.string.complaint_reason_3), stored.getString("complaint"));
        assertEquals("1", stored.getString("source"));
        // Confirming the thank-you dialog is what closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the screen closed", complain::isFinishing);
    }

    @Test
    public void theLastReasonAsksForTextAndAnEmptyTextIsRefused() {
        ((RadioGroup) complain.findViewById(R.id.radioGroup)).check(11);
        assertTrue(shown(complain, R.id.complaint_txt));
        assertEquals(complain.getString(R.string.complain_cannot_be_empty), send());
        // The empty text is refused on the screen, so nothing reaches the server.
        assertTrue(AppTestRunner.SERVER.complaints().isEmpty());
    }
}
