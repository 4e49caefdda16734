/*
 * Binds a mixed list of listing rows to a RecyclerView: plain JSONObject ads, saved-search cards,
 * a top-category block, a location picker row and native banner slots. getItemViewType maps each
 * element's class to a view-type code. onCreateViewHolder turns that code into a holder whose
 * constructor looks up its views and wires its click handlers. onBindViewHolder then fills the
 * holder from the same dataset element. All row taps go to the single OnItemClicked callback set
 * through setOnClick, and setIsMyAds switches ad rows into an owner mode that shows status labels
 * and restore buttons priced from the products map held by SharedData.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.SavedSearchAd;
import com.selbevia.mashinakg.models.SelectLocationSlot;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.koushikdutta.ion.Ion;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as an Activity because the restore button opens BuyProductActivity through
     * startActivityForResult; it also starts the dealer and advertiser screens and inflates the
     * saved-search option lines.
     */
    private final Activity context;
    private final Resources res;
    /**
     * Read only in owner mode, where its "products" map prices the restore button; it stays null
     * unless setIsMyAds supplies it, so owner mode needs a non-null value passed there.
     */
    private SharedData app;
    private OnItemClicked onClick;
    private boolean isMyAds = false;
    /**
     * Holds the caller's list itself rather than a copy. Every element must be one of the four
     * slot classes, a NativeAd, or a JSONObject ad, because onBindViewHolder casts anything else
     * to JSONObject.
     */
    private List<Object> dataset;

    /**
     * Receives every tap. Ad and saved-search rows pass their adapter position and dataset
     * element, the saved-search delete button passes -1, and the category and location rows pass a
     * new JSONObject holding topCategoryId and topCategoryName.
     */
    public interface OnItemClicked {
        void onItemClick(int position, Object result);
    }

    /**
     * Only stores the flag and the shared data; rows already on screen change when they are next
     * bound.
     */
    public void setIsMyAds(boolean isMyAds, SharedData app) {
        this.isMyAds = isMyAds;
        this.app = app;
    }

    public AdsListAdapter(Activity tContext, List<Object> mDataset) {
        dataset = mDataset;
        context = tContext;
        res = context.getResources();
    }

    /**
     * Swaps the list reference without any notify call, so the caller has to notify the adapter
     * afterwards for the RecyclerView to pick up the new rows.
     */
    public void setData(List<Object> adArray) {
        dataset = adArray;
    }

    // Special rows get negative view types; regular ads use their position
    @Override
    public int getItemViewType(int position) {
        Object adArray = dataset.get(position);

        // Example: for the list [TopCategorySlot, ad, NativeAd, ad] the types are -2, 1, -1, 3.
        // The ad rows at positions 1 and 3 get distinct non-negative types, which can never match
        // a special code.
        if (adArray instanceof TopCategorySlot) {
            return -2;
        } else if ((adArray instanceof NativeAd) || (adArray instanceof YandexAdSlot)) {
            // NativeAd and YandexAdSlot share code -1 and therefore share the banner holder. That
            // is why binding a NativeAd restores the height that a YandexAdSlot binding set to
            // zero.
            return -1;
        } else if (adArray instanceof SavedSearchAd) {
            return -3;
        } else if (adArray instanceof SelectLocationSlot) {
            return -4;
        }

        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView;

        // Any code outside -1 to -4, which means every ad position, falls to the default branch
        // and inflates the car listing layout.
        switch (viewType) {
            case -4:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select_location, parent, false);
                return new SelectLocationHolder(rowView);
            case -3:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_saved_search_ad, parent, false);
                return new SavedSearchAdHolder(rowView);
            case -2:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_homepage_blocks, parent, false);
                return new TopCategoryHolder(rowView);
            case -1:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_yandexad, parent, false);
                return new AdMobBannerHolder(rowView);
            default:
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_list_item, parent, false);
                return new AdViewHolder(rowView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        try {
            // A JSONException from any lookup below is caught at the end of this method and only
            // logged. Binding stops at that step, and later views keep whatever an earlier binding
            // left in them.
            Object object = dataset.get(position);

            if (object instanceof TopCategorySlot) {
                // The category block is set up entirely in TopCategoryHolder's constructor, so
                // there is nothing to bind per position.
                return;
            } else if (object instanceof YandexAdSlot) {
                // A YandexAdSlot keeps its place in the list but is shown as a zero-height row.
                ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
                layoutParams.height = 0;
                viewHolder.itemView.setLayoutParams(layoutParams);
                return;
            } else if (object instanceof NativeAd) {
                // Fresh MATCH_PARENT/WRAP_CONTENT params undo the zero height left by a
                // YandexAdSlot that used this holder earlier, before the ad assets are bound.
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindNativeBanner((NativeAd) object, (AdMobBannerHolder) viewHolder);
                return;
            } else if (object instanceof SelectLocationSlot) {
                SelectLocationSlot selectLocationSlot = (SelectLocationSlot) object;
                ((SelectLocationHolder) viewHolder).title_txt.setText(selectLocationSlot.title);
                return;
            } else if (object instanceof SavedSearchAd) {
                JSONObject savedSearchJson = ((SavedSearchAd) object).jsonObject;
                SavedSearchAdHolder viewHolderS = (SavedSearchAdHolder) viewHolder;

                // The title falls back to the all_makes text. A generation name replaces
                // everything; otherwise the make and model names are applied. For example, a null
                // make with model "B" gives the all_makes text followed by " B".
                String title = res.getString(R.string.all_makes);
                if (!savedSearchJson.isNull("generation") && Utilities.isJsonObj(savedSearchJson.getString("generation"))) {
                    title = savedSearchJson.getJSONObject("generation").getString("name");
                } else {
                    if (!savedSearchJson.isNull("make")) {
                        title = savedSearchJson.getJSONObject("make").getString("name");
                    }
                    if (!savedSearchJson.isNull("model")) {
                        title += " " + savedSearchJson.getJSONObject("model").getString("name");
                    }
                }

                viewHolderS.title_txt.setText(title);

                // Old option lines are cleared first because this holder may have been bound to a
                // different saved search before.
                viewHolderS.options_lt.removeAllViews();
                Iterator<String> iterSbStr = savedSearchJson.keys();
                while (iterSbStr.hasNext()) {
                    String key = iterSbStr.next();

                    // Null values, values that Utilities.isValidSavedSearchObj rejects, and the
                    // currency, make, model and generation keys produce no option line; make,
                    // model and generation already feed the title.
                    if (savedSearchJson.isNull(key) || !Utilities.isValidSavedSearchObj(savedSearchJson.get(key))
                            || Arrays.asList("currency", "make", "model", "generation").contains(key)) {
                        continue;
                    }

                    TextView textView = new TextView(context);
                    String keyKK = key;

                    // Range/text/multiple filters share the string resource of their base key
                    if (Utilities.stringContainsItemFromList(keyKK, new String[]{"_text", "_multiple", "_from", "_to"})) {
                        // Example: "mileage_from" is cut at its last underscore to "mileage", and
                        // "registration_country_text" to "registration_country".
                        keyKK = keyKK.substring(0, keyKK.lastIndexOf("_"));
                    }

                    // The value is the raw string for keys containing "text", the "name" field for
                    // object values, and yes/no text for booleans. Any other value leaves it
                    // empty, and the key is skipped below.
                    String value = "";

                    if (key.contains("text")) {
                        value = savedSearchJson.getString(key);
                    } else if (Utilities.isJsonObj(savedSearchJson.getString(key))) {
                        value = savedSearchJson.getJSONObject(key).getString("name");
                    } else if (savedSearchJson.get(key) instanceof Boolean) {
                        value = savedSearchJson.getBoolean(key) ? res.getString(R.string.yes) : res.getString(R.string.no);
                    }

                    if (value.isEmpty()) {
                        continue;
                    }

                    // The stripped key must name a string resource in this package; its text
                    // becomes the bold label of the line.
                    String resKey = res.getString(res.getIdentifier(keyKK, "string", context.getPackageName()));

                    // Region, town and the two text keys keep their original case; every other
                    // value is lower-cased.
                    if (!Arrays.asList("region", "town", "registration_country_text", "price_text").contains(key)) {
                        value = value.toLowerCase();
                    }

                    // The label and value are wrapped in CDATA and parsed by Html.fromHtml. The
                    // plain string of that result is parsed a second time, and this second parse
                    // produces the styled text, for example a bold label followed by ": value".
                    textView.setText(Html.fromHtml(Html.fromHtml("<![CDATA[<b>" + resKey.toLowerCase() + "</b>: " + value + "]]>").toString()));
                    viewHolderS.options_lt.addView(textView);
                }
                return;
            }

            // Any element that is not one of the slot types or a NativeAd reaches this point and
            // is treated as a JSONObject ad.
            JSONObject adArray = (JSONObject) object;
            AdViewHolder viewHolderAd = (AdViewHolder) viewHolder;

            String town = adArray.getString("town");
            String publishedAt = adArray.getString("upped_at_human");
            String title;

            // Vehicle ads carry both make and body and get the multi-line spec layout. Anything
            // else is shown as a generic listing with a name and a description.
            if (adArray.has("make") && adArray.has("body")) {
                // With group_by_volume 0 the title is the series name; otherwise it is make plus
                // model. A complectation, when present, is appended after a space.
                title = (adArray.getInt("group_by_volume") == 0) ? (adArray.getString("serie")) : (adArray.getString("make") + " " + adArray.getString("model"));
                title += (adArray.has("complectation")) ? " " + adArray.getString("complectation") : "";
                String volume = (adArray.getString("engine_volume").equals("")) ? "" : (", " + adArray.getString("engine_volume"));
                // Example: year "2015", engine_volume "2.0" and fuel "petrol" give "2015 <year
                // unit>, 2.0, petrol". An empty volume or fuel drops its whole comma part.
                String descriptionDetails = adArray.getString("year") + " " + res.getString(R.string.year_unit) + volume;
                String fuel = (adArray.getString("fuel").isEmpty()) ? "" : (", " + adArray.getString("fuel"));
                descriptionDetails = descriptionDetails + fuel;
                String gearBox = (adArray.getString("gear_box").equals("")) ? "" : adArray.getString("gear_box");
                String bodyType = adArray.getString("body");
                String steeringWheel = "";

                // The steering-wheel line gets its label only when a value exists, so an empty
                // field leaves description3 blank rather than showing a lone label.
                if (adArray.has("steering_wheel") && !adArray.getString("steering_wheel").isEmpty()) {
                    steeringWheel = context.getString(R.string.steering_wheel_listing) + " " + adArray.getString("steering_wheel");
                }

                String mileage = "";
                mileage += adArray.getString("mileage").isEmpty() ? "" : adArray.getString("mileage");

                // The VIN, license-plate and body-check badges each need their data field to be a
                // JSON object according to Utilities.isJsonObj. The first two also need the plain
                // vincode or license_plate string to be non-empty.
                if (!adArray.isNull("vincode_data") && Utilities.isJsonObj(adArray.getString("vincode_data")) && !adArray.getString("vincode").isEmpty()) {
                    viewHolderAd.vincode_data_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.vincode_data_txt.setVisibility(View.GONE);
                }

                if (!adArray.isNull("license_plate_data") && Utilities.isJsonObj(adArray.getString("license_plate_data")) && !adArray.getString("license_plate").isEmpty()) {
                    viewHolderAd.license_plate_data_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.license_plate_data_txt.setVisibility(View.GONE);
                }

                if (!adArray.isNull("body_data") && Utilities.isJsonObj(adArray.getString("body_data"))) {
                    viewHolderAd.bodymap_check_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.bodymap_check_txt.setVisibility(View.GONE);
                }

                // The new-car sticker needs dealer_type 1 and condition 4 together. A null
                // dealer_type hides it without reading condition.
                if (!adArray.isNull("dealer_type") && adArray.getInt("dealer_type") == 1 && adArray.getInt("condition") == 4) { // нулевая
                    viewHolderAd.newSticker_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.newSticker_txt.setVisibility(View.GONE);
                }

                viewHolderAd.description1_txt.setText(bodyType);
                viewHolderAd.description2_txt.setText(descriptionDetails);
                viewHolderAd.description3_txt.setText(steeringWheel);
                viewHolderAd.description4_txt.setText(mileage);
                viewHolderAd.description5_txt.setText(gearBox);
                // These views are made visible again because the generic-listing branch hides
                // them, and a holder can be rebound to the other kind of ad.
                viewHolderAd.description2_txt.setVisibility(View.VISIBLE);
                viewHolderAd.description3_txt.setVisibility(View.VISIBLE);
                viewHolderAd.description4_txt.setVisibility(View.VISIBLE);
                viewHolderAd.description5_txt.setVisibility(View.VISIBLE);
                viewHolderAd.color_v.setVisibility(View.VISIBLE);

                // Pure white gets the circle_shape drawable instead of a tint. Any other hex value
                // is applied as a SRC color filter on the current background, so it must be a
                // string that Color.parseColor accepts.
                if (adArray.getString("colorHex").equals("#FFFFFF")) {
                    viewHolderAd.color_v.setBackground(res.getDrawable(R.drawable.circle_shape));
                } else {
                    viewHolderAd.color_v.getBackground().setColorFilter(Color.parseColor(adArray.getString("colorHex")), PorterDuff.Mode.SRC);
                }

                // The generic-listing labels are hidden here for the same rebinding reason.
                viewHolderAd.condition_txt.setVisibility(View.GONE);
                viewHolderAd.featured_txt.setVisibility(View.GONE);
                viewHolderAd.make_model_txt.setVisibility(View.GONE);
            } else {
                title = adArray.getString("name");
                String description = adArray.getString("description");
                // Generic listings put up to three lines of description into the first text view
                // and hide the vehicle-only views.
                viewHolderAd.description1_txt.setMaxLines(3);
                viewHolderAd.description1_txt.setText(description);
                viewHolderAd.description2_txt.setVisibility(View.GONE);
                viewHolderAd.description3_txt.setVisibility(View.GONE);
                viewHolderAd.description4_txt.setVisibility(View.GONE);
                viewHolderAd.description5_txt.setVisibility(View.GONE);
                viewHolderAd.color_v.setVisibility(View.GONE);
                viewHolderAd.vincode_data_txt.setVisibility(View.GONE);
                viewHolderAd.license_plate_data_txt.setVisibility(View.GONE);
                viewHolderAd.bodymap_check_txt.setVisibility(View.GONE);

                if (adArray.has("parts_condition") && !adArray.getString("parts_condition").isEmpty()) {
                    viewHolderAd.condition_txt.setText(adArray.getString("parts_condition"));
                    viewHolderAd.condition_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.condition_txt.setVisibility(View.GONE);
                }

                // A featured_option of "2" shows the to_order text and "3" shows the on_road text;
                // other values or a missing key hide the label. The same mapping drives
                // featured_option_ad_layout further down for both kinds of ad.
                if (adArray.has("featured_option") && adArray.getString("featured_option").equals("2")) {
                    viewHolderAd.featured_txt.setText(res.getString(R.string.to_order));
                    viewHolderAd.featured_txt.setVisibility(View.VISIBLE);
                } else if (adArray.has("featured_option") && adArray.getString("featured_option").equals("3")) {
                    viewHolderAd.featured_txt.setText(res.getString(R.string.on_road));
                    viewHolderAd.featured_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.featured_txt.setVisibility(View.GONE);
                }

                // The make/model line appears only when make is non-empty, and model is then read
                // as well.
                if (adArray.has("make") && !adArray.getString("make").isEmpty()) {
                    viewHolderAd.make_model_txt.setText(adArray.getString("make") + " " + adArray.getString("model"));
                    viewHolderAd.make_model_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.make_model_txt.setVisibility(View.GONE);
                }
            }

            // The upped icon shows only for the exact string "1".
            if (adArray.getString("upped_at_icon").equals("1")) {
                viewHolderAd.upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                viewHolderAd.upped_at_icon.setVisibility(View.GONE);
            }

            viewHolderAd.title_txt.setText(title);
            viewHolderAd.town_txt.setText(town);
            viewHolderAd.published_txt.setText(publishedAt);

            // Without sPrice, all three price views are hidden. An sPrice of "0" shows the
            // negotiable text and blanks the second price instead of reading price_default.
            if (adArray.has("sPrice")) {
                if (adArray.getString("sPrice").equals("0")) {
                    viewHolderAd.price_txt.setText(res.getString(R.string.negotiable));
                    viewHolderAd.price_other_txt.setText("");
                } else {
                    viewHolderAd.price_txt.setText(adArray.getString("price_default"));
                    viewHolderAd.price_other_txt.setText(adArray.getString("price_other"));
                }

                viewHolderAd.price_txt.setVisibility(View.VISIBLE);
                viewHolderAd.price_other_txt.setVisibility(View.VISIBLE);

                // The isNull check keeps a key holding JSON null away from getJSONObject, which
                // would throw for it.
                if (adArray.has("credit") && !adArray.isNull("credit")) {
                    JSONObject creditJsonObject = adArray.getJSONObject("credit");
                    viewHolderAd.credit_price_txt.setText(creditJsonObject.getString("price"));
                    viewHolderAd.credit_price_txt.setVisibility(View.VISIBLE);
                } else {
                    viewHolderAd.credit_price_txt.setVisibility(View.GONE);
                }
            } else {
                viewHolderAd.price_txt.setVisibility(View.GONE);
                viewHolderAd.price_other_txt.setVisibility(View.GONE);
                viewHolderAd.credit_price_txt.setVisibility(View.GONE);
            }

            // The same night-mode-dependent image serves as the placeholder while Ion loads
            // imageUrl and as the fallback when that load fails.
            int no_image_id = Utilities.isNightMode(context) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
            Ion.with(viewHolderAd.imageView)
                    .placeholder(no_image_id)
                    .error(no_image_id)
                    .load(adArray.getString("imageUrl"));

            // INVISIBLE keeps the view counter's space in the row, whereas the comment and
            // favourite blocks below collapse with GONE.
            if (adArray.getInt("counter") == 0) {
                viewHolderAd.view_counter_lt.setVisibility(View.INVISIBLE);
            } else {
                viewHolderAd.view_counter_lt.setVisibility(View.VISIBLE);
                viewHolderAd.view_counter_txt.setText(adArray.getString("counter"));
            }

            // comment_count is compared as text, so an empty string hides the block just like "0".
            // counter and favourite_counter are read with getInt and must be numeric.
            if (adArray.getString("comment_count").equals("0") || adArray.getString("comment_count").equals("")) {
                viewHolderAd.comment_counter_layout.setVisibility(View.GONE);
            } else {
                viewHolderAd.comment_counter_layout.setVisibility(View.VISIBLE);
                viewHolderAd.numOfTotalComments_txt.setText(adArray.getString("comment_count"));
            }

            if (adArray.getInt("favourite_counter") == 0) {
                viewHolderAd.favourite_counter_layout.setVisibility(View.GONE);
            } else {
                viewHolderAd.favourite_counter_layout.setVisibility(View.VISIBLE);
                viewHolderAd.favourite_counter_txt.setText(adArray.getString("favourite_counter"));
            }

            // org.json's getString turns a JSON null into the text "null", so that string is
            // checked alongside the empty name.
            if (adArray.getString("dealer_name").equals("null") || adArray.getString("dealer_name").equals("")) {
                viewHolderAd.seller_layout.setVisibility(View.GONE);
            } else {
                viewHolderAd.seller_layout.setVisibility(View.VISIBLE);
                viewHolderAd.seller_txt.setText(adArray.getString("dealer_name"));
                // The dealer id travels on the view tag and is parsed to an int only at click
                // time, so it must be numeric text.
                viewHolderAd.seller_layout.setTag(adArray.getString("dealer_id"));
                viewHolderAd.seller_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                        context.startActivity(intent);
                    }
                });
            }

            // All badge layouts start hidden, so the checks below only turn on what this ad needs,
            // even when the holder showed other badges before.
            viewHolderAd.premium_layout.setVisibility(View.GONE);
            viewHolderAd.vip_layout.setVisibility(View.GONE);
            viewHolderAd.top_layout.setVisibility(View.GONE);
            viewHolderAd.urgent_ad_layout.setVisibility(View.GONE);
            viewHolderAd.sticker_layout.setVisibility(View.GONE);

            // Premium, VIP and top are exclusive in that order: an ad flagged both premium and VIP
            // shows only the premium badge.
            if (!adArray.isNull("is_premium") && adArray.getInt("is_premium") == 1) {
                viewHolderAd.premium_layout.setVisibility(View.VISIBLE);
            } else if (!adArray.isNull("is_vip") && adArray.getInt("is_vip") == 1) {
                viewHolderAd.vip_layout.setVisibility(View.VISIBLE);
            } else if (!adArray.isNull("is_top") && adArray.getInt("is_top") == 1) {
                viewHolderAd.top_layout.setVisibility(View.VISIBLE);
            }

            // The urgent badge wins over the dealer sticker. The sticker shows only for non-urgent
            // ads that have a dealer_sticker key.
            if (!adArray.isNull("is_urgent") && adArray.getInt("is_urgent") == 1) {
                viewHolderAd.urgent_ad_layout.setVisibility(View.VISIBLE);
            } else {
                if (adArray.has("dealer_sticker")) {
                    TextView sticker_txt = viewHolderAd.sticker_layout.findViewById(R.id.sticker_txt);
                    sticker_txt.setText(adArray.getString("dealer_sticker"));
                    viewHolderAd.sticker_layout.setVisibility(View.VISIBLE);
                }
            }

            if (adArray.has("featured_option") && adArray.getString("featured_option").equals("2")) {
                viewHolderAd.featured_option_ad_layout_txt.setText(res.getString(R.string.to_order));
                viewHolderAd.featured_option_ad_layout.setVisibility(View.VISIBLE);
            } else if (adArray.has("featured_option") && adArray.getString("featured_option").equals("3")) {
                viewHolderAd.featured_option_ad_layout_txt.setText(res.getString(R.string.on_road));
                viewHolderAd.featured_option_ad_layout.setVisibility(View.VISIBLE);
            } else {
                viewHolderAd.featured_option_ad_layout.setVisibility(View.GONE);
            }

            // The status label and restore button are hidden for every ad, and owner mode then
            // turns them back on where they apply.
            viewHolderAd.ad_status_lt.setVisibility(View.GONE);
            viewHolderAd.restore_ad_btn.setVisibility(View.GONE);

            if (isMyAds) {
                // Owner mode hides the seller block even when the dealer check above has just
                // shown it.
                viewHolderAd.seller_layout.setVisibility(View.GONE);

                // Status 1 shows no label. Any other status shows the trimmed name that
                // Utilities.getAdStatusNameById gives for it.
                if (adArray.getInt("status") != 1) {
                    viewHolderAd.ad_status_lt.setVisibility(View.VISIBLE);

                    TextView ad_status_txt = viewHolderAd.ad_status_lt.findViewById(R.id.ad_status_txt);
                    ad_status_txt.setText(Utilities.getAdStatusNameById(context, adArray.getInt("status")).trim());
                }

                // Statuses 5 and 4 both show the restore button. It gets text and a click action
                // only when the products map holds entry 23 for status 5 or entry 30 for status 4.
                if (adArray.getInt("status") == 5 || adArray.getInt("status") == 4) {
                    viewHolderAd.restore_ad_btn.setVisibility(View.VISIBLE);

                    LinkedHashMap<String, JSONObject> linkedProductsMap = app.getMapData("products");

                    if (adArray.getInt("status") == 5 && linkedProductsMap.containsKey(String.valueOf(23))) {
                        JSONObject product = linkedProductsMap.get(String.valueOf(23));
                        JSONArray planArray = product.getJSONArray("plans");
                        // A missing type_id or service_category_id falls back to 0 before
                        // Utilities.getTypeNameByTypeId turns them into the plan type name. The
                        // price is taken from the first plan inside the entry found for that type.
                        int typeId = adArray.has("type_id") ? adArray.getInt("type_id") : 0;
                        int service_category_id = adArray.has("service_category_id") ? adArray.getInt("service_category_id") : 0;
                        int price = Utilities.findObjByKeyFromJSON(planArray, Utilities.getTypeNameByTypeId(typeId, service_category_id), "type")
                                .getJSONArray("plans").getJSONObject(0).getInt("price");

                        // The price fills the active_btn format string. A click passes the slug,
                        // type id, whole product JSON and an empty date_until to
                        // BuyProductActivity with request code 1, and the result returns to the
                        // hosting Activity.
                        String helpText0 = res.getString(R.string.active_btn, price);
                        ((TextView) viewHolderAd.restore_ad_btn.findViewById(R.id.restore_txt)).setText(helpText0);
                        viewHolderAd.restore_ad_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(context, BuyProductActivity.class);
                                    intent.putExtra("ad_slug", adArray.getString("slug"));
                                    intent.putExtra("type_id", adArray.has("type_id") ? Integer.parseInt(adArray.getString("type_id")) : 0);
                                    intent.putExtra("product", product.toString());
                                    intent.putExtra("date_until", "");

                                    context.startActivityForResult(intent, 1);
                                } catch (JSONException e) {
                                    Log.d("MyActivity", "JSONException e = " + e.toString());
                                }
                            }
                        });
                    } else if (adArray.getInt("status") == 4 && linkedProductsMap.containsKey(String.valueOf(30))) {
                        JSONObject product = linkedProductsMap.get(String.valueOf(30));
                        JSONArray planArray = product.getJSONArray("plans");
                        int typeId = adArray.has("type_id") ? adArray.getInt("type_id") : 0;
                        int serviceCatId = adArray.has("service_category_id") ? adArray.getInt("service_category_id") : 0;
                        int price = Utilities.findObjByKeyFromJSON(planArray, Utilities.getTypeNameByTypeId(typeId, serviceCatId), "type")
                                .getJSONArray("plans").getJSONObject(0).getInt("price");

                        // For status 4 the label uses pay_amount_money, and a click opens the pay
                        // dialog with the slug and the same ids that priced the button.
                        String helpText0 = res.getString(R.string.pay_amount_money, price);
                        ((TextView) viewHolderAd.restore_ad_btn.findViewById(R.id.restore_txt)).setText(helpText0);
                        viewHolderAd.restore_ad_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    Utilities.showPayDialog(null, context, adArray.getString("slug"), typeId, serviceCatId);
                                } catch (JSONException ignored) {
                                }
                            }
                        });
                    }
                }
            }

            // The video icon needs both video_url and video_thumbnail to be non-null and
            // non-empty.
            if (!adArray.isNull("video_url") && !adArray.isNull("video_thumbnail") && adArray.getString("video_url").length() > 0 && adArray.getString("video_thumbnail").length() > 0) {
                viewHolderAd.youtube_ico.setVisibility(View.VISIBLE);
            } else {
                viewHolderAd.youtube_ico.setVisibility(View.GONE);
            }

            // Row background precedence: a solid ad_color/ad_dark_color pair first, then plain
            // white if either gradient is missing, otherwise a top-to-bottom gradient. Night mode
            // picks the dark variant in each case.
            if (!adArray.isNull("ad_color") && !adArray.isNull("ad_dark_color")) {
                int color = Utilities.isNightMode(context) ? Color.parseColor(adArray.getString("ad_dark_color")) : Color.parseColor(adArray.getString("ad_color"));
                viewHolderAd.itemView.setBackgroundColor(color);
            } else if (adArray.isNull("premium_gradient") || adArray.isNull("premium_dark_gradient")) {
                viewHolderAd.itemView.setBackgroundColor(res.getColor(R.color.white));
            } else {
                // Example: "#AA0000 , #00AA00" splits on the comma and its surrounding spaces into
                // "#AA0000" and "#00AA00". Only the first two entries are used, so the string
                // needs at least two colors.
                List<String> colorCode = Utilities.isNightMode(context) ?
                        Arrays.asList(adArray.getString("premium_dark_gradient").split("\\s*,\\s*")) :
                        Arrays.asList(adArray.getString("premium_gradient").split("\\s*,\\s*"));

                int[] colors = {Color.parseColor(colorCode.get(0)), Color.parseColor(colorCode.get(1))};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                viewHolderAd.itemView.setBackground(gd);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdsListAdapter JSONException = " + e);
        }
    }

    /**
     * Looks up every ad-row view once, so onBindViewHolder can set them on each bind without
     * searching the layout.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView imageView;
        private final TextView description1_txt;
        private final TextView description2_txt;
        private final TextView description3_txt;
        private final TextView description4_txt;
        private final TextView description5_txt;
        private final TextView town_txt;
        private final TextView published_txt;
        private final TextView price_txt;
        private final TextView price_other_txt;
        private final TextView credit_price_txt;
        private final LinearLayout view_counter_lt;
        private final LinearLayout comment_counter_layout;
        private final LinearLayout favourite_counter_layout;
        private final TextView seller_txt;
        private final LinearLayout seller_layout;
        private final TextView numOfTotalComments_txt;
        private final TextView view_counter_txt;
        private final TextView favourite_counter_txt;
        private final View color_v;
        private final ImageView youtube_ico;
        private final LinearLayout vip_layout;
        private final LinearLayout top_layout;
        private final LinearLayout premium_layout;
        private final LinearLayout urgent_ad_layout;
        private final LinearLayout sticker_layout;
        private final LinearLayout featured_option_ad_layout;
        private final TextView featured_option_ad_layout_txt;
        private final ImageView upped_at_icon;
        private final TextView condition_txt;
        private final TextView featured_txt;
        private final TextView make_model_txt;
        private final TextView vincode_data_txt;
        private final TextView newSticker_txt;
        private final TextView license_plate_data_txt;
        private final TextView bodymap_check_txt;
        private final LinearLayout ad_status_lt;
        private final LinearLayout restore_ad_btn;

        public AdViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            imageView = v.findViewById(R.id.icon);
            upped_at_icon = v.findViewById(R.id.upped_at_icon);
            description1_txt = v.findViewById(R.id.description1_txt);
            description2_txt = v.findViewById(R.id.description2_txt);
            description3_txt = v.findViewById(R.id.description3_txt);
            description4_txt = v.findViewById(R.id.description4_txt);
            description5_txt = v.findViewById(R.id.description5_txt);
            town_txt = v.findViewById(R.id.town_txt);
            published_txt = v.findViewById(R.id.published_txt);
            price_txt = v.findViewById(R.id.price_txt);
            price_other_txt = v.findViewById(R.id.price_other_txt);
            credit_price_txt = v.findViewById(R.id.credit_price_txt);
            view_counter_lt = v.findViewById(R.id.view_counter_lt);
            comment_counter_layout = v.findViewById(R.id.comment_counter_layout);
            favourite_counter_layout = v.findViewById(R.id.favourite_counter_lt);
            seller_txt = v.findViewById(R.id.seller_txt);
            seller_layout = v.findViewById(R.id.seller_layout);
            numOfTotalComments_txt = v.findViewById(R.id.numOfTotalComments_txt);
            view_counter_txt = v.findViewById(R.id.view_counter_txt);
            favourite_counter_txt = v.findViewById(R.id.favourite_counter_txt);
            color_v = v.findViewById(R.id.color_v);
            youtube_ico = v.findViewById(R.id.youtube_ico);
            vip_layout = v.findViewById(R.id.vip_layout);
            top_layout = v.findViewById(R.id.top_layout);
            premium_layout = v.findViewById(R.id.premium_layout);
            urgent_ad_layout = v.findViewById(R.id.urgent_ad_layout);
            sticker_layout = v.findViewById(R.id.sticker_layout);
            featured_option_ad_layout = v.findViewById(R.id.featured_option_ad_layout);
            // The featured text view is searched within its own layout rather than across the
            // whole row.
            featured_option_ad_layout_txt = featured_option_ad_layout.findViewById(R.id.featured_option_txt);
            condition_txt = v.findViewById(R.id.condition_txt);
            featured_txt = v.findViewById(R.id.featured_txt);
            make_model_txt = v.findViewById(R.id.make_model_txt);
            vincode_data_txt = v.findViewById(R.id.vincode_data_txt);
            newSticker_txt = v.findViewById(R.id.newSticker_txt);
            license_plate_data_txt = v.findViewById(R.id.license_plate_data_txt);
            bodymap_check_txt = v.findViewById(R.id.bodymap_check_txt);
            ad_status_lt = v.findViewById(R.id.ad_status_lt);
            restore_ad_btn = v.findViewById(R.id.restore_ad_btn);
            // A tap reads the element at the holder's current position. A NO_POSITION of -1 makes
            // dataset.get throw IndexOutOfBoundsException, which drops the click. The element must
            // be a JSONObject for the cast to succeed.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject result = (JSONObject) dataset.get(position);
                        onClick.onItemClick(position, result);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            });
        }
    }

    public void setOnClick(OnItemClicked callback) {
        this.onClick = callback;
    }

    /**
     * Shared by NativeAd and YandexAdSlot rows; bindNativeBanner toggles its views for each ad
     * type.
     */
    public class AdMobBannerHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;
        private final MediaView nativeImageAd_ad_media;
        private final LinearLayout nativeGenericAd_lt;
        private final ImageButton local_ads_btn;

        public AdMobBannerHolder(View v) {
            super(v);

            nativeAdView = v.findViewById(R.id.native_ad_container);
            nativeImageAd_ad_media = v.findViewById(R.id.nativeImageAd_ad_media);
            nativeGenericAd_lt = v.findViewById(R.id.nativeGenericAd_lt);
            local_ads_btn = v.findViewById(R.id.local_ads_btn);

            // The local ads button opens the ForAdvertisers screen, and bindNativeBanner shows it
            // only for MEDIA ads.
            local_ads_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.startActivity(context, ForAdvertisers.class);
                }
            });
        }
    }

    /**
     * Sets up the category block once, at creation, from the static TopCategorySlot.categories
     * array, so every holder of this type shows the same categories whatever position it binds.
     */
    public class TopCategoryHolder extends RecyclerView.ViewHolder {
        public TopCategoryHolder(View v) {
            super(v);

            // A JSONException in any category ends the loop, leaving the categories after it
            // hidden.
            try {
                JSONArray categories = TopCategorySlot.categories;

                for (int i = 0; i < categories.length(); i++) {
                    // Each category's "icon" string is used as the resource name of a LinearLayout
                    // id in this row. That view must exist, and only listed categories are made
                    // visible.
                    LinearLayout ll = v.findViewById(
                            context.getResources().getIdentifier(categories.getJSONObject(i).getString("icon"), "id", context.getPackageName()));

                    ll.setVisibility(View.VISIBLE);
                    ll.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The clicked layout's tag is both the reported category id and the
                            // prefix of its title view's tag; for example, tag "x" finds the view
                            // tagged "x_txt".
                            TextView titleTxt = v.findViewWithTag(v.getTag().toString() + "_txt");
                            JSONObject result;

                            try {
                                int position = getAdapterPosition();
                                result = new JSONObject();
                                result.put("topCategoryId", v.getTag().toString());
                                result.put("topCategoryName", titleTxt.getText().toString());
                                onClick.onItemClick(position, result);
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public class SelectLocationHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public SelectLocationHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);

            // Reports topCategoryId -4, the same code getItemViewType uses for SelectLocationSlot,
            // with an empty name so the callback can tell this row apart from a category tap.
            v.setOnClickListener(v1 -> {
                try {
                    int position = getAdapterPosition();
                    JSONObject result = new JSONObject();
                    result.put("topCategoryId", -4);
                    result.put("topCategoryName", "");
                    onClick.onItemClick(position, result);
                } catch (JSONException ignored) {
                }
            });
        }
    }


    public class SavedSearchAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final LinearLayout options_lt;
        private final ImageButton delete_btn;

        public SavedSearchAdHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            options_lt = v.findViewById(R.id.options_lt);
            delete_btn = v.findViewById(R.id.delete_btn);

            delete_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Passing -1 as the position tells the callback this is a delete rather than
                    // an open. A -1 adapter position drops the click.
                    int position = SavedSearchAdHolder.this.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Object result = dataset.get(position);
                    onClick.onItemClick(-1, result);
                }
            });

            // A plain tap reports the real position with the saved-search element. A missing
            // position is dropped the same way as in the ad rows.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        int position = getAdapterPosition();
                        Object result = dataset.get(position);
                        onClick.onItemClick(position, result);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            });

        }
    }

    /**
     * Binds a NativeAd to the banner holder with one of two binder layouts, chosen by the ad's
     * type name. The container is shown only after bindNativeAd succeeds.
     */
    private void bindNativeBanner(NativeAd nativeAd, AdMobBannerHolder adMobBannerHolder) {
        final NativeAdViewBinder binder;

        try {
            NativeAdView nativeAdView = adMobBannerHolder.nativeAdView;

            // MEDIA ads bind only the media view and show the local ads button. All other types
            // hide that media view and the button, and bind the full set of asset views instead.
            if (nativeAd.getAdType().name().equals("MEDIA")) {
                adMobBannerHolder.local_ads_btn.setVisibility(View.VISIBLE);
                adMobBannerHolder.nativeGenericAd_lt.setVisibility(View.GONE);
                adMobBannerHolder.nativeImageAd_ad_media.setVisibility(View.VISIBLE);

                binder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(nativeAdView.findViewById(R.id.nativeImageAd_ad_media))
                        .build();
            } else {
                adMobBannerHolder.local_ads_btn.setVisibility(View.GONE);
                adMobBannerHolder.nativeGenericAd_lt.setVisibility(View.VISIBLE);
                adMobBannerHolder.nativeImageAd_ad_media.setVisibility(View.GONE);

                binder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setPriceView(nativeAdView.findViewById(R.id.ad_price))
                        .setBodyView(nativeAdView.findViewById(R.id.ad_body))
                        .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                        .setDomainView(nativeAdView.findViewById(R.id.ad_domain))
                        .setFeedbackView(nativeAdView.findViewById(R.id.ad_feedback))
                        .setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
                        .setTitleView(nativeAdView.findViewById(R.id.ad_headline))
                        .setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
                        .setIconView(nativeAdView.findViewById(R.id.ad_icon))
                        .setWarningView(nativeAdView.findViewById(R.id.ad_warning))
                        .setAgeView(nativeAdView.findViewById(R.id.ad_age))
                        .build();
            }

            // On NativeAdException the log line is the only trace, and the container's visibility
            // is left as it was.
            nativeAd.bindNativeAd(binder);
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Counts every element, the special rows included, so positions line up with dataset
        // indexes.
        return dataset.size();
    }
}
