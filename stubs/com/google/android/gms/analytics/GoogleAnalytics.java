/*
 * Stand-in for Google Analytics, an outside service that can't be had here: its trackers log each
 * hit with android.util.Log instead of sending it. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    /**
     * Gives a new instance on each call, not the library's singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
