/*
 * Shows a JSONArray of name/value entries as list rows, with each row's title text taken from
 * "name" and its number text from "value". setData swaps the backing array, and getCount and
 * getView read that array directly. setData does not refresh the list itself. Rows are reused
 * through a ViewHolder kept in each view's tag.
 */
package com.selbevia.mashinakg.userprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbevia.mashinakg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCabinetAdsAdapter extends ArrayAdapter<JSONObject> {
    private ViewHolder holder;
    private JSONArray jsonArray;
    private final LayoutInflater inflater;

    public UserCabinetAdsAdapter(Context context) {
        super(context, R.layout.row_text_number_icon);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        jsonArray = new JSONArray();
    }

    public void setData(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    /**
     * The count comes from the JSON array, so it is 0 until setData supplies entries.
     */
    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // A null convertView means there is no recycled row to reuse. The new row's views are
            // looked up once and stored in its tag, so later reuse skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_text_number_icon, null, true);
                holder = new ViewHolder();
                holder.title_txt = (TextView) convertView.findViewById(R.id.title_txt);
                holder.number_txt = (TextView) convertView.findViewById(R.id.number_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // If an entry lacks "name" or "value", the exception is swallowed. The affected text
            // then keeps whatever a recycled row showed before, or the layout's default.
            holder.title_txt.setText(jsonObject.getString("name"));
            holder.number_txt.setText(jsonObject.getString("value"));
        } catch (JSONException ignored) {
        }

        return convertView;
    }

    private static class ViewHolder{
        private TextView title_txt;
        private TextView number_txt;
    }
}
