/*
 * Tests of the push-message service. onMessageReceived is fed messages built from a Bundle, and
 * the posted notifications are read from the shadow NotificationManager. Activities started
 * outside any screen are read from the shadow application. onNewToken is checked through the
 * device record it leaves on the fake server. The service is created fresh and the server reset
 * before each test.
 */
package com.selbevia.mashinakg.helpers;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Push messages and the device record a new token sends. */
@RunWith(AppTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) Shell.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as FCM hands it over: data keys plus a notification block. */
    static RemoteMessage push(String... data) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "New message");
        b.putString("gcm.n.body", "Is the Camry still for sale?");
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void aMessagePushShowsANotificationThatOpensTheChat() {
        service.onMessageReceived(push("type", "message", "category", "chat", "userHash", "a83d21f0c94e7b15"));

        // The chat notification is posted under id 1001, on the app's default channel.
        Notification n = shadowOf(notifications).getNotification(1001);
        assertEquals(service.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("New message", shadowOf(n).getContentTitle().toString());
        // The saved intent is what the notification's PendingIntent starts when tapped: the chat
        // with the sender's hash.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("a83d21f0c94e7b15", tap.getStringExtra("userHash"));
    }

    @Test
    public void anExpiredOfferOpensMyOffersAtOnceAndAMarketingPushWithoutLinkPostsNothing() {
        service.onMessageReceived(push("type", "offer_expired", "category", "offer"));
        // An expired offer starts the offers screen at once instead of posting a notification.
        Intent started = shadowOf(Shell.app()).getNextStartedActivity();
        assertEquals(MyOffersServiceActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because a service, not an activity, starts the screen.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.onMessageReceived(push("type", "marketing", "category", "news"));
        // A marketing push with no link posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        service.onMessageReceived(push("type", "offer", "category", "offer"));
        // An offer push without ad_type also posts nothing.
        assertTrue("no ad_type: nothing is shown", shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aRefreshedTokenIsRegisteredForThisDevice() throws Exception {
        // The device id is set first because the record is stored and looked up under it.
        Settings.Secure.putString(Shell.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        service.onNewToken("token-2");
        // Registration runs in the background, so the test waits for the record to appear.
        Await.until("the device record", () -> SERVER.device("9774d56d682e549c") != null);
        JSONObject device = SERVER.device("9774d56d682e549c");
        assertEquals("token-2", device.getString("device_token"));
        assertEquals("android", device.getString("platform"));
        assertEquals(0, device.getInt("status"));
    }
}
