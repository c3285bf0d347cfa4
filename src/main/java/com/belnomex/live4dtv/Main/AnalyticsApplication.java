package com.belnomex.live4dtv.Main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belnomex.live4dtv.R;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * The one Tracker that every page and fragment sends its screen views and events to.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
