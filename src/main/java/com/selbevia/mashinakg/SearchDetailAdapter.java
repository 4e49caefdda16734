/*
 * Builds the rows of a search-option list from a JSONArray of option objects. The current
 * SearchItem's key picks each row's layout and behaviour: generations get an image and a year
 * range, makes get logos, other options get switch rows, colours get swatches, and any other key
 * gets a plain title row. Each getView call reuses a recycled row through a ViewHolder kept in a
 * shared field and binds the option at that position. For multiple-choice items (type 12) it also
 * wires a checkbox or switch, whose changes go out through the OnItemClicked or AdapterCallback
 * listener set after construction. Checked ids and names for switch rows build up in two lists
 * that last as long as the adapter. The row at selectedIndex is highlighted only for single-choice
 * items.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.SearchItem;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetailAdapter extends ArrayAdapter<JSONObject> {
    private final Activity context;
    private JSONArray jsonArray;
    /**
     * Option group being shown. Its key picks the row layout and type 12 marks multiple choice.
     * Its dataStr is read by switch rows and overwritten by checkbox rows.
     */
    private SearchItem curItem;
    private OnItemClicked onClick;
    /**
     * Position highlighted in single-choice lists; it stays 0 until setSelectedIndex is called.
     */
    private int selectedIndex;
    /**
     * Holder of the row being bound, reassigned at the start of every getView call. For that
     * reason the listeners never read it later: they capture a local view or use the view they are
     * handed.
     */
    private ViewHolder holder;
    private LayoutInflater inflater;
    private AdapterCallback callback;
    /**
     * Ids of options whose switch is on, kept across getView calls. It is filled both when a
     * switch state is restored from curItem.dataStr and when the user toggles, and duplicates are
     * skipped.
     */
    private ArrayList<String> checkedItems;
    /**
     * Names matching the ids in checkedItems, joined into the readable summary passed to
     * updateItem.
     */
    private ArrayList<String> confItems;
    /**
     * Selected option objects for multiple choice, each carrying an integer id; a row is ticked
     * when its id appears here. After each toggle it is replaced by whatever onItemClick returns.
     */
    private JSONArray selectedData;

    public interface OnItemClicked {
        /**
         * Receives a toggle of a multiple-choice row, with siObj.dataStr holding a JSON object of
         * status, id and name. It returns the updated selection that the adapter keeps from then
         * on.
         */
        JSONArray onItemClick(int position, SearchItem siObj);
    }

    /**
     * Receives switch-row changes: first the key with the full list of checked ids, then the key
     * with the names summary and the ids as text.
     */
    public interface AdapterCallback {
        void itemPressed(String key, String str);
        void itemPressed(String key, JSONArray jsonArray);
        void updateItem(String key, String confStr, String checkedStr);
    }

    /**
     * The jsonArray2 entries drive getCount and getView; the ArrayAdapter's own item list is never
     * filled. A null selectedData simply means no checkbox starts ticked.
     */
    public SearchDetailAdapter(Activity context, JSONArray jsonArray2, SearchItem siObj, JSONArray selectedData) {
        super(context, R.layout.search_detail_list);
        this.context = context;
        this.jsonArray = jsonArray2;
        this.curItem = siObj;
        this.selectedIndex = 0;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedItems = new ArrayList<>();
        this.confItems = new ArrayList<>();
        this.selectedData = selectedData;
    }

    /**
     * Only swaps the options; it does not call notifyDataSetChanged, so the list shows the change
     * only once that is called.
     */
    public void setData(JSONArray jsonArray2) {
        this.jsonArray = jsonArray2;
    }
    /**
     * Row count comes from the JSON options rather than from the base adapter's list.
     */
    public int getCount() {
        return this.jsonArray.length();
    }

    /**
     * Each case inflates its layout only when convertView is null, and otherwise reuses the holder
     * stored in the recycled row's tag. A parse error is caught inside its case, and the row is
     * still returned with whatever it already showed.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        switch (this.curItem.key){
            case "generation":
                if (convertView == null) {
                    rowView = this.inflater.inflate(R.layout.row_type_thumb_with_labels, null);
                    // configure view holder
                    this.holder = new ViewHolder();
                    this.holder.title_txt = (TextView) rowView.findViewById(R.id.title_txt);
                    this.holder.subtitle_txt = (TextView) rowView.findViewById(R.id.subtitle_txt);
                    this.holder.imageView = (ImageView) rowView.findViewById(R.id.thumbnail_img);
                    rowView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }
                try {
                    JSONObject jsonObject = this.jsonArray.getJSONObject(position);

                    // A null end is shown as the generation_present string. For example, begin
                    // 2012 with a null end gives "2012 - " followed by that string, while a null
                    // begin blanks the subtitle whatever end holds.
                    String end = jsonObject.isNull("end")
                            ? this.context.getResources().getString(R.string.generation_present)
                            : jsonObject.getString("end");
                    String year = jsonObject.isNull("begin") ? "" : jsonObject.getString("begin") + " - " + end;
                    String imgUrl = "";
                    // Only an image given as a JSON object supplies a URL, its medium size.
                    // Otherwise the empty URL goes to Ion, with no_generation as both the
                    // placeholder and the error image.
                    if (Utilities.isJsonObj(jsonObject.getString("image"))) {
                        imgUrl = jsonObject.getJSONObject("image").getString("medium");
                    }

                    this.holder.title_txt.setText(jsonObject.getString("name"));
                    this.holder.subtitle_txt.setText(year);
                    Ion.with(this.holder.imageView)
                        .placeholder(R.drawable.no_generation)
                        .error(R.drawable.no_generation)
                        .load(imgUrl);

                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException ex = " + e.toString());
                }
                break;
            case "make":
                if (convertView == null) {
                    rowView = this.inflater.inflate(R.layout.simple_image_list, null);
                    // configure view holder
                    this.holder = new ViewHolder();
                    this.holder.imageView = (ImageView) rowView.findViewById(R.id.logo);
                    this.holder.title_txt = (TextView) rowView.findViewById(R.id.title);
                    rowView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }
                try {
                    JSONObject jsonObject = (JSONObject) this.jsonArray.get(position);
                    String title = jsonObject.getString("name");
                    String imgUrl = jsonObject.optString("logo");
                    this.holder.title_txt.setText(title);

                    // The fallback logo follows the night-mode check so that it matches the
                    // current theme.
                    int dfImgId = Utilities.isNightMode(context)
                            ? R.drawable.no_image_square_dark : R.drawable.no_image_square;

                    Ion.with(this.holder.imageView)
                        .error(dfImgId)
                        .load(imgUrl);
                } catch (JSONException e) {
                }
                break;
            case "other_option":
                if (convertView == null) {
                    rowView = this.inflater.inflate(R.layout.search_switch_list, null);
                    // configure view holder
                    this.holder = new ViewHolder();
                    this.holder.title_txt = (TextView) rowView.findViewById(R.id.title_txt);
                    this.holder.switchToggle = (Switch) rowView.findViewById(R.id.switchToggle);
                    this.holder.switch_row = (LinearLayout) rowView.findViewById(R.id.switch_row);
                    rowView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }
                try {
                    JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                    String title = jsonObject.getString("name");
                    this.holder.title_txt.setText(title);

                    // The switch carries its option's JSON as a tag, so the listener below can
                    // recover the id and name of whichever option the recycled row now shows.
                    this.holder.switchToggle.setTag(jsonObject.toString());
                    // The listener is detached before the checked state is reset and restored, so
                    // neither step is reported through the callback as a user change.
                    this.holder.switchToggle.setOnCheckedChangeListener(null);
                    this.holder.switchToggle.setChecked(false);
                    // Tapping anywhere on the row toggles the switch, and that toggle fires the
                    // checked listener attached below.
                    this.holder.switch_row.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Switch switchButton = (Switch) view.findViewById(R.id.switchToggle);
                            switchButton.toggle();
                        }
                    });
                    // Here dataStr holds a JSON array of previously chosen ids, and a row is
                    // switched on when its id matches one of them. The id and name are recorded so
                    // that later callbacks report the whole selection, not only new toggles.
                    String dataStr = this.curItem.dataStr;
                    if (dataStr!=null) {
                        JSONArray confData = new JSONArray(dataStr);
                        boolean isContain = checkCollection(confData, jsonObject.getString("id"));
                        if (isContain) {
                            this.holder.switchToggle.setChecked(isContain);
                            if (!checkedItems.contains(jsonObject.getString("id"))) {
                                checkedItems.add(jsonObject.getString("id"));
                            }
                            if (!confItems.contains(jsonObject.getString("name"))) {
                                confItems.add(jsonObject.getString("name"));
                            }
                        }
                    }

                    // A toggle adds or removes this option's id and name, then reports the whole
                    // checked list twice. It goes once as a JSONArray parsed from the list's text
                    // (ids 4 and 9 give "[4, 9]") and once as plain text, with the names text
                    // empty when nothing is on.
                    this.holder.switchToggle.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                JSONObject jsonObject = new JSONObject(buttonView.getTag().toString());
                                if (isChecked) {
                                    if (!checkedItems.contains(jsonObject.getString("id"))) {
                                        checkedItems.add(jsonObject.getString("id"));
                                    }
                                    if (!confItems.contains(jsonObject.getString("name"))) {
                                        confItems.add(jsonObject.getString("name"));
                                    }

                                } else {
                                    if (checkedItems.contains(jsonObject.getString("id"))) {
                                        checkedItems.remove(jsonObject.getString("id"));
                                    }
                                    if (confItems.contains(jsonObject.getString("name"))) {
                                        confItems.remove(jsonObject.getString("name"));
                                    }

                                }
                                callback.itemPressed(curItem.key, new JSONArray(checkedItems.toString()));
                                callback.updateItem(curItem.key,
                                        confItems.size() == 0 ? "" : confItems.toString(),
                                        checkedItems.toString());
                            } catch (JSONException e) {}
                        }
                    });
                } catch (JSONException e) {}
                break;
            case "color":
                String strColor;
                try {
                    // Type 12 shows checkbox rows for multiple choice; any other type shows a
                    // single-choice swatch list.
                    if (curItem.type == 12) {
                        // MULTIPLE CHOICE
                        if (convertView == null) {
                            rowView = this.inflater.inflate(R.layout.row_color_multi_list, null, true);
                            // configure view holder
                            this.holder = new ViewHolder();
                            this.holder.title_txt = (TextView) rowView.findViewById(R.id.title);
                            this.holder.color_v = (View) rowView.findViewById(R.id.color);
                            this.holder.checkbox_btn = (CheckBox) rowView.findViewById(R.id.checkbox_btn);
                            rowView.setTag(this.holder);
                        } else {
                            this.holder = (ViewHolder) convertView.getTag();
                        }
                        final CheckBox checkBox_btn = this.holder.checkbox_btn;

                        JSONObject _jsonObject = this.jsonArray.getJSONObject(position);
                        String _title = _jsonObject.getString("name");
                        this.holder.title_txt.setText(_title);
                        // The colour arrives as hex digits without a hash, so "ff0000" becomes
                        // "#ff0000". The SRC filter replaces the colour of the row's background
                        // drawable with it.
                        strColor = "#" + _jsonObject.getString("color");
                        this.holder.color_v.getBackground().setColorFilter(Color.parseColor(strColor), PorterDuff.Mode.SRC);
                        int id = _jsonObject.getInt("id");

                        // The tick is reset with the listener detached, then set again if this
                        // option's id is in selectedData. That way a recycled row neither keeps
                        // another option's tick nor fires a change.
                        checkBox_btn.setVisibility(View.VISIBLE);
                        checkBox_btn.setTag(_jsonObject.toString());
                        checkBox_btn.setOnCheckedChangeListener(null);
                        checkBox_btn.setChecked(false);
                        if(selectedData != null && selectedData.length() > 0) {
                            for (int i = 0; i < selectedData.length(); i++) {
                                if (id == selectedData.getJSONObject(i).getInt("id")) {
                                    checkBox_btn.setChecked(true);
                                }
                            }
                        }
                        // Tapping the row toggles the checkbox, which runs the change listener
                        // below.
                        rowView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkBox_btn.toggle();
                            }
                        });
                        // A change writes {status, id, name} into curItem.dataStr for onItemClick,
                        // then keeps the returned array as the new selection that later getView
                        // calls read to tick rows.
                        checkBox_btn.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    JSONObject _jsonObject = new JSONObject(buttonView.getTag().toString());
                                    JSONObject result = new JSONObject();
                                    result.put("status", checkBox_btn.isChecked());
                                    result.put("id", _jsonObject.getString("id"));
                                    result.put("name", _jsonObject.getString("name"));


                                    curItem.dataStr = result.toString();
                                    selectedData = onClick.onItemClick(position, curItem);

                                } catch (JSONException ex) { }
                            }
                        });
                    } else{
                        // Single choice inflates a fresh row on every call instead of reusing one.
                        // The row whose name equals the any_choice text, ignoring case, gets a
                        // plain title layout without a swatch.
                        String anyStr = this.context.getResources().getString(R.string.any_choice);
                        JSONObject _jsonObject = this.jsonArray.getJSONObject(position);
                        String _title = _jsonObject.getString("name");
                        if (_title.equalsIgnoreCase(anyStr)) {
                            rowView = this.inflater.inflate(R.layout.search_detail_list, null);
                            this.holder = new ViewHolder();
                            this.holder.title_txt = (TextView) rowView.findViewById(R.id.title);
                            this.holder.title_txt.setText(_title);
                        } else {
                            rowView = this.inflater.inflate(R.layout.circle_list, null);
                            this.holder = new ViewHolder();
                            this.holder.title_txt = (TextView) rowView.findViewById(R.id.title);
                            this.holder.color_v = (View) rowView.findViewById(R.id.color);
                            this.holder.title_txt.setText(_title);
                            strColor = "#" + _jsonObject.getString("color");
                            this.holder.color_v.getBackground().setColorFilter(Color.parseColor(strColor), PorterDuff.Mode.SRC);

                        }
                    }
                } catch (JSONException e) {
                }
                break;
            default:
            if (convertView == null) {
               rowView = this.inflater.inflate(R.layout.search_detail_list, null, true);
                // configure view holder
                this.holder = new ViewHolder();
                this.holder.title_txt = (TextView) rowView.findViewById(R.id.title);
                this.holder.checkbox_btn = (CheckBox) rowView.findViewById(R.id.checkbox_btn);
                rowView.setTag(this.holder);
            } else {
                this.holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                String title = jsonObject.getString("name");
                holder.title_txt.setText(title);

                // Multiple choice on the plain title layout uses the same tick restore and toggle
                // reporting as the colour rows.
                if (curItem.type == 12) {
                    final CheckBox checkBox_btn = this.holder.checkbox_btn;

                    JSONObject _jsonObject = this.jsonArray.getJSONObject(position);
                    int id = _jsonObject.getInt("id");

                    checkBox_btn.setVisibility(View.VISIBLE);
                    checkBox_btn.setTag(_jsonObject.toString());
                    checkBox_btn.setOnCheckedChangeListener(null);
                    checkBox_btn.setChecked(false);
                    if(selectedData != null && selectedData.length() > 0) {
                        for (int i = 0; i < selectedData.length(); i++) {
                            if (id == selectedData.getJSONObject(i).getInt("id")) {
                                checkBox_btn.setChecked(true);
                            }
                        }
                    }

                    rowView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkBox_btn.toggle();
                        }
                    });
                    checkBox_btn.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                JSONObject _jsonObject = new JSONObject(buttonView.getTag().toString());
                                JSONObject result = new JSONObject();
                                result.put("status", checkBox_btn.isChecked());
                                result.put("id", _jsonObject.getString("id"));
                                result.put("name", _jsonObject.getString("name"));


                                curItem.dataStr = result.toString();
                                selectedData = onClick.onItemClick(position, curItem);

                            } catch (JSONException ex) { }
                        }
                    });
                } else {
                    // Single choice hides the checkbox; the background highlight below shows the
                    // choice, and the list's item click takes it.
                    this.holder.checkbox_btn.setVisibility(View.GONE);
                }

            } catch (JSONException e) {}
                break;
        }

        // The highlight applies only to single choice. Every other row is made transparent
        // explicitly, so a recycled row that was highlighted does not keep its grey.
        if (curItem.type != 12 && position == this.selectedIndex) {
            rowView.setBackgroundResource(R.color.mgrey);
        } else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rowView;
    }

    /**
     * Compares each element's string form with search, ignoring case, so a numeric id 5 matches
     * "5". A parse error or no match returns false.
     */
    private boolean checkCollection(JSONArray jsonArray, String search){
        try
        {
            for(int i=0; i<jsonArray.length(); i++)
            {
                if(jsonArray.get(i).toString().equalsIgnoreCase(search))
                    return true;
            }
        }
        catch (JSONException e)
        {
            return false;
        }
        return false;
    }

    /**
     * Caches the child views of one row. Each layout fills only the fields it has, and the rest
     * stay null.
     */
    private static class ViewHolder {
        private TextView title_txt;
        private TextView subtitle_txt;
        private ImageView imageView;
        private Switch switchToggle;
        private CheckBox checkbox_btn;
        private View color_v;
        private LinearLayout switch_row;
    }


    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setCallback(AdapterCallback aCallback) {
        this.callback = aCallback;
    }

    public void setOnClick(OnItemClicked onClicked) {
        this.onClick = onClicked;
    }
}
