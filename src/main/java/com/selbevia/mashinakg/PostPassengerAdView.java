/*
 * Runs a three-step wizard that builds and posts a car ad, then uploads its photos. The wizard's
 * fields are collected in the static postParams JSON. The pager and the next button are only built
 * once SharedData reports the user profile through onSelfInfoLoaded. Each step fragment sends row
 * taps and typed values back through the callback methods. Child list screens return their choice
 * in onActivityResult, which writes it into the tapped row and into postParams. Choosing make,
 * model, year, body and later car fields clears the fields after them and queries the car-images
 * endpoint, which refills their option lists and picks any list that has a single option.
 * Submitting sends POST /ads, uploads the bitmaps for the new ad id, and opens the paid-services
 * screen.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.libs.ImagePicker;
import com.selbevia.mashinakg.models.SearchItem;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPassengerAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback, ConfigurationListView.AdapterCallback, PostPassengerAdViewFragment1.ListFragmentItemClickListener, PostPassengerAdViewFragment2.ListFragmentItemClickListener, PostPassengerAdViewFragment3.ListFragmentItemClickListener, SharedData.SelfInfoListener {
    /**
     * Used only for the subtitle text; the next-button handler hard-codes pages 0, 1 and 2, so a
     * change here needs a matching change there.
     */
    private static final int NUM_PAGES = 3;
    private PostAdPagerAdapter mPagerAdapter;
    /**
     * One fragment per step; the next button checks the items map of the fragment for the current
     * page before it moves on.
     */
    PostPassengerAdViewFragment1 postAdViewFragment1;
    PostPassengerAdViewFragment2 postAdViewFragment2;
    PostPassengerAdViewFragment3 postAdViewFragment3;
    private CustomViewPager mPager;
    /**
     * Index of the visible step. goNextPage and goPrevPage recompute it from the pager's current
     * item instead of adding to the old value.
     */
    private int curPage;

    /**
     * Ad photos in the order they were picked. uploadPhotos reverses this list in place before it
     * numbers the files.
     */
    public ArrayList<Bitmap> photos;
    /**
     * Pictures picked through the VIN button (IMG_ROW_TYPE other than 4); they are uploaded as
     * certificate[n] parts, not as file[n].
     */
    public ArrayList<Bitmap> vinPhotos;
    /**
     * List taken from SharedData in init and changed in place by the phone toggles and the
     * add-phone result; submitAd refuses to post while it is empty.
     */
    private List<String> phones;
    /**
     * Number of ad-photo thumbnails on screen. addPhoto raises it, the delete button lowers it,
     * and it caps both the add-photo button and the picker's selection limit at 12.
     */
    public int numOfUploadedImages = 0;

    /**
     * Last data object from the analytics price reply.
     */
    private JSONObject averagePriceObj;
    /**
     * Adapter of whichever step list was tapped last; it is refreshed after a child screen returns
     * or after a filter reply changes rows.
     */
    private PostAdAdapter postAdAdapter;
    /**
     * Row whose child screen is open. onActivityResult writes the returned choice into it, and
     * resetLastSelectedItem clears it after a failed filter request.
     */
    private SearchItem curSearchItem;
    /**
     * Position of curSearchItem in its map's value order.
     */
    private int curIndex;
    private CustomProgressDialog progressDialog;
    /**
     * Items map of the step list tapped last. Lookups such as "town", "model", "year" and the
     * later car keys expect those rows to be in this map.
     */
    private LinkedHashMap<String, SearchItem> items;
    private LinkedHashMap<String, SearchItem> originalItems;
    /**
     * Maps a field key to one query fragment such as "model_id=5". Insertion order gives the order
     * of the parts in the car-images query string.
     */
    private LinkedHashMap<String, String> filterQuery;
    private JSONObject postJsonData;
    private ArrayList<String> dependencyQuery;
    /**
     * Dependency order of the car fields: when one of them changes, updateDependency clears every
     * key after it in this array.
     */
    private String[] dependencyKeys = { "make", "model", "year", "body", "generation", "fuel", "transmission", "gear_box", "modification" };
    /**
     * Data object from the latest successful car-images reply.
     */
    private JSONObject searchApiResponse;

    /**
     * Flow layout that the tapped add-photo button carried as its tag; addPhoto adds thumbnails to
     * it.
     */
    private FlowLayout photoFlowLayout;
    /**
     * Thumbnail width in pixels, one third of the pager width after 64 px is taken off. It stays 0
     * until the pager has been laid out.
     */
    private int photoThumbWidth;
    private Uri mCropImageUri;

    /**
     * Static handle to the running wizard, used for toasts and for the class name passed to child
     * list screens.
     */
    public static Activity activity;
    /**
     * Application object cast to SharedData. It supplies phones, option lists for each key,
     * preferences and token handling.
     */
    public static SharedData app;
    /**
     * Request body for POST /ads, built up key by key across all three steps. It is static, so
     * other classes can reach it, and init replaces it with a new object.
     */
    public static JSONObject postParams;

    private Toolbar toolbar;
    private Button next_btn;

    /**
     * Chooses the picker target: 4 means ad photos and 19 means the VIN picture. It is passed to
     * the picker as "type" and read again by addPhoto when results come back, so it must not
     * change while the picker is open.
     */
    private int IMG_ROW_TYPE = 4;
    private Drawable closeDrawable;
    private Drawable backDrawable;

    private ImageButton vinUpload_btn;

    /**
     * Created in init and public so the step fragments can attach them to their photo and VIN
     * buttons; each listener expects the tapped view's tag to hold the view it should update.
     */
    public View.OnClickListener addVincodeClickListener, addPhotoClickListener;

    /**
     * Builds the icons and the pager shell, then asks SharedData for the user profile. Most of the
     * setup waits in init until that profile arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the icon-aware inflater factory is in place before the
        // AppCompat delegate installs its own. The delegate is passed in so AppCompat views are
        // still created through it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.new_ad));
        activity = this;

        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(20);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(20);

        setContentView(R.layout.content_post_ad_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButtonPressed();
            }
        });

        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        // Marks the post-ad entry as selected in the base activity's navigation drawer.
        drawer.setSelection(postAdItem, false);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        photos = new ArrayList<Bitmap>();
        vinPhotos = new ArrayList<Bitmap>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();

        app = (SharedData) getApplication();
        // Starts the configuration choices for this ad from an empty map.
        app.setConfigurationMap(new LinkedHashMap<>());
        // The listener is registered before getSelfInfo is called, so the reply reaches
        // onSelfInfoLoaded and then init. Until then next_btn has no click handler and the pager
        // has no adapter.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    /**
     * Entry point of the wizard setup. Each call runs init again, which replaces postParams,
     * filterQuery and the fragments.
     */
    @Override
    public void onSelfInfoLoaded(JSONObject user) {
        init();
    }

    /**
     * Creates the per-ad state, the three step fragments, the pager and the click listeners. It
     * needs the profile already loaded, because phones is read from SharedData first.
     */
    private void init() {
        phones = app.getPhones();
        originalItems = new LinkedHashMap<String, SearchItem>();
        filterQuery = new LinkedHashMap<String, String>();
        dependencyQuery = new ArrayList<String>();
        postParams = new JSONObject();

        mPager = (CustomViewPager) findViewById(R.id.pager);

        // Before layout the pager width is 0, so the thumbnail width is computed in a posted
        // runnable. A width of 1080 gives (1080 - 64) / 3 = 338.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                photoThumbWidth = (mPager.getWidth() - 64) / 3;
            }
        });

        // Fragments are added in step order; the pager index is the step number used by curPage.
        mPagerAdapter = new PostAdPagerAdapter(getSupportFragmentManager());

        postAdViewFragment1 = new PostPassengerAdViewFragment1();
        postAdViewFragment2 = new PostPassengerAdViewFragment2();
        postAdViewFragment3 = new PostPassengerAdViewFragment3();

        mPagerAdapter.addFragment(postAdViewFragment1);
        mPagerAdapter.addFragment(postAdViewFragment2);
        mPagerAdapter.addFragment(postAdViewFragment3);

        // Fixed values sent with every ad from this wizard. String values cannot make put fail, so
        // the ignored exception does not hide real errors here.
        try {
            postParams.put("category_id", "1");
            postParams.put("source", "1");
            postParams.put("status", "1");
        } catch (JSONException ignored) {}

        // Shows step 1 and sets the "step 1 - 3" subtitle through setSubTitle.
        mPager.setAdapter(mPagerAdapter);
        curPage = 0;
        setSubTitle(curPage);

        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setText(getResources().getString(R.string.next));
        next_btn.setEnabled(true);
        // Validates only the current step's rows. The first required row still unselected is
        // marked with an error and named in a toast. Its title loses its last character, so
        // "Model:" is shown as "Model". An empty items map gets a general message instead.
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Last step: once everything is filled, the ad is posted instead of moving
                // forward.
                if (curPage == 2) {
                    if (postAdViewFragment3.items.size() > 0) {
                        SearchItem validItem = validateItems(postAdViewFragment3.items);
                        if (validItem != null) {
                            postAdViewFragment3.postAdAdapter.notifyDataSetChanged();
                            String fieldName = validItem.title.substring(0, validItem.title.length() - 1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + fieldName);
                        }
                        else {
                            submitAd();
                        }
                    }
                    else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                }
                else if (curPage == 1) {
                    // Middle step: once it passes, the button changes to the submit label, because
                    // the next page is the last.
                    if (postAdViewFragment2.items.size() > 0) {
                        SearchItem validItem = validateItems(postAdViewFragment2.items);
                        if (validItem != null) {
                            postAdViewFragment2.postAdAdapter.notifyDataSetChanged();
                            String fieldName = validItem.title.substring(0, validItem.title.length() - 1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + fieldName);
                        }
                        else {

                            next_btn.setText(getResources().getString(R.string.submit));
                            goNextPage();
                        }
                    }
                    else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                }
                else {
                    if (postAdViewFragment1.items.size() > 0) {
                        SearchItem validItem = validateItems(postAdViewFragment1.items);
                        if (validItem != null) {
                            postAdViewFragment1.postAdAdapter.notifyDataSetChanged();
                            String fieldName = validItem.title.substring(0, validItem.title.length() - 1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + fieldName);
                        }
                        else {
                            // First step: once it passes, the close icon turns into a back arrow,
                            // because a previous step now exists.
                            next_btn.setText(getResources().getString(R.string.next));
                            goNextPage();
                            getSupportActionBar().setHomeAsUpIndicator(backDrawable);
                        }

                    }
                    else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                }
            }
        });


        // Ignores taps while the picker is already open. For 12 photos or more it only shows the
        // limit message; otherwise it records the target layout and the ad-photo mode, then opens
        // the picker.
        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImagePicker.isActive) return;
                if (numOfUploadedImages < 12) {
                    // The tag must be the FlowLayout that will hold the thumbnails; addPhoto uses
                    // it later.
                    photoFlowLayout = (FlowLayout) v.getTag();
                    IMG_ROW_TYPE = 4;
                    startMediaPicker();
                }
                else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 12));
                }
            }
        };

        // Records the VIN button to update, switches to mode 19 and opens the picker. There is no
        // count limit here; each pick adds to vinPhotos.
        addVincodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ImagePicker.isActive) return;
                vinUpload_btn = (ImageButton) v.getTag();
                IMG_ROW_TYPE = 19;
                startMediaPicker();
            }
        };
    }

    private void getAveragePrice() {
        try {
            String filterStr = "?filter={\"make\":{\"value\":" + postParams.getString("make") + ",\"operator\":\"=\"}, " +
                    "\"model\":{\"value\":" + postParams.getString("model") + ",\"operator\":\"=\"}, " +
                    "\"generation\":{\"value\":" + postParams.getString("generation") + ",\"operator\":\"=\"}, " +
                    "\"year\":{\"value\":" + postParams.getString("year") + ",\"operator\":\"=\"}, " +
                    "\"steering_wheel\":{\"value\":" + postParams.getString("steering_wheel") + ",\"operator\":\"=\"}, " +
                    "\"body\":{\"value\":" + postParams.getString("body") + ",\"operator\":\"=\"}} ";
            ApiRestClient.getRaw("/public/analytics" + filterStr, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            averagePriceObj = response.getJSONObject("data");
                            postAdViewFragment3.setDataStr("average_price", averagePriceObj.toString());
                            float cur = Float.parseFloat(averagePriceObj.getString("rate"));
                            float averagePrice = Float.parseFloat(averagePriceObj.getString("average_price"));
                            float averagePriceT = averagePrice / cur;
                            postAdViewFragment3.setTitle("average_price", String.valueOf(Math.round(averagePriceT)));
                        }
                    } catch (JSONException ignored) {}
                }
                @Override
                public void onSuccess(int responseCode, Header[] headers, JSONArray response) {}
                @Override
                public void onFailure(int responseCode, Header[] headers, String response, Throwable error) {}
                @Override
                public void onFailure(int responseCode, Header[] headers, Throwable error, JSONObject response) {}
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Requests the missing permissions under code 123; onRequestPermissionsResult calls this
     * method again when they are granted. Otherwise it configures the picker for the current
     * IMG_ROW_TYPE and starts it under request code 13, which onActivityResult checks.
     */
    public void startMediaPicker() {
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS)) {
            // Ask for the missing permissions first
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, 123);
        }
        else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setSelectionMin(1);
                if (IMG_ROW_TYPE == 4) {
                    config.setToolbarTitleRes(R.string.custom_title);
                    // Limits one pick to the slots that are left: with 5 photos already added, up
                    // to 12 - 5 = 7 can be chosen.
                    config.setSelectionLimit(12 - numOfUploadedImages);
                    config.setPhotoUploadLimit(12);
                }
                else {
                    // VIN mode allows exactly one image per pick.
                    config.setToolbarTitleRes(R.string.add_sts);
                    config.setSelectionLimit(1);
                    config.setPhotoUploadLimit(1);
                }
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("type", IMG_ROW_TYPE);
                startActivityForResult(intent, 13);
            }
            catch (SecurityException ignored) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Code 123 comes from startMediaPicker. Only the first result is checked, and when it is
     * granted the picker opens without a second tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker();
                }
                else {
                    Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
                }
                break;
        }
    }

    /**
     * Builds one multipart request from both bitmap lists and posts it to /ads/{adId}/images. Each
     * bitmap is compressed to JPEG at quality 100. Indexes count only bitmaps that were added, so
     * a null or failing bitmap leaves no gap. Every failure callback still calls submitComplete,
     * so the user leaves the wizard even when the photos are not stored.
     */
    public void uploadPhotos(String adId, final String msg, final String slug) throws JSONException {
        RequestParams params = new RequestParams();
        ByteArrayOutputStream baos = null;
        int pos = 0;
        // Reverses the field itself, so file[0] is the most recently added photo and the list
        // stays reversed afterwards.
        if (photos.size() > 0) {
            Collections.reverse(photos);
        }
        for (Bitmap photo : photos) {
            if (photo != null) {
                try {
                    baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imgData = baos.toByteArray();
                    // Each part is an in-memory stream of the compressed bytes; the index goes up
                    // only after a successful put.
                    params.put("file[" + pos + "]", new ByteArrayInputStream(imgData));
                    baos.close();
                    baos = null;
                    pos++;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        // Certificate parts have their own numbering from 0, separate from the file[] parts.
        pos = 0;
        for (Bitmap photo : vinPhotos) {
            if (photo != null) {
                try {
                    baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imgData = baos.toByteArray();
                    params.put("certificate[" + pos + "]", new ByteArrayInputStream(imgData));
                    baos.close();
                    baos = null;
                    pos++;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        // adId is the ad_id returned by the ad POST, so this runs only after the ad exists.
        String adImagePostUrl = "/ads/" + adId + "/images";

        // A "blur" value of "1" in postParams becomes a query flag on the upload URL and is
        // removed from postParams.
        if (postParams.has("blur") && postParams.getString("blur").equals("1")) {
            adImagePostUrl += "?blur=1";
            postParams.remove("blur");
        }

        ApiRestClient.postPhotos(adImagePostUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(msg, slug);
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                submitComplete(msg, slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                submitComplete(msg, slug);
                progressDialog.hide();
            }

            // A JSON object reply leads on only when its outcome is "success". If the outcome
            // cannot be read, the user goes on with a note about the failed photo upload added to
            // the message. Any other outcome only closes the progress dialog.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        submitComplete(msg, slug);
                    }
                } catch (JSONException e) {
                    submitComplete(msg + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Posts postParams to /ads. A success reply may carry a login token, which is saved, and then
     * the photos are uploaded or the wizard finishes. Every failure path closes the progress
     * dialog and turns the button back on.
     */
    public void submitAd() {
        // Disabled first so repeated taps cannot send the ad twice; it stays disabled on success
        // because the activity finishes.
        next_btn.setEnabled(false);

        // Checked before any network call; for example, when every phone has been unchecked the
        // user is told one phone is needed and the button is enabled again.
        if (phones.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        }

        progressDialog.show();
        Utilities.showToastMsg(activity, getResources().getString(R.string.data_loading));

        ApiRestClient.postJsonBody("/ads", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int responseCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject tmp = response.getJSONObject("data");
                        String successMsg = getResources().getString(R.string.post_ad_success_msg);
                        // A token in the reply is saved to preferences, decoded into the user
                        // object and marks the app as logged in before the photo upload or the
                        // next screen runs.
                        if (tmp.has("token")) {
                            String authToken = tmp.getString("token");

                            app.saveStringToPref("token", authToken);

                            JSONObject userObj = app.parseTokenToJson(authToken);

                            app.setUserObjectWithToken(userObj, authToken);
                            SharedData.isLoggedIn = true;
                        }
                        // ad_id and slug must both be in the data object; if either is missing,
                        // the JSONException branch shows the post error even though the ad was
                        // accepted.
                        if (photos.size() > 0 || vinPhotos.size() > 0) {
                            Utilities.showToastMsg(activity, getResources().getString(R.string.photo_loading));
                            uploadPhotos(tmp.getString("ad_id"), successMsg, tmp.getString("slug"));
                        }
                        else {
                            submitComplete(successMsg, tmp.getString("slug"));
                        }
                    }
                    else {
                        Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        next_btn.setEnabled(true);
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            @Override
            public void onSuccess(int responseCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onFailure(int responseCode, Header[] headers, String errorResponse, Throwable throwable) {
                Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // An error reply with outcome "error" shows the server's data.user_message when
            // present, or a fixed default text. For any other error object nothing is shown, but
            // the dialog is still closed and the button turned back on.
            @Override
            public void onFailure(int responseCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                        JSONObject dataObj = errorResponse.getJSONObject("data");
                        String msg = "Ошибка регистрации";
                        if (dataObj != null && dataObj.has("user_message")) {
                            msg = dataObj.getString("user_message");
                        }
                        Utilities.showDialog(activity, msg);
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
        });
    }

    /**
     * Final step for every completed post, with or without photos. It saves segment 0 as the
     * my-ads tab to show and opens the paid-services screen with the ad slug, type 1 and the
     * message.
     */
    private void submitComplete(String msg, String slug) {
        Utilities.signInToggle(getContentResolver());
        app.saveIntToPref("my_ads_selected_segment", 0);
        Intent intent = new Intent(this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", slug);
        intent.putExtra("type_id", 1);
        intent.putExtra("msg", msg);
        startActivity(intent);
        // Finishing removes the wizard from the back stack, so Back from the paid-services screen
        // does not return to a posted form.
        finish();
    }

    /**
     * Records the tapped list, adapter and row so onActivityResult can write the choice back.
     * index is a position in the map's value order. Make opens the segmented make list; every
     * other row opens a child list fed from its own dataStr, which earlier results filled in.
     */
    @Override
    public void onListFragment1ItemClick(final LinkedHashMap<String, SearchItem> items, final int index, final PostAdAdapter postAdAdapter) {
        this.items = items;
        this.postAdAdapter = postAdAdapter;
        // Converts the values to an array so the position can be looked up by index; this follows
        // LinkedHashMap insertion order.
        SearchItem item = (SearchItem) items.values().toArray()[index];
        curSearchItem = item;
        curIndex = index;
        if (item.key != "") {
            Intent intent = null;
            if (item.key == "make") {
                intent = new Intent(this, ListSegmentedView.class);
                intent.putExtra("type", "post");
                intent.putExtra("type_id", 1);
            }
            else {
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", item.dataStr);
            }
            intent.putExtra("item", item);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same bookkeeping as the first step. The configuration row opens its own screen with the
     * row's data; any other row lists the values of SharedData's map for that key.
     */
    @Override
    public void onListFragment2ItemClick(final LinkedHashMap<String, SearchItem> items, final int index, final PostAdAdapter postAdAdapter) {
        this.items = items;
        this.postAdAdapter = postAdAdapter;
        SearchItem item = (SearchItem) items.values().toArray()[index];
        curSearchItem = item;
        curIndex = index;
        if (item.key != "") {
            Intent intent = null;
            if (item.key == "configuration") {
                intent = new Intent(this, ConfigurationListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", item.dataStr);
            }
            else {
                // Option list for keys on this step comes from SharedData's map stored under the
                // row key, turned into a JSON array of its values.
                JSONArray data = new JSONArray(app.getMapData(item.key).values());
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", data.toString());
            }
            intent.putExtra("item", item);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Same bookkeeping for the last step. Photo opens a segmented list from SharedData's map, town
     * uses the options copied into its row when a region was chosen, and other keys use
     * SharedData's map.
     */
    @Override
    public void onListFragment3ItemClick(final LinkedHashMap<String, SearchItem> items, final int index, final PostAdAdapter postAdAdapter) {
        this.items = items;
        this.postAdAdapter = postAdAdapter;
        SearchItem item = (SearchItem) items.values().toArray()[index];
        curSearchItem = item;
        curIndex = index;
        if (item.key != "") {
            Intent intent = null;
            if (item.key == "photo") {
                JSONArray data = new JSONArray(app.getMapData(item.key).values());
                intent = new Intent(this, PostAdListSegmentedView.class);
                intent.putExtra("data", data.toString());
            }
            else if (item.key == "town") {
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", item.dataStr);
            }
            else {
                JSONArray data = new JSONArray(app.getMapData(item.key).values());
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", data.toString());
            }

            intent.putExtra("item", item);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Based on the pager's real position, so curPage cannot drift from the visible page.
     */
    private void goPrevPage() {
        curPage = mPager.getCurrentItem() - 1;
        setSubTitle(curPage);
    }

    private void goNextPage() {
        curPage = mPager.getCurrentItem() + 1;
        setSubTitle(curPage);
    }

    /**
     * Moves the pager to index and shows a 1-based step label; index 1 shows step 2 out of
     * NUM_PAGES.
     */
    private void setSubTitle(int index) {
        mPager.setCurrentItem(index);
        toolbar.setSubtitle(getResources().getString(R.string.step) + " " + (index + 1) + " - " + NUM_PAGES);
        // Reports the step as a screen view with the same 1-based step number.
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление: шаг " + (index + 1), null);
    }

    /**
     * Adds one picked bitmap to the list chosen by IMG_ROW_TYPE. In ad-photo mode it adds a
     * thumbnail with a delete button to photoFlowLayout and raises the count. In VIN mode it only
     * stores the bitmap and shows the filled camera icon.
     */
    public void addPhoto(Bitmap photo) {
        if (IMG_ROW_TYPE == 4) {
            photos.add(photo);

            // Sizes the add button to match the thumbnails, so both share the same grid width.
            LinearLayout addPhotoLayout = (LinearLayout) photoFlowLayout.findViewById(R.id.addPhotoLayout);
            ViewGroup.LayoutParams addPhotoLayoutParams = addPhotoLayout.getLayoutParams();
            addPhotoLayoutParams.width = photoThumbWidth;
            addPhotoLayout.setLayoutParams(addPhotoLayoutParams);

            // Thumbnails line up from the left; the delete handler centres the layout again when
            // the count falls to 0.
            photoFlowLayout.setGravity(Gravity.LEFT);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View thumbItem = inflater.inflate(R.layout.photo_thumb_item, null);
            ImageView photoThumb = (ImageView) thumbItem.findViewById(R.id.photoThumb);
            ViewGroup.LayoutParams photoThumbParams = photoThumb.getLayoutParams();
            photoThumbParams.width = photoThumbWidth;
            photoThumb.setLayoutParams(photoThumbParams);
            photoThumb.setImageBitmap(photo);
            ImageButton deleteThumb_btn = (ImageButton) thumbItem.findViewById(R.id.deleteThumb_btn);
            // The bitmap itself is the tag, so deleting removes that object from photos no matter
            // where it now sits in the list.
            deleteThumb_btn.setTag(photo);
            deleteThumb_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoFlowLayout.removeView(thumbItem);
                    numOfUploadedImages--;
                    photos.remove(v.getTag());
                    if (numOfUploadedImages == 0) photoFlowLayout.setGravity(Gravity.CENTER);
                }
            });
            photoFlowLayout.addView(thumbItem);
            numOfUploadedImages++;
        }
        else {
            // VIN pictures have no thumbnail or delete button; each pick adds to vinPhotos and
            // only the button icon changes.
            vinPhotos.add(photo);
            vinUpload_btn.setImageDrawable(getResources().getDrawable(R.drawable.vin_camera_filled));
        }
    }

    /**
     * Handles three kinds of result in this order: picker images (code 13), a phone added on the
     * add-phone screen, and a choice from a child list screen. A cancelled result or one without
     * these extras does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Converts the returned URIs to bitmaps and adds each one; IMG_ROW_TYPE still holds the
        // mode that was set when the picker was opened.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
            ArrayList<Bitmap> photos = Utilities.convertUriToBitmap(activity, image_uris, data);
            if (photos != null && photos.size() > 0) {
                for (Bitmap photo : photos) {
                    addPhoto(photo);
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK && data.hasExtra("phone")) {
            // A newly added phone is added to phones, the whole list is written to postParams as a
            // JSON array, and the last step shows it.
            String phone = data.getExtras().getString("phone");
            phones.add(phone);
            JSONArray phoneJsonArr = new JSONArray(phones);
            try {
                postParams.put("phone", phoneJsonArr);
            } catch (JSONException ignored) {}
            postAdViewFragment3.addPhone(phone);
        }
        else if (resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
            // The returned "data" is a JSON object with at least "name" and "id". The name becomes
            // the row text, and the id is stored under the row key in postParams after the
            // branches below run.
            try {
                // No row has been tapped yet, so there is nothing to write the result into.
                if (curSearchItem == null) return;
                JSONObject dataObject = new JSONObject(data.getExtras().getString("data"));

                curSearchItem.description = dataObject.getString("name");
                curSearchItem.valStatus = "normal";

                boolean doFilter = false;
                if (data.hasExtra("selectedIndex")) {
                    // Index and segment arrive as string extras and are parsed into the row's
                    // ints; a non-numeric value throws NumberFormatException, which the
                    // JSONException catch does not handle.
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                }
                if (data.hasExtra("selectedSegment")) {
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));
                }

                // A region refills the town row from its "towns" array. A non-empty list enables
                // town and makes it required. An empty list disables town, makes it optional and
                // drops any town already stored in postParams.
                if (curSearchItem.key == "region") {
                    if (dataObject.has("towns") && items.get("town") != null) {
                        SearchItem town = (SearchItem) items.get("town");
                        JSONArray tmp = new JSONArray(dataObject.getString("towns"));
                        if (tmp.length() > 0) {
                            town.dataStr = tmp.toString();
                            town.description = getResources().getString(R.string.choose);
                            town.selectedIndex = -1;
                            town.isEnabled = true;
                            town.isRequired = true;
                            town.valStatus = "normal";
                        }
                        else {
                            // Required is turned off here, so validateItems no longer stops the
                            // user at the disabled town row.
                            town.dataStr = tmp.toString();
                            town.description = "";
                            town.selectedIndex = -1;
                            town.isEnabled = false;
                            town.isRequired = false;
                            town.valStatus = "normal";
                            postParams.remove("town");
                        }
                    }
                }
                else if (curSearchItem.key == "make") {
                    // A new make clears every later car field and turns on the model row with the
                    // make's models. No filter request is sent, because the model query needs a
                    // model id.
                    updateDependency(curSearchItem);
                    if (dataObject.has("models")) {
                        SearchItem model = (SearchItem) items.get("model");
                        JSONArray tmp = new JSONArray(dataObject.getString("models"));
                        if (tmp.length() > 0) {
                            model.description = getResources().getString(R.string.choose);
                            model.dataStr = tmp.toString();
                            model.isEnabled = true;
                            model.valStatus = "normal";
                        }
                    }
                }
                else if (curSearchItem.key == "model") {
                    // Each of these keys records its query part, clears the fields after it, and
                    // then asks the server for the narrowed options.
                    filterQuery.put(curSearchItem.key, "model_id=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "year") {
                    filterQuery.put(curSearchItem.key, "year=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "generation") {
                    filterQuery.put(curSearchItem.key, "generation_id=" + dataObject.getString("id"));
                    // A generation id of 0 or less is recorded in filterQuery but neither clears
                    // later fields nor starts a filter request.
                    if (Integer.parseInt(dataObject.getString("id")) > 0) {
                        updateDependency(curSearchItem);
                        doFilter = true;
                    }
                }
                else if (curSearchItem.key == "body") {
                    filterQuery.put(curSearchItem.key, "body_id=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "fuel") {
                    filterQuery.put(curSearchItem.key, "fuel_id=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "transmission") {
                    filterQuery.put(curSearchItem.key, "transmission_id=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "gear_box") {
                    filterQuery.put(curSearchItem.key, "gear_box_id=" + dataObject.getString("id"));
                    updateDependency(curSearchItem);
                    doFilter = true;
                }
                else if (curSearchItem.key == "modification") {
                    // Modification is the last dependency key, so only its query part is recorded.
                    filterQuery.put(curSearchItem.key, "modification_id=" + dataObject.getString("id"));
                }

                if (doFilter) {
                    doFilter();
                }

                // Runs after doFilter has only queued its request, so the id is already in
                // postParams when the reply comes back.
                postParams.put(curSearchItem.key, dataObject.getString("id"));
                postAdAdapter.notifyDataSetChanged();
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Joins all filterQuery parts into a query string and calls /public/data/car-images. Each list
     * in the reply refills its row. A list with exactly one option is selected right away and
     * written to filterQuery and postParams. For every key except modification, such a selection
     * starts another request with the longer filter. Any failure resets the row last chosen.
     */
    public void doFilter() {
        if (filterQuery.size() > 0) {
            // For {model: "model_id=5", year: "year=2010"} the loop builds
            // "?model_id=5&year=2010&" and the substring below cuts the final "&".
            String filterStr = "?";
            for (Map.Entry<String, String> entry : filterQuery.entrySet()) {
                filterStr += entry.getValue() + "&";
            }
            filterStr = filterStr.substring(0, filterStr.length() - 1);
            ApiRestClient.getRaw("/public/data/car-images" + filterStr, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int responseCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getString("outcome").equals("success")) {
                            boolean doFilterAgain = false;
                            searchApiResponse = response.getJSONObject("data");
                            // Years come back as bare values and are wrapped into {id, name}
                            // objects with the same value in both, so they fit the child list
                            // format.
                            if (searchApiResponse.has("year")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("year"));
                                JSONArray years = new JSONArray();
                                for (int i = 0; i < tmp.length(); i++) {
                                    JSONObject year = new JSONObject();
                                    year.put("id", tmp.get(i));
                                    year.put("name", tmp.get(i));
                                    years.put(year);
                                }
                                SearchItem year = (SearchItem) items.get("year");
                                year.description = getResources().getString(R.string.choose);
                                year.isEnabled = true;
                                year.valStatus = "normal";
                                year.dataStr = years.toString();
                                // A single year is chosen for the user: the row shows it with
                                // index 0, and both the filter and the request body get the value.
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) years.get(0);
                                    year.description = tmpObj.getString("name");
                                    year.selectedIndex = 0;
                                    filterQuery.put("year", "year=" + tmpObj.get("id"));
                                    postParams.put("year", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("generation")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("generation"));
                                SearchItem generation = (SearchItem) items.get("generation");
                                generation.dataStr = tmp.toString();
                                generation.description = getResources().getString(R.string.choose);
                                generation.isEnabled = true;
                                generation.valStatus = "normal";
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    generation.description = tmpObj.getString("name");
                                    generation.selectedIndex = 0;
                                    filterQuery.put("generation", "generation_id=" + tmpObj.get("id"));
                                    postParams.put("generation", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("body")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("body"));
                                SearchItem body = (SearchItem) items.get("body");
                                body.description = getResources().getString(R.string.choose);
                                body.isEnabled = true;
                                body.valStatus = "normal";
                                body.dataStr = tmp.toString();
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    body.description = tmpObj.getString("name");
                                    body.selectedIndex = 0;
                                    filterQuery.put("body", "body_id=" + tmpObj.get("id"));
                                    postParams.put("body", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("fuel")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("fuel"));
                                SearchItem fuel = (SearchItem) items.get("fuel");
                                fuel.description = getResources().getString(R.string.choose);
                                fuel.isEnabled = true;
                                fuel.valStatus = "normal";
                                fuel.dataStr = tmp.toString();
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    fuel.description = tmpObj.getString("name");
                                    fuel.selectedIndex = 0;
                                    filterQuery.put("fuel", "fuel_id=" + tmpObj.get("id"));
                                    postParams.put("fuel", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("transmission")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("transmission"));
                                SearchItem transmission = (SearchItem) items.get("transmission");
                                transmission.description = getResources().getString(R.string.choose);
                                transmission.isEnabled = true;
                                transmission.valStatus = "normal";
                                transmission.dataStr = tmp.toString();
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    transmission.description = tmpObj.getString("name");
                                    transmission.selectedIndex = 0;
                                    filterQuery.put("transmission", "transmission_id=" + tmpObj.get("id"));
                                    postParams.put("transmission", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("gear_box")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("gear_box"));
                                SearchItem gearBox = (SearchItem) items.get("gear_box");
                                gearBox.description = getResources().getString(R.string.choose);
                                gearBox.isEnabled = true;
                                gearBox.valStatus = "normal";
                                gearBox.dataStr = tmp.toString();
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    gearBox.description = tmpObj.getString("name");
                                    gearBox.selectedIndex = 0;
                                    filterQuery.put("gear_box", "gear_box_id=" + tmpObj.get("id"));
                                    postParams.put("gear_box", tmpObj.get("id"));
                                    doFilterAgain = true;
                                }
                            }
                            if (searchApiResponse.has("modification")) {
                                JSONArray tmp = new JSONArray(searchApiResponse.getString("modification"));
                                SearchItem modification = (SearchItem) items.get("modification");
                                modification.description = getResources().getString(R.string.choose);
                                modification.isEnabled = true;
                                modification.valStatus = "normal";
                                modification.dataStr = tmp.toString();
                                if (tmp.length() == 1) {
                                    JSONObject tmpObj = (JSONObject) tmp.get(0);
                                    modification.description = tmpObj.getString("name");
                                    modification.selectedIndex = 0;
                                    filterQuery.put("modification", "modification_id=" + tmpObj.get("id"));
                                    postParams.put("modification", tmpObj.get("id"));
                                }
                            }
                            // Refreshes the last tapped adapter; rows changed above must belong to
                            // the same items map for the change to show.
                            postAdAdapter.notifyDataSetChanged();
                            progressDialog.hide();
                            // Runs another round with the automatic picks added, so later lists
                            // narrow further without user input.
                            if (doFilterAgain) doFilter();
                        }
                    } catch (JSONException ignored) {
                        // A reply that cannot be read shows a search error and clears the row that
                        // started the request.
                        Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.error_search));
                        resetLastSelectedItem();
                    }
                    progressDialog.hide();
                }
                // Every non-object reply and both failure callbacks count as lost connection and
                // reset the row last chosen.
                @Override
                public void onSuccess(int responseCode, Header[] headers, JSONArray response) {
                    Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                    resetLastSelectedItem();
                }
                @Override
                public void onFailure(int responseCode, Header[] headers, String response, Throwable error) {
                    Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                    resetLastSelectedItem();
                }
                @Override
                public void onFailure(int responseCode, Header[] headers, Throwable error, JSONObject response) {
                    Utilities.showDialog(PostPassengerAdView.this, getResources().getString(R.string.no_connection));
                    progressDialog.hide();
                    resetLastSelectedItem();
                }
            });
        }
    }

    /**
     * Receives typed or toggled values from the step rows. It updates the matching row so
     * validation sees it as filled, and then stores the value under its key in postParams, or
     * removes the key when the value is empty.
     */
    @Override
    public void itemPressed(String key, String title) {
        // These values are only shown on the middle step's rows; the shared code at the end stores
        // them.
        if (key.equalsIgnoreCase("mileage") || key.equalsIgnoreCase("customs")) {
            postAdViewFragment2.setDataStr(key, title);
        }
        else if (key.equalsIgnoreCase("installment") || key.equals("license") || key.equals("vincode") || key.equals("license_plate")) {
            postAdViewFragment3.setDataStr(key, title);
        }
        else if (key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name")) {
            postAdViewFragment3.setDataStr(key, title);
            // The row becomes "filled" (selectedIndex 0) only for non-empty text; clearing it sets
            // -1, and the next button will flag it again.
            SearchItem item = (SearchItem) postAdViewFragment3.items.get(key);
            item.extraDataStr = title;
            if (title.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            }
            else {
                item.selectedIndex = -1;
            }
        }
        else if (key.equalsIgnoreCase("price")) {
            // The typed value is kept in the price row's dataStr; a non-empty value marks the row
            // filled.
            SearchItem item = (SearchItem) postAdViewFragment3.items.get("price");
            item.dataStr = title;
            if (title.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            }
            else {
                item.selectedIndex = -1;
            }
        }
        else if (key.equals("average_price")) {
            // Choosing the suggested average price fills the same "price" row, although the value
            // is stored under the key "average_price".
            SearchItem item = (SearchItem) postAdViewFragment3.items.get("price");
            item.dataStr = title;
            if (title.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            }
            else {
                item.selectedIndex = -1;
            }
        }
        else if (key.equalsIgnoreCase("currency_id")) {
            // The value is the currency segment number, so a non-numeric value throws
            // NumberFormatException here.
            SearchItem item = (SearchItem) postAdViewFragment3.items.get("currency");
            if (title.length() > 0) {
                item.selectedSegment = Integer.valueOf(title);
                item.selectedIndex = 0;
                item.valStatus = "normal";
            }
            else {
                item.selectedIndex = -1;
            }
        }
        else if (key.contains("phone") && !key.equals("addphone")) {
            // Phone rows send {"checked": bool, "val": phone}. The phone is added to or removed
            // from phones, and the row's dataStr becomes "1" when checked and "" when not. After a
            // successful parse the whole phone array goes to postParams and the value is cleared,
            // so the generic step below removes the raw key. A value that cannot be parsed is
            // stored under its own key.
            boolean parsed = true;
            try {
                LinkedHashMap<String, SearchItem> tmpItems = postAdViewFragment3.items;
                JSONObject jsonObj = new JSONObject(title);
                boolean checked = (Boolean) jsonObj.get("checked");
                String tmpPhone = jsonObj.getString("val");
                // add puts no check against duplicates, and remove drops only the first equal
                // entry.
                if (checked)
                    phones.add(tmpPhone);
                else
                    phones.remove(tmpPhone);

                SearchItem item = tmpItems.get(key);
                if (item != null)
                    item.dataStr = "";

                if (item != null && checked)
                    item.dataStr = "1";

            } catch (JSONException e) {
                parsed = false;
            }

            // On a malformed payload the raw value is still stored below
            if (parsed) {
                try {
                    JSONArray phoneJsonArr = new JSONArray(phones);
                    postParams.put("phone", phoneJsonArr);
                } catch (JSONException ignored) {}
                title = "";
            }
        }
        else if (key.equals("addphone")) {
            // Opens the add-phone screen with request code 1; the new number comes back through
            // the phone branch of onActivityResult.
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, 1);
        }

        try {
            // An empty value removes the key, so clearing a field drops its earlier value from
            // postParams.
            if (!title.isEmpty()) {
                postParams.put(key, title);
            } else {
                postParams.remove(key);
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Stores a JSON array of choices, such as a multi-select, under its key in the request body.
     */
    @Override
    public void itemPressed(String key, JSONArray availableOptions) {
        try {
            postParams.put(key, availableOptions);
        } catch (JSONException ignored) {}
    }

    /**
     * Applies an update only when the last tapped list has the key; otherwise nothing happens.
     */
    @Override
    public void updateItem(String key, String description, String dataStr) {
        if (items.containsKey(key)) {
            SearchItem item = (SearchItem) items.get(key);
            item.description = description;
            item.dataStr = dataStr;

            postAdAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The system back key follows the same path as the toolbar icon, so one step is undone before
     * the wizard is left.
     */
    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Leaving step 2 restores the close icon because step 1 has no previous page. On step 1 the
     * ads list opens without animation and the wizard finishes; on any later step the pager moves
     * back one page.
     */
    public void backButtonPressed() {
        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setText(getResources().getString(R.string.next));

        // The button label goes back to the next label, because after stepping back the submit
        // page is no longer showing.
        if (curPage == 1) {
            getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        }

        if (curPage == 0) {
            Intent intent1 = new Intent(this, AdsListView.class);
            startActivity(intent1);
            overridePendingTransition(0, 0);
            finish();
        }
        else {
            goPrevPage();
        }
    }

    /**
     * Resets every field that follows item.key in dependencyKeys. Choosing "model" clears year,
     * body, generation, fuel, transmission, gear_box and modification, and drops their filterQuery
     * parts. postParams keeps any values already stored for them. Every key after the chosen one
     * must exist in items.
     */
    private void updateDependency(SearchItem item) {
        // A key missing from dependencyKeys gives -1, so the range below starts at 0 and every
        // dependency field is reset.
        int index = Arrays.asList(dependencyKeys).indexOf(item.key);
        String[] afterElements = Arrays.copyOfRange(dependencyKeys, index + 1, dependencyKeys.length);
        SearchItem dependencyItem;
        for (int i = 0; i < afterElements.length; i++) {
            dependencyItem = items.get(afterElements[i]);
            dependencyItem.description = "";
            dependencyItem.isEnabled = false;
            dependencyItem.valStatus = "normal";
            dependencyItem.selectedIndex = -1;
            filterQuery.remove(afterElements[i]);
        }
    }

    /**
     * Returns the first row, in insertion order, that is required, not keyed "empty" and has no
     * selection (selectedIndex below 0), after marking it with an error. Returns null when all
     * rows pass or the map is empty.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> items) {
        if (items.size() < 1) {
            return null;
        }
        for (Map.Entry<String, SearchItem> entry : items.entrySet()) {
            SearchItem item = entry.getValue();
            if (item.isRequired && (item.key != "empty") && item.selectedIndex < 0) {
                item.valStatus = "error";
                return item;
            }
        }

        return null;
    }

    /**
     * Puts the row last chosen back to its "choose" state after a failed filter request. Its
     * filterQuery entry and the postParams value written in onActivityResult stay in place.
     */
    private void resetLastSelectedItem() {
        curSearchItem.description = getResources().getString(R.string.choose);
        curSearchItem.isEnabled = true;
        curSearchItem.valStatus = "normal";
        curSearchItem.selectedIndex = -1;

        postAdAdapter.notifyDataSetChanged();
    }


    /**
     * Required by SharedData.SelfInfoListener; the profile image is not used by this screen.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
