/*
 * Tests the splash screen's timed hand-off with listener access granted. After three seconds it
 * opens the main screen when the "is_muted_enable" preference is true, or the app settings screen
 * when it is false, and finishes itself either way. The first splash is also checked for its
 * version label and for ignoring a back press.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import prefs.PreferenceStore;

public class SplashActivityTest extends AppTestCase {

    /**
     * Writes the preference before the activity is built, so the value is in place from creation.
     */
    private static SplashActivity splashWithMuting(boolean muted) {
        PreferenceStore.getInstance(app()).putBoolean("is_muted_enable", muted);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void withAccessOpensMainWhenMutingAndSettingsOtherwiseAfterThreeSeconds() {
        grantNotificationAccess();
        SplashActivity splash = splashWithMuting(true);
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        // Back is pressed first to show it neither skips nor cancels the wait. At 2.9 s nothing
        // has started and the splash is still alive; the remaining 100 ms reaches the 3 s mark.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashActivity unmuted = splashWithMuting(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(AppSettingActivity.class.getName(), shadowOf(unmuted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unmuted.isFinishing());
    }
}
