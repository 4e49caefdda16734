package com.selbevia.mashinakg.ads;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.selbevia.mashinakg.pages.LeasingActivity;
import com.selbevia.mashinakg.pages.TermsViewActivity;
import com.selbevia.mashinakg.pages.WriteToModeratorActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment  implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
	private ShareActionProvider mShareActionProvider;

	private Activity activity;

	private SharedData app;

	private JSONArray images;
	private JSONArray phones;
	private JSONObject adObject;
	private String title;
	public String ad_slug;

    private String ad_details_slug;
    private TextView current_img_slide_txt;
	private FirebaseAnalytics mFirebaseAnalytics;

	private String phoneNumber;
	private BottomSheetCustomFragment bottomSheetChoosePhone;
	private int curSliderPosition;
	private LinearLayout urgent_ad_badge_layout;
	private LinearLayout featured_option_ad_badge_layout;
	private LinearLayout seller_layout;
	private String video_url = "";
	private int lengthOfImages;
	private int ad_id;
	private CustomProgressDialog progressDialog;
	private ArrayList<JSONObject> editAdActionList;
	private int type_id;
	private boolean isServiceAd;
	private String endpoint;
	private int service_category_id;
	private View view;
	private boolean hasYandexBanner;

	/**
	 * Fetches a print URL for the current ad and opens it as a PDF; the progress dialog covers the
	 * request.
	 */
	private void printAd() {
		progressDialog.show();
		ApiRestClient.get("/" + endpoint + "/" + ad_slug + "/print", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						// The PDF opens only when data.print_url is present, not JSON null, and
						// not empty; any other successful reply just closes the dialog.
						if (!response.getJSONObject("data").isNull("print_url") && !response.getJSONObject("data").getString("print_url").isEmpty()) {
							JSONObject dataObj = response.getJSONObject("data");
							Utilities.showPDF(activity, dataObj.getString("print_url"));
						}
					}
				} catch (JSONException ignored) {
				}
				// Runs after the try block, so the dialog is hidden even when parsing throws.
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				progressDialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
		}
		);
	}

	/**
	 * Replaces tv's text with the description in langCode and, on success, swaps btnTranslate for
	 * btn.
	 */
	private void translateDescription(String langCode, Button btnTranslate, Button btn, TextView tv) {
		// A visible reset button means the text is already translated, so no request is sent.
		if (btn.getVisibility() == View.VISIBLE) return;
		btnTranslate.setText(activity.getResources().getString(R.string.translating));
		// The button shows the "translating" label until a reply arrives; every failure path,
		// including a reply without outcome "success" or with malformed JSON, restores the
		// "translate" label.
		ApiRestClient.get("/" + endpoint + "/slug/" + this.ad_slug + "/description?language="+langCode, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						JSONObject dataObj = response.getJSONObject("data");
						tv.setText(dataObj.getString("description"));
						btnTranslate.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
					} else {
						btnTranslate.setText(activity.getResources().getString(R.string.translate));
					}
				} catch (JSONException e) {
					btnTranslate.setText(activity.getResources().getString(R.string.translate));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				btnTranslate.setText(activity.getResources().getString(R.string.translate));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				btnTranslate.setText(activity.getResources().getString(R.string.translate));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
		}
		);
	}

	/**
	 * Shows adContainer and binds nativeAd to the NativeAdView inside it, choosing the views by ad
	 * type.
	 */
	private void bindNativeBanner(NativeAd nativeAd, RelativeLayout adContainer) {
		try {
			adContainer.setVisibility(View.VISIBLE);

			View yandexView = adContainer.findViewById(R.id.yandex_banner);
			// The yandex_banner view inside the container is cast straight to NativeAdView.
			final NativeAdView nativeAdView = (NativeAdView) yandexView;

			RelativeLayout nativeTemplateTop = nativeAdView.findViewById(R.id.nativeTemplateTop_rt);
			LinearLayout nativeTemplateBottom = nativeAdView.findViewById(R.id.nativeTemplateBottom_lt);
			ImageButton local_ads_btn = adContainer.findViewById(R.id.local_ads_btn);

			MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);

			NativeAdViewBinder nativeAdViewBinder;

			// MEDIA ads hide both text templates and bind only the media view, and they show the
			// local-ads button in their place.
			if (nativeAd.getAdType().name().equals("MEDIA")) {
				nativeTemplateTop.setVisibility(View.GONE);
				nativeTemplateBottom.setVisibility(View.GONE);
				local_ads_btn.setVisibility(View.VISIBLE);
				local_ads_btn.setOnClickListener(v -> Utilities.startActivity(activity, ForAdvertisersActivity.class));
				nativeAdViewBinder = (new NativeAdViewBinder.Builder(nativeAdView))
						.setMediaView(nativeAdView.findViewById(R.id.ad_media))
						.build();
			} else {
				nativeTemplateTop.setVisibility(View.VISIBLE);
				nativeTemplateBottom.setVisibility(View.VISIBLE);
				local_ads_btn.setVisibility(View.GONE);

				nativeAdViewBinder = (new NativeAdViewBinder.Builder(nativeAdView))
						.setBodyView(nativeAdView.findViewById(R.id.ad_body))
						.setMediaView(mediaView)
						.setDomainView(nativeAdView.findViewById(R.id.ad_domain))
						.setFeedbackView(nativeAdView.findViewById(R.id.ad_feedback))
						.setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
						.setTitleView(nativeAdView.findViewById(R.id.ad_headline))
						.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
						.setIconView(nativeAdView.findViewById(R.id.ad_icon))
						.setWarningView(nativeAdView.findViewById(R.id.ad_warning))
						.setAgeView(nativeAdView.findViewById(R.id.ad_age))
						.setFaviconView(nativeAdView.findViewById(R.id.ad_favicon))
						.build();
			}

			nativeAd.bindNativeAd(nativeAdViewBinder);
		} catch (NativeAdException e) {
			// A binding failure is only logged.
			Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
		}
	}

	/**
	 * Shows btn with title; a click opens the form page for this ad and logs a forms_cta event.
	 */
	private void showAndHandleFormCtaClick(Button btn, final String phone, final String title, final String form) {
		btn.setVisibility(View.VISIBLE);
		btn.setText(title);
		btn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, LeasingActivity.class);
			// The phone goes without its "+", so "+12345" is passed as "12345".
			intent.putExtra("phone", phone.replace("+", ""));
			intent.putExtra("slug", ad_slug);
			// The form name goes to the opened page inside a query string, next to app_view=1.
			intent.putExtra("params", "app_view=1&form=" + form);
			intent.putExtra("title", title);
			startActivity(intent);

			Bundle bundle = new Bundle();
            bundle.putString("ad_source", ad_details_slug);
            bundle.putString("campaign", title);
			// Logged right after the form page is started, with the ad's details slug as source
			// and the button title as campaign.
			mFirebaseAnalytics.logEvent("forms_cta", bundle);
		});
	}

	private void showPhoneOptionsBottomSheet() {

		try {
			// One phone skips the chooser and goes straight to the contact options; any other
			// count, zero included, opens the chooser over the whole list.
			if (this.phones.length() == 1) {
				this.phoneNumber = this.phones.getJSONObject(0).getString("name");
				this.showContactOptionsBottomSheet(this.phoneNumber);
			} else {
				ItemObj item = new ItemObj(getResources().getString(R.string.select_phone), "", 0, "select_phone", false, false, -1);
				this.bottomSheetChoosePhone = new BottomSheetCustomFragment (item, this.phones, this.activity);
				bottomSheetChoosePhone.setCallback(this);
				bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(), this.bottomSheetChoosePhone.getTag());
			}

			// The call is logged once the branch above finishes, before a number is picked in the
			// chooser; a JSONException thrown earlier skips it.
			ApiRestClient.logCall(ad_id);

		} catch (JSONException ignored) {
		}

	}

	@Override
	public void bottomSheetItemClicked(ItemObj item, int position, JSONObject obj) {
		// The chooser is dismissed before the chosen item is handled. This callback also serves
		// the deactivation-reason sheet, told apart by item.key.
		if (this.bottomSheetChoosePhone != null) {
			this.bottomSheetChoosePhone.dismiss();
		}

		try {
			if (item.key.equals("select_phone")) {
				this.phoneNumber = obj.getString("name");
				this.showContactOptionsBottomSheet(this.phoneNumber);
			} else if (item.key.equals("select_deactivate_reason")) {
				this.doInactivate(obj.getInt("id"));
			}
		} catch (JSONException ignored) {
		}
	}

	private void setButtonsToActiveAd() {
		// The action list is rebuilt on each call so entries don't pile up; the order of the show*
		// calls below sets the order of the entries.
		this.editAdActionList = new ArrayList<>();
		this.showUpBtn();
		this.showEditbtn();
		this.showStatsBtn();
		this.showInactivateBtn();
		LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
		blockMsg_layout.setVisibility(View.GONE);
		Button deleteBtn = view.findViewById(R.id.delete_btn);
		deleteBtn.setVisibility(View.GONE);
		Button activeBtn = view.findViewById(R.id.active_btn);
		activeBtn.setVisibility(View.GONE);
		Button payAdBtn = view.findViewById(R.id.pay_ad_btn);
		payAdBtn.setVisibility(View.GONE);
	}

	/**
	 * Shows msg in the block layout; with hasAction the layout becomes clickable and leads to
	 * product_id.
	 */
	private void showBlockMessage(String msg, boolean hasAction, int product_id) {
		LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
		TextView blockMsg_txt = blockMsg_layout.findViewById(R.id.blockMsg_txt);
		// Without an action the message is shown with no click listener set here.
		if (hasAction) {
			blockMsg_layout.setOnClickListener(v -> {
                // Product 30 goes through the pay dialog, the same path as the pay button; every
                // other product id goes to openProduct.
                if (product_id == 30) {
					Utilities.showPayDialog(this, activity, this.ad_slug, this.type_id, this.service_category_id, String.valueOf(this.ad_id), EntryPoints.AD_DETAIL);
				} else {
					openProduct(product_id);
				}
			});
		}
		blockMsg_txt.setText(msg);
		blockMsg_layout.setVisibility(View.VISIBLE);
	}

	private void showUserModerationOptions() {
		Button adRule_btn = view.findViewById(R.id.ad_rules_btn);
		adRule_btn.setVisibility(View.VISIBLE);
		adRule_btn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, TermsViewActivity.class);
			startActivity(intent);
		});

		Button writeToModeratorbtn = view.findViewById(R.id.write_moderator_btn);
		writeToModeratorbtn.setVisibility(View.VISIBLE);
		writeToModeratorbtn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, WriteToModeratorActivity.class);
			intent.putExtra("ad_slug", ad_slug);
			intent.putExtra("isServiceAd", isServiceAd);
			// Started with request code 1 so the result can be matched when it comes back.
			startActivityForResult(intent, 1);
		});
	}

	/**
	 * Each show* method makes its button visible and appends a {name, key} entry to
	 * editAdActionList, so the list must exist before any of them runs.
	 */
	private void showUpBtn() {
		Button upBtn = view.findViewById(R.id.up_btn);
		upBtn.setVisibility(View.VISIBLE);
		upBtn.setOnClickListener(v -> doUp());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.do_up));
			obj.put("key", "up");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	private void showEditbtn() {
		Button editBtn = view.findViewById(R.id.edit_btn);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(v -> doEdit());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.edit));
			obj.put("key", "edit");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	private void showStatsBtn() {
		Button statsBtn = view.findViewById(R.id.stats_btn);
		statsBtn.setVisibility(View.VISIBLE);
		statsBtn.setOnClickListener(v -> showStats());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.stats));
			obj.put("key", "stats");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	private void showActivateBtn() {
		String btnTitle = "";
		try {
			LinkedHashMap<String, JSONObject> products = app.getMapData("products");
			// Nothing is shown unless product 23 is in the cached "products" map; the key is the
			// id as a string.
			if (products.containsKey(String.valueOf(23))) {
				JSONObject productObj = products.get(String.valueOf(23));
				JSONArray plans = productObj.getJSONArray("plans");
				String type_name = Utilities.getTypeNameByTypeId(this.type_id, this.service_category_id);
				JSONObject typePlansObj = Utilities.findObjByKeyFromJSON(plans, type_name, "type");
				JSONArray typePlans = typePlansObj.getJSONArray("plans");
				JSONObject typePlan = typePlans.getJSONObject(0);
				JSONObject userObj = app.getUserObject();
				// The price comes from the first plan listed for this ad's type. The dealer price
				// replaces it only for a user whose dealer status is 1 and whose plan has
				// dealer_price: price 500 with dealer_price 400 gives 400 for such a dealer and
				// 500 for everyone else.
				int amount = typePlan.getInt("price");
				if (userObj != null && userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && typePlan.has("dealer_price")) {
					amount = typePlan.getInt("dealer_price");
				}
				btnTitle = activity.getResources().getString(R.string.active_btn, amount);

				Button activeBtn = view.findViewById(R.id.active_btn);
				activeBtn.setVisibility(View.VISIBLE);
				activeBtn.setText(btnTitle);
				activeBtn.setOnClickListener(v -> openProduct(23));

				JSONObject obj = new JSONObject();
				obj.put("name", btnTitle);
				obj.put("key", "activate");
				editAdActionList.add(obj);
			}
		} catch (JSONException e) {
			Log.d("MyActivity", "openProduct() JSONException e " + e);
		}
	}

	private void showPayBtn() {
		String btnTitle = "";
		try {
			LinkedHashMap<String, JSONObject> products = app.getMapData("products");
			// Same price rule as showActivateBtn, but for product 30; the button opens the pay
			// dialog instead of openProduct.
			if (products.containsKey(String.valueOf(30))) {
				JSONObject userObj = app.getUserObject();
				JSONObject productObj = products.get(String.valueOf(30));
				JSONArray plans = productObj.getJSONArray("plans");
				String type_name = Utilities.getTypeNameByTypeId(this.type_id, this.service_category_id);
				JSONObject typePlansObj = Utilities.findObjByKeyFromJSON(plans, type_name, "type");
				JSONArray typePlans = typePlansObj.getJSONArray("plans");
				JSONObject typePlan = typePlans.getJSONObject(0);
				int amount = typePlan.getInt("price");
				if (userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && typePlan.has("dealer_price")) {
					amount = typePlan.getInt("dealer_price");
				}
				btnTitle = activity.getResources().getString(R.string.pay_amount_money, amount);

				Button payAdBtn = view.findViewById(R.id.pay_ad_btn);
				payAdBtn.setVisibility(View.VISIBLE);
				payAdBtn.setText(btnTitle);
				payAdBtn.setOnClickListener(view -> {
					Utilities.showPayDialog(this, activity, this.ad_slug, this.type_id, this.service_category_id, String.valueOf(this.ad_id), EntryPoints.AD_DETAIL);
				});

				JSONObject obj = new JSONObject();
				obj.put("name", btnTitle);
				obj.put("key", "pay");
				editAdActionList.add(obj);
			}
		} catch (JSONException e) {
			Log.d("MyActivity", "openProduct() JSONException e " + e);
		}

	}

	private void showInactivateBtn() {
		Button inactiveBtn = view.findViewById(R.id.inactivate_btn);
		inactiveBtn.setVisibility(View.VISIBLE);
		inactiveBtn.setOnClickListener(v -> showInActivateDialog(activity, activity.getResources().getString(R.string.are_you_sure_to_inactivate_ad)));
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.inactive_btn));
			obj.put("key", "deactivate");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	private void showDeleteBtn() {
		Button deleteBtn = view.findViewById(R.id.delete_btn);
		deleteBtn.setVisibility(View.VISIBLE);
		deleteBtn.setOnClickListener(v -> showDeleteDialog(activity, activity.getResources().getString(R.string.are_you_sure_to_delete_ad)));
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.delete_ad));
			obj.put("key", "delete");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Puts text on the clipboard as plain text, then shows msg as a toast.
	 */
	private void copyToClipboard(String text, String msg) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		clipboard.setPrimaryClip(clip);

		Utilities.showToastMsg(activity, msg);
	}

	 private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	 }

	@Override
	public void onSliderClick(BaseSliderView arg0) {
		Intent intent = new Intent(activity, FullScreenView.class);
		try {
			// && binds tighter than ||, so this reads (video and position 1) or (video and only
			// one image). A video therefore takes slide index 1, or the only slide when images
			// holds a single entry.
			if (this.video_url.length() > 0 && this.curSliderPosition == 1 || this.video_url.length() > 0 && this.images.length() == 1) {
			    this.doPlayVideo(activity);
			} else {
				if (this.adObject.has("banner")) {
					// The last slide is the banner, so it opens the banner action instead of the
					// full-screen gallery.
					if (this.curSliderPosition == this.images.length() - 1) {
						this.doLastAdBanner(activity);
					} else {
						intent.putExtra("banner", this.adObject.get("banner").toString());
						intent.putExtra("title", this.title);
						intent.putExtra("position", String.valueOf(this.curSliderPosition));
						intent.putExtra("images", this.images.toString());
						intent.putExtra("video_url", this.video_url);
						intent.putExtra("class", activity.getClass().getSimpleName());
						startActivity(intent);
					}
				} else {
					intent.putExtra("title", this.title);
					intent.putExtra("position", String.valueOf(this.curSliderPosition));
					intent.putExtra("images", this.images.toString());
					intent.putExtra("video_url", this.video_url);
					// isYandex is passed only on the no-banner path; the banner path sends the
					// banner JSON instead.
					intent.putExtra("isYandex", this.hasYandexBanner);
					intent.putExtra("class", activity.getClass().getSimpleName());
					startActivity(intent);
				}
			}
		} catch (JSONException ignored) {
		}
	}

	@Override
	public void onPageSelected(int i) {
		// ViewPager indices start at 0 but the counter starts at 1: i = 0 with 5 images shows
		// "1/5".
		String current = String.valueOf(i + 1) + "/" + this.lengthOfImages;
		current_img_slide_txt.setText(current);
		this.curSliderPosition = i;

		// The badge and seller views are looked up again on every page change, so updateBadges
		// always has them set by the time it runs.
		this.urgent_ad_badge_layout = view.findViewById(R.id.urgent_ad_badge_layout);
		this.featured_option_ad_badge_layout = view.findViewById(R.id.featured_option_ad_badge_layout);
		this.seller_layout = view.findViewById(R.id.seller_layout);

		// Same video test as in onSliderClick; on the video slide the badges and seller block are
		// hidden rather than recomputed.
		if (this.video_url.length() > 0 && this.curSliderPosition == 1 || this.video_url.length() > 0 && this.images.length() == 1) {
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else if (this.adObject.has("banner") && this.curSliderPosition == this.images.length() - 1) {
			current_img_slide_txt.setText(activity.getResources().getString(R.string.ad));
			this.sendAdLastViewedEvent();
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else if (this.hasYandexBanner  && this.curSliderPosition == this.images.length()) {
			current_img_slide_txt.setText(activity.getResources().getString(R.string.ad));
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else {
			this.updateBadges();
		}
	}

	private void updateBadges() {
		try {
			// Hidden first, so the badge disappears when is_urgent is null, missing or not 1.
			urgent_ad_badge_layout.setVisibility(View.GONE);
			if (this.adObject.isNull("is_urgent") == false && this.adObject.getInt("is_urgent") == 1) {
				urgent_ad_badge_layout.setVisibility(View.VISIBLE);
			}
			// featured_option is compared as a string: only "2" or "3" shows the badge.
			if (this.adObject.has("featured_option") && (this.adObject.getString("featured_option").equals("2") || this.adObject.getString("featured_option").equals("3"))) {
				this.featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
			} else {
				this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			}

			// The seller block needs a dealer_name that is neither JSON null nor empty.
			if (this.adObject.isNull("dealer_name") == false && this.adObject.getString("dealer_name").isEmpty() == false) {
				this.seller_layout.setVisibility(View.VISIBLE);
			} else {
				this.seller_layout.setVisibility(View.GONE);
			}
		} catch (JSONException ignored) {
		}
	}

}
