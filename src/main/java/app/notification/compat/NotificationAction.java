package app.notification.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Build;

import java.lang.ref.SoftReference;

/**
 * Holds the information of a notification action.
 */
public class NotificationAction {

    public final int icon;

    public final CharSequence title;

    public final PendingIntent actionIntent;

    public final RemoteInput[] remoteInputs;

    /**
     * Caches the action extractor.
     *
     * Initialized with an empty SoftReference so that getExtractor can check that ref for
     * null.
     */
    private static SoftReference<ActionExtractor> extractorCache =
            new SoftReference<ActionExtractor> (null);

    /**
     * Returns the ActionExtractor.
     *
     * The returned instance will be cached to allow later reuse.
     */
    @TargetApi(16)
    private static ActionExtractor getExtractor() {
        // The soft reference may be cleared under memory pressure, so null here means either first
        // use or a collected extractor, and both cases rebuild it.
        ActionExtractor result = extractorCache.get();

        if (result == null) {
            // Remote inputs exist from API 20; before that the API 19 extractor leaves them null.
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? new ActionExtractorApi20() : new ActionExtractorApi19();

            // Concurrent callers may each build an extractor and the last assignment wins;
            // extractors hold no fields, so either one gives the same result.
            extractorCache = new SoftReference<ActionExtractor> (result);
        }

        return result;
    }

    private NotificationAction(int icon, CharSequence title, PendingIntent actionIntent,
            RemoteInput[] remoteInputs) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = actionIntent;
        this.remoteInputs = remoteInputs;
    }

    /**
     * Converts and returns the actions that are on this notification.
     */
    static NotificationAction[] extractActions(Notification notification) {
        return getExtractor().extract(notification);
    }

    /**
     * Base class of the API dependent helpers.
     */
    abstract public static class ActionExtractor {

        /**
         * Converts and returns the actions that are on this notification.
         */
        abstract public NotificationAction[] extract(Notification notification);
    }

    /** Used to access Notification.actions on API 19. */
    @TargetApi(19)
    private static class ActionExtractorApi19 extends ActionExtractor {

        @Override
        public NotificationAction[] extract(Notification notification) {
            // Returns null, not an empty array, when the notification carries no actions, so
            // callers must check.
            if (notification.actions == null) {
                return null;
            }

            NotificationAction[] outputs = new NotificationAction[notification.actions.length];

            // Output keeps the order and length of notification.actions, so index i always maps to
            // the same action.
            for (int i = 0, l = outputs.length; i < l; ++i) {
                outputs[i] = new NotificationAction(notification.actions[i].icon,
                        notification.actions[i].title, notification.actions[i].actionIntent,
                        getRemoteInputs(notification.actions[i]));
            }

            return outputs;
        }

        public RemoteInput[] getRemoteInputs(Notification.Action action) {
            // Only the API 20 extractor provides the remote inputs
            return null;
        }
    }

    @TargetApi(20)
    private static class ActionExtractorApi20 extends ActionExtractorApi19 {

        @Override
        public RemoteInput[] getRemoteInputs(Notification.Action action) {
            return RemoteInputCopier.copyRemoteInputs(action.getRemoteInputs());
        }
    }
}
