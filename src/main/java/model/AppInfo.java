package model;

import swipe.ChildItem;

/**
 * An app with a launcher entry, as listed on the mute settings screen.
 */
public class AppInfo implements ChildItem {
    private String name;
    private String packageName;
    private boolean muted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
