/*
 * Shows a searchable picker built from the ItemObj in the launching Intent and returns the choice
 * to the caller as an ItemObj result. onCreate flattens JSON data into an ordered map of header
 * and choice rows, hands it and the running multi-select list to the adapter, and connects the
 * SearchView to the adapter's filter. In single-select mode a row click finishes at once with that
 * row. In multi-select mode clicks edit the shared selectedData array, which the done menu item
 * writes back into itemObj before finishing.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SimpleItemDecorator;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends RootActivity implements RecycleItemObjHashListAdapter.OnItemClicked {

    private RecycleItemObjHashListAdapter adapter;

    public ItemObj itemObj;
    /**
     * Insertion order is display order. Keys join the source key with group and child ids or
     * indexes, so rows with equal keys would collapse into one; popular and all makes use
     * different prefixes, so a make can appear in both sections.
     */
    public LinkedHashMap<String, ItemObj> items;
    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Running multi-select list of JSON objects, seeded from itemObj.selectedData; it is assigned
     * only on the non-make path.
     */
    private JSONArray selectedData;
    private boolean isMultiple = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_list_search_table_view);
        Intent intent = getIntent();

        if (intent.hasExtra("title")) this.setTitle(intent.getStringExtra("title"));
        // The default passed is the current false value, so the flag turns on only when the extra
        // is present and true.
        if (intent.hasExtra("isMultiple") && intent.getBooleanExtra("isMultiple", isMultiple))
            isMultiple = true;

        JSONArray dataArray;
        JSONObject obj;

        if (intent.hasExtra("itemObj")) {
            itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
            try {
                int position = intent.getIntExtra("position", 0);
                items = new LinkedHashMap<>();
                ItemObj item;
                JSONArray dataA;
                // k counts every row added so far, headers included; only the row whose k equals
                // itemObj.selectedIndex keeps that value as its own selectedIndex, all others get
                // -1.
                int k = 0;

                if (itemObj.key.equals("make")) {
                    // Vehicle type defaults to 1 when the caller sends none.
                    int typeId = 1;
                    if (intent.hasExtra("type_id")) {
                        typeId = intent.getIntExtra("type_id", 1);
                    }
                    dataArray = app.getMakesPopular(typeId);
                    // An empty section is skipped entirely, header included. Example: 3 popular
                    // makes put the header at k 0 and the makes at 1 to 3, so the all header lands
                    // at 4.
                    if (dataArray.length() > 0) {
                        item = new ItemObj("", getResources().getString(R.string.popular), 0, "popular", true, true, -1);
                        items.put(item.key, item);
                        k++;
                        for (int i = 0; i < dataArray.length(); i++) {
                            obj = dataArray.getJSONObject(i);
                            String key = "make__popular__" + obj.getInt("id");
                            item = new ItemObj("", obj.getString("name"), 25, key, true, true, k == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                            item.dataStr = obj.toString();
                            item.adapterPosition = position;
                            items.put(key, item);
                            k++;
                        }
                    }
                    dataA = app.getMakesAll(typeId);
                    if (dataA.length() > 0) {
                        item = new ItemObj("", getResources().getString(R.string.all_choice), 0, "all", true, true, -1);
                        items.put(item.key, item);
                        k++;
                        for (int i = 0; i < dataA.length(); i++) {
                            obj = dataA.getJSONObject(i);
                            String key = "make__all__" + obj.getInt("id");
                            item = new ItemObj("", obj.getString("name"), 25, key, true, true, k == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                            item.dataStr = obj.toString();
                            item.adapterPosition = position;
                            items.put(key, item);
                            k++;
                        }
                    }
                } else {
                    // Previous multi-select picks arrive as a JSON string and become the mutable
                    // array that clicks and the done item edit.
                    selectedData = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
                    if (itemObj.key.equals("configuration")) {
                        // Configuration builds its own groups, one per key: id from 1, title from
                        // the string resource named like the key, and that key's map values as
                        // children under "options"; jsonkey is overwritten so the loop below reads
                        // that field.
                        String[] arr = Constants.CAR_CONFIGURATION_KEYS;
                        dataArray = new JSONArray();
                        itemObj.jsonkey = "options";
                        for (int i = 0; i < arr.length; i++) {
                            String key = arr[i];
                            JSONArray values = new JSONArray(app.getMapData(key).values());
                            String name = getResources().getString(getResources().getIdentifier(key, "string", getPackageName()));
                            obj = new JSONObject();
                            dataArray.put(obj.put("id", i + 1).put("name", name).put(itemObj.jsonkey, values).put("key", key));
                        }
                    } else {
                        // Other lists use the JSON in itemObj.dataStr when present, else the
                        // values of the app map stored under itemObj.key.
                        dataArray = itemObj.dataStr == null ? new JSONArray(app.getMapData(itemObj.key).values()) : new JSONArray(itemObj.dataStr);
                    }
                    for (int i = 0; i < dataArray.length(); i++) {
                        obj = (JSONObject) dataArray.get(i);
                        // Multi-select group keys use the loop index, single-select ones the group
                        // id: key "body" with id 7 at index 2 gives "body__2" or "body__7".
                        String key = isMultiple ? (itemObj.key + "__" + i) : (itemObj.key + "__" + obj.getString("id"));
                        // A group with a missing or empty child array adds nothing, not even a
                        // header, and does not advance k.
                        if (obj.has(itemObj.jsonkey) && obj.getJSONArray(itemObj.jsonkey).length() > 0) {
                            item = new ItemObj("", obj.getString("name"), 0, key, true, true, -1);
                            item.adapterPosition = position;
                            items.put(key, item);
                            k++;

                            dataA = obj.getJSONArray(itemObj.jsonkey);
                            for (int j = 0; j < dataA.length(); j++) {
                                JSONObject oo = dataA.getJSONObject(j);
                                if (isMultiple) {
                                    // Children are keyed by subkey, or key when subkey is null,
                                    // plus group and child indexes; their JSON starts with status
                                    // false and copies the group's "key", so each group object
                                    // must have one.
                                    key = (itemObj.subkey != null ? itemObj.subkey : itemObj.key) + "__" + i + "__" + j;
                                    item = new ItemObj("", oo.getString("name"), 12, key, true, true, k == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                                    if (item.dataStr == null) {
                                        JSONObject item_object = new JSONObject();
                                        item_object.put("id", oo.getInt("id"));
                                        item_object.put("name", oo.getString("name"));
                                        item_object.put("key", obj.getString("key"));
                                        item_object.put("status", false);
                                        item.dataStr = item_object.toString();
                                    }
                                } else {
                                    // Single-select children are type 5 rows named "group__child"
                                    // whose dataStr holds only the child id.
                                    key = itemObj.key + "__" + obj.getString("id") + "__" + oo.getString("id");
                                    item = new ItemObj("", obj.getString("name") + "__" + oo.getString("name"), 5, key, true, true, k == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                                    item.dataStr = oo.getString("id");
                                }
                                item.adapterPosition = position;
                                items.put(key, item);
                                k++;
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                // The rows built before the bad entry are kept and the adapter still receives the
                // partial map.
                Log.d("MyActivity", "ListSearchTableView JSONException ex = " + ex);
            }

            adapter = new RecycleItemObjHashListAdapter(this, items, selectedData);

        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        SimpleItemDecorator itemDecoration = new SimpleItemDecorator(ContextCompat.getDrawable(this, R.drawable.divider), 0);
        recyclerView.addItemDecoration(itemDecoration);


        searchView = findViewById(R.id.searchView);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setIconifiedByDefault(false);
        // Clicking anywhere on the SearchView expands it, so typing can start without tapping the
        // icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Submitting and typing both re-filter the adapter with the full query; returning false
        // leaves the SearchView's default handling in place.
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
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // Types 5 and 25 are leaf choices; a type 0 header counts as a choice only in
        // single-select mode and when enabled. The clicked position is stored as selectedIndex
        // before the row goes back as the "data" extra.
        if (item.type == 5 || item.type == 25 || (item.type == 0 && !isMultiple && item.isEnabled)) {
            Intent intent = new Intent();
            item.selectedIndex = position;
            intent.putExtra("data", item);
            setResult(RESULT_OK, intent);
            finish();
        } else if (item.type == 12) {
            try {
                JSONObject obj = new JSONObject(item.dataStr);
                if (obj.getBoolean("status")) {
                    if (!Utilities.isContainJsonObj(obj, selectedData)) selectedData.put(obj);
                } else {
                    int k = Utilities.getIndexInJsonArray(obj, selectedData);
                    if (k >= 0) {
                        selectedData.remove(k);
                    }
                }
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException e = " + e);
            }
        }

    }

    /**
     * Makes get the any-choice menu and multi-select lists the done menu; other lists show no
     * items of their own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (itemObj.key.equals("make")) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_any_choice, menu);
        } else if (isMultiple) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_done, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The key is renamed and dataStr cleared so the caller receives no specific make.
        if (itemObj.key.equals("make") && item.getItemId() == R.id.menu_item_anychoice) {
            itemObj.key = "make__anychoice";
            itemObj.dataStr = null;
        } else if (isMultiple && item.getItemId() == R.id.menu_item_done) {
            itemObj.selectedData = selectedData.toString();
        }
        // Every menu selection, including one matched by neither branch, returns itemObj with
        // RESULT_OK and closes the screen.
        Intent intent = new Intent();
        intent.putExtra("data", itemObj);
        setResult(RESULT_OK, intent);
        finish();

        return super.onOptionsItemSelected(item);
    }
}
