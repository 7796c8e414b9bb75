package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.util.ArrayList;

import model.NotificationInfo;
import notification.store.NotificationDao;
import prefs.PreferenceStore;

import org.junit.Test;

public class NotificationStoreTest extends AppTestCase {

    static NotificationInfo held(String key, String pkg, long time) {
        NotificationInfo info = new NotificationInfo();
        info.setKey(key);
        info.setPackageName(pkg);
        info.setTitle("title " + key);
        info.setContent("content " + key);
        info.setPostTime(time);
        return info;
    }

    @Test
    public void removeByPackageDeletesThePackagesRowsFromTheStore() throws Exception {
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        manager.addNotification(held("a1", "com.example.a", 1000));
        manager.addNotification(held("a2", "com.example.a", 2000));
        manager.addNotification(held("b1", "com.example.b", 3000));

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
        Notification summary = shadowOf(nm).getNotification(1000);
        assertTrue(summary.getChannelId() != null);
        assertTrue(nm.getNotificationChannel(summary.getChannelId()) != null);
    }
}
