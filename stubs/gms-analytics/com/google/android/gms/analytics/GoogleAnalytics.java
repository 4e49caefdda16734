// Stand-in for Google Analytics v4 (no usable build served here): hands out trackers that record hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** Nothing is sent from here, so there is nothing to dispatch; the hits stay in their trackers. */
    public void dispatchLocalHits() {
    }
}
