/*
 * Shows a tabbed list of generations driven by the activity-scoped ListViewModel. Each selected
 * item's dataStr is parsed as a JSON object, and every key becomes a tab labelled by that entry's
 * "name". The first entry's "generation" array fills the RecyclerView, and switching tabs reloads
 * the list from the same parsed object through setData. Row clicks add or remove the row's JSON in
 * selectedData by its "status" flag, then publish the clicked item back through viewModel.select.
 */
package com.selbevia.mashinakg.search;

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
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.postad.ListViewModel;
import com.selbevia.mashinakg.postad.PageFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerationListFragment extends PageFragment implements RecycleItemObjHashListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener {
  private RecyclerView recyclerView;
  private RecycleItemObjHashListAdapter adapter;
  private LinkedHashMap<String, ItemObj> items;
  private TabLayout myTab;
  private String title, key;
  private ItemObj itemObj;
  private JSONObject dataObj;
  private JSONArray selectedData;
  private ListViewModel viewModel;

  public GenerationListFragment() {
  }

  /**
   * The item is stored only when non-null; onCreate reads back just title and key.
   */
  public static GenerationListFragment newInstance(String title, String key, ItemObj itemObj) {
    GenerationListFragment fragment = new GenerationListFragment();
    Bundle bundle = new Bundle();
    bundle.putString("title", title);
    bundle.putString("key", key);
    if (itemObj != null) {
      bundle.putSerializable("passedItemObj", itemObj);
    }
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, both title and key fall back to an empty string.
    title = getArguments() != null ? getArguments().getString("title") : "";
    key = getArguments() != null ? getArguments().getString("key") : "";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_generation_list, container, false);
    recyclerView = v.findViewById(R.id.recycleView);
    recyclerView.setHasFixedSize(true);
    myTab = v.findViewById(R.id.tabLayout);
    myTab.setOnTabSelectedListener(this);
    myTab.setTabGravity(TabLayout.GRAVITY_FILL);

    LinearLayoutManager manager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(manager);
    DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
    itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
    recyclerView.addItemDecoration(itemDecoration);
    // Change animations are off so that notifyDataSetChanged redraws rows in place rather than
    // cross-fading them.
    recyclerView.getItemAnimator().setChangeDuration(0);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    // This same map is passed to the adapter, and setData later clears and refills it.
    items = new LinkedHashMap<String, ItemObj>();
    adapter = new RecycleItemObjHashListAdapter(getActivity(), items);
    adapter.setOnClick(this);
    recyclerView.setAdapter(adapter);

    viewModel = new ViewModelProvider(getActivity()).get(ListViewModel.class);
    // Each emission rebuilds every tab from scratch, and the list shows the first entry's
    // generations.
    viewModel.getTSelected().observe(getViewLifecycleOwner(), itemObj -> {
      try {
        this.itemObj = itemObj;
        dataObj = new JSONObject(itemObj.dataStr);
        JSONObject itemDataObj;
        Iterator<String> keys = dataObj.keys();
        String nString;
        int count = 0;
        // The first tab is added before setData runs, so setData's lookup of the selected tab's
        // tag finds it; each tag must parse as an integer there.
        myTab.removeAllTabs();
        while (keys.hasNext()) {
          nString = keys.next();
          itemDataObj = dataObj.getJSONObject(nString);
          TabLayout.Tab tab = myTab.newTab().setText(itemDataObj.getString("name"));
          tab.setTag(nString);
          myTab.addTab(tab);
          if (count == 0) {
            setData(itemDataObj.getJSONArray("generation"), itemObj.type, itemObj.obj);
          }
          count++;
        }
        // For example, {"5":{...}} gives count 1, so the bar is hidden; an empty object (count 0)
        // hides it too.
        if (count <= 1) {
          myTab.setVisibility(View.GONE);
        } else {
          myTab.setVisibility(View.VISIBLE);
        }
      } catch (JSONException je) {
      }
    });
    return v;
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Each element gets "model_id" from the selected tab's tag and is keyed key_i. For example, key
   * "gen", tag "12" and two elements give "gen_0" and "gen_1", both with model_id 12. The
   * selection is restored from itemObj.selectedData, or starts empty.
   */
  private void setData(JSONArray modelsObj, int type, Object obj) {
    items.clear();
    try {
      selectedData = itemObj != null && itemObj.selectedData != null ?
        new JSONArray(itemObj.selectedData) : new JSONArray();
      if (adapter != null) {
        adapter.setSelectedData(selectedData);
      }
      ItemObj it;
      if (modelsObj.length() > 0) {
        for (int i = 0; i < modelsObj.length(); i++) {
          JSONObject item = modelsObj.getJSONObject(i);
          item.put("model_id", Integer.valueOf(myTab.getTabAt(myTab.getSelectedTabPosition()).getTag().toString()));
          it = new ItemObj("", item.getString("name"), type, key, false, false, -1);
          it.dataStr = item.toString();
          it.obj = obj;
          items.put(key + "_" + i, it);
        }
        // With an empty array, the cleared map is not handed over, but the refresh below still
        // runs.
        adapter.setData(items);
      }
      // Dropping pooled holders stops old rows from being reused with stale selection state.
      recyclerView.getRecycledViewPool().clear();
      adapter.notifyDataSetChanged();
    } catch (JSONException je) {
      // If parsing fails partway, the entries already added are still shown.
      adapter.setData(items);
      adapter.notifyDataSetChanged();
    }
  }

  public void setSelectedData(JSONArray data) {
    if (data.length() < 1) {
      // An empty array clears the stored string, so the next setData starts from a fresh empty
      // array; itemObj must be set here.
      itemObj.selectedData = null;
    }
    selectedData = data;
    adapter.setSelectedData(data);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    // A missing key or "generation" array yields an empty list, reusing type and obj from the last
    // emission.
    try {
      String nString = tab.getTag().toString();
      JSONObject itemDataObj = dataObj.getJSONObject(nString);
      setData(itemDataObj.getJSONArray("generation"), itemObj.type, itemObj.obj);
    } catch (JSONException je) {
      setData(new JSONArray(), itemObj.type, itemObj.obj);
    }
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  @Override
  public void onItemClick(int position, ItemObj item) {
    try {
      JSONObject jsonObj = new JSONObject(item.dataStr);
      if (jsonObj.getBoolean("status")) {
        // A true "status" appends the row only once; false removes its first match, if any.
        if (!Utilities.isContainJsonObj(jsonObj, selectedData)) {
          selectedData.put(jsonObj);
        }
      } else {
        int indexx = Utilities.getIndexInJsonArray(jsonObj, selectedData);
        if (indexx >= 0) {
          selectedData.remove(indexx);
        }
      }
      item.selectedData = selectedData.toString();
      if (itemObj != null) {
        // When the clicked row carries an index, the previous item's selectedIndex is reset to -1
        // before it is replaced.
        if (item.selectedIndex > -1) {
          itemObj.selectedIndex = -1;
        }
      }
      itemObj = item;
      viewModel.select(itemObj);
    } catch (JSONException je) {

    }
  }

}
