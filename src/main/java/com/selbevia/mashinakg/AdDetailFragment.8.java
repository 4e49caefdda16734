/*
 * Builds the action area of an ad's detail screen: paid promotion offers and partner services, the
 * tappable banner on the last slider photo, a video link, and navigation to similar ads, with
 * banner and navigation events sent to Firebase Analytics. buildPaidServicesActions reads the
 * cached product map from app. For each fixed key it finds, it reveals a layout and attaches a
 * click handler that passes the ad's slug, type, product JSON and a matching expiry field from
 * adObject to a purchase or service screen. doLastAdBanner and sendAdLastViewedEvent both read the
 * banner object inside adObject and tag their events with the same content type, slug, campaign
 * and banner label. view, activity, app, adObject and mFirebaseAnalytics are used without null
 * checks, so they must be set before any of these methods runs.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.common.YoutubePlayerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for slider clicks, page changes, a radio alert, two bottom
 * sheets, the full-screen gallery adapter and similar-parts items, so those components call back
 * into the methods below.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback,
        SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    private View view;
    /**
     * Ad category; only the value 1 unlocks the offers under keys "9" and "21" in
     * buildPaidServicesActions, and it is forwarded as an extra to most purchase screens.
     */
    private int type_id;
    /**
     * Scratch holder reused by every product branch: each branch overwrites it with its product's
     * name before setting its label, so afterwards it holds the name from the last branch that
     * ran.
     */
    private String productName;
    public String ad_slug;
    private SharedData app;
    private Activity activity;
    /**
     * The ad's JSON; click handlers read its *_until fields and "license_plate" when the tap
     * happens rather than when the handler is built, so they see whatever object is assigned at
     * that moment.
     */
    private JSONObject adObject;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to true just before a banner phone call is placed from doLastAdBanner; nothing in this
     * code resets it to false.
     */
    private boolean isLastAdCall;

    /**
     * One outer try wraps every branch, so a JSONException, such as a product lacking "name",
     * stops the method at that point and leaves the later layouts with whatever visibility they
     * already had. Each branch follows the same pattern: look up a fixed key, reveal the layout,
     * attach a click handler, set the label.
     */
    private void buildPaidServicesActions(){
        try {
            LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");
            // The section title is made visible before any key check, so it shows even when the
            // map holds none of the products below.
            TextView paidServicesTitle = view.findViewById(R.id.paid_services_title_txt);
            paidServicesTitle.setVisibility(View.VISIBLE);
            if (productsMap.containsKey("22")) {
                final JSONObject premiumProductObj = productsMap.get("22");
                productName = premiumProductObj.getString("name");
                LinearLayout premiumProductLt = view.findViewById(R.id.product_premium_layout);
                premiumProductLt.setVisibility(View.VISIBLE);
                premiumProductLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug",ad_slug);
                            intent.putExtra("type_id",type_id);
                            intent.putExtra("product",premiumProductObj.toString());
                            // Read at tap time; a missing "premium_until" throws, the empty catch
                            // swallows it, and the purchase screen never opens, with no message to
                            // the user.
                            intent.putExtra("date_until",adObject.getString("premium_until"));
                            // Every launch in this method that asks for a result uses request code
                            // 1, so results cannot be told apart by code alone.
                            startActivityForResult(intent,1);
                        } catch (JSONException e) {}
                    }
                });
                TextView premiumProductTxt = view.findViewById(R.id.product_premium_txt);
                premiumProductTxt.setText(getResources().getString(R.string.premium));
            }

            if (productsMap.containsKey("1")) {
                final JSONObject vipProductObj = productsMap.get("1");
                productName = vipProductObj.getString("name");
                LinearLayout vipLt = view.findViewById(R.id.product_vip_ad_layout);
                vipLt.setVisibility(View.VISIBLE);
                vipLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("type_id", type_id);
                            intent.putExtra("product", vipProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("vipped_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView vipProductTxt = view.findViewById(R.id.product_vip_txt);
                // isNull guards getInt, which would throw on a missing key and abort the remaining
                // branches; when is_vip equals 1 the label shows the product name, otherwise the
                // generic make_vip text.
                if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                    vipProductTxt.setText(productName);
                } else {
                    vipProductTxt.setText(getResources().getString(R.string.make_vip));
                }
            }

            // Both conditions must hold: with type_id other than 1 this offer stays hidden even
            // when the key is present.
            if (productsMap.containsKey("9") && type_id==1){
                final JSONObject toTopProductObj = productsMap.get("9");
                productName = toTopProductObj.getString("name");
                LinearLayout topLt = view.findViewById(R.id.product_top_ad_layout);
                topLt.setVisibility(View.VISIBLE);
                topLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", toTopProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("topped_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {}
                    }
                });
                TextView topProductTxt = view.findViewById(R.id.product_top_txt);
                topProductTxt.setText(productName);
            }

            if (productsMap.containsKey("19")) {
                final JSONObject instagramPostObj = productsMap.get("19");
                productName = instagramPostObj.getString("name");
                LinearLayout paintLt = view.findViewById(R.id.product_instagram_post_layout);
                paintLt.setVisibility(View.VISIBLE);
                paintLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This handler and the one for key "11" read nothing from adObject, so
                        // they need no try and pass no date_until extra.
                        Intent intent = new Intent(activity,BuyProductActivity.class);
                        intent.putExtra("ad_slug",ad_slug);
                        intent.putExtra("type_id",type_id);
                        intent.putExtra("product",instagramPostObj.toString());
                        startActivityForResult(intent,1);
                    }
                });
                TextView paintAdTxt = view.findViewById(R.id.product_instagram_post_txt);
                paintAdTxt.setText(productName);
            }

            if (productsMap.containsKey("11")){
                final JSONObject instagramPromoProductObj = productsMap.get("11");
                productName = instagramPromoProductObj.getString("name");
                LinearLayout paintLt = view.findViewById(R.id.product_instagrampromo_ad_layout);
                paintLt.setVisibility(View.VISIBLE);
                paintLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,BuyProductActivity.class);
                        intent.putExtra("ad_slug",ad_slug);
                        intent.putExtra("type_id",type_id);
                        intent.putExtra("product",instagramPromoProductObj.toString());
                        startActivityForResult(intent,1);
                    }
                });
                TextView paintAdTxt = view.findViewById(R.id.product_instagrampromo_ad_txt);
                paintAdTxt.setText(productName);
            }

            if (productsMap.containsKey("2")) {
                final JSONObject colorProductObj = productsMap.get("2");
                productName = colorProductObj.getString("name");
                LinearLayout paintLt = view.findViewById(R.id.product_paint_ad_layout);
                paintLt.setVisibility(View.VISIBLE);
                paintLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug",ad_slug);
                            intent.putExtra("type_id",type_id);
                            intent.putExtra("product",colorProductObj.toString());
                            intent.putExtra("date_until",adObject.getString("colored_until"));
                            startActivityForResult(intent,1);
                        } catch (JSONException e) {}
                    }
                });
                TextView paintAdTxt = view.findViewById(R.id.product_paint_ad_txt);
                // A non-null, non-empty "ad_color" switches the label to the painted_ad_txt
                // string; a null or empty color falls back to the product name just read.
                if (!adObject.isNull("ad_color") && adObject.getString("ad_color").length() > 0) {
                    paintAdTxt.setText(getResources().getString(R.string.painted_ad_txt));
                } else {
                    paintAdTxt.setText(productName);
                }

            }

            if (productsMap.containsKey("3")) {
                final JSONObject autoupProductObj = productsMap.get("3");
                productName = autoupProductObj.getString("name");
                LinearLayout autoupLt = view.findViewById(R.id.product_autoup_ad_layout);
                autoupLt.setVisibility(View.VISIBLE);
                autoupLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug",ad_slug);
                            intent.putExtra("type_id",type_id);
                            intent.putExtra("product",autoupProductObj.toString());
                            intent.putExtra("date_until",adObject.getString("autoup_until"));
                            startActivityForResult(intent,1);
                        } catch (JSONException e) {}
                    }
                });
                TextView autoupTxt = view.findViewById(R.id.product_autoup_txt);
                autoupTxt.setText(productName);
            }

            if (productsMap.containsKey("4")) {
                final JSONObject urgentProductObj = productsMap.get("4");
                productName = urgentProductObj.getString("name");
                LinearLayout vipLt = view.findViewById(R.id.product_urgent_ad_layout);
                vipLt.setVisibility(View.VISIBLE);
                vipLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("type_id", type_id);
                            intent.putExtra("product", urgentProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("urgent_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView vipProductTxt = view.findViewById(R.id.product_urgent_ad_txt);
                vipProductTxt.setText(productName);
            }

            // Shown unconditionally, like the paid services title, before any of the recommended
            // items are checked.
            TextView weRecommendTitle = view.findViewById(R.id.we_recommend_title_txt);
            weRecommendTitle.setVisibility(View.VISIBLE);

            // The type check comes first, so for other types the map is not consulted; only the
            // name is kept because the diagnostics screen receives no extras.
            if (type_id == 1 && productsMap.containsKey("21")) {
                productName = productsMap.get("21").getString("name");
                LinearLayout diagnosticsCarLt = view.findViewById(R.id.product_car_diagnostics_layout);
                diagnosticsCarLt.setVisibility(View.VISIBLE);
                diagnosticsCarLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, CarDiagnosticsActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
                TextView diagnosticsCarTxt = view.findViewById(R.id.product_car_diagnostics_txt);
                diagnosticsCarTxt.setText(productName);
            }

            // Only the presence of key "25" matters; this branch reads no product name and sets no
            // label text.
            if(productsMap.containsKey("25")){
                LinearLayout carWashLt = view.findViewById(R.id.product_car_wash_layout);
                carWashLt.setVisibility(View.VISIBLE);
                carWashLt.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, CarWashActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Any stored value that is non-null and non-empty enables this entry; the value itself
            // is not otherwise used.
            String mashinakg_dealer_pref = app.getStringFromPref("mashinakg_dealer");
            if(mashinakg_dealer_pref!=null && !mashinakg_dealer_pref.isEmpty()){
                LinearLayout carsFromMashinakgLt = view.findViewById(R.id.product_cars_from_mashinakg_layout);
                carsFromMashinakgLt.setVisibility(View.VISIBLE);
                carsFromMashinakgLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, CompanyDetailActivity.class);
                        // Fixed id passed regardless of the ad being viewed; the screen opens with
                        // startActivity, so no result comes back.
                        int dealer_id = 517;
                        intent.putExtra("dealer_id",dealer_id);
                        startActivity(intent);
                    }
                });
            }

            // Shown with no product or preference check, so it appears whenever the method reaches
            // this point without an exception.
            LinearLayout driveFromMashinakgLt = view.findViewById(R.id.product_drive_mashinakg_layout);
            driveFromMashinakgLt.setVisibility(View.VISIBLE);
            driveFromMashinakgLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DriveMashinaActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            if(productsMap.containsKey("20")) {
                final JSONObject profitablePropositionProductObj = productsMap.get("20");
                productName = profitablePropositionProductObj.getString("name");
                LinearLayout profitablePropositionLt = view.findViewById(R.id.product_profitable_proposition_layout);
                profitablePropositionLt.setVisibility(View.VISIBLE);
                profitablePropositionLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the offer screen rather than the purchase screen, but with the
                            // same set of extras as the paid products.
                            Intent intent = new Intent(activity, OfferServiceActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("type_id", type_id);
                            intent.putExtra("product", profitablePropositionProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("urgent_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {
                        }
                    }
                });
                TextView profitablePropositionTxt = view.findViewById(R.id.product_profitable_proposition_txt);
                profitablePropositionTxt.setText(productName);
            }

            String carcheck_enable = app.getStringFromPref("carcheck");
            // Enabled only when the stored flag is exactly "1"; null or any other text keeps the
            // car check entry hidden.
            if (carcheck_enable != null && carcheck_enable.equals("1")) {
                LinearLayout carCheckLt = view.findViewById(R.id.product_carcheck_lt);
                carCheckLt.setVisibility(View.VISIBLE);
                carCheckLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(activity, CarCheckActivity.class);
                            // The plate is read at tap time; for an ad without "license_plate" the
                            // tap does nothing.
                            intent.putExtra("license_plate", adObject.getString("license_plate"));
                            startActivity(intent);
                        } catch (JSONException e) {
                        }
                    }
                });
            }


        } catch (JSONException e) {
        }
    }

    @Override
    public void doLastAdBanner(final Context context) {
        try {
            JSONObject banerObject = (JSONObject) adObject.get("banner");
            final String campaignName = banerObject.getString("campaign");

            if (!banerObject.isNull("phone") && !banerObject.getString("phone").isEmpty()) {
                // Kept as a raw Object so a numeric phone value is shown and dialled as its text;
                // for example a value of 123 produces the message "+123" and onCall receives
                // "123".
                final Object phone = banerObject.get("phone");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("+"+phone)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                            // Runs only for the Call button; Cancel just dismisses, and since the
                            // dialog is cancelable, back or an outside tap also closes it, with no
                            // call and no event in any of these cases.
                            public void onClick(DialogInterface dialog, int id) {
                                // Call
                                isLastAdCall = true;
                                onCall(phone.toString());

                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,ad_slug);
                                bundle.putString("campaign",campaignName);
                                bundle.putString("banner","last-photo");
                                mFirebaseAnalytics.logEvent("banner_call", bundle);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                // show can throw if the window is no longer valid, for example after the activity
                // has finished; any exception is dropped and the dialog simply does not appear.
                try {
                    alert.show();
                } catch (Exception e) {
                }
            } else {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banerObject.getString("url")));
                startActivity(browserIntent);

                // The click is logged only after startActivity returns, so the event follows a
                // successful launch request.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,ad_slug);
                bundle.putString("campaign",campaignName);
                bundle.putString("banner","last-photo");
                mFirebaseAnalytics.logEvent("banner_click", bundle);
            }
        } catch (final JSONException e) {
        }
    }

    @Override
    public void sendAdLastViewedEvent() {
        try {
            JSONObject banerObject = (JSONObject) adObject.get("banner");
            final String campaignName = banerObject.getString("campaign");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,ad_slug);
            bundle.putString("campaign",campaignName);
            bundle.putString("banner","last-photo");
            mFirebaseAnalytics.logEvent("banner_impression", bundle);
        } catch (JSONException e) {

        }

    }

    /**
     * Starts empty, so doPlayVideo does nothing unless this field has been given text.
     */
    private String video_url = "";

    @Override
    public void doPlayVideo(Context context) {
        try {
            if(video_url.length()>0){
                String videoUrl = adObject.get("video_url").toString();
                String videoId = Utilities.extractVideoId(videoUrl);
                Intent intent = new Intent(activity,YoutubePlayerActivity.class);
                intent.putExtra("video_id",videoId);
                startActivityForResult(intent,1);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Required by ViewPagerEx.OnPageChangeListener; scroll progress and scroll state changes are
     * ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(activity, "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u044f", null);
    }

    @Override
    public void onSimilarItemClick(int position, JSONObject similarPartObj) {
        try {
            Intent similarPartIntent = new Intent(activity, AdDetailActivity.class);
            similarPartIntent.putExtra("ad_id", similarPartObj.getInt("ad_id"));
            activity.startActivityForResult(similarPartIntent ,1);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID,similarPartObj.getString("ad_id"));
            mFirebaseAnalytics.logEvent("cardetails_repairparts_block", bundle);
        } catch (JSONException e) {
        }
    }
}
