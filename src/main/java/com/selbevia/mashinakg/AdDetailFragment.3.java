/*
 * Drives the detail screen for one listing held as the JSONObject adObject, with its phones and
 * images arrays. Owner-action helpers make their buttons visible and each appends a {name, key}
 * entry to the static editAdActionList, so setButtonsToActiveAd must reset that list before its
 * show calls run. Contact goes from showPhoneOptionsBottomSheet, through a phone-choosing sheet
 * when there are several numbers, to bottomSheetItemClicked and then
 * showContactOptionsBottomSheet. Slider callbacks keep curSliderPosition and decide whether a
 * slide is a video, the listing's own banner, a Yandex slide or a photo, and toggle the badges to
 * match. Menu setup compares adObject with user_id to swap favorite controls for owner edit
 * controls.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the listener interfaces declared here, the slider click, page change and
 * BottomSheetCustomFragment callbacks are implemented below, along with the bottom sheet item
 * dispatch.
 */
public class AdDetailFragment extends BaseFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback,
        SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    private SharedData app;
    /**
     * Static, so it is shared by every instance of this fragment. setButtonsToActiveAd replaces it
     * with a new list, and each show helper appends one JSONObject with "name" (display text) and
     * "key" (one of up, edit, stats, activate, pay, deactivate, delete).
     */
    public static ArrayList<JSONObject> editAdActionList;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Activity activity;
    private ShareActionProvider mShareActionProvider;
    private JSONObject adObject;
    /**
     * Each entry's "name" field holds a phone number string, as read by
     * showPhoneOptionsBottomSheet and bottomSheetItemClicked.
     */
    private JSONArray phones;
    /**
     * Its length locates the last slide: with a banner, index images.length()-1 is the banner
     * slide, and with a Yandex banner, index images.length() is the extra ad slide.
     */
    private JSONArray images;
    private Menu menu = null;
    /**
     * Stays null until onCreateOptionsMenu finds the favorite item, so setFavoriteMenuItem returns
     * early when it is called before the menu exists.
     */
    private MenuItem favoriteMenuItem;

    public String ad_slug;
    private String ad_details_slug;
    /**
     * Its string form is matched against the stored "favorites" set and passed to call logging.
     */
    private int ad_id;
    /**
     * Compared with adObject's "user_id" in showEditLayout to decide whether the viewer owns the
     * listing.
     */
    private int user_id;
    private View view;

    private TextView current_img_slide_txt;
    private LinearLayout featured_option_ad_badge_layout;
    private LinearLayout urgent_ad_badge_layout;
    /**
     * Zero-based index of the visible slide, written by onPageSelected and read by onSliderClick.
     */
    private int curSliderPosition;
    /**
     * Used as the denominator of the slide counter text.
     */
    private int lengthOfImages;


    private String title;
    /**
     * An empty string means the listing has no video; when non-empty, slide index 1 (or the only
     * slide) is treated as the video.
     */
    private String video_url = "";
    private int service_category_id;
    private int type_id;
    private boolean is_favorite;
    private String phoneNumber;
    private LinearLayout seller_layout;
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    private BottomSheetFragment bottomSheetFragment;
    /**
     * When true, the slider is expected to hold one extra slide after the images, at index
     * images.length().
     */
    private boolean hasYandexBanner;
    private Button complain_btn;

    /**
     * Makes the container visible before binding, so it stays visible even when binding throws.
     * MEDIA ads get only the media view bound and show a button that opens ForAdvertisers; every
     * other ad type uses the full template with title, body, icon and other fields bound.
     */
    private void bindNativeBanner(NativeAd nativeAd, RelativeLayout yandex_ads_layout) {

        try {
            yandex_ads_layout.setVisibility(View.VISIBLE);

            NativeAdView nativeAdView = yandex_ads_layout.findViewById(R.id.yandex_banner);
            NativeAdViewBinder viewBinder;
            RelativeLayout nativeTemplateTop = nativeAdView.findViewById(R.id.nativeTemplateTop_rt);
            LinearLayout nativeTemplateBottom = nativeAdView.findViewById(R.id.nativeTemplateBottom_lt);
            ImageButton local_ads_btn = yandex_ads_layout.findViewById(R.id.local_ads_btn);


            MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);


            // The ad type is compared by its enum constant name rather than by the enum value
            // itself.
            if(nativeAd.getAdType().name().equals("MEDIA")){
                nativeTemplateTop.setVisibility(View.GONE);
                nativeTemplateBottom.setVisibility(View.GONE);
                local_ads_btn.setVisibility(View.VISIBLE);
                local_ads_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utilities.startActivity(activity, ForAdvertisers.class);
                    }
                });

                // Only the media view is registered here because the template's text areas were
                // just hidden.
                viewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                        .build();
            }else{
                nativeTemplateTop.setVisibility(View.VISIBLE);
                nativeTemplateBottom.setVisibility(View.VISIBLE);
                local_ads_btn.setVisibility(View.GONE);

                viewBinder = new NativeAdViewBinder.Builder(nativeAdView)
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
            // Hands the chosen view mapping to the SDK. A NativeAdException here, or from the
            // binder builders, is only logged.
            nativeAd.bindNativeAd(viewBinder);

        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }

    /**
     * Shows a call-to-action button that opens LeasingActivity. The phone is passed with every '+'
     * removed (for example "+123" becomes "123"), and params are built as a query string, so
     * formName "leasing" gives "app_view=1&form=leasing". Each click also logs a forms_cta
     * analytics event tagged with ad_details_slug and the button text.
     */
    private void showAndHandleFormCtaClick(Button button, final String phone, final String text, final String formName) {
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, LeasingActivity.class);
                intent.putExtra("phone", phone.replace("+",""));
                intent.putExtra("slug", ad_slug);
                intent.putExtra("params", "app_view=1&form=" + formName);
                intent.putExtra("title", text);
                startActivity(intent);
                Bundle params = new Bundle();
                //for analytics
                params.putString("ad_source", ad_details_slug);
                params.putString("campaign", text);
                mFirebaseAnalytics.logEvent("forms_cta", params);
            }
        });
    }

    /**
     * With exactly one phone, the chooser is skipped and contact options open directly. Otherwise,
     * including when phones is empty, a picker sheet keyed "select_phone" is shown and the choice
     * comes back through bottomSheetItemClicked. The call is logged for either branch, but not
     * when reading the first phone throws.
     */
    private void showPhoneOptionsBottomSheet() {
        try {
            if (phones.length() == 1) {
                final String phone = phones.getJSONObject(0).getString("name");
                phoneNumber = phone;
                showContactOptionsBottomSheet(phone);
            } else {

                // The "select_phone" key is what bottomSheetItemClicked uses to recognise replies
                // from this sheet.
                ItemObj item = new ItemObj(getResources().getString(R.string.select_phone),
                        "",
                        0, "select_phone", false, false, -1);

                bottomSheetChoosePhone = new BottomSheetCustomFragment(item, phones, activity);
                bottomSheetChoosePhone.setCallback(this);
                bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(),
                        bottomSheetChoosePhone.getTag());

            }
            //analytics
            ApiRestClient.logCall(ad_id);
        } catch (JSONException e) {
        }
    }

    /**
     * Shared callback for the custom bottom sheets. The phone chooser is dismissed first, then the
     * item key selects the action: "select_phone" stores and uses the chosen number, and
     * "select_deactivate_reason" deactivates with the reason's id. Any other key, or a JSON read
     * failure, does nothing.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int item_id, JSONObject dataObject) {
        if (bottomSheetChoosePhone != null) {
            bottomSheetChoosePhone.dismiss();
        }
        try {
            if (item.key.equals("select_phone")) {
                phoneNumber = dataObject.getString("name");
                showContactOptionsBottomSheet(phoneNumber);
            } else if (item.key.equals("select_deactivate_reason")) {
                doInactivate(dataObject.getInt("id"));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds the owner controls for an active listing. The list is recreated first because each
     * show helper appends to it, so its entries come out in the order up, edit, stats, deactivate.
     * The block message and the delete, activate and pay buttons are then hidden.
     */
    private void setButtonsToActiveAd() {
        editAdActionList = new ArrayList<>();

        showUpBtn();
        showEditbtn();
        showStatsBtn();
        showInactivateBtn();

        LinearLayout linearLayout = view.findViewById(R.id.blockMsg_layout);
        linearLayout.setVisibility(View.GONE);

        Button delete_btn = view.findViewById(R.id.delete_btn);
        delete_btn.setVisibility(View.GONE);

        Button active_btn = view.findViewById(R.id.active_btn);
        active_btn.setVisibility(View.GONE);

        Button buy_btn = view.findViewById(R.id.pay_ad_btn);
        buy_btn.setVisibility(View.GONE);
    }

    /**
     * Fills in and shows the block message and returns its layout. A click listener is attached
     * only when isClickable is true. Product 30 opens the pay dialog, the same action as the pay
     * button, and any other id goes to openProduct.
     */
    private LinearLayout showBlockMessage(String msg, boolean isClickable, final int product_id) {
        LinearLayout linearLayout = view.findViewById(R.id.blockMsg_layout);
        TextView blockMsg_txt = linearLayout.findViewById(R.id.blockMsg_txt);

        if (isClickable) {
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (product_id == 30) {
                        Utilities.showPayDialog(AdDetailFragment.this, activity, ad_slug, type_id, service_category_id);
                    } else {
                        openProduct(product_id);
                    }
                }
            });
        }

        blockMsg_txt.setText(msg);
        linearLayout.setVisibility(View.VISIBLE);
        return linearLayout;
    }

    /**
     * Reveals the rules button, which opens TermsView, and the write-to-moderator button, which
     * starts WriteToModeratorActivity with ad_slug and request code 1.
     */
    private void showUserModerationOptions(){

        Button ad_rules_btn = view.findViewById(R.id.ad_rules_btn);
        ad_rules_btn.setVisibility(View.VISIBLE);

        ad_rules_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TermsView.class);
                startActivity(intent);
            }
        });

        Button write_moderator_btn = view.findViewById(R.id.write_moderator_btn);
        write_moderator_btn.setVisibility(View.VISIBLE);

        write_moderator_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent write_to_moderator = new Intent(activity, WriteToModeratorActivity.class);
                write_to_moderator.putExtra("ad_slug", ad_slug);
                startActivityForResult(write_to_moderator, 1);
            }
        });
    }

    /**
     * Hides the two moderation buttons that showUserModerationOptions reveals. Their listeners are
     * left in place.
     */
    private void hideUserModerationOptions(){

        Button ad_rules_btn = view.findViewById(R.id.ad_rules_btn);
        ad_rules_btn.setVisibility(View.GONE);

        Button write_moderator_btn = view.findViewById(R.id.write_moderator_btn);
        write_moderator_btn.setVisibility(View.GONE);
    }




    /**
     * Like the other show helpers, it assumes editAdActionList is already created. A null list
     * would throw a NullPointerException, which the JSONException handler does not catch.
     */
    private void showUpBtn() {
        Button up_btn = view.findViewById(R.id.up_btn);
        up_btn.setVisibility(View.VISIBLE);
        up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUp();
            }
        });

        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", activity.getResources().getString(R.string.do_up));
            itemObj.put("key", "up");
            editAdActionList.add(itemObj);
        } catch (JSONException e) {
        }
    }

    private void showEditbtn() {
        Button edit_btn = (Button) view.findViewById(R.id.edit_btn);
        edit_btn.setVisibility(View.VISIBLE);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doEdit();
            }
        });

        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", activity.getResources().getString(R.string.edit));
            itemObj.put("key", "edit");
            editAdActionList.add(itemObj);
        } catch (JSONException e) {
        }
    }

    private void showStatsBtn() {
        Button stats_btn = (Button) view.findViewById(R.id.stats_btn);
        stats_btn.setVisibility(View.VISIBLE);
        stats_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStats();
            }
        });

        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", getResources().getString(R.string.stats));
            itemObj.put("key", "stats");
            editAdActionList.add(itemObj);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads product 23 from the cached "products" map, whose keys are string ids. It finds the
     * plan entry whose "type" matches this listing's type name and takes the first nested plan's
     * price. For example, a price of 100 is formatted into the active_btn string, and that text is
     * used for both the button and the "activate" list entry. If the product is missing, nothing
     * is shown.
     */
    private void showActivateBtn() {
        try {
            LinkedHashMap mapdata = app.getMapData("products");
            if (mapdata.containsKey(String.valueOf(23))) {
                JSONObject jsonobj_activate = (JSONObject) mapdata.get(String.valueOf(23));
                JSONArray plans_array = jsonobj_activate.getJSONArray("plans");
                // A null result here, when no plan matches the type name, would throw a
                // NullPointerException on the next line rather than a JSONException.
                JSONObject plan_item = Utilities.findObjByKeyFromJSON(plans_array, Utilities.getTypeNameByTypeId(type_id, service_category_id), "type");
                JSONObject planPriceObj = plan_item.getJSONArray("plans").getJSONObject(0);
                int price = planPriceObj.getInt("price");
                String msg = activity.getResources().getString(R.string.active_btn, price);

                Button active_btn = view.findViewById(R.id.active_btn);
                active_btn.setVisibility(View.VISIBLE);
                active_btn.setText(msg);
                active_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProduct(23);
                    }
                });

                JSONObject itemObj = new JSONObject();
                itemObj.put("name", msg);
                itemObj.put("key", "activate");
                editAdActionList.add(itemObj);
            }
        } catch (JSONException e) {
            // The log tag names openProduct even though the failure comes from this method.
            Log.d("MyActivity", "openProduct() JSONException e " + e);
        }
    }

    /**
     * Same lookup as showActivateBtn but for product 30. The price is formatted with
     * pay_amount_money, and the click opens the pay dialog instead of openProduct.
     */
    private void showPayBtn() {

        try {
            LinkedHashMap mapdata = app.getMapData("products");
            if (mapdata.containsKey(String.valueOf(30))) {
                JSONObject jsonobj_activate = (JSONObject) mapdata.get(String.valueOf(30));
                JSONArray plans_array = jsonobj_activate.getJSONArray("plans");
                JSONObject plan_item = Utilities.findObjByKeyFromJSON(plans_array, Utilities.getTypeNameByTypeId(type_id, service_category_id), "type");
                JSONObject planPriceObj = plan_item.getJSONArray("plans").getJSONObject(0);
                int price = planPriceObj.getInt("price");
                String msg = activity.getResources().getString(R.string.pay_amount_money, price);


                Button buy_btn = view.findViewById(R.id.pay_ad_btn);
                buy_btn.setVisibility(View.VISIBLE);
                buy_btn.setText(msg);
                buy_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.showPayDialog(AdDetailFragment.this, activity, ad_slug, type_id, service_category_id);
                    }
                });

                JSONObject itemObj = new JSONObject();
                itemObj.put("name", msg);
                itemObj.put("key", "pay");
                editAdActionList.add(itemObj);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "openProduct() JSONException e " + e);
        }
    }

    /**
     * The click asks for confirmation through showInActivateDialog. The list entry uses the key
     * "deactivate".
     */
    private void showInactivateBtn() {
        Button btn = view.findViewById(R.id.inactivate_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInActivateDialog(activity, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            }
        });
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", getResources().getString(R.string.inactive_btn));
            itemObj.put("key", "deactivate");
            editAdActionList.add(itemObj);
        } catch (JSONException e) {
        }
    }

    /**
     * The click asks for confirmation through showDeleteDialog before anything is deleted. The
     * list entry uses the key "delete".
     */
    private void showDeleteBtn() {
        Button btn = view.findViewById(R.id.delete_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(activity, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        });
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", getResources().getString(R.string.delete_ad));
            itemObj.put("key", "delete");
            editAdActionList.add(itemObj);
        } catch (JSONException e) {
        }
    }
    /**
     * Puts text on the system clipboard as plain text and then shows msg as a toast.
     */
    private void copyToClipboard(String text, String msg) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Utilities.showToastMsg(activity, msg);
    }

    /**
     * Local favorite check: ad_id is turned into a string (42 becomes "42") and looked up in the
     * stored "favorites" string set.
     */
    private boolean checkLocalFavorite() {
        boolean isFavorite = false;
        Set<String> favorites = app.getStringSet("favorites");
        ArrayList<String> favoritesList = new ArrayList<String>(favorites);
        if (!favoritesList.isEmpty() && favoritesList.contains(String.valueOf(ad_id))) {
            isFavorite = true;
        }
        return isFavorite;
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // The provider may not exist yet, in which case the intent is dropped.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Chooses what tapping a slide does. If there is a video and the tap is on slide 1 or the only
     * slide, the video plays. If the listing has a banner, the last image index opens the banner
     * action, and any other slide opens FullScreenView with the banner attached. Otherwise
     * FullScreenView opens with the Yandex flag. For example, with 5 images and a banner, position
     * 4 triggers doLastAdBanner.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent i = new Intent(activity, FullScreenView.class);
        try {
            if ((video_url.length() > 0 && curSliderPosition == 1)
                    || (video_url.length() > 0 && images.length() == 1)) {
                doPlayVideo(activity);
            } else if (adObject.has("banner")) {
                if(curSliderPosition == images.length()-1){
                    doLastAdBanner(activity);
                } else {
                    i.putExtra("banner", adObject.get("banner").toString());
                    i.putExtra("title", title);
                    i.putExtra("position", String.valueOf(curSliderPosition));
                    i.putExtra("images", images.toString());
                    i.putExtra("video_url", video_url);
                    i.putExtra("class", activity.getClass().getSimpleName());
                    startActivity(i);
                }
            } else {
                i.putExtra("title", title);
                i.putExtra("position", String.valueOf(curSliderPosition));
                i.putExtra("images", images.toString());
                i.putExtra("video_url", video_url);
                i.putExtra("isYandex", hasYandexBanner);
                i.putExtra("class", activity.getClass().getSimpleName());
                startActivity(i);
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Updates the counter, so position 2 with lengthOfImages 7 shows "3/7". The branches are
     * checked in order: video first, then the own banner slide, then the Yandex slide. The video,
     * banner and Yandex branches hide the badges and seller info, and only the photo branch
     * restores them through updateBadges.
     */
    @Override
    public void onPageSelected(int position) {
        int curSlide = position + 1;
        String slideCounter = curSlide + "/" + lengthOfImages;
        current_img_slide_txt.setText(slideCounter);

        curSliderPosition = position;
        if ((video_url.length() > 0 && curSliderPosition == 1)
                || (video_url.length() > 0 && images.length() == 1)) {
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
            seller_layout.setVisibility(View.GONE);
        } else if (adObject.has("banner") && curSliderPosition == images.length()-1){
            current_img_slide_txt.setText(getResources().getString(R.string.ad));
            sendAdLastViewedEvent();
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
            seller_layout.setVisibility(View.GONE);
        } else if(hasYandexBanner && curSliderPosition == images.length()) {
            current_img_slide_txt.setText(getResources().getString(R.string.ad));
            urgent_ad_badge_layout.setVisibility(View.GONE);
            featured_option_ad_badge_layout.setVisibility(View.GONE);
            seller_layout.setVisibility(View.GONE);
        } else {
            updateBadges();
        }
    }


    /**
     * The urgent badge is hidden first and shown only when is_urgent is non-null and equals 1. The
     * featured badge shows for featured_option "2" or "3". The seller block is hidden when
     * dealer_name is empty or the literal string "null". A missing dealer_name throws and is
     * logged, which leaves the seller layout as it was while the two badges are already updated.
     */
    public void updateBadges(){
        try {
            urgent_ad_badge_layout.setVisibility(View.GONE);

            if (!adObject.isNull("is_urgent")) {
                if (adObject.getInt("is_urgent") == 1) {
                    urgent_ad_badge_layout.setVisibility(View.VISIBLE);
                }
            }

            if (adObject.has("featured_option")) {

                if(adObject.getString("featured_option").equals("2") || adObject.getString("featured_option").equals("3")){
                    featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
                } else {
                    featured_option_ad_badge_layout.setVisibility(View.GONE);
                }
            } else {
                featured_option_ad_badge_layout.setVisibility(View.GONE);
            }

            if(adObject.getString("dealer_name").equals("null") || adObject.getString("dealer_name").isEmpty()) {
                seller_layout.setVisibility(View.GONE);
            } else {
                seller_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException ex){
            Log.d("MyActivity", "AdDetailActivity onSliderClick() ex = " + ex.getMessage());
        }
    }

    /**
     * Uses a filled heart when is_favorite is true and an outline heart otherwise, both white and
     * 20dp.
     */
    private void setFavoriteMenuItem() {
        if (this.favoriteMenuItem == null) {
            return;
        }
        Drawable f_icon;
        if (is_favorite) {
            f_icon = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_favorite)
                    .color(Color.WHITE)
                    .sizeDp(20);
        } else {
            f_icon = new IconicsDrawable(activity)
                    .icon(GoogleMaterial.Icon.gmd_favorite_border)
                    .color(Color.WHITE)
                    .sizeDp(20);
        }
        this.favoriteMenuItem.setIcon(f_icon);
    }

    /**
     * Clears the menu before inflating so items are not added twice. The edit item starts hidden,
     * and showEditLayout may reveal it for the owner. The favorite item is stored and its icon
     * refreshed only when the menu defines it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_detail_list_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        MenuItem favoriteMenuItem = menu.findItem(R.id.menu_item_favorite);
        (menu.findItem(R.id.menu_item_share)).setIcon(new IconicsDrawable(activity)
                .icon(GoogleMaterial.Icon.gmd_share)
                .color(Color.WHITE)
                .sizeDp(20));

        MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);

        editMenuItem.setIcon(new IconicsDrawable(activity)
                .icon(GoogleMaterial.Icon.gmd_edit)
                .color(Color.WHITE)
                .color(Color.WHITE)
                .sizeDp(20));
        editMenuItem.setVisible(false);
        showEditLayout(menu);
        if (favoriteMenuItem != null) {
            this.favoriteMenuItem = favoriteMenuItem;
            setFavoriteMenuItem();
        }
    }

    /**
     * Applies only when the user is logged in, adObject and menu are non-null, and the listing's
     * user_id equals this.user_id. It then hides the favorite item, shows the edit item only when
     * status is not 0, reveals the edit layout and hides the complain button. A JSON read failure
     * leaves the menu unchanged.
     */
    private void showEditLayout(Menu menu){
        try {
            if (SharedData.isLoggedIn) {
                if(adObject != null && menu != null) {
                    if (adObject.getInt("user_id") == this.user_id) {
                        MenuItem favMenuItem = menu.findItem(R.id.menu_item_favorite);
                        MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
                        favMenuItem.setVisible(false);
                        editMenuItem.setVisible((adObject.getInt("status") != 0));

                        LinearLayout edit_layout = (LinearLayout) view.findViewById(R.id.edit_layout);
                        edit_layout.setVisibility(View.VISIBLE);

                        complain_btn = (Button) view.findViewById(R.id.complain_btn);
                        complain_btn.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Creates a new sheet on every call, passes the phone number as its "title" argument and
     * registers this fragment as its callback.
     */
    public void showContactOptionsBottomSheet(String phoneNumber){
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        Bundle arguments = new Bundle();
        arguments.putString("title", phoneNumber);
        bottomSheetFragment.setArguments(arguments);
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

}
