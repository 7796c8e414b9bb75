/*
 * Launches the app through the launcher intent its manifest declares, lets the splash screen's
 * timed hand-off run, and checks where a fresh install lands. With no notification-listener access
 * granted, it must land on the guide screen, and the splash must be finishing.
 */
package com.midaza.notimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.midaza.notimanager.activity.GuideActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app the way Android does: the manifest's application class, then its launcher
 * activity, on past the 3 s splash. Prints the screen it lands on.
 */
public class AppStartTest extends AppTestCase {

    @Test
    public void freshInstallWithoutAccessLandsOnGuide() throws Exception {
        Application app = app();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the resolved intent rather than named in the test, so
        // the test follows whatever the manifest declares as its launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advancing the main looper by 3 s fires the splash's delayed navigation. Robolectric only
        // records the intent that gets started, so the next lines build that activity by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity landed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ", landed on " + landed.getClass().getSimpleName());
        assertEquals(GuideActivity.class, landed.getClass());
        assertTrue(splash.isFinishing());
    }
}
