/*
 * Shows the paid promotion products an ad owner can buy for a just-submitted ad, and marks a
 * product as bought when the purchase screen reports success. onCreate reads the ad slug, type id
 * and message from the intent, turns the type id into a plan type and API endpoint, and builds one
 * card per product found in the shared products map, each with a buy button that opens
 * BuyProductActivity. When that screen returns RESULT_OK with a product_id, the ad is fetched
 * again by slug, its expiry dates are stored in adObj, and setAd highlights the matching card.
 * setAd relies on the menu saved in onCreateOptionsMenu and on the card fields assigned in
 * onCreate. The back key is disabled, so the skip menu item is the way out, to the user's ad list.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPaidServicesActivity extends RootActivity {

    /**
     * Application object cast to SharedData; used only in onCreate to read the cached products
     * map.
     */
    private SharedData app;
    /**
     * Category of the ad; defaults to 1 when the intent carries no type_id, which the code treats
     * as a car ad.
     */
    private int type_id;
    /**
     * ad_slug identifies the ad for both BuyProductActivity and the refetch in getAndSetAd;
     * endpoint is "ads" unless the type id falls through to services, and selects the URL path
     * used in getAndSetAd.
     */
    private String ad_slug, msg, endpoint;
    /**
     * Stays null until getAndSetAd succeeds; then it holds the *_until dates as display strings,
     * or "" for a product the ad does not have.
     */
    private JSONObject adObj;
    /**
     * Saved by onCreateOptionsMenu so setAd can retitle the skip item; setAd assumes the menu has
     * already been created.
     */
    private Menu menu;

    /**
     * Each card layout is only looked up when its product is in the products map, so an absent
     * product leaves its field null and hidden; setAd uses these fields only for the id that was
     * just bought.
     */
    private LinearLayout vip_layout, totop_layout, paint_layout, autoup_layout, urgent_layout,
            videoproduct_layout, instagrampost_layout, instagrampromo_layout, premium_layout;
    private Button vip_btn, totop_btn, paint_btn, autoup_btn, urgent_btn, videoproduct_btn,
            instagrampost_btn, instagrampromo_btn, premium_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoButton(R.layout.content_add_paid_services);
        String mTitle = getResources().getString(R.string.sell_faster);
        setTitle(mTitle);

        app = (SharedData) getApplication();

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        // Later compared with 1 for the car and TOP checks and matched against the Constants
        // category arrays.
        type_id = intent.getIntExtra("type_id", 1);
        msg = intent.getStringExtra("msg");
        adObj = null;
        // Default path for the ad fetch; switched to "services" below when the type id matches no
        // vehicle or parts category.
        endpoint = "ads";

        ((TextView) AddPaidServicesActivity.this.findViewById(R.id.message_txt)).setText(msg);

        // Maps product ids, written as decimal strings such as "1" or "22", to product JSON
        // objects with name, htmlDescription and an optional plans array; a product's card appears
        // only when its key is present.
        final LinkedHashMap<String, JSONObject> mapProducts = app.getMapData("products");

        // All card setup shares this one try block, so a JSONException in any card, for example a
        // missing "name" or "description", skips every card built after it.
        try {
            // Plan type used to choose a product's per-category description; the checks run in
            // order and the first matching category wins.
            String adType;
            if (type_id == 1) {
                adType = "car";
            } else if (Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(type_id)) {
                adType = "commercial";
            } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
                adType = "spec";
            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)) {
                adType = "parts";
            } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                adType = "moto";
            } else {
                // services
                adType = "service";
                endpoint = "services";
            }

            // Premium card: built only when product "22" exists in the map; type id does not
            // matter.
            if (mapProducts.containsKey(String.valueOf(22))) {
                // client can buy premium (PREMIUM = 22) for ad
                premium_layout = (LinearLayout) findViewById(R.id.premium_layout);
                premium_layout.setVisibility(View.VISIBLE);

                final JSONObject premiumProductObj = mapProducts.get(String.valueOf(22));
                final TextView premium_title_txt = (TextView)premium_layout.findViewById(R.id.premium_title_txt);
                premium_title_txt.setText(premiumProductObj.getString("name"));

                final TextView premium_description_txt = (TextView)premium_layout.findViewById(R.id.premium_description_txt);

                // Picks the plan whose "type" equals adType. There is no break, so when several
                // plans match, the last one wins; e.g. plans
                // [{type:"car"},{type:"moto"},{type:"moto"}] with adType "moto" ends on the third
                // entry.
                JSONObject planObj = null;
                if (premiumProductObj.has("plans") && !premiumProductObj.isNull("plans") && premiumProductObj.getJSONArray("plans").length() > 0) {
                    final JSONArray plans = premiumProductObj.getJSONArray("plans");
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject mObj = plans.getJSONObject(i);
                        if (mObj.getString("type").equals(adType)) {
                            planObj = mObj;
                        }
                    }
                }

                // Falls back to the product's generic htmlDescription when no plan matches or the
                // product has no plans; a matching plan without "description" throws and ends card
                // setup.
                String description = planObj != null ? planObj.getString("description") : premiumProductObj.getString("htmlDescription");
                final Spanned sp = Html.fromHtml(description);
                // LinkMovementMethod makes links inside the parsed HTML respond to taps; without
                // it they would show but could not be clicked.
                premium_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                premium_description_txt.setText(sp);

                premium_btn = (Button)premium_layout.findViewById(R.id.premium_btn);
                premium_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Sends the slug, the type id and the whole product JSON as a string;
                        // date_until is passed empty.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", premiumProductObj.toString());
                        intent.putExtra("date_until", "");
                        // Every buy button uses request code 1; onActivityResult ignores the code
                        // and uses the returned product_id to tell products apart.
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // VIP card, product "1", shown for every ad type; built the same way as the premium
            // card.
            if (mapProducts.containsKey(String.valueOf(1))) {
                // client can buy VIP product
                vip_layout = (LinearLayout) findViewById(R.id.vip_layout);
                vip_layout.setVisibility(View.VISIBLE);

                final JSONObject vipProductObj = mapProducts.get(String.valueOf(1));
                final TextView vip_ad_title_txt = (TextView)vip_layout.findViewById(R.id.vip_ad_title_txt);
                vip_ad_title_txt.setText(vipProductObj.getString("name"));

                final TextView vip_ad_description_txt = (TextView)vip_layout.findViewById(R.id.vip_ad_description_txt);

                JSONObject planObj = null;
                // Same last-match plan selection as the premium card, keyed by adType.
                if (vipProductObj.has("plans") && !vipProductObj.isNull("plans") && vipProductObj.getJSONArray("plans").length() > 0) {
                    final JSONArray plans = vipProductObj.getJSONArray("plans");
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject mObj = plans.getJSONObject(i);
                        if (mObj.getString("type").equals(adType)) {
                            planObj = mObj;
                        }
                    }
                }

                // A plan's description overrides the product's htmlDescription only for this card.
                String description = planObj != null ? planObj.getString("description") : vipProductObj.getString("htmlDescription");
                final Spanned sp = Html.fromHtml(description);
                vip_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                vip_ad_description_txt.setText(sp);

                vip_btn = (Button)vip_layout.findViewById(R.id.vip_btn);
                vip_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Launches the purchase screen with the VIP product; a successful result
                        // comes back through onActivityResult with its product id.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", vipProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // client can buy TOP product for cars only
            if (mapProducts.containsKey(String.valueOf(9)) && type_id == 1) {
                // Reached only for product "9" on car ads (type id 1); for any other type the card
                // stays hidden and totop_layout stays null.
                totop_layout = (LinearLayout)findViewById(R.id.totop_layout);
                totop_layout.setVisibility(View.VISIBLE);

                final JSONObject topProductObj = mapProducts.get(String.valueOf(9));
                final TextView topped_ad_title_txt = (TextView)totop_layout.findViewById(R.id.totop_ad_title_txt);
                topped_ad_title_txt.setText(topProductObj.getString("name"));

                final TextView topped_ad_description_txt = (TextView)totop_layout.findViewById(R.id.totop_ad_description_txt);

                JSONObject planObj = null;
                // Only a car ad reaches this card, so adType is "car" here and only a "car" plan
                // can match.
                if (topProductObj.has("plans") && !topProductObj.isNull("plans") && topProductObj.getJSONArray("plans").length() > 0) {
                    final JSONArray plans = topProductObj.getJSONArray("plans");
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject mObj = plans.getJSONObject(i);
                        if (mObj.getString("type").equals(adType)) {
                            planObj = mObj;
                        }
                    }
                }

                String description = planObj != null ? planObj.getString("description") : topProductObj.getString("htmlDescription");
                final Spanned sp2 = Html.fromHtml(description);
                topped_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                topped_ad_description_txt.setText(sp2);

                totop_btn = (Button)totop_layout.findViewById(R.id.totop_btn);
                totop_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Same extras as the other cards; on success setAd case 9 highlights this
                        // card.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", topProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Instagram post card, product "19", shown for every ad type.
            if (mapProducts.containsKey(String.valueOf(19))) {
                // client can buy INSTAGRAM POST ADS product
                instagrampost_layout = (LinearLayout)findViewById(R.id.instagrampost_layout);
                instagrampost_layout.setVisibility(View.VISIBLE);

                final JSONObject instagramPostProductObj = mapProducts.get(String.valueOf(19));
                final TextView instagrampost_ad_title_txt = (TextView)instagrampost_layout.findViewById(R.id.instagrampost_ad_title_txt);
                instagrampost_ad_title_txt.setText(instagramPostProductObj.getString("name"));

                final TextView instagrampost_ad_description_txt = (TextView)instagrampost_layout.findViewById(R.id.instagrampost_ad_description_txt);

                JSONObject planObj = null;
                // Plan selection as in the other cards; the last plan whose type equals adType
                // supplies the description.
                if (instagramPostProductObj.has("plans") && !instagramPostProductObj.isNull("plans") && instagramPostProductObj.getJSONArray("plans").length() > 0) {
                    final JSONArray plans = instagramPostProductObj.getJSONArray("plans");
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject mObj = plans.getJSONObject(i);
                        if (mObj.getString("type").equals(adType)) {
                            planObj = mObj;
                        }
                    }
                }

                String description = planObj != null ? planObj.getString("description") : instagramPostProductObj.getString("htmlDescription");
                final Spanned sp4 = Html.fromHtml(description);
                instagrampost_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampost_ad_description_txt.setText(sp4);

                instagrampost_btn = (Button)instagrampost_layout.findViewById(R.id.instagrampost_btn);
                instagrampost_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Unlike the vehicle product cards, this intent carries no type_id extra,
                        // only the slug, product and empty date_until.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPostProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Instagram promo card, product "11", shown for every ad type.
            if (mapProducts.containsKey(String.valueOf(11))) {
                // client can buy INSTAGRAM PROMO ADS product
                instagrampromo_layout = (LinearLayout)findViewById(R.id.instagrampromo_layout);
                instagrampromo_layout.setVisibility(View.VISIBLE);

                final JSONObject instagramPromoProductObj = mapProducts.get(String.valueOf(11));
                final TextView instagrampromo_ad_title_txt = (TextView)instagrampromo_layout.findViewById(R.id.instagrampromo_ad_title_txt);
                instagrampromo_ad_title_txt.setText(instagramPromoProductObj.getString("name"));

                final TextView instagrampromo_ad_description_txt = (TextView)instagrampromo_layout.findViewById(R.id.instagrampromo_ad_description_txt);

                JSONObject planObj = null;
                // Same plan lookup; with no plans array the generic htmlDescription is shown.
                if (instagramPromoProductObj.has("plans") && !instagramPromoProductObj.isNull("plans") && instagramPromoProductObj.getJSONArray("plans").length() > 0) {
                    final JSONArray plans = instagramPromoProductObj.getJSONArray("plans");
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject mObj = plans.getJSONObject(i);
                        if (mObj.getString("type").equals(adType)) {
                            planObj = mObj;
                        }
                    }
                }

                String description = planObj != null ? planObj.getString("description") : instagramPromoProductObj.getString("htmlDescription");
                final Spanned sp5 = Html.fromHtml(description);
                instagrampromo_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampromo_ad_description_txt.setText(sp5);

                instagrampromo_btn = (Button)instagrampromo_layout.findViewById(R.id.instagrampromo_btn);
                instagrampromo_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Like the Instagram post card, this intent has no type_id; setAd case 11
                        // shows a plain bought message with no end date.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPromoProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Paint card, product "2"; its matching date field in adObj is colored_until.
            if (mapProducts.containsKey(String.valueOf(2))) {
                // client can buy PAINT product
                paint_layout = (LinearLayout)findViewById(R.id.paint_layout);
                paint_layout.setVisibility(View.VISIBLE);

                final JSONObject colorProductObj = mapProducts.get(String.valueOf(2));
                final TextView colored_ad_title_txt = (TextView)paint_layout.findViewById(R.id.paint_ad_title_txt);
                colored_ad_title_txt.setText(colorProductObj.getString("name"));

                // Paint, autoup and urgent take no plans. Their htmlDescription is parsed as HTML
                // like the other blocks.
                final TextView colored_ad_description_txt = (TextView)paint_layout.findViewById(R.id.paint_ad_description_txt);
                // Description comes straight from htmlDescription with no plan lookup.
                colored_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                colored_ad_description_txt.setText(Html.fromHtml(colorProductObj.getString("htmlDescription")));

                paint_btn = (Button)paint_layout.findViewById(R.id.paint_btn);
                // Opens the purchase screen for paint; success leads to setAd case 2.
                paint_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", colorProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Auto-up card, product "3"; its date comes from autoup_until.
            if (mapProducts.containsKey(String.valueOf(3))) {
                // client can buy AUTOUP product
                autoup_layout = (LinearLayout)findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);

                final JSONObject autoupProductObj = mapProducts.get(String.valueOf(3));
                final TextView autoup_ad_title_txt = (TextView)autoup_layout.findViewById(R.id.autoup_ad_title_txt);
                autoup_ad_title_txt.setText(autoupProductObj.getString("name"));

                final TextView autoup_ad_description_txt = (TextView)autoup_layout.findViewById(R.id.autoup_ad_description_txt);
                autoup_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                // No plan lookup; a missing htmlDescription throws and skips the urgent card that
                // follows.
                autoup_ad_description_txt.setText(Html.fromHtml(autoupProductObj.getString("htmlDescription")));

                autoup_btn = (Button)autoup_layout.findViewById(R.id.autoup_btn);
                // Buy button for auto-up; a result with product_id 3 highlights this card.
                autoup_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", autoupProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Urgent card, product "4", the last card built; its date comes from urgent_until.
            if (mapProducts.containsKey(String.valueOf(4))) {
                // client can buy URGENT product
                urgent_layout = (LinearLayout)findViewById(R.id.urgent_layout);
                urgent_layout.setVisibility(View.VISIBLE);

                // strURGENT is the same key as the one looked up on the next line, so
                // urgentProductObj and urgentLangObj are the same map entry; name and description
                // are read from urgentLangObj.
                String strURGENT = String.valueOf(4);
                final JSONObject urgentProductObj = mapProducts.get(String.valueOf(4));
                final JSONObject urgentLangObj = mapProducts.get(strURGENT);
                final TextView urgent_ad_title_txt = (TextView)urgent_layout.findViewById(R.id.urgent_ad_title_txt);
                urgent_ad_title_txt.setText(urgentLangObj.getString("name"));

                final TextView urgent_ad_description_txt = (TextView)urgent_layout.findViewById(R.id.urgent_ad_description_txt);
                urgent_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                urgent_ad_description_txt.setText(Html.fromHtml(urgentLangObj.getString("htmlDescription")));

                urgent_btn = (Button)urgent_layout.findViewById(R.id.urgent_btn);
                urgent_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Sends urgentProductObj as the product; success leads to setAd case 4.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", urgentProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }
        } catch (JSONException e) {
            // Only logged; cards built before the failure stay visible and the rest stay hidden.
            Log.d("MyActivity", "JSONException e = " + e.getLocalizedMessage());
        }
    }


    /**
     * Leaves this screen for the user's ad list, passing a selectedData JSON (name from
     * STATUS_ACTIVE, value 0, status 1) that MyAdsView reads as its initial selection.
     */
    private void skip() {
        Intent intent = new Intent(this, MyAdsView.class);
        try {
            JSONObject selectedType = new JSONObject();
            selectedType.put("name", getResources().getString(R.string.STATUS_ACTIVE));
            selectedType.put("value", 0);
            selectedType.put("status", 1);
            intent.putExtra("selectedData", selectedType.toString());
        } catch (JSONException e) {}
        startActivity(intent);
        // finish removes this screen from the back stack, so going back from the ad list does not
        // return here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_skip, menu);
        // Kept for setAd, which renames the submit item to "done" once something has been bought.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The skip item is the way off this screen, since onBackPressed does nothing.
        if (id == R.id.menu_item_submit) {
            skip();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful purchase that reports a product id; a cancelled or failed
        // purchase leaves the cards unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("product_id")) {
            // A product id of 0 cannot come from this getIntExtra default, since hasExtra was
            // checked, and would in any case fall to setAd's default case.
            getAndSetAd(ad_slug, data.getIntExtra("product_id", 0));
        }
    }

    /**
     * Refetches the ad so the card can show the real expiry date; e.g. endpoint "ads" and slug
     * "abc" request "/ads/slug/abc?no_counter=1". adObj is filled before setAd runs because setAd
     * reads its dates.
     */
    private void getAndSetAd(String _id, final int product_id) {
        ApiRestClient.get("/"+endpoint+"/slug/"+_id+"?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final Header[] headers, final JSONObject response) {
                try {
                    if (response != null) {
                        // Only a response with outcome "success" updates adObj and the card; any
                        // other outcome leaves the screen as it was.
                        if (response.has("outcome")) {
                            if (response.getString("outcome").equals("success")) {
                                JSONObject adData = response.getJSONObject("data");
                                // Each expiry becomes "" when the key is absent, JSON null or
                                // empty, otherwise Utilities.parseDateToFullTimestamp formats it
                                // for display.
                                String premium_until = !adData.has("premium_until") || adData.isNull("premium_until") || adData.getString("premium_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("premium_until"));
                                String vipped_until = !adData.has("vipped_until") || adData.isNull("vipped_until") || adData.getString("vipped_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("vipped_until"));
                                String topped_until = !adData.has("topped_until") || adData.isNull("topped_until") || adData.getString("topped_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("topped_until"));
                                String colored_until = !adData.has("colored_until") || adData.isNull("colored_until") || adData.getString("colored_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("colored_until"));
                                String autoup_until = !adData.has("autoup_until") || adData.isNull("autoup_until") || adData.getString("autoup_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("autoup_until"));
                                String urgent_until = !adData.has("urgent_until") || adData.isNull("urgent_until") || adData.getString("urgent_until").length() == 0 ? "" : Utilities.parseDateToFullTimestamp(adData.getString("urgent_until"));

                                // A fresh object on each success, so dates from an earlier
                                // purchase are replaced by the latest server values.
                                adObj = new JSONObject();
                                adObj.put("premium_until", premium_until);
                                adObj.put("vipped_until", vipped_until);
                                adObj.put("topped_until", topped_until);
                                adObj.put("colored_until", colored_until);
                                adObj.put("autoup_until", autoup_until);
                                adObj.put("urgent_until", urgent_until);

                                // Highlights the card of the product just bought, using the id
                                // captured from onActivityResult.
                                setAd(product_id);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "AdDetailActivity getAd() JSONException response = " + e);
                }
            }

            // Both failure callbacks do nothing, so a failed refetch leaves the bought card
            // unmarked and the menu title unchanged.
            @Override   // Failed!
            public void onFailure(int statusCode, final Header[] headers, final Throwable throwable, final JSONObject error) {}
            @Override
            public void onFailure(int statusCode, final Header[] headers, final String responseString, final Throwable error) {}
            // An array response is ignored; only an object response is handled.
            @Override
            public void onSuccess(int statusCode, final Header[] headers, final JSONArray timeline) { }
        });
    }

    /**
     * Retitles the submit item, then tints the bought product's card, hides its buy button and
     * shows its bought label; dated products show the matching *_until value from adObj, and the
     * Instagram ones show a fixed message.
     */
    public void setAd(int _id) {
        // Needs menu set by onCreateOptionsMenu; the item is the same one that runs skip, so the
        // title change does not change what it does.
        MenuItem item = menu.findItem(R.id.menu_item_submit);
        item.setTitle(getResources().getString(R.string.done));
        // set background color
        int paidProductColor =  getResources().getColor(R.color.paid_product_color);

        // Stays "" when adObj lacks the key, so the label then shows the bought text with an empty
        // date.
        String date = "";
        switch (_id) {
            // Product 1 (VIP) reads vipped_until; its card exists whenever product 1 was in the
            // map.
            case 1:
                vip_layout.setBackgroundColor(paidProductColor);
                vip_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("vipped_until");
                } catch (JSONException e) {}
                TextView vip_added_txt = (TextView) vip_layout.findViewById(R.id.vip_added_txt);
                vip_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                vip_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 2 (paint) reads colored_until.
            case 2:
                paint_layout.setBackgroundColor(paidProductColor);
                paint_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("colored_until");
                } catch (JSONException e) {}
                TextView paint_added_txt = (TextView) paint_layout.findViewById(R.id.paint_added_txt);
                paint_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                paint_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 3 (auto-up) reads autoup_until.
            case 3:
                autoup_layout.setBackgroundColor(paidProductColor);
                autoup_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("autoup_until");
                } catch (JSONException e) {}
                TextView autoup_added_txt = (TextView) autoup_layout.findViewById(R.id.autoup_added_txt);
                autoup_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                autoup_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 4 (urgent) reads urgent_until.
            case 4:
                urgent_layout.setBackgroundColor(paidProductColor);
                urgent_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("urgent_until");
                } catch (JSONException e) {}
                TextView urgent_added_txt = (TextView) urgent_layout.findViewById(R.id.urgent_added_txt);
                urgent_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                urgent_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 9 (top) reads topped_until; its card exists only for car ads.
            case 9:
                totop_layout.setBackgroundColor(paidProductColor);
                totop_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("topped_until");
                } catch (JSONException e) {}
                TextView totop_added_txt = (TextView) totop_layout.findViewById(R.id.totop_added_txt);
                totop_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                totop_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 11 has no expiry field in adObj, so service_bought is shown without a date.
            case 11:
                instagrampromo_layout.setBackgroundColor(paidProductColor);
                instagrampromo_btn.setVisibility(View.GONE);
                TextView instagrampromo_added_txt = (TextView) instagrampromo_layout.findViewById(R.id.instagrampromo_added_txt);
                instagrampromo_added_txt.setText(getResources().getString(R.string.service_bought));
                instagrampromo_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 19 likewise shows service_bought without a date.
            case 19:
                instagrampost_layout.setBackgroundColor(paidProductColor);
                instagrampost_btn.setVisibility(View.GONE);
                TextView instagrampost_added_txt = (TextView) instagrampost_layout.findViewById(R.id.instagrampost_added_txt);
                instagrampost_added_txt.setText(getResources().getString(R.string.service_bought));
                instagrampost_added_txt.setVisibility(View.VISIBLE);
                break;
            // Product 22 (premium) reads premium_until.
            case 22:
                premium_layout.setBackgroundColor(paidProductColor);
                premium_btn.setVisibility(View.GONE);
                try {
                    date = adObj.getString("premium_until");
                } catch (JSONException e) {}
                TextView premium_added_txt = (TextView) premium_layout.findViewById(R.id.premium_added_txt);
                premium_added_txt.setText(getResources().getString(R.string.service_bought_until, date));
                premium_added_txt.setVisibility(View.VISIBLE);
                break;
            // Any other product id changes nothing but the menu title already set above.
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // mFirebaseAnalytics is inherited from RootActivity; each resume, including the return
        // from the purchase screen, reports this screen by name.
        super.onResume();
        // [START custom_event]
        mFirebaseAnalytics.setCurrentScreen(this, "Промо продать быстрее", null);
        // [END custom_event]
    }

    /**
     * With no call to super, the back key does nothing; the user leaves through the skip item,
     * which opens the ad list and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        // prevent user to go back
    }
}
