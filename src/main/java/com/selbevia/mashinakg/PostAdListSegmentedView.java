/*
 * Runs a picker screen that lists car makes from the shared application data and returns the
 * tapped make to the caller. The caller passes a SearchItem under "item", and its selectedSegment
 * and 1-based selectedIndex restore the previous choice. The segmented control swaps curJsonArray
 * between the popular and all-makes arrays and re-binds the adapter. A tap reads the row from
 * whichever array is current and returns it as JSON text, with the 1-based position and the
 * checked button id, through RESULT_OK.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.SearchItem;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdListSegmentedView extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private ListView searchDetailView;

    private SharedData app;

    private SearchDetailAdapter adapter;

    /**
     * Holds the caller's previous choice; onCheckedChanged compares against it to decide whether
     * the highlight should be restored.
     */
    private SearchItem curSearchItem;
    private SegmentedGroup segmentedGroup;
    private JSONArray makesAll;
    private JSONArray makesPopular;
    /**
     * Array now shown in the list; row clicks index into it, so it must always match the adapter's
     * data.
     */
    private JSONArray curJsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_ad_list_segmented_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        app = (SharedData) getApplication();
        // Refresh runs before the two make arrays are read, so they come from current data.
        app.refreshIfNeeded();
        makesAll = app.getMakesAll(1);
        makesPopular = app.getMakesPopular(1);

        searchDetailView = (ListView) findViewById(R.id.list);

        Intent intent = getIntent();
        // Required extra: without a SearchItem under "item", the next line fails on null.
        curSearchItem = (SearchItem) intent.getSerializableExtra("item");
        final String title = curSearchItem.pageTitle;
        setTitle(title);

        final String queryKey = curSearchItem.key;
        segmentedGroup = (SegmentedGroup) findViewById(R.id.make_selection_sc);
        // The listener is registered before the adapter exists, so the adapter must be created
        // before any button is checked below, because checking a button can call onCheckedChanged,
        // which uses the adapter.
        segmentedGroup.setOnCheckedChangeListener(this);

        curJsonArray = makesPopular;

        adapter = new SearchDetailAdapter(this, curJsonArray, curSearchItem, new JSONArray());
        searchDetailView.setAdapter(adapter);
        // selectedIndex is stored 1-based while the adapter is 0-based; a stored 1 highlights row
        // 0.
        adapter.setSelectedIndex(curSearchItem.selectedIndex - 1);

        // set selected segment
        final int selectedSegment = curSearchItem.selectedSegment;
        // If selectedSegment matches neither button, no button is checked here and the popular
        // list stays shown.
        if (selectedSegment == R.id.all_makes_btn) {
                final RadioButton radioButton = (RadioButton) segmentedGroup.findViewById(R.id.all_makes_btn);
                radioButton.setChecked(true);
        } else if (selectedSegment == R.id.popular_makes_btn) {
                final RadioButton mailRadioButton = (RadioButton) segmentedGroup.findViewById(R.id.popular_makes_btn);
                mailRadioButton.setChecked(true);
        }

        searchDetailView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, final View view,
                                    int position, long id) {
                try {
                    JSONObject jsonObject = (JSONObject) curJsonArray.getJSONObject(position);
                    Intent intent = new Intent();
                    intent.putExtra("data", jsonObject.toString());
                    // Stored 1-based so that the value 0 converts to -1 through the subtraction on
                    // reopen.
                    intent.putExtra("selectedIndex", String.valueOf(position + 1));
                    // The checked button id is returned so the next launch can check the same
                    // segment again.
                    intent.putExtra("selectedSegment", String.valueOf(segmentedGroup.getCheckedRadioButtonId()));

                    setResult(RESULT_OK, intent);
                    finish();

                } catch (JSONException e) {

                }
            }
        });

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The old highlight only belongs to the segment it was chosen in; on the other segment -1
        // is passed.
        if (checkedId == curSearchItem.selectedSegment) {
            adapter.setSelectedIndex(curSearchItem.selectedIndex - 1);
        } else {
            adapter.setSelectedIndex(-1);
        }

        // Both branches switch curJsonArray together with the adapter data, so a click position
        // maps to the array on screen.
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
