/*
 * Lets the user pick a vehicle make from a popular list or a full list, switched by a segmented
 * control, and returns the choice to the caller. The SearchItem, "type" and "type_id" extras
 * select the data. When type is "get", a separate one-row list offers "any make" and returns an
 * empty object with index 0. For the make list, selectedIndex is one-based to leave room for that
 * row, so the adapter is given selectedIndex - 1. The result carries data, selectedIndex,
 * selectedSegment and a filter fragment.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.base.BaseActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSegmentedView extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private SharedData app;
    private JSONArray makesAll;
    private JSONArray makesPopular;
    private JSONArray curJsonArray;
    private SearchDetailAdapter adapter;
    private String type;
    private int type_id;
    private SearchItem curSearchItem;
    private ListView searchDetailView;
    private SegmentedGroup segmentedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_list_with_segment_view);
        setTitle(getResources().getString(R.string.make));

        app = (SharedData) getApplication();
        app.refreshIfNeeded();

        searchDetailView = findViewById(R.id.list);
        Intent intent = getIntent();

        curSearchItem = (SearchItem) intent.getSerializableExtra("item");
        type = intent.getStringExtra("type");
        // When the extra is absent, type_id defaults to 1.
        type_id = intent.getIntExtra("type_id", 1);

        makesAll = app.getMakesAll(type_id);
        makesPopular = app.getMakesPopular(type_id);

        segmentedGroup = findViewById(R.id.make_selection_sc);
        segmentedGroup.setOnCheckedChangeListener(this);

        /* Default not selected make choice */
        ListView defaultList = findViewById(R.id.defaultList);

        // Requires the "type" extra to be present; only "get" shows the any-make row.
        if (type.equals("get")) {
            String[] defaultArray = { this.getResources().getString(R.string.any_choice_make) };
            ArrayAdapter<String> defaultListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, defaultArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    textView.setTextColor(getResources().getColor(R.color.black));
                    // A saved selectedIndex of 0 highlights the any-make row.
                    if(position == curSearchItem.selectedIndex) {
                        view.setBackgroundColor(getResources().getColor(R.color.mgrey));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    return view;
                }
            };
            defaultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The list has one row, so position is always 0 here, and the caller receives
                    // an empty object with selectedIndex "0".
                    JSONObject emptyObj = SharedData.getEmptyJsonObj();
                    Intent i = new Intent();
                    i.putExtra("data", emptyObj.toString());
                    i.putExtra("selectedIndex", String.valueOf(position));
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
            defaultList.setAdapter(defaultListAdapter);
        } else {
            defaultList.setVisibility(View.GONE);
        }

        curJsonArray = makesPopular;
        // With no popular list, the screen gets no adapter and no item click handler;
        // onCheckedChanged then does nothing because of its null check.
        if(curJsonArray == null) {
            return;
        }
        // An empty list creates no adapter; the length check in onCheckedChanged keeps that null
        // adapter from being used.
        if(curJsonArray.length() > 0) {
            adapter = new SearchDetailAdapter(this, curJsonArray, curSearchItem, new JSONArray());
            searchDetailView.setAdapter(adapter);
            // Example: a saved selectedIndex of 3 highlights the third make, which is adapter
            // index 2.
            adapter.setSelectedIndex(curSearchItem.selectedIndex - 1);
        }
        // The listener is registered above, so setChecked here calls onCheckedChanged, which
        // switches to the saved segment's list and restores its highlight.
        if (curSearchItem.selectedSegment == R.id.all_makes_btn) {
                RadioButton allMakesBtn = segmentedGroup.findViewById(R.id.all_makes_btn);
                allMakesBtn.setChecked(true);
        } else if (curSearchItem.selectedSegment == R.id.popular_makes_btn) {
                RadioButton popularBtn =segmentedGroup.findViewById(R.id.popular_makes_btn);
                popularBtn.setChecked(true);
        }

        searchDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    JSONObject curObj = curJsonArray.getJSONObject(position);
                    String jsonStr = new String();
                    JSONObject jsonFilterObj = new JSONObject();

                    jsonFilterObj.put("value", curObj.get("id"));
                    jsonFilterObj.put("operator", "=");

                    // Example: key "make" and id 12 give "make":{"value":12,"operator":"="}, a
                    // fragment without braces that the caller can place inside a larger JSON
                    // object.
                    jsonStr = "\"" + curSearchItem.key + "\":" + jsonFilterObj.toString();

                    Intent intent = new Intent();
                    intent.putExtra("data", curObj.toString());
                    // Adding 1 keeps the index one-based, matching the any-make row at 0.
                    intent.putExtra("selectedIndex", String.valueOf(position + 1));
                    // The segment is returned as the checked button's id in string form, compared
                    // later with R.id values through curSearchItem.selectedSegment.
                    intent.putExtra("selectedSegment", String.valueOf(segmentedGroup.getCheckedRadioButtonId()));
                    intent.putExtra("filter", jsonStr);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                    onBackPressed();
                } catch (JSONException ex) {

                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup segmentedGroup, final int checkedId) {
        // Does nothing when the initial list was null or empty, since no adapter exists then.
        if (curJsonArray != null && curJsonArray.length() != 0) {
            // The highlight is kept only on the segment the saved choice came from. Example: saved
            // segment popular with index 4 clears the highlight on "all" and restores index 3 on
            // returning to popular.
            if (checkedId == curSearchItem.selectedSegment) {
                adapter.setSelectedIndex(curSearchItem.selectedIndex - 1);
            } else {
                adapter.setSelectedIndex(-1);
            }

            // curJsonArray is swapped as well, so the item click handler reads from the list on
            // screen.
            if (checkedId == R.id.all_makes_btn) {
                    curJsonArray = makesAll;
                    adapter.setData(curJsonArray);
                    adapter.notifyDataSetChanged();
            } else if (checkedId == R.id.popular_makes_btn) {
                    curJsonArray = makesPopular;
                    adapter.setData(curJsonArray);
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
