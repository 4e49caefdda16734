/*
 * Turns JSON arrays into an ordered map of list rows, shows them through
 * RecycleItemObjHashListAdapter and passes each tapped row to a ListViewModel shared by the
 * activity. The items map and the selectedData array are shared with the adapter; setCustomData
 * swaps in a new selectedData, so refreshListing must follow it. refreshListing and
 * setSelectedData need the adapter and RecyclerView, which exist only after onCreateView. Checkbox
 * taps edit selectedData in place and copy it into the tapped item before it is sent on.
 */
package com.selbevia.mashinakg.postad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list page in two sections, "popular" then "all". The "make" page lists the makes of its type
 * at once; any other page stays empty until setCustomData fills it (the models of a make, as
 * checkbox rows after a "select all" row). Row keys are "<key>__<section>__<id>", so the part
 * before the first "__" is always the page key.
 */
public class SegmentListFragment extends PageFragment implements RecycleItemObjHashListAdapter.OnItemClicked {

    private RecyclerView recyclerView;
    private RecycleItemObjHashListAdapter adapter;
    /**
     * Insertion order is display order. Since the section is part of each row key, an id present
     * in both lists gives two rows, while an id repeated within one list replaces its row but
     * keeps the first position.
     */
    private LinkedHashMap<String, ItemObj> items;
    private String title, key;
    private int typeId;
    private ItemObj itemObj;
    /**
     * Holds the JSON objects of the checked rows; setCustomData and setSelectedData replace it
     * with a new array rather than editing it.
     */
    private JSONArray selectedData = new JSONArray();
    private ListViewModel viewModel;

    public static SegmentListFragment newInstance(String title, String key, int typeId, String typeKey) {
        SegmentListFragment fragment = new SegmentListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("key", key);
        args.putInt("type_id", typeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the key is empty and the type is 1, so the "make" branch in
        // onCreateView is skipped and the page stays empty.
        title = getArguments() != null ? getArguments().getString("title") : "";
        key = getArguments() != null ? getArguments().getString("key") : "";
        typeId = getArguments() != null ? getArguments().getInt("type_id") : 1;
        items = new LinkedHashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.make_list_fragment, container, false);

        recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new RecycleItemObjHashListAdapter(getActivity(), items, selectedData);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        // Scoped to the activity, so every page of the pager reaches the same ListViewModel.
        viewModel = new ViewModelProvider(getActivity()).get(ListViewModel.class);

        if (key.equals("make")) {
            SharedData app = (SharedData) getActivity().getApplication();
            // Row type 25 and a null itemObj mean no select-all row and an empty selection.
            setCustomData(app.getMakesPopular(typeId), app.getMakesAll(typeId), 25, null);
            refreshListing();
        }

        return view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Rebuilds the rows from the two lists. Checkbox rows (type 12) come after a "select all" row
     * and start checked from itemObj.selectedData.
     */
    public void setCustomData(JSONArray popular, JSONArray all, int rowType, ItemObj itemObj) {
        this.itemObj = itemObj;
        items.clear();
        try {
            // The selection is parsed from the item's string copy; if that string is not valid
            // JSON, the try ends here and the page has no rows.
            selectedData = itemObj != null && itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
            if (rowType == 12) {
                items.put(key + "__selectall", new ItemObj("", getResources().getString(R.string.select_all), 5, key + "__selectall", true, true, -1));
            }
            addSection(popular, "popular", R.string.popular, rowType);
            addSection(all, "all", R.string.all_choice, rowType);
        } catch (JSONException e) {
        }
    }

    /**
     * Adds a header keyed by the bare section name, then one row per object; null or empty data
     * adds neither. For example, key "model", section "popular" and id 7 give the key
     * "model__popular__7".
     */
    private void addSection(JSONArray data, String section, int headerRes, int rowType) throws JSONException {
        if (data == null || data.length() < 1) return;
        items.put(section, new ItemObj("", getResources().getString(headerRes), 0, section, true, true, -1));
        for (int i = 0; i < data.length(); i++) {
            // An object lacking "id" or "name" throws to setCustomData's catch: rows added before
            // it stay, and the rest, including the whole "all" section when this is "popular", are
            // skipped.
            JSONObject obj = data.getJSONObject(i);
            String rowKey = key + "__" + section + "__" + obj.getInt("id");
            ItemObj row = new ItemObj("", obj.getString("name"), rowType, rowKey, true, true, -1);
            row.dataStr = obj.toString();
            items.put(rowKey, row);
        }
    }

    public void refreshListing() {
        adapter.setData(items);
        adapter.setSelectedData(selectedData);
        // Pooled row views are discarded, so every row is bound from a new view after a rebuild.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * data must not be null. The adapter gets this same array, and later checkbox taps edit it in
     * place.
     */
    public void setSelectedData(JSONArray data) {
        // An empty selection also clears the one stored on the item, so the next setCustomData
        // starts unchecked.
        if (data.length() < 1 && itemObj != null) {
            itemObj.selectedData = null;
        }
        selectedData = data;
        adapter.setSelectedData(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            // A checkbox row reports its new state in dataStr; the whole selection travels with
            // the item.
            if (item.type == 12) {
                JSONObject jsonObj = new JSONObject(item.dataStr);
                if (jsonObj.getBoolean("status")) {
                    if (!Utilities.isContainJsonObj(jsonObj, selectedData)) {
                        selectedData.put(jsonObj);
                    }
                } else {
                    // An object not in the selection gives a negative index, so unchecking a row
                    // that was never selected changes nothing.
                    int index = Utilities.getIndexInJsonArray(jsonObj, selectedData);
                    if (index >= 0) {
                        selectedData.remove(index);
                    }
                }
                item.selectedData = selectedData.toString();
            }
            // Every tapped row reaches the view model, checkbox or not; a JSONException above
            // skips this call.
            viewModel.select(item);
        } catch (JSONException e) {
        }
    }
}
