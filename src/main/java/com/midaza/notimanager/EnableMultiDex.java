/*
 * Sets up process-wide services at startup and may show an app open ad when the app returns to the
 * foreground. onCreate stores the application in the static appContext, initializes mobile ads,
 * the image loader, the lock screen service and logging, and runs a one-time migration of mute
 * data. It also subscribes to a Firebase Messaging topic and starts a Firebase Remote Config
 * fetch; once the values are activated they are copied into PrefsStore. An activity lifecycle
 * callback records the most recently resumed activity in currentActivity, and onStateChanged uses
 * that activity as the host for the ad. Most setup steps sit in their own try blocks, so a failure
 * in one step does not stop the later ones.
 */
package com.midaza.notimanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import ads.PrefsStore;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.activity.SplashActivity;
import com.midaza.notimanager.lockscreen.ScreenLockServices;

import java.util.List;

import prefs.PreferenceStore;

import app.notification.compat.NotificationHelper;

import notification.store.MuteDbHelper;
import notification.store.NotificationDao;

import util.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import config.RemoteConfigManager;

public class EnableMultiDex extends MultiDexApplication implements LifecycleEventObserver {
    /**
     * Assigned at the start of onCreate; any reader that runs before that sees null.
     */
    public static Context appContext;
    /**
     * Updated only in onActivityResumed, and used as the host activity when the app open ad is
     * shown.
     */
    private Activity currentActivity;

    /**
     * Stores the config_moregame string in PrefsStore, writing the literal false when the config
     * holds false. Exceptions are printed and swallowed so a config problem cannot break the
     * activation callback.
     */
    private void applyMoreGameConfig() {
        try {
            String moreAppsJson = RemoteConfigManager.getInstance().getRemoteConfig().getString("config_moregame");
            if (!moreAppsJson.equals("false")) {
                PrefsStore.setMoreAppsJson(this, moreAppsJson);
            } else {
                PrefsStore.setMoreAppsJson(this, "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyAdsIntervalConfig() {
        try {
            // The long config value is narrowed to int, so a value outside the int range wraps
            // around instead of failing.
            PrefsStore.setRefreshIntervalSeconds(this, (int) RemoteConfigManager.getInstance().getRemoteConfig().getLong("config_time_show_ads"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores config_time_show_app_open with the same int narrowing and swallowed exceptions as the
     * ads interval.
     */
    private void applyAppOpenIntervalConfig() {
        try {
            PrefsStore.setAppOpenInterval(this, (int) RemoteConfigManager.getInstance().getRemoteConfig().getLong("config_time_show_app_open"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // One-time migration of the muted package list into the per-package mute state.
    private void transferDatabase() {
        PreferenceStore instance = PreferenceStore.getInstance(getAppContext());
        Log.i("App", "DB::transferDatabase " + instance.getBoolean("spk_transfer_database", false));
        if (!instance.getBoolean("spk_transfer_database", false)) {
            // The flag is set before the work runs, so if loading or writing fails partway, the
            // migration is not retried on the next launch.
            instance.putBoolean("spk_transfer_database", true);
            List<String> mutedPackages = NotificationDao.getInstance().loadMutedPackages();
            Log.i("App", "DB::transferDatabase muted.size " + mutedPackages.size());
            // With an empty muted list nothing is written, and no installed package gets an
            // explicit mute state.
            if (mutedPackages.size() != 0) {
                // Every installed package gets an explicit state: 1 if it is in the old muted
                // list, otherwise 0. For example, with muted list [a] and installed packages a and
                // b, a becomes 1 and b becomes 0.
                List<PackageInfo> installedPackages = getAppContext().getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < installedPackages.size(); i++) {
                    String packageName = installedPackages.get(i).packageName;
                    if (mutedPackages.contains(packageName)) {
                        MuteDbHelper.getInstance(getAppContext()).setMuteState(packageName, 1);
                    } else {
                        MuteDbHelper.getInstance(getAppContext()).setMuteState(packageName, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs after super.attachBaseContext, so the base context exists, and before onCreate, so
        // classes in secondary dex files can be loaded when startup code runs.
        MultiDex.install(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Shows the ad only when the lifecycle targets RESUMED and every condition holds: the
        // splash is not showing it, PrefsStore.shouldRefresh agrees, an ad is loaded, an activity
        // has resumed, notification permission was granted, muting is enabled and remote config
        // allows app open ads. The checks short-circuit left to right.
        if (event.getTargetState().equals(Lifecycle.State.RESUMED) && !SplashActivity.splashShown && PrefsStore.shouldRefresh(appContext) && SplashActivity.appOpenAd != null && this.currentActivity != null && MainActivity.notificationPermissionGranted && PreferenceStore.getInstance(this).getBoolean("is_muted_enable", false) && RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("show_app_open_ads")) {
            SplashActivity.appOpenAd.show(this.currentActivity);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that transferDatabase and startLockScreenService, which call
        // getAppContext, see a non-null context.
        appContext = this;
        try {
            MobileAds.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // These three share one try, so an exception in one skips the rest.
            initImageLoader(this);
            startLockScreenService();
            disableLogging();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Catches Throwable rather than only Exception, so errors thrown by the migration also
        // leave the rest of startup running.
        try {
            transferDatabase();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Turns on automatic messaging setup and subscribes to the topic all; the completion
            // listener ignores the result.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().subscribeToTopic("all").addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            public void onActivityResumed(Activity activity) {
                // The only callback here that does any work: it keeps the resumed activity
                // available for onStateChanged.
                EnableMultiDex.this.currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
            }
        });
        // Registers this object so that onStateChanged receives foreground and background events
        // for the whole process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().subscribeToTopic("all").addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
            // Registered with RemoteConfigManager before the fetch, because the completion
            // callbacks and the apply methods read the instance back from there.
            RemoteConfigManager.getInstance().setRemoteConfig(instance);
            instance.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());
            // Defaults from the XML resource apply until fetched values are activated.
            instance.setDefaultsAsync(R.xml.remote_config_setting);
            // A zero cache expiration makes this fetch go to the server instead of using cached
            // values.
            instance.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // The settings are stored once the fetched values are active.
                        RemoteConfigManager.getInstance().getRemoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            public void onComplete(Task<Boolean> activated) {
                                // The three apply methods run whether or not activation succeeded,
                                // and they read whatever values are active at that moment.
                                EnableMultiDex.this.applyMoreGameConfig();
                                EnableMultiDex.this.applyAdsIntervalConfig();
                                EnableMultiDex.this.applyAppOpenIntervalConfig();
                            }
                        });
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cancels the notification with id 1000 and destroys the image loader that onCreate set
        // up.
        NotificationHelper.cancelNotification(appContext, 1000);
        ImageLoader.getInstance().destroy();
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void disableLogging() {
        Logger.setEnabled(false);
    }

    private void startLockScreenService() {
        startService(new Intent(getAppContext(), ScreenLockServices.class));
    }

    public void initImageLoader(Context context) {
        // Three worker threads, last-in-first-out task order so the newest requests load first,
        // and a memory cache that keeps only one size per image.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).tasksProcessingOrder(QueueProcessingType.LIFO).threadPoolSize(3).denyCacheImageMultipleSizesInMemory().build());
    }
}
