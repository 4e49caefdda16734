/*
 * Checks WriteToModeratorActivity as it is opened for an owner's blocked ad. Submitting an empty
 * note shows the message_cannot_be_empty dialog, and no review_note is stored on ad 1. A filled
 * note is stored on the server's ad as review_note. The activity then finishes with writeModerator
 * true in its result and shows a thank-you toast. Login comes before the activity is built, and
 * the server's copy of ad 1 is read to verify the note.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WriteToModeratorActivityTest {

    @Test
    public void theOwnersNoteReachesTheModeratorButAnEmptyOneIsRefused() throws Exception {
        SERVER.reset();
        login("aibek@example.com", "secret1");
        // As the owner's blocked-ad panel starts it.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), WriteToModeratorActivity.class)
                .putExtra("ad_slug", "toyota-camry-2018-1").putExtra("isServiceAd", false);
        Activity activity = Robolectric.buildActivity(WriteToModeratorActivity.class, intent).setup().get();

        // With no text, the refusal is shown at once, so there is no wait before reading the
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        assertEquals(activity.getString(R.string.message_cannot_be_empty), dialogMessage());
        // has is used rather than getString, because the key is absent until a note is saved.
        assertFalse(SERVER.ad(1).has("review_note"));

        ((EditText) activity.findViewById(R.id.complaint_txt)).setText("The photos are mine, please check again.");
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        // Sending is asynchronous; the activity finishing marks that the server accepted the note.
        Await.until("the note sent", activity::isFinishing);
        assertEquals("The photos are mine, please check again.", SERVER.ad(1).getString("review_note"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("writeModerator", false));
        // The toast uses a custom view, so its text is read from R.id.text inside that view.
        assertEquals(activity.getString(R.string.thank_you_for_review_moderator_will_check),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }
}
