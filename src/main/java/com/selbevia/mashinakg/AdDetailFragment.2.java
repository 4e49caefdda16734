/*
 * Renders the detail screen of one classified ad from a JSON string. buildAdDetails parses the
 * string into adObject and classifies the ad as a service, spare part or vehicle ad. It then fills
 * the slider, title, prices, characteristics, badges, contacts, comments and status-dependent
 * actions of the already inflated view, and starts the average-price, similar-parts, similar-ads,
 * recommended-ads, native-ad and embedded-page requests through helper methods. Parsed values such
 * as ad_id, dealer_id, phones, comment_allowed and the slugs are kept in fields, because the click
 * listeners created during the build read them later at click time. view, activity and app must be
 * set before a build, and any JSONException ends the build at that point and is only logged.
 */
package com.selbevia.mashinakg;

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
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdCarBodyMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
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
 * The fragment passes itself to each slide as the slider click listener and to the slider as the
 * page-change listener. Events from every slide built in buildAdDetails therefore arrive in this
 * class's callbacks.
 */
public class AdDetailFragment extends BaseFragment implements
		BaseSliderView.OnSliderClickListener,
		ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener,BottomSheetFragment.CallbackClass,
		FullScreenView.AdapterCallback,SimilarPartsAdapter.OnItemClicked,BottomSheetCustomFragment.CallbackClass{

	/**
	 * Holds one slide per photo, plus an optional video thumbnail, banner image and ad slide. It
	 * is stopped, emptied and refilled on every build.
	 */
	private SliderLayout mDemoSlider;
	/**
	 * Zero-based index of the visible slide. It is reset to 0 on each build and shown as index
	 * plus one in the photo counter.
	 */
	private int curSliderPosition;
	/**
	 * Kept as a field so listeners created during the build read current values, such as vincode,
	 * generation and slug, when they are clicked.
	 */
	private JSONObject adObject;
	/**
	 * Static, so one list is shared by every instance of the fragment. Each build replaces it with
	 * a new empty list.
	 */
	public static ArrayList<JSONObject> editAdActionList;
	/**
	 * Empty unless the ad has both a non-empty video URL and a thumbnail. When it is set and
	 * photos exist, slide index 1 is the video slide.
	 */
	private String video_url = "";
	/**
	 * buildAdDetails sets isPartAd and isServiceAd only to true and never clears them itself.
	 * isAutoPush is handed to showComments when the comments button is clicked.
	 */
	private boolean is_favorite, isPartAd = false, isServiceAd = false,isAutoPush = false;
	/**
	 * user_id and loggedin_dealer_id are refreshed only for logged-in users; otherwise they keep
	 * their earlier values, initially 0. comment_allowed chooses the comments button behaviour: 1
	 * or 3 opens comments, 2 shows a refusal dialog, and any other value does nothing.
	 */
	private int user_id,loggedin_dealer_id, comment_id, comment_allowed, ad_id, dealer_id, service_category_id;
	/**
	 * images holds objects with "medium" and "big" URLs. phones holds objects whose "name" is a
	 * phone number that always starts with '+'.
	 */
	private JSONArray images, characteristicsJsonArray, phones;
	/**
	 * hasYandexBanner turns true when an ad slide is appended to the slider. isEditSuccess gates
	 * the slider reposition at the end of a build.
	 */
	private boolean isEditSuccess, hasYandexBanner;
	private LinearLayout contactHolder_row, seller_layout, featured_option_ad_badge_layout,urgent_ad_badge_layout;
	/**
	 * Promotion end values are copied from the ad as raw strings. title is built per ad kind and
	 * shown both in the header view and as the activity title.
	 */
	private String title,premium_until,vipped_until,colored_until,autoup_until,urgent_until;
	private Button characteristics_btn, complain_btn, comments_btn;
	/**
	 * Keys of the detail rows for the current ad kind. They are chosen during the build but not
	 * read inside buildAdDetails.
	 */
	private String[] splitListLabels;
	/**
	 * lengthOfImages counts the photos plus a video slide, but not a banner or ad slide. It is the
	 * denominator of the photo counter.
	 */
	private int type_id, lengthOfImages;
	private TextView current_img_slide_txt;
	/**
	 * phoneNumber ends each build as the first phone and is overwritten by a contact row's number
	 * when that row is clicked. endpoint and ad_details_slug are set to "services" and "service"
	 * for service ads, and ad_details_slug is "parts" for part ads. The slug becomes a path
	 * segment of the copy-link URL and the embedded page URL.
	 */
	private String phoneNumber, ad_user_id,ad_details_slug,endpoint;
	private Activity activity;
	private SharedData app;
	/**
	 * Public slug of the ad. It is reused by the copy-link URL, the credit screen and the embedded
	 * page request.
	 */
	public String ad_slug;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Passed to showEditLayout on each build.
	 */
	private Menu menu = null;
	private View view;

	/**
	 * Fills the detail view in a fixed order: classification, slider, seller, prices and
	 * characteristics, similar and recommended lists, badges, extras, contacts, native ad,
	 * embedded page, comments and status actions. A null string returns at once without touching
	 * the view. Later steps depend on fields set by earlier ones, for example dealer_id for the
	 * banner and region decisions, so the order matters when moving blocks.
	 */
	private void buildAdDetails(String obj){
		if(obj==null) return;

		try {
			adObject = new JSONObject(obj);
			// type_id is read as text and parsed, so both "1" and 1 in the JSON yield 1. An absent
			// key gives 0.
			type_id = adObject.has("type_id")? Integer.parseInt(adObject.getString("type_id")):0;
			// The presence of service_category_id alone marks a service ad. It is checked before
			// the parts list, so an ad that matches both is handled as a service.
			if(adObject.has("service_category_id")){
				service_category_id = adObject.getInt("service_category_id");
				isServiceAd = true;
				endpoint = "services";
				ad_details_slug = "service";
			}else if(Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)){
				isPartAd = true;
				ad_details_slug = "parts";
			}

			editAdActionList = new ArrayList<>();
			ad_id = adObject.getInt("ad_id");
			// When the key is absent, comment_id keeps its value from an earlier build rather than
			// being reset.
			comment_id = adObject.has("comment_id") ? adObject.getInt("comment_id") : comment_id;
			ad_user_id = adObject.getString("user_id");
			dealer_id = adObject.getInt("dealer_id");
			premium_until = adObject.getString("premium_until");
			vipped_until = adObject.getString("vipped_until");
			colored_until = adObject.getString("colored_until");
			autoup_until = adObject.getString("autoup_until");
			urgent_until = adObject.getString("urgent_until");
			video_url = "";
			// Each non-empty phone is copied with a leading '+', and empty entries are skipped.
			// For example, ["12345", "", "+678"] becomes names "+12345" and "+678".
			JSONArray phone_arr = (JSONArray) adObject.get("phones");
			phones = new JSONArray();

			for (int i=0; i<phone_arr.length(); i++) {
				if (!phone_arr.getString(i).isEmpty()){
					String phoneWh_PlusSign = phone_arr.getString(i).charAt(0) == '+' ? phone_arr.getString(i) : "+" + phone_arr.getString(i);
					phones.put(new JSONObject().put("name", phoneWh_PlusSign));
				}
			}
			ad_slug = adObject.getString("slug");
			// Returns the scroll position to the top, so a rebuilt ad starts from its header.
			ScrollView detail_list_scrollview = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
			detail_list_scrollview.smoothScrollTo(0, 0);

			//featured option badge
			featured_option_ad_badge_layout = (LinearLayout) view.findViewById(R.id.featured_option_ad_badge_layout);
			TextView featured_option_txt = (TextView) view.findViewById(R.id.featured_option_txt);
			// getString converts numbers to text, so a featured_option of 2 or "2" both match. Any
			// value other than 2 or 3, or a missing key, hides the badge.
			if(adObject.has("featured_option") && adObject.getString("featured_option").equals("2")){
				//is ordered badge
				featured_option_txt.setText(activity.getResources().getString(R.string.to_order));
				featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
			}else if(adObject.has("featured_option") && adObject.getString("featured_option").equals("3")){
				//on_road badge
				featured_option_txt.setText(activity.getResources().getString(R.string.on_road));
				featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
			}else{
				featured_option_ad_badge_layout.setVisibility(View.GONE);
			}

			// Init slider data
			images = new JSONArray(adObject.getString("images"));
			// The images value arrives as JSON-encoded text and is parsed into an array. The count
			// is taken before the banner is appended.
			LinearLayout photo_counter_layout = (LinearLayout) view.findViewById(R.id.photo_counter_layout);
			lengthOfImages = images.length();
			mDemoSlider = (SliderLayout) view.findViewById(R.id.image_slider);
			// Auto-cycling is stopped and old slides are removed first, so a rebuild does not add
			// slides on top of the previous ad's slides.
			mDemoSlider.stopAutoCycle();
			mDemoSlider.removeAllSliders();
			if(lengthOfImages>0){
				photo_counter_layout.setVisibility(View.VISIBLE);

				//banner image
				if(adObject.has("banner")){
					// The banner is appended after the photos and is not added to lengthOfImages,
					// so the counter never counts it.
					JSONObject bannerImage = (JSONObject) adObject.get("banner");
					JSONObject jo = new JSONObject();
					jo.put("medium", bannerImage.getString("image_url"));
					jo.put("big", bannerImage.getString("image_url"));
					images.put(jo);
				}

				//video slider
				if(!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
					JSONObject jo = new JSONObject();
					jo.put("medium", adObject.getString("video_thumbnail"));
					jo.put("big", adObject.getString("video_thumbnail"));
					// The thumbnail is inserted at index 1 so that the loop below can treat index
					// 1 as the video slide. Example: three photos, a banner and a video give the
					// slides photo, video, photo, photo, banner, with lengthOfImages 4 and a
					// counter of "1/4".
					images = Utilities.addToJsonArrayPos(1, jo, images);
					lengthOfImages ++;
					video_url = adObject.getString("video_url");
				}

				for (int i=0; i<images.length(); i++) {
					JSONObject imgObj = (JSONObject)images.get(i);
					// Only index 1 gets the play-button flag, and only when a video URL was stored
					// above.
					boolean isVideoPlayBtn = video_url.length() > 0 && i==1;

					CustomSliderView textSliderView =  new CustomSliderView(activity,isVideoPlayBtn);
					// CenterInside keeps the whole photo visible. Every slide reports its clicks
					// to this fragment.
					textSliderView.image(imgObj.getString("medium")).setScaleType(BaseSliderView.ScaleType.CenterInside)
							.setOnSliderClickListener(this);
					mDemoSlider.addSlider(textSliderView);
				}

				//if no banner or banner false; show yandex banner 
				if (((!adObject.has("banner") || adObject.getString("banner").equals("false")) && (adObject.isNull("is_urgent") || (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 0)) && (adObject.isNull("is_autoup") || (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 0)) && (adObject.isNull("is_vip") || (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 0)) && (adObject.isNull("is_premium") || (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 0)) && (adObject.isNull("is_top") || (!adObject.isNull("is_top") && adObject.getInt("is_top") == 0)) && dealer_id == 0) || (dealer_id > 0 && adObject.getInt("dealer_plan_id") == 5)){
					// The full condition also needs each of is_urgent, is_autoup, is_vip,
					// is_premium and is_top to be null or 0, and dealer_id to be 0. Alternatively,
					// any dealer whose dealer_plan_id is 5 qualifies. The ad slide goes last and
					// is not counted in lengthOfImages. This branch is reached only when the ad
					// has photos.
					hasYandexBanner = true;
					CustomSliderView yandexBannerSlider =  new CustomSliderView(activity, false, true);
					mDemoSlider.addSlider(yandexBannerSlider);
				}

				// Transition, duration and page listener are configured only once all slides have
				// been added.
				mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
				mDemoSlider.setDuration(8000);
				mDemoSlider.addOnPageChangeListener(this);
				curSliderPosition = 0;
				current_img_slide_txt = (TextView) view.findViewById(R.id.current_img_slide_txt);
				// The expression is evaluated left to right: curSliderPosition+1 is added as
				// numbers first and then joined with "/". With four counted slides, the text is
				// "1/4".
				current_img_slide_txt.setText(curSliderPosition+1 + "/" + lengthOfImages);
			}else{
				// With no photos, the counter is hidden and a single slide is shown: either the
				// video thumbnail or a placeholder.
				photo_counter_layout.setVisibility(View.GONE);

				//video slider
				if(!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
					JSONObject jo = new JSONObject();
					jo.put("medium", adObject.getString("video_thumbnail"));
					jo.put("big", adObject.getString("video_thumbnail"));
					// The thumbnail becomes the only entry, so lengthOfImages goes from 0 to 1,
					// and the true flag marks this index-0 slide as the video.
					images.put(jo);
					lengthOfImages ++;
					video_url = adObject.getString("video_url");

					CustomSliderView noImageSlider =  new CustomSliderView(activity, true);
					noImageSlider.image(jo.getString("medium")).setScaleType(BaseSliderView.ScaleType.CenterCrop)
							.setOnSliderClickListener(this);
					mDemoSlider.addSlider(noImageSlider);
				}else{
					CustomSliderView noImageSlider =  new CustomSliderView(activity, false);
					// The placeholder drawable follows the night-mode setting.
					if(Utilities.isNightMode(activity)){
						noImageSlider.image(R.drawable.no_image_detail_dark).setScaleType(BaseSliderView.ScaleType.CenterCrop);
					}else{
						noImageSlider.image(R.drawable.no_image_detail).setScaleType(BaseSliderView.ScaleType.CenterCrop);
					}
					mDemoSlider.addSlider(noImageSlider);
				}

				//Disable slider
				mDemoSlider.setClickable(false);
				// A single video or placeholder slide leaves nothing to swipe through, so the
				// slider itself is made non-clickable and disabled.
				mDemoSlider.setEnabled(false);
			}

			TextView seller_txt = (TextView) view.findViewById(R.id.seller_txt);
			seller_layout = (LinearLayout) view.findViewById(R.id.seller_layout);

			//Show dealer
			if (adObject.getString("dealer_name").equals("null") || adObject.getString("dealer_name").equals("")) {
				// A JSON null is read as the text "null", so both that text and an empty string
				// hide the seller row.
				seller_layout.setVisibility(View.GONE);
			} else {
				seller_layout.setVisibility(View.VISIBLE);
				seller_txt.setText(adObject.getString("dealer_name"));
				seller_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the dealer page with request code 1, so its result comes back to
						// this fragment.
						Intent intent = new Intent(activity, CompanyDetailActivity.class);
						intent.putExtra("dealer_id", dealer_id);
						startActivityForResult(intent, 1);
					}
				});
			}

			//only process these details loggedin
			if(!SharedData.isLoggedIn){
				// Logged-out viewers never see the ad as favourite. user_id is not refreshed for
				// them.
				is_favorite = false;
			}else{
				is_favorite = adObject.getInt("is_favourite")==1;
				JSONObject user_object = app.getUserObject();
				// user_id is compared below with the ad's owner id to decide the write button and
				// the owner-only status actions.
				user_id = user_object.getInt("id");
				loggedin_dealer_id = user_object.has("dealer_id") ? user_object.getInt("dealer_id") : 0;
			}

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView price_default_txt = (TextView) view.findViewById(R.id.price_default_txt);
			TextView price_other_txt = (TextView) view.findViewById(R.id.price_other_txt);
			LinearLayout configuration_list = (LinearLayout) view.findViewById(R.id.configuration_info_list);
			TextView configuration_label_txt = (TextView) view.findViewById(R.id.configuration_label_txt);

			//Reset configuration views
			configuration_label_txt.setVisibility(View.GONE);
			// The configuration section is hidden and emptied first. It is shown again only if at
			// least one key yields names.
			configuration_list.setVisibility(View.GONE);
			configuration_list.removeAllViews();
			characteristics_btn = (Button) view.findViewById(R.id.characteristics_btn);
			// The button is hidden here, and buildAdDetails does not show it again.
			characteristics_btn.setVisibility(View.GONE);

			if(isServiceAd){
				//Service Ad
				title = adObject.getString("name");
				price_default_txt.setVisibility(View.GONE);
				price_other_txt.setVisibility(View.GONE);
				// Service ads never show prices.
				splitListLabels = new String[]{"type_service", "town"};
			}else if(isPartAd){
				//Spare Part Ad
				title = adObject.getString("name");

				//hide prices for parts with zero price
				if(adObject.getString("sPrice").equals("0")){
					// A price of exactly "0" hides both price fields. Any other text shows the
					// default price and the other price.
					price_default_txt.setVisibility(View.GONE);
					price_other_txt.setVisibility(View.GONE);
				}else{
					//Show prices for parts
					price_default_txt.setVisibility(View.VISIBLE);
					price_other_txt.setVisibility(View.VISIBLE);
					price_default_txt.setText(adObject.getString("price_default"));
					price_other_txt.setText(adObject.getString("price_other"));
				}
				//Labels depend on part type
				if(type_id == 31){
					//Any tyre
					splitListLabels = new String[]{"make", "model", "tire_type", "tire_width", "tire_height", "tire_size", "condition", "featured_option"};
				}else if(type_id == 32){
					//Any wheel
					splitListLabels = new String[]{"make", "model", "wheel_type", "wheel_size", "wheel_pcd", "condition", "featured_option"};
				}else{
					//other part
					splitListLabels = new String[]{"make", "model", "condition", "featured_option"};
				}
			}else{
				//Car ads
				title = adObject.getString("make") + " " + adObject.getString("model");
				//alter generation according to modification name
				if (adObject.has("modification") && !adObject.getString("modification").isEmpty() && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
					// The greedy .* followed by digits-dot-digits captures text up to the last
					// decimal number. "2.0 AT" gives "2.0", so the title becomes the generation
					// plus " 2.0". Without a decimal, the whole modification follows the
					// generation, unless the generation is empty; in that case make and model
					// stay.
					Pattern r = Pattern.compile("(.*[0-9]\\.[0-9]+).*");
					Matcher m = r.matcher(adObject.getString("modification"));
					if (m.find()) {
						title = adObject.getString("generation") + " " + m.group(1);
					}else if(!adObject.getString("generation").isEmpty()){
						title = adObject.getString("generation") + " " + adObject.getString("modification");
					}
				}

				// complectation is appended whenever the key exists, even if its value is empty.
				title += adObject.has("complectation") ? " " + adObject.getString("complectation") : "";
				price_default_txt.setText(adObject.getString("price_default"));
				price_other_txt.setText(adObject.getString("price_other"));

				//Other prices
				if (adObject.has("other_prices") && !adObject.getString("other_prices").isEmpty()) {
					// This view is only ever shown during a build, never hidden again.
					TextView otherPrices_txt = (TextView) view.findViewById(R.id.otherPrices_txt);
					otherPrices_txt.setVisibility(View.VISIBLE);
					otherPrices_txt.setText(adObject.getString("other_prices"));
				}

				LinearLayout no_total_price_lt = (LinearLayout) view.findViewById(R.id.no_total_price_lt);

				//show no_total_price badge
				if(adObject.has("total_price") && adObject.getInt("total_price") == 0){
					// A total_price of 0 shows the no-total-price badge. An absent key or a
					// non-zero value hides it.
					no_total_price_lt.setVisibility(View.VISIBLE);
				}else{
					no_total_price_lt.setVisibility(View.GONE);
				}
				// create characteristics body
				String[] keys = Constants.CAR_CONFIGURATION_KEYS;
				// Each key with a non-empty value is a JSON array of ids, and each id is looked up
				// in the app's map for that key. Example: ["3","7"] mapping to ABS and ESP builds
				// "ABS, ESP, ", which is then trimmed to "ABS, ESP". Ids missing from the map are
				// skipped, and a key with no found names adds no row.
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i];
					if (adObject.has(key) && !adObject.getString(key).isEmpty()) {
						// The key doubles as a string resource name, so every configuration key
						// needs a matching string resource to be shown as the row label.
						String intKey = activity.getResources().getString(activity.getResources().getIdentifier(key, "string", activity.getPackageName()));

						String data = "";
						JSONArray jsonArray = new JSONArray(adObject.getString(key));
						if(jsonArray.length() > 0){
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject object = (JSONObject) app.getMapData(key).get(jsonArray.getString(j));
								if(object!=null){
									// Double quotes are stripped from each name before it is
									// joined.
									data += object.getString("name").replaceAll('"'+"", "")+", ";
								}
							}
						}

						if (data.length() > 0) {
							// Removes the final ", " separator left by the loop.
							data = data.substring(0, data.length() - 2);
							View v = inflater.inflate(R.layout.detail_split_list, null, true);
							((TextView) v.findViewById(R.id.key_txt)).setText(intKey);
							((TextView) v.findViewById(R.id.value_txt)).setText(data);
							configuration_list.addView(v);

							//Show configuration views
							configuration_label_txt.setVisibility(View.VISIBLE);
							configuration_list.setVisibility(View.VISIBLE);
						}
					}
				}

				// Vehicle detail row keys, before other_option may be removed further down.
				splitListLabels = new String[]{"year", "mileage", "body", "engine", "gear_box", "transmission", "steering_wheel", "color", "condition", "featured_option", "customs", "exchange", "installment", "other_option", "region", "registration_country"};

				//Get averge prices for car only if type_id=1
				if(type_id == 1){
					// The filter matches the same make, model, generation, year, steering wheel,
					// body, engine volume and fuel. It excludes condition 3, featured_option 2 and
					// this ad id through "<>". Values are inserted without quotes, so they must be
					// numeric text for the filter to stay valid JSON.
					String query_string = "?filter={\"make\":{\"value\":"+adObject.getString("make_id")+",\"operator\":\"=\"}, \"model\":{\"value\":"+adObject.getString("model_id")+",\"operator\":\"=\"}, \"generation\":{\"value\":"+adObject.getString("generation_id")+",\"operator\":\"=\"}, \"year\":{\"value\":"+adObject.getString("year")+",\"operator\":\"=\"}, \"steering_wheel\":{\"value\":"+adObject.getString("steering_wheel_id")+",\"operator\":\"=\"}, \"body\":{\"value\":"+adObject.getString("body_id")+",\"operator\":\"=\"}, \"engine_volume\":{\"value\":"+adObject.getString("engine_volume_raw")+",\"operator\":\"=\"}, \"fuel\":{\"value\":"+adObject.getString("fuel_id")+",\"operator\":\"=\"}, \"condition\":{\"value\":3,\"operator\":\"<>\"}, \"featured_option\":{\"value\":2,\"operator\":\"<>\"}, \"id\":{\"value\":"+adObject.getString("ad_id")+",\"operator\":\"<>\"}}";
					getAveragePrice(query_string);
				}

				//Vin check info
				TextView vincheck_header_txt=(TextView) view.findViewById(R.id.vincheck_header_txt);
				// The VIN link appears only when vincode_data parses as a JSON object and a
				// vincode exists. Clicking it scrolls to the VIN header.
				if((!adObject.isNull("vincode_data") && Utilities.isJsonObj(adObject.getString("vincode_data")) && !adObject.getString("vincode").isEmpty())){
					TextView vincode_txt=(TextView) view.findViewById(R.id.vincode_txt);
					vincode_txt.setVisibility(View.VISIBLE);
					vincode_txt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							detail_list_scrollview.smoothScrollTo(0, vincheck_header_txt.getTop());
						}
					});
				}

				//vin check section
				LinearLayout vincheck_layout=(LinearLayout) view.findViewById(R.id.vincheck_layout);
				// The VIN section is shown for every vehicle ad, whatever VIN data it carries.
				vincheck_header_txt.setVisibility(View.VISIBLE);
				vincheck_layout.setVisibility(View.VISIBLE);

				//vin check button
				Button vincheck_btn = (Button)  view.findViewById(R.id.vincheck_btn);
				vincheck_btn.setVisibility(View.VISIBLE);
				vincheck_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Intent intent;
							// The vincode is read at click time. Empty opens the entry screen,
							// otherwise the results screen; both screens receive the vincode.
							if(adObject.getString("vincode").isEmpty()){
								//show activity to enter vin code
								intent = new Intent(activity, VinCheckActivity.class);
							}else{
								//get results using vin and show
								intent = new Intent(activity, VinCheckResultsActivity.class);
							}
							intent.putExtra("vincode", adObject.getString("vincode"));
							startActivity(intent);
						} catch (JSONException e) {}
					}
				});

				TextView vincheck_desc_txt =(TextView) view.findViewById(R.id.vincheck_desc_txt);
				//show VIN decoded details if vin already checked
				if(!adObject.isNull("vincode_data") && Utilities.isJsonObj(adObject.getString("vincode_data")) && new JSONObject(adObject.getString("vincode_data")).has("precheck") && !adObject.getString("vincode").isEmpty()){
					JSONObject vincode_data=new JSONObject(adObject.getString("vincode_data"));
					VinCheckResultsFragment vinCheckResultsFragment = VinCheckResultsFragment.newInstance(null,adObject.getString("vincode"), vincode_data.getJSONObject("precheck").getJSONObject("data").toString(), true, vincode_data.getJSONArray("records"));
					// replace swaps out any preview left in the container by an earlier build.
					// commit schedules the transaction rather than running it at once.
					getChildFragmentManager().beginTransaction().replace(R.id.vinPreview_fr, vinCheckResultsFragment).commit();
					vincheck_desc_txt.setVisibility(View.GONE);
					vincheck_btn.setVisibility(View.GONE);
					vincheck_header_txt.setText(activity.getString(R.string.vin_inspection_report));
				}else{
					//show description explaining VIN check advantages
					vincheck_desc_txt.setVisibility(View.VISIBLE);
				}

				//decoded vin info license plate
				if(!adObject.isNull("license_plate_data") && Utilities.isJsonObj(adObject.getString("license_plate_data")) && new JSONObject(adObject.getString("license_plate_data")).has("precheck") && !adObject.getString("license_plate").isEmpty()){
					// Mirrors the VIN preview, but for license_plate. false is passed as the
					// fourth argument and the result goes into its own container.
					JSONObject license_plate_data = new JSONObject(adObject.getString("license_plate_data"));

					VinCheckResultsFragment vinCheckResultsFragment_licence = VinCheckResultsFragment.newInstance(null,adObject.getString("license_plate"),license_plate_data.getJSONObject("precheck").getJSONObject("data").toString(),false,license_plate_data.getJSONArray("records"));
					getChildFragmentManager().beginTransaction().replace(R.id.licencePlate_fr, vinCheckResultsFragment_licence).commit();

					//show license plate header and layout container
					view.findViewById(R.id.licenceplate_header_txt).setVisibility(View.VISIBLE);
					view.findViewById(R.id.licenceplate_lt).setVisibility(View.VISIBLE);
				}

				//Ad chararcteristics
				TextView ad_label_txt = (TextView) view.findViewById(R.id.detail_label_txt);
				ad_label_txt.setVisibility(View.GONE);
				characteristics_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, AdConfigurationDetailView.class);
						// characteristicsJsonArray is not assigned in buildAdDetails. The click
						// sends whatever the field holds at that moment.
						intent.putExtra("characteristics", characteristicsJsonArray.toString());
						if (adObject.has("generation")) {
							try {
								intent.putExtra("generation", adObject.getString("generation"));
							} catch (JSONException e) {
							}
						}
						intent.putExtra("type_id", type_id);
						startActivity(intent);
					}
				});

				//Similar Spare Parts By Make & Model
				String similar_params = "&filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}," + "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
				// The region preference is stored as JSON text with an "id". A positive id adds a
				// region condition. Example: id 5 appends ,"region":{"value":5,"operator":"="}
				// before the closing brace. The similar-parts filter keeps type_id between 30 and
				// 37 inclusive through two conditions.
				JSONObject region = new JSONObject(app.getStringFromPref("region_id"));
				String region_id = region.getInt("id") > 0 ? "," +"\"region\":{\"value\":" + region.getInt("id") + ",\"operator\":\"=\"}" : "";
				getSimilarParts(similar_params + region_id + "}");

				//Hide other_option unless featured_option is 1
				if(adObject.has("featured_option") && !adObject.isNull("featured_option") && adObject.getInt("featured_option") != 1) {
					// Any non-null featured_option other than 1 drops the other_option row. A null
					// or missing value keeps it.
					splitListLabels = Utilities.removeElements(splitListLabels, "other_option");
				}
			}

			//GET SIMILAR ADS specs
			String endpoint, query_params, action_title;
			// The locals declared above shadow the endpoint field, which the write button reaches
			// later through AdDetailFragment.this. Dealer ads list the dealer's other ads, unless
			// dealer_plan_id is 5, in which case they fall through to the kind-based queries.
			// Every branch leaves the filter object open for the region condition and the closing
			// brace added after the branches.
			if (dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5){
				//dealer info
				endpoint = "/user/" + adObject.getString("user_hash") + "/info?";
				query_params = "limit=20&filter={\"id\":{\"value\":"+adObject.getString("ad_id")+",\"operator\":\"<>\"}";
				action_title = "";
			}else if(isServiceAd){
				//service different params
				endpoint = "/services?";
				query_params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"}," + "\"service_category_id\":{\"value\":"+ service_category_id+",\"operator\":\"=\"}";
				action_title = getResources().getString(R.string.similar_services);
			}else if(isPartAd){
				//part params
				endpoint = "/ads?";
				// Ends with a comma because each part-type branch appends its conditions directly.
				query_params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"},";

				//tyre size
				if(type_id == 31){
					// Map lookups turn the tyre ids into display names for the title, which joins
					// them as size/height/width.
					JSONObject tyreSize = (JSONObject) app.getMapData("tire_size").get(adObject.getString("tire_size"));
					JSONObject tyreHeight = (JSONObject) app.getMapData("tire_height").get(adObject.getString("tire_height"));
					JSONObject tyrewidth = (JSONObject) app.getMapData("tire_width").get(adObject.getString("tire_width"));

					query_params += "\"type_id\":{\"value\":31,\"operator\":\"=\"},\"tire_size\":{\"value\":"+adObject.getString("tire_size")+",\"operator\":\"=\"},\"tire_height\":{\"value\":"+adObject.getString("tire_height")+",\"operator\":\"=\"},\"tire_width\":{\"value\":"+adObject.getString("tire_width")+",\"operator\":\"=\"}";
					action_title = activity.getResources().getString(R.string.similar_tyres_for,tyreSize.getString("name") +"/"+ tyreHeight.getString("name") +"/"+ tyrewidth.getString("name"));
				} else if(type_id == 32){
					//Wheel
					JSONObject wheelSize = (JSONObject) app.getMapData("wheel_size").get(adObject.getString("wheel_size"));
					JSONObject wheelPCD = (JSONObject) app.getMapData("wheel_pcd").get(adObject.getString("wheel_pcd"));

					query_params += "\"type_id\":{\"value\":32,\"operator\":\"=\"},\"wheel_size\":{\"value\":"+adObject.getString("wheel_size")+",\"operator\":\"=\"}";
					// An empty wheel_pcd leaves the PCD out of both the filter and the title.
					if(!adObject.getString("wheel_pcd").isEmpty()){
						query_params += ",\"wheel_pcd\":{\"value\":"+adObject.getString("wheel_pcd")+",\"operator\":\"=\"}";
						action_title = activity.getResources().getString(R.string.similar_wheels_for_size_pcd,wheelSize.getString("name"),wheelPCD.getString("name"));
					}else{
						action_title = activity.getResources().getString(R.string.similar_wheels_for_size,wheelSize.getString("name"));
					}
				}else{
					//Other part
					query_params += "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
					action_title = activity.getResources().getString(R.string.other_parts);

					//make
					if (!adObject.getString("make_id").isEmpty()) {
						// A make narrows the filter and the title. A model, checked next, replaces
						// the title with make plus model.
						query_params += ",\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"}";
						action_title = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make"));
					}
					//model
					if (!adObject.getString("model_id").isEmpty()) {
						query_params += ",\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}";
						action_title = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make")+" "+adObject.getString("model"));
					}
				}
			}else{
				//car params
				endpoint = "/ads?";
				query_params = "limit=20&similar=true&filter={\"make\":{\"value\":"+adObject.getString("make_id")+",\"operator\":\"=\"},\"model\":{\"value\":"+adObject.getString("model_id")+",\"operator\":\"=\"},\"type_id\":{\"value\":"+adObject.getString("type_id")+",\"operator\":\"=\"},\"id\":{\"value\":"+adObject.getString("ad_id")+",\"operator\":\"<>\"}";
				// An empty or non-positive generation_id adds no generation condition.
				if (!adObject.getString("generation_id").equals("") && Integer.parseInt(adObject.getString("generation_id"))>0) {
					query_params += ",\"generation\":{\"value\":" + adObject.getString("generation_id") + ",\"operator\":\"=\"}";
				}
				action_title = Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id) ? activity.getResources().getString(R.string.similar_moto) : activity.getResources().getString(R.string.similar_ads);
			}
			// The region condition is added only for non-dealer ads, that is when dealer_id is
			// below 1. Example: a car ad with region 5 ends its filter with
			// ,"region":{"value":5,"operator":"="}} once the closing brace is appended.
			JSONObject region = new JSONObject(app.getStringFromPref("region_id"));
			String region_id = region.getInt("id") > 0 ? "," +"\"region\":{\"value\":" + region.getInt("id") + ",\"operator\":\"=\"}" : "";
			query_params += (dealer_id < 1) ? region_id : "";
			getSimilarAds(endpoint, query_params +"}", action_title);

			//Recommended ads
			if(type_id == 1 && dealer_id < 1 && adObject.getInt("status") == 1) {
				// Recommendations are requested only for type 1 ads from non-dealers with status
				// 1. The filter selects this ad's id.
				String rec_query_string = "filter={\"id\":{\"operator\":\"=\",\"value\":" + ad_id + "}}";
				getRecommendedAds(rec_query_string);
			}

			//AD TITLE
			TextView title_txt = (TextView) view.findViewById(R.id.title_txt);
			title_txt.setText(title);
			// The same title text is used for both the header view and the host activity.
			activity.setTitle(title);
			TextView counter_txt = (TextView) view.findViewById(R.id.counter_txt);
			counter_txt.setText(adObject.getString("counter"));

			// The badge listeners below capture this map and look up product ids in it when
			// clicked.
			LinkedHashMap productsMapData = app.getMapData("products");

			//badge/premium
			if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
				// isNull is also true for a missing key, so absent flags simply skip their badge.
				// Premium, VIP and top are exclusive and checked in that order, so only the first
				// one set shows a badge. Each badge click opens the promo dialog only if its
				// product id is in the products map, then logs details_service_icon_click with the
				// badge name.
				ImageView premium_img = (ImageView) view.findViewById(R.id.premium_img);
				premium_img.setVisibility(View.VISIBLE);
				premium_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(productsMapData.containsKey(String.valueOf(22))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(22));
							Utilities.showProductPromoDialog(activity, productData, 22, 20, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "premium");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			} else if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
				ImageView badge_img = (ImageView) view.findViewById(R.id.vip_img);
				badge_img.setVisibility(View.VISIBLE);
				badge_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(productsMapData.containsKey(String.valueOf(1))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(1));
							Utilities.showProductPromoDialog(activity, productData, 1, 10, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "vip");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			}else if (!adObject.isNull("is_top") && adObject.getInt("is_top") == 1) {
				ImageView badge_img = (ImageView) view.findViewById(R.id.top_img);
				badge_img.setVisibility(View.VISIBLE);
				badge_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(productsMapData.containsKey(String.valueOf(9))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(9));
							Utilities.showProductPromoDialog(activity, productData, 9, 5, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "top");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			}

			//badge/color
			if (!adObject.isNull("ad_color") && !adObject.getString("ad_color").isEmpty()) {
				// The color, autoup and urgent badges are independent of each other and of the
				// three exclusive badges above.
				ImageView badge_img = (ImageView) view.findViewById(R.id.color_img);
				badge_img.setVisibility(View.VISIBLE);
				badge_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (productsMapData.containsKey(String.valueOf(2))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(2));
							Utilities.showProductPromoDialog(activity, productData, 2, 0, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ad_color");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			}

			//badge/up
			if (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1) {
				ImageView badge_img = (ImageView) view.findViewById(R.id.autoup_img);
				badge_img.setVisibility(View.VISIBLE);
				badge_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (productsMapData.containsKey(String.valueOf(3))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(3));
							Utilities.showProductPromoDialog(activity, productData, 3, 0, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "autoup");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			}

			//badge/urgent
			urgent_ad_badge_layout = (LinearLayout) view.findViewById(R.id.urgent_ad_badge_layout);
			// Urgent ads also show the separate urgent badge layout next to the icon.
			if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
				ImageView badge_img = (ImageView) view.findViewById(R.id.urgent_img);
				badge_img.setVisibility(View.VISIBLE);
				urgent_ad_badge_layout.setVisibility(View.VISIBLE);
				badge_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (productsMapData.containsKey(String.valueOf(4))) {
							JSONObject productData = (JSONObject) productsMapData.get(String.valueOf(4));
							Utilities.showProductPromoDialog(activity, productData, 4, 0, type_id);

							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urgent");
							mFirebaseAnalytics.logEvent("details_service_icon_click", bundle);
						}
					}
				});
			}

			//New car and dealer stickers
			if (!adObject.isNull("dealer_type") && adObject.getInt("dealer_type") == 1 && adObject.has("condition") && adObject.getInt("condition") == 4) {
				// The new-car sticker needs dealer_type 1 and condition 4. A missing condition key
				// skips the sticker.
				TextView newSticker_txt = (TextView) view.findViewById(R.id.newSticker_txt);
				newSticker_txt.setVisibility(View.VISIBLE);
			}
			if (!adObject.isNull("dealer_sticker") && !adObject.getString("dealer_sticker").isEmpty()) {
				TextView dealerSticker_txt = (TextView) view.findViewById(R.id.dealerSticker_txt);
				dealerSticker_txt.setText(adObject.getString("dealer_sticker"));
				dealerSticker_txt.setVisibility(View.VISIBLE);
			}


			//License plate check icon
			if(!adObject.isNull("license_plate_data") && Utilities.isJsonObj(adObject.getString("license_plate_data")) && !adObject.getString("license_plate").isEmpty()) {
				// Shown when license_plate_data is a JSON object and a plate exists, even without
				// the "precheck" key that the plate preview needs.
				TextView license_plate_data_txt = (TextView) view.findViewById(R.id.license_plate_data_txt);
				license_plate_data_txt.setVisibility(View.VISIBLE);
				TextView licenceplate_header_txt = (TextView) view.findViewById(R.id.licenceplate_header_txt);
				license_plate_data_txt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						detail_list_scrollview.smoothScrollTo(0, licenceplate_header_txt.getTop());
					}
				});
			}

			//Credit offer
			RelativeLayout leasing_rt = (RelativeLayout) view.findViewById(R.id.leasing_rt);
			if(adObject.has("credit")){
				// The image loads asynchronously through Ion. The phone used is the first of the
				// app's phone list, or empty when that list is empty, and its '+' is removed
				// before it is passed to the credit screen.
				final JSONObject creditObj = adObject.getJSONObject("credit");
				leasing_rt.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) leasing_rt.findViewById(R.id.leasing_img);
				TextView leasing_title_txt = (TextView) leasing_rt.findViewById(R.id.leasing_title_txt);
				TextView leasing_desc_txt = (TextView) leasing_rt.findViewById(R.id.leasing_desc_txt);
				Ion.with(imageView).load(creditObj.getString("image_url"));
				leasing_title_txt.setText(creditObj.getString("cta"));
				leasing_desc_txt.setText(creditObj.getString("price"));
				List<String> phoneNumbers = app.getPhones();
				final String phone = phoneNumbers.size() > 0 ? phoneNumbers.get(0):"";

				leasing_rt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent(activity, LeasingActivity.class);
							intent.putExtra("phone", phone.replace("+", ""));
							intent.putExtra("slug", ad_slug);
							intent.putExtra("params", "app_view_credit_button=1");
							intent.putExtra("title", creditObj.getString("cta"));
							startActivity(intent);

							Bundle bundle = new Bundle();
							bundle.putString("ad_source", ad_details_slug);
							// The analytics event records the ad source slug and the credit
							// campaign.
							bundle.putString("campaign", creditObj.getString("campaign"));
							mFirebaseAnalytics.logEvent("credit_form", bundle);
						} catch (JSONException e) { }
					}
				});
			}

			//location_txt
			TextView location_txt = (TextView) view.findViewById(R.id.location_txt);
			location_txt.setText(adObject.getString("town"));

			//created_txt
			TextView created_txt = (TextView) view.findViewById(R.id.created_txt);
			// The "added" label is prefixed to the server's human-readable creation text.
			created_txt.setText(activity.getResources().getString(R.string.added)+" "+adObject.getString("created_at_human"));

			//upped_txt
			if(!adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))){
				// Shown only when the human-readable upped text differs from the created text.
				LinearLayout upped_at_layout = (LinearLayout) view.findViewById(R.id.upped_at_layout);
				upped_at_layout.setVisibility(View.VISIBLE);
				TextView upped_txt = (TextView) upped_at_layout.findViewById(R.id.upped_txt);
				upped_txt.setText(activity.getResources().getString(R.string.upped) + " " + adObject.getString("upped_at_human"));
			}

			//Warranty
			if(adObject.has("warranty")){
				// Warranty views are only shown during a build, never hidden again.
				TextView warranty_label_txt = (TextView) view.findViewById(R.id.warranty_label_txt);
				LinearLayout warranty_layout = (LinearLayout) view.findViewById(R.id.warranty_layout);
				TextView warranty_txt = (TextView) warranty_layout.findViewById(R.id.warranty_txt);
				warranty_label_txt.setVisibility(View.VISIBLE);
				warranty_layout.setVisibility(View.VISIBLE);
				warranty_txt.setText(adObject.getString("warranty"));
			}

			//Description
			TextView description_label_txt = (TextView) view.findViewById(R.id.description_label_txt);
			LinearLayout description_layout = (LinearLayout) view.findViewById(R.id.description_layout);
			TextView description_txt = (TextView) description_layout.findViewById(R.id.description_txt);
			// An empty description hides the label, the text and the layout together.
			if (adObject.getString("description").isEmpty()) {
				description_label_txt.setVisibility(View.GONE);
				description_txt.setVisibility(View.GONE);
				description_layout.setVisibility(View.GONE);
			} else {
				description_txt.setText(adObject.getString("description"));

				//Activate web and phone linkify if shop ad
				if (!adObject.isNull("dealer_name") && !adObject.getString("dealer_name").isEmpty()) {
					// Only dealer ads get clickable web links and phone numbers.
					Linkify.addLinks(description_txt,  Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
				} else {
					// Otherwise remove underline
					description_txt.setPaintFlags(description_txt.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				}

				description_label_txt.setVisibility(View.VISIBLE);
				description_txt.setVisibility(View.VISIBLE);
				description_layout.setVisibility(View.VISIBLE);
			}

			//Body map
			TextView bodymap_header_txt = (TextView) view.findViewById(R.id.bodymap_header_txt);
			LinearLayout bodymap_lt = (LinearLayout) view.findViewById(R.id.bodymap_lt);
			// body_data must be a JSON object string. loadBody gets body_id, the parsed object and
			// false.
			if(!adObject.isNull("body_data") && Utilities.isJsonObj(adObject.getString("body_data"))){
				WebView bodymap_webview = (WebView) view.findViewById(R.id.bodymap_webview);
				AdCarBodyMap bodyMap = new AdCarBodyMap(app.getDataFromHashMap("body_data"),bodymap_webview,activity);
				bodymap_header_txt.setVisibility(View.VISIBLE);
				bodymap_lt.setVisibility(View.VISIBLE);
				bodyMap.loadBody(adObject.getInt("body_id"), adObject.getJSONObject("body_data"), false);

				TextView bodymap_check_txt = (TextView) view.findViewById(R.id.bodymap_check_txt);
				bodymap_check_txt.setVisibility(View.VISIBLE);
				bodymap_check_txt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						detail_list_scrollview.smoothScrollTo(0, bodymap_header_txt.getTop());
					}
				});
			}else{
				bodymap_header_txt.setVisibility(View.GONE);
				bodymap_lt.setVisibility(View.GONE);
			}

			// Seller information and chat
			contactHolder_row = (LinearLayout) view.findViewById(R.id.contactHolder_row);
			contactHolder_row.removeAllViews();
			// At least one non-empty phone is needed here. With none, getJSONObject(0) throws
			// JSONException, which ends the build at this step.
			phoneNumber = phones.getJSONObject(0).getString("name");
			for (int i=0; i<phones.length(); i++) {
				String rowPhoneNumber = phones.getJSONObject(i).getString("name");
				View row = activity.getLayoutInflater().inflate(R.layout.contact_seller_row, null);
				TextView phone_txt = (TextView) row.findViewById(R.id.contact_phone_txt);
				phone_txt.setText(rowPhoneNumber);
				// Each row's tag stores its own number, so the shared listener logic knows which
				// row was clicked.
				row.setTag(rowPhoneNumber);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Updates the shared phoneNumber before showing the contact options, then
						// logs a call for this ad id.
						phoneNumber = v.getTag().toString();
						showContactOptionsBottomSheet(phoneNumber); //Shows available calling options to contact seller
						ApiRestClient.logCall(ad_id);
					}
				});

				// A divider follows every row, including the last.
				View divider_row = activity.getLayoutInflater().inflate(R.layout.divider_row, null);
				contactHolder_row.addView(row);
				contactHolder_row.addView(divider_row);
			}

			complain_btn = (Button) view.findViewById(R.id.complain_btn);
			complain_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ComplainAd.class);
					intent.putExtra("ad_id", ad_id);
					startActivity(intent);
				}
			});

			// The complaint button is hidden for part and service ads.
			if (isPartAd || isServiceAd) {
				complain_btn.setVisibility(View.GONE);
			}

			//primary contact btn
			LinearLayout contact_btn = (LinearLayout) view.findViewById(R.id.contact_btn);
			// The primary contact button always starts with the first phone.
			phoneNumber = phones.getJSONObject(0).getString("name");
			contact_btn.setTag(phoneNumber);
			contact_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPhoneOptionsBottomSheet();
				}
			});

			//WRITE BTN
			LinearLayout write_btn = (LinearLayout) view.findViewById(R.id.write_btn);
			// For logged-out users, user_id holds whatever value it already had, initially 0.
			if(adObject.getInt("user_id") != user_id){
				write_btn.setTag(phoneNumber);
				write_btn.setVisibility(View.VISIBLE);
				write_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Intent intent = new Intent(activity, ChatActivity.class);
							intent.putExtra("slug", adObject.getString("slug"));
							if(isServiceAd) intent.putExtra("type", "service");
							startActivity(intent);

							// The outer reference passes the endpoint field set during
							// classification, not the similar-ads local.
							ApiRestClient.logMessage(ad_id, AdDetailFragment.this.endpoint);
						} catch (JSONException e) {}
					}
				});
			}else{
				write_btn.setVisibility(View.GONE);
				// With the write button hidden, the contact button takes side margins of 50 dp,
				// converted to pixels.
				LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) contact_btn.getLayoutParams();
				layoutParams.setMargins(Utilities.dpToPx(activity,50),0,Utilities.dpToPx(activity,50),0);
				contact_btn.setLayoutParams(layoutParams);
			}

			//Yandex native banner
			final RelativeLayout yandex_ads_layout = (RelativeLayout) view.findViewById(R.id.yandex_ads_layout);
			// The native ad container stays hidden until an ad is bound, and it stays hidden if
			// loading fails.
			yandex_ads_layout.setVisibility(View.GONE);
			NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
			nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
				@Override
				public void onAdLoaded(final NativeAd nativeAd) {
					bindNativeBanner(nativeAd,yandex_ads_layout);
				}

				@Override
				public void onAdFailedToLoad(final AdRequestError error) {
					yandex_ads_layout.setVisibility(View.GONE);
				}
			});

			// Creating ad request for loading native ad. The string parameter is yandex ad unit id.
			final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder("YANDEX_AD_UNIT_ID_PLACEHOLDER").build();
			// Loading native ad
			nativeAdLoader.loadAd(nativeAdRequestConfiguration);

			//NetKg webview
			Display display = activity.getWindowManager(). getDefaultDisplay();
			Point displayDimen = new Point();
			display.getSize(displayDimen);
			WebView netkg_webview = (WebView) view.findViewById(R.id.netkg_webview);

			//Set cookies
			Map<String, String> header = new LinkedHashMap<>();
			// Extra headers given to loadUrl are sent with this request. JavaScript and
			// wide-viewport layout are enabled before loading.
			header.put("Cookie","astratop=1; path=/");
			netkg_webview.getSettings().setJavaScriptEnabled(true);
			netkg_webview.getSettings().setLoadWithOverviewMode(true);
			netkg_webview.getSettings().setUseWideViewPort(true);
			netkg_webview.loadUrl(Utilities.getDetailNetKgUrl("search","/"+ad_details_slug+"/"+ad_slug,displayDimen.x, displayDimen.y), header);

			Button copyLink_btn = (Button) view.findViewById(R.id.copyLink_btn);
			copyLink_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The copied link is built from the kind slug and the ad slug.
					String linkToCopy = "https://www.autoads.example/" + ad_details_slug + "/" + ad_slug;
					copyToClipboard(linkToCopy, activity.getResources().getString(R.string.link_copied));
				}
			});

			//favourite_counter_layout
			if(!adObject.isNull("favourite_counter") && adObject.getInt("favourite_counter") > 0){
				// Shown only for a positive favourite_counter. A null or missing counter skips it.
				LinearLayout favourite_counter_layout = (LinearLayout) view.findViewById(R.id.favourite_counter_layout);
				TextView favourite_counter_txt = (TextView) favourite_counter_layout.findViewById(R.id.favourite_counter_txt);
				favourite_counter_layout.setVisibility(View.VISIBLE);
				favourite_counter_txt.setText(adObject.getString("favourite_counter"));
			}

			//commentCounter_layout
			if(!adObject.isNull("comment_count") && adObject.getInt("comment_count") > 0){
				// Shown only for a positive comment_count.
				LinearLayout commentCounter_layout = (LinearLayout) view.findViewById(R.id.commentCounter_layout);
				TextView numOfTotalComments_txt = (TextView) commentCounter_layout.findViewById(R.id.numOfTotalComments_txt);
				commentCounter_layout.setVisibility(View.VISIBLE);
				numOfTotalComments_txt.setText(adObject.getString("comment_count"));
			}

			comments_btn = (Button) view.findViewById(R.id.comments_btn);
			comments_btn.setText(activity.getResources().getString(R.string.comments));
			// A JSON null is read as the text "null", so in that case comment_allowed keeps its
			// earlier value. Non-numeric text throws NumberFormatException.
			if(adObject.getString("comment_allowed")!=null && !adObject.getString("comment_allowed").equals("null")){
				comment_allowed = Integer.valueOf(adObject.getString("comment_allowed"));
				//Show comments non clicakble reason
				if(comment_allowed ==2){
					// comments disabled by owner
					comments_btn.setText(activity.getResources().getString(R.string.comments_not_allowed));
				}
			}
			// The listener reads comment_allowed at click time: 1 or 3 opens comments, 2 explains
			// that the author disabled them, and other values do nothing.
			comments_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Check if user to allow posting comments and start one
					if(comment_allowed ==1 || comment_allowed ==3){
						showComments(isAutoPush);
					}else if(comment_allowed ==2){
						Utilities.showDialog(activity,  activity.getResources().getString(R.string.comments_disabled_by_author));
					}
				}
			});

			//Show Edit btn if user has rights to edit or activate the ad
			showEditLayout(menu);
			// Statuses 5 and 4 split by ownership. Owners get edit, delete and either activate or
			// pay, with a highlighted message. Everyone else sees "not found" with all contact
			// controls hidden. The last argument to showBlockMessage is 23, 30 or 0 depending on
			// the branch.
			if(adObject.getInt("status") == 5) {
				//Exclude if user is not ad owner
				if(SharedData.isLoggedIn && adObject.getInt("user_id") == user_id){
					showEditbtn();
					showActivateBtn();
					showDeleteBtn();
					showBlockMessage(activity.getResources().getString(R.string.ad_inactive),true,23);
				}else{
					contact_btn.setVisibility(View.GONE);
					write_btn.setVisibility(View.GONE);
					copyLink_btn.setVisibility(View.GONE);
					comments_btn.setVisibility(View.GONE);
					contactHolder_row.setVisibility(View.GONE);
					complain_btn.setVisibility(View.GONE);
					showBlockMessage(activity.getResources().getString(R.string.ad_not_found),false,23);
				}
			} else if(adObject.getInt("status") == 4) { //Published and not paid
				//Exclude if user is not ad owner
				if(SharedData.isLoggedIn && adObject.getInt("user_id") == user_id){
					showEditbtn();
					showPayBtn();
					showDeleteBtn();
					showBlockMessage(activity.getResources().getString(R.string.ad_is_unpaid),true,30);
				}else{
					contact_btn.setVisibility(View.GONE);
					write_btn.setVisibility(View.GONE);
					copyLink_btn.setVisibility(View.GONE);
					comments_btn.setVisibility(View.GONE);
					contactHolder_row.setVisibility(View.GONE);
					complain_btn.setVisibility(View.GONE);
					showBlockMessage(activity.getResources().getString(R.string.ad_not_found),false,30);
				}
			} else if(adObject.getInt("status") == 0) {
				// Status 0 hides the contact controls for every viewer, owner included.
				contact_btn.setVisibility(View.GONE);
				write_btn.setVisibility(View.GONE);
				copyLink_btn.setVisibility(View.GONE);
				comments_btn.setVisibility(View.GONE);
				contactHolder_row.setVisibility(View.GONE);
				complain_btn.setVisibility(View.GONE);
				showBlockMessage(activity.getResources().getString(R.string.ad_is_deleted),false,0);
			}else if(adObject.getInt("status") == 6){
				showBlockMessage(activity.getResources().getString(R.string.ad_is_inreview),false,0);
				showEditbtn();
			}else if(adObject.getInt("status") == 7){
				String blocked_txt = activity.getResources().getString(R.string.ad_blocked_due_to_rules);
				if(adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()){
					// block_reason is inserted into a formatted string resource, and the result is
					// converted from HTML to plain text.
					blocked_txt = Html.fromHtml(activity.getResources().getString(R.string.ad_blocked_due_following_rules,adObject.getString("block_reason"))).toString();
				}
				// showBlockMessage returns its layout, so this branch can give it a different
				// background.
				LinearLayout message_txt = showBlockMessage(blocked_txt,false,0);
				message_txt.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));
				showDeleteBtn();
				showUserModerationOptions();
			}else if(adObject.getInt("status") == 3){
				String blocked_txt = activity.getResources().getString(R.string.ad_is_rejected);
				if(adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()){
					// The rejection text is also trimmed after HTML conversion.
					blocked_txt = Html.fromHtml(activity.getResources().getString(R.string.ad_is_rejected_due_following_rules,adObject.getString("block_reason"))).toString().trim();
				}
				showBlockMessage(blocked_txt,false,0);
				showEditbtn();
				showDeleteBtn();
				showUserModerationOptions();
			} else {
				// Any status not matched above, including 1, gets the up, edit, stats and
				// inactivate actions.
				showUpBtn();
				showEditbtn();
				showStatsBtn();
				showInactivateBtn();
			}

			// Paid-service actions are built only for status 1.
			if(adObject.getInt("status") == 1){
				buildPaidServicesActions();
			}

			//Open product when product_id is passed via intent
			Intent intent = activity.getIntent();
			// hasExtra is checked first, so the default 0 is used only if the extra holds no int.
			if(intent.hasExtra("product_id")){
				openProduct(intent.getIntExtra("product_id", 0));
			}

			//Update image slider only after user updates pics
			if(mDemoSlider.getCurrentPosition()>0 && isEditSuccess){
				// After a successful edit, with the slider not on the first slide, it jumps
				// without animation to index lengthOfImages-1 and then advances one step. With a
				// single counted slide, only the advance happens.
				if(lengthOfImages>1) mDemoSlider.setCurrentPosition(lengthOfImages-1,false);
				mDemoSlider.moveNextPosition();
			}
			// The favourite menu item is updated last, after is_favorite is known.
			setFavoriteMenuItem();
		} catch (JSONException e) {
			// Any JSONException stops the build where it occurred. Sections after that point keep
			// their previous state, and the error is only logged.
			Log.d("MyActivity", "AdDetailActivity JSONException = "+e);
		}
	}

}
