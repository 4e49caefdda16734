/*
 * Edits a dealer company profile. After login is confirmed and the user's own profile info
 * arrives, init turns the company JSON from the intent's "data" extra into an ordered map of
 * ItemObj rows, which a RecyclerView adapter shows. Row taps come back through onItemClick and
 * bottom-sheet picks through bottomSheetItemClicked. Both write the shared items map and the
 * postParams request body, whose keys match the row keys. Image rows only remember their ImageView
 * and show the picked bitmap. The save row validates, sends postParams as a PATCH to /dealer, then
 * chains uploadLogo, uploadBanner and submitComplete, which flags the cabinet for refresh and
 * closes the screen.
 */
package com.selbevia.mashinakg.company;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's row click listener, the bottom sheet's pick callback and the self-info
 * listener, so all three callbacks feed their edits into the same items map and postParams.
 */
public class EditCompanyActivity extends RootActivity
        implements RecycleItemObjHashListAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass,
        SharedData.SelfInfoListener
    {

    private RecyclerView mRecyclerView;
    /**
     * Rows keyed by field key. Insertion order is the row order, which isValideToSubmit relies on
     * when it maps an entry to an adapter position.
     */
    public LinkedHashMap<String, ItemObj> items;
    private RecycleItemObjHashListAdapter postAdAdapter;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Request body for the PATCH. It starts with source and id, and a key is added or removed each
     * time a row is edited, so untouched fields are not sent unless init seeded them (as it does
     * phones).
     */
    public JSONObject postParams;
    /**
     * Type code (39 logo or 40 banner) of the image row last tapped, kept so the picker can be
     * reopened after a permission grant.
     */
    private int imgType;
    /**
     * Counter used while building phone rows; its value becomes the key suffix, giving phone_0,
     * phone_1 and so on.
     */
    private int phoneKey;
    /**
     * Set when an image row is tapped. A non-null value later decides whether submitAd uploads a
     * logo, a banner or neither.
     */
    private ImageView userImage_img, bannerImage_img;
    /**
     * Numbers currently checked, kept as a plus sign followed by digits.
     */
    private List<String> phonesList;
    private CustomProgressDialog progressDialog;
    /**
     * Same object as this, used inside the anonymous HTTP handlers, where this would mean the
     * handler.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory has to be installed before super.onCreate, because AppCompat sets
        // its own inflater factory there and a LayoutInflater accepts a factory only once.
        // Wrapping getDelegate keeps AppCompat's view inflation working.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad, true);
        setTitle(getResources().getString(R.string.my_company));
        // finish() only schedules the close, so return before the listener registration and the
        // self info request below.
        if(!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this, "entry_edit_company");
            finish();
            return;
        }
        // Registers before requesting so the callback that builds the form is not missed;
        // onDestroy removes the registration.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject dataObj) {
        // Everything in items, postParams and the list is created here, so the screen stays empty
        // until self info has loaded.
        init();
    }

    private void init() {
        try {
            Intent intent = getIntent();
            // The company record arrives as a JSON string. A missing id, name, description or
            // plan_id throws JSONException, which the catch at the end only logs, leaving the form
            // unbuilt.
            JSONObject adObj = new JSONObject(intent.getStringExtra("data"));

            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("id", adObj.getInt("id"));
            activity = this;

            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
            items = new LinkedHashMap<>();

            //set logo img
            ItemObj avatar_item = new ItemObj(getResources().getString(R.string.company_logo), "", 39, "logo", true, true, -1);
            // A stored logo path counts as a filled field: selectedIndex 0 passes the required
            // check in isValideToSubmit without a new pick.
            if (adObj.has("logo_path") && !adObj.isNull("logo_path")) {
                avatar_item.dataStr = adObj.getString("logo_path");
                avatar_item.selectedIndex = 0;
                avatar_item.valStatus = "normal";
            }
            items.put("logo", avatar_item);

            //set title
            ItemObj username_item = new ItemObj(getResources().getString(R.string.company_title), "", 10, "name", true, true, -1);
            username_item.dataStr = adObj.getString("name");
            items.put("name", username_item);

            //set desc
            ItemObj desc_item = new ItemObj(getResources().getString(R.string.about_company), "", 41, "description", true, true, -1);
            desc_item.dataStr = adObj.getString("description");
            items.put("description", desc_item);

            //get phones from user data
            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));
            // The user's own numbers decide which switch rows exist; the company's phones only
            // decide which of them start checked.
            List<String> phones = app.getPhones();

            JSONArray adPhones;
            if(adObj.isNull("phones")) {
                adPhones = new JSONArray();
            }
            else {
                adPhones = (JSONArray) adObj.get("phones");
            }
            phonesList = new ArrayList<>();
            for(int i = 0; i < adPhones.length(); i++) {
                // Each entry may be a bare string or a JSON object holding number; both are
                // reduced to a string first.
                String s = Utilities.isJsonObj(adPhones.getString(i)) ? adPhones.getJSONObject(i).getString("number") : adPhones.getString(i);
                // All non-digits, including the plus sign, are dropped and one plus is added back,
                // so "+996 (555) 12-34-56" becomes "+996555123456". This form has to equal a
                // string from app.getPhones for contains to match.
                String adPhone = s.replaceAll("\\D+","");
                if(adPhone.isEmpty()) continue;
                if(adPhone.charAt(0) != '+') {
                    adPhone = "+" + adPhone;
                }
                // Company numbers that are not among the user's own phones are dropped, so they
                // are neither shown as checked nor sent.
                if(phones.contains(adPhone)) {
                    phonesList.add(adPhone);
                }
            }
            phoneKey = 0;
            // One switch row per user phone, checked when the company already lists it. phoneKey
            // advances after each call so the keys stay unique.
            for(int i = 0; i < phones.size(); i++) {
                String phone = phones.get(i);
                boolean isChecked = phonesList.contains(phone);
                addPhone(phones.get(i), isChecked);
                phoneKey++;
            }
            JSONArray postParamsPhones = new JSONArray();
            for(int i = 0; i < phonesList.size(); i++) {
                JSONObject pObj = new JSONObject();
                pObj.put("number", phonesList.get(i));
                postParamsPhones.put(pObj);
            }
            // Seeds phones from the preselected numbers so a save without any toggling still sends
            // them. A later toggle replaces this value with objects that hold a number key.
            postParams.put("phones", new JSONArray(phonesList));

            //banner img
            ItemObj card_item = new ItemObj(getResources().getString(R.string.ad_cover), "", 40, "banner", true, false, -1);
            if (adObj.has("banner_path") && !adObj.isNull("banner_path")) {
                card_item.dataStr = adObj.getString("banner_path");
            }
            items.put("banner", card_item);

            ItemObj address_item = new ItemObj(getResources().getString(R.string.address), "", 10, "address", true, false, -1);
            if (adObj.has("address") && !adObj.isNull("address")) {
                address_item.dataStr = adObj.getString("address");
            }
            items.put("address", address_item);

            ItemObj email_item = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.email)), "", 10, "email", true, false, -1);
            if (adObj.has("email") && !adObj.isNull("email")) {
                email_item.dataStr = adObj.getString("email");
            }
            items.put("email", email_item);

            ItemObj website_item = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.website)), "", 10, "website", true, false, -1);
            if (adObj.has("website") && !adObj.isNull("website")) {
                website_item.dataStr = adObj.getString("website");
            }
            items.put("website", website_item);

            ItemObj instagram_item = new ItemObj("Instagram", "", 42, "instagram", true, false, -1);
            if (adObj.has("instagram") && !adObj.isNull("instagram")) {
                instagram_item.dataStr = adObj.getString("instagram");
            }
            items.put("instagram", instagram_item);

            ItemObj facebook_item = new ItemObj("Facebook", "", 42, "facebook", true, false, -1);
            if (adObj.has("facebook") && !adObj.isNull("facebook")) {
                facebook_item.dataStr = adObj.getString("facebook");
            }
            items.put("facebook", facebook_item);

            ItemObj youtube_item = new ItemObj("Youtube", "", 42, "youtube", true, false, -1);
            if (adObj.has("youtube") && !adObj.isNull("youtube")) {
                youtube_item.dataStr = adObj.getString("youtube");
            }
            items.put("youtube", youtube_item);

            ItemObj autoup_item = new ItemObj(
                    getResources().getString(R.string.autoup_time),
                    getResources().getString(R.string.turn_on_autoup),
                    43,
                    "autoup_time", true, false, -1);

            // Auto-up data is kept only when is_autoup is exactly 1. The row's dataStr then holds
            // a JSON object with is_autoup, plus autoup_time when that is non-empty, which is the
            // shape the type 43 branch of onItemClick parses.
            if(adObj.has("is_autoup") && !adObj.isNull("is_autoup") && adObj.getInt("is_autoup") == 1) {
                JSONObject autoupDataObj = new JSONObject();
                autoupDataObj.put("is_autoup", adObj.getInt("is_autoup"));
                if(adObj.has("autoup_time") && !adObj.isNull("autoup_time") && !adObj.getString("autoup_time").isEmpty()) {
                    autoupDataObj.put("autoup_time", adObj.getString("autoup_time"));
                }
                autoup_item.dataStr = autoupDataObj.toString();
            }
            items.put("autoup_time", autoup_item);

            // Any plan_id other than 5 counts as paid. For plan 5 the row title gets the
            // availability note appended and the fifth constructor argument is false.
            boolean isPaidPlan = adObj.getInt("plan_id") != 5;
            String wm_title = getResources().getString(R.string.welcome_msg_desc);
            if (!isPaidPlan) {
                wm_title += " " + getResources().getString(R.string.welcome_msg_availability);
            }
            ItemObj welcomeMsg_item = new ItemObj(wm_title,
                    getResources().getString(R.string.turnon_msg),
                    52,
                    "welcome_message", isPaidPlan, false, -1);

            // An empty stored message leaves dataStr unset rather than wrapping an empty string.
            if(adObj.has("welcome_message") && !adObj.isNull("welcome_message") && !adObj.getString("welcome_message").isEmpty()) {
                JSONObject pObj = new JSONObject();
                pObj.put("welcome_message", adObj.getString("welcome_message"));
                welcomeMsg_item.dataStr = pObj.toString();
            }
            items.put("welcome_message", welcomeMsg_item);

            // This type 8 row is the save button; onItemClick routes it to submitAd.
            items.put("savead", new ItemObj("", getResources().getString(R.string.save), 8, "savead", true, false, -1));

            postAdAdapter = new RecycleItemObjHashListAdapter(this, items);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(layoutManager);

            postAdAdapter.setOnClick(this);

            mRecyclerView.setAdapter(postAdAdapter);
        }
        catch (JSONException ex)  {
            // A JSON error stops the build at that point. Rows added so far stay in items, but no
            // adapter is set, so nothing is shown.
            Log.d("MyActivity", "EditCompanyActivity onCreate() JSONException ex = " + ex);
        }
    }


    /**
     * Clears the row named by subkey, then recursively the row named by that row's subkey,
     * removing each one's key from postParams. For a chain A to B to C, calling it with A clears B
     * and then C, while A itself is untouched. It stops at an empty subkey or at a key absent from
     * items.
     */
    private void resetDependencyItems(final ItemObj mItemObj) {
        if (mItemObj.subkey == null || mItemObj.subkey.isEmpty()) {
            return;
        }
        if (items.containsKey(mItemObj.subkey)) {
            ItemObj curItem = items.get(mItemObj.subkey);
            curItem.selectedIndex = -1;
            curItem.title = "";
            curItem.dataStr = null;
            curItem.adapterPosition = null;
            curItem.valStatus = "normal";
            curItem.obj = null;
            curItem.selectedData = null;
            postParams.remove(curItem.key);
            resetDependencyItems(curItem);
        }
    }


    @Override
    public void onItemClick(final int position, final ItemObj mItemObj) {
        // Position -1 means the row's value was cleared. The row and every row that depends on it
        // are reset, and their keys are dropped from postParams.
        if (position == -1) {
            mItemObj.selectedIndex = -1;
            mItemObj.title = "";
            mItemObj.adapterPosition = null;
            mItemObj.valStatus = "normal";
            mItemObj.obj = null;
            mItemObj.selectedData = null;
            // Type 2 rows keep dataStr because it holds the option list the bottom sheet is built
            // from (see the type 2 branch below and bottomSheetItemClicked).
            if (mItemObj.type != 2) {
                mItemObj.dataStr = null;
            }
            resetDependencyItems(mItemObj);
            postParams.remove(mItemObj.key);
            // Refreshes just that row when its position can be found, otherwise the whole list.
            int selectedItemPostion = Utilities.getPositionFromHashMapByKey(items, mItemObj.key);
            if (selectedItemPostion > -1) {
                postAdAdapter.notifyItemChanged(selectedItemPostion);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            ItemObj curItem;
            // Text-like rows: the edited string goes straight into postParams under the row key,
            // even when empty. selectedIndex 0 marks a non-empty value as filled for
            // isValideToSubmit, and -1 marks it as missing.
            if(
                    mItemObj.type == 1 ||
                            mItemObj.type == 10 ||
                            mItemObj.type == 42
            ) {
                curItem = items.get(mItemObj.key);
                curItem.dataStr = mItemObj.dataStr;
                curItem.selectedIndex = -1;

                if(curItem.dataStr != null && !curItem.dataStr.isEmpty()) {
                    curItem.valStatus = "normal";
                    curItem.selectedIndex = 0;
                }


                postParams.put(mItemObj.key, mItemObj.dataStr);
            }

            else if( mItemObj.type == 3 || mItemObj.type == 41) {
                curItem = items.get(mItemObj.key);
                curItem.dataStr = mItemObj.dataStr;
                curItem.selectedIndex = -1;

                if(curItem.dataStr != null && !curItem.dataStr.isEmpty()) {
                    curItem.valStatus = "normal";
                    curItem.selectedIndex = 0;
                }

                postParams.put(mItemObj.key, mItemObj.dataStr);
            }

            else if( mItemObj.type == 2) {
                JSONArray sheetArr = null;
                // A row without its own option list uses the app's map data for its key. A
                // dependent row instead gets its list from the parent's pick in
                // bottomSheetItemClicked.
                if( mItemObj.dataStr == null ) {
                    sheetArr = new JSONArray(app.getMapData(mItemObj.key).values());
                }
                else {
                    sheetArr = new JSONArray(mItemObj.dataStr);
                }

                // The position is saved on the item so bottomSheetItemClicked can refresh this row
                // and, for dependent fields, the row right after it.
                mItemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(mItemObj, sheetArr, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            }

            else if( mItemObj.type == 7 ) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(mItemObj.dataStr);
                    // dataStr carries a JSON object with status and, for phone rows, value. A
                    // missing field throws, and the inner catch drops the tap.
                    boolean isChecked = obj.getBoolean("status");

                    curItem = items.get(mItemObj.key);
                    if (curItem != null) {
                        JSONObject jobj = new JSONObject();
                        jobj.put("status", isChecked);
                        curItem.dataStr = jobj.toString();
                    }

                    // Phone rows are told apart only by their key. They rebuild the whole phones
                    // parameter from phonesList as objects, for example
                    // [{"number":"+996555123456"}], and their dataStr ends up as plain "true" or
                    // "false".
                    if(mItemObj.key.contains("phone")) {
                        String phone = obj.getString("value");
                        if(isChecked) {
                            if(!phonesList.contains(phone)) {
                                phonesList.add(phone);
                            }
                        } else {
                            phonesList.remove(phone);
                        }
                        curItem = items.get(mItemObj.key);
                        if (curItem != null) {
                            curItem.dataStr = isChecked ? "true" : "false";
                        }
                        JSONArray ppArr = new JSONArray();
                        for(int i = 0; i < phonesList.size(); i++) {
                            JSONObject pObj = new JSONObject();
                            pObj.put("number", phonesList.get(i));
                            ppArr.put(pObj);
                        }
                        postParams.put("phones", ppArr);
                    } else {
                        // Any other switch sends "1" or "0" as a string under its own key.
                        postParams.put(mItemObj.key, isChecked ? "1" : "0");
                    }
                } catch (JSONException e) {

                }
            }

            else if(mItemObj.type == 8) {
                submitAd();
            }

            else if(mItemObj.type == 39) {
                // The adapter passes the row's ImageView in obj. It is kept so the picked bitmap
                // can be shown there and read back when saving.
                userImage_img = (ImageView) mItemObj.obj;
                imgType = mItemObj.type;
                startMediaPicker(imgType);
            }

            else if(mItemObj.type == 40) {
                bannerImage_img = (ImageView) mItemObj.obj;
                imgType = mItemObj.type;
                startMediaPicker(imgType);
            }

            else if(mItemObj.type == 43) {
                // Stores the raw JSON on the row first, so the row keeps it even if the parsing
                // below fails.
                items.get(mItemObj.key).dataStr = mItemObj.dataStr;
                JSONObject obj = null;
                try {
                    obj = new JSONObject(mItemObj.dataStr);
                    // is_autoup is applied before autoup_time is read. If autoup_time is missing,
                    // getString throws, the catch swallows it, and only is_autoup changes. For
                    // {"is_autoup":0,"autoup_time":""} the flag becomes 0 and autoup_time is
                    // removed.
                    if(obj.has("is_autoup")) {
                        postParams.put("is_autoup", obj.getInt("is_autoup"));
                    }
                    if(obj.getString("autoup_time").isEmpty()) {
                        postParams.remove( "autoup_time");
                    } else {
                        postParams.put( "autoup_time", obj.getString("autoup_time"));
                    }

                } catch (JSONException e) {

                }

            }

            else if(mItemObj.type == 52) {
                items.get(mItemObj.key).dataStr = mItemObj.dataStr;
                JSONObject obj = null;
                try {
                    obj = new JSONObject(mItemObj.dataStr);
                    // A missing or empty message removes the key, so the request then carries no
                    // welcome_message at all.
                    if(obj.has("welcome_message") && !obj.getString("welcome_message").isEmpty()) {
                        postParams.put( "welcome_message", obj.getString("welcome_message"));
                    } else {
                        postParams.remove("welcome_message");
                    }

                } catch (JSONException e) {

                }

            }
        } catch (JSONException e) {

        }
    }



    /**
     * Called when an option in the bottom sheet is picked. The sheet is dismissed first, then the
     * chosen object updates the row, any dependent row and postParams.
     */
    @Override
    public void bottomSheetItemClicked(final ItemObj itemObj, final int pos, final JSONObject obj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj curItem = items.get(itemObj.key);
        try {
            // A parent pick resets its dependent row: the new option list is read from obj under
            // jsonkey, the dependent's own key and next-level key are removed from postParams, and
            // the row is hidden when that list is empty. The refresh at adapterPosition + 1 relies
            // on the dependent row sitting directly below its parent.
            if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
                ItemObj subItem = items.get(itemObj.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                subItem.dataStr = obj.getString(itemObj.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);
                int len = (new JSONArray(subItem.dataStr)).length();
                if (len < 1) {
                    subItem.isHidden = true;
                }
                if( itemObj.adapterPosition != null ) {
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);
                }
            }
            // Multi-select: selectedData is a JSON array of objects with id and name. For
            // [{"id":3,"name":"A"},{"id":7,"name":"B"}] it sends [3,7] and sets the shown name to
            // "A, B" by stripping the brackets from the list's toString.
            if(itemObj.inputType == 2 && itemObj.selectedData != null ) {
                curItem.selectedData = itemObj.selectedData;

                JSONArray ppArr = new JSONArray(curItem.selectedData);
                List<String> names = new ArrayList<String>();
                JSONArray idsJArr = new JSONArray();
                for(int i = 0; i < ppArr.length(); i++) {
                    JSONObject pObj = ppArr.getJSONObject(i);
                    names.add( pObj.getString("name") );
                    idsJArr.put( pObj.getInt("id") );
                }
                String namesStr = names.toString().replace("[", "").replace("]", "");
                obj.put("name", namesStr);
                postParams.put(curItem.key, idsJArr);
            } else {
                // Single select sends the option's id as a string.
                postParams.put(curItem.key, obj.getString("id"));
            }

            // value takes precedence over name for the shown title. selectedIndex becomes the
            // picked position, which is 0 or more and so satisfies the required check.
            curItem.title = obj.has("value") ? obj.getString("value") : obj.getString("name");
            curItem.selectedIndex = pos;
            curItem.obj = itemObj.obj;
            curItem.adapterPosition = itemObj.adapterPosition;
            curItem.valStatus = "normal";
            if( itemObj.adapterPosition != null ) {
                postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
            }
        }
        catch (JSONException e) {

        }
    }

    /**
     * Builds one switch row (type 7) for a phone, with dataStr {"status":...,"value":number},
     * which the type 7 branch of onItemClick reads back. The last constructor argument is 1 only
     * for the first phone row. phoneKey must already hold the index, since the key is named from
     * it.
     */
    private void addPhone(String title, boolean isChecked) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", isChecked);
            obj.put("value", title);
            String key = "phone_" + phoneKey;
            ItemObj phone_item = new ItemObj("", title, 7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
            phone_item.dataStr = obj.toString();
            items.put(key, phone_item);
        } catch (JSONException ex) {

        }
    }

    public void startMediaPicker(int type) {
        // From Android 13 (TIRAMISU) it checks Constants.STORAGE_PERMISSIONS_33, below that
        // Constants.STORAGE_PERMISSIONS. If the check fails, it requests them with code 123 and
        // returns, and onRequestPermissionsResult calls this method again on a grant.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
            return;
        }

        try {
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setToolbarTitleRes(R.string.custom_title);
            // A minimum and a limit of one make each pick exactly one image.
            config.setSelectionMin(1);
            config.setSelectionLimit(1);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.close_ic);
            config.setFlashOn(false);
            ImagePickerActivity.setConfig(config);
            Intent intent = new Intent(this, ImagePickerActivity.class);
            // The row type is attached so onActivityResult can tell logo from banner; request code
            // 13 marks the picker result.
            intent.putExtra("type", type);
            startActivityForResult(intent, 13);
        } catch (SecurityException ex) {
            Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first grant result is checked. On a grant the picker is reopened for the image
        // row last tapped.
        if(requestCode == 123) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and attaches the bytes as a stream under "file". A
     * null bitmap or an encode error yields params with no file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap bitmap)
    {
        RequestParams params = new RequestParams();
        if(bitmap != null)
        {
            ByteArrayOutputStream byteArrayOS = null;
            try
            {
                byteArrayOS = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);

                byte[] bitmapData = byteArrayOS.toByteArray();

                params.put("file", new ByteArrayInputStream(bitmapData));
                byteArrayOS.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally {
                if (byteArrayOS != null) {
                    try {
                        byteArrayOS.close();
                    }
                    catch (Exception ex) { }
                }
            }
        }
        return params;
    }

    /**
     * First step of the image chain after a successful save. It uploads to /dealer/{id}/image/logo
     * and moves on to uploadBanner on every outcome, so a failed logo upload never blocks the
     * banner or the closing of the screen.
     */
    private void uploadLogo(final int dealer_id, final String message, final String slug, Bitmap bitmap) {

        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));

        RequestParams params = getBitmapAsReqParams(bitmap);
        String rurl = "/dealer/" + dealer_id + "/image/logo";
        ApiRestClient.postPhotos(rurl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject serverResp) {
                String msg = null;
                try {
                    if(serverResp != null && serverResp.has("outcome") &&
                            serverResp.getString("outcome").equals("success")) {
                        uploadBanner(dealer_id, message, slug);
                    } else {
                        uploadBanner(dealer_id, message, slug);
                    }
                }
                catch (JSONException e) {
                    // Only a JSON read error changes the message, appending the upload note before
                    // it is passed along the chain.
                    msg = message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues);
                    uploadBanner(dealer_id, msg, slug);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray serverResp) {
                uploadBanner(dealer_id, message, slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                uploadBanner(dealer_id, message, slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String err, Throwable throwable) {
                uploadBanner(dealer_id, message, slug);
            }
        });
    }

    /**
     * Second step. It goes straight to submitComplete when no banner row was tapped. Otherwise it
     * uploads the banner ImageView's current bitmap to /dealer/{id}/image/banner, and every
     * outcome ends in submitComplete.
     */
    private void uploadBanner(final int dealer_id, final String message, final String slug) {
        if(bannerImage_img == null) {
            submitComplete(dealer_id, message, slug);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable)bannerImage_img.getDrawable()).getBitmap();
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));

        RequestParams params = getBitmapAsReqParams(bitmap);
        String rurl = "/dealer/" + dealer_id + "/image/banner";
        ApiRestClient.postPhotos(rurl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject serverResp) {
                String msg = null;
                try {
                    if(serverResp != null && serverResp.has("outcome") &&
                            serverResp.getString("outcome").equals("success")) {
                        submitComplete(dealer_id, message, slug);
                    } else {
                        submitComplete(dealer_id, message, slug);
                    }
                }
                catch (JSONException e) {
                    msg = message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues);
                    submitComplete(dealer_id, msg, slug);
                }
                // In the image path, the dialog opened by submitAd is hidden here, after
                // submitComplete has already asked the activity to finish.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray serverResp) {
                submitComplete(dealer_id, message, slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(dealer_id, message, slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String err, Throwable throwable) {
                submitComplete(dealer_id, message, slug);
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Picker result: each returned bitmap goes to doUploadImage with the type extra read
            // from the result intent. If that extra is absent, the type is 0 and no row changes.
            if (requestCode == 13) {
                ArrayList uris = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, uris, data);
                if (bitmaps != null && bitmaps.size() > 0) {
                    for (Bitmap bitmap : bitmaps) {
                        doUploadImage(bitmap,data.getIntExtra("type",0));
                    }
                }
            } else {
                if (data.hasExtra("data")) {
                    final ItemObj curItem = (ItemObj) data.getSerializableExtra("data");
                    ItemObj imgItem = curItem;
                    imgItem.title = curItem.title;
                }
            }
        }
    }

    /**
     * Nothing is sent here. The bitmap is only shown in the tapped row's ImageView, and submitAd
     * later reads it back from there. A new logo also marks the logo row as filled.
     */
    public void doUploadImage(Bitmap bitmap, final int type) {
        if(type == 39) {
            userImage_img.setImageBitmap(bitmap);
            ItemObj logoItem = items.get("logo");
            logoItem.selectedIndex = 0;
            logoItem.valStatus = "normal";
        }
        else if(type == 40) {
            bannerImage_img.setImageBitmap(bitmap);
        }
    }

    /**
     * Save flow: required fields first, then at least one checked phone, then the PATCH. The
     * progress dialog is shown only after both checks pass.
     */
    private void submitAd() {
        if(!isValideToSubmit()) {
            return;
        }

        if(phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();

        try {
            //removing optional empty fields
            JSONArray postParamsKeys = postParams.names();
            for(int i = 0; i < postParamsKeys.length(); i++){
                String k = postParamsKeys.getString(i);
                String v = postParams.getString(k);
                ItemObj itemObj = items.get(k);
                if(v.isEmpty() && itemObj != null && itemObj.isHidden){
                    postParams.remove(k);
                }
            }
        } catch (JSONException ex) {

        }

        String rurl = "/dealer";
        // On success the response's data must hold dealer_id and slug; if either is missing, the
        // JSONException path shows the retry dialog instead.
        ApiRestClient.patchJsonBody(this, rurl, postParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject serverResp) {
                try {
                    if(serverResp != null && serverResp.has("outcome") &&
                            serverResp.getString("outcome").equals("success")) {

                        JSONObject data = serverResp.getJSONObject("data");
                        String dealerFoundText = getResources().getString(R.string.edit_company_success_msg);

                        // A token in the response logs the user in again with it before the images
                        // are sent.
                        if(data.has("token")) {
                            app.loginUser(activity, data.getString("token"), getContentResolver());
                        }

                        // The logo path comes first because uploadLogo itself continues to the
                        // banner. The banner-only path starts at uploadBanner, and with no image
                        // rows tapped the screen closes at once.
                        if (userImage_img != null) {
                            Bitmap bitmap = ((BitmapDrawable)userImage_img.getDrawable()).getBitmap();
                            uploadLogo(data.getInt("dealer_id"), dealerFoundText, data.getString("slug"), bitmap);
                        }
                        else if(bannerImage_img != null) {
                            uploadBanner(data.getInt("dealer_id"), dealerFoundText, data.getString("slug"));
                        }
                        else {
                            progressDialog.dismiss();
                            submitComplete(data.getInt("dealer_id"), dealerFoundText, data.getString("slug"));
                            Utilities.showToastMsg(activity, dealerFoundText);
                        }
                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                        progressDialog.hide();
                    }
                }
                catch (JSONException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray serverResp) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String err, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if(errorResponse != null && errorResponse.has("outcome") &&
                            errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        // Used when the server gives no user_message. Any outcome other than
                        // "error" shows no dialog and only hides the progress.
                        String msg = "Ошибка регистрации";
                        if(data != null && data.has("user_message")){
                            msg = data.getString("user_message");
                        }
                        Utilities.showDialog(activity, msg);
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }
        });
    }

    /**
     * Only flags the user cabinet for refresh and closes this screen; the dealer id, message and
     * slug are not read here.
     */
    private void submitComplete(int dealer_id, String message, String slug) {
        SharedData.refreshUserCabinet = true;
        finish();
    }


    /**
     * Walks the rows in map order, counting idx as the row position. The first required, visible
     * row with selectedIndex below 0 gets valStatus "error", is redrawn, named by its hint in a
     * toast and scrolled to, and validation stops there. An empty map fails outright.
     */
    private boolean isValideToSubmit() {
        if(items.size() < 1){
            return false;
        }
        int idx = 0;

        for (Map.Entry<String, ItemObj> item : items.entrySet()) {
            ItemObj itemObj = item.getValue();
            if(itemObj.isRequired && !itemObj.isHidden && itemObj.selectedIndex < 0) {
                itemObj.valStatus = "error";
                postAdAdapter.notifyItemChanged(idx);
                String msg = getResources().getString(R.string.field_not_filled) +
                        "\n\"" + itemObj.hint + "\"";
                Utilities.showToastMsg(activity, msg);
                mRecyclerView.scrollToPosition(idx);
                return false;
            }
            idx++;
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports this screen to Firebase Analytics under the post_ad string.
        mFirebaseAnalytics.setCurrentScreen(this,
                getResources().getString(R.string.post_ad), null);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the listener only if it still points here, so a listener registered later by
        // another screen stays in place.
        if (app.onSelfInfoLoaded == this) {
            app.onSelfInfoLoaded = null;
        }
        super.onDestroy();
    }

    /**
     * Profile image updates need no handling on this screen.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {}

}
