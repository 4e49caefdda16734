/*
 * Drives a RecyclerView form or picker list from a LinkedHashMap of ItemObj rows, choosing a row
 * layout and holder from each item's type and filling that holder from the item's fields in
 * onBindViewHolder. Positions follow the map's insertion order: every lookup turns filteredList's
 * values into an array and indexes it. Each holder writes user edits straight into the matching
 * ItemObj, mostly into dataStr as plain text or a small JSON string, and then reports the item
 * through the single OnItemClicked callback set with setOnClick. getFilter replaces filteredList
 * with a title-matched subset of list. setData and the constructors point both fields at the same
 * map.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.InputFilterMinMax;
import com.selbevia.mashinakg.models.AdCarBodyMap;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filterable is satisfied through getFilter. The view-type numbers returned by getItemViewType
 * must agree with the two switch statements below, where types 2, 6 and 15 share the select
 * layout.
 */
public class RecycleItemObjHashListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final Context context;
    private OnItemClicked onClick;
    /**
     * Full, unfiltered row map. getFilter always searches this map, and an empty query publishes
     * this same map object back as filteredList.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows currently shown. Every position lookup, getItemCount and getItemViewType read this map,
     * so it starts as the same object as list and is replaced only by setData or a published
     * filter.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    /**
     * Selections read only by checkbox rows (type 12) to restore their checked state. With the
     * two-argument constructor it stays null, so every such checkbox binds unchecked.
     */
    private JSONArray selectedData;
    /**
     * Cached once from the context for the dimensions, strings, colors and drawables used while
     * binding.
     */
    private final Resources resources;

    /**
     * Builds an adapter with no preselected checkbox data. The shown and full maps start as one
     * shared object.
     */
    public RecycleItemObjHashListAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.resources = context.getResources();
    }

    /**
     * Same as the two-argument form, plus the JSONArray that checkbox rows compare their id and
     * key against in onBindViewHolder.
     */
    public RecycleItemObjHashListAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;
        this.resources = context.getResources();
    }

    /**
     * Points both the full and the shown map at the new data but does not notify RecyclerView, so
     * callers must trigger a refresh themselves. Any filter result that was active is dropped.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    /**
     * Plain title row (type 0). A tap reports the row's item unchanged.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;

        public HeaderViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title_txt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Each holder resolves its ItemObj this way. getAdapterPosition gives the
                    // current index, and the values array of filteredList is indexed in insertion
                    // order, so the lookup reads whatever row is shown there now rather than one
                    // captured at bind time.
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Free-text or numeric field (type 1) whose keyboard is chosen at bind time from
     * item.inputType.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final CardView cardView;

        public InputViewHolder(View view) {
            super(view);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            title_txt = (TextInputEditText) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing to do before text changed
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing to do during text changed
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs for every change, including the setText done in onBindViewHolder, so
                    // binding this row also writes the shown text back to dataStr and reports it.
                    // The text is stored untrimmed.
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Row for an automatic schedule (type 43). A switch holds is_autoup and a field opens a
     * 24-hour time picker, and both are stored together as one JSON object in dataStr.
     */
    public class TimePickerViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText input_txt;
        private final TextInputLayout hint_txt;
        private final TextView header_txt;
        private final Switch switch_btn;
        private final CardView cardView;

        public TimePickerViewHolder(View view) {
            super(view);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            header_txt = (TextView) view.findViewById(R.id.header_txt);
            input_txt = (TextInputEditText) view.findViewById(R.id.input_txt);
            switch_btn = (Switch) view.findViewById(R.id.switch_btn);
            cardView = (CardView) view.findViewById(R.id.cardview);

            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field itself is not editable by typing here; a tap opens the picker,
                    // which seeds itself from the field's current text.
                    getAdapterPosition();
                    showTimePickerDialog(input_txt);
                }
            });

            // Every check change lands here, including setChecked from onBindViewHolder. Only user
            // taps replace dataStr, with is_autoup as 1 or 0 and autoup_time reset to "".
            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (buttonView.isPressed()) {
                            int position = getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject res = new JSONObject();
                            res.put("is_autoup", isChecked ? 1 : 0);
                            res.put("autoup_time", "");
                            item.dataStr = res.toString();
                            onClick.onItemClick(position, item);
                        }
                        // This part runs for binds as well as taps, so the time field's layout
                        // follows the switch: shown when on, hidden when off.
                        if (isChecked) {
                            hint_txt.setVisibility(View.VISIBLE);
                        } else {
                            hint_txt.setVisibility(View.GONE);
                        }
                        switch_btn.setChecked(isChecked);
                    } catch (JSONException ex) {
                        // intentionally empty
                    }
                }
            });
        }

        // Show the TimePickerDialog
        private void showTimePickerDialog(final TextInputEditText input_txt) {
            // Starts the picker from the text already in the field when it splits into at least
            // two parts on a colon, so "9:05" gives hour 9 and minute 5. An empty field splits
            // into one part, so the current local time is used instead.
            int hour;
            int minute;
            
            String time = input_txt.getText().toString();
            String[] parts = time.split(":");

            if (parts.length > 1) {
                hour = Integer.valueOf(parts[0]);
                minute = Integer.valueOf(parts[1]);
            } else {
                // If time hasn't been set, initialize with the current time
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            
            TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    // Build the selected time as "hour:minute", minutes shown with two digits
                    try {
                        // Minutes are padded to two digits. For example, 14:00 gives "14:00", 14:30
                        // gives "14:30", and 14:05 gives "14:05". The hour is never padded.
                        String selectedTime = selectedHour + ":" + (selectedMinute < 10 ? "0" + selectedMinute : selectedMinute);
                        int position = getAdapterPosition();
                        // The row is looked up when the time is set, not when the dialog opened,
                        // so it uses the holder's position at that moment.
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject res = new JSONObject();
                        // The current switch state is written next to autoup_time.
                        res.put("is_autoup", switch_btn.isChecked() ? 1 : 0);
                        res.put("autoup_time", selectedTime);

                        item.dataStr = res.toString();
                        // The field has no text watcher, so this setText does not write dataStr by
                        // itself; the JSON built above is the stored value.
                        input_txt.setText(selectedTime);
                        onClick.onItemClick(position, item);
                    } catch (JSONException ex) {
                        // intentionally empty
                    }
                }
            };

            // Create and show the TimePickerDialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, onTimeSetListener, hour, minute, true);
            // The dialog was created in 24-hour mode, which matches the unpadded hour written by
            // onTimeSet, e.g. 18:30 rather than an AM/PM time.
            timePickerDialog.show();
        }
    }

    /**
     * Price field (type 14) whose text is normalised by Utilities.roundToThousand on every edit,
     * with the normalised string stored in dataStr.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final CardView cardView;

        public PriceViewHolder(View view) {
            super(view);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            title_txt = (TextInputEditText) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // The watcher removes itself before rewriting the text, because setText would
                    // otherwise call afterTextChanged again and recurse. It is added back at the
                    // end after both the success and the failure path.
                    title_txt.removeTextChangedListener(this);
                    try {
                        String roundedStr = Utilities.roundToThousand(s.toString());
                        title_txt.setText(roundedStr);
                        // setText puts the cursor at the start, so it is moved to the end to keep
                        // new digits appending.
                        title_txt.setSelection(title_txt.getText().length());

                        int position =  getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        item.dataStr = roundedStr;
                        onClick.onItemClick(position, item);

                    } catch (NumberFormatException nfe) {
                        // When rounding fails, the text held by s is stored as typed.
                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        item.dataStr = s.toString();
                        // On this path the text is also reported, so the listener still sees every
                        // edit even when it cannot be rounded.
                        onClick.onItemClick(getAdapterPosition(), item);
                    }
                    title_txt.addTextChangedListener(this);
                }   
            });
        }
    }

    /**
     * Single-button row (type 23). The press is reported with the row's item unchanged.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private final Button add_btn;
        private final CardView cardView;

        public AddUserPhoneHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            add_btn = (Button) view.findViewById(R.id.button_btn);
            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Multi-line text area (type 3) that stores the raw, untrimmed text in dataStr on every
     * change.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private final EditText description_txt;
        private final CardView cardView;

        public DescriptionViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            description_txt = (EditText) view.findViewById(R.id.description_txt);

            description_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();
                    onClick.onItemClick(position, item);
                }
            });

            description_txt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {
                        // Stops the enclosing list from claiming the drag while the finger is on
                        // the text area, so the area can scroll its own content. The block is
                        // lifted again on ACTION_UP.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    // Returning false lets the EditText handle the event as usual, so cursor
                    // placement and its own scrolling still work.
                    return false;
                }
            });
        }
    }

    /**
     * From/to pair (type 11) kept as one JSON object with from and to keys in dataStr. The from
     * hint comes from item.hint and the to hint from item.title.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText titleFrom_txt;
        private final TextInputLayout hintFrom_txt;
        private final TextInputEditText titleTo_txt;
        private final TextInputLayout hintTo_txt;
        private final CardView cardView;

        public RangeViewHolder(View view) {
            super(view);
            hintFrom_txt = (TextInputLayout) view.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = (TextInputEditText) view.findViewById(R.id.titleFrom_txt);
            hintTo_txt = (TextInputLayout) view.findViewById(R.id.hintTo_txt);
            titleTo_txt = (TextInputEditText) view.findViewById(R.id.titleTo_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Only focused edits are written. onBindViewHolder clears focus on both fields
                    // before its setText calls, so restoring stored text does not echo back into
                    // dataStr.
                    if (titleFrom_txt.isFocused()) {
                        try {
                            int position =  getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject res = new JSONObject();
                            res.put("from", s.toString());
                            // The other field's current text is written beside the edited one, so
                            // every JSON this row stores carries both keys.
                            res.put("to", titleTo_txt.getText());
    
                            item.dataStr = res.toString();
                            onClick.onItemClick(position, item);
                        } catch (JSONException ex) {
                            // nothing to do on exception
                        }
                    }
                }
            });

            hintFrom_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position =  getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject res = new JSONObject();
                        // The end icon empties only this side in the stored JSON; the other side
                        // keeps its current text.
                        res.put("from", "");
                        res.put("to", titleTo_txt.getText());
    
                        item.dataStr = res.toString();
                        // Clearing through the end icon reports position -1 instead of the row
                        // index, the same value the select and time picker rows use for their
                        // clear icons.
                        onClick.onItemClick(-1, item);
                    } catch (JSONException ex) {
                        // nothing to do on exception
                    }
                }
            });

            titleTo_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Mirrors the from watcher with the roles swapped: the edited text goes into
                    // to and the from field's text is copied alongside.
                    if (titleTo_txt.isFocused()) {
                        try {
                            int position =  getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject res = new JSONObject();
                            res.put("from", titleFrom_txt.getText());
                            res.put("to", s.toString());
    
                            item.dataStr = res.toString();
                            onClick.onItemClick(position, item);
                        } catch (JSONException ex) {
                            // nothing to do on exception
                        }
                    }
                }
            });

            hintTo_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position =  getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject res = new JSONObject();
                        res.put("from", titleFrom_txt.getText());
                        res.put("to", "");
    
                        item.dataStr = res.toString();
                        // As with the from icon, the clear is reported with position -1.
                        onClick.onItemClick(-1, item);
                    } catch (JSONException ex) {
                        // nothing to do on exception
                    }
                }
            });
        }
    }

    /**
     * Search row (type 26) with a nested RecycleViewAdapter over adapterArray for suggestions.
     * Query text is mirrored into dataStr with anyChoiceStr set to on, and a tapped suggestion
     * arrives through onItemClick below.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {
        private final RecycleViewAdapter adapter;
        private LinkedHashMap<String, JSONObject>  categoryChildrenMap;
        private ListView searchListView;
        private RecyclerView recyclerView;
        final private SearchView searchView_txt;
        private final CardView cardView;
        private final boolean isMultiple = false;
        private JSONArray jsonArray;
        public LinkedHashMap<String, ItemObj> items;
        public ItemObj itemObj;
        private JSONArray selectedData;

        /**
         * Backing list shared with the nested adapter. It is cleared and handed back to that
         * adapter whenever the suggestions must disappear.
         */
        public List<ItemObj> adapterArray = new ArrayList<>();

        public SearchViewHolder(View view) {
            super(view);
            searchView_txt = (SearchView) view.findViewById(R.id.searchView_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            adapter = new RecycleViewAdapter(context, adapterArray);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The holder itself is the nested adapter's click listener, which is how a picked
            // suggestion reaches onItemClick.
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            searchView_txt.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Gaining focus with an empty query drops any leftover suggestions from an
                        // earlier search.
                        if (searchView_txt.getQuery().length() < 1) {
                            adapterArray.clear();
                            adapter.setData(adapterArray);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    
                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    // An empty query stores null rather than an empty string. In both cases
                    // anyChoiceStr becomes on and the row is reported on every keystroke.
                    if (query.isEmpty()) {
                        item.dataStr = null;
                        item.anyChoiceStr = "on";
                        onClick.onItemClick(position, item);
                    } else {
                        item.dataStr = searchView_txt.getQuery().toString();
                        item.anyChoiceStr = "on";
                        onClick.onItemClick(position, item);
                    }
                    // Returning false leaves the SearchView to run its default handling as well.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // Submitting empties the suggestion list before storing the query, so no stale
                    // choices stay under the field.
                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    item.dataStr = searchView_txt.getQuery().toString();
                    item.anyChoiceStr = "on";
                    // Focus is cleared so the query field stops being edited once the search is
                    // submitted.
                    searchView_txt.clearFocus();
   
                    onClick.onItemClick(position, item);
                    return false;
                }
            });
        }

        /**
         * Called by the nested adapter when a suggestion is tapped. The suggestion's title becomes
         * this row's dataStr and its dataStr becomes filterStr, so a suggestion titled Alpha with
         * dataStr 7 leaves dataStr Alpha and filterStr 7. The search position argument is not
         * used; this row's own position is reported.
         */
        @Override
        public void onItemClick(int searchPosition, ItemObj item) {
            int position =  getAdapterPosition();
            ItemObj data = (ItemObj) filteredList.values().toArray()[position];
            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();

            data.dataStr = item.title;
            data.filterStr = item.dataStr;
            searchView_txt.clearFocus();

            onClick.onItemClick(position, data);
        }
    }

    /**
     * Photo picker row (type 4) that keeps photo thumbnails inside a FlowLayout.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout addPhotoLayout;
        private final FlowLayout flowLayout;
        private final CardView cardView;

        public PhotoViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            addPhotoLayout = (LinearLayout) view.findViewById(R.id.addPhotoLayout);
            flowLayout = (FlowLayout) view.findViewById(R.id.photoWrapper);

            // Compares the context's class by simple name and only then casts it and asks it to
            // place existing photos in the FlowLayout. This runs once when the holder is created,
            // not on each bind.
            if (context.getClass().getSimpleName().equals("EditAdActivity")) {
                ((EditAdActivity) context).addInitialPhotos(flowLayout);
            }

            addPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // The FlowLayout travels to the listener in item.obj together with the click.
                    item.obj = flowLayout;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Tappable label with a small icon (type 25). The icon is chosen in onBindViewHolder from the
     * JSON in dataStr.
     */
    public class LabelWithThumbViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView thumb_ico;

        public LabelWithThumbViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            thumb_ico = (ImageView) view.findViewById(R.id.thumb_ico);
            itemView.setOnClickListener(v -> {
                int position =  getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Video link field (type 9). Typing is debounced, a link that passes Utilities.isYoutubeUrl is
     * sent to the server for checking, and a returned thumbnail locks the field until it is
     * cleared.
     */
    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton clear_btn;
        private final ImageView youtube_thumbnail;
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final CardView cardView;
        /**
         * True while a validation request is running. It blocks a new request from the debounced
         * check and is reset by each response handler.
         */
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            title_txt = (TextInputEditText) view.findViewById(R.id.title_txt);
            youtube_thumbnail = (ImageView) view.findViewById(R.id.youtube_thumbnail);
            clear_btn = (ImageButton) view.findViewById(R.id.clear_btn);

            title_txt.addTextChangedListener(new TextWatcher() {
                // Bound to the main looper so the delayed check can touch views directly; one
                // handler and one pending runnable exist per holder.
                private final Handler handler = new Handler(Looper.getMainLooper());
                private Runnable workRunnable;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing to do before text changed
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing to do during text changed
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Cancels the check scheduled by the previous keystroke, so only text that
                    // stays unchanged for 500 ms is checked. Typing five characters 100 ms apart
                    // runs one check, 500 ms after the last key.
                    handler.removeCallbacks(workRunnable);
                    final int position = getAdapterPosition();
                    // Position and item are fixed when the keystroke happens, not when the delayed
                    // check runs.
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    workRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The Editable is read when the runnable runs, so it sees the text as
                            // it stands after the delay.
                            String url = s.toString();

                            if (!url.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(url)) {
                                item.dataStr = url;
                                // The link is reported right away and again later, after a
                                // successful server check.
                                onClick.onItemClick(position, item);
                                youtubeLinkPressed(item, position, youtube_thumbnail, title_txt);
                            } else {
                                // Empty text, a link that does not match, or a request still in
                                // flight all hide the preview and the clear button.
                                youtube_thumbnail.setVisibility(View.GONE);
                                clear_btn.setVisibility(View.GONE);
                            }
                        }
                    };
                    handler.postDelayed(workRunnable, 500);
                }
            });

            // The end icon and clear_btn below perform the same reset: hide the preview, unlock
            // and empty the field, null dataStr and selectedData, put itemView in item.obj, and
            // report the row. Emptying the field also schedules a debounced check, which then only
            // hides the preview.
            hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = null;
                    item.selectedData = null;
                    item.obj = itemView;
                    onClick.onItemClick(position, item);
                }
            });

            clear_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    youtube_thumbnail.setVisibility(View.GONE);
                    clear_btn.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = null;
                    item.selectedData = null;
                    item.obj = itemView;
                    onClick.onItemClick(position, item);
                }
            });
        }

        /**
         * Posts the link as JSON under the key url to the validation endpoint. On an outcome of
         * success, the data value is loaded with Ion as the thumbnail, the field is locked and the
         * clear button shown before the row is reported again. Any other reply only resets
         * isVideoFired.
         */
        private void youtubeLinkPressed(final ItemObj item, final int position, final ImageView thumbnail, final TextInputEditText title_txt) {
            // The flag is set before the request is sent, so a debounced check that runs before
            // any reply goes straight to hiding the preview.
            if (! isVideoFired) {
                isVideoFired = true;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("url", item.dataStr);
            } catch (JSONException e) {
            }

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        // A null body, a missing outcome or any outcome other than success leaves
                        // the field editable and the preview untouched.
                        if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                            String videoThumbnail = json.getString("data");
                            Ion.with(thumbnail)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image).load(videoThumbnail);
                            thumbnail.setVisibility(View.VISIBLE);
                            title_txt.setEnabled(false);
                            clear_btn.setVisibility(View.VISIBLE);
                            onClick.onItemClick(position, item);
                        }
    
                    } catch (JSONException ex) {
                        
                    }
                    // Reset after both accepted and rejected JSON replies, and in the two failure
                    // handlers, so a later edit can start a new check.
                    isVideoFired = false;
                }

                // Replies that arrive as a JSON array are ignored.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
                    isVideoFired = false;
                }
            });
        }
    }

    /**
     * Submit button row (type 8). The button text comes from item.title, and terms text is shown
     * beneath it only for one key.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {
        private final Button postad_btn;
        private final TextView terms_agreement_txt;

        public PostAdHolder(View view) {
            super(view);

            postad_btn = (Button) view.findViewById(R.id.postad_btn);
            terms_agreement_txt = (TextView) view.findViewById(R.id.terms_agreement_txt);

            postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Tappable text row (type 5) bound without a card, so it gets no margins or background. Its
     * text is the part after the first __ in the title.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CardView cardView;

        public LabelViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Checkbox row (type 12). Tapping anywhere on the row toggles the box, and the listener
     * installed in onBindViewHolder writes the result.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final CardView cardView;

        public LabelCheckedViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            checkbox_btn = (CheckBox) view.findViewById(R.id.checkbox_btn);
            cardView = (CardView) view.findViewById(R.id.cardview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle fires the checkbox listener installed during binding, so row taps and
                    // direct box taps take the same path.
                    checkbox_btn.toggle();
                }
            });
        }
    }

    /**
     * Divider row (type 28) with nothing bound.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Section title for checkbox groups (type 13). Only its title is bound, and its checkbox has
     * no listener.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            checkbox_btn = (CheckBox) view.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * VIN entry row (type 19) with an upload button beside the field. item.inputType tells the
     * listener which of the two produced the report.
     */
    public class VincodeViewHolder extends RecyclerView.ViewHolder {
        private final TextView vin_bonus_txt;
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final ImageButton upload_btn;
        private final CardView cardView;

        public VincodeViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            input_txt = (TextInputEditText) view.findViewById(R.id.input_txt);
            vin_bonus_txt = (TextView) view.findViewById(R.id.vin_bonus_txt);
            upload_btn = (ImageButton) view.findViewById(R.id.upload_btn);

            upload_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // 4 marks the report as coming from the upload button. A text edit sets it
                    // back to 0.
                    item.inputType = 4;
                    onClick.onItemClick(position, item);
                }
            });

            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing to do before text changed
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing to do during text changed
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // Stores the untrimmed text; bind-time setText also passes through here and
                    // resets inputType to 0.
                    item.dataStr = s.toString();
                    item.inputType = 0;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Choice field shared by types 2, 6 and 15. Tapping it only reports the row; the text it shows
     * comes from item.title at bind time.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText input_txt;
        private final TextInputLayout hint_txt;
        private final CardView cardView;

        public SelectViewHolder(View view) {
            super(view);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            input_txt = (TextInputEditText) view.findViewById(R.id.input_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            
            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * On/off row (type 7) stored as JSON with status and value, where value is the switch tag that
     * onBindViewHolder sets to item.title.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageButton about_btn;
        private final Switch switch_btn;
        private final CardView cardView;

        public SwitchViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            about_btn = (ImageButton) view.findViewById(R.id.about_btn);
            switch_btn = (Switch) view.findViewById(R.id.switch_btn);

            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // isPressed is true only for a user touch, so setChecked during binding
                        // changes the switch without writing dataStr.
                        if (buttonView.isPressed()) {
                            int position =  getAdapterPosition();
                            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject res = new JSONObject();
                            res.put("status", isChecked);
                            res.put("value", buttonView.getTag());
                            item.dataStr = res.toString();
                            onClick.onItemClick(position, item);
                            switch_btn.setChecked(isChecked);
                        }

                    } catch (JSONException ex) {
                        // intentionally empty
                    }
                }
            });
        }
    }

    /**
     * Labelled text field (type 10). Unlike the plain input row it trims the text before storing
     * it, so "  Car " is stored as "Car".
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public TitleViewHolder(View view) {
            super(view);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            title_txt = (TextInputEditText) view.findViewById(R.id.title_txt);
            headerTitle_txt = (TextView) view.findViewById(R.id.headerTitle_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // The field still shows the untrimmed text; only the stored copy is trimmed.
                    item.dataStr = s.toString().trim();
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Plate number field (type 20) that stores its text untrimmed on every change.
     */
    public class PlateViewHolder extends RecyclerView.ViewHolder {
        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final CardView cardView;

        public PlateViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            input_txt = (TextInputEditText) view.findViewById(R.id.input_txt);

            input_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Company text area (type 41) with a header. It stores trimmed text and lets the area scroll
     * inside the list the way the description row does.
     */
    public class CompanyDescriptionViewHolder extends RecyclerView.ViewHolder {
        private final EditText description_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public CompanyDescriptionViewHolder(View view) {
            super(view);
            description_txt = (EditText) view.findViewById(R.id.description_txt);
            headerTitle_txt = (TextView) view.findViewById(R.id.headerTitle_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            description_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();
                    onClick.onItemClick(position, item);
                }
            });

            description_txt.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.description_txt) {
                        // Same touch handling as the description row: the parent list may not
                        // intercept until the finger lifts.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Logo picker row (type 39). The button passes the preview ImageView to the listener in
     * item.obj along with the click.
     */
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {
        private final Button choose_logo_btn;
        private final TextView title_txt;
        private final ImageView user_image_img;
        private final CardView cardView;

        public ChooseLogoViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            choose_logo_btn = (Button) view.findViewById(R.id.choose_logo_btn);
            user_image_img = (ImageView) view.findViewById(R.id.user_image_img);
            
            choose_logo_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.obj = user_image_img;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }
    
    /**
     * Banner picker row (type 40), handled like the logo row but with banner_img and no card, so
     * no margins or background are applied.
     */
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {
        private final Button choose_banner_btn;
        private final TextView title_txt;
        private final ImageView banner_img;

        public ChooseBannerViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            choose_banner_btn = (Button) view.findViewById(R.id.choose_banner_btn);
            banner_img = (ImageView) view.findViewById(R.id.banner_img);
            
            choose_banner_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.obj = banner_img;
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Profile link field (type 42). A fixed prefix built from item.key is shown in label_txt, and
     * the trimmed text typed after it is stored in dataStr.
     */
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {
        private final TextView label_txt;
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public SocialLinkViewHolder(View view) {
            super(view);
            label_txt = (TextView) view.findViewById(R.id.label_txt);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            title_txt = (TextInputEditText) view.findViewById(R.id.title_txt);
            headerTitle_txt = (TextView) view.findViewById(R.id.headerTitle_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Card with a picture, a name and a year range (type 45), filled from a JSON dataStr. A
     * non-null item.obj overrides the picture holder's aspect ratio.
     */
    public class ThumbWithSubtextViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail_img;
        private final TextView title_txt;
        private final TextView subtitle_txt;
        private final ConstraintLayout constraint_lt;
        private final RelativeLayout constraint_holder_lt;

        public ThumbWithSubtextViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            subtitle_txt = (TextView) view.findViewById(R.id.subtitle_txt);
            thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            constraint_lt = (ConstraintLayout) view.findViewById(R.id.constraint_lt);
            constraint_holder_lt = view.findViewById(R.id.constraint_holder_lt);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Mileage field with a km/miles toggle (type 46). Both controls write the same JSON with value
     * and selectedIndex, 0 for km and 1 for miles.
     */
    public class MileageViewHolder extends RecyclerView.ViewHolder {
        private final TextInputEditText input_txt;
        private final TextInputLayout hint_txt;
        private final SegmentedGroup mileage_unit_sg;
        private final CardView cardView;

        public MileageViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardview);
            hint_txt = (TextInputLayout) view.findViewById(R.id.hint_txt);
            input_txt = (TextInputEditText) view.findViewById(R.id.input_txt);
            mileage_unit_sg = (SegmentedGroup) view.findViewById(R.id.mileage_unit_sg);

            mileage_unit_sg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Switching units resends the current number with the new index, so the unit
                    // and value stay together in one stored object.
                    if (checkedId == R.id.km_btn) {
                        sendData(0, input_txt.getText().toString());
                    } else if (checkedId == R.id.miles_btn) {
                        sendData(1, input_txt.getText().toString());
                    }
                }
            });

            input_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing to do
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing to do
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Removed while the text is rewritten for the same reason as the price row:
                    // setText would otherwise re-enter this method.
                    input_txt.removeTextChangedListener(this);
                    try {
                        String roundedStr = Utilities.roundToThousand(s.toString());
                        input_txt.setText(roundedStr);
                        input_txt.setSelection(input_txt.getText().length());

                        int checkedId = mileage_unit_sg.getCheckedRadioButtonId();
                        // Any state other than km, including no checked button (id -1), is treated
                        // as miles.
                        String status = (checkedId == R.id.km_btn) ? "0" : "1";
                        sendData(Integer.parseInt(status), roundedStr);
                    } catch (NumberFormatException nfe) {
                        // Intentionally empty
                    }

                    input_txt.addTextChangedListener(this);
                }
            });
        }

        /**
         * Normalises the number text and writes it. An empty string becomes 0 and spaces are
         * removed before parsing, so "15 000" becomes value 15000. The JSON then replaces dataStr
         * and the row is reported.
         */
        private void sendData(int index, String roundedStr) {
            try {
                roundedStr = roundedStr.isEmpty() ? "0" : roundedStr.replaceAll(" ", "");
                int position =  getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                JSONObject res = new JSONObject();
                res.put("value", Integer.valueOf(roundedStr));
                res.put("selectedIndex", index);

                item.dataStr = res.toString();
                onClick.onItemClick(position, item);

            } catch (JSONException ex) {
                // intentionally empty
            }
        }
    }

    /**
     * Read-only text row (type 47) that renders dataStr as HTML; a tap reports the row.
     */
    public class AverageViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final CardView cardView;

        public AverageViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Car body diagram row (type 48) drawn in a WebView by AdCarBodyMap, which is built on the
     * first bind that has data.
     */
    public class BodyMapViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final TextView title_txt;
        private WebView webview;
        private TextView select_all_btn;

        public BodyMapViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cardView = (CardView) view.findViewById(R.id.cardview);
            webview = (WebView) view.findViewById(R.id.bodymap_webview);
            select_all_btn = (TextView) view.findViewById(R.id.select_all_btn);
            // Adds the underline flag to the existing paint flags so select_all_btn looks like a
            // link.
            select_all_btn.setPaintFlags(select_all_btn.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position =  getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * The item's own type field is the view type. A null filteredList or a null item falls back to
     * 0, the header layout. Each call copies all values into an array, so the cost grows with the
     * row count.
     */
    @Override
    public int getItemViewType(int position) {
        ItemObj item;
        if(filteredList != null) {
            item = (ItemObj) filteredList.values().toArray()[position];
            if(item != null) {
                return item.type;
            }
        }
        return 0;
    }

    /**
     * Inflates the layout for a view type without attaching it, because RecyclerView attaches it
     * later, and wraps it in the matching holder. For example, types 2, 6 and 15 all produce a
     * SelectViewHolder over row_type_select.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(headerView);
            case 15:
            case 2:
            case 6:
                View selectView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(selectView);
            case 9:
                View youtubeView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_youtube, parent, false);
                return new YoutubeViewHolder(youtubeView);
            case 8:
                View postAdHolderView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(postAdHolderView);
            case 4:
                View photoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(photoView);
            case 5:
                View labelView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(labelView);
            case 1:
                View inputView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(inputView);
            case 14:
                View priceView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_price, parent, false);
                return new PriceViewHolder(priceView);
            case 3:
                View descriptionView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(descriptionView);
            case 11:
                View rangeView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(rangeView);
            case 10:
                View titleView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_title, parent, false);
                return new TitleViewHolder(titleView);
            case 25:
                View labelWithThumbView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_label_with_thumb, parent, false);
                return new LabelWithThumbViewHolder(labelWithThumbView);
            case 26:
                View searchView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_search, parent, false);
                return new SearchViewHolder(searchView);
            case 23:
                View addUserPhoneView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(addUserPhoneView);
            case 28:
                View dividerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_divider, parent, false);
                return new DividerViewHolder(dividerView);
            case 7:
                View switchView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(switchView);
            case 12:
                View labelCheckedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(labelCheckedView);
            case 13:
                View headerCheckedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(headerCheckedView);
            case 19:
                View vincodeView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_vincode, parent, false);
                return new VincodeViewHolder(vincodeView);
            case 20:
                View plateView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_plate, parent, false);
                return new PlateViewHolder(plateView);
            case 39:
                View chooseLogoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_choose_logo, parent, false);
                return new ChooseLogoViewHolder(chooseLogoView);
            case 40:
                View chooseBannerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_choose_banner, parent, false);
                return new ChooseBannerViewHolder(chooseBannerView);
            case 41:
                View companyDescriptionView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_company_textarea, parent, false);
                return new CompanyDescriptionViewHolder(companyDescriptionView);
            case 42:
                View socialLinkView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_social_link, parent, false);
                return new SocialLinkViewHolder(socialLinkView);
            case 43:
                View timePickerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_timepicker, parent, false);
                return new TimePickerViewHolder(timePickerView);
            case 45:
                View thumbWithLabelView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_thumb_with_labels, parent, false);
                return new ThumbWithSubtextViewHolder(thumbWithLabelView);
            case 46:
                View mileageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_mileage, parent, false);
                return new MileageViewHolder(mileageView);
            case 47:
                View averageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_average_price, parent, false);
                return new AverageViewHolder(averageView);
            case 48:
                View bodyMapView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_bodymap, parent, false);
                return new BodyMapViewHolder(bodyMapView);
            default:
                return null;
        }
    }

    /**
     * Fills a recycled holder from the item at this position. Each case picks the views for its
     * type and may set cardView. After the switch, a card gets margins from item.rowPosition and
     * an error or white background from valStatus, and then the whole row is marked selected,
     * hidden or shown. The setText calls here fire the holders' text watchers, so binding an
     * editable row also writes the shown text back to dataStr and reports it.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemObj item =  (ItemObj) filteredList.values().toArray()[position];

        if (item != null) {
            CardView cardView = null;
            String data = "";
            // margin_s converted to pixels. Label and checkbox rows set it to 0 before the margin
            // step uses it.
            int margins = (int) resources.getDimension(R.dimen.margin_s);
            // The item records the position where it was last bound.
            item.adapterPosition = position;

            switch (item.type) {
                case 0:
                    ((HeaderViewHolder) holder).mTitle.setText(item.title);
                    break;
                case 7:
                    SwitchViewHolder switchViewHolder = ((SwitchViewHolder) holder);
                    switchViewHolder.title_txt.setText(item.title);
                    cardView = switchViewHolder.cardView;
                    Switch switchBtn = switchViewHolder.switch_btn;
                    switchViewHolder.about_btn.setVisibility(View.GONE);

                    try {
                        // A missing dataStr means off; otherwise status is read from the stored
                        // JSON, and a JSON error skips the rest of this case.
                        boolean switchStatus = (item.dataStr != null) ? new JSONObject(item.dataStr).getBoolean("status") : false;
                        // The tag becomes the value field that the holder writes when the switch
                        // is toggled.
                        switchBtn.setTag(item.title);
                        switchBtn.setChecked(switchStatus);

                        // The info button is hidden for every switch row above and shown again
                        // only for the blur item, which also gets its dialog listener.
                        if (item.key.equals("blur")) {
                            switchViewHolder.about_btn.setVisibility(View.VISIBLE);
                            switchViewHolder.about_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // Requires the context to be an Activity, since its layout
                                    // inflater builds the dialog view.
                                    builder.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_about_blur_photo, null));
                                    AlertDialog dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        // intentionally empty block
                    }
                    break;
                case 15:
                case 2:
                case 6:
                    SelectViewHolder selectViewHolder = ((SelectViewHolder) holder);
                    selectViewHolder.input_txt.setText(item.title);
                    selectViewHolder.input_txt.setEnabled(item.isEnabled);
                    cardView = selectViewHolder.cardView;

                    // Required fields get the asteriskred string appended after a space; a hint of
                    // Make becomes Make, a space, then that marker.
                    String hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    TextInputLayout selectHintTxt = selectViewHolder.hint_txt;
                    selectHintTxt.setHint(hintStr);

                    // The clear icon mode is set on every bind because holders are reused across
                    // rows with different flags.
                    if (item.isShowClearIcon) {
                        selectHintTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        selectHintTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }
                    
                    selectHintTxt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the position captured at bind time, then reports -1 so the
                            // click reads as a clear rather than a selection.
                            ItemObj item =  (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, item);
                        }
                    });
                    break;
                case 1:
                    InputViewHolder inputViewHolder = ((InputViewHolder) holder);
                    cardView = inputViewHolder.cardView;
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    inputViewHolder.hint_txt.setHint(hintStr);
                    TextInputEditText inputTitleTxt = inputViewHolder.title_txt;

                    // Both null and empty dataStr show an empty field.
                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        inputTitleTxt.setText(item.dataStr);
                    } else {
                        inputTitleTxt.setText("");
                    }

                    // inputType picks the keyboard: 1 for whole numbers, 3 and 5 for decimals,
                    // anything else for text. 5 also limits input with an InputFilterMinMax built
                    // with 0.0 and 20.0.
                    if (item.inputType == 1) {
                        inputTitleTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.inputType == 3) {
                        inputTitleTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    } else if (item.inputType == 5) {
                        inputTitleTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        inputTitleTxt.setFilters(new InputFilter[]{ new InputFilterMinMax(0.0f, 20.0f)});
                    } else {
                        inputTitleTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    break;
                case 14:
                    PriceViewHolder priceViewHolder = ((PriceViewHolder) holder);
                    cardView = priceViewHolder.cardView;
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    priceViewHolder.hint_txt.setHint(hintStr);

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        priceViewHolder.title_txt.setText(item.dataStr);
                    } else {
                        priceViewHolder.title_txt.setText("");
                    }
                    break;
                case 13:
                    ((HeaderCheckedViewHolder) holder).title_txt.setText(item.title);
                    break;
                case 12:
                    LabelCheckedViewHolder labelCheckedView = ((LabelCheckedViewHolder) holder);
                    labelCheckedView.title_txt.setText(item.title);
                    cardView = labelCheckedView.cardView;

                    CheckBox checkbox_btn = labelCheckedView.checkbox_btn;
                    int id = 0;
                    String key = "";

                    try {
                        JSONObject jsonObj = new JSONObject();
                        // id and key come from dataStr. With no dataStr the tag stays 0 and the
                        // key empty.
                        if (item.dataStr != null) {
                            jsonObj = new JSONObject(item.dataStr);
                            id = jsonObj.getInt("id");
                            key = jsonObj.getString("key");
                        }
                        checkbox_btn.setTag(id);
                        // The listener is removed before resetting and restoring the box, so the
                        // state set here is not reported as a user change.
                        checkbox_btn.setOnCheckedChangeListener(null);
                        checkbox_btn.setChecked(false);

                        if (selectedData != null) {
                            // Keys containing configuration match on both key and id through
                            // Utilities; other keys match on id alone by scanning every entry. For
                            // id 12 with selectedData holding ids 5 and 12, the box ends up
                            // checked.
                            if (item.key.contains("configuration")) {
                                JSONObject selectedJsonObj = Utilities.findObjByIdAndKeyFromJSON(selectedData, key, id);
                                if (selectedJsonObj != null) {
                                    checkbox_btn.setChecked(true);
                                }
                            } else {
                                for(int index = 0; index < selectedData.length(); index++) {
                                    if (id == (selectedData.getJSONObject(index)).getInt("id")) {
                                        checkbox_btn.setChecked(true);
                                    }
                                }
                            }
                        }

                        // Installed last, so only later changes, from the box or from a row tap,
                        // reach it.
                        checkbox_btn.setOnCheckedChangeListener((CompoundButton buttonView, final boolean isChecked) -> {
                            try {
                                final ItemObj chekboxItem =  (ItemObj) filteredList.values().toArray()[position];
                                JSONObject newJsonObject = (item.dataStr != null) ? new JSONObject(chekboxItem.dataStr) : new JSONObject();
                                // Writes the checked state, the tag id and the title into the
                                // row's JSON, then reports the row at the bind-time position.
                                newJsonObject.put("status", buttonView.isChecked());
                                newJsonObject.put("id", buttonView.getTag());
                                newJsonObject.put("name", chekboxItem.title);
                                chekboxItem.dataStr = newJsonObject.toString();
                                
                                onClick.onItemClick(position, chekboxItem);
                            } catch (JSONException ex) {
                                // intentionally empty block
                            }
                        });
                    } catch (JSONException ex) {
                        // intentionally empty block
                    }
                    // Checkbox rows sit flush with no side margins.
                    margins = 0;
                    break;
                case 3:
                    DescriptionViewHolder descriptionViewHolder = ((DescriptionViewHolder) holder);
                    cardView = descriptionViewHolder.cardView;

                    // An empty hint keeps the layout's own hint. The text is set only when dataStr
                    // is present, otherwise the field keeps what it already shows.
                    if (! item.hint.isEmpty()) {
                        hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                        descriptionViewHolder.description_txt.setHint(hintStr);
                    }

                    if (item.dataStr != null) {
                        descriptionViewHolder.description_txt.setText(item.dataStr);
                    }
                    break;
                case 4:
                    PhotoViewHolder photoViewHolder = ((PhotoViewHolder) holder);
                    cardView = photoViewHolder.cardView;
                    break;
                case 5:
                    LabelViewHolder labelViewHolder = ((LabelViewHolder) holder);
                    // Titles can carry a prefix before __, and only the second part is shown:
                    // body__Sedan shows Sedan, while a title without __ is shown whole.
                    String[] titleArr = item.title.split("__");
                    String labelStr = (titleArr.length > 1) ? titleArr[1] : item.title;
                    labelViewHolder.title_txt.setText(labelStr);
                    // With no card, the margin and background step below is skipped for this row.
                    cardView = null;
                    margins = 0;
                    break;
                case 11:
                    RangeViewHolder rangeViewHolder = ((RangeViewHolder) holder);
                    cardView = rangeViewHolder.cardView;

                    try {
                        rangeViewHolder.hintFrom_txt.setHint(item.hint);
                        rangeViewHolder.hintTo_txt.setHint(item.title);
                        // Focus is cleared before setText so the range watchers, which only act on
                        // a focused field, ignore these writes.
                        rangeViewHolder.titleFrom_txt.clearFocus();
                        rangeViewHolder.titleTo_txt.clearFocus();

                        // A stored object missing one key leaves that field's current text in
                        // place; no dataStr empties both fields.
                        if (item.dataStr != null) {
                            JSONObject res = new JSONObject(item.dataStr);
                            if (res.has("from")) {
                                rangeViewHolder.titleFrom_txt.setText(res.getString("from"));
                            }
                            if (res.has("to")) {
                                rangeViewHolder.titleTo_txt.setText(res.getString("to"));
                            }
                        } else {
                            rangeViewHolder.titleFrom_txt.setText("");
                            rangeViewHolder.titleTo_txt.setText("");
                        }
                    } catch (JSONException ex) {
                        // intentionally empty block
                    }
                    break;
                case 9:
                    YoutubeViewHolder youtubeViewHolder = ((YoutubeViewHolder) holder);
                    cardView = youtubeViewHolder.cardView;
                    final TextInputEditText ytitle_txt = youtubeViewHolder.title_txt;
                    final ImageView youtube_thumbnail = youtubeViewHolder.youtube_thumbnail;
                    final ImageButton clear_btn = youtubeViewHolder.clear_btn;

                    // A stored thumbnail address in selectedData restores the locked preview with
                    // the saved link; otherwise the field is editable and the preview hidden.
                    if (item.selectedData != null && ! item.selectedData.isEmpty()) {
                        youtube_thumbnail.setVisibility(View.VISIBLE);
                        clear_btn.setVisibility(View.VISIBLE);
                        // Load placeholder to youtube thumbnail image
                        Ion.with(youtube_thumbnail)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load(item.selectedData);
                        ytitle_txt.setEnabled(false);
                        ytitle_txt.setText(item.dataStr);
                    } else {
                        ytitle_txt.setEnabled(true);
                        youtube_thumbnail.setVisibility(View.GONE);
                        clear_btn.setVisibility(View.GONE);
                    }
                    break;
                case 8:
                    PostAdHolder postAdHolder = ((PostAdHolder) holder);
                    postAdHolder.postad_btn.setText(item.title);

                    // Only the postad key shows the terms text, parsed from an HTML string
                    // resource, which opens the agreement page in the browser on tap.
                    if (item.key.equals("postad")) {
                        final Spanned text = Html.fromHtml(context.getResources().getString(R.string.terms_agreement));
                        postAdHolder.terms_agreement_txt.setText(text);
                        postAdHolder.terms_agreement_txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utilities.openURL(context, "https://www.autoportal.example/agreement/#point4");
                            }
                        });
                        postAdHolder.terms_agreement_txt.setVisibility(View.VISIBLE);
                    } else {
                        postAdHolder.terms_agreement_txt.setVisibility(View.GONE);
                    }
                    break;
                case 10:
                    TitleViewHolder titleViewHolder = ((TitleViewHolder) holder);
                    cardView = titleViewHolder.cardView;

                    // For this row the hint goes into the header above the field rather than into
                    // the field.
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    titleViewHolder.headerTitle_txt.setText(hintStr);
                    TextInputEditText ititle_txt = titleViewHolder.title_txt;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        ititle_txt.setText(item.dataStr);
                    } else {
                        ititle_txt.setText("");
                    }

                    if (item.inputType == 1) {
                        ititle_txt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.inputType == 3) {
                        ititle_txt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    } else if (item.inputType == 6) {
                        ititle_txt.setHint(hintStr);
                        titleViewHolder.headerTitle_txt.setVisibility(View.GONE);
                        ititle_txt.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        ititle_txt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    break;
                case 25:
                    LabelWithThumbViewHolder labelWithThumbViewHolder = ((LabelWithThumbViewHolder) holder);
                    labelWithThumbViewHolder.title_txt.setText(item.title);
                    JSONObject jsonObj = new JSONObject();
                
                    try {
                        // dataStr is parsed as JSON. A logo address takes priority; otherwise
                        // fuel, transmission and gear_box rows look up a bundled drawable named
                        // from key and id, so fuel with id 3 looks up fuel_3, shown 36 dp square.
                        jsonObj = new JSONObject(item.dataStr);
                        if (jsonObj.has("logo") && ! jsonObj.isNull("logo")) {
                            Ion.with(labelWithThumbViewHolder.thumb_ico)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .load(jsonObj.getString("logo"));
                        } else if (Arrays.asList("fuel", "transmission", "gear_box").contains(item.key)) {
                            Drawable dd = context.getResources().getDrawable(context.getResources().getIdentifier(item.key + "_" + jsonObj.getInt("id"), "drawable", context.getPackageName()));
                            ViewGroup.LayoutParams params = labelWithThumbViewHolder.thumb_ico.getLayoutParams();
                            params.height = Utilities.dpToPx(context, 36);
                            params.width = Utilities.dpToPx(context, 36);
                            labelWithThumbViewHolder.thumb_ico.setLayoutParams(params);
                            labelWithThumbViewHolder.thumb_ico.setBackground(dd);
                        }
                        
                    } catch (JSONException ex) {
                        // intentionally empty block
                    }
                    break;
                case 26:
                    SearchViewHolder searchViewHolder = ((SearchViewHolder) holder);

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        // A stored query is restored without submitting. With no query the
                        // suggestions are emptied as well.
                        searchViewHolder.searchView_txt.setQuery(item.dataStr, false);
                    } else {
                        searchViewHolder.adapterArray.clear();
                        searchViewHolder.adapter.notifyDataSetChanged();
                        searchViewHolder.searchView_txt.setQuery("", false);
                    }
                    // valStatus is reset here, so a search card is painted white in the background
                    // step below.
                    item.valStatus = "";

                    cardView = searchViewHolder.cardView;
                    break;
                case 23:
                    AddUserPhoneHolder addUserPhoneHolder = ((AddUserPhoneHolder) holder);
                    cardView = addUserPhoneHolder.cardView;
                    break;
                case 19:
                    VincodeViewHolder vincodeViewHolder = ((VincodeViewHolder) holder);
                    cardView = vincodeViewHolder.cardView;
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    vincodeViewHolder.hint_txt.setHint(hintStr);
                    TextInputEditText vincodeTitleTxt = vincodeViewHolder.input_txt;
                    vincodeViewHolder.vin_bonus_txt.setText(item.title);

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        vincodeTitleTxt.setText(item.dataStr);
                    } else {
                        vincodeTitleTxt.setText("");
                    }

                    // A non-null obj switches the upload icon to its filled form.
                    if (item.obj != null) {
                        vincodeViewHolder.upload_btn.setImageDrawable(resources.getDrawable(R.drawable.vin_camera_filled));
                    }
                    break;
                case 20:
                    PlateViewHolder plateViewHolder = ((PlateViewHolder) holder);
                    cardView = plateViewHolder.cardView;
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    plateViewHolder.hint_txt.setHint(hintStr);
                    TextInputEditText plateTitleTxt = plateViewHolder.input_txt;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        plateTitleTxt.setText(item.dataStr);
                    } else {
                        plateTitleTxt.setText("");
                    }
                    break;
                case 39:
                    ChooseLogoViewHolder chooseLogoViewHolder = ((ChooseLogoViewHolder) holder);
                    cardView = chooseLogoViewHolder.cardView;
                    // Uses the same required marker as the hints, shown here as the row title.
                    String title = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    chooseLogoViewHolder.title_txt.setText(title);

                    if (item.dataStr != null) {
                        // The image loads in the background and dataStr is nulled at once, so the
                        // image is fetched only once. Later binds leave whatever bitmap the view
                        // already shows.
                        Ion.with(((ChooseLogoViewHolder) holder).user_image_img)
                                .load(item.dataStr);
                        item.dataStr = null;
                    }
                    break;
                case 40:
                    ChooseBannerViewHolder chooseBannerViewHolder = ((ChooseBannerViewHolder) holder);
                    String bannerTitle = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    chooseBannerViewHolder.title_txt.setText(bannerTitle);

                    if (item.dataStr != null) {
                        // This uses the same one-shot background load as the logo row, so
                        // dataStr is consumed once the banner load starts.
                        Ion.with(((ChooseBannerViewHolder) holder).banner_img)
                                .load(item.dataStr);
                        item.dataStr = null;
                    }
                    break;
                case 41:
                    CompanyDescriptionViewHolder descriptionViewHolder2 = ((CompanyDescriptionViewHolder) holder);
                    cardView = descriptionViewHolder2.cardView;

                    String headerTitle = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    descriptionViewHolder2.headerTitle_txt.setText(headerTitle);

                    if (! item.title.isEmpty()) {
                        descriptionViewHolder2.description_txt.setHint(item.title);
                    }

                    if (item.dataStr != null) {
                        descriptionViewHolder2.description_txt.setText(item.dataStr);
                    }
                    break;
                case 42:
                    SocialLinkViewHolder socialLinkViewHolder = ((SocialLinkViewHolder) holder);
                    cardView = socialLinkViewHolder.cardView;
                    // The label shows the start of an address built from item.key, and the field
                    // holds the part typed after it.
                    socialLinkViewHolder.label_txt.setText("https://" + item.key + ".com/");
                    String socialHint = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    socialLinkViewHolder.headerTitle_txt.setText(socialHint);
                    TextInputEditText socialLinkTxt = socialLinkViewHolder.title_txt;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        socialLinkTxt.setText(item.dataStr);
                    } else {
                        socialLinkTxt.setText("");
                    }
                    
                    if (item.inputType == 1) {
                        socialLinkTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.inputType == 3) {
                        socialLinkTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    } else {
                        socialLinkTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    break;
                case 43:
                    TimePickerViewHolder timePickerViewHolder = ((TimePickerViewHolder) holder);
                    timePickerViewHolder.input_txt.setEnabled(item.isEnabled);
                    cardView = timePickerViewHolder.cardView;
                    String hintTxt = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    TextInputLayout selfTxt = timePickerViewHolder.hint_txt;
                    selfTxt.setHint(hintTxt);

                    Switch switch_btn = timePickerViewHolder.switch_btn;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        try {
                            JSONObject resObj = new JSONObject(item.dataStr);
                            // Binding sets the switch without a press, so the holder's listener
                            // only adjusts the time field's visibility.
                            switch_btn.setChecked((resObj.getInt("is_autoup") == 1) ? true : false);

                            // An empty autoup_time leaves whatever text the field already had.
                            if (! resObj.getString("autoup_time").isEmpty()) {
                                timePickerViewHolder.input_txt.setText(resObj.getString("autoup_time"));
                            }
                        } catch (JSONException ex) {
                            // intentionally empty block
                        }
                    }

                    // The clear icon needs both the flag and an enabled row.
                    if (item.isShowClearIcon && item.isEnabled) {
                        selfTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        selfTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }
                    
                    selfTxt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ItemObj item =  (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, item);
                        }
                    });
                    break;
                case 45:
                    ThumbWithSubtextViewHolder thumbWithSubtextViewHolder = ((ThumbWithSubtextViewHolder) holder);
                    JSONObject jsonResObj;
                    String end = "";
                    String begin = "";
                    String image = "";

                    try {
                        jsonResObj = new JSONObject(item.dataStr);
                        // A null end shows the generation_present string, and a null begin hides
                        // the range entirely. Begin 2010 with end 2016 gives 2010 - 2016; begin
                        // 2010 with a null end gives 2010, a dash, then that string.
                        end = (jsonResObj.isNull("end"))
                            ? context.getResources().getString(R.string.generation_present)
                            : jsonResObj.getString("end");
            
                        begin = (jsonResObj.isNull("begin")) ? "" : jsonResObj.getString("begin") + " - " + end;

                        thumbWithSubtextViewHolder.title_txt.setText(jsonResObj.getString("name"));
                        thumbWithSubtextViewHolder.subtitle_txt.setText(begin);
                        if (jsonResObj.has("image") && ! jsonResObj.isNull("image")) {
                            // image may be a nested object, in which case its medium entry is
                            // used, or a plain address string.
                            image = Utilities.isJsonObj(jsonResObj.getString("image"))
                                ? jsonResObj.getJSONObject("image").getString("medium")
                                : jsonResObj.getString("image");
                            
                            Ion.with(thumbWithSubtextViewHolder.thumbnail_img)
                                .placeholder(R.drawable.no_generation)
                                .error(R.drawable.no_generation)
                                .load(image);
                        } else {
                            // Without an image, a bundled drawable named from key and id is shown
                            // instead.
                            Drawable dd = context.getResources().getDrawable(context.getResources().getIdentifier(item.key + "_" + jsonResObj.getInt("id"), "drawable", context.getPackageName()));
                            thumbWithSubtextViewHolder.thumbnail_img.setImageDrawable(dd);
                        }

                        // item.obj, turned into a string, becomes the ratio of
                        // constraint_holder_lt; the current constraints are cloned, changed and
                        // applied back.
                        if (item.obj != null) {
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(thumbWithSubtextViewHolder.constraint_lt);
                            constraintSet.setDimensionRatio(R.id.constraint_holder_lt, String.valueOf(item.obj));
                            constraintSet.applyTo(thumbWithSubtextViewHolder.constraint_lt);
                        }
                    } catch (JSONException ex) {
                        // intentionally empty block
                    }
                    break;
                case 46:
                    MileageViewHolder mileageViewHolder = ((MileageViewHolder) holder);
                    cardView = mileageViewHolder.cardView;
                    hintStr = (item.isRequired) ? item.hint + " " + resources.getString(R.string.asteriskred) : item.hint;
                    mileageViewHolder.hint_txt.setHint(hintStr);
                    TextInputEditText mileageTitleTxt = mileageViewHolder.input_txt;
                    SegmentedGroup mileage_unit_sg = mileageViewHolder.mileage_unit_sg;
                    
                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        try {
                            JSONObject resObj = new JSONObject(item.dataStr);

                            // check fires the group listener when the selection changes, which
                            // resends the current text. setText below then fires the watcher,
                            // which rounds the value and sends it again.
                            if (resObj.has("selectedIndex")) {
                                int selectedIndex = (resObj.getInt("selectedIndex") == 0) ? R.id.km_btn : R.id.miles_btn;
                                mileage_unit_sg.check(selectedIndex);
                            }

                            mileageTitleTxt.setText(resObj.getString("value"));
                        } catch (JSONException ex) {
                            // intentionally empty block
                        }
                    } else {
                        mileageTitleTxt.setText("");
                    }
                    break;
                case 47:
                    AverageViewHolder averageViewHolder = ((AverageViewHolder) holder);
                    cardView = averageViewHolder.cardView;
                    TextView average_txt = averageViewHolder.title_txt;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        // dataStr is treated as HTML markup.
                        average_txt.setText(Html.fromHtml(item.dataStr));
                    } else {
                        average_txt.setText("");
                    }
                    break;
                case 48:
                    final BodyMapViewHolder bodyMapHolder = ((BodyMapViewHolder) holder);
                    JSONObject jsonRes;
                    cardView = bodyMapHolder.cardView;
                    WebView webview = bodyMapHolder.webview;

                    try {
                        // The body map is built only on the first bind that has data. Setting
                        // item.obj afterwards makes later binds of this item skip the block and
                        // keep the same AdCarBodyMap.
                        if (item.obj == null && item.dataStr != null) {
                            jsonRes = new JSONObject(item.dataStr);
                            final AdCarBodyMap adCarBodyMap = new AdCarBodyMap(jsonRes, webview, context);

                            JSONObject selected_data = (item.selectedData != null) ? new JSONObject(item.selectedData) : new JSONObject();
                            // filterStr must hold an integer for loadBody. selectedData is parsed
                            // as JSON or replaced by an empty object.
                            adCarBodyMap.loadBody(Integer.valueOf(item.filterStr), selected_data, true);
                            item.obj = adCarBodyMap;

                            // Each change reported by the body map is stored as a JSON string in
                            // selectedData and reported for the bind-time position.
                            adCarBodyMap.setCallback((val, jsonObject) -> {
                                final ItemObj bodyMapItem = (ItemObj) filteredList.values().toArray()[position];
                                bodyMapItem.selectedData = jsonObject.toString();
                                bodyMapItem.obj = adCarBodyMap;
                                onClick.onItemClick(position, bodyMapItem);
                            });

                            bodyMapHolder.select_all_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The select-all link opens the body map's edit dialog with an
                                    // empty string, an empty object and true.
                                    adCarBodyMap.showEditBodyMapDialog("", new JSONObject(), true);
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        // Intentionally empty
                    }
                    break;
                default:
                    break;
            }

            if (cardView != null) {
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();

                
                // rowPosition sets the card margins, with m as margin_s: 1 gives m, 2, m, 0; 2
                // gives m, 0, m, 2; 3 gives 2 above and below; 4 gives m on top; 5 gives nine
                // times m below; 6 gives none; 7 gives only m below; any other value gives side
                // margins only. With m = 8 px, rowPosition 5 sets 8, 0, 8, 72.
                if (item.rowPosition == 1) {
                    layoutParams.setMargins(margins, 2, margins, 0);
                } else if (item.rowPosition == 4) {
                    layoutParams.setMargins(margins, margins, margins, 0);
                } else if (item.rowPosition == 2) {
                    layoutParams.setMargins(margins, 0, margins, 2);
                } else if (item.rowPosition == 5) {
                    layoutParams.setMargins(margins, 0, margins, margins * 9);
                } else if (item.rowPosition == 3) {
                    layoutParams.setMargins(margins, 2, margins, 2);
                } else if (item.rowPosition == 6) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else if (item.rowPosition == 7) {
                    layoutParams.setMargins(0, 0, 0, margins);
                } else {
                    layoutParams.setMargins(margins, 0, margins, 0);
                }

                // requestLayout makes the new margins take effect.
                cardView.requestLayout();
                // An error valStatus tints the card; any other value sets white again, since a
                // recycled card may still carry the tint from another row.
                if (item.valStatus.equals("error")) {
                    cardView.setBackgroundColor(resources.getColor(R.color.error_fill));
                } else {
                    cardView.setBackgroundColor(resources.getColor(R.color.white));
                }
            }

            // A row is selected when the item's selectedIndex equals this position.
            holder.itemView.setSelected(item.selectedIndex == position);
            // Hidden rows are both GONE and given zero-size layout params so they take no space.
            // Visible rows get full width and wrap-content height back, which undoes an earlier
            // hide on a reused holder.
            if (item.isHidden) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(
                    new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                );
            }
        }
    }

    /**
     * Counts the shown rows, not the full list.
     */
    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * A new Filter is built on each call, and both of its methods read the adapter's fields
     * directly.
     */
    @Override
    public Filter getFilter() {
        // Filtering runs on a worker thread in performFiltering, which only builds the result.
        // publishResults then assigns it to filteredList on the main thread and refreshes every
        // row.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString();

                LinkedHashMap<String, ItemObj> result;
                // An empty query restores the full map itself, not a copy.
                if (query.isEmpty()) {
                    result = list;
                } else {
                    LinkedHashMap<String, ItemObj> resultMap = new LinkedHashMap<>();
                    
                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {
                        ItemObj obj = entry.getValue();

                        // Make and model keys, unless they contain anychoice, are split on __.
                        // Such an entry is kept only when no entry with the same first and third
                        // parts under popular or all is already in the result, so an item listed
                        // in both sections appears once. With make__popular__7 already kept, a
                        // matching make__all__7 is skipped.
                        if ((obj.key.contains("make") || obj.key.contains("model")) && !obj.key.contains("anychoice")) {
                            String[] keyArr = obj.key.split("__");
                            // Headers (type 0) never match, and titles are compared as
                            // case-insensitive substrings.
                            if (obj.type != 0 && obj.title.toLowerCase().contains(query.toLowerCase()) && keyArr.length > 1 && !resultMap.containsKey(keyArr[0] + "__popular__" + keyArr[2]) && !resultMap.containsKey(keyArr[0] + "__all__" + keyArr[2])) {
                                // Kept entries keep their original key and the iteration order of
                                // list.
                                resultMap.put(obj.key, obj);
                            }
                        } else {
                            if (obj.type != 0 && obj.title.toLowerCase().contains(query.toLowerCase())) {
                                resultMap.put(obj.key, obj);
                            }
                        }
                    }       

                    result = resultMap;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering only ever puts a LinkedHashMap in
                // values.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Single outlet for every row event. position is the adapter index, or -1 for the clear
     * actions of select, time picker and range rows, and item is the ItemObj already updated by
     * the holder.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj item);
    }

    /**
     * Must be called before users interact with rows, since every listener calls onClick without
     * checking it for null.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
