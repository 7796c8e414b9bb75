package analytics;

import android.app.Activity;
import android.util.Log;

import ads.PrefsStore;

/**
 * Records user events and ad impressions. There is no analytics SDK, so events go to the log.
 */
public class AdImpressionTracker {
    private static final String TAG = "Analytics";

    public static void logEvent(Activity activity, String category, String action) {
        Log.d(TAG, category + ": " + action);
    }

    /** Marks now as the last impression, which starts the wait before the next ad. */
    public static void trackImpression(Activity activity) {
        PrefsStore.setLastImpressionTime(activity, System.currentTimeMillis());
    }
}
