/*
 * Turns a list of JSON listing records into rows for an Android list, mixing ordinary listing rows
 * with banner-ad rows at positions recorded as section headers. The caller supplies the backing
 * list at construction or through setData, and addSectionHeaderItem appends an entry and stores
 * its index in a sorted set. getItemViewType checks that set, and getView picks a layout from the
 * returned type. Listing rows are filled from string and int keys of each record, reusing cached
 * child views through a holder kept in the row's tag. Banner rows inflate one of two ad layouts
 * and request an ad when first created, showing it only once it has loaded.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The superclass is given a layout but no items, so the row count and row contents come from
 * adArray through the overridden getCount and getView.
 */
public class PartsAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Used for inflating, building icons, checking night mode and starting the dealer screen from
     * a row click.
     */
    private final Activity context;
    /**
     * Held by reference, not copied, so addSectionHeaderItem also grows the list the caller passed
     * in.
     */
    private List<JSONObject> adArray;
    private LayoutInflater inflater;
    private SharedData app;
    private Resources resources;
    private ArrayList<AdView> adViewArray;

    /**
     * View type values must run from 0 to getViewTypeCount() - 1; these three match the count of 3
     * returned below.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD_BANNER_1 = 1;
    private static final int TYPE_AD_BANNER_2 = 2;

    private boolean toggleBanner = false;


    /**
     * Public flag set by the caller; when true, getView also fills the unread counter on each
     * listing row.
     */
    public boolean isMyAdsView = false;

    /**
     * Sorted set of adapter positions drawn as banners; it must be sorted so headSet can count the
     * headers that come before a position.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();


    /**
     * Looks up the inflater and resources once so getView does not repeat the lookups for every
     * row.
     */
    public PartsAdapter(Activity context, List<JSONObject> arr, SharedData application) {
        super(context, R.layout.search_detail_list);

        this.context = context;
        this.adArray = arr;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.app = application;

        this.adViewArray = new ArrayList<AdView>(arr.size());

        resources = context.getResources();

    }

    /**
     * Only the reference is swapped: recorded header positions are kept and now point into the new
     * list, and no redraw is triggered here.
     */
    public void setData(List<JSONObject> data) {
        adArray = data;
    }

    /**
     * Appends the item and records its index, e.g. with 10 entries the item lands at position 10
     * and 10 joins sectionHeader. The item's fields are never read, because banner rows ignore the
     * record.
     */
    public void addSectionHeaderItem(final JSONObject item) {
        adArray.add(item);
        sectionHeader.add(adArray.size() - 1);
    }

    @Override
    public int getCount() {
        // The count includes header entries, since they sit in the same list as the listings.
        return adArray.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Header positions alternate between the two banner types by how many headers come
        // before them, so repeated calls for the same position always return the same type.
        // The type depends on the position itself.
        if (sectionHeader.contains(position)) {

            // headSet(position) excludes the position itself. With headers at 5, 12 and 20:
            // position 5 has 0 earlier headers and gets TYPE_AD_BANNER_1, 12 has 1 and gets
            // TYPE_AD_BANNER_2, and 20 has 2 and gets TYPE_AD_BANNER_1.
            if (sectionHeader.headSet(position).size() % 2 == 1){
                toggleBanner = false;

                return TYPE_AD_BANNER_2;
            }else{
                toggleBanner = true;

                return TYPE_AD_BANNER_1;
            }

        }

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // With three types the list keeps separate recycle pools, so a convertView handed to
        // getView always has the layout of the requested type.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // The type decides which layout convertView holds and therefore which holder class its tag
        // carries.
        int rowType = getItemViewType(position);


        switch (rowType) {
            case TYPE_ITEM:

                ViewHolderAd holder;
                View rowView = convertView;

                // A new row looks up all its child views once and caches them in the holder stored
                // as the row's tag.
                if (rowView == null) {

                    holder = new ViewHolderAd();
                    rowView = inflater.inflate(R.layout.part_item_list, null);

                    holder.title_txt = (TextView)rowView.findViewById(R.id.title_txt);

                    holder.imageView = (ImageView) rowView.findViewById(R.id.icon);
                    holder.upped_at_icon = (ImageView)rowView.findViewById(R.id.upped_at_icon);

                    holder.description_txt = (TextView)rowView.findViewById(R.id.description_txt);
                    holder.town_txt = (TextView)rowView.findViewById(R.id.town_txt);
                    holder.published_txt = (TextView)rowView.findViewById(R.id.published_txt);
                    holder.price_txt = (TextView)rowView.findViewById(R.id.price_txt);
                    holder.price_other_txt = (TextView)rowView.findViewById(R.id.price_other_txt);
                    holder.photo_counter_layout = (LinearLayout) rowView.findViewById(R.id.photo_counter_layout);
                    holder.comment_counter_layout = (LinearLayout) rowView.findViewById(R.id.comment_counter_layout);

                    holder.numOfComments_txt = (TextView) rowView.findViewById(R.id.numOfComments_txt);
                    holder.numOfImages_txt = (TextView) rowView.findViewById(R.id.numOfImages_txt);
                    // This field is bound to the view with id numOfTotalComments_txt and later
                    // shows comment_count, while numOfComments_txt shows unread_count.
                    holder.numOfTotalImages_txt = (TextView) rowView.findViewById(R.id.numOfTotalComments_txt);

                    holder.color_v = (View) rowView.findViewById(R.id.color_v);

                    holder.vip_layout = (LinearLayout)rowView.findViewById(R.id.vip_layout);
                    holder.premium_layout = (LinearLayout)rowView.findViewById(R.id.premium_layout);
                    holder.urgent_ad_layout = (LinearLayout) rowView.findViewById(R.id.urgent_ad_layout);
                    holder.featured_option_ad_layout = (LinearLayout) rowView.findViewById(R.id.featured_option_ad_layout);
                    holder.youtube_ico = (ImageView)rowView.findViewById(R.id.youtube_ico);

                    holder.seller_txt = (TextView)rowView.findViewById(R.id.seller_txt);
                    holder.seller_layout = (LinearLayout)rowView.findViewById(R.id.seller_layout);

                    holder.condition_txt = (TextView)rowView.findViewById(R.id.condition_txt);
                    holder.featured_txt = (TextView)rowView.findViewById(R.id.featured_txt);
                    holder.make_model_txt = (TextView)rowView.findViewById(R.id.make_model_txt);

                    rowView.setTag(holder);
                } else {
                    // A recycled row from this type's pool was created in the branch above, so its
                    // tag is a ViewHolderAd.
                    holder = (ViewHolderAd) rowView.getTag();
                }


                // getString and getInt throw JSONException for a missing key. That ends the
                // binding at that key, and the row is returned with the fields set so far.
                try {

                    JSONObject obj = adArray.get(position);


                    String title = obj.getString("name");
                    String town = obj.getString("town");
                    String uppedAtHuman = obj.getString("upped_at_human");
                    String description = obj.getString("description");

                    // Only the exact string "1" shows the 15dp history icon in the primary colour;
                    // any other value hides it.
                    if (obj.getString("upped_at_icon").equals("1")) {

                        IconicsDrawable icon = new IconicsDrawable(context)
                                .icon(GoogleMaterial.Icon.gmd_history)
                                .colorRes(R.color.colorPrimary).sizeDp(15);

                        holder.upped_at_icon.setImageDrawable(icon);

                        holder.upped_at_icon.setVisibility(View.VISIBLE);
                    }else{
                        holder.upped_at_icon.setVisibility(View.GONE);
                    }

                    holder.title_txt.setText(title);
                    holder.description_txt.setText(description);
                    holder.town_txt.setText(town);
                    holder.published_txt.setText(uppedAtHuman);

                    // A price string of "0" shows the negotiable label, clears the other-currency
                    // text and limits the description to one line.
                    if (obj.getString("sPrice").equals("0")){
                        holder.price_txt.setText(resources.getString(R.string.negotiable));
                        holder.price_other_txt.setText("");
                        holder.description_txt.setMaxLines(1);
                    }else{
                        holder.price_txt.setVisibility(View.VISIBLE);
                        holder.price_other_txt.setVisibility(View.VISIBLE);


                        holder.price_txt.setText(obj.getString("price_default"));

                        // price in different currency.

                        holder.price_other_txt.setText(obj.getString("price_other"));
                    }



                    // Picked by night mode; the same image serves as the placeholder while loading
                    // and as the fallback if loading fails.
                    int defaultImg;

                    if (Utilities.isNightMode(context)) {
                        defaultImg = R.drawable.no_image_square_dark;
                    }else{
                        defaultImg = R.drawable.no_image_square;
                    }

                    // Ion loads the image asynchronously into the image view, so getView returns
                    // before the picture arrives.
                    Ion.with(holder.imageView)
                            .placeholder(defaultImg)
                            .error(defaultImg)
                            .load(obj.getString("imageUrl"));



                    // "0" or an empty string hides the counter with INVISIBLE, which keeps its
                    // space so the row layout does not shift.
                    if (obj.getString("numOfImages").equalsIgnoreCase("0") || obj.getString("numOfImages").equalsIgnoreCase("")) {
                        holder.photo_counter_layout.setVisibility(View.INVISIBLE);
                    } else {
                        holder.photo_counter_layout.setVisibility(View.VISIBLE);
                        holder.numOfImages_txt.setText(obj.getString("numOfImages"));
                    }

                    if (obj.getString("comment_count").equalsIgnoreCase("0") || obj.getString("comment_count").equalsIgnoreCase("")) {
                        holder.comment_counter_layout.setVisibility(View.INVISIBLE);
                    } else {
                        holder.comment_counter_layout.setVisibility(View.VISIBLE);
                        holder.numOfTotalImages_txt.setText(obj.getString("comment_count"));
                    }


                    // unread count is updated only in MyAd list.
                    if (isMyAdsView) {
                        // Same rule as the other counters, applied only in the my-ads list.
                        if (obj.getString("unread_count").equalsIgnoreCase("0") || obj.getString("unread_count").equalsIgnoreCase("")) {
                            holder.numOfComments_txt.setVisibility(View.INVISIBLE);
                        } else {
                            holder.numOfComments_txt.setVisibility(View.VISIBLE);
                            holder.numOfComments_txt.setText(obj.getString("unread_count"));
                        }
                    }



                    // if dealer is set
                    if (!obj.getString("dealer_name").equalsIgnoreCase("null") && !obj.getString("dealer_name").equalsIgnoreCase("")){
                        // A dealer counts as set unless the name is empty or the text "null" in
                        // any case.
                        holder.seller_layout.setVisibility(View.VISIBLE);

                        holder.seller_txt.setText(obj.getString("dealer_name"));

                        // The dealer id is kept on the view, so the click handler reads it from
                        // the clicked view instead of from the record.
                        holder.seller_layout.setTag(obj.getString("dealer_id"));

                        holder.seller_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Integer.parseInt needs a numeric id string; the id is sent under
                                // the key dealer_id.
                                Intent intent = new Intent(context, CompanyDetailActivity.class);

                                // The seller layout's tag is the dealer id
                                String sellerId = view.getTag().toString();

                                // pass the dealer id to intent
                                intent.putExtra("dealer_id", Integer.parseInt(sellerId) );

                                // launch
                                context.startActivity(intent);

                            }
                        });

                    }else{
                        holder.seller_layout.setVisibility(View.GONE);
                    }



                    // part condition
                    if (obj.has("parts_condition") && !obj.getString("parts_condition").isEmpty()){
                        // Shown only when the key exists and is non-empty; otherwise GONE removes
                        // it from the layout.
                        holder.condition_txt.setText(obj.getString("parts_condition"));
                        holder.condition_txt.setVisibility(View.VISIBLE);
                    }else{
                        holder.condition_txt.setVisibility(View.GONE);
                    }

                    // featured option
                    if (obj.has("featured_option") && !obj.getString("featured_option").isEmpty()){
                        // The text is passed through Utilities.toCamelCase before display.
                        holder.featured_txt.setText(Utilities.toCamelCase(obj.getString("featured_option")));
                        holder.featured_txt.setVisibility(View.VISIBLE);
                    }else{
                        holder.featured_txt.setVisibility(View.GONE);
                    }

                    // make & model
                    if (obj.has("make") && !obj.getString("make").isEmpty()){
                        // Make and model are joined by a space, e.g. "Toyota" and "Camry" give
                        // "Toyota Camry"; a present make needs a model key too, or getString
                        // throws.
                        String make = obj.getString("make") + " " + obj.getString("model");
                        holder.make_model_txt.setText(make);

                        holder.make_model_txt.setVisibility(View.VISIBLE);
                    }else{
                        holder.make_model_txt.setVisibility(View.GONE);
                    }




                    // hide layouts for initial
                    holder.premium_layout.setVisibility(View.GONE);
                    holder.vip_layout.setVisibility(View.GONE);
                    holder.urgent_ad_layout.setVisibility(View.GONE);



                    // premium ad.
                    if (!obj.isNull("is_premium") && obj.getInt("is_premium") == 1){

                        // isNull is true for both a missing key and a JSON null. Premium is
                        // checked first, so a record with both flags at 1 shows only the premium
                        // badge, while the urgent badge below is independent.
                        holder.premium_layout.setVisibility(View.VISIBLE);

                    }else if (!obj.isNull("is_vip") && obj.getInt("is_vip") == 1) {

                        holder.vip_layout.setVisibility(View.VISIBLE);
                    }

                    // urgent ad.
                    if (!obj.isNull("is_urgent") && obj.getInt("is_urgent") == 1) {

                        holder.urgent_ad_layout.setVisibility(View.VISIBLE);
                    }


                    // featured ad
                    if (obj.optString("featured_option").equals("2")){
                        // optString gives an empty string for a missing key, so only a value of
                        // exactly "2" shows this layout and a missing key cannot throw here.
                        holder.featured_option_ad_layout.setVisibility(View.VISIBLE);
                    }else {
                        holder.featured_option_ad_layout.setVisibility(View.GONE);
                    }


                    // youtube icon - for a ad which has video
                    if (!obj.isNull("video_url") && !obj.isNull("video_thumbnail")){

                        // The video icon needs both the URL and the thumbnail to be non-empty
                        // strings.
                        if (obj.getString("video_url").length() > 0 && obj.getString("video_thumbnail").length() > 0){
                            holder.youtube_ico.setVisibility(View.VISIBLE);
                        }else{
                            holder.youtube_ico.setVisibility(View.GONE);
                        }
                    }else{
                        holder.youtube_ico.setVisibility(View.GONE);
                        }


                    // ad color
                    if (!obj.isNull("ad_color") && !obj.isNull("ad_dark_color")){

                        // Night mode picks the dark colour. Both values must be colour strings
                        // Color.parseColor accepts, e.g. "#FF5722".
                        rowView.setBackgroundColor(Utilities.isNightMode(context) ? Color.parseColor(obj.getString("ad_dark_color")) : Color.parseColor(obj.getString("ad_color")) );

                    }else if (!obj.isNull("premium_gradient") && !obj.isNull("premium_dark_gradient")) {



                        // get colors
                        // night mode is on
                        List<String> colorStrings = Utilities.isNightMode(context) ? Arrays.asList(obj.getString("premium_dark_gradient").split("\\s*,\\s*")) : Arrays.asList(obj.getString("premium_gradient").split("\\s*,\\s*") );

                        // GradientDrawable
                        int[] colors = {Color.parseColor(colorStrings.get(0)), Color.parseColor(colorStrings.get(1)), };
                        // The gradient string is split on commas with any surrounding spaces, e.g.
                        // "#FFFFFF , #EEEEEE" gives two colours running top to bottom. At least
                        // two entries are needed, and any after the second are ignored.
                        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);;

                        rowView.setBackground(gradient);

                    }else{
                        // Setting a background on every bind replaces any colour or gradient left
                        // from the row's earlier use.
                        rowView.setBackgroundColor(resources.getColor(R.color.white));

                    }

                } catch (JSONException e) {
                }


                return rowView;

            case TYPE_AD_BANNER_1:
            case TYPE_AD_BANNER_2:


                ViewHolderGoogleAd viewHolderGoogleAd;
                View rowView2 = convertView;

                // Banner rows are set up only when first inflated; a recycled banner row keeps the
                // AdView and request it already has.
                if (rowView2 == null) {

                    viewHolderGoogleAd = new ViewHolderGoogleAd();

                    // google ad
                    rowView2 = rowType == TYPE_AD_BANNER_1 ? inflater.inflate(R.layout.admob_list_banner_1, null) : inflater.inflate(R.layout.admob_list_banner_2, null);

                    // The ad stays hidden until the listener below reports a successful load.
                    viewHolderGoogleAd.mAdView = (AdView) rowView2.findViewById(R.id.adView);

                    // first hide the layout
                    viewHolderGoogleAd.mAdView.setVisibility(View.GONE);

                    // create request
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // load ad
                    viewHolderGoogleAd.mAdView.loadAd(adRequest);


                    // Only the load and failure callbacks change visibility; the other overrides
                    // just call the superclass.
                    viewHolderGoogleAd.mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);

                            // hide the layout if failed to load
                            viewHolderGoogleAd.mAdView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();


                            viewHolderGoogleAd.mAdView.setVisibility(View.VISIBLE);

                        }
                    });

                    rowView2.setTag(viewHolderGoogleAd);
                }

                return rowView2;

        }

        // Reached only for a type outside the switch, which getItemViewType never returns.
        return convertView;

    }


    /**
     * Holds the banner's AdView, which the ad listener also reaches through this holder.
     */
    private static class ViewHolderGoogleAd {
        private AdView mAdView;
    }


    /**
     * Caches every child view of a listing row, so each recycled row is bound without repeated
     * findViewById calls.
     */
    private static class ViewHolderAd {

        private TextView title_txt, numOfImages_txt, numOfComments_txt, numOfTotalImages_txt, price_txt, description_txt, published_txt, town_txt, price_other_txt;
        private ImageView imageView, youtube_ico;
        private View color_v;

        private LinearLayout photo_counter_layout, comment_counter_layout, vip_layout, urgent_ad_layout, featured_option_ad_layout, seller_layout, premium_layout;

        private TextView seller_txt, condition_txt, featured_txt, make_model_txt;

        private ImageView upped_at_icon;

        }


}
