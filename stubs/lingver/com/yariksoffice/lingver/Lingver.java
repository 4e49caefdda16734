// Stand-in for Lingver (library not served here): sets the app locale and keeps it on every activity and after
// configuration changes.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static Lingver instance;

    private final Application application;
    /**
     * The locale lives only in this field, so each start uses the language given to init; Lingver
     * itself stores the chosen locale in shared preferences and restores it in init.
     */
    private Locale locale;

    private Lingver(Application application, String language) {
        this.application = application;
        this.locale = new Locale(language);
    }

    /** Throws IllegalStateException when called a second time. */
    public static Lingver init(Application application, String language) {
        if (instance != null) throw new IllegalStateException("Lingver is already initialized");
        Lingver lingver = new Lingver(application, language);
        lingver.apply(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                lingver.apply(application);
            }

            @Override
            public void onLowMemory() {
            }
        });
        instance = lingver;
        return lingver;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver is not initialized");
        return instance;
    }

    public void setLocale(Context context, String language) {
        locale = new Locale(language);
        apply(application);
        apply(context);
    }

    @SuppressWarnings("deprecation")
    private void apply(Context context) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
