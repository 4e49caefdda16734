/*
 * RecyclerView adapter that turns a list of ad JSON objects into cards, using each object's fields
 * to pick the text, badges, background and status rows. Binding shows make, model, year, engine
 * volume and gear box when the object has both "make" and "body", and name and description
 * otherwise; then it loads the thumbnail with Ion and sets the seller row, video icon, badges,
 * card colour and status or pay row. The inner ViewHolder reads the adapter's current list when
 * tapped, so a list swapped in through setData affects clicks as well as binding. A card tap opens
 * AdDetailActivity and logs an analytics event named by refpath, and the pay row opens a pay
 * dialog.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.Utilities;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAdsAdapter extends RecyclerView.Adapter<SimilarAdsAdapter.ViewHolder> {

    private final Activity activity;
    private final Resources resources;
    private final LayoutInflater inflater;
    /**
     * Shared with the ViewHolder listeners, which read it at tap time; must not be null because
     * getItemCount calls size on it, and null entries are skipped by binding.
     */
    private List<JSONObject> adArray;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Used as the Firebase event name logged on each card tap.
     */
    private String refpath;
    /**
     * May be null; card taps then start AdDetailActivity from the activity, so the result goes to
     * the activity instead of the fragment.
     */
    private Fragment fragment;

    public SimilarAdsAdapter(Fragment fragment, Activity activity, List<JSONObject> adArray, FirebaseAnalytics mFirebaseAnalytics, String refpath) {
        this.inflater = LayoutInflater.from(activity);
        this.adArray = adArray;
        this.activity = activity;
        this.resources = this.activity.getResources();
        this.mFirebaseAnalytics = mFirebaseAnalytics;
        this.refpath = refpath;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = this.inflater.inflate(R.layout.similar_ad_card_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Only replaces the list reference; the RecyclerView redraws only after one of the adapter's
     * notify methods is called.
     */
    public void setData(List<JSONObject> adArray) {
        this.adArray = adArray;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject adData = this.adArray.get(position);

            if (adData != null) {
                String title;
                String description;
                // The vehicle layout needs both keys, and getString throws JSONException if model,
                // engine_volume, gear_box, year or a price key is missing, which stops binding at
                // the catch below. Example: year "2015", engine_volume "1.8", gear_box "" gives
                // "2015 <year unit>, 1.8".
                if (adData.has("make") && adData.has("body")) {
                    title = adData.getString("make") + " " + adData.getString("model");
                    String engineVolume = adData.getString("engine_volume").equals("") ? "" : ", " + adData.getString("engine_volume");
                    String vehicleGear = adData.getString("gear_box").equals("") ? "" : ", " + adData.getString("gear_box");
                    description = adData.getString("year") + " " + this.resources.getString(R.string.year_unit) + engineVolume + vehicleGear;
                    // Vehicle prices are plain text "default, other"; generic ads below use HTML
                    // to make the default price bold.
                    String bidPrice = adData.getString("price_default") + ", " + adData.getString("price_other");
                    holder.price_txt.setText(bidPrice);
                    holder.price_txt.setVisibility(View.VISIBLE);
                } else {
                    description = adData.getString("description");
                    title = adData.getString("name");
                    // getString coerces a numeric price_id to text, so both 0 and "0" hide the
                    // price, as does a missing price_id.
                    if (adData.has("price_id") && !adData.getString("price_id").equals("0")) {
                        String price = "<b>" + adData.getString("price_default") + "</b>, " + adData.getString("price_other");
                        holder.price_txt.setText(HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        holder.price_txt.setVisibility(View.VISIBLE);
                    } else {
                        holder.price_txt.setVisibility(View.GONE);
                    }
                }

                holder.title_txt.setText(title);
                holder.description_txt.setText(description);

                // The same placeholder is used while loading and on load error, picked by night
                // mode so it matches the theme.
                int placeholderId = R.drawable.no_image_square;
                if (Utilities.isNightMode(activity)) {
                    placeholderId = R.drawable.no_image_square_dark;
                }
                Ion.with(holder.thumbnail_img)
                        .placeholder(placeholderId)
                        .error(placeholderId)
                        .load(adData.getString("imageUrl"));

                // add seller name if exists and dealer id for detail tapping ----------------------------------//
                String sellerName = adData.getString("dealer_name");
                // Android's JSONObject.getString returns the text "null" for a JSON null, so this
                // check hides the seller row for both null and empty names.
                if (!sellerName.equals("null") && !sellerName.equals("")) {
                    holder.seller_layout.setVisibility(View.VISIBLE);
                    holder.seller_txt.setText(adData.getString("dealer_name"));
                    // dealer_id travels as the view tag and is parsed back to int on tap, so it
                    // must be numeric text.
                    holder.seller_layout.setTag(adData.getString("dealer_id"));
                    holder.seller_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, CompanyDetailActivity.class);
                            intent.putExtra("dealer_id", Integer.parseInt(view.getTag().toString()));
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    holder.seller_layout.setVisibility(View.GONE);
                }

                // The video icon shows only when both the video URL and its thumbnail are present
                // and non-empty.
                if ((!adData.isNull("video_url") && !adData.isNull("video_thumbnail")) && (adData.getString("video_url").length() > 0 && adData.getString("video_thumbnail").length() > 0)) {
                    holder.youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    holder.youtube_ico.setVisibility(View.GONE);
                }

                //add VIP ICON if exists ----------------------------------//
                holder.vip_img.setVisibility(View.GONE);
                // Views are recycled, so every badge is hidden first and only those this ad needs
                // are shown again.
                holder.urgent_ad_layout.setVisibility(View.GONE);
                holder.premiere_img.setVisibility(View.GONE);

                // Premium wins over VIP, so an ad flagged as both shows only the premium badge;
                // the urgent badge below is independent of both.
                if (!adData.isNull("is_premium") && (adData.getInt("is_premium") == 1)) {
                    holder.premiere_img.setVisibility(View.VISIBLE);
                } else if (!adData.isNull("is_vip") && adData.getInt("is_vip") == 1) {
                    holder.vip_img.setVisibility(View.VISIBLE);
                }

                if (!adData.isNull("is_urgent") && (adData.getInt("is_urgent") == 1)) {
                    holder.urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                // add Ad color and VIP gradient background ----------------------------------//
                if (!adData.isNull("ad_color") && !adData.isNull("ad_dark_color")) {
                    // A full ad_color pair takes priority over a gradient; Color.parseColor throws
                    // IllegalArgumentException on a malformed colour string.
                    int adColor;
                    if (Utilities.isNightMode(activity)) {
                        adColor = Color.parseColor(adData.getString("ad_dark_color"));
                    } else {
                        adColor = Color.parseColor(adData.getString("ad_color"));
                    }
                    // Clears any gradient left on this recycled card, since a background drawable
                    // would otherwise cover the card colour.
                    holder.card_view.setBackground(null);
                    holder.card_view.setCardBackgroundColor(adColor);
                } else if ((!adData.isNull("premium_gradient") && !adData.isNull("premium_dark_gradient"))) {
                    List<String> items;
                    if (Utilities.isNightMode(activity)) {
                        // Splits on commas with any surrounding spaces, so "#FFAA00 , #FF5500"
                        // gives two items; only the first two are used, and fewer than two throws
                        // IndexOutOfBoundsException.
                        items = Arrays.asList(adData.getString("premium_dark_gradient").split("\\s*,\\s*"));
                    } else {
                        items = Arrays.asList(adData.getString("premium_gradient").split("\\s*,\\s*"));
                    }
                    int[] colors = new int[]{Color.parseColor(items.get(0)), Color.parseColor(items.get(1))};
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    holder.card_view.setBackground(gradient);
                } else { //--------------  установка при отсутствии цвета и градиента ------------//
                    holder.card_view.setBackground(null);
                    holder.card_view.setCardBackgroundColor(this.activity.getResources().getColor(R.color.white));
                }

                // Reset for recycling; it is shown again below only for statuses other than 1 and
                // 4.
                holder.ad_status_lt.setVisibility(View.GONE);

                // Status 4 shows the pay row; status 1 shows neither row; any other status shows
                // its name from Utilities and hides the seller row even if it was made visible
                // above.
                if (adData.getInt("status") == 4) {
                    holder.pay_lt.setVisibility(View.VISIBLE);
                } else {
                    holder.pay_lt.setVisibility(View.GONE);
                    if (adData.getInt("status") != 1) {
                        String statusText = Utilities.getAdStatusNameById(activity, adData.getInt("status"));
                        ((TextView)holder.ad_status_lt.findViewById(R.id.ad_status_txt)).setText(statusText.trim());
                        holder.ad_status_lt.setVisibility(View.VISIBLE);
                        holder.seller_layout.setVisibility(View.GONE);
                    }
                }
            }

        } catch (JSONException ex) {
            // Only JSONException is caught, so a missing key leaves the row partly bound from this
            // or an earlier ad.
            Log.d("MyActivity", "SimilarAdsAdapter JSONException() ex = " + ex);
        }
    }

    @Override
    public int getItemCount() {
        return this.adArray.size();
    }

/**
 * Inner, not static, so its listeners can read the adapter's adArray, activity and fragment.
 */
class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView top_img;
    private ImageView urgent_img;
    private ImageView color_img;
    private ImageView autoup_img;
    private ImageView upped_at_icon;
    private TextView location_txt;
    private TextView published_txt;
    private ImageView user_image;
    private final CardView card_view;
    private final TextView title_txt;
    private final TextView price_txt;
    private final TextView description_txt;
    private final ImageView thumbnail_img;
    private final LinearLayout seller_layout;
    private final TextView seller_txt;
    private final ImageView youtube_ico;
    private final ImageView vip_img;
    private final ImageView premiere_img;

    private final LinearLayout urgent_ad_layout;
    private LinearLayout pay_lt;
    private LinearLayout ad_status_lt;

    public ViewHolder(View itemView) {
        super(itemView);
        // A tap anywhere on the card goes to this holder's onClick below.
        itemView.setOnClickListener(this);
        this.card_view = itemView.findViewById(R.id.card_view);
        this.title_txt = itemView.findViewById(R.id.title_txt);
        this.price_txt = itemView.findViewById(R.id.price_txt);
        this.description_txt = itemView.findViewById(R.id.description_txt);
        this.thumbnail_img = itemView.findViewById(R.id.thumbnail_img);
        this.urgent_ad_layout = itemView.findViewById(R.id.urgent_ad_layout);
        this.seller_layout = itemView.findViewById(R.id.seller_layout);
        // The seller name view is looked up inside seller_layout rather than the whole card.
        this.seller_txt = seller_layout.findViewById(R.id.seller_txt);
        this.youtube_ico = itemView.findViewById(R.id.youtube_ico);
        this.vip_img = itemView.findViewById(R.id.vip_img);
        this.premiere_img = itemView.findViewById(R.id.premiere_img);
        this.pay_lt = itemView.findViewById(R.id.pay_lt);
        this.ad_status_lt = itemView.findViewById(R.id.ad_status_lt);
        this.pay_lt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Position is taken at tap time so the ad comes from the current list, not the
                    // one bound earlier.
                    int position = getAdapterPosition();
                    JSONObject adData = adArray.get(position);
                    // Status is checked again at tap time, so the pay dialog opens only if the ad
                    // in the current list still has status 4.
                    if (adData.getInt("status") == 4) {
                        // type_id and service_category_id default to 0 when absent.
                        int typeId = 0;
                        if (adData.has("type_id")) {
                            typeId = adData.getInt("type_id");
                        }
                        int serviceCategoryId = 0;
                        if (adData.has("service_category_id")) {
                            serviceCategoryId = adData.getInt("service_category_id");
                        }
                        Utilities.showPayDialog(fragment, activity, adData.getString("slug"), typeId, serviceCategoryId);
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "SimilarAdsAdapter pay JSONException() ex = " + ex);
                }
            }
        });
    }

    @Override
    public void onClick (View v){
        try {
            int position = getAdapterPosition();
            JSONObject adData = SimilarAdsAdapter.this.adArray.get(position);

            Intent intent = new Intent(activity, AdDetailActivity.class);
            intent.putExtra("ad_id", adData.getInt("ad_id"));

            // The service flag is added only when service_category_id is present and not JSON
            // null.
            if (adData.has("service_category_id") && !adData.isNull("service_category_id")) {
                intent.putExtra("isServiceAd", true);
            }

            // Request code 1 is used on both paths; the result reaches the fragment if there is
            // one, else the activity.
            if (fragment != null) {
                fragment.startActivityForResult(intent, 1);
            } else {
                activity.startActivityForResult(intent, 1);
            }

            // Logged after the detail screen starts; a JSONException before this point skips both
            // the start and the event.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, adData.getString("ad_id"));
            mFirebaseAnalytics.logEvent(SimilarAdsAdapter.this.refpath, bundle);

        } catch (JSONException ex) {

        }
    }
}
}
