/*
 * Renders a heterogeneous list of ItemObj rows, choosing one of many row layouts from each item's
 * integer type and reporting taps through a single OnItemClicked listener. Two lists are kept:
 * list holds every row, while filteredList holds the rows on screen, and every adapter position
 * indexes filteredList. Most row content arrives as a JSON string in dataStr and is parsed during
 * binding. Click handlers often write to the tapped item first, setting key, dataStr or
 * selectedIndex, so the listener can tell which control was used. getFilter narrows rows by title
 * and, when dealer rows are present, regroups them under section headers.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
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

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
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
 * Implements Filterable so a search box can call getFilter().filter(text), which replaces
 * filteredList and refreshes the view.
 */
public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Used to inflate thumbnail tiles, to build icon drawables and image views, to check night
     * mode and to start the reviews and login activities.
     */
    private final Context context;
    /**
     * Full, unfiltered rows. Filtering reads from this list, and updateDataItem indexes into it.
     */
    private  List<ItemObj> list;
    /**
     * Rows currently displayed. getItemCount, getItemViewType, binding and every click handler
     * resolve positions against this list.
     */
    private List<ItemObj> filteredList;
    private JSONArray selectedData;
    /**
     * Shared tap listener, null until setOnClick runs. Most holders read this field at click time,
     * but types 29 and 37 capture whatever value it had when their holder was created.
     */
    private OnItemClicked onClick;
    /**
     * Cached together with packageName so that getIdentifier can resolve drawable names built at
     * runtime for the thumbnail tiles.
     */
    private final Resources resources;
    private final String packageName;

    /**
     * Both fields start as the same list object, so until a filter publishes results, the
     * displayed rows and the full rows are identical.
     */
    public RecycleViewAdapter(Context context, List<ItemObj> values) {
        this.context = context;
        this.list = values;
        this.filteredList = values;
        this.resources = this.context.getResources();
        this.packageName = context.getPackageName();
    }

    /**
     * Replaces both lists with the same new list but does not notify the RecyclerView, so the
     * screen changes only once a notify method is called.
     */
    public void setData(List<ItemObj> values){
        this.list = values;
        this.filteredList = values;
    }

    /**
     * Rewrites the "status" field inside the item's dataStr JSON. The position indexes the full
     * list, not filteredList, so it matches the on-screen position only while no filter is
     * applied. Null or unparsable dataStr is ignored and the item is left unchanged.
     */
    public void updateDataItem(int position, int status) {
        try {
            ItemObj selectedItem = this.list.get(position);
            JSONObject obj = new JSONObject(selectedItem.dataStr);
            obj.put("status", status);
            selectedItem.dataStr = obj.toString();
        } catch (JSONException e) {

        }
    }
    /**
     * Holder for type 0 rows. The whole row is clickable and passes the header item to the
     * listener.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        public HeaderViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns the row's current index, so after insertions or
                    // removals the tap still maps to the right entry in filteredList.
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 22 rows. Binding fills the title from item.title, the description from
     * item.hint and the date from item.dataStr.
     */
    public class VinMyReportViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView desc_txt;
        private final TextView date_txt;
        public VinMyReportViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            desc_txt = view.findViewById(R.id.desc_txt);
            date_txt = view.findViewById(R.id.date_txt);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 44 rows. Only the button is clickable, not the surrounding row.
     */
    private class SubmitViewHolder extends RecyclerView.ViewHolder {
        private final Button submit_btn;
        public SubmitViewHolder(View view) {
            super(view);
            submit_btn = view.findViewById(R.id.submit_btn);
            submit_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj itemObj = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, itemObj);
                }
            });

        }
    }

    /**
     * Holder for type 18 rows. It has no click handling; binding puts item.hint in balance_txt and
     * item.title in id_txt.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private final TextView balance_txt;
        private final TextView id_txt;
        public BalanceViewHolder(View view) {
            super(view);
            balance_txt = view.findViewById(R.id.balance_txt);
            id_txt = view.findViewById(R.id.id_txt);
        }
    }

    /**
     * Holder for type 17 rows: one label whose whole row forwards taps to the listener.
     */
    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        public LabelWithActionViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }


    /**
     * Holder for type 37 rows: a left title, a right number taken from item.hint, and an arrow
     * icon that is shown or hidden per item.
     */
    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView number_txt;
        private final ImageView arrow_ico;
        public LabelLeftRightWithActionViewHolder(View view, OnItemClicked onClick) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            number_txt = view.findViewById(R.id.number_txt);
            arrow_ico = view.findViewById(R.id.arrow_ico);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener below is the constructor parameter, which shadows the field, so
                    // a holder keeps the listener it was created with even if setOnClick is called
                    // later.
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 16 rows. Only flowLayout is looked up; binding fills it with one square tile
     * per entry in item.selectedData.
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private final FlowLayout flowLayout;
        public ThumbViewHolder(View itemView) {
            super(itemView);
            flowLayout = itemView.findViewById(R.id.flowLayout);
        }
    }

    /**
     * Holder for type 36 payment rows. Title, date, amount and thumbnail all come from the JSON in
     * dataStr.
     */
    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView date_txt;
        private final TextView amount_txt;
        private final ImageView thumbnail_img;
        public PaymentHistoryViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            date_txt = view.findViewById(R.id.date_txt);
            amount_txt = view.findViewById(R.id.amount_txt);
            thumbnail_img = view.findViewById(R.id.thumbnail_img);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 38 bonus-plan rows. They act as one radio group spread across separate rows,
     * so single selection is enforced by hand through selectedIndex rather than by a RadioGroup.
     */
    private class BonusViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton balance_rb;
        private final TextView discount_balance;
        private final TextView to_balance;

        public BonusViewHolder(View view) {
            super(view);
            balance_rb = view.findViewById(R.id.balance_rb);
            discount_balance = view.findViewById(R.id.discount_balance);
            to_balance = view.findViewById(R.id.to_balance);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear the previously selected bonus plan row
                    for (int i = 0; i < RecycleViewAdapter.this.filteredList.size(); i++) {
                        // Clears only the first type-38 row that has selectedIndex >= 0 and then
                        // stops, which relies on at most one bonus row being selected at a time.
                        // notifyItemChanged uses the adapterPosition recorded during that row's
                        // last bind, so its radio is unchecked when it rebinds. Example: rows at 2
                        // and 3, row 2 selected; tapping row 3 sets row 2's selectedIndex to -1
                        // and rebinds position 2.
                        ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(i);
                        if(selectedItem.type == 38 && selectedItem.selectedIndex >= 0){
                            selectedItem.selectedIndex = -1;
                            notifyItemChanged(selectedItem.adapterPosition);
                            break;
                        }
                    }
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    // Storing the row's own position is what makes binding check the radio,
                    // because binding compares selectedIndex with the position being bound.
                    selectedItem.selectedIndex = pos;
                    // Checks the radio at once so the tapped row does not wait for a rebind before
                    // looking selected.
                    balance_rb.setChecked(true);
                    onClick.onItemClick(pos, selectedItem);
                }
            });
        }
    }

    /**
     * Holder for type 35 offer rows. Each of the four click targets writes a different key before
     * calling the listener: "prolong", "change", "delete", or an empty string for the title area.
     * The switch writes "status" and is wired during binding.
     */
    public class OfferServiceViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final TextView amount_txt;
        private final TextView cheaper_than_txt;
        private final TextView paid_until_txt;
        Switch switch_btn;
        Button prolong_btn;
        Button change_btn;
        Button delete_btn;
        RelativeLayout title_rl;

        public OfferServiceViewHolder(View view) {
            super(view);
            title_rl = view.findViewById(R.id.title_rl);
            title_txt = view.findViewById(R.id.title_txt);
            amount_txt = view.findViewById(R.id.amount_txt);
            cheaper_than_txt = view.findViewById(R.id.cheaper_than_txt);
            paid_until_txt = view.findViewById(R.id.paid_until_txt);
            switch_btn = view.findViewById(R.id.switch_btn);
            prolong_btn = view.findViewById(R.id.prolong_btn);
            change_btn = view.findViewById(R.id.change_btn);
            delete_btn = view.findViewById(R.id.delete_btn);
            prolong_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same call as the plain getAdapterPosition used elsewhere, written with the
                    // holder qualified explicitly.
                    int adapterPosition = OfferServiceViewHolder.this.getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(adapterPosition);
                    // key is written on the shared item object and stays there until another
                    // action on that row overwrites it.
                    selectedItem.key = "prolong";
                    onClick.onItemClick(adapterPosition, selectedItem);
                }
            });

            change_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = OfferServiceViewHolder.this.getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(adapterPosition);
                    selectedItem.key = "change";
                    onClick.onItemClick(adapterPosition, selectedItem);
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = OfferServiceViewHolder.this.getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(adapterPosition);
                    selectedItem.key = "delete";
                    onClick.onItemClick(adapterPosition, selectedItem);
                }
            });

            title_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    // An empty key marks a tap on the title area, as distinct from the three
                    // buttons.
                    selectedItem.key = "";
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 32 working-hours rows. Binding sets the title, an optional icon, the desc
     * text and, when the data has "subdesc", the break-time row.
     */
    public class WorkhoursViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final TextView mDesc;
        private final TextView mSubDesc;
        private final ImageView iconView;
        private JSONObject coordObj;
        private final MapView mapView;
        private final LinearLayout breaktime_row;
        public WorkhoursViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            mDesc = itemView.findViewById(R.id.desc_txt);
            mSubDesc = itemView.findViewById(R.id.subdesc_txt);
            iconView = itemView.findViewById(R.id.icon_ico);
            mapView = itemView.findViewById(R.id.mapView);
            breaktime_row = itemView.findViewById(R.id.breaktime_row);
        }
    }

    /**
     * Holder for type 33 location rows. It implements OnMapReadyCallback so the holder itself
     * receives the map and places the marker from coordObj.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private final TextView mTitle;
        private final ImageView iconView;
        private JSONObject coordObj;
        private final MapView mapView;
        public LocationViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            iconView = itemView.findViewById(R.id.icon_ico);
            mapView = itemView.findViewById(R.id.mapView);
            // Stays null until binding assigns the parsed dataStr; onMapReady reads it when the
            // map finishes loading.
            coordObj = null;
        }

        /**
         * Must be called only after coordObj is set, because getMapAsync later calls onMapReady,
         * which reads coordObj.
         */
        public void initializeMapView() {
            if (mapView != null) {
                // Initialise the MapView
                mapView.setVisibility(View.VISIBLE);
                // MapView needs onCreate before it can load a map; passing null means no saved map
                // state is restored.
                mapView.onCreate(null);
                // Set the map ready callback to receive the GoogleMap object
                mapView.getMapAsync(this);
            }
        }
        /**
         * latitude and longitude are stored as strings and parsed to doubles. A missing key in
         * coordObj is caught and logged, and in that case no marker is added.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            try {
                LatLng myLocation = new LatLng(Double.parseDouble(coordObj.getString("latitude")), Double.parseDouble(coordObj.getString("longitude")));
                // A minimum zoom of 10 stops the user from zooming out past that level.
                googleMap.setMinZoomPreference(10);
                googleMap.addMarker(new MarkerOptions().position(myLocation).title(coordObj.getString("address")));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            } catch (JSONException e) {
                Log.d("MyActivity", "onMapReady() JSONException ex = "+e);
            }

        }
    }

    /**
     * Holder for type 31 URL rows: an optional icon and a title, with the whole row clickable.
     */
    public class UrlViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;
        public UrlViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title_txt);
            iconView = view.findViewById(R.id.icon_ico);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });
        }
    }

    /**
     * Holder for type 30 phone rows. The four messenger icons are shown or hidden during binding
     * based on keys in dataStr; only the whole row has a click listener.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;
        private final ImageView whatsap;
        private final ImageView telegram;
        private final ImageView skype;
        private final ImageView viber;
        public PhoneViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title_txt);
            iconView = view.findViewById(R.id.icon_ico);
            whatsap = view.findViewById(R.id.whatsap_ico);
            telegram = view.findViewById(R.id.telegram_ico);
            skype = view.findViewById(R.id.skype_ico);
            viber = view.findViewById(R.id.viber_ico);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    onClick.onItemClick(pos, selectedItem);
                }
            });
        }
    }

    /**
     * Holder for type 34 social rows. Each icon carries its link as a view tag set during binding.
     * A tap sets key to the network name, replaces item.dataStr with that link, and then calls the
     * listener.
     */
    public class SocialLinksViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout instagram_lt;
        private final ImageView instagram_img;
        private final LinearLayout facebook_lt;
        private final ImageView facebook_img;
        private final LinearLayout youtube_lt;
        private final ImageView youtube_img;
        public SocialLinksViewHolder(View view) {
            super(view);
            instagram_lt = view.findViewById(R.id.instagram_lt);
            instagram_img = view.findViewById(R.id.instagram_img);
            instagram_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    selectedItem.key="instagram";
                    // The tag is the link string stored by binding when the JSON contained the
                    // matching key.
                    selectedItem.dataStr = v.getTag().toString();
                    onClick.onItemClick(pos, selectedItem);
                }
            });

            facebook_lt = view.findViewById(R.id.facebook_lt);
            facebook_img = view.findViewById(R.id.facebook_img);
            facebook_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    selectedItem.key="facebook";
                    selectedItem.dataStr = v.getTag().toString();
                    onClick.onItemClick(pos, selectedItem);
                }
            });
            youtube_lt = view.findViewById(R.id.youtube_lt);
            youtube_img = view.findViewById(R.id.youtube_img);
            youtube_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(pos);
                    selectedItem.key="youtube";
                    selectedItem.dataStr = v.getTag().toString();
                    onClick.onItemClick(pos, selectedItem);
                }
            });

        }
    }

    /**
     * Holder for type 29 dealer rows: logo, name, address, ad count, and an optional star rating
     * block that opens the reviews screens.
     */
    public class DealerItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView imageView;
        private final TextView description_txt;
        private final TextView ads_counter_txt;
        private final TextView rating_score_txt;
        private final LinearLayout rating_lt;
        private final TableRow rating_value_tr;
        private final TextView rating_rate_count_txt;
        public DealerItemViewHolder(View view, OnItemClicked onClick) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            imageView = view.findViewById(R.id.icon);
            description_txt = view.findViewById(R.id.description_txt);
            ads_counter_txt = view.findViewById(R.id.ads_counter_txt);
            rating_score_txt = view.findViewById(R.id.rating_score_txt);
            rating_lt = view.findViewById(R.id.rating_lt);
            rating_value_tr = view.findViewById(R.id.rating_value_tr);
            rating_rate_count_txt = view.findViewById(R.id.rating_rate_count_txt);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An IndexOutOfBoundsException from a stale position is swallowed, so such a
                    // tap does nothing.
                    try {
                        int position = getAdapterPosition();
                        ItemObj selectedItem = RecycleViewAdapter.this.filteredList.get(position);
                        onClick.onItemClick(position, selectedItem);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            });

        }
    }

    /**
     * The returned type selects both the holder in onCreateViewHolder and the branch in
     * onBindViewHolder. A null list or a null item yields 0, the header type.
     */
    @Override
    public int getItemViewType(int position) {
        if(this.filteredList != null){
            ItemObj item = this.filteredList.get(position);
            if(item != null){
                return item.type;
            }
        }
        return 0;
    }

    /**
     * Maps each type code to a layout and holder class. Types 29 and 37 receive the current
     * onClick value at creation time; the rest read the field when clicked.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType){
            case 0:
                View header_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(header_row);
            case 17:
                View label_action_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_action, parent, false);
                return new LabelWithActionViewHolder(label_action_row);
            case 18:
                View label_balance_action_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_balance, parent, false);
                return new BalanceViewHolder(label_balance_action_row);
            case 44:
                View submit_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_btn, parent, false);
                return new SubmitViewHolder(submit_row);
            case 16:
                View thumb_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb, parent, false);
                return new ThumbViewHolder(thumb_row);
            case 22:
                View vin_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_vin_my_report, parent, false);
                return new VinMyReportViewHolder(vin_row);
            case 29:
                // Dealer rows use the dealer_list layout rather than a row_type_* layout.
                View dealer_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dealer_list, parent, false);
                return new DealerItemViewHolder(dealer_row, onClick);

            case 30:
                View phone_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_phone, parent, false);
                return new PhoneViewHolder(phone_row);
            case 31:
                View url_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_url, parent, false);
                return new UrlViewHolder(url_row);
            case 32:
                View workhours_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_workhours, parent, false);
                return new WorkhoursViewHolder(workhours_row);

            case 34:
                View social_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_links, parent, false);
                return new SocialLinksViewHolder(social_row);
            case 33:
                View location_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_location, parent, false);
                return new LocationViewHolder(location_row);
            case 35:
                View offer_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_offer_service, parent, false);
                return new OfferServiceViewHolder(offer_row);
            case 36:
                View payment_history_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_payment_history, parent, false);
                return new PaymentHistoryViewHolder(payment_history_row);
            case 37:
                View label_left_right_action_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_left_right_label_with_action, parent, false);
                return new LabelLeftRightWithActionViewHolder(label_left_right_action_row, onClick);
            case 38:
                View bonus_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bonus_plan, parent, false);
                return new BonusViewHolder(bonus_row);

        }
        return null;
    }

    /**
     * A single if-else chain on item.type casts the holder to the class that onCreateViewHolder
     * built for that same type. A JSONException thrown outside the inner try blocks jumps to the
     * outer catch, which skips the selected and hidden handling at the end.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Log tag shared by the JSON error messages in this method.
        String TAG = "MyActivity";

        ItemObj item = this.filteredList.get(position);
        // A null item leaves the holder exactly as it was last bound.
        if(item != null){
            try {
                if (item.type == 0) {
                    ((HeaderViewHolder)viewHolder).title_txt.setText(item.title);
                } else if (item.type == 22) {
                    ((VinMyReportViewHolder)viewHolder).title_txt.setText(item.title);
                    ((VinMyReportViewHolder)viewHolder).desc_txt.setText(item.hint);
                    ((VinMyReportViewHolder)viewHolder).date_txt.setText(item.dataStr);
                } else if (item.type == 44) {
                    ((SubmitViewHolder)viewHolder).submit_btn.setText(item.title);
                } else if (item.type == 17) {
                    ((LabelWithActionViewHolder)viewHolder).title_txt.setText(item.title);
                } else if (item.type == 37) {
                    ((LabelLeftRightWithActionViewHolder)viewHolder).title_txt.setText(item.title);
                    ((LabelLeftRightWithActionViewHolder)viewHolder).number_txt.setText(item.hint);
                    // Visibility is set in both branches, so a recycled holder never keeps the
                    // previous item's arrow state.
                    if(item.isShowArrowIcon) {
                        ((LabelLeftRightWithActionViewHolder) viewHolder).arrow_ico.setVisibility(View.VISIBLE);
                    } else {
                        ((LabelLeftRightWithActionViewHolder) viewHolder).arrow_ico.setVisibility(View.GONE);
                    }
                } else if(item.type == 38) {
                    // Bonus data comes in two shapes: with "title" it is a plain label with no
                    // discount shown; otherwise "amount" and "percent" describe the plan.
                    JSONObject bonusData = new JSONObject(item.dataStr);
                    if(bonusData.has("title")){
                        ((BonusViewHolder)viewHolder).balance_rb.setText(bonusData.getString("title"));
                        ((BonusViewHolder)viewHolder).discount_balance.setVisibility(View.INVISIBLE);
                        ((BonusViewHolder)viewHolder).to_balance.setVisibility(View.GONE);
                    } else {
                        ((BonusViewHolder)viewHolder).balance_rb.setText(this.resources.getString(R.string.from_som, bonusData.getInt("amount")));
                        ((BonusViewHolder)viewHolder).to_balance.setVisibility(View.VISIBLE);
                        // A percent of exactly 0 hides both the discount text and the to_balance
                        // label.
                        if(bonusData.getDouble("percent") == 0){
                            ((BonusViewHolder)viewHolder).discount_balance.setVisibility(View.INVISIBLE);
                            ((BonusViewHolder)viewHolder).to_balance.setVisibility(View.GONE);
                        } else {
                            // "0.#" keeps at most one decimal digit and drops a trailing zero, and
                            // the separator is forced to '.' regardless of locale. For example,
                            // 5.0 gives "+5%" and 2.5 gives "+2.5%".
                            DecimalFormat df = new DecimalFormat("0.#");
                            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                            symbols.setDecimalSeparator('.');
                            df.setDecimalFormatSymbols(symbols);
                            ((BonusViewHolder)viewHolder).discount_balance.setVisibility(View.VISIBLE);
                            ((BonusViewHolder)viewHolder).discount_balance.setText("+"+df.format(bonusData.getDouble("percent"))+"%");
                            ((BonusViewHolder)viewHolder).to_balance.setVisibility(View.VISIBLE);
                        }
                    }
                    ((BonusViewHolder)viewHolder).balance_rb.setChecked(false);
                    // Records where this row was last bound, so another bonus row's click handler
                    // can notifyItemChanged it when clearing the selection.
                    item.adapterPosition = position;
                    // The radio was unchecked just above, so it ends up checked only when this
                    // row's selectedIndex matches the position being bound.
                    if(item.selectedIndex == position) {
                        ((BonusViewHolder)viewHolder).balance_rb.setChecked(true);
                    }

                } else if (item.type == 18) {
                    ((BalanceViewHolder)viewHolder).balance_txt.setText(item.hint);
                    ((BalanceViewHolder)viewHolder).id_txt.setText(item.title);
                } else if (item.type == 16) {
                    // Type 16 rows rebuild their thumbnail tiles from the JSON array string in
                    // item.selectedData.
                    FlowLayout flowLayout = ((ThumbViewHolder)viewHolder).flowLayout;
                    // Clearing synchronously stops a recycled holder from briefly showing the
                    // previous item's tiles.
                    flowLayout.removeAllViews();
                    if(item.selectedData != null) {
                        // wait for layout so the flow layout width is known
                        flowLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Cleared again inside the runnable because two binds before
                                    // layout queue two runnables. Clearing here lets only the last
                                    // one's tiles remain.
                                    flowLayout.removeAllViews();
                                    JSONArray selectedDataArr = new JSONArray(item.selectedData);
                                    // Integer division already truncates, so floor changes
                                    // nothing. For example, a width of 990 px gives 330, and each
                                    // tile becomes 315 px square below.
                                    int columns = (int) Math.floor(flowLayout.getWidth() / 3);
                                    for (int i = 0; i < selectedDataArr.length(); i++) {
                                        final JSONObject jsonObject = selectedDataArr.getJSONObject(i);
                                        String key = jsonObject.getString("key");
                                        // Drawable names are derived from the tile's key: hyphens
                                        // become underscores and "_ic" is appended, so "a-b"
                                        // becomes "@drawable/a_b_ic".
                                        String thumbnailPath = "@drawable/" + key.replace("-", "_") + "_ic";
                                        // getIdentifier returns 0 when no such drawable exists,
                                        // which switches the tile to the no_image_square fallback.
                                        int defaultImageId = resources.getIdentifier(thumbnailPath, null, packageName);
                                        if (defaultImageId == 0) {
                                            defaultImageId = resources.getIdentifier("@drawable/no_image_square", null, packageName);
                                        }
                                        Drawable defaultDrawable = resources.getDrawable(defaultImageId);
                                        // Inflated without a parent, so the root's XML layout
                                        // parameters are not applied; the size is set on the inner
                                        // thumbLayout instead.
                                        final View mView = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);
                                        ImageView thumb_img = mView.findViewById(R.id.thumbnail_image);
                                        thumb_img.setImageDrawable(defaultDrawable);
                                        RelativeLayout thumbLayout = mView.findViewById(R.id.thumbLayout);
                                        ViewGroup.LayoutParams layoutParams = thumbLayout.getLayoutParams();
                                        // Tiles are square, 15 px smaller than a third of the row
                                        // width, which leaves room for spacing between three
                                        // tiles.
                                        layoutParams.height = layoutParams.width = columns - 15;
                                        thumbLayout.setLayoutParams(layoutParams);
                                        // A tile tap replaces item.dataStr with that tile's JSON
                                        // object and reports the position captured at bind time,
                                        // not the holder's current position.
                                        thumbLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                item.dataStr = jsonObject.toString();
                                                onClick.onItemClick(position, item);
                                            }
                                        });
                                        flowLayout.addView(mView);
                                    }
                                    // selectedData is kept, so every later bind rebuilds the tiles
                                    // after the old ones have been removed.
                                } catch (JSONException ex) {
                                }
                            }
                        });
                    }
                } else if (item.type == 36) {
                    // The inner try means a malformed payment row only logs; the selected and
                    // hidden handling after the chain still runs.
                    try {
                        String titleText = null;
                        JSONObject payHistObj = new JSONObject(item.dataStr);
                        // Uses payment_account_description when it exists and is not JSON null;
                        // otherwise falls back to "product".
                        if(payHistObj.has("payment_account_description") && !payHistObj.isNull("payment_account_description") ){
                            titleText = payHistObj.getString("payment_account_description");
                        } else {
                            titleText = payHistObj.getString("product");
                        }
                        ((PaymentHistoryViewHolder)viewHolder).title_txt.setText(titleText);
                        ((PaymentHistoryViewHolder)viewHolder).date_txt.setText(payHistObj.getString("created_at"));
                        ((PaymentHistoryViewHolder)viewHolder).amount_txt.setText(payHistObj.getString("amount"));
                        String serviceImagesKey = "service_images";
                        // Prefers "service_images" and falls back to "ad_images" when the first is
                        // absent or null.
                        if(!payHistObj.has(serviceImagesKey) || payHistObj.isNull(serviceImagesKey)){
                            serviceImagesKey = "ad_images";
                        }
                        // JSONObject.isNull is also true for a missing key, so when neither image
                        // array is present the thumbnail is hidden.
                        if(!payHistObj.isNull(serviceImagesKey)) {
                            // Only the "thumb" URL of the first image in the array is used.
                            String thumbnail = ((JSONObject) payHistObj.getJSONArray(serviceImagesKey).get(0)).getString("thumb");
                            // The placeholder and error image follow the night-mode setting.
                            int mDrawableID = !Utilities.isNightMode(context) ? R.drawable.no_image_square : R.drawable.no_image_square_dark;
                            // Ion loads the URL asynchronously into the view, showing mDrawableID
                            // while loading and if the load fails.
                            Ion.with(((PaymentHistoryViewHolder)viewHolder).thumbnail_img).placeholder(mDrawableID).error(mDrawableID).load(thumbnail);
                            ((PaymentHistoryViewHolder)viewHolder).thumbnail_img.setVisibility(View.VISIBLE);
                        } else {
                            ((PaymentHistoryViewHolder)viewHolder).thumbnail_img.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException e = "+e);
                    }
                }else if (item.type == 29) {
                    // Dealer rows take the name from item.title and everything else from the
                    // dealer JSON in dataStr.
                    JSONObject dealerObj = new JSONObject(item.dataStr);
                    ((DealerItemViewHolder)viewHolder).title_txt.setText(item.title);

                    // A JSON-null address becomes an empty description rather than the text
                    // "null".
                    String address = (dealerObj.isNull("address")) ? "" : dealerObj.getString("address");
                    String description = address;
                    ((DealerItemViewHolder)viewHolder).description_txt.setText(description);
                    // The ads count line is shown only when total_ad_count is above 0; otherwise
                    // the text is set to empty.
                    String ads_str =  dealerObj.getInt("total_ad_count") > 0 ? this.context.getResources().getString(R.string.ads_amount, dealerObj.getString("total_ad_count")) : "";
                    ((DealerItemViewHolder)viewHolder).ads_counter_txt.setText(ads_str);
                    // Same night-mode-aware placeholder choice as the payment rows, used here for
                    // the dealer logo.
                    int mDrawableID = !Utilities.isNightMode(this.context) ? R.drawable.no_image_square : R.drawable.no_image_square_dark;
                    Ion.with(((DealerItemViewHolder)viewHolder).imageView).placeholder(mDrawableID).error(mDrawableID).load(dealerObj.getString("logo_path"));
                    // The rating block is built only for a non-null rating whose integer value is
                    // nonzero; any other row hides rating_lt in the else branch below.
                    if(!dealerObj.isNull("rating") && dealerObj.getInt("rating") != 0) {
                        if(dealerObj.isNull("rating")) dealerObj.put("rating", 0);
                        // review_count defaults to 0 so the getInt calls for the plural text
                        // cannot fail on a JSON null.
                        if(dealerObj.isNull("review_count")) dealerObj.put("review_count", 0);

                        DecimalFormat df = new DecimalFormat("0.#");
                        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                        symbols.setDecimalSeparator('.');
                        df.setDecimalFormatSymbols(symbols);
                        // The rating is read as a string and parsed as a float, which keeps the
                        // fractional part that getInt would drop.
                        final float rating = Float.parseFloat(dealerObj.getString("rating"));
                        ((DealerItemViewHolder)viewHolder).rating_value_tr.removeAllViews();
                        if(rating == 0){
                            ((DealerItemViewHolder)viewHolder).rating_score_txt.setVisibility(View.GONE);
                        } else {
                            ((DealerItemViewHolder)viewHolder).rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(rating))));
                        }
                        // One shared LayoutParams of 10dp by 10dp is reused for all five stars, so
                        // they all end up with the same margins.
                        TableRow.LayoutParams lp = new TableRow.LayoutParams(Utilities.dpToPx(context, 10), Utilities.dpToPx(context, 10));
                        int margin_3 = Utilities.dpToPx(context, 3);
                        // Always draws five stars. Math.round decides how many are filled: 3.5
                        // gives 4 filled and 1 empty, while 3.4 gives 3 filled.
                        for (int i = 1; i <= 5; i++) {
                            ImageView imageView = new ImageView(this.context);
                            lp.setMargins(0, 0, margin_3, (rating != 0 ? 0 : 5));

                            // set the color of the star
                            if (i <= (Math.round(rating))) {
                                imageView.setImageResource(R.drawable.star_filled);
                            } else {
                                imageView.setImageResource(R.drawable.star_empty);
                            }

                            // apply the layout parameters to the image view and add it to the row
                            imageView.setLayoutParams(lp);
                            ((DealerItemViewHolder)viewHolder).rating_value_tr.addView(imageView);
                        }
                        // The review count both selects the plural form and fills the number
                        // placeholder, so 1 and 5 can use different wording.
                        String rating_text = this.resources.getQuantityString(R.plurals.review_count, dealerObj.getInt("review_count"), dealerObj.getInt("review_count"));
                        ((DealerItemViewHolder)viewHolder).rating_rate_count_txt.setText(rating_text);
                        ((DealerItemViewHolder)viewHolder).rating_lt.setVisibility(View.VISIBLE);
                        ((DealerItemViewHolder)viewHolder).rating_lt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With a zero rating the tap goes to LoginActivity when not logged
                                // in, or to ReviewsAddActivity with an int dealer_id. Otherwise
                                // ReviewsActivity receives dealer_id wrapped in a JSON string
                                // extra named "data".
                                try {
                                    Intent intent = null;
                                    if(rating == 0) {
                                        if (!SharedData.isLoggedIn) {
                                            intent = new Intent(context, LoginActivity.class);
                                            context.startActivity(intent);
                                            return;
                                        }
                                        intent = new Intent(context, ReviewsAddActivity.class);
                                        intent.putExtra("dealer_id", dealerObj.getInt("id"));
                                    } else {
                                        intent = new Intent(context, ReviewsActivity.class);
                                        JSONObject obj = new JSONObject();
                                        obj.put("dealer_id", dealerObj.getInt("id"));
                                        intent.putExtra("data", obj.toString());
                                    }
                                    context.startActivity(intent);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    } else {
                        ((DealerItemViewHolder)viewHolder).rating_lt.setVisibility(View.GONE);
                    }
                } else if (item.type == 30) {
                    ((PhoneViewHolder)viewHolder).mTitle.setText(item.title);
                    // item.obj must hold a FontAwesome.Icon; it is drawn at 20dp in the primary
                    // colour.
                    if(item.obj != null){
                        IconicsDrawable leftIcon;
                        leftIcon = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((PhoneViewHolder)viewHolder).iconView.setImageDrawable(leftIcon);
                        ((PhoneViewHolder)viewHolder).iconView.setVisibility(View.VISIBLE);
                    }
                    // Each messenger icon depends only on whether its key ("wa", "tel", "skype",
                    // "viber") exists; the values are not read here.
                    JSONObject objData = new JSONObject(item.dataStr);
                    if(objData.has("wa")) {
                        ((PhoneViewHolder)viewHolder).whatsap.setVisibility(View.VISIBLE);
                    } else {
                        ((PhoneViewHolder)viewHolder).whatsap.setVisibility(View.GONE);
                    }
                    if(objData.has("tel")) {
                        ((PhoneViewHolder)viewHolder).telegram.setVisibility(View.VISIBLE);
                    } else {
                        ((PhoneViewHolder)viewHolder).telegram.setVisibility(View.GONE);
                    }
                    if(objData.has("skype")) {
                        ((PhoneViewHolder)viewHolder).skype.setVisibility(View.VISIBLE);
                    } else {
                        ((PhoneViewHolder)viewHolder).skype.setVisibility(View.GONE);
                    }
                    if(objData.has("viber")) {
                        ((PhoneViewHolder)viewHolder).viber.setVisibility(View.VISIBLE);
                    } else {
                        ((PhoneViewHolder)viewHolder).viber.setVisibility(View.GONE);
                    }
                } else if (item.type == 31) {
                    ((UrlViewHolder)viewHolder).mTitle.setText(item.title);
                    // Unlike the phone row, the icon's visibility is not changed here, only its
                    // drawable.
                    if(item.obj != null){
                        IconicsDrawable leftIcon = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((UrlViewHolder)viewHolder).iconView.setImageDrawable(leftIcon);
                    }
                } else if (item.type == 32) {
                    ((WorkhoursViewHolder)viewHolder).mTitle.setText(item.title);
                    if(item.obj != null) {
                        IconicsDrawable leftIcon = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((WorkhoursViewHolder) viewHolder).iconView.setImageDrawable(leftIcon);
                        ((WorkhoursViewHolder) viewHolder).iconView.setVisibility(View.VISIBLE);
                    }
                    JSONObject obj = null;
                    // Without dataStr the desc text is not touched; with it, a missing "desc" key
                    // throws and is caught by the outer catch.
                    if(item.dataStr != null) {
                        obj = new JSONObject(item.dataStr);
                        ((WorkhoursViewHolder) viewHolder).mDesc.setText(obj.getString("desc"));
                        // The break-time row is made visible only when "subdesc" exists.
                        if(obj.has("subdesc")){
                            ((WorkhoursViewHolder)viewHolder).breaktime_row.setVisibility(View.VISIBLE);
                            ((WorkhoursViewHolder)viewHolder).mSubDesc.setText(obj.getString("subdesc"));
                        }
                    }
                } else if (item.type == 33) {
                    ((LocationViewHolder)viewHolder).mTitle.setText(item.title);
                    if(item.obj != null) {
                        IconicsDrawable leftIcon = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((LocationViewHolder) viewHolder).iconView.setImageDrawable(leftIcon);
                    }
                    // coordObj is assigned before initializeMapView because the map callback reads
                    // it once the map is ready.
                    if(item.dataStr != null) {
                        ((LocationViewHolder) viewHolder).coordObj = new JSONObject(item.dataStr);
                        ((LocationViewHolder) viewHolder).initializeMapView();

                    }
                } else if (item.type == 34) {
                    // Each link's layout is shown and its link stored as the icon's tag only when
                    // that key is present in the JSON.
                    JSONObject obj = new JSONObject(item.dataStr);
                    if(obj.has("instagram")) {
                        ((SocialLinksViewHolder)viewHolder).instagram_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder)viewHolder).instagram_img.setTag(obj.getString("instagram"));
                    }
                    if(obj.has("facebook")) {
                        ((SocialLinksViewHolder)viewHolder).facebook_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder)viewHolder).facebook_img.setTag(obj.getString("facebook"));
                    }
                    if(obj.has("youtube")) {
                        ((SocialLinksViewHolder)viewHolder).youtube_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder)viewHolder).youtube_img.setTag(obj.getString("youtube"));
                    }
                } else if (item.type == 35) {
                    ((OfferServiceViewHolder)viewHolder).title_txt.setText(item.title);
                    // The inner try keeps a malformed offer row from skipping the selected and
                    // hidden handling that follows the chain.
                    try {
                        JSONObject dataJson = new JSONObject(item.dataStr);
                        ((OfferServiceViewHolder)viewHolder).amount_txt.setText(dataJson.getString("notifications"));

                        // Shows "N%" unless percent is null, 0 or 3, in which case the any_choice
                        // string is used. For example, 5 gives "5%" and 3 gives any_choice.
                        String percent_str = (!dataJson.isNull("percent") && dataJson.getInt("percent") != 0 && dataJson.getInt("percent") != 3) ? dataJson.getString("percent")+"%" : resources.getString(R.string.any_choice);
                        // Html.fromHtml renders markup contained in the string resource after the
                        // percent text is inserted.
                        Spanned cheaper_than = Html.fromHtml(resources.getString(R.string.cheaper_than, percent_str));
                        ((OfferServiceViewHolder)viewHolder).cheaper_than_txt.setText(cheaper_than);

                        Spanned paid_until = Html.fromHtml(resources.getString(R.string.paid_until, dataJson.getString("offer_end")));
                        ((OfferServiceViewHolder)viewHolder).paid_until_txt.setText(paid_until);
                        ((OfferServiceViewHolder)viewHolder).delete_btn.setText(Utilities.toCamelCase(resources.getString(R.string.delete)));
                        ((OfferServiceViewHolder)viewHolder).switch_btn.setOnCheckedChangeListener(null);
                        ((OfferServiceViewHolder)viewHolder).switch_btn.setChecked(dataJson.getInt("status") == 1);
                        ((OfferServiceViewHolder)viewHolder).switch_btn.setClickable(dataJson.getInt("status") != 2);
                        ((OfferServiceViewHolder)viewHolder).switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                try {
                                    ItemObj selectedItem = filteredList.get(position);
                                    JSONObject dataJson = new JSONObject(selectedItem.dataStr);
                                    dataJson.put("status", isChecked ? 1 : 3);
                                    selectedItem.dataStr = dataJson.toString();
                                    selectedItem.key = "status";
                                    onClick.onItemClick(position, selectedItem);
                                } catch (JSONException ex) {
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException e = "+e);
                    }
                }
                // Applies to every row type: the row's selected state mirrors whether
                // selectedIndex equals this position.
                viewHolder.itemView.setSelected(item.selectedIndex == position);
                // Hidden rows are collapsed with GONE and 0x0 layout params so they take no space.
                // Visible rows are reset explicitly because a recycled holder may have been hidden
                // before.
                if(item.isHidden) {
                    viewHolder.itemView.setVisibility(View.GONE);
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }
            } catch(JSONException ex) {
                Log.d(TAG, "JSONException e = "+ex);
            }
        }
    }

    /**
     * Counts displayed rows, so it changes whenever a filter publishes results.
     */
    @Override
    public int getItemCount() {
        return filteredList.size();
    }


    /**
     * Returns a new Filter on each call. isDealerItem belongs to that instance, is set only during
     * a non-empty search, and is never cleared within the instance.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            boolean isDealerItem = false;
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on a worker thread and only builds a new list; the shared
                // filteredList is replaced later in publishResults.
                String charString = constraint.toString();
                List<ItemObj> resultList;
                // An empty query restores the full list object itself, not a copy.
                if (charString.isEmpty()) {
                    resultList = list;
                } else {
                    List<ItemObj> filteredObjs = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ItemObj item = list.get(i);
                        // Type 0 headers are dropped during a search. Matching is a
                        // case-insensitive substring test, so "Ab" matches the title "xaby".
                        if(item.type != 0){
                            if (item.title.toLowerCase().contains(charString.toLowerCase())) {
                                filteredObjs.add(item);
                            }
                        }
                        if(item.type == 29){
                            isDealerItem = true;
                        }
                    }
                    resultList = filteredObjs;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread. Dealer results are regrouped under
                // headers, and notifyDataSetChanged refreshes every row, since positions may all
                // have moved.
                filteredList = isDealerItem ? filterDealerList((List<ItemObj>) results.values) : (List<ItemObj>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    // groups dealers into official dealers (type 1) and autobusiness (type 2), each under its own header
    private List<ItemObj> filterDealerList(List<ItemObj> listObjs) {
        // Type 1 dealers go straight into the result in their original order; type 2 dealers are
        // held back so they follow as a second section. Dealers of any other type are dropped.
        List<ItemObj> filteredObjs = new ArrayList<>();
        List<ItemObj> autobusinessObjs = new ArrayList<>();
        try {
            // Adds the official_dealers header once, just before the first type 1 dealer. Example:
            // [A(2), B(1), C(1), D(2)] becomes [official header, B, C, autobusiness header, A, D].
            boolean headerIsSet = false;
            for (int i = 0; i < listObjs.size(); i++) {
                ItemObj item = listObjs.get(i);
                // A parse failure on any item ends the loop; the catch returns the rows collected
                // so far, without the type 2 section, which is only appended after the loop.
                JSONObject dealerObj = new JSONObject(item.dataStr);
                if (dealerObj.getInt("type") == 1) {
                    if(!headerIsSet) {
                        // The header row is built from the official_dealers string resource, with
                        // empty strings and zero values for the other constructor arguments.
                        filteredObjs.add(new ItemObj("", this.resources.getString(R.string.official_dealers), 0, "", false, false, 0));
                        headerIsSet = true;
                    }
                    filteredObjs.add(item);
                } else  if (dealerObj.getInt("type") == 2) {
                    autobusinessObjs.add(item);
                }
            }
            // The autobusiness header is added only when at least one type 2 dealer exists.
            if (autobusinessObjs.size() > 0) {
                filteredObjs.add(new ItemObj("", this.resources.getString(R.string.autobusiness), 0, "", false, false, 0));
                for(int i=0; i < autobusinessObjs.size(); i++) {
                    filteredObjs.add(autobusinessObjs.get(i));
                }
            }
        } catch (JSONException ex) {
        }
       return filteredObjs;
    }
    /**
     * Set this before rows of type 29 or 37 are created, because those holders keep the listener
     * they received at creation; the other holders read this field on every tap.
     */
    public void setOnClick( OnItemClicked onClick){
        this.onClick = onClick;
    }

    /**
     * Receives the tapped row's position and item. Handlers may have changed key, dataStr or
     * selectedIndex just before the call to say which control was used.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj obj);
    }
}
