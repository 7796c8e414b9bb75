// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdView: a real, empty
// FrameLayout. There is no ad server here, so every loadAd reports onAdFailedToLoad to the listener,
// on the main thread as the SDK does, and nothing is ever shown in it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        final LoadAdError error = new LoadAdError(3,
                "No ad server: banner " + adUnitId + " (" + adSize + ") is not filled", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(error);
            }
        });
    }
}
