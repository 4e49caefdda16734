/*
 * Keeps one process-wide holder that builds Google Analytics trackers lazily and caches one per
 * Target. Each call to initialize replaces the holder with a new one. getInstance returns null
 * until initialize has run, and callers then ask the holder for a tracker with get.
 */
package com.selbevia.mashinakg.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.selbevia.mashinakg.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's Google Analytics tracker, made once from R.xml.analytics. initialize must run
 * before getInstance.
 */
public final class AnalyticsTracker {

    public enum Target {
        APP
    }

    private static AnalyticsTracker sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTracker(Context context) {
        // The application context is kept, so the static holder does not hold on to an Activity
        // passed in.
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTracker(context);
    }

    public static synchronized AnalyticsTracker getInstance() {
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        // The first call for a target builds its tracker and later calls return the cached one.
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(R.xml.analytics));
        }
        return mTrackers.get(target);
    }
}
