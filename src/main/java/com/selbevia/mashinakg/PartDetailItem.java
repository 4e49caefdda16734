/*
 * Shows one spare-part, tire or wheel listing and lets a viewer contact the seller or lets the
 * owner manage it. The ad JSON either arrives in the "data" extra or is fetched by id or slug. It
 * then flows through buildPartDetailItem, which fills the photo slider, attribute rows, phones,
 * status messages, owner actions and paid-service rows, and starts follow-up requests for seller
 * details, comment counts and similar listings. Fields such as adObject, the phone list, slider
 * position and the owner action list are shared by those callbacks. Child screens are started with
 * request code 1, and onActivityResult rebuilds the page or refreshes part of it depending on
 * which extra the result carries.
 */
package com.selbevia.mashinakg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.comments.CommentsAdActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadio;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.sliders.CustomSliderView;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.pages.TermsViewActivity;
import com.selbevia.mashinakg.pages.WriteToModeratorActivity;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the slider click and page callbacks, the radio dialog's positive choice and both
 * bottom-sheet callbacks, so every one of those events lands in this activity and works on the
 * shared fields below.
 */
public class PartDetailItem extends BaseActivity
        implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadio.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        BottomSheetCustomFragment.CallbackClass {
    /**
     * Expiry values for paid options, copied from the ad JSON by buildPartDetailItem and refreshed
     * by updateAdPaidDates; the purchase taps read the same keys directly from adObject at click
     * time.
     */
    private String autoup_until;
    private String vipped_until;
    private String colored_until;
    private String premium_until;
    private AdView mAdView;
    /**
     * Empty parameter set created in onCreate and sent as the body of the logged-in add-favorite
     * POST.
     */
    private RequestParams postParams;
    public String ad_slug;
    /**
     * Static handle to the current instance, set in onCreate; the night-mode checks and the class
     * name sent to the full-screen viewer read it.
     */
    public static Activity activity;
    public static ArrayList<JSONObject> sortList;
    /**
     * Owner actions offered by the edit menu dialog. buildPartDetailItem replaces it with an empty
     * list and the show*Btn helpers fill it. onPositiveClick gets back only an index, so entries
     * must stay in the order they were added.
     */
    public static ArrayList<JSONObject> editAdActionList;
    private BottomSheetFragment bottomSheetFragment;
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    /**
     * Number the contact sheet acts on: it starts as the first listed phone and is replaced by a
     * tapped row's tag or the chooser's pick before the sheet opens.
     */
    private String phoneNumber;
    /**
     * Current ad as built by PartObj; replaced on every rebuild and by updateAdPaidDates, and read
     * lazily by click handlers, so they always see the latest copy.
     */
    private JSONObject adObject;
    private MenuItem favoriteMenuItem;
    /**
     * is_favorite drives the menu icon; isFavoriteAction records that the user toggled it, so
     * onBackPressed returns the new state to the caller.
     */
    private boolean is_favorite;
    private boolean isFavoriteAction;
    private SharedData app;
    private CustomProgressDialog progressDialog;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout content_ad_detail_layout;
    private LinearLayout seller_layout;
    private int ad_id;
    private int type_id;
    private int dealer_id;
    /**
     * Logged-in user's id, or 0 when logged out; compared with the ad's user_id to decide whether
     * owner-only controls appear.
     */
    private int user_id;
    /**
     * Comment mode from the ad: 1 and 3 open the comment screen and 2 shows a disabled notice; it
     * keeps its previous value when the ad sends the word null.
     */
    private int comment_allowed;
    private String ad_user_id;
    private int loggedin_dealer_id;
    /**
     * Empty unless the ad has both a video URL and a thumbnail; a non-empty value means slide
     * index 1, or the only slide, is the video.
     */
    private String video_url = "";
    private String characteristics;
    private LinearLayout characteristicsLayout;
    /**
     * position of Slider
     */
    private int curSliderPosition;
    /**
     * Denominator of the slide counter: the photo count plus one for a video slide, never counting
     * the appended banner or native ad slide.
     */
    private int lengthOfImages;
    private TextView current_img_slide_txt;
    private SliderLayout mDemoSlider;
    /**
     * Slide sources in slide order, each an object with medium and big image URLs; the full-screen
     * viewer receives it serialized as a JSON string.
     */
    private JSONArray images;
    /**
     * Normalised phones, each wrapped as an object with a name key, which is the shape the phone
     * chooser sheet expects.
     */
    private JSONArray phones;
    private LinearLayout contactHolder_row;
    private String title;
    private LinearLayout urgent_ad_badge_layout;
    private LinearLayout featured_option_ad_badge_layout;
    private String urgent_until;
    /**
     * True when a native ad slide was appended after the last image slide; onPageSelected and the
     * full-screen viewer use it to treat that slide as an ad.
     */
    private boolean hasYandexBanner;
    private Button comments_btn;
    private Button complain_btn;
    /**
     * Holds the name of the product currently being labelled; buildPaidServicesActions and
     * openProduct overwrite it each time they handle a product.
     */
    private String productName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs the Iconics inflater factory before super.onCreate. A LayoutInflater accepts a
        // factory only once, and passing the AppCompat delegate keeps AppCompat widget inflation
        // working behind it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_part_detail_item);
        setTitle("");

        content_ad_detail_layout = (RelativeLayout) findViewById(R.id.content_ad_detail_item_layout);
        setTitle("");

        final Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // When isAutoPush is true, the comment screen opens by itself once the comment count has
        // loaded in incrementVisitor.
        isAutoPush = intent.getBooleanExtra("isAutoPush", false);
        // onBackPressed calls equals on this string, so it must be non-null before any back press;
        // a successful edit result later sets it to "1".
        isEditSuccess = "";
        user_id = 0;
        loggedin_dealer_id = 0;
        characteristics = "";
        isLastAdCall = false;
        comment_allowed = 1;

        // Publishes this instance through the static field before any build step that reads it.
        activity = this;

        app = (SharedData) this.getApplication();
        app.refreshIfNeeded();

        postParams = new RequestParams();
        is_favorite = false;
        isFavoriteAction = false;
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // A comment id from the launching intent is forwarded to the comment screen; an id inside
        // the ad data overrides it during the build.
        if (intent.hasExtra("comment_id")) {
            comment_id = intent.getIntExtra("comment_id", 0);
        }

        // With an id or slug, the layout stays invisible until the fetch callback builds the page
        // and reveals it; the id wins when both extras are present. Otherwise the page is built at
        // once from the data extra, and a missing extra leaves it empty.
        if (intent.hasExtra("ad_id") || intent.hasExtra("ad_slug")) {
            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            if (intent.hasExtra("ad_id")) {
                getAd(intent.getIntExtra("ad_id", 0));
            } else if (intent.hasExtra("ad_slug")) {
                getAdBySlug(intent.getStringExtra("ad_slug"));
            }
        } else {
            buildPartDetailItem(data);
        }
    }

    /**
     * Fills the whole page from one ad JSON string and may run several times: from onCreate, after
     * a fetch, and after an edit result returns new data. Containers are cleared before they are
     * refilled, so reruns do not duplicate rows. A JSONException, such as one from a missing
     * required key, stops the build at that point and is only logged, so later sections keep
     * whatever they showed before.
     */
    private void buildPartDetailItem(String data) {
        if (data == null) {
            return;
        }

        try {
            adObject = new JSONObject(data);
            // A new list on every build, so owner actions from a previous build never carry over
            // into the edit dialog.
            editAdActionList = new ArrayList<JSONObject>();

            ad_id = adObject.getInt("ad_id");
            if (adObject.has("comment_id")) {
                comment_id = adObject.getInt("comment_id");
            }
            ad_user_id = adObject.getString("user_id");
            dealer_id = adObject.getInt("dealer_id");
            premium_until = adObject.getString("premium_until");
            vipped_until = adObject.getString("vipped_until");
            colored_until = adObject.getString("colored_until");
            autoup_until = adObject.getString("autoup_until");
            urgent_until = adObject.getString("urgent_until");
            // type_id arrives as a string and must hold a plain decimal integer; 31 and 32 pick
            // the tire and wheel layouts further down.
            type_id = Integer.parseInt(adObject.getString("type_id"));
            ad_slug = adObject.getString("slug");
            final JSONArray ad_phones = (JSONArray) adObject.get("phones");
            phones = new JSONArray();

            // Adds a plus sign to numbers that lack one, so "555123" becomes "+555123" and
            // "+555123" is kept; each entry needs at least one character for the prefix check.
            for (int i = 0; i < ad_phones.length(); i++) {
                String phone_number;
                if (ad_phones.getString(i).substring(0, 1).equals("+")) {
                    phone_number = ad_phones.getString(i);
                } else {
                    phone_number = "+" + ad_phones.getString(i);
                }
                phones.put(new JSONObject().put("name", phone_number));
            }

            // Per-ad state is reset here, so a rebuild for an ad without a video or native slide
            // does not inherit those from the previous one.
            commentsArray = new JSONArray();
            video_url = "";
            hasYandexBanner = false;

            // The photo list is itself a JSON string inside the ad object and is parsed into the
            // images field.
            images = new JSONArray(adObject.getString("images"));
            mDemoSlider = (SliderLayout) findViewById(R.id.image_slider);
            // Clears old slides first; without this a rebuild after editing would show every photo
            // twice.
            mDemoSlider.removeAllSliders();

            ((ScrollView) findViewById(R.id.detail_list_scrollview)).smoothScrollTo(0, 0);

            featured_option_ad_badge_layout = (LinearLayout) findViewById(R.id.featured_option_ad_badge_layout);
            TextView featured_option_txt = (TextView) findViewById(R.id.featured_option_txt);

            // Featured option "2" shows the to-order badge and "3" the on-road badge; any other
            // value hides the badge.
            if (adObject.getString("featured_option").equals("2")) {
                featured_option_txt.setText(getResources().getString(R.string.to_order));
                featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
            } else if (adObject.getString("featured_option").equals("3")) {
                featured_option_txt.setText(getResources().getString(R.string.on_road));
                featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
            } else {
                featured_option_ad_badge_layout.setVisibility(View.GONE);
            }

            LinearLayout photo_counter_layout = (LinearLayout) findViewById(R.id.photo_counter_layout);
            // Counted before the banner and video are added; only the video bumps it later, so the
            // banner slide stays outside the counter.
            lengthOfImages = images.length();

            if (images.length() > 0) {

                photo_counter_layout.setVisibility(View.VISIBLE);

                // The banner image is appended as the last slide; onSliderClick and onPageSelected
                // find it at index images.length() - 1.
                if (adObject.optJSONObject("banner") != null) {
                    JSONObject banner = adObject.getJSONObject("banner");
                    final JSONObject imagesObj = new JSONObject();
                    imagesObj.put("medium", banner.getString("image_url"));
                    imagesObj.put("big", banner.getString("image_url"));
                    images.put(imagesObj);
                }

                // The video thumbnail is inserted at index 1, right after the first photo.
                // Example: three photos plus a banner become [photo0, video, photo1, photo2,
                // banner], lengthOfImages goes from 3 to 4, and the counter runs 1/4 to 4/4 before
                // the banner slide.
                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail")) {
                    if (adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                        final JSONObject videoImagesObj = new JSONObject();
                        videoImagesObj.put("medium", adObject.getString("video_thumbnail"));
                        videoImagesObj.put("big", adObject.getString("video_thumbnail"));
                        images = Utilities.addToJsonArrayPos(1, videoImagesObj, images);
                        lengthOfImages++;

                        video_url = adObject.getString("video_url");
                    }
                }

                for (int i = 0; i < images.length(); i++) {
                    final JSONObject img = (JSONObject) images.get(i);
                    // Only slide 1 is marked as the video, which matches the insertion position
                    // used above.
                    boolean isVideo = video_url.length() > 0 && i == 1;
                    CustomSliderView textSliderView = new CustomSliderView(this, isVideo);

                    textSliderView
                            .image(img.getString("medium"))
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(this);

                    mDemoSlider.addSlider(textSliderView);
                }

                // A native ad slide is appended only for a private seller (dealer_id 0) with no
                // banner object and none of the urgent, auto-up, VIP or premium flags set; a null
                // flag counts as off.
                if (
                        (!adObject.has("banner") || (adObject.has("banner") && adObject.getString("banner").equals("false")))
                                && (adObject.isNull("is_urgent") || (
                                !adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 0
                        ))
                                && (adObject.isNull("is_autoup") || (
                                !adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 0
                        ))
                                && (adObject.isNull("is_vip") || (
                                !adObject.isNull("is_vip") && adObject.getInt("is_vip") == 0
                        ))
                                && (adObject.isNull("is_premium") || (
                                !adObject.isNull("is_premium") && adObject.getInt("is_premium") == 0
                        ))
                                && dealer_id == 0
                ) {
                    hasYandexBanner = true;
                    // This slide sits at index images.length(), one past the last image, which is
                    // where onPageSelected looks for it.
                    CustomSliderView yandexBanner = new CustomSliderView(this, false, true);
                    mDemoSlider.addSlider(yandexBanner);
                }

                mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                mDemoSlider.setDuration(8000);
                // Removing before adding keeps exactly one registration of this listener when the
                // page is rebuilt.
                mDemoSlider.removeOnPageChangeListener(this);
                mDemoSlider.addOnPageChangeListener(this);
                // Auto cycling is off, so slides change only by swipe and curSliderPosition
                // follows onPageSelected.
                mDemoSlider.stopAutoCycle();
                curSliderPosition = 0;

                current_img_slide_txt = (TextView) findViewById(R.id.current_img_slide_txt);
                // The counter starts at the first slide, for example "1/4" for three photos plus a
                // video.
                current_img_slide_txt.setText(String.valueOf(curSliderPosition + 1) + "/" + lengthOfImages);

            } else {
                // With no photos the counter is hidden; a video still gets a single slide, and
                // otherwise a placeholder image is shown.
                photo_counter_layout.setVisibility(View.GONE);

                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail")) {
                    if (adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                        // This local named images shadows the field; the field is reached through
                        // this.images, making the video the only entry, so onSliderClick's
                        // length-1 check treats it as the video.
                        final JSONObject images = new JSONObject();
                        images.put("medium", adObject.getString("video_thumbnail"));
                        images.put("big", adObject.getString("video_thumbnail"));
                        this.images.put(images);
                        lengthOfImages++;

                        video_url = adObject.getString("video_url");

                        CustomSliderView textSliderView = new CustomSliderView(this, true);

                        textSliderView
                                .image(images.getString("medium"))
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);

                        mDemoSlider.addSlider(textSliderView);

                    } else {
                        // The placeholder follows night mode, and the slider is disabled so
                        // tapping it does nothing.
                        int no_image_drawable = Utilities.isNightMode(activity) ? R.drawable.no_image_detail_dark : R.drawable.no_image_detail;
                        CustomSliderView textSliderView = new CustomSliderView(this, false);
                        textSliderView
                                .image(no_image_drawable)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                        mDemoSlider.addSlider(textSliderView);
                        mDemoSlider.stopAutoCycle();
                        mDemoSlider.setClickable(false);
                        mDemoSlider.setEnabled(false);
                    }
                } else {
                    int no_image_drawable = Utilities.isNightMode(activity) ? R.drawable.no_image_detail_dark : R.drawable.no_image_detail;
                    CustomSliderView textSliderView = new CustomSliderView(this, false);
                    textSliderView
                            .image(no_image_drawable)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                    mDemoSlider.addSlider(textSliderView);
                    mDemoSlider.stopAutoCycle();
                    mDemoSlider.setClickable(false);
                    mDemoSlider.setEnabled(false);
                }

            }

            TextView seller_txt = (TextView) findViewById(R.id.seller_txt);
            seller_layout = (LinearLayout) findViewById(R.id.seller_layout);

            // The server may send the literal word null as well as an empty string; both hide the
            // dealer row.
            if (!adObject.getString("dealer_name").equalsIgnoreCase("null") && !adObject.getString("dealer_name").equalsIgnoreCase("")) {
                seller_layout.setVisibility(View.VISIBLE);
                seller_txt.setText(adObject.getString("dealer_name"));

                seller_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PartDetailItem.this, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", dealer_id);
                        // Uses request code 1 like the other child screens; onActivityResult tells
                        // the results apart only by their extras.
                        startActivityForResult(intent, 1);
                    }
                });
            } else {
                seller_layout.setVisibility(View.GONE);
            }

            // Logged-in users get favorite state from the server's is_favourite flag; logged-out
            // users get it from the local favorites set.
            if (SharedData.isLoggedIn == true) {
                is_favorite = adObject.getInt("is_favourite") == 1 ? true : false;

                JSONObject user = app.getUserObject();
                user_id = user.getInt("id");
                loggedin_dealer_id = user.has("dealer_id") ? user.getInt("dealer_id") : 0;
            } else {
                is_favorite = checkLocalFavorite();
            }

            TextView title_txt = (TextView) findViewById(R.id.title_txt);
            // The ad name is kept in a field because the full-screen viewer receives it as its
            // title.
            title_txt.setText(title = adObject.getString("name"));
            setTitle(title);

            ((TextView) findViewById(R.id.counter_txt)).setText(adObject.getString("counter"));

            // Premium takes precedence: the VIP icon is shown only when the ad is not premium.
            if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
                ((ImageView) findViewById(R.id.premium_img)).setVisibility(View.VISIBLE);
            } else if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                ((ImageView) findViewById(R.id.vip_img)).setVisibility(View.VISIBLE);
            }

            if (!adObject.isNull("ad_color") && !adObject.getString("ad_color").isEmpty()) {
                ((ImageView) findViewById(R.id.color_img)).setVisibility(View.VISIBLE);
            }

            if (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1) {
                ((ImageView) findViewById(R.id.autoup_img)).setVisibility(View.VISIBLE);
            }

            urgent_ad_badge_layout = (LinearLayout) findViewById(R.id.urgent_ad_badge_layout);
            if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
                ((ImageView) findViewById(R.id.urgent_img)).setVisibility(View.VISIBLE);
                urgent_ad_badge_layout.setVisibility(View.VISIBLE);
            }

            TextView price_default_txt = (TextView) findViewById(R.id.price_default_txt);
            TextView price_other_txt = (TextView) findViewById(R.id.price_other_txt);
            // A price of "0" hides both price lines instead of showing zero.
            if (adObject.getString("sPrice").equals("0")) {
                price_default_txt.setVisibility(View.GONE);
                price_other_txt.setVisibility(View.GONE);
            } else {
                price_default_txt.setVisibility(View.VISIBLE);
                price_other_txt.setVisibility(View.VISIBLE);
                price_default_txt.setText(adObject.getString("price_default"));
                price_other_txt.setText(adObject.getString("price_other"));
            }

            ((TextView) findViewById(R.id.location_txt)).setText(adObject.getString("town"));
            ((TextView) findViewById(R.id.created_txt)).setText(getResources().getString(R.string.added) + " " + adObject.getString("created_at_human"));

            // The bumped-up date is shown only when it differs from the creation date.
            if (!adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))) {

                LinearLayout upped_at_layout = (LinearLayout) findViewById(R.id.upped_at_layout);
                upped_at_layout.setVisibility(View.VISIBLE);
                ((TextView) upped_at_layout.findViewById(R.id.upped_txt)).setText(getResources().getString(R.string.upped) + " " + adObject.getString("upped_at_human"));

            }

            String[] optionsList;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Chooses which attribute rows to show: type 31 adds the tire keys, type 32 the wheel
            // keys, and every other type gets make, model, condition and featured option only.
            if (this.type_id == 31) {
                optionsList = new String[]{
                        "make",
                        "model",
                        "tire_type",
                        "tire_width",
                        "tire_height",
                        "tire_size",
                        "condition",
                        "featured_option"
                };
            } else if (this.type_id == 32) {
                optionsList = new String[]{
                        "make",
                        "model",
                        "wheel_type",
                        "wheel_size",
                        "wheel_pcd",
                        "condition",
                        "featured_option"
                };
            } else {
                optionsList = new String[]{
                        "make",
                        "model",
                        "condition",
                        "featured_option"
                };
            }

            LinearLayout generalInfoList = (LinearLayout) findViewById(R.id.general_info_list);
            View row;
            String keyLabel, value;
            JSONObject tyreSize;
            TextView key_txt;
            TextView value_txt;
            generalInfoList.removeAllViews();

            for (int i = 0; i < optionsList.length; i++) {
                String key = optionsList[i];

                // A row appears only for a present, non-empty key. Its label is the string
                // resource named exactly like the key, so each key in the lists above needs a
                // matching string resource.
                if (adObject.has(key) && !adObject.getString(key).isEmpty()) {
                    int resourceId = getResources()
                            .getIdentifier(key, "string", getPackageName());
                    keyLabel = getResources()
                            .getString(resourceId);
                    value = adObject.getString(key);
                    // These keys store ids; the display value comes from the app's lookup map with
                    // the same name.
                    if (key == "condition" || key == "featured_option" || key == "tire_type" || key == "tire_width" || key == "tire_height" || key == "tire_size" || key == "wheel_type" || key == "wheel_size" || key == "wheel_pcd") {

                        String mapKey;
                        // Condition ids are looked up in the parts_condition map rather than one
                        // named condition.
                        if (key == "condition") {
                            mapKey = "parts_condition";
                        } else {
                            mapKey = key;
                        }

                        tyreSize = app.getMapData(mapKey)
                                .get(adObject.getString(key));
                        if (tyreSize != null) {
                            // Size values keep their original case while the other mapped names
                            // are lowercased; if the id is missing from the map, the raw id stays
                            // as the value.
                            value = key == "tire_size" || key == "wheel_size" ? tyreSize.getString("name") : tyreSize.getString("name").toLowerCase();

                            // The featured-option value that means it simply exists is blanked, so
                            // the length check below drops that row.
                            if (key.equals("featured_option") && value.equals(getResources().getString(R.string.feature_option_exist))) {
                                value = "";
                            }
                        }
                    }

                    if (value.length() > 0) {
                        row = inflater.inflate(R.layout.detail_split_list, null, true);

                        key_txt = ((TextView) row.findViewById(R.id.key_txt));
                        value_txt = ((TextView) row.findViewById(R.id.value_txt));

                        key_txt.setText(keyLabel);
                        value_txt.setText(value);

                        generalInfoList.addView(row);
                    }
                }
            }

            TextView description_label_txt = (TextView) findViewById(R.id.description_label_txt);
            LinearLayout description_layout = (LinearLayout) findViewById(R.id.description_layout);
            TextView description_txt = (TextView) description_layout.findViewById((R.id.description_txt));

            // An empty description hides its label, text and container together.
            if (adObject.getString("description").isEmpty()) {
                description_label_txt.setVisibility(View.GONE);
                description_txt.setVisibility(View.GONE);
                description_layout.setVisibility(View.GONE);
            } else {
                description_txt.setText(adObject.getString("description"));

                // Web links and phone numbers in the description become clickable only on dealer
                // ads.
                if (adObject.has("dealer_name") && !adObject.isNull("dealer_name") && !adObject.getString("dealer_name").isEmpty()) {
                    Linkify.addLinks(description_txt, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                }

                description_label_txt.setVisibility(View.VISIBLE);
                description_txt.setVisibility(View.VISIBLE);
                description_layout.setVisibility(View.VISIBLE);
            }

            contactHolder_row = (LinearLayout) findViewById(R.id.contactHolder_row);
            contactHolder_row.removeAllViews();
            // At least one phone is required: with an empty list this call throws, and the build
            // stops here without the contact rows and everything after them.
            phoneNumber = phones.getJSONObject(0).getString("name");
            for (int i = 0; i < phones.length(); i++) {
                String phone = phones.getJSONObject(i).getString("name");
                View row_ad = getLayoutInflater().inflate(R.layout.contact_seller_row, null);
                TextView phone_txt = ((TextView) row_ad.findViewById(R.id.contact_phone_txt));
                phone_txt.setText(phone);
                // The tag carries each row's number to the click handler, which copies it into
                // phoneNumber before opening the contact sheet.
                row_ad.setTag(phone);
                row_ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        phoneNumber = view.getTag().toString();
                        showContactOptionsBottomSheet();
                        ApiRestClient.logCall(ad_id);
                    }
                });

                View row_divider = getLayoutInflater().inflate(R.layout.divider_row, null);
                contactHolder_row.addView(row_ad);
                contactHolder_row.addView(row_divider);

            }

            complain_btn = (Button) findViewById(R.id.complain_btn);
            complain_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(PartDetailItem.this, ComplainView.class);
                    i.putExtra("ad_id", PartDetailItem.this.ad_id);
                    startActivity(i);
                }
            });
            showEditLayout(menu);

            LinearLayout contact_btn = (LinearLayout) findViewById(R.id.contact_btn);
            // The main contact button starts from the first phone; showPhoneOptionsBottomSheet
            // goes straight to the contact sheet for one phone or to a chooser for several.
            phoneNumber = phones.getJSONObject(0).getString("name");
            contact_btn.setTag(phoneNumber);
            contact_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhoneOptionsBottomSheet();
                }
            });

            Button copyLink_btn = (Button) findViewById(R.id.copyLink_btn);
            copyLink_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the public parts link from the slug; the second argument is the toast
                    // text shown after copying, not the clip label.
                    String url = "https://www.carmarket.example/parts/" + PartDetailItem.this.ad_slug;
                    PartDetailItem.this.copyToClipboard(url, getResources().getString(R.string.link_copied));
                }
            });

            final ImageButton local_ads_btn;
            final RelativeLayout yandex_ads_layout = (RelativeLayout) findViewById(R.id.yandex_ads_layout);
            local_ads_btn = (ImageButton) findViewById(R.id.local_ads_btn);

            local_ads_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.openAdsPage(PartDetailItem.this);
                }
            });

            // Configures a native ad request for medium images; the loaded ad fills the separate
            // yandex_banner block, not the slider slide.
            final NativeAdLoaderConfiguration config =
                    new NativeAdLoaderConfiguration.Builder("YOUR_YANDEX_AD_UNIT_ID", true)
                            .setImageSizes("medium")
                            .build();

            NativeAdLoader mNativeAdsManager = new NativeAdLoader(this, config);

            final NativeBannerView mNativeAdView = (NativeBannerView) findViewById(R.id.yandex_banner);

            // An image ad also shows the local ads button, app-install and content ads hide it,
            // and a failed load hides the whole block.
            mNativeAdsManager.setNativeAdLoadListener(new NativeAdLoader.OnImageAdLoadListener() {
                @Override
                public void onImageAdLoaded(NativeImageAd ad) {
                    mNativeAdView.setAd(ad);
                    local_ads_btn.setVisibility(View.VISIBLE);
                    yandex_ads_layout.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    mNativeAdView.setVisibility(View.GONE);
                    local_ads_btn.setVisibility(View.GONE);
                    yandex_ads_layout.setVisibility(View.GONE);
                }

                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    mNativeAdView.setAd(ad);
                    local_ads_btn.setVisibility(View.GONE);
                    yandex_ads_layout.setVisibility(View.VISIBLE);

                }

                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    mNativeAdView.setAd(ad);
                    local_ads_btn.setVisibility(View.GONE);
                    yandex_ads_layout.setVisibility(View.VISIBLE);
                }
            });

            mNativeAdsManager.loadAd(AdRequest.builder().build());

            int webWidth;
            int webHeight;

            // The screen size in pixels is passed into the embedded page URL built by
            // Utilities.getDetailNetKgUrl.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            webWidth = size.x;
            webHeight = size.y;

            WebView webView = (WebView) findViewById(R.id.netkg_webview);
            Map<String, String> mapHeaders = new LinkedHashMap<>();
            // A fixed Cookie header is sent with this load, and JavaScript plus wide-viewport
            // settings are enabled before the page is requested.
            mapHeaders.put("Cookie", "astratop=1; path=/");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(Utilities.getDetailNetKgUrl("search", "/parts/" + this.ad_slug, webWidth, webHeight), mapHeaders);

            // The comment counter badge appears only when the ad reports at least one comment.
            if (!adObject.isNull("comment_count") && adObject.getInt("comment_count") > 0) {

                LinearLayout commentCounter_layout = (LinearLayout) findViewById(R.id.commentCounter_layout);
                TextView numOfTotalComments_txt = (TextView) commentCounter_layout.findViewById(R.id.numOfTotalComments_txt);
                commentCounter_layout.setVisibility(View.VISIBLE);
                numOfTotalComments_txt.setText(adObject.getString("comment_count"));

            }

            comments_btn = (Button) findViewById(R.id.comments_btn);
            comments_btn.setText(getResources().getString(R.string.comments));

            // The server may send the word null; only other values are parsed, and a value of 2
            // relabels the button as comments not allowed.
            if (adObject.getString("comment_allowed").toString() != null && !adObject.getString("comment_allowed").toString().equals("null")) {
                comment_allowed = Integer.valueOf(adObject.getString("comment_allowed").toString());
                if (comment_allowed == 2) {
                    comments_btn.setText(getResources().getString(R.string.comments_not_allowed));

                }
            }

            comments_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Modes 1 and 3 open the comment screen, mode 2 explains that the author
                    // turned comments off, and any other value does nothing.
                    if (comment_allowed == 1 || comment_allowed == 3) {
                        showComments(isAutoPush);
                    } else if (comment_allowed == 2) {
                        Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.comments_disabled_by_author));
                    }

                }
            });

            showEditLayout(menu);

            // The status decides the message and owner actions, and the call order sets
            // editAdActionList. Status 5 gives [edit, activate, delete] plus a tappable restore
            // message, status 6 gives [edit], status 7 gives [delete] with the rules and moderator
            // buttons, status 3 gives [edit, delete] with the same buttons, and any other status
            // gives [up, edit, deactivate].
            if (adObject.getInt("status") == 5) {
                showBlockMessage(getResources().getString(R.string.ad_inactive), true);
                showEditbtn();
                showActivateBtn();
                showDeleteBtn();
            } else if (adObject.getInt("status") == 6) {
                showBlockMessage(getResources().getString(R.string.ad_is_inreview), false);
                showEditbtn();
            } else if (adObject.getInt("status") == 6) {
                showBlockMessage(getResources().getString(R.string.ad_is_inreview), false);
                showEditbtn();
            } else if (adObject.getInt("status") == 7) {
                String message = getResources().getString(R.string.ad_blocked_due_to_rules);

                if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                    // The reason is inserted into an HTML-formatted string and flattened back to
                    // plain text, so markup in the resource does not reach the TextView.
                    message = Html.fromHtml(getResources().getString(R.string.ad_blocked_due_following_rules, adObject.getString("block_reason"))).toString();
                }

                // showBlockMessage returns its layout, so the blocked case can swap in a different
                // background.
                showBlockMessage(message, false).setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));
                showDeleteBtn();
                showUserModerationOptions();
            } else if (adObject.getInt("status") == 3) {
                String message = getResources().getString(R.string.ad_is_rejected);

                if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                    message = Html.fromHtml(getResources().getString(R.string.ad_is_rejected_due_following_rules, adObject.getString("block_reason"))).toString().trim();
                }

                showBlockMessage(message, false);

                showEditbtn();
                showDeleteBtn();
                showUserModerationOptions();
            } else {
                showUpBtn();
                showEditbtn();
                showInactivateBtn();
            }

            // Runs after the status section, so the purchase rows are set up from the same
            // adObject.
            buildPaidServicesActions();

            // Starts the request that fills the seller row and the comment count.
            incrementVisitor();

            String url;
            String title;

            // Dealer ads list the same dealer's other ads, excluding this one through the id
            // not-equal filter. Private ads build a filter by type: tires by size, height and
            // width, wheels by size and optional PCD, and other parts by make and model inside
            // type range 30 to 35.
            if (this.dealer_id > 0) {
                url = "/user/" + adObject.getString("user_hash") + "/info?limit=20&filter={\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}}";
                title = getResources().getString(R.string.similar_ads_from, adObject.getString("dealer_name"));
            } else {
                // The filter JSON is opened here and left open; each branch below must add its own
                // closing brace.
                url = "/ads?limit=20&similar=true&filter={\"id\":{\"value\":" + this.ad_id + ",\"operator\":\"<>\"},";
                String shortId;
                switch (this.type_id) {
                    case 31:
                        JSONObject tire_size_map = app.getMapData("tire_size").get(adObject.getString("tire_size"));
                        JSONObject tire_height_map = app.getMapData("tire_height").get(adObject.getString("tire_height"));
                        JSONObject tire_width_map = app.getMapData("tire_width").get(adObject.getString("tire_width"));

                        // Example: sizes 5, 6 and 7 add three equality clauses and the final
                        // double brace closes the last clause and the filter; the title joins the
                        // mapped names with slashes.
                        url += "\"type_id\":{\"value\":31,\"operator\":\"=\"},\"tire_size\":{\"value\":" + adObject.getString("tire_size") + ",\"operator\":\"=\"},\"tire_height\":{\"value\":" + adObject.getString("tire_height") + ",\"operator\":\"=\"},\"tire_width\":{\"value\":" + adObject.getString("tire_width") + ",\"operator\":\"=\"}}";
                        title = getResources().getString(R.string.similar_tyres_for, tire_size_map.getString("name") + "/" + tire_height_map.getString("name") + "/" + tire_width_map.getString("name"));
                        break;
                    case 32:
                        JSONObject wheel_size_map = app.getMapData("wheel_size").get(adObject.getString("wheel_size"));
                        JSONObject wheel_pcd_map = app.getMapData("wheel_pcd").get(adObject.getString("wheel_pcd"));
                        // With a PCD the suffix closes the clause and the filter; without one a
                        // single brace closes the filter, and the title then uses the raw
                        // wheel_size value.
                        shortId = "\"type_id\":{\"value\":32,\"operator\":\"=\"},\"wheel_size\":{\"value\":" + adObject.getString("wheel_size") + ",\"operator\":\"=\"}";
                        if (!adObject.getString("wheel_pcd").isEmpty()) {
                            shortId += ",\"wheel_pcd\":{\"value\":" + adObject.getString("wheel_pcd") + ",\"operator\":\"=\"}}";
                            title = getResources().getString(R.string.similar_wheels_for_size_pcd, wheel_size_map.getString("name"), wheel_pcd_map.getString("name"));
                        } else {
                            shortId += "}";
                            title = getResources().getString(R.string.similar_wheels_for_size, adObject.getString("wheel_size"));
                        }
                        url += shortId;
                        break;
                    default:
                        // Example: make_id "7" and an empty model_id append only the make clause,
                        // then the closing brace, giving a filter on id, the type range and make
                        // 7.
                        shortId = "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":35,\"operator\":\"<=\"}]";
                        title = getResources().getString(R.string.other_parts);

                        if (!adObject.getString("make_id").isEmpty()) {
                            shortId += ",\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"}";

                            title = getResources().getString(R.string.other_parts_for, adObject.getString("make"));
                        }

                        if (!adObject.getString("model_id").isEmpty()) {
                            shortId += ",\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}";

                            // A model overrides the make-only title, so the heading reads make
                            // plus model.
                            title = getResources().getString(R.string.other_parts_for, adObject.getString("make") + " " + adObject.getString("model"));
                        }
                        shortId += "}";

                        url += shortId;
                        break;
                }
            }

            getSimilarAds(url, title);

            // A product_id extra opens the purchase screen for that product right after the page
            // is built.
            if (getIntent().hasExtra("product_id")) {
                int product_id = getIntent().getIntExtra("product_id", 0);
                openProduct(product_id);
            }

            // This slider jump runs only when returning from a successful edit of an ad that has
            // slides.
            if (lengthOfImages > 0 && isEditSuccess.equals("1")) {
                mDemoSlider.setCurrentPosition(lengthOfImages, false);
                mDemoSlider.moveNextPosition();
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "PartDetailItem JSONException = " + e.toString());
        }

    }

    /**
     * One phone goes straight to the contact actions; several open a chooser built from the phones
     * array, whose pick comes back through bottomSheetItemClicked. The call is logged in both
     * cases.
     */
    private void showPhoneOptionsBottomSheet() {
        try {
            if (phones.length() == 1) {
                phoneNumber = phones.getJSONObject(0).getString("name");
                showContactOptionsBottomSheet();
            } else {
                ItemObj item = new ItemObj(
                        getResources().getString(R.string.select_phone),
                        "",
                        0,
                        "select_phone",
                        false,
                        false,
                        -1
                );
                bottomSheetChoosePhone = new BottomSheetCustomFragment(item, phones, PartDetailItem.this);
                bottomSheetChoosePhone.setCallback(PartDetailItem.this);
                bottomSheetChoosePhone.show(getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
            }

            ApiRestClient.logCall(ad_id);
        } catch (JSONException e) {

        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, int position, JSONObject itemObj) {
        if (bottomSheetChoosePhone != null) {
            bottomSheetChoosePhone.dismiss();
        }
        try {
            if (item.key == "select_phone") {
                phoneNumber = (itemObj.getString("name"));
                showContactOptionsBottomSheet();
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Shows a status message and returns its layout so callers can restyle it. When is_activatable
     * is set, tapping the message asks whether to restore the ad.
     */
    private LinearLayout showBlockMessage(final String msg, boolean is_activatable) {
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.blockMsg_layout);
        TextView mTextView = (TextView) mLayout.findViewById(R.id.blockMsg_txt);

        if (is_activatable) {
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showActivateDialog(PartDetailItem.this, getResources().getString(R.string.are_u_sure_want_restore_ad));
                }
            });
        }

        mTextView.setText(msg);
        mLayout.setVisibility(View.VISIBLE);

        return mLayout;
    }

    /**
     * Shown for blocked or rejected ads: one button opens the rules page, and the other opens the
     * write-to-moderator screen with the ad slug.
     */
    private void showUserModerationOptions() {
        Button rules_btn = (Button) findViewById(R.id.ad_rules_btn);
        rules_btn.setVisibility(View.VISIBLE);
        rules_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PartDetailItem.this, TermsViewActivity.class);
                startActivity(intent);
            }
        });


        Button write_to_moderator_btn = (Button) findViewById(R.id.write_moderator_btn);
        write_to_moderator_btn.setVisibility(View.VISIBLE);
        write_to_moderator_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PartDetailItem.this, WriteToModeratorActivity.class);
                intent.putExtra("ad_slug", ad_slug);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void hideUserModerationOptions() {
        ((Button) findViewById(R.id.ad_rules_btn)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.write_moderator_btn)).setVisibility(View.GONE);
    }

    /**
     * Each show*Btn helper reveals its button, wires the same action as the matching dialog key,
     * and appends a name and key pair to editAdActionList, so the buttons and the menu dialog
     * offer the same actions.
     */
    private void showUpBtn() {
        Button up_btn = (Button) findViewById(R.id.up_btn);
        up_btn.setVisibility(View.VISIBLE);
        up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUp();
            }
        });
        try {
            JSONObject up_obj = new JSONObject();
            up_obj.put("name", getResources().getString(R.string.do_up));
            up_obj.put("key", "up");
            editAdActionList.add(up_obj);
        } catch (JSONException e) { }
    }

    private void showEditbtn() {
        Button edit_btn = (Button) findViewById(R.id.edit_btn);
        edit_btn.setVisibility(View.VISIBLE);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doEdit();
            }
        });
        try {
            JSONObject edit_obj = new JSONObject();
            edit_obj.put("name", getResources().getString(R.string.edit));
            edit_obj.put("key", "edit");
            editAdActionList.add(edit_obj);
        } catch (JSONException e) {

        }
    }

    private void showActivateBtn() {
        Button active_btn = (Button) findViewById(R.id.active_btn);
        active_btn.setVisibility(View.VISIBLE);
        active_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActivateDialog(PartDetailItem.this, getResources().getString(R.string.are_u_sure_want_restore_ad));
            }
        });
        try {
            JSONObject $obj = new JSONObject();
            $obj.put("name", getResources().getString(R.string.activate_ad));
            $obj.put("key", "activate");
            editAdActionList.add($obj);
        } catch (JSONException e) {

        }
    }

    private void showInactivateBtn() {
        Button inactivate_btn = (Button) findViewById(R.id.inactivate_btn);
        inactivate_btn.setVisibility(View.VISIBLE);
        inactivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInActivateDialog(PartDetailItem.this, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            }
        });
        try {
            JSONObject $obj = new JSONObject();
            $obj.put("name", getResources().getString(R.string.deactivate_ad));
            $obj.put("key", "deactivate");
            editAdActionList.add($obj);
        } catch (JSONException e) {

        }
    }

    private void showDeleteBtn() {
        Button delete_btn = (Button) findViewById(R.id.delete_btn);
        delete_btn.setVisibility(View.VISIBLE);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(PartDetailItem.this, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        });
        try {
            JSONObject $obj = new JSONObject();
            $obj.put("name", getResources().getString(R.string.delete_ad));
            $obj.put("key", "delete");
            editAdActionList.add($obj);
        } catch (JSONException e) {

        }
    }

    /**
     * Fills the seller row from the full ad fetch. The avatar falls back to a default icon while
     * loading or on error, an empty name becomes a generic user label, and a tap opens the company
     * page when dealer_id is above zero or the seller's ad list by hash otherwise.
     */
    private void setUserSellerRow(String image_url, String user_name, final String user_hash, final int ads_amount, final int dealer_id) {
        ImageView userAvatar_img = (ImageView) findViewById(R.id.userAvatar_img);
        Utilities.isNightMode(activity);

        Ion.with(userAvatar_img)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(image_url);

        ((TextView) findViewById(R.id.username_txt)).setText(!user_name.isEmpty() ? user_name : getResources().getString(R.string.user));

        LinearLayout userinfo_layout = (LinearLayout) findViewById(R.id.userinfo_layout);
        userinfo_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                if (dealer_id > 0) {
                    intent = new Intent(PartDetailItem.this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                } else {
                    intent = new Intent(PartDetailItem.this, AdsSellerActivity.class);
                    intent.putExtra("user_hash", user_hash);
                }
                startActivity(intent);
            }
        });

        // Plural form picked by count, so the ad count label agrees with the number.
        String ads_txt = getResources().getQuantityString(R.plurals.number_of_user_ads, ads_amount, ads_amount);

        ((TextView) findViewById(R.id.user_ads_amount_txt)).setText(ads_txt);
    }

    /**
     * Packs everything the comment screen needs into one JSON string in the "data" extra; a new
     * comment count comes back through onActivityResult as numOfComments.
     */
    private void showComments(boolean isAutoPush) {
        try {
            Intent intent = new Intent(this, CommentsAdActivity.class);
            JSONObject commentsObj = new JSONObject();
            commentsObj.put("ad_id", ad_id);
            commentsObj.put("ad_user_id", ad_user_id);
            commentsObj.put("user_id", user_id);
            commentsObj.put("loggedin_dealer_id", loggedin_dealer_id);
            commentsObj.put("dealer_id", dealer_id);
            commentsObj.put("endpoint", "ads");
            commentsObj.put("numOfComments", numOfComments);
            commentsObj.put("comment_allowed", comment_allowed);
            commentsObj.put("isAutoPush", isAutoPush);
            commentsObj.put("comment_id", comment_id);
            intent.putExtra("data", commentsObj.toString());

            startActivityForResult(intent, 1);

            this.isAutoPush = isAutoPush;
        } catch (JSONException e) {

        }
    }

    /**
     * Copies text as a plain-text clip and shows label as a toast, so callers pass a message, not
     * a clip name.
     */
    private void copyToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Utilities.showToastMsg(this, label);
    }

    /**
     * Ids are stored as decimal strings, so ad 42 counts as a favorite when the set holds "42".
     */
    private boolean checkLocalFavorite() {
        Set<String> favorites_set = app.getStringSet("favorites");
        List<String> favorites_arr = new ArrayList<String>(favorites_set);

        return favorites_arr.contains(String.valueOf(ad_id));
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        final Intent full_screen_intent = new Intent(this, FullScreenView.class);

        try {
            // The video is slide 1 when photos exist, or the only slide when the ad has a video
            // and no photos.
            if (
                    (video_url.length() > 0 && curSliderPosition == 1)
                            || (video_url.length() > 0 && images.length() == 1)
            ) {
                doPlayVideo(this);
            } else if (adObject.optJSONObject("banner") != null) {
                // The banner was appended last, so its index is images.length() - 1.
                if (curSliderPosition == (images.length() - 1)) {
                    doLastAdBanner(this);
                } else {
                    full_screen_intent.putExtra("banner", adObject.get("banner").toString());
                    full_screen_intent.putExtra("title", this.title);
                    full_screen_intent.putExtra("position", String.valueOf(curSliderPosition));
                    full_screen_intent.putExtra("images", images.toString());
                    full_screen_intent.putExtra("video_url", video_url);
                    full_screen_intent.putExtra("class", activity.getClass().getSimpleName());
                    startActivity(full_screen_intent);
                }
            } else {
                full_screen_intent.putExtra("title", this.title);
                full_screen_intent.putExtra("position", String.valueOf(curSliderPosition));
                full_screen_intent.putExtra("images", images.toString());
                full_screen_intent.putExtra("video_url", video_url);
                // The native ad flag goes only to the viewer in the no-banner branch, the only
                // case where that slide can exist.
                full_screen_intent.putExtra("isYandex", hasYandexBanner);
                full_screen_intent.putExtra("class", activity.getClass().getSimpleName());
                startActivity(full_screen_intent);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        String index = String.valueOf(position + 1) + "/" + lengthOfImages;
        current_img_slide_txt.setText(index);
        curSliderPosition = position;
        if ((video_url.length() > 0 && curSliderPosition == 1)
                || (video_url.length() > 0 && images.length() == 1)
        ) {
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
        } else if (adObject.optJSONObject("banner") != null && curSliderPosition == (images.length() - 1)) {
            current_img_slide_txt.setText(getResources().getString(R.string.ad));
            // A banner impression event is sent every time the banner slide is selected, not just
            // once.
            sendAdLastViewedEvent();
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
        } else if (hasYandexBanner && curSliderPosition == images.length()) {
            current_img_slide_txt.setText(getResources().getString(R.string.ad));
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
        } else {
            updateBadges();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Restores the urgent and featured badges from adObject after the user swipes back from a
     * video or ad slide.
     */
    public void updateBadges() {
        try {
            if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
                urgent_ad_badge_layout.setVisibility(View.VISIBLE);
            } else {
                urgent_ad_badge_layout.setVisibility(View.GONE);
            }

            if (adObject.getString("featured_option").equals("2") || adObject.getString("featured_option").equals("3")) {
                featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
            } else {
                featured_option_ad_badge_layout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Does nothing until the options menu has been created; onCreateOptionsMenu calls it again
     * once the item exists.
     */
    private void setFavoriteMenuItem() {
        if (favoriteMenuItem == null) {
            return;
        }

        IconicsDrawable icon;
        if (is_favorite) {
            icon = new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_favorite)
                    .color(Color.WHITE)
                    .sizeDp(20);
        } else {
            icon = new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_favorite_border)
                    .color(Color.WHITE)
                    .sizeDp(20);
        }

        favoriteMenuItem.setIcon(icon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_list_item, menu);

        this.menu = menu;

        final MenuItem favoriteMenuItem = menu.findItem(R.id.menu_item_favorite);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
        shareMenuItem.setIcon(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_share)
                        .color(Color.WHITE)
                        .sizeDp(20)
        );

        MenuItem edit_menu = menu.findItem(R.id.menu_item_edit);
        edit_menu.setIcon(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_edit)
                        .color(Color.WHITE)
                        .color(Color.WHITE)
                        .sizeDp(20)
        );
        // Edit stays hidden unless showEditLayout finds that the viewer owns the ad.
        edit_menu.setVisible(false);
        showEditLayout(menu);

        if (favoriteMenuItem != null) {
            this.favoriteMenuItem = favoriteMenuItem;
            setFavoriteMenuItem();
        }

        return true;
    }

    /**
     * Does nothing until both adObject and the menu exist, which is why the build and menu
     * creation both call it. When the ownership check passes, it shows the edit menu item and edit
     * block and hides the complaint button.
     */
    private void showEditLayout(Menu menu) {
        try {
            if (SharedData.isLoggedIn && adObject != null && menu != null) {
                if (adObject.getInt("user_id") == user_id || user_id == 135) {
                    menu.findItem(R.id.menu_item_edit).setVisible(true);
                    ((LinearLayout) findViewById(R.id.edit_layout)).setVisibility(View.VISIBLE);
                    complain_btn = (Button) findViewById(R.id.complain_btn);
                    complain_btn.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * A new sheet is created on each open; its action views are wired in bottomSheetDone once the
     * sheet's view exists.
     */
    public void showContactOptionsBottomSheet() {
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View v) {
        final LinearLayout callAction = (LinearLayout) v.findViewById(R.id.call_action_lt);
        callAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the banner flag so onCall dials the seller's number, not the banner
                // phone.
                isLastAdCall = false;
                PartDetailItem.this.onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });

        final LinearLayout copyAction = (LinearLayout) v.findViewById(R.id.copy_action_lt);
        copyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartDetailItem.this.copyToClipboard(phoneNumber, getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });

        final LinearLayout smsAction = (LinearLayout) v.findViewById(R.id.sms_action_lt);
        smsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "ad");
                    bundle.putString("item_id", ad_slug);
                    mFirebaseAnalytics.logEvent("sms_send", bundle);

                    // Opens the messaging app on the sms: URI with a prefilled body; a
                    // SecurityException shows a retry message.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    intent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));
                    startActivity(intent);
                    bottomSheetFragment.dismiss();
                } catch (SecurityException e) {
                    Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }
        });

        final LinearLayout whatsappAction = (LinearLayout) v.findViewById(R.id.whatsapp_action_lt);
        whatsappAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = getPackageManager();
                Intent whatsApp = new Intent(Intent.ACTION_VIEW);
                try {
                    // WhatsApp is opened through its public send URL with the number and an empty
                    // text parameter.
                    String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                    whatsApp.setPackage("com.whatsapp");
                    whatsApp.setData(Uri.parse(url));
                    // throws NameNotFoundException when WhatsApp is not installed
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    // The chat starts only if an activity resolves the intent, but the analytics
                    // event below is logged either way once the package lookup succeeds.
                    if (whatsApp.resolveActivity(packageManager) != null) {
                        startActivity(whatsApp);
                        bottomSheetFragment.dismiss();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "ad");
                    bundle.putString("item_id", ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp", bundle);
                } catch (PackageManager.NameNotFoundException e) {
                    Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.whatsapp_not_installed));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_favorite) {
                isFavoriteAction = true;
                if (is_favorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
        } else if (id == R.id.menu_item_edit) {
                edit();
        } else if (id == R.id.menu_item_share) {
                share();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the owner actions to the radio dialog as a JSON string; the choice returns as an
     * index through onPositiveClick.
     */
    private void edit() {
        FragmentManager manager = getFragmentManager();
        AlertDialogRadio alert = new AlertDialogRadio();

        Bundle args = new Bundle();
        args.putString("title", getResources().getString(R.string.action));
        args.putInt("position", -1);
        args.putString("list", editAdActionList.toString());
        alert.setArguments(args);

        alert.show(manager, "alert_dialog_radio");
    }

    @Override
    public void onPositiveClick(int position) {
        try {
            JSONObject obj = editAdActionList.get(position);
            if (obj.getString("key").equals("up")) {
                doUp();
            } else if (obj.getString("key").equals("edit")) {
                doEdit();
            } else if (obj.getString("key").equals("deactivate")) {
                showInActivateDialog(this, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            } else if (obj.getString("key").equals("activate")) {
                showActivateDialog(this, getResources().getString(R.string.are_u_sure_want_restore_ad));
            } else if (obj.getString("key").equals("delete")) {
                showDeleteDialog(this, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        } catch (JSONException e) {
        }
    }

    private void doDeleteDialog() {
        showDialog(this, getResources().getString(R.string.are_you_sure_to_delete_ad));
    }

    /**
     * The confirmation cannot be dismissed by tapping outside; only yes runs the activation
     * request.
     */
    private void showActivateDialog(Context context, final String sentence) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setMessage(sentence)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doActivate();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void showInActivateDialog(Context context, final String sentence) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setMessage(sentence)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doInactivate();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void showDeleteDialog(Context context, final String sentence) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setMessage(sentence)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDelete();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * On success, marks the result RESULT_OK with doRefresh and closes, so the caller reloads its
     * list. An error payload whose outcome is error shows the server's user_message.
     */
    private void doUp() {
        ApiRestClient.post("/ads/" + ad_slug + "/up", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(PartDetailItem.this, getResources().getString(R.string.ad_has_been_upped));

                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                try {
                    if (errorObj != null) {
                        if (errorObj.getString("outcome").equals("error")) {
                            JSONObject errorData = errorObj.getJSONObject("data");
                            Utilities.showToastMsg(PartDetailItem.this, errorData.getString("user_message"));
                        }
                    }
                } catch (JSONException e) {
                    // do nothing
                }
            }
        });

    }

    /**
     * The edit screen returns updated data and an editSuccess flag, which onActivityResult feeds
     * back into a rebuild.
     */
    private void doEdit() {
        final Intent goToEdit = new Intent(this, EditPartAdView.class);
        goToEdit.putExtra("type_id", type_id);
        goToEdit.putExtra("data", adObject.toString());
        startActivityForResult(goToEdit, 1);
    }

    /**
     * Activation, deactivation and deletion share one pattern: a toast, RESULT_OK with doRefresh,
     * and finish on success, and silence on failure.
     */
    private void doActivate() {
        ApiRestClient.patch("/ads/" + ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(PartDetailItem.this, getResources().getString(R.string.ad_has_been_activated));

                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                // do nothing
            }
        });
    }

    private void doInactivate() {
        ApiRestClient.patch("/ads/" + ad_slug + "/deactivate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(PartDetailItem.this, getResources().getString(R.string.ad_has_been_inactivated));

                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                // do nothing
            }
        });
    }

    private void doDelete() {
        ApiRestClient.delete("/ads/" + ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(PartDetailItem.this, getResources().getString(R.string.your_ad_has_been_deleted));

                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                // do nothing
            }
        });
    }

    /**
     * Same non-cancelable confirmation as showDeleteDialog; yes sends the delete request.
     */
    private void showDialog(Context context, final String sentence) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setMessage(sentence)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDelete();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shares the ad's public details link through the system chooser and logs a share event with
     * the slug.
     */
    private void share() {
        String url = "https://www.carmarket.example/details/" + ad_slug;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Set the subject for the share intent.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_with)));

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_id", this.ad_slug);
        mFirebaseAnalytics.logEvent("share_action", bundle);
    }

    /**
     * Any status other than 1 closes the page through onBackPressed and shows a deleted toast
     * before returning false.
     */
    private boolean checkAdStatus(int status) {
        if (status != 1) {
            this.onBackPressed();
            Utilities.showToastMsg(this, getResources().getString(R.string.ad_has_been_deleted));
            return false;
        }

        return true;
    }

    /**
     * Loads the ad by slug with no_counter=1, converts it with PartObj and builds the page. Every
     * callback path hides the progress dialog and reveals the layout, even when nothing was built.
     */
    private void getAdBySlug(String slug) {
        progressDialog.show();
        ApiRestClient.get("/ads/slug/" + slug + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adObj = response.getJSONObject("data");

                            if (SharedData.isLoggedIn) {
                                JSONObject userObj = app.getUserObject();
                                PartDetailItem.this.user_id = userObj.getInt("id");
                            }

                            // Owners always see their ad; other viewers see it only when
                            // checkAdStatus accepts status 1. A logged-out viewer's user_id stays
                            // 0 for this comparison.
                            if (adObj.getInt("user_id") == PartDetailItem.this.user_id || checkAdStatus(adObj.getInt("status"))) {
                                PartObj $item = new PartObj(app);
                                JSONObject adItem = $item.build(adObj);
                                buildPartDetailItem(adItem.toString());
                            }
                        }
                    }
                } catch (JSONException e) {

                }

                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same flow as getAdBySlug, but the id is stored first and there is no status check before
     * building.
     */
    private void getAd(int item_id) {
        progressDialog.show();
        this.ad_id = item_id;

        ApiRestClient.get("/ads/" + this.ad_id + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adObj = response.getJSONObject("data");
                            PartObj $item = new PartObj(app);
                            JSONObject adItem = $item.build(adObj);
                            buildPartDetailItem(adItem.toString());
                        }
                    }
                } catch (JSONException e) {

                }

                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches the ad again after a purchase and replaces adObject and the until fields; the
     * callback runs only after a success outcome.
     */
    private void updateAdPaidDates(int adId, final Runnable callback) {
        ApiRestClient.get("/ads/" + adId + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adObj = response.getJSONObject("data");
                            PartObj $item = new PartObj(app);
                            JSONObject adItem = $item.build(adObj);
                            // The PartObj result is reparsed from its string form, so adObject
                            // becomes a separate copy.
                            PartDetailItem.this.adObject = new JSONObject(adItem.toString());
                            PartDetailItem.this.vipped_until = adObject.getString("vipped_until");
                            PartDetailItem.this.colored_until = adObject.getString("colored_until");
                            PartDetailItem.this.autoup_until = adObject.getString("autoup_until");
                            PartDetailItem.this.urgent_until = adObject.getString("urgent_until");

                            callback.run();
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }
        });
    }

    /**
     * Fills the similar-ads carousel from the URL built in buildPartDetailItem. An empty list
     * leaves the section hidden, and failures are ignored.
     */
    private void getSimilarAds(String url, final String title) {
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject responseObj = response.getJSONObject("data");
                            JSONArray dataArray;
                            // The dealer endpoint nests the list under ads; the general search
                            // returns it directly under data.
                            if (responseObj.has("ads")) {
                                JSONObject adsObj = responseObj.getJSONObject("ads");
                                dataArray = new JSONArray(adsObj.getString("list"));
                            } else {
                                dataArray = new JSONArray(responseObj.getString("list"));
                            }

                            if (dataArray.length() > 0) {
                                AdObj $item = new AdObj(app);
                                PartObj $part = new PartObj(app);
                                ServiceObj $serviceItem = new ServiceObj(app);
                                List<JSONObject> adItems = new ArrayList<JSONObject>();

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject adObj = (JSONObject) dataArray.get(i);
                                    JSONObject adItem;
                                    // Each item gets the builder for its kind: service items by
                                    // service_category_id, spare-part types listed in
                                    // Constants.SPARE_PARTS_ARRAY by PartObj, and everything else
                                    // by AdObj.
                                    if (adObj.has("service_category_id") && !adObj.isNull("service_category_id")) {
                                        adItem = $serviceItem.build(adObj);
                                    } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(adObj.getInt("type_id"))) {
                                        adItem = $part.build(adObj);
                                    } else {
                                        adItem = $item.build(adObj);
                                    }

                                    adItems.add(adItem);
                                }

                                mLayoutManager = new LinearLayoutManager(PartDetailItem.this, LinearLayoutManager.HORIZONTAL, false);

                                SimilarAdsAdapter mAdapter = new SimilarAdsAdapter(null, PartDetailItem.this, adItems, mFirebaseAnalytics, "cardetails_similarcars_block", null, EntryPoints.AD_DETAIL);

                                final TextView similar_ads_title_txt;

                                // Private ads fill the parts carousel and show a look-all button;
                                // dealer ads fill the separate similar-ads carousel.
                                if (PartDetailItem.this.dealer_id < 1) {
                                    mRecyclerView = (RecyclerView) findViewById(R.id.similar_parts_view);
                                    similar_ads_title_txt = (TextView) findViewById(R.id.similar_parts_title);

                                    Button look_all_parts_btn = (Button) findViewById(R.id.look_all_parts_btn);
                                    look_all_parts_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(PartDetailItem.this, AdsListView.class);
                                            intent.putExtra("part_type_id", 102);
                                            intent.putExtra("type_name", getResources().getString(R.string.parts));
                                            startActivity(intent);
                                        }
                                    });

                                    look_all_parts_btn.setVisibility(View.VISIBLE);
                                } else {
                                    mRecyclerView = (RecyclerView) findViewById(R.id.similar_ads_view);
                                    similar_ads_title_txt = (TextView) findViewById(R.id.similar_ads_title);
                                }

                                mRecyclerView.setHasFixedSize(true);
                                mRecyclerView.setLayoutManager(mLayoutManager);
                                mRecyclerView.setAdapter(mAdapter);
                                mRecyclerView.setVisibility(View.VISIBLE);

                                similar_ads_title_txt.setText(Html.fromHtml(title));
                                similar_ads_title_txt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }
        });
    }

    /**
     * Requests the full ad without the no_counter=1 parameter used by the other fetches, then
     * fills the seller row and the comment button from the response.
     */
    private void incrementVisitor() {
        ApiRestClient.get("/ads/" + this.ad_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String user_name;
                String user_hash;
                String user_image;
                int dealer_id;
                int user_ads_count;

                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // Dealer name and image are preferred when present and non-null, and
                            // the user's name and image are used otherwise.
                            user_name = data.has("dealer_name") && !data.isNull("dealer_name") ? data.getString("dealer_name") : data.getString("user_name");
                            user_image = data.has("dealer_image") && !data.isNull("dealer_image") ? data.getString("dealer_image") : data.getString("user_image");
                            dealer_id = data.has("dealer_id") && !data.isNull("dealer_id") && data.getInt("dealer_id") > 0 ? data.getInt("dealer_id") : 0;
                            user_hash = data.getString("user_hash");
                            user_ads_count = data.getInt("user_ads_count");

                            PartDetailItem.this.setUserSellerRow(user_image, user_name, user_hash, user_ads_count, dealer_id);

                            // Counts top-level comments plus their replies: two comments with one
                            // and three replies give 2 + 1 + 3 = 6. Skipped when comments are
                            // disabled.
                            if (comment_allowed != 2) {
                                JSONArray comments = data.getJSONArray("comments");
                                numOfComments = 0;
                                for (int i = 0; i < comments.length(); i++) {
                                    numOfComments++;
                                    JSONArray subComments = ((JSONObject) comments.get(i)).getJSONArray("children");
                                    numOfComments += subComments.length();
                                }

                                Button comments_btn = (Button) findViewById(R.id.comments_btn);
                                if (numOfComments > 0) {
                                    JSONObject userObj = app.getUserObject();

                                    int numOfNew = 0;
                                    // New comments are counted only when the logged-in user owns
                                    // the ad, using the ad's unread_count.
                                    if (userObj.has("id")) {
                                        String user_id = userObj.getString("id");
                                        if (adObject != null) {
                                            if (adObject.getString("user_id").equals(user_id)) {
                                                numOfNew = Integer.valueOf(adObject.getString("unread_count"));
                                            }
                                        }
                                    }
                                    comments_btn.setText(Utilities.commentsTotalAndNew(numOfComments, numOfNew, PartDetailItem.this));
                                } else {
                                    comments_btn.setText(getResources().getString(R.string.no_comments));
                                }

                                // The automatic open happens once; the flag is cleared so a later
                                // reload does not reopen the comments.
                                if (isAutoPush) {
                                    showComments(isAutoPush);
                                    isAutoPush = false;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // do nothing
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                // do nothing
            }
        });

    }

    /**
     * Logged-in users add the favorite on the server, and the icon flips only after a success
     * outcome. Logged-out users add the id to the local set. An ad_id of 0 does nothing.
     */
    public void addFavorite() {
        if (ad_id > 0) {
            progressDialog.show();

            if (SharedData.isLoggedIn) {
                ApiRestClient.post("/ads/" + this.ad_id + "/favourite", postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null) {
                                if (response.has("outcome") && response.getString("outcome").equals("success")) {
                                    addFavoriteSuccess();
                                }
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_add));
                        }

                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }
                });
            } else {
                // Copying through a list and back into a HashSet stores a new set; duplicates
                // collapse, so adding twice leaves one entry.
                Set<String> favorites_set = app.getStringSet("favorites");
                List<String> favorites_arr = new ArrayList<String>(favorites_set);

                favorites_arr.add(String.valueOf(ad_id));

                Set<String> set = new HashSet<String>();
                set.addAll(favorites_arr);
                app.saveSetToPref("favorites", set);

                addFavoriteSuccess();
                progressDialog.hide();
            }
        }
    }

    /**
     * Mirror of addFavorite: a server delete when logged in, or removal of the id string from the
     * local set otherwise.
     */
    public void removeFavorite() {
        if (ad_id > 0) {
            progressDialog.show();

            if (SharedData.isLoggedIn) {
                ApiRestClient.delete("/ads/" + ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null) {
                                if (response.has("outcome") && response.getString("outcome").equals("success")) {
                                    removeFavoriteSuccess();
                                }
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_remove));
                        }

                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                        Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }
                });
            } else {
                Set<String> favorites_set = app.getStringSet("favorites");
                List<String> favorites_arr = new ArrayList<String>(favorites_set);

                favorites_arr.remove(String.valueOf(ad_id));

                Set<String> set = new HashSet<String>();
                set.addAll(favorites_arr);

                app.saveSetToPref("favorites", set);

                removeFavoriteSuccess();
                progressDialog.hide();
            }
        }
    }

    private void addFavoriteSuccess() {
        is_favorite = true;

        setFavoriteMenuItem();
        Utilities.showToastMsg(this, getResources().getString(R.string.ad_added_to_favorites));
    }

    private void removeFavoriteSuccess() {
        is_favorite = false;

        setFavoriteMenuItem();
    }

    /**
     * Results from child screens are told apart by their extra: data rebuilds the page,
     * numOfComments updates the comment button, and product_id refreshes paid dates and then the
     * purchase rows. Cancelled results and results without these extras are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                if (intent.hasExtra("data")) {
                    String data = intent.getStringExtra("data");
                    isEditSuccess = intent.getStringExtra("editSuccess");
                    buildPartDetailItem(data);
                } else if (intent.hasExtra("numOfComments")) {
                    numOfComments = intent.getIntExtra("numOfComments", numOfComments);
                    String commentMsg = Utilities.commentsTotalAndNew(numOfComments, 0, this);
                    comments_btn.setText(commentMsg);
                } else if (intent.hasExtra("product_id")) {
                    updateAdPaidDates(this.ad_id, new Runnable() {
                        @Override
                        public void run() {
                            buildPaidServicesActions();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isEditSuccess.equals("1")) {
            setResult(RESULT_OK);
            finish();
        } else if (isFavoriteAction) {
            Intent intent = new Intent();
            intent.putExtra("is_favorite", is_favorite ? 1 : 0);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dials with ACTION_CALL when the permission is granted, and logs the call both in analytics
     * and to the server. When isLastAdCall is set, a non-empty banner phone replaces the given
     * number.
     */
    public void onCall(String phoneNumber) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (isLastAdCall) {
            try {
                JSONObject banner = (JSONObject) adObject.get("banner");
                String phone = banner.getString("phone");
                if (phone != null && !phone.equals("")) {
                    phoneNumber = phone;
                }
            } catch (JSONException e) {
            }
        }
        // Without permission it asks for it using code 123; onRequestPermissionsResult uses the
        // same code to retry the call.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    123);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));

                Bundle bundle = new Bundle();
                bundle.putString("content_type", "ad");
                bundle.putString("item_id", this.ad_slug);
                mFirebaseAnalytics.logEvent("call_start", bundle);
                ApiRestClient.logCall(ad_id);
            } catch (SecurityException e) {
                Utilities.showDialog(PartDetailItem.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(phoneNumber);
            }
        }
    }

    /**
     * Opens the purchase screen for a product found in the cached products map; an unknown id does
     * nothing, and no current expiry is passed.
     */
    private void openProduct(int product_id) {
        try {
            LinkedHashMap<String, JSONObject> products = app.getMapData("products");
            if (products.containsKey(String.valueOf(product_id))) {
                JSONObject product_item = products.get(String.valueOf(product_id));
                productName = product_item.getString("name");

                Intent intent = new Intent(this, BuyProductActivity.class);
                intent.putExtra("ad_slug", ad_slug);
                intent.putExtra("type_id", type_id);
                intent.putExtra("product", product_item.toString());
                intent.putExtra("date_until", "");
                startActivityForResult(intent, 1);

            }
        } catch (JSONException e) {
        }
    }

    /**
     * Shows one purchase row for each known product id found in the products map and hides
     * nothing, so rows from earlier runs stay visible. Each tap opens the purchase screen with the
     * ad's current expiry for that option, read from adObject at tap time.
     */
    private void buildPaidServicesActions() {
        try {
            LinkedHashMap<String, JSONObject> products = app.getMapData("products");
            String product_id;

            product_id = String.valueOf(22);
            if (products.containsKey(product_id)) {
                final JSONObject premiumProduct = products.get(product_id);
                // productName is overwritten by each product found, so after this method it holds
                // the last one present.
                this.productName = premiumProduct.getString("name");
                LinearLayout premium_layout = (LinearLayout) findViewById(R.id.product_premium_layout);
                premium_layout.setVisibility(View.VISIBLE);
                premium_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                            intent.putExtra("type_id", PartDetailItem.this.type_id);
                            intent.putExtra("product", premiumProduct.toString());
                            intent.putExtra("date_until", PartDetailItem.this.adObject.getString("premium_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView premium_txt = (TextView) findViewById(R.id.product_premium_txt);
                premium_txt.setText(getResources().getString(R.string.premium));
            }

            product_id = String.valueOf(1);
            if (products.containsKey(product_id)) {
                final JSONObject vipProduct = products.get(product_id);
                this.productName = vipProduct.getString("name");
                LinearLayout vip_ad_layout = (LinearLayout) findViewById(R.id.product_vip_ad_layout);
                vip_ad_layout.setVisibility(View.VISIBLE);
                vip_ad_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                            intent.putExtra("type_id", PartDetailItem.this.type_id);
                            intent.putExtra("product", vipProduct.toString());
                            intent.putExtra("date_until", PartDetailItem.this.adObject.getString("vipped_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView vip_text = (TextView) findViewById(R.id.product_vip_txt);
                // The VIP row shows the product name on a VIP ad and an invitation to make it VIP
                // otherwise.
                if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                    vip_text.setText(productName);
                } else {
                    vip_text.setText(getResources().getString(R.string.make_vip));
                }
            }

            product_id = String.valueOf(19);
            if (products.containsKey(product_id)) {
                final JSONObject instagramPostProduct = products.get(product_id);
                this.productName = instagramPostProduct.getString("name");
                LinearLayout product_instagram_post_layout = (LinearLayout) findViewById(R.id.product_instagram_post_layout);
                product_instagram_post_layout.setVisibility(View.VISIBLE);
                product_instagram_post_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                        intent.putExtra("type_id", PartDetailItem.this.type_id);
                        intent.putExtra("product", instagramPostProduct.toString());
                        startActivityForResult(intent, 1);
                    }
                });
                TextView instagram_post_txt = (TextView) findViewById(R.id.product_instagram_post_txt);
                instagram_post_txt.setText(productName);
            }

            product_id = String.valueOf(11);
            if (products.containsKey(product_id)) {
                final JSONObject instagramPromoProduct = products.get(product_id);
                this.productName = instagramPromoProduct.getString("name");
                LinearLayout instagrampromo_ad_layout = (LinearLayout) findViewById(R.id.product_instagrampromo_ad_layout);
                instagrampromo_ad_layout.setVisibility(View.VISIBLE);
                instagrampromo_ad_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                        intent.putExtra("type_id", PartDetailItem.this.type_id);
                        intent.putExtra("product", instagramPromoProduct.toString());
                        startActivityForResult(intent, 1);
                    }
                });
                TextView instagrampromo_ad_text = (TextView) findViewById(R.id.product_instagrampromo_ad_txt);
                instagrampromo_ad_text.setText(productName);
            }

            product_id = String.valueOf(2);
            if (products.containsKey(product_id)) {
                final JSONObject colorProduct = products.get(product_id);
                this.productName = colorProduct.getString("name");
                LinearLayout paint_ad_layout = (LinearLayout) findViewById(R.id.product_paint_ad_layout);
                paint_ad_layout.setVisibility(View.VISIBLE);
                paint_ad_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                            intent.putExtra("type_id", PartDetailItem.this.type_id);
                            intent.putExtra("product", colorProduct.toString());
                            intent.putExtra("date_until", PartDetailItem.this.adObject.getString("colored_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView paint_ad_text = (TextView) findViewById(R.id.product_paint_ad_txt);
                // An ad that already has a colour shows the painted text instead of the product
                // name.
                if (!adObject.isNull("ad_color") && adObject.getString("ad_color").length() > 0) {
                    paint_ad_text.setText(getResources().getString(R.string.painted_ad_txt));
                } else {
                    paint_ad_text.setText(productName);
                }
            }

            product_id = String.valueOf(3);
            if (products.containsKey(product_id)) {
                final JSONObject autoupProduct = products.get(product_id);
                this.productName = autoupProduct.getString("name");
                LinearLayout autoup_ad_layout = (LinearLayout) findViewById(R.id.product_autoup_ad_layout);
                autoup_ad_layout.setVisibility(View.VISIBLE);
                autoup_ad_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                            intent.putExtra("type_id", PartDetailItem.this.type_id);
                            intent.putExtra("product", autoupProduct.toString());
                            intent.putExtra("date_until", PartDetailItem.this.adObject.getString("autoup_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView autoup_ad_text = (TextView) findViewById(R.id.product_autoup_txt);
                autoup_ad_text.setText(productName);
            }

            product_id = String.valueOf(4);
            if (products.containsKey(product_id)) {
                final JSONObject urgentProduct = products.get(product_id);
                this.productName = urgentProduct.getString("name");
                LinearLayout urgent_ad_layout = (LinearLayout) findViewById(R.id.product_urgent_ad_layout);
                urgent_ad_layout.setVisibility(View.VISIBLE);
                urgent_ad_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(PartDetailItem.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", PartDetailItem.this.ad_slug);
                            intent.putExtra("type_id", PartDetailItem.this.type_id);
                            intent.putExtra("product", urgentProduct.toString());
                            intent.putExtra("date_until", PartDetailItem.this.adObject.getString("urgent_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView urgent_ad_text = (TextView) findViewById(R.id.product_urgent_ad_txt);
                urgent_ad_text.setText(productName);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Runs the banner slide's action. Without a phone it opens the banner URL and logs a click;
     * with a phone it asks for confirmation, then dials through onCall with isLastAdCall set.
     */
    public void doLastAdBanner(Context context) {
        try {
            JSONObject banner = (JSONObject) adObject.get("banner");
            final String campaign = banner.getString("campaign");

            if (banner.isNull("phone") || banner.getString("phone").isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getString("url")));
                startActivity(browserIntent);

                Bundle bundle = new Bundle();
                bundle.putString("content_type", "part-ad");
                bundle.putString("item_id", this.ad_slug);
                bundle.putString("campaign", campaign);
                bundle.putString("banner", "last-photo");
                mFirebaseAnalytics.logEvent("banner_click", bundle);
            } else {
                final Object phone = banner.get("phone");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The banner phone is shown with a plus prefix, but onCall receives it unprefixed
                // and then swaps in the banner's phone string.
                builder.setMessage("+" + phone.toString())
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isLastAdCall = true;
                                PartDetailItem.this.onCall(phone.toString());

                                Bundle bundle = new Bundle();
                                bundle.putString("content_type", "ad");
                                bundle.putString("item_id", PartDetailItem.this.ad_slug);
                                bundle.putString("campaign", campaign);
                                bundle.putString("banner", "last-photo");
                                mFirebaseAnalytics.logEvent("banner_call", bundle);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                // Any exception from showing the dialog is swallowed, so the tap does nothing in
                // that case.
                try {
                    alert.show();
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Logs a banner impression with the banner's campaign; a banner without a campaign key sends
     * nothing.
     */
    public void sendAdLastViewedEvent() {
        try {
            JSONObject banner = (JSONObject) adObject.get("banner");
            final String campaign = banner.getString("campaign");
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "ad");
            bundle.putString("item_id", this.ad_slug);
            bundle.putString("campaign", campaign);
            bundle.putString("banner", "last-photo");
            mFirebaseAnalytics.logEvent("banner_impression", bundle);
        } catch (JSONException e) {
        }
    }

    /**
     * Extracts the video id from adObject's video_url, not from the cached field, and opens the
     * player; nothing happens when there is no video.
     */
    public void doPlayVideo(Context context) {
        try {
            if (video_url.length() > 0) {
                String video_id = Utilities.extractVideoId(adObject.get("video_url").toString());
                Intent videoIntent = new Intent(this, YoutubePlayerActivity.class);
                videoIntent.putExtra("video_id", video_id);
                startActivityForResult(videoIntent, 1);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        // Reports the screen name to Firebase Analytics on every resume.
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Детали объявления (запчасти)", null);
    }

    /**
     * Cross-method state: the auto-open comments flag, the comment count shown and returned by the
     * comment screen, the comment to focus, whether a call comes from the banner, the edit-result
     * flag checked on back, and the menu that showEditLayout needs.
     */
    private boolean isAutoPush;
    private int numOfComments;
    private int comment_id;
    private JSONArray commentsArray;
    private boolean isLastAdCall;
    private String isEditSuccess;

    private ShareActionProvider mShareActionProvider;
    private Menu menu = null;
}
