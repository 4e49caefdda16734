/*
 * Binds a list of ad JSON objects to cards in a RecyclerView. A card uses the car layout (make,
 * model, year, engine volume, gear box) when the object has both "make" and "body" keys, and the
 * generic name and description layout otherwise; it also shows premium, VIP, top and urgent
 * badges, highlight colors and status. Tapping a card opens AdDetailActivity through the fragment
 * if one was given, otherwise through the activity, and then sends two analytics events: a
 * Firebase event named by refpath, and a view-model click event chosen by entryPoint and refpath.
 * On unpaid ads (status 4), a separate pay row opens the payment dialog. Binds and clicks read the
 * list by position when they run, so a list set through setData is what later binds and taps see.
 */
package com.selbevia.mashinakg.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list of ad JSON objects; each row's look is derived entirely from the keys
 * present in its object.
 */
public class SimilarAdsAdapter extends RecyclerView.Adapter<SimilarAdsAdapter.ViewHolder> {
    private List<JSONObject> adArray;
    private final LayoutInflater inflater;
    private final Activity activity;
    private final Resources resources;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Used both as the Firebase event name in sendOldAnalytics and as the switch key in
     * sendAdDetailsAnalytics.
     */
    private String refpath;
    private Fragment fragment;
    /**
     * Replaced by the constructor argument; its name is sent to AdDetailActivity as "entry_point".
     */
    private EntryPoints entryPoint = EntryPoints.UNKNOWN;
    /**
     * May be null; sendAnalytics then skips the view-model events.
     */
    private CommonViewModel commonViewModel;


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CardView card_view;
        /**
         * Captured once, before any bind changes it, so a recycled card that was given a gradient
         * can get its default background back.
         */
        private final Drawable card_background;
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
        private final ImageView premiere_img;
        private ImageView autoup_img;
        private ImageView urgent_img;
        private ImageView color_img;
        private ImageView user_image;
        private TextView published_txt;
        private TextView location_txt;
        private LinearLayout pay_lt;
        private LinearLayout ad_status_lt;
        private ImageView upped_at_icon;

        // find item views and set click listeners
        public ViewHolder(View view) {
            super(view);
            // The whole card is the click target, handled by onClick below; the pay row gets its
            // own listener.
            view.setOnClickListener(this);
            card_view = view.findViewById(R.id.card_view);
            card_background = card_view.getBackground();
            title_txt = view.findViewById(R.id.title_txt);
            price_txt = view.findViewById(R.id.price_txt);
            description_txt = view.findViewById(R.id.description_txt);
            thumbnail_img = view.findViewById(R.id.thumbnail_img);
            urgent_ad_layout = view.findViewById(R.id.urgent_ad_layout);
            seller_layout = view.findViewById(R.id.seller_layout);
            seller_txt = seller_layout.findViewById(R.id.seller_txt);
            youtube_ico = view.findViewById(R.id.youtube_ico);
            vip_img = view.findViewById(R.id.vip_img);
            top_img = view.findViewById(R.id.top_img);
            premiere_img = view.findViewById(R.id.premiere_img);
            pay_lt = view.findViewById(R.id.pay_lt);
            ad_status_lt = view.findViewById(R.id.ad_status_lt);

            // Only acts on ads whose status is 4; taps on rows with any other status do nothing.
            pay_lt.setOnClickListener(v -> {
                try {
                    // Position is resolved at tap time rather than captured at bind time, so it
                    // follows later moves of the row.
                    int itemPosition = getAdapterPosition();
                    final JSONObject jsonObject = adArray.get(itemPosition);

                    // if ad is unpaid
                    if (jsonObject.getInt("status") == 4) {
                        // type_id and service_category_id default to 0 when their keys are absent,
                        // and the dialog is still shown.
                        int type_id = 0;
                        if (jsonObject.has("type_id")) {
                            type_id = jsonObject.getInt("type_id");
                        }

                        int service_category_id = 0;
                        if (jsonObject.has("service_category_id")) {
                            service_category_id = jsonObject.getInt("service_category_id");
                        }

                        // optString yields an empty string when ad_id is missing, whereas a
                        // missing slug throws and the dialog is skipped.
                        String adId = jsonObject.optString("ad_id");
                        Utilities.showPayDialog(fragment, activity, jsonObject.getString("slug"), type_id, service_category_id, adId, EntryPoints.UNPAID_AD);
                    }
                } catch (JSONException ignored) {
                }
            });

        }

        // click event
        @Override
        public void onClick(View view) {
            try {
                int itemPosition = getAdapterPosition();
                final JSONObject jsonObject = adArray.get(itemPosition);

                Intent intent = new Intent(activity, AdDetailActivity.class);
                // A missing or non-numeric ad_id throws, and the catch drops the whole tap: no
                // navigation and no analytics.
                Integer ad_id = jsonObject.getInt("ad_id");

                intent.putExtra("ad_id", ad_id);
                intent.putExtra("entry_point", entryPoint.name());

                // The flag is only added when the key exists and is not JSON null; otherwise the
                // extra is absent rather than false.
                if (jsonObject.has("service_category_id") && !jsonObject.isNull("service_category_id")) {
                    intent.putExtra("isServiceAd", true);
                }
                // Starting from the fragment routes the result (request code 1) to the fragment
                // rather than to the activity.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 1);
                } else {
                    activity.startActivityForResult(intent, 1);
                }

                // Both analytics calls run only after the detail screen has been started
                // successfully.
                sendOldAnalytics(ad_id);
                sendAnalytics(ad_id);
            } catch (JSONException ignored) {
            }
        }

    }

    /**
     * fragment may be null; activity supplies the inflater, the resources, the intents and the
     * night-mode check.
     */
    public SimilarAdsAdapter(Fragment fragment, Activity activity, List<JSONObject> data, FirebaseAnalytics mFirebaseAnalytics, String refpath, CommonViewModel commonViewModel, EntryPoints entryPoint) {
        this.inflater = LayoutInflater.from(activity);
        this.adArray = data;
        this.activity = activity;
        this.resources = activity.getResources();
        this.mFirebaseAnalytics = mFirebaseAnalytics;
        this.refpath = refpath;
        this.fragment = fragment;
        this.commonViewModel = commonViewModel;
        this.entryPoint = entryPoint;
    }

    /**
     * Only swaps the list reference; this method makes no notify call of its own.
     */
    public void setData(List<JSONObject> data) {
        this.adArray = data;
    }

    // inflate the item Layout
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.similar_ad_card_view, viewGroup, false);
        return new ViewHolder(view);
    }

    // set data to item layout views
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // A null entry in the list leaves the holder showing whatever it last bound.
            final JSONObject jsonObject = adArray.get(position);
            if (jsonObject != null)
            {
                String title = "";
                String description = "";

                // Car branch. The price is always shown here as plain text, unlike the bold,
                // optional price of the generic branch.
                if (jsonObject.has("make") && jsonObject.has("body")) {
                    title = jsonObject.getString("make") + " " + jsonObject.getString("model");

                    // Comma-prefixed only when non-empty, e.g. year "2015", volume "2.0", empty
                    // gear box gives "2015 <year_unit>, 2.0".
                    String engineVolume = jsonObject.getString("engine_volume").isEmpty() ? "" : ", " + jsonObject.getString("engine_volume");
                    String gear_box = jsonObject.getString("gear_box").isEmpty() ? "" : ", " + jsonObject.getString("gear_box");
                    description = jsonObject.getString("year") + " " + resources.getString(R.string.year_unit) + engineVolume + gear_box;

                    String price = jsonObject.getString("price_default") + ", " + jsonObject.getString("price_other");
                    holder.price_txt.setText(price);
                    holder.price_txt.setVisibility(View.VISIBLE);
                } else {
                    description = jsonObject.getString("description");
                    title = jsonObject.getString("name");
                    // The price is hidden when price_id is absent or equals "0"; otherwise
                    // price_default is shown in bold before price_other.
                    if (jsonObject.has("price_id") && !jsonObject.getString("price_id").equals("0")) {
                        String price = "<b>" + jsonObject.getString("price_default") + "</b>, " + jsonObject.getString("price_other");
                        holder.price_txt.setText(HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        holder.price_txt.setVisibility(View.VISIBLE);
                    } else {
                        holder.price_txt.setVisibility(View.GONE);
                    }
                }
                holder.title_txt.setText(title);
                holder.description_txt.setText(description);

                // The same drawable serves as both placeholder and error image, picked for the
                // current day or night theme.
                int placeholder = Utilities.isNightMode(activity) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
                Ion.with(holder.thumbnail_img)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .load(jsonObject.getString("imageUrl"));

                // if car has dealer_name show seller_layout else hide
                if (!jsonObject.isNull("dealer_name") && !jsonObject.getString("dealer_name").isEmpty()) {
                    holder.seller_layout.setVisibility(View.VISIBLE);
                    holder.seller_txt.setText(jsonObject.getString("dealer_name"));
                    // The dealer id is kept as a tag and read back inside the listener, so a
                    // recycled row opens its current dealer; Integer.parseInt throws if the tag is
                    // not numeric.
                    holder.seller_layout.setTag(jsonObject.getString("dealer_id"));
                    holder.seller_layout.setOnClickListener(v -> {
                        Intent intent = new Intent(activity, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                        activity.startActivity(intent);
                    });
                } else {
                    holder.seller_layout.setVisibility(View.GONE);
                }


                // if car has youtube video url and video thumbnail, if show youtube icon on thumbnail
                if (!jsonObject.isNull("video_url") && !jsonObject.isNull("video_thumbnail") && jsonObject.getString("video_url").length() > 0
                        && jsonObject.getString("video_thumbnail").length() > 0) {
                    holder.youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    holder.youtube_ico.setVisibility(View.GONE);
                }

                // Every badge is reset first because holders are recycled, and a previous row's
                // badge would otherwise stay visible.
                holder.top_img.setVisibility(View.GONE);
                holder.vip_img.setVisibility(View.GONE);
                holder.urgent_ad_layout.setVisibility(View.GONE);
                holder.premiere_img.setVisibility(View.GONE);

                // At most one of premium, VIP and top is shown, in that priority; an ad flagged
                // both premium and VIP shows only the premium badge.
                if ((!jsonObject.isNull("is_premium") && jsonObject.getInt("is_premium") == 1)) {
                    holder.premiere_img.setVisibility(View.VISIBLE);
                } else if (!jsonObject.isNull("is_vip") && jsonObject.getInt("is_vip") == 1) {
                    holder.vip_img.setVisibility(View.VISIBLE);
                } else if (!jsonObject.isNull("is_top") && jsonObject.getInt("is_top") == 1) {
                    holder.top_img.setVisibility(View.VISIBLE);
                }

                // if car is urgent then show urgent_ad_layout
                if (!jsonObject.isNull("is_urgent") && jsonObject.getInt("is_urgent") == 1) {
                    holder.urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                // for car is highlighted in color
                if (!jsonObject.isNull("ad_color") && !jsonObject.isNull("ad_dark_color")) {
                    // Both color keys must be non-null to take this branch; night mode then uses
                    // ad_dark_color, and day mode uses ad_color.
                    int color = Utilities.isNightMode(activity) ? Color.parseColor(jsonObject.getString("ad_dark_color")) : Color.parseColor(jsonObject.getString("ad_color"));
                    holder.card_view.setCardBackgroundColor(color);
                }
                // for car is highlited as gradient
                else if (!jsonObject.isNull("premium_gradient") && !jsonObject.isNull("premium_dark_gradient")) {
                    List<String> color_list;
                    if (Utilities.isNightMode(activity)) {
                        // Split on commas with any surrounding whitespace, e.g. "#FFFFFF ,
                        // #EEEEEE" gives ["#FFFFFF", "#EEEEEE"]; only the first two entries are
                        // used, top to bottom.
                        color_list = Arrays.asList(jsonObject.getString("premium_dark_gradient").split("\\s*,\\s*"));
                    } else {
                        color_list = Arrays.asList(jsonObject.getString("premium_gradient").split("\\s*,\\s*"));
                    }
                    int[] colors = {Color.parseColor(color_list.get(0)), Color.parseColor(color_list.get(1))};
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    holder.card_view.setBackground(gd);
                } else {
                    // Restores the saved default background and white color, undoing a color or
                    // gradient left by a recycled row.
                    holder.card_view.setBackground(holder.card_background);
                    holder.card_view.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
                }

                // Hidden by default, then shown only for statuses other than 1 and 4.
                holder.ad_status_lt.setVisibility(View.GONE);

                if (jsonObject.getInt("status") == 4) {
                    holder.pay_lt.setVisibility(View.VISIBLE);
                } else {
                    holder.pay_lt.setVisibility(View.GONE);

                    // Status 1 shows neither the pay row nor the status label; any other non-4
                    // status shows its name from Utilities and hides the seller row that was set
                    // above.
                    if (jsonObject.getInt("status") != 1) {
                        String adStatusName = Utilities.getAdStatusNameById(activity, jsonObject.getInt("status"));
                        TextView ad_status_txt = holder.ad_status_lt.findViewById(R.id.ad_status_txt);
                        ad_status_txt.setText(adStatusName.trim());

                        holder.ad_status_lt.setVisibility(View.VISIBLE);
                        holder.seller_layout.setVisibility(View.GONE);
                    }
                }
            }

        } catch (JSONException ignored) {
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Reads the current list, so after setData it reports the new size.
        return adArray.size();
    }

    /**
     * Only the AD_DETAIL entry point produces a view-model event; every other entry point sends
     * nothing here.
     */
    private void sendAnalytics(Integer ad_id) {
        if (commonViewModel == null) {
            return;
        }

        switch (entryPoint) {
            case AD_DETAIL:
                sendAdDetailsAnalytics(ad_id);
                break;
            default:
                break;
        }
    }

    /**
     * Only the two refpath values below map to events; a null or any other refpath is ignored.
     */
    private void sendAdDetailsAnalytics(Integer ad_id) {
        if (refpath == null) {
            return;
        }

        switch (refpath) {
            case "cardetails_similarcars_block":
                commonViewModel.clickSimilarCar(ad_id);
                break;
            case "cardetails_recommendedcars_block":
                commonViewModel.clickRecommendedCar(ad_id);
                break;
        }

    }

    /**
     * The event name is refpath, with content type "ad_id" and the ad id as the item id.
     */
    private void sendOldAnalytics(Integer ad_id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_id.toString());
        mFirebaseAnalytics.logEvent(refpath, bundle);
    }
}
