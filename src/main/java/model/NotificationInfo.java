/*
 * Plain holder for one held-back notification. Each field has a getter and a setter, and nothing
 * is checked or derived, so unset fields stay null or 0. Besides its text, it keeps the source
 * package name and the notification's content PendingIntent.
 */
package model;

import android.app.PendingIntent;

/**
 * A notification held back from a muted app, as stored and listed by the app.
 */
public class NotificationInfo {
    private int notificationId;
    private String key;
    private String packageName;
    private String tag;
    /**
     * Ticker, title and content are kept as separate strings, so each caller picks which to show.
     */
    private String ticker;
    private String title;
    private String content;
    /**
     * No unit or clock is fixed here; the value is stored exactly as passed.
     */
    private long postTime;
    /**
     * Held by reference as passed in, and null until set.
     */
    private PendingIntent contentIntent;

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }
}
