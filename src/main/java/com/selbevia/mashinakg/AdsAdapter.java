/*
 * Feeds a list of vehicle listings, held as JSON objects, into an Android list and mixes in native
 * ad rows from the Yandex Mobile Ads SDK. Callers append listings to the backing list and register
 * ad slots through addSectionHeaderItem, which records the slot's index. getItemViewType then maps
 * only the recorded indices 3, 8, 10 and 17 to banner types. getView either fills a listing row
 * from the JSON fields, caching child views in a holder stored as the row's tag, or inflates a
 * banner row and starts an asynchronous ad load whose callbacks bind the result through
 * bindNativeBanner. The shared dataObject field holds the listing most recently bound.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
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
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ArrayAdapter but keeps its own list in adArray; getCount and getView read that list
 * directly, so the rows shown follow adArray.
 */
public class AdsAdapter extends ArrayAdapter<JSONObject> {
    private final Activity context;
    private LayoutInflater inflater;
    /**
     * Backing list for all rows, listings and ad slots alike; it is held by reference, so
     * addSectionHeaderItem needs a modifiable list and changes made by the caller are seen by the
     * next getCount or getView call.
     */
    private List<JSONObject> adArray;
    private SharedData app;
    /**
     * Overwritten by getView with each listing it binds, so its value only means something during
     * that call.
     */
    private JSONObject dataObject;

    private boolean toggleBanner = false;
    private ArrayList<AdView> adViewArray;
    /**
     * Set from outside to show the unread counter; when false, getView leaves that counter's
     * visibility as the layout or the recycled row had it.
     */
    public  boolean isMyAdsView = false;
    private Resources resources;

    /**
     * These values are returned by getItemViewType and must stay within 0 to getViewTypeCount()
     * minus 1, since the list view uses them to keep a recycle pool per type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD_BANNER_1 = 1;
    private static final int TYPE_AD_BANNER_2 = 2;
    private static final int TYPE_AD_BANNER_3 = 3;
    private static final int TYPE_AD_BANNER_4 = 4;
    /**
     * Indices into adArray that are ad slots; being a set, adding the same index twice has no
     * effect.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();


    /**
     * The layout id handed to the super class is not used for rows, because getView inflates its
     * own layouts; the activity is kept for inflation, string lookups and starting the dealer
     * screen.
     */
    public AdsAdapter(Activity context, List<JSONObject> values, SharedData a) {
        super(context, R.layout.search_detail_list);


        this.context  = context;
        adArray         = values;
        inflater      = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = a;

        adViewArray = new ArrayList<AdView>(values.size());

        resources = context.getResources();
    }

    /**
     * Swaps the backing list without notifying the list view and without touching sectionHeader,
     * so the recorded ad indices then point at positions in the new list.
     */
    public void setData(List<JSONObject> arrayList) {
        adArray = arrayList;
    }

    /**
     * Example: with 3 listings already in adArray the item lands at index 3 and becomes
     * TYPE_AD_BANNER_1; an item landing at index 5 is recorded but still gets TYPE_ITEM.
     */
    public void addSectionHeaderItem(JSONObject item) {
        adArray.add(item);
        sectionHeader.add(adArray.size() - 1);
    }

    @Override
    public int getCount() {
        return adArray.size();
    }


    /**
     * Five types, matching TYPE_ITEM through TYPE_AD_BANNER_4, so a banner row is only offered
     * back as convertView for a position of the same banner type.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Each offset test reduces to a fixed index: position-1 == 9 is 10, position-2 == 15 is 17 and
     * position-3 == 5 is 8. A position must also be in sectionHeader; a recorded index outside 3,
     * 8, 10 and 17, or one of those four with no recorded slot, yields TYPE_ITEM.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (sectionHeader.contains(position)) {
            if(position == 3)
                type = TYPE_AD_BANNER_1;
            else if(position-1 == 9)
                type = TYPE_AD_BANNER_2;
            else if(position-2 == 15)
                type = TYPE_AD_BANNER_3;
            else if(position-3 == 5)
                type = TYPE_AD_BANNER_4;
        }
        return type;
    }

    /**
     * Caches the child views of one listing row so findViewById runs only when the row is first
     * inflated; numOfTotalImages_txt is bound to the numOfTotalComments_txt view and shows the
     * comment count.
     */
    private static class ViewHolderAd {
        private TextView title_txt, description1_txt, description2_txt, description3_txt, town_txt, published_txt, seller_txt, price_txt, price_other_txt, numOfTotalImages_txt, numOfComments_txt, featured_option_ad_layout_txt, numOfImages_txt;
        private ImageView upped_at_icon, youtube_ico ;
        private LinearLayout comment_counter_layout, photo_counter_layout,  urgent_ad_layout, vip_layout, seller_layout, featured_option_ad_layout;
        private ImageView imageView;
        private View color_v;
    }
    /**
     * Keeps the inflated banner row and, once an ad arrives, its ad container.
     */
    private static class ViewHolderGoogleAd {
        private View rowView = null;
        private NativeAdView adView = null;
    }

    /**
     * Picks the branch from getItemViewType; with a recycled convertView the holder is read back
     * from its tag, which matches the branch because the list view only recycles a row into a
     * position of the same view type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolderAd viewHolderAd;
        ViewHolderGoogleAd viewHolderGoogleAd;

        int type = getItemViewType(position);
        switch (type) {
            case TYPE_ITEM:
                // reuse views
                if (rowView == null) {
                    // First use of this row: inflate without a parent and look up each child once.
                    viewHolderAd = new ViewHolderAd();
                    // configure view holder
                    rowView = inflater.inflate(R.layout.car_list, null);

                    viewHolderAd.title_txt              = (TextView) rowView.findViewById(R.id.title_txt);
                    viewHolderAd.imageView              = (ImageView) rowView.findViewById(R.id.icon);
                    viewHolderAd.upped_at_icon          = (ImageView) rowView.findViewById(R.id.upped_at_icon);
                    viewHolderAd.description1_txt       = (TextView) rowView.findViewById(R.id.description1_txt);
                    viewHolderAd.description2_txt       = (TextView) rowView.findViewById(R.id.description2_txt);
                    viewHolderAd.description3_txt       = (TextView) rowView.findViewById(R.id.description3_txt);
                    viewHolderAd.town_txt               = (TextView) rowView.findViewById(R.id.town_txt);
                    viewHolderAd.published_txt          = (TextView) rowView.findViewById(R.id.published_txt);
                    viewHolderAd.price_txt              = (TextView) rowView.findViewById(R.id.price_txt);
                    viewHolderAd.price_other_txt        = (TextView) rowView.findViewById(R.id.price_other_txt);

                    viewHolderAd.photo_counter_layout   = (LinearLayout) rowView.findViewById(R.id.photo_counter_layout);
                    viewHolderAd.comment_counter_layout = (LinearLayout) rowView.findViewById(R.id.comment_counter_layout);
                    viewHolderAd                        .seller_txt = (TextView) rowView.findViewById(R.id.seller_txt);
                    viewHolderAd                        .seller_layout = (LinearLayout) rowView.findViewById(R.id.seller_layout);
                    viewHolderAd.numOfComments_txt      = (TextView) rowView.findViewById(R.id.numOfComments_txt);
                    viewHolderAd.numOfImages_txt        = (TextView) rowView.findViewById(R.id.numOfImages_txt);
                    viewHolderAd.numOfTotalImages_txt   = (TextView) rowView.findViewById(R.id.numOfTotalComments_txt);

                    viewHolderAd.color_v                = rowView.findViewById(R.id.color_v);
                    viewHolderAd.youtube_ico            = (ImageView) rowView.findViewById(R.id.youtube_ico);
                    viewHolderAd.vip_layout             = (LinearLayout) rowView.findViewById(R.id.vip_layout);
                    viewHolderAd.urgent_ad_layout       = (LinearLayout) rowView.findViewById(R.id.urgent_ad_layout);


                    viewHolderAd.featured_option_ad_layout      = (LinearLayout)    rowView.findViewById(R.id.featured_option_ad_layout);
                    // The label is searched inside the featured layout rather than the whole row,
                    // so that layout has to be found first.
                    viewHolderAd.featured_option_ad_layout_txt  = (TextView)        viewHolderAd.featured_option_ad_layout.findViewById(R.id.featured_option_txt);

                    // store the holder with the view
                    rowView.setTag(viewHolderAd);
                }

                else{
                    // Recycled row: its children still show an earlier listing, which is why most
                    // checks below set both the shown and the hidden case.
                    viewHolderAd = (ViewHolderAd) convertView.getTag();
                }

                // getString throws JSONException when a key is missing; the catch at the end stops
                // binding at that point, and any child not yet written keeps what the recycled row
                // showed.
                try {
                    // get data object
                    dataObject = adArray.get(position);
                    // A null entry returns the row untouched, so a recycled row keeps its previous
                    // listing's content.
                    if (dataObject == null) {return rowView; }

                    final String  make             = dataObject.getString("make")+ " " + dataObject.getString("model");
                    final String  body              = dataObject.getString("body");
                    final String  town              = dataObject.getString("town");
                    // Optional parts carry their own leading comma so an empty value drops out
                    // cleanly. Example: body sedan with fuel petrol gives description1 "sedan,
                    // petrol"; with empty fuel it is just "sedan".
                    final String  fuel              = dataObject.getString("fuel").isEmpty() ? "" : ", " + dataObject.getString("fuel");
                    final String  year              = dataObject.getString("year");
                    final String  gear_box          = dataObject.getString("gear_box").equals("") ? "" : ", " + dataObject.getString("gear_box");
                    final String  uppedAt           = dataObject.getString("upped_at_human");
                    final String  engine_Volume     = dataObject.getString("engine_volume").equals("") ? "" : ", " + dataObject.getString("engine_volume");
                    String  steering_wheel   = "";
                    // has guards the optional key, since getString would throw for a missing one.
                    if(dataObject.has("steering_wheel") && !dataObject.getString("steering_wheel").isEmpty())
                        steering_wheel = context.getString(R.string.steering_wheel_listing) + " " + dataObject.getString("steering_wheel");


                    final String  description1      = body + fuel;
                    // Example: year 2015, engine_volume 2.0 and gear_box automatic give "2015 "
                    // followed by the year unit string and ", 2.0, automatic".
                    final String  description2      = year + " " + resources.getString(R.string.year_unit) + engine_Volume +  gear_box;
                    String  description3     = steering_wheel;
                    // Mileage joins the steering text with a comma only when that text is
                    // non-empty; with no steering value description3 is the mileage alone, and
                    // with neither it stays empty.
                    if(!dataObject.getString("mileage").isEmpty()) {
                        description3+= description3.isEmpty()  ? dataObject.getString("mileage") : ", " + dataObject.getString("mileage");
                    }

                    // The icon shows only when the value is exactly the text 1; any other value
                    // hides it with GONE.
                    if(dataObject.getString("upped_at_icon").equals("1")) {
                        IconicsDrawable upped_ito = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_history).colorRes(R.color.colorPrimary).sizeDp(15);
                        viewHolderAd.upped_at_icon.setImageDrawable(upped_ito);
                        viewHolderAd.upped_at_icon.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolderAd.upped_at_icon.setVisibility(View.GONE);
                    }

                    viewHolderAd.title_txt              .setText(make);
                    viewHolderAd.description1_txt       .setText(description1);
                    viewHolderAd.description2_txt       .setText(description2);
                    viewHolderAd.description3_txt       .setText(description3);
                    viewHolderAd.town_txt               .setText(town);
                    viewHolderAd.published_txt          .setText(uppedAt);
                    viewHolderAd.price_txt              .setText(dataObject.getString("price_default"));
                    viewHolderAd.price_other_txt        .setText(dataObject.getString("price_other"));

                    // White gets a separate drawable. Any other colour tints the existing
                    // background with SRC, which replaces its colour fully. Color.parseColor
                    // throws IllegalArgumentException on bad text and StringIndexOutOfBoundsException
                    // on empty text; both are caught here so the tint is skipped.
                    if(dataObject.getString("colorHex").equals("#FFFFFF")) {
                        viewHolderAd.color_v.setBackground(resources.getDrawable(R.drawable.circle_shape));
                    }
                    else {
                        try {
                            viewHolderAd.color_v.getBackground().setColorFilter(Color.parseColor(dataObject.getString("colorHex")), PorterDuff.Mode.SRC);
                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                        }
                    }



                    int placeHolder ;
                    // The placeholder follows the night-mode check so an empty or failed image
                    // matches the theme.
                    if (Utilities.isNightMode(context)) {
                        placeHolder = R.drawable.no_image_square_dark;
                    }
                    else {
                        placeHolder = R.drawable.no_image_square;
                    }
                    // Ion loads the image into the view without blocking, showing the same
                    // placeholder while loading and on error.
                    Ion.with(viewHolderAd.imageView).placeholder(placeHolder).error(placeHolder).load(dataObject.getString("imageUrl"));

                    // Both 0 and empty text count as no photos; INVISIBLE rather than GONE keeps
                    // the counter's space in the layout.
                    if (!dataObject.getString("numOfImages").equalsIgnoreCase("0") &&  !dataObject.getString("numOfImages").equalsIgnoreCase("")) {
                        viewHolderAd.photo_counter_layout.setVisibility(View.VISIBLE);
                        viewHolderAd.numOfImages_txt.setText(dataObject.getString("numOfImages"));
                    }
                    else {
                        viewHolderAd.photo_counter_layout.setVisibility(View.INVISIBLE);
                    }

                    // Same rule for the comment count, which is shown through
                    // numOfTotalImages_txt.
                    if (!dataObject.getString("comment_count").equalsIgnoreCase("0") &&  !dataObject.getString("comment_count").equalsIgnoreCase("")) {
                        viewHolderAd.comment_counter_layout.setVisibility(View.VISIBLE);
                        viewHolderAd.numOfTotalImages_txt.setText(dataObject.getString("comment_count"));
                    }
                    else {
                        viewHolderAd.comment_counter_layout.setVisibility(View.INVISIBLE);
                    }

                    if (isMyAdsView) {
                        if (!dataObject.getString("unread_count").equalsIgnoreCase("0") &&  !dataObject.getString("unread_count").equalsIgnoreCase("")) {
                            viewHolderAd.numOfComments_txt.setVisibility(View.VISIBLE);
                            viewHolderAd.numOfComments_txt.setText(dataObject.getString("unread_count"));
                        }
                        else {
                            viewHolderAd.numOfComments_txt.setVisibility(View.INVISIBLE);
                        }

                    }

                    // A JSON null read with getString comes back as the text null, hence that
                    // comparison alongside the empty check.
                    if (!dataObject.getString("dealer_name").equalsIgnoreCase("null") &&  !dataObject.getString("dealer_name").equalsIgnoreCase("")) {
                        viewHolderAd.seller_layout.setVisibility(View.VISIBLE);
                        viewHolderAd.seller_txt.setText(dataObject.getString("dealer_name"));
                        viewHolderAd.seller_layout.setTag(dataObject.getString("dealer_id"));

                        viewHolderAd.seller_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, CompanyDetailActivity.class);
                                // The id is read back from the tag and parsed with
                                // Integer.parseInt, so dealer_id must be decimal integer text or
                                // the click throws NumberFormatException.
                                intent.putExtra("dealer_id", Integer.parseInt(view.getTag().toString()));
                                context.startActivity(intent);
                            }
                        });
                    }
                    else
                        viewHolderAd.seller_layout.setVisibility(View.GONE);


                    // Both badges are reset first because the row may be recycled; the checks
                    // below only ever turn them on.
                    viewHolderAd.vip_layout.setVisibility(View.GONE);
                    viewHolderAd.urgent_ad_layout.setVisibility(View.GONE);

                    //is it vip
                    if (!dataObject.isNull("is_vip")) {
                        if( dataObject.getInt("is_vip") == 1) {
                            viewHolderAd.vip_layout.setVisibility(View.VISIBLE);
                        }
                    }
                    // is it urgent
                    if (!dataObject.isNull("is_urgent")) {
                        if( dataObject.getInt("is_urgent") == 1) {
                            viewHolderAd.urgent_ad_layout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Option 2 shows the to_order label and option 3 the on_road label in the same
                    // badge; every other value hides it.
                    if(dataObject.getString("featured_option").equals("2")) {
                            viewHolderAd.featured_option_ad_layout_txt.setText(resources.getString(R.string.to_order));
                            viewHolderAd.featured_option_ad_layout.setVisibility(View.VISIBLE);
                    } else if(dataObject.getString("featured_option").equals("3")) {
                            viewHolderAd.featured_option_ad_layout_txt.setText(resources.getString(R.string.on_road));
                            viewHolderAd.featured_option_ad_layout.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderAd.featured_option_ad_layout.setVisibility(View.GONE);
                    }

                   // The video icon needs video_url and video_thumbnail both present, non-null and
                   // non-empty.
                   if (!dataObject.isNull("video_url") && (!dataObject.isNull("video_thumbnail") && ( dataObject.getString("video_url").length()>0) && ( dataObject.getString("video_thumbnail").length()>0 )) ) {
                       viewHolderAd.youtube_ico.setVisibility(View.VISIBLE);
                   }
                   else {
                       viewHolderAd.youtube_ico.setVisibility(View.GONE);
                   }


                    // Night mode prefers ad_dark_color; without it the check falls through to
                    // ad_color, and with neither the row gets the white colour resource, which
                    // also clears a colour left by a recycled row.
                    if (Utilities.isNightMode(context) && (!dataObject.isNull("ad_dark_color") && !dataObject.getString("ad_dark_color").isEmpty())) {
                        rowView.setBackgroundColor( Color.parseColor(dataObject.getString("ad_dark_color")));
                    } else  if (!dataObject.isNull("ad_color") && !dataObject.getString("ad_color").isEmpty()) {
                        rowView.setBackgroundColor( Color.parseColor(dataObject.getString("ad_color")));
                    } else {
                        rowView.setBackgroundColor( resources.getColor(R.color.white));
                    }



                } catch (JSONException e) {
                }
                break;

            case TYPE_AD_BANNER_1:
            case TYPE_AD_BANNER_2:
            case TYPE_AD_BANNER_3:
            case TYPE_AD_BANNER_4:

                // A banner row is built and its ad requested only when no view is recycled; a
                // reused banner row keeps whatever ad it already shows, and no new request goes
                // out.
                if (convertView == null) {
                    viewHolderGoogleAd = new ViewHolderGoogleAd();
                    // configure view holder
                    viewHolderGoogleAd.rowView = inflater.inflate(R.layout.row_type_yandexad, null);


                    // Each new banner row gets its own configuration and loader asking for medium
                    // images, so one request is made per inflated banner row.
                    NativeAdLoaderConfiguration nativeAdLoaderConfiguration = new NativeAdLoaderConfiguration.Builder(
                            "adf-264109/1158058", true
                    ).setImageSizes("medium").build();

                    NativeAdLoader nativeAdLoader = new NativeAdLoader(context, nativeAdLoaderConfiguration);
                    // Each of the three success callbacks looks up the container in the row, makes
                    // it visible and binds the ad; adView stays null until one of them runs.
                    nativeAdLoader.setNativeAdLoadListener(new NativeAdLoader.OnImageAdLoadListener() {

                        @Override
                        public void onImageAdLoaded(NativeImageAd nativeImageAd) {
                            // Show native image ad.

                            viewHolderGoogleAd.adView = viewHolderGoogleAd.rowView.findViewById(R.id.native_ad_container);
                            viewHolderGoogleAd.adView.setVisibility(View.VISIBLE);
                            bindNativeBanner(nativeImageAd, viewHolderGoogleAd.adView);
                        }

                        @Override
                        public void onAppInstallAdLoaded(
                                NativeAppInstallAd nativeAppInstallAd) {


                            viewHolderGoogleAd.adView = viewHolderGoogleAd.rowView.findViewById(R.id.native_ad_container);
                            viewHolderGoogleAd.adView.setVisibility(View.VISIBLE);
                            bindNativeBanner(nativeAppInstallAd, viewHolderGoogleAd.adView);
                        }

                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            // Show content ad.
                            viewHolderGoogleAd.adView = viewHolderGoogleAd.rowView.findViewById(R.id.native_ad_container);
                            viewHolderGoogleAd.adView.setVisibility(View.VISIBLE);
                            bindNativeBanner(nativeContentAd, viewHolderGoogleAd.adView);
                        }

                        // On failure nothing changes, so the container keeps the state the layout
                        // inflated it with.
                        @Override
                        public void onAdFailedToLoad(AdRequestError adRequestError) {
                        }
                    });

                    // getView returns the row without waiting for the result; the callbacks fill
                    // it in later.
                    nativeAdLoader.loadAd(AdRequest.builder().build());


                    rowView = viewHolderGoogleAd.rowView;
                    rowView.setTag(viewHolderGoogleAd);
                }

                break;

        }

        // For a new banner row this is the freshly inflated view; for a recycled banner row it is
        // convertView unchanged.
        return rowView;
    }

    /**
     * Ties the ad's assets to the container through a binder that names the ad_media child as the
     * media view. bindNativeAd throws NativeAdException when the binding cannot be made; that is
     * logged at debug level and leaves the container's visibility as the caller set it.
     */
    private void bindNativeBanner(NativeGenericAd nativeGenericAds, NativeAdView nativeAdView) {
        try {
            final NativeAdViewBinder binder = new NativeAdViewBinder.Builder(nativeAdView)
                    .setMediaView(nativeAdView.findViewById(R.id.ad_media)).build();

            nativeGenericAds.bindNativeAd(binder);
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }





}
