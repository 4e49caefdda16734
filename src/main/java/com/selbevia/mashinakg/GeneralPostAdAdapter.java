/*
 * ListView adapter over a list of JSON objects that mixes ordinary rows with section header rows.
 * addSectionHeaderItem records the index of each header in a sorted set; getItemViewType checks
 * that set, and getView inflates the layout for the type and caches the title view in a ViewHolder
 * on the row's tag. Only the "name" field is shown.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbevia.mashinakg.common.SharedData;

import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPostAdAdapter extends ArrayAdapter<JSONObject> {
    private List<JSONObject> adArray;
    private SharedData app;
    private final Activity context;
    private LayoutInflater inflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Holds list indexes, not items, so an entry stays correct only while the header keeps its
     * index.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private static class ViewHolder {
        private TextView title_txt;
    }

    public GeneralPostAdAdapter(Activity context, List<JSONObject> adArray, SharedData app) {
        // The superclass gets no items; getItem and getCount are overridden to read adArray
        // instead.
        super(context, R.layout.dealer_list);
        this.context = context;
        this.adArray = adArray;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = app;
    }

    public void setData(List<JSONObject> data) {
        this.adArray = data;
    }

    public void addItem(final JSONObject item) {
        adArray.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final JSONObject item) {
        adArray.add(item);
        // Example: with three items already present, the new header lands at index 3, and 3 is
        // recorded.
        sectionHeader.add(adArray.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public JSONObject getItem(int position) {
        return adArray.get(position);
    }

    @Override
    public int getCount() {
        return adArray.size();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both type values 0 and 1, because ListView keeps a separate recycling pool
        // per type.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder = null;
            final JSONObject obj;
            int type = getItemViewType(position);

            obj = adArray.get(position);
            // A non-null convertView comes from the pool of the same view type, so its tag holds a
            // ViewHolder built for this layout.
            if(convertView == null) {
                holder = new ViewHolder();
                switch(type) {
                    case TYPE_ITEM:
                        convertView = inflater.inflate(R.layout.search_detail_list, null);
                        holder.title_txt = convertView.findViewById(R.id.title);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = inflater.inflate(R.layout.content_section_list_header, null);
                        holder.title_txt = convertView.findViewById(R.id.title_txt);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A missing "name" clears the text so a recycled view does not keep its previous row's text.
            holder.title_txt.setText(obj.has("name") ? obj.getString("name") : "");

        } catch(JSONException ex) {}

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when items move.
        return position;
    }

}
