/*
 * Binds a list of JSON ad records to cards in a RecyclerView. Each card gets a title and
 * description, an optional price, a thumbnail loaded through Ion with a day or night placeholder,
 * and a dealer row that opens CompanyDetailActivity. It also sets a video icon, VIP and urgent
 * badges, and a background color. Taps on a card go to the listener stored by setOnClick, which is
 * a static field shared by every instance of this adapter, so it must be set before the first tap.
 */
package com.selbevia.mashinakg;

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

import com.selbevia.mashinakg.common.Utilities;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarPartsAdapter extends RecyclerView.Adapter<SimilarPartsAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Kept by reference and not copied, so a caller that changes this list must notify the adapter
     * itself.
     */
    private final List<JSONObject> adArray;
    /**
     * Static, so a later setOnClick on any adapter instance replaces the listener for all of them.
     */
    private static OnItemClicked onClick;
    private final Context context;

    public SimilarPartsAdapter(Context context, List<JSONObject> adArray) {
        this.inflater = LayoutInflater.from(context);
        this.adArray = adArray;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.similar_ad_card_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A null entry returns before any view is touched, so the recycled holder keeps
            // whatever it showed last.
            JSONObject adData = adArray.get(position);
            if ( adData == null ) {
                return;
            }

            // getString throws JSONException when a key is missing; the empty catch below then
            // skips the rest of this binding, leaving later views as they were.
            String title = adData.getString("name");
            // Price shows only when price_id exists and is not the text "0"; price_default is
            // shown in bold, followed by a comma and price_other.
            if ( adData.has("price_id") && !adData.getString("price_id").equals("0") ) {
                holder.price_txt.setVisibility(View.VISIBLE);
                String html = "<b>" + adData.getString("price_default") + "</b>, " + adData.getString("price_other");
                holder.price_txt.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // Both branches set visibility because holders are reused, and a hidden price must
                // not reappear from an earlier row.
                holder.price_txt.setVisibility(View.GONE);
            }
            String description = adData.getString("description");

            holder.title_txt.setText(title);
            holder.description_txt.setText(description);

            // The same drawable serves while the image loads and when loading fails.
            int placeholder;
            if ( Utilities.isNightMode(context) ) {
                placeholder = R.drawable.no_image_square_dark;
            } else {
                placeholder = R.drawable.no_image_square;
            }
            Ion.with(holder.thumbnail_img)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .load(adData.getString("imageUrl"));

            // Android's getString turns a JSON null into the text "null", so this check hides the
            // dealer row for a null name as well as an empty one.
            if ( !adData.getString("dealer_name").equals("null") &&
                    !adData.getString("dealer_name").equals("") ) {
                holder.seller_layout.setVisibility(View.VISIBLE);
                holder.seller_txt.setText(adData.getString("dealer_name"));
                // The dealer id is kept as the view's tag so the listener reads it from the
                // clicked view; it must be an integer string for parseInt below.
                holder.seller_layout.setTag(adData.getString("dealer_id"));
                holder.seller_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SimilarPartsAdapter.this.context, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                        SimilarPartsAdapter.this.context.startActivity(intent);
                    }
                });
            } else {
                holder.seller_layout.setVisibility(View.GONE);
            }

            // The video icon needs both the URL and the thumbnail to be non-null and non-empty.
            if ( !adData.isNull("video_url")
                    && !adData.isNull("video_thumbnail")
                    && adData.getString("video_url").length() > 0
                    && adData.getString("video_thumbnail").length() > 0 ) {
                holder.youtube_ico.setVisibility(View.VISIBLE);
            } else {
                holder.youtube_ico.setVisibility(View.GONE);
            }
            // Both badges are hidden first, then shown only for a value of 1, so a reused card
            // never keeps a badge from another ad.
            holder.vip_img.setVisibility(View.GONE);
            holder.urgent_ad_layout.setVisibility(View.GONE);
            if ( !adData.isNull("is_vip") && adData.getInt("is_vip") == 1 ) {
                holder.vip_img.setVisibility(View.VISIBLE);
            }
            if ( !adData.isNull("is_urgent") && adData.getInt("is_urgent") == 1 ) {
                holder.urgent_ad_layout.setVisibility(View.VISIBLE);
            }
            // set background color
            if ( Utilities.isNightMode(context) && !adData.isNull("ad_dark_color") && !adData.getString("ad_dark_color").isEmpty() ) {
                // Color.parseColor needs a string it accepts, such as "#RRGGBB". The order is: the
                // dark color in night mode, then ad_color in either mode, then white.
                holder.card_view.setCardBackgroundColor(Color.parseColor(adData.getString("ad_dark_color")));
            } else if ( !adData.isNull("ad_color") && !adData.getString("ad_color").isEmpty() ) {
                holder.card_view.setCardBackgroundColor(Color.parseColor(adData.getString("ad_color")));
            } else {
                holder.card_view.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public int getItemCount() {
        // Null entries are counted too; they bind as blank and reused cards.
        return adArray.size();
    }

    public void setOnClick(OnItemClicked onClickListener) {
        SimilarPartsAdapter.onClick = onClickListener;
    }

    public interface OnItemClicked {
        void onSimilarItemClick(int position, JSONObject object);
    }

    /**
     * An inner class, so the click handler reads this adapter's adArray directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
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
        private ImageView autoup_img;
        private ImageView color_img;
        private ImageView urgent_img;
        private ImageView top_img;
        private ImageView user_image;
        private TextView published_txt;
        private TextView location_txt;
        private ImageView upped_at_icon;

        public ViewHolder(View itemView) {
            super(itemView);
            card_view = (CardView) itemView.findViewById(R.id.card_view);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            price_txt = (TextView) itemView.findViewById(R.id.price_txt);
            description_txt = (TextView) itemView.findViewById(R.id.description_txt);

            thumbnail_img = (ImageView) itemView.findViewById(R.id.thumbnail_img);
            urgent_ad_layout = (LinearLayout) itemView.findViewById(R.id.urgent_ad_layout);
            seller_layout = (LinearLayout) itemView.findViewById(R.id.seller_layout);
            // The seller text is looked up inside the seller row rather than the whole card.
            seller_txt = (TextView) seller_layout.findViewById(R.id.seller_txt);
            youtube_ico = (ImageView) itemView.findViewById(R.id.youtube_ico);
            vip_img = (ImageView) itemView.findViewById(R.id.vip_img);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes while the holder is detached or its position is pending,
                    // and such taps are ignored.
                    if ( position == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    JSONObject d = adArray.get(position);
                    onClick.onSimilarItemClick(position, d);
                }
            });
        }
    }

}
