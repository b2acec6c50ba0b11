// Stand-in for Google Mobile Ads' FullScreenContentCallback: a full-screen ad's events, no-ops to override.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public static final int ERROR_CODE_AD_REUSED = 1;

    /** Never called by the stand-in itself: nothing dismisses an ad on its own. */
    public void onAdDismissedFullScreenContent() {
    }

    /** Called when show() is asked to show an ad that was already shown. */
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    /** Called by show(). */
    public void onAdShowedFullScreenContent() {
    }
}
