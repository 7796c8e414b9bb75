/*
 * Plain data holder for one more-apps entry. Name, image path and package name have getters and
 * setters and feed GameAdapter, while the index, install state and live flag have only setters.
 * Nothing is checked, so each field stays null, zero or false until it is set.
 */
package adapter;

/**
 * One entry of the more-apps list.
 */
public class GameItem {
    private int index;
    private String name;
    private String imagePath;
    private String packageName;
    private String stateInstall;
    private boolean live;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setStateInstall(String stateInstall) {
        this.stateInstall = stateInstall;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
