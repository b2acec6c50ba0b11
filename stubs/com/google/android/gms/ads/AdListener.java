// Stand-in for Google Mobile Ads' AdListener: the banner's events, no-ops to override.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called on the main looper once {@link AdView#loadAd} has completed. */
    public void onAdLoaded() {
    }
}
