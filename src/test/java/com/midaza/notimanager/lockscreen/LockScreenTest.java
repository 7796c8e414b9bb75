/*
 * Tests the lock-screen feature. ScreenLockServices reacts to screen-off broadcasts by opening
 * ScreenLockActivity, but only when the lock-screen switch preference is on and a lock is pending.
 * The lock activity's pager opens on its second page, a SettingsChecker fragment, and moving to
 * the first page clears the pending flag and finishes. The last test sends a notification through
 * NotificationMonitor and checks that the lock page shows it and its clean control opens the
 * splash screen.
 */
package com.midaza.notimanager.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;
import com.midaza.notimanager.activity.SplashActivity;
import com.midaza.notimanager.service.NotificationMonitor;
import com.midaza.notimanager.service.NotificationMonitorTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import notification.store.MuteDbHelper;
import prefs.PreferenceStore;
import settings.SettingsChecker;

public class LockScreenTest extends AppTestCase {

    /**
     * The key comes from a string resource, so the test toggles the key named there.
     */
    private static void setLockSwitch(boolean on) {
        PreferenceStore.getInstance(app()).putBoolean(app().getString(R.string.spk_setting_lockscren_switch), on);
    }

    @Test
    public void screenOffOpensTheLockScreenOnlyWithTheSwitchOnAndALockPending() {
        // The service start is already recorded when the test begins, before any test code starts
        // it.
        assertEquals(ScreenLockServices.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(ScreenLockServices.class).create();
        PreferenceStore.getInstance(app()).setLockPending(true);

        // A lock is pending but the switch is still off, so screen-off starts nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        assertNull(shadowOf(app()).getNextStartedActivity());

        setLockSwitch(true);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        Intent lock = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScreenLockActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void lockScreenOpensOnSettingsPageAndSwipeToFirstPageClearsPendingAndFinishes() {
        PreferenceStore.getInstance(app()).setLockPending(true);
        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        ViewPager pager = lock.findViewById(R.id.viewpager_vp);
        assertEquals(1, pager.getCurrentItem());
        // instantiateItem returns the page object the adapter supplies for position 1.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(page instanceof SettingsChecker);
        assertFalse(lock.isFinishing());

        // Moving to page 0 clears the pending lock and finishes the activity.
        pager.setCurrentItem(0);
        assertFalse(PreferenceStore.getInstance(app()).isLockPending());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockPageShowsTheHeldNotificationAndItsCleanOpensTheApp() throws Exception {
        PreferenceStore.getInstance(app()).putBoolean("is_muted_enable", true);
        MuteDbHelper.getInstance(app()).setMuteState("com.example.muted", 1);
        setLockSwitch(true);
        Robolectric.buildService(ScreenLockServices.class).create();
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        // The notification comes from a package set to mute state 1 while muting is enabled.
        // awaitStore lets it reach the store before the lock activity reads it.
        monitor.onNotificationPosted(NotificationMonitorTest.sbn("com.example.muted", 1, "Sale", "50% off"));
        awaitStore();
        // Drops the launch caused by the screen-off broadcast, so the next started activity is the
        // one from the clean tap.
        shadowOf(app()).clearNextStartedActivities();

        ScreenLockActivity lock = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        assertEquals("Sale", ((TextView) lock.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("1", ((TextView) lock.findViewById(R.id.collection_count_tv)).getText().toString());
        lock.findViewById(R.id.clean_rl).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
