/*
 * Loads an existing ad from the JSON in the "data" intent extra, shows it as an editable list of
 * SearchItem rows, and saves the edits back to the server. onCreate registers for SharedData's
 * self-info callback, and init runs from that callback. init builds the rows and seeds postParams
 * with the ad's current values, downloads the existing thumbnails, then calls buildEditData, which
 * wires the list, the save button and the photo picker and calls doFilter to fetch the dependent
 * option lists. Picks from child screens return through onActivityResult, and inline edits arrive
 * through itemPressed; both write into items and postParams. Saving PATCHes postParams, deletes
 * removed images, uploads new ones and refetches the ad to return it as the result.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.libs.ImagePicker;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.mashinakg.base.BaseActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapters' callbacks, through which rows report edits (itemPressed, updateItem),
 * and SharedData's listener, so that init can wait for the self-info load.
 */
public class EditCommercialAdView extends BaseActivity
        implements PostAdAdapter.AdapterCallback,
        SearchDetailAdapter.AdapterCallback,
        ConfigurationListView.AdapterCallback,
        SharedData.SelfInfoListener{

    /**
     * Static request body for the PATCH in submitAd. It is keyed by form key, seeded by init and
     * then overwritten by picks, inline edits and the auto-selections in doFilter.
     */
    public static JSONObject postParams;
    private CustomProgressDialog progressDialog;
    private Toolbar toolbar;
    private Drawable backDrawable;
    private Drawable closeDrawable;
    private ArrayList<String> dependencyQuery;
    /**
     * Bitmaps chosen in this session and not yet uploaded. addPhoto adds one when it has no server
     * id, and its delete button removes it; uploadPhotos sends this list after the ad itself is
     * saved.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Parallel to photosInitialIds: init adds a bitmap and its server id together, so the same
     * index refers to one existing image.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Server ids of existing images the user removed. They are sent as DELETE requests only after
     * the PATCH succeeds.
     */
    public ArrayList<Integer> photoIdsToDelete;
    /**
     * Maps a form key to a query fragment such as "model_id=5". doFilter joins the values in
     * insertion order to build the reference-data query, and updateDependency removes the keys of
     * cleared rows.
     */
    private LinkedHashMap<String, String> filterQuery;
    /**
     * Form rows in display order. onItemClick turns the tapped list position back into a row
     * through the insertion order, so rows must be added in the order they appear on screen.
     */
    private LinkedHashMap<String, SearchItem> items;
    public static Activity activity;
    private CustomViewPager mPager;
    private PostAdPagerAdapter mPagerAdapter;
    private ListView editAdListView;
    private JSONObject postJsonData;
    private PostAdAdapter postAdAdapter;
    private Button next_btn;
    /**
     * False until the first doFilter response succeeds. While it is false, doFilter preselects the
     * ad's stored year, body, fuel, transmission and gear box; after that, it only auto-selects
     * lists that have a single option.
     */
    private boolean isAutoLoadAdComplete;
    private JSONObject searchApiResponse;
    public static SharedData app;
    /**
     * Counts every thumbnail on screen, existing and newly picked. addPhoto increments it, the
     * delete button decrements it, and it is checked against PHOTO_LIMIT before the picker opens.
     */
    public int numOfUploadedImages = 0;
    private LinkedHashMap<String, SearchItem> originalItems;
    /**
     * Row last tapped in the list. onActivityResult writes the value picked on the child screen
     * into this row, so it must be set before the child activity is started.
     */
    private SearchItem curSearchItem;
    private int curIndex;
    public JSONObject adObject;
    /**
     * Phone numbers currently attached to the ad. It is sent as the "phone" array, and submitAd
     * refuses to save while it is empty.
     */
    private List<String> phones;
    /**
     * Reference-data path queried by doFilter. It starts as the truck path, and init switches it
     * for motorbike types.
     */
    private String endpoint;
    /**
     * Path segment for the PATCH in submitAd. init changes it to "ads" for motorbike types.
     */
    private String submit_endpoint;
    private View curView;
    public View.OnClickListener addPhotoClickListener;
    /**
     * Ordered chain of dependent selections. When a key changes, updateDependency clears every key
     * after it. init replaces this array with the tractor, trailer, special-machinery or moto
     * chain according to type_id.
     */
    private String[] dependencyKeys = { "make", "model", "year", "body", "fuel", "transmission", "gear_box" };
    private String[] dependencyTractorKeys = { "make", "model", "year", "fuel", "transmission", "gear_box" };
    private String[] dependencyTrailerKeys = { "make", "model", "year" };
    private String[] dependencySpecialMachineryKeys = { "make", "model", "year", "fuel" };
    private String[] dependencyMotoKeys = { "make", "model", "year", "serie", "modification" };
    /**
     * Series list from the last doFilter response. When the user picks a series, onActivityResult
     * searches it to fill the modification row.
     */
    private JSONArray series;
    private int ad_id;
    /**
     * Suffix for the "phone_N" row keys. It only ever increases, so phones added later get keys
     * that do not collide with the rows built in init.
     */
    private int phoneKey;
    /**
     * Called once for each image DELETE request, on success and on failure alike, so submitAd's
     * chain continues whatever the outcome.
     */
    interface DeleteImageCallback {
        void doExecute();
    }
    /**
     * Pixel width for one thumbnail. buildEditData recomputes it from the list width before any
     * photo is added.
     */
    private int photoThumbWidth = 100;

    private FlowLayout photoFlowLayout;
    private int type_id;
    /**
     * Maximum number of thumbnails. It is 12 by default, and init raises it to 24 when the ad has
     * is_premium equal to 1.
     */
    private int PHOTO_LIMIT = 12;

    /**
     * Sets up the toolbar, the progress dialog and the empty collections, then waits for
     * SharedData's self info before building the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.edit_ad));
        // The static activity reference is used for toasts, dialogs and the class-name extras
        // passed to child screens.
        activity = this;
        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(20);
        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(20);
        setContentView(R.layout.content_edit_ad_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });
        // The close icon replaces the up arrow, and the toolbar's navigation click leaves through
        // backButtonPressed without saving.
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        photosToSubmit = new ArrayList<Bitmap>();
        photosInitialBitmaps = new ArrayList<Bitmap>();
        photosInitialIds = new ArrayList<String>();
        photoIdsToDelete = new ArrayList<Integer>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();
        app = (SharedData) getApplication();
        originalItems = new LinkedHashMap<String, SearchItem>();
        filterQuery = new LinkedHashMap<String, String>();
        dependencyQuery = new ArrayList<String>();
        postParams = new JSONObject();
        isAutoLoadAdComplete = false;
        // Defaults for the truck family. init changes both for motorbike types before any request
        // is made.
        endpoint = "/public/data/truck";
        submit_endpoint = "trucks";
        series = new JSONArray();

        setPageTitle();

        // The listener is registered before getSelfInfo is called, so the callback reaches this
        // activity and not whichever listener was set before.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    /**
     * init is deferred to this callback. It reads the stored phones and the reference maps from
     * SharedData.
     */
    @Override
    public void onSelfInfoLoaded(JSONObject deviceToken){
        init();
    }

    /**
     * Parses the ad, picks the dependency chain and endpoints by type_id, and adds rows to items
     * in display order while copying the ad's current values into postParams. A JSONException
     * anywhere outside the steering-wheel block ends init in the outer catch, and buildEditData is
     * then not reached.
     */
    private void init() {
        try {
            String data = getIntent().getStringExtra("data");
            adObject = new JSONObject(data);
            ad_id = adObject.getInt("ad_id");

            // An absent or null is_premium leaves the limit at 12.
            if(!adObject.isNull("is_premium")) {
                if(adObject.getInt("is_premium") == 1) {
                    PHOTO_LIMIT = 24;
                }
            }

            type_id = Integer.parseInt(adObject.getString("type_id"));
            // Type 3 drops body from the chain, type 4 keeps only make, model and year, and the
            // special-machinery and motorbike arrays get their own chains. Motorbikes also switch
            // both endpoints. Any other type keeps the full chain.
            if (type_id == 3) {
                dependencyKeys = dependencyTractorKeys;
            } else if (type_id == 4) {
                dependencyKeys = dependencyTrailerKeys;
            } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
                dependencyKeys = dependencySpecialMachineryKeys;
            } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                dependencyKeys = dependencyMotoKeys;
                endpoint = "/public/data/moto";
                submit_endpoint = "ads";
            }

            postParams.put("slug", adObject.getString("slug"));
            postParams.put("type_id", type_id);
            postParams.put("source", "1");

            //Make
            postParams.put("make", adObject.get("make_id"));
            // Seeding the filter with the ad's model makes the first doFilter request return the
            // year and other lists that are valid for that model.
            filterQuery.put("model", "model_id=" + adObject.getString("model_id"));
            postParams.put("model", adObject.get("model_id"));

            items = new LinkedHashMap<String, SearchItem>();
            items.put("make", new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make) + " *", adObject.getString("make"), 0, "make", false, 0, true));
            items.put("model", new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model) + " *", adObject.getString("model"), 0, "model", false, 0, true));
            // The year row starts with an empty description, and doFilter later fills it with the
            // years returned for the model.
            items.put("year", new SearchItem(getResources().getString(R.string.year), getResources().getString(R.string.year) + " *", "", 0, "year", true, 0, true));

            // Body is added for types other than 3 that are below 8. For example, type 4 gets it,
            // while types 3 and 9 do not.
            if (type_id != 3 && type_id < 8) {
                items.put("body", new SearchItem(getResources().getString(R.string.body), getResources().getString(R.string.body) + " *", "", 0, "body", true, 0, true));
            }

            // Fuel is skipped for trailers (type 4) and for motorbike types.
            if (type_id != 4 && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                items.put("fuel", new SearchItem(getResources().getString(R.string.fuel), getResources().getString(R.string.fuel) + " *", "", 0, "fuel", true, 0, true));
            }

            // Transmission, gear box and engine volume are added only for types below 8 other than
            // 4. Engine volume starts from the ad's raw string in both the row and postParams.
            // Putting the same key again keeps its original position in the LinkedHashMap.
            if (type_id != 4 && type_id < 8) {
                items.put("transmission", new SearchItem(getResources().getString(R.string.transmission), getResources().getString(R.string.transmission) + " *", "", 0, "transmission", true, 0, true));
                items.put("gear_box", new SearchItem(getResources().getString(R.string.gear_box), getResources().getString(R.string.gear_box) + " *", "", 0, "gear_box", true, 0, true));
                SearchItem si = new SearchItem(getResources().getString(R.string.engine_volume), getResources().getString(R.string.engine_volume) + " *", "", 9, "engine_volume", true, 0, true);
                si.dataStr = adObject.getString("engine_volume_raw");
                items.put("engine_volume", si);
                postParams.put("engine_volume", adObject.getString("engine_volume_raw"));
                items.put("engine_volume", si);
            }

            if ((type_id != 4) && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                // A position outside the steering wheel list makes get throw. The local catch skips
                // only this row and lets init go on.
                JSONArray steeringWheelList = new JSONArray(app.getMapData("steering_wheel").values());
                try {
                    int pos = Utilities.getPositionIndex(steeringWheelList, adObject.getString("steering_wheel_id"));
                    JSONObject item = (JSONObject) steeringWheelList.get(pos);
                    SearchItem si = new SearchItem(getResources().getString(R.string.steering_wheel), getResources().getString(R.string.steering_wheel), item.getString("name"), 0, "steering_wheel", true, pos, true);
                    si.dataStr = steeringWheelList.toString();
                    items.put(si.key, si);
                    postParams.put("steering_wheel", item.getString("id"));
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException currencyList = " + e.toString());
                }
            }

            if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                SearchItem serie = new SearchItem(getResources().getString(R.string.serie), getResources().getString(R.string.serie) + " *", "", 0, "serie", false, 0, true);
                items.put("serie", serie);
                SearchItem modification = new SearchItem(getResources().getString(R.string.modification), getResources().getString(R.string.modification) + " *", "", 0, "modification", false, 0, true);
                items.put("modification", modification);
            }

            // Finds the ad's color id in the reference list. The entry at that position supplies
            // both the name shown and the id posted. A position outside the list makes get throw,
            // which ends init in the outer catch.
            JSONArray colorList = new JSONArray(app.getMapData("color").values());
            int pos = Utilities.getPositionIndex(colorList, adObject.getString("color_id"));
            JSONObject item = (JSONObject) colorList.get(pos);
            SearchItem si = new SearchItem(getResources().getString(R.string.color), getResources().getString(R.string.color) + " *", item.getString("name"), 0, "color", true, pos, true);
            si.dataStr = colorList.toString();
            items.put(si.key, si);
            postParams.put("color", item.getString("id"));

            // Mileage is free text taken from the ad's mileage_id string, so no reference lookup
            // is needed.
            SearchItem paramList = new SearchItem(getResources().getString(R.string.mileage), getResources().getString(R.string.mileage) + ", " + getResources().getString(R.string.mileage_unit), "", 3, "mileage", true, 0, false);
            paramList.dataStr = adObject.getString("mileage_id");
            items.put("mileage", paramList);
            postParams.put("mileage", adObject.getString("mileage_id"));

            // For each of the five configuration groups, collects the names of the reference
            // entries that isConfItemExist finds in the ad's array for that group.
            ArrayList<String> conf = new ArrayList<String>();
            String[] confKeyArray = {"exterior", "interior", "media", "safety", "configuration"};
            for (int i = 0; i < confKeyArray.length; i++) {
                String confKey = confKeyArray[i];
                JSONArray confData = new JSONArray(app.getMapData(confKey).values());
                if (confData.length() > 0) {
                    for (int j = 0; j < confData.length(); j++) {
                        JSONObject confDetail = (JSONObject) confData.get(j);

                        JSONArray adConf = new JSONArray(adObject.getString(confKey));

                        if (app.isConfItemExist(adConf, confDetail)) {
                            conf.add(confDetail.getString("name"));
                        }
                    }
                }
            }

            JSONArray condition = new JSONArray(app.getMapData("condition").values());
            pos = Utilities.getPositionIndex(condition, adObject.getString("condition"));
            JSONObject conditionItem = (JSONObject) condition.get(pos);
            si = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), conditionItem.getString("name"), 0, "condition", true, pos, false);
            si.dataStr = condition.toString();
            items.put(si.key, si);
            postParams.put("condition", conditionItem.getString("id"));

            si = new SearchItem(getResources().getString(R.string.customs), getResources().getString(R.string.customs), "", 1, "customs", true, 0, false);
            si.dataStr = adObject.getString("customs");
            items.put("customs", si);
            postParams.put("customs", adObject.getString("customs"));

            // The matched names are joined by ArrayList.toString, for example "[A, B]"; no matches
            // give an empty description. The row's dataStr keeps the ad's raw other_option JSON.
            ArrayList<String> otherOption = new ArrayList<String>();
            JSONArray userOtherOption = new JSONArray(app.getMapData("other_option").values());
            JSONArray adOtherOption = new JSONArray(adObject.getString("other_option"));
            if (userOtherOption.length() > 0) {
                for (int i = 0; i < userOtherOption.length(); i++) {
                    JSONObject detail = (JSONObject) userOtherOption.get(i);

                    if (app.isConfItemExist(adOtherOption, detail)) {
                        otherOption.add(detail.getString("name"));
                    }
                }
            }
            String otherOptionStr = "";
            if (otherOption.size() > 0) {
                otherOptionStr = otherOption.toString();
            }
            SearchItem item2 = new SearchItem(getResources().getString(R.string.other_option), getResources().getString(R.string.other_option), otherOptionStr, 0, "other_option", true, -1, false);
            item2.dataStr = adObject.getString("other_option");
            items.put("other_option", item2);

            // For non-special-machinery types the photo row sits here. Special-machinery types get
            // it after the description, because the map order is the screen order.
            if (!Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
                si = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
                items.put("photo", si);
            }

            // The currency row records its position as selectedSegment, while postParams receives
            // the ad's currency_id directly.
            JSONArray currencyList = new JSONArray(app.getMapData("currency").values());
            pos = Utilities.getPositionIndex(currencyList, adObject.getString("currency_id"));
            si = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "", 5, "currency", true, pos, true);
            si.selectedSegment = pos;
            si.dataStr = currencyList.toString();
            items.put("currency", si);

            String price = adObject.getString("price_id");
            // All whitespace is stripped, so "1 500 000" becomes "1500000" in both the row and
            // postParams.
            price = price.replaceAll("\\s","");
            si = new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price) + " *", "", 13, "price", true, 0, true);
            si.dataStr = price;
            items.put("price", si);
            postParams.put("currency", adObject.getString("currency_id"));
            postParams.put("price", price);

            JSONArray featuredOption = new JSONArray(app.getMapData("featured_option").values());
            pos = Utilities.getPositionIndex(featuredOption, adObject.getString("featured_option"));
            JSONObject foItem = (JSONObject) featuredOption.get(pos);
            si = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), foItem.getString("name"), 0, "featured_option", true, pos, false);
            si.dataStr = featuredOption.toString();
            items.put(si.key, si);
            // Unlike color or region, this posts the ad's own featured_option value rather than
            // the id of the matched reference entry.
            postParams.put("featured_option", adObject.getString("featured_option"));

            JSONArray exchangeData = new JSONArray(app.getMapData("exchange").values());
            pos = Utilities.getPositionIndex(exchangeData, adObject.getString("exchange"));
            JSONObject exItem = (JSONObject) exchangeData.get(pos);
            postParams.put("exchange", exItem.getString("id"));
            si = new SearchItem(getResources().getString(R.string.exchange), getResources().getString(R.string.exchange), exItem.getString("name"), 0, "exchange", true, pos, false);
            si.dataStr = exchangeData.toString();
            items.put("exchange", si);

            si = new SearchItem(getResources().getString(R.string.installment), getResources().getString(R.string.installment), "", 1, "installment", false, 0, false);
            si.dataStr = adObject.getString("installment");
            items.put("installment", si);
            postParams.put("installment", adObject.getString("installment"));

            JSONArray regionData = new JSONArray(app.getMapData("region").values());
            pos = Utilities.getPositionIndex(regionData, adObject.getString("region_id"));
            JSONObject regionItem = (JSONObject) regionData.get(pos);
            si = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", regionItem.getString("name"), 0, "region", true, pos, true);
            si.dataStr = regionData.toString();
            items.put(si.key, si);
            postParams.put("region", regionItem.getString("id"));

            // A town row exists only when the ad's region entry has a towns array. The ad's
            // town_id is then located inside that region's towns.
            if (regionItem.has("towns")) {
                JSONArray townItems = new JSONArray(regionItem.getString("towns"));
                int townpos = Utilities.getPositionIndex(townItems, adObject.getString("town_id"));
                JSONObject townItem = ((JSONObject) townItems.get(townpos));
                si = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", townItem.getString("name"), 0, "town", true, townpos, true);
                items.put("town", si);
                si.dataStr = townItems.toString();
                postParams.put("town", townItem.getString("id"));
            }

            JSONArray commentData = new JSONArray(app.getMapData("comment_allowed").values());
            pos = Utilities.getPositionIndex(commentData, adObject.getString("comment_allowed"));
            JSONObject comItem = (JSONObject) commentData.get(pos);
            postParams.put("comment_allowed", comItem.getString("id"));

            si = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), comItem.getString("name"), 0, "comment_allowed", true, pos, false);
            si.dataStr = commentData.toString();
            items.put("comment_allowed", si);

            si = new SearchItem(getResources().getString(R.string.ad_description), getResources().getString(R.string.ad_description), "", 6, "description", true, 0, false);
            si.dataStr = adObject.getString("description");
            items.put("description", si);
            postParams.put("description", adObject.getString("description"));

            if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
                si = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
                items.put("photo", si);
            }

            si = new SearchItem(getResources().getString(R.string.vincode), getResources().getString(R.string.vincode), "", 19, "vincode", true, 0, false);
            si.dataStr = adObject.getString("vincode");
            items.put("vincode", si);
            postParams.put("vincode", adObject.getString("vincode"));

            si = new SearchItem(getResources().getString(R.string.licenseplate), getResources().getString(R.string.licenseplate), "", 20, "license_plate", true, 0, false);
            si.dataStr = adObject.getString("license_plate");
            items.put("license_plate", si);
            postParams.put("license_plate", adObject.getString("license_plate"));

            // Each phone on the ad gets a leading "+" if it lacks one, so "12345" becomes
            // "+12345". A phone is kept only if it also appears in the user's stored phones; the
            // others are left out of the request.
            List<String> storedPhones = app.getPhones();
            JSONArray postedPhones = (JSONArray) adObject.get("phones");
            List<String> _postedPhones = new ArrayList<String>();

            for (int i = 0; i < postedPhones.length(); i++) {
                String phone = "";
                if (postedPhones.getString(i).substring(0, 1).equals("+")) {
                    phone = postedPhones.getString(i);
                } else {
                    phone = "+" + postedPhones.getString(i);
                }
                if (storedPhones.indexOf(phone) != -1) {
                    _postedPhones.add(phone);
                }
            }
            phones = _postedPhones;
            phoneKey = 0;

            // Adds one checkbox row per stored phone, keyed phone_0, phone_1 and so on. dataStr
            // "1" marks the phones already on the ad. phoneKey ends at the stored count, so added
            // phones continue the numbering.
            for (int i = 0; i < storedPhones.size(); i++) {
                String phone = storedPhones.get(i);
                SearchItem phoneItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
                if (phones.indexOf(phone) != -1) {
                    phoneItem.dataStr = "1";
                }
                items.put("phone_" + phoneKey, phoneItem);
                phoneKey++;
            }
            JSONArray phonesArray = new JSONArray(phones);
            postParams.put("phone", phonesArray);
            // The add-phone row comes after all phone rows. onActivityResult and addPhone remove
            // it and put it back to keep it last.
            si = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", si);

            // Each thumbnail is fetched with Ion's get(), which waits for the download, so the
            // images arrive one at a time in order. A failed download adds neither the id nor the
            // bitmap, which keeps the two lists parallel. The counter still advances, so
            // buildEditData runs once after the last image: with 3 images it runs when the count
            // reaches 3.
            JSONArray initialImages = new JSONArray(adObject.getString("images"));

            if (initialImages.length() > 0) {
                thumbsCallbackCount = 0;
                for(int i = 0; i<initialImages.length(); i++ ){
                    JSONObject image = (JSONObject) initialImages.get(i);
                    String thumb = image.getString("thumb");
                    String id = image.getString("id");

                    try {
                        Bitmap bitmap = Ion.with(this)
                                .load(thumb)
                                .withBitmap()
                                .asBitmap()
                                .get();
                        photosInitialIds.add(id);
                        photosInitialBitmaps.add(bitmap);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ++thumbsCallbackCount;
                    if(thumbsCallbackCount == initialImages.length()) {
                        buildEditData();
                    }
                }
            } else {
                buildEditData();
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "EditCommercialAdView JSONException images = " + e.toString());
        }
    }
    private int thumbsCallbackCount;

    /**
     * The work is posted to the list view so that it runs after layout, when getWidth is known.
     * For example, a 1080 px list gives (1080 - 64) / 3 = 338 px per thumbnail.
     */
    private void buildEditData() {
        editAdListView = (ListView) findViewById(R.id.edit_ad_list);
        editAdListView.post(new Runnable() {
            @Override
            public void run() {
                photoThumbWidth =  (editAdListView.getWidth() - 64) / 3;
                postAdAdapter = new PostAdAdapter(EditCommercialAdView.this);
                postAdAdapter.setCallback(EditCommercialAdView.this);
                // The adapter receives the same items map, so any row change made elsewhere shows
                // after notifyDataSetChanged.
                postAdAdapter.setData(items);
                editAdListView.setAdapter(postAdAdapter);
                editAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (i >= 0) {
                            // The position is mapped back to a row by the map's insertion order.
                            SearchItem si = (SearchItem) items.values().toArray()[i];
                            curSearchItem = si;
                            curIndex = i;

                            if (!si.key.equals("")) {
                                String dataStr = si.dataStr;

                                Intent intent;
                                // Configuration opens its own screen together with the ad. Make
                                // opens a segmented list of the full reference map. A row with its
                                // own dataStr, such as a year list filled by doFilter, shows that
                                // data. other_option, or a row with no dataStr, shows the full
                                // reference map for its key. Every route uses request code 1.
                                if (si.key.equals("configuration")) {
                                    intent = new Intent(EditCommercialAdView.this, ConfigurationListView.class);
                                    intent.putExtra("data", dataStr);
                                    intent.putExtra("class", activity.getClass().getSimpleName());
                                    intent.putExtra("adObject", adObject.toString());
                                } else if (si.key.equals("make")) {
                                    JSONArray jsonArray = new JSONArray(app.getMapData(si.key).values());
                                    intent = new Intent(EditCommercialAdView.this, PostAdListSegmentedView.class);
                                    intent.putExtra("data", jsonArray.toString());
                                } else if (!si.key.equals("other_option") && dataStr != null) {
                                    intent = new Intent(EditCommercialAdView.this, PostAdChildListView.class);
                                    intent.putExtra("class", activity.getClass().getSimpleName());
                                    intent.putExtra("data", si.dataStr);
                                } else {
                                    JSONArray jsonArray = new JSONArray(app.getMapData(si.key).values());
                                    intent = new Intent(EditCommercialAdView.this, PostAdChildListView.class);
                                    intent.putExtra("class", activity.getClass().getSimpleName());
                                    intent.putExtra("data", jsonArray.toString());
                                }
                                intent.putExtra("item", si);
                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                });
                next_btn = (Button) findViewById(R.id.next_btn);
                next_btn.setText(getResources().getString(R.string.save));
                next_btn.setEnabled(true);
                next_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Validation stops at the first required row with a negative
                        // selectedIndex. That row is marked as an error and the list is refreshed
                        // to show it. The toast names the row's title without its last character.
                        if (items.size() < 1) {
                            Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                            return;
                        }

                        SearchItem invalidItem = validateItems(items);
                        if (invalidItem != null) {
                            postAdAdapter.notifyDataSetChanged();
                            String msg = getResources().getString(R.string.field_not_filled) + " " + invalidItem.title.substring(0, invalidItem.title.length() - 1);
                            Utilities.showToastMsg(activity, msg);
                            return;
                        }

                        submitAd();
                    }
                });

                // Taps are ignored while the picker is already active. The target FlowLayout is
                // taken from the tapped view's tag and stored for addPhoto. Over the limit,
                // non-premium ads get a message built with the fixed numbers 12 and 24, and
                // premium ads get one built with PHOTO_LIMIT.
                addPhotoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ImagePicker.isActive) {
                            return;
                        }

                        if (numOfUploadedImages < PHOTO_LIMIT) {
                            photoFlowLayout = (FlowLayout) v.getTag();
                            startMediaPicker();
                        } else {
                            String msg = getResources().getString(R.string.photo_cannot_more_than_premium, 12, 24);
                            try {
                                if(!adObject.isNull("is_premium")) {
                                    if(adObject.getInt("is_premium") == 1) {
                                        msg = getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT);
                                    }
                                }
                                Utilities.showToastMsg(activity, msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                // doFilter runs last because its response calls
                // postAdAdapter.notifyDataSetChanged, which needs the adapter created above.
                doFilter();
            }
        });
    }

    /**
     * Without permissions, asks for them with code 123, and onRequestPermissionsResult calls this
     * method again on a grant. The picker may select only the remaining slots: a limit of 12 with
     * 5 thumbnails shown allows 7. The premium offer appears when the products map contains key 22
     * and the ad is not premium; a JSONException leaves it off. Results come back with code 13.
     */
    public void startMediaPicker() {
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                config.setSelectionLimit(PHOTO_LIMIT - numOfUploadedImages);
                config.setPhotoUploadLimit(PHOTO_LIMIT);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                try {
                    if ((app.getMapData("products").containsKey(String.valueOf(22))) && (adObject.getInt("is_premium") == 0)) {
                        config.setIsAvailablePremium(true);
                    }
                } catch (JSONException e) {
                    // premium offer is simply not shown
                }

                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Only the first grant result is checked. A denial or an empty result shows the
                // error dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker();
                } else {
                    Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
                }
                break;
            }
        }
    }

    /**
     * Adds the downloaded thumbnails only while nothing is on screen and no new photos exist, so a
     * second call does not add them twice.
     */
    public void addInitialPhotos(FlowLayout fl) {
        photoFlowLayout = fl;
        if(photosToSubmit.size() < 1 && numOfUploadedImages < 1) {
            for (int i = 0; i < photosInitialBitmaps.size(); i++) {
                addPhoto(photosInitialBitmaps.get(i), photosInitialIds.get(i));
            }
        }
    }

    /**
     * Inflates one thumbnail and sizes both it and the add-photo tile to photoThumbWidth. An
     * existing image stores its server id as the delete button's view id; a new one gets NO_ID
     * (-1) and joins photosToSubmit. On delete, a positive id is queued for server deletion, and
     * the bitmap held in the tag is removed from the upload list. When the count drops to zero,
     * the layout is centred again.
     */
    public void addPhoto(Bitmap bitmap, String id) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View photo_thumb_item = inflater.inflate(R.layout.photo_thumb_item, null);

        photoFlowLayout.setGravity(Gravity.LEFT);
        LinearLayout ll = (LinearLayout) photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams lp = ll.getLayoutParams();
        lp.width = photoThumbWidth;
        ll.setLayoutParams(lp);

        ImageView img = (ImageView) photo_thumb_item.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams imgLp = img.getLayoutParams();
        imgLp.width = photoThumbWidth;
        img.setLayoutParams(imgLp);
        img.setImageBitmap(bitmap);

        ImageButton delete_btn = (ImageButton) photo_thumb_item.findViewById(R.id.deleteThumb_btn);
        delete_btn.setTag(bitmap);
        // existing images carry their server id as the view id
        if(id != null) {
            delete_btn.setId(Integer.valueOf(id));
        } else {
            delete_btn.setId(View.NO_ID);
            photosToSubmit.add(bitmap);
        }
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id > 0) {
                    photoIdsToDelete.add(id);
                }
                photoFlowLayout.removeView(photo_thumb_item);
                numOfUploadedImages += -1;
                photosToSubmit.remove(v.getTag());

                if(numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photo_thumb_item);

        numOfUploadedImages += 1;
    }

    private int photoDeletedCounter;
    /**
     * Sends DELETE for one image of this ad. Both failure paths show a dialog and still run the
     * callback, so submitAd's continuation is not held up by an error.
     */
    private void deleteImage(Integer image_id, final DeleteImageCallback callback) {
        ApiRestClient.delete("/ads/" + ad_id + "/images/" + image_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject responseObject) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONArray response) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        });
    }

    /**
     * Reverses photosToSubmit in place, then compresses each bitmap to JPEG at quality 100 in
     * memory and attaches it as file[0], file[1] and so on. The ad is refetched after an outcome
     * of "success", an array response or either failure; a JSON object without that outcome only
     * hides the dialog.
     */
    public void uploadPhotos() {
        RequestParams params = new RequestParams();

        if(photosToSubmit.size() > 0) {
            Collections.reverse(photosToSubmit);
        }
        int count = 0;
        for (Bitmap bitmap : photosToSubmit) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
            byte[] b = bs.toByteArray();
            InputStream is = new ByteArrayInputStream(b);

            params.put("file[" + count + "]", is);
            count++;
        }

        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject responseObject) {
                try {
                    if (responseObject != null) {
                        if (responseObject.has("outcome")) {
                            if (responseObject.getString("outcome").equals("success")) {
                                getUpdatedAd();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // the dialog is hidden below either way
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONArray response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                getUpdatedAd();
                progressDialog.hide();
            }
        });
    }

    /**
     * Disables the save button first to stop repeated taps. An empty phone list shows a dialog and
     * re-enables the button. The PATCH carries postParams, including slug, to "/" +
     * submit_endpoint. After an outcome of "success", the image deletions run first, then the
     * upload or the refetch. The button is not re-enabled on that path.
     */
    public void submitAd() {
        next_btn.setEnabled(false);
        if (phones.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        } else {
            progressDialog.show();
        }

        ApiRestClient.patchJsonBody("/" + submit_endpoint, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    if (responseObject != null) {
                        if (responseObject.has("outcome")) {
                            if (responseObject.getString("outcome").equals("success")) {
                                JSONObject responseData = responseObject.getJSONObject("data");
                                if(photoIdsToDelete.size() > 0) {
                                    photoDeletedCounter = 0;
                                    for(int i=0; i<photoIdsToDelete.size(); i++) {

                                        // Each callback compares the counter with size - 1 before
                                        // incrementing it, so only the callback that answers last
                                        // continues the chain. With 3 deletions, the answers see
                                        // 0, 1 and 2, and the one that sees 2 proceeds to the
                                        // upload or the refetch.
                                        deleteImage(photoIdsToDelete.get(i), new DeleteImageCallback() {
                                            @Override
                                            public void doExecute() {
                                                // continue once the last deletion has answered
                                                if(photoDeletedCounter == photoIdsToDelete.size() - 1) {
                                                    if(photosToSubmit.size() > 0) {
                                                        uploadPhotos();
                                                    } else {
                                                        getUpdatedAd();
                                                    }
                                                }

                                                photoDeletedCounter++;
                                            }
                                        });
                                    }
                                } else {
                                    if(photosToSubmit.size() > 0) {
                                        uploadPhotos();
                                    } else {
                                        getUpdatedAd();
                                    }
                                }


                                return;
                            }
                        }
                    }
                    Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                } catch (JSONException e) {
                    Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONArray response) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // An error body with outcome "error" shows data.user_message if it is present,
            // otherwise a fixed fallback text. A body without data throws, and the generic error
            // is shown instead. A body with another outcome shows nothing, but the dialog is
            // hidden and the button is re-enabled in every case.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject responseObject) {
                try {
                    if (responseObject != null) {
                        if (responseObject.has("outcome")) {
                            if (responseObject.getString("outcome").equals("error")) {
                                JSONObject errorObject = responseObject.getJSONObject("data");
                                String errorMsg = "Ошибка регистрации";
                                if(errorObject != null && errorObject.has("user_message")) {
                                    errorMsg = errorObject.getString("user_message");
                                }

                                Utilities.showDialog(activity, errorMsg);
                            }
                        }
                    }
                } catch (JSONException je) {
                    Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                }

                progressDialog.hide();
                next_btn.setEnabled(true);
            }
        });
    }

    /**
     * Refetches the saved ad with no_counter=1. On outcome "success", rebuilds it through AdObj,
     * returns it in "data" with isEditSuccess true as RESULT_OK, and finishes. Other replies only
     * hide the dialog, and failures also show the no-connection dialog.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");

        ApiRestClient.getRaw("/public/ads/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    if(responseObject != null) {
                        if (responseObject.has("outcome")) {
                            if (responseObject.getString("outcome").equals("success")) {
                                String msg = getResources().getString(R.string.edit_ad_success_msg);
                                Utilities.showToastMsg(EditCommercialAdView.this, msg);

                                JSONObject adData = new AdObj(app).build(responseObject.getJSONObject("data"));

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("data", adData.toString());
                                returnIntent.putExtra("isEditSuccess", true);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // the dialog is hidden below either way
                }

                progressDialog.hide();

            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditCommercialAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    private void setPageTitle() {
        // Reports the screen name to analytics through the field inherited from BaseActivity.
        mFirebaseAnalytics.setCurrentScreen(this,"Редактировать объявление (комм)", null);
    }

    /**
     * The branches are tested in order: the picker result (code 13), then any OK result carrying
     * "phone" from the add-phone screen, then any OK result carrying "data" from a row picker. The
     * "phone" check comes before "data", so a result with both extras is treated as a phone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            // Each returned bitmap goes through addPhoto with a null id, so it joins
            // photosToSubmit and is uploaded after the next save.
            ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, image_uris, data);

            if (bitmaps != null && bitmaps.size() > 0) {
                for (Bitmap bitmap : bitmaps) {
                    addPhoto(bitmap, null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && data.hasExtra("phone")) {
            // The new phone is selected at once: it joins phones and postParams, and its row has
            // dataStr "1". The add-phone row is removed and put back, so it stays last.
            String phone = data.getExtras().getString("phone");

            phones.add(phone);
            JSONArray phonesArray = new JSONArray(phones);
            try {
                postParams.put("phone", phonesArray);
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException currencyList = " + e.toString());
            }
            items.remove("addphone");

            SearchItem phoneItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
            phoneItem.dataStr = "1";
            items.put("phone_" + phoneKey, phoneItem);
            phoneKey++;
            SearchItem newAddPhone = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", newAddPhone);

            postAdAdapter.notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
            try {
                // Copies the picked entry's name, and the optional selectedIndex and
                // selectedSegment string extras, into the row that was tapped. Clearing valStatus
                // removes any error mark left by validateItems.
                JSONObject item = new JSONObject(data.getExtras().getString("data"));

                curSearchItem.description = item.getString("name");
                curSearchItem.valStatus = "normal";

                boolean isFilterUpdated = false;

                if (data.hasExtra("selectedIndex")) {
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                }
                if (data.hasExtra("selectedSegment")) {
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));
                }

                // A new region with towns resets the town row to the new list with selectedIndex
                // -1, so validation demands a town again before saving.
                if (curSearchItem.key == "region") {
                    if (item.has("towns")) {
                        SearchItem townSI = items.get("town");
                        JSONArray townData = new JSONArray(item.getString("towns"));
                        if (townData.length() > 0) {
                            townSI.dataStr = townData.toString();
                            townSI.description = getResources().getString(R.string.choose);
                            townSI.selectedIndex = -1;
                            townSI.isEnabled = true;
                            townSI.valStatus = "normal";
                        }
                    }
                } else if (curSearchItem.key == "make") {
                    // Choosing a make clears every later row in the chain, then enables the model
                    // row with the models of the chosen make.
                    updateDependency(curSearchItem);
                    if (item.has("models")) {
                        SearchItem modelSI = items.get("model");
                        JSONArray modelData = new JSONArray(item.getString("models"));
                        if (modelData.length() > 0) {
                            modelSI.description = getResources().getString(R.string.choose);
                            modelSI.dataStr = modelData.toString();
                            modelSI.isEnabled = true;
                            modelSI.valStatus = "normal";
                        }
                    }
                } else if (curSearchItem.key == "model") {
                    // Only model, transmission and gear box set isFilterUpdated and refetch the
                    // dependent lists. Year, body, fuel and engine volume just update their
                    // fragment in filterQuery.
                    filterQuery.put(curSearchItem.key, "model_id=" + item.getString("id"));
                    isFilterUpdated = true;
                    updateDependency(curSearchItem);
                } else if (curSearchItem.key == "year") {
                    filterQuery.put(curSearchItem.key, "year=" + item.getString("id"));
                } else if (curSearchItem.key == "body") {
                    filterQuery.put(curSearchItem.key, "body_id=" + item.getString("id"));
                } else if (curSearchItem.key == "fuel") {
                    filterQuery.put(curSearchItem.key, "fuel_id=" + item.getString("id"));
                } else if (curSearchItem.key == "transmission") {
                    filterQuery.put(curSearchItem.key, "transmission_id=" + item.getString("id"));
                    isFilterUpdated = true;
                    updateDependency(curSearchItem);
                } else if (curSearchItem.key == "gear_box") {
                    filterQuery.put(curSearchItem.key, "gear_box_id=" + item.getString("id"));
                    isFilterUpdated = true;
                    updateDependency(curSearchItem);
                } else if (curSearchItem.key == "engine_volume") {
                    filterQuery.put(curSearchItem.key, "engine_volume=" + item.getString("id"));
                } else if (curSearchItem.key.equals("serie")) {
                    // Finds the picked series in the last fetched list and enables the
                    // modification row with its modifications. A single modification is selected
                    // at once, in both filterQuery and postParams.
                    for (int i = 0; i < series.length(); i++) {
                        JSONObject serieItem = series.getJSONObject(i);
                        if (serieItem.getString("id").equals(item.getString("id"))) {
                            JSONArray modificationData = serieItem.getJSONArray("modifications");
                            SearchItem modification2SI = items.get("modification");
                            modification2SI.description = getResources().getString(R.string.choose);
                            modification2SI.isEnabled = true;
                            modification2SI.valStatus = "normal";
                            modification2SI.dataStr = modificationData.toString();

                            if (modificationData.length() == 1) {
                                JSONObject m1 = (JSONObject) modificationData.get(0);

                                modification2SI.description = m1.getString("name");
                                modification2SI.selectedIndex = 0;
                                filterQuery.put("modification", "modification=" + m1.getString("id"));
                                postParams.put("modification", m1.get("id"));
                            }
                        }
                    }
                }

                if (isFilterUpdated) {
                    doFilter();
                }

                // The picked entry's id is stored under the row's key for every row, including
                // region, town and make, after any dependency changes above.
                postParams.put(curSearchItem.key, item.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException " + e.toString());
            }
        }
    }

    /**
     * Joins the filter fragments in insertion order, so {model: "model_id=5", year: "year=2010"}
     * gives "model_id=5&year=2010". Nothing is requested when the filter is empty. Each list
     * present in the reply enables its row. A single option is selected at once, and on the first
     * load the ad's stored value is preselected.
     */
    public void doFilter() {
        if (filterQuery.size() > 0) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            String url = "";
            for (Map.Entry<String, String> entry : filterQuery.entrySet()) {
                String item = entry.getValue();
                url += item;
                url += "&";
            }
            // Drops the trailing "&" added after the last fragment.
            url = url.substring(0, url.length() - 1);
            ApiRestClient.getRaw(endpoint + "?" + url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    try {
                        if (responseObject.getString("outcome").equals("success")) {
                            searchApiResponse = responseObject.getJSONObject("data");

                            // Years come back as bare values, so each one is wrapped as an object
                            // whose id and name are both that value, which matches the shape the
                            // child list and getPositionIndex work with.
                            if (searchApiResponse.has("year")) {
                                String dataStr = searchApiResponse.getString("year");
                                JSONArray array = new JSONArray(dataStr);
                                JSONArray newArray = new JSONArray();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = new JSONObject();
                                    item.put("id", array.get(i));
                                    item.put("name", array.get(i));
                                    newArray.put(item);
                                }

                                SearchItem yearSI = items.get("year");
                                yearSI.description = getResources().getString(R.string.choose);
                                yearSI.isEnabled = true;
                                yearSI.valStatus = "normal";
                                yearSI.dataStr = newArray.toString();

                                if (array.length() == 1) {
                                    JSONObject j1 = (JSONObject) newArray.get(0);

                                    yearSI.description = j1.getString("name");
                                    yearSI.selectedIndex = 0;
                                    String urlParam = "year=" + j1.get("id");
                                    filterQuery.put("year", urlParam);
                                    postParams.put("year", j1.get("id"));
                                } else if (!isAutoLoadAdComplete) {
                                    String yearFB = (String) adObject.get("year");
                                    int yearPos = Utilities.getPositionIndex(newArray, yearFB);

                                    yearSI.description = yearFB;
                                    yearSI.selectedIndex = yearPos;
                                    String urlParam = "year=" + adObject.get("year");
                                    filterQuery.put("year", urlParam);
                                    postParams.put("year", adObject.get("year"));
                                }
                            }

                            // Only motorbike forms have a series row. A single series is selected
                            // at once, and its modifications are loaded the same way the series
                            // pick does in onActivityResult.
                            if (searchApiResponse.has("serie")) {
                                String dataStr = searchApiResponse.getString("serie");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem serieSI = items.get("serie");

                                if (serieSI != null) {
                                    serieSI.description = getResources().getString(R.string.choose);
                                    serieSI.isEnabled = true;
                                    serieSI.valStatus = "normal";
                                    serieSI.dataStr = array.toString();
                                    series = array;

                                    if (array.length() == 1) {
                                        JSONObject j1 = (JSONObject) array.get(0);

                                        serieSI.description = j1.getString("name");
                                        serieSI.selectedIndex = 0;
                                        String urlParam = "serie=" + j1.get("id");
                                        filterQuery.put("serie", urlParam);
                                        postParams.put("serie", j1.get("id"));

                                        if (j1.has("modifications")) {
                                            JSONArray modificationData = new JSONArray(j1.getString("modifications"));
                                            SearchItem modificationSI = items.get("modification");
                                            modificationSI.description = getResources().getString(R.string.choose);
                                            modificationSI.isEnabled = true;
                                            modificationSI.valStatus = "normal";
                                            modificationSI.dataStr = modificationData.toString();
                                            series = array;

                                            if (modificationData.length() == 1) {
                                                JSONObject m1 = (JSONObject) modificationData.get(0);

                                                modificationSI.description = m1.getString("name");
                                                modificationSI.selectedIndex = 0;
                                                String urlParam2 = "modification=" + m1.get("id");
                                                filterQuery.put("modification", urlParam2);
                                                postParams.put("modification", m1.get("id"));
                                            } else {
                                                // Selects the modification that matches the ad's
                                                // modification_id. The key is then removed from
                                                // adObject, so a later response does not select it
                                                // again over the user's choice.
                                                if(adObject.has("modification_id")) {
                                                    for (int i = 0; i < modificationData.length(); i++) {
                                                        JSONObject mod = (JSONObject) modificationData.get(i);
                                                        if (adObject.has("modification_id") && mod.getString("id").equals(adObject.getString("modification_id"))) {
                                                            modificationSI.description = mod.getString("name");
                                                            modificationSI.selectedIndex = i;
                                                            String urlParam2 = "modification=" + mod.get("id");
                                                            filterQuery.put("modification", urlParam2);
                                                            postParams.put("modification", mod.get("id"));

                                                            adObject.remove("modification_id");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (searchApiResponse.has("body")) {
                                String dataStr = searchApiResponse.getString("body");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem item = items.get("body");

                                if (item != null) {
                                    item.description = getResources().getString(R.string.choose);
                                    item.isEnabled = true;
                                    item.valStatus = "normal";
                                    item.dataStr = array.toString();

                                    if (array.length() == 1) {
                                        JSONObject j1 = (JSONObject) array.get(0);

                                        item.description = j1.getString("name");
                                        item.selectedIndex = 0;
                                        String urlParam = "body_id=" + j1.get("id");
                                        filterQuery.put("body", urlParam);
                                        postParams.put("body", j1.get("id"));
                                    } else if (!isAutoLoadAdComplete) {
                                        String keyFB = (String) adObject.get("body_id");
                                        int keyPos = Utilities.getPositionIndex(array, keyFB);
                                        // optJSONObject gives null for a position outside the
                                        // list, and the row then keeps "choose" and its value is
                                        // not posted. The same pattern repeats for fuel,
                                        // transmission and gear box.
                                        JSONObject keyItem = array.optJSONObject(keyPos);

                                        if (keyItem != null) {
                                            item.description = keyItem.getString("name");
                                            item.selectedIndex = keyPos;
                                            String urlParam = "body_id=" + adObject.get("body_id");
                                            filterQuery.put("body", urlParam);
                                            postParams.put("body", adObject.get("body_id"));
                                        }
                                    }
                                }
                            }

                            if (searchApiResponse.has("fuel")) {
                                String dataStr = searchApiResponse.getString("fuel");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem item = items.get("fuel");

                                if (item != null) {
                                    item.description = getResources().getString(R.string.choose);
                                    item.isEnabled = true;
                                    item.valStatus = "normal";
                                    item.dataStr = array.toString();

                                    if (array.length() == 1) {
                                        JSONObject j1 = (JSONObject) array.get(0);

                                        item.description = j1.getString("name");
                                        item.selectedIndex = 0;
                                        String urlParam = "fuel_id=" + j1.get("id");
                                        filterQuery.put("fuel", urlParam);
                                        postParams.put("fuel", j1.get("id"));
                                    } else if (!isAutoLoadAdComplete) {
                                        String keyFB = (String) adObject.get("fuel_id");
                                        int keyPos = Utilities.getPositionIndex(array, keyFB);
                                        JSONObject keyItem = array.optJSONObject(keyPos);

                                        if (keyItem != null) {
                                            item.description = keyItem.getString("name");
                                            item.selectedIndex = keyPos;
                                            String urlParam = "fuel_id=" + adObject.get("fuel_id");
                                            filterQuery.put("fuel", urlParam);
                                            postParams.put("fuel", adObject.get("fuel_id"));
                                        }
                                    }
                                }
                            }

                            if (searchApiResponse.has("transmission")) {
                                String dataStr = searchApiResponse.getString("transmission");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem item = items.get("transmission");

                                if (item != null) {
                                    item.description = getResources().getString(R.string.choose);
                                    item.isEnabled = true;
                                    item.valStatus = "normal";
                                    item.dataStr = array.toString();

                                    if (array.length() == 1) {
                                        JSONObject j1 = (JSONObject) array.get(0);

                                        item.description = j1.getString("name");
                                        item.selectedIndex = 0;
                                        String urlParam = "transmission_id=" + j1.get("id");
                                        filterQuery.put("transmission", urlParam);
                                        postParams.put("transmission", j1.get("id"));
                                    } else if (!isAutoLoadAdComplete) {
                                        String keyFB = (String) adObject.get("transmission");
                                        int keyPos = Utilities.getPositionIndex(array, keyFB);
                                        JSONObject keyItem = array.optJSONObject(keyPos);

                                        if (keyItem != null) {
                                            item.description = keyItem.getString("name");
                                            item.selectedIndex = keyPos;
                                            String urlParam = "transmission_id=" + adObject.get("transmission");
                                            filterQuery.put("transmission", urlParam);
                                            postParams.put("transmission", adObject.get("transmission"));
                                        }
                                    }
                                }
                            }

                            if (searchApiResponse.has("gear_box")) {
                                String dataStr = searchApiResponse.getString("gear_box");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem item = items.get("gear_box");

                                if (item != null) {
                                    item.description = getResources().getString(R.string.choose);
                                    item.isEnabled = true;
                                    item.valStatus = "normal";
                                    item.dataStr = array.toString();

                                    if (array.length() == 1) {
                                        JSONObject j1 = (JSONObject) array.get(0);

                                        item.description = j1.getString("name");
                                        item.selectedIndex = 0;
                                        String urlParam = "gear_box_id=" + j1.get("id");
                                        filterQuery.put("gear_box", urlParam);
                                        postParams.put("gear_box", j1.get("id"));
                                    } else if (!isAutoLoadAdComplete) {
                                        String keyFB = (String) adObject.get("gear_box_id");
                                        int keyPos = Utilities.getPositionIndex(array, keyFB);
                                        JSONObject keyItem = array.optJSONObject(keyPos);

                                        if (keyItem != null) {
                                            item.description = keyItem.getString("name");
                                            item.selectedIndex = keyPos;
                                            String urlParam = "gear_box_id=" + adObject.get("gear_box_id");
                                            filterQuery.put("gear_box", urlParam);
                                            postParams.put("gear_box", adObject.get("gear_box_id"));
                                        }
                                    }
                                }
                            }

                            // Engine volume gets no first-load preselection. Its postParams value
                            // stays the ad's raw string unless the reply has a single option.
                            if (searchApiResponse.has("engine_volume") && items.containsKey("engine_volume")) {
                                String dataStr = searchApiResponse.getString("engine_volume");
                                JSONArray array = new JSONArray(dataStr);
                                SearchItem item = items.get("engine_volume");

                                item.description = getResources().getString(R.string.choose);
                                item.isEnabled = true;
                                item.valStatus = "normal";
                                item.dataStr = array.toString();

                                if (array.length() == 1) {
                                    JSONObject j1 = (JSONObject) array.get(0);

                                    item.description = j1.getString("name");
                                    item.selectedIndex = 0;
                                    String urlParam = "engine_volume=" + j1.get("id");
                                    filterQuery.put("engine_volume", urlParam);
                                    postParams.put("engine_volume", j1.get("id"));
                                }
                            }

                            // Set only after an outcome of "success". The JSONException path and
                            // the failure callbacks leave it false, so the next successful reply
                            // still preselects the ad's values.
                            isAutoLoadAdComplete = true;
                            postAdAdapter.notifyDataSetChanged();
                            progressDialog.hide();
                        }
                    } catch (JSONException e) {
                        Log.d("MyActivity", "JSONException " + e.toString());
                        postAdAdapter.notifyDataSetChanged();
                        progressDialog.hide();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progressDialog.hide();
                }
            });
        }
    }

    /**
     * Handles inline edits from rows. Text rows store the raw string. Description, contact name,
     * price, currency and engine volume set selectedIndex to 0 or -1, because validateItems treats
     * a negative index on a required row as unfilled.
     */
    @Override
    public void itemPressed(String key, String itemStr) {
        if ((key.equalsIgnoreCase("mileage")) || key.equalsIgnoreCase("customs")
                || key.equalsIgnoreCase("installment")
                || key.equals("vincode")
                || key.equals("license_plate")) {
            SearchItem item = items.get(key);
            item.dataStr = itemStr;
        } else if (key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name")) {
            SearchItem item = items.get(key);
            item.dataStr = itemStr;
            item.extraDataStr = itemStr;
            if (itemStr.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("price")) {
            SearchItem item = items.get("price");
            item.dataStr = itemStr;
            if (itemStr.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("currency_id")) {
            SearchItem item = items.get("currency");

            item.selectedSegment = Integer.valueOf(itemStr);

            if (itemStr.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("engine_volume")) {
            SearchItem item = items.get("engine_volume");
            item.dataStr = itemStr;
            if (itemStr.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.contains("phone") && !key.equals("addphone")) {
            boolean isPhoneParsed;
            try {
                JSONObject phoneItem = new JSONObject(itemStr);

                boolean selected = (boolean) phoneItem.get("checked");
                String phone = phoneItem.getString("val");

                if (selected == true) {
                    phones.add(phone);
                } else {
                    phones.remove(phone);
                }

                SearchItem searchItem = items.get(key);
                if (searchItem != null) {
                    searchItem.dataStr = "";
                }
                if (searchItem != null && selected == true) {
                    searchItem.dataStr = "1";
                }
                isPhoneParsed = true;
            } catch (JSONException e) {
                // unparsable phone data is stored as it came
                isPhoneParsed = false;
            }

            if (isPhoneParsed) {
                JSONArray phonesArray = null;
                try {
                    phonesArray = new JSONArray(phones);
                    postParams.put("phone", phonesArray);
                } catch (JSONException e) {
                    // phone list stays as it was
                }
                // After a successful parse, itemStr is cleared so that the final block removes the
                // phone_N key from postParams instead of storing the raw JSON; the numbers travel
                // in the "phone" array.
                itemStr = "";
            }
        } else if (key.equalsIgnoreCase("addphone")) {
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");

            // The new number comes back through onActivityResult's "phone" branch.
            startActivityForResult(intent, 1);
        }

        // An empty value removes the key, so the previous value for it leaves postParams.
        try {
            if (!itemStr.isEmpty()) {
                postParams.put(key, itemStr);
            } else {
                postParams.remove(key);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = " + e.toString());
        }
    }

    /**
     * Stores a whole array under the key as given. No row is updated here.
     */
    @Override
    public void itemPressed(String key, JSONArray json) {
        try {
            postParams.put(key, json);
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = " + e.toString());
        }
    }

    /**
     * Keys with no row are ignored. A known row gets the new description and data, and the list is
     * refreshed.
     */
    @Override
    public void updateItem(String key, String val, String json) {
        if (items.containsKey(key)) {
            SearchItem item = items.get(key);
            item.description = val;
            item.dataStr = json;
            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removing and then re-adding the add-phone row and the "empty" spacer keeps them after the
     * new phone row. This only adds a row; phones and postParams are not changed here.
     */
    public void addPhone(String phone) {
        items.remove("empty");
        items.remove("addphone");

        SearchItem searchItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
        items.put("phone_" + phoneKey, searchItem);

        SearchItem newAddPhone = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", newAddPhone);
        items.put("empty", new SearchItem("", "", "", 0, "empty", false, 0, false));
        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED and nothing is
     * saved.
     */
    public void backButtonPressed() {
        finish();
    }

    /**
     * Clears the rows after the changed key in the chain and drops their filter fragments; their
     * postParams values are left as they were. In the full chain, changing model clears year,
     * body, fuel, transmission and gear box, while changing transmission clears only gear box. A
     * key not in the chain gives -1, and the copy then starts at 0.
     */
    private void updateDependency(SearchItem curItem) {
        List<String> keyList = Arrays.asList(dependencyKeys);
        int pos = keyList.indexOf(curItem.key);
        String[] afterKeys = Arrays.copyOfRange(dependencyKeys, pos + 1, dependencyKeys.length);

        for (int i = 0; i < afterKeys.length; i++) {
            SearchItem item = items.get(afterKeys[i]);

            item.description = "";
            item.isEnabled = false;
            item.valStatus = "normal";
            item.selectedIndex = -1;

            String k = afterKeys[i];
            filterQuery.remove(k);
        }
    }

    /**
     * Returns the first required row in display order whose selectedIndex is negative, and marks
     * it as an error. Returns null when every row passes.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items) {
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            SearchItem item = entry.getValue();

            if (item.isRequired && item.key != "empty") {
                if (item.selectedIndex < 0) {
                    item.valStatus = "error";
                    return item;
                }
            }
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen name again on every resume, including returns from child screens.
        mFirebaseAnalytics.setCurrentScreen(this,"Редактировать объявление (ком.)", null);
    }

    /**
     * Required by the listener interface; the profile image is not used here.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
