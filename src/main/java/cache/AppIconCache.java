package cache;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.midaza.notimanager.EnableMultiDex;

import app.notification.compat.NotificationHelper;

/**
 * Keeps app icons as bitmaps, by package name.
 */
public class AppIconCache {

    public enum IconSource {
        /** The icon of the installed app, from the package manager. */
        INSTALLED_APK
    }

    private static AppIconCache instance;

    private final LruCache<String, Bitmap> cache;

    private AppIconCache() {
        // An eighth of the heap, counted in kilobytes.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized AppIconCache getInstance() {
        if (instance == null) {
            instance = new AppIconCache();
        }
        return instance;
    }

    /**
     * The package's icon, loaded on the first request; null when the package is not installed.
     */
    public Bitmap getIcon(String packageName, IconSource source) {
        Bitmap icon = cache.get(packageName);
        if (icon != null) {
            return icon;
        }
        try {
            icon = NotificationHelper.drawableToBitmap(
                    EnableMultiDex.getAppContext().getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (icon != null) {
            cache.put(packageName, icon);
        }
        return icon;
    }
}
