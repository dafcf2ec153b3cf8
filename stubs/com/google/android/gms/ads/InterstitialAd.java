/*
 * Stand-in for the ad service's client library, which cannot be had here: it lets the app's ad code
 * run, and fetches no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Loading tells the listener at once that the ad loaded; show() shows nothing. */
public class InterstitialAd {

    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdListener != null) {
            // Fires at once here, unlike the library's asynchronous load, which can fail.
            mAdListener.onAdLoaded();
        }
    }

    public void show() {
    }
}
