/*
 * Copies the identity fields of a posted StatusBarNotification into a new NotificationInfo, along
 * with the title, text, ticker and content intent of its Notification, turning each CharSequence
 * into a String.
 */
package parser;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import model.NotificationInfo;

/**
 * Reads what the app keeps of a posted notification.
 */
public class NotificationParser {

    /** Null when there is no notification to read. */
    public NotificationInfo parse(Context context, StatusBarNotification sbn) {
        // A missing record, or one without a Notification, gives null rather than a partly filled
        // NotificationInfo, so callers must check the result.
        if (sbn == null || sbn.getNotification() == null) {
            return null;
        }
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;

        NotificationInfo info = new NotificationInfo();
        info.setKey(sbn.getKey());
        info.setPackageName(sbn.getPackageName());
        info.setNotificationId(sbn.getId());
        info.setTag(sbn.getTag());
        info.setPostTime(sbn.getPostTime());
        // Title and text are read from the extras Bundle; an absent key gives null, and toString
        // below keeps it null.
        info.setTitle(toString(extras.getCharSequence(Notification.EXTRA_TITLE)));
        info.setContent(toString(extras.getCharSequence(Notification.EXTRA_TEXT)));
        info.setTicker(toString(notification.tickerText));
        info.setContentIntent(notification.contentIntent);
        return info;
    }

    /**
     * Keeps null as null; styled text loses its spans and comes back as plain characters.
     */
    private static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }
}
