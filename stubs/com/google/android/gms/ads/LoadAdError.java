// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.LoadAdError: the error every
// load reports, since there is no ad server here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
