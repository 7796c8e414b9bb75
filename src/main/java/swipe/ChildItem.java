package swipe;

/**
 * Marks an object that is a child row of a {@link GroupItem}.
 */
public interface ChildItem {
}
