/*
 * Tests NotificationMonitor, a notification listener service built with Robolectric, by posting
 * StatusBarNotifications to it and checking where they end up: the NotificationManager2 list, the
 * rows in NotificationDao, the notifications still active on the service, the summary notification
 * with id 1000, the SoundPool and the started activities. setUp turns muting on with
 * "is_muted_enable" and stores MUTED with mute state 1 before it builds the service, so every test
 * starts with one muted app. Checks on persisted rows come after awaitStore().
 */
package com.midaza.notimanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;
import com.midaza.notimanager.lockscreen.ScreenLockActivity;
import com.midaza.notimanager.lockscreen.ScreenLockServices;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import app.notify.NotificationManager2;
import common.SoundPlayer;
import notification.store.MuteDbHelper;
import notification.store.NotificationDao;
import prefs.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationMonitorTest extends AppTestCase {
    private static final String MUTED = "com.example.muted";
    private NotificationMonitor monitor;

    /**
     * Builds a real StatusBarNotification on channel "c", with the package as both package and op
     * package, a null tag and a post time of 1000 + id (id 3 gives 1003). Because the tag is null,
     * a repeated package and id give the same notification key.
     */
    public static StatusBarNotification sbn(String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(app(), "c").setSmallIcon(R.drawable.icon_bell)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), 1000 + id);
    }

    /**
     * The notification is added to the shadow's active list before the callback. This lets the
     * monitor find it and cancel it, which is what the later checks on
     * getActiveNotifications().length measure.
     */
    private void post(StatusBarNotification sbn) {
        shadowOf(monitor).addActiveNotification(sbn);
        monitor.onNotificationPosted(sbn);
    }

    /**
     * Keys are either the raw "is_muted_enable" or string resources such as the sound and
     * lock-screen switches.
     */
    private static void set(String key, boolean value) {
        PreferenceStore.getInstance(app()).putBoolean(key, value);
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Before
    public void setUp() {
        set("is_muted_enable", true);
        MuteDbHelper.getInstance(app()).setMuteState(MUTED, 1);
        monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
    }

    @Test
    public void mutedAppsNotificationIsHeldSummarizedSoundedAndShownOnTheLockScreen() throws Exception {
        set(app().getString(R.string.spk_setting_sound_switch), true);
        set(app().getString(R.string.spk_setting_lockscren_switch), true);
        Robolectric.buildService(ScreenLockServices.class).create();
        // The screen is made to look off in two ways: PowerManager reports it is not interactive,
        // and an ACTION_SCREEN_OFF broadcast is delivered by idleMain() before the post.
        // ScreenLockServices is created before that broadcast is sent.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();

        post(sbn(MUTED, 1, "Sale", "50% off"));
        awaitStore();

        assertEquals("Sale", NotificationManager2.getInstance(app()).getNotifications().get(0).getTitle());
        assertEquals("50% off", NotificationDao.getInstance().loadAll().get(0).getContent());
        // Being held means the notification is copied into both stores and taken off the status
        // bar, so no active notification is left.
        assertEquals(0, monitor.getActiveNotifications().length);
        Notification summary = shadowOf(nm()).getNotification(1000);
        // The summary's big content view is inflated into a throwaway FrameLayout to read the
        // count it shows, which is "1" for one held notification.
        TextView count = summary.bigContentView.apply(app(), new FrameLayout(app())).findViewById(R.id.collection_count_tv);
        assertEquals("1", count.getText().toString());
        // The pool is read through the field name soundPool by reflection, so renaming that field
        // in SoundPlayer breaks this test.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(SoundPlayer.getInstance(app()));
        // notifyResourceLoaded fires the pool's load-complete listener for door_bell, and the
        // played check comes after it.
        shadowOf(soundPool).notifyResourceLoaded(R.raw.door_bell, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.door_bell));
        assertEquals(ScreenLockActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unmutedOwnEmptyAndMutingOffAreNotHeld() {
        // The app's own package is muted too, so the case at the next post but one shows that its
        // own notifications are not held even when muted.
        MuteDbHelper.getInstance(app()).setMuteState(app().getPackageName(), 1);
        post(sbn("com.example.free", 1, "t", "c"));
        post(sbn(app().getPackageName(), 2, "t", "c"));
        // A muted app with a null title and empty text.
        post(sbn(MUTED, 3, null, ""));
        set("is_muted_enable", false);
        post(sbn(MUTED, 4, "t", "c"));

        assertEquals(0, NotificationManager2.getInstance(app()).getNotifications().size());
        // Four posts with four distinct keys go in, and three are expected to stay active, so one
        // of these cases is still cancelled even though none is held.
        assertEquals(3, monitor.getActiveNotifications().length);
        assertNull(shadowOf(nm()).getNotification(1000));
    }

    @Test
    public void repeatedKeyReplacesTheHeldNotificationAndNoLockScreenWhileTheScreenIsOn() throws Exception {
        set(app().getString(R.string.spk_setting_lockscren_switch), true);
        post(sbn(MUTED, 1, "first", "c"));
        // Same package and id give the same key, so the second post replaces the first in both
        // stores instead of adding a row.
        post(sbn(MUTED, 1, "second", "c"));
        awaitStore();

        assertEquals(1, NotificationManager2.getInstance(app()).getNotifications().size());
        assertEquals("second", NotificationManager2.getInstance(app()).getNotifications().get(0).getTitle());
        assertEquals("second", NotificationDao.getInstance().loadAll().get(0).getTitle());
        // The lock-screen switch is on, but this test never turns the screen off, so no activity
        // is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void firstInterceptionSeedsMuteStatesFromLauncherApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers six launcher activities with the package manager for MAIN/LAUNCHER.
        for (String pkg : new String[]{"com.example.game", "com.example.kept", "com.whatsapp",
                "com.android.deskclock", "com.google.android.calendar", "com.android.settings"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        MuteDbHelper mute = MuteDbHelper.getInstance(app());
        mute.setMuteState("com.example.kept", 0);

        post(sbn("com.example.game", 1, "t", "c"));

        // After the first intercepted post, the game is seeded as muted next to MUTED.
        // com.example.kept keeps its stored 0 rather than being overwritten, and the other four
        // launcher packages appear in neither list. The game's own notification is then held.
        assertEquals(new HashSet<>(Arrays.asList(MUTED, "com.example.game")), new HashSet<>(mute.queryPackages(1)));
        assertEquals(Arrays.asList("com.example.kept"), mute.queryPackages(0));
        assertEquals(1, NotificationManager2.getInstance(app()).getNotifications().size());
    }
}
