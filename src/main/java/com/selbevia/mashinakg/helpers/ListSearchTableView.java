/*
 * Shows a searchable selection list built from the ItemObj passed in the intent and returns the
 * result through setResult. For the "make" key it lists popular makes and all makes for a vehicle
 * type, each group under a header row. Otherwise it builds section headers and option rows from
 * JSON: one section per configuration key, the item's own dataStr, or app map data. In
 * single-choice mode a tap finishes at once with the tapped item. In multiple mode, taps add or
 * remove JSON objects in selectedData, and the Done menu copies them into itemObj before
 * finishing. Row types 0 (header), 5, 12 and 25 steer onItemClick.
 */
package com.selbevia.mashinakg.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends RootActivity implements RecycleItemObjHashListAdapter.OnItemClicked {

    public ItemObj itemObj;
    /**
     * Insertion order is display order. Putting a key that already exists replaces the value but
     * keeps the first position.
     */
    public LinkedHashMap<String, ItemObj> items;
    private RecycleItemObjHashListAdapter adapter;
    /**
     * Set only in the non-make branch, so it stays null for make lists.
     */
    private JSONArray selectedData;
    private boolean isMultiple = false;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_list_search_table_view);
        Intent extras = getIntent();
        if (extras.hasExtra("title")) {
            String title = extras.getStringExtra("title");
            setTitle(title);
        }

        if(extras.hasExtra("isMultiple")) {
            isMultiple = extras.getBooleanExtra("isMultiple", isMultiple);
        }

        if (extras.hasExtra("itemObj")) {
            itemObj = (ItemObj) extras.getSerializableExtra("itemObj");
            try {
                int adapterPosition = extras.getIntExtra("position", 0);
                items = new LinkedHashMap<>();

                if(itemObj.key.equals("make")) {
                    int typeId = extras.hasExtra("type_id") ? extras.getIntExtra("type_id", 1) : 1;
                    JSONArray makePopular = app.getMakesPopular(typeId);
                    // ind is a running row index across headers and options, compared with
                    // itemObj.selectedIndex to mark the earlier choice. With three popular makes,
                    // the popular header is 0, the makes are 1 to 3, the "all" header is 4 and the
                    // first make in the full list is 5.
                    int ind = 0;
                    if(makePopular.length() > 0) {
                        ItemObj itemObjPopular = new ItemObj("", getResources().getString(R.string.popular), 0, "popular", true, true, -1);
                        items.put(itemObjPopular.key, itemObjPopular);
                        ind++;
                        for(int i=0; i < makePopular.length(); i++){
                            JSONObject jsonObj = makePopular.getJSONObject(i);
                            // The "popular" and "all" prefixes keep a make that appears in both
                            // lists as two separate rows instead of one overwriting the other.
                            String key = "make__popular__" + jsonObj.getInt("id");
                            ItemObj item = new ItemObj("", jsonObj.getString("name"), 25, key, true, true, ind == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                            item.dataStr = jsonObj.toString();
                            items.put(key, item);
                            ind ++;
                        }
                    }
                    JSONArray makeAll = app.getMakesAll(typeId);
                    if(makeAll.length() > 0) {
                        ItemObj itemObjAll = new ItemObj("", getResources().getString(R.string.all_choice), 0, "all", true, true, -1);
                        items.put(itemObjAll.key, itemObjAll);
                        ind ++;
                        for(int i=0; i < makeAll.length(); i++){
                            JSONObject jsonObj = makeAll.getJSONObject(i);
                            String key = "make__all__" + jsonObj.getInt("id");
                            ItemObj item = new ItemObj("", jsonObj.getString("name"), 25, key, true, true, ind == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                            item.dataStr = jsonObj.toString();
                            items.put(key, item);
                            ind++;
                        }
                    }
                }
                else
                {
                    // Earlier multiple selections arrive as a JSON string in itemObj.
                    selectedData = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
                    JSONArray nestItems;
                    // Builds one section per configuration key, with that key's map data values as
                    // options. Each key must have a string resource of the same name, or getString
                    // throws.
                    if (itemObj.key.equals("configuration")) {
                        String[] keyListConfig = Constants.CAR_CONFIGURATION_KEYS;
                        nestItems = new JSONArray();
                        // Switches jsonkey to "options" so the loop below finds the arrays built
                        // here.
                        itemObj.jsonkey = "options";
                        for(int i=0; i < keyListConfig.length; i++){
                            String key = keyListConfig[i];
                            JSONArray values = new JSONArray(app.getMapData(key).values());
                            String name = getResources().getString(getResources().getIdentifier( key, "string", getPackageName() ));
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("id", i + 1)
                                    .put("name", name)
                                    .put(itemObj.jsonkey, values)
                                    .put("key", key);
                            nestItems.put(jsonObj);
                        }
                    } else {
                        // The item's own dataStr takes precedence over the app map data for its
                        // key.
                        nestItems = (itemObj.dataStr == null) ? new JSONArray(app.getMapData(itemObj.key).values()) : new JSONArray(itemObj.dataStr);
                    }

                    int ind=0;
                    for(int i=0; i < nestItems.length(); i++){
                        JSONObject jsonObj = (JSONObject) nestItems.get(i);
                        // Multiple mode keys sections by array index; single mode keys them by the
                        // JSON id.
                        String key = isMultiple ? itemObj.key + "__" + i : itemObj.key + "__" + jsonObj.getString("id");

                        // A section with no non-empty option array is skipped entirely: it gets no
                        // header, no options, and ind does not advance.
                        if(jsonObj.has(itemObj.jsonkey) && jsonObj.getJSONArray(itemObj.jsonkey).length() > 0) {
                            ItemObj sectionItem = new ItemObj("", jsonObj.getString("name"), 0, key, true, true, -1);
                            sectionItem.adapterPosition = adapterPosition;
                            items.put(key, sectionItem);
                            ind++;
                            JSONArray options = jsonObj.getJSONArray(itemObj.jsonkey);

                            for (int j = 0; j < options.length(); j++) {
                                JSONObject option = options.getJSONObject(j);
                                String optkey = "";
                                ItemObj item;
                                if (isMultiple) {
                                    optkey = itemObj.key + "__" + i + "__" + j;
                                    // When subkey is set, every option carries it as its key, but
                                    // the map key is still optkey, so the rows stay distinct.
                                    item = new ItemObj("", option.getString("name"), 12, itemObj.subkey != null ? itemObj.subkey : optkey, true, true, ind == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                                    if (item.dataStr == null) {
                                        // The option's id, name, section key and a false status
                                        // are packed into dataStr, which onItemClick later parses.
                                        JSONObject opt = new JSONObject();
                                        opt.put("id", option.getInt("id"));
                                        opt.put("name", option.getString("name"));
                                        opt.put("key", jsonObj.getString("key"));
                                        opt.put("status", false);
                                        item.dataStr = opt.toString();
                                    }

                                } else {
                                    optkey = itemObj.key + "__" + jsonObj.getString("id") + "__" + option.getString("id");
                                    // The display name joins the section name and the option name
                                    // with "__".
                                    String optName = jsonObj.getString("name") + "__" + option.getString("name");
                                    item = new ItemObj("", optName, 5, optkey, true, true, ind == itemObj.selectedIndex ? itemObj.selectedIndex : -1);
                                    item.dataStr = option.getString("id");
                                }
                                item.adapterPosition = adapterPosition;
                                items.put(optkey, item);
                                ind++;
                            }
                        }

                    }
                }

            } catch (JSONException ex) {
                android.util.Log.d("MyActivity", "ListSearchTableView JSONException ex = " + ex);
            }
            // selectedData is null here for make lists.
            adapter = new RecycleItemObjHashListAdapter(this, items, selectedData);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView recyclerView =  findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnClick(ListSearchTableView.this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleItemDecorator(ContextCompat.getDrawable(this, R.drawable.divider), 0));

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setIconifiedByDefault(false);
        // A tap anywhere on the search box expands it.
        searchView.setOnClickListener(v -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and text change both filter the adapter. Returning false lets SearchView
                // keep its default handling.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

    }

    @Override
    public void onItemClick(int position, ItemObj item)
    {
       // Option rows (5), make rows (25) and enabled headers in single mode end the screen with
       // the tapped item. Its selectedIndex is set to the adapter position, which the next launch
       // compares with ind.
       if(item.type == 5 || item .type ==  25 || (item.type == 0 && !isMultiple && item.isEnabled)) {
           Intent intent = new Intent();
           item.selectedIndex = position;
           intent.putExtra("data", item);
           setResult(RESULT_OK, intent);
           finish();
       }
       else if (item.type == 12) {
           try {
               JSONObject jsonObj = new JSONObject(item.dataStr);
               if(jsonObj.getBoolean("status")) {
                   if (!Utilities.isContainJsonObj(jsonObj, selectedData)) {
                       selectedData.put(jsonObj);
                   }
               }
               else {
                   int ind = Utilities.getIndexInJsonArray(jsonObj, selectedData);
                   if(ind >=0) {
                       selectedData.remove(ind);
                   }
               }
           } catch (JSONException e) {
               Log.d("MyActivity", "JSONException e = " + e);
           }
       }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Make lists get the any-choice menu, multiple mode gets Done, and other lists get no
        // extra items. Returning true shows the menu.
        if (itemObj.key.equals("make")) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_any_choice, menu);
        }
        else if(isMultiple) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_done, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(itemObj.key.equals("make") && item.getItemId() == R.id.menu_item_anychoice) {
            // The rewritten key and cleared dataStr tell the caller that no particular make was
            // chosen.
            itemObj.key = "make__anychoice";
            itemObj.dataStr = null;
        } else if(isMultiple && item.getItemId() == R.id.menu_item_done) {
            // Done hands back the accumulated selections as a JSON string.
            itemObj.selectedData = selectedData.toString();
        }

        // Any other menu item also reaches this point and returns itemObj unchanged with
        // RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("data", itemObj);
        setResult(RESULT_OK, intent);
        finish();
        return super.onOptionsItemSelected(item);
    }


}
