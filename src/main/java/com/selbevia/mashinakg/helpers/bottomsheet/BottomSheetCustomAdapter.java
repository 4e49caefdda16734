/*
 * Backs the list inside a bottom sheet picker with JSON rows. It picks one row layout for the
 * whole list from the item's input type: 2 gives checkboxes, 7 checkboxes with a body thumbnail, 4
 * a thumbnail with a year range, and any other value radio buttons. Rows are always read from
 * filteredDataset, which a search Filter rebuilds from dataset by case-insensitive name match.
 * Checkbox rows are marked from selectedData, an array the caller keeps and edits. Each click is
 * reported through the OnItemClicked overload that fits the row type.
 */
package com.selbevia.mashinakg.helpers.bottomsheet;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity context;
    private final ItemObj itemObj;
    /**
     * Selection held by reference from the creator and only read here, matching rows by their
     * "id"; when null, every checkbox starts unchecked.
     */
    private final JSONArray selectedData;
    private OnItemClicked onClick;
    /**
     * Full list as given; the filter searches it and radio clicks map positions back into it.
     */
    private JSONArray dataset;
    /**
     * Rows actually shown; it starts as the same array as dataset and changes only when a filter
     * pass publishes.
     */
    private JSONArray filteredDataset;
    /**
     * Last query text; while it is non-empty the saved radio choice is not checked, because
     * selectedIndex counts positions in the full list.
     */
    private String searchText = "";

    public BottomSheetCustomAdapter(Activity context, JSONArray dateset, ItemObj itemObj, JSONArray selectedData) {
        this.dataset = dateset;
        this.context = context;
        this.itemObj = itemObj;
        this.selectedData = selectedData;
        this.filteredDataset = dateset;
    }

    /**
     * Replaces only dataset, so the rows on screen stay the previous array until the next filter
     * pass publishes a search over the new data.
     */
    public void setData(JSONArray dateset) {
        this.dataset = dateset;
    }

    @Override
    public int getItemCount() {
        return this.filteredDataset.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type, so the list holds a single layout kind; with no itemObj
        // the radio layout is used.
        if (itemObj != null) return itemObj.inputType;
        else return 0;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Written here on the filter's worker thread and read later by onBindViewHolder.
                searchText = charString;
                JSONArray result;
                // An empty query restores the full array itself, not a copy.
                if (charString.isEmpty()) {
                    result = dataset;
                } else {
                    JSONArray filteredList = new JSONArray();
                    for (int i = 0; i < dataset.length(); i++) {
                        try {
                            JSONObject item = dataset.getJSONObject(i);
                            // Both sides are lowercased, so the query "cam" matches "Camry"; a row
                            // without a "name" throws and is left out of the result.
                            if (item.getString("name").toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.put(item);
                            }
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
                // Swaps in the array built by performFiltering on the UI thread before
                // refreshing.
                filteredDataset = (JSONArray) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mirrors getItemViewType: 2, 7 and 4 get their own layouts, and any other value falls
        // through to the radio row.
        if (viewType == 2) {
            View sample = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checkbox, parent, false);
            return new CheckboxAdHolder(sample);
        } else if (viewType == 7) {
            View sample = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checkbox_with_thumb, parent, false);
            return new CheckboxWithThumbAdHolder(sample);
        } else if (viewType == 4) {
            View sample = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb_with_label, parent, false);
            return new ThumbWithSubtextViewHolder(sample);
        }
        View sample = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_radio, parent, false);
        return new RadioAdHolder(sample);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no itemObj nothing is bound, since the layout choice and the saved selection both
        // come from it.
        if (itemObj != null) {
            try {
                // position indexes the filtered rows, not dataset.
                JSONObject item = (JSONObject) filteredDataset.get(position);
                if (itemObj.inputType == 2) {
                    CheckBox checkBox = ((CheckboxAdHolder) holder).checkBox;
                    ((CheckboxAdHolder) holder).title_txt.setText(item.getString("name"));
                    // Holders are recycled, so the box is reset first. The holder's change
                    // listener is muted meanwhile, so binding reports nothing to onClick.
                    ((CheckboxAdHolder) holder).binding = true;
                    try {
                        checkBox.setChecked(false);
                        // Rows match the selection by numeric id; an id that is not a number
                        // throws, and the catch at the end skips the rest of this bind.
                        int id = item.getInt("id");
                        if (selectedData != null) {
                            // Linear scan of the selection for every bound row.
                            for (int i = 0; i < selectedData.length(); i++) {
                                int sId = selectedData.getJSONObject(i).getInt("id");
                                if (id == sId) {
                                    checkBox.setChecked(true);
                                }
                            }
                        }
                    } finally {
                        ((CheckboxAdHolder) holder).binding = false;
                    }
                    // color holds hex digits without the leading '#', so "FF0000" becomes
                    // "#FF0000" for Color.parseColor.
                    if (item.has("color") && !item.isNull("color")) {
                        ((CheckboxAdHolder) holder).color_v.getBackground().setColorFilter(Color.parseColor("#" + item.getString("color")), PorterDuff.Mode.SRC);
                        ((CheckboxAdHolder) holder).color_v.setVisibility(View.VISIBLE);
                    } else {
                        ((CheckboxAdHolder) holder).color_v.setVisibility(View.GONE);
                    }
                } else if (itemObj.inputType == 7) {
                    CheckBox checkBox = ((CheckboxWithThumbAdHolder) holder).checkBox;
                    ((CheckboxWithThumbAdHolder) holder).title_txt.setText(item.getString("name"));
                    int id = item.getInt("id");
                    ((CheckboxWithThumbAdHolder) holder).binding = true;
                    try {
                        checkBox.setChecked(false);
                        if (selectedData != null) {
                            for (int i = 0; i < selectedData.length(); i++) {
                                int sId = selectedData.getJSONObject(i).getInt("id");
                                if (id == sId) {
                                    checkBox.setChecked(true);
                                }
                            }
                        }
                    } finally {
                        ((CheckboxWithThumbAdHolder) holder).binding = false;
                    }
                    // The thumbnail is a drawable found by name: id 3 looks up body_filled_3, and
                    // a 0 from getIdentifier means there is no such drawable, so the thumbnail
                    // block is hidden.
                    String thumbIdName = "body_filled_" + id;
                    int resourceID = context.getResources().getIdentifier(thumbIdName, "drawable", context.getPackageName());
                    if (resourceID != 0) {
                        Drawable thumb = context.getResources().getDrawable(resourceID);
                        ((CheckboxWithThumbAdHolder) holder).img_v.setImageDrawable(thumb);
                        ((CheckboxWithThumbAdHolder) holder).thumb_lt.setVisibility(View.VISIBLE);
                    } else {
                        ((CheckboxWithThumbAdHolder) holder).thumb_lt.setVisibility(View.GONE);
                    }

                } else if (itemObj.inputType == 4) {
                    // A null end shows the present label instead. A null begin leaves the subtitle
                    // empty; otherwise begin "2010" and end "2015" give "2010 - 2015".
                    String e = item.isNull("end") ? context.getResources().getString(R.string.generation_present) : item.getString("end");
                    String b = "";
                    if (!item.isNull("begin"))
                        b = item.getString("begin") + " - " + e;
                    ((ThumbWithSubtextViewHolder) holder).title_txt.setText(item.getString("name"));
                    ((ThumbWithSubtextViewHolder) holder).subtitle_txt.setText(b);
                    // The "medium" URL is read only when Utilities.isJsonObj accepts the image
                    // value; otherwise an empty URL is handed to Ion, with no_generation as both
                    // placeholder and error image.
                    if (item.has("image") && !item.isNull("image")) {
                        String imageUrl = "";
                        if (Utilities.isJsonObj(item.getString("image"))) {
                            imageUrl = item.getJSONObject("image").getString("medium");
                        }
                        Ion.with(((ThumbWithSubtextViewHolder) holder).thumbnail_img)
                                .placeholder(R.drawable.no_generation)
                                .error(R.drawable.no_generation)
                                .load(imageUrl);
                    } else {
                        ((ThumbWithSubtextViewHolder) holder).thumbnail_img.setImageResource(R.drawable.no_generation);
                    }
                } else {
                    ((RadioAdHolder) holder).title_txt.setText(item.getString("name"));
                    ((RadioAdHolder) holder).radioButton.setChecked(false);
                    // obj holds the radio button from an earlier click. When this row is the saved
                    // choice, that button is unchecked first, so a recycled view now showing
                    // another row does not stay checked.
                    if (itemObj.selectedIndex == position) {
                        RadioButton oldButton = (RadioButton) itemObj.obj;
                        if (oldButton != null) {
                            oldButton.setChecked(false);
                        }
                        // Under a search, positions count filtered rows and would not line up with
                        // selectedIndex, so the saved choice is marked only while the query is
                        // empty.
                        if (searchText.isEmpty()) {
                            ((RadioAdHolder) holder).radioButton.setChecked(true);
                        }
                    }
                    // An Integer color is skipped here; other values take the same '#' plus hex
                    // parse as the checkbox rows.
                    if (item.has("color") && !item.isNull("color") && !(item.get("color") instanceof Integer)) {
                        ((RadioAdHolder) holder).color_v.getBackground().setColorFilter(Color.parseColor("#" + item.getString("color")), PorterDuff.Mode.SRC);
                        ((RadioAdHolder) holder).color_v.setVisibility(View.VISIBLE);
                    } else {
                        ((RadioAdHolder) holder).color_v.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {

            }
        }
    }

    public void setOnClick(OnItemClicked click) {
        onClick = click;
    }

    /**
     * There is one overload per row kind: thumbnail rows use the plain one, both checkbox kinds
     * pass their CheckBox, and radio rows pass their RadioButton.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject item);

        void onItemClick(int position, JSONObject item, CheckBox checkBox);
        void onItemClick(int position, JSONObject item, RadioButton radioButton);
    }

    public class ThumbWithSubtextViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView subtitle_txt;
        private final ImageView thumbnail_img;

        public ThumbWithSubtextViewHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            subtitle_txt = itemView.findViewById(R.id.subtitle_txt);
            ConstraintLayout constraint_lt = itemView.findViewById(R.id.constraint_lt);
            RelativeLayout constraint_holder_lt = itemView.findViewById(R.id.constraint_holder_lt);
            thumbnail_img = itemView.findViewById(R.id.thumbnail_img);
            itemView.setOnClickListener(v -> {
                try {
                    // Reports the filtered position together with the row object itself.
                    int position = getAdapterPosition();
                    JSONObject obj = (JSONObject) filteredDataset.get(position);
                    onClick.onItemClick(position, obj);

                } catch (JSONException e) {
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
            title_txt = itemView.findViewById(R.id.title_txt);
            radioButton = itemView.findViewById(R.id.radioButton);
            color_v = itemView.findViewById(R.id.color_v);
            // Define click listener for the ViewHolder's View
            itemView.setOnClickListener(v -> {
                try {
                    int position = getAdapterPosition();
                    JSONObject item = (JSONObject) filteredDataset.get(position);
                    radioButton.setChecked(true);
                    // Report the index in the unfiltered dataset
                    int pos = position;
                    if (item.has("id")) {
                        // Looks the row's id up in dataset, so a click on the second filtered row
                        // can still report, say, index 17 of the full list.
                        pos = Utilities.getPositionIndex(dataset, item.getString("id"));
                    }
                    // The button is passed along so the receiver can keep it, and the adapter can
                    // later uncheck it when binding.
                    onClick.onItemClick(pos, item, radioButton);
                } catch (JSONException e) {
                }
            });
        }
    }

    public class CheckboxAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkBox;
        private final View color_v;
        /**
         * True while onBindViewHolder sets the box, so the change listener ignores those
         * programmatic changes.
         */
        private boolean binding;

        public CheckboxAdHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkBox = itemView.findViewById(R.id.checkBox);
            color_v = itemView.findViewById(R.id.color_v);
            // Define click listener for the ViewHolder's View
            itemView.setOnClickListener(v -> {
                // A tap anywhere on the row toggles the box, which fires the change listener
                // below; clicks are reported only from that listener.
                checkBox.toggle();
            });
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (binding) return;
                try {
                    int position = getAdapterPosition();
                    JSONObject item = (JSONObject) filteredDataset.get(position);
                    // A new object with the new checked state, id and name is sent instead of the
                    // row, together with the filtered position rather than a full-list index.
                    JSONObject obj = new JSONObject();
                    obj.put("status", buttonView.isChecked());
                    obj.put("id", item.getString("id"));
                    obj.put("name", item.getString("name"));
                    onClick.onItemClick(position, obj, checkBox);
                } catch (JSONException e) {
                }
            });
        }
    }

    public class CheckboxWithThumbAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkBox;
        private final ImageView img_v;
        private final ConstraintLayout thumb_lt;
        /**
         * Same muting flag as in CheckboxAdHolder, set around the bind-time reset.
         */
        private boolean binding;

        public CheckboxWithThumbAdHolder(View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkBox = itemView.findViewById(R.id.checkBox);
            img_v = itemView.findViewById(R.id.img_v);
            thumb_lt = itemView.findViewById(R.id.thumb_lt);
            // Define click listener for the ViewHolder's View
            itemView.setOnClickListener(v -> {
                // Same toggle-then-listener path as the plain checkbox row.
                checkBox.toggle();
            });
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (binding) return;
                try {
                    int position = getAdapterPosition();
                    JSONObject item = (JSONObject) filteredDataset.get(position);
                    JSONObject obj = new JSONObject();
                    obj.put("status", buttonView.isChecked());
                    obj.put("id", item.getString("id"));
                    obj.put("name", item.getString("name"));
                    // Reports the same status, id and name object as the plain checkbox row.
                    onClick.onItemClick(position, obj, checkBox);
                } catch (JSONException e) {
                }
            });
        }
    }
}
