/*
 * Shared Robolectric base for the app's screen tests. Subclasses use app() to reach the
 * application, grantNotificationAccess() to enable the listener, and awaitStore() and idleMain()
 * to let background and main-thread work finish. resetSingletons() runs after every test and wipes
 * static state, so each test starts as a fresh install.
 */
package com.midaza.notimanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.activity.SplashActivity;
import com.midaza.notimanager.lockscreen.ScreenLockServices;
import com.midaza.notimanager.service.NotificationMonitor;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import notification.store.NotificationDao;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests. The app keeps its singletons in static fields, which outlive one
 * test's application in Robolectric's sandbox, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Each entry is a class name plus a static field that resetSingletons sets to null. Because
     * classes are looked up by name, a renamed class or field makes every test fail in teardown
     * with a reflection exception.
     */
    private static final String[][] SINGLETONS = {
            {"notification.store.NotificationDao", "instance"},
            {"notification.store.MuteDbHelper", "instance"},
            {"app.notify.NotificationManager2", "instance"},
            {"app.notify.NotificationManager2", "notifications"},
            {"app.notify.AppMuteManager", "instance"},
            {"prefs.PreferenceStore", "instance"},
            {"common.SoundPlayer", "instance"},
            {"cache.AppIconCache", "instance"},
            {"config.RemoteConfigManager", "instance"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"androidx.core.app.NotificationManagerCompat", "sEnabledNotificationListeners"},
    };

    @After
    public void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The cached set of listener packages is emptied in place rather than set to null, so
        // access granted in one test cannot carry into the next.
        Field listenerPackages = NotificationManagerCompat.class.getDeclaredField("sEnabledNotificationListenerPackages");
        listenerPackages.setAccessible(true);
        ((Set<?>) listenerPackages.get(null)).clear();
        // ProcessLifecycleOwner lives for the whole process, longer than any one test's
        // application, so this test's application is detached from it here.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(app());
        MainActivity.currentActivity = null;
        MainActivity.interstitialAd = null;
        MainActivity.notificationPermissionGranted = false;
        MainActivity.isAlive = false;
        SplashActivity.appOpenAd = null;
        SplashActivity.splashShown = false;
        ScreenLockServices.screenOff = false;
        Glide.tearDown();
    }

    /**
     * Casts the running application to the manifest's application class; it throws
     * ClassCastException if the manifest names another class.
     */
    protected static EnableMultiDex app() {
        return (EnableMultiDex) RuntimeEnvironment.getApplication();
    }

    /** Turns on this app's notification listener, as the system's access page does. */
    protected static void grantNotificationAccess() {
        // Stores the flattened component name of NotificationMonitor in the secure setting that
        // lists enabled listeners. This replaces any earlier value rather than appending to it.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationMonitor.class).flattenToString());
    }

    /** Waits until the store's worker thread has run everything queued so far. */
    protected static void awaitStore() throws InterruptedException {
        NotificationDao dao = NotificationDao.getInstance();
        // The store creates its worker handler asynchronously, so this polls every 10 ms until the
        // handler exists; the loop has no timeout.
        while (dao.handler == null) {
            Thread.sleep(10);
        }
        Handler worker = dao.handler;
        CountDownLatch done = new CountDownLatch(1);
        // A looper runs posted tasks in order, so once this countdown runs, every task queued
        // earlier has finished. The assert fails the test if that takes more than 5 s.
        worker.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
