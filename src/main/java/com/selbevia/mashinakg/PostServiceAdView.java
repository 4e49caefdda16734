/*
 * Builds and submits the form for posting a service ad. onCreate seeds an ordered map of
 * SearchItem rows (headline, description, photo, video link, region, town, comment setting,
 * phones, an add-phone row and a trailing empty row) and default values in the static postParams
 * JSON, and shows the rows through PostAdAdapter in a ListView. Row taps open PostAdChildListView,
 * and onActivityResult writes the choice back into the tapped row and postParams; the adapter
 * callbacks itemPressed and updateItem carry text and phone edits. Submit validates required rows,
 * posts postParams to /services, uploads any picked photos to the new service, then submitComplete
 * opens AddPaidServicesActivity and finishes.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for both adapters, so row edits made inside the list come back here
 * through itemPressed and updateItem.
 */
public class PostServiceAdView extends    BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback {

    private Toolbar toolbar;
    private ListView serviceAdListView;
    private PostAdAdapter postAdAdapter;
    /**
     * Row order of the list is the insertion order of this map; onItemClick turns the values into
     * an array and indexes it by list position, so rows must be added and removed in the order the
     * adapter shows them.
     */
    private LinkedHashMap<String, SearchItem> items;
    /**
     * Row tapped last; onActivityResult writes the returned choice into this item, so it must be
     * set before the child screen is started.
     */
    private SearchItem curSearchItem;
    private LinkedHashMap<String, String> filterQuery;
    private ArrayList<String> dependencyQuery;
    public static SharedData app;
    private JSONObject postJsonData;
    /**
     * Suffix for phone row keys (phone_0, phone_1, ...); it only grows, so a phone added later
     * gets a key that no earlier row uses.
     */
    private int curIndex, phoneKey;
    private JSONObject searchApiResponse;
    private boolean isAutoLoadAdComplete;
    private String service_category_id;
    private Button next_btn;
    private List<String> phones;
    private LinkedHashMap<String, SearchItem> originalItems;
    public View.OnClickListener addPhotoClickListener;
    private CustomViewPager mPager;
    public ArrayList<Bitmap> photos, photosToSubmit, photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    public ArrayList<Integer> photoIdsToDelete;
    private PostAdPagerAdapter mPagerAdapter;
    /**
     * JSON body sent to /services, keyed by field key; it is static, so onCreate replaces it with
     * a fresh object for each new form.
     */
    public static JSONObject postParams;
    private Drawable closeDrawable, backDrawable;
    private CustomProgressDialog progressDialog;
    private FlowLayout photoFlowLayout;
    /**
     * Thumbnail width in pixels; stays 100 until the list has been laid out and the posted
     * runnable recomputes it.
     */
    private int photoDeletedCounter, photoThumbWidth = 100;
    public JSONObject adObject;
    /**
     * Thumbnails currently shown; the add-photo listener and the picker limit both cap it at 12.
     */
    public int numOfUploadedImages = 0;
    /**
     * Static handle to this screen, used by the anonymous listeners and callbacks for toasts and
     * dialogs.
     */
    public static Activity activity;
    private Uri mCropImageUri;
    private String ad_id;
    private View curView;
    private int type_id;

    interface DeleteImageCallback {
        void doExecute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.new_ad));
        // Assigned early because the listeners created below and the network callbacks read it.
        activity = this;

        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(20);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(20);

        setContentView(R.layout.content_post_service_ad_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonPressed();
            }
        });

        // The close icon replaces the up indicator; tapping it goes through backButtonPressed like
        // the hardware back key.
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        photos = new ArrayList<>();
        photosToSubmit = new ArrayList<Bitmap>();
        photosInitialBitmaps = new ArrayList<Bitmap>();
        photosInitialIds = new ArrayList<String>();
        photoIdsToDelete = new ArrayList<Integer>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();
        app = ((SharedData)getApplication());
        phones = app.getPhones();
        originalItems = new LinkedHashMap<>();
        filterQuery = new LinkedHashMap<>();
        dependencyQuery = new ArrayList<>();
        postParams = new JSONObject();
        isAutoLoadAdComplete = false;
        // submitComplete parses this extra with Integer.parseInt, so a missing or non-numeric
        // value makes that step throw.
        service_category_id = getIntent().getStringExtra("service_category_id");

        setPageTitle();

        try {
            postParams.put("service_category", service_category_id);
            // Every ad from this screen is sent with source "1".
            postParams.put("source", "1");

            items = new LinkedHashMap<>();

            // Headline and description titles get a trailing " *" in their second text; each put
            // fixes that row's place in the list.
            SearchItem item = new SearchItem(getResources().getString(R.string.ad_headline),getResources().getString(R.string.ad_headline)+" *","", 10, "name", true, 0, true);
            items.put("name", item);

            item = new SearchItem(getResources().getString(R.string.ad_description),getResources().getString(R.string.ad_description)+" *","", 6, "description", true, 0, true);
            items.put("description", item);

            item = new SearchItem(getResources().getString(R.string.photo),getResources().getString(R.string.photo),"", 4, "photo", true, 0, false);
            items.put("photo", item);

            item = new SearchItem(getResources().getString(R.string.youtube_link),getResources().getString(R.string.youtube_link),"", 14, "video_url", true, 0, false);
            items.put("video_url", item);

            // The first region from the app's map data is preselected and its id is written to
            // postParams, so a region is sent even if the user never opens the row. An empty list
            // makes get(0) throw, and the outer catch then skips every row added after this point.
            JSONArray regionsArray = new JSONArray(app.getMapData("region").values());
            JSONObject regionObject = (JSONObject) regionsArray.get(0);
            SearchItem regionItem = new SearchItem(getResources().getString(R.string.region),getResources().getString(R.string.region)+" *", regionObject.getString("name"), 0, "region", true, 0, true);
            regionItem.dataStr = regionsArray.toString();
            items.put(regionItem.key, regionItem);
            postParams.put("region", regionObject.getString("id"));

            // A town row exists only when the default region carries towns; its first town becomes
            // the default, with its id in postParams.
            if (regionObject.has("towns")) {
                JSONArray townsArray = new JSONArray(regionObject.getString("towns"));
                JSONObject townObject = (JSONObject) townsArray.get(0);
                SearchItem item2 = new SearchItem(getResources().getString(R.string.town),getResources().getString(R.string.town)+" *",townObject.getString("name"), 0, "town", true, 0, true);
                items.put("town", item2);
                item2.dataStr = townsArray.toString();
                postParams.put("town", townObject.getString("id"));
            }

            // The third entry (index 2) is the default comment setting; the inner try means a
            // shorter list drops only this row and the form continues with the phones.
            JSONArray commentAllowedArray = new JSONArray(app.getMapData("comment_allowed").values());
            try {
                JSONObject commentAllowedObject = (JSONObject) commentAllowedArray.get(2);
                SearchItem commentAllowedItem = new SearchItem(getResources().getString(R.string.who_can_comment),getResources().getString(R.string.who_can_comment),commentAllowedObject.getString("name"), 0, "comment_allowed", true, 2, true);
                commentAllowedItem.dataStr = commentAllowedArray.toString();
                items.put(commentAllowedItem.key, commentAllowedItem);
                postParams.put("comment_allowed", commentAllowedObject.getString("id"));
            }
            catch (JSONException je){}
            // Each phone stored in the app becomes a row keyed phone_N with dataStr "1", and the
            // whole list goes into postParams as the phone array, so all stored phones start out
            // selected.
            try {
                List<String> phones = app.getPhones();
                phoneKey = 0;
                for (int i = 0; i < phones.size(); i++) {
                    String phone = phones.get(i);
                    SearchItem searchItem = new SearchItem(phone, phone, "", 15, "phone_" + phoneKey, true, 0, false);
                    searchItem.dataStr = "1";
                    items.put("phone_" + phoneKey, searchItem);
                    phoneKey++;
                }
                JSONArray phoneJSONArray = new JSONArray(phones);
                postParams.put("phone", phoneJSONArray);
                SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone),getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
                items.put("addphone", addPhoneItem);
            }
            catch (JSONException je){
            }

            // Placeholder row kept last; validateItems skips the key "empty", and addPhone removes
            // and re-adds it so it stays at the bottom.
            SearchItem emptyItem = new SearchItem("","","", 0, "empty", false, 0, false);
            items.put("empty", emptyItem);
        }
        catch (JSONException je){
        }

        serviceAdListView = (ListView) findViewById(R.id.service_ad_list);

        // Runs after layout, when the list width is known; it fits three thumbnails per row after
        // 64 pixels of margin, e.g. a width of 1080 gives (1080 - 64) / 3 = 338.
        serviceAdListView.post(new Runnable() {
            @Override
            public void run() {
                photoThumbWidth = (serviceAdListView.getWidth() - 64) / 3;
            }
        });

        postAdAdapter = new PostAdAdapter(this);
        postAdAdapter.setCallback(this);
        postAdAdapter.setData(items);
        serviceAdListView.setAdapter(postAdAdapter);
        serviceAdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
                if (pos >= 0) {
                    // Position maps straight to the map's values in insertion order, e.g. position
                    // 0 is the headline row.
                    SearchItem searchItem = (SearchItem)items.values().toArray()[pos];
                    curSearchItem = searchItem;
                    curIndex = pos;
                    if (!searchItem.key.equals("")) {
                        String dataStr = searchItem.dataStr;
                        // The child list gets the row and its dataStr (for lists, the JSON array
                        // of choices); request code 1 brings the result back through the "data"
                        // branch of onActivityResult.
                        Intent intent = new Intent(PostServiceAdView.this, PostAdChildListView.class);
                        intent.putExtra("class", activity.getClass().getSimpleName());
                        intent.putExtra("data", searchItem.dataStr);
                        intent.putExtra("item", searchItem);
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
            public void onClick(View view) {
                if (items.size() < 1) {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                } else{
                    // validateItems marks the first missing required row as "error" and returns
                    // it; notifying the adapter redraws that state before the toast names the
                    // field.
                    SearchItem errorItem = validateItems(items);
                    if (errorItem != null) {
                        postAdAdapter.notifyDataSetChanged();
                        // The substring covers the whole title, so the toast shows the full title,
                        // e.g. "Headline *".
                        String fieldStr = errorItem.title.substring(0, errorItem.title.length());
                        Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled)+" "+fieldStr);

                    }
                    else {
                        submitAd();
                    }
                }
            }
        });

        // Public so the adapter can attach it to the add-photo control; that view's tag must hold
        // the FlowLayout that addPhoto later fills, so the tag is read here before the picker
        // starts.
        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while an image picker is already open, so two pickers are not
                // started at once.
                if (ImagePicker.isActive) {
                    return;
                }

                if (numOfUploadedImages < 12) {
                    photoFlowLayout = (FlowLayout) view.getTag();
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 12));
                }
            }
        };
    }

    public void startMediaPicker(){
        // Without the permissions it asks for them with request code 123, and
        // onRequestPermissionsResult calls this method again once they are granted.
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                    this,
                    Constants.PERMISSIONS,
                    123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                // The picker may return only as many images as fit under 12, e.g. 5 shown allows
                // at most 7 more.
                config.setSelectionLimit(12-numOfUploadedImages);
                config.setPhotoUploadLimit(12);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);

                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                // Request code 13 routes the picked image URIs to the first branch of
                // onActivityResult.
                startActivityForResult(intent, 13);
            } catch(SecurityException e){
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked; an empty result or a denial shows the error
            // dialog instead of opening the picker.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Adds the bitmap to photos and a thumbnail to photoFlowLayout, which must already hold the
     * layout set by the add-photo listener. The add-photo control and the thumbnail are both sized
     * to photoThumbWidth, and the layout switches to left alignment while any photo is shown.
     */
    public void addPhoto(final Bitmap photo){
        photos.add(photo);

        LinearLayout addPhotoLayout = (LinearLayout)photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams params = addPhotoLayout.getLayoutParams();
        params.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(params);
        photoFlowLayout.setGravity(Gravity.LEFT);
        final View child = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);
        ImageView photoThumb = (ImageView)child.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams photoThumbParams = photoThumb.getLayoutParams();
        photoThumbParams.width = photoThumbWidth;
        photoThumb.setLayoutParams(photoThumbParams);
        photoThumb.setImageBitmap(photo);

        final ImageButton deleteBtn = (ImageButton)child.findViewById(R.id.deleteThumb_btn);
        // The tag holds this very bitmap, so the delete click removes the same object from photos.
        deleteBtn.setTag(photo);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    photoFlowLayout.removeView(child);

                numOfUploadedImages = numOfUploadedImages - 1;
                photos.remove(view.getTag());

                // With the last thumbnail gone, the add-photo control is centred again.
                if (numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(child);
        numOfUploadedImages++;
    }

    /**
     * Sends the picked photos as multipart parts to the new service's images endpoint. Every
     * response path calls submitComplete, so the ad is finished whether or not the upload works;
     * only a JSON object without outcome "success", or one that fails to parse, adds the network
     * notice to the message.
     */
    public void uploadPhotos(String serviceId, final String message, final String ad_slug){
        RequestParams params = new RequestParams();
        if (photos.size() > 0){
            // Reverses photos in place before numbering the parts.
            Collections.reverse(photos);
        }
        int c = 0;
        for (Bitmap photo: photos){
            // Null bitmaps are skipped and c only counts the ones sent, so part names stay
            // contiguous, e.g. three non-null photos become file[0], file[1], file[2].
            if (photo != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Each photo is compressed as JPEG at quality 100 into memory before being
                // attached as a stream.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                params.put("file[" + c + "]", new ByteArrayInputStream(byteArray));
                c++;
            }
        }

        ApiRestClient.postPhotos("/services/"+serviceId+"/images", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                        submitComplete(message, ad_slug);
                    }
                    else {
                        submitComplete(message+" "+getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                    }
                }
                catch (JSONException je){
                    final String msg = message+" "+getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues);
                    submitComplete(msg, ad_slug);
                }
                progressDialog.hide();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }
        });
    }


    /**
     * Posts postParams as a JSON body to /services. The button is disabled first so a second tap
     * cannot send a duplicate, and every path that does not finish the screen turns it back on.
     */
    public void submitAd(){
        next_btn.setEnabled(false);
        // At least one selected phone is required; unchecking every phone row empties this list
        // and stops the submit here.
        if (phones.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));

            next_btn.setEnabled(true);
            return;
        }
        progressDialog.show();

        ApiRestClient.postJsonBody("/services", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                            // On success the data object supplies service_id for the photo upload
                            // and slug for the paid-services screen; a missing field throws and
                            // falls into the catch below.
                            JSONObject jsonObject = response.getJSONObject("data");
                            final String message = getResources().getString(R.string.post_ad_success_msg);

                            // A token in the reply is saved and parsed into the current user, and
                            // the app is marked as logged in.
                            if (jsonObject.has("token")) {
                                String token = jsonObject.getString("token");
                                app.saveStringToPref("token", token);
                                JSONObject userObject = app.parseTokenToJson(token);
                                app.setUserObjectWithToken(userObject, token);
                                SharedData.isLoggedIn = true;
                            }

                            // With photos, completion waits for uploadPhotos; without them it
                            // completes at once.
                            if (photos.size() > 0) {
                                Utilities.showToastMsg(activity, getResources().getString(R.string.photo_loading));
                                uploadPhotos(jsonObject.getString("service_id"), message, jsonObject.getString("slug"));
                            }
                            else {
                                submitComplete(message, jsonObject.getString("slug"));
                            }
                    }
                    else {
                        Utilities.showDialog(PostServiceAdView.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        next_btn.setEnabled(true);
                    }
                }
                catch (JSONException je){
                    Utilities.showDialog(PostServiceAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostServiceAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                Utilities.showDialog(PostServiceAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                try {
                    // Only an error reply with outcome "error" shows a dialog, using
                    // data.user_message when present and a fixed message otherwise; other failures
                    // here just hide the progress dialog and re-enable the button.
                    if (errorResponse != null && errorResponse.has("outcome")) {
                        if (errorResponse.getString("outcome").equals("error")) {
                            JSONObject jsonObject = errorResponse.getJSONObject("data");
                            String message = "Ошибка регистрации";
                            if (jsonObject != null && jsonObject.has("user_message")) {
                                message = jsonObject.getString("user_message");
                            }
                            Utilities.showDialog(activity, message);
                        }
                    }
                }
                catch (JSONException je){
                    Utilities.showDialog(PostServiceAdView.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
                next_btn.setEnabled(true);
            }
        });


    }

    /**
     * Saves which segment the my-ads screen opens on (2 for category 34, 1 for any other), then
     * opens AddPaidServicesActivity with the slug, type 0, the category as an Integer and the
     * message, and closes this screen.
     */
    private void submitComplete(String message, final String ad_slug){
        Utilities.signInToggle(getContentResolver());
        if (Integer.parseInt(service_category_id) == 34) {
            app.saveIntToPref("my_ads_selected_segment",2);
        }
        else {
            app.saveIntToPref("my_ads_selected_segment",1);
        }
        Intent intent = new Intent(PostServiceAdView.this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", ad_slug);
        intent.putExtra("type_id", 0);
        intent.putExtra("service_category_id", Integer.valueOf(service_category_id));
        intent.putExtra("msg",message);
        startActivity(intent);
        // Dismissed before finish so the dialog does not outlive the activity.
        progressDialog.dismiss();
        finish();
    }

    private void setPageTitle(){
        // Reports a fixed screen name to analytics.
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление (услуги)", null);
    }

    /**
     * Branches by result: code 13 carries picked images, a "phone" extra comes from the add-phone
     * screen, and a "data" extra comes from the child list. The phone check comes before the data
     * check, so a result carrying both is treated as a phone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13 && resultCode == RESULT_OK) {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            // Each bitmap goes through addPhoto, so all picked images end up in photos and the
            // count.
            ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, image_uris, data);
            if (bitmaps != null && bitmaps.size() > 0) {
                for (Bitmap photo : bitmaps) {
                    addPhoto(photo);
                }
            }
        }
        else if (resultCode == RESULT_OK && data.hasExtra("phone")){
            String phone = data.getExtras().getString("phone");
            // The new phone is appended to the selected phones, the whole array is written again,
            // and addPhone inserts a checked row for it.
            phones.add(phone);
            JSONArray phoneJSONArray = new JSONArray(phones);
            try {
                postParams.put("phone", phoneJSONArray);
            }
            catch (JSONException je){}
            addPhone(phone);
        }
        else if (resultCode == RESULT_OK && data.hasExtra("data")) {
            try {
                // The child list returns a JSON object with name and id; name becomes the row's
                // shown text, and its status is reset from any earlier error.
                JSONObject jObject = new JSONObject(data.getExtras().getString("data"));
                curSearchItem.description = jObject.getString("name");
                curSearchItem.valStatus = "normal";
                if (data.hasExtra("selectedIndex"))
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                if (data.hasExtra("selectedSegment"))
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));

                // Choosing a region resets the town row. With towns, town stays required but its
                // selectedIndex of -1 makes validation fail until a town is picked; with none,
                // town is disabled, not required and removed from postParams.
                if ((curSearchItem.key == "region") && (jObject.has("towns")) && (items.get("town") != null)) {
                    SearchItem townSearchItem = items.get("town");
                    JSONArray townsArray = new JSONArray(jObject.getString("towns"));
                    if (townsArray.length() > 0) {
                        townSearchItem.dataStr = townsArray.toString();
                        townSearchItem.description = getResources().getString(R.string.choose);
                        townSearchItem.selectedIndex = -1;
                        townSearchItem.isEnabled = true;
                        townSearchItem.isRequired = true;
                        townSearchItem.valStatus = "normal";
                    }
                    else {
                        townSearchItem.dataStr = townsArray.toString();
                        townSearchItem.description = "";
                        townSearchItem.selectedIndex = -1;
                        townSearchItem.isEnabled = false;
                        townSearchItem.isRequired = false;
                        townSearchItem.valStatus = "normal";
                        postParams.remove("town");
                    }
                }
                // Stores the chosen id under the row key, e.g. picking a region replaces the
                // default region id.
                postParams.put(curSearchItem.key, jObject.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            }
            catch (JSONException je){}
        }
    }


    @Override
    public void itemPressed(String key, String value) {
        // Text fields keep the typed value; selectedIndex 0 marks the field as filled for
        // validateItems, and -1 marks it empty again.
        if (key.equalsIgnoreCase("name")||key.equalsIgnoreCase("description")||key.equalsIgnoreCase("contact_name")){
            SearchItem searchItem = items.get(key);
            searchItem.dataStr = value;
            searchItem.extraDataStr = value;
            if (value.length() > 0){
                searchItem.selectedIndex = 0;
                searchItem.valStatus = "normal";
            }
            else {
                searchItem.selectedIndex = -1;
            }
        }
        else if (key.contains("phone") && !key.equals("addphone")) {
            try {
                // Phone rows send JSON with "checked" and "val"; checking adds the number to
                // phones and unchecking removes it.
                JSONObject jsonObject = new JSONObject(value);
                final boolean checked = (boolean)jsonObject.get("checked");
                final String phone = jsonObject.getString("val");
                if (checked) {
                    phones.add(phone);
                }
                else {
                    phones.remove(phone);
                }

                // The row's dataStr is "1" when checked and empty when not, so the list redraws
                // its check state.
                SearchItem addPhoneItem = items.get(key);
                if (addPhoneItem != null) {
                    addPhoneItem.dataStr = "";
                }

                if (addPhoneItem != null && checked) {
                    addPhoneItem.dataStr = "1";
                }

                JSONArray phoneJSONArray = new JSONArray(phones);
                postParams.put("phone", phoneJSONArray);
                // Cleared so the raw JSON is not stored under the phone_N key by the final step.
                value = "";
            }
            catch (JSONException je){}
        }
        else if (key.equalsIgnoreCase("addphone")){
            Intent intent = new Intent(PostServiceAdView.this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            // Request code 1 with a "phone" extra in the result is handled by the phone branch of
            // onActivityResult.
            startActivityForResult(intent, 1);
        }

        // Every other non-empty value is stored as is under its key, e.g. typed headline text
        // under "name".
        if (value != ""){
            try {
                postParams.put(key, value);
            }
            catch (JSONException je){}
        }
    }

    @Override
    public void itemPressed(String key, JSONArray value) {
        try {
            postParams.put(key, value);
        }
        catch (JSONException je){}
    }

    @Override
    public void updateItem(String key, String val, String extraDataStr){
        if (items.containsKey(key)) {
            SearchItem searchItem = items.get(key);
            searchItem.description = val;
            searchItem.dataStr = extraDataStr;
            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a checked row for a new phone above the add-phone and empty rows. A LinkedHashMap keeps
     * an existing key's old position when it is put again, so both rows are removed first and
     * re-added to stay last.
     */
    public void addPhone(String phone){
        items.remove("empty");
        items.remove("addphone");

        SearchItem searchItem = new SearchItem(phone, phone, "", 15, "phone_"+phoneKey, true, 0, false);
        searchItem.dataStr = "1";
        items.put("phone_"+phoneKey, searchItem);
        phoneKey++;
        SearchItem addPhoneItem = new SearchItem(getResources().getString(R.string.add_phone),getResources().getString(R.string.add_phone), "", 16, "addphone", true, 0, false);
        items.put("addphone", addPhoneItem);

        SearchItem emptyItem = new SearchItem("","","", 0, "empty", false, 0, false);
        items.put("empty", emptyItem);

        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    public void backButtonPressed(){
        finish();
    }

    /**
     * Walks rows in list order and returns the first required row, other than "empty", whose
     * selectedIndex is below zero, flagging it "error"; returns null when all required rows are
     * filled.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items){
        for(Map.Entry<String, SearchItem> entry : items.entrySet()) {
            final SearchItem item = entry.getValue();
            if (item.isRequired && item.key != "empty"){
                if (item.selectedIndex < 0) {
                    item.valStatus = "error";
                    return item;
                }
            }
        }
        return null;
    }
}
