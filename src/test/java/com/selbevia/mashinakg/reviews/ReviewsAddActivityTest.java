/*
 * Builds ReviewsAddActivity straight from an intent whose extras and session decide its mode. With
 * only dealer_id it writes a new review, or edits the logged-in author's existing one. With
 * review_id as well it writes the company's reply. Each test logs in, waits for the title that
 * mode sets and submits through write(). It then checks either the validation dialog or, once the
 * screen finishes, the record on the test server. New and edited reviews come back with moderated
 * 0, and a second reply to the same review is refused with a dialog.
 */
package com.selbevia.mashinakg.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Writing a review (it waits for the moderator), editing one's own and the company's reply. */
@RunWith(AppTestRunner.class)
public class ReviewsAddActivityTest {

    /**
     * Replaced on each open(). theCompanyRepliesOnce opens a second screen into it.
     */
    private ReviewsAddActivity screen;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the server's two seeded reviews, which the index and size checks
        // below rely on.
        AppTestRunner.SERVER.reset();
    }

    /**
     * setClass aims the caller's extras at ReviewsAddActivity. The title is awaited rather than
     * checked at once, so the form is in its mode before write() runs.
     */
    private void open(Intent intent, String title) {
        screen = Robolectric.buildActivity(ReviewsAddActivity.class, intent.setClass(Session.app(), ReviewsAddActivity.class)).setup().get();
        Await.until("the form", () -> screen.getTitle().toString().equals(title));
    }

    private void write(int stars, String body) {
        // stars 0 taps no star, which the reply tests and the missing-rating check need. Stars are
        // found by a tag holding their number as a string.
        if (stars > 0) ((LinearLayout) screen.findViewById(R.id.star_holder)).findViewWithTag(String.valueOf(stars)).performClick();
        ((EditText) screen.findViewById(R.id.body_txt)).setText(body);
        // The reply menu item submits whatever the form holds, in every mode.
        shadowOf(screen).clickMenuItem(R.id.menu_item_reply);
    }

    /**
     * Message of the latest alert, where both validation errors and server refusals show.
     */
    private String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aNewReviewIsSentAndShownToItsAuthorAsWaitingForTheModerator() throws Exception {
        Session.login("+996700111222", "secret2");
        open(new Intent().putExtra("dealer_id", 11), screen(R.string.leave_review));
        write(4, "Fair prices and a friendly manager.");
        Await.until("the review sent", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Index 2: the two seeded reviews come first, so the new one is third.
        JSONObject review = AppTestRunner.SERVER.reviews().get(2);
        assertEquals(4, review.getInt("rating"));
        assertEquals(0, review.getInt("moderated"));

        Intent intent = new Intent(Session.app(), ReviewsActivity.class).putExtra("data", "{\"dealer_id\":11}");
        ReviewsActivity list = Robolectric.buildActivity(ReviewsActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycle_view);
        // For its author the list shows four items: the rating row, the pending review at row 1
        // with the moderating notice, and the two checked reviews. The summary below still counts
        // 2, so the pending one is not counted.
        Await.until("the reviews", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        assertEquals(list.getString(R.string.review_moderating),
                ((TextView) Session.row(rows, 1).findViewById(R.id.review_alert)).getText().toString());
        assertEquals("2 reviews", ((TextView) Session.row(rows, 0).findViewById(R.id.rating_rate_count_txt)).getText().toString());
    }

    @Test
    public void aReviewNeedsAStarAndTwentyCharacters() throws Exception {
        Session.login("+996700111222", "secret2");
        open(new Intent().putExtra("dealer_id", 11), screen(R.string.leave_review));
        write(0, "Fair prices and a friendly manager.");
        // With no star the dialog asks for all fields. With 3 stars but "Fair prices." (12
        // characters) it names the length limit instead.
        assertEquals(screen.getString(R.string.please_fill_all_fields), dialog());
        write(3, "Fair prices.");
        assertEquals(screen.getString(R.string.write_your_review_limit), dialog());
        // Neither try reached the server, which still holds two reviews.
        assertEquals(2, AppTestRunner.SERVER.reviews().size());
    }

    @Test
    public void theAuthorEditsHisReviewWhichGoesBackToTheModerator() throws Exception {
        Session.login("aibek@example.com", "secret1");
        open(new Intent().putExtra("dealer_id", 11), screen(R.string.review_edit_title));
        // The edit form opens filled with the author's current text.
        assertEquals("Bought my Camry here, everything was quick and honest.", ((EditText) screen.findViewById(R.id.body_txt)).getText().toString());
        write(3, "Bought my Camry here; the paperwork took a week.");
        Await.until("the review saved", screen::isFinishing);
        JSONObject review = AppTestRunner.SERVER.reviews().get(0);
        assertEquals(3, review.getInt("rating"));
        assertEquals(0, review.getInt("moderated"));
        // Once the edit sets this review back to unmoderated, the dealer's rating is 4.0, computed
        // from the other, still checked review alone.
        assertEquals("only the checked review counts", 4.0, AppTestRunner.SERVER.dealer(11).getDouble("rating"), 0);
    }

    @Test
    public void theCompanyRepliesOnce() throws Exception {
        Session.login("sales@autohouse.example", "dealer1");
        open(new Intent().putExtra("review_id", 2).putExtra("dealer_id", 11), screen(R.string.review_reply_title));
        // Two spaces count as empty, so the reply check ignores surrounding whitespace.
        write(0, "  ");
        assertEquals(screen.getString(R.string.reply_cannot_be_empty), dialog());
        write(0, "We have added a second test-drive car.");
        Await.until("the reply sent", screen::isFinishing);
        // Index 1 is review 2, the one replied to.
        assertEquals("We have added a second test-drive car.", AppTestRunner.SERVER.reviews().get(1).getString("reply"));

        // A fresh screen for the same review. The refusal arrives after sending, so the wait polls
        // for a dialog that mentions "already", and the stored reply keeps its first text.
        open(new Intent().putExtra("review_id", 2).putExtra("dealer_id", 11), screen(R.string.review_reply_title));
        write(0, "And a third one.");
        Await.until("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog().contains("already"));
        assertTrue(AppTestRunner.SERVER.reviews().get(1).getString("reply").startsWith("We have"));
    }

    /**
     * Resolves a title through the application context, so it works before the screen field is
     * set.
     */
    private static String screen(int title) {
        return Session.app().getString(title);
    }
}
