package com.selbevia.mashinakg;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Host part, registered for every run in robolectric.properties: a device tells a new default-network callback at
 * once that the current network is available, Robolectric's connectivity manager does not. The YouTube player
 * (android-youtube-player) loads its page only on that call.
 */
@Implements(ConnectivityManager.class)
public class ShadowDefaultNetwork extends ShadowConnectivityManager {

    @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.registerDefaultNetworkCallback(callback);
        Network network = getActiveNetwork();
        if (network != null) new Handler(Looper.getMainLooper()).post(() -> callback.onAvailable(network));
    }
}
