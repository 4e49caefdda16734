/*
 * Loads an ad's comment thread and rebuilds it as rows inside group_wrapper. onCreate reads the
 * extras and runs loadComments. onResume switches between the input field and the login button,
 * and it reloads the rows when the login state has changed since they were built. loadComments
 * clears the container and calls addRow for each comment and reply, recounting numOfComments,
 * which finish returns. Sending, deleting and complaining each call the server; sending and
 * deleting reload the whole thread on success. The reply buttons and submit share parentId, and
 * comment_id is cleared after the one automatic scroll.
 */
package com.selbevia.mashinakg.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad's comments (extra "data": ad_id, endpoint ("ads"/"services"), numOfComments, isAutoPush,
 * comment_id, and the ids of the ad's owner and the user). Comments come with their replies
 * ("children"). A logged-in user writes a comment or a reply, deletes their own and complains
 * about the others. The screen always returns RESULT_OK with the current "numOfComments"; with
 * isAutoPush it scrolls to comment_id.
 */
public class CommentsAdActivity extends RootActivity {

    /**
     * Path segment used for both loading and posting, see commentsPath.
     */
    private String endpoint = "ads";
    /**
     * numOfComments starts as the extra's value and is recounted on every load; comment_id is the
     * scroll target and is 0 when there is none.
     */
    private int ad_id, comment_id, numOfComments;
    // The comment a reply goes under; 0 writes a new comment.
    private int parentId = 0;
    // The login state the comment rows were last loaded with.
    private boolean rowsLoggedIn;
    /**
     * Holds one row view per comment and per reply, in the order the server lists them.
     */
    private LinearLayout group_wrapper;
    private EditText comment_txt;
    /**
     * Shown only while a comment is being sent.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_comments_ad);
        setTitle(getResources().getString(R.string.comments));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        try {
            // If ad_id is missing, getInt throws before the other keys are read, so endpoint stays
            // "ads" and the counts stay 0.
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            ad_id = data.getInt("ad_id");
            endpoint = data.optString("endpoint", "ads");
            numOfComments = data.optInt("numOfComments");
            // The scroll target is taken only when the screen is opened from a push; otherwise
            // comment_id is 0.
            comment_id = data.optBoolean("isAutoPush") ? data.optInt("comment_id") : 0;
        } catch (JSONException ignored) {
        }

        group_wrapper = findViewById(R.id.group_wrapper);
        comment_txt = findViewById(R.id.comment_txt);
        // Both buttons are always wired; onResume decides which one is visible.
        findViewById(R.id.submit_btn).setOnClickListener(v -> submit());
        findViewById(R.id.login_btn).setOnClickListener(v -> Utilities.openLoginPage(this, "entry_ad_comments"));

        // Recorded before the first load, so the onResume that follows onCreate sees no change and
        // does not load the thread a second time.
        rowsLoggedIn = SharedData.isLoggedIn;
        loadComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Writing needs a login; a guest sees a login button instead (also after coming back from
        // the login screen).
        comment_txt.setVisibility(SharedData.isLoggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.submit_btn).setVisibility(SharedData.isLoggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_btn).setVisibility(SharedData.isLoggedIn ? View.GONE : View.VISIBLE);
        // The rows were built with the buttons of the old login state; e.g. a guest who logs in
        // and comes back gets rows with reply, delete and complain buttons.
        if (rowsLoggedIn != SharedData.isLoggedIn) {
            rowsLoggedIn = SharedData.isLoggedIn;
            loadComments();
        }
    }

    @Override
    public void finish() {
        // Every close that goes through finish returns RESULT_OK with the latest count, even when
        // nothing changed.
        Intent intent = new Intent();
        intent.putExtra("numOfComments", numOfComments);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    private String commentsPath() {
        // For example, endpoint "services" and ad_id 12 give /services/12/comments.
        return "/" + endpoint + "/" + ad_id + "/comments";
    }

    /**
     * The answer's data.list holds the comments, each with its replies in "children".
     */
    private void loadComments() {
        ApiRestClient.get(commentsPath(), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONArray list = response.getJSONObject("data").getJSONArray("list");
                        // The old rows are dropped and the count is reset, so a reload after
                        // sending or deleting shows the server's current thread; e.g. 3 comments
                        // with 2 replies count 5.
                        group_wrapper.removeAllViews();
                        numOfComments = 0;
                        View target = null;
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject comment = list.getJSONObject(i);
                            // A top comment is its own reply parent.
                            View row = addRow(comment, comment.getInt("id"), false);
                            if (comment.getInt("id") == comment_id) target = row;
                            JSONArray children = comment.optJSONArray("children");
                            // A comment without a children array adds no replies.
                            for (int j = 0; children != null && j < children.length(); j++) {
                                // A reply gets its top comment's id as reply parent, so answering
                                // a reply still posts under that top comment.
                                View childRow = addRow(children.getJSONObject(j), comment.getInt("id"), true);
                                if (children.getJSONObject(j).getInt("id") == comment_id) target = childRow;
                            }
                        }
                        // The empty layout uses the count with replies included.
                        findViewById(R.id.no_comments_layout).setVisibility(numOfComments == 0 ? View.VISIBLE : View.GONE);
                        // The pushed comment is scrolled to once, after the rows are laid out.
                        if (target != null) {
                            final View row = target;
                            ScrollView scrollView = findViewById(R.id.nested_scrollview);
                            scrollView.post(() -> scrollView.smoothScrollTo(0, row.getTop()));
                            // Cleared so that later reloads, after sending or deleting, do not
                            // scroll again.
                            comment_id = 0;
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            // An array answer is ignored, and the rows stay as they are.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the old rows are kept, and only a dialog is shown.
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.error_message_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.no_connection));
            }
        });
    }

    /**
     * Replies are indented and answered under their parent, so the thread keeps two levels. The
     * author is the dealer when dealer_name is set, otherwise the user.
     */
    private View addRow(JSONObject comment, int replyParentId, boolean isChild) throws JSONException {
        // Inflated without attaching; the row is added at the end once it is filled in.
        View row = getLayoutInflater().inflate(R.layout.row_comment_item, group_wrapper, false);
        if (isChild) {
            // Only the start padding changes, to 40 dp converted to pixels; the other sides keep
            // the layout's values.
            row.setPadding(Utilities.dpToPx(this, 40), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        }
        int id = comment.getInt("id");
        String name;
        String image;
        // A dealer name takes precedence over the user fields, and the dealer image is used with
        // it.
        if (comment.has("dealer_name") && !comment.isNull("dealer_name")) {
            name = comment.getString("dealer_name");
            image = comment.optString("dealer_image");
        } else {
            // An empty or missing user_name falls back to the generic user label.
            name = comment.optString("user_name").isEmpty() ? getResources().getString(R.string.user) : comment.getString("user_name");
            image = comment.optString("user_image");
        }
        ((TextView) row.findViewById(R.id.username_txt)).setText(name);
        ((TextView) row.findViewById(R.id.desc_txt)).setText(comment.getString("body"));
        ((TextView) row.findViewById(R.id.created_txt)).setText(Utilities.parseToHumanDate(comment.getString("created_at")));
        Ion.with((ImageView) row.findViewById(R.id.user_image)).placeholder(R.drawable.account_avatar_ic).error(R.drawable.account_avatar_ic).load(image);

        // user_id is read as text, so a numeric id matches by its string form; a guest never owns
        // a row.
        boolean isOwn = SharedData.isLoggedIn && comment.optString("user_id").equals(app.getUserId_2());
        View reply_btn = row.findViewById(R.id.replyComment_btn);
        View delete_btn = row.findViewById(R.id.deleteComment_btn);
        View complain_btn = row.findViewById(R.id.complainComment_btn);
        // A guest sees no buttons; the user's own row shows reply and delete, and any other row
        // shows reply and complain.
        reply_btn.setVisibility(SharedData.isLoggedIn ? View.VISIBLE : View.GONE);
        delete_btn.setVisibility(isOwn ? View.VISIBLE : View.GONE);
        complain_btn.setVisibility(SharedData.isLoggedIn && !isOwn ? View.VISIBLE : View.GONE);
        reply_btn.setOnClickListener(v -> {
            // The next submit goes under replyParentId, and the hint names the author being
            // answered.
            parentId = replyParentId;
            comment_txt.setHint(getResources().getString(R.string.comment_reply, name));
            comment_txt.requestFocus();
        });
        // The row's id is captured here; delete and complain run only after the user confirms.
        delete_btn.setOnClickListener(v -> confirm(R.string.are_you_sure_delete_comment, () -> deleteComment(id)));
        complain_btn.setOnClickListener(v -> confirm(R.string.comment_complain_confirm, () -> complainComment(id)));

        row.setTag(id);
        group_wrapper.addView(row);
        // Each added row, whether a top comment or a reply, counts once.
        numOfComments++;
        return row;
    }

    /**
     * action runs only on yes; no just closes the dialog.
     */
    private void confirm(int messageId, Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(messageId))
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> action.run())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void submit() {
        // The text is trimmed, so blank input counts as empty and no request is sent.
        String body = comment_txt.getText().toString().trim();
        if (body.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
            return;
        }
        try {
            JSONObject post = new JSONObject();
            post.put("body", body);
            // 0 posts a new top comment; a reply button sets a comment id here.
            post.put("parent_id", parentId);
            post.put("source", 1);
            // Hidden again in every callback of this request.
            progressDialog.show();
            ApiRestClient.postJsonBody(this, commentsPath(), post, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    progressDialog.hide();
                    if (response != null && "success".equals(response.optString("outcome"))) {
                        Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.comment_sent));
                        // After a successful send, the field, its hint and parentId are reset and
                        // the thread reloads; on any failure they stay, so the same text can be
                        // sent again.
                        comment_txt.setText("");
                        comment_txt.setHint(R.string.comment_text);
                        parentId = 0;
                        Utilities.hideKeyboard(CommentsAdActivity.this);
                        loadComments();
                    } else {
                        Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.comment_unable_sent));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progressDialog.hide();
                    // The server's data.user_message is shown when present, otherwise the generic
                    // message.
                    JSONObject data = errorResponse == null ? null : errorResponse.optJSONObject("data");
                    Utilities.showDialog(CommentsAdActivity.this, data != null && data.has("user_message") ? data.optString("user_message") : getResources().getString(R.string.comment_unable_sent));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    progressDialog.hide();
                    Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.comment_unable_sent));
                }
            });
        } catch (JSONException ignored) {
        }
    }

    private void deleteComment(int id) {
        // Deletion goes to /comment/{id}, not under the ad path, and the thread reloads only on
        // success.
        ApiRestClient.delete("/comment/" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null && "success".equals(response.optString("outcome"))) {
                    Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.comment_deleted));
                    loadComments();
                } else {
                    Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
            }
        });
    }

    private void complainComment(int id) {
        // The complaint is sent as form params, while a new comment goes as a JSON body.
        RequestParams params = new RequestParams();
        params.put("source", 1);
        ApiRestClient.post("/comment/" + id + "/complain", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The answer only picks the dialog text; the rows are not reloaded.
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(
                        response != null && "success".equals(response.optString("outcome")) ? R.string.thank_you_for_request_moderator_will_check : R.string.error_complain));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.error_complain));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.error_complain));
            }
        });
    }
}
