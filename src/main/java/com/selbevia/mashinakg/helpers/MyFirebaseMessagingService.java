/*
 * Receives push messages, maps the "type" field of their data payload to an Intent for one of the
 * app's screens, and posts a notification that opens it. It also reports new tokens to the
 * backend. handleNow stores the chosen Intent in the shared intent field, and buildPushIntent
 * reads that field to build the notification. Both run while holding the service's monitor. When
 * the notification has an image, the build is deferred until Ion delivers the bitmap, and the
 * callback restores the field before building. A notification count, when present, is saved as the
 * badge count and broadcast.
 */
package com.selbevia.mashinakg.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Target screen for the notification being built, handed from handleNow to buildPushIntent;
     * null means no notification is posted. Access is guarded by the service's monitor because
     * image callbacks run later, after other messages may have replaced it.
     */
    private Intent intent = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handle only messages that carry both a data payload and a notification.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            handleNow(remoteMessage.getData(), remoteMessage.getNotification());
        }
    }


    @Override
    public void onNewToken(String s) {
        // The user id comes from the application object, which is cast to SharedData.
        sendRegistrationToServer(this, s, ((SharedData) getApplication()).getUserId_2(), getContentResolver());
    }

    /**
     * Synchronized so that two messages cannot interleave their writes to the shared intent field.
     */
    private synchronized void handleNow(Map<String, String> messageData, RemoteMessage.Notification notification) {
        intent = null;
        // A required key that is missing makes getString(...).equals(...) or get(...).toString()
        // throw a NullPointerException. That exception is caught at the end, and the message is
        // dropped without a notification or badge update.
        try {
            // Messages lacking either key are ignored entirely: no notification, no badge
            // broadcast.
            if (messageData.containsKey("type") && messageData.containsKey("category")) {
                Bundle pushData = new Bundle();

                // The whole payload is copied into a Bundle so it can travel as a single
                // "pushData" extra to the list screen.
                for (Map.Entry<String, String> entry : messageData.entrySet()) {
                    pushData.putString(entry.getKey(), entry.getValue());
                }


                switch (pushData.getString("type")) {
                    case "general":
                        intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        break;
                    case "comment":
                    case "search_result":
                        intent = new Intent(this, AdsListView.class);
                        intent.putExtra("pushData", pushData);
                        break;
                    case "offer":
                    case "ad_block":
                    case "archive_reminder":
                        intent = new Intent(this, AdDetailActivity.class);
                        intent.putExtra("entry_point", EntryPoints.PUSH.name());
                        // "service" and "buy" ads are flagged as service ads; any other ad_type
                        // leaves the flag unset.
                        if (pushData.getString("ad_type").equals("service") || pushData.getString("ad_type").equals("buy")) {
                            intent.putExtra("isServiceAd", true);
                        }
                        intent.putExtra("type", "push_type");
                        // ad_id must parse as an int, e.g. "5123" becomes 5123.
                        intent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                        break;
                    case "update":
                        // Opens the store link from Utilities with ACTION_VIEW rather than an app
                        // screen.
                        Uri uri = Uri.parse(Utilities.getPlayGoogleLink(this));
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        break;
                    case "marketing":
                        // A missing or empty link leaves intent null, so no notification appears.
                        if (pushData.containsKey("link") && !pushData.getString("link").isEmpty()) {
                            Uri uri1 = Uri.parse(pushData.getString("link"));
                            intent = new Intent(Intent.ACTION_VIEW, uri1);
                        }
                        break;
                    case "product_expired":
                        intent = new Intent(this, AdDetailActivity.class);
                        intent.putExtra("entry_point", EntryPoints.PUSH.name());
                        if (pushData.getString("ad_type").equals("service") || pushData.getString("ad_type").equals("buy")) {
                            intent.putExtra("isServiceAd", true);
                        }
                        intent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                        // Besides ad_id, this case also needs a numeric product_id. Unlike the
                        // "offer" cases, it sets no "type" extra.
                        intent.putExtra("product_id", Integer.parseInt(pushData.get("product_id").toString()));
                        break;
                    case "offer_expired":
                        // The activity is handed directly to Utilities.startActivity, and intent
                        // stays null, so no notification is built.
                        Utilities.startActivity(this, MyOffersServiceActivity.class);
                        break;
                    case "balance":
                        intent = new Intent(this, UserBalanceActivity.class);
                        // The entry point is lower-cased here, while the ad detail cases send the
                        // enum name unchanged.
                        intent.putExtra("entry_point", EntryPoints.PUSH.name().toLowerCase());
                        break;
                    case "message":
                        intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("userHash", pushData.get("userHash").toString());
                        break;
                    case "review":
                        try {
                            intent = new Intent(this, ReviewsActivity.class);
                            JSONObject intJson = new JSONObject();
                            // entity_id is wrapped as {"dealer_id": n} and passed as a JSON
                            // string. For example, "42" becomes {"dealer_id":42}.
                            intJson.put("dealer_id", Integer.parseInt(pushData.get("entity_id").toString()));
                            intent.putExtra("data", intJson.toString());
                        } catch (JSONException ignored) {
                        }
                        break;
                    case "community":
                        intent = new Intent(this, DriveMashinaActivity.class);
                        intent.putExtra("push_slug", pushData.get("url").toString());
                        break;
                    case "mashina_plus":
                        intent = new Intent(this, CreateMashinaPlusActivity.class);
                        break;
                    default:
                        // Unknown types open the ad list without the pushData extra.
                        intent = new Intent(this, AdsListView.class);
                        break;
                }

                SharedData sharedData = ((SharedData) getApplication());
                // The count is null when the notification does not set one; only then are the
                // stored preference and the "FIREBASE_PN" broadcast skipped.
                if (notification.getNotificationCount() != null) {
                    int i = notification.getNotificationCount();
                    sharedData.saveIntToPref("badgeCount", i);
                    // This local Intent shadows the field, so the broadcast leaves the chosen
                    // notification target untouched.
                    Intent intent = new Intent("FIREBASE_PN");
                    intent.putExtra("badgeCount", i);
                    sendBroadcast(intent);
                }

                if (notification.getImageUrl() == null) {
                    // Without an image, the notification is built right away on the calling
                    // thread.
                    buildPushIntent(notification, null);
                } else {
                    // Captured because a later message may overwrite the field before the download
                    // finishes.
                    final Intent pushIntent = intent;
                    Ion.with(this)
                            .load(notification.getImageUrl().toString())
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, result) -> {
                                // Same monitor as handleNow, so restoring the field and building
                                // cannot interleave with another message.
                                synchronized (MyFirebaseMessagingService.this) {
                                    intent = pushIntent;
                                    buildPushIntent(notification, result);
                                }
                            });
                }

            }

        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Builds and posts a notification whose tap opens the current intent. It reads the field, so
     * callers must hold the service's monitor and have set intent first. bitmap may be null.
     */
    private void buildPushIntent(RemoteMessage.Notification notification, Bitmap bitmap) {
        // "offer_expired" and a "marketing" message without a link leave no target to open.
        if (intent == null) return;
        // If the target activity is already in the task, it is reused and the activities above it
        // are cleared, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (S) a mutability flag is required, so FLAG_IMMUTABLE is used there.
            // The time-based request code gives each notification its own PendingIntent rather
            // than one matching an earlier notification.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The same channel id as the one MainActivity creates. The same id is used below to create
        // the channel on Oreo and later.
        String channelId = MyFirebaseMessagingService.this.getString(R.string.default_notification_channel_id);
        // Plays the device's default notification sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this.getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.push_ico)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        // The image shows as the large icon when collapsed and as the big picture when expanded.
        // Clearing bigLargeIcon hides the small thumbnail in the expanded view.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null);
            notificationBuilder.setStyle(s);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this call with an existing channel id is allowed on every message, so no
            // check is needed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The id is fixed, so each new push replaces the previous one if it is still shown.
        notificationManager.notify(1001, notificationBuilder.build());
    }

    /**
     * Static so it can be called with any Context; onNewToken passes the service itself. It builds
     * a device description and posts it to "/device". All four response handlers are empty, so the
     * outcome is never read.
     */
    public static void sendRegistrationToServer(final Context context, String refreshedToken, final String userId, final ContentResolver contentResolver) {
        // ANDROID_ID identifies the device as device_uid.
        String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        String version = Build.VERSION.RELEASE;
        try {
            JSONObject deviceData = new JSONObject();
            deviceData.put("platform", "android");
            deviceData.put("app_version", "2.7.5");
            deviceData.put("device_uid", androidId);
            // An empty token omits the device_token key but still registers the device.
            if (!refreshedToken.isEmpty()) {
                deviceData.put("device_token", refreshedToken);
            }
            deviceData.put("device_name", Build.BRAND);
            deviceData.put("device_model", Build.MODEL);
            deviceData.put("device_version", version);
            deviceData.put("user_id", userId);
            // 1 when SharedData reports a logged-in user, otherwise 0.
            deviceData.put("status", (SharedData.isLoggedIn) ? 1 : 0);
            ApiRestClient.postJsonBody(context, "/device", deviceData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {

                }
            });
        } catch (JSONException ignored) {
        }
    }
}
