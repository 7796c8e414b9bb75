package com.midaza.notimanager.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import prefs.PreferenceStore;
import settings.SettingsChecker;

public class LockScreenTest extends AppTestCase {

    private static void setLockSwitch(boolean on) {
        PreferenceStore.getInstance(app()).putBoolean(app().getString(R.string.spk_setting_lockscren_switch), on);
    }

    @Test
    public void screenOffOpensTheLockScreenOnlyWithTheSwitchOnAndALockPending() {
        assertEquals(ScreenLockServices.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(ScreenLockServices.class).create();
        PreferenceStore.getInstance(app()).setLockPending(true);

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
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(page instanceof SettingsChecker);
        assertFalse(lock.isFinishing());

        pager.setCurrentItem(0);
        assertFalse(PreferenceStore.getInstance(app()).isLockPending());
        assertTrue(lock.isFinishing());
    }
}
