/*
 * Hosts the option list in a bottom sheet and turns the adapter's row events into calls on a
 * CallbackClass, which must be set before any tap. Radio and thumbnail taps are forwarded at once.
 * Checkbox changes only edit a selection array shared with the adapter, and the Done button sends
 * that selection as a string in itemObj.selectedData. Lists of more than 30 rows open fully
 * expanded with a search box that filters the adapter.
 */
package com.selbevia.mashinakg.common;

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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomFragment extends BottomSheetDialogFragment implements BottomSheetCustomAdapter.OnItemClicked {
    /**
     * Built in the constructor, so it exists with its listener before any view is made.
     */
    private final BottomSheetCustomAdapter adapter;
    private CallbackClass callback;
    private RecyclerView recyclerView;
    private View rootView;
    private ItemObj itemObj;
    private final Activity context;
    /**
     * Working copy of the checkbox selection. The adapter holds this same array, so rows rebound
     * after an add or remove show the new state.
     */
    private JSONArray selectedData;
    private TextView title_txt;
    private SearchView searchView;

    public interface CallbackClass {
        void bottomSheetItemClicked(ItemObj itemObj, int selectedCallbackIndex, JSONObject jsonObject);
    }

    /**
     * The system re-creates a shown sheet through this after a rotation or a process restore. That
     * copy has lost its item, list and callback, so onCreate closes it.
     */
    public BottomSheetCustomFragment() {
        this(new ItemObj("", "", 0, "", false, false, -1), new JSONArray(), null);
    }

    public BottomSheetCustomFragment(ItemObj obj, JSONArray selAdData, Activity c) {
        itemObj = obj;
        context = c;
        try {
            // itemObj.selectedData holds the selection as JSON text. A null value starts an empty
            // list, and text that fails to parse leaves this field null.
            selectedData = obj.selectedData != null ? new JSONArray(obj.selectedData) : new JSONArray();
        } catch (JSONException e) {
        }
        adapter = new BottomSheetCustomAdapter(context, selAdData, obj, selectedData);
        adapter.setOnClick(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bottom_sheet_custom, container, false);
        searchView = rootView.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        title_txt = rootView.findViewById(R.id.title_txt);
        title_txt.setText(itemObj.hint);
        ImageButton close_btn = (ImageButton) rootView.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(view -> dismiss());
        // Only checkbox lists (input type 2) get the Done button, because their changes are
        // collected and sent together rather than on each tap.
        if (itemObj.inputType == 2) {
            ImageButton done_btn = rootView.findViewById(R.id.done_btn);
            done_btn.setVisibility(View.VISIBLE);
            done_btn.setOnClickListener(view -> done());
        }

        searchView.setOnClickListener(view -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Runs the filter on submit as well as on each change. Returning false leaves
                // SearchView's own handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return rootView;
    }

    /**
     * Uses title_txt, so it may only be called after onCreateView has run.
     */
    public void setData(JSONArray adArray, ItemObj obj) {
        itemObj = obj;
        title_txt.setText(itemObj.hint);
        adapter.setData(adArray);
        adapter.notifyDataSetChanged();
    }

    public void setCallback(final CallbackClass cb) {
        this.callback = cb;
    }

    @Override
    public void onItemClick(int position, JSONObject jsonObject) {
        callback.bottomSheetItemClicked(itemObj, position, jsonObject);
    }

    @Override
    public void onItemClick(int position, JSONObject jsonObject, RadioButton radioButton) {
        // Kept on the item so the adapter can uncheck this button when it later binds the row at
        // selectedIndex.
        itemObj.obj = radioButton;
        callback.bottomSheetItemClicked(itemObj, position, jsonObject);
    }

    @Override
    public void onItemClick(int position, JSONObject jsonObject, CheckBox checkBox) {
        try {
            // A checked box adds its object unless an equal one is already present. An unchecked
            // box removes the matching entry if one is found, so unticking twice does nothing
            // more.
            if (jsonObject.getBoolean("status")) {
                if (!Utilities.isContainJsonObj(jsonObject, selectedData))
                    selectedData.put(jsonObject);
            } else {
                int index = Utilities.getIndexInJsonArray(jsonObject, selectedData);
                if (index >= 0)
                    selectedData.remove(index);
            }
        } catch (JSONException e) {
        }
    }

    private void done() {
        // The whole selection goes back as JSON text, together with the item's adapterPosition and
        // an empty object in place of a row.
        itemObj.selectedData = selectedData.toString();
        callback.bottomSheetItemClicked(itemObj, itemObj.adapterPosition, new JSONObject());
    }

    @Override
    public void onStart() {
        super.onStart();
        // getItemCount counts the shown rows, which are the full list at this point unless a
        // filter has already run.
        if (adapter.getItemCount() > 30) {
            searchView.setVisibility(View.VISIBLE);
            View bottomSheet = ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);
            }
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

    }
}
