/*
 * Holds expandable-list groups in an in-memory list and answers the list widget's lookups by
 * position. Ids are equal to positions, and every child is selectable. Group and child lookups
 * return null for positions at or past the end of the list.
 */
package swipe;

import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base adapter for an expandable list whose groups are kept in a list.
 */
public abstract class ExpandableGroupAdapter extends BaseExpandableListAdapter {
    private static final String TAG = ExpandableGroupAdapter.class.getSimpleName();

    /**
     * Group order here is the display order; getGroupCount and getGroup read it directly.
     */
    private List<GroupItem> groups = new ArrayList<>();
    private Hashtable<String,Integer> groupIds = new Hashtable<>();

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        // Both bounds are checked before reading, e.g. with two groups, getChild(2, 0) returns
        // null rather than reading past the end.
        if((groupPosition < groups.size()) && (childPosition < groups.get(groupPosition).getChildCount()))
            return getGroup(groupPosition).getChild(childPosition);
        else
            return null;
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        if(groupPosition < groups.size())
            return groups.get(groupPosition);
        else
            return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }



    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
