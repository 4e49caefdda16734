/*
 * Static wrappers that forward notification-channel creation, receiver registration and
 * system-service lookup straight to the platform calls on the given objects.
 */
package com.selbevia.mashinakg;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.selbevia.mashinakg.base.BaseActivity;

public final class ServiceHelper {

    private ServiceHelper() {
    }

    public static NotificationChannel createChannel(String  channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId,
                channelName, importance);
    }

    public static Intent registerReceiver(
            BaseActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
            ) {
        // Returns whatever the activity's registerReceiver returns, which is the matching sticky
        // intent or null.
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Returns Object, so callers such as MainActivity cast the result to the service class they
     * asked for.
     */
    public static Object getSystemService(MainActivity mainActivity, Class serviceClass) {
        return mainActivity.getSystemService(serviceClass);
    }
}
