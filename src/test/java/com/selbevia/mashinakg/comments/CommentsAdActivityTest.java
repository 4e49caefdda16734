/*
 * Exercises CommentsAdActivity against the fake server, opening it each time with the same JSON
 * extra for ad 1 and waiting until the thread has rows. write fills the field, taps submit and
 * waits for the row count to change, so it fits only actions that add or remove rows. body reads a
 * row's text. Results are checked on the screen and in the server's stored thread, including the
 * count handed back when the screen finishes.
 */
package com.selbevia.mashinakg.comments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.login.LoginActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An ad's comments, opened as the ad page opens them (extra data with ad_id and endpoint); they live in the ad's
 * record, so the ad page counts the same thread. Ad 1 belongs to user 1; user 2 asked under it and user 1 answered.
 */
@RunWith(AppTestRunner.class)
public class CommentsAdActivityTest {

    private CommentsAdActivity screen;
    /**
     * The container that holds one child view per shown comment, replies included.
     */
    private LinearLayout thread;

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        // Each test starts as a guest; tests that write sign in before open.
        Session.guest();
    }

    private void open() {
        // numOfComments 2 matches the seeded thread and is the base of the count returned at
        // finish.
        String data = "{\"ad_id\":1,\"ad_user_id\":1,\"endpoint\":\"ads\",\"numOfComments\":2,\"comment_allowed\":1,\"isAutoPush\":false,\"comment_id\":0}";
        screen = Robolectric.buildActivity(CommentsAdActivity.class, new Intent(Session.app(), CommentsAdActivity.class).putExtra("data", data)).setup().get();
        thread = screen.findViewById(R.id.group_wrapper);
        // Comments load asynchronously; an ad with no comments would never meet this wait.
        Await.until("the comments", () -> thread.getChildCount() > 0);
    }

    private void write(String text) {
        // Captured before submitting, so the wait can tell when the reloaded thread has a
        // different size.
        int before = thread.getChildCount();
        ((EditText) screen.findViewById(R.id.comment_txt)).setText(text);
        screen.findViewById(R.id.submit_btn).performClick();
        // If the submission adds or removes no row, this wait never ends; an empty submission is
        // therefore tested without write.
        Await.until("the thread again", () -> thread.getChildCount() != before);
    }

    private String body(int row) {
        return ((TextView) thread.getChildAt(row).findViewById(R.id.desc_txt)).getText().toString();
    }

    @Test
    public void aGuestReadsTheThreadAndIsAskedToSignInToWrite() {
        open();
        assertEquals(2, thread.getChildCount());
        assertEquals("Is the price negotiable?", body(0));
        assertEquals("Aibek", ((TextView) thread.getChildAt(1).findViewById(R.id.username_txt)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.comment_txt).getVisibility());
        // For a guest both the input field and the reply buttons are hidden.
        assertEquals(View.GONE, thread.getChildAt(0).findViewById(R.id.replyComment_btn).getVisibility());
        screen.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBuyerAsksAndTheOwnerAnswersUnderTheQuestion() throws Exception {
        Session.login("+996700111222", "secret2");
        open();
        write("Can I see it on Sunday?");
        assertEquals(3, thread.getChildCount());
        assertEquals("Can I see it on Sunday?", body(2));
        // The screen shows replies as rows, but the server nests them under their parent, so three
        // rows are two top-level comments: the first question with its answer inside, and the new
        // question.
        assertEquals(2, AppTestRunner.SERVER.comments(1).length());

        Session.login("aibek@example.com", "secret1");
        open();
        // Tapping reply on the new question, row 2, makes the next submission a child of it.
        thread.getChildAt(2).findViewById(R.id.replyComment_btn).performClick();
        write("Yes, after ten.");
        JSONArray comments = AppTestRunner.SERVER.comments(1);
        // Index 1 is the new question; the answer sits first in its children array.
        assertEquals("Yes, after ten.", comments.getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("body"));
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The count returned is 4: the 2 seeded comments plus the question and the answer written
        // here.
        assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("numOfComments", 0));
    }

    @Test
    public void theAuthorDeletesHisCommentAndComplainsAboutAnother() throws Exception {
        Session.login("+996700111222", "secret2");
        open();
        // Submitting an empty field raises the check dialog instead of sending anything.
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals(screen.getString(R.string.check_entered_values), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The signed-in user wrote row 0, so he cannot complain about it.
        assertEquals(View.GONE, thread.getChildAt(0).findViewById(R.id.complainComment_btn).getVisibility());

        thread.getChildAt(1).findViewById(R.id.complainComment_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the complaint", () -> AppTestRunner.SERVER.complaints().size() == 1);
        // Row 1 is the owner's answer, whose id on the server is 2.
        assertEquals(2, AppTestRunner.SERVER.complaints().get(0).getInt("comment_id"));

        thread.getChildAt(0).findViewById(R.id.deleteComment_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the question removes its nested answer too, so both rows go and the server
        // keeps no top-level comment.
        Await.until("the empty thread", () -> thread.getChildCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_comments_layout).getVisibility());
        assertEquals(0, AppTestRunner.SERVER.comments(1).length());
    }
}
