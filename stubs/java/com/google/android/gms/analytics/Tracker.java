// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves.
// It has only the members the app calls, and no hit ever leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private String screenName;

    Tracker() {
    }

    /** Kept as the "&cd" parameter of later hits, as the real tracker does. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** The hit is only logged at verbose level; nothing is sent. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.v(TAG, "hit not sent: " + hit);
    }
}
