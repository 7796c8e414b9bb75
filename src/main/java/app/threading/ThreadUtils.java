/*
 * Reports whether the calling thread runs the main looper.
 */
package app.threading;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
