/*
 * Opens ReviewsActivity for dealer 11 against the reset test server and checks the list it builds.
 * Adapter position 0 is the rating summary, and the positions after it are reviews. Each test
 * fixes the session before calling open(), because which review comes first and which controls
 * show depend on who is looking. The tests cover a guest tapping reviewers to open a company or a
 * seller screen, the company's reply button starting the add screen, and an author deleting his
 * review, which shrinks both the list and the server's count.
 */
package com.selbevia.mashinakg.reviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.company.CompanyDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A company's reviews, opened as the rating blocks open them (extra data = {"dealer_id":N}). */
@RunWith(AppTestRunner.class)
public class ReviewsActivityTest {

    /**
     * Set by open() and read by the helpers. Each test calls open() only after choosing its
     * session.
     */
    private ReviewsActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Resetting keeps deletions from other tests from changing the counts asserted here.
        AppTestRunner.SERVER.reset();
        // Guest unless a test logs in before open().
        Session.guest();
    }

    private void open() {
        Intent intent = new Intent(Session.app(), ReviewsActivity.class).putExtra("data", "{\"dealer_id\":11}");
        screen = Robolectric.buildActivity(ReviewsActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.recycle_view);
        // More than one item is required, because the rating row alone does not mean the reviews
        // have arrived.
        Await.until("the reviews", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
    }

    /**
     * Text of the view with this id inside the row at the given adapter position.
     */
    private String text(int row, int id) {
        return ((TextView) Session.row(list, row).findViewById(id)).getText().toString();
    }

    @Test
    public void theRatingComesFirstThenTheNewestReviewsWithTheCompanysReplies() {
        open();
        // Three items: the rating row and two reviews.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("4.5", text(0, R.id.rating_score_txt));
        assertEquals("2 reviews", text(0, R.id.rating_rate_count_txt));
        // The newer review is by a user with a company of his own, the older one has the company's reply.
        assertEquals("Quick Tyres", text(1, R.id.username_txt));
        // A guest gets no reply button.
        assertEquals(View.GONE, Session.row(list, 1).findViewById(R.id.review_reply).getVisibility());
        assertEquals("Aibek", text(2, R.id.username_txt));
        // The reply has its own review_txt, so the lookup goes through reply_holder. Otherwise it
        // would match the review's own text first.
        TextView reply = Session.row(list, 2).findViewById(R.id.reply_holder).findViewById(R.id.review_txt);
        assertEquals("Thank you, come again!", reply.getText().toString());

        // A reviewer who has a company opens that company with dealer_id 12, not the reviewed
        // dealer 11. A plain user opens the seller's ads by user_hash.
        Session.row(list, 1).findViewById(R.id.user_info_holder).performClick();
        Intent company = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        assertEquals(12, company.getIntExtra("dealer_id", 0));
        Session.row(list, 2).findViewById(R.id.user_info_holder).performClick();
        Intent seller = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdsSellerActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals("5f1c0a9e7d2b4c6a", seller.getStringExtra("user_hash"));
    }

    @Test
    public void theCompanyAnswersAReviewNotAnsweredYet() throws Exception {
        Session.login("sales@autohouse.example", "dealer1");
        open();
        // For the company, the already answered review has no reply button. The unanswered one has
        // one, and tapping it starts ReviewsAddActivity for a result with the review's id and the
        // dealer's id.
        assertEquals(View.GONE, Session.row(list, 2).findViewById(R.id.review_reply).getVisibility());
        Session.row(list, 1).findViewById(R.id.review_reply).performClick();
        Intent reply = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ReviewsAddActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(2, reply.getIntExtra("review_id", 0));
        assertEquals(11, reply.getIntExtra("dealer_id", 0));
    }

    @Test
    public void theAuthorSeesHisOwnReviewApartAndDeletesIt() throws Exception {
        Session.login("aibek@example.com", "secret1");
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        // For its author, the review the guest saw at row 2 moves to row 1 and shows its edit
        // control. The other review drops to row 2.
        assertEquals(View.VISIBLE, Session.row(list, 1).findViewById(R.id.review_edit).getVisibility());
        assertEquals("Bought my Camry here, everything was quick and honest.", text(1, R.id.review_txt));
        assertEquals("Quick Tyres", text(2, R.id.username_txt));

        Session.row(list, 1).findViewById(R.id.review_delete).performClick();
        // Deletion needs the alert's positive button. The wait is for two items: the rating row
        // and the review that remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the list without it", () -> list.getAdapter().getItemCount() == 2);
        // The toast uses a custom view, so its text is read from R.id.text inside that view.
        assertEquals(screen.getString(R.string.review_deleted),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(1, AppTestRunner.SERVER.reviews().size());
        // The summary count follows the server, going from 2 to 1.
        assertEquals("1 review", text(0, R.id.rating_rate_count_txt));
    }
}
