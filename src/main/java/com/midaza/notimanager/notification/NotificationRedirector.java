/*
 * Runs as an invisible trampoline activity for a tapped notification entry: in onResume it opens
 * the target, drops one entry from NotificationManager2, and finishes. The launching intent may
 * carry a PendingIntent under "extra_intent" and a package name under "extra_package". The
 * PendingIntent wins, and the package is launched only when the PendingIntent is absent.
 * sendPendingIntent is public and static and needs only a context.
 */
package com.midaza.notimanager.notification;

import icons.NotificationIconLoader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import app.notify.NotificationManager2;

import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.service.NotificationMonitor;

import java.util.ArrayList;

import model.NotificationInfo;

public class NotificationRedirector extends Activity {
    public static final String TAG = NotificationMonitor.class.getSimpleName();

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String pkg = intent.getStringExtra("extra_package");
            // When both extras are missing, nothing is opened, but the entry removal and
            // afterRedirect still run.
            PendingIntent pendingIntent = intent.getParcelableExtra("extra_intent");
            if (pendingIntent != null) {
                sendPendingIntent(getAppContext(), pendingIntent);
            } else if (pkg != null) {
                NotificationIconLoader.launchApp(getAppContext(), pkg);
            }
            Log.i(TAG, "NN::INTENT::- " + pkg + ", " + pendingIntent);
            removeLatestNotification(getAppContext());
            NotificationIconLoader.afterRedirect(getAppContext(), pkg);
        }
    }

    /**
     * Any Throwable while sending, for example from a cancelled PendingIntent, falls back to
     * launching the package that created it.
     */
    public static void sendPendingIntent(Context context, PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (Throwable t) {
                final String packageName = pendingIntent.getCreatorPackage();
                NotificationIconLoader.launchApp(context, packageName);
            }
        }
    }

    private static void removeLatestNotification(Context context) {
        // Acts on the entry at index 0 of the list. A null or empty list does nothing.
        ArrayList<NotificationInfo> infos = NotificationManager2.getInstance(context).getNotifications();
        if (infos != null) {
            if (infos.size() > 0) {
                NotificationInfo info = infos.get(0);
                Log.i(TAG, "NN::removeLatestNotification " + infos.size());
                // The entry is cancelled first and then removed from the manager's list, after
                // which the main screen's count is refreshed.
                NotificationManager2.getInstance(context).cancelNotification(info);
                NotificationManager2.getInstance(context).removeNotification(info);
                MainActivity.updateNotificationCount(context);
                Log.i(TAG, "NN::removeLatestNotification " + infos.size());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        Log.i(TAG, "NN::onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "NN::onDestroy ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "NN::onResume ");
        // All work happens here and finish() follows at once, so the activity never shows content.
        handleIntent();
        finish();
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

}
