/*
 * Lets the user edit an existing parts ad, with extra tire rows when type_id is 31 and extra wheel
 * rows when it is 32. onCreate waits for the user's own profile, then init reads the ad JSON from
 * the intent and builds an ordered map of form rows. It also fills the static postParams with the
 * ad's current values, so fields the user leaves alone are sent back unchanged. Existing
 * thumbnails load in the background before buildEditData attaches the adapter, the row-click
 * handler and the save button. Pickers and adapter callbacks write their changes into both the
 * rows and postParams. Saving sends a PATCH, then deletes removed images, uploads new ones,
 * fetches the ad again and returns it to the caller.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.libs.ImagePicker;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter callbacks (itemPressed, updateItem) send in the user's edits, and the SharedData
 * listener callback is what starts init.
 */
public class EditPartAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback, SharedData.SelfInfoListener {
    /**
     * The ad being edited, parsed from the intent's "data" extra. Every starting value in init is
     * read from it.
     */
    public JSONObject adObject;
    private JSONObject searchApiResponse;
    private ArrayList<String> dependencyQuery;
    /**
     * Dependent keys are removed from this map when their parent row changes (see
     * updateDependency).
     */
    private LinkedHashMap<String, String> filterQuery;
    // required for post
    public static JSONObject postParams;
    /**
     * Phone numbers currently selected for the ad, each starting with "+". submitAd refuses to
     * save while this list is empty.
     */
    private List<String> phones;

    private LinkedHashMap<String, SearchItem> originalItems;
    /**
     * Form rows keyed by field name. Insertion order is the on-screen order, because the click
     * handler maps a list position to values().toArray()[position].
     */
    private LinkedHashMap<String, SearchItem> items;
    private ListView serviceAdListView;
    private PostAdAdapter postAdAdapter;
    public static SharedData app;
    public static Activity activity;
    private Button next_btn;
    private CustomProgressDialog progressDialog;
    /**
     * Position and row of the last tapped row. onActivityResult writes the picker's answer into
     * curSearchItem.
     */
    private int curIndex;
    private SearchItem curSearchItem;
    private JSONObject postJsonData;
    /**
     * Created in buildEditData and null before that. The clicked view must carry its FlowLayout as
     * its tag.
     */
    public View.OnClickListener addPhotoClickListener;
    private PostAdPagerAdapter mPagerAdapter;
    private CustomViewPager mPager;
    public ArrayList<Bitmap> photos;
    /**
     * Bitmaps the user picked during this edit, not yet on the server. addPhoto appends a bitmap
     * here only when it has no server id.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Thumbnails currently shown, existing plus new. It is compared with PHOTO_LIMIT and drops on
     * each delete tap.
     */
    public int numOfUploadedImages = 0;
    /**
     * Number of finished image-delete requests, used by submitAd to tell when the last one is
     * done.
     */
    private int photoDeletedCounter;
    private boolean isAutoLoadAdComplete;
    /**
     * Order of dependent fields. Changing one clears every key after it, so picking a make clears
     * the model.
     */
    private String[] dependencyKeys = {
            "make","model"
    };
    /**
     * Parallel lists: index i of photosInitialBitmaps and photosInitialIds describe the same
     * existing server image.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Server ids of existing images the user removed. They are deleted only after the PATCH
     * succeeds.
     */
    public ArrayList<Integer> photoIdsToDelete;
    /**
     * Container that addPhoto inserts thumbnails into. It must be set, either by addInitialPhotos
     * or by the add-photo click, before addPhoto runs.
     */
    private FlowLayout photoFlowLayout;
    /**
     * Pixel width of each thumbnail. It stays 100 until buildEditData measures the list.
     */
    private int photoThumbWidth= 100;
    private int thumbsCallbackCount;
    /**
     * Number of photos allowed. init raises it to 24 when the ad's is_premium is 1.
     */
    private int PHOTO_LIMIT = 12;
    /**
     * From the intent, defaulting to 0. Only 31 and 32 add extra rows.
     */
    private int type_id;
    private Drawable backDrawable;
    private Drawable closeDrawable;
    /**
     * Used to build the image delete, image upload and refetch URIs.
     */
    private int ad_id;
    private Toolbar toolbar;
    private View curView;
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.edit_ad));
        // The static activity is used as the Context for toasts and dialogs, and its simple class
        // name is passed to the child list screen.
        activity = this;
        // set back button icon
        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(20);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(20);

        setContentView(R.layout.content_edit_ad_view);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon closes the screen through backButtonPressed without saving anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPartAdView.this.backButtonPressed();
            }
        });
        // The close (X) icon replaces the default up arrow. backDrawable is built but not used in
        // this file.
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        // One progress dialog is shared by thumbnail loading and every network step of the save.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        this.photos = new ArrayList<>();
        this.photosToSubmit = new ArrayList<>();
        this.photosInitialBitmaps = new ArrayList<>();
        this.photosInitialIds = new ArrayList<>();
        this.photoIdsToDelete = new ArrayList<>();
        this.postJsonData = new JSONObject();
        this.searchApiResponse = new JSONObject();
        // The application object, cast to SharedData. It supplies the lookup lists (getMapData,
        // getMakesAll) and the user's registered phones.
        this.app = (SharedData) this.getApplication();
        originalItems = new LinkedHashMap<>();
        filterQuery = new LinkedHashMap<>();
        dependencyQuery = new ArrayList<>();
        // A new request body for this screen, so values left in the static field from an earlier
        // edit are not sent.
        postParams = new JSONObject();

        this.isAutoLoadAdComplete = false;

        setPageTitle();

        // Register as the listener before requesting self info. The form is built only in
        // onSelfInfoLoaded, because init needs app.getPhones().
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject jsonObject) {
        init();
    }

    /**
     * Builds every row from adObject and mirrors each current value into postParams, then loads
     * the existing thumbnails. A JSONException in the first try block stops row building at that
     * point, and rows already added stay in the map.
     */
    private void init() {
        try{
            Intent intent = getIntent();

            // A missing type_id gives 0, so neither the tire rows nor the wheel rows are added.
            type_id = intent.getIntExtra("type_id", 0);
            String jsonStr = intent.getStringExtra("data");
            adObject = new JSONObject(jsonStr);

            ad_id = adObject.getInt("ad_id");

            // A missing or JSON-null is_premium is checked before getInt, which would throw on it.
            // In that case the limit stays 12.
            if (!adObject.isNull("is_premium")) {
                if (adObject.getInt("is_premium") == 1) {
                    this.PHOTO_LIMIT = 24;
                }
            }

            // The PATCH goes to /ads with no id in the path, so slug, source and type_id are sent
            // in the body on every save.
            this.postParams.put("slug",this.adObject.getString("slug"));
            this.postParams.put("source","1");
            this.postParams.put("type_id",this.adObject.getString("type_id"));

            items = new LinkedHashMap<>();

            // part name
            int posIndex = 0;
            // Name and description copy the ad's text into dataStr and postParams, so saving
            // without touching them resends the same text.
            SearchItem sItem = new SearchItem(getResources().getString(R.string.part_name), getResources().getString(R.string.part_name) + " *", this.adObject.getString("name"), 10, "name", true, posIndex, true);
            sItem.dataStr = this.adObject.getString("name");
            items.put("name", sItem);
            postParams.put("name", this.adObject.getString("name"));

            sItem = new SearchItem(getResources().getString(R.string.part_description), getResources().getString(R.string.part_description) + " *", "", 6, "description", true, 0, true);
            sItem.dataStr = this.adObject.getString("description");
            items.put("description", sItem);
            postParams.put("description", this.adObject.getString("description"));

            // make
            JSONArray makeArr = null;
            // A numeric make_id means the ad has a make. Its position is looked up in the full
            // make list, and the id goes into postParams. Otherwise the row shows the "any" text
            // and no make key is sent.
            if (Utilities.isNumericString(this.adObject.getString("make_id"))) {
                // makeArr is set only in this branch. The model branches below read it only when
                // make_id is numeric, so it is never read while null.
                makeArr = app.getMakesAll(1);
                posIndex = Utilities.getPositionIndex(makeArr, this.adObject.getString("make_id"));
                sItem = new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make), this.adObject.getString("make"), 0, "make", true, posIndex, false);
                sItem.selectedSegment = 1;
                postParams.put("make", this.adObject.get("make_id"));
            } else {
                sItem = new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make), getResources().getString(R.string.any_choice_make), 0, "make", true, 0, false);
                posIndex = 0;
            }
            items.put("make", sItem);

            // model
            if (Utilities.isNumericString(this.adObject.getString("make_id")) && !Utilities.isNumericString(this.adObject.getString("model_id"))) {
                // Make known but model not: the row's list becomes that make's models, taken from
                // the same position in makeArr, and no model is put in postParams.
                JSONObject jobj = (JSONObject)makeArr.get(posIndex);

                sItem = new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model), getResources().getString(R.string.any_choice_make), 0, "model", true, -1, false);
                sItem.dataStr = jobj.getString("models");
            } else if (Utilities.isNumericString(this.adObject.getString("make_id")) && Utilities.isNumericString(this.adObject.getString("model_id"))) {
                // Both known: the models are parsed, the ad's model is found in them, its name is
                // shown, and the full list is kept in dataStr for the picker.
                JSONObject jobj = (JSONObject)makeArr.get(posIndex);
                JSONArray modelArr = new JSONArray(jobj.getString("models"));
                posIndex = Utilities.getPositionIndex(modelArr, this.adObject.getString("model_id"));
                JSONObject model = (JSONObject)modelArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model), model.getString("name"), 0, "model", true, posIndex, false);
                sItem.dataStr = modelArr.toString();
                postParams.put("model", this.adObject.get("model_id"));
            } else {
                // No make: a placeholder model row with no list data.
                sItem = new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model), getResources().getString(R.string.any_choice_make), 0, "model", true, 0, false);
            }
            items.put("model", sItem);

            // Each tire row follows one pattern. The lookup map's values become an array, the ad's
            // value is located in it, and that entry's name is shown. The whole array goes into
            // dataStr for the child picker and the raw value into postParams. For example, if
            // tire_type matches the third entry, posIndex is 2.
            if (this.type_id == 31) {
                // tire type
                JSONArray rawArr = new JSONArray(app.getMapData("tire_type").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("tire_type"));
                JSONObject typeJobj = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.tire_type), getResources().getString(R.string.tire_type) + " *", typeJobj.getString("name"), 0, "tire_type", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("tire_type", this.adObject.getString("tire_type"));

                // tire width
                rawArr = new JSONArray(app.getMapData("tire_width").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("tire_width"));
                JSONObject width = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.tire_width), getResources().getString(R.string.tire_width) + " *", width.getString("name"), 0, "tire_width", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("tire_width", this.adObject.getString("tire_width"));

                // tire height
                rawArr = new JSONArray(app.getMapData("tire_height").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("tire_height"));
                JSONObject height = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.tire_height), getResources().getString(R.string.tire_height) + " *", height.getString("name"), 0, "tire_height", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("tire_height", this.adObject.getString("tire_height"));

                // tire diameter
                rawArr = new JSONArray(app.getMapData("tire_size").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("tire_size"));
                JSONObject size = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.diameter), getResources().getString(R.string.diameter) + " *", size.getString("name"), 0, "tire_size", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("tire_size", this.adObject.getString("tire_size"));
            } else if (this.type_id == 32) {
                // wheel type
                JSONArray rawArr = new JSONArray(app.getMapData("wheel_type").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("wheel_type"));
                JSONObject typeJobj = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.tire_type), getResources().getString(R.string.tire_type) + " *", typeJobj.getString("name"), 0, "wheel_type", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("wheel_type", this.adObject.getString("wheel_type"));

                // wheel size
                rawArr = new JSONArray(app.getMapData("wheel_size").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("wheel_size"));
                JSONObject size = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.tire_type), getResources().getString(R.string.tire_type) + " *", size.getString("name"), 0, "wheel_size", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("wheel_size", this.adObject.getString("wheel_size"));

                // wheel pcd
                rawArr = new JSONArray(app.getMapData("wheel_pcd").values());
                posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("wheel_pcd"));
                JSONObject pcd = (JSONObject)rawArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.wheel_pcd), getResources().getString(R.string.wheel_pcd) + " *", pcd.getString("name"), 0, "wheel_pcd", true, posIndex, true);
                sItem.dataStr = rawArr.toString();
                items.put(sItem.key, sItem);
                postParams.put("wheel_pcd", this.adObject.getString("wheel_pcd"));
            }

            // The photo row carries no data. Thumbnails live in the activity's photo lists and the
            // flow layout.
            sItem = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
            items.put("photo", sItem);

            sItem = new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "", 14, "video_url", true, 0, false);
            // The video row is filled, and video_url sent, only when both url and thumbnail are
            // non-null and non-empty. Otherwise video_url is absent from postParams.
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                sItem.dataStr = adObject.getString("video_url");
                sItem.extraDataStr = adObject.getString("video_thumbnail");
                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", sItem);

            // region
            JSONArray rawArr = new JSONArray(app.getMapData("region").values());
            posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("region_id"));
            JSONObject region = (JSONObject)rawArr.get(posIndex);
            sItem = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", region.getString("name"), 0, "region", true, posIndex, true);
            sItem.dataStr = rawArr.toString();
            items.put(sItem.key, sItem);
            postParams.put("region", region.getString("id"));

            // town
            if (region.has("towns")) {
                // A town row exists only when the matched region has "towns". onActivityResult can
                // add one later through addTownRow.
                JSONArray townsArr = new JSONArray(region.getString("towns"));
                posIndex = Utilities.getPositionIndex(townsArr, this.adObject.getString("town_id"));
                JSONObject town = (JSONObject)townsArr.get(posIndex);
                sItem = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", town.getString("name"), 0, "town", true, posIndex, true);
                items.put("town", sItem);
                sItem.dataStr = townsArr.toString();
                postParams.put("town", town.getString("id"));
            }

            // parts condition
            rawArr = new JSONArray(app.getMapData("parts_condition").values());
            posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("condition"));
            JSONObject condition = (JSONObject)rawArr.get(posIndex);
            sItem = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), condition.getString("name"), 0, "condition", true, posIndex, false);
            sItem.dataStr = rawArr.toString();
            items.put(sItem.key, sItem);
            postParams.put("condition", condition.getString("id"));

            // featured option
            rawArr = new JSONArray(app.getMapData("featured_option").values());
            posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("featured_option"));
            JSONObject option = (JSONObject)rawArr.get(posIndex);
            sItem = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), option.getString("name"), 0, "featured_option", true, posIndex, false);
            sItem.dataStr = rawArr.toString();
            items.put(sItem.key, sItem);
            postParams.put("featured_option", this.adObject.getString("featured_option"));

            // comment_allowed
            rawArr = new JSONArray(app.getMapData("comment_allowed").values());
            posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("comment_allowed"));
            JSONObject comment = (JSONObject)rawArr.get(posIndex);
            postParams.put("comment_allowed", comment.getString("id"));

            sItem = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), comment.getString("name"), 0, "comment_allowed", true, posIndex, false);
            sItem.dataStr = rawArr.toString();
            items.put("comment_allowed", sItem);

            // currency
            rawArr = new JSONArray(app.getMapData("currency").values());
            // The currency's position becomes the row's selectedSegment.
            // itemPressed("currency_id") later replaces it with the value the adapter sends.
            posIndex = Utilities.getPositionIndex(rawArr, this.adObject.getString("currency_id"));
            sItem = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "", 5, "currency", true, posIndex, true);
            sItem.selectedSegment = posIndex;
            sItem.dataStr = rawArr.toString();
            items.put("currency", sItem);

            // All whitespace is stripped, so "12 500" becomes "12500". The row and postParams get
            // the same string.
            String price = this.adObject.getString("price_id").replaceAll("\\s", "");
            sItem = new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price), "", 13, "price", true, 0, false);
            sItem.dataStr = price;
            items.put("price", sItem);
            postParams.put("currency", this.adObject.getString("currency_id"));
            postParams.put("price", price);

            // Each ad phone is given a leading "+" if it lacks one, so "123" becomes "+123". It is
            // kept only if the user's registered phones contain it exactly.
            List<String> registeredPhones = app.getPhones();
            JSONArray ar = (JSONArray)this.adObject.get("phones");
            List<String> phoneItems = new ArrayList<>();
            for(int j = 0; j < ar.length(); j++) {
                String phone = null;
                if (ar.getString(j).substring(0, 1).equals("+")) {
                    phone = ar.getString(j);
                } else {
                    phone = "+" + ar.getString(j);
                }
                int index = registeredPhones.indexOf(phone);
                if (index != -1) {
                    phoneItems.add(phone);
                }
            }

            this.phones = phoneItems;
            int k = 0;
            // One checkbox row per registered phone, keyed phone_0, phone_1 and so on. dataStr "1"
            // marks the numbers already on the ad.
            for(int j = 0; j < registeredPhones.size(); j++){
                String phone = registeredPhones.get(j);
                sItem = new SearchItem(phone, phone, "", 15, "phone_" + k, true, 0, false);
                if(this.phones.indexOf(phone) != -1) {
                    sItem.dataStr = "1";
                }
                items.put("phone_" + k, sItem);
                k++;
            }
            // Next free suffix for phone rows. onActivityResult and addPhone continue numbering
            // from here.
            this.phoneKey = k;
            JSONArray phoneArr = new JSONArray(phones);
            postParams.put("phone",phoneArr);

            // The add-phone row goes last. Code that adds phone rows removes it and puts it back
            // so it stays at the end.
            sItem = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", sItem);
        } catch(JSONException ex) {
            // phones is made non-null so submitAd and itemPressed can use it even when row
            // building failed early.
            if (this.phones == null) {
                this.phones = new ArrayList<>();
            }
        }

        try {
            JSONArray imagesArr = new JSONArray(adObject.getString("images"));
            if (imagesArr.length() > 0) {
                // Shown while thumbnails download and hidden by the callback that completes the
                // set.
                progressDialog.show();
                this.thumbsCallbackCount = 0;
                for (int i = 0; i < imagesArr.length(); i++) {
                    JSONObject imgData = (JSONObject) imagesArr.get(i);
                    String thumb = imgData.getString("thumb");
                    String imgId = imgData.getString("id");
                    // The thumbnail loads in the background. Ids and bitmaps are appended
                    // together so index i of each list refers to the same image.
                    Ion.with(this)
                            .load(thumb)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap bitmap) {
                                    // A failed download still counts toward thumbsCallbackCount,
                                    // so the form is built anyway, but that image is left out of
                                    // the initial lists. A null bitmap with no error is counted
                                    // without being logged.
                                    if (e == null && bitmap != null) {
                                        photosInitialIds.add(imgId);
                                        photosInitialBitmaps.add(bitmap);
                                    } else if (e != null) {
                                        e.printStackTrace();
                                    }
                                    thumbsCallbackCount++;
                                    // The edit list is built only once every thumbnail has been
                                    // handled, so the photo row gets all existing images at once.
                                    if (thumbsCallbackCount == imagesArr.length()) {
                                        buildEditData();
                                        progressDialog.hide();
                                    }
                                }
                            });
                }
            } else {
                // No existing images, so the form is built at once.
                buildEditData();
            }
        } catch (JSONException ex) {
            ;
        }

    }

    /**
     * Wires the list, the save button and the add-photo listener. All of it runs in a posted
     * Runnable so the list already has its laid-out width.
     */
    private void buildEditData() {
        serviceAdListView = (ListView) findViewById(R.id.edit_ad_list);

        // now make thumb widths dynamic
        serviceAdListView.post(new Runnable() {
            @Override
            public void run() {
                // Three thumbnails per row after 64 px of spacing. A 1080 px wide list gives (1080
                // − 64) / 3 = 338 px.
                EditPartAdView.this.photoThumbWidth = (serviceAdListView.getWidth() - 64) / 3;

                postAdAdapter = new PostAdAdapter(EditPartAdView.this);
                postAdAdapter.setCallback(EditPartAdView.this);
                postAdAdapter.setData(items);
                serviceAdListView.setAdapter(postAdAdapter);

                serviceAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        if (position >= 0) {
                            // The position is turned into a row by taking the map's values in
                            // insertion order, so list order and map order must stay the same.
                            SearchItem item = (SearchItem) items.values().toArray()[position];
                            curSearchItem = item;
                            curIndex = position;
                            if (!item.key.equals("")) {
                                String data = item.dataStr;
                                Intent newIntent = null;
                                // Make opens the segmented list with type_id 1 and type "get".
                                // Every other row opens the child list with its dataStr as the
                                // choices.
                                if (item.key.equals("make")) {
                                    newIntent = new Intent(EditPartAdView.this, ListSegmentedView.class);
                                    newIntent.putExtra("type_id", 1);
                                    newIntent.putExtra("type", "get");
                                } else {
                                    newIntent = new Intent(EditPartAdView.this, PostAdChildListView.class);
                                    newIntent.putExtra("class", activity.getClass().getSimpleName());
                                    newIntent.putExtra("data", item.dataStr);
                                }
                                newIntent.putExtra("item", item);
                                // Request code 1 is also used by the add-phone screen.
                                // onActivityResult tells them apart by the "phone" or "data"
                                // extra, not by the code.
                                startActivityForResult(newIntent, 1);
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
                        // validate
                        if (items.size() >= 1) {
                            // Returns the first required row that is not filled and marks it
                            // "error". notifyDataSetChanged redraws it so the error shows.
                            SearchItem invalidItem = validateItems(items);
                            if (invalidItem != null) {
                                postAdAdapter.notifyDataSetChanged();
                                String errorCol = invalidItem.title.substring(0, invalidItem.title.length());
                                Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + errorCol);
                            } else {
                                submitAd();
                            }
                        } else {
                            Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                        }
                    }
                });

                addPhotoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while the picker is already active. Under the limit,
                        // the tapped view's tag becomes the target layout.
                        if (!ImagePicker.isActive) {
                            if (numOfUploadedImages < PHOTO_LIMIT) {
                                photoFlowLayout = (FlowLayout) v.getTag();
                                startMediaPicker();
                            } else {
                                // Non-premium ads get a message built with 12 and 24. Premium ads
                                // get the plain limit message with PHOTO_LIMIT.
                                String strMsg = getResources().getString(R.string.photo_cannot_more_than_premium, 12, 24);
                                try {
                                    if (!adObject.isNull("is_premium")) {
                                        if (adObject.getInt("is_premium") == 1) {
                                            strMsg = getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT);
                                        }
                                    }
                                    Utilities.showToastMsg(activity, strMsg);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                };
                // Redraws the rows now that the thumbnail width and the add-photo listener are
                // set.
                postAdAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Without the permissions in Constants.PERMISSIONS, it requests them with code 123, and
     * onRequestPermissionsResult calls this method again once they are granted.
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
                // Only the free slots may be picked: with a limit of 12 and 5 thumbnails shown, at
                // most 7.
                config.setSelectionLimit(PHOTO_LIMIT - numOfUploadedImages);
                config.setPhotoUploadLimit(PHOTO_LIMIT);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                try {
                    // The premium offer is enabled when the products map has key "22" and the ad's
                    // is_premium is 0. If is_premium is missing, getInt throws and the offer stays
                    // off.
                    if (app.getMapData("products").containsKey(String.valueOf(22))) {
                        if(this.adObject.getInt("is_premium") == 0) {
                            config.setIsAvailablePremium(true);
                        }
                    }
                } catch (JSONException ex) {
                }
                // The picker reads a static config, so it must be set before the activity starts.
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                // Request code 13 is handled first in onActivityResult, which turns the returned
                // URIs into thumbnails.
                startActivityForResult(intent, 13);
            } catch(SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123 : {
                // Only the first grant result is checked. An empty result or a denial shows the
                // error dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.startMediaPicker();
                } else {
                    com.selbevia.mashinakg.common.Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_occured_please_try_again));
                }
                break;
            }
        }
    }

    /**
     * Adds the server images once. If the user already picked photos or thumbnails are already
     * shown, a later call only updates the target layout.
     */
    public void addInitialPhotos(FlowLayout gridEl) {
        this.photoFlowLayout = gridEl;
        if (this.photosToSubmit.size() < 1 && this.numOfUploadedImages < 1) { // don't add initial photos if added by user
            for (int i = 0; i < this.photosInitialBitmaps.size(); i++) {
                addPhoto(photosInitialBitmaps.get(i), photosInitialIds.get(i));
            }
        }
    }

    /**
     * Inflates one thumbnail with a delete button and sizes both it and the add-photo cell to
     * photoThumbWidth. Existing images keep their server id on the button, while new ones are
     * queued in photosToSubmit.
     */
    public void addPhoto(Bitmap bitmap, String imgId) {
        final View photoThumbItem = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);
        // Thumbnails line up from the left. Deleting the last one restores centered gravity.
        photoFlowLayout.setGravity(Gravity.LEFT);

        LinearLayout layout = (LinearLayout)photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();

        params.width = this.photoThumbWidth;
        layout.setLayoutParams(params);

        ImageView imgView = ((ImageView) photoThumbItem.findViewById(R.id.photoThumb));

        params = imgView.getLayoutParams();
        params.width = this.photoThumbWidth;
        imgView.setLayoutParams(params);
        imgView.setImageBitmap(bitmap);
        ImageButton deleteButton = ((ImageButton) photoThumbItem.findViewById(R.id.deleteThumb_btn));
        deleteButton.setTag(bitmap);

        if (imgId != null) {
            // The server id is stored as the button's view id so the click handler can read it
            // back. View.NO_ID is -1, so new photos fail the imgId > 0 check.
            deleteButton.setId(Integer.valueOf(imgId));
        } else {
            this.photosToSubmit.add(bitmap);
            deleteButton.setId(View.NO_ID);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int imgId = view.getId();
                if (imgId > 0) {
                    photoIdsToDelete.add(imgId);
                }

                photoFlowLayout.removeView(photoThumbItem);
                numOfUploadedImages--;
                // Removes the same bitmap instance held in the tag. For existing images this
                // matches nothing, because they were never added to photosToSubmit.
                photosToSubmit.remove(view.getTag());

                postAdAdapter.notifyDataSetChanged();
                if (numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photoThumbItem);
        numOfUploadedImages++;
    }

    /**
     * Single-method callback run when one image-delete request has finished.
     */
    interface DeleteImageCallback {
        void doExecute();
    }

    /**
     * Sends DELETE /ads/{ad_id}/images/{imgId}, so ad 57 and image 9 give "/ads/57/images/9". The
     * callback runs on success and on failure, after an error dialog in the failure case, so the
     * save chain always moves on.
     */
    private void deleteImage(Integer imgId, EditCommercialAdView.DeleteImageCallback callback) {
        String uri = "/ads/" + this.ad_id + "/images/" + imgId;

        ApiRestClient.delete(uri, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resultJson) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        });
    }

    /**
     * Encodes each new bitmap as full-quality JPEG under the keys file[0], file[1] and so on, then
     * posts them all in one request to /ads/{ad_id}/images.
     */
    public void uploadPhotos() {
        RequestParams params = new RequestParams();

        if (photosToSubmit.size() > 0) {
            // The list is reversed in place, so the most recently added bitmap is sent as file[0].
            Collections.reverse(photosToSubmit);
        }

        int i = 0;
        for(Bitmap photo : this.photosToSubmit){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();

            params.put("file[" + i + "]", new ByteArrayInputStream(data));
            i++;
        }

        String uri = "/ads/" + this.ad_id + "/images";

        ApiRestClient.postPhotos(uri, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resultJson) {
                try {
                    // A JSON object reply triggers the refetch only when its outcome is "success".
                    // The array reply and both failures refetch as well.
                    if (resultJson != null && resultJson.has("outcome") && resultJson.getString("outcome").equals("success")) {
                        getUpdatedAd();
                    }
                } catch (JSONException ex) {
                    ;
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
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

    public void submitAd() {
        // Disabled for the whole save. Every path that stops the save turns it back on.
        this.next_btn.setEnabled(false);

        if (this.phones.size() < 1) {
            Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.one_phone_at_least_needed));
            this.next_btn.setEnabled(true);
        } else {
            progressDialog.show();

            ApiRestClient.patchJsonBody("/ads", EditPartAdView.this.postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject resultJson) {
                    try {
                        if (resultJson != null && resultJson.has("outcome") && resultJson.getString("outcome").equals("success")) {
                            // The value is not used, but a missing "data" object throws and ends
                            // in the error branch.
                            resultJson.getJSONObject("data");
                            // delete old photos
                            if (photoIdsToDelete.size() > 0) {
                                // Each finished delete calls back once. The callback that sees
                                // counter == size − 1 starts the next step: with 3 deletes the
                                // counter reads 0, 1, 2, so the third callback continues.
                                photoDeletedCounter = 0;
                                for (int i = 0; i < photoIdsToDelete.size(); i++) {
                                    deleteImage(photoIdsToDelete.get(i), new EditCommercialAdView.DeleteImageCallback() {
                                        @Override
                                        public void doExecute() {
                                            if (photoDeletedCounter == photoIdsToDelete.size() - 1) {
                                                // upload new images
                                                if (photosToSubmit.size() > 0) {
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
                                // upload new images
                                if (photosToSubmit.size() > 0) {
                                    uploadPhotos();
                                } else {
                                    getUpdatedAd();
                                }
                            }
                        } else {
                            Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_post_ad));
                            progressDialog.hide();
                            EditPartAdView.this.next_btn.setEnabled(true);
                        }
                    } catch (JSONException ex) {
                        Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        EditPartAdView.this.next_btn.setEnabled(true);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    EditPartAdView.this.next_btn.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    EditPartAdView.this.next_btn.setEnabled(true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    try {
                        // A JSON error with outcome "error" shows data.user_message, or a fixed
                        // fallback when it is missing. Other JSON failures show no dialog but
                        // still reset the dialog and button.
                        if (error != null && error.has("outcome") && error.getString("outcome").equals("error")) {
                            JSONObject metaObj;
                            metaObj = error.getJSONObject("data");
                            String user_message = "Ошибка регистрации";
                            if(metaObj != null && metaObj.has("user_message")) {
                                user_message = metaObj.getString("user_message");
                            }
                            Utilities.showDialog(EditPartAdView.activity, user_message);
                        }
                    } catch (JSONException ex) {
                        Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.error_post_ad));
                    }
                    progressDialog.hide();
                    EditPartAdView.this.next_btn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Sends GET /public/ads/{ad_id} with no_counter=1. On success it builds the display object
     * with PartObj, returns it as "data" with isEditSuccess true, and closes the screen. Any other
     * reply leaves the screen open.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter","1");
        String uri = "/public/ads/" + this.ad_id;

        ApiRestClient.getRaw(uri, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resultJson) {
                try{
                    if (resultJson != null && resultJson.has("outcome") && resultJson.getString("outcome").equals("success")) {
                        String msg = getResources().getString(R.string.edit_ad_success_msg);
                        Utilities.showToastMsg(EditPartAdView.this, msg);
                        PartObj partObj = new PartObj(app);
                        JSONObject partData = partObj.build(resultJson.getJSONObject("data"));
                        Intent intent = new Intent();
                        intent.putExtra("data", partData.toString());
                        intent.putExtra("isEditSuccess", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch(JSONException ex) {
                    ;
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                Utilities.showDialog(EditPartAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    private void setPageTitle() {
        // Reports this screen's name to the analytics instance from BaseActivity. The visible
        // title is set in onCreate.
        mFirebaseAnalytics.setCurrentScreen(this, "Редактировать объявление (запчасти)", null);
    }

    /**
     * Shows errMsg in a non-cancelable dialog whose OK opens MyAdsView and closes this screen.
     */
    private void submitComplete(String errMsg) {
        Utilities.signInToggle(this.getContentResolver());
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String resMsg = errMsg;

        builder.setMessage(resMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent intent = new Intent(EditPartAdView.this, MyAdsView.class);
                startActivity(intent);
                finish();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 13 && resultCode == RESULT_OK) {
            // URIs from the picker become bitmaps, and each one is added as a new photo with no
            // server id.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra("image_uris");
            ArrayList<Bitmap> images = Utilities.convertUriToBitmap(activity, uris, intent);
            if (images != null && images.size() > 0) {
                for (Bitmap image : images) {
                    addPhoto(image, null);
                }
            }
        } else if (resultCode == RESULT_OK && intent.hasExtra("phone")) {
            // A number returned from the add-phone screen is selected at once: it is added to
            // phones, the phone array is rewritten, and it gets a row already marked "1".
            Bundle extras = intent.getExtras();
            String phone = extras.getString("phone");
            phones.add(phone);
            JSONArray arr = new JSONArray(phones);
            try {
                postParams.put("phone", arr);
            } catch (JSONException e) {
                ;// do nothing
            }

            // Putting an existing key into a LinkedHashMap keeps its old place, so addphone is
            // removed first and put back to stay after the new phone row. If phoneKey was 2, the
            // new row is "phone_2" and the next will be "phone_3".
            items.remove("addphone");
            SearchItem sItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
            sItem.dataStr = "1";
            items.put("phone_" + phoneKey, sItem);
            phoneKey++;
            SearchItem sItem2 = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", sItem2);

            postAdAdapter.notifyDataSetChanged();

        } else if (resultCode == RESULT_OK && intent.hasExtra("data")) {
            try {
                // The picker returns the chosen entry as JSON. Its "name" becomes the row text,
                // the error state is cleared, and the index extras arrive as strings.
                Bundle extras = intent.getExtras();
                JSONObject selItem = new JSONObject(extras.getString("data"));
                curSearchItem.description = selItem.getString("name");
                curSearchItem.valStatus = "normal"; // reset validation to normal
                if (intent.hasExtra("selectedIndex")) {
                    curSearchItem.selectedIndex = Integer.valueOf(intent.getStringExtra("selectedIndex"));
                }

                if (intent.hasExtra("selectedSegment")) {
                    curSearchItem.selectedSegment = Integer.valueOf(intent.getStringExtra("selectedSegment"));
                }
                // A new region resets the town: the town row is created after region if missing,
                // given the new towns list, and set to selectedIndex −1 so the user has to pick
                // again.
                if (curSearchItem.key == "region") {
                    if (selItem.has("towns")) {
                        SearchItem townItem = items.get("town");

                        JSONArray rawData = new JSONArray(selItem.getString("towns"));
                        if (rawData.length() > 0) {
                            if (townItem == null) {
                                townItem = addTownRow();
                            }
                            townItem.dataStr = rawData.toString(); // this is list api response, not selected data!
                            townItem.description = getResources().getString(R.string.choose);
                            townItem.selectedIndex = -1;
                            townItem.isEnabled = true;
                            townItem.valStatus = "normal";
                        }
                    }
                } else if (curSearchItem.key == "make") {
                    // reset dependencies
                    updateDependency(curSearchItem);

                    // The chosen make's models become the model row's list, and the row is enabled
                    // with the "choose" prompt.
                    if (selItem.has("models")) {
                        SearchItem modelItem = items.get("model");

                        JSONArray rawData = new JSONArray(selItem.getString("models"));
                        if (rawData.length() > 0) {
                            modelItem.description = getResources().getString(R.string.choose);
                            modelItem.dataStr = rawData.toString();
                            modelItem.isEnabled = true;
                            modelItem.valStatus = "normal";
                        }
                    }
                }
                // The chosen entry's id is stored under the row's key. For make this happens after
                // updateDependency has blanked the model.
                postParams.put(curSearchItem.key, selItem.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException ex) {
                ;
            }
        }
    }

    /**
     * Handles input from rows. Text fields fill dataStr, and empty text sets selectedIndex −1,
     * which fails validation on required rows. Phone rows toggle membership in phones. A non-empty
     * str is finally stored in postParams under its key, so typing "Brake pads" into "name" sets
     * postParams.name.
     */
    @Override
    public void itemPressed(String key, String str){
        boolean itemExists = true;
        if ( key.equalsIgnoreCase("name") || key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name")){
            SearchItem item = items.get(key);
            item.dataStr = str;
            item.extraDataStr = str;
            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("price")) {
            SearchItem item = items.get("price");
            item.extraDataStr = str;
            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("currency_id")) {
            SearchItem item = items.get("currency");
            // The adapter sends the chosen segment as a string, and it is parsed before the length
            // check.
            item.selectedSegment = Integer.valueOf(str);
            if (str.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        }else if(key.contains("phone") && !key.equals("addphone")){
            try {
                // A phone row sends JSON with "checked" and "val". If parsing fails, itemExists is
                // false and the raw string is posted below under the row's key.
                JSONObject ph  = new JSONObject(str);
                boolean checked = (boolean) ph.get("checked");
                String phone = ph.getString("val");
                if(checked){
                    phones.add(phone);
                }
                else {
                    phones.remove(phone);
                }
                SearchItem sItem = items.get(key);
                if(sItem != null){
                    sItem.dataStr = "";
                }
                if(sItem != null && checked){
                    sItem.dataStr = "1";
                }
            } catch(JSONException ex) {
                itemExists = false;
            }
            // on a malformed payload the raw value is posted under its own key instead
            if (itemExists) {
                try{

                    JSONArray arr = new JSONArray(phones);
                    postParams.put("phone", arr);
                }catch (JSONException e){
                    ;// do nothing
                }
                // The check below compares references, and this literal is the same interned
                // instance, so after a phone toggle nothing else is posted.
                str = "";
            }
        }else if(key.equalsIgnoreCase("addphone")){
            // Opens the add-phone screen. Its result comes back through the "phone" branch of
            // onActivityResult.
            Intent newIntent = new Intent(EditPartAdView.this, UserAddPhoneEmailActivity.class);
            newIntent.putExtra("type", "phone");
            startActivityForResult(newIntent, 1);
        }
        if(str != "") {
            try{
                this.postParams.put(key, str);
            }catch (JSONException ex) {
                ;
            }
        }
    }

    @Override
    public void itemPressed(String key, JSONArray arr){
        try{
            this.postParams.put(key, arr);
        }catch (JSONException ex) {
            ;
        }
    }

    @Override
    public void updateItem(String key, String desc, String data){
        if (items.containsKey(key)) {
            SearchItem item = items.get(key);
            item.description = desc;
            item.dataStr = data;
            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Next free phone-row suffix, first set by init from the number of registered phones.
     */
    private int phoneKey;
    /**
     * Appends a phone row, then the add-phone row, then a non-required spacer keyed "empty",
     * removing the old add-phone and spacer rows first so they stay last. This does not change
     * phones, and the new row is not marked selected.
     */
    public void addPhone(String phone){
        items.remove("empty");
        items.remove("addphone");
        SearchItem sItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey,true, 0, false);
        items.put("phone_" + phoneKey, sItem);
        SearchItem sItem2 = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", sItem2);
        sItem2 = new SearchItem("", "", "", 0, "empty", false, 0, false);
        items.put("empty", sItem2);
        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    public void backButtonPressed() {
        // Closes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    /**
     * Checks rows in display order and marks only the first failure. If both description and
     * region are empty, only description is flagged.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items) {
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            SearchItem sItem = entry.getValue();

            // if required item not filled
            if (sItem.isRequired && sItem.key != "empty" && sItem.selectedIndex < 0) {
                sItem.valStatus = "error";
                return sItem;
            }
        }
        return null;
    }

    private void updateDependency(SearchItem item) {
        // Finds the changed key's position and clears every key after it. A key not in the list
        // gives −1, so every key would be cleared.
        int index = Arrays.asList(this.dependencyKeys).indexOf(item.key);
        String[] dependents = Arrays.copyOfRange(this.dependencyKeys, index + 1, this.dependencyKeys.length);
        for(int i = 0; i < dependents.length; i++) {
            SearchItem nestedItem = items.get(dependents[i]);
            nestedItem.description = "";
            nestedItem.isEnabled = false;
            nestedItem.valStatus = "normal";
            nestedItem.selectedIndex = -1;
            // The dependent key is removed from the filter map, and its row is disabled with
            // selectedIndex −1, so it counts as empty until a new value is chosen.
            filterQuery.remove(dependents[i]);
            try {
                // An empty value clears the field on the server; a missing key would keep it.
                if (postParams.has(dependents[i])) postParams.put(dependents[i], "");
            } catch (JSONException e) {
                ;// do nothing
            }
        }
    }

    /**
     * Builds a required town row and inserts it right after region. Rebuilding into a new map is
     * needed because a LinkedHashMap cannot insert in the middle.
     */
    private SearchItem addTownRow() {
        SearchItem townItem = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", "", 0, "town", true, -1, true);
        // The town row goes right after the region row, so later rows keep their order.
        LinkedHashMap<String, SearchItem> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            ordered.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals("region")) {
                ordered.put("town", townItem);
            }
        }
        // Clearing and refilling keeps the same map object, so any code holding items sees the new
        // order.
        items.clear();
        items.putAll(ordered);
        return townItem;
    }

    @Override protected void onResume() {
        super.onResume();
        // Reports the screen name again each time the activity returns to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, "Редактировать объявление (запчасти)", null);

    }

    @Override
    public void onDestroy() {
        // Clears the listener only if it still points here, so a listener registered later by
        // another screen is kept.
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
