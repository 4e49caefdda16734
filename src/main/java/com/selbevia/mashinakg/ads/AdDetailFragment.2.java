package com.selbevia.mashinakg.ads;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.complain.ComplainAd;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.sliders.CustomSliderView;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.mashinaplus.PriceHistory;
import com.selbevia.mashinakg.models.AdCarBodyMap;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.LeasingActivity;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.nex3z.flowlayout.FlowLayout;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one ad (car, part or service). It handles the slider, dialog, bottom sheet and
 * similar-parts callbacks itself.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    private int ad_id;
    private Activity activity;
    private String ad_user_id;
    private SharedData app;
    private String ad_details_slug;
    public  String ad_slug;
    private int service_category_id;
    private boolean is_favorite;
    private int user_id,loggedin_dealer_id;
    private int curSliderPosition;
    private String[] splitListLabels;
    private LayoutInflater inflater;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String title;
    private FlowLayout paid_stickers_fl;
        private LinearLayout urgent_ad_badge_layout,
            featured_option_ad_badge_layout,seller_layout;
    private TextView current_img_slide_txt;
    private Button characteristics_btn;
    private LinearLayout complain_btn;
    private String endpoint, phoneNumber;
    private JSONArray characteristicsJsonArray, phones, images;
    private JSONObject adObject;
    private int type_id,comment_id,comment_allowed,dealer_id;
    private View view;
        private boolean isServiceAd = false;
        private boolean isPartAd = false;
        private CreditAutoViewModel creditAutoViewModel;
        private boolean isEditSuccess;
        private ArrayList<JSONObject> editAdActionList;
        private boolean isAutoPush;
        private int lengthOfImages;
        private String video_url = "";
        private boolean hasYandexBanner;
        private Menu menu_2 = null;

        // Fills the whole detail screen from the ad JSON returned by the API.
        private void buildAdDetails(String adJsonStr) {
            // This may run more than once on the same view, so most sections set both the visible
            // and the gone state, or clear their container before adding to it. It relies on view,
            // activity, app, creditAutoViewModel and mFirebaseAnalytics being set beforehand.
            ScrollView detail_list_scrollview;
            String res;
            String rres;
            // A null payload returns before any field or view is touched.
            if (adJsonStr == null) {
                return;
            }
            try {
                adObject = new JSONObject(adJsonStr);
                Log.d("AdObject", "buildAdDetails() adObject = "+adObject.toString());
                // type_id arrives as a string and is parsed here. A missing key gives 0, which
                // matches none of the type checks below.
                type_id = adObject.has("type_id") ? Integer.parseInt(adObject.getString("type_id")) : 0;
                if (adObject.has("service_category_id")) {
                    service_category_id = adObject.getInt("service_category_id");
                    // The service check runs first, so an ad with service_category_id is never
                    // treated as a part, even if its type_id is in the parts list.
                    isServiceAd = true;
                    endpoint = "services";
                    ad_details_slug = "service";
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)) {
                    isPartAd = true;
                    ad_details_slug = "parts";
                }
                // Reset for each build: edit actions, video URL and banner flag start empty every
                // time.
                editAdActionList = new ArrayList<>();
                ad_id = adObject.getInt("ad_id");
                if (adObject.has("comment_id")) {
                    comment_id = adObject.getInt("comment_id");
                }
                ad_user_id = adObject.getString("user_id");
                dealer_id = adObject.getInt("dealer_id");
                video_url = "";
                hasYandexBanner = false;
                JSONArray list1 = (JSONArray)adObject.get("phones");
                phones = new JSONArray();
                for(int i2 = 0; i2 < list1.length(); i2++){
                    if (!list1.getString(i2).isEmpty()) {
                        // Numbers are stored with a leading plus: "12345" becomes "+12345", and
                        // "+12345" is kept as is. Empty entries are skipped, so phones can be
                        // shorter than the raw list.
                        String number = list1.getString(i2).charAt(0) == '+' ? list1.getString(i2) : "+"+list1.getString(i2);
                        phones.put(new JSONObject().put("name", number));
                    }
                }
                ad_slug = adObject.getString("slug");
                // Each build scrolls back to the top.
                detail_list_scrollview = view.findViewById(R.id.detail_list_scrollview);
                detail_list_scrollview.smoothScrollTo(0, 0);
                featured_option_ad_badge_layout = view.findViewById(R.id.featured_option_ad_badge_layout);
                TextView featured_option_txt = view.findViewById(R.id.featured_option_txt);
                if (adObject.has("featured_option") && adObject.getString("featured_option").equals("2")) {
                    featured_option_txt.setText(activity.getResources().getString(R.string.to_order));
                    featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
                } else if (adObject.has("featured_option") && adObject.getString("featured_option").equals("3")) {
                    featured_option_txt.setText(activity.getResources().getString(R.string.on_road));
                    featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
                } else {
                    featured_option_ad_badge_layout.setVisibility(View.GONE);
                }
                // images is a JSON array stored as a string inside the ad, so it is parsed
                // separately.
                images = new JSONArray(adObject.getString("images"));
                LinearLayout photo_counter_lt = view.findViewById(R.id.photo_counter_layout);
                lengthOfImages = images.length();
                SliderLayout imageSlider = view.findViewById(R.id.image_slider);
                // Stop cycling and drop the old slides first. This method can run again on the
                // same view and would otherwise add a second set of slides.
                imageSlider.stopAutoCycle();
                imageSlider.removeAllSliders();
                if (lengthOfImages > 0) {
                    CustomSliderView textSliderView;
                    JSONObject image;
                    photo_counter_lt.setVisibility(View.VISIBLE);
                    hasYandexBanner = false;
                    if (adObject.has("banner") && !adObject.isNull("banner")) {
                        JSONObject obj = (JSONObject) adObject.get("banner");
                        JSONObject image2 = new JSONObject();
                        image2.put("medium", obj.getString("image_url"));
                        image2.put("big", obj.getString("image_url"));
                        // The banner image goes after the photos, but lengthOfImages is not
                        // raised, so the page counter leaves it out. 3 photos plus a banner give 4
                        // slides and a counter of "1/3".
                        images.put(image2);
                        hasYandexBanner = false;
                    }
                    if (adObject.isNull("video_url") || adObject.isNull("video_thumbnail") || adObject.getString("video_url").isEmpty() || adObject.getString("video_thumbnail").isEmpty()) {
                    } else {
                        // The video thumbnail goes right after the first photo
                        JSONObject image3 = new JSONObject();
                        image3.put("medium", adObject.getString("video_thumbnail"));
                        image3.put("big", adObject.getString("video_thumbnail"));
                        // Inserts the video thumbnail at index 1 so it follows the first photo,
                        // and raises lengthOfImages so the counter includes it. With 3 photos and
                        // a video the slides are photo, video, photo, photo, and the counter reads
                        // "1/4".
                        images = Utilities.addToJsonArrayPos(1, image3, images);
                        lengthOfImages++;
                        video_url = adObject.getString("video_url");
                    }
                    for (int i3 = 0; i3 < images.length(); i3++) {
                        image = (JSONObject) images.get(i3);
                        // The video flag must match the insertion index above. Only index 1 is
                        // marked as the video slide, and only when a video URL was found, so
                        // moving the thumbnail means moving this check with it.
                        textSliderView = new CustomSliderView(activity, !video_url.isEmpty() && i3 == 1, false);
                        textSliderView
                                .image(image.getString("medium"))
                                .setScaleType(BaseSliderView.ScaleType.CenterInside)
                                .setOnSliderClickListener(this);
                        imageSlider.addSlider(textSliderView);
                    }
                    if (hasYandexBanner) {
                        CustomSliderView textSliderView2 = new CustomSliderView(activity, false, true);
                        imageSlider.addSlider(textSliderView2);
                    }
                    imageSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                    imageSlider.setDuration(8000);
                    imageSlider.addOnPageChangeListener(this);
                    curSliderPosition = 0;
                    current_img_slide_txt = view.findViewById(R.id.current_img_slide_txt);
                    // The counter is 1-based: with lengthOfImages 4 it starts at "1/4".
                    current_img_slide_txt.setText((curSliderPosition + 1) + "/" + lengthOfImages);
                } else {
                    photo_counter_lt.setVisibility(View.GONE);
                    if (adObject.isNull("video_url") || adObject.isNull("video_thumbnail") || adObject.getString("video_url").isEmpty() || adObject.getString("video_thumbnail").isEmpty()) {
                        CustomSliderView textSliderView32 = new CustomSliderView(activity, false, false);
                        textSliderView32
                                .image(Utilities.isNightMode(activity) ? R.drawable.no_image_detail_dark : R.drawable.no_image_detail)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                        imageSlider.addSlider(textSliderView32);
                    } else {
                        JSONObject image32 = new JSONObject();
                        image32.put("medium", adObject.getString("video_thumbnail"));
                        image32.put("big", adObject.getString("video_thumbnail"));
                        images.put(image32);
                        lengthOfImages++;
                        video_url = adObject.getString("video_url");
                        CustomSliderView videoSliderView = new CustomSliderView(activity, true, false);
                        videoSliderView
                                .image(image32.getString("medium"))
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);
                        imageSlider.addSlider(videoSliderView);
                    }
                    // Without photos, the slider as a whole does not respond to taps.
                    imageSlider.setClickable(false);
                    imageSlider.setEnabled(false);
                }
                TextView seller_txt = view.findViewById(R.id.seller_txt);
                seller_layout = view.findViewById(R.id.seller_layout);
                if (adObject.isNull("dealer_name") || adObject.getString("dealer_name").isEmpty()) {
                    seller_layout.setVisibility(View.GONE);
                } else {
                    seller_layout.setVisibility(View.VISIBLE);
                    seller_txt.setText(adObject.getString("dealer_name"));
                    seller_layout.setOnClickListener(view -> {
                        Intent intent = new Intent(activity, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", dealer_id);
                        startActivityForResult(intent, 1);
                    });
                }
                // Favourite state and the user's ids are read only when a login and a user object
                // exist. Otherwise is_favorite is cleared and user_id is left unchanged.
                // loggedin_dealer_id is 0 when the user has no dealer.
                if (SharedData.isLoggedIn && app.getUserObject() != null) {
                    is_favorite = adObject.getInt("is_favourite") == 1;
                    JSONObject userObj = app.getUserObject();
                    user_id = userObj.getInt("id");
                    loggedin_dealer_id = userObj.has("dealer") ? userObj.getJSONObject("dealer").getInt("id") : 0;
                } else {
                    is_favorite = false;
                }
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                paid_stickers_fl = view.findViewById(R.id.paid_stickers_fl);
                // Stickers are cleared before this build adds its own, so repeated builds do not
                // duplicate them.
                paid_stickers_fl.removeAllViews();
                TextView price_default_txt = view.findViewById(R.id.price_default_txt);
                TextView price_other_txt = view.findViewById(R.id.price_other_txt);
                LinearLayout configuration_info_list = view.findViewById(R.id.configuration_info_list);
                TextView configuration_label_txt = view.findViewById(R.id.configuration_label_txt);
                configuration_label_txt.setVisibility(View.GONE);
                configuration_info_list.setVisibility(View.GONE);
                // Configuration rows are cleared and hidden. They reappear only if at least one
                // key yields names.
                configuration_info_list.removeAllViews();
                characteristics_btn = view.findViewById(R.id.characteristics_btn);
                characteristics_btn.setVisibility(View.GONE);
                if (isServiceAd) {
                    this.title = adObject.getString("name");
                    price_default_txt.setVisibility(View.GONE);
                    price_other_txt.setVisibility(View.GONE);
                    this.splitListLabels = new String[]{"service_category_id"};
                } else if (isPartAd) {
                    this.title = adObject.getString("name");
                    // A part priced "0" shows no price rows at all.
                    if (adObject.getString("sPrice").equals("0")) {
                        price_default_txt.setVisibility(View.GONE);
                        price_other_txt.setVisibility(View.GONE);
                    } else {
                        price_default_txt.setVisibility(View.VISIBLE);
                        price_other_txt.setVisibility(View.VISIBLE);
                        price_default_txt.setText(adObject.getString("price_default"));
                        price_other_txt.setText(adObject.getString("price_other"));
                    }
                    // Type 31 parts list tire fields, and type 32 parts list wheel fields.
                    int i5 = type_id;
                    if (i5 == 31) {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "tire_type", "tire_width", "tire_height", "tire_size", "condition", "featured_option"};
                    } else if (i5 == 32) {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "wheel_type", "wheel_size", "wheel_pcd", "condition", "featured_option"};
                    } else {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "condition", "featured_option"};
                    }
                } else {
                    this.title = adObject.getString("make") + " " + adObject.getString("model");
                    // Motorbike types keep the make and model title whatever the modification
                    // says.
                    if (adObject.has("modification") && !adObject.getString("modification").isEmpty() && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                        // Keeps everything up to the last "digit.digits" group in the
                        // modification. "2.0 AT (150 hp)" gives "2.0", so the title becomes the
                        // generation followed by "2.0". Matching is greedy, so "1.6 MT 1.8" is
                        // kept whole.
                        Matcher mat = Pattern.compile("(.*[0-9]\\.[0-9]+).*").matcher(adObject.getString("modification"));
                        if (mat.find()) {
                            this.title = adObject.getString("generation") + " " + mat.group(1);
                        } else if (!adObject.getString("generation").isEmpty()) {
                            this.title = adObject.getString("generation") + " " + adObject.getString("modification");
                        }
                    }
                    // complectation is appended whenever the key exists, even if its value is
                    // empty.
                    this.title += adObject.has("complectation") ? " " + adObject.getString("complectation") : "";
                    ImageView price_change_img = view.findViewById(R.id.price_change_img);
                    if (app.isMashinaPlus() && adObject.has("previous_price")) {
                        // previous_price is a drawable resource name looked up at runtime. The
                        // server value must name a drawable that exists in the app package.
                        price_change_img.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier(adObject.getString("previous_price"), "drawable", activity.getPackageName())));
                        price_change_img.setVisibility(View.VISIBLE);
                        price_change_img.setOnClickListener(view -> {
                            Intent intent = new Intent(activity, PriceHistory.class);
                            intent.putExtra("ad_slug", ad_slug);
                            startActivity(intent);
                        });
                    } else {
                        price_change_img.setVisibility(View.GONE);
                    }
                    LinearLayout history_price_lt = view.findViewById(R.id.mashina_plus_history_price_lt);
                    TextView history_price_txt = view.findViewById(R.id.mashina_plus_history_price_txt);
                    history_price_lt.setVisibility(View.GONE);
                    // Guests always see the subscription offer. When app.isMashinaPlus() is true,
                    // the history link shows only if previous_price exists. Other logged-in users
                    // see the offer.
                    if (!SharedData.isLoggedIn) {
                        history_price_txt.setText(R.string.connect_mashina_plus);
                        history_price_lt.setVisibility(View.VISIBLE);
                    } else if (app.isMashinaPlus()) {
                        history_price_lt.setVisibility(adObject.has("previous_price") ? View.VISIBLE : View.GONE);
                        history_price_txt.setText(R.string.price_change_history);
                    } else {
                        history_price_lt.setVisibility(View.VISIBLE);
                        history_price_txt.setText(R.string.connect_mashina_plus);
                    }
                    history_price_lt.setOnClickListener(view -> {
                        if (app.isMashinaPlus()) {
                            Intent intent = new Intent(activity, PriceHistory.class);
                            intent.putExtra("ad_slug", ad_slug);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, CreateMashinaPlusActivity.class);
                            if (SharedData.isLoggedIn) {
                                intent.putExtra("feature", "price_history");
                            }
                            // Guests open the subscription screen without the feature extra;
                            // logged-in users pass "price_history".
                            startActivityForResult(intent, 1);
                        }
                    });
                    price_default_txt.setText(adObject.getString("price_default"));
                    price_other_txt.setText(adObject.getString("price_other"));
                    if (adObject.has("other_prices") && !adObject.getString("other_prices").isEmpty()) {
                        TextView otherPrices_txt = view.findViewById(R.id.otherPrices_txt);
                        otherPrices_txt.setVisibility(View.VISIBLE);
                        otherPrices_txt.setText(adObject.getString("other_prices"));
                    }
                    TextView price_deviation_txt = view.findViewById(R.id.price_deviation_txt);
                    if (app.isMashinaPlus() && adObject.has("price_deviation")) {
                        price_deviation_txt.setVisibility(View.VISIBLE);
                        price_deviation_txt.setText(adObject.getString("price_deviation"));
                        price_deviation_txt.setOnClickListener(v -> {
                            TextView averagePrice_title_txt = view.findViewById(R.id.averagePrice_title_txt);
                            detail_list_scrollview.smoothScrollTo(0, averagePrice_title_txt.getTop());
                        });
                    } else {
                        price_deviation_txt.setVisibility(View.GONE);
                    }
                    LinearLayout no_total_price_lt = view.findViewById(R.id.no_total_price_lt);
                    no_total_price_lt.setVisibility(View.GONE);
                    // total_price 0 shows the warning row with its icon. total_price 1 shows a
                    // plain note without the icon, and only when featured_option is present and
                    // not "1". Any other value leaves the row hidden.
                    if (adObject.has("total_price") && adObject.getInt("total_price") == 0) {
                        no_total_price_lt.setVisibility(View.VISIBLE);
                        ImageView warning_icon_img = no_total_price_lt.findViewById(R.id.warning_icon_img);
                        warning_icon_img.setVisibility(View.VISIBLE);
                        TextView no_total_price_txt = no_total_price_lt.findViewById(R.id.no_total_price_txt);
                        no_total_price_txt.setText(activity.getResources().getString(R.string.no_total_price));
                        no_total_price_txt.setTextColor(activity.getResources().getColor(R.color.badgeCircle));
                    } else if (adObject.has("total_price") && adObject.getInt("total_price") == 1 && adObject.has("featured_option") && !adObject.getString("featured_option").equals("1")) {
                        no_total_price_lt.setVisibility(View.VISIBLE);
                        ImageView warning_icon_img2 = no_total_price_lt.findViewById(R.id.warning_icon_img);
                        warning_icon_img2.setVisibility(View.GONE);
                        TextView no_total_price_txt2 = no_total_price_lt.findViewById(R.id.no_total_price_txt);
                        no_total_price_txt2.setText(activity.getResources().getString(R.string.price_total_price));
                        no_total_price_txt2.setTextColor(activity.getResources().getColor(R.color.dark_grey));
                    }
                    for (int j = 0; j < Constants.CAR_CONFIGURATION_KEYS.length; j++) {
                        String key2 = Constants.CAR_CONFIGURATION_KEYS[j];
                        // Each configuration value is a JSON array string of ids looked up in
                        // app.getMapData(key). Ids missing from the map are skipped, and quotes
                        // are stripped from names. A string resource with the same name as the key
                        // must exist for the label.
                        if (adObject.has(key2) && !adObject.getString(key2).isEmpty()) {
                            res = activity.getResources().getString(activity.getResources().getIdentifier(key2, "string", activity.getPackageName()));
                            JSONArray ar2 = new JSONArray(adObject.getString(key2));
                            // rres is reset for each key, so one key's names do not leak into the
                            // next row.
                            rres = "";
                            if (ar2.length() > 0) {
                                rres = "";
                                for (int k = 0; k < ar2.length(); k++) {
                                    JSONObject d = (JSONObject) app.getMapData(key2).get(ar2.getString(k));
                                    if (d != null) {
                                        rres += d.getString("name").replaceAll("\"", "");
                                        rres += ", ";
                                    }
                                }
                            }
                            if (rres.length() > 0) {
                                // Drops the trailing ", " left by the loop. ["3","7"] with both
                                // ids known gives "Name3, Name7".
                                rres = rres.substring(0, rres.length() - 2);
                                View splitListView = inflater.inflate(R.layout.detail_split_list, null, true);
                                ((TextView) splitListView.findViewById(R.id.key_txt)).setText(res);
                                ((TextView) splitListView.findViewById(R.id.value_txt)).setText(rres);
                                configuration_info_list.addView(splitListView);
                                configuration_label_txt.setVisibility(View.VISIBLE);
                                configuration_info_list.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    this.splitListLabels = new String[]{"year", "mileage", "body", "engine", "gear_box", "transmission", "steering_wheel", "color", "condition", "featured_option", "customs", "exchange", "installment", "other_option", "region", "registration_country"};
                    // The filter is JSON built by joining strings, with the values left unquoted.
                    // make_id, model_id, year, steering_wheel_id, ad_id and type_id must therefore
                    // be numeric strings. The closing brace is added only in the call below, after
                    // the optional parts.
                    if (this.type_id == 1 || Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(this.type_id)) {
                        String getAveragePriceParams = "?filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"year\":{\"value\":" + adObject.getString("year") + ",\"operator\":\"=\"},\"steering_wheel\":{\"value\":" + adObject.getString("steering_wheel_id") + ",\"operator\":\"=\"},\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"},\"type_id\":{\"value\":" + adObject.getString("type_id") + ",\"operator\":\"=\"}";
                        if (!adObject.isNull("body_id") && !adObject.getString("body_id").isEmpty()) {
                            getAveragePriceParams += ",\"body\":{\"value\":" + adObject.getString("body_id") + ",\"operator\":\"=\"}";
                        }
                        if (!adObject.isNull("fuel_id")) {
                            getAveragePriceParams += ",\"fuel\":{\"value\":" + adObject.getString("fuel_id") + ",\"operator\":\"=\"}";
                        }
                        // Only type 1 narrows by generation and raw engine volume. It also
                        // excludes condition 3 and featured_option 2, the value the badge above
                        // shows as "to order".
                        if (this.type_id == 1) {
                            getAveragePriceParams += ",\"generation\":{\"value\":" + adObject.getString("generation_id") + ",\"operator\":\"=\"},\"engine_volume\":{\"value\":" + adObject.getString("engine_volume_raw") + ",\"operator\":\"=\"},\"condition\":{\"value\":3,\"operator\":\"<>\"},\"featured_option\":{\"value\":2,\"operator\":\"<>\"}";
                        }
                        getAveragePrice(getAveragePriceParams + "}");
                    }
                    TextView vincheck_header_txt = view.findViewById(R.id.vincheck_header_txt);
                    // The VIN sticker appears only when vincode_data is a JSON object and vincode
                    // is non-empty. Tapping it scrolls to the VIN section.
                    if (adObject.isNull("vincode_data") || !Utilities.isJsonObj(adObject.getString("vincode_data")) || adObject.getString("vincode").isEmpty()) {
                    } else {
                        View paidStickerViewClone = inflater.inflate(R.layout.paid_sticker, null);
                        TextView titleTxt = (TextView) paidStickerViewClone.findViewById(R.id.title_txt);
                        titleTxt.setTextSize(11);
                        titleTxt.setText(activity.getResources().getString(R.string.has_vincode_data));
                        paid_stickers_fl.addView(paidStickerViewClone);
                        paid_stickers_fl.setVisibility(View.VISIBLE);
                        paidStickerViewClone.setOnClickListener(v -> detail_list_scrollview.smoothScrollTo(0, vincheck_header_txt.getTop()));
                    }
                    LinearLayout vincheck_layout = view.findViewById(R.id.vincheck_layout);
                    vincheck_header_txt.setVisibility(View.VISIBLE);
                    vincheck_layout.setVisibility(View.VISIBLE);
                    Button vincheck_btn = view.findViewById(R.id.vincheck_btn);
                    vincheck_btn.setVisibility(View.VISIBLE);
                    vincheck_btn.setOnClickListener(v -> {
                        try {
                            // An ad without a VIN opens the check screen, and one with a VIN opens
                            // the results screen. Both get the vincode, which may be empty.
                            Intent intent = adObject.getString("vincode").isEmpty() ? new Intent(activity, VinCheckActivity.class) : new Intent(activity, VinCheckResultsActivity.class);
                            intent.putExtra("vincode", adObject.getString("vincode"));
                            startActivity(intent);
                        } catch (JSONException e) {
                        }
                    });
                    TextView vincheck_desc_txt = (TextView) view.findViewById(R.id.vincheck_desc_txt);
                    // The inline report needs vincode_data with a "precheck" key, a
                    // "precheck.data" object and a "records" array. Otherwise the description text
                    // shows and the check button stays.
                    if (adObject.isNull("vincode_data") || !Utilities.isJsonObj(adObject.getString("vincode_data")) || !new JSONObject(adObject.getString("vincode_data")).has("precheck") || adObject.getString("vincode").isEmpty()) {
                        vincheck_desc_txt.setVisibility(View.VISIBLE);
                    } else {
                        JSONObject vincheckDataObject = new JSONObject(adObject.getString("vincode_data"));
                        VinCheckResultsFragment vinResultsFragment = VinCheckResultsFragment.newInstance(null, adObject.getString("vincode"), vincheckDataObject.getJSONObject("precheck").getJSONObject("data").toString(), true, vincheckDataObject.getJSONArray("records"));
                        // replace() on the child manager means a repeated build swaps the preview
                        // instead of stacking another one.
                        getChildFragmentManager().beginTransaction().replace(R.id.vinPreview_fr, vinResultsFragment).commit();
                        vincheck_desc_txt.setVisibility(View.GONE);
                        vincheck_btn.setVisibility(View.GONE);
                        vincheck_header_txt.setText(activity.getString(R.string.vin_inspection_report));
                    }
                    // Same rules as the VIN preview, using license_plate_data and license_plate.
                    // When they are missing, the plate section is left as it was.
                    if (adObject.isNull("license_plate_data") || !Utilities.isJsonObj(adObject.getString("license_plate_data")) || !new JSONObject(adObject.getString("license_plate_data")).has("precheck") || adObject.getString("license_plate").isEmpty()) {
                    } else {
                        JSONObject licencePlateDataObject = new JSONObject(adObject.getString("license_plate_data"));
                        VinCheckResultsFragment vinResultsFragment2 = VinCheckResultsFragment.newInstance(null, adObject.getString("license_plate"), licencePlateDataObject.getJSONObject("precheck").getJSONObject("data").toString(), false, licencePlateDataObject.getJSONArray("records"));
                        getChildFragmentManager().beginTransaction().replace(R.id.licencePlate_fr, vinResultsFragment2).commit();
                        view.findViewById(R.id.licenceplate_header_txt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.licenceplate_lt).setVisibility(View.VISIBLE);
                    }
                    TextView detail_label_txt = view.findViewById(R.id.detail_label_txt);
                    detail_label_txt.setVisibility(View.GONE);
                    characteristics_btn.setOnClickListener(view -> {
                        Intent intent = new Intent(activity, AdConfigurationDetailView.class);
                        intent.putExtra("characteristics", characteristicsJsonArray.toString());
                        if (adObject.has("generation")) {
                            try {
                                intent.putExtra("generation", adObject.getString("generation"));
                            } catch (JSONException e) {
                            }
                        }
                        intent.putExtra("type_id", type_id);
                        startActivity(intent);
                    });
                    // The parts filter starts with "&" rather than "?" and covers type_id 30
                    // through 37 inclusive. Region is added only when the stored region id is
                    // positive.
                    String getSimilarPartsParams = "&filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
                    // The "region_id" preference holds a JSON object with an integer "id". A
                    // missing or malformed value throws and ends the build.
                    JSONObject json = new JSONObject(app.getStringFromPref("region_id"));
                    int region_id = json.getInt("id");
                    if (region_id > 0) {
                        getSimilarPartsParams += ",\"region\":{\"value\":" + region_id + ",\"operator\":\"=\"}";
                    }
                    getSimilarParts(getSimilarPartsParams + "}");
                    // The other_option row is dropped when featured_option is present and not 1.
                    if (adObject.has("featured_option") && !adObject.isNull("featured_option") && adObject.getInt("featured_option") != 1) {
                        this.splitListLabels = Utilities.removeElements(this.splitListLabels, "other_option");
                    }
                }
                String listPath;
                String params;
                String listTitle = "";
                // dealer_plan_id is read only when dealer_id is positive, because the check
                // short-circuits, so private ads need not carry it. Dealers on plan 5 get the
                // similar-ads list like private sellers.
                if (dealer_id <= 0 || adObject.getInt("dealer_plan_id") == 5) {
                    if (isServiceAd) {
                      params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"},\"service_category_id\":{\"value\":" + service_category_id + ",\"operator\":\"=\"}";
                      listPath = "/services?";
                      listTitle = activity.getResources().getString(R.string.similar_services);
                    } else if (isPartAd) {
                      params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"},";
                      int i = type_id;
                      // Type 31 builds a tire filter and type 32 a wheel filter. Every other part
                      // type gets a make/model filter within types 30 to 37.
                      if (i != 31) {
                        if (i != 32) {
                          params += "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
                          listTitle = activity.getResources().getString(R.string.other_parts);
                          if (!adObject.getString("make_id").isEmpty()) {
                            params += ",\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make"));
                          }
                          if (!adObject.getString("model_id").isEmpty()) {
                            params += ",\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make") + " " + adObject.getString("model"));
                          }
                        } else {
                          // These map lookups can return null. wheelPCDObj is read only when
                          // wheel_pcd is non-empty, but in that case wheelSizeObj must also
                          // resolve.
                          JSONObject wheelSizeObj = (JSONObject) app.getMapData("wheel_size").get(adObject.getString("wheel_size"));
                          JSONObject wheelPCDObj = (JSONObject) app.getMapData("wheel_pcd").get(adObject.getString("wheel_pcd"));
                          params += "\"type_id\":{\"value\":32,\"operator\":\"=\"},\"wheel_size\":{\"value\":" + adObject.getString("wheel_size") + ",\"operator\":\"=\"}";
                          if (!adObject.getString("wheel_pcd").isEmpty()) {
                            params += ",\"wheel_pcd\":{\"value\":" + adObject.getString("wheel_pcd") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.similar_wheels_for_size_pcd, wheelSizeObj.getString("name"), wheelPCDObj.getString("name"));
                          } else {
                            listTitle = activity.getResources().getString(R.string.similar_wheels_for_size, adObject.getString("wheel_size"));
                          }
                        }
                      } else {
                        // All three tire lookups must resolve to map entries, because their names
                        // are read for the title without a check. The title order is
                        // size/height/width.
                        JSONObject tireHObj = (JSONObject) app.getMapData("tire_size").get(adObject.getString("tire_size"));
                        JSONObject tireHeightObj = (JSONObject) app.getMapData("tire_height").get(adObject.getString("tire_height"));
                        JSONObject tireWidthObj = (JSONObject) app.getMapData("tire_width").get(adObject.getString("tire_width"));
                        params += "\"type_id\":{\"value\":31,\"operator\":\"=\"},\"tire_size\":{\"value\":" + adObject.getString("tire_size") + ",\"operator\":\"=\"},\"tire_height\":{\"value\":" + adObject.getString("tire_height") + ",\"operator\":\"=\"},\"tire_width\":{\"value\":" + adObject.getString("tire_width") + ",\"operator\":\"=\"}";
                        listTitle = activity.getResources().getString(R.string.similar_tyres_for, tireHObj.getString("name") + "/" + tireHeightObj.getString("name") + "/" + tireWidthObj.getString("name"));
                      }
                      listPath = "/ads?";
                    } else {
                      listPath = "/ads?";
                      params = "limit=20&similar=true&filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"type_id\":{\"value\":" + adObject.getString("type_id") + ",\"operator\":\"=\"},\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}";
                      // generation_id must be empty or an integer string. Only positive ids narrow
                      // the list.
                      if (!adObject.getString("generation_id").isEmpty() && Integer.parseInt(adObject.getString("generation_id")) > 0) {
                        params += ",\"generation\":{\"value\":" + adObject.getString("generation_id") + ",\"operator\":\"=\"}";
                      }
                      listTitle = Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id) ? activity.getResources().getString(R.string.similar_moto) : activity.getResources().getString(R.string.similar_ads);
                    }
                } else {
                    // Dealer ads list the dealer's other ads instead of similar ones
                    listPath = "/user/" + adObject.getString("user_hash") + "/info?";
                    // The dealer list uses the user_hash path and has no similar flag; only the
                    // current ad is excluded.
                    params = "limit=20&filter={\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}";
                    listTitle = "";
                }
                JSONObject json2 = new JSONObject(app.getStringFromPref("region_id"));
                int region_id2 = json2.getInt("id");
                // The region filter applies only to ads with no dealer, so the similar list of a
                // plan 5 dealer is not limited by region.
                if (dealer_id < 1 && region_id2 > 0) {
                    params += ",\"region\":{\"value\":" + region_id2 + ",\"operator\":\"=\"}";
                }
                // Every params string above leaves the filter object open. This one closing brace
                // completes it for all branches.
                getSimilarAds(listPath, params + "}", listTitle);
                // Recommendations are fetched only for active type 1 ads with no dealer.
                if (type_id == 1 && dealer_id < 1 && adObject.getInt("status") == 1) {
                    String recommendAdParams = "filter={\"id\":{\"operator\":\"=\",\"value\":" + ad_id + "}}";
                    getRecommendedAds(recommendAdParams);
                }
                if (type_id == 1) {
                    String getCommunityCarsParams = "filter={\"make\":{\"operator\":\"=\",\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}}";
                    getCommunityCars(getCommunityCarsParams);
                }
                ((TextView) view.findViewById(R.id.title_txt)).setText(title);
                activity.setTitle(title);
                ((TextView) view.findViewById(R.id.counter_txt)).setText(adObject.getString("counter"));
                LinkedHashMap<String, JSONObject> products = app.getMapData("products");
                // Premium, VIP and top are checked in that order and only one is shown. A premium
                // ad shows only the premium icon even if is_vip or is_top is also 1. Color, autoup
                // and urgent below are checked on their own.
                if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
                    ImageView premium_img = view.findViewById(R.id.premium_img);
                    premium_img.setVisibility(View.VISIBLE);
                    premium_img.setOnClickListener(view -> {
                        JSONObject product;
                        // Product ids are the string keys of the products map. When the id is
                        // absent, the tap does nothing and nothing is logged.
                        if (products.containsKey(String.valueOf(22))) {
                            product = (JSONObject) products.get(String.valueOf(22));
                            Utilities.showProductPromoDialog(activity, product, 22, 20, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "premium");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                } else {
                    if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                         ImageView vip_img = view.findViewById(R.id.vip_img);
                        vip_img.setVisibility(View.VISIBLE);
                        vip_img.setOnClickListener(view -> {
                            JSONObject product2;
                            if (products.containsKey(String.valueOf(1))) {
                                product2 = (JSONObject) products.get(String.valueOf(1));
                                Utilities.showProductPromoDialog(activity, product2, 1, 10, type_id);
                                Bundle paramBundle = new Bundle();
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "vip");
                                mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                            }
                        });
                    } else if (!adObject.isNull("is_top") && adObject.getInt("is_top") == 1) {
                        ImageView top_img = view.findViewById(R.id.top_img);
                        top_img.setVisibility(View.VISIBLE);
                        top_img.setOnClickListener(view -> {
                            JSONObject product3;
                            if (products.containsKey(String.valueOf(9))) {
                                product3 = (JSONObject) products.get(String.valueOf(9));
                                Utilities.showProductPromoDialog(activity, product3, 9, 5, type_id);
                                Bundle paramBundle = new Bundle();
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "top");
                                mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                            }
                        });
                    }
                }
                if (adObject.isNull("ad_color") || adObject.getString("ad_color").isEmpty()) {
                } else {
                    ImageView color_img = view.findViewById(R.id.color_img);
                    color_img.setVisibility(View.VISIBLE);
                    color_img.setOnClickListener(view -> {
                        JSONObject product4;
                        if (products.containsKey(String.valueOf(2))) {
                            product4 = (JSONObject) products.get(String.valueOf(2));
                            Utilities.showProductPromoDialog(activity, product4, 2, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ad_color");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                if (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1) {
                    ImageView autoup_img = view.findViewById(R.id.autoup_img);
                    autoup_img.setVisibility(View.VISIBLE);
                    autoup_img.setOnClickListener(view -> {
                        JSONObject product5;
                        if (products.containsKey(String.valueOf(3))) {
                            product5 = (JSONObject) products.get(String.valueOf(3));
                            Utilities.showProductPromoDialog(activity, product5, 3, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "autoup");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                urgent_ad_badge_layout = view.findViewById(R.id.urgent_ad_badge_layout);
                if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
                    ImageView urgent_img = view.findViewById(R.id.urgent_img);
                    urgent_img.setVisibility(View.VISIBLE);
                    urgent_ad_badge_layout.setVisibility(View.VISIBLE);
                    urgent_img.setOnClickListener(view -> {
                        JSONObject product6;
                        if (products.containsKey(String.valueOf(4))) {
                            product6 = (JSONObject) products.get(String.valueOf(4));
                            Utilities.showProductPromoDialog(activity, product6, 4, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urgent");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                showCreditInfo(false);
                // The "new" sticker needs dealer_type 1 and condition 4 together.
                if (!adObject.isNull("dealer_type") && adObject.getInt("dealer_type") == 1 && adObject.has("condition") && adObject.getInt("condition") == 4) {
                    View paidStickerViewClone2 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt2 = paidStickerViewClone2.findViewById(R.id.title_txt);
                    titleTxt2.setTextSize(11);
                    titleTxt2.setText(activity.getResources().getString(R.string.new_single));
                    paid_stickers_fl.addView(paidStickerViewClone2);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                }
                if (adObject.isNull("dealer_sticker") || adObject.getString("dealer_sticker").isEmpty()) {
                } else {
                    View paidStickerViewClone3 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt3 = (TextView) paidStickerViewClone3.findViewById(R.id.title_txt);
                    titleTxt3.setTextSize(11);
                    titleTxt3.setText(adObject.getString("dealer_sticker"));
                    paid_stickers_fl.addView(paidStickerViewClone3);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                }
                if (adObject.isNull("license_plate_data") || !Utilities.isJsonObj(adObject.getString("license_plate_data")) || adObject.getString("license_plate").isEmpty()) {
                } else {
                    View paidPlateViewClone = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt4 = paidPlateViewClone.findViewById(R.id.title_txt);
                    titleTxt4.setTextSize(11);
                    titleTxt4.setText(activity.getResources().getString(R.string.has_plate_report));
                    paid_stickers_fl.addView(paidPlateViewClone);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                    paidPlateViewClone.setOnClickListener(v -> {
                        TextView licenceplate_header_txt = (TextView) view.findViewById(R.id.licenceplate_header_txt);
                        detail_list_scrollview.smoothScrollTo(0, licenceplate_header_txt.getTop());
                    });
                }
                RelativeLayout leasing_rt = view.findViewById(R.id.leasing_rt);
                if (adObject.has("credit")) {
                    JSONObject creditObject = adObject.getJSONObject("credit");
                    leasing_rt.setVisibility(View.VISIBLE);
                    ImageView leasing_img = leasing_rt.findViewById(R.id.leasing_img);
                    TextView leasing_title_txt = leasing_rt.findViewById(R.id.leasing_title_txt);
                    TextView leasing_desc_txt = leasing_rt.findViewById(R.id.leasing_desc_txt);
                    Ion.with(leasing_img).load(creditObject.getString("image_url"));
                    leasing_title_txt.setText(creditObject.getString("cta"));
                    leasing_desc_txt.setText(creditObject.getString("price"));
                    List<String> phoneNumbers = app.getPhones();
                    // The leasing form gets the first phone from app.getPhones() with "+" removed,
                    // or an empty string when there is none. It is read once, at build time, not
                    // at tap time.
                    String realNumberForContactAPI = phoneNumbers.size() > 0 ? phoneNumbers.get(0) : "";
                    leasing_rt.setOnClickListener(view -> {
                        try {
                            Intent intent = new Intent(activity, LeasingActivity.class);
                            intent.putExtra("phone", realNumberForContactAPI.replace("+", ""));
                            intent.putExtra("slug", ad_slug);
                            intent.putExtra("params", "app_view_credit_button=1");
                            intent.putExtra("title", creditObject.getString("cta"));
                            startActivity(intent);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, ad_details_slug);
                            // The event records ad_details_slug as the source and the credit
                            // object's "campaign" value.
                            paramBundle.putString(FirebaseAnalytics.Param.CAMPAIGN, creditObject.getString("campaign"));
                            this.mFirebaseAnalytics.logEvent("credit_form", paramBundle);
                        } catch (JSONException e) {
                        }
                    });
                }
                ((TextView) view.findViewById(R.id.location_txt)).setText(adObject.getString("town"));
                ((TextView) view.findViewById(R.id.created_txt)).setText(activity.getResources().getString(R.string.added) + " " + adObject.getString("created_at_human"));
                // The upped line shows only when the human-readable upped time differs from the
                // created time.
                if (adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))) {
                } else {
                    LinearLayout upped_at_layout = view.findViewById(R.id.upped_at_layout);
                    upped_at_layout.setVisibility(View.VISIBLE);
                    ((TextView) upped_at_layout.findViewById(R.id.upped_txt)).setText(activity.getResources().getString(R.string.upped) + " " + adObject.getString("upped_at_human"));
                }
                if (adObject.has("warranty")) {
                    TextView warranty_label_txt = view.findViewById(R.id.warranty_label_txt);
                    LinearLayout warranty_layout = view.findViewById(R.id.warranty_layout);
                    TextView warranty_txt = warranty_layout.findViewById(R.id.warranty_txt);
                    warranty_label_txt.setVisibility(View.VISIBLE);
                    warranty_layout.setVisibility(View.VISIBLE);
                    warranty_txt.setText(adObject.getString("warranty"));
                }
                TextView description_label_txt = view.findViewById(R.id.description_label_txt);
                LinearLayout description_layout = view.findViewById(R.id.description_layout);
                TextView description_txt = description_layout.findViewById(R.id.description_txt);
                Button translate_btn = (Button) view.findViewById(R.id.translate_btn);
                translate_btn.setVisibility(View.GONE);
                if (adObject.getString("description").isEmpty()) {
                    description_label_txt.setVisibility(View.GONE);
                    description_txt.setVisibility(View.GONE);
                    description_layout.setVisibility(View.GONE);
                } else {
                    description_txt.setText(adObject.getString("description"));
                    // Links and phone numbers in the description become clickable only for ads
                    // with a dealer name. For the rest, the underline flag is cleared.
                    if (adObject.getString("dealer_name").isEmpty()) {
                        description_txt.setPaintFlags(description_txt.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
                    } else {
                        Linkify.addLinks(description_txt, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                    }
                    description_label_txt.setVisibility(View.VISIBLE);
                    description_txt.setVisibility(View.VISIBLE);
                    description_layout.setVisibility(View.VISIBLE);
                    // Translation is offered only for car ads whose data has original_language.
                    // Even then, it needs the app language or the ad's original language to be
                    // other than "ru".
                    if (isPartAd || isServiceAd || !adObject.has("original_language")) {
                    } else if (!SharedData.language.equals("ru") || (!adObject.isNull("original_language") && !adObject.getString("original_language").equals("ru"))) {
                        Button hide_btn = (Button) view.findViewById(R.id.show_original_btn);
                        translate_btn.setVisibility(View.VISIBLE);
                        translate_btn.setOnClickListener(view -> translateDescription(SharedData.language, translate_btn, hide_btn, description_txt));
                        // Captured before any translation, so the hide button restores the text
                        // shown now.
                        CharSequence original_text = description_txt.getText();
                        hide_btn.setOnClickListener(view -> {
                            description_txt.setText(original_text);
                            hide_btn.setVisibility(View.GONE);
                            translate_btn.setVisibility(View.VISIBLE);
                            translate_btn.setText(activity.getResources().getString(R.string.translate));
                        });
                    } else {
                        translate_btn.setVisibility(View.GONE);
                    }
                }
                TextView bodymap_header_txt = view.findViewById(R.id.bodymap_header_txt);
                LinearLayout bodymap_lt = view.findViewById(R.id.bodymap_lt);
                // The body map needs body_data to be a JSON object and body_id to be an integer.
                // It also adds a sticker that scrolls to the map.
                if (adObject.isNull("body_data") || !Utilities.isJsonObj(adObject.getString("body_data"))) {
                    bodymap_header_txt.setVisibility(View.GONE);
                    bodymap_lt.setVisibility(View.GONE);
                } else {
                    WebView bodymap_webview = view.findViewById(R.id.bodymap_webview);
                    AdCarBodyMap adCarRemarks = new AdCarBodyMap(app.getDataFromHashMap("body_data"), bodymap_webview, activity);
                    bodymap_header_txt.setVisibility(View.VISIBLE);
                    bodymap_lt.setVisibility(View.VISIBLE);
                    adCarRemarks.loadBody(adObject.getInt("body_id"), adObject.getJSONObject("body_data"), false);
                    View paidStickerViewClone4 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt5 = paidStickerViewClone4.findViewById(R.id.title_txt);
                    titleTxt5.setTextSize(11);
                    titleTxt5.setText(activity.getResources().getString(R.string.bodymap_check));
                    paid_stickers_fl.addView(paidStickerViewClone4);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                    paidStickerViewClone4.setOnClickListener(v -> detail_list_scrollview.smoothScrollTo(0, bodymap_header_txt.getTop()));
                }
                LinearLayout contactHolder_row = view.findViewById(R.id.contactHolder_row);
                contactHolder_row.removeAllViews();
                // Needs at least one non-empty phone. Empty entries were dropped above, and
                // getJSONObject(0) throws on an empty array, which ends the build through the
                // catch at the bottom.
                phoneNumber = phones.getJSONObject(0).getString("name");
                for(int i7 = 0; i7 < phones.length(); i7++){
                    String number2 = phones.getJSONObject(i7).getString("name");
                    View contactRowView = activity.getLayoutInflater().inflate(R.layout.contact_seller_row, null);
                    TextView contact_phone_txt = contactRowView.findViewById(R.id.contact_phone_txt);
                    contact_phone_txt.setText(number2);
                    // Each row keeps its own number in its tag. The shared listener reads the
                    // tapped row's number and stores it in phoneNumber before opening the sheet.
                    contactRowView.setTag(number2);
                    contactRowView.setOnClickListener(view -> {
                        phoneNumber = view.getTag().toString();
                        showContactOptionsBottomSheet(phoneNumber);
                        // Logs a call for the ad on every tap, before the user picks any option.
                        ApiRestClient.logCall(ad_id);
                    });
                    View dividerRow = activity.getLayoutInflater().inflate(R.layout.divider_row, null);
                    contactHolder_row.addView(contactRowView);
                    contactHolder_row.addView(dividerRow);
                }
                LinearLayout print_btn = view.findViewById(R.id.print_btn);
                print_btn.setVisibility(View.GONE);
                // Print is offered only for active car ads, not for services or parts.
                if (adObject.getInt("status") == 1 && !isServiceAd && !isPartAd) {
                    print_btn.setVisibility(View.VISIBLE);
                    print_btn.setOnClickListener(view -> printAd());
                } else {
                    print_btn.setVisibility(View.GONE);
                }
                complain_btn = view.findViewById(R.id.complain_btn);
                complain_btn.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, ComplainAd.class);
                    intent.putExtra("ad_id", ad_id);
                    startActivity(intent);
                });
                // Parts and services never show the complaint button, though the listener is still
                // attached.
                if (isPartAd || isServiceAd) {
                    complain_btn.setVisibility(View.GONE);
                }
                LinearLayout contact_btn = view.findViewById(R.id.contact_btn);
                // The call button always starts from the first phone. Other numbers are chosen
                // from the rows above.
                phoneNumber = phones.getJSONObject(0).getString("name");
                contact_btn.setTag(phoneNumber);
                contact_btn.setOnClickListener(view -> showPhoneOptionsBottomSheet());
                LinearLayout write_btn = view.findViewById(R.id.write_btn);
                // The owner sees no chat button, and the call button gets 50dp side margins to
                // fill the row instead. For a guest, user_id is not updated in this method.
                if (adObject.getInt("user_id") == user_id) {
                    write_btn.setVisibility(View.GONE);
                    LinearLayout.LayoutParams contactLayoutParams = (LinearLayout.LayoutParams) contact_btn.getLayoutParams();
                    contactLayoutParams.setMargins(Utilities.dpToPx(activity,50), 0, Utilities.dpToPx(activity,50), 0);
                    contact_btn.setLayoutParams(contactLayoutParams);
                } else {
                    write_btn.setTag(phoneNumber);
                    write_btn.setVisibility(View.VISIBLE);
                    write_btn.setOnClickListener(view -> {
                        try {
                            Intent writeIntent = new Intent(activity, ChatActivity.class);
                            writeIntent.putExtra("slug", adObject.getString("slug"));
                            if (isServiceAd) {
                                writeIntent.putExtra("type", "service");
                            }
                            startActivity(writeIntent);
                            // endpoint is set only for service ads in this method.
                            ApiRestClient.logMessage(ad_id, endpoint);
                        } catch (JSONException e) {
                        }
                    });
                }
                RelativeLayout yandex_ads_layout = view.findViewById(R.id.yandex_ads_layout);
                yandex_ads_layout.setVisibility(View.GONE);
                NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
                nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    @Override
                    public void onAdLoaded(NativeAd nativeAd) {
                        bindNativeBanner(nativeAd, yandex_ads_layout);
                    }
                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        yandex_ads_layout.setVisibility(View.GONE);
                    }
                });
                String adUnitId = "YANDEX_AD_UNIT_ID";
                nativeAdLoader.loadAd(new NativeAdRequestConfiguration.Builder(adUnitId).build());
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                WebView netkg_webview = view.findViewById(R.id.netkg_webview);
                Map<String, String> headerMap = new LinkedHashMap<>();
                headerMap.put("Cookie", "astratop=1; path=/");
                netkg_webview.getSettings().setJavaScriptEnabled(true);
                netkg_webview.getSettings().setLoadWithOverviewMode(true);
                netkg_webview.getSettings().setUseWideViewPort(true);
                // The page gets the screen width and height in pixels plus a fixed cookie header.
                // JavaScript is enabled for it.
                netkg_webview.loadUrl(Utilities.getDetailNetKgUrl("search", "/" + ad_details_slug + "/" + ad_slug, size.x, size.y), headerMap);
                LinearLayout copyLink_btn = view.findViewById(R.id.copyLink_btn);
                // The copied link joins ad_details_slug and ad_slug, the same pair used for the
                // web view path.
                copyLink_btn.setOnClickListener(view -> copyToClipboard("https://www.autolistings.example/"+ad_details_slug+"/"+ad_slug,activity.getResources().getString(R.string.link_copied)));
                LinearLayout favourite_counter_layout = view.findViewById(R.id.favourite_counter_layout);
                // A null or non-positive favourite count hides the counter.
                if (adObject.isNull("favourite_counter") || adObject.getInt("favourite_counter") <= 0) {
                    favourite_counter_layout.setVisibility(View.GONE);
                } else {
                    TextView favourite_counter_txt = favourite_counter_layout.findViewById(R.id.favourite_counter_txt);
                    favourite_counter_layout.setVisibility(View.VISIBLE);
                    favourite_counter_txt.setText(adObject.getString("favourite_counter"));
                }
                if (adObject.isNull("comment_count") || adObject.getInt("comment_count") <= 0) {
                } else {
                    LinearLayout commentCounter_layout = view.findViewById(R.id.commentCounter_layout);
                    TextView numOfTotalComments_txt = commentCounter_layout.findViewById(R.id.numOfTotalComments_txt);
                    commentCounter_layout.setVisibility(View.VISIBLE);
                    numOfTotalComments_txt.setText(adObject.getString("comment_count"));
                }
                LinearLayout comments_btn = view.findViewById(R.id.comments_btn);
                TextView comments_btn_txt = comments_btn.findViewById(R.id.comments_btn_txt);
                comments_btn_txt.setText(activity.getResources().getString(R.string.comments));
                // The assignment inside the condition changes comment_allowed only when the key is
                // non-null; a null keeps the earlier field value. On tap, 1 and 3 open comments, 2
                // shows the disabled message, and any other value does nothing.
                if(adObject.isNull("comment_allowed") || (comment_allowed = adObject.getInt("comment_allowed")) != 2) {
                } else {
                    comments_btn_txt.setText(activity.getResources().getString(R.string.comments_not_allowed));
                }
                comments_btn.setOnClickListener(view -> {
                    if( comment_allowed == 1 || comment_allowed == 3){
                        showComments(isAutoPush);
                    } else if( comment_allowed == 2){
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.comments_disabled_by_author));
                    }
                });
                // menu_2 may still be null here; it is passed as is.
                showEditLayout(menu_2);
                LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
                blockMsg_layout.setVisibility(View.GONE);
                Button ad_rules_btn = view.findViewById(R.id.ad_rules_btn);
                Button write_moderator_btn = view.findViewById(R.id.write_moderator_btn);
                ad_rules_btn.setVisibility(View.GONE);
                write_moderator_btn.setVisibility(View.GONE);
                Button up_btn = view.findViewById(R.id.up_btn);
                Button edit_btn = view.findViewById(R.id.edit_btn);
                Button active_btn = view.findViewById(R.id.active_btn);
                Button pay_ad_btn = view.findViewById(R.id.pay_ad_btn);
                Button delete_btn = view.findViewById(R.id.delete_btn);
                Button stats_btn = view.findViewById(R.id.stats_btn);
                Button inactivate_btn = view.findViewById(R.id.inactivate_btn);
                // All owner actions are hidden first, so the status branches below only turn on
                // what applies, including on a repeated build.
                up_btn.setVisibility(View.GONE);
                edit_btn.setVisibility(View.GONE);
                active_btn.setVisibility(View.GONE);
                pay_ad_btn.setVisibility(View.GONE);
                delete_btn.setVisibility(View.GONE);
                stats_btn.setVisibility(View.GONE);
                inactivate_btn.setVisibility(View.GONE);
                // Statuses 5 and 4 split on ownership. The owner gets edit and delete plus
                // activate or pay. Everyone else gets a not-found message, with contact, chat,
                // link, comments and complaint hidden.
                if (adObject.getInt("status") == 5) {
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == user_id) {
                        showEditbtn();
                        showActivateBtn();
                        showDeleteBtn();
                        showBlockMessage(activity.getResources().getString(R.string.ad_inactive), true, 23);
                    } else {
                        contact_btn.setVisibility(View.GONE);
                        write_btn.setVisibility(View.GONE);
                        copyLink_btn.setVisibility(View.GONE);
                        comments_btn.setVisibility(View.GONE);
                        contactHolder_row.setVisibility(View.GONE);
                        complain_btn.setVisibility(View.GONE);
                        showBlockMessage(activity.getResources().getString(R.string.ad_not_found), false, 23);
                    }
                } else if (adObject.getInt("status") == 4) {
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == user_id) {
                        showEditbtn();
                        showPayBtn();
                        showDeleteBtn();
                        showBlockMessage(activity.getResources().getString(R.string.ad_is_unpaid), true, 30);
                    } else {
                        contact_btn.setVisibility(View.GONE);
                        write_btn.setVisibility(View.GONE);
                        copyLink_btn.setVisibility(View.GONE);
                        comments_btn.setVisibility(View.GONE);
                        contactHolder_row.setVisibility(View.GONE);
                        complain_btn.setVisibility(View.GONE);
                        showBlockMessage(activity.getResources().getString(R.string.ad_not_found), false, 30);
                    }
                } else if (adObject.getInt("status") == 0) {
                    // deleted ad
                    contact_btn.setVisibility(View.GONE);
                    write_btn.setVisibility(View.GONE);
                    copyLink_btn.setVisibility(View.GONE);
                    comments_btn.setVisibility(View.GONE);
                    contactHolder_row.setVisibility(View.GONE);
                    complain_btn.setVisibility(View.GONE);
                    showBlockMessage(activity.getResources().getString(R.string.ad_is_deleted), false, 0);
                } else if (adObject.getInt("status") == 6) {
                    // inreview ad
                    showBlockMessage(activity.getResources().getString(R.string.ad_is_inreview), false, 0);
                    showEditbtn();
                } else if (adObject.getInt("status") == 7) {
                    String block_msg = activity.getResources().getString(R.string.ad_blocked_due_to_rules);
                    if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                        block_msg = Html.fromHtml(activity.getResources().getString(R.string.ad_blocked_due_following_rules, adObject.getString("block_reason"))).toString();
                    }
                    showBlockMessage(block_msg,false, 0);
                    blockMsg_layout.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));
                    showDeleteBtn();
                    showUserModerationOptions();
                } else if (adObject.getInt("status") == 3) {
                    // rejected ad
                    String block_msg = activity.getResources().getString(R.string.ad_is_rejected);
                    if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                        block_msg = Html.fromHtml(activity.getResources().getString(R.string.ad_is_rejected_due_following_rules, adObject.getString("block_reason"))).toString().trim();
                    }
                    showBlockMessage(block_msg,false, 0);
                    showEditbtn();
                    showDeleteBtn();
                    showUserModerationOptions();
                } else {
                    showUpBtn();
                    showEditbtn();
                    showStatsBtn();
                    showInactivateBtn();
                }
                // Paid services
                if (adObject.getInt("status") == 1) {
                    buildPaidServicesActions();
                }
                Intent intent3 = activity.getIntent();
                // A product_id extra on the hosting activity's intent opens that product after the
                // screen is built. It is read again on every build.
                if (intent3.hasExtra("product_id")) {
                    int product_id = intent3.getIntExtra("product_id", 0);
                    openProduct(product_id);
                }
                // After a successful edit, with the slider away from the first slide, it jumps
                // without animation to the last counted slide and then moves on one. With
                // lengthOfImages 1, only the move on happens.
                if (imageSlider.getCurrentPosition() > 0 && isEditSuccess) {
                    if (lengthOfImages > 1) {
                        imageSlider.setCurrentPosition(lengthOfImages-1, false);
                    }
                    imageSlider.moveNextPosition();
                }
                setFavoriteMenuItem();
                // Runs after user_id is resolved above, so the view model gets the current user
                // and ad.
                creditAutoViewModel.init(user_id,ad_id);
            } catch (JSONException e) {
            }
        }
}
