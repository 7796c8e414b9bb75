/*
 * Listens to every posted status-bar notification. When the "is_muted_enable" preference is on, it
 * moves notifications from muted packages into the app's own list and removes them from the system
 * shade. onNotificationPosted hands off to filterNotification, which seeds the mute database once,
 * checks the package against MuteDbHelper, parses the notification, passes it to addNotification,
 * and then cancels the original by key. addNotification stores it in NotificationManager2, posts a
 * NotificationAddedEvent on the default EventBus, may raise the lock screen, and may play a sound.
 * Removal callbacks are ignored.
 */
package com.midaza.notimanager.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import parser.NotificationParser;
import app.notify.NotificationManager2;

import com.midaza.notimanager.R;
import com.midaza.notimanager.lockscreen.ScreenLockActivity;
import com.midaza.notimanager.lockscreen.ScreenLockServices;

import common.SoundPlayer;

import notification.store.MuteDbHelper;
import notification.store.NotificationDao;

import prefs.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import model.NotificationInfo;

public class NotificationMonitor extends NotificationListenerService {

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        boolean muteEnable = PreferenceStore.getInstance(getAppContext()).getBoolean("is_muted_enable", false);
        if (muteEnable) {
            String packageName = statusBarNotification.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                // Notifications posted by this app itself are never filtered.
                if (!packageName.equals(getPackageName())) {
                    filterNotification(statusBarNotification, packageName);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {

    }

    private void filterNotification(StatusBarNotification statusBarNotification, String packageName) {
        // Seeding runs before the query so that the first filtered notification already sees the
        // initial muted set.
        initMuteState();

        MuteDbHelper db = MuteDbHelper.getInstance(getAppContext());
        // The argument 1 goes straight to queryPackages. A null or empty result means nothing is
        // muted, and the notification is left alone.
        List<String> mutedPackages = db.queryPackages(1);

        if (mutedPackages != null && mutedPackages.size() > 0) {
            if (mutedPackages.contains(packageName)) {
                NotificationParser notificationParser = new NotificationParser();
                NotificationInfo info = notificationParser.parse(getAppContext(), statusBarNotification);
                // A null parse result leaves the system notification in place. Otherwise the
                // original is cancelled, even when addNotification skips it for having no title
                // and no content.
                if (info != null) {
                    addNotification(info);
                    dismissNotification(statusBarNotification);
                }
            }
        }
    }

    private void initMuteState() {
        boolean isMutedStateInitialized = PreferenceStore.getInstance(getAppContext()).getBoolean("is_package_mute_state_db_initialized", false);
        if (!isMutedStateInitialized) {
            // The flag is written before seeding, so seeding is attempted at most once even if
            // initMutedApps fails.
            PreferenceStore.getInstance(getAppContext()).putBoolean("is_package_mute_state_db_initialized", true);

            Intent intent = new Intent(Intent.ACTION_MAIN);
            // MAIN plus LAUNCHER matches the launchable activities of installed apps, and that
            // list is what the DAO receives.
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = getAppContext().getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            NotificationDao.getInstance().initMutedApps(getAppContext(), resolveInfoList);
        }
    }

    private void dismissNotification(StatusBarNotification statusBarNotification) {
        Log.i(NotificationMonitor.class.getSimpleName(), "NN::cancelNotification");
        // The key identifies this exact posted notification, so only it is removed from the shade.
        cancelNotification(statusBarNotification.getKey());
    }

    private void addNotification(NotificationInfo info) {
        Log.i(NotificationMonitor.class.getSimpleName(), "NN::addNotification ===========================================");

        // Proceeds when at least one of title and content is non-empty. For example, title "Hi"
        // with empty content is kept, while both empty is dropped.
        if (!(TextUtils.isEmpty(info.getTitle()) && TextUtils.isEmpty(info.getContent()))) {
            NotificationManager2 manager = NotificationManager2.getInstance(getAppContext());
            // An existing entry with the same key is removed first, so an updated notification
            // replaces its older copy instead of being added twice.
            if (manager.hasNotification(info.getKey())) {
                manager.removeByKey(info.getKey());
            }

            manager.addNotification(info);

            // The event carries no data; subscribers on the default bus only learn that something
            // was added.
            EventBus.getDefault().post(new NotificationAddedEvent());

            checkScreenLock();

            playNotificationSound();
        }
    }

    private void playNotificationSound() {
        // Both the preference key and its default come from resources, not literals.
        boolean isSoundOn = PreferenceStore.getInstance(getAppContext()).getBoolean(getStringRes(R.string.spk_setting_sound_switch), getBooleanRes(R.bool.spv_setting_sound_switch_default));
        if (isSoundOn) {
            SoundPlayer.getInstance(getAppContext()).play(R.raw.door_bell);
        }
    }

    private void checkScreenLock() {
        PreferenceStore store = PreferenceStore.getInstance(getAppContext());
        // Pending is set before showing the screen, so ScreenLockServices shows it again on later
        // screen-offs until the user swipes it away.
        if (store.isLockEnabled() && ScreenLockServices.isScreenOff(getAppContext())) {
            store.setLockPending(true);
            ScreenLockActivity.show(getAppContext());
        }
    }

    private Context getAppContext() {
        return this.getApplicationContext();
    }

    private boolean getBooleanRes(int res) {
        return getResources().getBoolean(res);
    }

    private String getStringRes(int res) {
        return getString(res);
    }

    /**
     * Empty marker type with no payload, used only as the EventBus message.
     */
    public static class NotificationAddedEvent {

    }
}
