package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept for the ads and the screens around them, all in one SharedPreferences file.
 */
public class PrefsStore {
    private static final String PREFS_NAME = "ads_prefs";
    private static final String KEY_RATING = "rating";
    private static final String KEY_THEME_LEVEL = "theme_level";
    private static final String KEY_MORE_APPS = "more_apps";
    private static final String KEY_REFRESH_INTERVAL = "refresh_interval_seconds";
    private static final String KEY_LAST_IMPRESSION = "last_impression_time";
    private static final String KEY_APP_OPEN_INTERVAL = "app_open_interval";
    private static final String KEY_ADS_DISABLED = "ads_disabled";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The star rating the user chose, 0 when none. */
    public static int getRating(Context context) {
        return prefs(context).getInt(KEY_RATING, 0);
    }

    public static void setRating(Context context, int value) {
        prefs(context).edit().putInt(KEY_RATING, value).apply();
    }

    /** The theme level, 1 to 8. */
    public static int getThemeLevel(Context context) {
        return prefs(context).getInt(KEY_THEME_LEVEL, 1);
    }

    public static void setThemeLevel(Context context, int level) {
        prefs(context).edit().putInt(KEY_THEME_LEVEL, level).apply();
    }

    /** The more-apps JSON array, or "false" when there is none. */
    public static String getMoreAppsJson(Context context) {
        return prefs(context).getString(KEY_MORE_APPS, "false");
    }

    public static void setMoreAppsJson(Context context, String value) {
        prefs(context).edit().putString(KEY_MORE_APPS, value).apply();
    }

    public static void setRefreshIntervalSeconds(Context context, int seconds) {
        prefs(context).edit().putInt(KEY_REFRESH_INTERVAL, seconds).apply();
    }

    public static void setLastImpressionTime(Context context, long millis) {
        prefs(context).edit().putLong(KEY_LAST_IMPRESSION, millis).apply();
    }

    /**
     * True once the refresh interval has passed since the last impression. With nothing stored
     * both values are 0, so an ad is due.
     */
    public static boolean shouldRefresh(Context context) {
        SharedPreferences prefs = prefs(context);
        long elapsed = System.currentTimeMillis() - prefs.getLong(KEY_LAST_IMPRESSION, 0L);
        return elapsed >= prefs.getInt(KEY_REFRESH_INTERVAL, 0) * 1000L;
    }

    /** The app-open ad interval. */
    public static void setAppOpenInterval(Context context, int value) {
        prefs(context).edit().putInt(KEY_APP_OPEN_INTERVAL, value).apply();
    }

    /**
     * When set, both ad SDKs stay off. Nothing in the app sets it, so it reads false.
     */
    public static boolean isStoredFlagSet(Context context) {
        return prefs(context).getBoolean(KEY_ADS_DISABLED, false);
    }
}
