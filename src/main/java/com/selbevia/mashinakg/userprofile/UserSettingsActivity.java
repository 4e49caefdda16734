/*
 * Builds the account settings screen from the cached user profile and an optional JSON "userdata"
 * extra, and sends each change to the REST API. Phones and emails appear in two RecyclerView lists
 * of UserPhoneItem rows, and the row's type code decides what a tap does: saved entries ask to
 * confirm a delete, and trailing blank rows open UserAddPhoneEmailActivity. Name edits and the
 * three notification switches all pass through updateNotificationSettings, which PATCHes
 * /self/info and logs the user in again with the returned token. An avatar upload runs permission
 * check, then image picker (request 13), then onActivityResult, then doUploadImage. Choosing a
 * language stores the locale, clears cached search-form preferences and restarts the app.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.UserPhoneItem;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both list adapters and as the language bottom sheet's callback.
 * The list fields are edited in place by network callbacks and onActivityResult, which then notify
 * the matching adapter.
 */
public class UserSettingsActivity extends BaseActivity  implements UserPhoneEmailAdapter.OnItemClicked,  BottomSheetCustomFragment.CallbackClass {
    /**
     * Phone rows, with the blank type-16 "add" row kept as the last element; onActivityResult
     * depends on this because it inserts new phones at size() - 1.
     */
    private List<UserPhoneItem> userPhoneArray;
    /**
     * Holds exactly one row at a time: a type-18 row with the saved address, or the blank type-17
     * add row when no address is saved.
     */
    private List<UserPhoneItem> userEmailArray;
    private UserPhoneEmailAdapter userPhoneEmailAdapter;
    private UserPhoneEmailAdapter userEmailAdapter;

    private BottomSheetCustomFragment bottomSheetCustomFragment;

    private ImageView user_image;
    private TextInputEditText username_txt;

    /**
     * Decides whether uploadImage goes straight to the picker or first offers to delete the
     * current avatar. It starts true, so a missing extra counts as no image. It is read from
     * image.medium being null and set back to true after a successful delete.
     */
    private boolean isNoUserImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater takes a factory only once, so the Iconics factory is installed before
        // super.onCreate inflates anything. It wraps the AppCompat delegate so AppCompat's widget
        // substitution still runs.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_settings);
        setTitle(getResources().getString(R.string.settings));

        //User phones
        userPhoneArray = new ArrayList<>();
        // Each phone stored in the app becomes a type-15 row, the kind onItemClick treats as
        // deletable.
        final List<String> phones = app.getPhones();
        for (int i = 0; i < phones.size(); i++) {
            UserPhoneItem item = new UserPhoneItem(phones.get(i), 15);
            userPhoneArray.add(item);
        }

        // The blank type-16 row goes last so it shows as the "add phone" entry below all saved
        // numbers.
        UserPhoneItem item = new UserPhoneItem("", 16);
        userPhoneArray.add(item);

        userPhoneEmailAdapter = new UserPhoneEmailAdapter(this, userPhoneArray);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        //Set User Phones
        RecyclerView rv = (RecyclerView)findViewById(R.id.phonesRecycleView);
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(userPhoneEmailAdapter);
        userPhoneEmailAdapter.setOnClick(this);

        // Stays null when the activity starts without the extra, which is why every later read of
        // userdata checks for null.
        JSONObject userdata = null;
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("userdata")) {
                userdata = new JSONObject(intent.getStringExtra("userdata"));
                // getJSONObject throws if "image" is absent, and control then jumps to the outer
                // catch. That skips every remaining step in this try block, including the email
                // list, name field, language picker and switches.
                isNoUserImage = userdata.getJSONObject("image").isNull("medium");
            }
            JSONObject user = app.getUserObject();

            // Both checks are needed because has() is also true for an explicit JSON null. For
            // dealer accounts the whole avatar section is hidden, so user_image stays null and
            // upload is never offered.
            if (user.has("dealer_id") && !user.isNull("dealer_id")){
                LinearLayout user_image_lay = (LinearLayout)findViewById(R.id.upload_image_layout);
                user_image_lay.setVisibility(View.GONE);
            } else {
                FrameLayout user_image_btn = (FrameLayout)findViewById(R.id.upload_image);
                user_image_btn.setOnClickListener(v->uploadImage());

                //User Image
                user_image = (ImageView)findViewById(R.id.user_image);
                if (userdata != null) {
                    // The avatar URL is loaded only when the extra exists; otherwise the ImageView
                    // keeps its layout default.
                    setImage(userdata.getJSONObject("image").getString("medium"));
                }
            }

            //User emails
            userEmailArray = new ArrayList<>();
            // The email row becomes deletable (type 18) only for a present, non-null address.
            // Otherwise the single add row (type 17) is shown.
            if (userdata != null && userdata.has("email") && !userdata.isNull("email")) {
                UserPhoneItem emailItem = new UserPhoneItem(userdata.getString("email"), 18);
                userEmailArray.add(emailItem);
            } else {
                UserPhoneItem emailItem = new UserPhoneItem("", 17);
                userEmailArray.add(emailItem);
            }
            userEmailAdapter = new UserPhoneEmailAdapter(this, userEmailArray);
            RecyclerView.LayoutManager mLayoutManager1 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

            //Set Emails
            RecyclerView rv2 = (RecyclerView)findViewById(R.id.emailsRecycleView);
            rv2.setLayoutManager(mLayoutManager1);
            rv2.setItemAnimator(new DefaultItemAnimator());
            rv2.setAdapter(userEmailAdapter);
            userEmailAdapter.setOnClick(this);

            //Username
            username_txt = (TextInputEditText)findViewById(R.id.username_txt);
            TextInputLayout username_hint_txt = (TextInputLayout)findViewById(R.id.username_hint_txt);
            // The gray checkmark end icon acts as the save button for the name field.
            IconicsDrawable editButton = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_done).color(Color.GRAY).sizeDp(18);
            username_hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            username_hint_txt.setEndIconDrawable(editButton);
            if (userdata != null && userdata.has("name") && !userdata.isNull("name")) {
                username_txt.setText(userdata.getString("name"));
            }
            // Reads the field's current text when tapped, so the saved name is whatever is typed,
            // including an empty string.
            username_hint_txt.setEndIconOnClickListener(v->saveUsername(username_txt.getText().toString()));
            username_txt.setOnEditorActionListener((view, actionId, event) -> {
                // Saves on the keyboard's Search or Done action, or on a hardware Enter key-down.
                // For example, a physical Enter press sends ACTION_DOWN then ACTION_UP, and only
                // the down event matches, so one press saves once. Soft-keyboard actions often
                // arrive with a null event, which the next check lets through.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Shift+Enter is excluded so it does not trigger a save.
                    if (event == null || !event.isShiftPressed()) {
                        saveUsername(view.getText().toString());
                    }
                }
                return false; // pass on to other listeners.
            });

            //Get lang Data
            ImageButton editLang_btn = (ImageButton)findViewById(R.id.editLang_btn);
            // The LinkedHashMap keeps insertion order, so the JSONArray built from its values
            // lists languages in the same order the bottom sheet shows. The index found from
            // SharedData.language therefore marks the matching row.
            LinkedHashMap<String, JSONObject> dataMap = this.app.getMapData("languages");
            JSONArray dataArray = new JSONArray(dataMap.values());
            int position = Utilities.getPositionIndex(dataArray, SharedData.language);
            ItemObj bottomSheetObj = new ItemObj(getResources().getString(R.string.choose_language), "",
                    0, "locale", false, false, position);
            // The displayed language name comes from the "locale" preference, while the
            // preselected sheet position comes from SharedData.language. bottomSheetItemClicked
            // writes both to the same id.
            JSONObject obj = Utilities.findObjByIdFromJSON(dataArray, app.getStringFromPref("locale"));
            TextView lang_txt = (TextView)findViewById(R.id.lang_txt);
            lang_txt.setText(obj.getString("name"));

            // A single sheet instance is built here and shown again on every click of the edit
            // button.
            bottomSheetCustomFragment = new BottomSheetCustomFragment(bottomSheetObj, dataArray, this);
            bottomSheetCustomFragment.setCallback(this);
            editLang_btn.setOnClickListener(v->bottomSheetCustomFragment.show(
                    getSupportFragmentManager(), bottomSheetCustomFragment.getTag()));

            //Notification sw
            Switch notification_message_sw = (Switch)findViewById(R.id.notification_message_sw);
            // The saved state is applied before the listener is attached, so this initial
            // setChecked does not send a PATCH. Any value above 0 counts as on.
            if (userdata != null && userdata.has("notification_message") && !userdata.isNull("notification_message")) {
                notification_message_sw.setChecked(userdata.getInt("notification_message") > 0);
            }
            // Each toggle sends a one-key body, for example {"notification_message":0} when
            // switched off. The empty success message means no toast appears on success.
            notification_message_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("notification_message", isChecked ? 1 : 0);
                    updateNotificationSettings(notification,"");
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            });

            //Push sw
            Switch push_sw = (Switch)findViewById(R.id.push_sw);
            // Same pattern as the message switch, for the "notification_comment" field.
            if (userdata != null && userdata.has("notification_comment") && !userdata.isNull("notification_comment")) {
                push_sw.setChecked(userdata.getInt("notification_comment") > 0);
            }
            push_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("notification_comment", isChecked ? 1 : 0);
                    updateNotificationSettings(notification,"");
                } catch (JSONException e) {}
            });

            //Adstatus sw
            Switch adstatus_sw = (Switch)findViewById(R.id.adstatus_sw);
            // Same pattern, for the "notification_status" field.
            if (userdata != null && userdata.has("notification_status") && !userdata.isNull("notification_status")) {
                adstatus_sw.setChecked(userdata.getInt("notification_status") > 0);
            }
            adstatus_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("notification_status", isChecked ? 1 : 0);
                    updateNotificationSettings(notification,"");
                } catch (JSONException e) {}
            });
        }
        catch (JSONException ignored) {}

        //change password button
        Button change_pass_btn = (Button)findViewById(R.id.change_pass_btn);
        change_pass_btn.setOnClickListener(v -> {
            Intent intent = new Intent(this, UserChangePasswordActivity.class);
            UserSettingsActivity.this.startActivity(intent);
        });

        //Logout button
        Button logout_btn = (Button)findViewById(R.id.logout_btn);
        // Logs out through the app object, updates the login menu entry inherited from
        // BaseActivity, and then closes the screen.
        logout_btn.setOnClickListener(v -> {
            app.logout(this);
            updateLoginMenuItem();
            finish();
        });

        // Keeps the keyboard from opening when the screen first shows.
        Utilities.hideKeyboard(this);
    }

    /**
     * Sends {"name": name} through the shared PATCH path with a "name changed" toast on success.
     * The cabinet refresh flag is set as soon as the request is queued, not when it succeeds.
     */
    private void saveUsername(String name){
        JSONObject notification = new JSONObject();
        try {
            notification.put("name", name);
            updateNotificationSettings(notification,getResources().getString(R.string.your_name_changed));
            SharedData.refreshUserCabinet = true;
        } catch (JSONException ignored) {}
        // Removing focus from the field ends the editing state after either way of saving.
        username_txt.clearFocus();
    }

    /**
     * With no avatar it goes straight to the picker. Otherwise a dialog offers Delete (positive
     * button) or Upload (negative button), and either choice starts the matching flow.
     */
    private void uploadImage(){
        if (isNoUserImage) {
            this.startMediaPicker();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            builder.setMessage(getResources().getString(R.string.avatar))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.delete),
                            (dialog, id) -> deleteImage())
                    .setNegativeButton(getResources().getString(R.string.upload_image),
                            (dialog, id) -> startMediaPicker());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sends DELETE /self/image. Only a JSON-object success resets the flag, swaps in the default
     * avatar and clears the app's stored image. Failures and array responses change nothing, so
     * the current avatar stays on screen.
     */
    private void deleteImage(){
        ApiRestClient.delete("/self/image", null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isNoUserImage = true;
                user_image.setImageResource(R.drawable.account_avatar_ic);
                UserSettingsActivity.this.app.deleteProfileImage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Picks the permission set by SDK level, with one set for Android 13 (TIRAMISU) and newer and
     * one for older releases. Request code 123 is answered in onRequestPermissionsResult, which
     * calls this method again, so after a grant the third branch runs. The picker allows exactly
     * one image (min and limit both 1), and its result comes back under request code 13.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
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
                Intent intent = new Intent(this, ImagePickerActivity.class);
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(this,getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored here.
        if(requestCode==123) {
            // Only the first result is checked.
            // An empty array, which is possible when the request is cancelled, counts as a denial.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                this.startMediaPicker();
            } else {
                Utilities.showDialog(this,getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and attaches the bytes as the "file"
     * part. With a null bitmap no file part is added, but the POST is still sent. The progress
     * toast appears before the request starts.
     */
    public void doUploadImage(final Bitmap bitmap) {
        RequestParams params = new RequestParams();
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                InputStream inputStream = new ByteArrayInputStream(imageBytes);
                params.put("file", inputStream);
                baos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (baos !=null) {
                    try {
                        baos.close();
                    } catch (Exception ignored) {}
                }
            }
        }
        Utilities.showToastMsg(this, getResources().getString(R.string.progress_title));

        //execute query
        ApiRestClient.postPhotos("/self/image", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                try {
                    // Success means outcome equals "success". The screen then shows the local
                    // bitmap rather than reloading it from the server, and the app caches it
                    // through saveProfileImage.
                    if (res != null && res.has("outcome") && res.getString("outcome").equals("success")) {
                        user_image.setImageBitmap(bitmap);
                        user_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        app.saveProfileImage(bitmap);
                    } else {
                        Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                    }
                }
                catch (JSONException e){
                    Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
        });
    }


    /**
     * Ion loads the URL into the view asynchronously and shows the default avatar both while
     * loading and if the load fails.
     */
    private void setImage(final String imgUrl) {
        Ion.with(user_image)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(imgUrl);
    }

    @Override
    public void bottomSheetItemClicked(ItemObj filterItem, int index, JSONObject item) {
        bottomSheetCustomFragment.dismiss();
        if (filterItem.key.equals("locale")) {
            try {
                app.saveStringToPref("locale", item.getString("id"));
                //remove form filters
                this.app.removeStringFromPref("searchFormItems25");
                this.app.removeStringFromPref("searchFormFilter25");
                this.app.removeStringFromPref("timestamp");
                SharedData.language = item.getString("id");
                // The app is restarted so every screen is rebuilt under the new locale, and this
                // activity finishes to leave the back stack.
                Utilities.restartApp(this);
                this.finish();
            } catch (JSONException ignored) {}
        }
    }

    /**
     * An empty value shows a "check entered values" dialog and sends no request. Otherwise the
     * progress dialog is shown, and each of the four callbacks hides it. The phone is appended
     * directly to the DELETE path.
     */
    public void deletePhone(final int position, String phone) {
        if (!phone.isEmpty()) {
            this.progressDialog.show();
            ApiRestClient.deleteSSO("/sso/phone/" + phone, null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    try {
                        // On success, the phone named in the response is removed from the app's
                        // store. The row at the position captured when it was tapped is removed
                        // from the list. The user is then logged in again with the returned
                        // user_token.
                        if (responseData != null && responseData.has("outcome") && responseData.getString("outcome").equals("success")) {
                            JSONObject data = responseData.getJSONObject("data");
                            UserSettingsActivity.this.app.removePhone(data.getString("phone"));
                            userPhoneArray.remove(position);
                            userPhoneEmailAdapter.notifyDataSetChanged();
                            UserSettingsActivity.this.app.loginUser(UserSettingsActivity.this, data.getString("user_token"), getContentResolver());
                            SharedData.refreshUserCabinet = true; //store flag to refresh user cabinet
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    // Runs after both the success and the error branches, so the progress dialog
                    // closes whatever the outcome.
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // An error body with outcome "error" shows the server's data.user_message,
                        // or a generic message if that key is missing. A body that lacks "outcome"
                        // or "data" throws and falls to the catch, which shows the generic
                        // message.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject errorData = errorResponse.getJSONObject("data");
                            String errorMsg = errorData!=null && errorData.has("user_message")?errorData.getString("user_message"):
                                    getResources().getString(R.string.error_message_try_again);
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, errorMsg);
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Non-JSON failures, such as a connection error or a plain-text body, show the
                    // generic retry message.
                    Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    UserSettingsActivity.this.progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(this.rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }


    /**
     * Follows the same request and dialog flow as deletePhone, sending the DELETE to the same path
     * prefix.
     */
    public void deleteEmail(final int position, String email) {
        if (!email.isEmpty()) {
            this.progressDialog.show();
            ApiRestClient.deleteSSO("/sso/phone/" + email, null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    try {
                        if (responseData != null && responseData.has("outcome") && responseData.getString("outcome").equals("success")) {
                            JSONObject data = responseData.getJSONObject("data");
                            // The list holds one row, so after the address is removed a blank
                            // type-17 row is appended. This keeps the "add email" entry available.
                            userEmailArray.remove(position);
                            //add add button
                            UserPhoneItem item = new UserPhoneItem("", 17);
                            userEmailArray.add(item);
                            userEmailAdapter.notifyDataSetChanged();
                            UserSettingsActivity.this.app.loginUser(UserSettingsActivity.this, data.getString("user_token"), getContentResolver());
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject errorData = errorResponse.getJSONObject("data");
                            String errorMsg = errorData!=null && errorData.has("user_message")?errorData.getString("user_message"):
                                    getResources().getString(R.string.error_message_try_again);
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, errorMsg);
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    UserSettingsActivity.this.progressDialog.hide();
                }


            });
        } else {
            Utilities.showDialog(this.rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }


    @Override
    public void onItemClick(final int position, final UserPhoneItem phone) {

        if (phone.type == 16) {
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            this.startActivityForResult(intent, 1);
        } else if (phone.type == 17) {
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "email");
            this.startActivityForResult(intent,1);
        }
        else if (phone.type == 15) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            // The confirmation string is formatted with the phone value and rendered as HTML, so
            // markup in the resource (for example bold) shows styled.
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_phone_delete, phone.data)))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                                    (dialog, id) -> UserSettingsActivity.this.deletePhone(position, phone.data))
                    .setNegativeButton(getResources().getString(R.string.no),
                                    (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            // Any exception thrown by show() is swallowed, so the tap simply has no visible
            // effect.
            try {
                alertDialog.show();
            } catch (Exception ignored) {}
        } else if (phone.type == 18) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_mail_delete, phone.data)))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            (dialog, id) -> UserSettingsActivity.this.deleteEmail(position, phone.data))
                    .setNegativeButton(getResources().getString(R.string.no),
                            (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shared PATCH to /self/info for the name and notification fields. An empty body shows an
     * error dialog and sends no request. On outcome "success" the user is logged in again with
     * data.token, and a toast appears only when successMsg is not empty.
     */
    public void updateNotificationSettings(JSONObject objectBody, final String successMsg) {
        if (objectBody.length()>0) {
            Utilities.hideKeyboard(this);
            ApiRestClient.patchJsonBody(this, "/self/info", objectBody, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    try {
                        if (responseData != null && responseData.has("outcome") && responseData.getString("outcome").equals("success")) {
                            JSONObject data = responseData.getJSONObject("data");
                            UserSettingsActivity.this.app.loginUser(UserSettingsActivity.this, data.getString("token"), getContentResolver());
                            if (!successMsg.isEmpty()) {
                                Utilities.showToastMsg(UserSettingsActivity.this.rootActivity, successMsg);
                            }
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    // Hidden in every callback for consistency with the other request handlers,
                    // even though this method does not show the dialog itself.
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject errorData = errorResponse.getJSONObject("data");
                            String errorMsg = errorData!=null && errorData.has("user_message")?errorData.getString("user_message"):
                                    getResources().getString(R.string.error_message_try_again);
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, errorMsg);
                        }
                        else {
                            Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    }
                    UserSettingsActivity.this.progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(UserSettingsActivity.this.rootActivity, getResources().getString(R.string.error_message_try_again));
                    UserSettingsActivity.this.progressDialog.hide();
                }

            });
        } else {
            Utilities.showDialog(this.rootActivity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled picker or add screen leaves
        // everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 13) {
                // The picker returns its selection under "image_uris". With the selection limit of
                // 1 set in startMediaPicker, this normally yields one bitmap and one upload.
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(this, data.getParcelableArrayListExtra("image_uris"), data);
                if (bitmaps!=null && bitmaps.size()>0){
                    for (Bitmap bitmap:bitmaps){
                        doUploadImage(bitmap);
                    }
                }
            }
            else {
                // Results from the add screen (request code 1) carry the new value under "phone"
                // for both kinds, with "type" saying which kind it is.
                if (data.hasExtra("phone") && data.hasExtra("type")) {
                    String phoneEmail = data.getExtras().getString("phone");
                    String type = data.getExtras().getString("type");
                    if (type.equals("email")) {
                        UserPhoneItem item = new UserPhoneItem(phoneEmail, 18);
                        // An email replaces the single row outright, giving one type-18 row.
                        userEmailArray.clear();
                        userEmailArray.add(item);
                        userEmailAdapter.notifyDataSetChanged();
                    }
                    else if (type.equals("phone")) {
                        UserPhoneItem item = new UserPhoneItem(phoneEmail, 15);
                        // A phone is inserted just before the trailing add row. For example, [p1,
                        // add] has size 2, so the insert goes at index 1 and gives [p1, p2, add].
                        userPhoneArray.add(userPhoneArray.size() - 1,item);
                        SharedData.refreshUserCabinet = true; //store flag to refresh user cabinet
                    }
                    // The phone adapter is notified for both result types.
                    userPhoneEmailAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen name to Firebase Analytics each time it resumes. The null override
        // keeps the activity's own class as the screen class.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.settings), null /* class override */);
    }
}
