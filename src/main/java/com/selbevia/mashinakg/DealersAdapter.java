/*
 * Drives a RecyclerView list that mixes dealer rows, native ad slots and a strip of top-category
 * buttons, all held in one list. getItemViewType gives each entry a view type: two negative
 * constants for the category strip and ad slots, and the entry's own position for a dealer.
 * onCreateViewHolder inflates a layout per type, and onBindViewHolder fills it. Dealer entries are
 * read as JSON objects, and native ads are bound through bindNativeBanner, which records the bound
 * ad on the view's tag. setData swaps the list but does not notify, so callers must call a notify
 * method afterwards.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.selbevia.mashinakg.ads.AdsListView;
import com.koushikdutta.ion.Ion;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by getItemViewType, onBindViewHolder, getItemCount and the dealer click listener, so
     * all of them see whatever list setData last installed.
     */
    private List<ItemObj> dataset;
    private Activity context;
    private Resources res;
    private String packageName;

    /**
     * Both constants are negative so they cannot clash with dealer view types, which are positions
     * (0 or more).
     */
    private final static int VIEW_TYPE_YANDEX_ANAM = -1;
    private final static int VIEW_TYPE_TOP_CATEGORY = -2;

    /**
     * The Resources and package name are cached for the res.getIdentifier icon lookups in
     * TopCategoryHolder.
     */
    public DealersAdapter(Activity context, List<ItemObj> dataset) {
        this.dataset = dataset;
        this.context = context;
        this.res = context.getResources();
        this.packageName = this.context.getPackageName();
    }

    /**
     * Only the reference is replaced; without a later notify call, the RecyclerView keeps its old
     * counts and types.
     */
    public void setData(List<ItemObj> data) {
        this.dataset = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for [TopCategorySlot, dealer, YandexAdSlot, dealer] the types are -2, 1, -1, 3,
        // so every dealer row has a view type of its own.
        Object ad = dataset.get(position);
        if (ad instanceof TopCategorySlot) {
            return VIEW_TYPE_TOP_CATEGORY;
        } else if (ad instanceof NativeAd || ad instanceof YandexAdSlot) {
            return VIEW_TYPE_YANDEX_ANAM;
        } else {
            // DEALER: each dealer row gets its own view type
            return position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        // The default branch takes every non-negative type, that is every dealer position. Because
        // those types are unique per position, a DealerHolder is only reused for the same
        // position.
        switch (viewType) {
            case VIEW_TYPE_TOP_CATEGORY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_top_category, parent, false);
                return new TopCategoryHolder(v);
            case VIEW_TYPE_YANDEX_ANAM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_yandexad, parent, false);
                return new AdMobBannerHolder(v);
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dealer_list, parent, false);
                return new DealerHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item;
        JSONObject currentAnam;
        try {
            item = dataset.get(position);
            // Nothing to bind here: TopCategoryHolder builds its buttons in its constructor.
            if (item instanceof TopCategorySlot) {

            } else if (item instanceof YandexAdSlot) {
                // Collapses a slot that holds no NativeAd to zero height. Holders of type -1 are
                // shared with NativeAd rows, so the NativeAd branch resets the size to wrap
                // content.
                android.view.ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = 0;
                holder.itemView.setLayoutParams(params);
            } else if (item instanceof NativeAd) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                NativeAdView nativeAdView = ((AdMobBannerHolder) holder).nativeAdView;
                // The tag holds the ad last bound to this NativeAdView, so binding is skipped only
                // when the same ad is already shown.
                Object tag = nativeAdView.getTag();
                // This is a reference comparison, so a new NativeAd object is always bound, even
                // in a recycled holder.
                if (tag != item) {
                    bindNativeBanner((NativeAd) item, (AdMobBannerHolder) holder);
                }
            } else {
                // Every other entry is treated as a dealer JSON object. A missing key throws
                // JSONException, which is caught below, so the row keeps whatever was set before
                // the failing field.
                currentAnam = (JSONObject) item;


                // - get element
                DealerHolder dealerHolder = (DealerHolder) holder;
                dealerHolder.title_txt.setText(currentAnam.getString("name"));

                String address = "";
                // isNull is true both for an absent key and for a JSON null; either way the
                // description shows empty text rather than stale text from a reused view.
                if (!currentAnam.isNull("address")) {
                    address = currentAnam.getString("address");
                }
                dealerHolder.description_txt.setText(address);

                String ads_amount = "";
                // Example: total_ad_count 0 leaves the counter empty; 5 passes "5" into the
                // R.string.ads_amount format.
                if (currentAnam.getInt("total_ad_count") > 0) {
                    ads_amount = context.getResources().getString(R.string.ads_amount, currentAnam.getString("total_ad_count"));
                }
                dealerHolder.ads_counter_txt.setText(ads_amount);


                int imgViewPlaceholder;
                // The placeholder follows the theme and is used both while the logo loads and when
                // loading fails.
                boolean nightMode = Utilities.isNightMode(context);
                if (nightMode) {
                    imgViewPlaceholder = R.drawable.no_image_square_dark;
                } else {
                    imgViewPlaceholder = R.drawable.no_image_square;
                }

                // Ion loads the logo asynchronously into the ImageView, so the placeholder shows
                // until the image arrives.
                Ion.with(dealerHolder.imageView)
                        .placeholder(imgViewPlaceholder)
                        .error(imgViewPlaceholder)
                        .load(currentAnam.getString("logo_path"));
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; a wrong cast for an unexpected entry type is not
            // handled.
            Log.d("MyActivity", "AdsListAdapter JSONException = " + e.toString());
        }
    }

    /**
     * Picks one of two layouts inside the same NativeAdView by ad type. A "MEDIA" ad shows the
     * media view and the local-ads button and hides the generic layout; any other type shows the
     * generic layout and binds body, icon, media, sponsor, title, call-to-action, warning and age
     * views. Once binding succeeds, the ad is stored in the view's tag, which is what
     * onBindViewHolder checks to skip rebinding.
     */
    private void bindNativeBanner(NativeAd ad, AdMobBannerHolder adMobBannerHolder) {
        try {
            NativeAdView nativeAdView = adMobBannerHolder.nativeAdView;

            NativeAdViewBinder viewBinder;
            // The enum constant is compared by its name string.
            if (ad.getAdType().name().equals("MEDIA")) {
                ((AdMobBannerHolder) adMobBannerHolder).local_ads_btn.setVisibility(View.VISIBLE);
                ((AdMobBannerHolder) adMobBannerHolder).nativeGenericAd_lt.setVisibility(View.GONE);
                ((AdMobBannerHolder) adMobBannerHolder).nativeImageAd_ad_media.setVisibility(View.VISIBLE);

                MediaView mediaView = nativeAdView.findViewById(R.id.nativeImageAd_ad_media);
                viewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(mediaView)
                        .build();
            } else {
                ((AdMobBannerHolder) adMobBannerHolder).local_ads_btn.setVisibility(View.GONE);
                ((AdMobBannerHolder) adMobBannerHolder).nativeGenericAd_lt.setVisibility(View.VISIBLE);
                ((AdMobBannerHolder) adMobBannerHolder).nativeImageAd_ad_media.setVisibility(View.GONE);

                viewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setBodyView(nativeAdView.findViewById(R.id.ad_body))
                        .setIconView(nativeAdView.findViewById(R.id.icon))
                        .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                        .setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
                        .setTitleView(nativeAdView.findViewById(R.id.ad_headline))
                        .setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
                        .setIconView(nativeAdView.findViewById(R.id.ad_icon))
                        .setWarningView(nativeAdView.findViewById(R.id.ad_warning))
                        .setAgeView(nativeAdView.findViewById(R.id.ad_age))
                        .build();
            }

            // If bindNativeAd throws, the tag and visibility below are not updated, so the next
            // onBindViewHolder sees a different tag and tries again.
            ad.bindNativeAd(viewBinder);
            nativeAdView.setTag(ad);
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }

    // adapter size count
    @Override
    public int getItemCount() {
        // The count covers ad and category entries as well as dealers.
        return dataset.size();
    }

    /**
     * Holds the four views of one dealer row, looked up once when the row is inflated.
     */
    public class DealerHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView imageView;
        private TextView description_txt;
        private TextView ads_counter_txt;

        public DealerHolder(View v) {
            super(v);

            title_txt = v.findViewById(R.id.title_txt);
            imageView = v.findViewById(R.id.icon);
            description_txt = v.findViewById(R.id.description_txt);
            ads_counter_txt = v.findViewById(R.id.ads_counter_txt);

            // getAdapterPosition can return -1 or a stale index after the list changes; the
            // resulting IndexOutOfBoundsException is caught and ignored.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = 0;
                    try {
                        position = getAdapterPosition();
                        ItemObj item = dataset.get(position);

                    } catch (IndexOutOfBoundsException ex) {
                    }
                }
            });

        }
    }

    /**
     * Set through setOnClick; callers receive a position and a dealer JSON object.
     */
    private OnItemClicked onClick;

    //make a interface click listener
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject obj);
    }

    public void setOnClick(OnItemClicked onItemClick) {
        this.onClick = onItemClick;
    }

    /**
     * Builds one button per entry of the static TopCategorySlot.categories when the holder is
     * created, so the strip reflects the categories present at that moment and is not rebuilt on
     * bind.
     */
    public class TopCategoryHolder extends RecyclerView.ViewHolder {
        private LinearLayout topnav_category_layout;

        public TopCategoryHolder(View v) {
            super(v);
            topnav_category_layout = v.findViewById(R.id.topnav_category_layout);

            try {
                JSONArray categories = TopCategorySlot.categories;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every button gets a 10dp left margin; the last one also gets a 10dp right margin
                // (see below), so the row has equal padding at both ends.
                lp.setMargins(Utilities.dpToPx(context, 10), 0, 0, 0);

                for (int i = 0; i < categories.length(); i++) {
                    LayoutInflater layoutInflater = context.getLayoutInflater();
                    View categoryView = layoutInflater.inflate(R.layout.row_type_navcategory_btn, null);
                    ImageView ico_img = categoryView.findViewById(R.id.img_ico);
                    TextView name_txt = categoryView.findViewById(R.id.title_txt);

                    JSONObject categoryItem = categories.getJSONObject(i);
                    // Example: icon "car" looks up "@drawable/menu_car". getIdentifier returns 0
                    // when there is no such drawable, and the fallback is no_image, or
                    // no_image_dark in night mode.
                    String resIconName = "@drawable/menu_" + categoryItem.get("icon");
                    int iconResId = res.getIdentifier(resIconName, null, packageName);
                    if (iconResId == 0) {
                        String resName = "no_image";
                        if (Utilities.isNightMode(context)) {
                            resName = "no_image_dark";
                        }
                        resIconName = "@drawable/" + resName;
                        iconResId = res.getIdentifier(resIconName, null, packageName);
                    }
                    ico_img.setImageDrawable(res.getDrawable(iconResId));
                    name_txt.setText(categoryItem.getString("name"));

                    if (i == categories.length() - 1) {
                        LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpl.setMargins(Utilities.dpToPx(context, 10), 0, Utilities.dpToPx(context, 10), 0);
                        categoryView.setLayoutParams(lpl);
                    } else {
                        categoryView.setLayoutParams(lp);
                    }

                    // The tag holds the category object; the click handler re-parses its string
                    // form to read "id".
                    categoryView.setTag(categoryItem);
                    categoryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject jo = new JSONObject(v.getTag().toString());
                                // Opens the ads list filtered by the clicked category's id, passed
                                // as the "type_id" extra.
                                context.startActivity(new Intent(context, AdsListView.class).putExtra("type_id", jo.getInt("id")));
                            } catch (JSONException ex) {
                            }
                        }
                    });
                    topnav_category_layout.addView(categoryView);
                }
            } catch (JSONException ex) {
            }
        }
    }


    /**
     * Holds one native ad container with two alternative layouts: a media view plus the local-ads
     * button, or a generic layout. bindNativeBanner toggles between them.
     */
    public class AdMobBannerHolder extends RecyclerView.ViewHolder {
        private NativeAdView nativeAdView;
        private MediaView nativeImageAd_ad_media;
        private LinearLayout nativeGenericAd_lt;
        private ImageButton local_ads_btn;

        public AdMobBannerHolder(View v) {
            super(v);
            nativeAdView = v.findViewById(R.id.native_ad_container);
            nativeImageAd_ad_media = v.findViewById(R.id.nativeImageAd_ad_media);
            nativeGenericAd_lt = v.findViewById(R.id.nativeGenericAd_lt);
            local_ads_btn = v.findViewById(R.id.local_ads_btn);
            local_ads_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The local-ads button opens the app's own ads page via Utilities.
                    Utilities.openAdsPage(context);
                }
            });
        }
    }

}
