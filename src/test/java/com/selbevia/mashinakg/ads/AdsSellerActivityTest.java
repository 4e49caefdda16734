/*
 * Checks the screen that lists one private seller's ads, opened with a user_hash extra against a
 * freshly seeded test server. The test waits for the three seeded ads and checks the seller
 * header. A row opens the ad detail screen with the ad as JSON. The complain menu item opens the
 * complaint form, and submitting it records one complaint for the same hash on the server.
 */
package com.selbevia.mashinakg.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.complain.ComplainUserActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A private seller's ads (extra user_hash, as a review's author or a chat link opens it) and the complaint about the seller. */
@RunWith(AppTestRunner.class)
public class AdsSellerActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resetting the server first gives every test the same seed data before the dictionary and
        // the guest session are loaded from it.
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.guest();
    }

    @Test
    public void theSellersAdsAreListedAndTheMenuFilesAComplaint() throws Exception {
        // Only the extra identifies the seller; the ads, the name and the count all come from the
        // server for this hash.
        Intent intent = new Intent(Session.app(), AdsSellerActivity.class).putExtra("user_hash", "a83d21f0c94e7b15");
        AdsSellerActivity screen = Robolectric.buildActivity(AdsSellerActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // The ads arrive asynchronously, so the test polls the adapter until it holds exactly the
        // three seeded ads.
        Await.until("the ads", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Nurlan", ((TextView) screen.findViewById(R.id.username_txt)).getText().toString());
        assertEquals("3 ads", ((TextView) screen.findViewById(R.id.user_ads_amount_txt)).getText().toString());

        Session.row(list, 0).performClick();
        Intent ad = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        // The detail screen gets the whole ad as a JSON string in "data", and user_id 2 is the
        // seeded owner behind this hash.
        assertEquals(2, new JSONObject(ad.getStringExtra("data")).getInt("user_id"));

        shadowOf(screen).clickMenuItem(R.id.menu_item_complain);
        Intent complain = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComplainUserActivity.class.getName(), complain.getComponent().getClassName());
        // The form is built from the intent the seller screen started, so the hash reaches it only
        // through that intent's extras.
        ComplainUserActivity form = Robolectric.buildActivity(ComplainUserActivity.class, complain).setup().get();
        ((EditText) form.findViewById(R.id.complaint_txt)).setText("Asks for a deposit before showing the car.");
        shadowOf(form).clickMenuItem(R.id.menu_item_submit);
        // Submitting is asynchronous, so the test waits for the server to record exactly one
        // complaint before reading it.
        Await.until("the complaint", () -> AppTestRunner.SERVER.complaints().size() == 1);
        assertEquals("a83d21f0c94e7b15", AppTestRunner.SERVER.complaints().get(0).getString("user_hash"));
    }
}
