// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdListener: the banner
// listener. There is no ad server here, so AdView only ever calls onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
