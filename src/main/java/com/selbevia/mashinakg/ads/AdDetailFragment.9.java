package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.CarDiagnosticsActivity;
import com.selbevia.mashinakg.pages.CarWashActivity;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.pages.RegistrationUnaaActivity;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.nex3z.flowlayout.FlowLayout;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single ad. buildPaidServicesActions fills its paid-promotion and
 * recommended-services panel from the shared "products" map.
 */
public class AdDetailFragment extends BaseFragment implements
        BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private View view;
    private LayoutInflater inflater;
    private Activity activity;
    private SharedData app;

    private String title;
    public String ad_slug;
    private int ad_id;
    private int user_id;
    private int type_id;
    private int service_category_id;

    private JSONObject adObject;
    private JSONArray images;
    /**
     * Number of entries in images; the rows check it before reading the first image.
     */
    private int lengthOfImages;

    /**
     * Together with isPartAd, this hides the paid-sticker product for service and part ads.
     */
    private boolean isServiceAd;
    private boolean isPartAd;


    /**
     * Stays null until the first build, which also makes it the guard against building the panel
     * twice.
     */
    private LinearLayout paid_services_expandable_lt;

    /**
     * Holds sticker views tagged "paid_sticker" that are rebuilt on each call, possibly alongside
     * untagged children that are kept.
     */
    private FlowLayout paid_stickers_fl;

    // Shows the paid promotion products and recommended services for this ad and wires their clicks
    private void buildPaidServicesActions() {
        // Any JSONException thrown while one row is set up jumps to the catch at the end. The rows
        // after it are then never shown or wired, and the panel toggle is never set up.
        try {

            // Keys are product ids stored as strings, which is why each lookup converts the int
            // first.
            LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");

            final LinearLayout paid_services_title_lt = view.findViewById(R.id.paid_services_title_lt);
            // The panel title is made visible before any product row is checked, so it shows even
            // if no row does.
            paid_services_title_lt.setVisibility(View.VISIBLE);

            if (productsMap.containsKey(String.valueOf(22))) {
                final JSONObject productObj = productsMap.get(String.valueOf(22));
                LinearLayout product_premium_layout = (LinearLayout) view.findViewById(R.id.product_premium_layout);
                product_premium_layout.setVisibility(View.VISIBLE);
                product_premium_layout.setOnClickListener(view -> {

                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("ad_title", title);
                        intent.putExtra("product", productObj.toString());
                        // getString throws when the ad has no such key. The catch below swallows
                        // it, so the tap then opens nothing.
                        intent.putExtra("date_until", adObject.getString("premium_until"));
                        // Images are read only when the ad has at least one. This row sends the
                        // "big" size, while the Instagram rows send "medium".
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("big"));
                        }
                        // Every purchase and service row uses request code 1, so the result cannot
                        // tell which row was opened.
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });

                TextView product_premium_txt = (TextView) view.findViewById(R.id.product_premium_txt);
                product_premium_txt.setText(activity.getResources().getString(R.string.premium));

                // The plan group is chosen by matching its "type" against the name derived from
                // type_id and service_category_id. The first plan's short description is shown.
                // The row is already visible and clickable at this point, so if this lookup
                // throws, the row stays without a description and the remaining rows are skipped.
                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_premium_short_desc_txt = (TextView) view.findViewById(R.id.product_premium_short_desc_txt);
                product_premium_short_desc_txt.setText(short_description);
            }


            if (productsMap.containsKey(String.valueOf(1))) {
                final JSONObject productObj = productsMap.get(String.valueOf(1));
                final String name = productObj.getString("name");

                LinearLayout product_vip_ad_layout = (LinearLayout) view.findViewById(R.id.product_vip_ad_layout);
                product_vip_ad_layout.setVisibility(View.VISIBLE);
                product_vip_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        // region_id is sent only when it differs from 1. A missing region_id key
                        // throws, and the tap then opens nothing.
                        if (adObject.getInt("region_id") != 1) {
                            intent.putExtra("region_id", adObject.getInt("region_id"));
                        }
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("vipped_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_vip_txt = (TextView) view.findViewById(R.id.product_vip_txt);
                // Both a null is_vip and any value other than 1 show the "make VIP" label; only an
                // ad that is already VIP shows the product name.
                if (adObject.isNull("is_vip") || adObject.getInt("is_vip") != 1) {
                    product_vip_txt.setText(activity.getResources().getString(R.string.make_vip));
                } else {
                    product_vip_txt.setText(name);
                }

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_vip_short_desc_txt = (TextView) view.findViewById(R.id.product_vip_short_desc_txt);
                product_vip_short_desc_txt.setText(short_description);
            }


            // This product is offered only when type_id is 1.
            if (productsMap.containsKey(String.valueOf(9)) && this.type_id == 1) {
                final JSONObject productObj = productsMap.get(String.valueOf(9));
                final String name = productObj.getString("name");

                LinearLayout product_top_ad_layout = (LinearLayout) view.findViewById(R.id.product_top_ad_layout);
                product_top_ad_layout.setVisibility(View.VISIBLE);
                product_top_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        if (adObject.getInt("region_id") != 1) {
                            intent.putExtra("region_id", adObject.getInt("region_id"));
                        }
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("topped_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_top_txt = (TextView) view.findViewById(R.id.product_top_txt);
                product_top_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_top_short_desc_txt = (TextView) view.findViewById(R.id.product_top_short_desc_txt);
                product_top_short_desc_txt.setText(short_description);

            }

            if(productsMap.containsKey(String.valueOf(19))) {
                final JSONObject productObj = productsMap.get(String.valueOf(19));
                final String name = productObj.getString("name");

                LinearLayout product_instagram_post_layout = (LinearLayout) view.findViewById(R.id.product_instagram_post_layout);
                product_instagram_post_layout.setVisibility(View.VISIBLE);
                product_instagram_post_layout.setOnClickListener(view -> {

                    // The intent is built outside the try, so a failed image read drops only the
                    // image extra and the screen still opens.
                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("ad_title", title);
                    intent.putExtra("product", productObj.toString());
                    try {
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("medium"));
                        }
                    } catch (JSONException ignore) {
                    }
                    startActivityForResult(intent, 1);
                });

                TextView product_instagram_post_txt = (TextView) view.findViewById(R.id.product_instagram_post_txt);
                product_instagram_post_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_instagram_post_short_desc_txt = (TextView) view.findViewById(R.id.product_instagram_post_short_desc_txt);
                product_instagram_post_short_desc_txt.setText(short_description);
            }

            if(productsMap.containsKey(String.valueOf(11))) {
                final JSONObject productObj = productsMap.get(String.valueOf(11));
                final String name = productObj.getString("name");

                LinearLayout product_instagrampromo_ad_layout = (LinearLayout) view.findViewById(R.id.product_instagrampromo_ad_layout);
                product_instagrampromo_ad_layout.setVisibility(View.VISIBLE);
                product_instagrampromo_ad_layout.setOnClickListener(view -> {

                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("ad_title", title);
                    intent.putExtra("product", productObj.toString());
                    try {
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("medium"));
                        }
                    } catch (JSONException ignore) {
                    }
                    startActivityForResult(intent, 1);
                });

                TextView product_instagrampromo_ad_txt = (TextView) view.findViewById(R.id.product_instagrampromo_ad_txt);
                product_instagrampromo_ad_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_instagram_promo_short_desc_txt = (TextView) view.findViewById(R.id.product_instagram_promo_short_desc_txt);
                product_instagram_promo_short_desc_txt.setText(short_description);
            }

            if (productsMap.containsKey(String.valueOf(2))) {
                final JSONObject productObj = productsMap.get(String.valueOf(2));
                final String name = productObj.getString("name");

                LinearLayout product_paint_ad_layout = (LinearLayout) view.findViewById(R.id.product_paint_ad_layout);
                product_paint_ad_layout.setVisibility(View.VISIBLE);
                product_paint_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("colored_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_paint_ad_txt = (TextView) view.findViewById(R.id.product_paint_ad_txt);
                // A null or empty ad_color shows the product name. Any colour already set shows
                // the painted-ad text instead.
                if (adObject.isNull("ad_color") || (adObject.getString("ad_color").length() <= 0)) {
                    product_paint_ad_txt.setText(name);
                } else {
                    product_paint_ad_txt.setText(activity.getResources().getString(R.string.painted_ad_txt));
                }

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_paint_short_desc_txt = (TextView) view.findViewById(R.id.product_paint_short_desc_txt);
                product_paint_short_desc_txt.setText(short_description);

            }

            if (productsMap.containsKey(String.valueOf(3))) {
                final JSONObject productObj = productsMap.get(String.valueOf(3));
                final String name = productObj.getString("name");

                LinearLayout product_autoup_ad_layout = (LinearLayout) view.findViewById(R.id.product_autoup_ad_layout);
                product_autoup_ad_layout.setVisibility(View.VISIBLE);
                product_autoup_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("autoup_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_autoup_txt = (TextView) view.findViewById(R.id.product_autoup_txt);
                product_autoup_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_autoup_short_desc_txt = (TextView) view.findViewById(R.id.product_autoup_short_desc_txt);
                product_autoup_short_desc_txt.setText(short_description);

            }

            if (productsMap.containsKey(String.valueOf(4))) {
                final JSONObject productObj = productsMap.get(String.valueOf(4));
                final String name = productObj.getString("name");

                LinearLayout product_urgent_ad_layout = (LinearLayout) view.findViewById(R.id.product_urgent_ad_layout);
                product_urgent_ad_layout.setVisibility(View.VISIBLE);
                product_urgent_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", ad_id);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("urgent_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_urgent_ad_txt = (TextView) view.findViewById(R.id.product_urgent_ad_txt);
                product_urgent_ad_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_urgent_short_desc_txt = (TextView) view.findViewById(R.id.product_urgent_short_desc_txt);
                product_urgent_short_desc_txt.setText(short_description);
            }

            // The paid-sticker product is offered only for ads that are neither part ads nor
            // service ads.
            if (!this.isPartAd && !this.isServiceAd && productsMap.containsKey(String.valueOf(34))) {
                final JSONObject productObj = productsMap.get(String.valueOf(34));
                final String name = productObj.getString("name");

                LinearLayout product_paid_stickers_layout = (LinearLayout) view.findViewById(R.id.product_paid_stickers_layout);
                product_paid_stickers_layout.setVisibility(View.VISIBLE);
                product_paid_stickers_layout.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("product", productObj.toString());

                    try {
                        // getJSONArray throws when "paid_sticker" is not an array. Its
                        // JSONException is caught right here, so the purchase screen still opens,
                        // just without the existing-product flag.
                        if (!adObject.isNull("paid_sticker") && Utilities.isJSONValid(adObject.getString("paid_sticker")) && adObject.getJSONArray("paid_sticker").length() > 0) {
                            intent.putExtra("isExistingProduct", true);
                        }
                    } catch (JSONException ignore) {

                    }

                    startActivityForResult(intent, 1);
                });

                TextView product_paid_stickers_txt = (TextView) view.findViewById(R.id.product_paid_stickers_txt);
                product_paid_stickers_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_paid_stickers_desc_txt = (TextView) view.findViewById(R.id.product_paid_stickers_desc_txt);
                product_paid_stickers_desc_txt.setText(short_description);

            }

            // clearing previous paid stickers
            for(int i = 0; i < paid_stickers_fl.getChildCount(); i++) {
                // Null children are skipped and left in place.
                final View v = paid_stickers_fl.getChildAt(i);
                if (v != null) {
                    if (v.getTag() != null && v.getTag().toString().equals("paid_sticker")) {
                        paid_stickers_fl.removeViewAt(i);
                        // Step back one index because removeViewAt shifts the later children left;
                        // without this, the child that follows a removed sticker would be skipped.
                        i--;
                    }
                }
            }
            // populate paid_stickers if exist
            if (!adObject.isNull("paid_sticker") && Utilities.isJSONValid(adObject.getString("paid_sticker")) && adObject.getJSONArray("paid_sticker").length() > 0) {
                final JSONObject paidStickersObj = app.getDataFromHashMap("paid_stickers");
                final JSONArray paid_stickers = adObject.getJSONArray("paid_sticker");

                // Each entry is a sticker id used as a key into the "paid_stickers" map for its
                // label.
                for(int j=0; j<paid_stickers.length(); j++) {
                    String sticker_id = paid_stickers.getString(j);

                    View paidStickerLayout = inflater.inflate(R.layout.paid_sticker, null);
                    // This tag is what the clearing loop matches on a later call. Children of the
                    // flow layout without it are left in place.
                    paidStickerLayout.setTag("paid_sticker");
                    TextView ps_title_txt = (TextView) paidStickerLayout.findViewById(R.id.title_txt);
                    ps_title_txt.setTextSize(11);
                    // A sticker id that is missing from the "paid_stickers" map throws here. That
                    // ends the whole method through the outer catch, so none of the
                    // recommended-services rows below get set up.
                    ps_title_txt.setText(paidStickersObj.getString(sticker_id));
                    paid_stickers_fl.addView(paidStickerLayout);
                }
                // The flow layout is only ever made visible here. When the ad has no stickers, its
                // visibility is left as it was.
                paid_stickers_fl.setVisibility(View.VISIBLE);
            }

            final TextView we_recommend_title_txt = (TextView) view.findViewById(R.id.we_recommend_title_txt);
            we_recommend_title_txt.setVisibility(View.VISIBLE);

            //car diagnostics
            if (this.type_id == 1 && productsMap.containsKey(String.valueOf(21))) {
                final String name = productsMap.get(String.valueOf(21)).getString("name");
                LinearLayout product_car_diagnostics_lt = (LinearLayout) view.findViewById(R.id.product_car_diagnostics_lt);
                product_car_diagnostics_lt.setVisibility(View.VISIBLE);
                product_car_diagnostics_lt.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, CarDiagnosticsActivity.class);
                    startActivityForResult(intent, 1);
                });

                TextView product_car_diagnostics_txt = (TextView) view.findViewById(R.id.product_car_diagnostics_txt);
                product_car_diagnostics_txt.setText(name);
            }

            if(productsMap.containsKey(String.valueOf(25))) {
                LinearLayout product_car_wash_layout = (LinearLayout) view.findViewById(R.id.product_car_wash_layout);
                product_car_wash_layout.setVisibility(View.VISIBLE);
                product_car_wash_layout.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, CarWashActivity.class);
                    startActivityForResult(intent, 1);
                });
            }

            String mashinakg_dealer = app.getStringFromPref("mashinakg_dealer");
            // The dealer row appears only when this preference holds a non-empty string.
            if (mashinakg_dealer != null && !mashinakg_dealer.isEmpty()) {
                LinearLayout product_cars_from_mashinakg_layout = (LinearLayout) view.findViewById(R.id.product_cars_from_mashinakg_layout);
                product_cars_from_mashinakg_layout.setVisibility(View.VISIBLE);
                product_cars_from_mashinakg_layout.setOnClickListener(view -> {
                    final Intent intent = new Intent(activity, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", 517);
                    // This opens with startActivity rather than for a result, unlike the purchase
                    // rows.
                    startActivity(intent);
                });
            }

            // Shown on every call, whatever products exist.
            LinearLayout product_drive_mashinakg_layout = (LinearLayout) view.findViewById(R.id.product_drive_mashinakg_layout);
            product_drive_mashinakg_layout.setVisibility(View.VISIBLE);
            product_drive_mashinakg_layout.setOnClickListener(view -> {
                Intent intent = new Intent(activity, DriveMashinaActivity.class);
                startActivityForResult(intent, 1);
            });

            if (productsMap.containsKey(String.valueOf(20))) {
                final JSONObject productObj = productsMap.get(String.valueOf(20));
                final String name = productObj.getString("name");

                LinearLayout product_profitable_proposition_layout = (LinearLayout) view.findViewById(R.id.product_profitable_proposition_layout);
                product_profitable_proposition_layout.setVisibility(View.VISIBLE);
                product_profitable_proposition_layout.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(activity, OfferServiceActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        // This row uses the urgent_until field, and a missing key makes the tap
                        // open nothing.
                        intent.putExtra("date_until", adObject.getString("urgent_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });

                final TextView product_profitable_proposition_txt = (TextView) view.findViewById(R.id.product_profitable_proposition_txt);
                product_profitable_proposition_txt.setText(name);
            }


            String carcheck = app.getStringFromPref("carcheck");
            // The plate check row appears only when the preference is exactly "1". The tap passes
            // license_plate as "vincode" with isPlateChecked set.
            if(carcheck !=null && carcheck.equals("1")) {
                LinearLayout product_carcheck_lt = (LinearLayout) view.findViewById(R.id.product_carcheck_lt);
                product_carcheck_lt.setVisibility(View.VISIBLE);
                product_carcheck_lt.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(activity, VinCheckActivity.class);
                        intent.putExtra("vincode", adObject.getString("license_plate"));
                        intent.putExtra("isPlateChecked", true);
                        startActivity(intent);
                    } catch (JSONException ignore) {}
                });
            }

            // The VIN check row is always shown and opens with no extras.
            LinearLayout product_vincheck_lt = (LinearLayout) view.findViewById(R.id.product_vincheck_lt);
            product_vincheck_lt.setVisibility(View.VISIBLE);
            product_vincheck_lt.setOnClickListener(view -> {
                Intent intent = new Intent(activity, VinCheckActivity.class);
                startActivity(intent);
            });

            // Always shown, whatever products or preferences exist.
            LinearLayout product_registration_unaa_lt = (LinearLayout) view.findViewById(R.id.product_registration_unaa_lt);
            product_registration_unaa_lt.setVisibility(View.VISIBLE);
            product_registration_unaa_lt.setOnClickListener(view -> {
                Intent intent = new Intent(activity, RegistrationUnaaActivity.class);
                startActivity(intent);
            });

            final LinearLayout connect_services_lt = (LinearLayout) view.findViewById(R.id.connect_services_lt);
            // Hidden on every call, but only the posted block below can show it again, and that
            // block runs only on the first call. After a later call it stays hidden.
            connect_services_lt.setVisibility(View.GONE);

            // The collapsible panel field doubles as a run-once marker: it is null until the first
            // call passes this point. Later calls still refresh the rows and stickers above but
            // return here, so the expand and collapse listeners are never attached twice.
            if(this.paid_services_expandable_lt != null) {return;}

            this.paid_services_expandable_lt = (LinearLayout) view.findViewById(R.id.paid_services_expandable_lt);
            // Posted so it runs after layout; before the first layout pass getWidth() returns 0,
            // and expand() would get a zero width.
            this.paid_services_expandable_lt.post(() -> {
                try {
                    // The width is read once and captured by both listeners below, so later size
                    // changes are not picked up.
                    final int widthSpec = paid_services_expandable_lt.getWidth();

                    final ImageView paid_services_arrow_down_img = (ImageView) view.findViewById(R.id.paid_services_arrow_down_img);
                    paid_services_arrow_down_img.setVisibility(View.VISIBLE);

                    final ImageView paid_services_arrow_up_img = (ImageView) view.findViewById(R.id.paid_services_arrow_up_img);
                    paid_services_arrow_up_img.setVisibility(View.GONE);

                    // The panel opens by default only for the signed-in owner of the ad, meaning
                    // the ad's user_id equals this.user_id. Everyone else gets it collapsed and
                    // must tap the title.
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == this.user_id) {
                        paid_services_expandable_lt.setVisibility(View.VISIBLE);
                        paid_services_arrow_down_img.setVisibility(View.GONE);
                        paid_services_arrow_up_img.setVisibility(View.VISIBLE);

                        // The connect-services button appears only for an ad with status 1 that
                        // has no paid, VIP, top or premium flag. A null flag counts the same as 0.
                        if ((adObject.getInt("status") == 1) && (adObject.isNull("is_paid") || adObject.getInt("is_paid") == 0) && (adObject.isNull("is_vip") || adObject.getInt("is_vip") == 0) && (adObject.isNull("is_top") || adObject.getInt("is_top") == 0) && (adObject.isNull("is_premium") || adObject.getInt("is_premium") == 0)) {
                            connect_services_lt.setVisibility(View.VISIBLE);

                            Button connect_services_btn = (Button) view.findViewById(R.id.connect_services_btn);
                            connect_services_btn.setOnClickListener(view -> {
                                // The button only expands a collapsed panel and never collapses an
                                // open one. It always scrolls to the panel title.
                                if (paid_services_expandable_lt.getVisibility() == View.GONE) {
                                    expand(widthSpec);
                                    paid_services_arrow_down_img.setVisibility(View.GONE);
                                    paid_services_arrow_up_img.setVisibility(View.VISIBLE);
                                }
                                final ScrollView detail_list_scrollview = (ScrollView) this.view.findViewById(R.id.detail_list_scrollview);
                                detail_list_scrollview.smoothScrollTo(0, paid_services_title_lt.getTop());
                            });
                        }
                    } else {
                        // Not the owner, or not signed in: the panel starts collapsed with the
                        // down arrow showing.
                        paid_services_expandable_lt.setVisibility(View.GONE);
                    }

                    // Tapping the title toggles the panel. The arrows are switched here only when
                    // expanding; for collapsing they are passed to collapse().
                    paid_services_title_lt.setOnClickListener(view -> {
                        if (paid_services_expandable_lt.getVisibility() == View.GONE) {
                            expand(widthSpec);
                            paid_services_arrow_down_img.setVisibility(View.GONE);
                            paid_services_arrow_up_img.setVisibility(View.VISIBLE);
                        } else {
                            collapse(paid_services_arrow_down_img, paid_services_arrow_up_img);
                        }
                    });
                } catch (JSONException e) {
                    // A failure inside the posted block is only logged. When it happens, the title
                    // tap listener after the failing line is never attached.
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            });


        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

}
