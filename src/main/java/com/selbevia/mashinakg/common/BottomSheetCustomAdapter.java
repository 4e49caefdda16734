/*
 * Shows a JSON list of options as rows of one kind, chosen by the item's input type: radio rows,
 * checkbox rows that reflect a shared selection, or thumbnail rows with a year range. A Filter
 * narrows the shown list by name, while the full list is kept for index lookups. Every row tap is
 * reported through the OnItemClicked listener, which must be set with setOnClick before any tap.
 * Radio taps report the row's index in the full list, checkbox changes report an id, name and
 * status object, and thumbnail taps report the shown position.
 */
package com.selbevia.mashinakg.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.models.ItemObj;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full, unfiltered list. The filter and the radio index lookup both read from it.
     */
    private JSONArray dataset;
    private final Activity context;
    private OnItemClicked onClick;
    private final ItemObj itemObj;
    /**
     * Ids already chosen for checkbox rows. The caller holds this same array, so any change it
     * makes shows at the next bind.
     */
    private final JSONArray selectedData;
    /**
     * Rows currently shown. Positions in getItemCount, in binding and in clicks all refer to this
     * list, not to dataset.
     */
    private JSONArray filteredDataset;
    /**
     * Last query published by the filter. A non-empty value stops the radio row at selectedIndex
     * from being checked.
     */
    private String searchText = "";

    public BottomSheetCustomAdapter(Activity tContext, JSONArray mDataset, ItemObj itemObj, JSONArray selectedData) {
        this.dataset = mDataset;
        this.context = tContext;
        this.itemObj = itemObj;
        this.selectedData = selectedData;
        // Both start as the same array, so without a search the shown list is the full list.
        filteredDataset = mDataset;
    }

    /**
     * Replaces only the source list used by filtering and by radio-row index lookups.
     * filteredDataset is left as it is until a filter runs.
     */
    public void setData(JSONArray adArray) {
        this.dataset = adArray;
    }

    @Override
    public int getItemCount() {
        return filteredDataset.length();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, taken from the item's inputType. A null item gives 0,
        // which builds radio rows.
        if (itemObj != null)
            return itemObj.inputType;
        else
            return 0;
    }

    /**
     * Each call makes a new Filter. performFiltering runs off the UI thread and publishResults
     * runs on it, so the shown list only changes in publishResults.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                JSONArray result;
                // An empty query returns the full list itself, not a copy, which brings every row
                // back.
                if (charString.isEmpty()) {
                    result = dataset;
                } else {
                    JSONArray filteredList = new JSONArray();
                    for (int i = 0; i < dataset.length(); i++) {
                        try {
                            JSONObject jsonObject = dataset.getJSONObject(i);
                            String name = jsonObject.getString("name");
                            // Matches the query as a case-insensitive substring of "name", so
                            // "cam" keeps a name like "Camry" because "camry" contains "cam".
                            // Entries without a string name throw and are skipped by the empty
                            // catch.
                            if (name.toLowerCase().contains(charString.toLowerCase()))
                                filteredList.put(jsonObject);
                        } catch (JSONException e) {
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Stored so that binding can tell a searched list from the full one.
                searchText = charSequence.toString();
                filteredDataset = (JSONArray) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view;
        // View types 2 and 4 get their own layouts. Any other value, including 0, falls into the
        // radio layout.
        switch (viewType) {
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_checkbox, viewGroup, false);
                return new CheckboxAdHolder(view);
            default:
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_radio, viewGroup, false);
                return new RadioAdHolder(view);
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_thumb_with_labels, viewGroup, false);
                return new ThumbWithSubtextViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // With no item, nothing is bound. Any JSONException ends binding of this row early and
        // leaves its remaining views as they were.
        if (itemObj != null)
            try {
                JSONObject jsonObject = (JSONObject) filteredDataset.get(position);
                switch (itemObj.inputType) {
                    case 2: // CheckBox
                        CheckboxAdHolder checkboxAdHolder = (CheckboxAdHolder) holder;
                        CheckBox checkBox = checkboxAdHolder.checkBox;
                        checkboxAdHolder.title_txt.setText(jsonObject.getString("name"));
                        // setChecked below would fire the checkbox listener, so this flag makes
                        // the listener return at once and binding never reports a change as a tap.
                        // The finally clears the flag even if reading an id throws.
                        checkboxAdHolder.binding = true;
                        try {
                            // Holders are reused, so the box is cleared first. It is then checked
                            // only when some entry in selectedData has the same numeric id.
                            checkBox.setChecked(false);
                            int itemID = jsonObject.getInt("id");
                            if (selectedData != null) {
                                for (int ii = 0; ii < selectedData.length(); ii++) {
                                    int selID = selectedData.getJSONObject(ii).getInt("id");
                                    if (itemID == selID)
                                        checkBox.setChecked(true);
                                }
                            }
                        } finally {
                            checkboxAdHolder.binding = false;
                        }
                        if (jsonObject.has("color") && !jsonObject.isNull("color")) {
                            // The stored color has no leading '#', so "ff0000" becomes "#ff0000"
                            // before parsing. Rows without a color hide the swatch.
                            checkboxAdHolder.color_v.getBackground().setColorFilter(Color.parseColor("#" + jsonObject.getString("color")), PorterDuff.Mode.SRC);
                            checkboxAdHolder.color_v.setVisibility(View.VISIBLE);
                        } else
                            checkboxAdHolder.color_v.setVisibility(View.GONE);
                        break;
                    case 4: // Generation dropdown
                        // A null end shows the string resource instead of a year, and a null begin
                        // leaves the subtitle empty. For example, begin 2010 with a null end gives
                        // "2010 - " followed by that string.
                        String end = jsonObject.isNull("end") ? context.getResources().getString(R.string.generation_present) : jsonObject.getString("end");
                        String startYear = jsonObject.isNull("begin") ? "" : jsonObject.getString("begin") + " - " + end;
                        ThumbWithSubtextViewHolder spinnerAdHolder = (ThumbWithSubtextViewHolder) holder;
                        spinnerAdHolder.title_txt.setText(jsonObject.getString("name"));
                        spinnerAdHolder.subtitle_txt.setText(startYear);
                        if (jsonObject.has("image") && !jsonObject.isNull("image")) {
                            String thumbnailURL = "";
                            // A URL is read, from the "medium" field, only when the image value
                            // parses as a JSON object. Otherwise the empty string is handed to
                            // Ion.
                            if (Utilities.isJsonObj(jsonObject.getString("image")))
                                thumbnailURL = jsonObject.getJSONObject("image").getString("medium");
                            Ion.with(spinnerAdHolder.thumbnail_img)
                                    .placeholder(R.drawable.no_generation)
                                    .error(R.drawable.no_generation)
                                    .load(thumbnailURL);
                        }
                        break;
                    default:
                    case 0: // RadioButton
                        ((RadioAdHolder) holder).title_txt.setText(jsonObject.getString("name"));

                        // Reset previous selection
                        ((RadioAdHolder) holder).radioButton.setChecked(false);
                        // selectedIndex counts in the full list while position counts in the shown
                        // list, so they line up only when no search is active, and the check is
                        // skipped while searchText is set. The button saved in itemObj.obj by the
                        // last radio tap is unchecked first.
                        if (itemObj.selectedIndex == position) {
                            RadioButton checkedRadioButton = (RadioButton) itemObj.obj;
                            if (checkedRadioButton != null)
                                checkedRadioButton.setChecked(false);
                            if (searchText.isEmpty())
                                ((RadioAdHolder) holder).radioButton.setChecked(true);
                        }
                        // Uses the same color rule as checkbox rows: the hex value gets a '#'
                        // prefix, or the swatch is hidden.
                        if (jsonObject.has("color") && !jsonObject.isNull("color")) {
                            ((RadioAdHolder) holder).color_v.getBackground().setColorFilter(Color.parseColor("#" + jsonObject.getString("color")), PorterDuff.Mode.SRC);
                            ((RadioAdHolder) holder).color_v.setVisibility(View.VISIBLE);
                        } else
                            ((RadioAdHolder) holder).color_v.setVisibility(View.GONE);
                        break;
                }
            } catch (JSONException e) {
            }

    }

    /**
     * Row with a title, a year subtitle and a thumbnail. A tap reports the shown position and the
     * row object through the two-argument callback.
     */
    public class ThumbWithSubtextViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView thumbnail_img;
        private final TextView subtitle_txt;
        private final ConstraintLayout constraint_lt;
        private final RelativeLayout constraint_holder_lt;

        public ThumbWithSubtextViewHolder(View itemView) {
            super(itemView);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            subtitle_txt = (TextView) itemView.findViewById(R.id.subtitle_txt);
            thumbnail_img = itemView.findViewById(R.id.thumbnail_img);
            constraint_lt = (ConstraintLayout) itemView.findViewById(R.id.constraint_lt);
            constraint_holder_lt = (RelativeLayout) itemView.findViewById(R.id.constraint_holder_lt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getAdapterPosition is -1 when the row is no longer bound. The get then
                        // throws JSONException, which the empty catch swallows, so the tap is
                        // ignored.
                        int position = getAdapterPosition();
                        JSONObject jsonObject = (JSONObject) filteredDataset.get(position);
                        onClick.onItemClick(position, jsonObject);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    public class CheckboxAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkBox;
        private final View color_v;
        /**
         * True only while onBindViewHolder sets the box, so the listener can tell binding apart
         * from user changes.
         */
        private boolean binding;

        public CheckboxAdHolder(View itemView) {
            super(itemView);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            color_v = (View) itemView.findViewById(R.id.color_v);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row toggles the box, which goes through the same
                    // change listener as a tap on the box itself.
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (binding)
                        return;
                    try {
                        int position = getAdapterPosition();
                        JSONObject jsonObject = (JSONObject) filteredDataset.get(position);
                        // A new object is sent rather than the row. status is the new checked
                        // state, and id is read with getString, so a numeric id 5 goes out as "5".
                        JSONObject jForObj = new JSONObject();
                        jForObj.put("status", compoundButton.isChecked());
                        jForObj.put("id", jsonObject.getString("id"));
                        jForObj.put("name", jsonObject.getString("name"));
                        // The position here is in the shown list, not the full list.
                        onClick.onItemClick(position, jForObj, checkBox);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    public class RadioAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final RadioButton radioButton;
        private final View color_v;

        public RadioAdHolder(View itemView) {
            super(itemView);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
            color_v = (View) itemView.findViewById(R.id.color_v);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject jsonObject = (JSONObject) filteredDataset.get(position);
                        radioButton.setChecked(true);
                        // Rows with an id are reported by their index in the full list, found
                        // through Utilities.getPositionIndex, so the index stays right while a
                        // search hides rows. Rows without an id fall back to the shown position.
                        int index = jsonObject.has("id") ? Utilities.getPositionIndex(dataset, jsonObject.getString("id")) : position;
                        onClick.onItemClick(index, jsonObject, radioButton);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    /**
     * One method per row kind: plain rows, radio rows with their button, and checkbox rows with
     * their box.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject jsonObject);

        void onItemClick(int position, JSONObject jsonObject, RadioButton radioButton);

        void onItemClick(int position, JSONObject jsonObject, CheckBox checkBox);
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
