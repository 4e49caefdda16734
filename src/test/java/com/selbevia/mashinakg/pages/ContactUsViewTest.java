/*
 * Checks the feedback form against the test server. Input that is only whitespace is refused with
 * a dialog and sends nothing. A written message is trimmed, sent together with the email and
 * confirmed by a thank-you dialog. Pressing that dialog's positive button closes the form.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Write to us. */
@RunWith(AppTestRunner.class)
public class ContactUsViewTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
    }

    @Test
    public void anEmptyMessageIsRefusedAndAWrittenOneIsDelivered() throws Exception {
        ContactUsView form = Robolectric.buildActivity(ContactUsView.class).setup().get();
        ((EditText) form.findViewById(R.id.feedback_txt)).setText("   ");
        shadowOf(form).clickMenuItem(R.id.menu_item_submit);
        assertEquals(form.getString(R.string.please_fill_your_review),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal dialog comes before any request, so the server's feedback list is still
        // empty.
        assertTrue(SERVER.feedback().isEmpty());

        ((EditText) form.findViewById(R.id.email_txt)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.feedback_txt)).setText(" Please add a dark theme. ");
        shadowOf(form).clickMenuItem(R.id.menu_item_submit);
        // Delivery completes later than the menu click, so the test polls until the latest dialog
        // shows the thank-you text instead of asserting at once.
        Await.until("the thank-you dialog", () -> form.getString(R.string.thank_you_for_review)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        JSONObject sent = SERVER.feedback().get(0);
        // The leading and trailing spaces typed above are gone on the server, so the form trims
        // the message before sending it.
        assertEquals("Please add a dark theme.", sent.getString("feedback"));
        assertEquals("reader@example.com", sent.getString("email"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handler runs through the main looper, so the looper is drained before
        // finishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }
}
