package notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.midaza.notimanager.EnableMultiDex;

import java.util.Arrays;
import java.util.List;

/**
 * Package checks: notification access, installed packages, and the packages never muted by
 * default.
 */
public class PackageFilter {

    /** System packages that are never muted by default, besides this app itself. */
    private static final List<String> DEFAULT_IMMUNE = Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.settings");

    /** True when this app's notification listener is among the enabled ones. */
    public static boolean isNotificationAccessEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** True when the package is installed and enabled. */
    public static boolean isEnabledForPackage(String packageName) {
        try {
            return EnableMultiDex.getAppContext().getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True for a package that is never muted by default. */
    public static boolean isDefaultImmune(Context context, String packageName) {
        return context.getPackageName().equals(packageName) || DEFAULT_IMMUNE.contains(packageName);
    }
}
