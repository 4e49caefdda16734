/*
 * Shows a list of JSON choices passed in by a post or edit ad screen and returns the tapped choice
 * to that screen. onCreate reads the choices as a JSON array string, a SearchItem that supplies
 * the title and the preselected index, and the caller's class name. That name picks which screen's
 * static activity reference becomes the adapter's callback. A tap sends back the chosen object and
 * its position through setResult and then closes the screen.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdChildListView extends BaseActivity {

    private ListView searchDetailView;
    /**
     * Holds the parsed choices. The click listener reads from it by tapped position, and the same
     * array is given to the adapter, so positions line up.
     */
    private JSONArray jsonArray;
    private int curIndex;
    private SearchItem curSearchItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_search_detail_view);

        searchDetailView = findViewById(R.id.search_detail_view);
        Intent intent = getIntent();
        String jsonString = intent.getStringExtra("data");
        String fromClass = intent.getStringExtra("class");

        // The SearchItem is read without a null check; its pageTitle and selectedIndex are both
        // used.
        curSearchItem = (SearchItem) getIntent().getSerializableExtra("item");
        setTitle(curSearchItem.pageTitle);


        // Without a non-empty data string, no adapter or click listener is set and the list stays
        // empty.
        if(jsonString != null && jsonString.length() >= 1) {
            try {

                jsonArray = new JSONArray(jsonString);
                SearchDetailAdapter adapter = new SearchDetailAdapter(PostAdChildListView.this, jsonArray, curSearchItem, new JSONArray());

                // The class name from the intent selects the callback; a name not listed here
                // leaves the adapter without one.
                if (fromClass.equals("PostPassengerAdView")) {
                    adapter.setCallback((PostPassengerAdView) PostPassengerAdView.activity);
                } else if (fromClass.equals("EditPassengerAdView")) {
                    adapter.setCallback((EditPassengerAdView) EditPassengerAdView.activity);
                } else if (fromClass.equals("PostCommercialAdView")) {
                    adapter.setCallback((PostCommercialAdView) PostCommercialAdView.activity);
                } else if (fromClass.equals("EditCommercialAdView")) {
                    adapter.setCallback((EditCommercialAdView) EditCommercialAdView.activity);
                } else if (fromClass.equals("PostServiceAdView")) {
                    adapter.setCallback((PostServiceAdView) PostServiceAdView.activity);
                } else if (fromClass.equals("EditServiceAdView")) {
                    adapter.setCallback((EditServiceAdView) EditServiceAdView.activity);
                } else if (fromClass.equals("PostPartAdView")) {
                    adapter.setCallback((PostPartAdView) PostPartAdView.activity);
                } else if (fromClass.equals("EditPartAdView")) {
                    adapter.setCallback((EditPartAdView) EditPartAdView.activity);
                }

                searchDetailView.setAdapter(adapter);
                // The preselected row is applied after the adapter is attached.
                adapter.setSelectedIndex(curSearchItem.selectedIndex);

                searchDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long viewid) {

                        try {
                            JSONObject jsonObj = jsonArray.getJSONObject(position);

                            Intent data = new Intent();
                            data.putExtra("data", jsonObj.toString());
                            // The position is sent back as a String, so the third row returns "2"
                            // and the receiver must parse it.
                            data.putExtra("selectedIndex", String.valueOf(position));

                            setResult(Activity.RESULT_OK, data);
                            // onBackPressed closes this screen after setResult, so the caller
                            // receives RESULT_OK with the data.
                            onBackPressed();

                        } catch (JSONException e) {

                        }

                    }
                });

            } catch (JSONException e) {

            }
        }
    }


}
