package swipe;

/**
 * A group of an expandable list; it remembers whether the list shows it expanded.
 */
public abstract class GroupItem {
    private boolean expanded;

    public abstract int getChildCount();

    public abstract ChildItem getChild(int index);

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
