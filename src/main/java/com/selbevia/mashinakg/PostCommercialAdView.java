/*
 * Runs a three-page wizard that builds an ad for a commercial vehicle (trucks by default, or the
 * vehicle kind given by the type_id extra) and posts it to the server. Each page's fragment
 * reports taps and typed values back here through callbacks. Choices made in child list screens
 * return through onActivityResult, which updates the tapped SearchItem, the filter query and the
 * shared postParams body. Picking a model triggers doFilter, which fetches the allowed values for
 * the dependent fields. Setup is split: onCreate asks the application for the user's info, and
 * init runs only once that arrives. On the last page submitAd posts postParams, then uploads any
 * photos, then hands off to the paid-services screen.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

/**
 * Acts as the single receiver for the three fragments' item clicks, the adapters' value callbacks
 * and the self-info listener, so all wizard state lives in this activity rather than in the pages.
 */
public class PostCommercialAdView extends BaseActivity implements PostAdAdapter.AdapterCallback, SearchDetailAdapter.AdapterCallback, ConfigurationListView.AdapterCallback, PostCommercialAdViewFragment1.ListFragmentItemClickListener, PostCommercialAdViewFragment2.ListFragmentItemClickListener, PostCommercialAdViewFragment3.ListFragmentItemClickListener, SharedData.SelfInfoListener {

    /**
     * Holds the three step fragments in the order they were added, which fixes page indices 0, 1
     * and 2.
     */
    private PostAdPagerAdapter mPagerAdapter;
    /**
     * Each fragment exposes its own items map and postAdAdapter, which the next button reads to
     * validate and refresh the page being left.
     */
    PostCommercialAdViewFragment1 postAdViewFragment1;
    PostCommercialAdViewFragment2 postAdViewFragment2;
    PostCommercialAdViewFragment3 postAdViewFragment3;

    /**
     * Assigned in onCreate from the running application; being static, it is reachable without a
     * reference to this activity.
     */
    public static SharedData app;
    private Toolbar toolbar;
    private LinkedHashMap<String, SearchItem> originalItems;
    /**
     * The items map of whichever fragment had the last tapped row; onActivityResult, doFilter,
     * updateDependency and updateItem look keys up in this map, so they act on that page only.
     */
    private LinkedHashMap<String, SearchItem> items;
    /**
     * Adapter of the last tapped fragment, refreshed after any change to an item in items.
     */
    private PostAdAdapter postAdAdapter;
    private CustomProgressDialog progressDialog;
    /**
     * Request body built up across all three steps, keyed by each item's key (for example "model"
     * or "phone"), and posted as JSON by submitAd.
     */
    public static JSONObject postParams;
    /**
     * Starts as the application's phone list and is then edited by the phone checkboxes and by
     * newly added phones; submitAd refuses to post while it is empty.
     */
    private List<String> phones;
    /**
     * Row last tapped in any fragment; a returned selection is written into this item.
     */
    private SearchItem curSearchItem;
    /**
     * Bitmaps in the order they were picked; uploadPhotos reverses this list in place before
     * sending.
     */
    public ArrayList<Bitmap> photos;
    /**
     * searchApiResponse keeps the "data" object of the latest successful filter response.
     */
    private JSONObject postJsonData, searchApiResponse;
    public static Activity activity;

    /**
     * Maps a field key to a ready query fragment such as "model_id=5"; the LinkedHashMap keeps
     * insertion order, so doFilter joins the parts in the order they were first added.
     */
    private LinkedHashMap<String, String> filterQuery;
    private ArrayList<String> dependencyQuery;
    /**
     * Ordered chain of dependent fields: selecting one of them clears every field after it through
     * updateDependency. This seven-key chain stays in use for any type_id that init does not
     * remap.
     */
    private String[] dependencyKeys = new String[]{"make", "model", "year", "body", "fuel", "transmission", "gear_box"};
    /**
     * Shorter chains swapped in by init for tractors (type 3), trailers (type 4), special
     * machinery and motorbikes.
     */
    private String[] dependencyTractorKeys = new String[]{"make", "model", "year", "fuel", "transmission", "gear_box"};
    private String[] dependencyTrailerKeys = new String[]{"make", "model", "year"};
    private String[] dependencySpecialMachineryKeys = new String[]{"make", "model", "year", "fuel"};
    private String[] dependencyMotoKeys = new String[]{"make", "model", "year", "serie", "modification"};

    /**
     * endpoint is the lookup path queried by doFilter; submit_endpoint is the path segment that
     * submitAd posts to. Motorbike types switch both in init.
     */
    private String endpoint, submit_endpoint;
    private int type_id;
    /**
     * Last serie list received from doFilter; when the user later picks a serie, onActivityResult
     * searches it by id to find that serie's modifications.
     */
    private JSONArray series;
    /**
     * closeDrawable is the navigation icon on the first page and backDrawable on later pages; next
     * and back handling swap them as pages change.
     */
    private Drawable closeDrawable, backDrawable;

    private Button next_btn;
    private CustomViewPager mPager;
    /**
     * NUM_PAGES only feeds the "step n - 3" subtitle; curPage mirrors the pager index and decides
     * what the next and back buttons do.
     */
    private static final int NUM_PAGES = 3;
    private int curPage;

    private int curIndex;

    private View curView;
    /**
     * Count of thumbnails currently shown; the picker and the add-photo listener both cap the
     * total at 12.
     */
    public int numOfUploadedImages = 0;
    /**
     * Set from the tag of the tapped add-photo view, so addPhoto and the delete buttons need the
     * listener to have run first.
     */
    private FlowLayout photoFlowLayout;
    /**
     * Fallback thumbnail width in pixels, replaced once the pager has been measured in init.
     */
    private int photoThumbWidth = 100;

    /**
     * Does only the setup that needs no user data (icons, toolbar, defaults, a fresh postParams),
     * then requests the user's info; the rest waits for init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.new_ad));

        activity = this;
        // Both icons are built once here and swapped on the toolbar as the user moves between
        // pages.
        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(20);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(20);
        setContentView(R.layout.content_post_ad_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon goes through the same step-back logic as the hardware back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
                                                 @Override
                                                 public void onClick(View v){
                                                     backButtonPressed();
                                                 }
                                             });

        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        drawer.setSelection(postAdItem, false);

        // postParams is static, so replacing it here gives each new wizard an empty body instead
        // of the previous instance's values.
        postParams = new JSONObject();
        // Truck defaults; init overrides both for motorbike types.
        endpoint = "/public/data/truck";
        submit_endpoint = "trucks";
        series = new JSONArray();

        app = ((SharedData)getApplication());
        // Starts the application with an empty configuration map for this ad.
        app.setConfigurationMap(new LinkedHashMap<>());

        // The listener is registered before the request so that the loaded info reaches this
        // activity, which then runs init.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject response) {
        init();
    }

    /*initialize after loading profile info*/
    private void init() {
        // type_id comes from the launching intent and defaults to 2. Type 3 and type 4 get their
        // own dependency chains, the special machinery list gets its chain, and the motorbike list
        // also switches both endpoints. For example, with type_id 4 the chain is make, model,
        // year, so choosing a make clears only model and year.
        Intent intent = getIntent();

        if(intent.hasExtra("type_id")) {
            type_id = intent.getIntExtra("type_id", 2);
            if(type_id == 3) {
                dependencyKeys = dependencyTractorKeys;
            } else if(type_id == 4) {
                dependencyKeys = dependencyTrailerKeys;
            } else if(Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
                dependencyKeys = dependencySpecialMachineryKeys;
            } else if(Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                dependencyKeys = dependencyMotoKeys;
                endpoint = "/public/data/moto";
                submit_endpoint = "ads";
            }
        } else {
            type_id = 2;
        }

        // Fields that every ad carries; source and status are sent as the string "1".
        try {
            postParams.put("type_id", type_id);
            postParams.put("source", "1");
            postParams.put("status", "1");
        } catch (JSONException ignored) {}

        // One dialog instance is shared by the submit, photo upload and filter requests; each of
        // their callbacks hides it.
        progressDialog = new CustomProgressDialog(this,R.style.CustomProgressDialogTheme);

        photos = new ArrayList<>();
        postJsonData = new JSONObject();
        searchApiResponse = new JSONObject();

        // Taken from the application after its info has loaded, which is why this happens in init
        // and not in onCreate.
        phones = app.getPhones();

        originalItems = new LinkedHashMap<>();
        filterQuery = new LinkedHashMap<>();
        dependencyQuery = new ArrayList<>();

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (CustomViewPager) findViewById(R.id.pager);
        // The pager width is only known after layout, so the calculation is posted to run after
        // it. Subtracting 64 px of spacing and dividing by 3 gives three thumbnails per row; for
        // example, a 1080 px pager gives (1080 - 64) / 3 = 338 px.
        mPager.post(new Runnable() {
                        public void run() {
                            photoThumbWidth = (mPager.getWidth() - 64) / 3;
                        }
                    });
        mPagerAdapter = new PostAdPagerAdapter(getSupportFragmentManager());

        // Only the first fragment is given type_id, before it is added to the adapter.
        postAdViewFragment1 = new PostCommercialAdViewFragment1();
        postAdViewFragment1.type_id = type_id;
        postAdViewFragment2 = new PostCommercialAdViewFragment2();
        postAdViewFragment3 = new PostCommercialAdViewFragment3();

        mPagerAdapter.addFragment(postAdViewFragment1);
        mPagerAdapter.addFragment(postAdViewFragment2);
        mPagerAdapter.addFragment(postAdViewFragment3);
        mPager.setAdapter(mPagerAdapter);

        curPage = 0;

        // Selects page 0 and shows its "step 1 - 3" subtitle.
        setSubTitle(0);

        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setText(getResources().getString(R.string.next));
        next_btn.setEnabled(true);
        // Each branch validates the page being left. An empty items map is reported as an error
        // rather than passed, because validateItems would return null for it and let the step
        // through.
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, passing validation submits the ad instead of moving on.
                if(curPage == 2) {
                    if(postAdViewFragment3.items.size() > 0) {
                        // validateItems marks the first unfilled required item with error status;
                        // refreshing the adapter makes that mark visible.
                        SearchItem currentItem = validateItems(postAdViewFragment3.items);
                        if(currentItem != null) {
                            // Here we notify the listView so the adapter will load again
                            postAdViewFragment3.postAdAdapter.notifyDataSetChanged();
                            // The item title loses its last character before it is appended to the
                            // toast; for example, a title of "Year:" would be shown as "Year".
                            String title = currentItem.title.substring(0,currentItem.title.length()-1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + title);
                        } else {
                            submitAd();
                        }
                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                } else if(curPage == 1) {
                    if(postAdViewFragment2.items.size() > 0) {
                        SearchItem currentItem = validateItems(postAdViewFragment2.items);
                        if(currentItem != null) {
                            // Here we notify the listView so the adapter will load again
                            postAdViewFragment2.postAdAdapter.notifyDataSetChanged();
                            String title = currentItem.title.substring(0,currentItem.title.length()-1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + title);
                        } else {
                            // Leaving the middle page turns the button into Submit for the final
                            // step.
                            next_btn.setText(getResources().getString(R.string.submit));
                            goNextPage();
                        }
                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                } else {
                    if(postAdViewFragment1.items.size() > 0) {
                        SearchItem currentItem = validateItems(postAdViewFragment1.items);
                        if(currentItem != null) {
                            // Here we notify the listView so the adapter will load again
                            postAdViewFragment1.postAdAdapter.notifyDataSetChanged();
                            String title = currentItem.title.substring(0,currentItem.title.length()-1);
                            Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + " " + title);
                        } else {
                            // Leaving the first page keeps the Next label and changes the
                            // navigation icon from close to back.
                            next_btn.setText(getResources().getString(R.string.next));
                            goNextPage();
                            getSupportActionBar().setHomeAsUpIndicator(backDrawable);
                        }
                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.something_wrong_please_check_fields_filled));
                    }
                }
            }
        });

        // Ignores taps while the picker is already open and refuses once 12 photos are shown. The
        // tapped view's tag must hold the FlowLayout the thumbnails go into.
        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ImagePicker.isActive) {
                    if(numOfUploadedImages < 12) {
                        photoFlowLayout = (FlowLayout) v.getTag();
                        startMediaPicker();
                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 12));
                    }
                }
            }
        };
    }

    /**
     * Stays null until init has run.
     */
    public View.OnClickListener addPhotoClickListener;

    /**
     * Without the permissions in Constants.PERMISSIONS, this requests them with code 123, and
     * onRequestPermissionsResult calls back here once they are granted. With them, it configures
     * the picker for between 1 and the remaining photo slots; for example, with 9 photos shown the
     * limit is 12 - 9 = 3. The chosen images come back in onActivityResult under request code 13.
     */
    public void startMediaPicker() {
        if(!Utilities.hasPermissions(this,Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);

                config.setSelectionLimit(12-numOfUploadedImages);
                config.setPhotoUploadLimit(12);

                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                startActivityForResult(intent, 13);
            } catch (SecurityException se) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Only the first result is checked; when it is granted, the picker is retried at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if required permissions granted
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Sends every picked photo to the images endpoint of an ad that already exists. Whatever the
     * upload outcome, the flow ends in submitComplete.
     */
    public void uploadPhotos(String adId, final String message, final String ad_slug) {
        RequestParams photos_params = new RequestParams();

        if(photos.size() > 0) {
            // Reverses the shared photos list in place, so the last picked photo is sent first.
            Collections.reverse(photos);
        }
        int index = 0;
        // Null bitmaps are skipped and index only counts the images that are sent, so the part
        // names have no gaps. For example, [a, null, b] reversed becomes [b, null, a] and is sent
        // as file[0]=b and file[1]=a. Each image is encoded as a JPEG at quality 100.
        for(Bitmap image : photos) {
            if(image != null) {
                ByteArrayOutputStream byteArraybitmapStream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, byteArraybitmapStream);
                byte[] b = byteArraybitmapStream.toByteArray();
                photos_params.put("file[" + index + "]", new ByteArrayInputStream(b));
                index++;
            }
        }

        // Only a JSON object whose outcome is "success" gives the plain success message. Any other
        // object, or an unparsable one, appends a note that the photos could not be uploaded.
        // Array responses and both failure callbacks pass the plain message.
        ApiRestClient.postPhotos("/ads/" + adId + "/images", photos_params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        submitComplete(message, ad_slug);
                    } else {
                        submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                    }

                } catch(JSONException jsonException) {
                    //we can still show complete message, just that photos cannot uploaded due to network error
                    submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
                // Hidden only after submitComplete has started the next screen and finished this
                // one.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseText, Throwable error) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                submitComplete(message, ad_slug);
                progressDialog.hide();
            }
        });
    }

    /**
     * The button is disabled first to block a second submit while the request is in flight; each
     * failure path turns it back on.
     */
    public void submitAd() {
        next_btn.setEnabled(false);
        // At least one phone must be selected; otherwise the button is re-enabled and nothing is
        // sent.
        if(phones.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            next_btn.setEnabled(true);
            return;
        }
        progressDialog.show();
        Utilities.showToastMsg(activity, getResources().getString(R.string.data_loading));

        // Posts postParams as a JSON body to "/" + submit_endpoint, for example "/trucks".
        ApiRestClient.postJsonBody("/" + submit_endpoint, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Success needs outcome "success"; the data object then carries ad_id and
                    // slug, and possibly a token.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        String message = getResources().getString(R.string.post_ad_success_msg);

                        /*store jwt token and user json object*/
                        if (data.has("token")) {
                            // A token in the reply is stored in preferences, decoded into the user
                            // object and marks the session as logged in, so posting an ad can also
                            // sign the user in.
                            String jwtToken = data.getString("token");
                            app.saveStringToPref("token", jwtToken);
                            JSONObject user = app.parseTokenToJson(jwtToken);
                            app.setUserObjectWithToken(user, jwtToken);
                            SharedData.isLoggedIn = true;
                        }

                        // With photos, completion waits for uploadPhotos, which needs the new
                        // ad_id; without photos, the flow finishes straight away with the slug.
                        if (photos.size() > 0) {
                            Utilities.showToastMsg(PostCommercialAdView.this, getResources().getString(R.string.photo_loading));
                            uploadPhotos(data.getString("ad_id"), message, data.getString("slug"));
                        } else {
                            submitComplete(message, data.getString("slug"));
                        }
                    } else {
                        Utilities.showDialog(PostCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        next_btn.setEnabled(true);
                    }
                } catch(JSONException jsonException) {
                    Utilities.showDialog(PostCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                    next_btn.setEnabled(true);
                }
            }

            // An array reply is treated like a failed post.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseText, Throwable error) {
                Utilities.showDialog(PostCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

            // Only an error object whose outcome is "error" shows a dialog, using the server's
            // user_message when present and a fixed fallback otherwise. Any other error body just
            // hides the dialog and re-enables the button.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                try {
                    if (error != null && error.has("outcome") && error.getString("outcome").equals("error")) {
                        JSONObject data = error.getJSONObject("data");
                        String errorMsg = "Ошибка регистрации";/*register failed*/
                        if(data != null && data.has("user_message")) {
                            errorMsg = data.getString("user_message");
                        }
                        Utilities.showDialog(PostCommercialAdView.this, errorMsg);
                    }
                } catch(JSONException jsonException) {
                    Utilities.showDialog(PostCommercialAdView.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
                next_btn.setEnabled(true);
            }

        });
    }

    /**
     * Calls Utilities.signInToggle and resets the my-ads segment preference to 0. It then opens
     * AddPaidServicesActivity with the ad slug, type_id and message. finish() removes the wizard,
     * so pressing back there does not return to it.
     */
    private void submitComplete(String message, String ad_slug) {
        Utilities.signInToggle(getContentResolver());

        app.saveIntToPref("my_ads_selected_segment", 0);
        Intent intent = new Intent(this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", ad_slug);
        intent.putExtra("type_id", type_id);
        intent.putExtra("msg", message);
        startActivity(intent);
        finish();
    }

    /**
     * Records the tapped map, adapter, item and position so that onActivityResult can write the
     * returned choice into the right row. The make row opens ListSegmentedView with type "post"
     * and type_id; every other row opens PostAdChildListView using the item's own dataStr, such as
     * the model list filled in when a make was chosen. Both use request code 1.
     */
    @Override
    public void onListFragment1ItemClick(LinkedHashMap<String, SearchItem> map, int position, PostAdAdapter listAdapter) {
        items = map;
        postAdAdapter = listAdapter;
        SearchItem currentItem = (SearchItem) items.values().toArray()[position];
        curSearchItem = currentItem;
        curIndex = position;
        if(currentItem.key != "") {
            Intent intent;
            if(currentItem.key == "make") {
                intent = new Intent(this, ListSegmentedView.class);
                intent.putExtra("type", "post");
                intent.putExtra("type_id", type_id);
            } else {
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", currentItem.dataStr);
            }
            intent.putExtra("item", currentItem);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The configuration row uses its own dataStr. Every other row in this step gets its options
     * from the application's map data for its key, turned into a JSON array of the map's values.
     */
    @Override
    public void onListFragment2ItemClick(LinkedHashMap<String, SearchItem> map, int position, PostAdAdapter listAdapter) {
        items = map;
        postAdAdapter = listAdapter;
        SearchItem currentItem = (SearchItem) items.values().toArray()[position];
        curSearchItem = currentItem;
        curIndex = position;
        if(currentItem.key != "") {
            Intent intent;
            if(currentItem.key.equals("configuration")) {
                intent = new Intent(this, ConfigurationListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", currentItem.dataStr);
            } else {
                JSONArray data = new JSONArray(app.getMapData(currentItem.key).values());
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", data.toString());
            }
            intent.putExtra("item", currentItem);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The town row uses the town list stored in its dataStr when a region was chosen. The photo
     * row and all other rows use the application's map data for their key.
     */
    @Override
    public void onListFragment3ItemClick(LinkedHashMap<String, SearchItem> map, int position, PostAdAdapter listAdapter) {
        items = map;
        postAdAdapter = listAdapter;
        SearchItem currentItem = (SearchItem) items.values().toArray()[position];
        curSearchItem = currentItem;
        curIndex = position;
        if(currentItem.key != "") {
            Intent intent;
            if(currentItem.key == "photo") {
                JSONArray data = new JSONArray(app.getMapData(currentItem.key).values());
                intent = new Intent(this, PostAdListSegmentedView.class);
                intent.putExtra("data", data.toString());
            } else if(currentItem.key == "town") {
                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", currentItem.dataStr);
            } else {
                JSONArray data = new JSONArray(app.getMapData(currentItem.key).values());

                intent = new Intent(this, PostAdChildListView.class);
                intent.putExtra("class", activity.getClass().getSimpleName());
                intent.putExtra("data", data.toString());
            }
            intent.putExtra("item", currentItem);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Both step methods work from the pager's current index and let setSubTitle move the pager.
     * Next is only called from pages 0 and 1, and back only when curPage is not 0, so the index
     * stays within 0 to 2.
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
     * Moves the pager and shows the step as, for example, "step 2 - 3" when curPage is 1. It also
     * reports that step number as the current analytics screen.
     */
    private void setSubTitle(int curPage) {
        mPager.setCurrentItem(curPage);

        toolbar.setSubtitle(getResources().getString(R.string.step) + " " + (curPage+1) + " - " + NUM_PAGES);
        mFirebaseAnalytics.setCurrentScreen(this, "Новое объявление (ком.): шаг " + (curPage+1), null);
    }

    /**
     * Appends the bitmap to photos and adds a thumbnail to the FlowLayout captured by the
     * add-photo listener. The add tile is resized to the thumbnail width and the row is
     * left-aligned while photos exist.
     */
    public void addPhoto(Bitmap bitmap) {
        mPagerAdapter.getItem(mPager.getCurrentItem()).getView();

        photos.add(bitmap);

        LinearLayout addPhotoLayout = (LinearLayout) photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams params = addPhotoLayout.getLayoutParams();
        params.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(params);
        photoFlowLayout.setGravity(Gravity.LEFT);

        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View photo_thumb_item = inflator.inflate(R.layout.photo_thumb_item, null);

        ImageView imageThumb = (ImageView) photo_thumb_item.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams imageParams = imageThumb.getLayoutParams();
        imageParams.width = photoThumbWidth;
        imageThumb.setLayoutParams(imageParams);
        imageThumb.setImageBitmap(bitmap);

        ImageButton deleteThumb_btn = (ImageButton) photo_thumb_item.findViewById(R.id.deleteThumb_btn);
        // The delete button is tagged with its bitmap, so removing it drops that same entry from
        // photos. When the count falls back to 0, the row is centred again.
        deleteThumb_btn.setTag(bitmap);
        deleteThumb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFlowLayout.removeView(photo_thumb_item);
                numOfUploadedImages--;
                photos.remove(v.getTag());
                if(numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photo_thumb_item);
        // The count rises after the view is added; the delete handler lowers it, which keeps it
        // equal to the number of visible thumbnails.
        numOfUploadedImages++;
    }

    /**
     * Handles three kinds of result. Request 13 carries picked image URIs. A "phone" extra carries
     * a number added in UserAddPhoneEmailActivity. A "data" extra carries the JSON option, with id
     * and name, chosen in a child list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13 && resultCode == RESULT_OK) {
            ArrayList imageUris = data.getParcelableArrayListExtra("image_uris");
            // Each converted bitmap goes through addPhoto, so the thumbnails, photos and the count
            // stay in step.
            ArrayList<Bitmap> images = Utilities.convertUriToBitmap(activity, imageUris, data);
            if(images != null && images.size() > 0) {
                for(Bitmap image : images) {
                    addPhoto(image);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && data.hasExtra("phone")) {
            // The new number joins phones, the whole list replaces postParams["phone"], and
            // fragment 3 gets the number as a new row.
            String phone = data.getExtras().getString("phone");
            phones.add(phone);

            JSONArray additional_phone_array = (new JSONArray(phones));
            try {
                postParams.put("phone", additional_phone_array);
            } catch (JSONException e) {
            }

            postAdViewFragment3.addPhone(phone); //add phone in fragment3 phone items as well, so we do not need to reload
        } else if(resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
            // Without a tapped row there is nowhere to put the choice, so it is dropped.
            if(curSearchItem == null) {
                return;
            }
            try {
                JSONObject itemData = new JSONObject(data.getExtras().getString("data"));

                // The row shows the chosen name, and its error mark is cleared because a value now
                // exists.
                curSearchItem.description = itemData.getString("name");
                curSearchItem.valStatus = "normal";/*if made right selection reset error status*/

                // These indexes arrive as string extras and are parsed to ints.
                if(data.hasExtra("selectedIndex")) {
                    curSearchItem.selectedIndex = Integer.valueOf(data.getStringExtra("selectedIndex"));
                }

                if(data.hasExtra("selectedSegment")) {
                    curSearchItem.selectedSegment = Integer.valueOf(data.getStringExtra("selectedSegment"));
                }

                boolean needToFilter = false;

                // A region's towns decide the town row. With towns, the row becomes enabled and
                // required and is reset to "choose". With none, it is disabled, made optional and
                // blanked, and any earlier town is removed from postParams. This only happens when
                // town is in the same items map as region.
                if(curSearchItem.key == "region") {
                    if(itemData.has("towns") && items.get("town") != null) {
                        SearchItem town = items.get("town");
                        JSONArray towns_array = new JSONArray(itemData.getString("towns"));
                        if(towns_array.length() > 0) {
                            town.dataStr = towns_array.toString();
                            town.description = getResources().getString(R.string.choose);
                            town.selectedIndex = -1;
                            town.isEnabled = true;
                            town.isRequired = true;
                            town.valStatus = "normal";
                        } else {
                            town.dataStr = towns_array.toString();
                            town.description = "";
                            town.selectedIndex = -1;
                            town.isEnabled = false;
                            town.isRequired = false;
                            town.valStatus = "normal";
                            postParams.remove("town");
                        }
                    }
                } else if (curSearchItem.key == "make") {
                    updateDependency(curSearchItem);
                    if(itemData.has("models")) {
                        SearchItem model = items.get("model");
                        JSONArray model_array = new JSONArray(itemData.getString("models"));
                        if(model_array.length() > 0) {
                            model.description = getResources().getString(R.string.choose);
                            model.dataStr = model_array.toString();
                            model.isEnabled = true;
                            model.valStatus = "normal";
                        }
                    }
                } else if (curSearchItem.key == "model") {
                    filterQuery.put(curSearchItem.key, "model_id=" + itemData.getString("id"));
                    updateDependency(curSearchItem);
                    needToFilter = true;
                } else if (curSearchItem.key == "year") {
                    filterQuery.put(curSearchItem.key, "year=" + itemData.getString("id"));
                } else if (curSearchItem.key == "body") {
                    filterQuery.put(curSearchItem.key, "body_id=" + itemData.getString("id"));
                } else if (curSearchItem.key == "fuel") {
                    filterQuery.put(curSearchItem.key, "fuel_id=" + itemData.getString("id"));
                } else if (curSearchItem.key == "transmission") {
                    filterQuery.put(curSearchItem.key, "transmission_id=" + itemData.getString("id"));
                } else if (curSearchItem.key == "gear_box") {
                    filterQuery.put(curSearchItem.key, "gear_box_id=" + itemData.getString("id"));
                } else if (curSearchItem.key == "engine_volume") {
                    filterQuery.put(curSearchItem.key, "engine_volume=" + itemData.getString("id"));
                } else if (curSearchItem.key.equals("serie")) {
                    for(int i=0; i < series.length(); i++) {
                        JSONObject serie = series.getJSONObject(i);
                        if(serie.getString("id").equals(itemData.getString("id"))) {
                            JSONArray modifications_array = serie.getJSONArray("modifications");
                            SearchItem modification = items.get("modification");
                            modification.description = getResources().getString(R.string.choose);
                            modification.isEnabled = true;
                            modification.valStatus = "normal";
                            modification.dataStr = modifications_array.toString();
                            if(modifications_array.length() == 1) {
                                JSONObject modi = (JSONObject) modifications_array.get(0);
                                modification.description = modi.getString("name");
                                modification.selectedIndex = 0;
                                filterQuery.put("modification", "modification=" + modi.getString("id"));
                                postParams.put("modification", modi.get("id"));
                            }
                        }
                    }
                }
                if(needToFilter) {
                    doFilter();
                }
                // Every choice stores the option's id under the row's key, as a string; for
                // example, choosing a model with id 57 sets postParams "model" to "57".
                postParams.put(curSearchItem.key, itemData.getString("id"));
                postAdAdapter.notifyDataSetChanged();

            } catch(JSONException jsonException) {
            }

        }
    }

    /**
     * Joins the filterQuery fragments into a query string. For example, {model: "model_id=5",
     * engine_volume: "engine_volume=2"} gives "?model_id=5&engine_volume=2" once the substring
     * drops the trailing "&". An empty filterQuery sends no request.
     */
    public void doFilter() {
        if(filterQuery.size() > 0) {
            progressDialog.show();
            String query = "" + "?";
            for (Map.Entry<String, String> entry : filterQuery.entrySet()) {
                query += entry.getValue();
                query += "&";
            }
            query = query.substring(0, query.length() - 1);
            ApiRestClient.getRaw(endpoint + query, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // For each field the response contains and the items map holds, the row is
                        // given its option list, enabled, and reset to "choose". When only one
                        // option exists, it is selected automatically and written to filterQuery
                        // and postParams.
                        if (response.getString("outcome").equals("success")) {

                            searchApiResponse = response.getJSONObject("data");

                            if (searchApiResponse.has("year")) {

                                // Years arrive as bare values and are wrapped as id/name pairs
                                // with both set to the value; for example, [2015, 2016] becomes
                                // [{"id":2015,"name":2015},{"id":2016,"name":2016}].
                                JSONArray data = new JSONArray(searchApiResponse.getString("year"));
                                JSONArray data_converted = new JSONArray();

                                for(int i=0; i < data.length(); i++) {
                                    JSONObject temp = new JSONObject();
                                    temp.put("id", data.get(i));
                                    temp.put("name", data.get(i));
                                    data_converted.put(temp);
                                }

                                SearchItem year_item = items.get("year");
                                year_item.description = getResources().getString(R.string.choose);
                                year_item.isEnabled = true;
                                year_item.valStatus = "normal";
                                year_item.dataStr = data_converted.toString();

                                if(data.length() == 1) {
                                    JSONObject year = (JSONObject) data_converted.get(0);
                                    year_item.description = year.getString("name");
                                    year_item.selectedIndex = 0;
                                    String year_query = "year=" + year.get("id");
                                    filterQuery.put("year", year_query);
                                    postParams.put("year", year.get("id"));
                                }
                            }

                            // The list is kept in series for later lookups. A single serie is
                            // selected automatically and also fills the modification row from its
                            // own modifications, selecting that too when there is just one.
                            if (searchApiResponse.has("serie") && items.containsKey("serie")) {

                                JSONArray data = new JSONArray(searchApiResponse.getString("serie"));

                                SearchItem serie_item = items.get("serie");
                                serie_item.description = getResources().getString(R.string.choose);
                                serie_item.isEnabled = true;
                                serie_item.valStatus = "normal";
                                serie_item.dataStr = data.toString();
                                series = data;

                                if (data.length() == 1) {
                                    JSONObject serie = (JSONObject) data.get(0);
                                    serie_item.description = serie.getString("name");
                                    serie_item.selectedIndex = 0;
                                    String serie_query = "serie=" + serie.get("id");
                                    filterQuery.put("serie", serie_query);
                                    postParams.put("serie", serie.get("id"));

                                    if (serie.has("modifications")) {

                                        JSONArray modifications_array = new JSONArray(serie.getString("modifications"));

                                        SearchItem modification_item = items.get("modification");
                                        modification_item.description = getResources().getString(R.string.choose);
                                        modification_item.isEnabled = true;
                                        modification_item.valStatus = "normal";
                                        modification_item.dataStr = modifications_array.toString();
                                        series = data;

                                        if (modifications_array.length() == 1) {
                                            JSONObject modification = (JSONObject) modifications_array.get(0);
                                            modification_item.description = modification.getString("name");
                                            modification_item.selectedIndex = 0;
                                            String modification_query = "modification=" + modification.get("id");
                                            filterQuery.put("modification", modification_query);
                                            postParams.put("modification", modification.get("id"));
                                        }
                                    }
                                }
                            }

                            if (searchApiResponse.has("body") && items.containsKey("body")) {
                                JSONArray data = new JSONArray(searchApiResponse.getString("body"));
                                SearchItem body_item = items.get("body");
                                body_item.description = getResources().getString(R.string.choose);
                                body_item.isEnabled = true;
                                body_item.valStatus = "normal";
                                body_item.dataStr = data.toString();

                                if(data.length() == 1) {
                                    JSONObject body = (JSONObject) data.get(0);
                                    body_item.description = body.getString("name");
                                    body_item.selectedIndex = 0;
                                    String body_query = "body_id=" + body.get("id");
                                    filterQuery.put("body", body_query);
                                    postParams.put("body", body.get("id"));
                                }
                            }

                            if (searchApiResponse.has("fuel") && items.containsKey("fuel")) {
                                JSONArray data = new JSONArray(searchApiResponse.getString("fuel"));
                                SearchItem fuel_item = items.get("fuel");
                                fuel_item.description = getResources().getString(R.string.choose);
                                fuel_item.isEnabled = true;
                                fuel_item.valStatus = "normal";
                                fuel_item.dataStr = data.toString();

                                if(data.length() == 1) {
                                    JSONObject fuel = (JSONObject) data.get(0);
                                    fuel_item.description = fuel.getString("name");
                                    fuel_item.selectedIndex = 0;
                                    String fuel_query = "fuel_id=" + fuel.get("id");
                                    filterQuery.put("fuel", fuel_query);
                                    postParams.put("fuel", fuel.get("id"));
                                }
                            }

                            if (searchApiResponse.has("transmission") && items.containsKey("transmission")) {
                                JSONArray data = new JSONArray(searchApiResponse.getString("transmission"));
                                SearchItem transmission_item = items.get("transmission");
                                transmission_item.description = getResources().getString(R.string.choose);
                                transmission_item.isEnabled = true;
                                transmission_item.valStatus = "normal";
                                transmission_item.dataStr = data.toString();

                                if(data.length() == 1) {
                                    JSONObject transmission = (JSONObject) data.get(0);
                                    transmission_item.description = transmission.getString("name");
                                    transmission_item.selectedIndex = 0;
                                    String transmission_query = "transmission_id=" + transmission.get("id");
                                    filterQuery.put("transmission", transmission_query);
                                    postParams.put("transmission", transmission.get("id"));
                                }
                            }

                            if (searchApiResponse.has("gear_box") && items.containsKey("gear_box")) {
                                JSONArray data = new JSONArray(searchApiResponse.getString("gear_box"));
                                SearchItem gear_box_item = items.get("gear_box");
                                gear_box_item.description = getResources().getString(R.string.choose);
                                gear_box_item.isEnabled = true;
                                gear_box_item.valStatus = "normal";
                                gear_box_item.dataStr = data.toString();

                                if(data.length() == 1) {
                                    JSONObject gear_box = (JSONObject) data.get(0);
                                    gear_box_item.description = gear_box.getString("name");
                                    gear_box_item.selectedIndex = 0;
                                    String gear_box_query = "gear_box_id=" + gear_box.get("id");
                                    filterQuery.put("gear_box", gear_box_query);
                                    postParams.put("gear_box", gear_box.get("id"));
                                }
                            }

                            if (searchApiResponse.has("engine_volume") && items.containsKey("engine_volume")) {
                                JSONArray data = new JSONArray(searchApiResponse.getString("engine_volume"));
                                SearchItem engine_volume_item = items.get("engine_volume");
                                engine_volume_item.description = getResources().getString(R.string.choose);
                                engine_volume_item.isEnabled = true;
                                engine_volume_item.valStatus = "normal";
                                engine_volume_item.dataStr = data.toString();

                                if(data.length() == 1) {
                                    JSONObject engine_volume = (JSONObject) data.get(0);
                                    engine_volume_item.description = engine_volume.getString("name");
                                    engine_volume_item.selectedIndex = 0;
                                    String engine_volume_query = "engine_volume=" + engine_volume.get("id");
                                    filterQuery.put("engine_volume", engine_volume_query);
                                    postParams.put("engine_volume", engine_volume.get("id"));
                                }
                            }
                            // The adapter is refreshed once, after all the fields have been
                            // updated.
                            postAdAdapter.notifyDataSetChanged();
                            progressDialog.hide();
                        } else {
                            progressDialog.hide();
                        }
                    } catch(JSONException jsonException) {
                        progressDialog.hide();
                    }
                }

                // Array replies, failures and non-success outcomes only hide the dialog, and the
                // rows keep their previous state.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseText, Throwable error) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    progressDialog.hide();
                }

            });
        }
    }

    /**
     * Receives typed text and toggles from the rows and mirrors them into the matching fragment's
     * item. A selectedIndex of 0 marks the item as filled and -1 as empty, which is what
     * validateItems checks. The value is then written to postParams under the key, or removed when
     * empty.
     */
    @Override
    public void itemPressed(String key, String val) {
        if(key.equalsIgnoreCase("mileage") || key.equalsIgnoreCase("customs")) {
            // Mileage and customs live on the second page; description, contact name, VIN code and
            // plate live on the third.
            postAdViewFragment2.setDataStr(key, val);
        } else if (key.equalsIgnoreCase("description") || key.equalsIgnoreCase("contact_name") || key.equals("vincode") || key.equals("license_plate")) {
            postAdViewFragment3.setDataStr(key, val);
            SearchItem item = postAdViewFragment3.items.get(key);
            item.extraDataStr = val;
            if(val.length() > 0) {
                item.selectedIndex = 0;
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1;
            }
        } else if (key.equalsIgnoreCase("price")) {
            SearchItem item = postAdViewFragment3.items.get("price");
             item.dataStr = val; /*to update price list item*/
            if(val.length() > 0) {
                item.selectedIndex = 0; /*to update price list item*/
                item.valStatus = "normal";
            } else {
                item.selectedIndex = -1; /*to update price list item*/
            }
        } else if (key.equalsIgnoreCase("currency_id")) {
            // The currency value is a segment index, parsed from the string to select the segment.
            LinkedHashMap<String, SearchItem> tempItems = postAdViewFragment3.items;
            if(tempItems != null) {
                SearchItem item = tempItems.get("currency");
                item.selectedSegment = Integer.valueOf(val);
                if (val.length() > 0) {
                    item.selectedIndex = 0;
                    item.valStatus = "normal";
                } else {
                    item.selectedIndex = -1;
                }
            }
        } else if (key.equalsIgnoreCase("engine_volume")) {
            SearchItem engine_volume_item = postAdViewFragment1.items.get("engine_volume");
            engine_volume_item.dataStr = val;
            if (val.length() > 0) {
                engine_volume_item.selectedIndex = 0;
                engine_volume_item.valStatus = "normal";
            } else {
                engine_volume_item.selectedIndex = -1;
            }
        } else if (key.contains("phone") && !key.equals("addphone")) {
            // For phone rows, val is a JSON object with a boolean "checked" and the number under
            // "val". Checking adds the number to phones and unchecking removes it. The row's
            // dataStr becomes "1" when checked and "" otherwise. The whole list is then rewritten
            // into postParams["phone"].
            try {
                LinkedHashMap<String, SearchItem> tempItems = postAdViewFragment3.items;
                JSONObject phoneData = new JSONObject(val);

                boolean checked = (Boolean) phoneData.get("checked");
                String namePhone = phoneData.getString("val");

                if(checked) {
                    phones.add(namePhone);
                } else {
                    phones.remove(namePhone);
                }
                SearchItem item = tempItems.get(key);
                if(item != null) {
                    item.dataStr = "";
                }
                if(item != null && checked) {
                    item.dataStr = "1";
                }
                JSONArray additional_phone_array = (new JSONArray(phones));
                try {
                    postParams.put("phone", additional_phone_array);
                } catch (JSONException e) {
                }
                // Blanking val makes the block below remove this key from postParams instead of
                // storing the raw JSON under it.
                val = "";
            } catch (JSONException e) {

            }
        } else if (key.equalsIgnoreCase("addphone")) {
            // Opens the add-phone screen with request code 1; the "phone" branch of
            // onActivityResult handles its result.
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, 1);
        }

        try {
            // An empty value removes the key, so clearing a text field drops its earlier value from
            // postParams.
            if(!val.isEmpty()) {
                postParams.put(key, val);
            } else {
                postParams.remove(key);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Array-valued fields are stored as they are, with no empty-value removal.
     */
    @Override
    public void itemPressed(String key, JSONArray val) {
        try {
            postParams.put(key, val);
        } catch (JSONException e) {
        }
    }

    /**
     * Only rows in the last tapped fragment's map can be updated; unknown keys are ignored.
     */
    @Override
    public void updateItem(String key, String description, String dataStr) {
        if(items.containsKey(key)) {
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
     * Each reference is cleared only while it still points at this instance, so a newer wizard's
     * registration is not wiped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(app != null && app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        if(activity == this) {
            activity = null;
        }
    }

    /**
     * The label always returns to Next, since no earlier page submits. Stepping back from page 1
     * restores the close icon. On page 0 it opens the ad list with no transition and finishes this
     * screen.
     */
    public void backButtonPressed() {
        next_btn.setText(getResources().getString(R.string.next));

        if(curPage == 1) {
            getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        }

        if(curPage == 0) {
            Intent intent = new Intent(this, AdsListView.class);
            startActivity(intent);
            overridePendingTransition (0,0);
            finish();
        } else {
            goPrevPage();
        }
    }

    /**
     * Finds the key's position in the active chain and resets every later key: blank description,
     * disabled, no selection, normal status, and its filterQuery entry removed. For example, with
     * the default chain, model (index 1) clears year, body, fuel, transmission and gear_box. It is
     * called only for make and model, which are the first two keys of every chain, and every later
     * key must be present in items.
     */
    private void updateDependency(SearchItem searchItem) {
        int dependencyPosition = Arrays.asList(dependencyKeys).indexOf(searchItem.key);
        String[] disableKeys = Arrays.copyOfRange(dependencyKeys, dependencyPosition + 1, dependencyKeys.length);

        for(int i=0; i<disableKeys.length; i++) {
            SearchItem disableItem = items.get(disableKeys[i]);
            disableItem.description = "";
            disableItem.isEnabled = false;
            disableItem.valStatus = "normal";/*reset to normal since values will be reset*/
            disableItem.selectedIndex = -1;
            filterQuery.remove(disableKeys[i]);
        }

    }

    /**
     * Walks the items in map order and returns the first required item with no selection, marking
     * it with error status; null means the page passes. Items keyed "empty" are skipped. Because
     * it stops at the first miss, only one item is marked per press.
     */
    private SearchItem validateItems(LinkedHashMap<String, SearchItem> data) {
        if (data.size() < 1) return null;

        for (Map.Entry<String, SearchItem> entry : data.entrySet())
        {
            SearchItem item = entry.getValue();
            if(item.isRequired && item.key != "empty") {
                if(item.selectedIndex < 0) {
                    item.valStatus = "error";
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Required by the self-info listener; this screen does not use the profile image.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
