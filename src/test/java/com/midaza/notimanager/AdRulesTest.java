/*
 * Tests ad behaviour under Robolectric: what a start-up fetch stores, when
 * MainActivity.tryShowInterstitial shows an interstitial, how MainActivity applies each consent
 * status to its banner, and when an app-open ad shows on return to the foreground. Ads are
 * replaced by ShownOn stubs that record the activities they are shown on. Conditions are set
 * through static fields and preferences.
 */
package com.midaza.notimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import ads.PrefsStore;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.activity.SplashActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import prefs.PreferenceStore;

public class AdRulesTest extends AppTestCase {

    /**
     * Both ad stubs add to this same list and ignore the full-screen callback, so its size counts
     * every show of either kind.
     */
    static class ShownOn extends ArrayList<Activity> {
        final InterstitialAd interstitial = new InterstitialAd() {
            @Override public void show(Activity activity) { add(activity); }
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
        };
        final AppOpenAd appOpen = new AppOpenAd() {
            @Override public void show(Activity activity) { add(activity); }
            @Override public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
        };
    }

    /**
     * The "ads_prefs" file, opened in private mode (0), read directly for the keys checked here.
     */
    private static SharedPreferences adsPrefs() {
        return app().getSharedPreferences("ads_prefs", 0);
    }

    @Test
    public void startUpFetchFillsTheMoreAppsListAndAdIntervals() {
        // Lets queued start-up work run on the main looper, then expects an empty more-apps list,
        // 30 for refresh_interval_seconds and 60 for app_open_interval.
        idleMain();

        assertEquals("[]", PrefsStore.getMoreAppsJson(app()));
        assertEquals(30, adsPrefs().getInt("refresh_interval_seconds", -1));
        assertEquals(60, adsPrefs().getInt("app_open_interval", -1));
    }

    @Test
    public void tryShowInterstitialIsTrueWhenNotDueOrDisabledAndFalseWhenDueWithoutAd() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With no interstitial set, the first call is expected to return false.
        assertFalse(MainActivity.tryShowInterstitial(screen));

        ShownOn shown = new ShownOn();
        MainActivity.interstitialAd = shown.interstitial;
        // Once an ad is set, the call returns true and shows the ad on the given activity.
        assertTrue(MainActivity.tryShowInterstitial(screen));
        assertEquals(List.of(screen), shown);

        // With a 30 second interval, an impression 20 seconds ago is not due, so true comes back
        // without a show; at 31 seconds with ads_disabled set, true comes back again without a
        // show, leaving one recorded show.
        PrefsStore.setRefreshIntervalSeconds(app(), 30);
        PrefsStore.setLastImpressionTime(app(), System.currentTimeMillis() - 20_000);
        assertTrue(MainActivity.tryShowInterstitial(screen));
        PrefsStore.setLastImpressionTime(app(), System.currentTimeMillis() - 31_000);
        adsPrefs().edit().putBoolean("ads_disabled", true).commit();
        assertTrue(MainActivity.tryShowInterstitial(screen));
        assertEquals(1, shown.size());
    }

    @Test
    public void mainScreenAppliesTheConsentStatusItIsGiven() {
        grantNotificationAccess();
        ConsentInformation consent = ConsentInformation.getInstance(app());
        // Each ConsentStatus is applied to a new MainActivity; the status must stay unchanged, and
        // the native area is visible only for UNKNOWN.
        for (ConsentStatus status : ConsentStatus.values()) {
            consent.setConsentStatus(status);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleMain();
            assertEquals(status, consent.getConsentStatus());
            int banner = status == ConsentStatus.UNKNOWN ? View.VISIBLE : View.GONE;
            assertEquals(status.name(), banner, main.findViewById(R.id.lnNative).getVisibility());
        }
    }

    @Test
    public void appOpenAdShowsOnReturnToForegroundOnlyWhenEveryConditionHolds() throws Exception {
        grantNotificationAccess();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceStore store = PreferenceStore.getInstance(app());
        store.putBoolean("is_muted_enable", true);
        ShownOn shown = new ShownOn();
        SplashActivity.appOpenAd = shown.appOpen;
        MainActivity.notificationPermissionGranted = true;
        idleMain();
        // A resume event sent straight to the application before any MainActivity exists is
        // expected to show nothing.
        app().onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_RESUME);
        assertEquals(0, shown.size());
        // Android starts the manifest's providers before Application.onCreate; Robolectric only on first use.
        app().getContentResolver().acquireContentProviderClient(app().getPackageName() + ".lifecycle-process").close();

        // Each run of returnToForeground pauses and stops the activity, lets one second pass on
        // the main looper, then starts and resumes it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shown.clear();
        Runnable returnToForeground = () -> {
            main.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.start().resume();
            idleMain();
        };
        // With every condition met, one return is expected to show the app-open ad once, on
        // MainActivity.
        returnToForeground.run();
        assertEquals(List.of(main.get()), shown);

        // Each later return breaks one condition and then restores it: the splash showing,
        // notification permission missing, muting off, a fresh impression time, and
        // show_app_open_ads set to false. None may add a show, so the count stays at 1.
        SplashActivity.splashShown = true;
        returnToForeground.run();
        SplashActivity.splashShown = false;
        MainActivity.notificationPermissionGranted = false;
        returnToForeground.run();
        MainActivity.notificationPermissionGranted = true;
        store.putBoolean("is_muted_enable", false);
        returnToForeground.run();
        store.putBoolean("is_muted_enable", true);
        PrefsStore.setLastImpressionTime(app(), System.currentTimeMillis());
        returnToForeground.run();
        PrefsStore.setLastImpressionTime(app(), 0);
        // Writes straight into FirebaseRemoteConfig's field named active through reflection, so
        // the flag reads false without a fetch.
        Field active = FirebaseRemoteConfig.class.getDeclaredField("active");
        active.setAccessible(true);
        ((Map<String, String>) active.get(FirebaseRemoteConfig.getInstance())).put("show_app_open_ads", "false");
        returnToForeground.run();
        assertEquals(1, shown.size());
    }
}
