package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it only logs the app's ad unit. */
public class MobileAds {
    public static void initialize(Context context, String adUnit) {
        Log.i("MobileAds", "stand-in initialised for " + adUnit);
    }
}
