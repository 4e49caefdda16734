/*
 * Shows a review list in a RecyclerView. The list mixes three kinds of rows: a rating summary
 * header (a TopRating item), the viewer's own review (a UserReviewModel item) and other reviews
 * stored as plain JSONObjects. getItemViewType turns each item into a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills review rows. The
 * header and own-review rows read the static TopRating.data and UserReviewModel.data instead of
 * the list element. The is_owner flag set by setParams decides whether reply buttons appear on
 * later binds. The reply, edit and delete handlers cast context to ReviewsActivity, so the adapter
 * must be built with that activity.
 */
package com.selbevia.mashinakg.reviews;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.models.TopRating;
import com.selbevia.mashinakg.models.UserReviewModel;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.koushikdutta.ion.Ion;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each element is a TopRating, a UserReviewModel or a JSONObject review; binding handles only
     * these three kinds.
     */
    private final List<Object> dataset;
    private final Context context;
    /**
     * Stays false until setParams reads is_owner, and only rows bound afterwards show the reply
     * button.
     */
    private boolean is_owner = false;
    private String body;
    private int rating;

    public ReviewsAdapter(Context context, List<Object> dataset) {
        this.context = context;
        this.dataset = dataset;
    }

    // Negative view types mark the rating header and the user's own review
    @Override
    public int getItemViewType(int position) {

        // Example: header at 0, own review at 1, plain review at 2 give types -3, -4 and 2.
        Object item = dataset.get(position);

        if (item instanceof TopRating)
            return -3;

        if (item instanceof UserReviewModel)
            return -4;

        // Each plain review gets its own non-negative type, so RecyclerView only reuses a holder
        // for a row at the same position; onCreateViewHolder sends every non-negative type to
        // row_review_item.
        return position;
    }

    public void setOnClick(OnItemClicked onItemClicked) {
    }

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject data);
    }

    /**
     * Only is_owner is stored; the two getInt results are discarded. A missing or malformed key is
     * printed and ignored, and is_owner keeps whatever was assigned before the failure.
     */
    public void setParams(JSONObject jsonObject) {
        try {
            is_owner = jsonObject.getBoolean("is_owner");
            jsonObject.getInt("dealer_id");
            jsonObject.getInt("id");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder builds its whole content in its constructor, so nothing is left to
        // bind later.
        if (viewType == -3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_top_rating, parent, false);
            return new TopRatingHolder(view);
        }

        // -4 inflates the own-review layout and anything else the generic review row; both use
        // ReviewItemHolder, whose fields may be null when a layout lacks a view.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == -4 ? R.layout.row_user_review_item : R.layout.row_review_item, parent, false);
        ReviewItemHolder viewHolder = new ReviewItemHolder(view);
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {

            Object filteredObj = dataset.get(position);

            // The header was filled when its holder was created, so binding skips it.
            if (filteredObj instanceof TopRating) {
                return;
            }


            JSONObject data;

            if (filteredObj instanceof UserReviewModel) {
                // The own review is read from the static UserReviewModel.data, not from the list
                // element.
                data = UserReviewModel.data;

                // A moderated value of 0 shows an alert: with a reject_reason it shows the reason
                // in bold between two resource strings, tinted through HTML; without one it shows
                // the review_moderating text.
                if (data.getInt("moderated") == 0) {
                    if (!data.isNull("reject_reason")) {
                        String text =
                                context.getResources().getString(R.string.review_reject_first) + " <b>" + data.getString("reject_reason") + "</b><br>" + context.getResources().getString(R.string.review_reject_second);

                        Spanned html = Html.fromHtml("<font color='#8a6d3b'>" + text + "</font>");
                        SpannableStringBuilder finalText = new SpannableStringBuilder(html);
                        ((ReviewItemHolder) holder).review_alert.setText(finalText);

                    } else {
                        String text = context.getResources().getString(R.string.review_moderating);
                        ((ReviewItemHolder) holder).review_alert.setText(text);
                    }
                    ((ReviewItemHolder) holder).review_alert.setVisibility(View.VISIBLE);
                } else {
                    ((ReviewItemHolder) holder).review_alert.setVisibility(View.GONE);
                }
            } else
            {
                ((ReviewItemHolder) holder).review_alert.setVisibility(View.GONE);
                // Plain reviews hide the alert, which a reused holder might otherwise still show.
                data = (JSONObject) filteredObj;
            }

            // Tapping the author opens the company page when dealer_id is present and non-null,
            // and otherwise the seller's ads by user_hash.
            if (((ReviewItemHolder) holder).user_info_holder != null)
                ((ReviewItemHolder) holder).user_info_holder.setOnClickListener(view -> {
                    try {
                        Intent intent = null;
                        if (data.has("dealer_id") && !data.isNull("dealer_id")) {
                            intent = new Intent(context, CompanyDetailActivity.class);
                            intent.putExtra("dealer_id", data.getInt("dealer_id"));
                        }
                        else
                        {
                            intent = new Intent(context, AdsSellerActivity.class);
                            intent.putExtra("user_hash", data.getString("user_hash"));
                        }
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            // The reply button shows only when the viewer owns the page and the review has no
            // reply yet. A missing "reply" key throws here and ends binding for this row.
            if (((ReviewItemHolder) holder).reply_btn != null)
                if (is_owner && data.getString("reply").isEmpty()) {
                    ((ReviewItemHolder) holder).reply_btn.setVisibility(View.VISIBLE);
                    ((ReviewItemHolder) holder).reply_btn.setOnClickListener(view -> {
                        // The reply opens ReviewsAddActivity with the review id and the entity id
                        // as dealer_id, using request code 1 so ReviewsActivity can handle the
                        // result.
                        try {
                            Intent intent = new Intent(context, ReviewsAddActivity.class);
                            intent.putExtra("review_id", data.getInt("id"));
                            intent.putExtra("dealer_id", data.getInt("entity_id"));
                            ((ReviewsActivity) context).startActivityForResult(intent, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } else
                    ((ReviewItemHolder) holder).reply_btn.setVisibility(View.GONE);

            // The review id is stored as a tag so the delete listener set in the holder
            // constructor can read it back.
            if (((ReviewItemHolder) holder).delete_btn != null)
                ((ReviewItemHolder) holder).delete_btn.setTag(data.getInt("id"));

            ((ReviewItemHolder) holder).review_txt.setText(data.getString("body"));
            ((ReviewItemHolder) holder).created_txt.setText(Utilities.parseToHumanDate(data.getString("created_at")));

            String name;
            String picture;

            // A non-null dealer_name means the review shows the dealer's name and image; otherwise
            // the user's name is used, with the generic user string when that name is empty.
            if (data.has("dealer_name") && !data.isNull("dealer_name")) {
                name = data.getString("dealer_name");
                picture = data.getString("dealer_image");
            } else {
                name = data.getString("user_name").isEmpty() ? context.getResources().getString(R.string.user) : data.getString("user_name");
                picture = data.getString("user_image");
            }

            ((ReviewItemHolder) holder).username_txt.setText(name);

            int placeholder = R.drawable.account_avatar_ic;
            // The avatar placeholder also serves as the error image when the load fails.
            Ion.with(((ReviewItemHolder) holder).user_image).placeholder(placeholder).error(placeholder).load(picture);
            ((ReviewItemHolder) holder).user_image.setTag(data.toString());

            // The rating arrives as a string. Math.round decides the filled stars: 3.5 gives four
            // filled and one empty, 3.4 gives three.
            final float rateFloat = Float.parseFloat(data.getString("rating"));

            // All five stars share this one LayoutParams object; each is 11dp square with a 3dp
            // right margin.
            LinearLayout.LayoutParams starParam = new LinearLayout.LayoutParams(Utilities.dpToPx(context, 11), Utilities.dpToPx(context, 11));
            ((ReviewItemHolder) holder).star_holder.removeAllViews();

            for (int i = 1; i <= 5; i++) {
                ImageView starView = new ImageView(context);
                starParam.setMargins(0, 0, Utilities.dpToPx(context, 3), 0);
                starView.setImageResource(i <= Math.round(rateFloat) ? R.drawable.star_filled : R.drawable.star_empty);
                starView.setLayoutParams(starParam);
                ((ReviewItemHolder) holder).star_holder.addView(starView);
            }

            ((ReviewItemHolder) holder).reply_holder.removeAllViews();

            // A reply is drawn by inflating a second review row inside reply_holder, then hiding
            // its own reply area, stars and alert.
            if (data.has("reply") && !data.getString("reply").isEmpty()) {
                ((ReviewItemHolder) holder).reply_holder.setVisibility(View.VISIBLE);
                // Inflating with a null parent drops the layout params of the XML root.
                View innerView = LayoutInflater.from(context).inflate(R.layout.row_review_item, null);

                innerView.findViewById(R.id.reply_holder).setVisibility(View.GONE);
                innerView.findViewById(R.id.star_holder).setVisibility(View.GONE);
                innerView.findViewById(R.id.review_alert).setVisibility(View.GONE);

                TextView innerUsernameTxt = innerView.findViewById(R.id.username_txt);
                TextView innerReviewTxt = innerView.findViewById(R.id.review_txt);
                TextView innerCreatedTxt = innerView.findViewById(R.id.created_txt);
                ImageView innerImageView = innerView.findViewById(R.id.user_image);

                String innerName;
                String innerPicture;

                // The reply author follows the same dealer-or-user rule as the review author,
                // using the reply_ fields.
                if (data.has("reply_dealer_name") && !data.isNull("reply_dealer_name")) {
                    innerName = data.getString("reply_dealer_name");
                    innerPicture = data.getString("reply_dealer_image");
                } else {
                    innerName = data.getString("reply_user_name").isEmpty() ? context.getResources().getString(R.string.user) : data.getString("reply_user_name");
                    innerPicture = data.getString("reply_user_image");
                }

                innerUsernameTxt.setText(innerName);
                Ion.with(innerImageView).placeholder(placeholder).error(placeholder).load(innerPicture);
                innerImageView.setTag(data.toString());
                innerReviewTxt.setText(data.getString("reply"));
                innerCreatedTxt.setText(Utilities.parseToHumanDate(data.getString("reply_created_at")));

                ((ReviewItemHolder) holder).reply_holder.addView(innerView);
            } else {
                ((ReviewItemHolder) holder).reply_holder.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Only JSON errors are caught; the row stays partly bound with whatever was set before
            // the failure.
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * Caches the row's views once. reply_btn, delete_btn, user_info_holder and the edit view exist
     * only in some layouts and are null checked before use.
     */
    public class ReviewItemHolder extends RecyclerView.ViewHolder {
        private final LinearLayout user_info_holder;


        private final TextView review_txt;
        private final TextView created_txt;
        private final LinearLayout star_holder;
        private final LinearLayout reply_holder;
        private final TextView review_alert;

        private final ImageView user_image;
        private final TextView username_txt;

        private final TextView reply_btn;
        private final TextView delete_btn;

        public ReviewItemHolder(@NonNull View itemView) {
            super(itemView);

            user_info_holder = itemView.findViewById(R.id.user_info_holder);

            user_image = itemView.findViewById(R.id.user_image);
            username_txt = itemView.findViewById(R.id.username_txt);

            review_txt = itemView.findViewById(R.id.review_txt);
            created_txt = itemView.findViewById(R.id.created_txt);
            star_holder = itemView.findViewById(R.id.star_holder);
            reply_holder = itemView.findViewById(R.id.reply_holder);
            review_alert = itemView.findViewById(R.id.review_alert);

            TextView review_edit = itemView.findViewById(R.id.review_edit);
            reply_btn = itemView.findViewById(R.id.review_reply);
            delete_btn = itemView.findViewById(R.id.review_delete);

            // Edit opens ReviewsAddActivity for the entity of the user's own review, with no
            // review id and request code 1.
            if (review_edit != null)
                review_edit.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(context, ReviewsAddActivity.class);
                        intent.putExtra("dealer_id", UserReviewModel.data.getInt("entity_id"));
                        ((ReviewsActivity) context).startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            // The tag holds the review id set during binding; it is parsed back to an int for the
            // delete dialog.
            if (delete_btn != null)
                delete_btn.setOnClickListener(view -> ((ReviewsActivity) context).showDeleteDialog(Integer.parseInt(view.getTag().toString())));
        }
    }

    /**
     * Builds the rating header once, in the constructor, from the static TopRating.data. Later
     * changes to that object need a new holder to appear.
     */
    public class TopRatingHolder extends RecyclerView.ViewHolder {

        public TopRatingHolder(@NonNull View itemView) {
            super(itemView);

            try {
                JSONObject data = TopRating.data;
                JSONObject ratings = data.getJSONObject("review_rating");
                // Read before the nulls below are replaced; optInt falls back to 0 when the value
                // is absent or not a number.
                int review_count = data.optInt("review_count", 0);
                LayoutInflater inflater = LayoutInflater.from(context);
                final LinearLayout top_rating_header_lt = (LinearLayout) itemView.findViewById(R.id.top_rating_header_lt);
                LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(Utilities.dpToPx(context, 11), Utilities.dpToPx(context, 11));

                // Adds one bar per star level, from 5 down to 1. review_rating must hold keys "5"
                // to "1". The first bar gets a 15dp top margin and the others 3dp.
                for (int i = 5; i >= 1; i--) {
                    View view = inflater.inflate(R.layout.rating_bars, null);
                    LinearLayout star_holder = (LinearLayout) view.findViewById(R.id.star_holder);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, i == 5 ? Utilities.dpToPx(context, 15) : Utilities.dpToPx(context, 3), 0, 0);
                    view.setLayoutParams(layoutParams);

                    // Bar length is the integer percentage of all reviews: 3 of 8 gives 300 / 8 =
                    // 37. A review_count of 0 gives an empty bar instead of a division by zero.
                    int rating_cnt = ratings.getInt(String.valueOf(i));

                    ((TextView) view.findViewById(R.id.reviews_count)).setText(Integer.toString(rating_cnt));
                    ((LinearProgressIndicator) view.findViewById(R.id.rating_bar)).setProgress(review_count > 0 ? rating_cnt * 100 / review_count : 0);

                    // The bar for level i shows i filled stars, so the level-4 bar has four filled
                    // and one empty.
                    for (int j = 1; j <= 5; j++) {
                        ImageView starView = new ImageView(context);
                        starParams.setMargins(0, 0, Utilities.dpToPx(context, 3), 0);
                        starView.setImageResource(j <= i ? R.drawable.star_filled : R.drawable.star_empty);
                        starView.setLayoutParams(starParams);

                        star_holder.addView(starView);
                    }

                    top_rating_header_lt.addView(view);
                }

                LinearLayout rating_lt = (LinearLayout) itemView.findViewById(R.id.rating_lt);

                // Null rating and review_count are replaced with 0 in the shared TopRating.data,
                // so the parsing below and other readers see numbers.
                if (data.isNull("rating")) {
                    data.put("rating", 0);
                }

                if (data.isNull("review_count")) {
                    data.put("review_count", 0);
                }

                // Keeps at most one decimal and always uses '.' whatever the locale: 4.0 shows as
                // "4" and 4.36 as "4.4".
                DecimalFormat formatter = new DecimalFormat("0.#");
                DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                formatter.setDecimalFormatSymbols(symbols);

                final float rateFloat = Float.parseFloat(data.getString("rating"));

                TableRow tableRow = (TableRow) rating_lt.findViewById(R.id.rating_value_tr);
                tableRow.removeAllViews();
                TextView rating_score_txt = (TextView) itemView.findViewById(R.id.rating_score_txt);

                // A zero rating hides the numeric score. Its stars get a 5px bottom margin
                // instead.
                if (rateFloat == 0) {
                    rating_score_txt.setVisibility(View.GONE);
                } else {
                    rating_score_txt.setText(formatter.format(Double.parseDouble(String.valueOf(rateFloat))));
                }

                TableRow.LayoutParams starParam = new TableRow.LayoutParams(Utilities.dpToPx(context, 16), Utilities.dpToPx(context, 16));

                // Each star is 16dp; the filled count uses the same rounding as the review rows.
                for (int i = 1; i <= 5; i++) {
                    ImageView starView = new ImageView(context);
                    starParam.setMargins(0, 0, Utilities.dpToPx(context, 3), rateFloat == 0 ? 5 : 0);
                    starView.setImageResource(i <= Math.round(rateFloat) ? R.drawable.star_filled : R.drawable.star_empty);
                    starView.setLayoutParams(starParam);
                    tableRow.addView(starView);
                }

                // The count picks the plural form and also fills the number into the text.
                String reviews_count = context.getResources().getQuantityString(R.plurals.review_count, data.getInt("review_count"), data.getInt("review_count"));
                ((TextView) rating_lt.findViewById(R.id.rating_rate_count_txt)).setText(reviews_count);

                rating_lt.setVisibility(View.VISIBLE);

                // With no rating yet, a tap sends a logged-out user to login, tagged with the
                // reviews entry point, and a logged-in user to write the first review. With a
                // rating, it opens the review list for the dealer id, passed as a JSON string.
                rating_lt.setOnClickListener(view -> {
                    try {
                        Intent intent;
                        if (rateFloat == 0) {
                            if (!SharedData.isLoggedIn) {
                                intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("entry_point", "entry_reviews_rating");
                                context.startActivity(intent);
                                return;
                            }
                            intent = new Intent(context, ReviewsAddActivity.class);
                            intent.putExtra("dealer_id", data.getInt("id"));
                        } else {
                            intent = new Intent(context, ReviewsActivity.class);
                            JSONObject extras = new JSONObject();
                            extras.put("dealer_id", data.getInt("id"));
                            intent.putExtra("data", extras.toString());
                        }
                        context.startActivity(intent);
                    } catch (JSONException ignored) {
                    }
                });
            } catch (Exception e) {
                // Any failure is only logged, leaving the header partly built.
                Log.d("MyActivity", "Exception = " + e);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header and own-review items count as rows like any review.
        return dataset.size();
    }
}
