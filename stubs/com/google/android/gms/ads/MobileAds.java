// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.MobileAds: there is no ad
// server here, so there is nothing to start; every load through the other stand-ins reports a failure.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // No ad server to connect to: nothing to initialise.
    }
}
