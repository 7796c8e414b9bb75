// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.FullScreenContentCallback:
// no-op methods for the app to override. No full-screen ad ever loads here, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
