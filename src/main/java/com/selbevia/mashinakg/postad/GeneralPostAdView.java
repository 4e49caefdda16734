/*
 * First step of posting a listing: the user picks a category from a two-level list, and the choice
 * opens PostAdActivity with a "type_key" of machine, part or service and a numeric "type_id".
 * onCreate sends start analytics, installs the layout, then wires listeners, attaches the adapter
 * to empty shared collections and fills them. initObjects must run before initListData, because
 * the data goes into the collections the adapter already holds. Group 0 opens the form as soon as
 * it is expanded, and the other groups expand one at a time. Leaving through the toolbar or back
 * records an abandoned selection, and choosing a machine category records a successful one.
 */
package com.selbevia.mashinakg.postad;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewStub;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.CompletionStatus;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingAnalytics;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.utils.ComposeUtilsKt;
import com.selbevia.mashinakg.utils.IntExtensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPostAdView extends RootActivity {
    private SharedData app;

    /**
     * Order is fixed by initListData (0 passenger, 1 commercial, 2 special, 3 moto, 4 parts, 5
     * services, 6 buy); the expand listener and the adapter both treat position 0 as the childless
     * passenger group.
     */
    private List<JSONObject> listDataGroup;
    /**
     * Keyed by the group objects themselves, so entries must be looked up with instances taken
     * from listDataGroup.
     */
    private HashMap<JSONObject, List<JSONObject>> listDataChild;
    private GeneralPostAdExpandableAdapter generalPostAdExpandableAdapter;

    private ExpandableListView expandableListView;
    /**
     * Position of the group last opened by the user; -1 means none yet.
     */
    private int lastExpandedPosition = -1;
    private final PostListingAnalytics analyticsService = new PostListingAnalytics();
    /**
     * Boxed so it can stay null; passed unchanged to every analytics call.
     */
    private Integer userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SharedData) getApplication();
        // Read before getEntryPoint, because the start events are sent from there with this id.
        userId = ComposeUtilsKt.stringToInt(app.getUserId_2(), null);

        // Starting this screen without any extras throws here.
        Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
        getEntryPoint(bundle);
        // Must come before findViewById below, because it installs the layout that holds the
        // expandable list.
        setToolbar();
        setTitle(getResources().getString(R.string.category_choice));

        expandableListView = findViewById(R.id.postad_expand_list);
        initListeners();
        initObjects();
        initListData();
    }

    /**
     * Uses the drawer layout as the frame and swaps its ViewStub for this screen's content;
     * toolbar and closeDrawable are inherited from RootActivity.
     */
    protected void setToolbar() {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(R.layout.content_general_post_ad_view);
        stub.inflate();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        toolbar.setNavigationOnClickListener(v -> {
            // -1 stands for "no category" and "no listing" in both id arguments.
            sendSelectTypeCompletedEvent(-1, false, null, CompletionStatus.ABANDONED, -1, null);
            finish();
        });
    }

    private void getEntryPoint(Bundle bundle) {
        String entry_point = bundle.getString("entry_point");

        // A launch without "entry_point" is reported with an empty string.
        if (entry_point == null) {
            entry_point = "";
        }
        sendStartEvent(entry_point, userId);
    }

    private void sendStartEvent(
            String entryPoint,
            Integer userId
    ) {
        // The overall create-listing start is sent before the select-type step start.
        analyticsService.sendCreateListingStartEvent(userId, entryPoint);
        analyticsService.sendCreateListingSelectTypeStartEvent(userId);
    }

    private void initListeners() {
        // A child click reads "id" and "type" from the tapped item and maps the type to the
        // screen's type_key.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            String category = "";
            int category_id = -1;

            try {
                JSONObject obj = listDataChild.get(listDataGroup.get(groupPosition)).get(childPosition);

                category_id = obj.getInt("id");
                category = obj.getString("type");

                Intent intent;
                // Service and part choices open the form without a completion event; only the
                // machine branch sends one.
                if (obj.has("type") && obj.getString("type").equals("service")) {
                    intent = new Intent(this, PostAdActivity.class);
                    intent.putExtra("type_key", "service");
                    intent.putExtra("type_id", category_id);

                } else if (obj.has("type") && obj.getString("type").equals("part")) {
                    intent = new Intent(this, PostAdActivity.class);
                    intent.putExtra("type_key", "part");
                    intent.putExtra("type_id", category_id);
                } else {
                    intent = new Intent(this, PostAdActivity.class);
                    sendSelectTypeCompletedEvent(category_id, false, null, CompletionStatus.SUCCESS, -1, null);
                    intent.putExtra("type_key", "machine");
                    intent.putExtra("type_id", category_id);
                }
                startActivityForResult(intent, 1);
                // This picker is closed once the form is started, so backing out of the form does
                // not return here.
                finish();
            } catch (JSONException e) {
                // The error event is sent only when the item's type was already read as "machine";
                // if "id" or "type" fails to read, category is still empty and nothing is sent.
                if (category.equals("machine")) {
                    sendSelectTypeCompletedEvent(category_id, true, PostListingErrorType.UNKNOWN_ERROR, CompletionStatus.VALIDATION_FAILED, 0, e.getMessage());
                }
            }
            // Returning false reports the click as not consumed, so the list's default child-click
            // handling still runs.
            return false;
        });

        expandableListView.setOnGroupExpandListener(pos -> {
            // The passenger group has no children and opens the form directly
            if (pos == 0) {
                Intent intent = new Intent(this, PostAdActivity.class);
                intent.putExtra("type_key", "machine");
                // Matches the id given to the passenger group in initListData.
                intent.putExtra("type_id", 1);
                sendSelectTypeCompletedEvent(1, false, null, CompletionStatus.SUCCESS, -1, null);
                startActivityForResult(intent, 1);
                finish();
            } else {
                // Keeps one group open at a time: expanding 2 and then 3 collapses 2 and sets the
                // field to 3.
                if (lastExpandedPosition != -1 && pos != lastExpandedPosition) {
                    expandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = pos;
            }
        });

        // Manual collapses are ignored, so lastExpandedPosition keeps the old position; collapsing
        // an already closed group later is harmless.
        expandableListView.setOnGroupCollapseListener(pos -> {
        });
    }

    /**
     * Callers pass -1 for "none"; both ids go through IntExtensions.positiveOrNull before reaching
     * the analytics call, together with the stored userId.
     */
    private void sendSelectTypeCompletedEvent(
            int categoryId,
            boolean hasError,
            @Nullable PostListingErrorType errorCategory,
            @NonNull CompletionStatus completionStatus,
            int listingId,
            @Nullable String errorMessage
    ) {
        Integer categoryId_ = IntExtensions.positiveOrNull(categoryId);
        Integer listingId_ = IntExtensions.positiveOrNull(listingId);

        analyticsService.sendCreateListingSelectTypeCompletedEvent(
                userId,
                categoryId_,
                hasError,
                errorCategory,
                completionStatus,
                listingId_,
                errorMessage
        );
    }

    private void initObjects() {
        listDataGroup = new ArrayList<>();
        listDataChild = new HashMap<>();

        // The adapter holds these exact collections, so later additions show after
        // notifyDataSetChanged.
        generalPostAdExpandableAdapter = new GeneralPostAdExpandableAdapter(this, listDataGroup, listDataChild);
        expandableListView.setAdapter(generalPostAdExpandableAdapter);
    }

    /**
     * Builds the seven groups in fixed order, then puts each child list in the map under the group
     * instance at its index; group 0 gets no entry because the adapter never asks for its
     * children.
     */
    private void initListData() {
        try {
            JSONObject machineObj = new JSONObject();
            machineObj.put("name", getResources().getString(R.string.passenger));
            machineObj.put("type", "machine");
            machineObj.put("id", 1);
            machineObj.put("icon", "car");
            // Only this group carries "type" and "id", used when it is expanded; the other groups
            // hold just a name and an icon.
            listDataGroup.add(machineObj);

            JSONObject commercialObj = new JSONObject();
            commercialObj.put("name", getResources().getString(R.string.commercial));
            commercialObj.put("icon", "commercial");
            listDataGroup.add(commercialObj);


            JSONObject specialObj = new JSONObject();
            specialObj.put("name", getResources().getString(R.string.special_machinery));
            specialObj.put("icon", "special");
            listDataGroup.add(specialObj);

            JSONObject motoObj = new JSONObject();
            motoObj.put("name", getResources().getString(R.string.moto));
            motoObj.put("icon", "moto");
            listDataGroup.add(motoObj);

            JSONObject partsObj = new JSONObject();
            partsObj.put("name", getResources().getString(R.string.parts));
            partsObj.put("icon", "parts");
            listDataGroup.add(partsObj);

            JSONObject serviceObj = new JSONObject();
            serviceObj.put("name", getResources().getString(R.string.services));
            serviceObj.put("icon", "services");
            listDataGroup.add(serviceObj);

            JSONObject purchaseObj = new JSONObject();
            purchaseObj.put("name", getResources().getString(R.string.buy));
            purchaseObj.put("icon", "buy");
            listDataGroup.add(purchaseObj);

            List<JSONObject> commercialList = new ArrayList<>();
            JSONObject co_obj_passenger_commercial = new JSONObject();
            co_obj_passenger_commercial.put("id", 2);
            co_obj_passenger_commercial.put("type", "machine");
            co_obj_passenger_commercial.put("name", getResources().getString(R.string.passenger_commercial));
            commercialList.add(co_obj_passenger_commercial);

            JSONObject co_obj_buses = new JSONObject();
            co_obj_buses.put("id", 6);
            co_obj_buses.put("type", "machine");
            co_obj_buses.put("name", getResources().getString(R.string.buses));
            commercialList.add(co_obj_buses);

            JSONObject co_obj_trucks = new JSONObject();
            co_obj_trucks.put("id", 5);
            co_obj_trucks.put("type", "machine");
            co_obj_trucks.put("name", getResources().getString(R.string.trucks));
            commercialList.add(co_obj_trucks);

            JSONObject co_obj_tow_trucks = new JSONObject();
            co_obj_tow_trucks.put("id", 3);
            co_obj_tow_trucks.put("type", "machine");
            co_obj_tow_trucks.put("name", getResources().getString(R.string.tow_trucks));
            commercialList.add(co_obj_tow_trucks);

            JSONObject co_obj_trailers = new JSONObject();
            co_obj_trailers.put("id", 4);
            co_obj_trailers.put("type", "machine");
            co_obj_trailers.put("name", getResources().getString(R.string.trailers));
            commercialList.add(co_obj_trailers);

            // Keyed by the instance at index 1, the commercial group added above; the same pattern
            // follows for indexes 2 to 6.
            listDataChild.put(listDataGroup.get(1), commercialList);

            List<JSONObject> specialList = new ArrayList<>();
            JSONObject so_obj_truck_cranes = new JSONObject();
            so_obj_truck_cranes.put("id", 8);
            so_obj_truck_cranes.put("type", "machine");
            so_obj_truck_cranes.put("name", getResources().getString(R.string.truck_cranes));
            specialList.add(so_obj_truck_cranes);

            JSONObject so_obj_bulldozers = new JSONObject();
            so_obj_bulldozers.put("id", 9);
            so_obj_bulldozers.put("type", "machine");
            so_obj_bulldozers.put("name", getResources().getString(R.string.bulldozers));
            specialList.add(so_obj_bulldozers);

            JSONObject so_obj_autoloaders = new JSONObject();
            so_obj_autoloaders.put("id", 10);
            so_obj_autoloaders.put("type", "machine");
            so_obj_autoloaders.put("name", getResources().getString(R.string.autoloaders));
            specialList.add(so_obj_autoloaders);

            JSONObject so_obj_diggers = new JSONObject();
            so_obj_diggers.put("id", 11);
            so_obj_diggers.put("type", "machine");
            so_obj_diggers.put("name", getResources().getString(R.string.diggers));
            specialList.add(so_obj_diggers);

            JSONObject so_obj_agriculture_machinery = new JSONObject();
            so_obj_agriculture_machinery.put("id", 12);
            so_obj_agriculture_machinery.put("type", "machine");
            so_obj_agriculture_machinery.put("name", getResources().getString(R.string.agriculture_machinery));
            specialList.add(so_obj_agriculture_machinery);

            JSONObject so_obj_groundscare_machinery = new JSONObject();
            so_obj_groundscare_machinery.put("id", 13);
            so_obj_groundscare_machinery.put("type", "machine");
            so_obj_groundscare_machinery.put("name", getResources().getString(R.string.groundscare_machinery));
            specialList.add(so_obj_groundscare_machinery);

            JSONObject so_obj_selfloaders = new JSONObject();
            so_obj_selfloaders.put("id", 14);
            so_obj_selfloaders.put("type", "machine");
            so_obj_selfloaders.put("name", getResources().getString(R.string.selfloaders));
            specialList.add(so_obj_selfloaders);

            JSONObject so_obj_construction_machinery = new JSONObject();
            so_obj_construction_machinery.put("id", 15);
            so_obj_construction_machinery.put("type", "machine");
            so_obj_construction_machinery.put("name", getResources().getString(R.string.construction_machinery));
            specialList.add(so_obj_construction_machinery);

            listDataChild.put(listDataGroup.get(2), specialList);

            List<JSONObject> motoList = new ArrayList<>();
            JSONObject mo_obj_motobikes = new JSONObject();
            mo_obj_motobikes.put("id", 20);
            mo_obj_motobikes.put("type", "machine");
            mo_obj_motobikes.put("name", getResources().getString(R.string.motobikes));
            motoList.add(mo_obj_motobikes);

            JSONObject mo_obj_buggy = new JSONObject();
            mo_obj_buggy.put("id", 21);
            mo_obj_buggy.put("type", "machine");
            mo_obj_buggy.put("name", getResources().getString(R.string.buggy));
            motoList.add(mo_obj_buggy);

            JSONObject mo_obj_all_terrain_moto = new JSONObject();
            mo_obj_all_terrain_moto.put("id", 22);
            mo_obj_all_terrain_moto.put("type", "machine");
            mo_obj_all_terrain_moto.put("name", getResources().getString(R.string.all_terrain_moto));
            motoList.add(mo_obj_all_terrain_moto);

            JSONObject mo_obj_scooters = new JSONObject();
            mo_obj_scooters.put("id", 23);
            mo_obj_scooters.put("type", "machine");
            mo_obj_scooters.put("name", getResources().getString(R.string.scooters));
            motoList.add(mo_obj_scooters);

            JSONObject mo_obj_carting = new JSONObject();
            mo_obj_carting.put("id", 24);
            mo_obj_carting.put("type", "machine");
            mo_obj_carting.put("name", getResources().getString(R.string.carting));
            motoList.add(mo_obj_carting);

            JSONObject mo_obj_snowmobile = new JSONObject();
            mo_obj_snowmobile.put("id", 26);
            mo_obj_snowmobile.put("type", "machine");
            mo_obj_snowmobile.put("name", getResources().getString(R.string.snowmobile));
            motoList.add(mo_obj_snowmobile);

            listDataChild.put(listDataGroup.get(3), motoList);

            List<JSONObject> partsList = new ArrayList<>();

            JSONObject pa_obj_sale_spare_parts = new JSONObject();
            pa_obj_sale_spare_parts.put("name", getResources().getString(R.string.sale_spare_parts));
            pa_obj_sale_spare_parts.put("type", "part");
            pa_obj_sale_spare_parts.put("id", 30);
            partsList.add(pa_obj_sale_spare_parts);

            JSONObject pa_obj_tyres = new JSONObject();
            pa_obj_tyres.put("name", getResources().getString(R.string.tyres));
            pa_obj_tyres.put("type", "part");
            pa_obj_tyres.put("id", 31);
            partsList.add(pa_obj_tyres);

            JSONObject pa_obj_wheels = new JSONObject();
            pa_obj_wheels.put("name", getResources().getString(R.string.wheels));
            pa_obj_wheels.put("type", "part");
            pa_obj_wheels.put("id", 32);
            partsList.add(pa_obj_wheels);

            JSONObject pa_obj_accessories_media = new JSONObject();
            pa_obj_accessories_media.put("name", getResources().getString(R.string.accessories_media));
            pa_obj_accessories_media.put("type", "part");
            pa_obj_accessories_media.put("id", 33);
            partsList.add(pa_obj_accessories_media);

            JSONObject pa_obj_consumables = new JSONObject();
            pa_obj_consumables.put("name", getResources().getString(R.string.consumables));
            pa_obj_consumables.put("type", "part");
            pa_obj_consumables.put("id", 34);
            partsList.add(pa_obj_consumables);

            JSONObject pa_obj_auto_for_spare_parts = new JSONObject();
            pa_obj_auto_for_spare_parts.put("name", getResources().getString(R.string.auto_for_spare_parts));
            pa_obj_auto_for_spare_parts.put("type", "part");
            pa_obj_auto_for_spare_parts.put("id", 35);
            partsList.add(pa_obj_auto_for_spare_parts);

            JSONObject pa_obj_commercial_spare_parts = new JSONObject();
            pa_obj_commercial_spare_parts.put("name", getResources().getString(R.string.commercial_spare_parts));
            pa_obj_commercial_spare_parts.put("type", "part");
            pa_obj_commercial_spare_parts.put("id", 36);
            partsList.add(pa_obj_commercial_spare_parts);

            JSONObject pa_obj_license_plates = new JSONObject();
            pa_obj_license_plates.put("name", getResources().getString(R.string.license_plates));
            pa_obj_license_plates.put("type", "part");
            pa_obj_license_plates.put("id", 37);
            partsList.add(pa_obj_license_plates);

            listDataChild.put(listDataGroup.get(4), partsList);

            List<JSONObject> serviceList = new ArrayList<>();
            // Service categories come from the app's stored map data; the LinkedHashMap keeps
            // their stored order in the list.
            LinkedHashMap<String, JSONObject> map = app.getMapData("service_category_id");
            JSONArray items = new JSONArray(map.values());

            // Category 34 is shown under the "buy" group instead
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                // The id is compared through toString, so it matches 34 whether it is stored as a
                // number or a numeric string; that id is skipped here because it is shown under
                // the buy group.
                if (Integer.parseInt(item.get("id").toString()) == 34) {
                    continue;
                }
                item.put("id", item.get("id"));
                // Marking each item "service" routes its click to the service branch with its own
                // id, e.g. an item with id 40 opens the form with type_key "service" and type_id
                // 40.
                item.put("type", "service");
                item.put("name", item.get("name"));
                serviceList.add(item);
            }
            listDataChild.put(listDataGroup.get(5), serviceList);

            List<JSONObject> purList = new ArrayList<>();

            JSONObject pur_obj_buy = new JSONObject();
            // The buy group's only child reuses service category 34, so choosing it opens the form
            // as a service with type_id 34.
            pur_obj_buy.put("id", 34);
            pur_obj_buy.put("type", "service");
            pur_obj_buy.put("name", getResources().getString(R.string.buy));
            purList.add(pur_obj_buy);

            listDataChild.put(listDataGroup.get(6), purList);

        } catch (JSONException e) {
            // A failure stops filling at that point; groups and lists added before it stay in
            // place.
            Log.d("MyActivity", "GeneralPostAdView JSONException = " + e);

        }
        // Needed because the adapter was attached to the empty collections in initObjects.
        generalPostAdExpandableAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление: выбор категории", null);
    }

    @Override
    public void onBackPressed() {
        // The system back press records an abandoned selection, like the toolbar close button.
        sendSelectTypeCompletedEvent(-1, false, null, CompletionStatus.ABANDONED, -1, null);
        super.onBackPressed();
    }
}
