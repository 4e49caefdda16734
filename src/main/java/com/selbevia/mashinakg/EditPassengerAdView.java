/*
 * Edits an existing car ad: the ad arrives as JSON in the launching intent, is spread into an
 * ordered map of SearchItem rows shown by PostAdAdapter, and every change is collected into the
 * static postParams request body. Startup waits for SharedData's self-info callback; then init
 * builds the rows, and doFilter chains requests to /public/data/car-images that fill the dependent
 * car fields, restoring the ad's stored choices until isAutoLoadAdComplete turns true. Row taps
 * open picker screens whose answers return through onActivityResult, while inline edits arrive
 * through itemPressed and updateItem. Photos live in separate lists for server thumbnails, newly
 * picked bitmaps, server ids marked for deletion and VIN photos. Saving runs validateItems,
 * submitAd's PATCH to /ads, the queued image deletions, uploadPhotos and finally getUpdatedAd,
 * which hands the refreshed ad back to the caller and finishes.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;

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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter callbacks so inline row edits reach itemPressed and updateItem, and
 * SharedData.SelfInfoListener so that init runs only once onSelfInfoLoaded fires for this
 * instance.
 */
public class EditPassengerAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback, ConfigurationListView.AdapterCallback, SharedData.SelfInfoListener {
    private ListView editAdListView;
    private PostAdAdapter postAdAdapter;
    /**
     * Set in onCreate from getApplication(); holds the lookup lists read through getMapData, the
     * account phones and the self-info listener slot.
     */
    public static SharedData app;
    /**
     * Static pointer to the live instance, used as the context for toasts and dialogs and as the
     * source of the "class" extra sent to picker screens; onDestroy clears it only while it still
     * points here.
     */
    public static Activity activity;
    private Toolbar toolbar;
    /**
     * Request body for the PATCH in submitAd, keyed by field name. Because it is static it
     * outlives the activity, which is why onCreate replaces it with a fresh object each time.
     */
    public static JSONObject postParams;
    /**
     * The ad being edited, parsed from the "data" extra; init reads starting values from it, and
     * doFilter reads it again to restore the stored car fields during the first load.
     */
    public JSONObject adObject;
    /**
     * Number of thumbnails currently shown in the photo flow layout, server and new alike;
     * addPhoto raises it, the delete button lowers it, and it is compared with PHOTO_LIMIT before
     * the picker opens.
     */
    public int numOfUploadedImages = 0;
    /**
     * Set on every row tap; onActivityResult writes the picked value into curSearchItem, so a
     * result always applies to the row tapped last.
     */
    private int curIndex;
    private SearchItem curSearchItem;
    /**
     * Rows keyed by field key. Insertion order is the on-screen order, and the click handler turns
     * a list position into a row by indexing items.values() in that order, so any insert must keep
     * the order intended for display.
     */
    private LinkedHashMap<String, SearchItem> items;
    private LinkedHashMap<String, SearchItem> originalItems;
    private PostAdPagerAdapter mPagerAdapter;
    private CustomViewPager mPager;
    /**
     * Holds the "data" object of the last successful car-images reply.
     */
    private JSONObject searchApiResponse;
    private ArrayList<String> dependencyQuery;
    /**
     * Field key to a "param=value" fragment, e.g. "model" to "model_id=5"; doFilter joins the
     * values with "&" in insertion order to build the query, and updateDependency removes the
     * fragments of cleared fields.
     */
    private LinkedHashMap<String, String> filterQuery;
    /**
     * Stays false until doFilter reaches the modification field; while false, fields offering
     * several options are set to the ad's stored values instead of being left at "choose".
     */
    private boolean isAutoLoadAdComplete;
    /**
     * Suffix for the next phone_N row key; it keeps counting past the account phones so a number
     * added later gets its own key.
     */
    private int phoneKey;
    /**
     * Numbers currently selected for the ad; every change is mirrored into postParams "phone" as a
     * JSON array, and submitAd refuses to save while it is empty.
     */
    private List<String> phones;
    private View curView;
    /**
     * Order of the dependent car fields; updateDependency resets every field that comes after the
     * one the user changed.
     */
    private String[] dependencyKeys = {"make", "model", "year", "body", "generation", "fuel", "transmission", "gear_box", "modification"};
    private Drawable closeDrawable;
    private Drawable backDrawable;
    private JSONObject postJsonData;
    private FlowLayout photoFlowLayout;
    private CustomProgressDialog progressDialog;
    /**
     * Bitmaps picked in this session for the ad gallery; uploadPhotos sends them after the PATCH
     * succeeds.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Server ids of the ad's existing photos, kept index-aligned with photosInitialBitmaps.
     */
    public ArrayList<String> photosInitialIds;
    public ArrayList<Bitmap> photosInitialBitmaps;
    /**
     * Server ids of existing photos the user removed; submitAd deletes them one request each after
     * the ad fields are saved.
     */
    public ArrayList<Integer> photoIdsToDelete;
    /**
     * Thumbnail width in pixels; 100 is used only until the list has been laid out and measured in
     * init.
     */
    private int photoThumbWidth = 100;
    private Button next_btn;
    private int ad_id;
    private Uri mCropImageUri;
    private int photoDeletedCounter;
    /**
     * Gallery size cap; init raises it to 24 when the ad's is_premium is 1.
     */
    private int PHOTO_LIMIT = 12;
    /**
     * Selects which photo flow is active: 4 for the ad gallery and 19 for the VIN photo, matching
     * the row types of the "photo" and "vincode" rows. It decides both the picker configuration
     * and which branch addPhoto takes.
     */
    private int IMG_ROW_TYPE = 4;
    private ImageButton vinUpload_btn;
    /**
     * VIN photos picked in this session; each is uploaded as a certificate[n] part next to the
     * gallery files.
     */
    public ArrayList<Bitmap> vinPhotos;
    /**
     * Reads the clicked view's tag as the FlowLayout that will receive thumbnails, so the view it
     * is attached to must carry that layout as its tag.
     */
    public View.OnClickListener addPhotoClickListener;
    /**
     * Reads the clicked view's tag as the ImageButton whose icon changes once a VIN photo is
     * chosen.
     */
    public View.OnClickListener addVincodeClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory must be installed before super.onCreate, because a
        // LayoutInflater accepts a factory only once; passing getDelegate() keeps AppCompat widget
        // inflation working under it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setTitle(this.getResources().getString(R.string.edit_ad));

        // Published before any callback can run, since toasts, dialogs and intent extras read
        // EditPassengerAdView.activity.
        activity = this;

        // White 20dp icons built in code; closeDrawable serves as the toolbar's up indicator
        // below.
        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(20);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(20);
        setContentView(R.layout.content_edit_ad_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The toolbar's navigation button goes through the same path as the system back key, so
        // both close the screen without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                backButtonPressed();
            }
        });
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        // One dialog is shared by every request in this screen; each request path shows or hides
        // it.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // All per-screen state is recreated here; the photo lists must start empty because
        // addInitialPhotos only fills the gallery while nothing is queued or counted.
        photosToSubmit = new ArrayList<Bitmap>();
        photosInitialBitmaps = new ArrayList<Bitmap>();
        photosInitialIds = new ArrayList<String>();
        photoIdsToDelete = new ArrayList<Integer>();
        vinPhotos = new ArrayList<Bitmap>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();
        app = (SharedData) getApplication();
        // Resets the shared configuration map held by the application object, so selections made
        // on an earlier screen do not carry over.
        app.setConfigurationMap(new LinkedHashMap<String, String>());
        originalItems = new LinkedHashMap<String, SearchItem>();
        filterQuery = new LinkedHashMap<String, String>();
        dependencyQuery = new ArrayList<String>();
        postParams = new JSONObject();
        // Starts the first-load phase of doFilter in which the ad's stored car fields get
        // restored.
        isAutoLoadAdComplete = false;

        setPageTitle();
        // The listener is registered before getSelfInfo is called so the answer reaches this
        // instance; init, and therefore every row, is built only from that callback.
        app.onSelfInfoLoaded = EditPassengerAdView.this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject data) {
        init();
    }

    /**
     * Builds the rows in display order from adObject and the lookup lists, and fills postParams
     * with the ad's current values so an unchanged field is still sent. A JSONException ends row
     * building at the failing field, but the list, click handlers and buttons below are still set
     * up.
     */
    private void init() {
        try {
            // Получаем параметры из предыдущей формы
            Intent currentIntent = this.getIntent();
            // The caller must pass the ad as a JSON string under "data"; ad_id taken from it
            // builds every image and refetch route.
            String data = currentIntent.getStringExtra("data");
            adObject = new JSONObject(data);
            ad_id = adObject.getInt("ad_id");

            // Premium ads double the gallery limit from 12 to 24, which also changes the message
            // shown in the add-photo listener.
            if (!adObject.isNull("is_premium")) {
                if (adObject.getInt("is_premium") == 1) {
                    PHOTO_LIMIT = 24;
                }
            }

            SearchItem tmp;
            JSONArray items_json_str;

            // Пытаемся распарсить JSON и установить поля, полученные из запроса
            postParams.put("slug", adObject.getString("slug"));
            // category_id and source are always sent as "1" from this screen.
            postParams.put("category_id", "1");
            postParams.put("source", "1");
            postParams.put("make", adObject.get("make_id"));

            // Seeds the car filter with the ad's model so the doFilter call at the end of init
            // asks for that model's years, bodies and other options.
            filterQuery.put("model", "model_id=" + adObject.getString("model_id"));
            postParams.put("model", adObject.get("model_id"));

            items = new LinkedHashMap<String, SearchItem>();
            // Make and model rows show the ad's names at once; the year to modification rows start
            // empty and are filled once doFilter's replies arrive.
            items.put("make", new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make) + " *", adObject.getString("make"), 0, "make", false, 0, true));

            items.put("model", new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model) + " *", adObject.getString("model"), 0, "model", false, 0, true));

            items.put("year", new SearchItem(getResources().getString(R.string.year), getResources().getString(R.string.year) + " *", "", 0, "year", true, 0, true));

            items.put("body", new SearchItem(getResources().getString(R.string.body), getResources().getString(R.string.body) + " *", "", 0, "body", true, 0, true));

            items.put("generation", new SearchItem(getResources().getString(R.string.generation), getResources().getString(R.string.generation) + " *", "", 0, "generation", true, 0, true));

            items.put("fuel", new SearchItem(getResources().getString(R.string.fuel), getResources().getString(R.string.fuel) + " *", "", 0, "fuel", true, 0, true));

            items.put("transmission", new SearchItem(getResources().getString(R.string.transmission), getResources().getString(R.string.transmission) + " *", "", 0, "transmission", true, 0, true));

            items.put("gear_box", new SearchItem(getResources().getString(R.string.gear_box), getResources().getString(R.string.gear_box) + " *", "", 0, "gear_box", true, 0, true));

            items.put("modification", new SearchItem(getResources().getString(R.string.engine_volume), getResources().getString(R.string.engine_volume) + " *", "", 0, "modification", true, 0, true));

            // Pattern shared by every lookup field below: the lookup map's values become a
            // JSONArray, Utilities.getPositionIndex gives the position used for the ad's id, that
            // entry supplies the shown name and the id sent to the server, and dataStr keeps the
            // whole list for the picker screen the row opens.
            items_json_str = new JSONArray(app.getMapData("steering_wheel").values());
            int steering_wheel_position = Utilities.getPositionIndex(items_json_str, adObject.getString("steering_wheel_id"));
            JSONObject steeringWheelObj = (JSONObject) items_json_str.get(steering_wheel_position);
            tmp = new SearchItem(getResources().getString(R.string.steering_wheel), getResources().getString(R.string.steering_wheel), steeringWheelObj.getString("name"), 0, "steering_wheel", true, steering_wheel_position, true);
            tmp.dataStr = items_json_str.toString();
            items.put(tmp.key, tmp);
            postParams.put("steering_wheel", steeringWheelObj.getString("id"));

            items_json_str = new JSONArray(app.getMapData("color").values());
            int color_position = Utilities.getPositionIndex(items_json_str, adObject.getString("color_id"));
            JSONObject colorObj = (JSONObject) items_json_str.get(color_position);
            tmp = new SearchItem(getResources().getString(R.string.color), getResources().getString(R.string.color) + " *", colorObj.getString("name"), 0, "color", true, color_position, true);
            tmp.dataStr = items_json_str.toString();
            items.put(tmp.key, tmp);
            postParams.put("color", colorObj.getString("id"));

            // Mileage is a free-text row; the stored value is kept in dataStr and in postParams,
            // and later edits arrive through itemPressed, which checks them with
            // Utilities.isValidMileage.
            tmp = new SearchItem(getResources().getString(R.string.mileage), getResources().getString(R.string.mileage) + ", " + getResources().getString(R.string.mileage_unit) + " *", "", 3, "mileage", true, 0, true);
            tmp.dataStr = adObject.getString("mileage_id");
            items.put("mileage", tmp);
            postParams.put("mileage", adObject.getString("mileage_id"));

            // For each option group, every known entry is checked against the ad's stored JSON
            // array for that group with app.isConfItemExist, and the names of the matching entries
            // are collected for the summary row.
            String[] options_list = {"exterior", "interior", "media", "safety", "configuration"};
            ArrayList<String> params = new ArrayList<String>();
            for (int i = 0; i < options_list.length; i++) {
                String option = options_list[i];
                items_json_str = new JSONArray(app.getMapData(option).values());
                if (items_json_str.length() > 0) {
                    for (int j = 0; j < items_json_str.length(); j++) {
                        JSONObject obj = (JSONObject) items_json_str.get(j);
                        JSONArray conf = new JSONArray(adObject.getString(option));
                        if (app.isConfItemExist(conf, obj)) {
                            params.add(obj.getString("name"));
                        }
                    }
                }
            }
            // ArrayList.toString gives the shown text, e.g. two matches produce "[Name1, Name2]";
            // with no match the row text is empty.
            String paramsStr = (params.size() > 0) ? params.toString() : "";
            // The options row is not required; its position is -1 and its choices are sent through
            // itemPressed(String, JSONArray) from ConfigurationListView.
            tmp = new SearchItem(getResources().getString(R.string.options), getResources().getString(R.string.options), paramsStr, 0, "configuration", true, -1, false);
            items.put("configuration", tmp);

            items_json_str = new JSONArray(app.getMapData("condition").values());
            int condition_position = Utilities.getPositionIndex(items_json_str, adObject.getString("condition"));
            JSONObject conditionObj = (JSONObject) items_json_str.get(condition_position);
            tmp = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), conditionObj.getString("name"), 0, "condition", true, condition_position, false);
            tmp.dataStr = items_json_str.toString();
            items.put(tmp.key, tmp);
            postParams.put("condition", conditionObj.getString("id"));

            // Customs holds a raw value from the ad in dataStr and postParams; edits return
            // through itemPressed.
            tmp = new SearchItem(getResources().getString(R.string.customs), getResources().getString(R.string.customs), "", 1, "customs", true, 0, false);
            tmp.dataStr = adObject.getString("customs");
            items.put("customs", tmp);
            postParams.put("customs", tmp.dataStr);


            // Same matching as the option groups above, but only for other_option; dataStr also
            // keeps the ad's raw array string, which the row-click handler does not pass on
            // because other_option always opens the full lookup list.
            String[] options_arr;
            options_arr = new String[]{"other_option"};
            params = new ArrayList<String>();
            for (int i = 0; i < options_arr.length; i++) {
                String option = options_arr[i];
                items_json_str = new JSONArray(app.getMapData(option).values());
                JSONArray conf = new JSONArray(adObject.getString(option));
                if (items_json_str.length() > 0) {
                    for (int j = 0; j < items_json_str.length(); j++) {
                        JSONObject obj = (JSONObject) items_json_str.get(j);
                        if (app.isConfItemExist(conf, obj)) {
                            params.add(obj.getString("name"));
                        }
                    }
                }
            }
            paramsStr = (params.size() > 0) ? params.toString() : "";
            tmp = new SearchItem(getResources().getString(R.string.other_option), getResources().getString(R.string.other_option), paramsStr, 0, "other_option", true, -1, false);
            tmp.dataStr = adObject.getString("other_option");
            items.put("other_option", tmp);

            // The photo row carries no value of its own; its thumbnails come from addInitialPhotos
            // and addPhoto.
            tmp = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
            items.put("photo", tmp);


            tmp = new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "", 14, "video_url", true, 0, false);

            // The video row is filled, and video_url sent, only when both the URL and the
            // thumbnail are present and non-empty; otherwise the row starts blank and video_url
            // stays out of the request.
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail")) {
                if ((adObject.getString("video_url").length() > 0) && (adObject.getString("video_thumbnail").length() > 0)) {
                    tmp.dataStr = adObject.getString("video_url");
                    tmp.extraDataStr = adObject.getString("video_thumbnail");
                    postParams.put("video_url", adObject.getString("video_url"));
                }
            }
            items.put("video_url", tmp);

            items_json_str = new JSONArray(app.getMapData("currency").values());
            int currency_position = Utilities.getPositionIndex(items_json_str, adObject.getString("currency_id"));
            // The currency position is stored both as the row position and as selectedSegment, the
            // index the currency selector shows.
            tmp = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "", 5, "currency", true, currency_position, true);
            tmp.selectedSegment = currency_position;
            tmp.dataStr = items_json_str.toString();
            items.put("currency", tmp);

            // All whitespace is stripped from the stored price, so "1 250 000" becomes "1250000"
            // in both the row and the request.
            String priceValue = adObject.getString("price_id").replaceAll("\\s", "");

            tmp = new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price) + " *", "", 13, "price", true, 0, true);
            tmp.dataStr = priceValue;
            items.put("price", tmp);
            postParams.put("currency", adObject.getString("currency_id"));
            postParams.put("price", priceValue);

            items_json_str = new JSONArray(app.getMapData("featured_option").values());
            int featured_option_position = Utilities.getPositionIndex(items_json_str, adObject.getString("featured_option"));
            JSONObject featuredOptionObj = (JSONObject) items_json_str.get(featured_option_position);
            tmp = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), featuredOptionObj.getString("name"), 0, "featured_option", true, featured_option_position, false);
            tmp.dataStr = items_json_str.toString();
            items.put(tmp.key, tmp);
            // Unlike the other lookup fields, featured_option is sent as the ad's stored value
            // rather than the id of the matched entry.
            postParams.put("featured_option", adObject.getString("featured_option"));


            items_json_str = new JSONArray(app.getMapData("exchange").values());
            int exchange_position = Utilities.getPositionIndex(items_json_str, adObject.getString("exchange"));
            JSONObject exchangeObj = (JSONObject) items_json_str.get(exchange_position);
            postParams.put("exchange", exchangeObj.getString("id"));
            tmp = new SearchItem(getResources().getString(R.string.exchange), getResources().getString(R.string.exchange), exchangeObj.getString("name"), 0, "exchange", true, exchange_position, false);
            tmp.dataStr = items_json_str.toString();
            items.put("exchange", tmp);

            tmp = new SearchItem(getResources().getString(R.string.installment), getResources().getString(R.string.installment), "", 1, "installment", true, 0, false);
            tmp.dataStr = adObject.getString("installment");
            items.put("installment", tmp);
            postParams.put("installment", tmp.dataStr);

            items_json_str = new JSONArray(app.getMapData("region").values());
            int region_position = Utilities.getPositionIndex(items_json_str, adObject.getString("region_id"));
            JSONObject regionObj = (JSONObject) items_json_str.get(region_position);
            tmp = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", regionObj.getString("name"), 0, "region", true, region_position, true);
            tmp.dataStr = items_json_str.toString();
            items.put(tmp.key, tmp);
            postParams.put("region", regionObj.getString("id"));


            // A town row exists only when the ad's region entry has a "towns" list; the town
            // position and id are taken from that list using the ad's town_id.
            if (regionObj.has("towns")) {
                JSONArray regions_json_arr = new JSONArray(regionObj.getString("towns"));
                int town_position = Utilities.getPositionIndex(regions_json_arr, adObject.getString("town_id"));
                JSONObject townObj = (JSONObject) regions_json_arr.get(town_position);
                tmp = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", townObj.getString("name"), 0, "town", true, town_position, true);
                items.put("town", tmp);
                // dataStr is set after the row is put into the map; this works because the map
                // holds the same object.
                tmp.dataStr = regions_json_arr.toString();
                postParams.put("town", townObj.getString("id"));
            }


            items_json_str = new JSONArray(app.getMapData("comment_allowed").values());
            int comment_allowed_position = Utilities.getPositionIndex(items_json_str, adObject.getString("comment_allowed"));
            JSONObject comment_allowedObj = (JSONObject) items_json_str.get(comment_allowed_position);
            postParams.put("comment_allowed", comment_allowedObj.getString("id"));
            tmp = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), comment_allowedObj.getString("name"), 0, "comment_allowed", true, comment_allowed_position, false);
            tmp.dataStr = items_json_str.toString();
            items.put("comment_allowed", tmp);

            tmp = new SearchItem(getResources().getString(R.string.ad_description), getResources().getString(R.string.ad_description), "", 6, "description", true, 0, false);
            tmp.dataStr = adObject.getString("description");
            items.put("description", tmp);
            postParams.put("description", tmp.dataStr);

            // The VIN row also gets the "vin_bonus" text from preferences as hiddenDescription
            // when that text is non-empty.
            tmp = new SearchItem(getResources().getString(R.string.vincode), getResources().getString(R.string.vincode), "", 19, "vincode", true, 0, false);
            tmp.dataStr = adObject.getString("vincode");
            String bonus = app.getStringFromPref("vin_bonus");
            if (bonus != null && !bonus.isEmpty()) {
                tmp.hiddenDescription = bonus;
            }
            items.put("vincode", tmp);
            postParams.put("vincode", adObject.getString("vincode"));

            tmp = new SearchItem(getResources().getString(R.string.licenseplate), getResources().getString(R.string.licenseplate), "", 20, "license_plate", true, 0, false);
            tmp.dataStr = adObject.getString("license_plate");
            items.put("license_plate", tmp);
            postParams.put("license_plate", tmp.dataStr);

            // Only numbers registered on the account can be offered as contact phones.
            List<String> accountPhones = app.getPhones();

            /* Задаем значения телефонов (аккаунта)  */
            JSONArray phonesArr = (JSONArray) adObject.get("phones");
            List<String> phoneArrData = new ArrayList<String>();
            for (int i = 0; i < phonesArr.length(); i++) {
                String phoneItem = phonesArr.getString(i);
                String q = phoneItem.substring(0, 1);
                String phNumber = (q.equals("+")) ? phonesArr.getString(i) : "+" + phonesArr.getString(i);

                int phIndex = accountPhones.indexOf(phNumber);
                if (phIndex != -1) {
                    phoneArrData.add(phNumber);
                }
            }
            this.phones = phoneArrData;

            // One checkbox row per account phone, keyed phone_0, phone_1 and so on; dataStr "1"
            // marks a number already on the ad so its row starts checked.
            phoneKey = 0;
            for( int i = 0; i < accountPhones.size(); i++ ) {
                String phoneItem = accountPhones.get(i);
                tmp = new SearchItem(phoneItem, phoneItem, "", 15, "phone_" + phoneKey, true, 0, false);

                int phIndex = this.phones.indexOf(phoneItem);
                if (phIndex != -1) {
                    tmp.dataStr = "1";
                }

                items.put("phone_" + phoneKey, tmp);
                phoneKey++;
            }
            JSONArray array = new JSONArray(phones);
            postParams.put("phone", array);

            // The add-phone row is put last; onActivityResult removes and re-adds it after a new
            // number so it stays at the end of the list.
            SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", addPhoneItem);

            // Starts the chained car-data requests that fill the year to modification rows from
            // the seeded model filter.
            doFilter();
        } catch (JSONException e) {

        }

        editAdListView = (ListView) findViewById(R.id.edit_ad_list);
        // The list width is known only after layout, hence the posted Runnable; (width - 64) / 3
        // fits three thumbnails per row, e.g. 1080 px gives 338 px.
        editAdListView.post(new Runnable() {
            @Override
            public void run() {
                photoThumbWidth = (editAdListView.getWidth() - 64) / 3;
            }
        });
        postAdAdapter = new PostAdAdapter(EditPassengerAdView.this);
        postAdAdapter.setCallback(EditPassengerAdView.this);
        // The adapter receives the items map itself, so later changes to rows show after
        // notifyDataSetChanged without calling setData again.
        postAdAdapter.setData(items);
        editAdListView.setAdapter(postAdAdapter);

        editAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i >= 0) {
                    // The tapped position picks the row by the map's insertion order, which is why
                    // the order of items must match the order on screen.
                    SearchItem item = (SearchItem) items.values().toArray()[i];
                    JSONArray itemmapData;
                    curSearchItem = item;
                    curIndex = i;
                    String itemKey = item.key;

                    JSONArray items_json_str;
                    if (!itemKey.equals("")) {
                        Intent nextScreen = null;
                        String key;
                        String data = item.dataStr;
                        // The options row opens ConfigurationListView with the row's data, this
                        // screen's class name and the whole ad, so the options screen can mark the
                        // ad's current choices.
                        if (item.key.equals("configuration")) { // другие параметры
                            nextScreen = new Intent(EditPassengerAdView.this, ConfigurationListView.class);
                            nextScreen.putExtra("data", data);
                            nextScreen.putExtra("class", EditPassengerAdView.activity.getClass().getSimpleName());
                            nextScreen.putExtra("adObject", adObject.toString());
                        } else if (item.key.equals("make")) {
                            key = "make";
                            items_json_str = new JSONArray(app.getMapData(key).values());
                            nextScreen = new Intent(EditPassengerAdView.this, PostAdListSegmentedView.class);
                            nextScreen.putExtra("data", items_json_str.toString());
                        } else if (item.key.equals("other_option") || (data == null)) {
                            itemmapData = new JSONArray(app.getMapData(item.key).values());
                            nextScreen = new Intent(EditPassengerAdView.this, PostAdChildListView.class);
                            nextScreen.putExtra("class", EditPassengerAdView.activity.getClass().getSimpleName());
                            nextScreen.putExtra("data", itemmapData.toString());
                        } else {
                            nextScreen = new Intent(EditPassengerAdView.this, PostAdChildListView.class);
                            nextScreen.putExtra("class", EditPassengerAdView.activity.getClass().getSimpleName());
                            nextScreen.putExtra("data", item.dataStr);
                        }
                        // Every picker gets the tapped row as an extra and request code 1; its
                        // answer comes back to the "data" branch of onActivityResult, which writes
                        // into curSearchItem.
                        nextScreen.putExtra("item", item);
                        startActivityForResult(nextScreen, 1);
                    }
                }
            }

        });

        // Добавляем фото (если есть)
        try {
            // The existing gallery is loaded as thumbnails, one request per photo; ids and URLs
            // are copied first so each callback can find its slot by index.
            JSONArray photos_array = new JSONArray(adObject.getString("images"));
            if( photos_array.length() > 0 ) {
                final String[] loadedIds = new String[photos_array.length()];
                final String[] loadedUrls = new String[photos_array.length()];
                final Bitmap[] loadedBitmaps = new Bitmap[photos_array.length()];
                // A one-element array serves as a counter the anonymous callbacks can change,
                // since captured locals must be effectively final; each answer, success or
                // failure, lowers it by one.
                final int[] pending = {photos_array.length()};
                for (int i = 0; i < photos_array.length(); i++) {
                    JSONObject photoObj = (JSONObject) photos_array.get(i);
                    loadedUrls[i] = photoObj.getString("thumb");
                    loadedIds[i] = photoObj.getString("id");
                }
                for (int i = 0; i < loadedUrls.length; i++) {
                    final int index = i;
                    Ion.with(EditPassengerAdView.this)
                            .load(loadedUrls[i])
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap bmpT) {
                                    // Thumbnails load in the background. Once all have answered,
                                    // they are added in the original order. On failure, both the id
                                    // and the bitmap are skipped, so photosInitialIds and
                                    // photosInitialBitmaps stay aligned by index, which
                                    // addInitialPhotos depends on.
                                    if (e == null) {
                                        loadedBitmaps[index] = bmpT;
                                    } else {
                                        e.printStackTrace();
                                    }
                                    pending[0]--;
                                    if (pending[0] == 0) {
                                        for (int j = 0; j < loadedBitmaps.length; j++) {
                                            if (loadedBitmaps[j] != null) {
                                                photosInitialIds.add(loadedIds[j]);
                                                photosInitialBitmaps.add(loadedBitmaps[j]);
                                            }
                                        }
                                        // Redraws the list once both initial-photo lists are
                                        // filled, after every thumbnail request has answered.
                                        postAdAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                }
            }
        } catch (JSONException e) {

        }

        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setText(getResources().getString(R.string.save));
        next_btn.setEnabled(true);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Saving needs at least one row; an empty map means init did not build the form.
            if( items.size() < 1 ) {
                Utilities.showToastMsg(EditPassengerAdView.activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                return;
            }
            // validateItems marks the first required row without a choice as "error"; the list is
            // redrawn so that mark becomes visible.
            SearchItem invalidItem = validateItems(items);
            if( invalidItem != null ) {
                postAdAdapter.notifyDataSetChanged();
                // The last character of the title is dropped before it goes into the message, e.g.
                // "Price *" becomes "Price ".
                String itemTitle = invalidItem.title.substring(0, invalidItem.title.length() - 1);
                Utilities.showToastMsg(EditPassengerAdView.activity, getResources().getString(R.string.field_not_filled) + " " + itemTitle);
            } else {
                submitAd();
            }
            }
        });

        // Задаем действие на добавление фото
        this.addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the picker is already open, so the picker cannot be started
                // twice.
                if (ImagePicker.isActive) {
                    return;
                }

                // Opening the picker is allowed only while fewer than PHOTO_LIMIT thumbnails are
                // shown; the tapped view's tag gives the flow layout new thumbnails go into.
                if (numOfUploadedImages < PHOTO_LIMIT) {
                    photoFlowLayout = (FlowLayout) v.getTag();
                    IMG_ROW_TYPE = 4;
                    startMediaPicker();
                } else {
                    // Non-premium ads get a message built with the numbers 12 and 24; premium ads
                    // get one built with the current PHOTO_LIMIT.
                    String msg = getResources().getString(R.string.photo_cannot_more_than_premium, 12, 24);
                    try {
                        if (!adObject.isNull("is_premium")) {
                            if (adObject.getInt("is_premium") == 1) {
                                msg = getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT);
                            }
                        }

                        Utilities.showToastMsg(EditPassengerAdView.activity, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Задаем действие на добавление VIN фото
        this.addVincodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImagePicker.isActive) {
                    return;
                }

                vinUpload_btn = (ImageButton) v.getTag();
                // Switching IMG_ROW_TYPE to 19 makes the picker allow a single photo and sends the
                // result to vinPhotos in addPhoto.
                IMG_ROW_TYPE = 19;
                startMediaPicker();

            }
        };
    }

    /**
     * Checks the permissions in Constants.PERMISSIONS first; when any is missing it requests them
     * with code 123, and onRequestPermissionsResult calls this method again once they are granted.
     */
    public void startMediaPicker() {
        if (!Utilities.hasPermissions(EditPassengerAdView.this, Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(EditPassengerAdView.this, Constants.PERMISSIONS, 123);
        } else {

            try {
                // The picker reads its settings from a static Config set through
                // ImagePickerActivity.setConfig, so the config has to be complete before the
                // activity starts.
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);

                config.setSelectionMin(1);
                if (IMG_ROW_TYPE == 4) {
                    config.setToolbarTitleRes(R.string.custom_title);
                    // The picker limit counts against PHOTO_LIMIT. With a limit of 12 and 5
                    // thumbnails on screen, at most 7 more can be picked.
                    config.setSelectionLimit(PHOTO_LIMIT - numOfUploadedImages);
                    config.setPhotoUploadLimit(PHOTO_LIMIT);

                    try {
                        // The premium offer is shown in the picker only when the products lookup
                        // contains the key "22" and the ad's is_premium is 0.
                        if (app.getMapData("products").containsKey(String.valueOf(22))) {
                            if (adObject.getInt("is_premium") == 0) {
                                config.setIsAvailablePremium(true);
                            }
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    // The VIN flow allows exactly one photo per pick.
                    config.setToolbarTitleRes(R.string.add_sts);
                    config.setSelectionLimit(1);
                    config.setPhotoUploadLimit(1);
                }
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);

                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(EditPassengerAdView.this, ImagePickerActivity.class);
                intent.putExtra("type", IMG_ROW_TYPE);
                // Request code 13 routes the picked URIs to the first branch of onActivityResult.
                startActivityForResult(intent,13);
            } catch (SecurityException e) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123)
        {
            // Only the first grant result is checked; on denial a dialog is shown and the picker
            // stays closed.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission Granted
                startMediaPicker();

            } else {
                // Permission Denied
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    // Добавляем на экран предзагруженные фото
    public void addInitialPhotos(FlowLayout flowLayout) {
        // Stores the layout so addPhoto and the thumbnails' delete buttons work on the layout the
        // adapter passed in.
        this.photoFlowLayout = flowLayout;

        // Runs only while nothing is counted, nothing new is queued and no server photo is queued
        // for deletion, so a repeat call cannot add the server photos a second time.
        if ((photosToSubmit.size() < 1) && (numOfUploadedImages < 1) && photoIdsToDelete.isEmpty()) {
            for (int i = 0; i < photosInitialBitmaps.size(); i++) {
                Bitmap photo = photosInitialBitmaps.get(i);
                String photoId = photosInitialIds.get(i);
                // A non-null id marks a server photo, so addPhoto stores it as the delete button's
                // id instead of queueing the bitmap for upload.
                this.addPhoto(photo, photoId);
            }
        }
    }

    // Добавляем на экран фото
    public void addPhoto(Bitmap bitmap, final String photoId) {
        // In the gallery flow a thumbnail view is added and counted; in the VIN flow the bitmap
        // only goes to vinPhotos and the VIN button shows the filled camera icon.
        if (IMG_ROW_TYPE == 4) {
            LayoutInflater photoThumbInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the width of the thumbnail, and of the add-photo tile
            // next to it, is set by hand from photoThumbWidth.
            final View photoThumbItem = photoThumbInflater.inflate(R.layout.photo_thumb_item, null);

            // With at least one thumbnail the layout aligns left; the delete handler centres it
            // again when the count drops to zero.
            photoFlowLayout.setGravity(Gravity.LEFT);

            LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
            ViewGroup.LayoutParams layoutParams = addPhotoLayout.getLayoutParams();
            layoutParams.width = photoThumbWidth;
            addPhotoLayout.setLayoutParams(layoutParams);

            ImageView photoThumb = photoThumbItem.findViewById(R.id.photoThumb);
            ViewGroup.LayoutParams photoThumbLayoutParams = photoThumb.getLayoutParams();
            photoThumbLayoutParams.width = photoThumbWidth;
            photoThumb.setLayoutParams(photoThumbLayoutParams);
            photoThumb.setImageBitmap(bitmap);

            ImageButton deleteThumb_btn = (ImageButton) photoThumbItem.findViewById(R.id.deleteThumb_btn);
            // The bitmap is kept as the button's tag so the delete handler can take this exact
            // entry out of photosToSubmit with remove(Object).
            deleteThumb_btn.setTag(bitmap);
            if (photoId != null) {
                // The server id is stored as the button's view id, which the delete handler reads
                // back to queue that photo for deletion; a photo with no id is queued for upload.
                deleteThumb_btn.setId(Integer.valueOf(photoId));
            } else {
                photosToSubmit.add(bitmap);
            }

            deleteThumb_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A positive view id is queued in photoIdsToDelete; the request itself is sent
                    // only when the ad is saved, so closing without saving keeps the server photo.
                    int photoId = v.getId();
                    if (photoId > 0) {
                        photoIdsToDelete.add(photoId);
                    }
                    photoFlowLayout.removeView(photoThumbItem);
                    numOfUploadedImages--;
                    photosToSubmit.remove(v.getTag());

                    if (numOfUploadedImages == 0) {
                        photoFlowLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                }
            });

            photoFlowLayout.addView(photoThumbItem);
            // The count covers server and new photos alike, so removing server photos frees room
            // for new picks.
            numOfUploadedImages++;
        } else {
            vinPhotos.add(bitmap);
            vinUpload_btn.setImageDrawable(getResources().getDrawable(R.drawable.vin_camera_filled));
        }
    }

    /**
     * Called once each image deletion request has finished, whatever its outcome, so submitAd can
     * count completions.
     */
    interface DeleteImageCallback {
        void doExecute();
    }
    /**
     * Sends DELETE /ads/{ad_id}/images/{photoId}, e.g. ad 57 and photo 901 give
     * "/ads/57/images/901". All four handlers run the callback, and a failure also shows an error
     * dialog, so the save sequence continues even when a deletion fails.
     */
    private void deleteImage(Integer photoId, DeleteImageCallback callback) {
        String route = "/ads/" + ad_id + "/images/" + photoId;

        ApiRestClient.delete(route, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        } );
    }

    // Загружаем все фото
    public void uploadPhotos() {

        RequestParams rparams = new RequestParams();

        if( photosToSubmit.size() > 0) {
            // The list is reversed in place before numbering, so picks A, B, C go out as
            // file[0]=C, file[1]=B, file[2]=A.
            Collections.reverse(photosToSubmit);
        }

        int idx = 0;

        for (Bitmap bitmap : photosToSubmit) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Each bitmap is encoded in memory as a JPEG at quality 100 and sent as a stream under
            // an indexed part name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
            rparams.put("file[" + idx + "]", bs);
            idx++;
        }
        int idxv = 0;
        for (Bitmap bitmap : vinPhotos) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
            // VIN photos get their own indexed part names, certificate[0] and up, so the server
            // can tell them apart from gallery files.
            rparams.put("certificate[" + idxv + "]", bs);
            idxv++;
        }

        String route = "/ads/" + ad_id + "/images";
        ApiRestClient.postPhotos(route, rparams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // Only a reply whose outcome is "success" leads to the refetch; any other
                        // object reply just closes the dialog and leaves the screen open.
                        if (response instanceof JSONObject && response.has("outcome")) {
                            boolean result = response.getString("outcome").equals("success");
                            if (result) {
                                getUpdatedAd();
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }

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
        } );
    }

    /**
     * The button is disabled at once to block double taps; every error path below enables it
     * again. At least one selected phone is required before anything is sent.
     */
    public void submitAd() {
        next_btn.setEnabled(false);
        if( phones.size() < 1 ) {
            Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        }

        progressDialog.show();

        String route = "/ads";
        // PATCH /ads with the whole postParams body; the ad is identified by the slug put there in
        // init.
        ApiRestClient.patchJsonBody(route, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response instanceof JSONObject && response.has("outcome")) {
                            boolean result = response.getString("outcome").equals("success");
                            if (result) {
                                // Deletions are sent together and finish in any order; each
                                // completion compares the shared counter with size - 1 before
                                // raising it, so only the last completion continues. With 3
                                // deletions the completions see 0, 1 and 2, and the one seeing 2
                                // moves on to the upload or the refetch.
                                if( photoIdsToDelete.size() > 0 ) {
                                    photoDeletedCounter = 0;
                                    for (int i = 0; i < photoIdsToDelete.size(); i++) {
                                        EditPassengerAdView.this.deleteImage(photoIdsToDelete.get(i), new DeleteImageCallback() {
                                            @Override
                                            public void doExecute() {
                                                if (photoDeletedCounter == (photoIdsToDelete.size() - 1)) {
                                                    if (photosToSubmit.size() <= 0 && vinPhotos.size() <= 0) {
                                                        getUpdatedAd();
                                                    } else {
                                                        uploadPhotos();
                                                    }
                                                }
                                                photoDeletedCounter++;
                                            }
                                        });
                                    }
                                } else {
                                    // Without deletions, uploading runs only when there is a new
                                    // gallery photo or a VIN photo; otherwise the ad is refetched
                                    // at once.
                                    if( (photosToSubmit.size() > 0) || (vinPhotos.size() > 0)) {
                                        uploadPhotos();
                                    } else {
                                        getUpdatedAd();
                                    }
                                }
                            } else {
                                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                                progressDialog.hide();
                                next_btn.setEnabled(true);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            // A JSON array reply is treated as a failed save.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // When the server answers with outcome "error", its data.user_message is shown if
            // present; otherwise a fixed message is used.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null) {
                        if (errorResponse instanceof JSONObject && errorResponse.has("outcome")) {
                            boolean result = errorResponse.getString("outcome").equals("error");
                            if (result) {
                                JSONObject jsonError = errorResponse.getJSONObject("data");
                                String errorMsg = "Ошибка регистрации";
                                if ((jsonError != null) && (jsonError.has("user_message"))) {
                                    errorMsg = jsonError.getString("user_message");
                                }
                                Utilities.showDialog(EditPassengerAdView.activity, errorMsg);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                }

                progressDialog.hide();
                next_btn.setEnabled(true);
            }
        } );
    }

    /**
     * Refetches the saved ad with no_counter=1 on an authorised GET. On success it shows a toast,
     * builds the detail JSON with AdObj.build, returns it to the caller under "data" together with
     * isEditSuccess true and RESULT_OK, and finishes; failures show the no-connection dialog and
     * leave the screen open.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams rparams = new RequestParams();
        rparams.put("no_counter", "1");

        String route = "/ads/" + ad_id;
        ApiRestClient.getAuth(route, rparams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response instanceof JSONObject && response.has("outcome")) {
                            boolean result = response.getString("outcome").equals("success");
                            if (result) {
                                String msg = getResources().getString(R.string.edit_ad_success_msg);
                                Utilities.showToastMsg(EditPassengerAdView.this, msg);

                                JSONObject adData = response.getJSONObject("data");

                                AdObj ad = new AdObj(app);
                                JSONObject detailAd = ad.build(adData);

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("data", detailAd.toString());
                                returnIntent.putExtra("isEditSuccess", true);
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditPassengerAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        } );
    }

    private void setPageTitle() {
        // Reports this screen's name through the inherited mFirebaseAnalytics field; onResume
        // reports it again on every return to the screen.
        mFirebaseAnalytics.setCurrentScreen(this, "Редактировать объявление", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            // Picked URIs are turned into bitmaps and each goes through addPhoto with a null id,
            // so in the gallery flow they join photosToSubmit and in the VIN flow they join
            // vinPhotos.
            ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(EditPassengerAdView.activity, image_uris, data);
            if( (bitmaps != null) && (bitmaps.size() > 0) ) {
                for ( Bitmap bitmap : bitmaps) {
                    this.addPhoto(bitmap, null);
                }
            }
        } else if( resultCode == RESULT_OK && data.hasExtra("phone") ) {
            String phone = data.getExtras().getString("phone");
            // The new number is selected at once and written into postParams "phone"; its row
            // starts checked through dataStr "1".
            phones.add(phone);
            JSONArray array = new JSONArray(phones);
            try {
                postParams.put("phone", array);
            } catch (JSONException e) {

            }

            // The add-phone row is removed and put back after the new phone row so it stays last
            // in the list.
            items.remove("addphone");

            SearchItem newPhoneItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
            newPhoneItem.dataStr = "1";

            items.put("phone_" + phoneKey, newPhoneItem);
            SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", addPhoneItem);
            postAdAdapter.notifyDataSetChanged();
        } else if( resultCode == RESULT_OK && data.hasExtra("data") ) {
            JSONObject result;
            JSONArray items_json_str;
            try {
                // The picker returns the chosen entry as JSON with "name" and "id"; the name
                // becomes the row text, and the valStatus reset clears any earlier validation
                // error.
                result = new JSONObject(data.getExtras().getString("data"));
                curSearchItem.description = result.getString("name");
                curSearchItem.valStatus = "normal";
                // Positions come back as strings and are parsed with Integer.valueOf.
                if( data.hasExtra("selectedIndex") ) {
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                }
                if( data.hasExtra("selectedSegment") ) {
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));
                }
                // Choosing a region resets the town row to "choose" with position -1, so
                // validateItems blocks the save until a town is picked; if the region has towns
                // and no town row exists yet, one is inserted right after the region.
                if( curSearchItem.key == "region" ) {
                    if (result.has("towns")) {
                        SearchItem tmpItem = items.get("town");
                        items_json_str = new JSONArray(result.getString("towns"));
                        if (items_json_str.length() > 0) {
                            // A town row is added after the region when there was none.
                            if (tmpItem == null) {
                                tmpItem = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", "", 0, "town", true, -1, true);
                                putTownAfterRegion(tmpItem);
                            }
                            tmpItem.dataStr = items_json_str.toString();
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.selectedIndex = -1;
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                        }
                    }
                    // При обновлении региона нет автоматического запроса новых данных для остальных фильтров
                } else if( curSearchItem.key == "make" ) {
                    updateDependency(curSearchItem);
                    if (result.has("models")) {
                        SearchItem tmpItem = items.get("model");
                        items_json_str = new JSONArray(result.getString("models"));
                        if (items_json_str.length() > 0) {
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.dataStr = items_json_str.toString();
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                        }
                    }
                } else if( curSearchItem.key == "model" ) {
                    filterQuery.put(curSearchItem.key, "model_id=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "year" ) {
                    filterQuery.put(curSearchItem.key, "year=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "generation" ) {
                    filterQuery.put(curSearchItem.key, "generation_id=" + result.getString("id"));
                    // A generation id of 0 or below is kept in the filter but triggers no clearing
                    // or reload.
                    if( Integer.parseInt(result.getString("id")) > 0 ) {
                        updateDependency(curSearchItem);
                        doFilter();
                    }
                } else if( curSearchItem.key == "body" ) {
                    filterQuery.put(curSearchItem.key, "body_id=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "fuel" ) {
                    filterQuery.put(curSearchItem.key, "fuel_id=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "transmission" ) {
                    filterQuery.put(curSearchItem.key, "transmission_id=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "gear_box" ) {
                    filterQuery.put(curSearchItem.key, "gear_box_id=" + result.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter();
                } else if( curSearchItem.key == "modification" ) {
                    filterQuery.put(curSearchItem.key, "modification_id=" + result.getString("id"));
                }
                // Every picker result ends by sending the picked id under the row's key, e.g. a
                // color row with id "3" puts color = "3" into postParams.
                postParams.put(curSearchItem.key, result.getString("id"));

                SearchItem mileageItem = null;
                if (items != null) {
                    mileageItem = items.get("mileage");
                }

                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException e) {}
        }
    }

    // Расчет зависимых полей для обновления фильтра
    public void doFilter() {
        if( filterQuery.size() > 0 ) {
            String query = "" + "";
            Iterator iterator = filterQuery.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                query += pair.getValue();
                query += "&";
            }
            // Drops the trailing "&" added after the last fragment.
            query = query.substring(0, query.length() - 1);
            ApiRestClient.getRaw("/public/data/car-images?" + query, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONArray items_json_str;

                    JSONObject tmpObj;
                    SearchItem tmpItem;
                    boolean isNeedToRefilter = false;
                    try {
                        // A reply whose outcome is not "success" changes nothing.
                        if (!response.getString("outcome").equals("success")) {
                            return;
                        }
                        searchApiResponse = response.getJSONObject("data");

                        if (searchApiResponse.has("year")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("year"));

                            // Years come as bare values and are wrapped into id/name objects so
                            // the picker can treat them like the other lists, e.g. [2010, 2011]
                            // becomes [{"id":2010,"name":2010},{"id":2011,"name":2011}].
                            JSONArray yearArray = new JSONArray();
                            for(int i = 0; i < items_json_str.length(); i++) {
                                JSONObject yearItem = new JSONObject();
                                yearItem.put("id", items_json_str.get(i));
                                yearItem.put("name", items_json_str.get(i));
                                yearArray.put(yearItem);
                            }

                            tmpItem = items.get("year");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = yearArray.toString();

                            // With exactly one year it is chosen automatically at index 0 and the
                            // query is narrowed by it.
                            if (items_json_str.length() == 1) {
                                tmpObj = (JSONObject) yearArray.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "year";
                                String filterVal = filterKey + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                // During the first load the ad's stored year is shown as is and
                                // added to the filter and the request, so the next round is asked
                                // for with the ad's year included.
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("year");
                                    int itemIndex = Utilities.getPositionIndex(yearArray, formFieldVal);
                                    tmpItem.description = formFieldVal;
                                    tmpItem.selectedIndex = itemIndex;
                                    String filterKey = "year";
                                    String filterVal = filterKey + "=" + adObject.get("year");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("year"));
                                    isNeedToRefilter = true;
                                }
                            }
                        }


                        if (searchApiResponse.has("generation")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("generation"));
                            tmpItem = items.get("generation");
                            tmpItem.dataStr = items_json_str.toString();
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";

                            if( items_json_str.length() == 1 ) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "generation";
                                String filterVal = "generation_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("generation_id");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "generation";
                                    String filterVal = "generation_id" + "=" + adObject.get("generation_id");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("generation_id"));

                                    isNeedToRefilter = true;
                                }
                            }
                        }

                        if (searchApiResponse.has("body")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("body"));
                            tmpItem = items.get("body");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = items_json_str.toString();

                            if( items_json_str.length() == 1 ) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "body";
                                String filterVal = "body_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("body_id");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "body";
                                    String filterVal = "body_id" + "=" + adObject.get("body_id");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("body_id"));

                                    isNeedToRefilter = true;
                                }
                            }
                        }

                        if (searchApiResponse.has("fuel")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("fuel"));
                            tmpItem = items.get("fuel");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = items_json_str.toString();

                            if( items_json_str.length() == 1 ) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "fuel";
                                String filterVal = "fuel_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("fuel_id");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "fuel";
                                    String filterVal = "fuel_id" + "=" + adObject.get("fuel_id");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("fuel_id"));

                                    isNeedToRefilter = true;
                                }
                            }
                        }

                        if (searchApiResponse.has("transmission")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("transmission"));
                            tmpItem = items.get("transmission");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = items_json_str.toString();

                            if (items_json_str.length() == 1) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "transmission";
                                String filterVal = "transmission_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("transmission");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "transmission";
                                    String filterVal = "transmission_id" + "=" + adObject.get("transmission");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("transmission"));

                                    isNeedToRefilter = true;
                                }
                            }
                        }

                        if (searchApiResponse.has("gear_box")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("gear_box"));
                            tmpItem = items.get("gear_box");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = items_json_str.toString();

                            if (items_json_str.length() == 1) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "gear_box";
                                String filterVal = "gear_box_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                isNeedToRefilter = true;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("gear_box_id");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "gear_box";
                                    String filterVal = "gear_box_id" + "=" + adObject.get("gear_box_id");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("gear_box_id"));

                                    isNeedToRefilter = true;
                                }
                            }
                        }

                        if (searchApiResponse.has("modification")) {
                            items_json_str = new JSONArray(searchApiResponse.getString("modification"));
                            tmpItem = items.get("modification");
                            tmpItem.description = getResources().getString(R.string.choose);
                            tmpItem.isEnabled = true;
                            tmpItem.valStatus = "normal";
                            tmpItem.dataStr = items_json_str.toString();

                            if (items_json_str.length() == 1) {
                                tmpObj = (JSONObject) items_json_str.get(0);
                                tmpItem.description = tmpObj.getString("name");
                                tmpItem.selectedIndex = 0;
                                String filterKey = "modification";
                                String filterVal = "modification_id" + "=" + tmpObj.get("id");
                                filterQuery.put(filterKey, filterVal);
                                postParams.put(filterKey, tmpObj.get("id"));
                                // A single modification ends the first-load phase and stops
                                // further rounds, since no field depends on it.
                                isAutoLoadAdComplete = true;
                                isNeedToRefilter = false;
                            } else {
                                if (!isAutoLoadAdComplete) {
                                    // Задаем значение из редактируемого объявления
                                    String formFieldVal = (String) adObject.get("modification_id");
                                    int itemIndex = Utilities.getPositionIndex(items_json_str, formFieldVal);
                                    tmpObj = (JSONObject) items_json_str.get(itemIndex);
                                    tmpItem.description = tmpObj.getString("name");
                                    tmpItem.selectedIndex = itemIndex;

                                    String filterKey = "modification";
                                    String filterVal = "modification_id" + "=" + adObject.get("modification_id");
                                    filterQuery.put(filterKey, filterVal);
                                    postParams.put(filterKey, adObject.get("modification_id"));

                                    // Restoring the modification also ends the first-load phase,
                                    // so afterwards fields with several options stay at "choose"
                                    // whenever a later round refills them.
                                    isAutoLoadAdComplete = true;
                                    isNeedToRefilter = false;
                                }
                            }
                        }
                        postAdAdapter.notifyDataSetChanged();
                        // The progress dialog is hidden only once the first-load phase has ended.
                        if (isAutoLoadAdComplete) {
                            progressDialog.hide();
                        }

                        // Each round that chose or restored a value asks again with the narrowed
                        // filter, so the fields fill step by step along the order of the reply.
                        if( isNeedToRefilter ) {
                            doFilter();
                        }
                    } catch (JSONException e) {}
                }

                // Array replies and failures only hide the dialog; the rows stay as they are.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progressDialog.hide();
                }
            });
        }
    }

    @Override
    public void itemPressed(String key, String str) {
        if( key.equalsIgnoreCase("mileage") || key.equalsIgnoreCase("customs") || key.equalsIgnoreCase("installment") || key.equals("vincode") || key.equals("license_plate") ) {
            SearchItem item = items.get(key);
            item.dataStr = str;
            if (key.equals("mileage")) {
                // An empty or invalid mileage sets position -1, so validateItems blocks the save
                // until a valid mileage is entered.
                if (str.isEmpty() || !Utilities.isValidMileage(str)) {
                    item.selectedIndex = -1;
                } else {
                    item.selectedIndex = 0;
                    item.valStatus = "normal";
                }
            }
        } else if( key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name") ) {
            SearchItem item = items.get(key);
            item.dataStr = str;
            // Description also copies the text into extraDataStr.
            item.extraDataStr = str;

            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if( key.equalsIgnoreCase("price") ) {
            SearchItem item = items.get("price");
            item.dataStr = str;
            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if( key.equalsIgnoreCase("currency_id") ) {
            SearchItem item = items.get("currency");
            // The currency selector passes the chosen segment index as a string, which becomes the
            // row's selectedSegment.
            item.selectedSegment = Integer.valueOf(str);
            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if( key.contains("phone") && !key.equals("addphone") ) {
            // добавляем или удаляем номер из массива номеров
            try {
                // Phone rows send JSON with "checked" and "val"; a checked number is added to
                // phones, an unchecked one removed, and the row's dataStr reflects the new state.
                JSONObject obj = new JSONObject(str);
                boolean isChecked = (boolean) obj.get("checked");
                String phone = obj.getString("val");
                if( isChecked ) {
                    phones.add(phone);
                } else {
                    phones.remove(phone);
                }

                SearchItem phoneItem = items.get(key);
                if (phoneItem != null) {
                    phoneItem.dataStr = "";
                }

                if (phoneItem != null && isChecked) {
                    phoneItem.dataStr = "1";
                }

                try {
                    JSONArray array = new JSONArray(phones);
                    postParams.put("phone", array);
                } catch (JSONException e) {

                }
                // Clearing str makes the common tail remove the row key from postParams instead of
                // storing the phone JSON under it.
                str = "";
            } catch (JSONException e) {

            }
        } else if( key.equalsIgnoreCase("addphone") ) { // добавляем номер телефона
            // Opens the add-phone screen with request code 1; the new number returns through the
            // "phone" branch of onActivityResult.
            Intent nextScreen = new Intent(this, UserAddPhoneEmailActivity.class);
            nextScreen.putExtra("type", "phone");
            startActivityForResult(nextScreen, 1);
        }

        // Any non-empty value is stored in postParams under the row key, which is how mileage,
        // customs, installment, vincode, license_plate, description and price reach the request;
        // an empty one removes the key.
        try {
            if( !str.isEmpty() ) {
                postParams.put(key, str);
            } else {
                postParams.remove(key);
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void itemPressed(String key, JSONArray values) {
        try {
            postParams.put(key, values);
        } catch (JSONException e) {

        }
    }

    @Override
    public void updateItem(String key, String description, String dataStr) {
        if (items.containsKey(key)) {
            SearchItem item = items.get(key);
            item.description = description;
            item.dataStr = dataStr;

            postAdAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED and nothing that
     * was edited is saved.
     */
    public void backButtonPressed() {
        finish();
    }

    /**
     * Resets every field after the given one in dependencyKeys and drops its filter fragment, e.g.
     * "year" at index 2 clears body through modification, six rows; disabled rows become usable
     * again when doFilter refills them.
     */
    private void updateDependency(SearchItem item) {
        int itemArrKey = Arrays.asList(dependencyKeys).indexOf(item.key);
        String[] dependencyUpdateArr = Arrays.copyOfRange(dependencyKeys, itemArrKey + 1, dependencyKeys.length);

        for( int i=0; i<dependencyUpdateArr.length; i++ ) {
            SearchItem otherItem = items.get(dependencyUpdateArr[i]);
            otherItem.description = "";
            otherItem.isEnabled = false;
            otherItem.valStatus = "normal";
            otherItem.selectedIndex = -1;
            filterQuery.remove(dependencyUpdateArr[i]);
        }
    }

    /**
     * A LinkedHashMap cannot insert in the middle, so the map is rebuilt with the town row placed
     * right after "region" and then copied back into the same object the adapter holds. Without a
     * "region" key the town row is not added at all.
     */
    private void putTownAfterRegion(SearchItem townItem) {
        LinkedHashMap<String, SearchItem> ordered = new LinkedHashMap<String, SearchItem>();
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            ordered.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals("region")) {
                ordered.put("town", townItem);
            }
        }
        items.clear();
        items.putAll(ordered);
    }

    /**
     * Walks the rows in display order and stops at the first required one with position below 0,
     * marking it "error" and returning it; later rows are not checked, so only one field is
     * reported per tap. Returns null when every required row has a choice.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items) {
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            SearchItem item = entry.getValue();
            if( item.isRequired && item.key != "empty" ) {
                if( item.selectedIndex < 0 ) {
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
        mFirebaseAnalytics.setCurrentScreen(this, "Редактировать объявление", null);
    }

    @Override
    public void onDestroy() {
        if (app != null && app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
