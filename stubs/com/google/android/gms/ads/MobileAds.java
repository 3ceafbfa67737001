package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad service (not served here): there is nothing to initialise. */
public class MobileAds {
    /**
     * Does nothing here, unlike the real initialiser.
     */
    public static void initialize(Context context) {
    }
}
