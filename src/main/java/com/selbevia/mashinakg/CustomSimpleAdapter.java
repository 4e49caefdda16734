/*
 * List adapter backed directly by a JSONArray of objects, each with a title and an optional
 * description, such as the one built in CommercialListView. The ArrayAdapter base is given no
 * items; getCount and getView read the array instead. Rows reuse recycled views through a
 * ViewHolder stored in each view's tag.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSimpleAdapter extends ArrayAdapter<JSONObject> {
    private final Activity context;
    private JSONArray adArray;
    private LayoutInflater inflater;

    public CustomSimpleAdapter(Activity context, JSONArray adArray) {
        super(context, R.layout.search_list);
        this.context = context;
        this.adArray = adArray;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Replaces the base count, which would be 0 because no items are ever added to the
        // ArrayAdapter itself.
        return adArray.length();
    }

    private static class ViewHolder {
        private TextView title_txt;
        private TextView description_txt;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            ViewHolder holder;

            // A null view means there is nothing to recycle, so a new row is inflated and its
            // holder is stored in the tag; later reuses then skip findViewById.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.search_list, null);
                holder.title_txt = (TextView) view.findViewById(R.id.title_txt);
                holder.description_txt = (TextView) view.findViewById(R.id.description_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JSONObject ad = (JSONObject)adArray.get(position);
            holder.title_txt.setText(ad.getString("title"));

            // optString returns "" for a missing key, so both a missing and an empty description
            // hide the line; for example the buses entry shows only its title. Visibility is set
            // on both branches because a recycled row keeps its previous state.
            if (ad.optString("description").equals("")) {
                holder.description_txt.setVisibility(View.GONE);
            } else {
                holder.description_txt.setText(ad.getString("description"));
                holder.description_txt.setVisibility(View.VISIBLE);
            }
        } catch (JSONException ex) {
            // Do nothing
        }

        return view;
    }
}
