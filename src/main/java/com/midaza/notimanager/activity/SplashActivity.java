/*
 * Shows a launch screen for three seconds while ad SDKs start, then routes to the next screen.
 * onCreate initializes Unity and loads a Google app-open ad into a static field, skipping both
 * when PrefsStore's stored flag is set, and then posts a delayed task. That task picks
 * GuideActivity, MainActivity or AppSettingActivity based on notification access and a stored
 * preference. It may show the app-open ad over that screen, then finishes the splash. The ad's
 * callbacks broadcast its state and reload it after each dismissal or failed show.
 */
package com.midaza.notimanager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import ads.AppUtils;
import ads.PrefsStore;

import base.BaseActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.midaza.notimanager.EnableMultiDex;
import com.midaza.notimanager.R;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

import config.RemoteConfigManager;

import notification.PackageFilter;

import prefs.PreferenceStore;

public class SplashActivity extends BaseActivity {
    /**
     * True from a splash instance's onCreate until its onDestroy; it is public, so other classes
     * can read it.
     */
    public static boolean splashShown = false;
    /**
     * Static so a loaded ad outlives this activity; its callbacks hold only the application context.
     * It is cleared on dismissal or a failed show and a new one is loaded.
     */
    public static AppOpenAd appOpenAd;
    /**
     * Bound to the main looper, so openNextScreen and finish run on the UI thread.
     */
    private final Handler exitHandler = new Handler(Looper.getMainLooper());

    /**
     * Static and called with the application context, so the reloads started from the callbacks do
     * not hold a destroyed activity. A load failure is only logged with no retry, so appOpenAd
     * stays as it was until a later call loads one.
     */
    private static void loadAppOpenAd(final Context context) {
        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                Log.d("myLog", "app open onAdLoaded");
                SplashActivity.appOpenAd = ad;

                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {

                        Log.d("myLog", "app open onAdDismissedFullScreenContent");
                        // Receivers registered for "ads_showing" and "ads_dismiss" learn when the
                        // ad covers and leaves the screen.
                        context.sendBroadcast(new Intent("ads_dismiss"));
                        // Clearing the field before reloading keeps openNextScreen from showing an
                        // ad that was already used; the reload fills it again.
                        SplashActivity.appOpenAd = null;
                        loadAppOpenAd(context);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // An ad that failed to show is dropped and a new one is loaded.
                        Log.d("myLog", "app open onAdFailedToShowFullScreenContent");
                        SplashActivity.appOpenAd = null;
                        loadAppOpenAd(context);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("myLog", "app open onAdShowedFullScreenContent");
                        context.sendBroadcast(new Intent("ads_showing"));
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("myLog", "app open loadAdError");
            }
        };
        AdRequest request = new AdRequest.Builder().build();
        // When the stored flag is set, nothing is requested here.
        if (!PrefsStore.isStoredFlagSet(context)) {
            AppOpenAd.load(context, context.getString(R.string.INTER_APP_OPEN), request, 1, loadCallback);
        }
    }

    /**
     * Both ad paths start before the exit timer, so they have up to three seconds to load before
     * openNextScreen checks appOpenAd.
     */
    private void initAds() {
        initUnityAds();
        loadAppOpenAd(getApplicationContext());
    }

    private void initUnityAds() {
        try {
            if (!PrefsStore.isStoredFlagSet(this)) {
                // Unity is initialized with test mode off, which is the third argument. The two
                // placements are loaded only after initialization completes, so the back-press
                // fallback on other screens, which checks UnityAds.isInitialized, can find an ad
                // ready.
                UnityAds.initialize(
                        this,
                        getString(R.string.GAME_ID),
                        false,
                        new IUnityAdsInitializationListener() {
                            @Override
                            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                                AppUtils.logDebug("FAILLLLLL");
                            }

                            @Override
                            public void onInitializationComplete() {
                                AppUtils.logDebug("SUCCESSSSSS");
                                try {
                                    // Both loads ignore their results, and any exception thrown
                                    // here is swallowed.
                                    UnityAds.load(
                                            getString(R.string.INTER_UNI),
                                            new IUnityAdsLoadListener() {
                                                @Override
                                                public void onUnityAdsAdLoaded(String s) {
                                                }

                                                @Override
                                                public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
                                                }
                                            });

                                    UnityAds.load(
                                            getString(R.string.VIDEO_UNI),
                                            new IUnityAdsLoadListener() {
                                                @Override
                                                public void onUnityAdsAdLoaded(String s) {
                                                }

                                                @Override
                                                public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
                                                }
                                            });
                                } catch (Exception e) {
                                }
                            }
                        });
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Without notification-listener access the guide comes next. With access, is_muted_enable set
     * to true leads to MainActivity, and false or unset leads to AppSettingActivity. The next
     * screen is started before the ad, so an app-open ad, when shown, appears over it.
     */
    private void openNextScreen() {
        if (!PackageFilter.isNotificationAccessEnabled(getApplicationContext())) {
            startActivity(new Intent(this, GuideActivity.class));
        } else {
            if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("is_muted_enable", false)) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, AppSettingActivity.class));
            }
        }
        // Showing needs all three conditions: an ad is loaded, PrefsStore.shouldRefresh allows it,
        // and the remote config flag show_app_open_ads is true.
        if (appOpenAd == null || !PrefsStore.shouldRefresh(EnableMultiDex.appContext) || !RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("show_app_open_ads")) {
            return;
        }
        appOpenAd.show(this);
    }

    /**
     * After 3000 ms the task routes to the next screen and finishes this activity. The version
     * label is filled from the package's versionName, and a lookup failure leaves the label
     * unchanged.
     */
    private void scheduleSplashExit() {
        exitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.openNextScreen();
                SplashActivity.this.finish();

            }
        }, 3000);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.tvVersion)).setText("Version " + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppUtils.initActivity(this);
        super.initBase();
        // Set before the ads and the timer start.
        splashShown = true;
        initAds();
        scheduleSplashExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashShown = false;
        // A recreated splash runs its own timer, so this one's is dropped.
        exitHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets MainActivity's static isAlive flag on every resume.
        MainActivity.isAlive = true;
    }
}
