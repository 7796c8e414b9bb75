// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdLoadCallback: the common
// base of the load callbacks. There is no ad server here, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
