// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: the outcome of InterstitialAd.load, no-ops to override.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    /** Never called by the stand-in: its loads do not fail. */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
