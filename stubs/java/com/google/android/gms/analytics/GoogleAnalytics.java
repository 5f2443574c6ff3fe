// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves.
// It has only the members the app calls, and no hit ever leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** One instance per process, as with the real library. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The real library reads the tracker settings from this xml resource; the stand-in needs none,
     * so the id is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
