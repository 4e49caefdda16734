/*
 * Lets the user pick a category for a new ad from a two-level list, then starts PostAdActivity
 * with the chosen ids and closes itself. onCreate wires the listeners, then initObjects creates
 * the list, map and adapter they share, then initListData fills them and notifies the adapter.
 * Seven groups are built in a fixed order, and child lists are attached by group index 1 to 6, so
 * that order and those indices must stay in step. Group 0 has no children; expanding it opens the
 * form directly for type id 1. Service children come from the application's "service_category_id"
 * map, with id 34 moved into the last group.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.postad.PostAdActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPostAdView extends RootActivity {
    private SharedData app;
    private ExpandableListView expandableListView;
    private GeneralPostAdExpandableAdapter generalPostAdExpandableAdapter;
    private List<JSONObject> listDataGroup;
    private HashMap<JSONObject, List<JSONObject>> listDataChild;
    /**
     * -1 means no group has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_general_post_ad_view);;
        setTitle(getResources().getString(R.string.category_choice));
        // The Application object must be a SharedData for this cast to succeed.
        app             = (SharedData) this.getApplication();
        expandableListView    = (ExpandableListView) findViewById(R.id.postad_expand_list);


        initListeners();
        initObjects();
        initListData();
    }

    private void initListeners() {
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                try {
                    // Same lookup as the adapter: the group object at this position is the map key
                    // for its children.
                    JSONObject childTmp = listDataChild.get(listDataGroup.get(groupPosition)).get(childPosition);
                    Intent intent;
                    // The "type" field picks the extras. Tyres (type "part", id 31) sends type_key
                    // "part" and type_id 31; bulldozers (no type, id 9) sends only type_id 9; a
                    // service category sends type_key "service" with its id.
                    if ( childTmp.has("type") && childTmp.getString("type").equals("service") ) {
                        int child_id = childTmp.getInt("id");
                        intent = new Intent(GeneralPostAdView.this, PostAdActivity.class);
                        intent.putExtra("type_key", "service");
                        intent.putExtra("type_id", child_id);
                    } else if ( childTmp.has("type") && childTmp.getString("type").equals("part") ) {
                        int child_id = childTmp.getInt("id");
                        intent = new Intent(GeneralPostAdView.this, PostAdActivity.class);
                        intent.putExtra("type_key", "part");
                        intent.putExtra("type_id", child_id);
                    } else {
                        int child_id = childTmp.getInt("id");
                        intent = new Intent(GeneralPostAdView.this, PostAdActivity.class);
                        intent.putExtra("type_id", child_id);
                    }

                    // The chooser finishes right after starting PostAdActivity, so the back button
                    // does not return to it.
                    startActivityForResult(intent, 1);
                    finish();
                } catch ( JSONException e ) {
                    // A child missing "id" or with a non-numeric one ends here and nothing is
                    // started.
                    Log.d("MyActivity", "GeneralPostAdView JSONException = " + e.getMessage());
                }
                return false;
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Group 0 is the passenger group; it reports no children, and expanding it goes
                // straight to the form with type_id 1.
                if ( groupPosition == 0 ) {
                    int category_id = 1;
                    Intent intent = new Intent(GeneralPostAdView.this, PostAdActivity.class);
                    intent.putExtra("type_id", category_id);
                    startActivityForResult(intent, 1);
                    finish();
                } else {
                    // Keeps at most one group open: expanding group 2 and then group 3 collapses
                    // group 2.
                    if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                        expandableListView.collapseGroup(lastExpandedPosition);
                    }
                    lastExpandedPosition = groupPosition;
                }
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {}
        });
    }

    private void initObjects() {
        listDataGroup   = new ArrayList<>();
        listDataChild   = new HashMap<>();
        generalPostAdExpandableAdapter = new GeneralPostAdExpandableAdapter(this, listDataGroup, listDataChild);
        expandableListView.setAdapter(generalPostAdExpandableAdapter);
    }

    private void initListData() {
        try {
            // Group order here sets the indices used below and in the listeners: 0 passenger, 1
            // commercial, 2 special machinery, 3 moto, 4 parts, 5 services, 6 buy.
            JSONObject categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.passenger));
            categoryObj.put("id", 1);
            categoryObj.put("icon", "car");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.commercial));
            categoryObj.put("icon", "commercial");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.special_machinery));
            categoryObj.put("icon", "special");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.moto));
            categoryObj.put("icon", "moto");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.parts));
            categoryObj.put("icon", "parts");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.services));
            categoryObj.put("icon", "services");
            listDataGroup.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.buy));
            categoryObj.put("icon", "buy");
            listDataGroup.add(categoryObj);

            List<JSONObject> carList = new ArrayList<JSONObject>();
            categoryObj = new JSONObject();
            categoryObj.put("id", 2);
            categoryObj.put("name", getResources().getString(R.string.passenger_commercial));
            carList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 6);
            categoryObj.put("name", getResources().getString(R.string.buses));
            carList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 5);
            categoryObj.put("name", getResources().getString(R.string.trucks));
            carList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 3);
            categoryObj.put("name", getResources().getString(R.string.tow_trucks));
            carList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 4);
            categoryObj.put("name", getResources().getString(R.string.trailers));
            carList.add(categoryObj);
            // Attached to the commercial group by index 1; the key must be that exact object for
            // later lookups.
            listDataChild.put(listDataGroup.get(1), carList);

            List<JSONObject> specialList = new ArrayList<JSONObject>();
            categoryObj = new JSONObject();
            categoryObj.put("id", 8);
            categoryObj.put("name", getResources().getString(R.string.truck_cranes));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 9);
            categoryObj.put("name", getResources().getString(R.string.bulldozers));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 10);
            categoryObj.put("name", getResources().getString(R.string.autoloaders));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 11);
            categoryObj.put("name", getResources().getString(R.string.diggers));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 12);
            categoryObj.put("name", getResources().getString(R.string.agriculture_machinery));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 13);
            categoryObj.put("name", getResources().getString(R.string.groundscare_machinery));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 14);
            categoryObj.put("name", getResources().getString(R.string.selfloaders));
            specialList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 15);
            categoryObj.put("name", getResources().getString(R.string.construction_machinery));
            specialList.add(categoryObj);
            listDataChild.put(listDataGroup.get(2), specialList);

            List<JSONObject> motoList = new ArrayList<JSONObject>();
            categoryObj = new JSONObject();
            categoryObj.put("id", 20);
            categoryObj.put("name", getResources().getString(R.string.motobikes));
            motoList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 21);
            categoryObj.put("name", getResources().getString(R.string.buggy));
            motoList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 22);
            categoryObj.put("name", getResources().getString(R.string.all_terrain_moto));
            motoList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 23);
            categoryObj.put("name", getResources().getString(R.string.scooters));
            motoList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 24);
            categoryObj.put("name", getResources().getString(R.string.carting));
            motoList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("id", 26);
            categoryObj.put("name", getResources().getString(R.string.snowmobile));
            motoList.add(categoryObj);
            listDataChild.put(listDataGroup.get(3), motoList);

            List<JSONObject> carPartsList = new ArrayList<JSONObject>();

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.sale_spare_parts));
            categoryObj.put("type", "part");
            categoryObj.put("id", 30);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.tyres));
            categoryObj.put("type", "part");
            categoryObj.put("id", 31);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.wheels));
            categoryObj.put("type", "part");
            categoryObj.put("id", 32);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.accessories_media));
            categoryObj.put("type", "part");
            categoryObj.put("id", 33);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.consumables));
            categoryObj.put("type", "part");
            categoryObj.put("id", 34);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.auto_for_spare_parts));
            categoryObj.put("type", "part");
            categoryObj.put("id", 35);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.commercial_spare_parts));
            categoryObj.put("type", "part");
            categoryObj.put("id", 36);
            carPartsList.add(categoryObj);

            categoryObj = new JSONObject();
            categoryObj.put("name", getResources().getString(R.string.license_plates));
            categoryObj.put("type", "part");
            categoryObj.put("id", 37);
            carPartsList.add(categoryObj);
            listDataChild.put(listDataGroup.get(4), carPartsList);

            List<JSONObject> carServicesList = new ArrayList<JSONObject>();
            // A LinkedHashMap keeps its insertion order, so the service children appear in the
            // order the shared data stored them.
            LinkedHashMap<String, JSONObject> categoryGet = app.getMapData("service_category_id");
            JSONArray jsonArr = new JSONArray(categoryGet.values());
            // Ids may be stored as numbers or strings; reading them through toString and parseInt
            // handles both, so 34 and "34" are both skipped.
            for(int i = 0; i < jsonArr.length(); i++) {
                JSONObject category = (JSONObject) jsonArr.get(i);
                // category 34 is listed separately under the "buy" group
                if ( Integer.parseInt(category.get("id").toString()) == 34  ) {
                    continue;
                }
                // id and name are written back with their own values; the added "type" of
                // "service" is what makes the click listener send type_key "service".
                category.put("id", category.get("id"));
                category.put("type", "service");
                category.put("name", category.get("name"));
                carServicesList.add(category);
            }
            listDataChild.put(listDataGroup.get(5), carServicesList);

            // The buy group holds only id 34, the entry skipped above, typed "service" so it opens
            // the form like the other services.
            List<JSONObject> buyList = new ArrayList<JSONObject>();
            categoryObj = new JSONObject();
            categoryObj.put("id", 34);
            categoryObj.put("type", "service");
            categoryObj.put("name", getResources().getString(R.string.buy));
            buyList.add(categoryObj);
            listDataChild.put(listDataGroup.get(6), buyList);

        } catch ( JSONException e ) {
            // On a JSON error the groups and children added up to that point stay, and the adapter
            // is still notified below.
            Log.d("MyActivity", "GeneralPostAdView JSONException = " + e);
        }
        // Needed because the adapter was created over the same list and map before they were
        // filled.
        generalPostAdExpandableAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time it returns to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление: выбор категории", null);
    }
}
