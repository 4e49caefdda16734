/*
 * Lets the user edit an existing service ad, which arrives as JSON in the intent extra "data".
 * Setup waits for the shared application's self-info callback. It then builds an ordered map of
 * SearchItem rows (headline, description, photo, video, region, town, comment permission, phones,
 * add-phone) and copies their current values into the static postParams JSON. Existing thumbnails
 * are downloaded before buildEditData wires the list adapter and Save button. Child screens and
 * adapter callbacks write edits into both the rows and postParams. Saving PATCHes postParams, then
 * deletes removed photos, uploads new ones, refetches the ad and returns it to the caller.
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
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.models.ServiceObj;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for both list adapters and for SharedData's self-info listener.
 * The ad is parsed only in onSelfInfoLoaded, so items, phones and adObject stay null until that
 * callback has run.
 */
public class EditServiceAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback, SharedData.SelfInfoListener {
    private CustomProgressDialog progressDialog;
    private CustomViewPager mPager;
    private PostAdPagerAdapter mPagerAdapter;

    public ArrayList<Bitmap> photos;
    /**
     * photosInitialBitmaps and photosInitialIds are parallel lists of the ad's server thumbnails
     * that downloaded successfully. Index i in one matches index i in the other.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Server ids of existing photos the user removed. They are sent as DELETE requests only after
     * the PATCH in submitAd reports success.
     */
    public ArrayList<Integer> photoIdsToDelete;
    public ArrayList<Bitmap> photosToSubmit; // new photos uploaded for post ad
    /**
     * Counts the thumbnails currently shown, old and new together. addPhoto increments it, each
     * delete button decrements it, and the add-photo click and startMediaPicker compare it to
     * PHOTO_LIMIT.
     */
    public int numOfUploadedImages = 0;

    private int curIndex;
    private SearchItem curSearchItem;

    private Toolbar toolbar;
    private View curView;

    /**
     * Static, set in onCreate and used as the context for toasts and dialogs and for the class
     * name passed to PostAdChildListView.
     */
    public static Activity activity;
    public static SharedData app;
    private Drawable closeDrawable;
    private Drawable backDrawable;

    private JSONObject searchApiResponse;
    public JSONObject adObject;
    /**
     * Static JSON body sent by the PATCH in submitAd. It is recreated in onCreate and filled field
     * by field by init, onActivityResult and itemPressed.
     */
    public static JSONObject postParams;
    private JSONObject postJsonData;
    /**
     * Rows shown by PostAdAdapter. Insertion order is display order, and the item click handler
     * turns a list position into a row by indexing values() in that order.
     */
    private LinkedHashMap<String, SearchItem> items;
    private LinkedHashMap<String, SearchItem> originalItems;
    private LinkedHashMap<String, String> filterQuery;

    private ArrayList<String> dependencyQuery;
    private ListView serviceAdListView;
    private PostAdAdapter postAdAdapter;

    private Button next_btn;
    /**
     * The ad's id, taken from the intent JSON. Every image and refetch path below is built from
     * it.
     */
    private String ad_id;
    private Uri mCropImageUri;
    private FlowLayout photoFlowLayout;

    /**
     * Thumbnail width in pixels. buildEditData recomputes it from the measured list width.
     */
    private int photoThumbWidth = 100;

    interface DeleteImageCallback
    {
        void doExecute();
    }

    private boolean isAutoLoadAdComplete;
    /**
     * Phone numbers currently attached to the ad, each with a leading plus. After every change the
     * whole list is serialized into postParams under "phone".
     */
    private List<String> phones;
    /**
     * Next suffix for "phone_N" row keys. It only grows, so a new row never replaces an earlier
     * one.
     */
    private int phoneKey;
    /**
     * Number of thumbnail downloads that have finished, whether or not they failed.
     */
    private int thumbsCallbackCount;
    /**
     * Maximum photos per ad: 12, raised to 24 in init when the ad's is_premium is 1.
     */
    private int PHOTO_LIMIT = 12;
    private int type_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.edit_ad));

        EditServiceAdView.activity = this;

        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(20);
        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(20);

        setContentView(R.layout.content_edit_ad_view);

        // Attaching the layout to the toolbar object
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });

        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        photos = new ArrayList<Bitmap>();
        photosToSubmit = new ArrayList<Bitmap>();
        photosInitialBitmaps = new ArrayList<Bitmap>();
        photosInitialIds = new ArrayList<String>();
        photoIdsToDelete = new ArrayList<Integer>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();

        // app and activity are static, so a later instance of this screen overwrites both.
        app = (SharedData) getApplication();

        originalItems = new LinkedHashMap<>();
        filterQuery = new LinkedHashMap<>();
        dependencyQuery = new ArrayList<>();
        postParams = new JSONObject();

        isAutoLoadAdComplete = false;

        setPageTitle();

        // The listener is registered before getSelfInfo is called, so the result can reach this
        // screen.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject object) {
        init();
    }

    private void init(){
        // load ad detail on init
        try {
            Intent intent = getIntent();
            intent.getStringExtra("service_category_id");

            String dataStr = intent.getStringExtra("data");
            adObject = new JSONObject(dataStr);
            // Used for the image paths /services/{id}/images and the refetch path
            // /public/services/{id}.
            ad_id = adObject.getString("ad_id");

            // The isNull check comes first because getInt throws when the key is missing. A
            // premium ad gets 24 photo slots.
            if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
                PHOTO_LIMIT = 24;
            }

            // The PATCH in submitAd goes to "/services" without the ad id, so slug and source are
            // sent in this body.
            postParams.put("slug", adObject.getString("slug"));
            postParams.put("source", "1");

            items = new LinkedHashMap<String, SearchItem>();

            // name | headline | text
            SearchItem item1 = new SearchItem(getResources().getString(R.string.ad_headline), getResources().getString(R.string.ad_headline) + " *", adObject.getString("name"), 10, "name", true, 0, true);
            // For text rows, dataStr holds the current text and the row key doubles as the
            // postParams field name. That is why itemPressed can write edits with
            // postParams.put(key, data).
            item1.dataStr = adObject.getString("name");
            items.put(item1.key, item1);
            postParams.put(item1.key, adObject.getString("name")); // headline

            // description | text
            SearchItem item2 = new SearchItem(getResources().getString(R.string.ad_description), getResources().getString(R.string.ad_description) + " *", "", 6, "description", true, 0, true);
            item2.dataStr = adObject.getString("description");
            items.put(item2.key, item2);
            postParams.put(item2.key, adObject.getString("description")); // description

            // photos | text
            SearchItem item3 = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
            items.put(item3.key, item3);

            // youtube | text
            SearchItem item4 = new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "", 14, "video_url", true, 0, false);
            // The video row is prefilled, and video_url is added to postParams, only when both the
            // URL and the thumbnail are present and non-empty. Otherwise the row starts blank.
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                item4.dataStr = adObject.getString("video_url");
                item4.extraDataStr = adObject.getString("video_thumbnail");

                postParams.put("video_url", adObject.getString("video_url")); // youtube
            }
            items.put(item4.key, item4);

            // region | list
            JSONArray regionItems = new JSONArray(app.getMapData("region").values());
            // getPositionIndex finds the cached region entry whose id matches the ad's region_id.
            // That entry's name becomes the row text and its id goes into postParams. dataStr
            // keeps the whole list, which is what the item click hands to PostAdChildListView as
            // its choices.
            int curPosition = Utilities.getPositionIndex(regionItems, adObject.getString("region_id"));
            JSONObject regionItem = (JSONObject)regionItems.get(curPosition);
            SearchItem item5 = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", regionItem.getString("name"), 0, "region", true, curPosition, true);
            item5.dataStr = regionItems.toString();

            items.put(item5.key, item5);

            postParams.put("region", regionItem.getString("id")); // region

            // city | list
            if (regionItem.has("towns")) {
                JSONArray townItems = new JSONArray(regionItem.getString("towns"));
                int curPosition2 = Utilities.getPositionIndex(townItems, adObject.getString("town_id"));

                JSONObject townItem = (JSONObject)townItems.get(curPosition2);
                SearchItem item6 = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", townItem.getString("name"), 0, "town", true, curPosition2, true);
                items.put(item6.key, item6);

                item6.dataStr = townItems.toString();
                postParams.put("town", townItem.getString("id")); // city
            }

            // who can review | list
            JSONArray typeItems = new JSONArray(app.getMapData("comment_allowed").values());
            // The comment permission row follows the same pattern: the cached "comment_allowed"
            // entries are the choices, and the matching entry's id is posted.
            int product = Utilities.getPositionIndex(typeItems, adObject.getString("comment_allowed"));
            JSONObject curType = (JSONObject)typeItems.get(product);
            postParams.put("comment_allowed", curType.getString("id")); // who can review

            SearchItem item7 = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), curType.getString("name"), 0, "comment_allowed", true, product, false);
            item7.dataStr = typeItems.toString();
            items.put("comment_allowed", item7);

            // Ad phones are normalized to start with "+" before the membership test. For example,
            // "5551234" and "+5551234" both become "+5551234". Only numbers that also appear in
            // the user's own phone list are kept.
            List<String> allPhones = app.getPhones();
            JSONArray fetchedPhones = (JSONArray) adObject.get("phones");
            List<String> filteredPhones = new ArrayList<String>();

            for (int i = 0; i < fetchedPhones.length(); i++){
                String phoneNumber;
                if (fetchedPhones.getString(i).substring(0, 1).equals("+")) {
                    phoneNumber = fetchedPhones.getString(i);
                }
                else {
                    phoneNumber = "+" + fetchedPhones.getString(i);
                }

                if (allPhones.indexOf(phoneNumber) != -1) {
                    filteredPhones.add(phoneNumber);
                }
            }

            phones = filteredPhones;

            phoneKey = 0;
            // Adds one checkbox row per user phone, keyed phone_0, phone_1 and so on. dataStr "1"
            // marks the numbers already on the ad. For example, with user phones [A, B] and ad
            // phones [B], phone_0 is unchecked and phone_1 is checked.
            for (int i = 0; i < allPhones.size(); i++) {
                String item = allPhones.get(i);

                int curPosition2 = 0;
                SearchItem item8 = new SearchItem(item, item, "", 15, "phone_" + phoneKey, true, curPosition2, false);

                if (phones.indexOf(item) != -1) {
                    item8.dataStr = "1";
                }

                items.put("phone_" + phoneKey, item8);
                phoneKey++;
            }

            JSONArray postedPhones = new JSONArray(phones);
            postParams.put("phone", postedPhones);

            // The add-phone row is put last so it follows the phone rows. onActivityResult and
            // addPhone remove it and put it again to keep it at the end.
            SearchItem item8 = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put(item8.key, item8);

        } catch (JSONException e){
        }

        // Thumbnails download in parallel. Each result lands in an array slot indexed by its JSON
        // position, so the server order survives whatever order the callbacks arrive in.
        try {
            // init already loaded photos
            JSONArray serverPhotos = new JSONArray(adObject.getString("images"));

            if (serverPhotos.length() > 0) {
                progressDialog.show();
                thumbsCallbackCount = 0;

                final int total = serverPhotos.length();
                final Bitmap[] thumbBitmaps = new Bitmap[total];
                final String[] thumbIds = new String[total];

                for (int i = 0; i < total; i++) {
                    JSONObject serverPhoto = (JSONObject) serverPhotos.get(i);
                    String photoUrl = serverPhoto.getString("thumb");
                    thumbIds[i] = serverPhoto.getString("id");
                    final int index = i;

                    Ion.with(EditServiceAdView.this).load(photoUrl).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bmp) {
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                thumbBitmaps[index] = bmp;
                            }

                            // The counter grows on success and on error, so the list is built only
                            // after the last download finishes. A failed thumbnail is simply left
                            // out.
                            ++thumbsCallbackCount;

                            if (thumbsCallbackCount == total) {
                                // Ids and bitmaps are appended together, which keeps the two
                                // initial lists aligned even when some downloads failed. For
                                // example, with three photos where the second fails, both lists
                                // hold entries 1 and 3.
                                for (int j = 0; j < total; j++) {
                                    if (thumbBitmaps[j] != null) {
                                        photosInitialIds.add(thumbIds[j]);
                                        photosInitialBitmaps.add(thumbBitmaps[j]);
                                    }
                                }
                                buildEditData();
                                progressDialog.hide();
                            }
                        }
                    });
                }

            }
            else {
                // When the ad has no server photos, the list is built at once and no progress
                // dialog is shown.
                buildEditData();
            }
        } catch (JSONException e) {
        }
    }

    private void buildEditData(){
        serviceAdListView = (ListView) findViewById(R.id.edit_ad_list);
        // The setup is posted to the list view so it runs after layout; before that, getWidth
        // would return 0 and every thumbnail would get a negative width.
        serviceAdListView.post(new Runnable() {
            @Override
            public void run() {
                // Fits three thumbnails per row. For a 364-pixel list, (364 - 64) / 3 = 100 pixels
                // each.
                photoThumbWidth = (serviceAdListView.getWidth() - 64)/3;

                postAdAdapter = new PostAdAdapter(EditServiceAdView.this);
                postAdAdapter.setCallback(EditServiceAdView.this);
                postAdAdapter.setData(items);
                serviceAdListView.setAdapter(postAdAdapter);

                serviceAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= 0) {
                            // curSearchItem and curIndex record which row was opened.
                            // onActivityResult writes the returned choice into curSearchItem.
                            SearchItem item = (SearchItem) items.values().toArray()[position];
                            curSearchItem = item;
                            curIndex = position;

                            // Any row with a non-empty key opens PostAdChildListView with its
                            // dataStr and the row itself, under request code 1.
                            if (!item.key.equals("")) {
                                String data = item.dataStr;

                                Intent intent = new Intent(EditServiceAdView.this, PostAdChildListView.class);
                                intent.putExtra("class", activity.getClass().getSimpleName());
                                intent.putExtra("data", item.dataStr);
                                intent.putExtra("item", item);

                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                });

                next_btn = (Button)findViewById(R.id.next_btn);

                next_btn.setText(getResources().getString(R.string.save));
                next_btn.setEnabled(true);

                next_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (items.size() < 1)
                        {
                            Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                        }
                        else {
                            // validateItems returns the first required row that is still unset and
                            // marks it "error". The adapter is refreshed so that mark shows before
                            // the toast names the field.
                            SearchItem item = validateItems(items);
                            if (item != null) { // error
                                postAdAdapter.notifyDataSetChanged();
                                String itemTitle = item.title.substring(0, item.title.length());
                                Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + itemTitle);
                            } else {
                                submitAd();
                            }
                        }
                    }
                });

                // Starting a photo gallery
                addPhotoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click while ImagePicker.isActive is true does nothing.
                        if (ImagePicker.isActive) return;

                        if (numOfUploadedImages < PHOTO_LIMIT) {
                            FlowLayout photoFlowLayout = (FlowLayout) v.getTag();
                            EditServiceAdView.this.photoFlowLayout = photoFlowLayout;

                            startMediaPicker();
                        }
                        else {
                            // At the limit only a toast is shown. The default text quotes both
                            // limits, 12 and 24; a premium ad gets the text with its own limit. If
                            // is_premium cannot be read, the exception skips the toast.
                            String alertMsg = getResources().getString(R.string.photo_cannot_more_than_premium, 12, 24);
                            try {
                                if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
                                    alertMsg = getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT);
                                }
                                Utilities.showToastMsg(activity, alertMsg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

                postAdAdapter.notifyDataSetChanged();
            }
        });
    }

    public View.OnClickListener addPhotoClickListener;

    /**
     * Requests Constants.PERMISSIONS first; on a grant, onRequestPermissionsResult calls this
     * method again. The picker may select at most the remaining slots, for example 12 - 5 = 7 when
     * five thumbnails are shown. Its result comes back under request code 13.
     */
    public void startMediaPicker()
    {
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS))
        {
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
                    // The premium option is offered only when the cached products map has the key
                    // "22" and the ad's is_premium is 0. A missing is_premium throws, and the
                    // option stays off.
                    if (app.getMapData("products").containsKey(String.valueOf(22))
                            && adObject.getInt("is_premium") == 0) {
                        config.setIsAvailablePremium(true);
                    }
                } catch (JSONException e) {
                }
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);

                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker();
                } else {
                    Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_occured_please_try_again));
                }
                return;
            }
        }
    }

    /**
     * Adds the downloaded server thumbnails only when no new photo is queued and the shown count
     * is zero. It also stores the layout that later addPhoto calls use.
     */
    public void addInitialPhotos(FlowLayout photoFlowLayout){
        this.photoFlowLayout = photoFlowLayout;
        if (photosToSubmit.size() < 1 && numOfUploadedImages < 1) {
            for (int i = 0; i < photosInitialBitmaps.size(); i++) {
                addPhoto(photosInitialBitmaps.get(i), photosInitialIds.get(i));
            }
        }
    }

    /**
     * Inflates one thumbnail with a delete button and needs photoFlowLayout set beforehand. For a
     * server photo, id is its server id and becomes the button's view id. A new photo gets NO_ID
     * instead and is queued in photosToSubmit.
     */
    public void addPhoto(Bitmap bmp, String id){
        final View itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);

        photoFlowLayout.setGravity(Gravity.LEFT);

        LinearLayout addPhotoLayout = (LinearLayout)photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams alp = addPhotoLayout.getLayoutParams();
        alp.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(alp);

        // set item content in view
        ImageView image = (ImageView) itemView.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams ilp = image.getLayoutParams();
        ilp.width = photoThumbWidth;
        image.setLayoutParams(ilp);

        image.setImageBitmap(bmp);

        ImageButton deleteBtn = (ImageButton)itemView.findViewById(R.id.deleteThumb_btn);
        // The bitmap is the button's tag, so the click handler can remove that same bitmap from
        // photosToSubmit.
        deleteBtn.setTag(bmp);

        if (id != null) { // this is old
            deleteBtn.setId(Integer.valueOf(id));
        } else {
            deleteBtn.setId(View.NO_ID);
            photosToSubmit.add(bmp);
        }

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int photoId = v.getId();

                // NO_ID is -1, so only server photos with positive ids are queued for deletion.
                // For a server photo, photosToSubmit.remove finds nothing and the list is
                // unchanged.
                if(photoId > 0){
                    photoIdsToDelete.add(photoId);
                }

                photoFlowLayout.removeView(itemView);
                --numOfUploadedImages;
                photosToSubmit.remove(v.getTag());
                postAdAdapter.notifyDataSetChanged();

                // The layout returns to centered gravity once the last thumbnail is gone.
                if (numOfUploadedImages == 0){
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(itemView);

        ++numOfUploadedImages;
    }

    /**
     * Sends DELETE for one server image and runs the callback on every outcome. Failures also show
     * a dialog, so the caller's counter advances either way and the save chain continues.
     */
    private void deleteImage(Integer imageId, final EditCommercialAdView.DeleteImageCallback callback){
        ApiRestClient.delete("/services/"+ad_id+"/images/"+imageId, null, new JsonHttpResponseHandler(){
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
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        });
    }

    /**
     * Sends every queued new photo in one multipart POST as file[0], file[1] and so on. The list
     * is reversed in place first, so the most recently added photo goes as file[0]. Every response
     * path, success or failure, goes on to getUpdatedAd.
     */
    public void uploadPhotos(){
        RequestParams params = new RequestParams();
        int pos = 0;

        if (photosToSubmit.size() > 0){
            Collections.reverse(photosToSubmit);
        }

        for (Bitmap part : photosToSubmit) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Each bitmap is encoded as JPEG at quality 100 into a memory buffer before the
            // request is sent.
            part.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            params.put("file[" + pos + "]", new ByteArrayInputStream(byteArray) );

            ++pos;
        }

        ApiRestClient.postPhotos("/services/"+ad_id+"/images", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Both branches refetch the ad, so the result of the upload does not change
                    // what happens next.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        getUpdatedAd();
                    } else {
                        getUpdatedAd();
                    }
                } catch (JSONException e) {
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
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                getUpdatedAd();
                progressDialog.hide();
            }
        });
    }

    /**
     * Save stays disabled for the whole chain, and each error path enables it again. At least one
     * phone must be checked. After a successful PATCH the steps run in order: deletions, then
     * uploads, then getUpdatedAd, each starting only after the previous one completes.
     */
    public void submitAd(){
        next_btn.setEnabled(false);

        if (phones.size() < 1){
            Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        }

        progressDialog.show();

        ApiRestClient.patchJsonBody("/services", postParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // A success reply must contain a "data" object. If it is missing, the
                        // JSONException path shows the post error.
                        response.getJSONObject("data");

                        if (photoIdsToDelete.size() > 0){
                            // Deletions run in parallel. Each callback compares the counter to
                            // size - 1 before incrementing, so only the last callback to arrive
                            // continues the chain. With three ids, the callbacks see 0, 1 and 2,
                            // and the third moves on to upload or refetch.
                            photoDeletedCounter = 0;

                            for (int i=0; i<photoIdsToDelete.size(); i++){
                                deleteImage(photoIdsToDelete.get(i), new EditCommercialAdView.DeleteImageCallback() {
                                    @Override
                                    public void doExecute() {
                                        if (photoDeletedCounter == photoIdsToDelete.size()-1){
                                            if (photosToSubmit.size() > 0) {
                                                uploadPhotos();
                                            } else {
                                                getUpdatedAd();
                                            }
                                        }

                                        ++photoDeletedCounter;
                                    }
                                });
                            }
                        }
                        else if (photosToSubmit.size() > 0) {
                            uploadPhotos();
                        } else {
                            getUpdatedAd();
                        }
                    } else {
                        Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        next_btn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // An error body with outcome "error" shows its data.user_message, or a fixed fallback
            // text when that field is absent. Any other body shows no dialog, but Save is still
            // enabled again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String msg = "Ошибка регистрации";
                        if (data != null && data.has("user_message"))
                            msg = data.getString("user_message");
                        Utilities.showDialog(activity, msg);
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.error_post_ad));
                }

                progressDialog.hide();
                next_btn.setEnabled(true);
            }
        });
    }

    /**
     * Counts finished deletion callbacks for submitAd and is reset to 0 before each batch.
     */
    private int photoDeletedCounter;

    /**
     * Refetches the ad with no_counter=1. On success it builds the client form with ServiceObj,
     * returns it with isEditSuccess true and RESULT_OK, and closes the screen. A reply without a
     * success outcome only hides the dialog, and the screen stays open.
     */
    private void getUpdatedAd(){
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("no_counter", "1");

        ApiRestClient.getRaw("/public/services/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String msg = getResources().getString(R.string.edit_ad_success_msg);
                        Utilities.showToastMsg(EditServiceAdView.this, msg);

                        JSONObject newAd = new ServiceObj(app).build(response.getJSONObject("data"));
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("data", newAd.toString());
                        returnIntent.putExtra("isEditSuccess", true);

                        setResult(Activity.RESULT_OK, returnIntent);

                        finish();
                    }
                } catch (JSONException e) {
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditServiceAdView.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    private void setPageTitle(){
        // Reports this screen to the analytics object inherited from BaseActivity; onResume
        // reports it again.
        mFirebaseAnalytics.setCurrentScreen(EditServiceAdView.this, "Редактировать объявление (услуги)", null);
    }

    private void submitComplete(String msg){
        Utilities.signInToggle(getContentResolver());
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // go to my ads view
                        Intent intent = new Intent(EditServiceAdView.this, MyAdsView.class);
                        startActivity(intent);

                        finish();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13 && resultCode == Activity.RESULT_OK){
            ArrayList<Uri> mResults = data.getParcelableArrayListExtra("image_uris");
            ArrayList<Bitmap> photos = Utilities.convertUriToBitmap(activity, mResults, data);
            if (photos != null && photos.size() > 0) {
                for (Bitmap photo : photos) {
                    // Each picked bitmap becomes a new thumbnail queued for upload. The count is
                    // not checked here because the picker was limited to the remaining slots.
                    addPhoto(photo, null);
                }
            }
        } else if (resultCode == RESULT_OK && data.hasExtra("phone")) {
            String phone = data.getExtras().getString("phone");
            // A newly added phone is checked at once: it joins phones and postParams, and its row
            // gets dataStr "1".
            phones.add(phone);
            JSONArray newPhones = new JSONArray(phones);

            try {
                postParams.put("phone", newPhones);
            } catch (JSONException e) {
            }

            // The add-phone row is removed and put again so it stays last in the map's order,
            // after the new phone row.
            items.remove("addphone");

            SearchItem item = new SearchItem(phone, phone, "", 15, "phone_"+phoneKey, true, 0, false);
            item.dataStr = "1";
            items.put("phone_"+phoneKey, item);
            phoneKey++;

            item = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
            items.put("addphone", item);

            postAdAdapter.notifyDataSetChanged();
        } else if(resultCode == RESULT_OK && data.hasExtra("data")){
            try{
                JSONObject childData = new JSONObject(data.getExtras().getString("data"));

                // The picked entry's name becomes the row text, and its id goes into postParams
                // under the row key, for example "region" gets the chosen region id.
                curSearchItem.description = childData.getString("name");
                curSearchItem.valStatus = "normal";

                if (data.hasExtra("selectedIndex")){
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                }

                if (data.hasExtra("selectedSegment")){
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));
                }

                // update next section if this is regions and regions.towns
                if (curSearchItem.key == "region" && childData.has("towns")) {
                    SearchItem townsSearchItem = items.get("town");
                    JSONArray towns = new JSONArray(childData.getString("towns"));
                    // The town row gets the new region's towns and selectedIndex -1, so
                    // validateItems requires a new town pick. postParams keeps the old town id
                    // until that pick is made.
                    if (townsSearchItem != null && towns.length() > 0) {
                        townsSearchItem.dataStr = towns.toString();
                        townsSearchItem.description = getResources().getString(R.string.choose);
                        townsSearchItem.selectedIndex = -1;
                        townsSearchItem.isEnabled = true;
                        townsSearchItem.valStatus = "normal";
                    }
                }

                postParams.put(curSearchItem.key, childData.getString("id"));

                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException e){

            }
        }
    }

    @Override
    public void itemPressed(String key, String data) {
        if (key.equalsIgnoreCase("name") || key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name")){
            SearchItem item = items.get(key);
            item.dataStr = data;
            item.extraDataStr = data;

            if (data.length() > 0){
                item.selectedIndex = 0;
                item.valStatus = "normal";
            }
            else {
                item.selectedIndex = -1;
            }
        }
        else if (key.contains("phone") && !key.equals("addphone")) {
            try {
                JSONObject phone = new JSONObject(data);

                boolean checked = (boolean)phone.get("checked");
                String phoneVal = phone.getString("val");

                if (checked){
                    phones.add(phoneVal);
                }
                else {
                    // Unchecking removes the first matching number from phones. The "phone" array
                    // in postParams is then rebuilt from the list.
                    phones.remove(phoneVal);
                }

                SearchItem item = items.get(key);

                if (item != null) {
                    item.dataStr = "";
                }

                if (item != null && checked){
                    item.dataStr = "1";
                }

                try {
                    JSONArray newPhones = new JSONArray(phones);
                    postParams.put("phone", newPhones);
                } catch (JSONException e) {
                }
                // Clearing data keeps the raw checkbox JSON from being stored in postParams under
                // the phone_N key.
                data = "";
            } catch (JSONException e) {
            }
        }
        else if(key.equalsIgnoreCase("addphone")){
            Intent intent = new Intent (this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, 1);
        }

        // Any non-empty text left is stored under the row key, which is how name and description
        // edits reach the PATCH body.
        if (data != ""){
            try {
                postParams.put(key, data);
            } catch (JSONException e){

            }
        }
    }

    @Override
    public void itemPressed(String key, JSONArray data) {
        try {
            postParams.put(key, data);
        } catch (JSONException e){

        }
    }

    @Override
    public void updateItem(String key, String data, String segment) {
        if (items.containsKey(key)){
            SearchItem item = items.get(key);

            item.description = data;
            item.dataStr = segment;
            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a phone row keyed phone_N, then puts the add-phone row and a blank "empty" row again so
     * both stay at the end. The new row has no dataStr, and the number is not added to phones.
     */
    public void addPhone(String phoneVal) {
        items.remove("empty");
        items.remove("addphone");

        SearchItem item = new SearchItem(phoneVal, phoneVal, "", 15, "phone_"+phoneKey, true, 0, false);
        items.put("phone_"+phoneKey, item);

        item = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", item);

        item = new SearchItem("", "", "", 0, "empty", false, 0, false);
        items.put("empty", item);

        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Both the toolbar navigation and the back key land here. The screen closes without setResult,
     * so the caller receives RESULT_CANCELED.
     */
    public void backButtonPressed(){
        finish();
    }

    /**
     * Walks the rows in display order. It returns the first row that isRequired, is not "empty"
     * and has selectedIndex below 0, after marking it "error". Null means every required row is
     * set.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items){
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            SearchItem value = entry.getValue();

            if (value.isRequired && value.key != "empty" && value.selectedIndex < 0){
                value.valStatus = "error";
                return value;
            }
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(EditServiceAdView.this, "Редактировать объявление (услуги)", null);
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
