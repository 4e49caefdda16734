/*
 * Lists the service categories stored under "service_category_id" in the app's shared data. An
 * "all" entry with id 0 comes first and category 34 is left out. Each category is reshaped to the
 * id/type/title/description keys the CustomSimpleAdapter shows. Tapping a row opens AdsListView
 * filtered by that category.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralServicesListView extends BaseActivity
{
    private ListView list;
    private JSONArray data;
    private List<String> adArray;
    private CustomSimpleAdapter adapter;
    private CustomProgressDialog progressDialog;
    private SharedData app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LayoutInflaterCompat.setFactory( getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_general_services_list_view);
        setTitle( getResources().getString(R.string.services));

        app = (SharedData)getApplication();
        app.refreshIfNeeded();

        drawer.setSelection(servicesItem, false);
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        try
        {
            // Each entry carries id, type, title and description so the adapter can read every row
            // the same way.
            data = new JSONArray();

            JSONObject firstItem = new JSONObject();
                firstItem.put("id", 0);
                firstItem.put("title", getResources().getString(R.string.all_choice));
                firstItem.put("type", "service");
                firstItem.put("description", "");

            data.put(firstItem);

            // The LinkedHashMap keeps insertion order, so categories appear in the order they were
            // stored.
            LinkedHashMap<String, JSONObject> serviceTypes = app.getMapData("service_category_id");

            JSONArray categoryData = new JSONArray(serviceTypes.values());

            JSONObject tmp;
            for (int i = 0; i < categoryData.length(); i++)
            {
                tmp = (JSONObject) categoryData.get(i);

                // The id is read as a string and parsed, which accepts both numeric and string
                // ids.
                if (Integer.parseInt(tmp.getString("id")) != 34)
                {
                    tmp.put("id", tmp.get("id"));
                    tmp.put("type", "service");
                    // The category's "name" becomes the "title" the adapter shows.
                    tmp.put("title", tmp.get("name"));
                    tmp.put("description", "");
                    data.put(tmp);
                }
            }
        }
        catch (JSONException e) { }

        adapter = new CustomSimpleAdapter(this, data);
        list = (ListView) findViewById(R.id.ads_listview);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent startDetailIntent = new Intent(GeneralServicesListView.this, AdsListView.class);

                // Stays 1 if the clicked entry cannot be read.
                int typeID = 1;
                String typeName = "";
                try
                {
                    JSONObject clickedItem = (JSONObject)data.get(position);
                    typeID = clickedItem.getInt("id");
                    typeName = clickedItem.getString("title");
                    // The id is sent both as service_category_id and as type_id. Tapping "all"
                    // sends 0 for both, with the all-choice string as type_name.
                    startDetailIntent.putExtra("service_category_id", Integer.parseInt(clickedItem.getString("id")));
                }
                catch (JSONException e)
                {
                    typeID = 1;
                }

                startDetailIntent.putExtra("type_id", typeID);
                startDetailIntent.putExtra("type_name", typeName);

                startActivity(startDetailIntent);
            }
        });
    }
        @Override
        protected void onResume()
        {
            super.onResume();
            // Reports this screen to Firebase Analytics by a fixed name.
            mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление: выбор услуги", null);
        }
}
