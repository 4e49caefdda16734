/*
 * Feeds a RecyclerView from a list of ItemObj rows. Each item's type picks both the row layout and
 * the holder class, and the item's title, hint and the JSON text in dataStr fill the row in. Two
 * lists are kept: the full one given to the constructor or setData, and the displayed one that the
 * filter replaces. Binding and clicks index the displayed list. Clicks from every row kind go to
 * one OnItemClicked callback, often after the adapter writes a key or a JSON payload into the item
 * so the receiver can tell which control fired. When filtering, the adapter can also regroup
 * dealer rows under two generated headers.
 */
package com.selbevia.mashinakg.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.BasicMapView;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.reviews.ReviewsAddActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Filterable so a search field can call getFilter().filter(query). The published result
 * replaces the displayed list, and every row is then redrawn.
 */
public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * list holds every item, and filteredList is what getItemCount, getItemViewType and
     * onBindViewHolder read. Both start as the same object, so until a filter publishes a new
     * list, a change made through one is seen through the other.
     */
    private List<ItemObj> list, filteredList;
    private final Context context;
    /**
     * Most holders read this field when a click happens, so it can be set after they are built.
     * The dealer and left/right label holders instead receive it as a constructor argument and
     * keep that reference.
     */
    private OnItemClicked onClick;
    /**
     * Cached together with the package name for getIdentifier, which resolves drawables from names
     * built at bind time.
     */
    private final Resources resources;
    private JSONArray selectedData;
    private final String packageName;

    /**
     * The caller's list is kept as given, not copied. The adapter later writes into its items,
     * changing dataStr, key, selectedIndex and adapterPosition, so the caller sees those changes.
     */
    public RecycleViewAdapter(Context context, List<ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }
    /**
     * Points both lists at the new list, which drops any earlier filter result. No notify method
     * is called, so the caller has to refresh the RecyclerView itself.
     */
    public void setData(List<ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }
    /**
     * Indexes the full list, not the displayed one, so position is an index into the list given to
     * the constructor or setData. After a filter, that index can differ from the row's place on
     * screen. The item's JSON gets its "status" key set: with data 3, {"status":1,"x":2} becomes
     * {"status":3,"x":2}. If dataStr is not valid JSON, the item is left as it was. Nothing is
     * redrawn here.
     */
    public void updateDataItem(int position, int data) {
        try {
            ItemObj item = list.get(position);
            JSONObject obj = new JSONObject(item.dataStr);
            obj.put("status", data);
            item.dataStr = obj.toString();
        } catch (JSONException exception) {}
    }
    /**
     * The item's type doubles as the RecyclerView view type, so only items of equal type share
     * recycled holders. A null list or a null item maps to type 0, the header layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (filteredList != null) {
            ItemObj item = filteredList.get(position);
            if (item != null) {
                return item.type;
            }
        }
        return 0;
    }

    /**
     * Maps each supported view type to its layout and holder class. The dealer and left/right
     * label holders are handed the callback as it stands at this moment. A type missing from this
     * switch falls through to the final return of null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case 0: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(itemView);
            } case 16: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb, parent, false);
                return new ThumbViewHolder(itemView);
            } case 17: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_action, parent, false);
                return new LabelWithActionViewHolder(itemView);
            } case 18: {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_balance, parent, false);
                return new BalanceViewHolder(itemView);
            } case 22: {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_vin_my_report, parent, false);
                return new VinMyReportViewHolder(itemView);
            } case 29: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dealer_list_item, parent, false);
                return new DealerItemViewHolder(itemView, onClick);
            } case 30: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_phone, parent, false);
                return new PhoneViewHolder(itemView);
            } case 31: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_url, parent, false);
                return new UrlViewHolder(itemView);
            } case 32: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_workhours, parent, false);
                return new WorkhoursViewHolder(itemView);
            } case 33: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_location, parent, false);
                return new LocationViewHolder(itemView);
            } case 34: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_links, parent, false);
                return new SocialLinksViewHolder(itemView);
            } case 35: {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_offer_service, parent, false);
                return new OfferServiceViewHolder(itemView);
            } case 36: {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_payment_history, parent, false);
                return new PaymentHistoryViewHolder(itemView);
            } case 37: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_left_right_label_with_action, parent, false);
                return new LabelLeftRightWithActionViewHolder(itemView, onClick);
            } case 38: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bonus_plan, parent, false);
                return new BonusViewHolder(itemView);
            } case 44: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_btn, parent, false);
                return new SubmitViewHolder(itemView);
            } case 53: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price_history, parent, false);
                return new PriceHistoryViewHolder(itemView);
            }
        }
        return null;
    }

    /**
     * Fills a possibly recycled holder from the displayed list. Each cast relies on
     * onCreateViewHolder having built the holder for the same type. A JSON error in a case without
     * its own try is caught by the outer block and logged, and that also skips the selection and
     * hidden handling at the end. Because holders are reused, most cases set visibility, text and
     * listeners explicitly instead of relying on what the layout started with.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemObj item = filteredList.get(position);

        if (item != null) {
            try {
                switch (item.type) {
                    case 0: {
                        ((HeaderViewHolder)holder).title_txt.setText(item.title);
                        break;
                    } case 16: {
                        FlowLayout flowLayout = ((ThumbViewHolder)holder).flowLayout;
                        // Removes tiles left from whatever item this holder showed before, so
                        // stale tiles do not linger until the posted rebuild runs.
                        flowLayout.removeAllViews();
                        if (item.selectedData != null) {
                            // Posting defers the build until the FlowLayout has been measured,
                            // since getWidth() is zero before the first layout pass and the tile
                            // size depends on it.
                            flowLayout.post(()->{
                                // Массив
                                try {
                                    // Cleared again inside the runnable because several binds of
                                    // the same holder can queue runnables. Each one wipes what an
                                    // earlier one added, so only one set of tiles remains.
                                    flowLayout.removeAllViews();
                                    JSONArray data = new JSONArray(item.selectedData);
                                    // Three tiles per row. With a width of 900 px each slot is 300
                                    // px, and the tile below is sized 285 by 285 px, leaving gaps
                                    // between tiles. Integer division has already truncated before
                                    // floor is applied.
                                    int height_width_thumb = (int) Math.floor(flowLayout.getWidth() / 3);
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject thumbData = data.getJSONObject(i);
                                        // Resource names cannot contain hyphens, so a key such as
                                        // "body-type" is looked up as the drawable named
                                        // body_type_ic.
                                        String dataKey = thumbData.getString("key").replace("-", "_");
                                        String imageName = "@drawable/" + dataKey+"_ic";
                                        int imageResource = resources.getIdentifier(imageName, null, packageName);
                                        // getIdentifier returns 0 for an unknown name. Such keys
                                        // fall back to the square no-image drawable, so every tile
                                        // gets a picture.
                                        if (imageResource == 0) {
                                            imageResource = resources.getIdentifier("@drawable/no_image_square", null, packageName);
                                        }
                                        Drawable res = resources.getDrawable(imageResource);
                                        View mView = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);
                                        ImageView thumbItemImage = mView.findViewById(R.id.thumbnail_image);
                                        thumbItemImage.setImageDrawable(res);

                                        RelativeLayout layout = mView.findViewById(R.id.thumbLayout);
                                        ViewGroup.LayoutParams params1 = layout.getLayoutParams();
                                        params1.height = height_width_thumb - 15;
                                        params1.width = height_width_thumb - 15;

                                        layout.setLayoutParams(params1);
                                        // A tap hands over the tapped tile's own JSON as dataStr,
                                        // replacing what the item held, and reports the position
                                        // captured when this row was bound.
                                        layout.setOnClickListener(v -> {
                                            item.dataStr = thumbData.toString();
                                            onClick.onItemClick(position, item);
                                        });
                                        flowLayout.addView(mView);
                                    }
                                    // selectedData is kept, so every later bind rebuilds the tiles
                                    // after the old ones have been removed.
                                } catch (JSONException e) {}
                            });
                        }
                        break;
                    } case 17: {
                        ((LabelWithActionViewHolder)holder).title_txt.setText(item.title);
                        break;
                    } case 18: {
                        ((BalanceViewHolder)holder).balance_txt.setText(item.hint);
                        ((BalanceViewHolder)holder).id_txt.setText(item.title);
                        break;
                    } case 22: {
                        ((VinMyReportViewHolder)holder).title_txt.setText(item.title);
                        ((VinMyReportViewHolder)holder).desc_txt.setText(item.hint);
                        ((VinMyReportViewHolder)holder).date_txt.setText(item.dataStr);
                        break;
                    } case 29: {
                        // dataStr must hold the dealer's JSON. A missing total_ad_count,
                        // productName, product_id or logo_path makes a getter throw, which ends up
                        // in the outer catch.
                        JSONObject dataObj = new JSONObject(item.dataStr);
                        ((DealerItemViewHolder)holder).title_txt.setText(item.title);
                        // A JSON null address shows as empty text rather than the word "null".
                        String address = dataObj.isNull("address") ? "" : dataObj.getString("address");
                        ((DealerItemViewHolder)holder).description_txt.setText(address);
                        // Zero or negative counts leave the counter empty. Any other count is put
                        // into the ads_amount string, so 12 fills its placeholder with "12".
                        String adsCount = dataObj.getInt("total_ad_count") <= 0
                                ? ""
                                : this.context.getResources().getString(
                                        R.string.ads_amount,
                                        dataObj.getString("total_ad_count")
                                    );
                        ((DealerItemViewHolder)holder).ads_counter_txt.setText(adsCount);
                        ((DealerItemViewHolder)holder).dealer_plan_type_txt.setText(dataObj.getString("productName"));
                        // Определение ДЦ и ПЦ
                        if (dataObj.getInt("product_id") == 7) {
                            ((DealerItemViewHolder)holder).dealer_plan_type_lt.setBackground(
                                    this.context.getResources().getDrawable(R.drawable.rounded_bg_type_8)
                            );
                            ((DealerItemViewHolder)holder).dealer_plan_type_txt.setTextColor(Color.WHITE);
                        } else {
                            ((DealerItemViewHolder)holder).dealer_plan_type_lt.setBackground(
                                    this.context.getResources().getDrawable(R.drawable.rounded_bg_type_5)
                            );
                            ((DealerItemViewHolder)holder).dealer_plan_type_txt.setTextColor(this.context.getResources().getColor(R.color.black));
                        }
                        // Масоброжение логотипа
                        int placeholderImage = R.drawable.no_image_square;
                        // Night mode swaps in the dark placeholder, which is shown both while the
                        // logo loads and if loading fails.
                        if (Utilities.isNightMode(context)) placeholderImage = R.drawable.no_image_square_dark;
                        // Ion loads the logo URL in the background and sets it on the image view
                        // when it arrives.
                        Ion.with(((DealerItemViewHolder)holder).dealer_img)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .load(dataObj.getString("logo_path"));
                        // Определениe отрисовкои рейтинга
                        if (!dataObj.isNull("rating") && dataObj.getInt("rating") != 0) {
                            /* Generate rating result */
                            if (dataObj.isNull("rating")) dataObj.put("rating", 0);
                            // A null review_count is replaced by 0, so the getInt calls for the
                            // plural text below do not throw.
                            if (dataObj.isNull("review_count")) dataObj.put("review_count", 0);
                            // The pattern "0.#" keeps at most one decimal and drops a trailing
                            // zero: 4.0 prints "4" and 3.67 prints "3.7".
                            DecimalFormat df = new java.text.DecimalFormat("0.#");
                            DecimalFormatSymbols decimalSymbols = df.getDecimalFormatSymbols();
                            // Forces a dot as the separator whatever the device locale. Some
                            // locales would otherwise print "3,7".
                            decimalSymbols.setDecimalSeparator('.');
                            df.setDecimalFormatSymbols(decimalSymbols);

                            // Read as a string and then parsed, so the rating is accepted whether
                            // the JSON holds it as a number or as numeric text.
                            float ratingValue = Float.parseFloat(dataObj.getString("rating"));

                            ((DealerItemViewHolder)holder).rating_value_tr.removeAllViews();
                            boolean isZeroRating = ratingValue == 0;
                            if (!isZeroRating) {
                                ((DealerItemViewHolder)holder).rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(ratingValue))));
                            } else {
                                ((DealerItemViewHolder)holder).rating_score_txt.setVisibility(View.GONE);
                            }

                            // Each star is 10 dp square, converted to pixels for the device. The
                            // star row was emptied just before this, because a recycled holder
                            // still carries the stars of its previous dealer.
                            int columnIdx = 10;
                            TableRow.LayoutParams LayoutParmas = new TableRow.LayoutParams(Utilities.dpToPx(context, columnIdx), Utilities.dpToPx(context, columnIdx));
                            // Always adds five stars. Star i is filled while i is at most the
                            // rounded rating, so 3.6 rounds to 4 and gives four filled stars and
                            // one empty one, while 3.4 gives three filled.
                            for(int i = 1; i <= 5; i++) {
                                ImageView ratingItemIMageView = new ImageView(context);
                                // This 3 dp value is passed as the right margin, spacing each star
                                // from the next.
                                int leftMargin = Utilities.dpToPx(context, 3);
                                int bottomMargin = isZeroRating ? 5 : 0 ;
                                LayoutParmas.setMargins(0, 0, leftMargin, bottomMargin);
                                if (i <= Math.round(ratingValue)) {
                                    ratingItemIMageView.setImageResource(R.drawable.star_filled);
                                } else {
                                    ratingItemIMageView.setImageResource(R.drawable.star_empty);
                                }
                                ratingItemIMageView.setLayoutParams(LayoutParmas);
                                ((DealerItemViewHolder)holder).rating_value_tr.addView(ratingItemIMageView);
                            }

                            // The same count both selects the plural form and fills the
                            // placeholder, so languages with several plural forms get the right
                            // wording for, say, 1, 3 and 5 reviews.
                            int reviewsCount = dataObj.getInt("review_count");
                            String reviewText = resources.getQuantityString(R.plurals.review_count, reviewsCount, dataObj.getInt("review_count"));

                            ((DealerItemViewHolder)holder).rating_rate_count_txt.setText(reviewText);
                            ((DealerItemViewHolder)holder).rating_lt.setVisibility(View.VISIBLE);
                            ((DealerItemViewHolder)holder).rating_lt.setOnClickListener((view)-> {
                                // Tapping the rating block opens either the add-review screen or
                                // the reviews list for this dealer's "id".
                                Intent intent;
                                try {
                                    // With a zero rating, the add-review screen is opened. A user
                                    // who is not logged in is sent to the login screen instead,
                                    // and nothing else is launched.
                                    if (ratingValue == 0) {
                                        if (SharedData.isLoggedIn == false) {
                                            intent = new Intent(context, LoginActivity.class);
                                            context.startActivity(intent);
                                            return;
                                        }
                                        intent = new Intent(context, ReviewsAddActivity.class);
                                        intent.putExtra("dealer_id", dataObj.getInt("id"));
                                    } else {
                                        // The reviews list receives the dealer id wrapped in a
                                        // JSON string under the "data" extra. The add-review
                                        // screen gets it as a plain int extra named "dealer_id".
                                        intent = new Intent(context, ReviewsActivity.class);
                                        JSONObject data = new JSONObject();
                                        data.put("dealer_id", dataObj.getInt("id"));
                                        intent.putExtra("data", data.toString());
                                    }
                                    context.startActivity(intent);
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            });
                        } else {
                            ((DealerItemViewHolder)holder).rating_lt.setVisibility(View.GONE);
                        }
                        break;
                    } case 30: {
                        ((PhoneViewHolder)holder).mTitle.setText(item.title);
                        // When set, item.obj must be a FontAwesome.Icon, since it is cast
                        // directly. The icon is drawn in the primary colour at 20 dp and made
                        // visible.
                        if (item.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(this.context)
                                    .icon((FontAwesome.Icon) item.obj)
                                    .colorRes(R.color.colorPrimary)
                                    .sizeDp(20);
                            ((PhoneViewHolder)holder).iconView.setImageDrawable(icon);
                            ((PhoneViewHolder)holder).iconView.setVisibility(View.VISIBLE);
                        }
                        JSONObject phone = new JSONObject(item.dataStr);
                        // Only the presence of each key matters; its value is not read, and each
                        // icon is shown or hidden accordingly.
                        if (phone.has("wa")) {
                            ((PhoneViewHolder)holder).whatsap.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder)holder).whatsap.setVisibility(View.GONE);
                        }
                        if (phone.has("tel")) {
                            ((PhoneViewHolder)holder).telegram.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder)holder).telegram.setVisibility(View.GONE);
                        }
                        if (phone.has("skype")) {
                            ((PhoneViewHolder)holder).skype.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder)holder).skype.setVisibility(View.GONE);
                        }
                        if (phone.has("viber")) {
                            ((PhoneViewHolder)holder).viber.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder)holder).viber.setVisibility(View.GONE);
                        }
                        break;
                    } case 31: {
                        ((UrlViewHolder)holder).mTitle.setText(item.title);
                        // Same icon handling as the phone row, without changing visibility.
                        if (item.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(this.context)
                                    .icon((FontAwesome.Icon) item.obj)
                                    .colorRes(R.color.colorPrimary)
                                    .sizeDp(20);
                            ((UrlViewHolder)holder).iconView.setImageDrawable(icon);
                        }
                        break;
                    } case 32: {
                        ((WorkhoursViewHolder)holder).mTitle.setText(item.title);
                        if (item.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(this.context)
                                    .icon((FontAwesome.Icon) item.obj)
                                    .colorRes(R.color.colorPrimary)
                                    .sizeDp(20);
                            ((WorkhoursViewHolder)holder).iconView.setImageDrawable(icon);
                            ((WorkhoursViewHolder)holder).iconView.setVisibility(View.VISIBLE);
                        }
                        // Work hours text comes from the JSON key "desc". Without dataStr, the
                        // description views keep whatever text they already had.
                        if (item.dataStr != null) {
                            JSONObject dataObj = new JSONObject(item.dataStr);
                            ((WorkhoursViewHolder)holder).mDesc.setText(dataObj.getString("desc"));
                            // The break-time row is made visible, with its text, when the JSON has
                            // a "subdesc" key.
                            if (dataObj.has("subdesc")) {
                                ((WorkhoursViewHolder)holder).breaktime_row.setVisibility(View.VISIBLE);
                                ((WorkhoursViewHolder)holder).mSubDesc.setText(dataObj.getString("subdesc"));
                            }
                        }
                        break;
                    } case 33: {
                        ((LocationViewHolder)holder).mTitle.setText(item.title);
                        if (item.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(this.context)
                                    .icon((FontAwesome.Icon) item.obj)
                                    .colorRes(R.color.colorPrimary)
                                    .sizeDp(20);
                            ((LocationViewHolder)holder).iconView.setImageDrawable(icon);
                        }
                        // coordObj has to be assigned before initializeMapView, which reads
                        // "latitude" and "longitude" from it.
                        if (item.dataStr != null) {
                            ((LocationViewHolder)holder).coordObj = new JSONObject(item.dataStr);
                            ((LocationViewHolder)holder).initializeMapView();
                        }
                        break;
                    } case 34: {
                        // Each link's URL is stored as the tag of its icon, so the click listener
                        // in the holder can read it later. Networks absent from the JSON have
                        // their whole block hidden.
                        SocialLinksViewHolder linkHolder = (SocialLinksViewHolder)holder;
                        JSONObject dataObj = new JSONObject(item.dataStr);
                        if (dataObj.has("instagram")) {
                            linkHolder.instagram_lt.setVisibility(View.VISIBLE);
                            linkHolder.instagram_img.setTag(dataObj.getString("instagram"));
                        } else {
                            linkHolder.instagram_lt.setVisibility(View.GONE);
                        }
                        if (dataObj.has("facebook")) {
                            linkHolder.facebook_lt.setVisibility(View.VISIBLE);
                            linkHolder.facebook_img.setTag(dataObj.getString("facebook"));
                        } else {
                            linkHolder.facebook_lt.setVisibility(View.GONE);
                        }
                        if (dataObj.has("youtube")) {
                            linkHolder.youtube_lt.setVisibility(View.VISIBLE);
                            linkHolder.youtube_img.setTag(dataObj.getString("youtube"));
                        } else {
                            linkHolder.youtube_lt.setVisibility(View.GONE);
                        }
                        break;
                    } case 35: {
                        ((OfferServiceViewHolder)holder).title_txt.setText(item.title);
                        // This inner try keeps a malformed offer from reaching the outer catch, so
                        // the selection and hidden handling after the switch still run for this
                        // row.
                        try {
                            JSONObject dataObj = new JSONObject(item.dataStr);
                            ((OfferServiceViewHolder)holder).amount_txt.setText(dataObj.getString("notifications"));
                            // A null, 0 or 3 percent shows the any_choice text, and any other
                            // value shows as, for example, "15%". isNull is checked first, so
                            // getInt is never called on a null.
                            String percent = dataObj.isNull("percent") || dataObj.getInt("percent") == 0 || dataObj.getInt("percent") == 3
                                    ? resources.getString(R.string.any_choice)
                                    : dataObj.getString("percent") + "%";
                            // Html.fromHtml lets the formatted resource string carry markup that
                            // renders as styled text.
                            Spanned cheaper_text = Html.fromHtml(resources.getString(R.string.cheaper_than, percent));
                            ((OfferServiceViewHolder)holder).cheaper_than_txt.setText(cheaper_text);

                            // The end date is formatted into the paid_until string as text from
                            // "offer_end", without parsing.
                            Spanned paid_until_txt = Html.fromHtml(resources.getString(R.string.paid_until, dataObj.getString("offer_end")));
                            ((OfferServiceViewHolder)holder).paid_until_txt.setText(paid_until_txt);
                            ((OfferServiceViewHolder)holder).delete_btn.setText(Utilities.toCamelCase(resources.getString(R.string.delete)));
                            ((OfferServiceViewHolder)holder).switch_btn.setOnCheckedChangeListener(null);
                            ((OfferServiceViewHolder)holder).switch_btn.setChecked(dataObj.getInt("status") == 1);
                            ((OfferServiceViewHolder)holder).switch_btn.setClickable(dataObj.getInt("status") == 2 ? false : true);
                            ((OfferServiceViewHolder) holder).switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                // Runs only on toggles made after this bind, because the previous
                                // listener was removed before setChecked. Otherwise, rebinding a
                                // recycled switch would report a change for the row it showed
                                // before. A status of 1 shows as checked, and a status of 2 makes
                                // the switch unclickable.
                                try {
                                    // Re-reads the item at the bind-time position and writes
                                    // status 1 for checked or 3 for unchecked. It also sets key
                                    // "status", so the receiver can tell a toggle apart from the
                                    // buttons' keys.
                                    ItemObj itemData = filteredList.get(position);
                                    JSONObject obj = new JSONObject(itemData.dataStr);
                                    obj.put("status", isChecked ? 1 : 3);
                                    itemData.dataStr = obj.toString();
                                    itemData.key = "status";
                                    onClick.onItemClick(position, itemData);
                                } catch (JSONException exception) {}
                            });
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                        break;
                    } case 36: {
                        try {
                            JSONObject dataObj = new JSONObject(item.dataStr);

                            // Prefers payment_account_description when it exists and is not null,
                            // and otherwise falls back to "product".
                            String textItem = dataObj.has("payment_account_description") && !dataObj.isNull("payment_account_description")
                                    ? dataObj.getString("payment_account_description")
                                    : dataObj.getString("product");
                            ((PaymentHistoryViewHolder)holder).title_txt.setText(textItem);
                            ((PaymentHistoryViewHolder)holder).date_txt.setText(dataObj.getString("created_at"));
                            ((PaymentHistoryViewHolder)holder).amount_txt.setText(dataObj.getString("amount"));
                            // Масоброжение картинки
                            String imageArrayName = "service_images";
                            // service_images is used when present and non-null, and ad_images
                            // otherwise. If the chosen array is null as well, the thumbnail is
                            // hidden.
                            if (!dataObj.has("service_images") || dataObj.isNull("service_images")) imageArrayName = "ad_images";
                            if (!dataObj.isNull(imageArrayName)) {
                                // Only the first image's "thumb" URL is shown, loaded with the
                                // same night-mode placeholder rule as the dealer logo.
                                JSONArray array = dataObj.getJSONArray(imageArrayName);
                                // Генерация изображении обьявлении
                                String image = ((JSONObject)array.get(0)).getString("thumb");
                                int placeholderImage = R.drawable.no_image_square;
                                if (Utilities.isNightMode(context)) placeholderImage = R.drawable.no_image_square_dark;
                                Ion.with(((PaymentHistoryViewHolder)holder).thumbnail_img)
                                        .placeholder(placeholderImage)
                                        .error(placeholderImage)
                                        .load(image);
                                ((PaymentHistoryViewHolder)holder).thumbnail_img.setVisibility(View.VISIBLE);
                            } else {
                                ((PaymentHistoryViewHolder)holder).thumbnail_img.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                        break;
                    } case 37: {
                        ((LabelLeftRightWithActionViewHolder)holder).title_txt.setText(item.title);
                        ((LabelLeftRightWithActionViewHolder)holder).number_txt.setText(item.hint);
                        // The arrow icon is shown or hidden on every bind, so a recycled row does
                        // not keep the previous item's setting.
                        if (item.isShowArrowIcon) {
                            ((LabelLeftRightWithActionViewHolder)holder).arrow_ico.setVisibility(View.VISIBLE);
                        } else {
                            ((LabelLeftRightWithActionViewHolder)holder).arrow_ico.setVisibility(View.GONE);
                        }
                        break;
                    } case 38: {
                        JSONObject dataObj = new JSONObject(item.dataStr);
                        // A "title" key marks a plain-label row. It shows that title, hides the
                        // discount text but keeps its space (INVISIBLE), and removes the
                        // to_balance text (GONE).
                        if (dataObj.has("title")) {
                            ((BonusViewHolder) holder).balance_rb.setText(dataObj.getString("title"));
                            ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                        } else {
                            // Reads "amount" as an int, passes it through roundToThousand and
                            // appends the units string.
                            String amount = Utilities.roundToThousand(String.valueOf(dataObj.getInt("amount"))) + " " + resources.getString(R.string.edinits);
                            ((BonusViewHolder) holder).balance_rb.setText(amount);
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                            // A zero percent hides the bonus line, so only amounts with a real
                            // bonus show a "+" figure.
                            if (dataObj.getDouble("percent") == 0) {
                                ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                                ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                            } else {
                                double percent = dataObj.getDouble("percent");
                                // The bonus is percent of amount, rounded to the nearest whole
                                // number. An amount of 5000 at 10 percent gives +500, and 1250 at
                                // 7.5 gives 93.75, which rounds to 94.
                                int final_amoun_percent = (int) Math.round((dataObj.getInt("amount") * percent) / 100);
                                ((BonusViewHolder) holder).discount_balance.setVisibility(View.VISIBLE);
                                ((BonusViewHolder) holder).discount_balance.setText("+" + resources.getString(R.string.from_som, final_amoun_percent));
                                ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                            }
                        }
                        ((BonusViewHolder) holder).balance_rb.setChecked(false);
                        // Records where this item was last bound, so the click handler can redraw
                        // it when another bonus row is chosen.
                        item.adapterPosition = position;
                        // The radio was reset just above because the holder may have shown a
                        // checked row before. It is checked again only when the item's
                        // selectedIndex equals this position.
                        if (item.selectedIndex == position) {
                            ((BonusViewHolder) holder).balance_rb.setChecked(true);
                        }
                        break;
                    } case 44: {
                        ((SubmitViewHolder) holder).submit_btn.setText(item.title);
                        break;
                    } case 53: {
                        try {
                            JSONObject dataObj = new JSONObject(item.dataStr);

                            ((PriceHistoryViewHolder)holder).date_txt.setText(dataObj.getString("date"));
                            ((PriceHistoryViewHolder)holder).price_txt.setText(dataObj.getString("price"));

                            // A non-null "move" picks the drawable named "move_" followed by that
                            // value and shows the "change" text with it. Without a move, the
                            // description is shown instead and both change views are hidden.
                            if (!dataObj.isNull("move")) {
                                String moveResourceName = "move_" + dataObj.getString("move");
                                // This looks the drawable up by name with no fallback image,
                                // unlike the thumb tiles, so every possible move value must match
                                // an existing drawable.
                                int etymologyResId = resources.getIdentifier(moveResourceName, "drawable", context.getPackageName());
                                Drawable res = resources.getDrawable(etymologyResId);

                                ((PriceHistoryViewHolder)holder).price_change_img.setImageDrawable(res);
                                ((PriceHistoryViewHolder)holder).price_change_txt.setText(dataObj.getString("change"));

                                ((PriceHistoryViewHolder)holder).desc_txt.setVisibility(View.GONE);
                                ((PriceHistoryViewHolder)holder).price_change_txt.setVisibility(View.VISIBLE);
                                ((PriceHistoryViewHolder)holder).price_change_img.setVisibility(View.VISIBLE);
                            } else {
                                ((PriceHistoryViewHolder)holder).desc_txt.setVisibility(View.VISIBLE);
                                ((PriceHistoryViewHolder)holder).price_change_txt.setVisibility(View.GONE);
                                ((PriceHistoryViewHolder)holder).price_change_img.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                        break;
                    }
                }
                // Runs for every row type after its case. The row is marked selected only when the
                // item's selectedIndex equals the position it is bound at.
                holder.itemView.setSelected(item.selectedIndex == position);
                // Hidden items stay in the list but collapse to 0 by 0 pixels, so they take no
                // space. Visible rows get full width and wrapped height back, because a recycled
                // holder may have been collapsed for an earlier hidden item.
                if (item.isHidden) {
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException e = " + e);
            }
        }
    }

    /**
     * The position is looked up when the click happens, not at bind time, so it follows any moves
     * since the row was bound. This pattern repeats in most holders below.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Holds the FlowLayout that onBindViewHolder fills with image tiles. The tiles carry their own
     * click listeners, so the row itself has none.
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private final FlowLayout flowLayout;
        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            flowLayout = itemView.findViewById(R.id.flowLayout);
        }
    }

    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public LabelWithActionViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Display-only row: onBindViewHolder puts the item's hint in balance_txt and its title in
     * id_txt, and no click listener is set.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private final TextView balance_txt;
        private final TextView id_txt;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            balance_txt = itemView.findViewById(R.id.balance_txt);
            id_txt = itemView.findViewById(R.id.id_txt);
        }
    }

    /**
     * onBindViewHolder fills the three texts from title, hint and dataStr. A tap reports the whole
     * item.
     */
    public class VinMyReportViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView desc_txt;
        private final TextView date_txt;

        public VinMyReportViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            desc_txt = itemView.findViewById(R.id.desc_txt);
            date_txt = itemView.findViewById(R.id.date_txt);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Only the whole row reports a tap. The four messenger icons are just shown or hidden by
     * onBindViewHolder from the keys in the item's JSON.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;
        private final ImageView whatsap, telegram, skype, viber;

        public PhoneViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            iconView = itemView.findViewById(R.id.icon_ico);
            whatsap = itemView.findViewById(R.id.whatsap_ico);
            telegram = itemView.findViewById(R.id.telegram_ico);
            skype = itemView.findViewById(R.id.skype_ico);
            viber = itemView.findViewById(R.id.viber_ico);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * onBindViewHolder sets the title and icon. A tap on the row reports the whole item.
     */
    public class UrlViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;

        public UrlViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            iconView = itemView.findViewById(R.id.icon_ico);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * coordObj is assigned on each bind from the item's JSON. The map is drawn into a WebView by
     * BasicMapView, and the holder also implements the map-ready callback for the same
     * coordinates.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private final TextView mTitle;
        private final ImageView iconView;
        private JSONObject coordObj;
        private final WebView mapView;

        public LocationViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            iconView = itemView.findViewById(R.id.icon_ico);
            mapView = itemView.findViewById(R.id.mapView);
            coordObj = null;
        }

        /**
         * Does nothing when the layout has no mapView. A missing latitude or longitude ends in the
         * empty catch, leaving the view visible but without a new map or tap handler.
         */
        public void initializeMapView() {
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);

                try {
                    String latitude = coordObj.getString("latitude");
                    String longitude = coordObj.getString("longitude");
                    // Joins the coordinates and the fixed 16 into one string; a latitude of 42.87
                    // and a longitude of 74.6 give "42.87,74.6,16".
                    String coords = latitude + "," + longitude + ",16";
                  new BasicMapView(mapView, coords, context, 2, "2gis", false);

                  // A short tap on the map opens the location in the 2GIS app
                  mapView.setOnTouchListener(new View.OnTouchListener() {
                        // A touch counts as a tap only when it is released within 100 ms of going
                        // down. Longer presses are left to the map so it can be dragged.
                        private static final long MAX_TOUCH_DURATION = 100;
                        long mDownTime;
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the down and up actions are looked at; move events pass through
                            // untouched.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mDownTime = event.getEventTime();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    long duration = event.getEventTime() - mDownTime;
                                    if (duration <= MAX_TOUCH_DURATION) {
                                        try {
                                            // This geo URI lists longitude before latitude, the
                                            // reverse of the order passed to BasicMapView.
                                            String uriString = "dgis://2gis.ru/geo/" + longitude + "," + latitude;
                                            Uri uri = Uri.parse(uriString);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // Because the intent is limited to one package,
                                            // startActivity throws ActivityNotFoundException when
                                            // that app is not installed. The catch then opens the
                                            // store page for the same package.
                                            intent.setPackage("ru.dublgis.dgismobile");
                                            context.startActivity(intent);
                                            // Leaves the switch after a successful launch. The
                                            // catch path reaches the end of the switch on its own.
                                            break;
                                        } catch (ActivityNotFoundException e) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                                            context.startActivity(intent);
                                        }
                                    }
                            }
                            // Returning false leaves the event unconsumed, so the WebView still
                            // scrolls and zooms as usual.
                            return false;
                        }
                    });
                } catch (JSONException e) {}
            }
        }

        /**
         * Uses the same coordObj as initializeMapView, so it must be assigned first. Places a
         * marker titled with the "address" field at the coordinates, keeps the zoom at level 10 or
         * closer, and centres the camera there.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            try {
                LatLng geo = new LatLng(Double.parseDouble(coordObj.getString("latitude")),
                        Double.parseDouble(coordObj.getString("longitude")));
                googleMap.setMinZoomPreference(10f);
                googleMap.addMarker(new MarkerOptions().position(geo).title(coordObj.getString("address")));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(geo));
            } catch (JSONException e) {
                Log.d("MyActivity", "onMapReady() JSONException ex = " + e);
            }
        }
    }

    /**
     * Shows the work hours and an optional break-time row. It has no click listener, and
     * onBindViewHolder fills its views from the item's JSON.
     */
    public class WorkhoursViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle, mDesc, mSubDesc;
        private final ImageView iconView;
        private final LinearLayout breaktime_row;
        private JSONObject coordObj;

        public WorkhoursViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            mDesc = itemView.findViewById(R.id.desc_txt);
            mSubDesc = itemView.findViewById(R.id.subdesc_txt);
            iconView = itemView.findViewById(R.id.icon_ico);
            MapView mapView = itemView.findViewById(R.id.mapView);
            breaktime_row = itemView.findViewById(R.id.breaktime_row);
        }
    }

    public class SocialLinksViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout instagram_lt, facebook_lt, youtube_lt;
        private final ImageView instagram_img, facebook_img, youtube_img;

        public SocialLinksViewHolder(View itemView) {
            super(itemView);
            // Socil links view holder
            instagram_lt = itemView.findViewById(R.id.instagram_lt);
            instagram_img = itemView.findViewById(R.id.instagram_img);
            // Each icon's tap reports the network name in key and, in dataStr, the URL tag set
            // during bind, replacing the item's original JSON.
            instagram_img.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "instagram";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);
            });
            facebook_lt = itemView.findViewById(R.id.facebook_lt);
            facebook_img = itemView.findViewById(R.id.facebook_img);
            facebook_img.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "facebook";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);
            });
            youtube_lt = itemView.findViewById(R.id.youtube_lt);
            youtube_img = itemView.findViewById(R.id.youtube_img);
            youtube_img.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "youtube";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Besides the texts, the row holds the status switch and three action buttons. Every control
     * reports through the same callback.
     */
    public class OfferServiceViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout title_rl;
        Switch switch_btn;
        private final TextView title_txt, amount_txt, cheaper_than_txt, paid_until_txt;
        Button prolong_btn, change_btn, delete_btn;

        public OfferServiceViewHolder(View itemView) {
            super(itemView);
            title_rl = itemView.findViewById(R.id.title_rl);
            title_txt = itemView.findViewById(R.id.title_txt);
            amount_txt = itemView.findViewById(R.id.amount_txt);
            cheaper_than_txt = itemView.findViewById(R.id.cheaper_than_txt);
            paid_until_txt = itemView.findViewById(R.id.paid_until_txt);
            // Button settings
            switch_btn = itemView.findViewById(R.id.switch_btn);
            prolong_btn = itemView.findViewById(R.id.prolong_btn);
            change_btn = itemView.findViewById(R.id.change_btn);
            delete_btn = itemView.findViewById(R.id.delete_btn);

            // Each button writes its own key into the item before the shared callback, so the
            // receiver branches on "prolong", "change", "delete", or an empty key for a tap on the
            // title area.
            prolong_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "prolong";
                onClick.onItemClick(position, item);
            });

            change_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "change";
                onClick.onItemClick(position, item);
            });

            delete_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "delete";
                onClick.onItemClick(position, item);
            });
            title_rl.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                item.key = "";
                onClick.onItemClick(position, item);
            });
        }
    }

    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail_img;
        private final TextView title_txt, date_txt, amount_txt;

        public PaymentHistoryViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            date_txt = itemView.findViewById(R.id.date_txt);
            amount_txt = itemView.findViewById(R.id.amount_txt);
            thumbnail_img = itemView.findViewById(R.id.thumbnail_img);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt, number_txt;
        private final ImageView arrow_ico;

        /**
         * The onClick parameter hides the field of the same name, so this listener keeps the
         * callback that was current when the holder was created.
         */
        public LabelLeftRightWithActionViewHolder(View itemView, OnItemClicked onClick) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            number_txt = itemView.findViewById(R.id.number_txt);
            arrow_ico = itemView.findViewById(R.id.arrow_ico);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }
    public class DealerItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt, description_txt, ads_counter_txt, dealer_plan_type_txt, rating_score_txt, rating_rate_count_txt;
        private final ImageView dealer_img;
        private final LinearLayout dealer_plan_type_lt, rating_lt;
        private final TableRow rating_value_tr;

        /**
         * Takes the callback as a parameter like the left/right label holder, so later setOnClick
         * calls do not reach holders that already exist.
         */
        public DealerItemViewHolder(View itemView, OnItemClicked onClick) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            dealer_img = itemView.findViewById(R.id.dealer_img);
            dealer_plan_type_lt = itemView.findViewById(R.id.dealer_plan_type_lt);
            dealer_plan_type_txt = itemView.findViewById(R.id.dealer_plan_type_txt);
            description_txt = itemView.findViewById(R.id.description_txt);
            ads_counter_txt = itemView.findViewById(R.id.ads_counter_txt);
            rating_score_txt = itemView.findViewById(R.id.rating_score_txt);
            rating_lt = itemView.findViewById(R.id.rating_lt);
            rating_value_tr = itemView.findViewById(R.id.rating_value_tr);
            rating_rate_count_txt = itemView.findViewById(R.id.rating_rate_count_txt);

            // getAdapterPosition returns -1 while the holder is being removed or before a layout
            // pass. The catch turns the resulting out-of-range lookup into a silent no-op.
            itemView.setOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj item = filteredList.get(position);
                    onClick.onItemClick(position, item);
                } catch (IndexOutOfBoundsException e) {}
            });
        }
    }
    /**
     * Bonus rows behave as a single-choice group. selectedIndex on the items records which row is
     * chosen, and adapterPosition, set at bind, tells where to redraw the previous choice.
     */
    private class BonusViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton balance_rb;
        private final TextView discount_balance, to_balance;

        public BonusViewHolder(View itemView) {
            super(itemView);

            balance_rb = itemView.findViewById(R.id.balance_rb);
            discount_balance = itemView.findViewById(R.id.discount_balance);
            to_balance = itemView.findViewById(R.id.to_balance);

            itemView.setOnClickListener(view -> {
                // Finds the first bonus item whose selectedIndex is above zero, sets it to -1 and
                // redraws it at its recorded position. The loop stops after that one item.
                for (int i = 0; i < filteredList.size(); i++) {
                    // Получение предидуших поиска
                    ItemObj item = filteredList.get(i);
                    if (item.type == 38 && item.selectedIndex > 0) {
                        item.selectedIndex = -1;
                        notifyItemChanged(item.adapterPosition);
                        break;
                    }
                }
                // Обновление логики текущего поиска
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                // The tapped row's selectedIndex becomes its position, which onBindViewHolder
                // compares on later binds. The radio is checked at once instead of waiting for a
                // rebind.
                item.selectedIndex = position;
                balance_rb.setChecked(true);
                onClick.onItemClick(position, item);
            });
        }
    }
    private class SubmitViewHolder extends RecyclerView.ViewHolder {
        private final Button submit_btn;

        /**
         * The listener sits on the button rather than the whole row, so only a tap on the button
         * is reported.
         */
        public SubmitViewHolder(View itemView) {
            super(itemView);

            submit_btn = itemView.findViewById(R.id.submit_btn);

            submit_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }
    public class PriceHistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView date_txt, desc_txt, price_txt, price_change_txt;
        private final ImageView price_change_img;

        /**
         * onBindViewHolder fills the date, price and change views from the item's JSON. A tap on
         * the row reports the whole item.
         */
        public PriceHistoryViewHolder(View itemView) {
            super(itemView);
            date_txt = itemView.findViewById(R.id.date_txt);
            desc_txt = itemView.findViewById(R.id.desc_txt);
            price_txt = itemView.findViewById(R.id.price_txt);
            price_change_txt = itemView.findViewById(R.id.price_change_txt);
            price_change_img = itemView.findViewById(R.id.price_change_img);

            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ItemObj item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Counts the displayed list, so a search with no matches shows no rows.
     */
    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Returns a new Filter on each call. Android runs performFiltering on a worker thread and
     * publishResults on the main thread, and the displayed list is swapped only in publishResults.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            // Set to true during a non-empty search when any item in the full list has type 29. It
            // belongs to this Filter object and nothing here sets it back to false.
            boolean isDealerItem = false;
            @Override
            protected FilterResults performFiltering(CharSequence charString) {
                String charSearch = charString.toString();
                List<ItemObj> result;
                // An empty query publishes the full list object itself, not a copy, undoing any
                // earlier filter.
                if (charSearch.isEmpty()) {
                    result = list;
                } else {
                    List<ItemObj> filteredListData = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ItemObj item = list.get(i);
                        // Case-insensitive substring match on the title, so "auto" matches "Auto
                        // Center". Items of type 0 never match, so old headers are not carried
                        // into the results.
                        if (item.type != 0 && (item.title.toLowerCase().contains(charSearch.toLowerCase()))) {
                            filteredListData.add(item);
                        }
                        if (item.type == 29) {
                            isDealerItem = true;
                        }
                    }
                    result = filteredListData;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // When the dealer flag is set, the matches are regrouped under generated headers;
                // otherwise they are shown in the order found. The whole list is redrawn because
                // any position may have changed.
                filteredList = isDealerItem ? filterDealerList((List<ItemObj>) results.values) : (List<ItemObj>) results.values ;
                notifyDataSetChanged();
            }
        };
    }
    // Сортировка на кате
    private List<ItemObj> filterDealerList(List<ItemObj> list) {
        // Rebuilds the list in two groups based on the JSON "type" of each item. Type 1 items come
        // first, after one official-dealers header added before the first of them. Type 2 items
        // follow an autobusiness header, added only when there is at least one. Items of any other
        // type are dropped. For example, A(1), B(2), C(1) gives [official header, A, C,
        // autobusiness header, B].
        List<ItemObj> list_headers = new ArrayList<>();
        List<ItemObj> temp_list = new ArrayList<>();
        boolean isHeaderPlaced = false;
        // If an item's dataStr is not JSON or lacks a numeric "type", the loop stops at that item
        // and the list built so far is returned, without the type 2 group.
        try {
            // Генерация заголовков
            for (int i = 0; i < list.size(); i++) {
                ItemObj item = list.get(i);
                JSONObject dealer = new JSONObject(item.dataStr);
                if (dealer.getInt("type") == 1) {
                    if (!isHeaderPlaced) {
                        list_headers.add(new ItemObj("", resources.getString(R.string.official_dealers), 0, "", false, false, 0));
                    }
                    list_headers.add(item);
                    isHeaderPlaced = true;
                } else if (dealer.getInt("type") == 2) {
                    temp_list.add(item);
                }
            }
            // Обработка пользователей
            if (temp_list.size() > 0) {
                list_headers.add(new ItemObj("", resources.getString(R.string.autobusiness), 0, "", false, false, 0));
                for (int i = 0; i < temp_list.size(); i++) {
                    ItemObj item = temp_list.get(i);
                    list_headers.add(item);
                }
            }
        } catch (JSONException exception) {}
        return list_headers;
    }

    /**
     * Must be called before rows can be tapped. For the dealer and left/right label rows it must
     * also come before their holders are created, because those holders keep the value they were
     * given.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * One callback serves every row kind. position is read at click time for most holders, but
     * captured at bind time for the thumb tiles and the offer switch. The item may carry a key and
     * a replaced dataStr that describe what was tapped.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj item);
    }
}
