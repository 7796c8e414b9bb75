/*
 * Keeps an in-memory list of posted notifications, newest first, mirrored into NotificationDao,
 * and tells registered listeners about changes. The singleton loads and sorts all stored entries
 * when it is created. addNotification prepends the new entry and caps the list at 100 by dropping
 * the last one from both memory and the store. It then rebuilds the up-to-six recent package names
 * and reposts the summary through NotificationHelper. List changes happen under the static lock,
 * while store calls, listener callbacks and the summary post run outside it.
 */
package app.notify;

import android.content.Context;
import android.text.TextUtils;

import prefs.PreferenceStore;

import app.notification.compat.NotificationHelper;

import notification.store.NotificationDao;

import util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import model.NotificationInfo;

/**
 * 通知管理类
 */
public class NotificationManager2 {

    /**
     * Guards the notification list and the recent-name list. Both are static, so one lock covers
     * every reader.
     */
    private static final byte[] lock = new byte[0];

    private static NotificationManager2 instance;

    private Context context;
    /**
     * Public and rebuilt in place by refreshRecentPackageNames, so callers holding this list see
     * each refresh.
     */
    public static ArrayList<String> recentPackageNames;
    private static ArrayList<NotificationInfo> notifications;
    /**
     * Created on the first addListener call. Until then the notify methods do nothing.
     */
    private ArrayList<NotificationListener> listeners;

    Comparator<NotificationInfo> comparator = new Comparator<NotificationInfo>() {
        @Override
        public int compare(NotificationInfo lhs, NotificationInfo rhs) {
            // Compares the decimal text of the post times with rhs first, so the list runs in
            // descending collation order of those strings. For times with the same number of
            // digits, that puts the latest first.
            return Collator.getInstance().compare("" + rhs.getPostTime(), "" + lhs.getPostTime());
        }
    };

    private NotificationManager2(Context context) {
        this.context = context.getApplicationContext();
        notifications = NotificationDao.getInstance().loadAll();
        Collections.sort(notifications, comparator);
        refreshRecentPackageNames();

    }

    public static NotificationManager2 getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationManager2(context);
            }
        }
        return instance;
    }

    /**
     * Takes the first six distinct package names in list order, so it favours the newest entries.
     * Packages A, B, A, C give [A, B, C].
     */
    private void refreshRecentPackageNames() {
        synchronized (lock) {
            if (recentPackageNames == null) {
                recentPackageNames = new ArrayList<String>();
            } else {
                recentPackageNames.clear();
            }

            for (NotificationInfo notification : notifications) {
                String packageName = notification.getPackageName();
                if (!recentPackageNames.contains(packageName)) {
                    if (recentPackageNames.size() < 6) {
                        recentPackageNames.add(packageName);
                    }
                }
            }
        }
    }

    private void notifyAdded(NotificationInfo notification) {
        if (listeners != null && listeners.size() > 0) {
            // Walks from last to first, so a listener that removes itself inside its callback does
            // not make the loop skip another.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Logger.log("NotificationManager", "onNotificationAdd");
                listeners.get(i).onNotificationAdded(notification);
            }
        }
    }

    private void notifyRemoved(NotificationInfo notification) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onNotificationRemoved(notification);
            }
        }
    }

    public void addNotification(NotificationInfo notification) {
        // An empty string means nothing was evicted, and the store removal below is then skipped.
        String toRemoveKey = "";
        synchronized (lock) {
            if (notifications == null) {
                notifications = new ArrayList<NotificationInfo>();
            }
            // Inserting at index 0 keeps the newest entry first and the oldest at the end, which
            // is the entry eviction drops.
            notifications.add(0, notification);

            // At 101 entries the one at index 100 is removed, bringing the size back to 100.
            if (notifications.size() > 100) {
                NotificationInfo info = notifications.get(notifications.size() - 1);
                toRemoveKey = info.getKey();
                notifications.remove(info);
            }
            Logger.log("NotificationManager", "time: " + notification.getKey() + "--- addNotification" + System.currentTimeMillis());
        }
        // Store writes and listener calls happen after the lock is released, so they never block
        // other list operations.
        NotificationDao.getInstance().enqueueInsert(notification);

        if (!TextUtils.isEmpty(toRemoveKey)) {
            //移除通知
            NotificationDao.getInstance().removeByKey(toRemoveKey);
        }

        notifyAdded(notification);
        refreshRecentPackageNames();
        // Reads the list size outside the lock, so a concurrent change may already be counted.
        NotificationHelper.postNotification(context, recentPackageNames, notifications.size());
    }

    /**
     * Clears the store, the in-memory notifications list and the recent names.
     */
    public void clearAll() {
        // Unlike the other removal paths, clearAll calls no listener.
        NotificationDao.getInstance().clearNotifications();
        synchronized (lock) {
            notifications.clear();
        }
        NotificationHelper.cancelNotification(context, 1000);
        recentPackageNames.clear();
    }

    public void removeByKey(String key) {
        NotificationDao.getInstance().removeByKey(key);
        synchronized (lock) {
            for (int i = notifications.size() - 1; i >= 0; i--) {
                NotificationInfo info = notifications.get(i);
                // Removes every entry with this key, not just the first. The backward loop keeps
                // the indices still to be visited valid after each removal.
                if (info.getKey().equals(key)) {
                    notifications.remove(i);
                }
            }
        }
        // Listeners receive null instead of the removed entry, so they must reload rather than
        // patch a single item.
        notifyRemoved(null);
    }

    public void removeByPackage(String packageName) {
        NotificationDao.getInstance().removeByPackage(packageName);

        synchronized (lock) {
            for (int i = notifications.size() - 1; i >= 0; i--) {
                NotificationInfo info = notifications.get(i);
                if (info.getPackageName().equals(packageName)) {
                    notifications.remove(i);
                }
            }
        }
        notifyRemoved(null);
        refreshRecentPackageNames();
        // 开启静音时立即刷新通知数量
        if(PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("is_muted_enable",false)){
            NotificationHelper.postNotification(context.getApplicationContext(), recentPackageNames,notifications.size());
        }
    }

    public ArrayList<NotificationInfo> getNotifications() {
        synchronized (lock) {
            // Returns the shared list itself, so callers iterate it outside the lock while other
            // threads may change it.
            return notifications;
        }
    }

    public boolean hasNotification(String key) {
        synchronized (lock) {
            for (NotificationInfo notification : notifications) {
                if (notification.getKey().equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Not synchronized, and duplicates are kept: a listener added twice is called twice.
     */
    public void addListener(NotificationListener l) {
        if (listeners == null) {
            listeners = new ArrayList<NotificationListener>();
        }
        listeners.add(l);
    }

    /**
     * Changes memory only; the store and listeners are not touched.
     */
    public void removeNotification(NotificationInfo info) {
        synchronized (lock) {
            if (notifications != null)
                notifications.remove(info);
        }
        refreshRecentPackageNames();
    }

    public void removeListener(NotificationListener l) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(l);
        }
    }

    /**
     * Changes the store only; the in-memory list keeps the entry.
     */
    public void cancelNotification(NotificationInfo notiInfo) {
        NotificationDao.getInstance().removeByKey(notiInfo.getKey());
    }


    public interface NotificationListener {
        public void onNotificationAdded(NotificationInfo notification);

        public void onNotificationRemoved(NotificationInfo notification);
    }

}
