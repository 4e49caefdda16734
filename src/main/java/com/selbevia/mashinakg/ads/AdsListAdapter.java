/*
 * Binds a mixed list of objects to RecyclerView rows: listing JSONObjects become full listing
 * cards, and slot marker objects, saved searches, approved-credit banners and native ads each get
 * their own layout. getItemViewType maps each object's class to a negative type code, with plain
 * listings falling back to their own position. onCreateViewHolder inflates the layout for that
 * code, and onBindViewHolder fills the row by testing the object's class again. The dataset list,
 * the hosting Activity and the callback set through setOnClick are shared by every holder, and
 * holders call that callback without a null check, so setOnClick must run before the first tap.
 * setIsMyAds turns on owner-only status and restore controls and supplies the app data that
 * stickers and restore prices read.
 */
package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.models.CategoriesSlot;
import com.selbevia.mashinakg.models.CreditApprovedModel;
import com.selbevia.mashinakg.models.SavedSearchAd;
import com.selbevia.mashinakg.models.SelectLocationSlot;
import com.selbevia.mashinakg.models.TopCategorySlot;
import com.selbevia.mashinakg.models.YandexAdSlot;
import com.selbevia.mashinakg.pages.ApprovedCreditActivity;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.koushikdutta.ion.Ion;
import com.nex3z.flowlayout.FlowLayout;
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

/**
 * Holder classes below are inner classes, so their click listeners read the adapter's current
 * dataset, context and onClick when the tap happens, not when the holder was created.
 */
public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When true, binding hides the seller block and adds status and restore controls to each
     * listing; it changes only through setIsMyAds.
     */
    private boolean isMyAds = false;
    /**
     * Supplies paid-sticker labels, product plans and the user object; paid stickers are skipped
     * while this is null, but the owner restore path for status 4 or 5 reads it directly.
     */
    private SharedData app;
    /**
     * Rows of mixed type: listing JSONObjects plus slot and model objects, matched by class in
     * getItemViewType and onBindViewHolder; the caller's list is kept by reference.
     */
    private List<Object> dataset;
    /**
     * Kept as an Activity rather than a plain Context because the restore button starts its
     * purchase screen with startActivityForResult.
     */
    private final Activity context;
    private final Resources res;
    /**
     * Single callback shared by every holder's listeners; left null until setOnClick is called.
     */
    private OnItemClicked onClick;

    /**
     * Receives an adapter position and an object; a saved-search delete passes -1 as the position,
     * and category and location rows pass a freshly built JSONObject instead of a dataset element.
     */
    public static interface OnItemClicked {
        public void onItemClick(int position, Object o);
    }

    public AdsListAdapter(Activity context, List<Object> dataset) {
        this.dataset = dataset;
        this.context = context;
        this.res = context.getResources();
    }

    /**
     * Both values are read during binding, so this must be called before the rows are bound for
     * the owner view to appear.
     */
    public void setIsMyAds(boolean state, SharedData app) {
        this.isMyAds = state;
        this.app = app;
    }

    /**
     * Only swaps the list reference and calls no notify method, so the caller must trigger the
     * refresh itself.
     */
    public void setData(List<Object> dataset) {
        this.dataset = dataset;
    }

    /**
     * Codes are negative so they never collide with a position, which is always zero or more. A
     * JSONObject listing at position 12 returns 12 and a SavedSearchAd returns -3. Every listing
     * therefore has its own type, and RecyclerView only reuses a listing holder for a row at that
     * same position.
     */
    public int getItemViewType(int position) {
        Object obj = dataset.get(position);

        if (obj instanceof TopCategorySlot) {
            return -2;
        }

        if (obj instanceof CreditApprovedModel) {
            // MURABAH maps to -7 and any other credit type to -6; both use the same banner layout
            // and differ only in the title that CreditApprovedHolder sets.
            CreditType type = ((CreditApprovedModel) obj).getCreditType();
            switch (type) {
                case MURABAH: {
                    return -7;
                }
                default: {
                    return -6;
                }
            }
        }

        // A YandexAdSlot shares the native-ad code, so it gets the ad layout, which binding then
        // collapses to zero height.
        if (obj instanceof NativeAd || obj instanceof YandexAdSlot) {
            return -1;
        }

        if (obj instanceof SavedSearchAd) {
            return -3;
        }

        if (obj instanceof SelectLocationSlot) {
            return -4;
        }

        if (obj instanceof CategoriesSlot) {
            return -5;
        }

        // Fallback for listing JSONObjects and for any class not matched above.
        return position;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case must match a code from getItemViewType; any code not listed, meaning any
        // position, gets the listing card.
        switch (viewType) {
            case -2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_homepage_blocks, parent, false);
                return new TopCategoryHolder(view);
            }
            case -5: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_categories, parent, false);
                return new CategoriesSlotHolder(view);
            }
            case -4: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select_location, parent, false);
                return new SelectLocationHolder(view);
            }
            case -3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_saved_search_ad, parent, false);
                return new SavedSearchAdHolder(view);
            }
            // Passing viewType lets the shared banner layout choose its title once, in the holder
            // constructor.
            case -6: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.credit_approval_banner, parent, false);
                return new CreditApprovedHolder(view, viewType);
            }
            case -7: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.credit_approval_banner, parent, false);
                return new CreditApprovedHolder(view, viewType);
            }
            // Native ads and placeholder slots both arrive here with code -1 and share this holder
            // type.
            case -1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_yandexad, parent, false);
                return new AdMobBannerHolder(view);
            }
            // Reached by every non-negative code, that is, by every listing row.
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_list_item, parent, false);
                return new AdViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The whole bind is one try block, so a JSONException from any missing or mistyped key
        // stops the row partway and is only logged, leaving later views as they were.
        try {
            Object obj = dataset.get(position);
            // These rows are built entirely in their holder constructors from static data, so
            // binding has nothing to add.
            if (obj instanceof TopCategorySlot || obj instanceof CategoriesSlot) {
                return;
            }

            // A placeholder slot keeps its place in the list but shows nothing, because the row is
            // collapsed to zero height.
            if (obj instanceof YandexAdSlot) {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = 0;
                holder.itemView.setLayoutParams(params);
                return;
            }

            if (obj instanceof CreditApprovedModel) {

                // The listener is replaced on every bind and captures this row's object, which is
                // passed to the detail screen as the serializable "credit" extra.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ApprovedCreditActivity.class);
                        Bundle bundle = new Bundle();
                        CreditApprovedModel credit = (CreditApprovedModel)obj;
                        bundle.putSerializable("credit", credit);
                        intent.putExtras(bundle);
                        holder.itemView.getContext().startActivity(intent);
                    }
                });
                return;
            } else if (obj instanceof NativeAd) {
                // Fresh MATCH_PARENT/WRAP_CONTENT params undo the zero height that a holder of the
                // same -1 type may carry from an earlier placeholder bind.
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bindNativeBanner((NativeAd) obj, (AdMobBannerHolder) holder);
                return;
            } else if (obj instanceof SelectLocationSlot) {
                SelectLocationSlot item = (SelectLocationSlot) obj;
                ((SelectLocationHolder) holder).title_txt.setText(item.title);
                return;
            } else if (obj instanceof SavedSearchAd) {

                // Title priority: a non-null "makes" or "not_makes" gives a fixed string, then a
                // generation object's name, else the make name followed by the model name. With
                // only model {"name":"B"} set, the title becomes the all-makes string plus " B";
                // with make "A" and model "B" it is "A B".
                JSONObject item = ((SavedSearchAd) obj).jsonObject;
                SavedSearchAdHolder holder2 = (SavedSearchAdHolder) holder;
                String title = res.getString(R.string.all_makes);
                if (!item.isNull("makes")) {
                    title = res.getString(R.string.several_makes_models_generations);
                } else if (!item.isNull("not_makes")) {
                    title = res.getString(R.string.not_several_makes_models_generations);
                } else if (!item.isNull("generation") && Utilities.isJsonObj(item.getString("generation"))) {
                    title = item.getJSONObject("generation").getString("name");
                } else {
                    if (!item.isNull("make")) {
                        title = item.getJSONObject("make").getString("name");
                    }
                    if (!item.isNull("model")) {
                        title += " " + item.getJSONObject("model").getString("name");
                    }
                }

                holder2.title_txt.setText(title);
                // All saved-search rows share one holder type, so old option lines are cleared
                // before this search's lines are added.
                holder2.options_lt.removeAllViews();
                // One option line is built per remaining key, in the order the JSONObject's key
                // iterator yields them.
                Iterator<String> keys = item.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // A key is shown only when its value is not null and passes
                    // Utilities.isValidSavedSearchObj; currency, make, model and generation are
                    // skipped because the title already covers the last three.
                    if (!item.isNull(key) && Utilities.isValidSavedSearchObj(item.get(key)) &&
                            !Arrays.asList(new String[]{"currency", "make", "model", "generation"}).contains(key)) {
                        TextView tv = new TextView(context);
                        String title_val;
                        String key2 = key;
                        // key2 is the label key: when the key matches the suffix list, everything
                        // from the last underscore on is cut, so "year_from" gives "year". The
                        // full key is still used to read the value.
                        if (Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"})) {
                            key2 = key.substring(0, key.lastIndexOf("_"));
                        }
                        // Keys containing "text" show their raw string; otherwise an object shows
                        // its "name", a boolean shows yes/no, a non-boolean is_autocredit_eligible
                        // shows yes, and anything else gives an empty value that skips the line.
                        if (key.contains("text")) {
                            title_val = item.getString(key);
                        } else {
                            if (Utilities.isJsonObj(item.getString(key))) {
                                title_val = item.getJSONObject(key).getString("name");
                            } else if (item.get(key) instanceof Boolean) {
                                title_val = item.getBoolean(key) ? res.getString(R.string.yes) : res.getString(R.string.no);
                            } else if (key.equals("is_autocredit_eligible")) {
                                title_val = res.getString(R.string.yes);
                            } else {
                                title_val = "";
                            }
                        }

                        if (title_val.isEmpty()) {
                            continue;
                        }

                        String tmptxt = "";
                        // makes and not_makes get no label. Other keys look up a string resource
                        // named after key2; getIdentifier returns 0 when none exists, and the raw
                        // key is then used as the bold label.
                        if (!Arrays.asList(new String[]{"makes", "not_makes"}).contains(key2)) {
                            int resId = res.getIdentifier(key2, "string", context.getPackageName());
                            if (resId != 0) {
                                tmptxt = res.getString(resId);
                                tmptxt = "<b>" + tmptxt.toLowerCase() + "</b>: ";
                            } else {
                                tmptxt = "<b>" + key2.toLowerCase() + "</b>: ";
                            }
                        }
                        // Values of these keys keep their original case
                        if (!Arrays.asList(new String[]{"region", "town", "registration_country_text", "price_text", "makes_text", "is_autocredit_eligible"}).contains(key)) {
                            title_val = title_val.toLowerCase();
                        }
                        // Label and value are run through Html.fromHtml twice: the first pass
                        // produces a plain String, and the second produces the styled text the
                        // TextView displays.
                        String tmp = "<![CDATA[" + tmptxt + title_val + "]]>";
                        tmptxt = Html.fromHtml(tmp).toString();

                        tv.setText(Html.fromHtml(tmptxt));
                        holder2.options_lt.addView(tv);
                    }
                }
                return;
            }

            // Every object not handled above is treated as a listing; town and upped_at_human must
            // be present, or the bind stops here.
            JSONObject ads_obj = (JSONObject) obj;
            AdViewHolder adHolder2 = (AdViewHolder) holder;
            String title = "";
            String description = "";
            String town = ads_obj.getString("town");
            String uppedAt = ads_obj.getString("upped_at_human");
            // Sticker views are added with addView below, so the container is emptied first to
            // avoid duplicates when the same row is bound again.
            adHolder2.paid_stickers_fl.removeAllViews();

            // Rows that have both make and body take the vehicle branch; all others use the
            // name/description branch.
            if (ads_obj.has("make") && ads_obj.has("body")) {
                // Optional parts carry their own ", " prefix so empty ones leave no stray comma:
                // year "2015", engine_volume "2.0" and fuel "petrol" give "2015 <year unit>, 2.0,
                // petrol".
                String engine_volume = ads_obj.getString("engine_volume").isEmpty() ? "" : ", " + ads_obj.getString("engine_volume");
                String engine_and_year = ads_obj.getString("year") + " " + res.getString(R.string.year_unit) + engine_volume;
                String fuel = ads_obj.getString("fuel").isEmpty() ? "" : ", " + ads_obj.getString("fuel");
                String engine_year_fuel = engine_and_year + fuel;

                String side = ads_obj.getString("gear_box").isEmpty() ? "" : ads_obj.getString("gear_box");
                String body = ads_obj.getString("body");
                description = body;
                String description2 = engine_year_fuel;

                String description3 = (ads_obj.has("steering_wheel") && !ads_obj.getString("steering_wheel").isEmpty()) ? context.getString(R.string.steering_wheel_listing) + " " + ads_obj.getString("steering_wheel") : "";
                String description4 = ads_obj.getString("mileage").isEmpty() ? "" : ads_obj.getString("mileage");

                // group_by_volume 0 uses serie as the title; any other value uses make plus model.
                // complectation is appended with a leading space whenever the key exists, even
                // when it is empty.
                title = ads_obj.getInt("group_by_volume") == 0 ? ads_obj.getString("serie") : ads_obj.getString("make") + " " + ads_obj.getString("model");
                String complectation = ads_obj.has("complectation") ? " " + ads_obj.getString("complectation") : "";
                title += complectation;

                // Each sticker below inflates its own paid_sticker view with a null parent and
                // appends it to the flow layout; the vincode and plate stickers need a JSON object
                // report and a non-empty code.
                if (!ads_obj.isNull("vincode_data") && Utilities.isJsonObj(ads_obj.getString("vincode_data")) && !ads_obj.getString("vincode").isEmpty()) {
                    View view2 = adHolder2.inflater.inflate(R.layout.paid_sticker, null);
                    TextView textView = (TextView) view2.findViewById(R.id.title_txt);

                    textView.setText(context.getResources().getString(R.string.has_vincode_data));
                    adHolder2.paid_stickers_fl.addView(view2);
                }

                if (!ads_obj.isNull("license_plate_data") && Utilities.isJsonObj(ads_obj.getString("license_plate_data")) && !ads_obj.getString("license_plate").isEmpty()) {
                    View view2 = adHolder2.inflater.inflate(R.layout.paid_sticker, null);
                    TextView textView = (TextView) view2.findViewById(R.id.title_txt);

                    textView.setText(context.getResources().getString(R.string.has_plate_report));

                    adHolder2.paid_stickers_fl.addView(view2);
                }

                if (!ads_obj.isNull("body_data") && Utilities.isJsonObj(ads_obj.getString("body_data"))) {
                    View view2 = adHolder2.inflater.inflate(R.layout.paid_sticker, null);
                    TextView textView = (TextView) view2.findViewById(R.id.title_txt);

                    textView.setText(context.getResources().getString(R.string.bodymap_check));

                    adHolder2.paid_stickers_fl.addView(view2);
                }

                // The sticker appears only for the pair dealer_type 1 and condition 4; a null
                // dealer_type skips the check.
                if (!ads_obj.isNull("dealer_type") && ads_obj.getInt("dealer_type") == 1 && ads_obj.getInt("condition") == 4) {
                    View view2 = adHolder2.inflater.inflate(R.layout.paid_sticker, null);
                    TextView textView = (TextView) view2.findViewById(R.id.title_txt);

                    textView.setText(context.getResources().getString(R.string.new_single));
                    adHolder2.paid_stickers_fl.addView(view2);
                }

                // Each code in the listing's paid_sticker array is looked up in the app's
                // paid_stickers object for its label; without app the whole block is skipped.
                if (!ads_obj.isNull("paid_sticker") && Utilities.isJSONValid(ads_obj.getString("paid_sticker")) && ads_obj.getJSONArray("paid_sticker").length() > 0) {
                    if (app != null) {
                        JSONObject paid_stickers_obj = app.getDataFromHashMap("paid_stickers");
                        JSONArray ad_paid_stickers = ads_obj.getJSONArray("paid_sticker");
                        for (int i = 0; i < ad_paid_stickers.length(); i++) {
                            String paid_sticker_item = ad_paid_stickers.getString(i);
                            View view2 = adHolder2.inflater.inflate(R.layout.paid_sticker, null);
                            TextView textView = (TextView) view2.findViewById(R.id.title_txt);

                            textView.setText(paid_stickers_obj.getString(paid_sticker_item));
                            adHolder2.paid_stickers_fl.addView(view2);
                        }
                    }
                }

                adHolder2.description1_txt.setText(description);
                adHolder2.description2_txt.setText(description2);
                adHolder2.description3_txt.setText(description3);
                adHolder2.description4_txt.setText(description4);
                adHolder2.description5_txt.setText(side);

                // These views are shown again here because the non-vehicle branch hides them on
                // the same holder.
                adHolder2.description2_txt.setVisibility(View.VISIBLE);
                adHolder2.description3_txt.setVisibility(View.VISIBLE);
                adHolder2.description4_txt.setVisibility(View.VISIBLE);
                adHolder2.description5_txt.setVisibility(View.VISIBLE);
                adHolder2.color_v.setVisibility(View.VISIBLE);

                // Pure white gets the circle drawable; any other hex tints the existing background
                // with SRC mode, so "#FF0000" paints it fully red.
                if (ads_obj.getString("colorHex").equals("#FFFFFF")) {
                    adHolder2.color_v.setBackground(res.getDrawable(R.drawable.circle_shape));
                } else {
                    adHolder2.color_v.getBackground().setColorFilter(Color.parseColor(ads_obj.getString("colorHex")), PorterDuff.Mode.SRC);
                }
                // Hidden here because only the non-vehicle branch fills these three views.
                adHolder2.condition_txt.setVisibility(View.GONE);
                adHolder2.featured_txt.setVisibility(View.GONE);
                adHolder2.make_model_txt.setVisibility(View.GONE);
            } else {
                title = ads_obj.getString("name");
                description = ads_obj.getString("description");

                // Descriptions are cut to 3 lines, or to 6 for a community_post. A community_post
                // also has the poster's name prepended in bold, so the text is parsed as HTML.
                int maxLines = 3;
                if (ads_obj.has("other_type") && ads_obj.getString("other_type").equals("community_post")) {
                    maxLines = 6;
                    description = "<strong>" + ads_obj.getString("user_name") + "</strong>: " + description;
                }

                adHolder2.description1_txt.setEllipsize(TextUtils.TruncateAt.END);
                adHolder2.description1_txt.setMaxLines(maxLines);

                adHolder2.description1_txt.setText(Html.fromHtml(description));
                adHolder2.description2_txt.setVisibility(View.GONE);
                adHolder2.description3_txt.setVisibility(View.GONE);
                adHolder2.description4_txt.setVisibility(View.GONE);
                adHolder2.description5_txt.setVisibility(View.GONE);
                adHolder2.color_v.setVisibility(View.GONE);

                //condition
                if (ads_obj.has("parts_condition") && !ads_obj.getString("parts_condition").isEmpty()) {
                    adHolder2.condition_txt.setText(ads_obj.getString("parts_condition"));
                    adHolder2.condition_txt.setVisibility(View.VISIBLE);
                } else {
                    adHolder2.condition_txt.setVisibility(View.GONE);
                }

                if (ads_obj.has("featured_option") && ads_obj.getString("featured_option").equals("2")) {
                    adHolder2.featured_txt.setText(res.getString(R.string.to_order));
                    adHolder2.featured_txt.setVisibility(View.VISIBLE);
                } else if (ads_obj.has("featured_option") && ads_obj.getString("featured_option").equals("3")) {
                    adHolder2.featured_txt.setText(res.getString(R.string.on_road));
                    adHolder2.featured_txt.setVisibility(View.VISIBLE);
                } else {
                    adHolder2.featured_txt.setVisibility(View.GONE);
                }

                if (ads_obj.has("make") && !ads_obj.getString("make").isEmpty()) {
                    adHolder2.make_model_txt.setText(ads_obj.getString("make") + " " + ads_obj.getString("model"));
                    adHolder2.make_model_txt.setVisibility(View.VISIBLE);
                } else {
                    adHolder2.make_model_txt.setVisibility(View.GONE);
                }
            }

            // Only the exact string "1" shows the icon.
            if (ads_obj.getString("upped_at_icon").equals("1")) {
                adHolder2.upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                adHolder2.upped_at_icon.setVisibility(View.GONE);
            }
            adHolder2.title_txt.setText(title);
            adHolder2.town_txt.setText(town);
            adHolder2.published_txt.setText(uppedAt);
            // sPrice "0" shows the negotiable text with no second price. The credit price stays
            // hidden unless "credit" is present and not null, and with no sPrice all three price
            // views are hidden.
            if (ads_obj.has("sPrice")) {
                if (ads_obj.getString("sPrice").equals("0")) {
                    adHolder2.price_txt.setText(res.getString(R.string.negotiable));
                    adHolder2.price_other_txt.setText("");
                } else {
                    adHolder2.price_txt.setText(ads_obj.getString("price_default"));
                    adHolder2.price_other_txt.setText(ads_obj.getString("price_other"));
                }

                adHolder2.price_txt.setVisibility(View.VISIBLE);
                adHolder2.price_other_txt.setVisibility(View.VISIBLE);
                adHolder2.credit_price_txt.setVisibility(View.GONE);
                if (ads_obj.has("credit") && !ads_obj.isNull("credit")) {
                    JSONObject creditObj = ads_obj.getJSONObject("credit");
                    adHolder2.credit_price_txt.setText(creditObj.getString("price"));
                    adHolder2.credit_price_txt.setVisibility(View.VISIBLE);
                }
            } else {
                adHolder2.price_txt.setVisibility(View.GONE);
                adHolder2.price_other_txt.setVisibility(View.GONE);
                adHolder2.credit_price_txt.setVisibility(View.GONE);
            }

            if (ads_obj.has("price_deviation")) {
                adHolder2.price_deviation_txt.setVisibility(View.VISIBLE);
                adHolder2.price_deviation_txt.setText(ads_obj.getString("price_deviation"));
            } else {
                adHolder2.price_deviation_txt.setVisibility(View.GONE);
            }

            if (ads_obj.has("previous_price")) {
                // previous_price holds the name of a drawable resource, which is looked up by name
                // in this package.
                Drawable drawer = res.getDrawable(res.getIdentifier(ads_obj.getString("previous_price"), "drawable", context.getPackageName()));
                adHolder2.price_change_img.setImageDrawable(drawer);
                adHolder2.price_change_img.setVisibility(View.VISIBLE);
            } else {
                adHolder2.price_change_img.setVisibility(View.GONE);
            }

            // The dark placeholder is used in night mode; Ion shows it while loading and again if
            // the image load fails.
            int no_image_icon = R.drawable.no_image_square;
            if (Utilities.isNightMode(context)) {
                no_image_icon = R.drawable.no_image_square_dark;
            }
            Ion.with(adHolder2.imageView).placeholder(no_image_icon).error(no_image_icon).load(ads_obj.getString("imageUrl"));

            // A zero view count uses INVISIBLE, which keeps the space, while zero comments or
            // favourites use GONE.
            if (ads_obj.getInt("counter") == 0) {
                adHolder2.view_counter_lt.setVisibility(View.INVISIBLE);
            } else {
                adHolder2.view_counter_lt.setVisibility(View.VISIBLE);
                adHolder2.view_counter_txt.setText(ads_obj.getString("counter"));
            }

            if (ads_obj.getInt("comment_count") == 0) {
                adHolder2.comment_counter_layout.setVisibility(View.GONE);
            } else {
                adHolder2.comment_counter_layout.setVisibility(View.VISIBLE);
                adHolder2.numOfTotalComments_txt.setText(ads_obj.getString("comment_count"));
            }

            // favourite_counter is optional: a missing key is treated like zero.
            if (!ads_obj.has("favourite_counter") || ads_obj.getInt("favourite_counter") == 0) {
                adHolder2.favourite_counter_layout.setVisibility(View.GONE);
            } else {
                adHolder2.favourite_counter_layout.setVisibility(View.VISIBLE);
                adHolder2.favourite_counter_txt.setText(ads_obj.getString("favourite_counter"));
            }

            // The dealer id is stored as the view tag and parsed back to an int on click; the
            // listener is set only when dealer_id is present.
            if (!ads_obj.isNull("dealer_name") && !ads_obj.getString("dealer_name").isEmpty()) {
                adHolder2.seller_layout.setVisibility(View.VISIBLE);
                adHolder2.seller_txt.setText(ads_obj.getString("dealer_name"));
                if (ads_obj.has("dealer_id")) {
                    adHolder2.seller_layout.setTag(ads_obj.getString("dealer_id"));
                    adHolder2.seller_layout.setOnClickListener(v -> {
                        Intent intent = new Intent(context, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                        context.startActivity(intent);
                    });
                }
            } else {
                adHolder2.seller_layout.setVisibility(View.GONE);
            }
            // All badge layouts are reset first. At most one of premium, VIP or top is then shown,
            // in that priority, while urgent is independent.
            adHolder2.premium_layout.setVisibility(View.GONE);
            adHolder2.vip_layout.setVisibility(View.GONE);
            adHolder2.top_layout.setVisibility(View.GONE);
            adHolder2.urgent_ad_layout.setVisibility(View.GONE);
            adHolder2.sticker_layout.setVisibility(View.GONE);
            adHolder2.credit_ad_layout.setVisibility(View.GONE);

            if (ads_obj.has("is_premium") && !ads_obj.isNull("is_premium") && ads_obj.getInt("is_premium") == 1) {
                adHolder2.premium_layout.setVisibility(View.VISIBLE);
            } else if (ads_obj.has("is_vip") && !ads_obj.isNull("is_vip") && ads_obj.getInt("is_vip") == 1) {
                adHolder2.vip_layout.setVisibility(View.VISIBLE);
            } else if (ads_obj.has("is_top") && !ads_obj.isNull("is_top") && ads_obj.getInt("is_top") == 1) {
                adHolder2.top_layout.setVisibility(View.VISIBLE);
            }

            if (ads_obj.has("is_urgent") && !ads_obj.isNull("is_urgent") && ads_obj.getInt("is_urgent") == 1) {
                adHolder2.urgent_ad_layout.setVisibility(View.VISIBLE);
            }

            // An autocredit badge takes precedence over a dealer sticker, so both never show
            // together.
            if (ads_obj.has("is_autocredit_eligible") && !ads_obj.isNull("is_autocredit_eligible") && ads_obj.getInt("is_autocredit_eligible") == 1) {
                adHolder2.credit_ad_layout.setVisibility(View.VISIBLE);
            } else if (ads_obj.has("dealer_sticker")) {
                TextView textView = adHolder2.sticker_layout.findViewById(R.id.sticker_txt);
                textView.setText(ads_obj.getString("dealer_sticker"));
                adHolder2.sticker_layout.setVisibility(View.VISIBLE);
            }

            // Both branches show featured_option in this separate badge: "2" and "3" each get
            // their own text, and any other value hides it.
            if (ads_obj.has("featured_option") && ads_obj.getString("featured_option").equals("2")) {
                adHolder2.featured_option_ad_layout_txt.setText(res.getString(R.string.to_order));
                adHolder2.featured_option_ad_layout.setVisibility(View.VISIBLE);
            } else if (ads_obj.has("featured_option") && ads_obj.getString("featured_option").equals("3")) {
                adHolder2.featured_option_ad_layout_txt.setText(res.getString(R.string.on_road));
                adHolder2.featured_option_ad_layout.setVisibility(View.VISIBLE);
            } else {
                adHolder2.featured_option_ad_layout.setVisibility(View.GONE);
            }

            // Status and restore controls start hidden and are turned on only in the owner view.
            adHolder2.ad_status_lt.setVisibility(View.GONE);
            adHolder2.restore_ad_btn.setVisibility(View.GONE);
            if (isMyAds) {
                adHolder2.seller_layout.setVisibility(View.GONE);

                // Any status other than 1 shows a label from Utilities.getAdStatusNameById.
                if (ads_obj.getInt("status") != 1) {
                    adHolder2.ad_status_lt.setVisibility(View.VISIBLE);
                    TextView textView = adHolder2.ad_status_lt.findViewById(R.id.ad_status_txt);
                    String statusName = Utilities.getAdStatusNameById(context, ads_obj.getInt("status")).trim();
                    textView.setText(statusName);
                }

                // Statuses 5 and 4 show the restore button. Status 5 uses product key "23" and
                // status 4 uses key "30"; when the matching key is absent, the button appears
                // without text or listener being set here.
                if (ads_obj.getInt("status") == 5 || ads_obj.getInt("status") == 4) {
                    adHolder2.restore_ad_btn.setVisibility(View.VISIBLE);

                    JSONObject user_obj = app.getUserObject();
                    LinkedHashMap<String, JSONObject> products = app.getMapData("products");

                    // Price lookup: among the product's plans, pick the entry whose "type" equals
                    // the name for this listing's type and service category, then take the first
                    // plan's price. If the user's dealer status is 1 and the plan has
                    // dealer_price, that replaces it, so price 300 with dealer_price 250 shows
                    // 250.
                    if (ads_obj.getInt("status") == 5 && products.containsKey(String.valueOf(23))) {
                        JSONObject product_obj = products.get(String.valueOf(23));
                        JSONArray productsArr = product_obj.getJSONArray("plans");
                        int type_id = ads_obj.has("type_id") ? ads_obj.getInt("type_id") : 0;
                        int service_cat_id = ads_obj.has("service_category_id") ? ads_obj.getInt("service_category_id") : 0;
                        String typeName = Utilities.getTypeNameByTypeId(type_id, service_cat_id);
                        JSONObject product = Utilities.findObjByKeyFromJSON(productsArr, typeName, "type");
                        JSONObject plans = product.getJSONArray("plans").getJSONObject(0);
                        int price = plans.getInt("price");
                        price = user_obj != null && user_obj.has("dealer") && user_obj.getJSONObject("dealer").getInt("status") == 1 && plans.has("dealer_price") ? plans.getInt("dealer_price") : price;

                        String pay_string = res.getString(R.string.active_btn, price);
                        TextView tv = adHolder2.restore_ad_btn.findViewById(R.id.restore_txt);
                        tv.setText(pay_string);

                        // The tap opens the purchase screen with slug, id, type, the whole product
                        // JSON and an empty date_until. Request code 1 returns the result to the
                        // host Activity.
                        adHolder2.restore_ad_btn.setOnClickListener(v -> {
                            try {
                                Intent intent = new Intent(context, BuyProductActivity.class);
                                intent.putExtra("ad_slug", ads_obj.getString("slug"));
                                intent.putExtra("ad_id", ads_obj.getString("ad_id"));
                                // Here type_id is read as a string and parsed, while the price
                                // lookup above uses getInt.
                                intent.putExtra("type_id", ads_obj.has("type_id") ? Integer.parseInt(ads_obj.getString("type_id")) : 0);
                                intent.putExtra("product", product_obj.toString());
                                intent.putExtra("date_until", "");
                                context.startActivityForResult(intent, 1);
                            } catch (JSONException e) {
                                Log.d("MyActivity", "JSONException e = " + e);
                            }
                        });
                    } else if (ads_obj.getInt("status") == 4 && products.containsKey(String.valueOf(30))) {
                        JSONObject product_obj = products.get(String.valueOf(30));
                        JSONArray productsArr = product_obj.getJSONArray("plans");
                        int type_id = ads_obj.has("type_id") ? ads_obj.getInt("type_id") : 0;
                        int service_cat_id = ads_obj.has("service_category_id") ? ads_obj.getInt("service_category_id") : 0;
                        String typeName = Utilities.getTypeNameByTypeId(type_id, service_cat_id);
                        JSONObject product = Utilities.findObjByKeyFromJSON(productsArr, typeName, "type");
                        JSONObject plans = product.getJSONArray("plans").getJSONObject(0);

                        int price = plans.getInt("price");
                        price = user_obj.has("dealer") && user_obj.getJSONObject("dealer").getInt("status") == 1 && plans.has("dealer_price") ? plans.getInt("dealer_price") : price;

                        String pay_string = res.getString(R.string.pay_amount_money, price);
                        TextView tv = adHolder2.restore_ad_btn.findViewById(R.id.restore_txt);
                        tv.setText(pay_string);

                        // For status 4 the tap opens the payment dialog through Utilities, tagged
                        // with the UNPAID_AD entry point.
                        adHolder2.restore_ad_btn.setOnClickListener(v -> {
                            try {
                                Utilities.showPayDialog(null, context, ads_obj.getString("slug"), type_id, service_cat_id, ads_obj.getString("ad_id"), EntryPoints.UNPAID_AD);
                            } catch (JSONException ignored) {
                                return;
                            }
                        });
                    }
                }
            }

            // The video icon needs both video_url and video_thumbnail to be non-null and
            // non-empty.
            if (ads_obj.has("video_url") && !ads_obj.isNull("video_url") && !ads_obj.isNull("video_thumbnail") && ads_obj.getString("video_url").length() > 0 && ads_obj.getString("video_thumbnail").length() > 0) {
                adHolder2.youtube_ico.setVisibility(View.VISIBLE);
            } else {
                adHolder2.youtube_ico.setVisibility(View.GONE);
            }

            // Background choice: an ad_color pair gives a solid color picked by night mode.
            // Otherwise a gradient pair such as "#FFAA00, #FF5500" is split on commas with
            // surrounding spaces, and its first two colors run top to bottom. With neither pair
            // the row is white.
            if (ads_obj.has("ad_color") && !ads_obj.isNull("ad_color") && !ads_obj.isNull("ad_dark_color")) {
                int color = Utilities.isNightMode(context) ? Color.parseColor(ads_obj.getString("ad_dark_color")) : Color.parseColor(ads_obj.getString("ad_color"));
                adHolder2.itemView.setBackgroundColor(color);
            } else if (ads_obj.has("premium_gradient") && !ads_obj.isNull("premium_gradient") && !ads_obj.isNull("premium_dark_gradient")) {
                List<String> gradients;
                if (Utilities.isNightMode(context)) {
                    gradients = Arrays.asList(ads_obj.getString("premium_dark_gradient").split("\\s*,\\s*"));
                } else {
                    gradients = Arrays.asList(ads_obj.getString("premium_gradient").split("\\s*,\\s*"));
                }
                int[] colors = {Color.parseColor(gradients.get(0)), Color.parseColor(gradients.get(1))};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                adHolder2.itemView.setBackground(gd);
            } else {
                adHolder2.itemView.setBackgroundColor(res.getColor(R.color.white));
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdsListAdapter JSONException = " + e);
        }
    }

    /**
     * A MEDIA ad binds only its media view and shows the advertiser button, hiding the generic
     * block; any other type binds the full set of title, body, price, icon and related asset
     * views. A NativeAdException is logged, and the view is then not made visible.
     */
    private void bindNativeBanner(NativeAd nativeAd, AdMobBannerHolder holder) {
        try {
            NativeAdView nativeAdView = holder.nativeAdView;

            NativeAdViewBinder binder = null;

            // The ad type is compared by its enum name string.
            if (nativeAd.getAdType().name().equals("MEDIA")) {
                holder.local_ads_btn.setVisibility(View.VISIBLE);
                holder.nativeGenericAd_lt.setVisibility(View.GONE);


                holder.nativeImageAd_ad_media.setVisibility(View.VISIBLE);
                binder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(nativeAdView.findViewById(R.id.nativeImageAd_ad_media))
                        .build();
            } else {
                holder.local_ads_btn.setVisibility(View.GONE);
                holder.nativeGenericAd_lt.setVisibility(View.VISIBLE);


                holder.nativeImageAd_ad_media.setVisibility(View.GONE);
                binder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setPriceView(nativeAdView.findViewById(R.id.ad_price))
                        .setBodyView(nativeAdView.findViewById(R.id.ad_body))
                        .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                        .setDomainView(nativeAdView.findViewById(R.id.ad_domain))
                        .setFeedbackView((ImageView) nativeAdView.findViewById(R.id.ad_feedback))
                        .setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
                        .setTitleView(nativeAdView.findViewById(R.id.ad_headline))
                        .setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
                        .setIconView(nativeAdView.findViewById(R.id.ad_icon))
                        .setWarningView(nativeAdView.findViewById(R.id.ad_warning))
                        .setAgeView(nativeAdView.findViewById(R.id.ad_age))
                        .build();
            }

            nativeAd.bindNativeAd(binder);
            // Reached only when bindNativeAd did not throw.
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException ex) {
            Log.d("MyActivity","bindNativeBanner() exception = " + ex.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including slots and ads, so positions match dataset indexes one to
        // one.
        return dataset.size();
    }

    /**
     * Shows the title from SelectLocationSlot; a tap sends a new JSONObject with topCategoryId -4,
     * the same value as this row's view type code.
     */
    public class SelectLocationHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public SelectLocationHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(v -> {
                try {
                    int pos = getAdapterPosition();
                    JSONObject data = new JSONObject();
                    data.put("topCategoryId", -4);
                    data.put("topCategoryName", "");
                    onClick.onItemClick(pos, data);
                } catch (JSONException ignored) {
                }
            });
        }
    }

    /**
     * The title is set once at creation, because a holder's view type never changes; -6 and any
     * other code share the credit text.
     */
    public class CreditApprovedHolder extends RecyclerView.ViewHolder {
        public CreditApprovedHolder(View view, int viewType) {
            super(view);
            TextView textView = view.findViewById(R.id.banner_title);
            switch (viewType) {
                case -7: {
                    textView.setText(R.string.credit_application_approved_murabaha);
                    break;
                }
                case -6: {
                    textView.setText(R.string.credit_application_approved_credit);
                    break;
                }
                default: {
                    textView.setText(R.string.credit_application_approved_credit);
                }
            }
        }
    }

    /**
     * Holds the title and option container that binding fills for each saved search, and forwards
     * taps to onClick.
     */
    public class SavedSearchAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final LinearLayout options_lt;

        public SavedSearchAdHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            options_lt = itemView.findViewById(R.id.options_lt);
            ImageButton delete_button = itemView.findViewById(R.id.delete_btn);

            // The listener receives position -1 to mean delete, so real clicks and deletions share
            // one callback. A -1 adapter position drops the click.
            delete_button.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Object obj = dataset.get(pos);
                onClick.onItemClick(-1, obj);
            });

            // An unbound row's position is -1, which makes dataset.get throw; the catch turns that
            // into a dropped click.
            itemView.setOnClickListener(v -> {
                try {
                    int pos = getAdapterPosition();
                    Object obj = dataset.get(pos);
                    onClick.onItemClick(pos, obj);
                } catch (IndexOutOfBoundsException ex) {
                    return;
                }
            });
        }
    }

    /**
     * Looks up every listing-card view once so binding can set them without repeated findViewById
     * calls.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView imageView;
        private final ImageView price_change_img;
        private final ImageView upped_at_icon;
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
        private final TextView price_deviation_txt;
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
        private final LinearLayout credit_ad_layout;
        private final LinearLayout sticker_layout;
        private final LinearLayout featured_option_ad_layout;
        private final TextView featured_option_ad_layout_txt;
        private final TextView condition_txt;
        private final TextView featured_txt;
        private final TextView make_model_txt;
        private final LinearLayout ad_status_lt;
        private final LinearLayout restore_ad_btn;
        private final FlowLayout paid_stickers_fl;

        /**
         * Used by binding to inflate sticker views for this holder's row.
         */
        private LayoutInflater inflater;

        public AdViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            imageView = itemView.findViewById(R.id.icon);
            price_change_img = itemView.findViewById(R.id.price_change_img);
            upped_at_icon = itemView.findViewById(R.id.upped_at_icon);
            description1_txt = itemView.findViewById(R.id.description1_txt);
            description2_txt = itemView.findViewById(R.id.description2_txt);
            description3_txt = itemView.findViewById(R.id.description3_txt);
            description4_txt = itemView.findViewById(R.id.description4_txt);
            description5_txt = itemView.findViewById(R.id.description5_txt);
            town_txt = itemView.findViewById(R.id.town_txt);
            published_txt = itemView.findViewById(R.id.published_txt);
            price_txt = itemView.findViewById(R.id.price_txt);
            price_other_txt = itemView.findViewById(R.id.price_other_txt);
            credit_price_txt = itemView.findViewById(R.id.credit_price_txt);
            price_deviation_txt = itemView.findViewById(R.id.price_deviation_txt);
            view_counter_lt = itemView.findViewById(R.id.view_counter_lt);
            comment_counter_layout = itemView.findViewById(R.id.comment_counter_layout);
            favourite_counter_layout = itemView.findViewById(R.id.favourite_counter_lt);
            seller_txt = itemView.findViewById(R.id.seller_txt);
            seller_layout = itemView.findViewById(R.id.seller_layout);
            numOfTotalComments_txt = itemView.findViewById(R.id.numOfTotalComments_txt);
            view_counter_txt = itemView.findViewById(R.id.view_counter_txt);
            favourite_counter_txt = itemView.findViewById(R.id.favourite_counter_txt);
            color_v = itemView.findViewById(R.id.color_v);
            youtube_ico = itemView.findViewById(R.id.youtube_ico);

            vip_layout = itemView.findViewById(R.id.vip_layout);
            top_layout = itemView.findViewById(R.id.top_layout);
            premium_layout = itemView.findViewById(R.id.premium_layout);
            urgent_ad_layout = itemView.findViewById(R.id.urgent_ad_layout);
            credit_ad_layout = itemView.findViewById(R.id.credit_ad_layout);
            sticker_layout = itemView.findViewById(R.id.sticker_layout);

            featured_option_ad_layout = itemView.findViewById(R.id.featured_option_ad_layout);
            // The featured badge text view is looked up inside its own layout, not in the whole
            // row.
            featured_option_ad_layout_txt = featured_option_ad_layout.findViewById(R.id.featured_option_txt);

            condition_txt = itemView.findViewById(R.id.condition_txt);
            featured_txt = itemView.findViewById(R.id.featured_txt);

            make_model_txt = itemView.findViewById(R.id.make_model_txt);
            ad_status_lt = itemView.findViewById(R.id.ad_status_lt);
            restore_ad_btn = itemView.findViewById(R.id.restore_ad_btn);
            paid_stickers_fl = itemView.findViewById(R.id.paid_stickers_fl);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A tap forwards the listing JSONObject at the current position; an unbound position
            // throws IndexOutOfBoundsException and the tap is ignored.
            itemView.setOnClickListener(v -> {
                try {
                    int pos = getAdapterPosition();
                    JSONObject obj = (JSONObject) dataset.get(pos);
                    onClick.onItemClick(pos, obj);
                } catch (IndexOutOfBoundsException ex) {
                    return;
                }
            });
        }
    }

    /**
     * Builds one labelled icon row per entry in the static CategoriesSlot.categories at creation
     * time; binding adds nothing. Icons are drawables named key + "_" + id, so key "k" with id 7
     * loads "k_7". The last row's divider is hidden, and a JSONException stops the list partway
     * without logging.
     */
    public class CategoriesSlotHolder extends RecyclerView.ViewHolder {
        public CategoriesSlotHolder(View view) {
            super(view);

            LinearLayout categories_lt = view.findViewById(R.id.categories_lt);
            try {
                JSONArray categories = CategoriesSlot.categories;
                int type_id = CategoriesSlot.type_id;
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject cat_obj = categories.getJSONObject(i);

                    View view2 = LayoutInflater.from(context).inflate(R.layout.row_type_label_with_icon, null);
                    ImageView icon = view2.findViewById(R.id.cat_ico);
                    View divider = view2.findViewById(R.id.divider_v);
                    icon.setBackground(context.getResources().getDrawable(context.getResources().getIdentifier(CategoriesSlot.key + "_" + cat_obj.getInt("id"), "drawable", context.getPackageName())));

                    TextView textView = view2.findViewById(R.id.title_txt);
                    textView.setText(cat_obj.getString("name"));
                    view2.setTag(cat_obj.get("id"));
                    // The click sends a new object carrying the category name, the static type_id
                    // and the row's tag id as a string, rather than a dataset element.
                    view2.setOnClickListener(v -> {
                        try {
                            int pos = getAdapterPosition();
                            JSONObject newObj = new JSONObject();
                            newObj.put("name", cat_obj.getString("name"));
                            newObj.put("type_id", type_id);
                            newObj.put("topCategoryId", v.getTag().toString());
                            newObj.put("topCategoryName", "");
                            onClick.onItemClick(pos, newObj);
                        } catch (JSONException ignored) {
                        }
                    });

                    if (i == categories.length() - 1)
                        divider.setVisibility(View.GONE);
                    categories_lt.addView(view2);
                }
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Holds the native ad container, its media view and generic block, which bindNativeBanner
     * toggles; the advertiser button opens ForAdvertisersActivity through Utilities.
     */
    public class AdMobBannerHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;
        private final MediaView nativeImageAd_ad_media;
        private final LinearLayout nativeGenericAd_lt;
        private final ImageButton local_ads_btn;

        public AdMobBannerHolder(View view) {
            super(view);
            nativeAdView = view.findViewById(R.id.native_ad_container);
            nativeImageAd_ad_media = view.findViewById(R.id.nativeImageAd_ad_media);
            nativeGenericAd_lt = view.findViewById(R.id.nativeGenericAd_lt);
            local_ads_btn = view.findViewById(R.id.local_ads_btn);
            local_ads_btn.setOnClickListener(v -> Utilities.startActivity(context, ForAdvertisersActivity.class));
        }
    }

    /**
     * Each entry's "icon" string names a view id in the inflated layout; that view is made visible
     * and clickable. On a tap, the view's layout tag locates its label through a child tagged tag
     * + "_txt", so tag "x" finds "x_txt". Both values are sent in a new JSONObject.
     */
    public class TopCategoryHolder extends RecyclerView.ViewHolder {

        public TopCategoryHolder(View view) {
            super(view);
            try {
                JSONArray topCategories = TopCategorySlot.categories;
                for (int i = 0; i < topCategories.length(); i++) {
                    JSONObject topCatObj = topCategories.getJSONObject(i);
                    String topCatName = topCatObj.getString("icon");

                    LinearLayout topCat_lt = view.findViewById(context.getResources().getIdentifier(topCatName, "id", context.getPackageName()));
                    topCat_lt.setVisibility(View.VISIBLE);
                    topCat_lt.setOnClickListener(v -> {

                        TextView textView = v.findViewWithTag(v.getTag().toString() + "_txt");
                        try {
                            int pos = getAdapterPosition();
                            JSONObject obj = new JSONObject();
                            obj.put("topCategoryId", v.getTag().toString());
                            obj.put("topCategoryName", textView.getText().toString());
                            onClick.onItemClick(pos, obj);
                        } catch (JSONException ex) {
                        }
                    });
                }
            } catch (JSONException ex) {
            }
        }
    }


    /**
     * Must be set before any row is tapped, because every holder's listener calls onClick without
     * checking it.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
