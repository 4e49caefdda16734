/*
 * Runs the splash screen: it sets up the notification channel, a one-time shortcut and a default
 * region, then either asks for location (and, on newer Android, notification) permission or goes
 * straight to fetching the app's reference data. When permission is granted and no region has been
 * resolved before, the last known location is sent to the server to pick a region, and every
 * branch of that lookup then falls through to getApiData. A successful fetch builds the shared
 * dictionary, opens the ads listing, finishes this activity and registers for push. Failures show
 * a non-cancelable dialog whose only button retries the fetch.
 */
package com.selbevia.mashinakg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.DeviceIdManager;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.MyFirebaseMessagingService;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; any other code skips the location lookup
     * and fetches data directly.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    private SharedData app;
    private DeviceIdManager deviceIdManager;
    /**
     * True between onPause and onResume; showDialog checks it so no dialog is built while the
     * activity is paused.
     */
    private boolean isPaused;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        isPaused = false;
        app = (SharedData) getApplication();
        deviceIdManager = new DeviceIdManager(this);
        Log.d("MainActivity", "Device ID: " + deviceIdManager.getDeviceId());
        
        // Notification channels exist only from Android 8.0 (API 26), so the channel is created
        // only there, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            NotificationManager notificationManager =
                    (NotificationManager) ServiceHelper.getSystemService(this, NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // The "shortcut" preference is a once-only flag: while it reads 0 the shortcut broadcast
        // is sent, then it is set to 1 so later launches skip it.
        if (app.getIntFromPref("shortcut") == 0){
            addShortcut();
            app.saveIntToPref("shortcut", 1);
        }

        // Seeds a default region of {"id":0,"name":<all regions text>} on first run; getRegion may
        // later overwrite it with the region the server picks for the device location.
        if (app.getStringFromPref("region_id") == null) {
            try {
                JSONObject region = new JSONObject();
                region.put("id", 0);
                region.put("name", getResources().getString(R.string.all_regions));
                app.saveStringToPref("region_id", region.toString());
            } catch (JSONException ignored) {}
        }

        // Both branches end in getApiData: directly here, or after the permission result and the
        // optional location lookup.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            getApiData();
        }
    }

    /**
     * create home screen shortcut
     */
    private void addShortcut(){
        Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // The launcher broadcast carries the intent that relaunches this activity, a fixed label
        // and the launcher icon.
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Carsite.example");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * make API call
     */
    private void getApiData() {
        String timestamp = app.getStringFromPref("timestamp");
        // Sends the last stored server timestamp so the server can answer without data when
        // nothing changed; with none stored, "1" is sent, e.g. a first launch requests
        // /public/data?timestamp=1.
        String requestUrl = "/public/data?timestamp=" + (timestamp == null ? "1" : timestamp);

        ApiRestClient.getRaw(requestUrl, null, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                try {
                    // Only an object whose "outcome" is "success" is used; any other shape shows
                    // the service-unavailable dialog, and a JSON parse error shows the no-internet
                    // one.
                    if (timeline != null && timeline.has("outcome") && timeline.getString("outcome").equals("success")){
                        JSONObject data;
                        if (timeline.has("data")  && !timeline.isNull("data")) {
                            data = timeline.getJSONObject("data");
                            // The new timestamp is saved so the next launch asks only for changes
                            // since this response.
                            if (data.has("timestamp") && !data.isNull("timestamp")) {
                                app.saveStringToPref("timestamp", data.getString("timestamp"));
                            }

                            app.saveStringToPref("data", data.toString());
                            app.setLanguage(MainActivity.this);
                            initApp(data);
                        } else {
                            // A success answer without data means the cached copy is still
                            // current, so the stored "data" string is reused.
                            String oldData = app.getStringFromPref("data");
                            if (oldData == null) {
                                // No cached copy to fall back to: the retry asks for the full set.
                                app.removeStringFromPref("timestamp");
                                showDialog(MainActivity.this, getResources().getString(R.string.service_not_available));
                                return;
                            }
                            data = new JSONObject(oldData);
                            initApp(data);
                        }
                    } else {
                        showDialog(MainActivity.this, getResources().getString(R.string.service_not_available));
                    }
                } catch (JSONException e) {
                    showDialog(MainActivity.this, getResources().getString(R.string.no_internet));
                }
            }

            // An array body is ignored, so neither a dialog nor navigation follows it.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads show the no-internet dialog, whose button calls
                // getApiData again.
                showDialog(MainActivity.this, getResources().getString(R.string.no_internet));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showDialog(MainActivity.this, getResources().getString(R.string.no_internet));
            }
        });
    }

    /**
     * get region by latitude and longitude
     */
    private void getRegion(double latitude, double longitude) {
        // Coordinates are appended as Java double text, e.g. 42.87 and 74.59 give
        // /user/location?latitude=42.87&longitude=74.59.
        String requestUrl = "/user/location?latitude=" + latitude + "&longitude=" + longitude;

        ApiRestClient.get(requestUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A region is stored only when the outcome is success and data.region is not
                    // null; the access flag set alongside makes getCurrentLocation skip the lookup
                    // on later launches.
                    if (response != null && response.getString("outcome").equals("success") && !response.getJSONObject("data").isNull("region")) {
                        JSONObject region = response.getJSONObject("data").getJSONObject("region");
                        app.saveStringToPref("region_id", region.toString());
                        app.saveIntToPref("isLocationGrantedAccess", 1);
                    }
                    // Whatever the lookup returns, including failures and parse errors, the data
                    // fetch still runs so the app starts.
                    getApiData();
                } catch (JSONException e) {
                    getApiData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                getApiData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                getApiData();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
        });
    }

    /**
     * build dictionary
     */
    private void initApp(JSONObject result) {
        // The dictionary is built before the listing is started, so the next screen can read it
        // from the shared application object.
        app.buildMapDictionary(result);
        startAdsListing();
        initPushNotification();
    }

    /**
     * start APP
     */
    private void startAdsListing() {
        Intent intent = new Intent(this, AdsListView.class);
        intent.putExtra("doSwitchLanguage", true);
        // Launch extras are forwarded whole under "pushData" only when they contain a "type" key.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                intent.putExtra("pushData", bundle);
            }
        }

        Intent intent2 = getIntent();
        // An "appLinkData" string on the launch intent is passed on unchanged.
        if (intent2.hasExtra("appLinkData")) {
            intent.putExtra("appLinkData", intent2.getStringExtra("appLinkData"));
        }

        startActivity(intent);
        // Finishing removes the splash so going back from the listing does not return here.
        finish();
    }

    /**
     * App error dialogue
     * @param context : set a context
     */
    private void showDialog(Context context, String errorText) {
        // While paused nothing is shown, so no retry button is offered for that failure.
        if (isPaused) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The dialog cannot be dismissed; its single button repeats the whole data fetch.
        builder.setMessage(errorText).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.repeat),
                        (dialogInterface, i) -> getApiData());
        builder.create().show();
    }

    /**
     * setup push notification
     */
    private void initPushNotification() {
        if (checkPlayServices()) {
            // Registration runs only after the token task succeeds; a failed task is dropped
            // silently, and the token is sent with the user id from the shared application.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                MyFirebaseMessagingService.sendRegistrationToServer(this, task.getResult(),
                        ((SharedData)getApplication()).getUserId_2(), getContentResolver());
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Check Google Play services
     */
    private boolean checkPlayServices() {
        // Returns false for any result other than success; if the user cannot resolve the error,
        // the activity is also finished.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     *  request permissions
     */
    private void requestPermissions() {
        // SDK above 32 (Android 13+) also needs runtime notification permission, so it joins the
        // request; the location entries keep indices 0 (fine) and 1 (coarse).
        String[] permissions = Build.VERSION.SDK_INT > 32 ? new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS } :  new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        ActivityCompat.requestPermissions(this, permissions,
                PERMISSION_REQUEST_LOCATION);
    }

    /**
     * Check permission
     */
    private boolean checkPermissions() {
        // Checks the same set that requestPermissions asks for: all must be granted, otherwise the
        // request is made.
        if (Build.VERSION.SDK_INT > 32) {
            return ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        } else {
            return ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Either the fine (index 0) or coarse (index 1) location grant is enough to try the
        // location lookup; denial, or a different request code, fetches data without a region
        // update.
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // location permission was granted
                getCurrentLocation();
            } else {
                getApiData();
            }
        } else {
            getApiData();
        }
    }

    /**
     *  Get location coordinates
     */
    private void getCurrentLocation() {
        // A value of 1 means a region was already resolved from location, so the lookup is
        // skipped.
        if (app.getIntFromPref("isLocationGrantedAccess") == 1) {
            getApiData();
        } else {
            FusedLocationProviderClient fusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation can yield null when no fix is cached; then, or on failure, the fetch
            // proceeds with the stored region.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    getRegion(location.getLatitude()  , location.getLongitude());
                } else {
                    getApiData();
                }

            }).addOnFailureListener(MainActivity.this, e -> getApiData());
        }
    }
}
