package icons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.midaza.notimanager.R;

import app.notification.compat.NotificationHelper;
import cache.AppIconCache;

/**
 * Icons and launching for the apps whose notifications are held.
 */
public class NotificationIconLoader {

    /** The app's icon, or this app's bell when the package has none. */
    public static Bitmap loadIcon(Context context, String packageName) {
        Bitmap icon = AppIconCache.getInstance().getIcon(packageName, AppIconCache.IconSource.INSTALLED_APK);
        if (icon != null) {
            return icon;
        }
        return NotificationHelper.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.icon_bell));
    }

    /** Starts the package's launcher activity; does nothing when it has none. */
    public static void launchApp(Context context, String packageName) {
        if (packageName == null) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Closes the notification shade after a held notification was opened. From Android 12 the
     * system closes it itself when the activity starts, and apps may no longer send the
     * broadcast.
     */
    public static void afterRedirect(Context context, String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
