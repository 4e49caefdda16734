package com.selbevia.mashinakg.common;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's part of starting the app under Robolectric (which picks this class up by its name): as Android does,
 * the content providers of the manifest (Firebase's initialiser) are created before the Application's onCreate, the
 * device has an ANDROID_ID, and a service the libraries bind to (Firebase Sessions) answers the binding.
 */
public class TestSharedData extends SharedData {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Intent sessions = new Intent(this, SessionLifecycleService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(sessions.getComponent(),
                Robolectric.buildService(SessionLifecycleService.class, sessions).create().get().onBind(sessions));
        super.onCreate();
    }
}
