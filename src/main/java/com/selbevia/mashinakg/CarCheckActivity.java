/*
 * Lets the user check a car by its license plate, either typed into the field or read from a
 * photo. The photo path runs startMediaPicker (permission check) then _startMediaPicker (picker
 * launch, request code 13) then onActivityResult, which turns the first picked image into a bitmap
 * for uploadPhoto. uploadPhoto posts it to the plate recognition endpoint; a recognized plate is
 * written into the field and passed to submit. submit queries the car check endpoint and opens
 * CarCheckResultsActivity when the response body reports status 200. Both requests share one
 * progress dialog, shown before the call and hidden in the response callbacks.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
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

public class CarCheckActivity extends RootActivity {

    /**
     * Holds this activity so the anonymous response handlers can pass it to Utilities.showDialog.
     */
    private Activity activity;
    /**
     * Shared by uploadPhoto and submit; each shows it before its request and each of their
     * callbacks hides it.
     */
    private ProgressDialog progressDialog;

    private EditText input_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_car_check);
        setTitle(getResources().getString(R.string.car_check_service));

        activity = this;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.carcheck_loader));

        input_txt = (EditText) findViewById(R.id.input_txt);
        // Input is capped at 10 characters and uppercased; EditText applies these filters to text
        // set through setText as well as to typed text.
        input_txt.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(10),
                new InputFilter.AllCaps()
        });

        Button submit = (Button) findViewById(R.id.submit_btn);
        ImageButton upload = (ImageButton) findViewById(R.id.upload_btn);

        Intent intent = getIntent();

        // A missing extra becomes an empty string, so the isEmpty check below never sees null and
        // the field keeps its default text.
        String license_plate = intent.hasExtra("license_plate") ? intent.getStringExtra("license_plate") : "";

        if (! license_plate.isEmpty()) {
            input_txt.setText(license_plate);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarCheckActivity.this.submit(input_txt.getText().toString());
            }
        });

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMediaPicker();
            }
        });

        // When the launching intent sets showCamera to true, the picker opens at once without
        // waiting for a tap on the upload button.
        boolean showCamera = getIntent().getBooleanExtra("showCamera", false);

        if ( showCamera ) {
            startMediaPicker();
        }
    }

    /**
     * Android 13 and later check the STORAGE_PERMISSIONS_33 set, older versions check
     * STORAGE_PERMISSIONS. If anything is missing, permissions are requested with code 123.
     * onRequestPermissionsResult answers a grant by calling this method again, and the recheck
     * then reaches _startMediaPicker.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if( ! Utilities.hasPermissions(CarCheckActivity.this, Constants.STORAGE_PERMISSIONS_33)) {
                ActivityCompat.requestPermissions((Activity) CarCheckActivity.this, Constants.STORAGE_PERMISSIONS_33, 123);
            } else {
                _startMediaPicker();
            }
        }
        else {
            if( ! Utilities.hasPermissions(CarCheckActivity.this, Constants.STORAGE_PERMISSIONS)) {
                ActivityCompat.requestPermissions((Activity) CarCheckActivity.this, Constants.STORAGE_PERMISSIONS, 123);
            } else {
                _startMediaPicker();
            }
        }
    }

    private void _startMediaPicker() {
        try {
            Config config = new Config();
            config.setToolbarTitleRes(R.string.custom_title);
            // Minimum and upload limit of 1 mean the picker returns exactly one image, which is
            // why only the first bitmap is used in onActivityResult.
            config.setSelectionMin(1);
            config.setPhotoUploadLimit(1);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.ic_clear);
            config.setShowCameraFirst(true);

            ImagePickerActivity.setConfig(config);

            Intent intent = new Intent(CarCheckActivity.this, ImagePickerActivity.class);
            intent.putExtra("type", 19);

            // Request code 13 is the one onActivityResult matches; a SecurityException while
            // launching shows the generic error dialog instead.
            startActivityForResult(intent, 13);
        } catch (SecurityException e) {
            Utilities.showDialog(CarCheckActivity.this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked. On a grant, startMediaPicker rechecks the
            // whole permission set, so a partial grant leads to another request rather than to the
            // picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(CarCheckActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks return something other than RESULT_OK and are ignored without
        // a message.
        if ((requestCode == 13) && (resultCode == Activity.RESULT_OK)) {
            ArrayList<Uri> images = data.getParcelableArrayListExtra("image_uris");
            ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(CarCheckActivity.this, images, data);

            // If conversion gives null or an empty list, nothing is uploaded and no dialog
            // appears.
            if (bitmaps != null && bitmaps.size() > 0) {
                uploadPhoto(bitmaps.get((0)));
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and attaches the bytes as the
     * multipart stream parameter plate. With a null bitmap the params stay empty, but the request
     * is still sent.
     */
    public void uploadPhoto(Bitmap bitmap) {

        RequestParams params = new RequestParams();

        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOS = null;

            try {
                byteArrayOS = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);

                byte[] imageInByte = byteArrayOS.toByteArray();
                params.put("plate", new ByteArrayInputStream(imageInByte));

                byteArrayOS.close();
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    if (byteArrayOS != null) {
                        byteArrayOS.close();
                    }
                } catch (Exception ignored) {
                }
            } finally {
                try {
                    if (byteArrayOS != null) {
                        byteArrayOS.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Every callback below hides the dialog, so it closes whether recognition succeeds, fails
        // or returns an array.
        progressDialog.show();

        ApiRestClient.postPhotos("/plate/recognize", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                try {
                    if (jsonResponse != null) {
                        // A recognition result counts only when outcome equals success. A null
                        // plate in data shows the recognizer failure dialog. Otherwise the plate
                        // fills the input field and goes straight to submit, so one photo leads to
                        // a full car check with no further tap.
                        if (jsonResponse.has("outcome") && jsonResponse.getString("outcome").equals("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");

                            if ( data.isNull("plate") ) {
                                progressDialog.hide();

                                Utilities.showDialog(activity, getResources().getString(R.string.plate_recognizer_failed));
                            } else {
                                String plateNumber = data.getString("plate");

                                input_txt.setText(plateNumber);

                                submit(plateNumber);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String throwable, Throwable throwable1) {
                progressDialog.hide();
            }
        });
    }

    /**
     * An empty plate stops here with the check_entered_values dialog. Otherwise the lookup is
     * logged to analytics with the plate as item_id, and the plate is appended as entered to the
     * license_plate query parameter. The timeout argument 60*1000 gives 60000, which is 60 seconds
     * if read as milliseconds.
     */
    public void submit(final String license_plate)
    {
        if ( ! license_plate.isEmpty() ) {
            progressDialog.show();

            Bundle params = new Bundle();
            params.putString("item_name", "license_plate");
            params.putString("item_id", license_plate);

            mFirebaseAnalytics.logEvent("carcheck", params);

            ApiRestClient.getRaw("/public/gov/carcheck?license_plate="+license_plate, null, 60*1000, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                    // A body without a status key is treated as an error and shows the general
                    // error_message.
                    if (jsonObject != null && jsonObject.has("status")) {

                        try {
                            // status is a field inside the JSON body, separate from the HTTP code.
                            // 200 opens the results screen, 500 shows carcheck_not_available, and
                            // any other value, such as 404, shows no_records_found.
                            if (jsonObject.getInt("status") == 200) {
                                Intent intent = new Intent(CarCheckActivity.this, CarCheckResultsActivity.class);

                                // In night mode isDark is added to the JSON before it is
                                // serialized, so the results screen reads it from the same data
                                // extra.
                                if ( Utilities.isNightMode(CarCheckActivity.this) ) {
                                    jsonObject.put("isDark", true);
                                }

                                // The whole response travels as a string extra along with the
                                // queried plate.
                                intent.putExtra("data", jsonObject.toString());
                                intent.putExtra("plate", license_plate);

                                startActivity(intent);
                            } else if (jsonObject.getInt("status") == 500) {
                                Utilities.showDialog(activity, getResources().getString(R.string.carcheck_not_available));
                            } else {
                                Utilities.showDialog(activity, getResources().getString(R.string.no_records_found));
                            }
                        } catch (JSONException e) {
                            // ignored
                        }
                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                    try {
                        // An error body with outcome error shows data.user_message when present,
                        // else carcheck_error_response. A body without outcome, or without a data
                        // object, throws JSONException and ends with the same generic message.
                        if (jsonObject != null && jsonObject.getString("outcome").equals("error")) {

                            String outcome = null;

                            JSONObject data = jsonObject.getJSONObject("data");

                            if (data != null && data.has("user_message")) {
                                outcome = data.getString("user_message");
                            } else {
                                outcome = getResources().getString(R.string.carcheck_error_response);
                            }

                            Utilities.showDialog(activity, outcome);
                        } else {
                            Utilities.showDialog(activity, getResources().getString(R.string.carcheck_error_response));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.carcheck_error_response));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String throwable, Throwable e) {
                    // A non-JSON failure, such as a timeout or an unparsable body, shows the
                    // general error_message.
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen name to analytics on every resume, including a return from the
        // results screen.
        mFirebaseAnalytics.setCurrentScreen(this, "Проверка авто - Carcheck", null);
    }
}
