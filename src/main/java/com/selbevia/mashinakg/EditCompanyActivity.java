/*
 * Shows an editing form for the user's company and sends the changes to the server. Nothing is
 * built until the app reports that the user's own profile has loaded; then init turns the company
 * JSON from the launching intent into an ordered map of form rows and shows them in a
 * RecyclerView. Row taps come back through onItemClick and bottomSheetItemClicked, which update
 * both the row objects and the postParams request body. On save, submitAd checks required rows and
 * sends a PATCH; on success it uploads the chosen logo and then the banner, one after the other,
 * before the screen closes.
 */
package com.selbevia.mashinakg;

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
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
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

public class EditCompanyActivity extends RootActivity implements
        RecycleItemObjHashListAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass,
        SharedData.SelfInfoListener{
    /**
     * Rows in insertion order; the adapter is built from this map, and isValideToSubmit assumes
     * its iteration order matches the adapter positions. Keys double as postParams field names.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Request body built up as rows change; init seeds it with "source" and the company "id", so
     * it is never empty at submit time.
     */
    public JSONObject postParams;
    private RecyclerView mRecyclerView;
    private RecycleItemObjHashListAdapter postAdAdapter;
    /**
     * Numbers the user has ticked; submitAd refuses to save while this is empty.
     */
    private List<String> phonesList;
    /**
     * Counter used to build unique "phone_N" row keys; addPhone reads it, so the caller must set
     * it before each call.
     */
    private int phoneKey;
    /**
     * Static handle to the latest instance, used for toasts and dialogs inside network callbacks.
     */
    public static Activity activity;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private CustomProgressDialog progressDialog;
    /**
     * Remembers which image row (39 logo, 40 banner) asked for the picker, so the picker can be
     * reopened with the same type once permission is granted.
     */
    private int imgType;
    /**
     * Views captured from the tapped logo or banner row; a non-null value makes submitAd upload
     * that view's current bitmap after the form is saved.
     */
    private ImageView userImage_img, bannerImage_img;
    private JSONObject dataObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because a LayoutInflater accepts only one factory;
        // passing the AppCompat delegate keeps AppCompat's view handling while adding icon
        // support.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);
        setTitle(getResources().getString(R.string.my_company));

        if(!SharedData.isLoggedIn){
            Utilities.openLoginPage(this);
            finish();
        }
        // The form depends on the profile data, so building it is deferred to the onSelfInfoLoaded
        // callback instead of being done here.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    public void onSelfInfoLoaded(JSONObject userInfoData){
        init();
    }

    /**
     * Builds every form row from the company JSON. Any JSONException, such as a missing "id",
     * "name" or "description", skips the rest of the method, so the adapter is never attached.
     */
    private void init(){
        try{
            Intent intent = getIntent();
            dataObject = new JSONObject(intent.getStringExtra("data"));

            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("id", dataObject.getInt("id"));

            activity = this;
            progressDialog = new CustomProgressDialog(EditCompanyActivity.this, R.style.CustomProgressDialogTheme);
            items = new LinkedHashMap<>();

            //------------(PHOTO)----------
            ItemObj logoItem = new ItemObj(
                    getResources().getString(R.string.company_logo),
                    "",
                    39,
                    "logo",
                    true, true, -1);
            // An existing logo counts as already chosen: selectedIndex 0 is what validation reads
            // as filled.
            if (dataObject.has("logo_path") && !dataObject.isNull("logo_path")) {
                logoItem.dataStr = dataObject.getString("logo_path");
                logoItem.selectedIndex = 0;
                logoItem.valStatus = "normal";
            }
            items.put("logo", logoItem);

            //-----------(TEXT)------------
            ItemObj nameItem = new ItemObj(
                    getResources().getString(R.string.company_title),
                    "",
                    10,
                    "name",
                    true, true, -1);
            nameItem.dataStr = dataObject.getString("name");
            items.put("name", nameItem);

            ItemObj descriptionItem = new ItemObj(
                    getResources().getString(R.string.about_company),
                    "",
                    41,
                    "description",
                    true, true, -1);
            descriptionItem.dataStr = dataObject.getString("description");
            items.put("description", descriptionItem);

            //-----------(PHONES)------------
            items.put("phone_header", new ItemObj(
                    "",
                    getResources().getString(R.string.phone),
                    0,
                    "phone_header",
                    true, false, -1));
            List<String> phones = app.getPhones();

            JSONArray adPhones;
            // isNull is also true when the key is absent, so a company with no "phones" field gets
            // an empty list.
            if (dataObject.isNull("phones")){
                adPhones = new JSONArray();
            } else{
                adPhones = (JSONArray) dataObject.get("phones");
            }
            List<String> currentAdPhones = new ArrayList<>();
            String onlyNumbers;

            // Each entry may be a plain string or an object with a "number" field. Every non-digit
            // character is stripped and a '+' is put in front, so "+996 (555) 12-34-56" becomes
            // "+996555123456"; only numbers that then appear in the account's own list are
            // pre-ticked.
            for (int i=0; i < adPhones.length(); i++) {
                if (Utilities.isJsonObj(adPhones.getString(i))){
                    onlyNumbers = adPhones.getJSONObject(i).getString("number").replaceAll("\\D+", "");
                }else {
                    onlyNumbers = adPhones.getString(i).replaceAll("\\D+", "");
                }
                if(onlyNumbers.isEmpty()) continue;
                if(onlyNumbers.charAt(0) != '+'){
                    onlyNumbers = "+" + onlyNumbers;
                }
                if (phones.contains(onlyNumbers)) currentAdPhones.add(onlyNumbers);
            }
            phonesList = currentAdPhones;
            phoneKey = 0;
            boolean checked;

            // One toggle row is added for every account phone, not just the company's; a row is
            // ticked when the company already uses that number.
            for (int i=0; i < phones.size(); i++) {
                checked = false;
                onlyNumbers = phones.get(i);

                if(phonesList.contains(onlyNumbers)){
                    checked = true;
                }
                addPhone(phones.get(i), checked);
                phoneKey++;
            }

            JSONObject phone;
            JSONArray phoneNumbers = new JSONArray();

            for (int i = 0; i < phonesList.size(); i++){
                phone = new JSONObject();
                phone.put("number", phonesList.get(i));
                phoneNumbers.put(phone);
            }
            // Starts as an array of plain number strings; the first phone toggle in onItemClick
            // replaces it with an array of {"number": ...} objects.
            postParams.put("phones", new JSONArray(phonesList));
            //---------(/PHONES)--------------------

            //---------(BANNER)--------------------
            ItemObj bannerItem = new ItemObj(
                    getResources().getString(R.string.ad_cover),
                    "",
                    40,
                    "banner",
                    true, false, -1);
            if (dataObject.has("banner_path") && !dataObject.isNull("banner_path")) {
                bannerItem.dataStr = dataObject.getString("banner_path");
            }
            items.put("banner", bannerItem);
            //---------(/BANNER)--------------------

            ItemObj addressItem = new ItemObj(
                    getResources().getString(R.string.address),
                    "",
                    10,
                    "address",
                    true, false, -1);
            if (dataObject.has("address") && !dataObject.isNull("address")) {
                addressItem.dataStr = dataObject.getString("address");
            }
            items.put("address", addressItem);

            ItemObj emailItem = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.email)),
                    "",
                    10,
                    "email",
                    true, false, -1);
            if (dataObject.has("email") && !dataObject.isNull("email")) {
                emailItem.dataStr = dataObject.getString("email");
            }
            items.put("email", emailItem);


            ItemObj websiteItem = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.website)),
                    "",
                    10,
                    "website",
                    true, false, -1);
            if (dataObject.has("website") && !dataObject.isNull("website")) {
                websiteItem.dataStr = dataObject.getString("website");
            }
            items.put("website", websiteItem);


            ItemObj instagramItem = new ItemObj(
                    "Instagram",
                    "",
                    42,
                    "instagram",
                    true, false, -1);
            if (dataObject.has("instagram") && !dataObject.isNull("instagram")) {
                instagramItem.dataStr = dataObject.getString("instagram");
            }
            items.put("instagram", instagramItem);


            ItemObj facebookItem = new ItemObj(
                    "Facebook",
                    "",
                    42,
                    "facebook",
                    true, false, -1);
            if (dataObject.has("facebook") && !dataObject.isNull("facebook")) {
                facebookItem.dataStr = dataObject.getString("facebook");
            }
            items.put("facebook", facebookItem);


            ItemObj youtubeItem = new ItemObj(
                    "Youtube",
                    "",
                    42,
                    "youtube",
                    true, false, -1);
            if (dataObject.has("youtube") && !dataObject.isNull("youtube")) {
                youtubeItem.dataStr = dataObject.getString("youtube");
            }
            items.put("youtube", youtubeItem);
            //---------(/TEXT)--------------------

            // When autoup is on, dataStr holds a JSON object with "is_autoup" and, if set, "autoup_time"
            ItemObj autoupItem = new ItemObj(
                    getResources().getString(R.string.autoup_time),
                    getResources().getString(R.string.turn_on_autoup),
                    43,
                    "autoup_time",
                    true, false, -1);
            if (dataObject.has("is_autoup") && !dataObject.isNull("is_autoup")){
                if(dataObject.getInt("is_autoup") == 1){
                    JSONObject autoupItemData = new JSONObject();
                    autoupItemData.put("is_autoup", dataObject.getInt("is_autoup"));
                    if(dataObject.has("autoup_time") && !dataObject.isNull("autoup_time") && !dataObject.getString("autoup_time").isEmpty()){
                        autoupItemData.put("autoup_time", dataObject.getString("autoup_time"));
                    }
                    autoupItem.dataStr = autoupItemData.toString();
                }
            }
            items.put("autoup_time", autoupItem);

            // The save row; tapping it (type 8) runs submitAd.
            items.put("savead", new ItemObj(
                    "",
                    getResources().getString(R.string.save),
                    8,
                    "savead",
                    true, false, -1));

            // The adapter shares the items map, so changing an ItemObj and then notifying its
            // position is enough to redraw that row.
            postAdAdapter = new RecycleItemObjHashListAdapter(this, items);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Routes all row taps to onItemClick.
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);
        }catch (JSONException ex){
            Log.d("MyActivity", "EditCompanyActivity onCreate() JSONException ex = " + ex);
        }
    }

    /**
     * Clears the row named by this row's subkey, drops its value from postParams, and repeats down
     * that row's own subkey. The chain of subkeys must end, or the recursion never stops.
     */
    private void resetDependencyItems(ItemObj itemObj){
        if(itemObj.subkey != null && !itemObj.subkey.isEmpty() && items.containsKey(itemObj.subkey)){
            ItemObj data = items.get(itemObj.subkey);
            data.selectedIndex = -1;
            data.title = "";
            data.dataStr = null;
            data.adapterPosition = null;
            data.valStatus = "normal";
            data.obj = null;
            data.selectedData = null;
            postParams.remove(data.key);
            resetDependencyItems(data);
        }

    }

    /**
     * Central handler for row events. Position -1 means the row was cleared; otherwise the row's
     * type decides the action: text inputs, option lists, toggles, save, image pickers and autoup.
     */
    public void onItemClick(int position, ItemObj itemObj) {
        if(position == -1){
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;

            // Option-list rows (type 2) keep dataStr, since it holds their choices rather than a
            // picked value.
            if(itemObj.type != 2){
                itemObj.dataStr = null;
            }
            resetDependencyItems(itemObj); // If there are other dependencies then they also should be reset
            postParams.remove(itemObj.key);

            // If the key is not found in the map, the whole list is refreshed instead of one row.
            int holder_position = Utilities.getPositionFromHashMapByKey(items, itemObj.key);

            if(holder_position > -1){
                postAdAdapter.notifyItemChanged(holder_position);
            }else{
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }
        try{
            // Text-style rows: a non-empty value sets selectedIndex to 0, which isValideToSubmit
            // reads as filled; an empty value leaves it at -1, so a required row fails validation.
            if(itemObj.type == 1 || itemObj.type == 10 || itemObj.type == 42 || itemObj.type == 3 || itemObj.type == 41){

                ItemObj data = items.get(itemObj.key);
                data.dataStr = itemObj.dataStr;
                data.selectedIndex = -1;

                if(data.dataStr != null && !data.dataStr.isEmpty()){
                    data.valStatus = "normal";
                    data.selectedIndex = 0;

                }
                postParams.put(itemObj.key, itemObj.dataStr);
            }else if(itemObj.type == 2){
                JSONArray jsonArray;
                // Choices come from the row's own JSON when present, else from the app's stored
                // map for this key.
                if(itemObj.dataStr == null){
                    jsonArray = new JSONArray(app.getMapData(itemObj.key).values());
                }else{
                    jsonArray = new JSONArray(itemObj.dataStr);
                }
                // Saved so bottomSheetItemClicked can refresh this row and the row just below it.
                itemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, jsonArray, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            }else if(itemObj.type == 7){
                // Toggle rows carry {"status": bool, "value": number} in dataStr, as written by
                // addPhone.
                JSONObject phoneMap = new JSONObject(itemObj.dataStr);
                boolean checked = phoneMap.getBoolean("status");

                ItemObj data = items.get(itemObj.key);
                if(data != null){
                    JSONObject phoneObj = new JSONObject();
                    phoneObj.put("status", checked);
                    data.dataStr = phoneObj.toString();
                }

                // For phone rows, phonesList is updated without duplicates and the whole "phones"
                // array is rebuilt from it. The row's dataStr ends up as the plain text "true" or
                // "false", replacing the JSON written just above.
                if(itemObj.key.contains("phone")){
                    String onlyNumbers = phoneMap.getString("value");
                    if(checked){
                        if(!phonesList.contains(onlyNumbers)) phonesList.add(onlyNumbers);
                    }else{
                        phonesList.remove(onlyNumbers);
                    }

                    data = items.get(itemObj.key);
                    if(data != null){
                        data.dataStr = checked ? "true" : "false";
                    }
                    JSONObject phone;
                    JSONArray phoneNumbers = new JSONArray();
                    for (int i = 0; i < phonesList.size(); i++){
                        phone = new JSONObject();
                        phone.put("number", phonesList.get(i));
                        phoneNumbers.put(phone);
                    }
                    postParams.put("phones", phoneNumbers);
                }else{
                    // Non-phone toggles are sent as "1" or "0".
                    postParams.put(itemObj.key, checked ? "1" : "0");
                }
            }else if(itemObj.type == 8){
                submitAd();
            }else if(itemObj.type == 39){
                userImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(itemObj.type);
            }else if(itemObj.type == 40){
                bannerImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(itemObj.type);
            }else if(itemObj.type == 43) {
                ItemObj data = items.get(itemObj.key);
                data.dataStr = itemObj.dataStr;

                JSONObject obj = new JSONObject(itemObj.dataStr);
                if(obj.has("is_autoup")){
                    postParams.put("is_autoup", obj.getInt("is_autoup"));
                }
                if(obj.getString("autoup_time").isEmpty()){
                    postParams.remove("autoup_time");
                }else{
                    postParams.put("autoup_time", obj.getString("autoup_time"));
                }
            }
        }catch (JSONException ex){}
    }

    /**
     * Receives the choice made in the bottom sheet, writes it into the matching row and
     * postParams, and refreshes the affected rows.
     */
    public void bottomSheetItemClicked(ItemObj nestedItemObj, int position, JSONObject obj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj data = items.get(nestedItemObj.key);

        try{
            // When the chosen row has a dependent row, that row gets fresh choices from
            // obj[jsonkey], loses its old selection, and is hidden if it has no choices. Its
            // adapter position is taken as the next one down, so the dependent row must sit
            // directly after this one.
            if(nestedItemObj.subkey != null && !nestedItemObj.subkey.isEmpty()){
                ItemObj subData = items.get(nestedItemObj.subkey);
                subData.isEnabled = true;
                subData.selectedIndex = -1;
                subData.title = "";
                subData.isHidden = false;
                subData.dataStr = obj.getString(nestedItemObj.jsonkey);
                postParams.remove(subData.key);
                postParams.remove(subData.subkey);

                JSONArray subDataList = new JSONArray(subData.dataStr);
                if(subDataList.length() < 1){
                    subData.isHidden = true;
                }

                if(nestedItemObj.adapterPosition != null){
                    postAdAdapter.notifyItemChanged(nestedItemObj.adapterPosition + 1);
                }
            }

            // Multi-select: the picked items' names are joined for display and their ids are
            // posted as an array. For [{id:3,name:"A"},{id:5,name:"B"}], names.toString() is "[A,
            // B]", the title becomes "A, B" and the field becomes [3,5].
            if(nestedItemObj.inputType == 2 && nestedItemObj.selectedData != null){
                if(nestedItemObj.selectedData != null){
                    data.selectedData = nestedItemObj.selectedData;
                }
                JSONArray selectedDatas = new JSONArray(data.selectedData);
                List<String> names = new ArrayList();
                JSONArray selectedIds = new JSONArray();
                for(int i=0; i<selectedDatas.length(); i++) {
                    JSONObject item = selectedDatas.getJSONObject(i);
                    names.add(item.getString("name"));
                    selectedIds.put(item.getInt("id"));
                }

                obj.put("name", names.toString().replace("[", "").replace("]", ""));
                postParams.put(data.key, selectedIds);
            }else{
                // Single choice: the id is posted as a string.
                postParams.put(data.key, obj.getString("id"));
            }

            // Shown label prefers "value" and falls back to "name".
            data.title = obj.has("value") ? obj.getString("value") : obj.getString("name");
            data.selectedIndex = position;
            data.obj = nestedItemObj.obj;
            data.adapterPosition = nestedItemObj.adapterPosition;
            data.valStatus = "normal";


            if(nestedItemObj.adapterPosition != null){
                postAdAdapter.notifyItemChanged(nestedItemObj.adapterPosition);
            }
        }catch (JSONException ex){}
    }

    /**
     * Adds one phone toggle row keyed "phone_" plus the current phoneKey; only the first row
     * (phoneKey 0) gets 1 as the last constructor argument. Because items keeps insertion order,
     * these rows follow "phone_header".
     */
    private void addPhone(String title, boolean checked){
        try{
            JSONObject phoneMap = new JSONObject();
            phoneMap.put("status", checked);
            phoneMap.put("value", title);

            String key = "phone_" + phoneKey;
            ItemObj item;
            if(phoneKey == 0){
                item = new ItemObj("", title, 7, key, true, false, -1, 1);
            }else{
                item = new ItemObj("", title, 7, key, true, false, -1, 0);
            }
            item.dataStr = phoneMap.toString();
            items.put(key, item);

        }catch (JSONException ex){}
    }

    public void startMediaPicker(int type) {
        // Android 13 (API 33) uses a different set of media permissions. Request code 123 brings
        // control back to onRequestPermissionsResult, which calls this method again.
        if (Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try{
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                // Minimum and limit are both 1, so exactly one image is returned.
                config.setSelectionMin(1);
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                // The row type is put on the intent; onActivityResult reads "type" from the result
                // to decide which view receives the image.
                intent.putExtra("type", type);

                // Request code 13 is the one onActivityResult handles as a picker result.
                startActivityForResult(intent, 13);
            }catch (SecurityException ex){
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked, and imgType picks the same image row again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            }else{
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and attaches it as the "file" part. A
     * null bitmap, or a failure while compressing, gives params with no file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap bmp)
    {
        final RequestParams params = new RequestParams();
        if (bmp != null) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] data = bos.toByteArray();
                params.put("file", new ByteArrayInputStream(data));
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {}
            }
        }

        return params;
    }

    /**
     * Posts the logo to the dealer's logo endpoint. Every response path, success or failure, goes
     * on to uploadBanner, so the banner upload and closing the screen do not depend on the logo
     * result. A JSON error in the reply adds the network-problem text to the message.
     */
    private void uploadLogo(final int ad_id, final String message, final String ad_slug, Bitmap bitmap) {
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));
        RequestParams requestParams = getBitmapAsReqParams(bitmap);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/logo", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        uploadBanner(ad_id, message, ad_slug);
                    }else{
                        uploadBanner(ad_id, message, ad_slug);
                    }
                }catch (JSONException ex){
                    uploadBanner(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                uploadBanner(ad_id, message, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                uploadBanner(ad_id, message, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                uploadBanner(ad_id, message, ad_slug);
            }
        });
    }

    /**
     * With no banner view, it finishes right away through submitComplete. Otherwise it uploads the
     * view's current image, which must be a BitmapDrawable for the cast to work, and then
     * finishes.
     */
    private void uploadBanner(final int ad_id, final String message, final String ad_slug) {
        if(bannerImage_img == null){
            submitComplete(ad_id, message, ad_slug);
        }else{
            Bitmap bitmap = ((BitmapDrawable) bannerImage_img.getDrawable()).getBitmap();
            Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
            RequestParams requestParams = getBitmapAsReqParams(bitmap);
            ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/banner", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try{
                        if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                            submitComplete(ad_id, message, ad_slug);
                        }
                    }catch (JSONException ex){
                        submitComplete(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                    }
                    // The progress dialog is hidden after each response, whether or not the screen
                    // was finished.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    submitComplete(ad_id, message, ad_slug);
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    submitComplete(ad_id, message, ad_slug);
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    submitComplete(ad_id, message, ad_slug);
                    progressDialog.hide();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The outer RESULT_OK check already covers the inner one, so a cancelled picker or form
        // does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 13 && resultCode == RESULT_OK) {
                // Picked images are only placed into the row's ImageView here; the upload happens
                // later, when the form is saved.
                ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                final ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, image_uris, data);
                if(bitmaps != null && bitmaps.size() > 0){
                    for (Bitmap bitmap : bitmaps) {
                        doUploadImage(bitmap, data.getIntExtra("type", 0));
                    }
                }
            }else if(data.hasExtra("data")){
                ItemObj resultItem = (ItemObj) data.getSerializableExtra("data"); // full data
                // Returned keys may carry a suffix after "__"; only the part before it names the
                // row, so "brand__3" updates the "brand" row.
                String[] keyItems = resultItem.key.split("__");

                ItemObj item = items.get(keyItems[0]);

                item.title = resultItem.title;
                item.selectedIndex = resultItem.selectedIndex;
                item.valStatus = "normal";

                if(resultItem.adapterPosition != null){
                    item.adapterPosition = resultItem.adapterPosition;
                    postAdAdapter.notifyItemChanged(resultItem.adapterPosition);
                }else{
                    postAdAdapter.notifyDataSetChanged();
                }


            }

        }
    }

    /**
     * Shows the picked bitmap in the view captured for that row type; the matching view must have
     * been set by a tap in onItemClick first.
     */
    public void doUploadImage(Bitmap bitmap, int type){
        if(type == 39){
            userImage_img.setImageBitmap(bitmap);
        }else if(type == 40){
            bannerImage_img.setImageBitmap(bitmap);
        }
    }

    /**
     * Validates the form, requires at least one ticked phone, and then sends postParams as a PATCH
     * to /dealer.
     */
    private void submitAd(){
        if(! isValideToSubmit()) return;

        if(phonesList.size() < 1){
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }
        progressDialog.show();

        try{
            // names() returns a separate array, so removing keys from postParams inside the loop
            // does not disturb it. Empty values are dropped only for rows that are hidden.
            JSONArray keys = postParams.names();
            String key;

            String val;
            for (int i = 0; i < keys.length (); ++i) {
                key = keys.getString(i);
                val = postParams.getString(key);
                ItemObj item = items.get(key);
                if(val.isEmpty()  && item != null && item.isHidden){
                    postParams.remove(key);
                }
            }
        }catch (JSONException ex){}

        // The reply decides what comes next: a JSONArray body counts as an error, and a JSONObject
        // with outcome "success" starts the image upload chain.
        ApiRestClient.patchJsonBody(this, "/dealer", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        JSONObject responseData = response.getJSONObject("data");
                        String msg = getResources().getString(R.string.edit_company_success_msg);

                        // A returned token is used to log the user in again so the session matches
                        // the updated data.
                        if(responseData.has("token")){
                            app.loginUser(activity, responseData.getString("token"), getContentResolver());
                        }

                        // After successfull profile udate check if is there any pictures to be uploaded
                        if(userImage_img != null){
                            Bitmap bitmap = ((BitmapDrawable) userImage_img.getDrawable()).getBitmap();
                            uploadLogo(responseData.getInt("dealer_id"), msg, responseData.getString("slug"), bitmap);
                        }else if(bannerImage_img != null){
                            uploadBanner(responseData.getInt("dealer_id"), msg, responseData.getString("slug"));
                        }else{
                            progressDialog.dismiss();
                            submitComplete(responseData.getInt("dealer_id"), msg, responseData.getString("slug"));
                            Utilities.showToastMsg(activity, msg);
                        }
                    }else{
                        Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_message));
                        progressDialog.hide();
                    }
                }catch (JSONException ex){
                    Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try{
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("error")){
                        JSONObject responseData = response.getJSONObject("data");
                        // Shows the server's "user_message" when present, otherwise a fixed
                        // fallback text. An error reply whose outcome is not "error" shows no
                        // dialog, but the progress dialog is still hidden.
                        String errorMsg = responseData != null && responseData.has("user_message") ? responseData.getString("user_message") : "Ошибка регистрации";
                        Utilities.showDialog(activity, errorMsg);
                    }
                }catch (JSONException ex){
                    Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }
        });
    }

    /**
     * Sets the shared flag that tells the user cabinet to reload, then closes the screen; the
     * arguments are not used.
     */
    private void submitComplete(int ad_id, String message, String ad_slug){
        SharedData.refreshUserCabinet = true;
        finish();
    }

    /**
     * Walks the rows in map order and stops at the first required, visible row whose selectedIndex
     * is below 0. It marks that row as an error, redraws it, scrolls to it and names its hint in a
     * toast. An empty map counts as invalid.
     */
    private boolean isValideToSubmit(){
        if(items.size() < 1) return false;
        int pos = 0;
        for (Map.Entry<String, ItemObj> mapItem: items.entrySet() ) {
            ItemObj obj = mapItem.getValue();
            if(obj.isRequired && !obj.isHidden && obj.selectedIndex < 0){
                obj.valStatus = "error";
                postAdAdapter.notifyItemChanged(pos);
                Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + "\n\"" + obj.hint + "\"");
                // pos counts map entries and is used as an adapter position, so the two orders
                // must match.
                mRecyclerView.scrollToPosition(pos);
                return false;
            }
            pos++;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //-----------------------Adding Analytic Event---------------------------
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null /* class override */);
    }
}
