/*
 * Shows one search option group, built from the SearchItem and JSON list in the starting intent,
 * and returns the user's choice to the caller with RESULT_OK. A single-choice group returns on a
 * row tap with the tapped option and its position, plus a filter fragment keyed by the item's key
 * unless the id is "0". In a multiple-choice group (type 12), the adapter reports each checkbox
 * change through onItemClick, which keeps selectedData current. The Done or Any menu entries then
 * return the updated SearchItem with a description, and Done with a selection also returns an "in"
 * filter.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetailView extends BaseActivity implements SearchDetailAdapter.OnItemClicked {
    private ListView searchDetailView;
    private JSONArray jsonArray;
    private SearchDetailAdapter adapter;
    private int curIndex;
    /**
     * Set once in onCreate for type 12 and read by both menu methods.
     */
    private boolean isMultiple = false;
    private SearchItem itemObj;
    /**
     * Current multiple-choice selection of {status, id, name} objects. After the first toggle the
     * adapter holds this same array, because onItemClick returns it.
     */
    private JSONArray selectedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentViewWithBackButton(R.layout.content_search_detail_view);

        // get the listView from the layout file
        searchDetailView = (ListView) findViewById(R.id.search_detail_view);

        Intent intent = getIntent();

        String data = intent.getStringExtra("data");
        this.itemObj = (SearchItem) this.getIntent().getSerializableExtra("item");
        this.setTitle(this.itemObj.pageTitle);

        // Without option data the screen stays empty, with no adapter and no click handling; the
        // title has already been set.
        if (data == null) return;

        try {
            this.selectedData = itemObj.selectedData != null
                    ? new JSONArray(itemObj.selectedData)
                    : new JSONArray();

            this.jsonArray = new JSONArray(data);
            // The adapter gets its own copy of the starting selection, so changes reach the
            // activity only through onItemClick.
            adapter = new SearchDetailAdapter(this, jsonArray, itemObj, new JSONArray(selectedData.toString()));

            if (itemObj.type == 12) {
                isMultiple = true;
                adapter.setOnClick(this);
            }

            searchDetailView.setAdapter(adapter);
            if (itemObj.type != 12) {
                // Highlights the position that was chosen earlier, as carried in the SearchItem.
                adapter.setSelectedIndex(itemObj.selectedIndex);
                searchDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // handle click
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                             Intent intent = new Intent();
                            // An id of "0" returns only the data and position, with no filter
                            // extra. A non-zero id2 makes a range: key "year" with id 2010 and id2
                            // 2015 gives "year" mapped to a list of value 2010 with ">=" and value
                            // 2015 with "<=". Otherwise the filter tests equality on id. Either
                            // way the filter is one JSON member, key and value, without enclosing
                            // braces.
                            if (!jsonObject.get("id").toString().equals("0")) {
                                String filter = new String();
                                if (jsonObject.has("id2") && !jsonObject.get("id2").toString().equals("0")) {
                                    JSONArray arrVal = new JSONArray();
                                    JSONObject opt1 = new JSONObject();
                                    opt1.put("value", jsonObject.get("id"));
                                    opt1.put("operator", ">=");
                                    arrVal.put(opt1);

                                    JSONObject opt2 = new JSONObject();
                                    opt2.put("value", jsonObject.get("id2"));
                                    opt2.put("operator", "<=");
                                    arrVal.put(opt2);
                                    filter = "\"" + itemObj.key + "\":" + arrVal.toString();
                                } else {
                                    JSONObject opt2 = new JSONObject();
                                    opt2.put("value", jsonObject.get("id"));
                                    opt2.put("operator", "=");
                                    filter = "\"" + itemObj.key + "\":" + opt2.toString();
                                }

                                intent.putExtra("filter", filter);
                            }
                            intent.putExtra("data", jsonObject.toString());
                            // The position goes back as a string; -1 is Activity.RESULT_OK.
                            intent.putExtra("selectedIndex", String.valueOf(position));
                            setResult(-1, intent);

                            finish();
                        } catch (JSONException e) { }
                    }
                });
            }
        } catch (JSONException e) {}
    }

    @Override
    public JSONArray onItemClick(int position, SearchItem siObj) {
        // When status is true, the option is added unless Utilities already finds it in the
        // selection. When status is false, the entry at the index Utilities reports is removed, if
        // there is one. It returns the same array instance, which the adapter then keeps.
        if (siObj.type == 12) {
            try {
                JSONObject jsonObj = new JSONObject(siObj.dataStr);
                if (jsonObj.getBoolean("status")) {
                    if (!Utilities.isContainJsonObj(jsonObj, selectedData)) {
                        selectedData.put(jsonObj);
                    }
                } else {
                    int idx = Utilities.getIndexInJsonArray(jsonObj, selectedData);
                    if (idx >= 0) {
                        selectedData.remove(idx);
                    }
                }
            } catch (JSONException e) {}
        }

        return selectedData;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only multiple-choice groups get the Done and Any menu, and the Any entry is titled with
        // the item's own anyChoiceStr.
        if (isMultiple) {
            getMenuInflater().inflate(R.menu.menu_done_clear, menu);
            menu.findItem(R.id.menu_item_any).setTitle(this.itemObj.anyChoiceStr);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isMultiple) {
            if (item.getItemId() == R.id.menu_item_any) {
                    // Any clears the selection and returns the item with anyChoiceStr as its
                    // description and no filter extra.
                    selectedData = new JSONArray();
                    Intent any_intent = new Intent();
                    this.itemObj.selectedData = selectedData.toString();
                    this.itemObj.description = this.itemObj.anyChoiceStr;
                    any_intent.putExtra("itemObj", this.itemObj);
                    setResult(-1, any_intent);
                    this.finish();
            } else if (item.getItemId() == R.id.menu_item_done) {
                    try {
                        Intent done_intent = new Intent();
                        String description = this.itemObj.anyChoiceStr;
                        // With an empty selection, Done returns the same as Any: no filter, and
                        // anyChoiceStr as the description.
                        if (selectedData.length() > 0) {
                            ArrayList<String> titleList = new ArrayList<>();
                            ArrayList<Integer> idList = new ArrayList<>();

                            for (int i = 0; i < selectedData.length(); i++) {
                                JSONObject obj = selectedData.getJSONObject(i);
                                idList.add(obj.getInt("id"));
                                titleList.add(obj.getString("name"));
                            }
                            // Red (id 3) and Blue (id 7) give the description "Red, Blue" and a
                            // filter on the key with value [3, 7] and operator "in".
                            description = titleList.toString()
                                    .replace("[", "").replace("]", "");
                            String filter;

                            String key = this.itemObj.key;

                            JSONObject jsonFilter = new JSONObject();
                            jsonFilter.put("value", idList);
                            jsonFilter.put("operator", "in");

                            filter = "\"" + key + "\":" + jsonFilter.toString();

                            // The replaces drop the quotes around the id list when it was written
                            // out as a quoted string, leaving a bare [3, 7].
                            done_intent.putExtra("filter", filter
                                    .replace("\"[", "[")
                                    .replace("]\"", "]"));
                        }
                        // The selection is stored back on the item as JSON text, so the next
                        // opening of this screen can restore the ticks from it.
                        this.itemObj.selectedData = selectedData.toString();
                        this.itemObj.description = description;
                        done_intent.putExtra("itemObj", this.itemObj);
                        setResult(-1, done_intent);

                        this.finish();
                    } catch (JSONException e) {}
            }
        }

        // Base handling runs for every item, whether or not one of the menu entries above matched.
        return super.onOptionsItemSelected(item);
    }
}
