package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.midaza.notimanager.R;

/**
 * The app's settings, kept in the SharedPreferences file "notification_manager_prefs".
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "notification_manager_prefs";
    private static final String KEY_LOCK_PENDING = "is_lock_pending";

    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the opposite of the current value; a key never set flips from defValue.
     */
    public void toggle(String key, boolean defValue) {
        putBoolean(key, !getBoolean(key, defValue));
    }

    /** The lock-screen switch of the settings screen. */
    public boolean isLockEnabled() {
        return getBoolean(context.getString(R.string.spk_setting_lockscren_switch),
                context.getResources().getBoolean(R.bool.spv_setting_lockscren_switch_default));
    }

    /** True while held notifications wait to be shown on the lock screen. */
    public boolean isLockPending() {
        return getBoolean(KEY_LOCK_PENDING, false);
    }

    public void setLockPending(boolean pending) {
        putBoolean(KEY_LOCK_PENDING, pending);
    }
}
