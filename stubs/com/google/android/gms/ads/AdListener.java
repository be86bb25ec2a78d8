package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' listener: told when the placeholder banner has loaded. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
