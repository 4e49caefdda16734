/*
 * Builds and submits a spare-part ad form. onCreate fills the ordered items map with one
 * SearchItem row per field, adds tire rows for type_id 31 or wheel rows for type_id 32, and puts
 * default values into the static postParams JSON that becomes the request body. Tapping a row
 * opens a picker with request code 1. Its result returns to onActivityResult, which updates the
 * current row and postParams. Text, price, currency and phone edits arrive through the adapter
 * callbacks. Photos from the image picker (request code 13) become thumbnails in a FlowLayout.
 * Submit validates the required rows, posts postParams to "/ads" and, if there are photos, uploads
 * them before submitComplete moves on to the paid-services screen.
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.libs.ImagePicker;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.mashinakg.base.BaseActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPartAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback {

    public static SharedData app;
    /**
     * Set to the running instance in onCreate. Used as the context for toasts and dialogs, and its
     * simple class name is sent to PostAdChildListView.
     */
    public static Activity activity;
    /**
     * Request body for the new ad. onCreate seeds it with defaults, every picker result and
     * adapter callback writes into it, and submitAd posts it as it stands.
     */
    public static JSONObject postParams;
    /**
     * Number of thumbnails currently shown. The add-photo listener caps it at 12, and
     * startMediaPicker uses it to size the picker's remaining selection.
     */
    public int numOfUploadedImages = 0;
    /**
     * Bitmaps to upload once the ad exists. addPhoto appends to it and each thumbnail's delete
     * button removes its own bitmap, so it stays in step with the thumbnails.
     */
    public ArrayList<Bitmap> photos;
    public ArrayList<Bitmap> photosToSubmit;
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<Integer> photoIdsToDelete;
    public ArrayList<String> photosInitialIds;
    public View.OnClickListener addPhotoClickListener;
    public JSONObject adObject;
    private Drawable closeDrawable, backDrawable;
    private Toolbar toolbar;
    private Uri mCropImageUri;
    private CustomViewPager mPager;
    private PostAdAdapter postAdAdapter;
    private ListView serviceAdListView;
    private FlowLayout photoFlowLayout;
    private Button next_btn;
    private PostAdPagerAdapter mPagerAdapter;
    /**
     * Rows shown by PostAdAdapter, in insertion order. The item click listener turns a list
     * position into a row by indexing this map's values, so the order matters.
     */
    private LinkedHashMap<String, SearchItem> items, originalItems;
    private LinkedHashMap<String, String> filterQuery;
    private ArrayList<String> dependencyQuery;
    private CustomProgressDialog progressDialog;
    /**
     * type_id comes from the launching intent. It selects the tire or wheel rows and is forwarded
     * to the paid-services screen.
     */
    private int type_id, curIndex, photoDeletedCounter;
    private boolean isAutoLoadAdComplete;
    private JSONObject searchApiResponse, postJsonData;
    /**
     * The row whose picker was opened last. onActivityResult writes a picked value into it, so it
     * must be set before startActivityForResult is called.
     */
    private SearchItem curSearchItem;
    private View curView;
    /**
     * Ordered chain of dependent keys. Choosing a key clears every key after it, so picking a make
     * resets the model.
     */
    private String[] dependencyKeys = {"make", "model",};
    private String ad_id;
    /**
     * photoThumbWidth is measured after layout. phoneKey is a counter that gives each phone row a
     * unique key (phone_0, phone_1, …) that stays unique when phones are added later.
     */
    private int photoThumbWidth, phoneKey;

    /**
     * Phones that will be sent with the ad. Checkbox toggles and newly added phones change it, and
     * submitAd refuses to post while it is empty.
     */
    private List<String> phones;

    /**
     * Sets up the toolbar, builds the default rows and postParams, binds the adapter and installs
     * the click listeners. The rows must exist before postAdAdapter.setData is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.new_ad));
        activity = this;
        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(20);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(20);

        setContentView(R.layout.content_post_service_ad_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both the toolbar's close icon and the hardware back button end in backButtonPressed,
        // which finishes without keeping any input.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        photos = new ArrayList<>();
        photosToSubmit = new ArrayList<>();
        photosInitialBitmaps = new ArrayList<>();
        photosInitialIds = new ArrayList<>();
        photoIdsToDelete = new ArrayList<>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();
        app = (SharedData) getApplication();
        phones = app.getPhones();
        originalItems = new LinkedHashMap<>();

        filterQuery = new LinkedHashMap<>();
        dependencyQuery = new ArrayList<>();

        postParams = new JSONObject();
        isAutoLoadAdComplete = false;

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which adds neither the tire rows nor the wheel
        // rows.
        type_id = intent.getIntExtra("type_id", 0);
        setPageTitle();

        //Add data to postParams
        try {
            // source is always sent as the fixed string "1".
            postParams.put("type_id", type_id);
            postParams.put("source", "1");
            items = new LinkedHashMap<>();
            SearchItem item1 = new SearchItem(getResources().getString(R.string.part_name), getResources().getString(R.string.part_name) + " *", "", 10, "name", true, 0, true);
            items.put("name", item1);

            SearchItem item2 = new SearchItem(getResources().getString(R.string.part_description), getResources().getString(R.string.part_description) + " *", "", 6, "description", true, 0, true);
            items.put("description", item2);

            SearchItem mapItem = new SearchItem(getResources().getString(R.string.make), getResources().getString(R.string.make), getResources().getString(R.string.choose), 0, "make", true, 0, false);
            items.put("make", mapItem);

            SearchItem modelItem = new SearchItem(getResources().getString(R.string.model), getResources().getString(R.string.model), "", 0, "model", false, 0, false);
            items.put("model", modelItem);

            //Tires or wheels
            if (type_id == 31) {
                SearchItem tire_type = new SearchItem(getResources().getString(R.string.tire_type), getResources().getString(R.string.tire_type) + " *", "", 0, "tire_type", true, -1, true);
                items.put("tire_type", tire_type);
                SearchItem tire_width = new SearchItem(getResources().getString(R.string.tire_width), getResources().getString(R.string.tire_width) + " *", "", 0, "tire_width", true, -1, true);
                items.put("tire_width", tire_width);
                SearchItem tire_height = new SearchItem(getResources().getString(R.string.tire_height), getResources().getString(R.string.tire_height) + " *", "", 0, "tire_height", true, -1, true);
                items.put("tire_height", tire_height);
                SearchItem tire_size = new SearchItem(getResources().getString(R.string.diameter), getResources().getString(R.string.diameter) + " *", "", 0, "tire_size", true, -1, true);
                items.put("tire_size", tire_size);
            } else if (type_id == 32) {
                SearchItem wheel_type = new SearchItem(getResources().getString(R.string.wheel_type), getResources().getString(R.string.wheel_type) + " *", "", 0, "wheel_type", true, -1, true);
                items.put("wheel_type", wheel_type);
                SearchItem wheel_size = new SearchItem(getResources().getString(R.string.diameter), getResources().getString(R.string.diameter) + " *", "", 0, "wheel_size", true, -1, true);
                items.put("wheel_size", wheel_size);
                SearchItem wheel_pcd = new SearchItem(getResources().getString(R.string.wheel_pcd), getResources().getString(R.string.wheel_pcd) + " *", "", 0, "wheel_pcd", true, -1, true);
                items.put("wheel_pcd", wheel_pcd);
            }

            SearchItem item6 = new SearchItem(getResources().getString(R.string.photo), getResources().getString(R.string.photo), "", 4, "photo", true, 0, false);
            items.put("photo", item6);

            SearchItem item7 = new SearchItem(getResources().getString(R.string.youtube_link), getResources().getString(R.string.youtube_link), "", 14, "video_url", true, 0, false);
            items.put("video_url", item7);

            // Region defaults to the first map entry, and its id goes straight into postParams so
            // a region is sent even if the user never opens the picker. An empty map makes get(0)
            // throw JSONException. The outer catch then skips every later row, including currency,
            // price and phones.
            JSONArray mapValuesArray2 = new JSONArray(app.getMapData("region").values());
            JSONObject firstRegion = (JSONObject) mapValuesArray2.get(0);
            SearchItem regionItem = new SearchItem(getResources().getString(R.string.region), getResources().getString(R.string.region) + " *", firstRegion.getString("name"), 0, "region", true, 0, true);
            regionItem.dataStr = mapValuesArray2.toString();
            items.put(regionItem.key, regionItem);
            postParams.put("region", firstRegion.getString("id"));
            // The town row is added only when the first region has towns. onActivityResult can
            // insert it later, right after region, when a region with towns is picked.
            if (firstRegion.has("towns")) {
                JSONArray townValuesArray = new JSONArray(firstRegion.getString("towns"));
                JSONObject firstTown = (JSONObject) townValuesArray.get(0);
                SearchItem townItem = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", firstTown.getString("name"), 0, "town", true, 0, true);
                items.put("town", townItem);
                townItem.dataStr = townValuesArray.toString();
                postParams.put("town", firstTown.getString("id"));
            }

            // Condition, featured option and comment permission each sit in their own try, so a
            // missing or short list drops only that row.
            JSONArray mapValuesArray3 = new JSONArray(app.getMapData("parts_condition").values());
            try {
                JSONObject firstCondition = (JSONObject) mapValuesArray3.get(0);
                SearchItem conditionItem = new SearchItem(getResources().getString(R.string.condition), getResources().getString(R.string.condition), firstCondition.getString("name"), 0, "condition", true, 0, false);
                conditionItem.dataStr = mapValuesArray3.toString();
                items.put(conditionItem.key, conditionItem);
                postParams.put("condition", firstCondition.getString("id"));
            } catch (JSONException ex) {
            }

            JSONArray featureOptionsArray = new JSONArray(app.getMapData("featured_option").values());
            try {
                JSONObject firstFeature = (JSONObject) featureOptionsArray.get(0);
                postParams.put("featured_option", firstFeature.getString("id"));
                SearchItem featureItem = new SearchItem(getResources().getString(R.string.featured_option), getResources().getString(R.string.featured_option), firstFeature.getString("name"), 0, "featured_option", true, 0, false);
                featureItem.dataStr = featureOptionsArray.toString();
                items.put(featureItem.key, featureItem);
            } catch (JSONException ex) {
            }

            JSONArray commentAllowedArray = new JSONArray(app.getMapData("comment_allowed").values());
            try {
                // The third entry is the default here. With fewer than three entries, get(2)
                // throws and no comment row or postParams value is added.
                JSONObject defaultCommentAllowed = (JSONObject) commentAllowedArray.get(2);
                SearchItem commentItem = new SearchItem(getResources().getString(R.string.who_can_comment), getResources().getString(R.string.who_can_comment), defaultCommentAllowed.getString("name"), 0, "comment_allowed", true, 2, true);
                commentItem.dataStr = commentAllowedArray.toString();
                items.put(commentItem.key, commentItem);
                postParams.put("comment_allowed", defaultCommentAllowed.getString("id"));
            } catch (JSONException ex) {
            }

            SearchItem currencyItem = new SearchItem(getResources().getString(R.string.currency_on), getResources().getString(R.string.currency_on) + " *", "", 5, "currency", true, 0, true);
            // A segment of -1 means no currency is chosen until itemPressed receives
            // "currency_id".
            currencyItem.selectedSegment = -1;
            items.put("currency", currencyItem);
            currencyItem.dataStr = app.getMapData("currency").values().toString();

            SearchItem priceItem = new SearchItem(getResources().getString(R.string.price), getResources().getString(R.string.price), "", 13, "price", true, 0, true);
            items.put("price", priceItem);

            //Phone part
            try {
                List<String> phonesTmp = app.getPhones();

                phoneKey = 0;
                for (int i = 0; i < phonesTmp.size(); i++) {
                    String phone = phonesTmp.get(i);

                    SearchItem phoneItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
                    phoneItem.dataStr = "1";
                    items.put("phone_" + phoneKey, phoneItem);
                    phoneKey++;
                }
                JSONArray phoneArray = new JSONArray(phonesTmp);
                postParams.put("phone", phoneArray);

                // The add-phone row follows the phone rows, and the empty row is always kept last.
                // addPhone removes and re-appends both so that order survives new phones.
                SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
                items.put("addphone", addPhoneItem);
            } catch (JSONException ex) {

            }

            // Blank trailing row. validateItems skips it by key.
            SearchItem emptyItem = new SearchItem("", "", "", 0, "empty", false, 0, false);
            items.put(emptyItem.key, emptyItem);
        } catch (JSONException e) {
        }

        serviceAdListView = findViewById(R.id.service_ad_list);
        // Runs after the list is laid out, so getWidth is known. For example, a width of 1080
        // gives (1080 - 64) / 3 = 338.
        serviceAdListView.post(new Runnable() {
            @Override
            public void run() {
                // Three thumbnails per row once the list has been laid out
                photoThumbWidth = (serviceAdListView.getWidth() - 64) / 3;
            }
        });

        postAdAdapter = new PostAdAdapter(this);
        postAdAdapter.setCallback(this);
        postAdAdapter.setData(items);
        serviceAdListView.setAdapter(postAdAdapter);

        serviceAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the map's iteration order. This works only while the
                // adapter lists rows in that same order.
                if (position >= 0) {
                    final SearchItem item = (SearchItem) items.values().toArray()[position];
                    curSearchItem = item;
                    curIndex = position;

                    if (!item.key.equals("")) {
                        Intent intent = null;
                        // The make picker uses ListSegmentedView with its own fixed type_id 1, not
                        // this screen's type_id.
                        if (item.key.equals("make")) {
                            intent = new Intent(PostPartAdView.this, ListSegmentedView.class);
                            intent.putExtra("type", "get");
                            intent.putExtra("type_id", 1);
                        } else if (item.key.equals("tire_type") || item.key.equals("tire_width") || item.key.equals("tire_height") || item.key.equals("tire_size")
                                || item.key.equals("wheel_type") || item.key.equals("wheel_size") || item.key.equals("wheel_pcd")) {
                            JSONArray itemArray = new JSONArray(app.getMapData(item.key).values());
                            intent = new Intent(PostPartAdView.this, PostAdChildListView.class);
                            intent.putExtra("class", PostPartAdView.activity.getClass().getSimpleName());
                            intent.putExtra("data", itemArray.toString());
                        } else {
                            // Every other row passes its own dataStr as the option list, such as
                            // the region or town JSON arrays or the model list set after a make is
                            // chosen.
                            intent = new Intent(PostPartAdView.this, PostAdChildListView.class);
                            intent.putExtra("class", PostPartAdView.activity.getClass().getSimpleName());
                            intent.putExtra("data", item.dataStr);
                        }
                        intent.putExtra("item", item);
                        // All row pickers share request code 1. onActivityResult tells them apart
                        // by the "phone" or "data" extra, not by the code.
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setText(getResources().getString(R.string.submit));
        next_btn.setEnabled(true);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.size() < 1) {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                } else {
                    // Validation stops at the first required row in map order with no value. That
                    // row is marked "error", and redrawing the list shows its state before the
                    // toast names it.
                    SearchItem invalidItem = validateItems(items);
                    if (invalidItem != null) {
                        postAdAdapter.notifyDataSetChanged();
                        String invalidItemName = invalidItem.title.substring(0, (invalidItem.title.length()));
                        Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + invalidItemName);
                    } else {
                        submitAd();
                    }
                }
            }
        });

        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the picker is already open.
                if (ImagePicker.isActive) return;
                if (PostPartAdView.this.numOfUploadedImages < 12) {
                    // The tapped view carries its FlowLayout as a tag. addPhoto adds later
                    // thumbnails to that layout, so it must be captured before the picker opens.
                    photoFlowLayout = (FlowLayout) v.getTag();
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 12));
                }
            }
        };
    }

    /**
     * Requests the permissions first, with code 123, and reopens itself from
     * onRequestPermissionsResult. The selection limit is the remaining slots: with 5 photos
     * already added, up to 7 more can be picked. The result arrives with code 13.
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
                config.setSelectionLimit(12 - numOfUploadedImages);
                config.setPhotoUploadLimit(12);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(PostPartAdView.this, ImagePickerActivity.class);
                startActivityForResult(intent, 13);
            } catch (SecurityException ex) {
                Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked before the picker is retried.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Appends the bitmap, inflates a thumbnail sized to photoThumbWidth and widens the add-photo
     * tile to match. Gravity switches to left while thumbnails exist and back to center when the
     * count drops to zero.
     */
    public void addPhoto(final Bitmap mBitmap) {
        photos.add(mBitmap);

        final View photo_thumb_item = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);
        LinearLayout addPhotoLayout = (LinearLayout) photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams layoutParams = addPhotoLayout.getLayoutParams();
        layoutParams.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(layoutParams);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView photoThumb = (ImageView) photo_thumb_item.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams layoutParams1 = photoThumb.getLayoutParams();
        layoutParams1.width = photoThumbWidth;
        photoThumb.setLayoutParams(layoutParams1);
        photoThumb.setImageBitmap(mBitmap);

        ImageButton deleteThumb_btn = (ImageButton) photo_thumb_item.findViewById(R.id.deleteThumb_btn);
        // The delete button holds its bitmap as a tag, so removing it from photos takes out that
        // same bitmap.
        deleteThumb_btn.setTag(mBitmap);
        deleteThumb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                photoFlowLayout.removeView(photo_thumb_item);
                PostPartAdView.this.numOfUploadedImages--;
                PostPartAdView.this.photos.remove(v.getTag());
                if (PostPartAdView.this.numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photo_thumb_item);
        numOfUploadedImages++;
    }

    /**
     * Encodes each non-null photo as JPEG at quality 100 into parts file[0], file[1] and so on.
     * The index grows only for non-null photos, so the part names have no gaps. Every response
     * path calls submitComplete. Only a JSON object without outcome "success", or one that fails
     * to parse, adds the network warning to the message.
     */
    public void uploadPhotos(String ad_id, final String message, final String ad_slug) {
        RequestParams params = new RequestParams();

        // Reverses photos in place, so the upload order is the reverse of the order they were
        // added.
        if (photos.size() > 0)
            Collections.reverse(photos);

        int i = 0;
        for (Bitmap pic : photos) {
            if (pic != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                pic.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                params.put("file[" + i + "]", new ByteArrayInputStream(byteArray));
                i++;
            }
        }

        String imagesUrl = "/ads/" + ad_id + "/images";
        ApiRestClient.postPhotos(imagesUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        submitComplete(message, ad_slug);
                    } else {
                        submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                    }
                } catch (JSONException e) {
                    submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }
        });
    }

    /**
     * The button stays disabled while the request runs to block a second post, and every error
     * path turns it back on. On success, a returned token is stored and the user is marked as
     * signed in. Then either the photos are uploaded or submitComplete runs at once.
     */
    public void submitAd() {
        next_btn.setEnabled(false);
        //Check for phone
        if (phones.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        }

        progressDialog.show();
        String userDataSync = "/ads";
        ApiRestClient.postJsonBody(userDataSync, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        String result = response.getString("outcome");
                        if (result.equals("success")) {
                            JSONObject jsonData = response.getJSONObject("data");
                            String message = getResources().getString(R.string.post_ad_success_msg);

                            if (jsonData.has("token")) {
                                String token = jsonData.getString("token");
                                app.saveStringToPref("token", token);
                                JSONObject userObj = app.parseTokenToJson(token);
                                app.setUserObjectWithToken(userObj, token);
                                SharedData.isLoggedIn = true;
                            }
                            // Photo upload needs the ad_id from this response, so it can only
                            // start after the ad has been created. uploadPhotos hides the progress
                            // dialog itself.
                            if (photos.size() > 0) {
                                Utilities.showToastMsg(activity, getResources().getString(R.string.photo_loading));
                                uploadPhotos(jsonData.getString("ad_id"), message, jsonData.getString("slug"));
                            } else {
                                progressDialog.dismiss();
                                submitComplete(message, jsonData.getString("slug"));
                            }
                            return;
                        }
                    }
                    // Reached when the response has no outcome or an outcome other than "success".
                    Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                } catch (JSONException e) {
                    Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // Shows the server's user_message when the outcome is "error", and a fixed fallback
            // text when data has none. A missing data object throws and shows the generic error.
            // Any other outcome shows nothing, but the button is still turned back on.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.has("outcome")) {
                        String result = errorResponse.getString("outcome");
                        if (result.equals("error")) {
                            JSONObject jsonData = errorResponse.getJSONObject("data");
                            String user_message = "Ошибка регистрации";
                            if (jsonData != null && jsonData.has("user_message")) {
                                user_message = jsonData.getString("user_message");
                            }
                            Utilities.showDialog(PostPartAdView.activity, user_message);
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(PostPartAdView.this, getResources().getString(R.string.error_post_ad));
                }
                next_btn.setEnabled(true);
                progressDialog.hide();
            }
        });
    }

    /**
     * Stores 3 as the selected My Ads segment, opens AddPaidServicesActivity with the slug,
     * type_id and message, and finishes so that back does not return to the submitted form.
     */
    private void submitComplete(String message, final String ad_slug) {
        Utilities.signInToggle(getContentResolver());
        app.saveIntToPref("my_ads_selected_segment", 3);
        Intent intent = new Intent(PostPartAdView.this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", ad_slug);
        intent.putExtra("type_id", type_id);
        intent.putExtra("msg", message);
        startActivity(intent);
        finish();
    }

    /**
     * Reports this screen's name to Firebase Analytics. It does not change the visible title.
     */
    private void setPageTitle() {
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление (запчасти)", null);
    }

    /**
     * Handles three kinds of result. Code 13 brings picked images. A result with a "phone" extra
     * comes from the add-phone screen. A result with a "data" extra is a row choice applied to
     * curSearchItem. The phone check runs before the data check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> image_uris = intent.getParcelableArrayListExtra("image_uris");
            final ArrayList<Bitmap> photos_tmp = Utilities.convertUriToBitmap(activity, image_uris, intent);
            if (photos_tmp != null && photos_tmp.size() > 0) {
                for (Bitmap photo : photos_tmp) {
                    addPhoto(photo);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && intent.hasExtra("phone")) {
            Bundle extras = intent.getExtras();
            String phoneTmp = extras.getString("phone");
            phones.add(phoneTmp);
            JSONArray phoneArray = new JSONArray(phones);
            try {
                postParams.put("phone", phoneArray);
            } catch (JSONException e) {
            }
            addPhone(phoneTmp);
        } else if (resultCode == Activity.RESULT_OK && intent.hasExtra("data")) {
            try {
                Bundle extras = intent.getExtras();
                String extraData = extras.getString("data");
                JSONObject jsonObject = new JSONObject(extraData);
                // data is a JSON object whose name is shown on the row and whose id is stored in
                // postParams under the row's key at the end of this branch.
                curSearchItem.description = jsonObject.getString("name");
                curSearchItem.valStatus = "normal";
                if (intent.hasExtra("selectedIndex")) {
                    curSearchItem.selectedIndex = Integer.valueOf(intent.getStringExtra("selectedIndex"));
                }
                if (intent.hasExtra("selectedSegment")) {
                    curSearchItem.selectedSegment = Integer.valueOf(intent.getStringExtra("selectedSegment"));
                }
                if (curSearchItem.key == "make") {
                    // Choosing a make clears the model row and its postParams value first. The
                    // model row is enabled with the new list only when the make carries a
                    // non-empty models array. Otherwise it stays cleared and disabled.
                    updateDependency(curSearchItem);
                    if (jsonObject.has("models")) {
                        SearchItem modelItem = items.get("model");
                        JSONArray newModels = new JSONArray(jsonObject.getString("models"));
                        if (newModels.length() > 0) {
                            modelItem.description = getResources().getString(R.string.choose);
                            modelItem.dataStr = newModels.toString();
                            modelItem.isEnabled = true;
                            modelItem.valStatus = "normal";
                        }
                    }
                } else if (curSearchItem.key == "region") {
                    if (jsonObject.has("towns")) {
                        SearchItem townItem = items.get("town");
                        JSONArray newTowns = new JSONArray(jsonObject.getString("towns"));
                        if (newTowns.length() > 0) {
                            if (townItem == null) {
                                townItem = new SearchItem(getResources().getString(R.string.town), getResources().getString(R.string.town) + " *", "", 0, "town", true, 0, true);
                                // A LinkedHashMap cannot insert in the middle, so the map is
                                // rebuilt in a copy with town right after region and then poured
                                // back into items.
                                LinkedHashMap<String, SearchItem> reordered = new LinkedHashMap<>();
                                for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
                                    reordered.put(entry.getKey(), entry.getValue());
                                    if (entry.getKey().equals("region")) reordered.put("town", townItem);
                                }
                                items.clear();
                                items.putAll(reordered);
                            }
                            townItem.dataStr = newTowns.toString();
                            townItem.description = getResources().getString(R.string.choose);
                            // The old town id stays in postParams until a new town is chosen. A
                            // required town with selectedIndex -1 makes validation stop submission
                            // until then.
                            townItem.selectedIndex = -1;
                            townItem.isEnabled = true;
                            townItem.isRequired = true;
                            townItem.valStatus = "normal";
                        } else if (townItem != null) {
                            townItem.dataStr = newTowns.toString();
                            townItem.description = "";
                            townItem.selectedIndex = -1;
                            townItem.isEnabled = false;
                            townItem.isRequired = false;
                            townItem.valStatus = "normal";
                            postParams.remove("town");
                        }
                    }
                }
                postParams.put(curSearchItem.key, jsonObject.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Rows use selectedIndex as their filled marker: 0 when text is present and -1 when empty,
     * which validateItems checks. Apart from phone toggles, the value is also stored in postParams
     * under the same key.
     */
    @Override
    public void itemPressed(String key, String val) {
        try {
            if (key.equalsIgnoreCase("name") || key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name")) {
                final SearchItem item = items.get(key);
                item.dataStr = val;
                item.extraDataStr = val;
                if (val.length() > 0) {
                    item.selectedIndex = 0;
                    item.valStatus = "normal";
                } else {
                    item.selectedIndex = -1;
                }
            } else if (key.equalsIgnoreCase("price")) {
                SearchItem priceItem = items.get("price");
                priceItem.dataStr = val;
                if (val.length() > 0) {
                    priceItem.selectedIndex = 0;
                    priceItem.valStatus = "normal";
                } else {
                    priceItem.selectedIndex = -1;
                }
            } else if (key.equalsIgnoreCase("currency_id")) {
                SearchItem priceItem = items.get("currency");
                priceItem.selectedSegment = Integer.valueOf(val);
                if (val.length() > 0) {
                    priceItem.selectedIndex = 0;
                    priceItem.valStatus = "normal";
                } else {
                    priceItem.selectedIndex = -1;
                }
            } else if (key.contains("phone") && !key.equals("addphone")) {
                // Phone rows send JSON holding "checked" and "val". The phone is added to or
                // removed from phones, the row's dataStr is "1" only when checked, and the whole
                // list replaces postParams "phone".
                JSONObject jsonObject = new JSONObject(val);
                boolean isChecked = (boolean) jsonObject.get("checked");
                String phone = jsonObject.getString("val");
                if (isChecked) {
                    phones.add(phone);
                } else {
                    phones.remove(phone);
                }
                SearchItem phoneItem = items.get(key);
                if (phoneItem != null) phoneItem.dataStr = "";
                if (phoneItem != null && isChecked) phoneItem.dataStr = "1";
                JSONArray phoneArray = new JSONArray(phones);
                try {
                    postParams.put("phone", phoneArray);
                } catch (JSONException e) {
                }
                // Clearing val keeps the phone row's raw JSON out of postParams under its phone_N
                // key.
                val = "";
            } else if (key.equalsIgnoreCase("addphone")) {
                // The add-phone screen's result comes back with a "phone" extra and is handled in
                // onActivityResult.
                Intent intent = new Intent(PostPartAdView.this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);
            }
        } catch (JSONException ex) {
        }

        if (val != ""){
            try {
                postParams.put(key, val);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Array values are stored in postParams unchanged under the given key.
     */
    @Override
    public void itemPressed(String key, JSONArray val) {
        try {
            postParams.put(key, val);
        } catch (JSONException ex) {
        }
    }

    /**
     * Keys with no matching row are ignored.
     */
    @Override
    public void updateItem(String key, String title, String value) {
        if (items.containsKey(key)) {
            SearchItem item = items.get(key);
            item.description = title;
            item.dataStr = value;
            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the trailing add-phone and empty rows, appends the new checked phone row and then
     * re-appends them so they stay last. With two phones from onCreate, the new row is phone_2.
     */
    public void addPhone(String val) {
        items.remove("empty");
        items.remove("addphone");
        SearchItem phoneItem = new SearchItem(val, val, "", 15, "phone_" + phoneKey, true, 0, false);
        phoneItem.dataStr = "1";
        items.put("phone_" + phoneKey, phoneItem);
        phoneKey++;
        SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone), getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", addPhoneItem);
        SearchItem emptyItem = new SearchItem("", "", "", 0, "empty", false, 0, false);
        items.put(emptyItem.key, emptyItem);
        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    public void backButtonPressed() {
        finish();
    }

    /**
     * Returns the first required row in map order whose selectedIndex is below zero, marking it
     * "error". Returns null when every required row has a value. The empty row is skipped.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> theItems) {
        for (Map.Entry<String, SearchItem> entry : theItems.entrySet()) {
            SearchItem item = entry.getValue();
            if (item.isRequired) {
                if (item.key != "empty") {
                    if (item.selectedIndex < 0) {
                        item.valStatus = "error";
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears every key after removeItem.key in dependencyKeys. For "make", at index 0, the range
     * runs from 1 to 2, so only "model" is reset, disabled and removed from postParams and
     * filterQuery.
     */
    private void updateDependency(SearchItem removeItem) {
        int curIndex = Arrays.asList(dependencyKeys).indexOf(removeItem.key);
        String[] removeKeys = Arrays.copyOfRange(dependencyKeys, curIndex + 1, dependencyKeys.length);
        for (int i = 0; i < removeKeys.length; i++) {
            SearchItem item = items.get(removeKeys[i]);
            item.description = "";
            item.isEnabled = false;
            item.valStatus = "normal";
            item.selectedIndex = -1;
            filterQuery.remove(removeKeys[i]);
            postParams.remove(removeKeys[i]);
        }
    }

    interface DeleteImageCallback {
        void doExecute();
    }

}
