// Stand-in for Google Analytics v4 (no usable build served here): records each hit in a list and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Records the hit, with the current screen name under "screenName". */
    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        if (screenName != null) recorded.put("screenName", screenName);
        hits.add(recorded);
    }

    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
