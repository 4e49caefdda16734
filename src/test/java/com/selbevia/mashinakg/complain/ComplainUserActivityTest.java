/*
 * One test follows the path from ad 1's seller block to the seller's page, then its complain menu,
 * then the user complaint screen. The seller's hash is carried along in the extras and is stored
 * with the complaint. An empty complaint is refused with a dialog before anything is sent.
 */
package com.selbevia.mashinakg.complain;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.next;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.ads.DetailFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reporting a user: the ad page's seller block, the seller's page, its menu. */
@RunWith(AppTestRunner.class)
public class ComplainUserActivityTest {

    @Test
    public void aPrivateSellerIsReportedFromTheirPage() throws Exception {
        DetailFixture.start();
        AdDetailActivity page = open(adId(1));
        page.findViewById(R.id.userinfo_layout).performClick();
        AdsSellerActivity seller = next(page, AdsSellerActivity.class);
        // The seller page is identified by the hash passed in the extras, and the complaint is
        // later stored under the same hash.
        assertEquals("5f1c0a9e7d2b4c6a", seller.getIntent().getStringExtra("user_hash"));
        shadowOf(seller).clickMenuItem(R.id.menu_item_complain);
        ComplainUserActivity complain = next(seller, ComplainUserActivity.class);

        shadowOf(complain).clickMenuItem(R.id.menu_item_submit);
        // With no text entered, submitting only shows the refusal dialog.
        assertEquals(complain.getString(R.string.complain_cannot_be_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) complain.findViewById(R.id.complaint_txt)).setText("Asks for a prepayment");
        shadowOf(complain).clickMenuItem(R.id.menu_item_submit);
        // Sending runs in the background, so the test waits until the server has stored the
        // complaint.
        Await.until("the complaint", () -> !AppTestRunner.SERVER.complaints().isEmpty());
        JSONObject stored = AppTestRunner.SERVER.complaints().get(0);
        assertEquals("5f1c0a9e7d2b4c6a", stored.getString("user_hash"));
        assertEquals("Asks for a prepayment", stored.getString("complaint"));
    }
}
