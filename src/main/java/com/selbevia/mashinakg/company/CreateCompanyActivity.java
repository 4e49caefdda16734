/*
 * Lets a logged-in user choose a paid business plan on a web page, then either pays for it
 * directly or first creates the company through a native form and pays afterwards. onCreate checks
 * the session and phone list and loads the promo page into the WebView. The WebViewClient
 * intercepts plan links, reads the plan and duration, and checks the price against the user's
 * balance. When no dealer_id came in the intent, the form built by init (which runs only after
 * self info loads) is shown. Row events from the adapter and the bottom sheet fill postParams, and
 * submitAd posts it, then runs uploadLogo, uploadBanner, submitComplete and doPay in turn. The
 * plan fields and postPayParams are shared across these steps, and each outcome is reported
 * through viewModel.
 */
package com.selbevia.mashinakg.company;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.analytics.events.cashout_biz.CashoutBizErrorType;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.presentation.CashoutBizViewModel;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.utils.ComposeUtilsKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCompanyActivity extends RootActivity implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
    /**
     * Item key of the extra-settings switch row; onItemClick compares a switch's key with it to
     * decide whether the switch shows or hides the extra fields.
     */
    private final String EXTRA_SETTINGS_KEY = "extra_settings";
    /**
     * Keys of the rows whose visibility follows the extra-settings switch: toggleFields shows them
     * when it is on and hides them when it is off.
     */
    private final List<String> extraSettingsFields
            = new ArrayList<>(Arrays.asList("banner", "address", "website", "instagram", "facebook", "youtube", "autoup_time", "email", "welcome_message"));
    private RecyclerView mRecyclerView;
    private RecycleItemObjHashListAdapter postAdAdapter;
    private Activity activity;
    /**
     * Request body for POST /dealer. Row edits write into it under the row key, plus the fixed
     * "source" entry and the derived "phones" and "is_autoup" entries.
     */
    public JSONObject postParams;
    /**
     * Insertion order is the order the adapter receives, so isValideToSubmit uses a running index
     * over this map as a row position.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Holds the image view of the logo row once it is tapped; a non-null value makes the submit
     * chain upload a logo.
     */
    private ImageView userImage_img;
    /**
     * Remembers which image row opened the picker, so the picker can be reopened for the same row
     * after a permission grant.
     */
    private int imgType;
    /**
     * During init it briefly holds the account's phones; afterwards it holds only the numbers
     * switched on. Submitting needs at least one.
     */
    private List<String> phonesList;
    /**
     * Running counter that names phone rows "phone_0", "phone_1" and so on. addPhone reads it, so
     * it must be advanced between calls.
     */
    private int phoneKey;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private  WebView webView;
    /**
     * Taken from the intent. A positive value means the company already exists, and a plan choice
     * pays at once without the form.
     */
    private int dealer_id = 0;
    /**
     * Set at the end of init. Plan links are swallowed while it is still null, so no payment flow
     * can start before the form exists.
     */
    private JSONObject userObject;
    private final CashoutBizViewModel viewModel = new CashoutBizViewModel();

    private Integer userId = null;
    /**
     * The current plan passed in the intent. It is compared with the chosen plan to set
     * productNew.
     */
    private int oldProductId = 0;
    private boolean dealerActive = false;
    private boolean productNew = false;
    /**
     * Chosen plan id, duration and price. They are filled from the clicked URL and the products
     * data, and every analytics event carries them.
     */
    private int product_id = 0;
    private int duration = 0;
    private int planPrice = 0;
    /**
     * Body of the pay request, holding "amount" and "product_id". It is filled when a plan is
     * chosen and sent later by doPay.
     */
    private JSONObject postPayParams;
    private CustomProgressDialog
            progressDialog;
    private ImageView bannerImage_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before super.onCreate inflates anything, because a
        // LayoutInflater accepts a factory only once.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_create_company, false);
        setTitle(getResources().getString(R.string.choose_plan));
        userId = ComposeUtilsKt.stringToInt(app.getUserId_2(), null);

        // Sent before the login check, so every opening is counted, including those that end in
        // the login redirect.
        viewModel.sendStartEvent(
                userId,
                dealerActive
        );
        // Without a session the screen reports an unauthorized failure, opens login and returns,
        // so no WebView or listener is set up.
        if (!SharedData.isLoggedIn) {
            viewModel.sendFailureCompletedEvent(
                    userId,
                    dealerActive,
                    product_id,
                    productNew,
                    String.valueOf(duration),
                    planPrice,
                    true,
                    CashoutBizErrorType.UNAUTHORIZE_ERROR,
                    null,
                    null
            );
            Utilities.openLoginPage(this, "entry_autobusiness_plans");
            finish();
            return;
        }
        // The listener is registered before getSelfInfo so the result reaches this activity. init
        // runs from that callback, which means the form does not exist until self info arrives.
        // onDestroy removes the registration.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
        activity = this;
        // A company needs at least one phone. With none on the account, the screen reports the
        // failure, shows a toast and finishes.
        if (app.getPhones().size() < 1) {
            viewModel.sendFailureCompletedEvent(
                    userId,
                    dealerActive,
                    product_id,
                    productNew,
                    String.valueOf(duration),
                    planPrice,
                    true,
                    CashoutBizErrorType.EMPTY_PHONE_ERROR,
                    null,
                    null
            );
            Utilities.showToastMsg(activity, getResources().getString(R.string.add_phone_to_create_company));
            finish();
        }
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        postPayParams = new JSONObject();
        // These headers go only with the first page load and carry the session token, so the promo
        // page is served for this user.
        HashMap<String, String> headers_bge = new HashMap<>();
        headers_bge.put("Authorization", "Bearer " + SharedData.token);

        webView = (WebView) findViewById(R.id.webView);
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // handle navigation events
        webView.setWebViewClient(new WebViewClient() {
            // Only URLs containing business-add or business-edit that also have both the plan and
            // duration query parameters are handled. For example,
            // ".../business-add?plan=3&duration=30" sets product_id 3 and duration 30. Returning
            // true stops the WebView from navigating; the final return false lets any other link
            // load normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if(url.contains("business-add") || url.contains("business-edit")) {
                    if(uri.getQueryParameterNames().contains("plan") && uri.getQueryParameterNames().contains("duration")) {
                        // Before init has finished, a plan click is consumed and does nothing.
                        if (userObject == null) {
                            return true;
                        }
                        product_id = Integer.valueOf(uri.getQueryParameter("plan"));
                        duration = Integer.valueOf(uri.getQueryParameter("duration"));
                        // True when the chosen plan differs from the current plan in the intent.
                        // With current plan 5 and chosen plan 5 it is false.
                        productNew = oldProductId != product_id;
                        // Products are keyed by the id as a string. An unknown id skips the whole
                        // block, and the link then loads in the WebView.
                        LinkedHashMap<String, JSONObject> products = app.getMapData("products");
                        if(products.containsKey(String.valueOf(product_id))) {
                            try {
                                JSONObject prod = products.get(String.valueOf(product_id));
                                int balance = userObject.getInt("balance");
                                JSONArray plans = prod.getJSONArray("plans");
                                // Picks the plan entry whose "duration" equals the chosen
                                // duration, and takes its price as planPrice.
                                JSONObject planObj = Utilities.findObjByIdAndKeyFromJSON(plans,  duration, "duration");
                                planPrice = planObj.getInt("price");
                                viewModel.sendPayEvent(
                                        userId,
                                        dealerActive,
                                        product_id,
                                        productNew,
                                        String.valueOf(duration),
                                        planPrice
                                );
                                // The pay body is filled here for both paths, because the form
                                // path sends it only after the company has been created.
                                postPayParams.put("amount", planPrice);
                                postPayParams.put("product_id", product_id);
                                // Price and balance are compared. With balance 400 and price 500
                                // the user gets the top-up dialog and stays on the page; a price
                                // equal to the balance is allowed.
                                if(planPrice > balance) { // balance is not enough
                                    viewModel.sendFailureCompletedEvent(
                                            userId,
                                            dealerActive,
                                            product_id,
                                            productNew,
                                            String.valueOf(duration),
                                            planPrice,
                                            true,
                                            CashoutBizErrorType.NOT_ENOUGH_MONEY_ERROR,
                                            null,
                                            null
                                    );
                                    String msg = getResources().getString(
                                            R.string.not_enough_balance_to_buy,
                                            balance,
                                            prod.getString("name"),
                                            duration,
                                            planPrice
                                    );
                                    Utilities.showFillBalanceDialog(
                                            CreateCompanyActivity.this,
                                            msg,
                                            EntryPoints.CREATE_COMPANY
                                    );
                                    return true;
                                } else {
                                    // With no company yet, the page is swapped for the form, whose
                                    // submit chain pays at the end. With an existing company,
                                    // payment starts at once.
                                    if(dealer_id <= 0) {
                                        // Relies on items and postAdAdapter from init. That holds
                                        // here, because userObject is non-null only after init has
                                        // finished.
                                        toggleWelcomeMsgItem(product_id);
                                        webView.setVisibility(View.GONE);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                        setTitle(getResources().getString(R.string.create_company));
                                    } else {
                                        doPay(dealer_id);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed product or plan is only reported. Execution then
                                // reaches return false, so the page keeps navigating.
                                viewModel.sendFailureCompletedEvent(
                                        userId,
                                        dealerActive,
                                        product_id,
                                        productNew,
                                        String.valueOf(duration),
                                        planPrice,
                                        true,
                                        CashoutBizErrorType.JSON_PARSE_ERROR,
                                        null,
                                        null
                                );
                            }
                        }
                    }
                }
                return false;
            }
            @Override
            public void onLoadResource (WebView view, String url) {
            }
            public void onPageFinished(WebView view, String url) {}
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        // Builds the promo URL. Russian needs no language segment. For language "en" in night mode
        // the result is SITE_MOBILE_URL + "/en/business/promo?app_view=1&isDark=1".
        boolean isNightMode = Utilities.isNightMode(getApplicationContext());
        String darkMode = "";
        if(isNightMode) {
            darkMode = "&isDark=1";
        }
        String langPath = "";
        if(!SharedData.language.equals("ru")) {
            langPath = "/" + SharedData.language;
        }
        Intent intent = getIntent();
        String url = BuildConfig.SITE_MOBILE_URL + langPath + "/business/promo?app_view=1" + darkMode;
        if (intent.hasExtra("plan_id")) {
            // The default 5 is used only when the extra exists but is not an int, since hasExtra
            // has already passed.
            oldProductId = intent.getIntExtra("plan_id", 5);
            url += "&current_plan=" + oldProductId;
        }
        if(intent.hasExtra("name")){
            // The company name is encoded so spaces and symbols survive inside the query.
            url+="&business_name="+Uri.encode(intent.getStringExtra("name"));
        }
        if(intent.hasExtra("dealer_id")) {
            // dealerActive tells analytics whether the flow concerns an existing company.
            dealer_id = intent.getIntExtra("dealer_id", 0);
            dealerActive = dealer_id > 0;
        }
        webView.loadUrl(url, headers_bge);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setContentViewWithCloseButton(int layoutResId, boolean isTitleCentered) {
        super.setContentViewWithCloseButton(layoutResId, isTitleCentered);
        toolbar.setNavigationOnClickListener(v -> {
            viewModel.sendAbandonedEvent(
                    userId,
                    dealerActive,
                    product_id,
                    productNew,
                    String.valueOf(duration),
                    planPrice
            );
            finish();
        });
    }

    @Override
    public void onSelfInfoLoaded(JSONObject object) {
        // userId is read again because the freshly loaded self info may now supply an id that was
        // missing in onCreate.
        userId = ComposeUtilsKt.stringToInt(app.getUserId_2(), null);
        init();
    }
    /**
     * Builds the form rows in display order, wires the RecyclerView, and finally stores
     * userObject, which marks the form as ready. A JSONException from the first put is only
     * logged, and the form is then left unbuilt.
     */
    private void init() {
        try {
            postParams = new JSONObject();
            // Sent with every creation request.
            postParams.put("source", 1);
            activity = this;
            items = new LinkedHashMap<>();
            items.put(
                    "logo",
                    new ItemObj(
                            getResources().getString(R.string.company_logo),
                            "",
                            39,
                            "logo",
                            true,
                            true,
                            -1
                    )
            );
            items.put(
                    "name",
                    new ItemObj(
                            getResources().getString(R.string.company_title),
                            "",
                            10,
                            "name",
                            true,
                            true,
                            -1
                    )
            );
            items.put(
                    "description",
                    new ItemObj(
                            getResources().getString(R.string.about_company),
                            "",
                            41,
                            "description",
                            true,
                            true,
                            -1
                    )
            );

            items.put(
                    "phone_header",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.phone),
                            0,
                            "phone_header",
                            true,
                            false,
                            -1
                    )
            );
            phoneKey = 0;
            phonesList = app.getPhones();
            // Adds one switch row per account phone. Every row starts switched off, so the user
            // must turn at least one on before submitting.
            while (phoneKey < phonesList.size()) {
                addPhone(phonesList.get(phoneKey));
                phoneKey++;
            }
            // A new empty list replaces the account list, so from here on it tracks only the
            // numbers switched on and the account's own list is never changed.
            phonesList = new ArrayList<>();

            items.put(
                    "space",
                    new ItemObj(
                            "",
                            "",
                            0,
                            "space",
                            true,
                            false,
                            -1
                    )
            );
            // Switch row for the extra settings. Its item key is EXTRA_SETTINGS_KEY, which
            // onItemClick checks to show or hide the fields listed in extraSettingsFields.
            items.put(
                    "negotiable",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.extra_settings),
                            7,
                            EXTRA_SETTINGS_KEY,
                            true,
                            false,
                            -1
                    )
            );
            ItemObj bannerItem = new ItemObj(
                    getResources().getString(R.string.ad_cover),
                    "",
                    40,
                    "banner",
                    true,
                    false,
                    -1
            );
            // Extra rows start hidden. Hidden rows are skipped by the required-field check, and
            // their empty values are dropped at submit.
            bannerItem.isHidden = true;
            items.put(
                    "banner",
                    bannerItem
            );
            ItemObj addressItem = new ItemObj(
                    getResources().getString(R.string.address),
                    "",
                    10,
                    "address",
                    true,
                    false,
                    -1
            );
            addressItem.isHidden = true;
            items.put(
                    "address",
                    addressItem
            );
            ItemObj emailItem = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.email)),
                    "",
                    10,
                    "email",
                    true,
                    false,
                    -1
            );
            emailItem.isHidden = true;
            items.put(
                    "email",
                    emailItem
            );
            ItemObj websiteItem = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.website)),
                    "",
                    10,
                    "website",
                    true,
                    false,
                    -1
            );
            websiteItem.isHidden = true;
            items.put(
                    "website",
                    websiteItem
            );
            ItemObj instagramItem = new ItemObj(
                    "Instagram",
                    "",
                    42,
                    "instagram",
                    true,
                    false,
                    -1
            );
            instagramItem.isHidden = true;
            items.put(
                    "instagram",
                    instagramItem
            );
            ItemObj facebookItem = new ItemObj(
                    "Facebook",
                    "",
                    42,
                    "facebook",
                    true,
                    false,
                    -1
            );
            facebookItem.isHidden = true;
            items.put(
                    "facebook",
                    facebookItem
            );
            ItemObj youtubeItem = new ItemObj(
                    "Youtube",
                    "",
                    42,
                    "youtube",
                    true,
                    false,
                    -1
            );
            youtubeItem.isHidden = true;
            items.put(
                    "youtube",
                    youtubeItem
            );
            ItemObj autoupTimeItem = new ItemObj(
                    getResources().getString(R.string.autoup_time),
                    getResources().getString(R.string.turn_on_autoup),
                    43,
                    "autoup_time",
                    true,
                    false,
                    -1
            );
            autoupTimeItem.isHidden = true;
            items.put(
                    "autoup_time",
                    autoupTimeItem
            );
            // The welcome-message row's enabled state and hint are set later by
            // toggleWelcomeMsgItem, depending on the chosen plan.
            ItemObj welcomeMessageEnableItem = new ItemObj(
                    "",
                    getResources().getString(R.string.turnon_msg),
                    52,
                    "welcome_message",
                    false,
                    false,
                    -1
            );
            welcomeMessageEnableItem.isHidden = true;
            items.put(
                    "welcome_message",
                    welcomeMessageEnableItem
            );

            // Tapping this row sends a type-8 event, which runs submitAd.
            items.put(
                    "savead",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.create_company),
                            8,
                            "savead",
                            true,
                            false,
                            -1
                    )
            );

            // The adapter renders the items map directly, so changes to ItemObj fields appear
            // after a notify call.
            postAdAdapter = new RecycleItemObjHashListAdapter(this, items);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Every row event and value change is routed to onItemClick.
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);
            postAdAdapter.notifyDataSetChanged();
            // Assigned last, so a non-null userObject means that items and the adapter already
            // exist.
            userObject = app.getUserObject();
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }

    }

    /**
     * Plan 5 disables the welcome-message row and adds the availability note to its hint. Every
     * other plan enables it with the description alone. For example, product_id 3 gives isEnabled
     * true and only the description.
     */
    private void toggleWelcomeMsgItem(int product_id) {
        boolean isEnabled = product_id != 5;
        String msgText = !isEnabled ?
                getResources().getString(R.string.welcome_msg_desc) + " " + getResources().getString(R.string.welcome_msg_availability) : getResources().getString(R.string.welcome_msg_desc);
        ItemObj welcomeMessageItem = items.get("welcome_message");
        welcomeMessageItem.hint = msgText;
        welcomeMessageItem.isEnabled = isEnabled;

        postAdAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // A position of -1 takes the clearing branch. The row, its chain of dependent rows and its
        // posted value are all reset.
        if (position == -1) {
            item.selectedIndex = -1;
            item.title = "";
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            // Type-2 rows keep dataStr, because it holds the option list that the bottom sheet
            // opens with.
            if (item.type != 2) {
                item.dataStr = null;
            }

            resetDependencyItems(item);

            postParams.remove(item.key);

            // Refreshes just the cleared row when its position is found; otherwise the whole list
            // is redrawn.
            int updatedPos = Utilities.getPositionFromHashMapByKey(
                    items,
                    item.key
            );
            if (updatedPos > -1) {
                postAdAdapter.notifyItemChanged(updatedPos);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
        } else {
            try {
                JSONArray fields;
                // Dispatches on row type. Type 8 submits. Types 3, 10 and 42 take the final branch
                // that copies the value. Types 6 and 41 take the text branch. Type 2 opens a
                // bottom sheet, type 7 is a switch, 39 and 40 open the image picker, 43 handles
                // auto-up and 52 the welcome message.
                if (item.type == 8) { // if main submit ad_button
                    submitAd();
                } else if (item.type != 3 && item.type != 10 && item.type != 42) { // other
                    if (item.type != 6 && item.type != 41) {
                        if (item.type == 2) {
                            if (item.dataStr == null) { // Will happen when all sub dataStr sets null due to select from parent
                                // With no narrowed list stored on the row, every option stored
                                // under the row key in the app data is offered.
                                fields = new JSONArray(app.getMapData(item.key).values());
                            } else {
                                fields = new JSONArray(item.dataStr);
                            }
                            // The sheet's choice comes back in bottomSheetItemClicked. The saved
                            // position lets that method refresh this row and the row after it.
                            item.adapterPosition = position;
                            bottomSheetCustomFragment = new BottomSheetCustomFragment(item, fields, this);
                            bottomSheetCustomFragment.setCallback(this);
                            bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                        } else if (item.type == 7) {
                            // Switch rows carry JSON such as {"status":true,"value":"..."}; the
                            // status is written back onto the stored row.
                            JSONObject itemData = new JSONObject(item.dataStr);
                            boolean status = itemData.getBoolean("status");
                            ItemObj switchButtonItem = items.get(item.key);
                            if(switchButtonItem != null) {
                                JSONObject dataStr = new JSONObject();
                                dataStr.put("status", status);
                                switchButtonItem.dataStr = dataStr.toString();
                            }
                            if (item.key.equals(EXTRA_SETTINGS_KEY)) {
                                // Shows or hides the extra rows and posts "1" or "0" under the
                                // switch key.
                                toggleFields(extraSettingsFields, status);
                                postAdAdapter.notifyDataSetChanged();
                                postParams.put(item.key, !status ? "0" : "1");
                            } else if (item.key.contains("phone")) {
                                String number =  itemData.getString("value");
                                if (status) {
                                    if (!phonesList.contains(number)) {
                                        phonesList.add(number);
                                    }
                                } else {
                                    phonesList.remove(number);
                                }
                                ItemObj phoneItem =  items.get(item.key);
                                if(phoneItem != null) {
                                    JSONObject dataStr = new JSONObject();
                                    dataStr.put("status", status);
                                    dataStr.put("value", number);
                                    phoneItem.dataStr = dataStr.toString();
                                }
                                fields = new JSONArray();
                                for (int index = 0; index < phonesList.size(); index++) {
                                    JSONObject phone = new JSONObject();
                                    phone.put("number", phonesList.get(index));
                                    fields.put(phone);
                                }
                                postParams.put("phones", fields);
                            } else {
                                // Any other switch posts "1" when on and "0" when off.
                                postParams.put(item.key, !status ? "0" : "1");
                            }
                        } else if (item.type == 39) {
                            // The row's image view is kept so the picked image can be drawn into
                            // it and uploaded after the company is created.
                            userImage_img = (ImageView) item.obj;
                            imgType = item.type;
                            startMediaPicker(item.type);
                        } else if (item.type == 40) {
                            bannerImage_img = (ImageView) item.obj;
                            imgType = item.type;
                            startMediaPicker(item.type);
                        } else if (item.type == 43) {
                            ItemObj autoUpItem = items.get(item.key);
                            autoUpItem.dataStr = item.dataStr;
                            JSONObject dataStr = new JSONObject(item.dataStr);
                            // "is_autoup" is sent only when present. An empty time removes
                            // "autoup_time" from the body instead of sending an empty string.
                            if (dataStr.has("is_autoup")) {
                                postParams.put("is_autoup", dataStr.getInt("is_autoup"));
                            }
                            if (dataStr.getString("autoup_time").isEmpty()) {
                                postParams.remove("autoup_time");
                            } else {
                                postParams.put("autoup_time", dataStr.getString("autoup_time"));
                            }
                        } else if (item.type == 52) {
                            ItemObj welcomeMsgItem = items.get(item.key);
                            welcomeMsgItem.dataStr = item.dataStr;
                            JSONObject dataStr = new JSONObject(item.dataStr);
                            // An empty or missing welcome message removes the key, so no empty
                            // text is posted.
                            if (dataStr.has("welcome_message") && !dataStr.getString("welcome_message").isEmpty())
                                postParams.put("welcome_message", dataStr.getString("welcome_message"));
                            else
                                postParams.remove("welcome_message");
                        }
                    } else {
                        // Text rows count as filled (selectedIndex 0) only with a non-empty value.
                        // An empty value sets -1, which the required check then flags.
                        ItemObj textAreaItem = items.get(item.key);
                        textAreaItem.dataStr = item.dataStr;
                        textAreaItem.selectedIndex = -1;
                        if (textAreaItem.dataStr != null && !textAreaItem.dataStr.isEmpty()) {
                            textAreaItem.valStatus = "normal";
                            textAreaItem.selectedIndex = 0;
                        }
                        postParams.put(item.key, item.dataStr);
                    }
                } else {
                    // Rows of types 3, 10 and 42 follow the same filled and empty rule as text
                    // rows.
                    ItemObj categoryItem = items.get(item.key);
                    categoryItem.dataStr = item.dataStr;
                    categoryItem.selectedIndex = -1;
                    if (categoryItem.dataStr != null && !categoryItem.dataStr.isEmpty()) {
                        categoryItem.valStatus = "normal";
                        categoryItem.selectedIndex = 0;
                    }
                    postParams.put(item.key, item.dataStr);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Runs in this order: validation, the phone check, the progress dialog, pruning, analytics,
     * then POST /dealer. Either failed check returns before the dialog is shown.
     */
    private void submitAd() {
        if (!isValideToSubmit()) {
            return;
        }
        if(phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }
        progressDialog.show();
        Utilities.showToastMsg(activity, getResources().getString(R.string.data_loading));
        try {
            // Drops empty values that belong to hidden rows; for example, an untouched hidden
            // "address" with "" is not sent. names() returns a separate array, so removing keys
            // during the loop is allowed, and "source" ensures it is not null.
            JSONArray keys = postParams.names();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                String value = postParams.getString(key);
                ItemObj item = items.get(key);
                if(value.isEmpty() && item != null && item.isHidden) {
                    postParams.remove(key);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_shop_submit_page");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
            mFirebaseAnalytics.logEvent("create_shop", bundle);
        } catch (JSONException ignored) {
        }
        // On success the chain continues. A returned token logs the user in again. Then the logo
        // is uploaded if picked, which itself continues to the banner; otherwise the banner if
        // picked, otherwise submitComplete. Every path ends in doPay with the new dealer_id.
        ApiRestClient.postJsonBody(this, "/dealer", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    // A reply without outcome "success" shows the generic error and stops; no
                    // analytics event is sent for this case.
                    if (obj == null || !obj.has("outcome") || !obj.getString("outcome").equals("success")) {
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                        return;
                    }
                    JSONObject data = obj.getJSONObject("data");
                    if (data.has("token")) {
                        app.loginUser(activity, data.getString("token"), getContentResolver());
                    }
                    if (userImage_img != null) {
                        BitmapDrawable drawable = (BitmapDrawable) userImage_img.getDrawable();
                        uploadLogo(data.getInt("dealer_id"), drawable.getBitmap());
                    } else if(bannerImage_img != null) {
                        uploadBanner(data.getInt("dealer_id"));
                    } else {
                        submitComplete(data.getInt("dealer_id"));
                    }
                } catch (JSONException e) {
                    viewModel.sendFailureCompletedEvent(
                            userId,
                            dealerActive,
                            product_id,
                            productNew,
                            String.valueOf(duration),
                            planPrice,
                            true,
                            CashoutBizErrorType.JSON_PARSE_ERROR,
                            null,
                            null
                    );
                    Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                viewModel.sendFailureCompletedEvent(
                        userId,
                        dealerActive,
                        product_id,
                        productNew,
                        String.valueOf(duration),
                        planPrice,
                        true,
                        CashoutBizErrorType.CREATE_DEALER_ERROR,
                        null,
                        null
                );
                Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                viewModel.sendFailureCompletedEvent(
                        userId,
                        dealerActive,
                        product_id,
                        productNew,
                        String.valueOf(duration),
                        planPrice,
                        true,
                        CashoutBizErrorType.CREATE_DEALER_ERROR,
                        statusCode,
                        throwable.getMessage()
                );
                Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                viewModel.sendFailureCompletedEvent(
                        userId,
                        dealerActive,
                        product_id,
                        productNew,
                        String.valueOf(duration),
                        planPrice,
                        true,
                        CashoutBizErrorType.CREATE_DEALER_ERROR,
                        statusCode,
                        throwable.getMessage()
                );
                if (obj != null) {
                    try {
                        if (obj.has("outcome") && obj.getString("outcome").equals("error")) {
                            JSONObject data = obj.getJSONObject("data");
                            String errMsg = "Ошибка регистрации";
                            if (data != null && data.has("user_message")) { // if error message returned
                                errMsg = data.getString("user_message");
                            }
                            Utilities.showDialog(activity, errMsg);
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                    }
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Listed keys follow the switch status. Every other row is forced visible, which also unhides
     * rows hidden for any other reason.
     */
    private void toggleFields(List<String> fields, boolean status) {
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj item = entry.getValue();
            if (fields.contains(entry.getKey())) {
                item.isHidden = !status;
            } else  {
                item.isHidden = false;
            }
        }
    }

    /**
     * Adds a phone switch row that starts switched off, keyed by the current phoneKey. Calling it
     * twice with the same phoneKey replaces the earlier row. Only the first phone row (phoneKey 0)
     * gets 1 as the last constructor argument.
     */
    private void addPhone(String number_) {
        try {
            JSONObject dataStr = new JSONObject();
            dataStr.put("status", false);
            dataStr.put("value", number_);
            String key = "phone" + "_" + phoneKey;
            ItemObj phone = new ItemObj(
                    "",
                    number_,
                    7,
                    key,
                    true,
                    false,
                    -1,
                    phoneKey == 0 ? 1 : 0
            );
            phone.dataStr = dataStr.toString();
            items.put(key, phone);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Android 13 and later use a different permission set. Request code 123 is matched in
     * onRequestPermissionsResult, which reopens the picker for imgType after a grant. The picker
     * is limited to exactly one image, and its result arrives under request code 13.
     */
    public void startMediaPicker(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);

                Intent mediaIntent = new Intent(this, ImagePickerActivity.class);
                // onActivityResult reads "type" back from the result intent. If it is absent the
                // default is 0, which matches no image row.
                mediaIntent.putExtra("type", type);
                startActivityForResult(mediaIntent, 13);
            } catch (SecurityException securityException) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Only the first grant result is checked. Any denial shows a retry message, and
                // the picker is not opened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker(imgType);
                } else {
                    Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
                }
        }
    }

    /**
     * Every outcome, including failures and non-success replies, continues to uploadBanner, so a
     * failed logo upload never blocks payment.
     */
    private void uploadLogo(int dealer_id, Bitmap photo) {
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));
        RequestParams params = getBitmapAsReqParams(photo);
        ApiRestClient.postPhotos("/dealer/" + dealer_id + "/image/logo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    if (obj == null || !obj.has("outcome") || !obj.getString("outcome").equals("success")) {
                        uploadBanner(dealer_id);
                        return;
                    }
                    uploadBanner(dealer_id);
                } catch (JSONException e) {
                    uploadBanner(dealer_id);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                uploadBanner(dealer_id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                uploadBanner(dealer_id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                uploadBanner(dealer_id);
            }
        });
    }

    /**
     * With no banner picked, the chain goes straight to payment. Otherwise every upload outcome
     * goes on to submitComplete and then hides the progress dialog.
     */
    private void uploadBanner(int dealer_id) {
        if(bannerImage_img == null) {
            submitComplete(dealer_id);
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable) bannerImage_img.getDrawable();
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
        RequestParams params = getBitmapAsReqParams(drawable.getBitmap());
        ApiRestClient.postPhotos("/dealer/" + dealer_id + "/image/banner", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    if (obj != null && obj.has("outcome") && obj.getString("outcome").equals("success")) {
                        submitComplete(dealer_id);
                    } else {
                        submitComplete(dealer_id);
                    }
                } catch (JSONException e) {
                    submitComplete(dealer_id);

                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                submitComplete(dealer_id);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                submitComplete(dealer_id);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                submitComplete(dealer_id);
                progressDialog.hide();
            }
        });
    }

    /**
     * Request 13 is the image picker. Each returned bitmap is applied to the row named by "type";
     * with the selection limit of 1 there is one bitmap.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 13) {
                ArrayList<Uri> capturedImages = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> photos = Utilities.convertUriToBitmap(activity, capturedImages, data);
                if (photos != null && photos.size() > 0) {
                    for (Bitmap photo : photos) {
                        doUploadImage(photo, data.getIntExtra("type", 0));
                    }
                }
            } else if (data.hasExtra("data")) {
                // Other successful results carrying a serialized "data" item are only read into a
                // local object.
                ItemObj item = (ItemObj) data.getSerializableExtra("data");
                item.title = ((ItemObj) data.getSerializableExtra("data")).title;
            }
        }
    }

    /**
     * Only draws the image and marks the row as filled (selectedIndex 0 passes validation). The
     * upload happens after creation, in uploadLogo or uploadBanner. Types other than 39 and 40 are
     * ignored.
     */
    public void doUploadImage(Bitmap bitmap, int type) {
        if (type == 39) {
            this.userImage_img.setImageBitmap(bitmap);
            ItemObj item = this.items.get("logo");
            item.selectedIndex = 0;
            item.valStatus = "normal";
        } else if (type == 40) {
            bannerImage_img.setImageBitmap(bitmap);
            ItemObj item = this.items.get("banner");
            item.selectedIndex = 0;
            item.valStatus = "normal";
        }
    }

    /**
     * Last step of the creation chain: paying for the plan chosen on the web page.
     */
    private void submitComplete(int dealer_id) {
        doPay(dealer_id);
    }

    /**
     * Encodes the bitmap as a JPEG at quality 100 in memory and attaches it as the "file" part. A
     * null bitmap, or an exception during encoding, yields params without a file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap bitmap) {
        RequestParams params = new RequestParams();
        if(bitmap != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageByteArray = baos.toByteArray();
                ByteArrayInputStream imageInputStream = new ByteArrayInputStream(imageByteArray);
                params.put("file", imageInputStream);
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (baos != null) baos.close();
                } catch (Exception ignored) {

                }
            }
        }
        return params;
    }

    /**
     * Follows the subkey chain recursively, clearing each dependent row and its posted value. With
     * A→B→C, clearing A also clears B and C. The walk stops at an empty subkey or a key missing
     * from items.
     */
    private void resetDependencyItems(ItemObj item) {
        if (item.subkey != null && !item.subkey.isEmpty()) {
            if (items.containsKey(item.subkey)) {
                ItemObj subItem = items.get(item.subkey);
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.dataStr = null;
                subItem.adapterPosition = null;
                subItem.valStatus = "normal";
                subItem.obj = null;
                subItem.selectedData = null;

                postParams.remove(subItem.key);
                resetDependencyItems(subItem);
            }
        }
    }

    /**
     * Posts postPayParams to /dealer/{id}/pay. On outcome "success" it reports completion, flags
     * the user cabinet for refresh and finishes. Any other outcome only hides the dialog, with no
     * event, and the screen stays open.
     */
    private void doPay(int id) {
        // Show progress dialog
        progressDialog.show();
        ApiRestClient.postJsonBody(
                this,
                "/dealer/" + id + "/pay",
                postPayParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) { // if success status
                                viewModel.sendSuccessCompletedEvent(
                                        userId,
                                        dealerActive,
                                        product_id,
                                        productNew,
                                        String.valueOf(duration),
                                        planPrice
                                );
                                SharedData.refreshUserCabinet = true;
                                finish();
                            }
                        } catch (JSONException e) {
                            viewModel.sendFailureCompletedEvent(
                                    userId,
                                    dealerActive,
                                    product_id,
                                    productNew,
                                    String.valueOf(duration),
                                    planPrice,
                                    true,
                                    CashoutBizErrorType.JSON_PARSE_ERROR,
                                    null,
                                    null
                            );
                        }
                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        viewModel.sendFailureCompletedEvent(
                                userId,
                                dealerActive,
                                product_id,
                                productNew,
                                String.valueOf(duration),
                                planPrice,
                                true,
                                CashoutBizErrorType.PAY_ERROR,
                                null,
                                null
                        );
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        viewModel.sendFailureCompletedEvent(
                                userId,
                                dealerActive,
                                product_id,
                                productNew,
                                String.valueOf(duration),
                                planPrice,
                                true,
                                CashoutBizErrorType.PAY_ERROR,
                                statusCode,
                                throwable.getMessage()
                        );
                        try {
                            // An error body without "outcome" throws here and falls through to the
                            // generic retry message.
                            if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                                JSONObject data = errorResponse.getJSONObject("data");
                                String errMsg = getResources().getString(R.string.error_message_try_again);
                                if (data != null && data.has("user_message")) { // if error message returned
                                    errMsg = data.getString("user_message");
                                }
                                Utilities.showDialog(CreateCompanyActivity.this, errMsg);
                            } else
                                Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                        } catch (JSONException jsonException) {
                            Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                        }
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        viewModel.sendFailureCompletedEvent(
                                userId,
                                dealerActive,
                                product_id,
                                productNew,
                                String.valueOf(duration),
                                planPrice,
                                true,
                                CashoutBizErrorType.PAY_ERROR,
                                statusCode,
                                throwable.getMessage()
                        );
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                        progressDialog.hide();
                    }
                });
    }

    /**
     * Finds the first row that is required, visible and unfilled (selectedIndex below 0). That row
     * is marked "error" and redrawn, a toast names its hint, and the list scrolls to it. ind
     * counts every map entry, including hidden ones, in the order the adapter received them.
     */
    private boolean isValideToSubmit() {
        if (items.size() < 1) {
            return false;
        }
        int ind = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj item = entry.getValue();
            if (item.isRequired && !item.isHidden && item.selectedIndex < 0) {
                item.valStatus = "error";
                postAdAdapter.notifyItemChanged(ind);
                Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + "\n" + "\"" + item.hint + "\"");
                mRecyclerView.scrollToPosition(ind);
                return false;
            }
            ind++;
        }
        return true;
    }

    @Override
    public void bottomSheetItemClicked(ItemObj model, int index, JSONObject selectedObj) {
        // Applies a bottom-sheet choice. A dependent row named by subkey is enabled and given the
        // option list found under jsonkey in the chosen object; it is hidden when that list is
        // empty. The dependent row's own value and its subkey's value are removed from the body.
        bottomSheetCustomFragment.dismiss();
        ItemObj categoryItem = items.get(model.key);
        try {
            if (model.subkey != null && !model.subkey.isEmpty()) {
                ItemObj subItem = items.get(model.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                subItem.dataStr = selectedObj.getString(model.jsonkey);

                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);
                JSONArray subItems = new JSONArray(subItem.dataStr);
                if (subItems.length() < 1) {
                    subItem.isHidden = true;
                }
                if (model.adapterPosition != null) {
                    // The dependent row is refreshed at the position right after the parent row.
                    postAdAdapter.notifyItemChanged(model.adapterPosition + 1);
                }
            }
            // Multi-select rows post an array of ids and show the joined names. For
            // [{"id":1,"name":"A"},{"id":2,"name":"B"}] the body gets [1,2] and the title "A, B".
            // Single choices post the id as a string.
            if (model.inputType == 2 && model.selectedData != null) {
                categoryItem.selectedData = model.selectedData;
                JSONArray jsArr = new JSONArray(categoryItem.selectedData);
                List<String> seleItemsStr = new ArrayList<>();
                JSONArray seleItemsIds = new JSONArray();
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject jsonObject = jsArr.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    seleItemsStr.add(name);
                    seleItemsIds.put(jsonObject.getInt("id"));
                }
                selectedObj.put("name", seleItemsStr.toString().replace("[", "").replace("]", ""));
                postParams.put(categoryItem.key, seleItemsIds);
            } else {
                postParams.put(categoryItem.key, selectedObj.getString("id"));
            }
            // The title prefers "value" over "name". Setting selectedIndex marks the row as filled
            // for validation.
            categoryItem.title = selectedObj.has("value") ? selectedObj.getString("value") : selectedObj.getString("name");
            categoryItem.selectedIndex = index;
            categoryItem.obj = model.obj;
            categoryItem.adapterPosition = model.adapterPosition;
            categoryItem.valStatus = "normal";

            if (model.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(model.adapterPosition);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names this screen for Firebase screen tracking each time it comes to the front.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.create_company), null);
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared only while it still points here, so a registration made by
        // another screen is left alone.
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap image) {
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back is reported as abandoned, the same as the toolbar close button.
        viewModel.sendAbandonedEvent(
                userId,
                dealerActive,
                product_id,
                productNew,
                String.valueOf(duration),
                planPrice
        );
        super.onBackPressed();
    }
}
