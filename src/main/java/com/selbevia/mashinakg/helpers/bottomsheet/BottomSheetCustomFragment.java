/*
 * Shows a picker in a bottom sheet over the rows of a JSON array, using BottomSheetCustomAdapter
 * for the list and its search. Radio and thumbnail rows report straight to the CallbackClass.
 * Checkbox rows only edit selectedData, an array the adapter holds too, until the done button
 * writes it back to itemObj.selectedData as a JSON string and calls the callback once. setCallback
 * has to run before the sheet takes clicks, and setData only after its view exists.
 */
package com.selbevia.mashinakg.helpers.bottomsheet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomFragment extends BottomSheetDialogFragment implements BottomSheetCustomAdapter.OnItemClicked {
    /**
     * Null when the system re-creates the sheet through the no-argument constructor.
     */
    private final Activity context;
    private final BottomSheetCustomAdapter adapter;
    private CallbackClass callback;
    private ItemObj itemObj;
    /**
     * Working selection; the adapter holds this same array, so rebinding shows each edit made
     * here.
     */
    private JSONArray selectedData;
    private TextView title_txt;
    private SearchView searchView;

    /**
     * The system re-creates a shown sheet through this after a rotation or a process restore. That
     * copy has lost its item, list and callback, so onCreate closes it.
     */
    public BottomSheetCustomFragment() {
        this(new ItemObj("", "", 0, "", false, false, -1), new JSONArray(), null);
    }

    /**
     * data is the list shown; itemObj supplies the input type, the hint used as title, the saved
     * selection and the positions reported back.
     */
    public BottomSheetCustomFragment(ItemObj itemObj, JSONArray data, Activity context) {
        this.itemObj = itemObj;
        this.context = context;
        try {
            // A fresh array is parsed from the saved string, so edits reach itemObj.selectedData
            // only when done runs.
            this.selectedData = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
        } catch (JSONException e) {
        }
        adapter = new BottomSheetCustomAdapter(this.context, data, itemObj, this.selectedData);
        adapter.setOnClick(this);
    }

    public interface CallbackClass {
        void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject object);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        // A saved state means the system re-created the sheet, as described on the no-argument
        // constructor.
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sheet_custom, container, false);
        searchView = view.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        RecyclerView rv = view.findViewById(R.id.recycleView);
        rv.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(context);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv.getContext(), lm.getOrientation());

        rv.addItemDecoration(dividerItemDecoration);
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        title_txt = view.findViewById(R.id.title_txt);
        title_txt.setText(itemObj.hint);
        ImageButton close_btn = view.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(v -> {
            this.dismiss();
        });
        // Only the checkbox types, which gather several choices, get a done button; the other
        // types finish through the callback on a single click.
        if (itemObj.inputType == 2 || itemObj.inputType == 7) {
            ImageButton done_btn = view.findViewById(R.id.done_btn);
            done_btn.setVisibility(View.VISIBLE);
            done_btn.setOnClickListener(v -> {
                done();
            });
        }
        searchView.setOnClickListener(view1 -> {
            searchView.setIconified(false);
        });
        // Both submitting and each text change refilter; returning false keeps the SearchView's
        // own handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return false;
            }
        });
        return view;
    }

    /**
     * title_txt is assigned in onCreateView, so this must run after the view exists; see the
     * adapter's setData for when the new rows appear.
     */
    public void setData(JSONArray data, ItemObj itemObj) {
        this.itemObj = itemObj;
        title_txt.setText(itemObj.hint);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    public void setCallback(CallbackClass cb) {
        callback = cb;
    }

    @Override
    public void onItemClick(int position, JSONObject item) {
        callback.bottomSheetItemClicked(itemObj, position, item);
    }

    @Override
    public void onItemClick(int position, JSONObject item, RadioButton radioButton) {
        // Kept on itemObj so the adapter can uncheck this button when the saved row is bound
        // again.
        itemObj.obj = radioButton;
        callback.bottomSheetItemClicked(itemObj, position, item);
    }

    @Override
    public void onItemClick(int position, JSONObject item, CheckBox checkBox) {
        try {
            // Checking adds the item unless Utilities.isContainJsonObj finds it already present,
            // so repeated events add no duplicates. Unchecking removes it at the index
            // Utilities.getIndexInJsonArray returns, and does nothing when that index is negative.
            if (item.getBoolean("status")) {
                if (!Utilities.isContainJsonObj(item, selectedData)) {
                    selectedData.put(item);
                }
            } else {
                int removeIndex = Utilities.getIndexInJsonArray(item, selectedData);
                if (removeIndex >= 0) {
                    selectedData.remove(removeIndex);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The callback gets itemObj.adapterPosition and an empty object, so it has to read the choice
     * from itemObj.selectedData.
     */
    private void done() {
        // Finish filter
        itemObj.selectedData = selectedData.toString();
        callback.bottomSheetItemClicked(itemObj, itemObj.adapterPosition, new JSONObject());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Long lists get a search field and open expanded at full height
        if (adapter.getItemCount() > 30) {
            searchView.setVisibility(View.VISIBLE);
            final int FULL_HEIGHT = ViewGroup.LayoutParams.MATCH_PARENT;
            View view = ((BottomSheetDialog) getDialog()).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (view != null) {
                BottomSheetBehavior.from(view).setState(BottomSheetBehavior.STATE_EXPANDED);
                // With collapsing skipped, dragging the sheet down closes it instead of stopping
                // at half height.
                BottomSheetBehavior.from(view).setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = FULL_HEIGHT;
                view.setLayoutParams(layoutParams);
            }
            // Lets the dialog window extend outside the screen bounds.
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }


    }
}
