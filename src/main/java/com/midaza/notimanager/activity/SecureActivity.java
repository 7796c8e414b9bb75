/*
 * Shows the privacy policy bundled in the app's assets in a WebView beneath a banner ad. onCreate
 * sets the layout, requests the banner and loads the page, and a load failure is only logged. Back
 * works as on the other ad-bearing screens. The back action runs, then MainActivity's interstitial
 * is tried, with a Unity interstitial as the fallback, and the placement is reloaded after each
 * completed show.
 */
package com.midaza.notimanager.activity;

import android.os.Bundle;
import android.webkit.WebView;

import ads.AdHelper;
import ads.AppUtils;

import base.BaseActivity;

import com.midaza.notimanager.R;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class SecureActivity extends BaseActivity {
    private void loadPolicyPage() {
        try {
            ((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/policy.html");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The Unity placement is shown only when MainActivity.tryShowInterstitial returns false
        // and the Unity SDK is initialized.
        if (!MainActivity.tryShowInterstitial(this)) {
            if (UnityAds.isInitialized()) {
                UnityAds.show(
                        this,
                        this.getString(R.string.INTER_UNI),
                        new IUnityAdsShowListener() {
                            @Override
                            public void onUnityAdsShowFailure(
                                    String arg0,
                                    UnityAds.UnityAdsShowError arg1,
                                    String arg2) {
                                // Show errors are logged and not retried.
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowFailure: " + arg2);
                            }

                            @Override
                            public void onUnityAdsShowStart(String arg0) {
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowStart: " + arg0);
                            }

                            @Override
                            public void onUnityAdsShowClick(String arg0) {
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowClick: " + arg0);
                            }

                            @Override
                            public void onUnityAdsShowComplete(
                                    String placementId,
                                    UnityAds.UnityAdsShowCompletionState state) {
                                AppUtils.logDebug(
                                        "showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);

                                // Preload ad cho lần tiếp
                                UnityAds.load(
                                        placementId,
                                        new IUnityAdsLoadListener() {
                                            // The reload's result is ignored in both callbacks.
                                            @Override
                                            public void onUnityAdsAdLoaded(String placementId) {}

                                            @Override
                                            public void onUnityAdsFailedToLoad(
                                                    String placementId,
                                                    UnityAds.UnityAdsLoadError error,
                                                    String message) {}
                                        });
                            }
                        });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        AppUtils.initActivity(this);
        super.initBase();
        // The banner goes into the lnNative container before the page loads, and both depend on
        // the layout set above.
        AdHelper.loadBannerAd(findViewById(R.id.lnNative), this, true);
        loadPolicyPage();
    }
}
