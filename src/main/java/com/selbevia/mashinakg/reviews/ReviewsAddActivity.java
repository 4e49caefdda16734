/*
 * Lets the signed-in user write a new review of a dealer, edit their existing review, or reply to
 * a review, all from one screen with a single menu button. onCreate reads review_id and dealer_id
 * from the Intent. A positive review_id selects reply mode; otherwise getReviews asks the server
 * whether the user already has a review and switches the screen to edit or add mode. The action
 * field carries that mode to onOptionsItemSelected, which calls submitReview, editReview or
 * replyReview. Each of these checks the text, shows the progress dialog, sends JSON through
 * ApiRestClient and finishes with RESULT_OK once the server answers with outcome "success".
 */
package com.selbevia.mashinakg.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReviewsAdapter.OnItemClicked only through the empty onItemClick below; this screen
 * has no list of its own.
 */
public class ReviewsAddActivity extends RootActivity implements ReviewsAdapter.OnItemClicked {

    /**
     * action starts empty, and onOptionsItemSelected asks the server again while it is empty. A
     * tap before getReviews answers, or after it failed, therefore sends no review.
     */
    private String body, action = "";
    /**
     * The single text field used for both the review body and the reply text; every send method
     * reads and trims it.
     */
    private TextInputEditText body_txt;
    /**
     * rating stays 0 until a star is chosen, either by a tap or by getReviews restoring the saved
     * review. submitReview and editReview refuse to send while it is 0. dealer_id comes from the
     * Intent and is 0 when the extra is missing.
     */
    private int dealer_id, rating = 0;
    /**
     * Created once in onCreate, shown by each send method, hidden in every network callback, and
     * dismissed in onDestroy.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Stays null until onCreateOptionsMenu runs, so code that changes its title must check for
     * null first.
     */
    private MenuItem menu_item_reply;
    /**
     * In reply mode this is the id from the Intent. In edit mode getReviews replaces it with the
     * id of the user's own review, which editReview then sends.
     */
    private int review_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate so that views inflated by this activity
        // pass through IconicsLayoutInflater. Wrapping getDelegate() keeps AppCompat's own view
        // inflation working alongside it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_review_post);

        Intent intent = getIntent();
        // A missing extra gives 0, which counts as "not a reply" and leads to the add/edit lookup
        // below.
        review_id = intent.getIntExtra("review_id", 0);
        dealer_id = intent.getIntExtra("dealer_id", 0);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        try {
            String username, user_image;
            final TextView tv_username = findViewById(R.id.username_txt);
            ImageView iv_avatar = findViewById(R.id.user_image);
            body_txt = findViewById(R.id.body_txt);

            // Reply mode hides the star picker and its label, because replyReview sends no rating.
            if (review_id > 0) {
                setTitle(getResources().getString(R.string.review_reply_title));
                action = "reply";
                LinearLayout star_holder = findViewById(R.id.star_holder);
                TextView rating_select = findViewById(R.id.rating_select_small);
                star_holder.setVisibility(View.GONE);
                rating_select.setVisibility(View.GONE);
                TextInputLayout body_layout = findViewById(R.id.body_layout);
                body_layout.setHint(R.string.review_reply_txt);
            } else {
                setTitle("");
                // The lookup is started before the user JSON is parsed, so a JSONException in that
                // parsing cannot stop the mode from being resolved.
                getReviews(dealer_id);
            }

            JSONObject userobj = app.getUserObject();
            // A user with a "dealer" object whose status is 1 is shown with the dealer's name and
            // logo. Any other user is shown with their own name and medium-size image.
            if (userobj.has("dealer") && userobj.getJSONObject("dealer").getInt("status") == 1) {
                JSONObject dealer_obj = userobj.getJSONObject("dealer");
                username = dealer_obj.getString("name");
                user_image = dealer_obj.getString("logo_path");
            } else {
                username = userobj.getString("name");
                user_image = userobj.getJSONObject("image").getString("medium");
            }

            tv_username.setText(username);
            // The account icon serves both as the placeholder while loading and as the image shown
            // when the load fails.
            Ion.with(iv_avatar)
                    .placeholder(R.drawable.account_avatar_ic)
                    .error(R.drawable.account_avatar_ic)
                    .load(user_image);

        } catch (JSONException e) {
            // Any missing key above jumps here and skips the later steps, leaving the name and
            // avatar as the layout defines them.
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    private void getReviews(int dealer_id) {
        // A GET for dealer reviews with limit and offset both 0; only the my_review part of the
        // answer is used here.
        ApiRestClient.get("/reviews/1/" + dealer_id + "?limit=0&offset=0", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // An outcome other than "success", or no outcome at all, leaves action empty,
                    // so the next tap on the menu button repeats this request.
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            // A my_review key holding JSON null is treated the same as a missing
                            // key, which means add mode.
                            if (response.has("my_review") && !response.isNull("my_review")) {
                                setTitle(getResources().getString(R.string.review_edit_title));
                                action = "edit";
                                // If the menu already exists its title is changed here; otherwise
                                // onCreateOptionsMenu sets it once the menu is built.
                                if (menu_item_reply != null) menu_item_reply.setTitle(R.string.save);
                                JSONObject my_review = response.getJSONObject("my_review");
                                body = my_review.getString("body");
                                rating = my_review.getInt("rating");
                                // This replaces any review_id from the Intent with the id of the
                                // user's own review, which editReview sends as "id".
                                review_id = my_review.getInt("id");
                                final TextView tv = findViewById(R.id.review_alert);
                                // A review with moderated 0 is not yet approved. If it has a
                                // reject_reason, the reason is shown in bold between two fixed
                                // strings. If not, a plain "under moderation" notice is shown.
                                if (my_review.getInt("moderated") == 0) {
                                    String text;
                                    if (!my_review.isNull("reject_reason")) {
                                        text = getResources().getString(R.string.review_reject_first) + " <b>" + my_review.getString("reject_reason") + "</b><br>" + getResources().getString(R.string.review_reject_second);
                                        // Html.fromHtml turns the font and bold tags into spans,
                                        // so the whole notice appears in one colour with the
                                        // reason in bold.
                                        Spanned spned = Html.fromHtml("<font color='#8a6d3b'>" + text + "</font>");
                                        SpannableStringBuilder spn = new SpannableStringBuilder(spned);
                                        tv.setText(spn);
                                    } else {
                                        text = getResources().getString(R.string.review_moderating);
                                        tv.setText(text);
                                    }
                                    tv.setVisibility(View.VISIBLE);
                                } else {
                                    tv.setVisibility(View.GONE);
                                }
                                body_txt.setText(body);

                                LinearLayout star_holder = findViewById(R.id.star_holder);
                                // Stars are found by their tag text. For example, a saved rating
                                // of 4 finds the star tagged "4".
                                ImageView rating_img = star_holder.findViewWithTag(String.valueOf(rating));
                                // Clicking the matching star runs its click handler, the same path
                                // a user tap takes, so the restored rating is drawn the same way a
                                // chosen one is.
                                rating_img.performClick();
                            } else {
                                // No saved review means a new one will be written, so the next tap
                                // on the button calls submitReview.
                                action = "add";
                                if (menu_item_reply != null) menu_item_reply.setTitle(R.string.send);
                                setTitle(getResources().getString(R.string.leave_review));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException = " + e);
                }
            }

            // An array answer is ignored, so action stays empty and the next tap on the button
            // retries the lookup.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
                // A network failure only shows the no-connection dialog. action keeps its old
                // value, so an empty action makes the button retry.
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.no_connection));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable head, JSONObject response) {
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.no_connection));
            }
        });
    }

    /**
     * Every child of star_holder must carry an integer tag; parseInt runs on each of them.
     */
    public void selectRating(View v) {
        if (v instanceof ImageView) {
            // The tapped star's tag becomes the rating, so the tag values set the rating range.
            rating = Integer.parseInt(v.getTag().toString());
            LinearLayout ll = findViewById(R.id.star_holder);
            for (int i = 0; i < ll.getChildCount(); i++) {
                View v_ = ll.getChildAt(i);
                // Every star whose tag is at most the rating is filled. For example, rating 3 over
                // tags 1 to 5 fills stars 1 to 3 and empties stars 4 and 5.
                if (Integer.parseInt(v_.getTag().toString()) <= rating) {
                    // Set Full Star
                    v_.setBackgroundResource(R.drawable.star_filled);
                } else {
                    // Set Empty Star
                    v_.setBackgroundResource(R.drawable.star_empty);
                }
            }
        }
    }

    public void submitReview() {
        // The length check runs on the trimmed text, so spaces at either end do not count toward
        // the minimum.
        String body = body_txt.getText().toString().trim();
        if (rating > 0 && !body.isEmpty()) {
            // A body must have at least 20 characters after trimming. For example, "Good dealer"
            // has 11 and is refused before any request is made.
            if (body.length() < 20) {
                Utilities.showDialog(this, getResources().getString(R.string.write_your_review_limit));
                return;
            }
            progressDialog.show();

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("rating", rating);
                // entity 1 together with entity_id tells the server the review belongs to this
                // dealer, the same 1 that getReviews uses in its path.
                jsonParams.put("entity_id", dealer_id);
                jsonParams.put("entity", 1);
                jsonParams.put("body", body);
            } catch (JSONException e) {
            }

            ApiRestClient.postJsonBody(this, "/review", jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome")) {
                            // A reply with any outcome other than "success" shows no message; the
                            // dialog is simply hidden and the screen stays open for another try.
                            if (response.getString("outcome").equals("success")) {
                                Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_sent));
                                // RESULT_OK tells the calling screen that a review was stored.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    }
                    // These two calls run on every path through this callback, including after
                    // finish().
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An array answer shows the "sent" toast but neither sets a result nor closes
                    // the screen.
                    Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_sent));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    try {
                        // When the server sends outcome "error", its data.user_message is shown to
                        // the user as it is. Any other failure body gets the generic message.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("error")) {
                            JSONObject response_data = response.getJSONObject("data");
                            Utilities.showDialog(ReviewsAddActivity.this, response_data.getString("user_message"));
                        } else {
                            Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    }
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
                    Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }
            });
        } else {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_all_fields));
        }
    }

    /**
     * Uses the same rating and 20-character checks as submitReview but updates the existing review
     * through PATCH. It depends on getReviews having stored that review's id in review_id.
     */
    public void editReview() {
        String body = body_txt.getText().toString().trim();
        if (rating > 0 && !body.isEmpty()) {
            if (body.length() < 20) {
                Utilities.showDialog(this, getResources().getString(R.string.write_your_review_limit));
                return;
            }
            progressDialog.show();

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("rating", rating);
                // The id of the user's own review, as loaded by getReviews.
                jsonParams.put("id", review_id);
                jsonParams.put("entity", 1);
                jsonParams.put("entity_id", dealer_id);
                jsonParams.put("body", body);
            } catch (JSONException e) {
            }

            ApiRestClient.patchJsonBody(this, "/review", jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome")) {
                            if (response.getString("outcome").equals("success")) {
                                // Only the toast wording differs from submitReview; the result and
                                // finish step work the same way.
                                Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_edited));
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    }
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_edited));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("error")) {
                            JSONObject response_data = response.getJSONObject("data");
                            Utilities.showDialog(ReviewsAddActivity.this, response_data.getString("user_message"));
                        } else {
                            Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    }
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
                    Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_unable_sent));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ReviewsAddActivity.this);
                }
            });
        } else {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_all_fields));
        }
    }

    /**
     * Replies need no rating and have no minimum length. Only an empty text, after trimming, is
     * refused.
     */
    public void replyReview() {
        String body = body_txt.getText().toString().trim();
        if (body.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.reply_cannot_be_empty));
            return;
        }
        progressDialog.show();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", review_id);
            jsonParams.put("entity", 1);
            jsonParams.put("entity_id", dealer_id);
            // The reply text is sent under "reply", not "body".
            jsonParams.put("reply", body);
        } catch (JSONException e) {
        }

        // review_id appears both in the path and as "id" in the JSON body.
        ApiRestClient.postJsonBody(this, "/review/" + review_id + "/reply", jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_sent));
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_unable_sent));
                }
                progressDialog.hide();
                Utilities.hideKeyboard(ReviewsAddActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_sent));
                progressDialog.hide();
                Utilities.hideKeyboard(ReviewsAddActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("error")) {
                        JSONObject response_data = response.getJSONObject("data");
                        Utilities.showDialog(ReviewsAddActivity.this, response_data.getString("user_message"));
                    } else {
                        Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_unable_sent));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_unable_sent));
                }
                progressDialog.hide();
                Utilities.hideKeyboard(ReviewsAddActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(R.string.review_reply_unable_sent));
                progressDialog.hide();
                Utilities.hideKeyboard(ReviewsAddActivity.this);
            }
        });
    }

    /**
     * Required by ReviewsAdapter.OnItemClicked; taps on adapter items do nothing on this screen.
     */
    @Override
    public void onItemClick(int p, JSONObject item) {
    }

    /**
     * A menu with the reply button
     *
     * @param menu reference to menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reply, menu);
        // The item is stored so that getReviews can change its title when its answer comes after
        // the menu is built.
        menu_item_reply = menu.findItem(R.id.menu_item_reply);
        // The answer may have come before the menu was built.
        if (action.equals("edit")) menu_item_reply.setTitle(R.string.save);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action decides which request the single menu button sends. Empty asks the server
        // for the user's review again, and "add" submits a new review.
        switch (action) {
            case "edit":
                editReview();
                break;
            case "reply":
                replyReview();
                break;
            case "":
                getReviews(dealer_id);
                break;
            case "add":
            default:
                submitReview();
                break;
        }
        // After dispatching, the result of the superclass handler is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the analytics screen name each time the screen comes to the foreground; null keeps
        // the default class name.
        mFirebaseAnalytics.setCurrentScreen(this, "Отзывы", null /* class override */);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down, so its window is not left
        // attached to a destroyed activity.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly without setting a result, so the caller receives the
        // default canceled result.
        finish();
    }
}
