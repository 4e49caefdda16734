/*
 * Screen that checks a vehicle by license plate, either typed in or read from a photo. Once
 * storage permission is granted, a photo goes from the image picker through onActivityResult to
 * uploadPhoto, which posts it for plate recognition; on success it fills the input and calls
 * submit. submit logs an analytics event and queries the car check endpoint. It opens
 * CarCheckResultsActivity with the raw JSON on a 200 status and shows a message otherwise. One
 * progress dialog is shared by both requests, and every callback of either request hides it.
 */
package com.selbevia.mashinakg.carcheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarCheckActivity extends RootActivity{

    private ProgressDialog progressDialog;
    /**
     * Holds this activity for the dialogs shown from the anonymous handlers below, where this
     * refers to the handler.
     */
    private Activity activity;
    private EditText input_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_car_check);
        setTitle(getResources().getString(R.string.carcheck));
        activity = this;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.carcheck_loader));
        input_txt = findViewById(R.id.input_txt);
        // Caps input at 10 characters and uppercases it. EditText applies these filters to setText
        // as well, so the prefilled plate and the recognized plate are also cut and uppercased in
        // the field.
        input_txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new InputFilter.AllCaps()});
        Button submit_btn = findViewById(R.id.submit_btn);
        ImageButton upload_btn = findViewById(R.id.upload_btn);
        TextView upload_text = findViewById(R.id.upload_txt_btn);

        Intent intent = getIntent();
        // Prefills the field from a license_plate extra. Without the extra, the empty default
        // leaves the field untouched.
        String license_plate = "";
        if (intent.hasExtra("license_plate")) {
            license_plate = intent.getStringExtra("license_plate");
        }
        if (!license_plate.isEmpty()) {
            input_txt.setText(license_plate);
        }

        submit_btn.setOnClickListener((view) -> {
            submit(input_txt.getText().toString());
        });
        upload_btn.setOnClickListener((view) -> {
            startMediaPicker();
        });
        upload_text.setOnClickListener((view) -> {
            startMediaPicker();
        });

        // A showCamera extra set to true opens the picker at once, without a button tap.
        boolean showCamera = getIntent().getBooleanExtra("showCamera", false);
        if (showCamera) {
            startMediaPicker();
        }

    }

    public void startMediaPicker() {
        // Android 13 and later checks a different permission set. If the permissions are missing
        // they are requested and this returns; it runs again from onRequestPermissionsResult once
        // they are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                // The picker is limited to exactly one photo with the camera shown first. Request
                // code 13 is what onActivityResult matches.
                Config config = new Config();
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1); // the min check count
                config.setPhotoUploadLimit(1);// the max check count
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setShowCameraFirst(true);
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("type", 19);
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 123 from startMediaPicker is handled, and only the first grant result is
        // checked before retrying. A denial shows an error dialog.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            // A cancelled picker does nothing. Of the returned images only the first is uploaded,
            // and a null or empty list is ignored.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Bitmap> images = Utilities.convertUriToBitmap(this, data.getParcelableArrayListExtra("image_uris"), data);
                if(images!=null && images.size()>0) {
                    uploadPhoto(images.get(0));
                }
            }
        }
    }

    public void uploadPhoto(Bitmap bmp) {

        // The photo is sent as a JPEG at quality 100 under the plate part. If the bitmap is null
        // or compression throws, the request still goes out without that part.
        final RequestParams params = new RequestParams();
        if (bmp != null) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                params.put("plate", bs);
                bos.close();
            }catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (bos != null) {
                    try{
                    bos.close();
                    }catch (Exception exc) {}
                }
            }
        }

        // The dialog is shown before the request and hidden in every callback below.
        progressDialog.show();
        String url = "/plate/recognize";


        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // A success outcome with a non-null plate fills the field and runs submit.
                        // submit shows the dialog again, so the return skips the hide at the end,
                        // which would otherwise close it.
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data =  response.getJSONObject("data");
                            // A null plate means the photo gave no reading, so the user gets the
                            // recognition-failed message.
                            if (data.isNull("plate")) {
                                progressDialog.hide();
                                Utilities.showDialog(activity, getResources().getString(R.string.plate_recognizer_failed));
                            }
                            else {
                                String plate = data.getString("plate");
                                input_txt.setText(plate);
                                progressDialog.hide();
                                submit(plate);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {

                }
                // Malformed JSON is dropped silently and ends here, as does any response without a
                // success outcome.
                progressDialog.hide();
            }

            // Array bodies and failures carry no plate, so they only close the dialog.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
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

        };

        ApiRestClient.postPhotos(url, params, handler);
    }

    @Override
    protected void onDestroy() {
        // Uses dismiss rather than hide so the dialog window is released and does not outlive the
        // activity if it closes mid-request.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    public void submit(String license_plate) {
        // An empty entry shows a check-your-values message and sends nothing.
        if (!license_plate.isEmpty()) {
            progressDialog.show();

            // Each lookup is logged to analytics, with the plate as item id, before the request is
            // sent.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "license_plate");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, license_plate);
            mFirebaseAnalytics.logEvent("carcheck", bundle);

            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Here status is a field in the JSON body, not the HTTP code. 200 opens the
                    // results screen, 500 means the service is unavailable, and any other value
                    // means no records.
                    if (response != null && response.has("status")) {
                        try {
                            if (response.getInt("status") == 200) {
                                Intent intent = new Intent(CarCheckActivity.this, CarCheckResultsActivity.class);
                                // In night mode an isDark flag is added to the JSON before it is
                                // passed on as a string, so the results screen receives the theme
                                // along with the data.
                                if(Utilities.isNightMode(CarCheckActivity.this) ){
                                    response.put("isDark", true);
                                }
                                intent.putExtra("data", response.toString());
                                intent.putExtra("plate", license_plate);
                                startActivity(intent);
                            }
                            else if (response.getInt("status") == 500){
                                Utilities.showDialog(activity, getResources().getString(R.string.carcheck_not_available));
                            }
                            else {
                                Utilities.showDialog(activity, getResources().getString(R.string.no_records_found));
                            }

                        }
                        catch (JSONException e) {

                        }
                    }
                    else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    }
                    // Reached after every branch, including a swallowed JSONException, so the
                    // dialog closes after any JSON-object reply.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // An error body needs both outcome and data keys. If either is missing,
                        // getString or getJSONObject throws and the catch shows the generic car
                        // check error. A server user_message is preferred over that generic text.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_message;
                            if (data != null && data.has("user_message")) {
                                error_message = data.getString("user_message");
                            }
                            else {
                                error_message = getResources().getString(R.string.carcheck_error_response);
                            }
                            Utilities.showDialog(activity, error_message);
                        }
                        else {
                            Utilities.showDialog(activity, getResources().getString(R.string.carcheck_error_response));
                        }
                    }
                    catch (JSONException ex) {
                        Utilities.showDialog(activity, getResources().getString(R.string.carcheck_error_response));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // Failures whose body is not parsed as a JSON object get the generic try-again
                    // message.
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            };
            // The plate is appended unchanged to the query string, and the reply goes to the
            // handler above.
            ApiRestClient.getRaw("/public/gov/carcheck?license_plate=" + license_plate, null, 120000, handler);
        }
        else {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name to analytics on each resume, so returning from the picker or
        // the results screen counts again.
        mFirebaseAnalytics.setCurrentScreen(this, "Проверка авто - Carcheck", null);
    }
}
