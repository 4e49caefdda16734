/*
 * Lets the user edit an existing vehicle, part or service ad. It parses the ad JSON from the
 * launching intent into an ordered map of form rows (ItemObj), which a RecyclerView adapter
 * displays, and keeps a JSONObject of request parameters in step with every change the user makes.
 * Choices along a make/model/year chain re-query a filter endpoint, and its answer narrows or
 * auto-selects the options of the rows after it. Stored photos are fetched as thumbnails before
 * the list is first built. Saving validates the rows and sends the parameters with PATCH, then
 * deletes removed images, uploads new ones, re-fetches the ad and hands it back as the activity
 * result.
 */
package com.selbevia.mashinakg.postad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.ListSearchTableView;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для редактирования объявления
 */
public class EditAdActivity extends BaseActivity
        implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass,
        SharedData.SelfCommunityCarsListener {

    /**
     * Points to this activity once init has run; dialogs, toasts and resource lookups inside
     * lambdas and HTTP callbacks use it.
     */
    private Activity activity;
    /**
     * The ad being edited, parsed from the "data" intent extra. Almost every row takes its
     * starting value from here, and setFilterResponseData reads it again after each filter round
     * to restore the stored choices.
     */
    public JSONObject adObject;
    /**
     * The form rows keyed by row key. Insertion order is display order, so the order of the puts
     * in init sets the layout, and adapter positions come from a row's index in this map. The
     * adapter holds this same map, so changes to a row show up after a notify call.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * The body sent to the submit endpoint. Each row writes its selected id or text under its own
     * key. A cleared value becomes an empty string, and submitAd drops empty values of hidden rows
     * before sending.
     */
    public JSONObject postParams;
    /**
     * Counts the thumbnails currently in the photo flow layout, both stored and newly picked.
     * addPhoto increments it and the delete button decrements it. It is checked against
     * PHOTO_LIMIT before the picker opens.
     */
    public int numOfUploadedImages = 0;
    /**
     * photosToSubmit queues the new bitmaps that have no server id; they are uploaded after a
     * successful save. photosInitialBitmaps holds the fetched thumbnails of stored images at the
     * same indexes as photosInitialIds.
     */
    public ArrayList<Bitmap> photos, photosToSubmit, photosInitialBitmaps;
    /**
     * Server ids of the stored images, index-aligned with photosInitialBitmaps, so the same index
     * gives a thumbnail and its id.
     */
    public ArrayList<String> photosInitialIds;
    /**
     * Ids of stored images the user removed. They are deleted on the server only after the PATCH
     * succeeds, and addInitialPhotos skips them when the photo row is filled again.
     */
    public ArrayList<Integer> photoIdsToDelete;

    private FlowLayout photoFlowLayout;
    private RecyclerView mRecyclerView;
    private RecycleItemObjHashListAdapter postAdAdapter;
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    /**
     * PHOTO_LIMIT starts at 12 and init may raise it to 24. IMG_ROW_TYPE is 4 when picked images
     * go to the photo row and 19 when they go to the vincode row. phoneKey numbers the phone rows
     * phone_0, phone_1 and so on. photoThumbWidth is recomputed once the list has a width.
     * photoDeletedCounter counts finished delete callbacks.
     */
    private int PHOTO_LIMIT = 12, IMG_ROW_TYPE = 4, TYPE_ID, phoneKey, photoThumbWidth=100, photoDeletedCounter;
    /**
     * The chain of dependent rows, in order. When one of these is chosen, updateDependency clears
     * every row listed after it. init may replace this chain with one of the shorter chains below,
     * depending on the type id.
     */
    private String[] dependencyKeys = new String[]{
            "make", "model", "year", "body", "generation", "fuel", "transmission", "gear_box", "modification"
    };
    /**
     * Shorter dependency chains. init picks one by type id, so selections only reset the rows that
     * exist for that kind of vehicle.
     */
    private final String[]
            dependencyTowTruckKeys = new String[]{"make", "model", "year", "fuel", "transmission", "gear_box"},
            dependencyTrailerKeys = new String[]{"make", "model", "year"},
            dependencySpecialMachineryKeys = new String[]{"make", "model", "year", "fuel"},
            dependencyMotoKeys = new String[]{"make", "model", "year", "serie", "modification"};
    /**
     * TYPE_KEY stays empty for vehicles and becomes "part" or "service" from the intent. ad_id
     * goes into the image and re-fetch URLs. init fills in the three endpoints from the type.
     */
    private String TYPE_KEY = "", ad_id, FILTER_ENDPOINT, SUBMIT_ENDPOINT, PHOTO_ENDPOINT;
    /**
     * Images picked through the vincode row. uploadPhotos sends them as certificate[n] parts next
     * to the regular photo files.
     */
    private ArrayList<Bitmap> vinPhotos;
    /**
     * Phone numbers currently ticked. Each checkbox change or new phone rebuilds postParams
     * "phone" from this list.
     */
    private List<String> phonesList;
    /**
     * Filter query fragments by row key, kept in insertion order. doFilter joins the values with
     * '&'. The last key also tells doFilter where a part's generation list sits in the response.
     */
    private LinkedHashMap<String, String> filterQuery;
    /**
     * The first entry of the registration_country map data. When customs is ticked it becomes the
     * registration country automatically.
     */
    private JSONObject defaultRegistrationCountry;

    /**
     * Sets up the toolbar and list, then defers all form building to a post on the RecyclerView so
     * that the thumbnail width can be computed from its measured width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater takes a factory only once, and the AppCompat delegate installs its own
        // during super.onCreate. Installing the Iconics factory first, wrapped around the
        // delegate, keeps both working.
        LayoutInflaterCompat.setFactory(getLayoutInflater(),
                new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(getResources().getString(R.string.edit_ad));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(llm);

        // A posted runnable runs after layout, so getWidth is no longer 0 here. init runs inside
        // the same runnable, so the rows and thumbnails are built only after photoThumbWidth is
        // known.
        mRecyclerView.post(() -> {
            int mViewMarginSum = (int) getResources().getDimension(R.dimen.margin_10);
            int mViewPaddingSum = (int) getResources().getDimension(R.dimen.padding_5);
            int mCardElevationSum = (int) getResources().getDimension(R.dimen.card_elevation);
            int mThumbSpacingSum = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
            // Thumbnails fill a third of the row after removing twice each of margin, padding,
            // card elevation and thumb spacing. Example: width 1080, margin 30, padding 15,
            // elevation 6, spacing 12 gives 1080-60-30-12-24 = 954, and 954/3 = 318. The int
            // division truncates before Math.floor is applied.
            photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth()
                    - (mViewMarginSum*2) - (mViewPaddingSum*2) - (mCardElevationSum*2) - (mThumbSpacingSum*2)) / 3);
            init();
        });
    }

    /**
     * Builds every row in display order from adObject and fills postParams with the ad's current
     * values. It then either waits for the stored thumbnails or builds the adapter right away. Any
     * JSONException stops the build at that point, and the adapter is not created.
     */
    private void init(){
        try {
            Intent intent = getIntent();
            // The ad arrives as a JSON string in the "data" extra. Every later lookup reads this
            // object.
            adObject = new JSONObject(intent.getStringExtra("data"));

            JSONObject userObject1 = app.getUserObject();
            // A premium ad, or a user whose dealer entry has status 1 and plan_id 7, gets 24 photo
            // slots instead of 12. The same test appears again for the limit toast in onItemClick
            // and, negated, for the premium offer in startMediaPicker.
            if (((!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1)) ||
                    (userObject1.has("dealer")
                    && userObject1.getJSONObject("dealer").getInt("status") == 1
                    && userObject1.getJSONObject("dealer").getInt("plan_id") == 7)) {
                PHOTO_LIMIT = 24;
            }

            activity = this;
            //init variables
            photos = new ArrayList<>();
            vinPhotos = new ArrayList<>();
            photosToSubmit = new ArrayList<>();
            photosInitialBitmaps = new ArrayList<>();
            photosInitialIds = new ArrayList<>();
            photoIdsToDelete = new ArrayList<>();

            items = new LinkedHashMap<>();
            filterQuery = new LinkedHashMap<>();
            postParams = new JSONObject();
            // postParams always carries source 1 and the ad's slug, with or without user changes.
            // ad_id is kept separately because it goes into URLs, not into the body.
            postParams.put("source", 1);
            postParams.put("slug", adObject.getString("slug"));
            ad_id = adObject.getString("ad_id");

            // Defaults used unless the branches below replace them. Services change the submit and
            // photo endpoints; moto and type 1 change the submit and filter endpoints.
            FILTER_ENDPOINT = "/public/data/truck";
            SUBMIT_ENDPOINT = "/trucks";
            PHOTO_ENDPOINT = "/ads";
            if (intent.hasExtra("type_key")) TYPE_KEY = intent.getStringExtra("type_key");

            // Services never read type_id, so TYPE_ID stays 0 for them. For other ads the checks
            // are tried in order and the first match wins, so a type id found in several constant
            // arrays takes the earliest branch.
            if (TYPE_KEY.equals("service")) {
                SUBMIT_ENDPOINT = "/services";
                PHOTO_ENDPOINT = "/services";
            } else {
                TYPE_ID = adObject.getInt("type_id");
                postParams.put("type_id", TYPE_ID);
                if (TYPE_ID == 3) {
                    dependencyKeys = dependencyTowTruckKeys;
                } else if (TYPE_ID == 4) { //trailer
                    dependencyKeys = dependencyTrailerKeys;
                } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(TYPE_ID)) {
                    dependencyKeys = dependencySpecialMachineryKeys;
                } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID)) {
                    dependencyKeys = dependencyMotoKeys;
                    SUBMIT_ENDPOINT = "/ads";
                    FILTER_ENDPOINT = "/public/data/moto";
                } else if (TYPE_ID == 1) {
                    SUBMIT_ENDPOINT = "/ads";
                    FILTER_ENDPOINT = "/public/data/car-images";
                }
            }

            // PART ITEMS
            if (TYPE_KEY.equals("part")) {
                // Parts filter through the generation endpoint. Their make/model/generation chain
                // queries by model ids instead of single values.
                FILTER_ENDPOINT = "/public/data/generation";

                items.put("step0_header", new ItemObj("", "", 28, "step0_header",
                        true, false, 0));

                // part_type
                ItemObj obj = new ItemObj(getResources().getString(R.string.part_type_id), "",
                    2, "part_type_id", false, true, -1, 3);
                // Map data and the ad field share the key "part_type_id". The row is prefilled
                // only when the ad has a non-null value.
                setDataIfAdHasValue(obj, obj.key, obj.key);
                items.put(obj.key, obj);
            }

            // SERVICE ITEMS
            if (TYPE_KEY.equals("service")) {
                items.put("step0_header", new ItemObj("", "", 28, "step0_header",
                        true, false, 0));

                // service category
                ItemObj obj = new ItemObj(getResources().getString(R.string.service_category_id), "",
                        2, "service_category_id", false, true, -1, 3);
                // Same prefill as for parts, using the key "service_category_id" for both the map
                // data and the ad field.
                setDataIfAdHasValue(obj, obj.key, obj.key);
                items.put(obj.key, obj);
            }

            // Created inside the next block only for non-service ads whose type id is not 36 or
            // 37. It stays null otherwise, and the type 1 branch below then puts null under
            // "generation".
            ItemObj generationObj = null;

            //построить ПЕРВЫЙ ШАГ - для КАРТ, ПРИЦЕПОВ, ТРАКТОРОВ, СПЕЦТЕХНИИ, МОТО
            if (!TYPE_KEY.equals("service") && TYPE_ID != 36 && TYPE_ID != 37) {

                // header - АВТОМОБИЛЬ, ПРИЦЕП, ТРАКТОРА, СПЕЦТЕХНИКА
                items.put("step1_header",  new ItemObj("", "",
                        28, "step1_header", true, false, 0));

                // Марка
                boolean mHasClearIcon = TYPE_KEY.equals("part"),
                        mExpandIcon = !TYPE_KEY.equals("part");
                // The make row. For parts it shows a clear icon and no expand icon; for vehicles
                // it is the reverse. subkey and jsonkey both name "model", so picking a make puts
                // that make's "models" list into the model row and resets it.
                ItemObj obj = new ItemObj(getResources().getString(R.string.make),
                    adObject.getString("make"), 6,
                        "make", mHasClearIcon, mExpandIcon, -1, 1);
                obj.subkey = "model";
                obj.jsonkey = "model";
                obj.isShowClearIcon = mHasClearIcon;
                obj.anyChoiceStr = getResources().getString(R.string.whatever_choice_f);
                items.put(obj.key, obj);

                // Модель
                ItemObj obj1 = new ItemObj(getResources().getString(R.string.model), adObject.getString("model"),
                    2, "model", mHasClearIcon, mExpandIcon, -1);
                obj1.isShowClearIcon = mHasClearIcon;

                if (TYPE_KEY.equals("part")) {
                    obj1.subkey = "generation";
                    obj1.jsonkey = "generation";
                }

                // Поколение
                generationObj = new ItemObj(getResources().getString(R.string.generation), "",
                    2, "generation", mHasClearIcon, mExpandIcon, 0);
                generationObj.inputType = 4;
                generationObj.isShowClearIcon = mHasClearIcon;

                // Parts always use the make list of type 1. Other ads use the make list of their
                // own type id.
                int itemTypeId = TYPE_KEY.equals("part") ? 1 : TYPE_ID;
                JSONArray makesArray = app.getMakesAll(itemTypeId);
                // With a stored make, the make's index in the list becomes the selection, and its
                // "models" string (itself JSON) becomes the model row's options. Example: a make
                // found at index 5 selects 5 and loads makesArray[5].models.
                if (adObject.has("make_id") && !adObject.getString("make_id").isEmpty()) {
                    int positionMake = Utilities.getPositionIndex(makesArray, adObject.getString("make_id"));
                    obj.selectedIndex = positionMake;
                    postParams.put("make", adObject.get("make_id"));
                    JSONObject currentMake = makesArray.getJSONObject(positionMake);
                    JSONArray models = new JSONArray(currentMake.getString("models"));

                    obj1.dataStr = models.toString();
                    if (adObject.has("model_id") && !adObject.getString("model_id").isEmpty()) {
                        int positionModel = Utilities.getPositionIndex(models, adObject.getString("model_id"));
                        obj1.selectedIndex = positionModel;
                        postParams.put("model", adObject.get("model_id"));

                        // Parts key the filter entry by the model id itself, with the value
                        // "model_ids=[id]". doFilter later reads data[<that id>].generation.
                        // Vehicles use the fixed key "model" with "model_id=".
                        if (TYPE_KEY.equals("part")) {
                            filterQuery.put(adObject.getString("model_id"),
                                "model_ids=[" + adObject.getString("model_id") + "]");
                        } else {
                            filterQuery.put("model", "model_id=" + adObject.getString("model_id"));
                        }
                    } else {
                        // Without a model the generation row is hidden. Without a make, both model
                        // and generation are hidden.
                        generationObj.isHidden = true;
                    }
                } else {
                    obj1.isHidden = true;
                    generationObj.isHidden = true;
                }

                // Put right after make, so the model row follows the make row.
                // bottomSheetItemClicked and onActivityResult rely on that when they notify
                // adapterPosition + 1 for the child row.
                items.put("model", obj1);

                if (TYPE_KEY.equals("part")) {
                    generationObj.rowPosition = 2;
                    items.put("generation", generationObj);
                }
            }

            //построить ПЕРВЫЙ ШАГ - для ЗАПЧАСТИ, ШИН и ДИСКОВ
            if (!Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                // Vehicle-only rows follow in the order year, body, generation, fuel,
                // transmission, gear_box, serie, modification, steering wheel. Rows that are
                // skipped leave gaps, and the filter response fills in the rest.
                items.put("year", new ItemObj(getResources().getString(R.string.year), "",
                    2, "year", true, true, 0));

                // Body is added for type 1, or for any type below 8 other than 3. Example: 2 →
                // added, 3 → skipped, 8 → skipped.
                if (TYPE_ID == 1 || (TYPE_ID != 3 && TYPE_ID < 8))   // CARS, TRUCK, SPEC MACHINERY
                    items.put("body", new ItemObj(getResources().getString(R.string.body), "",
                        2, "body", true, true, 0));

                // Only type 1 lists generation among the vehicle rows, which places it after body.
                if (TYPE_ID == 1) // CARS
                    items.put("generation", generationObj);

                // Fuel is skipped for type 4 and for every id in MOTOBIKES_ARRAY.
                if (TYPE_ID != 4 && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID)) // not for TRAILERS and MOTO
                    items.put("fuel", new ItemObj(getResources().getString(R.string.engine), "",
                        2, "fuel", true, true, 0));

                // Transmission and gear box appear for type 1, and for ids in
                // COMMERCIAL_AND_SPECIAL_ARRAY except 4.
                if (TYPE_ID == 1 || (TYPE_ID != 4 && Arrays.asList(Constants.COMMERCIAL_AND_SPECIAL_ARRAY).contains(TYPE_ID))) { // CARS, or COMMERCIAL AND SPECIAL except TRAILER
                    items.put("transmission",new ItemObj(getResources().getString(R.string.transmission), "",
                            2, "transmission", true, true, 0));

                    items.put("gear_box", new ItemObj(getResources().getString(R.string.gear_box), "",
                            2, "gear_box", true, true, 0));
                }

                if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID)) { // ONLY MOTO or SNOWMOBILE
                    items.put("serie", new ItemObj(getResources().getString(R.string.serie), "",
                            2, "serie", true, true, 0));
                }

                if ((TYPE_ID == 1 || Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID))) {  // CARS or MOTO
                    items.put("modification", new ItemObj(getResources().getString(R.string.modification), "",
                        2, "modification", true, true, 0));
                }

                if (TYPE_ID != 4 && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID)) { // not for TRAILERS and MOTO

                    // steering wheel
                    ItemObj obj3 = new ItemObj(getResources().getString(R.string.steering_wheel), "",
                            2, "steering_wheel", true, true, -1, 2);
                    // The map data key is steering_wheel, but the ad stores the value under
                    // steering_wheel_id, so the two keys passed differ.
                    setDataIfAdHasValue(obj3, obj3.key, "steering_wheel_id");
                    items.put(obj3.key, obj3);
                }
            } else if (TYPE_KEY.equals("part")) {

                // Only type ids 31 and 32 get spec rows here. Other part types go straight on to
                // the description section.
                if (TYPE_ID == 31) { // tire

                    // tire type
                    ItemObj obj = new ItemObj(getResources().getString(R.string.tire_type), "",
                        2, "tire_type", true, true, -1);
                    setDataIfAdHasValue(obj, obj.key, obj.key);
                    items.put(obj.key, obj);

                    // tire width
                    ItemObj obj1 = new ItemObj(getResources().getString(R.string.tire_width), "",
                        2, "tire_width", true, true, -1);
                    setDataIfAdHasValue(obj1, obj1.key, obj1.key);
                    items.put(obj1.key, obj1);

                    // tire height
                    ItemObj obj2 = new ItemObj(getResources().getString(R.string.tire_height), "",
                        2, "tire_height", true, true, -1);
                    setDataIfAdHasValue(obj2, obj2.key, obj2.key);
                    items.put(obj2.key, obj2);

                    // tire size
                    ItemObj obj3 = new ItemObj(getResources().getString(R.string.tire_size), "",
                        2, "tire_size", true, true, -1, 2);
                    setDataIfAdHasValue(obj3, obj3.key, obj3.key);
                    items.put(obj3.key, obj3);
                } else if (TYPE_ID == 32) { // wheel

                    // wheel type
                    ItemObj obj = new ItemObj(getResources().getString(R.string.wheel_type), "",
                        2, "wheel_type", true, true, -1);
                    setDataIfAdHasValue(obj, obj.key, obj.key);
                    items.put(obj.key, obj);

                    // wheel size
                    ItemObj obj1 = new ItemObj(getResources().getString(R.string.wheel_size), "",
                        2, "wheel_size", true, true, -1);
                    setDataIfAdHasValue(obj1, obj1.key, obj1.key);
                    items.put(obj1.key, obj1);

                    // wheel pcd
                    ItemObj obj2 = new ItemObj(getResources().getString(R.string.wheel_pcd), "",
                        2, "wheel_pcd", true, true, -1, 2);
                    setDataIfAdHasValue(obj2, obj2.key, obj2.key);
                    items.put(obj2.key, obj2);
                }
            }

            //построить ВТОРОЙ ШАГ - ОПИСАНИЕ (ОБОРУДОВАНИЕ), для не Запчастей, Шин и Дисков
            if (!Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                // Second section, for vehicles only: engine volume (some types), colour,
                // configuration (type 1), condition, mileage, featured option, customs,
                // registration country, exchange, installment and other options.
                items.put("step2_header", new ItemObj("", "",
                        28, "step2_header", true, false, -1));

                // The colour row's row position. It becomes 0 when the engine volume row is
                // present, so the two rows get different positions.
                int nextRowPosition = 1;

                // engineVolume (только для не Карт)
                if (TYPE_ID != 1 && TYPE_ID != 4 && Arrays.asList(Constants.COMMERCIAL_AND_SPECIAL_ARRAY).contains(TYPE_ID)) {
                    // A free-text row with inputType 5. isValidToSubmit treats "0" and "0." in
                    // such a row as not filled. Its value comes from engine_volume_raw, not from a
                    // map lookup.
                    nextRowPosition = 0;
                    String engineVolumeTitle = getResources().getString(R.string.engine_volume) + ", "
                            + getResources().getString(R.string.volume_unit);
                    ItemObj obj = new ItemObj(engineVolumeTitle, "", 1,
                        "engine_volume", true, true, -1, 1);
                    obj.inputType = 5;
                    if (!adObject.isNull("engine_volume_raw") && !adObject.getString("engine_volume_raw").isEmpty()) {
                        obj.dataStr = adObject.getString("engine_volume_raw");
                        postParams.put(obj.key, adObject.getString("engine_volume_raw"));
                    }
                    items.put("engine_volume", obj);
                }

                // color
                ItemObj obj1 = new ItemObj(getResources().getString(R.string.color), "",
                        2, "color", true, true,
                        -1, nextRowPosition);
                setDataIfAdHasValue(obj1, obj1.key, "color_id");
                items.put(obj1.key, obj1);

                // configurations, for Cars only
                if ( TYPE_ID == 1) {
                    // Flattens the ad's id arrays from every CAR_CONFIGURATION_KEYS field into one
                    // JSON array of {key, id, name, status:true}, stored as selectedData. The
                    // title is the distinct names joined with ", ". Example: names [A, B] print as
                    // "[A, B]", and stripping the brackets gives "A, B".
                    ItemObj obj2 = new ItemObj(getResources().getString(R.string.options), "",
                        6, "configuration", true, false, -1);
                    obj2.inputType = 2;
                    JSONArray configIds = new JSONArray();
                    ArrayList<String> configNames = new ArrayList<>();
                    for (String key : Constants.CAR_CONFIGURATION_KEYS) {
                        if (adObject.has(key) && !adObject.isNull(key) && Utilities.isNotEmptyJsonArray(adObject.get(key))) {
                            JSONArray ids = adObject.getJSONArray(key);

                            for (int i = 0; i < ids.length(); i++) {
                                int _id = ids.getInt(i);
                                // Each id is resolved to its name through the map data of the same
                                // key, so the list screen can show the current selection by name.
                                JSONObject item = Utilities.findObjByIdFromJSON(new JSONArray(app.getMapData(key).values()), _id);
                                configIds.put(new JSONObject().put("key", key).put("id", _id)
                                        .put("name", item.getString("name")).put("status", true));

                                if (!configNames.contains(item.getString("name")))
                                    configNames.add(item.getString("name"));
                            }
                        }
                    }
                    obj2.title = configNames.toString().replace("[", "").replace("]","");
                    obj2.selectedData = configIds.toString();
                    items.put("configuration", obj2);
                }

                // condition
                ItemObj obj2 = new ItemObj(getResources().getString(R.string.condition), "",
                    2, "condition", true, false, -1);
                setDataIfAdHasValue(obj2, obj2.key, obj2.key);
                items.put(obj2.key, obj2);

                // The mileage row keeps its value as JSON {"value": n} in dataStr, while
                // postParams gets the plain integer.
                String mileageStr = null;
                if (!adObject.isNull("mileage_id") && !adObject.getString("mileage_id").isEmpty()) {
                    JSONObject mileageObj = new JSONObject();
                    mileageObj.put("value", adObject.getInt("mileage_id"));
                    mileageStr = mileageObj.toString();
                    postParams.put("mileage", adObject.getInt("mileage_id"));
                }

                // mileage
                ItemObj obj3 = new ItemObj(getResources().getString(R.string.mileage), "",
                    46, "mileage", true, true, -1);
                obj3.dataStr = mileageStr;
                items.put("mileage", obj3);

                // featured_option
                ItemObj obj4 = new ItemObj(getResources().getString(R.string.featured_option), "",
                    2, "featured_option", true, true, -1);
                // Must run before the customs, region-subheader and registration-country steps,
                // because they read postParams "featured_option".
                setDataIfAdHasValue(obj4, obj4.key, obj4.key);
                items.put(obj4.key, obj4);

                // customs
                ItemObj customsObj = new ItemObj("", getResources().getString(R.string.customs),
                    7, "customs", true, false, -1);
                // Customs is pre-ticked only when featured_option is 1 and the ad has customs 1.
                // In every other case 0 is posted. When featured_option is not 1, the row is also
                // disabled and shows an explanatory hint.
                if (postParams.getInt("featured_option") == 1
                        && !adObject.isNull("customs") && adObject.getInt("customs") == 1) {
                    JSONObject customsDataObj = new JSONObject();
                    customsDataObj.put("status", true);
                    customsDataObj.put("value", getResources().getString(R.string.customs));
                    customsObj.dataStr = customsDataObj.toString();
                    postParams.put("customs", adObject.getString("customs"));
                } else {
                    postParams.put("customs", 0);
                    if (postParams.getInt("featured_option") != 1) {
                        customsObj.isEnabled = false;
                        customsObj.hint = getResources().getString(R.string.customs_disabled_desc);
                    }
                }

                items.put("customs", customsObj);

                // standard registration country
                JSONArray regCountryArray = new JSONArray(app.getMapData("registration_country").values());
                // Takes whatever entry comes first in the registration_country map data's values.
                // onItemClick applies it when customs is ticked.
                defaultRegistrationCountry = regCountryArray.getJSONObject(0);

                // registration_country
                ItemObj obj5 = new ItemObj(getResources().getString(R.string.registration_country), "",
                    2, "registration_country", true, true, -1);
                setDataIfAdHasValue(obj5, obj5.key, obj5.key);
                items.put(obj5.key, obj5);

                // exchange
                ItemObj obj6 = new ItemObj(getResources().getString(R.string.exchange), "",
                    2, "exchange", true, true, -1);
                setDataIfAdHasValue(obj6, obj6.key, obj6.key);
                items.put(obj6.key, obj6);

                // installment
                ItemObj obj7 = new ItemObj("", getResources().getString(R.string.installment_s),
                    7, "installment", false, false, -1);
                // Checkbox rows keep their state as {"status", "value"} JSON in dataStr.
                // Installment is posted only when the ad has it set to 1.
                if (!adObject.isNull("installment") && adObject.getInt("installment") == 1) {
                    JSONObject customsDataObj = new JSONObject();
                    customsDataObj.put("status", true);
                    customsDataObj.put("value", getResources().getString(R.string.installment_s));
                    obj7.dataStr = customsDataObj.toString();
                    postParams.put("installment", adObject.getString("installment"));
                }
                items.put("installment", obj7);

                // other_option
                ItemObj obj8 = new ItemObj(getResources().getString(R.string.other_option), "",
                    2, "other_option", true, false, -1, 2);
                // The ad stores its other options as a JSON array string of ids. Options are
                // collected in map-data order, not in the ad's order: each map option whose id is
                // listed gets status true, joins selectedData, and adds its name to the
                // comma-joined title.
                if (!adObject.isNull("other_option")) {
                    JSONArray otpIds = new JSONArray(adObject.getString("other_option"));
                    JSONArray otpArray = new JSONArray(app.getMapData("other_option").values());

                    ArrayList<String> otpValStrsArr = new ArrayList<>();
                    JSONArray selectedOptionsArr = new JSONArray();
                    for (int i = 0; i < otpArray.length(); i++) {
                        JSONObject option = otpArray.getJSONObject(i);

                        for (int j = 0; j < otpIds.length(); j++) {
                            if (otpIds.getInt(j) == option.getInt("id")) {
                                option.put("status", true);
                                selectedOptionsArr.put(option);
                                otpValStrsArr.add(option.getString("name"));
                            }
                        }
                    }
                    obj8.title = otpValStrsArr.toString().replace("[","").replace("]","");
                    // postParams gets the ad's raw id array string only when at least one id
                    // matched a known option.
                    if (selectedOptionsArr.length() > 0) {
                        obj8.selectedData = selectedOptionsArr.toString();
                        postParams.put("other_option", adObject.getString("other_option"));
                    }
                }
                obj8.inputType = 2;
                items.put("other_option", obj8);
            }

            // хедер SPECIFY DETAILS (SPECIFY DESCRIPTION)
            items.put("step3_header", new ItemObj("", "",
                    28, "step3_header", true, false, -1));

            // Parts and services get a name row and a description row here, with part or generic
            // titles. Vehicles get their description later, after the location rows.
            if (Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                String partNameTitle = TYPE_KEY.equals("part") ? getResources().getString(R.string.part_name)
                        : getResources().getString(R.string.ad_headline);
                ItemObj obj8 = new ItemObj(partNameTitle, "",
                        10, "name", true, true, -1, 1);

                if (!adObject.isNull("name") && !adObject.getString("name").isEmpty()) {
                    obj8.dataStr = adObject.getString("name");
                    postParams.put(obj8.key, adObject.getString(obj8.key));
                }
                obj8.inputType = 6;
                items.put("name", obj8);

                String partDescTitle = TYPE_KEY.equals("part") ? getResources().getString(R.string.part_description)
                    : getResources().getString(R.string.ad_description);
                ItemObj obj10 = new ItemObj(partDescTitle, "",
                    3, "description", true, true, -1);
                if (!adObject.isNull("description") && !adObject.getString("description").isEmpty()) {
                    obj10.dataStr = adObject.getString("description");
                    postParams.put(obj10.key, adObject.getString(obj10.key));
                }
                items.put("description", obj10);

                if (TYPE_KEY.equals("part") && TYPE_ID != 37) {
                    // Part Condition - ПОЛЬЗОВАТЕЛЬСКИЙ ВАРИАНТ(не совпадает с condition в объекте авто/мото)
                    ItemObj obj14 = new ItemObj(getResources().getString(R.string.condition), "",
                        2, "condition", true, false, 0);
                    // The list comes from the "parts_condition" map data, while the row and the ad
                    // field keep the key "condition".
                    setDataIfAdHasValue(obj14, "parts_condition", obj14.key);
                    items.put(obj14.key, obj14);

                    // featured option
                    int featuredRowPos = Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY) ? 0 : 2;
                    ItemObj obj15 = new ItemObj(getResources().getString(R.string.featured_option), "",
                        2, "featured_option", true, false, 0, featuredRowPos);
                    setDataIfAdHasValue(obj15, obj15.key, obj15.key);
                    items.put(obj15.key, obj15);
                }
            }

            // The photo row goes in next. Its row position is 0 for parts and services and 1 for
            // vehicles.
            int photoRowPos = Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY) ? 0 : 1;
            // photo obj
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo",
                    4, "photo", true, false, -1, photoRowPos));

            // A video is prefilled only when both its URL and its thumbnail are non-empty. The
            // thumbnail travels in selectedData for the row to display.
            ItemObj videoObj = new ItemObj(getResources().getString(R.string.youtube_link), "",
                    9, "video_url", true, false, -1);
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") &&
                    adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                videoObj.dataStr = adObject.getString("video_url");
                videoObj.selectedData = adObject.getString("video_thumbnail");
                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", videoObj);

            // currency
            if (!TYPE_KEY.equals("service")) {
                // Services have no currency, price, average price or total price rows.
                ItemObj obj9 = new ItemObj(getResources().getString(R.string.currency), "",
                    2, "currency", true, true, -1);
                setDataIfAdHasValue(obj9, obj9.key, "currency_id");
                items.put(obj9.key, obj9);

                // price
                boolean priceExpand = !TYPE_KEY.equals("part");
                // Whitespace is stripped from the stored price. Example: "1 250 000" becomes
                // "1250000". It is posted as a string here, and submitAd converts it to an Integer
                // before sending.
                String priceStr = adObject.getString("price_id").replaceAll("\\s", "");
                ItemObj obj11 = new ItemObj(getResources().getString(R.string.price), priceStr,
                    14, "price", true, priceExpand, -1);
                obj11.dataStr = priceStr;
                postParams.put("price", priceStr);
                items.put("price", obj11);

                // Vehicles also get an average-price row, hidden until getAveragePrice fills it,
                // and a total-price checkbox. The checkbox is hidden unless featured_option is
                // above 1 and is posted as 0 unless the ad has it set.
                if (!TYPE_KEY.equals("part")) {
                    // average price
                    ItemObj obj12 = new ItemObj(getResources().getString(R.string.average_price_for_similar_cars),
                            "", 47, "average_price", true, false, -1);
                    obj12.isHidden = true;
                    items.put("average_price", obj12);

                    // total price
                    ItemObj totalPriceObj = new ItemObj("", getResources().getString(R.string.price_total_price),
                        7, "total_price", true, false, -1);
                    totalPriceObj.isHidden = (adObject.isNull("featured_option") || adObject.getInt("featured_option") <= 1);
                    if (!adObject.isNull("total_price") && adObject.getInt("total_price") == 1) {
                        JSONObject customsDataObj = new JSONObject();
                        customsDataObj.put("status", true);
                        customsDataObj.put("value", getResources().getString(R.string.price_total_price));
                        totalPriceObj.dataStr = customsDataObj.toString();
                        postParams.put("total_price", adObject.getString("total_price"));
                    } else {
                        postParams.put("total_price", 0);
                    }
                    items.put("total_price", totalPriceObj);
                }
            }

            // region, town
            JSONArray regionArray = new JSONArray(app.getMapData("region").values());
            // The region row starts on the ad's region. jsonkey "towns" and subkey "town" make a
            // new region choice load that region's towns into the town row and reset it.
            int positionRegion = Utilities.getPositionIndex(regionArray, adObject.getString("region_id"));
            JSONObject currentRegion = (JSONObject) regionArray.get(positionRegion);

            postParams.put("region", currentRegion.getString("id"));
            ItemObj obj18 = new ItemObj(getResources().getString(R.string.region), currentRegion.getString("name"),
                    2, "region", true, true, positionRegion);
            obj18.jsonkey = "towns";
            obj18.subkey = "town";
            obj18.isShowClearIcon = false;
            items.put("region", obj18);

            // The stored town is looked up by id within the current region's towns. Its index
            // becomes the town row's selection, and the full town list becomes its options.
            JSONArray towns = currentRegion.getJSONArray("towns");
            JSONObject townObject = Utilities.findObjByIdFromJSON(towns, adObject.getInt("town_id"));
            int townPosition = Utilities.getPositionIndex(towns, townObject.getString("id"));
            ItemObj townObj = new ItemObj(getResources().getString(R.string.town), townObject.getString("name"),
                    2, "town", true, true, townPosition);
            townObj.dataStr = towns.toString();
            townObj.isShowClearIcon = false;
            items.put("town", townObj);
            postParams.put("town", townObject.getString("id"));

            // Vehicles get a subheader whose text depends on featured_option.
            // bottomSheetItemClicked rewrites it when featured_option changes.
            String regionTitle = "";
            if (!Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                regionTitle = postParams.getInt("featured_option") == 1
                    ? getResources().getString(R.string.specify_car_location)
                    : getResources().getString(R.string.specify_region_of_arrival);

                ItemObj obj20 = new ItemObj("", regionTitle, 51,
                        "region_subheader", true, false, -1);
                items.put("region_subheader", obj20);
            }

            // comment_allowed
            ItemObj obj2 = new ItemObj(getResources().getString(R.string.who_can_comment), "",
                2, "comment_allowed", true, true, townPosition);
            // For comment_allowed, setDataIfAdHasValue removes id 1 from the options and maps a
            // stored 1 to 3.
            setDataIfAdHasValue(obj2, obj2.key, obj2.key);
            items.put(obj2.key, obj2);

            // These rows exist only for vehicles, so the three variables are assigned inside the
            // branch below.
            ItemObj obj13, obj14, obj15;
            if (!Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {

                // description
                obj13 = new ItemObj(getResources().getString(R.string.ad_description), "",
                    3, "description", true, false, -1);
                // Unlike the part/service description, an empty stored string is still copied
                // here, as long as it is not null.
                if (!adObject.isNull("description")) {
                    obj13.dataStr = adObject.getString("description");
                    postParams.put("description", adObject.getString("description"));
                }
                items.put("description", obj13);

                if (TYPE_ID == 1) {
                    // Drive section
                    app.onSelfCommunityCarsLoaded = this;
                    // Registers this activity as the listener before requesting the user's cars,
                    // so the answer reaches onSelfCommunityCarsLoaded. The row stays hidden until
                    // then, and onDestroy unregisters the listener.
                    app.getSelfCommunityCars();
                    ItemObj driveObj = new ItemObj(getResources().getString(R.string.drive_title),
                        "", 2, "community_car", true,
                            false, -1);
                    driveObj.isHidden = true;
                    driveObj.isShowClearIcon = true;
                    items.put(driveObj.key, driveObj);
                }

                // bodymap_condition
                if (TYPE_ID == 1 && (
                        userObject1.has("dealer")
                                && userObject1.getJSONObject("dealer").getInt("status") == 1
                                && (userObject1.getJSONObject("dealer").getInt("plan_id") == 5
                                || userObject1.getJSONObject("dealer").getInt("plan_id") == 6
                                || userObject1.getJSONObject("dealer").getInt("plan_id") == 7)
                )) {
                    //body_data
                    ItemObj bodymapObj = new ItemObj(getResources().getString(R.string.bodymap_condition), "",
                            48, "body_data", true, false, -1);
                    // The body map row is built only for type 1 when the user's dealer entry has
                    // status 1 and plan_id 5, 6 or 7. The ad's body (searched among children too)
                    // supplies "points", which are merged into the body_data template held in
                    // dataStr.
                    JSONObject bodyObj = Utilities.findObjByIdFromJSONAndChildren(new JSONArray(
                            app.getMapData("body").values()), adObject.getInt("body_id"));
                    JSONObject pointsObj = app.getDataFromHashMap("body_data");
                    pointsObj.put("body_points", bodyObj.getJSONArray("points")); // bodymap_points
                    bodymapObj.dataStr = pointsObj.toString();

                    // The stored selection is reused only when it parses as a JSON object.
                    // filterStr carries the body id for the row.
                    if (!adObject.isNull("body_data") && Utilities.isJsonObj(adObject.getString("body_data"))) {
                        bodymapObj.selectedData = adObject.getString("body_data");
                        postParams.put("body_data", adObject.getString("body_data"));
                    }
                    bodymapObj.filterStr = adObject.getString("body_id");
                    items.put("body_data", bodymapObj);
                }

                // vincode
                obj14 = new ItemObj(getResources().getString(R.string.vincode), "",
                    19, "vincode", true, false, -1);   // + vinphotos
                // A stored VIN shows the vin_bonus preference as its title when that text is set
                // and featured_option is "1". The VIN itself is never written to postParams here.
                if (!adObject.isNull("vincode") && !adObject.getString("vincode").isEmpty()) {
                    String vinBonus = app.getStringFromPref("vin_bonus");
                    if (vinBonus != null && !vinBonus.isEmpty() && adObject.getString("featured_option").equals("1"))
                        obj14.title = vinBonus;
                    obj14.dataStr = adObject.getString("vincode");
                }
                items.put("vincode", obj14);

                obj15 = new ItemObj(getResources().getString(R.string.licenseplate),
                    getResources().getString(R.string.licenseplate), 20,
                    "license_plate", true, false, -1);
                if (!adObject.isNull("license_plate") && !adObject.getString("license_plate").isEmpty())
                    obj15.dataStr = adObject.getString("license_plate");
                items.put("license_plate", obj15);
            }

            // Stored ad phones are normalised to start with '+' and kept only if the user still
            // owns them. Every user phone then becomes a checkbox row, ticked when it was on the
            // ad. Example: ad phone "123" becomes "+123" and is ticked if the user list contains
            // "+123".
            List<String> userPhones = app.getPhones();
            JSONArray phonesToAdd = (JSONArray) adObject.get("phones");
            List<String> phonesChecked = new ArrayList<>(); // телефоны для проверки адраса существует ли в юзер объекте

            for (int i = 0; i < phonesToAdd.length(); i++) {
                String phone = phonesToAdd.getString(i).charAt(0) == '+'
                        ? phonesToAdd.getString(i) : "+" + phonesToAdd.getString(i);
                if (userPhones.contains(phone)) phonesChecked.add(phone);
            }
            phonesList = phonesChecked;

            // Phone rows are keyed phone_0 … phone_(n-1). After this loop phoneKey equals the
            // number of user phones, and addPhone reads that value for a phone added later.
            phoneKey = 0; // number of phone (as "key" in HashMap)
            for (int i = 0; i < userPhones.size(); i++) {
                String phone = userPhones.get(i);
                boolean isChecked = phonesChecked.contains(phone);
                addPhone(userPhones.get(i), isChecked);
                phoneKey++;
            }
            // The add-phone and save rows are added last, so they end the form.
            addPhoneButton();
            postParams.put("phone", new JSONArray(phonesChecked));

            //get current photos
            JSONArray initialPhotosArray = new JSONArray(adObject.getString("images"));
            if (initialPhotosArray.length() > 0) {
                progressDialog.show();
                final int[] photosInitDownloadedCounter = {0};
                // Thumbnails arrive in any order; they are kept by index so the ad's order stays.
                final String[] fetchedIds = new String[initialPhotosArray.length()];
                final Bitmap[] fetchedBitmaps = new Bitmap[initialPhotosArray.length()];
                for (int i = 0; i < initialPhotosArray.length(); i++) {
                    final int index = i;
                    JSONObject item = (JSONObject) initialPhotosArray.get(i);
                    String thumbUrl = item.getString("thumb");
                    String imageId = item.getString("id");
                    Ion.with(this)
                            .load(thumbUrl)
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, imgFetched) -> {
                                if (e == null && imgFetched != null) {
                                    fetchedIds[index] = imageId;
                                    fetchedBitmaps[index] = imgFetched;
                                } else if (e != null) {
                                    e.printStackTrace();
                                }

                                photosInitDownloadedCounter[0]++;
                                if (photosInitDownloadedCounter[0] == initialPhotosArray.length()) {
                                    for (int k = 0; k < fetchedBitmaps.length; k++) {
                                        if (fetchedBitmaps[k] == null) continue;
                                        photosInitialIds.add(fetchedIds[k]);
                                        photosInitialBitmaps.add(fetchedBitmaps[k]);
                                    }
                                    // The adapter is built only after every thumbnail callback has
                                    // returned, so the photo row can show the stored images as
                                    // soon as it is first bound.
                                    buildEditData();
                                    progressDialog.hide();
                                }
                            });
                }
            } else {
                // With no stored images, the list is built at once and no progress dialog is
                // shown.
                buildEditData();
            }
        } catch (JSONException ex) {
            // Any JSON error ends init here. buildEditData is not reached, so no adapter is
            // created for the rows built so far.
            Log.d("MyActivity", "EditAdActivity onCreate() JSONException ex = " + ex);
        }
    }

    @Override
    public void onSelfCommunityCarsLoaded(JSONArray cars) {
        try {
            ItemObj obj = items.get("community_car");
            assert obj != null;
            if (cars.length() > 0) {
                obj.dataStr = cars.toString();
                if (adObject.has("community_car") && !adObject.isNull("community_car")) {
                    int selectedPos = Utilities.getPositionIndex(cars, adObject.getJSONObject("community_car").getString("id"));
                    JSONObject communityCar = adObject.getJSONObject("community_car");
                    obj.selectedIndex = selectedPos;
                    obj.title = communityCar.getString("generation") + " " + communityCar.getString("name");
                    postParams.put(obj.key, communityCar.getInt("id"));
                }

                obj.isHidden = false;
                // A position of -1 means the key was not found in items, so the whole list is
                // refreshed instead of one row.
                int _position = Utilities.getPositionFromHashMapByKey(items, obj.key);
                if (postAdAdapter != null) {
                    if (_position > -1) {
                        postAdAdapter.notifyItemChanged(_position);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                obj.isHidden = true;
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Prefills a selectable row from map data. mapKeyStr picks the option list and adObjKey the ad
     * field. When the field is present, the row gets the options, the index of the stored id, the
     * matching name as title, and postParams[obj.key] = id. A missing or null field leaves the row
     * and postParams untouched. JSON errors are swallowed.
     */
    private void setDataIfAdHasValue(ItemObj obj, String mapKeyStr, String adObjKey) {
        try {
            if (adObject.has(adObjKey) && !adObject.isNull(adObjKey)){
                JSONArray dataArray = new JSONArray(app.getMapData(mapKeyStr).values());
                String itemId = adObject.getString(adObjKey);
                // For comment_allowed, option id 1 is removed from the list and a stored 1 is
                // looked up as 3. Example: stored "1" selects the entry whose id is "3".
                if (adObjKey.equals("comment_allowed")) {
                    dataArray = Utilities.removeIdFromJsonArray(dataArray, 1);
                    if (itemId.equals("1")) itemId = "3"; // id 1 is shown as 3
                }
                int selectedPos = Utilities.getPositionIndex(dataArray, itemId);
                JSONObject selObj = (JSONObject) dataArray.get(selectedPos);
                obj.dataStr = dataArray.toString();
                obj.selectedIndex = selectedPos;
                obj.title = selObj.getString("name");
                postParams.put(obj.key, selObj.getInt("id"));
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Attaches an adapter over the live items map, then runs the first filter request. For
     * vehicles and parts that request fills the year, body, fuel and other chained rows. Services
     * skip it.
     */
    private void buildEditData() {
        //Setup adapter
        postAdAdapter = new RecycleItemObjHashListAdapter(this, items);

        // The list is not meant to scroll by nested scrolling, and it keeps up to 20 off-screen
        // row views so edited rows are not rebound while the user scrolls.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        postAdAdapter.setOnClick(this);
        mRecyclerView.setAdapter(postAdAdapter);

        //fetch and config data
        if (!Arrays.asList(new String[] {"service"}).contains(TYPE_KEY))
            doFilter(null);
    }

    /**
     * Joins every filterQuery value with '&' and asks the filter endpoint for the options of the
     * chained rows. updatedMapKey is the row the user just changed, or null on the first call.
     * setFilterResponseData does not restore the ad's stored value into that row, but it does
     * restore stored values into other rows that offer them. Nothing is sent while filterQuery is
     * empty.
     */
    public void doFilter(String updatedMapKey) {
        if (filterQuery.size() > 0) {
            String queryPartsStr = "",
                    lastQueryKey = "";

            // Example: {"model":"model_id=5","year":"year=2010"} becomes "model_id=5&year=2010&",
            // and lastQueryKey ends as "year".
            for (Map.Entry<String, String> entrySet : filterQuery.entrySet()) {
                String queryPart = entrySet.getValue();
                queryPartsStr += queryPart;
                queryPartsStr += "&";
                lastQueryKey = entrySet.getKey();
            }
            // Drops the trailing '&'. The size check above guarantees at least one fragment, so
            // the string is never empty here.
            queryPartsStr = queryPartsStr.substring(0, queryPartsStr.length()-1);

            String finalLastQueryKey = lastQueryKey;
            ApiRestClient.getRaw(FILTER_ENDPOINT + "?" + queryPartsStr, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject filterResponse) {
                    try {
                        if (filterResponse.getString("outcome").equals("success")
                                && !filterResponse.isNull("data")) {
                            JSONObject data = filterResponse.getJSONObject("data");
                            boolean wasChanged = false;

                            // The response lists years as bare values. Each one is wrapped as
                            // {"id": v, "name": v} so the bottom sheet can show and select it.
                            // Example: 2010 becomes {"id":2010,"name":2010}.
                            if (data.has("year")) {
                                ItemObj obj = items.get("year");
                                assert obj != null;
                                JSONArray yearArray = data.getJSONArray(obj.key);
                                JSONArray updatedArray = new JSONArray();

                                for (int i = 0; i < yearArray.length(); i++) {
                                    JSONObject yearObj = new JSONObject();
                                    yearObj.put("id", yearArray.get(i));
                                    yearObj.put("name", yearArray.get(i));
                                    updatedArray.put(yearObj);
                                }
                                setFilterResponseData(obj, updatedArray, obj.key, obj.key, updatedMapKey);
                                wasChanged = true;
                            }

                            // Vehicles get the generation list at data.generation. Parts get it
                            // nested under their last query key, which is a model id, at
                            // data[<id>].generation. Both are matched against the ad's
                            // generation_id.
                            if ((data.has("generation") && items.containsKey("generation"))
                                    || (data.has(finalLastQueryKey)  && TYPE_KEY.equals("part"))) {
                                ItemObj obj = items.get("generation");
                                assert obj != null;
                                JSONArray generationArray = data.has(finalLastQueryKey)
                                        ? data.getJSONObject(finalLastQueryKey).getJSONArray(obj.key)
                                        : data.getJSONArray(obj.key);
                                setFilterResponseData(obj, generationArray, obj.key + "_id",
                                        obj.key + "_id", updatedMapKey);
                                wasChanged = true;
                            }

                            if ((data.has("body") && items.containsKey("body"))) {
                                ItemObj obj = items.get("body");
                                assert obj != null;
                                JSONArray bodyArray = data.getJSONArray(obj.key);
                                setFilterResponseData(obj, bodyArray, obj.key + "_id",
                                        obj.key + "_id", updatedMapKey);
                                wasChanged = true;
                            }

                            if (data.has("fuel") && items.containsKey("fuel")) {
                                ItemObj obj = items.get("fuel");
                                assert obj != null;
                                JSONArray fuelArray = data.getJSONArray(obj.key);
                                setFilterResponseData(obj, fuelArray, obj.key + "_id",
                                        obj.key + "_id", updatedMapKey);
                                wasChanged = true;
                            }

                            if (data.has("transmission") && items.containsKey("transmission")) {
                                ItemObj obj = items.get("transmission");
                                assert obj != null;
                                JSONArray transmissionArray = data.getJSONArray(obj.key);
                                setFilterResponseData(obj, transmissionArray, obj.key + "_id",
                                        obj.key, updatedMapKey);
                                wasChanged = true;
                            }

                            if (data.has("gear_box") && items.containsKey("gear_box")) {
                                ItemObj obj = items.get("gear_box");
                                assert obj != null;
                                JSONArray gearboxArr = data.getJSONArray(obj.key);
                                setFilterResponseData(obj, gearboxArr, obj.key + "_id",
                                        obj.key + "_id", updatedMapKey);
                                wasChanged = true;
                            }

                            if (data.has("modification") && items.containsKey("modification")) {
                                ItemObj obj = items.get("modification");
                                assert obj != null;
                                JSONArray modArray = data.getJSONArray(obj.key);
                                // After the modification options are set, the current modification
                                // is taken as the only option, or else as the option whose id
                                // matches the ad's modification_id.
                                setFilterResponseData(obj, modArray, obj.key + "_id", obj.key + "_id", updatedMapKey);

                                JSONObject currentModObj = null;
                                if (modArray.length() == 1) {
                                    currentModObj = modArray.getJSONObject(0);
                                } else {
                                    int editedModPos = Utilities.getPositionIndex(modArray, Integer.valueOf((String) adObject.get("modification_id")));

                                    if (editedModPos >= 0) currentModObj = modArray.getJSONObject(editedModPos);
                                }

                                // For type 1, the first "digits.digits" in the modification name
                                // becomes engine_volume, and the average price is requested.
                                // Example: a name starting "2.0 AT" yields "2.0". No match leaves
                                // engine_volume as it was and sends no request.
                                if (TYPE_ID == 1 && currentModObj != null) {
                                    Pattern r = Pattern.compile("([0-9]\\.[0-9]+)");
                                    Matcher m = r.matcher(currentModObj.getString("name"));
                                    if (m.find()) {
                                        String volume = m.group(1);
                                        postParams.put("engine_volume", volume);
                                        getAveragePrice();
                                    }
                                }
                            }

                            if (data.has("serie") && items.containsKey("serie")) {
                                ItemObj obj = items.get("serie");
                                assert obj != null;
                                JSONArray serieArray = data.getJSONArray(obj.key);

                                // The serie row's chosen item carries its own "modifications"
                                // array, which becomes the modification row's options.
                                JSONObject selectedItem = setFilterResponseData(obj, serieArray, obj.key,
                                        obj.key + "_id", updatedMapKey);

                                if (selectedItem != null && selectedItem.has("modifications")) {
                                    JSONArray modificationsArray = new JSONArray(selectedItem.getString("modifications"));
                                    ItemObj modObj = items.get("modification");
                                    assert modObj != null;
                                    setFilterResponseData(modObj, modificationsArray, modObj.key,
                                            modObj.key + "_id", updatedMapKey);
                                }
                            }
                            // Every row may have changed, so the whole list is refreshed.
                            postAdAdapter.notifyDataSetChanged();
                            // For type 1, a round that handled any key runs again with the same
                            // updatedMapKey. Values auto-selected or restored in this round are
                            // now in filterQuery and narrow the next response.
                            if (TYPE_ID == 1 && wasChanged) doFilter(updatedMapKey);
                        }
                    } catch (JSONException ex) {
                        // A malformed success response shows a search error. The progress dialog
                        // is hidden on every path.
                        Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_search));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                }
            });
        }
    }

    /**
     * Applies one option list from the filter response to a row and returns the chosen option, or
     * null. A single option is auto-selected and written to filterQuery (filterKey=id) and
     * postParams. Otherwise, if the ad has a value under userObjKey and this is not the row the
     * user just changed, that value is restored. Then the row is enabled, hidden when the list is
     * empty, reset to normal status and given the list.
     */
    private JSONObject setFilterResponseData(ItemObj obj, JSONArray data, String filterKey, String userObjKey, String selectedMapKey) {
        JSONObject selItem = null;

        try {
            if (data.length() == 1) {
                selItem = data.getJSONObject(0);
                obj.title = selItem.getString("name");
                obj.selectedIndex = 0;

                // Example: data [{"id":7,"name":"X"}] with filterKey "body_id" gives title "X",
                // selection 0, filterQuery body = "body_id=7" and postParams body = 7.
                filterQuery.put(obj.key, filterKey + "=" + selItem.get("id"));
                postParams.put(obj.key, selItem.get("id"));
            } else if (adObject.has(userObjKey)  && !adObject.isNull(userObjKey)
                    && !adObject.getString(userObjKey).isEmpty() && !obj.key.equals(selectedMapKey)) {
                String _title = "";
                // If the stored id is not among the options, posItem is negative: the title is
                // blank and the selection is negative, yet the stored value is still posted and
                // still added to filterQuery.
                int posItem = Utilities.getPositionIndex(data, Integer.valueOf(adObject.getString(userObjKey)));

                if (posItem >= 0) {
                    selItem = data.getJSONObject(posItem);
                    _title = selItem.getString("name");
                }

                obj.title = _title;
                obj.selectedIndex = posItem;
                postParams.put(obj.key, adObject.get(userObjKey));
                filterQuery.put(obj.key, filterKey + "=" + adObject.get(userObjKey));
            }

            obj.isEnabled = true;
            obj.isHidden = data.length() <= 0;
            obj.valStatus = "normal";
            obj.dataStr = data.toString();
        } catch (JSONException ignored) {
            // On a JSON error the row keeps whatever was set before the failure, and the method
            // returns null.
            return null;
        }

        return selItem;
    }

    /**
     * Clears every row listed after itemKey in the active dependency chain: title, enabled flag,
     * status, selection and filter entry. Example with the car chain and "year": body, generation,
     * fuel, transmission, gear_box and modification are cleared. Options and postParams are left
     * alone. A key not in the chain gives index -1, and the whole chain is cleared.
     */
    private void updateDependency(String itemKey){
        int itemKeyPosition = Arrays.asList(dependencyKeys).indexOf(itemKey);
        String[] keysToBeReseted = Arrays.copyOfRange(dependencyKeys, itemKeyPosition+1, dependencyKeys.length);

        for (int i=0; i<keysToBeReseted.length; i++){
            ItemObj obj = items.get(keysToBeReseted[i]);
            if (obj != null) {
                obj.title = "";
                obj.isEnabled = false;
                obj.valStatus = "normal";
                obj.selectedIndex = -1;
                // Removing the fragment keeps cleared rows out of the next doFilter query.
                filterQuery.remove(keysToBeReseted[i]);
            }
        }
    }

    /**
     * Adds one phone checkbox row keyed "phone_" + phoneKey, with dataStr {"status": checked,
     * "value": number}. Adding a key that already exists replaces that row in place.
     */
    private void addPhone(String itemValue, boolean status){
        JSONObject dataObj;
        try {
            dataObj = new JSONObject();
            dataObj.put("status", status);
            dataObj.put("value", itemValue);
            String _key = "phone_" + phoneKey;
            ItemObj checkboxObj = new ItemObj("", itemValue, 7, _key, true, false, -1);
            checkboxObj.dataStr = dataObj.toString();
            items.put(_key, checkboxObj);
        } catch (JSONException ignored) {}
    }

    /**
     * The add-phone and save rows must stay last. onActivityResult removes them and calls this
     * again after adding a phone, because a re-inserted key goes to the end of the LinkedHashMap.
     */
    private void addPhoneButton() {
        ItemObj addPhoneObj = new ItemObj(getResources().getString(R.string.add_phone), "",
                23, "addphone", true, false, -1, 2);
        items.put("addphone", addPhoneObj);

        // register/save button
        ItemObj saveButtonObj = new ItemObj("", getResources().getString(R.string.save),
                8, "savead", true, false, -1);
        items.put("savead", saveButtonObj);
    }

    /**
     * Walks the subkey chain from obj downwards and empties each child: no title, disabled, no
     * options, hidden, no selection, and an empty posted value if one was present. Each changed
     * row is notified. Example: make → model → generation for parts, or region → town. The walk
     * stops at a row with no subkey or whose subkey is not in items.
     */
    private void resetDependencyItems(ItemObj obj) {
        String subkey = obj.subkey;
        if (subkey != null && !subkey.isEmpty() ) {
            if (items.containsKey(subkey)) {
                ItemObj subObj = items.get(subkey);

                assert subObj != null;
                subObj.title = "";
                subObj.isEnabled = false;
                subObj.dataStr = null;
                subObj.isHidden = true;
                subObj.selectedIndex = -1;
                subObj.adapterPosition = null;
                try {
                    if (postParams.has(subObj.key)) postParams.put(subObj.key, "");
                } catch (JSONException ignored) {}

                int _position = Utilities.getPositionFromHashMapByKey(items, subObj.key);
                if (_position>-1) postAdAdapter.notifyItemChanged(_position);

                // dive in
                resetDependencyItems(subObj);
            }
        }
    }

    /**
     * Handles every row interaction from the adapter, choosing by item.type. position -1 means
     * "clear this row". Text and checkbox types copy the row's new value into items and
     * postParams. Selectable types open a bottom sheet or a list screen whose answer returns
     * through bottomSheetItemClicked or onActivityResult. JSON errors are silently ignored.
     */
    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            int selectedIndex;
            //refresh values in present only - RESET VALUES
            if (position == -1) {
                selectedIndex = -1;
                item.selectedIndex = selectedIndex;
                item.title = "";
                item.adapterPosition = null;
                item.valStatus = "normal";
                item.obj = null;
                item.selectedData = null;
                // Only keys already present in postParams are blanked, so clearing a row never
                // adds a new key to the body.
                if (postParams.has(item.key)) postParams.put(item.key, "");

                if (item.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(item.adapterPosition);
                } else {
                    postAdAdapter.notifyDataSetChanged();
                }

                // The cleared row's subkey children are emptied too, for example model and
                // generation after the make is cleared.
                resetDependencyItems(item);
                return;
            }

            if (item.type == 1) {
                ItemObj updatedObj = items.get(item.key);
                assert updatedObj != null;
                updatedObj.dataStr = item.dataStr;
                // For these free-text rows selectedIndex works as a filled flag: 0 when text is
                // present, -1 when empty. isValidToSubmit checks that flag.
                selectedIndex = updatedObj.dataStr != null && !updatedObj.dataStr.isEmpty() ? 0 : -1;
                updatedObj.selectedIndex = selectedIndex;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 14) {
                ItemObj updatedObj = items.get(item.key);
                assert updatedObj != null;
                updatedObj.selectedIndex = item.dataStr.isEmpty() ? -1 : 0;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 47) {
                String priceVal = String.valueOf(item.obj);
                ItemObj updatedObj = items.get("price");
                assert updatedObj != null;
                updatedObj.selectedIndex = 0;
                updatedObj.dataStr = priceVal;
                postParams.put("price", priceVal);
                if (updatedObj.adapterPosition != null)
                    postAdAdapter.notifyItemChanged(updatedObj.adapterPosition);
            } else if (item.type == 2) {
                // Options come from the row's own dataStr when present, otherwise from the map
                // data under the row key.
                JSONArray dataArray;
                if (item.dataStr == null) {
                    dataArray = new JSONArray(app.getMapData(item.key).values());
                } else {
                    dataArray = new JSONArray(item.dataStr);
                }

                // Registration countries are filtered by featured_option and customs. If
                // featured_option is not 1, every id except 1 is offered. If it is 1 and customs
                // is "1", only KG_REGISTRATION_COUNTRY ids are offered. If it is 1 without
                // customs, every id except 1 is offered.
                if (item.key.equals("registration_country")) {
                    JSONArray regCountryArr = new JSONArray();
                    if (postParams.getInt("featured_option") != 1) {
                        for (int i=0; i<dataArray.length(); i++) {
                            JSONObject isReg = dataArray.getJSONObject(i);
                            if (isReg.getInt("id") != 1) regCountryArr.put(isReg);
                        }
                    } else {
                        boolean hasCustoms = postParams.getString("customs").equals("1");
                        for (int i=0; i<dataArray.length(); i++) {
                            JSONObject isReg = dataArray.getJSONObject(i);
                            if (hasCustoms && Arrays.asList(Constants.KG_REGISTRATION_COUNTRY).contains(isReg.getInt("id")))
                                regCountryArr.put(isReg);
                            if (!hasCustoms && isReg.getInt("id") != 1) regCountryArr.put(isReg);
                        }
                    }
                    dataArray = regCountryArr;
                } else if (item.key.equals("region") && !Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                    JSONArray regionArr = new JSONArray();
                    for (int i=0; i<dataArray.length(); i++) {
                        JSONObject regionItem = dataArray.getJSONObject(i);

                        if (postParams.getInt("featured_option") > 1 &&
                                !Arrays.asList(Constants.KG_REGION_IDS).contains(regionItem.getInt("id")))
                            regionArr.put(regionItem);
                        else if (postParams.getInt("featured_option") == 1 &&
                                Arrays.asList(Constants.KG_REGION_IDS).contains(regionItem.getInt("id")))
                            regionArr.put(regionItem);
                    }
                    dataArray = regionArr;
                }

                // The row's position is stored so the bottom-sheet callback can refresh it and its
                // child at position + 1.
                item.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(
                        item, dataArray, EditAdActivity.this);
                bottomSheetCustomFragment.setCallback(EditAdActivity.this);
                bottomSheetCustomFragment.show(
                        getSupportFragmentManager(),
                        bottomSheetCustomFragment.getTag());
            } else if (item.type == 6) {
                // Multi-select list screen, started with request code 1. Its result comes back in
                // onActivityResult under the "data" extra.
                Intent intent = new Intent(activity, ListSearchTableView.class);
                intent.putExtra("itemObj", item); //Optional parameters
                intent.putExtra("position", position); //Optional parameters
                intent.putExtra("title", item.hint); //Optional parameters
                intent.putExtra("isMultiple", true); //Optional parameters
                startActivityForResult(intent, 1);
            } else if (item.type == 7) {
                // for phones
                if (item.key.contains("phone")) {
                    // Phone checkboxes add or remove their number in phonesList, with no
                    // duplicates, and repost the whole list. The row's dataStr is replaced by
                    // "true" or "false".
                    JSONObject updatedPhoneObj = new JSONObject(item.dataStr);
                    String val = updatedPhoneObj.getString("value");
                    boolean status = updatedPhoneObj.getBoolean("status");
                    if (status) {
                        if (!phonesList.contains(val)) phonesList.add(val);
                    } else phonesList.remove(val);

                    ItemObj updatedObj = items.get(item.key);
                    if (updatedObj != null) updatedObj.dataStr = status ? "true" : "false";

                    JSONArray phones = new JSONArray(phonesList);
                    postParams.put("phone", phones);

                } else { // FOR CUSTOMS AND OTHER
                    // Other checkboxes post "1" or "0". Ticking customs also sets the registration
                    // country to defaultRegistrationCountry; unticking clears it.
                    JSONObject obj = new JSONObject(item.dataStr);
                    boolean status = obj.getBoolean("status");
                    ItemObj updatedObj = items.get(item.key);
                    if (updatedObj != null) updatedObj.dataStr = status ? "true" : "false";
                    postParams.put(item.key, status ? "1" : "0");
                    // set registration country if customs [=true]
                    if (item.key.equals("customs")) {
                        ItemObj regCountryObj = items.get("registration_country");
                        if (status) {
                            regCountryObj.title = defaultRegistrationCountry.getString("name");
                            regCountryObj.selectedIndex = 0;
                            postParams.put("registration_country", defaultRegistrationCountry.getInt("id"));
                        } else {
                            regCountryObj.title = "";
                            regCountryObj.selectedIndex = -1;
                            postParams.put("registration_country", "");
                        }
                        if (regCountryObj.adapterPosition != null)
                            postAdAdapter.notifyItemChanged(regCountryObj.adapterPosition);
                    }
                }
            } else if (item.type == 23) {
                // Shares request code 1 with the list screen. onActivityResult tells the two apart
                // by the "phone" extra.
                Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);

            } else if (item.type == 8) {
                submitAd();

            } else if (item.type == 4) { //for image picker
                // The photo row passes its FlowLayout in item.obj, and that layout becomes the
                // target for new thumbnails. Past the limit, the default toast names 12 and 24. A
                // premium ad or a plan 7 dealer instead gets the message with the actual
                // PHOTO_LIMIT.
                if (numOfUploadedImages < PHOTO_LIMIT) {
                    photoFlowLayout = (FlowLayout) item.obj;
                    IMG_ROW_TYPE = 4;
                    startMediaPicker();
                } else {
                    String toastMsg = getResources().getString(R.string.photo_cannot_more_than_premium,
                            12, 24);
                    try {
                        JSONObject userObject1 = app.getUserObject();
                        if (((!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1)) ||
                                (userObject1.has("dealer")
                                        && userObject1.getJSONObject("dealer").getInt("status") == 1
                                        && userObject1.getJSONObject("dealer").getInt("plan_id") == 7)) {
                            toastMsg = getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT);
                        }
                        Utilities.showToastMsg(activity, toastMsg);
                    } catch (JSONException e) { e.printStackTrace();
                    }
                }
            } else if (item.type == 9) { // video link
                // An empty link posts "" so the body holds an empty value for the video URL.
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    postParams.put(item.key, item.dataStr);
                } else {
                    postParams.put(item.key, "");
                }
                ItemObj updatedObj = items.get(item.key);
                updatedObj.dataStr = item.dataStr;
                updatedObj.selectedData = item.selectedData;
            } else if (item.type == 19) { // VIN CODE OR UPLOAD CERTIFICATE

                // inputType 4 on the vincode row means "pick a certificate image", which routes
                // the picked image to vinPhotos through IMG_ROW_TYPE 19. Otherwise the row's text
                // is the VIN.
                if (item.inputType == 4) {
                    IMG_ROW_TYPE = 19;
                    startMediaPicker();
                } else {
                    ItemObj updatedObj = items.get(item.key);
                    assert updatedObj != null;
                    updatedObj.dataStr = item.dataStr;
                    postParams.put(item.key, item.dataStr);
                }
            } else if (item.type == 20) {
                ItemObj updatedObj = items.get(item.key);
                assert updatedObj != null;
                updatedObj.dataStr = item.dataStr;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 46) {
                // The mileage row sends {"value", "selectedIndex"}. A unit index of 1 multiplies
                // by 1.609344 and truncates: 1000 becomes 1609. A value of 0 or less posts "" and
                // marks the row unfilled.
                JSONObject selObj = new JSONObject(item.dataStr);
                int mileageVal = selObj.getInt("value");
                String valStr = "";
                if (mileageVal > 0) {
                    int finMleg = selObj.getInt("selectedIndex") == 1 ? (int) (mileageVal * 1.609344) : mileageVal;
                    valStr = String.valueOf(finMleg);
                    selectedIndex = 0;
                } else selectedIndex = -1;
                item.selectedIndex = selectedIndex;
                postParams.put(item.key, valStr);
            } else if (item.type == 10 || item.type == 3) { // title or description
                // Title and description rows store their text and use selectedIndex as the filled
                // flag.
                ItemObj updatedObj = items.get(item.key);
                updatedObj.selectedIndex = item.dataStr.isEmpty() ? -1 : 0;
                updatedObj.dataStr = item.dataStr;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 48) {
                ItemObj updatedObj = items.get("body_data");
                assert updatedObj != null;
                updatedObj.selectedData = item.selectedData;
                updatedObj.obj = item.obj;
                // An empty body map selection posts ""; otherwise the selection is posted as a
                // JSON object.
                if (item.selectedData == null || item.selectedData.length() == 0) postParams.put("body_data", "");
                else postParams.put("body_data", new JSONObject(item.selectedData));
            }
        } catch (JSONException ignored) {}
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, int selIndex, JSONObject selObj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj updatedObj = items.get(item.key);

        try {
            // For a row with a child, the child is enabled and emptied and gets its new options
            // from selObj[jsonkey]. Its own and its child's posted values and filter entry are
            // removed. For vehicles the child is hidden only for the model → generation pair, and
            // for any type it is hidden when its new option list is empty.
            if (item.subkey != null && !item.subkey.isEmpty()) {
                ItemObj subObj = items.get(item.subkey);
                assert subObj != null;
                subObj.isEnabled = true; //remove dependency - enable child
                if (!TYPE_KEY.equals("part")) {
                    subObj.isHidden = item.key.equals("model") && item.subkey.equals("generation");
                }
                subObj.selectedIndex = -1; // remove selected item

                subObj.title = "";
                if (selObj.has(item.jsonkey)) subObj.dataStr = selObj.getString(item.jsonkey);
                filterQuery.remove(item.subkey);
                postParams.remove(subObj.key);
                postParams.remove(subObj.subkey);
                item.rowPosition = 0;

                if (subObj.dataStr != null && new JSONArray(subObj.dataStr).length() < 1) {
                    subObj.isHidden = true;
                }

                // The child is assumed to sit directly after its parent in the list, so position +
                // 1 is refreshed.
                if (item.adapterPosition != null)
                    postAdAdapter.notifyItemChanged(item.adapterPosition+1);
            }

            // Multi-select rows post the array of chosen ids. Their names are joined into selObj
            // "name", so the shared title step below shows "A, B" for the row.
            if (item.inputType == 2 &&
                    item.selectedData != null) {
                updatedObj.selectedData = item.selectedData;
                JSONArray multiSelArr = new JSONArray(updatedObj.selectedData);

                ArrayList<String> otpValStrsArr = new ArrayList<>();
                JSONArray optIds = new JSONArray();
                for (int i = 0; i < multiSelArr.length(); i++) {
                    JSONObject singleOption = multiSelArr.getJSONObject(i);
                    otpValStrsArr.add(singleOption.getString("name"));
                    optIds.put(singleOption.getInt("id"));
                }
                selObj.put("name", otpValStrsArr.toString().replace("[", "").replace("]", ""));
                postParams.put(updatedObj.key, optIds);
            } else if (Arrays.asList(dependencyKeys).contains(updatedObj.key)) {
                if (updatedObj.key.equals("make")) {
                    updateDependency(updatedObj.key);
                } else if (updatedObj.key.equals("model")) {
                    if (TYPE_KEY.equals("part")) {
                        // Parts replace the whole query with the chosen model, keyed by its id, so
                        // the following doFilter can read data[<model id>] for generations.
                        filterQuery.clear();
                        filterQuery.put(selObj.getString("id"),
                            "model_ids=[" + selObj.getString("id") + "]");
                    } else {
                        filterQuery.put("model", "model_id=" + selObj.getString("id"));
                    }
                    updateDependency(updatedObj.key);
                    doFilter(updatedObj.key);
                } else if (updatedObj.key.equals("year")) {
                    filterQuery.put(updatedObj.key, "year=" + selObj.getString("id"));
                    if (TYPE_ID == 1) {
                        updateDependency(updatedObj.key);
                        doFilter(updatedObj.key);
                    }
                } else if (updatedObj.key.equals("generation") && !TYPE_KEY.equals("part")) {
                    filterQuery.put(updatedObj.key, "generation_id=" + selObj.getString("id"));
                    if (Integer.parseInt(selObj.getString("id")) > 0) {
                        updateDependency(updatedObj.key);
                        doFilter(updatedObj.key);
                    }
                } else if (updatedObj.key.equals("body")) {
                    filterQuery.put(updatedObj.key, "body_id=" + selObj.getString("id"));
                    if (TYPE_ID == 1) {
                        updateDependency(updatedObj.key);
                        doFilter(updatedObj.key);
                    }
                } else if (updatedObj.key.equals("fuel")) {
                    filterQuery.put(updatedObj.key, "fuel_id=" + selObj.getString("id"));
                    if (TYPE_ID == 1) {
                        updateDependency(updatedObj.key);
                        doFilter(updatedObj.key);
                    }
                } else if (updatedObj.key.equals("transmission")) {
                    filterQuery.put(updatedObj.key, "transmission_id=" + selObj.getString("id"));
                    updateDependency(updatedObj.key);
                    doFilter(updatedObj.key);
                } else if (updatedObj.key.equals("gear_box")) {
                    filterQuery.put(updatedObj.key, "gear_box_id=" + selObj.getString("id"));
                    updateDependency(updatedObj.key);
                    doFilter(updatedObj.key);
                } else if (updatedObj.key.equals("modification")) {
                    filterQuery.put(updatedObj.key, "modification_id=" + selObj.getString("id"));
                    // A modification ends the chain, so no filter request follows. For type 1 its
                    // name supplies engine_volume and triggers the average price request, in the
                    // same way as in doFilter.
                    postParams.put(updatedObj.key, selObj.getString("id"));
                    if (TYPE_ID == 1) {
                        Pattern r = Pattern.compile("([0-9]\\.[0-9]+)");
                        Matcher m = r.matcher(selObj.getString("name"));
                        if (m.find( )) {
                            String volume = m.group(1);
                            postParams.put("engine_volume", volume);
                            getAveragePrice();
                        }
                    }
                } else if (updatedObj.key.equals("serie")) {
                    filterQuery.put(updatedObj.key, "serie=" + selObj.getString("id"));
                    postParams.put(updatedObj.key, selObj.getString("id"));
                    // A serie brings its own modifications. A single one is auto-selected and
                    // posted; otherwise the modification row is left for the user.
                    JSONArray selModifications = selObj.getJSONArray("modifications");

                    ItemObj modObj = items.get("modification");
                    assert modObj != null;
                    modObj.isEnabled = true;
                    modObj.valStatus = "normal";
                    modObj.dataStr = selModifications.toString();
                    modObj.title = "";

                    if (selModifications.length() == 1) {
                        JSONObject modItem = selModifications.getJSONObject(0);
                        modObj.title = modItem.getString("name");
                        modObj.selectedIndex = 0;
                        filterQuery.put(modObj.key, "modification=" + modItem.get("id"));
                        postParams.put(modObj.key, modItem.get("id"));
                    }
                }
                // Every chained row finally posts the chosen option's id under its own key.
                postParams.put(updatedObj.key, selObj.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            } else {
                postParams.put(updatedObj.key, selObj.getString("id"));
                // For vehicles, featured_option 1 hides total price, shows the VIN bonus title,
                // enables customs and sets the "location" subheader. Any other value shows total
                // price, clears the VIN title, unticks and disables customs and posts customs "0".
                // In both cases region, town and registration country are cleared, because their
                // allowed lists depend on this value.
                if (updatedObj.key.equals("featured_option") &&
                        !Arrays.asList(new String[]{"part", "service"}).contains(TYPE_KEY)) {
                    int selectedItemId = selObj.getInt("id");
                    String regionStr = "";
                    ItemObj totalPriceItem = items.get("total_price");
                    ItemObj vincodeObj = items.get("vincode");
                    ItemObj customsObj = items.get("customs");

                    if (selectedItemId == 1) {
                        totalPriceItem.isHidden = true;
                        vincodeObj.title = app.getStringFromPref("vin_bonus");
                        customsObj.isEnabled = true;
                        customsObj.hint = "";
                        regionStr = activity.getResources().getString(R.string.specify_car_location);
                    } else {
                        totalPriceItem.isHidden = false;
                        vincodeObj.title = "";

                        JSONObject customsDataObj = new JSONObject();
                        customsDataObj.put("value", getResources().getString(R.string.customs));
                        customsDataObj.put("status", false);
                        customsObj.isEnabled = false;
                        customsObj.hint = getResources().getString(R.string.customs_disabled_desc);
                        customsObj.dataStr = customsDataObj.toString();
                        postParams.put("customs", "0");

                        regionStr = activity.getResources().getString(R.string.specify_region_of_arrival);
                    }

                    ItemObj regionSubheaderObj = items.get("region_subheader");
                    assert regionSubheaderObj != null;
                    regionSubheaderObj.title = regionStr;
                    if (regionSubheaderObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(regionSubheaderObj.adapterPosition);

                    ItemObj regItem = items.get("region"); // reset region item
                    regItem.title = "";
                    regItem.selectedIndex = -1;
                    postParams.put("region", "");
                    if (regItem.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(regItem.adapterPosition);

                    ItemObj townItem = items.get("town"); // reset town item
                    townItem.isHidden = true;
                    townItem.selectedIndex = -1;
                    townItem.title = "";
                    postParams.put("town", "");
                    if (townItem.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(townItem.adapterPosition);

                    if (totalPriceItem.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(totalPriceItem.adapterPosition);

                    if (vincodeObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(vincodeObj.adapterPosition);

                    if (customsObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(customsObj.adapterPosition);

                    ItemObj regCountryObj = items.get("registration_country"); // reset registration country item
                    regCountryObj.title = "";
                    regCountryObj.selectedIndex = -1;
                    postParams.put("registration_country", "");
                    if (regCountryObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(regCountryObj.adapterPosition);
                }

                // Currency changes rescale the average price only when the shown text lacks the
                // new currency's sign. The rate sits in selectedData and the last rounded amount
                // in obj. Currency id 1 multiplies by the rate and puts the sign after the number;
                // others divide and put the sign before. Example: 10000 at rate 87 gives 870000,
                // passed to roundToThousand.
                if (updatedObj.key.equals("currency") && items.get("average_price") != null) {
                    ItemObj avgPriceObj = items.get("average_price");

                    if (avgPriceObj.dataStr != null
                            && !avgPriceObj.dataStr.contains(selObj.getString("sign"))) {
                        float saleRate = Float.parseFloat(avgPriceObj.selectedData);
                        float roundedAvgPrice = Float.valueOf(String.valueOf(avgPriceObj.obj).replaceAll(" ", ""));

                        String priceWithRate, priceStrWithSign;
                        if (selObj.getInt("id") == 1) {
                            priceWithRate = Utilities.roundToThousand(String.valueOf(Math.round(roundedAvgPrice * saleRate)));
                            priceStrWithSign = priceWithRate + " " + selObj.getString("sign");
                        } else {
                            priceWithRate = Utilities.roundToThousand(String.valueOf(Math.round(roundedAvgPrice / saleRate)));
                            priceStrWithSign = selObj.getString("sign") + " " + priceWithRate;
                        }
                        avgPriceObj.obj = priceWithRate;
                        avgPriceObj.dataStr = Utilities.formatAvgPriceStr(activity, priceStrWithSign);
                        if (avgPriceObj.adapterPosition != null)
                            postAdAdapter.notifyItemChanged(avgPriceObj.adapterPosition);
                    }
                } else if (updatedObj.key.equals("region") && selObj.getJSONArray("towns").length() == 1) {
                    JSONObject townObj = selObj.getJSONArray("towns").getJSONObject(0);
                    ItemObj townItem = items.get("town");
                    townItem.selectedIndex = 0;
                    townItem.title = townObj.getString("name");
                    postParams.put("town", townObj.getString("id"));
                }
            }

            // set corresponded values
            updatedObj.title = selObj.getString("name");
            // Shared end step: the row takes the chosen option's name as its title (joined names
            // for multi-select) and the chosen index, and its error state is cleared.
            updatedObj.selectedIndex = selIndex;
            updatedObj.obj = item.obj;
            updatedObj.adapterPosition = item.adapterPosition;
            updatedObj.valStatus = "normal";

            if (item.adapterPosition != null)
                postAdAdapter.notifyItemChanged(item.adapterPosition);

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex " + ex);
        }
    }

    /**
     * Fills the photo row's layout with the stored thumbnails the user has not deleted. It does so
     * only while no new photo is queued and the layout count is 0; once any thumbnail has been
     * added, later calls add nothing.
     */
    public void addInitialPhotos(FlowLayout photoFlowLayout) {
        this.photoFlowLayout = photoFlowLayout;

        if (photosToSubmit.size() < 1 && numOfUploadedImages < 1)
            for (int i=0; i<photosInitialBitmaps.size(); i++)
                if (!photoIdsToDelete.contains(Integer.valueOf(photosInitialIds.get(i))))
                    addPhoto(photosInitialBitmaps.get(i), photoFlowLayout, photosInitialIds.get(i));
    }

    /**
     * Places one picked or stored image. With IMG_ROW_TYPE 4 it inflates a thumbnail sized to
     * photoThumbWidth into the current photo FlowLayout. Otherwise the image goes to vinPhotos and
     * to the vincode row's obj. A non-null imgId marks a stored image; null marks a new one to
     * upload. The thumbnail code always uses the photoFlowLayout field, not the flowLayout
     * argument.
     */
    public void addPhoto(Bitmap _bitmap, FlowLayout flowLayout, String imgId) {

        if (IMG_ROW_TYPE == 4) {
            View view = ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);

            // Without a known photo layout the inflated view is dropped, and neither the count nor
            // the upload queue changes.
            if (this.photoFlowLayout == null) return;

            LinearLayout addPhotoLnLayout = this.photoFlowLayout.findViewById(R.id.addPhotoLayout);

            ViewGroup.LayoutParams mwLayoutParams = addPhotoLnLayout.getLayoutParams();
            mwLayoutParams.width = photoThumbWidth;
            addPhotoLnLayout.setLayoutParams(mwLayoutParams);

            // Thumbnails align left while present. The delete handler recenters the layout when
            // the count returns to 0.
            this.photoFlowLayout.setGravity(Gravity.LEFT);

            ImageView imageView = view.findViewById(R.id.photoThumb);
            ViewGroup.LayoutParams imgLayoutParams = imageView.getLayoutParams();
            imgLayoutParams.width = photoThumbWidth;
            imageView.setLayoutParams(imgLayoutParams);
            imageView.setImageBitmap(_bitmap);

            // add delete button
            ImageButton imageButton = view.findViewById(R.id.deleteThumb_btn);
            //keep image as a tag for deleting
            imageButton.setTag(_bitmap);
            // A stored image's delete button takes the server id as its view id, so the click
            // handler can record it for deletion. New images are queued for upload instead.
            if (imgId != null) {
                imageButton.setId(Integer.valueOf(imgId));
            } else {
                photosToSubmit.add(_bitmap);
            }
            // Deleting removes the thumbnail view and lowers the count. A stored image's id is
            // queued for server deletion; a new image's bitmap, held in the button tag, leaves the
            // upload queue.
            imageButton.setOnClickListener(v -> {
                int currentId = v.getId();
                if (imgId != null && currentId > 0)
                    photoIdsToDelete.add(currentId);
                this.photoFlowLayout.removeView(view);
                numOfUploadedImages--;
                photosToSubmit.remove(v.getTag());
                if (numOfUploadedImages == 0) this.photoFlowLayout.setGravity(Gravity.CENTER);
            });
            this.photoFlowLayout.addView(view);
            numOfUploadedImages++;

        } else { // VIN_CODE_ROW_TYPE
            // Every picked certificate is kept for upload, while the vincode row shows the most
            // recent one through obj.
            vinPhotos.add(_bitmap);
            ItemObj vincodeObj = items.get("vincode");
            assert vincodeObj != null;
            vincodeObj.obj = _bitmap;
            if (vincodeObj.adapterPosition != null)
                postAdAdapter.notifyItemChanged(vincodeObj.adapterPosition);
        }
    }

    // open media picker, requesting storage permissions first
    public void startMediaPicker() {
        // Asks for the storage permissions that match the Android version, using request code 123,
        // whose result re-enters this method. With permission granted it configures and opens the
        // picker with request code 13. Photo mode allows the free slots: with limit 12 and 5
        // shown, up to 7 more. Certificate mode allows a single image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            //Open multiple photo picker
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);

                config.setSelectionMin(1);
                if (IMG_ROW_TYPE == 4) {
                    config.setToolbarTitleRes(R.string.custom_title);
                    config.setSelectionLimit(PHOTO_LIMIT - numOfUploadedImages);
                    config.setPhotoUploadLimit(PHOTO_LIMIT);

                    // offer premium when product 22 is available and the ad isn't premium yet
                    try {
                        JSONObject userObject1 = app.getUserObject();
                        // The premium upsell is offered only when the "products" map has key "22",
                        // the ad's is_premium is 0, and the user is not a dealer with status 1 and
                        // plan_id 7.
                        boolean doAddPremium = app.getMapData("products").containsKey(String.valueOf(22))
                                                    && !adObject.isNull("is_premium")
                                                    && adObject.getInt("is_premium") == 0
                                                    && (!userObject1.has("dealer")
                                                            || userObject1.getJSONObject("dealer").getInt("status") != 1
                                                            || userObject1.getJSONObject("dealer").getInt("plan_id") != 7);
                        if (doAddPremium) {
                            config.setIsAvailablePremium(true);
                        }
                    } catch (JSONException ignored) {}
                } else {
                    config.setToolbarTitleRes(R.string.add_sts);
                    config.setSelectionLimit(1);
                    config.setPhotoUploadLimit(1);
                }
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("type", IMG_ROW_TYPE);
                startActivityForResult(intent, 13);
            } catch (SecurityException secEx) {
                // A SecurityException while launching the picker shows a generic retry dialog
                // instead of crashing.
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    //UPLOADING PHOTOS
    public void uploadPhotos() {
        RequestParams params = new RequestParams();
        int filePos = 0, cPos = 0;

        if (photosToSubmit.size() > 0) {
            Collections.reverse(photosToSubmit);
        }
        for (Bitmap bitmap : photosToSubmit) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            params.put("file[" + filePos + "]", new ByteArrayInputStream(byteArray));
            filePos++;
        }
        for (Bitmap bitmap : vinPhotos) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            params.put("certificate[" + cPos + "]", new ByteArrayInputStream(byteArray));
            cPos++;
        }

        ApiRestClient.postPhotos(PHOTO_ENDPOINT + "/" + ad_id + "/images", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null) {
                        // A JSON object whose outcome is not "success" only hides the dialog. The
                        // user stays on the form without a re-fetch.
                        if (data.has("outcome") && data.getString("outcome").equals("success")) {
                            getUpdatedAd();
                        }
                    }
                } catch (JSONException ignored) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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
     * Called once per delete request when it finishes, whatever the outcome, so submitAd can count
     * completions.
     */
    interface DeleteImageCallback {
        void doExecute();
    }

    /**
     * Deletes one stored image under the ad. A failure shows an error dialog but still runs the
     * callback, so the upload or re-fetch still happens.
     */
    private void deleteImage(Integer imageId, DeleteImageCallback deleteImageCallback){
        ApiRestClient.delete(PHOTO_ENDPOINT + "/" + ad_id + "/images/" + imageId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                deleteImageCallback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                deleteImageCallback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                deleteImageCallback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                deleteImageCallback.doExecute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (responseCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 13) {
                    //Get selected photos
                    ArrayList imgs = data.getParcelableArrayListExtra("image_uris");
                    ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, imgs, data);

                    if (bitmaps != null && bitmaps.size() > 0) {
                        for (Bitmap bitmap : bitmaps) {
                            // Each bitmap is placed through addPhoto. IMG_ROW_TYPE, set when the
                            // picker was opened, decides between the photo row and the vincode
                            // row.
                            addPhoto(bitmap, null, null);
                        }
                    }
                }
                else if (data.hasExtra("data")) {

                    ItemObj selItemObj = (ItemObj) data.getSerializableExtra("data");

                    ItemObj updatedObj;
                    // List-screen keys may carry a "__" suffix, and the part before it names the
                    // row. Example: "make__anychoice" maps to the make row.
                    String[] subKeys = selItemObj.key.split("__");
                    int keysLength = subKeys.length;
                    if (keysLength > 0) {
                        updatedObj = items.get(subKeys[0]);
                    } else {
                        updatedObj = items.get(selItemObj.key);
                    }

                    if (updatedObj.key.equals("make")) {
                        // An "any choice" make with no data clears the make row the same way as a
                        // position -1 click, including its dependent rows.
                        if (selItemObj.key.contains("anychoice") && selItemObj.dataStr == null) {
                            onItemClick(-1, updatedObj);
                            return;
                        }

                        // A chosen make is posted by id. Its "models" become the model row's
                        // options, and the model row is enabled, shown and emptied.
                        JSONObject selObj = new JSONObject(selItemObj.dataStr);
                        postParams.put(updatedObj.key, selObj.getInt("id"));

                        updatedObj.title = selObj.getString("name");
                        updatedObj.dataStr = selItemObj.dataStr;

                        // reset the dependent model item
                        String subkey = updatedObj.subkey;
                        if (subkey != null && !subkey.isEmpty() ) {
                            ItemObj subObj = items.get(subkey);
                            assert subObj != null;
                            subObj.isEnabled = true;
                            subObj.selectedIndex = -1;
                            subObj.title = "";
                            subObj.isHidden = false;
                            subObj.dataStr = selObj.getString("models");
                            postParams.remove(subkey);

                            if (updatedObj.adapterPosition != null)
                                postAdAdapter.notifyItemChanged(updatedObj.adapterPosition + 1);

                        }
                    } else {
                        if (selItemObj.selectedData != null) {
                            updatedObj.selectedData = selItemObj.selectedData;
                            JSONArray multiSelArr = new JSONArray(updatedObj.selectedData);

                            ArrayList<String> otpValStrsArr = new ArrayList<>();
                            JSONArray optIds = new JSONArray();
                            // Configuration choices come back as one array with a "key" per
                            // option. They are split so that postParams gets one id array per
                            // CAR_CONFIGURATION_KEYS entry. Example: {"key": K, "id": 3} adds 3 to
                            // postParams[K], and keys with no chosen option get an empty array.
                            if (updatedObj.key.equals("configuration")) {
                                for (String key : Constants.CAR_CONFIGURATION_KEYS) {
                                    JSONArray configIds = new JSONArray();

                                    for (int i = 0; i < multiSelArr.length(); i++) {
                                        JSONObject option = multiSelArr.getJSONObject(i);
                                        if (option.getString("key").equals(key)) {
                                            configIds.put(option.getInt("id"));

                                            if (!otpValStrsArr.contains(option.getString("name")))
                                                otpValStrsArr.add(option.getString("name"));
                                        }
                                    }
                                    postParams.put(key, configIds);
                                }
                            } else {
                                for (int i = 0; i < multiSelArr.length(); i++) {
                                    JSONObject singleOption = multiSelArr.getJSONObject(i);
                                    optIds.put(singleOption.getInt("id"));
                                    otpValStrsArr.add(singleOption.getString("name"));
                                }
                                postParams.put(updatedObj.key, optIds);
                            }

                            updatedObj.title = otpValStrsArr.size() > 0 ?
                                otpValStrsArr.toString().replace("[","").replace("]","") : "";
                        }
                        updatedObj.selectedIndex = selItemObj.selectedIndex;
                        updatedObj.valStatus = "normal";
                    }
                    if (updatedObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(updatedObj.adapterPosition);
                    else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                } else if (data.hasExtra("phone")) {
                    // A new phone is added ticked and appended to phonesList. The add-phone and
                    // save rows are removed and re-added so they stay last.
                    String newPhone = data.getExtras().getString("phone");
                    addPhone(newPhone, true);
                    phonesList.add(newPhone);

                    items.remove("addphone");
                    items.remove("savead");
                    addPhoneButton();

                    JSONArray phones = new JSONArray(phonesList);
                    postParams.put("phone", phones);

                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException ex) {
                Log.d("MyActivity", "JSONException = " + ex);
            }
        }
    }

    /**
     * Requests the average price of similar listings for the selected make, model, generation,
     * year, steering wheel, body, engine volume and fuel, excluding condition 3 and
     * featured_option 2. The result is converted to the selected currency and shown in the
     * average-price row. If any of those keys is missing from postParams, getString throws, the
     * request is not sent, and the error is logged.
     */
    private void getAveragePrice() {
        try {
            String query = "?filter={";
            // Values are placed unquoted into the filter JSON. Example: make 5 gives
            // "make":{"value":5,"operator":"="}.
            query += "\"make\":{\"value\":"+postParams.getString("make")+",\"operator\":\"=\"}, ";
            query += "\"model\":{\"value\":"+postParams.getString("model")+",\"operator\":\"=\"}, ";
            query += "\"generation\":{\"value\":"+postParams.getString("generation")+",\"operator\":\"=\"}, ";
            query += "\"year\":{\"value\":"+postParams.getString("year")+",\"operator\":\"=\"}, ";
            query += "\"steering_wheel\":{\"value\":"+postParams.getString("steering_wheel")+",\"operator\":\"=\"}, ";
            query += "\"body\":{\"value\":"+postParams.getString("body")+",\"operator\":\"=\"}, ";
            query += "\"engine_volume\":{\"value\":"+postParams.getString("engine_volume")+",\"operator\":\"=\"}, ";
            query += "\"fuel\":{\"value\":"+postParams.getString("fuel")+",\"operator\":\"=\"}, ";
            query += "\"condition\":{\"value\":3,\"operator\":\"<>\"}, ";
            query += "\"featured_option\":{\"value\":2,\"operator\":\"<>\"}}";
            ApiRestClient.getRaw("/public/analytics"+query, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject outcome) {
                    try {
                        if (outcome != null) {
                            if (outcome.has("outcome") && outcome.getString("outcome").equals("success")) {
                                JSONObject avrPriceObj = outcome.getJSONObject("data");
                                if (avrPriceObj.has("average_price") && !avrPriceObj.isNull("average_price")) {
                                    // The response gives a rate and an average amount. The rate is
                                    // kept in selectedData and the rounded amount in obj, so a
                                    // later currency change can rescale them.
                                    float saleRate = Float.parseFloat(avrPriceObj.getString("rate"));
                                    float roundedAvgPrice = Float.valueOf(avrPriceObj.getString("average_price"));

                                    // get currency sign
                                    JSONArray currencyArr = new JSONArray(app.getMapData("currency").values());
                                    // Currency id 1 multiplies by the rate and puts the sign after
                                    // the number; any other currency divides by the rate and puts
                                    // the sign before it.
                                    int selectedCurrencyPos = Utilities.getPositionIndex(currencyArr, postParams.getInt("currency"));
                                    JSONObject selCurrencyObj = (JSONObject) currencyArr.get(selectedCurrencyPos);
                                    String priceWithRate, priceStrWithSign;
                                    if (postParams.getInt("currency") == 1) {
                                        priceWithRate = Utilities.roundToThousand(String.valueOf(Math.round(roundedAvgPrice * saleRate)));
                                        priceStrWithSign = priceWithRate + " " + selCurrencyObj.getString("sign");
                                    } else {
                                        priceWithRate = Utilities.roundToThousand(String.valueOf(Math.round(roundedAvgPrice / saleRate)));
                                        priceStrWithSign = selCurrencyObj.getString("sign") + " " + priceWithRate;
                                    }

                                    String textStr = Utilities.formatAvgPriceStr(activity, priceStrWithSign);
                                    ItemObj avgPriceItem = items.get("average_price");
                                    avgPriceItem.dataStr = textStr;
                                    avgPriceItem.selectedData = avrPriceObj.getString("rate");
                                    avgPriceItem.obj = priceWithRate;
                                    avgPriceItem.isHidden = false;
                                    if (avgPriceItem.adapterPosition != null)
                                        postAdAdapter.notifyItemChanged(avgPriceItem.adapterPosition);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        Log.d("MyActivity", "PostAd getAveragePrice() JSONException ex = " + ex);
                    }
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {}
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {}
            });
        } catch (JSONException e) {
            Log.d("MyActivity", "PostAd getAveragePrice() JSONException = " + e);
        }
    }

    //MAIN SUBMIT
    private void submitAd(){
        // Saves the ad. It checks the rows, then mileage against year, then that at least one
        // phone is ticked. It sends postParams with PATCH and, on success, deletes removed images,
        // then uploads new photos or goes straight to the re-fetch. Each check that fails shows
        // its own message and sends nothing.
        try {
            if (!isValidToSubmit()) return;
            // The mileage check runs only when a year is posted and mileage is non-empty, because
            // both are parsed as integers.
            if (postParams.has("year") && !postParams.optString("mileage").isEmpty() && !isValidMileage(
                        Integer.valueOf(postParams.getString("year")),
                        Integer.valueOf(postParams.getString("mileage")))) return;

            if (phonesList.size() < 1) {
                Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
                return;
            }
            progressDialog.show();
            Utilities.showToastMsg(rootActivity,
                getResources().getString(R.string.data_loading));
            // convert string price to number
            if (postParams.has("price") && !postParams.getString("price").isEmpty())
                postParams.put("price", Integer.valueOf(postParams.getString("price").replaceAll(" ", "")));

            // names() returns a separate array, so keys can be removed from postParams while
            // looping over it. Empty values of hidden rows are dropped. Parts, except type ids 36
            // and 37, keep empty make, model and generation.
            JSONArray postParamKeys = postParams.names();
            for (int i = 0; i < postParamKeys.length(); i++) {
                String key = postParamKeys.getString(i);
                String value = postParams.getString(key);

                ItemObj obj = items.get(key);
                if (TYPE_KEY.equals("part") && TYPE_ID != 36 && TYPE_ID != 37) {
                    // keep empty 'make', 'model' and 'generation' of parts
                    if (value.isEmpty() && Arrays.asList(new String[]{"make", "model", "generation"}).contains(key)) continue;
                }

                if (value.isEmpty() && (obj != null && obj.isHidden)) {
                    // remove empty values of hidden items
                    postParams.remove(key);
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex = " + e);
            progressDialog.hide();
            return;
        }

        ApiRestClient.patchJsonBody(this, SUBMIT_ENDPOINT, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null) {
                        if (data.has("outcome") && data.getString("outcome").equals("success")) {

                            // Image deletions run first. Each callback compares the counter with
                            // size - 1 before incrementing it, so only the last callback to finish
                            // continues. With 3 deletions the callbacks see 0, 1 and 2, and the
                            // third one goes on to upload or re-fetch.
                            if (photoIdsToDelete.size() > 0) {
                                photoDeletedCounter = 0;
                                for (int i=0; i<photoIdsToDelete.size(); i++) {
                                    deleteImage(photoIdsToDelete.get(i), () -> {

                                        if (photoDeletedCounter == photoIdsToDelete.size()-1) {
                                            if (photosToSubmit.size() > 0) {
                                                uploadPhotos(); // set progressDialog hide
                                            } else {
                                                getUpdatedAd();
                                            }
                                        }
                                        photoDeletedCounter++;
                                    });
                                }
                                // images deleted callback ends

                            } else {
                                if (photosToSubmit.size() > 0) {
                                    uploadPhotos(); // set progressDialog hide
                                } else {
                                    getUpdatedAd();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null) {
                        if (errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                            JSONObject dataObj = errorResponse.getJSONObject("data");
                            // A server error shows its user_message when there is one, otherwise a
                            // fixed fallback text.
                            String errString = dataObj != null && dataObj.has("user_message") ?
                                    dataObj.getString("user_message") : "Ошибка регистрации";
                            Utilities.showDialog(rootActivity, errString);
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Re-fetches the saved ad with no_counter=1 and builds it through PartObj, ServiceObj or AdObj
     * according to TYPE_KEY. The result is returned as "data" with isEditSuccess true, and the
     * activity finishes. Any other outcome leaves the user on the form.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");
        ApiRestClient.getAuth(PHOTO_ENDPOINT + "/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null) {
                        if (data.has("outcome") && data.getString("outcome").equals("success")) {
                           String successMessage = getResources()
                                    .getString(R.string.edit_ad_success_msg);
                            Utilities.showToastMsg(EditAdActivity.this, successMessage);
                            JSONObject updatedAdObject = null;
                            if (TYPE_KEY.equals("part"))
                                updatedAdObject = new PartObj(app).build(data.getJSONObject("data"));
                            else if (TYPE_KEY.equals("service"))
                                updatedAdObject = new ServiceObj(app).build(data.getJSONObject("data"));
                            else
                                updatedAdObject = new AdObj(app).build(data.getJSONObject("data"));

                            Intent intent = new Intent();
                            intent.putExtra("data", updatedAdObject.toString());
                            intent.putExtra("isEditSuccess", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } catch (JSONException ignored) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    // validation
    private boolean isValidToSubmit() {
        if (items.size() < 1) return false;

        boolean isValid = true;
        int position = 0;
        for (Map.Entry entry : items.entrySet()) {
            ItemObj obj = (ItemObj) entry.getValue();
            if (obj.isRequired && !obj.isHidden) {
                if (obj.selectedIndex < 0 || (obj.inputType == 5
                        && (obj.dataStr.equals("0.") || obj.dataStr.equals("0")))) {
                    obj.valStatus = "error";
                    isValid = false;
                    postAdAdapter.notifyItemChanged(position);
                    Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled)
                            + "\n\"" + obj.hint + "\"");
                    mRecyclerView.scrollToPosition(position);
                    break;
                } else if (Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(obj.type)) {
                    obj.valStatus = "normal";
                    postAdAdapter.notifyItemChanged(position);
                }
            }
            position++;
        }
        return isValid;
    }

    private boolean isValidMileage(int year, int mileage) {
        // A true result from checkMileageIfValid is treated as a failure: the mileage row is
        // marked as an error, refreshed and scrolled to.
        if (Utilities.checkMileageIfValid(TYPE_ID, year, mileage)) {
            ItemObj obj = items.get("mileage");
            assert obj != null;
            obj.valStatus = "error";
            postAdAdapter.notifyItemChanged(obj.adapterPosition);
            Utilities.showToastMsg(activity, getResources().getString(R.string.check_entered_mileage));
            mRecyclerView.scrollToPosition(obj.adapterPosition);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        String message = getResources().getString(R.string.are_you_sure_to_exit_ad);

        showExitConfirmDialog(activity, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen under the "edit ad" title to analytics on every resume.
        mFirebaseAnalytics.setCurrentScreen(this,
                getResources().getString(R.string.edit_ad), null);
    }

    @Override
    public void onDestroy() {
        // The listener is cleared only if it still points to this activity, so a newer screen that
        // registered later keeps its callback.
        if (app.onSelfCommunityCarsLoaded == this) app.onSelfCommunityCarsLoaded = null;
        super.onDestroy();
    }


}
