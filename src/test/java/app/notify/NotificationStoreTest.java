/*
 * Tests how NotificationManager2 keeps held notifications in memory and mirrors them to the
 * NotificationDao store, whose writes run on its own Handler thread. Tests call awaitStore before
 * reading the store back. resetSingletons drops the singletons, so a new NotificationManager2 has
 * to load its list from the store. The held and keys helpers are also used by other test classes.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.util.ArrayList;
import java.util.Arrays;

import model.NotificationInfo;
import notification.store.MuteDbHelper;
import notification.store.NotificationDao;
import notification.store.NotificationDbHelper;
import prefs.PreferenceStore;

import org.junit.Test;

public class NotificationStoreTest extends AppTestCase {

    /**
     * The title and content are derived from the key, so key a1 gives "title a1" and "content a1",
     * which other tests assert on.
     */
    public static NotificationInfo held(String key, String pkg, long time) {
        NotificationInfo info = new NotificationInfo();
        info.setKey(key);
        info.setPackageName(pkg);
        info.setTitle("title " + key);
        info.setContent("content " + key);
        info.setPostTime(time);
        return info;
    }

    /**
     * The same as the three-argument form, plus a content intent, for tests that check where a tap
     * leads.
     */
    public static NotificationInfo held(String key, String pkg, long time, PendingIntent intent) {
        NotificationInfo info = held(key, pkg, time);
        info.setContentIntent(intent);
        return info;
    }

    /**
     * Keeps list order, so an ordered result can be compared as one string such as [c3, b2, a1].
     */
    public static ArrayList<String> keys(ArrayList<NotificationInfo> list) {
        ArrayList<String> keys = new ArrayList<>();
        for (NotificationInfo info : list) {
            keys.add(info.getKey());
        }
        return keys;
    }

    @Test
    public void removeByPackageDeletesThePackagesRowsFromTheStore() throws Exception {
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));
        manager.addNotification(held("a2", "com.example.a", 2000));
        manager.addNotification(held("b1", "com.example.b", 3000));

        // Both com.example.a rows are expected to go, leaving b1 in memory and in the store.
        manager.removeByPackage("com.example.a");
        awaitStore();

        ArrayList<NotificationInfo> stored = NotificationDao.getInstance().loadAll();
        assertEquals(1, stored.size());
        assertEquals("b1", stored.get(0).getKey());
        assertEquals(1, manager.getNotifications().size());
    }

    @Test
    public void clearAllEmptiesMemoryStoreAndSummary() throws Exception {
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));

        // Expected to empty memory and the store and to cancel the posted summary, leaving no
        // notification in the shadow manager.
        manager.clearAll();
        awaitStore();

        assertEquals(0, manager.getNotifications().size());
        assertEquals(0, NotificationDao.getInstance().loadAll().size());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void normalModeSummaryIsPostedOnTheAppsChannel() {
        PreferenceStore.getInstance(app()).putBoolean(app().getString(R.string.spk_setting_detail_switch), false);
        NotificationManager2.getInstance(app()).addNotification(held("a1", "com.example.a", 1000));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary is read by id 1000 and must name a channel that is registered with the
        // system NotificationManager.
        Notification summary = shadowOf(nm).getNotification(1000);
        assertTrue(summary.getChannelId() != null);
        assertTrue(nm.getNotificationChannel(summary.getChannelId()) != null);
    }

    @Test
    public void heldNotificationsOutliveTheProcessNewestFirst() throws Exception {
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));
        manager.addNotification(held("c3", "com.example.c", 3000));
        manager.addNotification(held("b2", "com.example.b", 2000));
        manager.addNotification(held("d4", "com.example.d", 4000));
        // d4 is removed after being added, and x5, with a null package, is inserted straight into
        // the DAO without going through the manager; neither is expected after the reload.
        manager.removeByKey("d4");
        NotificationDao.getInstance().enqueueInsert(held("x5", null, 5000));
        awaitStore();

        resetSingletons();

        // After the reset only c3, b2 and a1 come back, ordered by post time from 3000 down to
        // 1000 rather than by insertion order.
        assertEquals("[c3, b2, a1]", "" + keys(NotificationManager2.getInstance(app()).getNotifications()));
    }

    @Test
    public void closeRunsWhatIsQueuedThenEndsTheWorker() throws Exception {
        NotificationDao dao = NotificationDao.getInstance();
        awaitStore();
        // The handler is read after awaitStore, and its Looper's thread is captured so the test
        // can join it after close.
        Handler handler = dao.handler;
        Thread worker = handler.getLooper().getThread();
        dao.enqueueInsert(held("a1", "com.example.a", 1000));

        // close is expected to let the queued insert finish and then end the worker; the join
        // waits at most 5 seconds.
        dao.close();
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertEquals("[a1]", "" + keys(NotificationDao.getInstance().loadAll()));
    }

    @Test
    public void the101stEvictsTheOldestFromMemoryAndStore() throws Exception {
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        // Adds 101 notifications, k0 to k100, with post times 1000 to 1100, so k0 is the oldest.
        for (int i = 0; i <= 100; i++) {
            manager.addNotification(held("k" + i, "com.example.a", 1000 + i));
        }
        awaitStore();

        // At most 100 are kept: k0 is expected to be gone from memory and from the store, and the
        // other 100 remain.
        assertEquals(100, manager.getNotifications().size());
        assertFalse(manager.hasNotification("k0"));
        ArrayList<NotificationInfo> stored = NotificationDao.getInstance().loadAll();
        assertEquals(100, stored.size());
        assertFalse(keys(stored).contains("k0"));
    }

    @Test
    public void nextStartMovesTheOldMutedAppTableIntoMuteStates() {
        // Only muted and other are installed; gone is listed in the old table but not installed.
        for (String pkg : new String[]{"com.example.muted", "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        for (String pkg : new String[]{"com.example.muted", "com.example.gone"}) {
            ContentValues row = new ContentValues();
            row.put("pkg_name", pkg);
            // Rows go into the old muted_app table, and the transfer flag is set to false so the
            // next onCreate moves them.
            new NotificationDbHelper(app()).getWritableDatabase().insert("muted_app", null, row);
        }
        PreferenceStore.getInstance(app()).putBoolean("spk_transfer_database", false);

        app().onCreate();

        MuteDbHelper mute = MuteDbHelper.getInstance(app());
        // The installed muted package is expected at state 1, other installed packages, including
        // this app, at state 0, and the uninstalled package with no row.
        assertEquals(Arrays.asList("com.example.muted"), mute.queryPackages(1));
        assertTrue(mute.queryPackages(0).contains("com.example.other"));
        assertTrue(mute.queryPackages(0).contains(app().getPackageName()));
        assertFalse(mute.hasPackage("com.example.gone"));
    }
}
