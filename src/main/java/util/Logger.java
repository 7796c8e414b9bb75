package util;

import android.util.Log;

/**
 * Debug logging that can be switched off as a whole.
 */
public class Logger {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
