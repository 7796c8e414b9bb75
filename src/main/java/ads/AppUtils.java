package ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.midaza.notimanager.R;

/**
 * Window theming, store links, sharing, feedback and permission helpers shared by the screens.
 */
public class AppUtils {
    private static final String TAG = "myLog";
    private static final String STORE_WEB_URL = "https://play.google.com/store/";

    /** Colours the status bar with the chosen theme colour. */
    public static void initActivity(Activity activity) {
        setStatusBarColor(activity, getThemeColorRes(activity));
    }

    /** The colour resource of the stored theme level; a level outside 1..8 gives the first. */
    public static int getThemeColorRes(Context context) {
        // Only levels 2 to 8 have their own case. Level 1, the stored default, falls through to
        // default just as 0 or 9 would, so each of these gives color_theme_1.
        switch (PrefsStore.getThemeLevel(context)) {
            case 2:
                return R.color.color_theme_2;
            case 3:
                return R.color.color_theme_3;
            case 4:
                return R.color.color_theme_4;
            case 5:
                return R.color.color_theme_5;
            case 6:
                return R.color.color_theme_6;
            case 7:
                return R.color.color_theme_7;
            case 8:
                return R.color.color_theme_8;
            default:
                return R.color.color_theme_1;
        }
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a mailto: URI lets only mail apps answer, addressed to the
        // feedback_email string.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app: nothing to open.
        }
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The status bar colour only shows when the window draws the bar background itself and the
        // bar is not translucent, so both flags are set before the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any result other than granted, including denied, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A dialog whose OK button opens this app's page in the system settings. */
    public static void showPermissionDialog(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens this app's own details page, where the user can
                        // change its permissions; the dialog offers no negative button.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + "\n"
                + STORE_WEB_URL + "apps/details?id=" + activity.getPackageName());
        // The chooser, titled with the app name, asks the user for the target app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void openAppStore(Activity activity, String packageName) {
        openStore(activity, "market://details?id=" + packageName,
                STORE_WEB_URL + "apps/details?id=" + packageName);
    }

    public static void openDeveloperPage(Activity activity, String developerName) {
        openStore(activity, "market://search?q=pub:" + developerName,
                STORE_WEB_URL + "search?q=pub:" + developerName);
    }

    /** Opens the store app, or the store's web page when no store app is installed. */
    private static void openStore(Activity activity, String marketUri, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // If no app can view the web URL either, this second ActivityNotFoundException is not
            // caught and reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
