/*
 * Stand-in for the analytics service's client library, which cannot be had here: a hit is only logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final EasyTracker mInstance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return mInstance;
    }

    public void send(Map<String, String> params) {
        // Only logs the hit's map; the library queues it for dispatch to the analytics service
        // instead.
        Log.i("EasyTracker", params.toString());
    }
}
