package model;

import java.util.ArrayList;

import swipe.ChildItem;
import swipe.GroupItem;

/**
 * A group of apps on the mute settings screen. Type 0 holds the apps that are not muted, type 1
 * the muted ones.
 */
public class AppGroup extends GroupItem {
    private final int type;
    private String title;
    private ArrayList<AppInfo> apps = new ArrayList<>();

    public AppGroup(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<AppInfo> getApps() {
        return apps;
    }

    public void setApps(ArrayList<AppInfo> apps) {
        this.apps = apps;
    }

    @Override
    public int getChildCount() {
        return apps.size();
    }

    @Override
    public ChildItem getChild(int index) {
        return apps.get(index);
    }
}
