/*
 * Stand-in for the ad service's client library, which cannot be had here: it lets the app's ad code
 * run, and fetches no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner that stays empty. */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Does nothing here, while the library fetches an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
