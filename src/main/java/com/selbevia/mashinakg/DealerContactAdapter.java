/*
 * Renders a dealer's contact list as RecyclerView rows, choosing one of four layouts from each
 * ContactItem's numeric type: 100 phone, 101 url, 102 location with a map, 103 work hours.
 * getItemViewType hands that type to onCreateViewHolder, which inflates the matching layout and
 * holder. onBindViewHolder switches on the same type to cast the holder and fill it from the
 * item's title, icon, data JSON and dataStr fields. Phone and url rows forward taps to the
 * OnItemClicked listener given to setOnClick. Location rows request their map asynchronously, and
 * the map callback reads coordinates stored on the holder during binding.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.models.ContactItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    /**
     * Tap target for phone (100) and url (101) rows; null until setOnClick runs, and read at tap
     * time rather than at bind time.
     */
    private OnItemClicked onClick;
    /**
     * Stored as passed, not copied; the adapter only reads entries by position and never adds or
     * removes any.
     */
    private List<ContactItem> cList;

    public interface OnItemClicked {
        void onItemClick(int position, ContactItem data);
    }

    /**
     * Phone row: number text, a leading icon and four messenger badges whose visibility follows
     * which keys the item's data JSON contains.
     */
    public static class PhoneViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private ImageView iconView;
        private ImageView whatsap;
        private ImageView telegram;
        private ImageView skype;
        private ImageView viber;

        public PhoneViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
            whatsap = v.findViewById(R.id.whatsap_ico);
            telegram = v.findViewById(R.id.telegram_ico);
            skype = v.findViewById(R.id.skype_ico);
            viber = v.findViewById(R.id.viber_ico);
        }
    }

    public static class UrlViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView iconView;

        public UrlViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
        }
    }
    /**
     * Work-hours row: main hours go to mDesc, and break hours go to mSubDesc, which is shown or
     * hidden together with breaktime_row.
     */
    public static class WorkoursViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mDesc;
        private TextView mSubDesc;
        private ImageView iconView;
        private MapView mapView;
        private LinearLayout breaktime_row;

        private JSONObject coordObj;

        public WorkoursViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            mDesc = v.findViewById(R.id.desc_txt);
            mSubDesc = v.findViewById(R.id.subdesc_txt);
            iconView = v.findViewById(R.id.icon_ico);
            mapView = v.findViewById(R.id.mapView);
            breaktime_row = v.findViewById(R.id.breaktime_row);
        }
    }

    /**
     * Location row that is also its own map callback: binding stores coordObj and name on the
     * holder and then requests the map, and onMapReady reads both fields when the map arrives.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private TextView mTitle;
        private ImageView iconView;
        private MapView mapView;

        private JSONObject coordObj;
        private String name;

        public LocationViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
            mapView = v.findViewById(R.id.mapView);
            coordObj = null;
            name = "";
        }

        /**
         * Does nothing when the inflated layout has no mapView. Otherwise it makes the map visible
         * again, since an earlier bind without coordinates may have hidden it, and requests the
         * map asynchronously.
         */
        public void initializeMapView() {
            if (mapView != null) {
                // Initialise the MapView
                mapView.setVisibility(View.VISIBLE);
                // MapView needs onCreate before getMapAsync; passing null restores no saved map
                // state.
                mapView.onCreate(null);
                // Set the map ready callback to receive the GoogleMap object
                mapView.getMapAsync(this);
            }
        }
        @Override
        public void onMapReady(GoogleMap map) {
            // Coordinates arrive as strings and are parsed to doubles; if either key is missing,
            // the JSONException is swallowed and the map keeps whatever it showed before.
            try {
                LatLng position = new LatLng(
                        Double.parseDouble(coordObj.getString("latitude")),
                        Double.parseDouble(coordObj.getString("longitude"))
                );
                // Stops the user zooming out beyond level 10.
                map.setMinZoomPreference(10);
                // A reused holder gets the same GoogleMap back, so clearing first keeps a single
                // marker, the one for the current location.
                map.clear();
                map.addMarker(new MarkerOptions().position(position).title(name));
                map.moveCamera(CameraUpdateFactory.newLatLng(position));
            } catch (JSONException e) {
            }
        }
    }

    public DealerContactAdapter(Context context, List<ContactItem> cList) {
        this.context = context;
        this.cList = cList;
    }

    @Override
    public int getItemViewType(int position){
        int type = 0;

        if(cList != null) {
            ContactItem item = cList.get(position);
            if(item != null) {
                type = item.type;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType) {
            case 100: {
                // attachToRoot is false because RecyclerView attaches the row itself; parent is
                // still passed so the row's layout params are resolved.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_phone_row, parent, false);
                return new PhoneViewHolder(v);
            }
            case 101: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_url_row, parent, false);
                return new UrlViewHolder(v);
            }
            case 102: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_location_row, parent, false);
                return new LocationViewHolder(v);
            }
            case 103: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_workours_row, parent, false);
                return new WorkoursViewHolder(v);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ContactItem item = cList.get(position);
        if(item != null) {
            // Switches on item.type, the same value getItemViewType reported for this position,
            // which is what makes each cast below match the holder created for it.
            switch(item.type) {
                case 100:
                    // A missing number key throws before the badges, icon and click listener are
                    // set, so that row gets none of them.
                    try {
                        // Badges depend only on key presence, not values: data {"number": "123",
                        // "wa": 1} shows the whatsap badge and hides telegram, skype and viber.
                        String phone = item.data.getString("number");
                        ((PhoneViewHolder) holder).mTitle.setText(phone);
                        ((PhoneViewHolder) holder).whatsap.setVisibility(item.data.has("wa") ? View.VISIBLE : View.GONE);
                        ((PhoneViewHolder) holder).telegram.setVisibility(item.data.has("tel") ? View.VISIBLE : View.GONE);
                        ((PhoneViewHolder) holder).skype.setVisibility(item.data.has("skype") ? View.VISIBLE : View.GONE);
                        ((PhoneViewHolder) holder).viber.setVisibility(item.data.has("viber") ? View.VISIBLE : View.GONE);
                        // Only the first phone gets an icon from the activity; for later phones
                        // the icon view is left as the layout or a previous bind set it.
                        if(item.icon != null) {
                            IconicsDrawable icon = new IconicsDrawable(context)
                                    .icon(item.icon)
                                    .colorRes(R.color.colorPrimary)
                                    .sizeDp(20);
                            ((PhoneViewHolder) holder).iconView.setImageDrawable(icon);
                            ((PhoneViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                        }
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClick.onItemClick(position, item);
                            }
                        });
                    } catch(JSONException e) {}
                    break;
                case 101:
                    UrlViewHolder uvh = (UrlViewHolder)holder;
                    uvh.mTitle.setText(item.title);
                    if(item.icon != null) {
                        IconicsDrawable icon = new IconicsDrawable(context)
                                .icon(item.icon)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        uvh.iconView.setImageDrawable(icon);
                    }
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClick.onItemClick(position, item);
                        }
                    });
                    break;
                case 102:
                    LocationViewHolder lvh = (LocationViewHolder)holder;
                    lvh.mTitle.setText(item.title);
                    if(item.icon != null) {
                        IconicsDrawable icon = new IconicsDrawable(context)
                                .icon(item.icon)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        lvh.iconView.setImageDrawable(icon);
                    }
                    // The activity attaches data only when both coordinates exist; without data
                    // the map is hidden, so a recycled holder does not keep a previous location's
                    // map.
                    if(item.data != null) {
                        lvh.coordObj = item.data;
                        lvh.initializeMapView();
                        lvh.name = item.dataStr;
                    } else if (lvh.mapView != null) {
                        lvh.mapView.setVisibility(View.GONE);
                    }
                    break;
                case 103:
                    WorkoursViewHolder wvh = (WorkoursViewHolder)holder;
                    wvh.mTitle.setText(item.title);
                    if(item.icon != null) {
                        IconicsDrawable icon = new IconicsDrawable(context)
                                .icon(item.icon)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        wvh.iconView.setImageDrawable(icon);
                        wvh.iconView.setVisibility(View.VISIBLE);
                    }
                    // dataStr holds the prebuilt "start - end" text, e.g. "09:00 - 18:00".
                    if(item.dataStr != null) {
                        wvh.mDesc.setText(item.dataStr);
                    }
                    // Both branches set visibility and text because holders are reused; without
                    // the else, a day with no break would show the break of whichever row last
                    // used this holder.
                    if(item.dataStr2 != null) {
                        wvh.breaktime_row.setVisibility(View.VISIBLE);
                        wvh.mSubDesc.setText(item.dataStr2);
                    } else {
                        wvh.breaktime_row.setVisibility(View.GONE);
                        wvh.mSubDesc.setText("");
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return cList.size();
    }

    /**
     * Each row's listener reads the onClick field at tap time, so replacing it here also affects
     * rows that are already bound.
     */
    public void setOnClick(OnItemClicked clickListener) {
        this.onClick = clickListener;
    }
}
