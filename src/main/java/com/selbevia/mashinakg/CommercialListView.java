/*
 * Shows a fixed list of commercial vehicle categories built in code, and opens the ad list
 * filtered by the chosen one. onCreate assembles a JSONArray of entries with title, description
 * and id, and hands it to CustomSimpleAdapter for display. The item click listener reads the entry
 * at the tapped position and passes its id and title to AdsListView as the type_id and type_name
 * extras.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommercialListView extends BaseActivity {
    private SharedData app;
    private ListView list;
    private CustomSimpleAdapter adapter;
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The Iconics factory is installed before super.onCreate because a LayoutInflater's
        // factory can be set only once, and the activity's own setup would otherwise claim it
        // first.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_commercial_list_view);

        setTitle(getResources().getString(R.string.commercial));

        app = ((SharedData)getApplication());
        app.refreshIfNeeded();

        drawer.setSelection(commercialItem, false);

        list = findViewById(R.id.ads_listview);

        try {
            // Array order is both display order and click position. The ids sent as type_id are
            // not sequential: position 2 (buses) sends 6, and the first entry, titled with the
            // all-choice string, sends 100. An empty description hides that line in the adapter.
            data = new JSONArray();

            JSONObject allAds = new JSONObject();
            allAds.put("title", getResources().getString(R.string.all_choice));
            allAds.put("description", "");
            allAds.put("id", 100);
            data.put(allAds);

            JSONObject passengerObj = new JSONObject();
            passengerObj.put("title", getResources().getString(R.string.passenger_commercial));
            passengerObj.put("description", getResources().getString(R.string.buses_trucks_furgons));
            passengerObj.put("id", 2);
            data.put(passengerObj);

            JSONObject busesObj = new JSONObject();
            busesObj.put("title", getResources().getString(R.string.buses));
            busesObj.put("description", "");
            busesObj.put("id", 6);
            data.put(busesObj);

            JSONObject trucksObj = new JSONObject();
            trucksObj.put("title", getResources().getString(R.string.trucks));
            trucksObj.put("description", "");
            trucksObj.put("id", 5);
            data.put(trucksObj);

            JSONObject tractorsObj = new JSONObject();
            tractorsObj.put("title", getResources().getString(R.string.tractors));
            tractorsObj.put("description", "");
            tractorsObj.put("id", 3);
            data.put(tractorsObj);

            JSONObject trailersObj = new JSONObject();
            trailersObj.put("title", getResources().getString(R.string.trailers));
            trailersObj.put("description", "");
            trailersObj.put("id", 4);
            data.put(trailersObj);

        } catch (JSONException ex) {
            // Do nothing
        }

        adapter = new CustomSimpleAdapter(CommercialListView.this, data);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The defaults are type 1 and an empty name. If either read throws, type_id is
                // forced back to 1 even if the id was already read, and type_name stays as it was
                // before the failing read.
                Intent intent = new Intent(CommercialListView.this, AdsListView.class);
                int type_id = 1;
                String type_name = "";

                try {
                    JSONObject selectedType = (JSONObject)data.get(position);
                    type_id = selectedType.getInt("id");
                    type_name = selectedType.getString("title");
                } catch (JSONException e) {
                    type_id = 1;
                }

                intent.putExtra("type_id", type_id);
                intent.putExtra("type_name", type_name);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the category screen to Firebase Analytics under a fixed screen name.
        mFirebaseAnalytics.setCurrentScreen(this, "Коммерческие - категории", null);
    }
}
