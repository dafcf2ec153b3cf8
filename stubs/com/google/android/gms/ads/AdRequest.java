/*
 * Stand-in for the ad service's client library, which cannot be had here: it lets the app's ad code
 * run, and fetches no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
