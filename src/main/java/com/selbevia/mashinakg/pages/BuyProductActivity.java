/*
 * Lets a user buy a paid promotion product for one listing. onCreate takes the product either from
 * the cached "products" map or from a JSON extra. It sorts the listing type to choose the "ads" or
 * "services" endpoint and a plan type, then shows the inputs this product needs: colors, auto-up
 * time or stickers, a promo video, and either a list of priced plans or a period seek bar. Every
 * input writes into the shared postParams object, while getBalance fills in the user's balance on
 * its own. The pay button leads to doRestoreAd or doPay, sometimes after a confirm dialog. Both
 * POST postParams and close the screen with RESULT_OK on success, and viewModel gets analytics
 * events along the way.
 */
package com.selbevia.mashinakg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.analytics.events.cashout_ad_promo.CashoutAdPromoErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.presentation.cashout_ad_promo.BuyProductViewModel;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is filled once in onCreate and then changed by the plan, seek bar and option listeners.
 * The request methods send whatever postParams and periodValue hold at the moment of the tap.
 */
public class BuyProductActivity extends RootActivity {

    /**
     * First path segment of the pay and restore requests. It is "ads" unless the type checks in
     * onCreate fall through to the service branch, which sets "services".
     */
    private String endpoint;
    /**
     * Listing slug from the intent. It forms the middle of /{endpoint}/{ad_slug}/pay and /restore
     * and is also sent as item_id in the paid analytics event.
     */
    private String ad_slug;
    /**
     * Taken from productObj "id". It selects the product-specific branch in onCreate and the pay
     * button rules: 23 restores, 34 needs stickers, and 11, 19 and 22 ask for confirmation on
     * vehicle listings.
     */
    private int product_id;
    /**
     * Balance rounded to a whole number by getBalance. It stays 0 until that response arrives, and
     * that is the value passed to the balance screen if it is opened earlier.
     */
    private int balance;
    /**
     * Number of periods being bought. It starts from the product defaults in the switch, then is
     * overwritten by a plan click (the plan duration) or the seek bar (its progress). It is
     * multiplied by amountCost for every amount that is shown or reported.
     */
    private int periodValue;
    /**
     * Price per period from product "amount". Listeners read it only when they fire, so assigning
     * it after the pay button listener is registered still takes effect.
     */
    private int amountCost;
    /**
     * Upper bound of the seek bar. It is only used when the product has no plans.
     */
    private int maxPeriodValue;
    private String productName;
    /**
     * Product "period" value, used as a JSON key in postParams (for example "days": 3). It also
     * picks the money_ and number_of_ string resources and the success message. "one_time" hides
     * the period controls.
     */
    private String periodName;
    private JSONObject productObj;
    /**
     * Request body for pay and restore. onCreate and the listeners add source, color, up_time,
     * paid_sticker, dealer, product_id, the period key, amount and index.
     */
    private JSONObject postParams;
    private TextView period_txt;
    private TextView current_balance_txt;
    private Button pay_btn;
    /**
     * Shown while a pay or restore request is running. It is created before setup so that an
     * automatic doPay at the end of onCreate can use it.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Stays null unless the product has a promo, which is why the state save and restore check it
     * first.
     */
    private WebView youtube_view;
    private boolean isVehicleAd;
    /**
     * When true, buying stickers (product 34) first asks whether to replace the existing ones.
     */
    private boolean isExistingProduct = false;
    /**
     * Receives listing, user, product and balance data and sends the start, pay, abandoned and
     * completed analytics events.
     */
    private final BuyProductViewModel viewModel = new BuyProductViewModel();

    /**
     * Lets the embedded video player go full screen. The player's custom view is laid over the
     * whole decor view, and the earlier system UI flags and orientation are put back when it is
     * hidden.
     */
    private class MyChrome extends WebChromeClient {

        /**
         * A non-null mCustomView means full screen is showing. The other three fields hold what
         * onShowCustomView saved so that onHideCustomView can restore it.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyChrome() {}

        @Override
        public Bitmap getDefaultVideoPoster() {
            // With no full-screen view it returns null; otherwise it decodes a resource id from
            // the app package as the poster bitmap.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            // Clearing the reference before restoring lets the next onShowCustomView take the show
            // path again instead of the hide path.
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView the custom view is gone. The callback is then dropped because it
            // belongs to that single show request.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while already full screen closes the current view instead of
            // stacking another one on top.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            // Saved before anything is changed so that onHideCustomView can put both values back
            // exactly.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Applies a fixed set of system UI visibility flags while the video covers the screen.
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    /**
     * Builds the whole screen in one pass from intent extras and productObj. A JSONException skips
     * the rest of the setup, but the start event after the catch is still sent. The exception is
     * the early return when no plan block matches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate, ahead of any inflation, and wraps the
        // AppCompat delegate so the delegate's view handling still happens together with the icon
        // support.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); //to activate the svg icons
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);
        // Every optional section (colors, auto-up, stickers, promo, plans, cost) already exists in
        // this one layout and is only switched to VISIBLE below.
        setContentViewWithBackButton(R.layout.content_buy_product); //This layout must contain all the other layouts, which are hidden and shown as needed

        setTitle(getResources().getString(R.string.pay));

        // app must be assigned before anything below reads cached maps, the user object or the
        // login state.
        app = (SharedData) getApplication();
        viewModel.setUserId(UtilsExtKt.formatInt(app.getUserId_2()));

        Intent getIntent = getIntent();

        ad_slug = getIntent.getStringExtra("ad_slug");
        viewModel.setListingId(UtilsExtKt.formatInt(getIntent.getStringExtra("ad_id")));
        // When true, the purchase runs at the end of setup without a tap on the pay button.
        boolean doPay = getIntent.getBooleanExtra("doPay", false);
        // type_id defaults to 1, which the type checks treat as a car listing.
        int typeId = getIntent.getIntExtra("type_id",1);
        // Only region ids above 1 are looked up in region_price, so the default 0, or 1, always
        // uses the plain price.
        int region_id = getIntent.getIntExtra("region_id",0);
        // An empty title turns off the vehicle confirmation dialog in the pay button.
        String ad_title = getIntent.hasExtra("ad_title") ? getIntent.getStringExtra("ad_title") : "";
        isExistingProduct = getIntent.hasExtra("isExistingProduct") && getIntent.getBooleanExtra("isExistingProduct", false);

        // Default endpoint. Only the final else of the type checks switches it to "services".
        endpoint = "ads";
        String ad_type_s;
        postParams = new JSONObject();

        try {
            // Every request built here carries source 1.
            postParams.put("source", 1);
            //Take the product from the cached products by product_id, or parse the product passed as JSON
            if(getIntent.hasExtra("product_id") && !getIntent.hasExtra("product")) {
                // Cached products are keyed by the id as a string, so the int extra is converted
                // before the lookup. A missing key leaves productObj unset.
                LinkedHashMap<String, JSONObject> temp = app.getMapData("products");
                if(temp.containsKey(String.valueOf(getIntent.getIntExtra("product_id",0)))) {
                    productObj = temp.get(String.valueOf(getIntent.getIntExtra("product_id",0)));
                }

            } else {
                // Reached when the "product" extra is present, or when neither extra is; the
                // product JSON string is parsed directly.
                productObj = new JSONObject(getIntent.getStringExtra("product"));
            }

            // Type mapping: 1 is car, and ids in the commercial, special machinery and moto arrays
            // get their own types; all of these count as vehicles. Spare parts are "parts" and not
            // a vehicle. Anything else is a service, using the services endpoint. ad_type_s later
            // selects the matching plan block.
            isVehicleAd = false;
            if (typeId == 1) {
                ad_type_s = "car";
                isVehicleAd = true;
            } else if (Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(typeId)) {
                ad_type_s = "commercial";
                isVehicleAd = true;
            } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(typeId)) {
                ad_type_s = "spec";
                isVehicleAd = true;
            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId)) {
                ad_type_s = "parts";
            } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(typeId)) {
                ad_type_s = "moto";
                isVehicleAd = true;
            } else {
                // service_category_id is read as a string and compared with "34". That category
                // becomes "buy", and every other or missing category becomes "service".
                if(getIntent.hasExtra("service_category_id") && getIntent.getStringExtra("service_category_id").equals(String.valueOf(34))) {
                    ad_type_s = "buy";
                } else {
                    ad_type_s = "service";
                }
                endpoint = "services";
            }

            // id, name and period are required keys; a missing one throws and ends the setup here.
            product_id = productObj.getInt("id");
            productName = productObj.getString("name");
            periodName = productObj.getString("period");
            viewModel.setProductId(product_id);

            // Check which product is user going to buy
            switch (product_id) {
                // Each case sets the seek bar range and the starting period count. Some cases also
                // show an extra input whose listener writes into postParams.
                case 1: {
                    maxPeriodValue = 10;
                    periodValue = 3;
                } break;

                // Product 2: choose a color from the cached "ad_color" map. The colors are sent as
                // postParams "color", and the name is shown in color_txt.
                case 2: {
                    maxPeriodValue = 10;
                    periodValue = 5;

                    //Show color selection layout
                    ((LinearLayout) findViewById(R.id.color_Layout)).setVisibility(View.VISIBLE);
                    TextView color_txt = (TextView) findViewById(R.id.color_txt);

                    //RadioButtons are created programmatically because the colors come from the API
                    final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.color_rg);

                    //This hashmap has key - color id and value - JSONObject, containing id, name, color
                    final LinkedHashMap<String, JSONObject> colorsMap = app.getMapData("ad_color");
                    //Create layout params (RadioButton width and height), right margin for each RadioButton
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0,0,15,0);
                    // i only marks the first button. That button is checked at the start so a
                    // color is already in postParams even if the user never taps.
                    int i = 0;
                    for (Map.Entry<String, JSONObject> mapElement : colorsMap.entrySet()) {
                        JSONObject colorObj = mapElement.getValue();
                        RadioButton rb = new RadioButton(BuyProductActivity.this);
                        // The button id equals the color id, which is also the map key, so the
                        // change listener can find the color from the checked id alone.
                        rb.setId(Integer.valueOf(colorObj.getString("id")));
                        rb.setBackgroundColor(Color.parseColor(colorObj.getString("color")));
                        rb.setLayoutParams(params);
                        if (i == 0) {
                            rb.setChecked(true);
                            colorObj = colorsMap.get(String.valueOf(i+1));
                            postParams.put("color", colorObj.getString("color"));
                            color_txt.setText(colorObj.getString("name"));
                        }
                        radioGroup.addView(rb);
                        i++;
                    }

                    // i1 is the checked button id, which is the color id. For example, checking
                    // the button with id 5 stores colorsMap.get("5").
                    radioGroup.setOnCheckedChangeListener((radioGroup1, i1) -> {
                        try {
                            JSONObject colorObj = colorsMap.get(String.valueOf(i1));
                            postParams.put("color", colorObj.getString("color"));
                            color_txt.setText(colorObj.getString("name"));
                        } catch (JSONException ignored) {}
                    });
                    break;
                }

                // Product 3: the user picks a daily time, sent as postParams "up_time".
                case 3: {
                    // Automatic upgrade
                    maxPeriodValue = 4;
                    periodValue = 2;

                    //Show automatic upgrade layout
                    ((LinearLayout) findViewById(R.id.autoup_layout)).setVisibility(View.VISIBLE);
                    TextView choose_time_txt = (TextView) findViewById(R.id.choose_time_txt);
                    TimePicker time_picker = (TimePicker) findViewById(R.id.time_picker_tp);
                    // 24-hour view, so the hour value is 0 to 23 with no AM/PM part.
                    time_picker.setIs24HourView(true);

                    //When time changes, then save value to postParams JSONObject and display it in choose_time_txt TextView
                    time_picker.setOnTimeChangedListener((timePicker, i, i1) -> {
                        try {
                            // Hours are not padded and minutes are padded to two digits: hour 9
                            // and minute 5 give "9:05", and 14 and 30 give "14:30".
                            String str_time = i + ":" + (i1 < 10 ? "0" + i1 : String.valueOf(i1));
                            postParams.put("up_time", str_time);
                            choose_time_txt.setText(str_time);
                        } catch (JSONException ignored) {}
                    });

                    // The picker's current time is stored at once, so up_time is sent even if the
                    // user never changes the picker.
                    int time_hour = time_picker.getCurrentHour();
                    int time_minute = time_picker.getCurrentMinute();
                    String str_time =  time_hour + ":" + (time_minute < 10 ? "0" + time_minute : String.valueOf(time_minute));

                    postParams.put("up_time", str_time);
                } break;

                case 4: {
                    maxPeriodValue = 4;
                    periodValue = 2;
                } break;

                // Product 34: choose paid stickers. There is a single fixed period, and the choice
                // is sent as a JSON array of sticker ids.
                case 34: {
                    maxPeriodValue = 1;
                    periodValue = 1;

                    //Show possible paid stickers to choose
                    ((LinearLayout) findViewById(R.id.paid_stickers_lt)).setVisibility(View.VISIBLE);
                    FlowLayout paid_stickers_fl = (FlowLayout) findViewById(R.id.paid_stickers_fl);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Keys are sticker ids as strings and values are the titles shown on each
                    // sticker view.
                    JSONObject paid_stickers_obj = app.getDataFromHashMap("paid_stickers");
                    Iterator<String> keys = paid_stickers_obj.keys();

                    ArrayList<Integer> sticker_ids_list = new ArrayList<>();
                    while (keys.hasNext()) {
                        String sticker_id_s = keys.next();
                        View paid_sticker_view = inflater.inflate(R.layout.paid_sticker, null);
                        paid_sticker_view.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_12));
                        // The tag carries the sticker id string, which the click listener parses
                        // back to an Integer.
                        paid_sticker_view.setTag(sticker_id_s);
                        TextView title_txt = (TextView) paid_sticker_view.findViewById(R.id.title_txt);
                        title_txt.setTextSize(12f);
                        title_txt.setTextColor(Color.DKGRAY);
                        title_txt.setText(paid_stickers_obj.getString(sticker_id_s));
                        paid_stickers_fl.addView(paid_sticker_view);

                        //When user selects one of the paid stickers, then save the selection to postParams as json array.
                        // At most three stickers can be selected
                        paid_sticker_view.setOnClickListener(v -> {
                            Integer sticker_id_i = Integer.valueOf((String) v.getTag());
                            TextView title_txt1 = (TextView) paid_sticker_view.findViewById(R.id.title_txt);
                            // Tapping a selected sticker deselects it. Tapping an unselected one
                            // selects it only while fewer than three are chosen; otherwise the tap
                            // changes nothing.
                            if (sticker_ids_list.contains(sticker_id_i)) {
                                //Selection canceled
                                v.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_12));
                                title_txt1.setTextColor(Color.DKGRAY);
                                //Delete from ArrayList
                                sticker_ids_list.remove(sticker_ids_list.indexOf(sticker_id_i));
                            } else {
                                if (sticker_ids_list.size() < 3) {
                                    //Sticker selected
                                    v.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_8));
                                    title_txt1.setTextColor(Color.WHITE);
                                    //Add to ArrayList
                                    sticker_ids_list.add(sticker_id_i);
                                }
                            }
                            // postParams is rebuilt from the whole list after each tap. With
                            // nothing selected the key is removed, and the pay button then shows
                            // the select-a-sticker message instead of paying.
                            try {
                                //After adding, save the ArrayList, converted into JSONArray
                                if(sticker_ids_list.size() > 0) {
                                    postParams.put("paid_sticker", new JSONArray(sticker_ids_list));
                                } else {
                                    postParams.remove("paid_sticker");
                                }
                            } catch (JSONException ignored) {}
                        });
                    }

                } break;
                // Products without their own case, including 23 (restore) and 11, 19 and 22, get
                // one period with a maximum of one.
                default: {
                    maxPeriodValue = 1;
                    periodValue = 1;
                } break;
            }

            // Asynchronous: the balance views are filled whenever the response arrives,
            // independent of the setup below.
            getBalance(); //Get user balance to know whether or not user has sufficient funds

            TextView title_txt = (TextView) findViewById(R.id.title_txt); // Set product title
            title_txt.setText(productName);

            // Set product description
            TextView description_txt = (TextView) findViewById(R.id.description_txt);
            String description_str = productObj.getString("htmlDescription");
            // htmlDescription is required. Links inside become clickable through the movement
            // method set next.
            Spanned description_spanned = Html.fromHtml(description_str);
            description_txt.setMovementMethod(LinkMovementMethod.getInstance());
            description_txt.setText(description_spanned);


            // Check if product contains any promo youtube videos for showing them
            if (!productObj.isNull("promo")) {
                // Only when promo is non-null. The video id for the current language is used: "kg"
                // takes the kg entry, and any other language takes the ru entry.
                String youtube_code = null;

                ((LinearLayout) findViewById(R.id.youtube_lt)).setVisibility(View.VISIBLE);
                if (SharedData.language.equals("kg")) {
                    youtube_code = productObj.getJSONObject("promo").getString("kg"); // Get youtube video code to parse it
                } else {
                    youtube_code = productObj.getJSONObject("promo").getString("ru"); // Get youtube video code to parse it
                }
                youtube_view = (WebView) findViewById(R.id.youtube_view);

                // The id is inserted into a YouTube embed iframe 200 pixels high. allowfullscreen
                // lets the player use MyChrome's full-screen path.
                String html = "<!DOCTYPE html><html><body><iframe width=\"100%\" height=\"200\" style=\"border: 0; padding:0px; margin:0px\" src=\"https://www.youtube.com/embed/" + youtube_code + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";

                youtube_view.setWebViewClient(new WebViewClient());
                youtube_view.setWebChromeClient(new MyChrome());
                youtube_view.setBackgroundColor(getResources().getColor(R.color.white));
                WebSettings webSettings = youtube_view.getSettings();
                // The embedded player needs JavaScript to run.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(true);
                // On recreation the page is not reloaded; onRestoreInstanceState brings back the
                // WebView state saved in onSaveInstanceState.
                if (savedInstanceState == null) {
                    youtube_view.loadData(html, "text/html", "utf-8");
                }

                // Show ad image if it was sent when opening this screen
                if (getIntent.hasExtra("ad_image")) {
                    ((LinearLayout) findViewById(R.id.instapromo_lt)).setVisibility(View.VISIBLE);
                    // This block sits inside the promo check, so the listing image only appears
                    // for products that have a promo.
                    ImageView instapromo_badge_img = (ImageView) findViewById(R.id.instapromo_badge_img);
                    // Parts listings get the parts badge, product 11 gets the auto badge, and
                    // everything else gets the main badge. The name is turned into a drawable id
                    // at runtime.
                    String badge_name = "insta_badge_mashina_main";
                    if (ad_type_s.equals("parts")) {
                        badge_name = "insta_badge_mashina_parts";
                    } else if (product_id == 11) {
                        badge_name = "insta_badge_mashina_auto";
                    }
                    instapromo_badge_img.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(badge_name, "drawable", getPackageName())));
                    ImageView instapromo_ad_img = (ImageView) findViewById(R.id.instapromo_ad_img);
                    // The night or day placeholder is used both while loading and if the image
                    // fails to load.
                    int placeholder = Utilities.isNightMode(this) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
                    Ion.with(instapromo_ad_img)
                            .placeholder(placeholder)
                            .error(placeholder)
                            .load(getIntent.getStringExtra("ad_image"));
                }
            }

            pay_btn = (Button) findViewById(R.id.pay_btn);

            // Pay button: restore, confirm or pay directly, or ask to log in
            pay_btn.setOnClickListener(view -> { // buy the product
                // The reported amount is amountCost * periodValue at the moment of the tap, so it
                // follows the latest plan or seek bar choice.
                viewModel.sendPayEvent(amountCost * periodValue);
                if(app.isLoggedIn) {
                    // Restore skips every confirmation and sticker check and goes straight to the
                    // /restore request.
                    if(product_id == 23) { //if user trying to buy 'Restore' service, then send this request: {endpoint}/{ad_slug}/restore
                        doRestoreAd();
                    } else {
                        // Confirmation is asked only for vehicle listings with a known title that
                        // are buying product 22, 19 or 11. Cancel sends an abandoned event and
                        // pays nothing.
                        if(isVehicleAd && !ad_title.isEmpty() && (product_id == 22 || product_id == 19 || product_id == 11)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                            builder.setMessage(Html.fromHtml(getResources().getString(R.string.you_are_connecting_product_for, productName, ad_title))).setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.pay), (dialog, id) -> doPay())
                                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                                        dialog.dismiss();
                                        viewModel.sendAbandonedEvent(amountCost * periodValue);
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if(product_id == 34) {
                            // postParams holds paid_sticker only while at least one sticker is
                            // selected, so an empty choice stops here with a failed event and a
                            // dialog.
                            if(!postParams.has("paid_sticker")) {
                                String errorMessage = getResources().getString(R.string.please_select_one_sticker);
                                viewModel.sendFailedCompletedEvent(amountCost * periodValue, CashoutAdPromoErrorType.UNKNOWN_ERROR, null, errorMessage);
                                Utilities.showDialog(this, errorMessage);
                            } else {
                                // With stickers already bought, the user must confirm replacing
                                // them before doPay runs.
                                if(isExistingProduct) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                                    builder.setMessage(Html.fromHtml(getResources().getString(R.string.override_paid_stickers))).setCancelable(true)
                                            .setPositiveButton(getResources().getString(R.string.replace), (dialog, id) -> doPay())
                                            .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                                                dialog.dismiss();
                                                viewModel.sendAbandonedEvent(amountCost * periodValue);
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    doPay();
                                }
                            }
                        } else {
                            doPay();
                        }
                    }
                } else {
                    // Logged-out users are sent to login instead of paying, and this screen stays
                    // open underneath.
                    viewModel.sendAbandonedEvent(amountCost * periodValue);
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("entry_point", "entry_listing_paid_services");
                    startActivity(intent);
                }
            });

            //Check if user is dealer
            JSONObject user_obj = app.getUserObject();
            // Dealer status 1 marks the request as a dealer purchase and later switches plan
            // prices to dealer_price where one is listed.
            if(user_obj != null && user_obj.has("dealer")) {
                if(user_obj.getJSONObject("dealer").getInt("status") == 1) {
                    postParams.put("dealer", 1);
                }
            }

            // Example: amount 50 with product 1 (periodValue 3) and period "days" gives days=3 and
            // amount "150". A plan click or the seek bar later overwrites these through
            // setAmountValue.
            amountCost = productObj.getInt("amount");
            postParams.put("product_id", product_id); //Prepare basic post params
            postParams.put(periodName, periodValue);
            postParams.put("amount", String.valueOf(amountCost * periodValue));

            // Opens the top-up screen with the rounded balance known so far, which is 0 if
            // getBalance has not answered yet.
            LinearLayout addbalance_btn = (LinearLayout) findViewById(R.id.balance_layout); // Add money click listener

            addbalance_btn.setOnClickListener(view -> { //go to Add Money screen
                viewModel.sendAddBalanceClickEvent();
                Intent intent = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                intent.putExtra("entry_point", EntryPoints.BUY_PRODUCT.name().toLowerCase());
                intent.putExtra("balance", balance);
                startActivity(intent);
            });

            //Set pay button text and, if passed, show until which date this product is bought
            if(!app.isLoggedIn) {
                // The label uses the product default total; a preselected plan or seek bar change
                // replaces it through setAmountValue.
                pay_btn.setText(getResources().getString(R.string.login_and_pay, amountCost * periodValue));
            } else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, amountCost * periodValue));

                // The bought-until date is shown only to logged-in users, and only when the extra
                // is non-empty.
                String date_until = getIntent.getStringExtra("date_until");
                if (date_until != null && !date_until.isEmpty()) {
                    ((TextView) findViewById(R.id.date_txt)).setText(getResources().getString(R.string.service_bought_until, date_until));
                }
            }

            //Show product plans depending on ad type (car, moto, parts etc.) and selected region
            int final_price_i;
            // Plans branch: priced options per listing type replace the seek bar.
            if(productObj.has("plans") && !productObj.isNull("plans") && productObj.getJSONArray("plans").length() > 0) {
                JSONArray plans_arr = productObj.getJSONArray("plans");
                JSONObject plan_obj = null;
                // The last plan block whose type equals ad_type_s is used, since the loop does not
                // stop at a match.
                for(int j = 0; j < plans_arr.length();j++) {
                    JSONObject plan_object = plans_arr.getJSONObject(j);
                    if(plan_object.getString("type").equals(ad_type_s)) {
                        plan_obj = plan_object;
                    }
                }

                // When no block matches this listing type, onCreate ends here. That means no plan
                // list, no automatic doPay and no start event.
                if (plan_obj == null) {
                    return;
                }

                // The block's own description replaces the product htmlDescription set earlier.
                description_txt.setText(Html.fromHtml(plan_obj.getString("description")));
                JSONArray price_arr = plan_obj.getJSONArray("plans");
                LinearLayout plans_layout = (LinearLayout) findViewById(R.id.plans_layout);
                plans_layout.setVisibility(View.VISIBLE);

                LayoutInflater inflater_MagicLayoutDoesntWork = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ArrayList<RadioButton> radioButtons = new ArrayList<>();

                //Price of the first plan, used for the crossed-out full price of longer plans
                if(region_id > 1 && price_arr.getJSONObject(0).has("region_price") && price_arr.getJSONObject(0).getJSONObject("region_price").has(String.valueOf(region_id))){
                    // The reference price is the first plan's price: the regional price when
                    // region_id is above 1 and listed, otherwise "price", then dealer_price for
                    // active dealers. Example: a first plan of 100 makes a 7-day plan show 700
                    // crossed out.
                    final_price_i = price_arr.getJSONObject(0).getJSONObject("region_price").getInt(String.valueOf(region_id));
                }else{
                    final_price_i = price_arr.getJSONObject(0).getInt("price");
                }

                // Dealer pricing wins over the regional price whenever both apply.
                if(user_obj != null && user_obj.has("dealer")) {
                    if(user_obj.getJSONObject("dealer").getInt("status") == 1 && price_arr.getJSONObject(0).has("dealer_price")) {
                        final_price_i = price_arr.getJSONObject(0).getInt("dealer_price");
                    }
                }

                View default_first_plan_view = null;
                // One radio row per price entry, added to plans_layout in array order.
                for (int j = 0; j < price_arr.length(); j++) {
                    final JSONObject price_obj = price_arr.getJSONObject(j);

                    final View time_price_view = inflater_MagicLayoutDoesntWork.inflate(R.layout.row_type_product_plan_radio, null);
                    plans_layout.addView(time_price_view);

                    // Only the first plan's title, when non-empty, fills the shared plan title
                    // view.
                    if(j == 0) {
                        if(price_obj.has("title") && !price_obj.getString("title").isEmpty()) {
                            TextView plan_title_txt = (TextView) findViewById(R.id.plan_title_txt);
                            plan_title_txt.setText(price_obj.getString("title"));
                        }
                    }

                    RadioButton duration_rb = (RadioButton) time_price_view.findViewById(R.id.duration_rb);
                    int duration = price_obj.getInt("duration");
                    // The radio id is set to the duration so the click listener can find this
                    // button again from the duration.
                    duration_rb.setId(duration);

                    String description;
                    // A missing or empty description falls back to a pluralized day count for the
                    // duration.
                    if(price_obj.has("description") && !price_obj.getString("description").isEmpty()) {
                        description = price_obj.getString("description");
                    } else {
                        description = getResources().getQuantityString(R.plurals.number_of_days, duration, duration);
                    }

                    //If it is RadioButton, which is money for one_time, it does not require any text and it should be aligned to top left of the container
                    if(periodName.equals("one_time") && price_arr.length() == 1) {
                        // A single one_time plan needs no label. Its button gets weight 0 and wrap
                        // size so it sits at the start of the row.
                        duration_rb.setText("");
                        LinearLayout.LayoutParams rb_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
                        duration_rb.setLayoutParams(rb_layout_params);
                    } else {
                        duration_rb.setText(description);
                    }

                    int plan_price_i;
                    // Same price order as the reference price: regional when region_id is above 1
                    // and listed, otherwise "price", then overridden by dealer_price for active
                    // dealers.
                    if(region_id > 1 && price_obj.has("region_price") && price_obj.getJSONObject("region_price").has(String.valueOf(region_id))){
                        plan_price_i = price_obj.getJSONObject("region_price").getInt(String.valueOf(region_id));
                    } else{
                        plan_price_i = price_obj.getInt("price");
                    }

                    if(user_obj != null && user_obj.has("dealer")) {
                        if(user_obj.getJSONObject("dealer").getInt("status") == 1 && price_obj.has("dealer_price")) {
                            plan_price_i = price_obj.getInt("dealer_price");
                        }
                    }

                    String price_s = plan_price_i + " " + getResources().getString(R.string.edinits);

                    // The tag holds the plan's total price. The click handler passes it unchanged
                    // as the amount: for example, price 500 with duration 7 sends amount "500" and
                    // period "7", not 3500.
                    time_price_view.setTag(plan_price_i);

                    radioButtons.add(duration_rb);

                    // The plan's position in price_arr, sent as "index" when this row is chosen.
                    final int final_j = j;
                    // Clicking a row unchecks every button in the plan list, then checks this
                    // row's button. It records its label as the product option and updates
                    // periodValue, the amount and the index.
                    time_price_view.setOnClickListener(view -> {
                        try {
                            for (RadioButton rb: radioButtons) {
                                rb.setChecked(false);
                            }
                            int duration1 = price_obj.getInt("duration");
                            periodValue = duration1;
                            // The button is looked up through an id resource named after the
                            // duration, resolved at runtime.
                            RadioButton pressed_rb = view.findViewById(getResources().getIdentifier(String.valueOf(duration1), "id", getPackageName()));
                            pressed_rb.setChecked(true);
                            viewModel.setProductOption(pressed_rb.getText().toString());
                            setAmountValue((int) view.getTag(), duration1, final_j); //set amount value for button text
                        } catch (JSONException ignored) {}
                    });

                    // If several plans have default 1, the last of them is the one clicked after
                    // the loop.
                    if(price_obj.getInt("default") == 1) default_first_plan_view = time_price_view;

                    // Plans longer than one period show a crossed-out full price: the plan
                    // description if one is set, otherwise the reference price times the duration.
                    if(price_obj.getInt("duration") > 1) {
                        if(price_obj.has("description") && !price_obj.getString("description").isEmpty()) {
                            description = price_obj.getString("description");
                        } else {
                            description = (final_price_i * price_obj.getInt("duration")) + " " + getResources().getString(R.string.edinits);
                        }
                        TextView price_discount_txt = (TextView) time_price_view.findViewById(R.id.price_discount_txt);
                        price_discount_txt.setPaintFlags(price_discount_txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        price_discount_txt.setText(description);
                        price_discount_txt.setVisibility(View.VISIBLE);
                    }

                    TextView price_default_txt = (TextView) time_price_view.findViewById(R.id.price_default_txt);
                    price_default_txt.setText(price_s);
                }
                // Without a default plan nothing is preselected, and postParams keeps the product
                // amount and period set earlier.
                if(default_first_plan_view != null) { //Call callOnClick listener of the default plan view, to set default price and plan
                    default_first_plan_view.callOnClick();
                }
            } else {
                // No plans: a single cost line, plus a period seek bar unless the product is
                // one_time.
                LinearLayout cost_layout = (LinearLayout) findViewById(R.id.cost_layout);
                cost_layout.setVisibility(View.VISIBLE);
                TextView cost_txt = cost_layout.findViewById(R.id.cost_txt);
                final LinearLayout amount_days_layout = (LinearLayout) findViewById(R.id.amount_days_layout);

                // one_time hides the period controls; the cost is the product amount in plain
                // units.
                if(periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    cost_txt.setText(amountCost + " " + getResources().getString(R.string.edinits));
                } else {
                    //Show text about specific cost of this product in the selected currency
                    cost_txt.setText(amountCost + " " + Utilities.getStringByIdName(this, "money_" + periodName));

                    //Show text about how much this product costs per day/week
                    TextView costPeriod_txt = (TextView) findViewById(R.id.costPeriod_txt);
                    costPeriod_txt.setText(Utilities.getStringByIdName(this, "number_of_" + periodName));

                    // Shows the starting period count, which the seek bar listener keeps in step.
                    period_txt = (TextView) findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));

                    SeekBar cost_seekbar = (SeekBar) findViewById(R.id.cost_seekbar);

                    //After the seekbar is laid out, set its maximum value and progress
                    cost_seekbar.post(() -> {
                        // Posted so the maximum and progress are applied after the bar is laid
                        // out. The listener is attached afterwards, so setting the initial
                        // progress does not call setAmountValue.
                        cost_seekbar.setMax(maxPeriodValue);
                        cost_seekbar.setProgress(periodValue);

                        //Update period and amount when progress changes
                        cost_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Progress 0 is pushed back to 1, which calls this method again
                                // with value 1, so the bar cannot stay on zero periods.
                                if (value < 1) {
                                    seekBar.setProgress(1);
                                } else {
                                    periodValue = value; //Here change periodValue variable and number of units text message
                                    period_txt.setText(String.valueOf(periodValue));
                                    // Example: amountCost 50 and progress 4 give amount "200" and
                                    // period 4. The index is 0 because no plan list is in use.
                                    setAmountValue(amountCost * value, periodValue, 0);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}

                        });
                    });
                }
            }

            //Check in intent extra data whether doPay() should be executed without clicking on pay_btn
            if(doPay) {
                // Runs after postParams and the amounts are complete. The request is only issued
                // here; its result arrives later through the handler.
                doPay();
            }

        } catch (JSONException ignored) {}

        // Outside the try, so it is still sent after a JSONException in the setup above.
        viewModel.sendStartEvent();
    }

    /**
     * 1) Sets 'Pay' button text depending on the amount value.
     * 2) Changes amount value and number of days/weeks properties in the json
     * @param amount_value - amount value
     * @param period_value - number of days/weeks (seek bar progress value)
     * @param index - index of the selected plan
     */
    private void setAmountValue(int amount_value, int period_value, int index) {
        // Called by plan clicks (plan total price) and the seek bar (price times periods). It
        // keeps the button label and the request fields in step.
        if(app.isLoggedIn) {
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, amount_value));
        } else {
            pay_btn.setText(getResources().getString(R.string.login_and_pay, amount_value));
        }

        try {
            // The period count is stored as a string here, while onCreate first stored it as a
            // number under the same key.
            postParams.put(periodName, String.valueOf(period_value));
            postParams.put("amount", String.valueOf(amount_value));
            postParams.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get current user balance and show it on the screen
     */
    private void getBalance() {
        // Authenticated GET of /self/balance. Only a JSON object with outcome "success" updates
        // the screen; failures and array replies leave the balance views unchanged.
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String real_balance = response.getJSONObject("data").getString("balance");

                        // Rounded to the nearest whole number: "12.6" becomes 13 and "0.4" becomes
                        // 0, which counts as empty below.
                        balance = Math.round(Float.parseFloat(real_balance)); //Rounded balance value

                        viewModel.setCurrentBalance(UtilsExtKt.formatDouble(real_balance));

                        current_balance_txt = (TextView) BuyProductActivity.this.findViewById(R.id.balance_txt);
                        current_balance_txt.setText(balance + " " + getResources().getString(R.string.edinits));

                        // Only a rounded balance of exactly zero shows the not-enough-funds note.
                        // A balance that is simply below the price does not.
                        if (balance == 0) {
                            TextView not_sufficient_funds_txt = (TextView) findViewById(R.id.not_sufficient_funds_txt);
                            not_sufficient_funds_txt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject response) {

            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * Close this activity and return to the previous screen with success
     */
    private void doReturn(String message) {
        // The dialog cannot be cancelled, so OK is the only way out. It returns product_id and
        // doRefresh to the caller with RESULT_OK and finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("product_id",product_id);
                    returnIntent.putExtra("doRefresh", true);
                    BuyProductActivity.this.setResult(RESULT_OK, returnIntent);
                    progressDialog.dismiss();
                    BuyProductActivity.this.finish();
                });
        AlertDialog alert = builder.create();
        // If showing the dialog throws, the exception is dropped and no result is set.
        try {
            alert.show();
        } catch (Exception ignored) {}
    }

    /**
     * Logs the paid event, shows progress, and POSTs postParams to the pay endpoint. Success goes
     * through doReturn, and each failure path shows a dialog and reports a failed completed event.
     */
    private void doPay() {
        //Log the payment event
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_id", ad_slug);
        // The analytics item_name is a fixed text followed by the product name.
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();

        // Example path for a car listing: /ads/{ad_slug}/pay. The body is postParams as it stands
        // at this moment.
        ApiRestClient.postJsonBody(BuyProductActivity.this, "/" + endpoint + "/" + ad_slug + "/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    // A 2xx reply without outcome "success" only hides the progress dialog; no
                    // event is sent and no message is shown.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject objData = response.getJSONObject("data");
                        String message;

                        // The server's message wins. Otherwise the text is chosen by periodName
                        // and pluralized by periodValue for days and weeks; any other period gets
                        // the generic activated message.
                        if(objData != null && objData.has("message") && !objData.getString("message").isEmpty()) {
                            message = objData.getString("message");
                        } else {
                            if(periodName.equals("days")) {
                                message = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue, productName, periodValue);
                            } else if(periodName.equals("weeks")) {
                                message = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue, productName, periodValue);
                            } else {
                                message = getResources().getString(R.string.thank_you_service_has_been_activated, productName);
                            }
                        }

                        viewModel.sendSuccessCompletedEvent(amountCost * periodValue);
                        doReturn(message); //close this activity and return success
                    }
                } catch (JSONException e) {
                    String error = "Invalid API response structure: failed to parse cashout pay success response. Error: " + e.getMessage();
                    viewModel.sendFailedCompletedEvent(amountCost * periodValue, CashoutAdPromoErrorType.UNKNOWN_ERROR, null, error);
                }
                // Runs even after doReturn; the progress dialog is dismissed again in doReturn's
                // OK handler.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                // An array body counts as a failed purchase for analytics, but the user sees no
                // dialog.
                String error = "Invalid API response structure: expected JSONObject but received JSONArray in cashout pay response.";
                viewModel.sendFailedCompletedEvent(amountCost * periodValue, CashoutAdPromoErrorType.UNKNOWN_ERROR, null, error);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject response) {
                // Failure with a JSON body: the failed event is sent first, and then a message is
                // chosen from the body.
                String error = "Cashout pay request failed: server returned error response. Error: " + t.getMessage();
                viewModel.sendFailedCompletedEvent(amountCost * periodValue, CashoutAdPromoErrorType.UNKNOWN_ERROR, null, error);
                try {
                    // Only a body whose outcome is "error" yields a server message. A missing
                    // outcome throws and lands in the catch, which shows the same generic retry
                    // text as the else branch.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject errObj = response.getJSONObject("data");
                        String user_message;
                        if (errObj!=null && errObj.has("user_message")) {
                            user_message = errObj.getString("user_message");
                        } else {
                            user_message = getResources().getString(R.string.error_message_try_again);
                        }
                        //If user has no enough money
                        if(errObj.has("code") && errObj.getInt("code") == 150004) {
                            Utilities.showFillBalanceDialog(BuyProductActivity.this, user_message, EntryPoints.BUY_PRODUCT);
                        } else {
                            Utilities.showDialog(BuyProductActivity.this, user_message);
                        }
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                // Network or non-JSON failure: a failed event plus the generic retry dialog.
                String error = "Cashout pay request failed: network or unexpected client error. Error: " + t.getMessage();
                viewModel.sendFailedCompletedEvent(amountCost * periodValue, CashoutAdPromoErrorType.UNKNOWN_ERROR, null, error);
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

        });
    }

    /**
     * Uses the same body and endpoint as doPay but POSTs to /restore. On success the screen closes
     * at once with RESULT_OK and doRefresh and no message dialog, and no completed analytics
     * events are sent.
     */
    private void doRestoreAd() {
        //Log the payment event
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_id", ad_slug);
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + productName);
        // Logged under the same product_paid event and text as a payment.
        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();

        ApiRestClient.postJsonBody(BuyProductActivity.this, "/" + endpoint + "/" + ad_slug + "/restore", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    // Only outcome "success" finishes the screen; any other 2xx object just hides
                    // the progress dialog.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("product_id",product_id);
                        returnIntent.putExtra("doRefresh", true);
                        BuyProductActivity.this.setResult(RESULT_OK, returnIntent);
                        progressDialog.dismiss();
                        BuyProductActivity.this.finish();
                    }
                } catch (JSONException ignored) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject response) {
                try {
                    // Same error handling as doPay, including the top-up dialog for code 150004,
                    // but no failed analytics event.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject errObj = response.getJSONObject("data");
                        String user_message;
                        if (errObj!=null && errObj.has("user_message")) {
                            user_message = errObj.getString("user_message");
                        } else {
                            user_message = getResources().getString(R.string.error_message_try_again);
                        }
                        //If user has no enough money
                        if(errObj.has("code") && errObj.getInt("code") == 150004) {
                            Utilities.showFillBalanceDialog(BuyProductActivity.this, user_message, EntryPoints.BUY_PRODUCT);
                        } else {
                            Utilities.showDialog(BuyProductActivity.this, user_message);
                        }
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException ignored) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                // Network or non-JSON failure shows only the generic retry dialog.
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the product name as the current analytics screen each time the screen comes back
        // to the foreground.
        mFirebaseAnalytics.setCurrentScreen(BuyProductActivity.this, productName, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the promo WebView state is saved, and only when a promo was shown.
        if (youtube_view != null) {
            youtube_view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Pairs with the savedInstanceState check in onCreate, which skips loadData so this
        // restored state is kept.
        if (youtube_view != null) {
            youtube_view.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        // The abandoned event carries a null amount here, while the other abandoned events pass
        // amountCost * periodValue.
        viewModel.sendAbandonedEvent(null);
        super.onBackPressed();
    }
}
