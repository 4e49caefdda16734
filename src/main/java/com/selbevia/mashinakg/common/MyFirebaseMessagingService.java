/*
 * Turns incoming push messages that carry both a data payload and a notification into a system
 * notification whose tap opens a screen chosen by the payload's "type". handleNow copies the
 * payload into a Bundle, stores the chosen target in the shared intent field, saves and broadcasts
 * the badge count, then calls buildPushIntent either at once or from an image-download callback.
 * Both paths hold the service's monitor while touching intent, and the callback puts back the
 * intent it captured earlier, because a newer message may have replaced the field in the meantime.
 * A separate static helper posts device details to the "/device" endpoint.
 */
package com.selbevia.mashinakg.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selbevia.mashinakg.AdDetailActivity;
import com.selbevia.mashinakg.AdsListView;
import com.selbevia.mashinakg.ChatActivity;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.MyOffersServiceActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tap target handed from handleNow to buildPushIntent; a null value means no notification is
     * posted.
     */
    private Intent intent = null;


    @Override
    public void onNewToken(String token) {
    }


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Only messages with both a non-empty data map and a notification part are handled;
        // data-only or notification-only messages end here.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            handleNow(remoteMessage.getData(), remoteMessage.getNotification());
        }
    }


    /**
     * Builds the target intent from the push data "type" and shows the notification.
     * Messages without "type" and "category" are ignored.
     */
    private synchronized void handleNow(Map<String, String> aData, RemoteMessage.Notification notification) {
        // Both keys must be present, though only "type" is read afterwards.
        if (!(aData.containsKey("type") && aData.containsKey("category"))) {
            return;
        }

        try {
            Bundle localBundle = new Bundle();
            // Every data pair goes into the Bundle, so the "comment" case can pass the whole
            // payload as one "pushData" extra.
            Iterator<Map.Entry<String, String>> iterator = aData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> localSet = iterator.next();
                localBundle.putString(localSet.getKey(), localSet.getValue());
            }

            // Reset first so that an unmatched type, "offer_expired" or a "marketing" message
            // without a link leaves intent null and no notification appears, instead of reusing
            // the previous message's target.
            intent = null;
            switch (localBundle.getString("type")) {

                case "message":
                    intent = new Intent(this, ChatActivity.class);
                    // A missing "userHash" throws NullPointerException here, which the outer catch
                    // turns into a logged, dropped message.
                    intent.putExtra("userHash", localBundle.get("userHash").toString());
                    break;

                case "update":
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getPlayGoogleLink(this)));
                    break;

                case "archive_reminder": case "ad_block": case "offer":
                    intent = new Intent(this, AdDetailActivity.class);
                    // Only ad_type "service" or "buy" sets isServiceAd; a missing ad_type throws
                    // NullPointerException and drops the message.
                    if (localBundle.getString("ad_type").equals("service") || localBundle.getString("ad_type").equals("buy")) {
                        intent.putExtra("isServiceAd", true);
                    }
                    // The payload must hold a decimal integer string, e.g. "125" becomes the int
                    // extra 125.
                    intent.putExtra("ad_id", Integer.parseInt(localBundle.get("ad_id").toString()));
                    break;

                case "comment":
                    intent = new Intent(this, AdsListView.class);
                    intent.putExtra("pushData", localBundle);
                    break;

                case "marketing":
                    if (localBundle.containsKey("link")) {
                        // An empty link keeps intent null, so nothing is shown.
                        if (!localBundle.getString("link").isEmpty()) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(localBundle.getString("link")));
                        }
                    }
                    break;

                case "general":
                    // Launcher-style intent in a new task, which brings the app to its main
                    // screen.
                    intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    break;

                case "product_expired":
                    intent = new Intent(this, AdDetailActivity.class);
                    if (localBundle.getString("ad_type").equals("service") || localBundle.getString("ad_type").equals("buy")) {
                        intent.putExtra("isServiceAd", true);
                    }
                    intent.putExtra("ad_id", Integer.parseInt(localBundle.get("ad_id").toString()));
                    intent.putExtra("product_id", Integer.parseInt(localBundle.get("product_id").toString()));
                    break;

                case "offer_expired":
                    // The screen is started straight away; intent stays null, so no notification
                    // follows for this type.
                    Utilities.startActivity(MyFirebaseMessagingService.this, MyOffersServiceActivity.class);
                    break;

                case "balance":
                    intent = new Intent(this, UserBalanceActivity.class);
                    break;

                case "review":
                    try {
                        intent = new Intent(this, ReviewsActivity.class);
                        JSONObject jsonObject = new JSONObject();
                        // The payload's "entity_id" is passed on as "dealer_id" inside a JSON
                        // string extra, e.g. entity_id "7" gives {"dealer_id":7}.
                        jsonObject.put("dealer_id", Integer.parseInt(localBundle.get("entity_id").toString()));
                        intent.putExtra("data", jsonObject.toString());

                    } catch (JSONException e) {
                    }
                    break;
            }

            /**
             * The notification count is stored as the badge value
             */
            final SharedData myapp = (SharedData) getApplication();
            // The count is a nullable Integer; when absent, the stored badge and running screens
            // are left unchanged.
            if (notification.getNotificationCount() != null) {

                int value = notification.getNotificationCount();
                myapp.saveIntToPref("badgeCount", value);

                /**
                 * Broadcast the new badge value to running screens
                 */
                Intent pushNotification = new Intent("FIREBASE_PN");
                pushNotification.putExtra("badgeCount", value);
                // Screens listening for action "FIREBASE_PN" receive the same value that was just
                // saved under "badgeCount".
                sendBroadcast(pushNotification);
            }


            // Without an image the notification is built synchronously, still inside the lock.
            if (notification.getImageUrl() == null) {
                buildPushIntent(notification, null);
            } else {
                /*
                 * In case we has an image URL, we convert it to a bitmap, and
                 * buildPushIntent() method is invoked from callback
                 */
                final Intent pushIntent = intent;
                Ion.with(this).load(notification.getImageUrl().toString())
                        .withBitmap()
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                // Same monitor as the synchronized handleNow, so the
                                // restore-and-build step cannot interleave with another message
                                // writing intent.
                                synchronized (MyFirebaseMessagingService.this) {
                                    intent = pushIntent;
                                    // A null bitmap posts the notification without a picture.
                                    buildPushIntent(notification, result);
                                }
                            }
                        });
            }

        } catch (NullPointerException e) {
            Log.d("MyActivity", "handleNow() NullPointerException = " + e);
        }
    }


    private void buildPushIntent(RemoteMessage.Notification notification, Bitmap aBitmap) {
        // No target means no notification.
        if (intent == null) return;
        // If the target activity is already open, it is reused and the activities above it are
        // cleared, rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The millisecond clock cast to int keeps the low 32 bits, giving each notification a
        // distinct request code so pending intents with different extras are not merged.
        int requestCode = (int) System.currentTimeMillis();

        // IMPORTANT:
        // FLAG_IMMUTABLE required for Android 12+
        //
        PendingIntent resultPendingIntent;
        // From Android 12 the immutable flag is used; older versions use FLAG_UPDATE_CURRENT,
        // which replaces the extras of a matching pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name string doubles as the channel id, so the builder and the channel created
        // below share it.
        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.push_ico)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        if (aBitmap != null) {
            notificationBuilder
                    .setLargeIcon(aBitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(aBitmap).bigLargeIcon(null));
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8 the notification needs an existing channel; creating one with the same id
        // again is allowed, so this runs on every notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 1001 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(1001, notificationBuilder.build());
    }


    /**
     * Sends the device id, push token, brand, model, OS release, optional user id and login status
     * (1 or 0) to "/device". aDeviceToken must not be null, since isEmpty is called on it; an
     * empty token leaves "device_token" out, and a null user id leaves "user_id" out.
     */
    public static void sendRegistrationToServer(final Activity aActivity, final String aDeviceToken, final String aUserID, final ContentResolver aContentResolver) {
        // ANDROID_ID from secure settings serves as the device uid.
        final String deviceUid = Settings.Secure.getString(aContentResolver, Settings.Secure.ANDROID_ID);
        final String deviceVersion = android.os.Build.VERSION.RELEASE;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "android");
            jsonObject.put("app_version", "2.4.4");
            jsonObject.put("device_uid", deviceUid);
            if (!aDeviceToken.isEmpty())
                jsonObject.put("device_token", aDeviceToken);
            jsonObject.put("device_name", android.os.Build.BRAND);
            jsonObject.put("device_model", android.os.Build.MODEL);
            jsonObject.put("device_version", deviceVersion);

            if (aUserID != null)
                jsonObject.put("user_id", aUserID);

            jsonObject.put("status", SharedData.isLoggedIn ? 1 : 0);

            // All four response handlers are empty, so the server's answer, success or failure,
            // changes nothing on the device.
            ApiRestClient.postJsonBody(aActivity, "/device", jsonObject, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) { }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) { }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) { }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }
            });

        } catch (JSONException je) {
        }
    }
}
