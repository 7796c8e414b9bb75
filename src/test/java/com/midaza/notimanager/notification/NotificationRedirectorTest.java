/*
 * Tests NotificationRedirector. It receives a package name and an optional PendingIntent as
 * extras, finishes during setup, and starts either that intent or the package's launcher activity.
 * Afterwards held notifications are removed from NotificationManager2 and the store. The summary
 * notification with id 1000 is rewritten for what remains or cancelled when nothing is left.
 */
package com.midaza.notimanager.notification;

import static app.notification.compat.NotificationHelperTest.summary;
import static app.notification.compat.NotificationHelperTest.text;
import static app.notify.NotificationStoreTest.held;
import static app.notify.NotificationStoreTest.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import app.notify.NotificationManager2;
import notification.store.NotificationDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationRedirectorTest extends AppTestCase {

    /**
     * Both extras are passed as given, so intent may be null. The activity must already be
     * finishing after setup, and the returned value is whatever it launched.
     */
    private static Intent redirect(String pkg, PendingIntent intent) {
        NotificationRedirector activity = Robolectric.buildActivity(NotificationRedirector.class,
                new Intent(app(), NotificationRedirector.class).putExtra("extra_package", pkg).putExtra("extra_intent", intent))
                .setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void sendsTheHeldIntentAndDropsTheNewest() throws Exception {
        PendingIntent open = PendingIntent.getActivity(app(), 7, new Intent("com.example.b.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));
        // b1 is the newer entry (2000 against 1000) and carries the intent that is sent.
        manager.addNotification(held("b1", "com.example.b", 2000, open));

        assertEquals("com.example.b.OPEN", redirect("com.example.b", open).getAction());
        awaitStore();

        // Only a1 remains, in memory and in the DAO, and the summary now shows its count of 1 and
        // its title.
        assertEquals("[a1]", keys(manager.getNotifications()).toString());
        assertEquals("[a1]", keys(NotificationDao.getInstance().loadAll()).toString());
        assertEquals("1", text(summary(true), R.id.collection_count_tv));
        assertEquals("title a1", text(summary(true), R.id.title_tv));
    }

    @Test
    public void launchesThePackageWhenTheIntentIsMissingOrFailsAndCancelsTheEmptySummary() {
        // Registers a MAIN/LAUNCHER activity for com.example.a, the activity both redirects below
        // are expected to start.
        ComponentName main = new ComponentName("com.example.a", "com.example.a.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        // The intent's creator package is set to com.example.a and the intent is cancelled before
        // use.
        PendingIntent dead = PendingIntent.getActivity(app(), 7, new Intent("com.example.a.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(dead).setCreatorPackage("com.example.a");
        dead.cancel();
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));
        manager.addNotification(held("a2", "com.example.a", 2000, dead));

        // Both the cancelled intent and a missing one end at the launcher activity. Afterwards no
        // notification is held and the summary is cancelled.
        assertEquals(main, redirect("com.example.a", dead).getComponent());
        assertEquals(main, redirect("com.example.a", null).getComponent());

        assertEquals(0, manager.getNotifications().size());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1000));
    }
}
