/*
 * Shows one page of selectable entries as a list, built from a JSON array into a LinkedHashMap of
 * ItemObj rows that the adapter displays. The page is created with a title, a key, a type key and
 * an optional serialized ItemObj whose array fills the list when the view is created. Later fills
 * come through the activity-scoped ListViewModel: the selected stream supplies a JSON object from
 * which the array under this page's key is read, while the other stream supplies an array that is
 * used only when its key matches. Tapping a row clears the earlier mark and publishes the tapped
 * row as the selected value.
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
import com.selbevia.mashinakg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListFragment extends PageFragment implements RecycleItemObjHashListAdapter.OnItemClicked {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TYPE = "type_key";
    private static final String ARG_KEY = "key";
    private static final String ARG_DATA = "passedItemObj";

    private RecycleItemObjHashListAdapter adapter;
    private RecyclerView recyclerView;

    private LinkedHashMap<String, ItemObj> items;
    private String title, key, type_key;
    private ItemObj itemObj, passedItemObj;
    private ListViewModel viewModel;

    public static ItemListFragment newInstance(String title, String key, ItemObj passedItemObj, String typeKey) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_KEY, key);
        args.putString(ARG_TYPE, typeKey);
        // Stored only when given, so onCreate reads back null and the initial fill is skipped.
        if (passedItemObj != null) args.putSerializable(ARG_DATA, passedItemObj);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments each string falls back to an empty string.
        this.title = getArguments() != null ? getArguments().getString(ARG_TITLE) : "";
        this.key = getArguments() != null ? getArguments().getString(ARG_KEY) : "";
        this.type_key = getArguments() != null ? getArguments().getString(ARG_TYPE) : "";
        this.passedItemObj = getArguments() != null ? (ItemObj) getArguments().getSerializable(ARG_DATA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_itemlist, container, false);

        recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Change animations are off so rows redrawn by notifyItemChanged in onItemClick swap
        // without a fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // This map is passed to the adapter and later cleared and refilled in place by setData.
        items = new LinkedHashMap<>();
        adapter = new RecycleItemObjHashListAdapter(getActivity(), items);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);


        // A parse failure is ignored and leaves the list empty.
        if (passedItemObj != null) {
            try {
                setData(new JSONArray(passedItemObj.dataStr), passedItemObj.type, passedItemObj.obj);
            } catch (JSONException e) {
            }
        }

        // Scoped to the activity, so all pages and the host share one ListViewModel instance.
        viewModel = new ViewModelProvider(getActivity()).get(ListViewModel.class);

        viewModel.getSelected().observe(getViewLifecycleOwner(), itemObj -> {
            try {
                // Reacts only when the published JSON object has an entry under this page's key; a
                // page keyed "year" takes the array stored at "year".
                if (itemObj.dataStr != null && new JSONObject(itemObj.dataStr).has(this.key))
                    setData(new JSONObject(itemObj.dataStr).getJSONArray(this.key), itemObj.type, itemObj.obj);
            } catch (JSONException e) {
            }
        });

        viewModel.getTSelected().observe(getViewLifecycleOwner(), itemObj -> {
            try {
                JSONArray data = new JSONArray(itemObj.dataStr);
                // Every page receives each value, but only the page whose key equals the value's
                // key reloads; a malformed array string is ignored by all pages.
                if (this.key.equals(itemObj.key)) {
                    setData(data, itemObj.type, itemObj.obj);
                }
            } catch (JSONException e) {
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Rebuilds the map from scratch, keying rows by this page's key plus the index, so key "make"
     * gives "make_0", "make_1"; insertion order is the row order.
     */
    public void setData(JSONArray data, int type, Object obj) {
        items.clear();
        try {
            if (type_key.equals("part")) {
                String key_any = getResources().getString(R.string.whatever_any_choice);
                // On "part" pages an any-choice row is stored first under the bare key, so it
                // heads the list.
                ItemObj items_any = new ItemObj("", key_any, 5, key + "__anychoice", true, true, -1);
                items.put(this.key, items_any);
            }
            // With an empty array the map is still cleared and holds at most the any-choice row,
            // and the adapter is only notified.
            if (data.length() > 0) {
                // Years arrive as plain values; wrap each one as an id/name object
                if (this.key.equals("year")) {
                    JSONArray data2 = new JSONArray();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jo = new JSONObject();
                        // Input [2010, 2011] becomes two objects with equal id and name, so the
                        // loop below reads the same fields for every page.
                        jo.put("id", data.get(i));
                        jo.put("name", data.get(i));
                        data2.put(jo);
                    }
                    data = data2;
                }

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    ItemObj itemObj = new ItemObj("", item.getString("name"), type, this.key, false, false, -1);
                    // The row keeps its whole JSON object, so its id and other fields travel with
                    // it when it is selected.
                    itemObj.dataStr = item.toString();
                    itemObj.obj = obj;
                    items.put(this.key + "_" + i, itemObj);
                }
                adapter.setData(items);
            }
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
        }
    }

    /**
     * Redraws from the current map without rebuilding it, for when entries were changed in place.
     */
    public void refreshListing() {
        adapter.setData(items);
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // Tapping the row that is already selected sets its mark and then resets it to -1 through
        // this.itemObj, so a second tap unmarks it.
        item.selectedIndex = position;

        if (this.itemObj != null && item.selectedIndex > -1) {
            this.itemObj.selectedIndex = -1;
            adapter.notifyItemChanged(this.itemObj.adapterPosition);
        }

        this.itemObj = item;
        // This also reaches this page's own selected-stream observer, which reloads only if the
        // row's JSON contains this page's key.
        viewModel.select(this.itemObj);

        adapter.notifyItemChanged(item.adapterPosition);
    }
}
