/*
 * Binds part-ad JSON objects to the same similar_ad_card_view card layout used for ads, filling
 * the title, an optional bold price, the description, thumbnail, dealer row, video icon, VIP and
 * urgent markers and a highlight color. Card taps pass the position and JSON object to the
 * OnItemClicked listener registered through setOnClick, while dealer-row taps open
 * CompanyDetailActivity directly. The listener lives in a static field, so every instance of this
 * adapter shares it and the last setOnClick call wins.
 */
package com.selbevia.mashinakg.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is fixed at construction; there is no setter for replacing it.
 */
public class SimilarPartsAdapter extends RecyclerView.Adapter<SimilarPartsAdapter.ViewHolder> {
    private final List<JSONObject> adArray;
    private final LayoutInflater inflater;

    private final Context context;

    /**
     * Static, so a listener set on one adapter also serves taps in every other instance.
     */
    private static OnItemClicked onClick;
    public void setOnClick(OnItemClicked onItemClicked) {
        onClick = onItemClicked;
    }

    /**
     * Only the views that onBindViewHolder touches are looked up; the remaining fields are never
     * assigned here.
     */
    class  ViewHolder extends RecyclerView.ViewHolder {

        private final CardView card_view;
        private final TextView title_txt;
        private final TextView price_txt;
        private final TextView description_txt;
        private final ImageView thumbnail_img;
        private final LinearLayout urgent_ad_layout;
        private final LinearLayout seller_layout;
        private final TextView seller_txt;
        private final ImageView youtube_ico;
        private final ImageView vip_img;
        private ImageView top_img;
        private ImageView autoup_img;
        private ImageView urgent_img;
        private ImageView color_img;
        private ImageView user_image;
        private TextView published_txt;
        private TextView location_txt;
        private ImageView upped_at_icon;

        public ViewHolder (View view) {
            super(view);
            card_view = view.findViewById(R.id.card_view);
            title_txt = view.findViewById(R.id.title_txt);
            price_txt = view.findViewById(R.id.price_txt);
            description_txt = view.findViewById(R.id.description_txt);
            thumbnail_img = view.findViewById(R.id.thumbnail_img);
            urgent_ad_layout = view.findViewById(R.id.urgent_ad_layout);
            seller_layout = view.findViewById(R.id.seller_layout);
            seller_txt = seller_layout.findViewById(R.id.seller_txt);
            youtube_ico = view.findViewById(R.id.youtube_ico);
            vip_img = view.findViewById(R.id.vip_img);

            view.setOnClickListener(view1 -> {
                int itemPosition = getAdapterPosition();
                // NO_POSITION is returned while the row is detached or its position is pending, so
                // such taps are dropped instead of indexing the list with -1.
                if (itemPosition == RecyclerView.NO_POSITION) return;
                final JSONObject jsonObject = adArray.get(itemPosition);
                onClick.onSimilarItemClick(itemPosition, jsonObject);
            });
        }
    }

    public SimilarPartsAdapter(Context context, List<JSONObject> data) {
        inflater = LayoutInflater.from(context);
        adArray = data;
        this.context = context;
    }

    // inflate item layout
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.similar_ad_card_view, viewGroup, false);
        return new ViewHolder(view);
    }

    // set data for item views
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            final JSONObject jsonObject = adArray.get(position);
            if(jsonObject != null) {
                // optString returns an empty string for a missing name or description, so these
                // fields never throw.
                String title     = jsonObject.optString("name");
                if(jsonObject.has("price_id") && !jsonObject.getString("price_id").equals("0")) {
                    String price = "<b>"+jsonObject.getString("price_default")+"</b>, "+jsonObject.getString("price_other");
                    holder.price_txt.setText(HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    holder.price_txt.setVisibility(View.VISIBLE);
                } else {
                    holder.price_txt.setVisibility(View.GONE);
                }
                String description = jsonObject.optString("description");

                holder.title_txt.setText(title);
                holder.description_txt.setText(description);

                int placeholder = Utilities.isNightMode(context) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
                Ion.with(holder.thumbnail_img)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .load(jsonObject.optString("imageUrl"));

                // if part has dealer_name show seller_layout else hide
                if(!jsonObject.isNull("dealer_name") && !jsonObject.getString("dealer_name").isEmpty() && !jsonObject.isNull("dealer_id")) {
                    holder.seller_layout.setVisibility(View.VISIBLE);
                    holder.seller_txt.setText(jsonObject.getString("dealer_name"));
                    // The tag is read back when tapped, so a recycled row opens the dealer it is
                    // currently bound to.
                    holder.seller_layout.setTag(jsonObject.getString("dealer_id"));
                    holder.seller_layout.setOnClickListener(v -> {
                        Intent intent = new Intent(context, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                        context.startActivity(intent);
                    });
                } else {
                    holder.seller_layout.setVisibility(View.GONE);
                }


                // if part has video show youtube ico
                if(!jsonObject.isNull("video_url") && !jsonObject.isNull("video_thumbnail") && jsonObject.getString("video_url").length() > 0
                        && jsonObject.getString("video_thumbnail").length() > 0) {
                    holder.youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    holder.youtube_ico.setVisibility(View.GONE);
                }

                // if part is vip show vip ico
                holder.vip_img.setVisibility(View.GONE);
                // Reset before the checks below because holders are recycled between parts.
                holder.urgent_ad_layout.setVisibility(View.GONE);

                if(!jsonObject.isNull("is_vip") && jsonObject.getInt("is_vip") == 1) {
                    holder.vip_img.setVisibility(View.VISIBLE);
                }

                //showing the urgent text for the part
                if(!jsonObject.isNull("is_urgent") && jsonObject.getInt("is_urgent") == 1) {
                    holder.urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                // set highlight color
                if(Utilities.isNightMode(context) && !jsonObject.isNull("ad_dark_color") && !jsonObject.getString("ad_dark_color").isEmpty()) {
                    holder.card_view.setCardBackgroundColor(Color.parseColor(jsonObject.getString("ad_dark_color")));
                }
                else if(!jsonObject.isNull("ad_color") && !jsonObject.getString("ad_color").isEmpty()) {
                    holder.card_view.setCardBackgroundColor(Color.parseColor(jsonObject.getString("ad_color")));
                } else {
                    // Falls back to white so that a recycled card does not keep the previous
                    // part's highlight.
                    holder.card_view.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                }

            }
        } catch (JSONException ignored) {}
    }

    // get total number of rows
    @Override
    public int getItemCount() {
        // Counts null entries too, and onBindViewHolder skips those.
        return adArray.size();
    }

    /**
     * Receives the adapter position and the tapped part's JSON object.
     */
    public interface OnItemClicked {
        void onSimilarItemClick(int position, JSONObject ad);
    }

}
