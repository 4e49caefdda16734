/*
 * Drives a RecyclerView that renders a form-like list of ItemObj rows held in an ordered map,
 * choosing a row layout and view holder from each item's numeric type. Every position lookup, in
 * binding and in the holders' listeners, goes through the shared filteredList field by turning its
 * values into an array, so positions always refer to the current filtered view. Edits from text
 * fields, switches, checkboxes and range fields are written back into the item's dataStr, as plain
 * text or a JSON string, and are then reported through the single OnItemClicked callback. The
 * Filter swaps filteredList for a title-matching subset and triggers a full rebind.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Filterable so a search query can narrow the rows, while list keeps the full set and
 * filteredList is what positions, counts and listeners index into.
 */
public class ListSearchTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final Context context;
    /**
     * Full, unfiltered map from the caller. Filtering copies references to the same ItemObj
     * instances, so dataStr written through a filtered row also shows up here.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Starts as the very same map instance as list. After a non-empty filter it is a new map
     * holding the same ItemObj objects, keyed by each item's key field.
     */
    private LinkedHashMap<String, ItemObj> filteredList;

    private final Resources resources;
    /**
     * The one callback for every row event, used by taps, text changes and check changes alike. It
     * stays null until setOnClick is called.
     */
    private ListSearchTableAdapter.OnItemClicked onClick;

    /**
     * JSON array of earlier choices, read only when binding checked-label rows (type 12) whose
     * dataStr has no "status". It is null with the two-argument constructor, and that lookup is
     * then skipped.
     */
    private JSONArray selectedData;


    public interface OnItemClicked {
        void onItemClick(int position, ItemObj item);
    }

    /**
     * Starts with no preselected data, so checked-label rows take their state only from their own
     * dataStr.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        resources = context.getResources();
    }

    /**
     * Same as the other constructor, but also keeps selectedData for the type-12 preselection
     * lookup in onBindViewHolder.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;
        resources = context.getResources();
    }

    /**
     * Replaces both maps, which also drops any active filter. It does not notify the RecyclerView,
     * so the caller refreshes the view afterwards.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    /**
     * Returns the item's type field, which onCreateViewHolder maps to a layout. It falls back to
     * 0, the header type, when filteredList or the item is null.
     */
    public int getItemViewType(int position) {
        int viewType = 0;
        ItemObj data = null;

        if (this.filteredList != null) {
            // LinkedHashMap keeps insertion order, so the index follows the order the items were
            // put in: for example, the third item inserted is at position 2.
            data = (ItemObj) this.filteredList.values().toArray()[position];

            if (data != null) {
                viewType = data.type;
            }
        }

        return viewType;
    }

    /**
     * Types 2 and 6 share the select layout and holder. Types 1 and 14 inflate the same input
     * layout but get different holder classes.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);
            case 2:
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);
            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);
            case 14:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new PriceViewHolder(view);
            case 23:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);
            case 25:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_thumb, parent, false);
                return new LabelWithThumbViewHolder(view);
            // Types with no case here, such as 9 or 10, get no holder from this method.
            default:
                return null;
        }
    }

    /**
     * Fills the holder from its item by type, then applies card margins from rowPosition, the
     * selected state and visibility. The item is looked up by position in filteredList, the same
     * way the listeners do it.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Object obj = this.filteredList.values().toArray()[position];
        if (obj != null) {
            ItemObj data = (ItemObj) obj;

            //Set margin by default
            int def_margin = (int) this.resources.getDimension(R.dimen.margin_s);
            // Only the types that assign a card here get rowPosition margins. Types 0, 3, 4, 13
            // and 25 leave this null, and the margin block is skipped for them.
            View cardView = null;

            // Records where the item sits in the current, possibly filtered list, so the value
            // changes after a filter and the rebind that follows it.
            data.adapterPosition = position;
            switch (data.type) {
                case 0:
                    String title = data.title;
                    def_margin = 0;
                    ((HeaderViewHolder) holder).mTitle.setText(title);
                    break;
                case 1:
                    InputViewHolder inputViewHolder = (InputViewHolder) holder;
                    inputViewHolder.hint_txt.setHint(data.hint);
                    // A null or empty dataStr clears the field, so a recycled holder does not keep
                    // another row's text. setText here also fires the holder's TextWatcher, which
                    // writes the shown text back into dataStr and calls onClick.
                    if (data != null && data.dataStr != null && !data.dataStr.isEmpty()) {
                        inputViewHolder.title_txt.setText(data.dataStr);
                    } else {
                        inputViewHolder.title_txt.setText("");
                    }
                    cardView = inputViewHolder.cardView;
                    break;
                case 2:
                case 6:
                    SelectViewHolder selectViewHolder = (SelectViewHolder) holder;
                    // The field shows the chosen title. isEnabled decides whether the field takes
                    // the tap that its click listener reports.
                    selectViewHolder.input_txt.setText(data.title);
                    selectViewHolder.hint_txt.setHint(data.hint);
                    cardView = selectViewHolder.cardView;
                    selectViewHolder.input_txt.setEnabled(data.isEnabled);
                    break;
                case 3:
                    if (data != null && data.dataStr != null) {
                        ((DescriptionViewHolder) holder).description_txt.setText(data.dataStr);
                    }
                    break;
                case 4:
                    LinearLayout addPhotoLayout = ((PhotoViewHolder) holder).addPhotoLayout;
                    addPhotoLayout.setEnabled(data.isEnabled);
                    // The click listener is set on every bind and reports the row's current item.
                    addPhotoLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            int pos = holder.getAdapterPosition();
                            onClick.onItemClick(pos, (ItemObj) filteredList.values().toArray()[pos]);
                        }
                    });
                    break;
                case 5:
                    // A title may carry a prefix before "__", and only the second piece is shown.
                    // For example "x__Sedan" shows "Sedan", "a__b__c" shows "b", and a title with
                    // no "__" is shown whole.
                    String[] parts = data.title.split("__");
                    String textLabel = data.title;
                    if (parts.length > 1) textLabel = parts[1];
                    LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
                    labelViewHolder.title_txt.setText(textLabel);
                    cardView = labelViewHolder.cardView;
                    def_margin = 0;
                    break;
                case 7:
                    SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
                    switchViewHolder.title_txt.setText(data.title);
                    cardView = switchViewHolder.cardView;
                    Switch aSwitch = switchViewHolder.switch_btn;
                    try {
                        // dataStr is expected to be JSON with a boolean "status". If dataStr is
                        // null the switch is set off. If parsing fails or "status" is missing, the
                        // catch skips both the tag and the check update.
                        JSONObject dataObj = new JSONObject();
                        if (data.dataStr != null) {
                            dataObj = new JSONObject(data.dataStr);
                        }
                        boolean checkedVal = false;

                        if (data.dataStr != null) {
                            checkedVal = dataObj.getBoolean("status");
                        }

                        // The tag must be set before setChecked. A state change fires the holder's
                        // listener, which reads this tag as "value", so this order gives it the
                        // current row's title.
                        aSwitch.setTag(data.title);
                        aSwitch.setChecked(checkedVal);
                    } catch (JSONException e) {
                    }
                    break;
                case 11:
                    cardView = ((RangeViewHolder) holder).cardView;
                    JSONObject dataRange;
                    try {
                        ((RangeViewHolder) holder).hintFrom_txt.setHint(data.hint);
                        ((RangeViewHolder) holder).hintTo_txt.setHint(data.title);
                        if (data.dataStr != null) {
                            // Binding reads both "from" and "to". A missing key shows as empty.
                            dataRange = new JSONObject(data.dataStr);
                            ((RangeViewHolder) holder).titleFrom_txt.setText(dataRange.optString("from"));
                            ((RangeViewHolder) holder).titleTo_txt.setText(dataRange.optString("to"));
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case 12:
                    LabelCheckedViewHolder labelCheckedViewHolder = (LabelCheckedViewHolder) holder;
                    labelCheckedViewHolder.title_txt.setText(data.title);
                    cardView = labelCheckedViewHolder.cardView;
                    final CheckBox checkbox_btn = labelCheckedViewHolder.checkbox_btn;

                    JSONObject dataCheckedObj;
                    try {
                        // These defaults apply only when dataStr is null. Then the tag is 0, and
                        // the selectedData lookup runs with the default key and id.
                        int idData = 0;
                        String keyData = "";
                        dataCheckedObj = new JSONObject();
                        if (data.dataStr != null) {
                            dataCheckedObj = new JSONObject(data.dataStr);
                            // getInt and getString throw if "id" or "key" is missing. The catch
                            // then skips the tag and every setChecked below.
                            idData = dataCheckedObj.getInt("id");
                            keyData = dataCheckedObj.getString("key");
                        }
                        // The tag carries the id that the checkbox listener writes as "id", so it
                        // has to be set before any setChecked here.
                        checkbox_btn.setTag(idData);
                        // Resets the box before deciding, so a recycled checkbox does not carry
                        // another row's state. Any change here fires the listener, which rewrites
                        // dataStr with a "status".
                        checkbox_btn.setChecked(false);

                        // A stored "status" wins over selectedData. For example, dataStr
                        // {"id":5,"key":"k"} with no status is checked only if
                        // findObjByIdAndKeyFromJSON finds key "k" with id 5 in selectedData. Once
                        // the listener has written a status, later binds read it from dataStr
                        // instead.
                        if (dataCheckedObj.has("status")) {
                            checkbox_btn.setChecked(dataCheckedObj.getBoolean("status"));
                        } else if(selectedData != null) {
                            if (Utilities.findObjByIdAndKeyFromJSON(selectedData, keyData, idData) != null) {
                                checkbox_btn.setChecked(true);
                            }
                        }

                    } catch (JSONException e) {
                    }
                    // With a zero margin, these cards get only the fixed 2-pixel top and bottom
                    // gaps that some rowPosition values add.
                    def_margin = 0;
                    break;
                case 13:
                    ((HeaderCheckedViewHolder) holder).title_txt.setText(data.title);
                    break;

                case 14:
                    PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
                    priceViewHolder.hint_txt.setHint(data.hint);
                    if (data != null && data.dataStr != null && !data.dataStr.isEmpty()) {
                        priceViewHolder.title_txt.setText(data.dataStr);
                    } else {
                        priceViewHolder.title_txt.setText("");
                    }
                    cardView = priceViewHolder.cardView;
                    break;
                case 23:
                    // Only the card is wired here, for margins. The button's click is handled in
                    // AddUserPhoneHolder.
                    cardView = ((AddUserPhoneHolder) holder).cardView;
                    break;
                case 25:
                    ((LabelWithThumbViewHolder) holder).title_txt.setText(data.title);
                    JSONObject dataThumb;
                    try {
                        // dataStr must be JSON with a "logo" string, which Ion loads into the
                        // thumbnail without blocking bind, showing no_image while loading and on
                        // failure. A parse error or a missing "logo" skips the load.
                        dataThumb = new JSONObject(data.dataStr);
                        Ion.with(((LabelWithThumbViewHolder) holder).thumb_ico)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load(dataThumb.getString("logo"));
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
            }

            if (cardView != null) {
                //Add margin to card view
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                // rowPosition picks the vertical gaps in pixels, and the sides always get
                // def_margin: 1 gives 2 on top, 2 gives 2 below, 3 gives 2 on both, 4 gives
                // def_margin on top, 5 gives nine times def_margin below, and any other value
                // gives none. For example, if margin_s resolves to 8 px, rowPosition 5 gives a
                // bottom margin of 72.
                if (data.rowPosition == 1) {
                    p.setMargins(def_margin, 2, def_margin, 0);
                } else if (data.rowPosition == 4) {
                    p.setMargins(def_margin, def_margin, def_margin, 0);
                } else if (data.rowPosition == 2) {
                    p.setMargins(def_margin, 0, def_margin, 2);
                }else if (data.rowPosition == 5) {
                    p.setMargins(def_margin, 0, def_margin, def_margin*9);
                } else if (data.rowPosition == 3) {
                    p.setMargins(def_margin, 2, def_margin, 2);
                } else {
                    p.setMargins(def_margin, 0, def_margin, 0);
                }
                // Needed so the changed margins take effect on a card whose holder is being
                // reused.
                cardView.requestLayout();
            }

            // The item's selectedIndex is compared with its position in the current list, so after
            // filtering moves an item, a stored index only matches if it still equals the new
            // position.
            holder.itemView.setSelected(data.selectedIndex == position);
            // Hidden rows are both GONE and given 0x0 params so they take no space. Visible rows
            // get their params reset every time, because holders are reused between hidden and
            // shown items.
            if(data.isHidden){
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }else{
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }


    /**
     * Counts the filtered map, so the RecyclerView only ever sees filtered positions.
     */
    public int getItemCount() {
        return this.filteredList.size();
    }

    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering off the main thread
        // and publishResults on it.
        return new Filter() {
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                LinkedHashMap<String, ItemObj> result;
                // An empty query restores the full list, headers included.
                if (charString.isEmpty()) {
                    result = list;
                } else {
                    ItemObj data;
                    LinkedHashMap<String, ItemObj> filteredList = new LinkedHashMap<>();
                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {
                        data = entry.getValue();
                        // Matching is a case-insensitive substring test on the title, and headers
                        // (type 0) are left out. For example, the query "ab" keeps "Cab" and "ABS"
                        // but drops a header titled "Cabin", so matches appear without their
                        // section headers.
                        if (data.type != 0 && data.title.toLowerCase().contains(charString.toLowerCase())) {
                            // Keyed by data.key rather than the entry's map key, so two items with
                            // the same key field leave only the later one.
                            filteredList.put(data.key, data);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering only ever stores a LinkedHashMap.
                // notifyDataSetChanged then rebinds every row at its new filtered position.
                ListSearchTableAdapter.this.filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Two text fields that together keep a JSON range in dataStr, under the keys "from" and "to".
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText titleFrom_txt;
        private final TextInputLayout hintFrom_txt;
        private final TextInputEditText titleTo_txt;
        private final TextInputLayout hintTo_txt;
        private final CardView cardView;

        public RangeViewHolder(View view) {
            super(view);
            this.hintFrom_txt = view.findViewById(R.id.hintFrom_txt);
            this.titleFrom_txt = view.findViewById(R.id.titleFrom_txt);
            this.hintTo_txt = view.findViewById(R.id.hintTo_txt);
            this.titleTo_txt = view.findViewById(R.id.titleTo_txt);
            this.cardView = view.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(
                    new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        // Parses dataStr again on every change and puts this field's text back.
                        // For example, with dataStr {"from":"100"}, typing 5 in the "to" field
                        // stores both "from":"100" and "to":"5".
                        public void afterTextChanged(Editable editable) {
                            try {
                                int position = getAdapterPosition();
                                ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                                JSONObject dataObj = data.dataStr != null ? new JSONObject(data.dataStr) : new JSONObject();
                                dataObj.put("from", editable.toString());
                                data.dataStr = dataObj.toString();
                                // Each range field updates only its own key, "from" or "to", and
                                // keeps whatever the other field stored.
                                onClick.onItemClick(position, data);
                            } catch (JSONException e) {
                            }
                        }
                    }
            );

            titleTo_txt.addTextChangedListener(
                    new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable editable) {
                            try {
                                int position = getAdapterPosition();
                                ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                                JSONObject dataObj = data.dataStr != null ? new JSONObject(data.dataStr) : new JSONObject();
                                dataObj.put("to", editable.toString());
                                data.dataStr = dataObj.toString();
                                onClick.onItemClick(position, data);
                            } catch (JSONException e) {
                            }
                        }
                    }
            );
        }
    }

    /**
     * Row with a single button whose tap forwards the row's item. Nothing is filled in at bind
     * time.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {
        private final Button postad_btn;

        public PostAdHolder(View view) {
            super(view);
            postad_btn = view.findViewById(R.id.postad_btn);

            postad_btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );
        }
    }

    /**
     * Button row with a card, so rowPosition margins apply. A tap forwards the row's item through
     * onClick.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final Button add_btn;

        public AddUserPhoneHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            add_btn = view.findViewById(R.id.button_btn);

            add_btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );
        }
    }

    /**
     * The switch listener replaces dataStr entirely with a fresh JSON object.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CardView cardView;
        private final Switch switch_btn;

        public SwitchViewHolder(View view) {
            super(view);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);
            this.switch_btn = view.findViewById(R.id.switch_btn);

            switch_btn.setOnCheckedChangeListener(

                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                int position = getAdapterPosition();
                                ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                                // Only "status" and "value" survive, with "value" taken from the
                                // tag set in bind. For example, a row titled "AC" turned on stores
                                // {"status":true,"value":"AC"}, and any other keys that were in
                                // dataStr are lost.
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("status", isChecked);
                                dataObj.put("value", buttonView.getTag());
                                data.dataStr = dataObj.toString();
                                onClick.onItemClick(position, data);
                                // Setting the state the button already has does not fire the
                                // listener again, because CompoundButton only notifies on a
                                // change.
                                switch_btn.setChecked(isChecked);
                            } catch (JSONException e) {
                            }
                        }
                    }
            );
        }
    }

    /**
     * Price input that stores the raw text in dataStr on every change and reports it, in the same
     * way as InputViewHolder.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public PriceViewHolder(View view) {
            super(view);
            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(
                    new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable editable) {
                            // getAdapterPosition is read once for the lookup and again for the
                            // callback. Both reads happen in the same call on the main thread.
                            ItemObj data = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                            data.dataStr = editable.toString();
                            onClick.onItemClick(getAdapterPosition(), data);
                        }
                    }
            );
        }
    }

    /**
     * Single-line input that stores the raw text as dataStr on every change, including the change
     * that binding makes with setText.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public InputViewHolder(View view) {
            super(view);
            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(
                    new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable editable) {
                            ItemObj data = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                            data.dataStr = editable.toString();
                            onClick.onItemClick(getAdapterPosition(), data);
                        }
                    }
            );
        }
    }

    /**
     * Holds the add-photo layout. Its click listener is attached in onBindViewHolder instead of
     * here.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout addPhotoLayout;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;

        public PhotoViewHolder(View view) {
            super(view);
            this.addPhotoLayout = view.findViewById(R.id.addPhotoLayout);
        }
    }

    /**
     * Multi-line text row that stores its raw text in dataStr. Binding only sets the text when
     * dataStr is non-null.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private final EditText description_txt;

        public DescriptionViewHolder(View view) {
            super(view);
            this.description_txt = view.findViewById(R.id.description_txt);

            description_txt.addTextChangedListener(
                    new TextWatcher() {
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable editable) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            data.dataStr = editable.toString();
                            onClick.onItemClick(position, data);
                        }
                    }
            );
        }
    }

    /**
     * Select row: tapping the field reports the row's real position, while tapping the end icon
     * reports the same item, so the callback can tell the two actions apart by the position alone.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final CardView cardView;

        public SelectViewHolder(View view) {
            super(view);
            this.hint_txt = view.findViewById(R.id.hint_txt);
            this.input_txt = view.findViewById(R.id.input_txt);
            this.cardView = view.findViewById(R.id.cardview);

            input_txt.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );


            /* End icon click is reported with position -1 */
            hint_txt.setEndIconOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, data);
                        }
                    }
            );
        }
    }

    /**
     * The whole row toggles the checkbox, so taps on the row and taps on the box both go through
     * the one check listener.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final CardView cardView;

        public LabelCheckedViewHolder(View view) {
            super(view);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.checkbox_btn = view.findViewById(R.id.checkbox_btn);
            this.cardView = view.findViewById(R.id.cardview);

            view.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            checkbox_btn.toggle();
                        }
                    }
            );
            checkbox_btn.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                int position = getAdapterPosition();
                                ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                                // Rebuilds dataStr from scratch: "status", "id" from the tag set
                                // in bind, "name" from the title, and "key" carried over from the
                                // old dataStr. For example, {"id":5,"key":"k"} turned on becomes
                                // status true, id 5, name set to the title and key "k".
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("status", buttonView.isChecked());
                                dataObj.put("id", buttonView.getTag());
                                dataObj.put("name", data.title);
                                if(data.dataStr != null) {
                                    JSONObject oldObj = new JSONObject(data.dataStr);
                                    // getString throws when the old dataStr has no "key". The
                                    // catch then skips both the write and the callback.
                                    dataObj.put("key", oldObj.getString("key"));
                                }
                                data.dataStr = dataObj.toString();
                                onClick.onItemClick(position, data);
                            } catch (JSONException e) {
                            }
                        }
                    }
            );

        }
    }

    /**
     * Whole-row tap reports the item. The thumbnail itself is loaded in onBindViewHolder.
     */
    public class LabelWithThumbViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView thumb_ico;

        public LabelWithThumbViewHolder(View view) {
            super(view);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.thumb_ico = view.findViewById(R.id.thumb_ico);


            view.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );

        }
    }

    /**
     * Whole-row tap reports the item. The text shown is set in bind, which may cut off a "__"
     * prefix.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CardView cardView;

        public LabelViewHolder(View view) {
            super(view);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.cardView = view.findViewById(R.id.cardview);

            view.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );
        }
    }


    /**
     * Header row with a checkbox. Binding sets only the title, and no listener is attached to the
     * box.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View view) {
            super(view);
            this.title_txt = view.findViewById(R.id.title_txt);
            this.checkbox_btn = view.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Section header whose tap is reported like any other row. The filter leaves these rows out of
     * search results.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;

        public HeaderViewHolder(View view) {
            super(view);
            this.mTitle = view.findViewById(R.id.title_txt);

            view.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            int position = getAdapterPosition();
                            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(position, data);
                        }
                    }
            );
        }
    }

    /**
     * Set this before the first layout pass. Binding calls setText and setChecked on fields whose
     * watchers and listeners call onClick directly.
     */
    public void setOnClick(ListSearchTableAdapter.OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
