/*
 * Watches screen-on and screen-off broadcasts while the service is alive. On each screen-off it
 * shows ScreenLockActivity when PreferenceStore reports the lock as both enabled and pending. The
 * receiver is registered in onCreate and unregistered in onDestroy. It writes the static screenOff
 * flag, which isScreenOff combines with PowerManager so other classes such as NotificationMonitor
 * can ask whether the screen is off. The service is started, not bound, so onBind returns null.
 */
package com.midaza.notimanager.lockscreen;

import prefs.PreferenceStore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class ScreenLockServices extends Service {
    public static final String TAG = ScreenLockServices.class.getSimpleName();
    /**
     * Written only by ScreenReceiver, so it stays false until a screen-off broadcast is seen.
     * Nothing resets it, so it keeps its last value after the service stops.
     */
    public static boolean screenOff = false;

    private ScreenReceiver receiver;

    public ScreenLockServices() {
    }

    public static boolean isScreenOff(final Context context) {
        // Both must agree: the screen counts as off only if PowerManager reports it off and a
        // screen-off broadcast arrived after the last screen-on.
        boolean isScreenOff = isDeviceScreenOff(context) && screenOff;
        Log.i(TAG, "NN::LK::isScreenOff " + isScreenOff);
        return isScreenOff;
    }

    private void registerScreenReceiver() {
        receiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-on and screen-off broadcasts reach only receivers registered at runtime, so this
        // receiver cannot live in the manifest.
        registerReceiver(receiver, filter);
    }

    private void unregisterScreenReceiver() {
        // The null check and reset make a second call, or a call before registration, do nothing
        // instead of throwing.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void checkLockScreen() {
        PreferenceStore store = PreferenceStore.getInstance(getAppContext());
        Log.i(TAG, "NN::LK::checkLockScreen " + (store.isLockEnabled() && store.isLockPending()));
        // NotificationMonitor sets pending when a muted notification arrives with the screen off,
        // and the lock screen clears it on swipe. Until then the screen reappears on every
        // screen-off.
        if (store.isLockEnabled() && store.isLockPending()) {
            ScreenLockActivity.show(getAppContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
    }

    private static boolean isDeviceScreenOff(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isScreenOn();
    }

    class ScreenReceiver extends BroadcastReceiver {

        public ScreenReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.i(TAG, "NN::LK::onReceive " + intentAction);
            if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
                screenOff = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
                screenOff = true;
                // The inner receiver calls its enclosing service here; screenOff is already true
                // when the check runs.
                checkLockScreen();
            }

        }
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

}
