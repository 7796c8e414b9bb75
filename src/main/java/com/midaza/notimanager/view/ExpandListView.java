/*
 * An ExpandableListView that wraps any adapter in SwipeAdapterWrapper and copies each group's
 * expanded state onto its GroupItem. setAdapter installs the wrapper first and then the expand and
 * collapse listeners, which look groups up by position in the unwrapped adapter. applyExpandable
 * and setExpandable decide whether tapping a group header toggles it.
 */
package com.midaza.notimanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import swipe.SwipeAdapterWrapper;
import swipe.SwipeExpandableListView;

import swipe.GroupItem;

public class ExpandListView extends SwipeExpandableListView {

    public static void setGroupExpandListeners(ExpandableListView listView, final ExpandableListAdapter adapter) {
        // Every group the adapter returns must be a GroupItem; otherwise the cast throws
        // ClassCastException when that group expands or collapses.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                ((GroupItem) adapter.getGroup(groupPosition)).setExpanded(true);
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ((GroupItem) adapter.getGroup(groupPosition)).setExpanded(false);
            }
        });
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(new SwipeAdapterWrapper(adapter));
        setGroupExpandListeners(this, adapter);
    }

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void applyExpandable(ExpandableListView v, final boolean expandable) {
        // Each call replaces any earlier group-click listener on the view.
        v.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1,
                                        int groupPosition, long id) {
                // Returning true consumes the click. So expandable false blocks toggling, and
                // expandable true lets the default expand or collapse run.
                return !expandable;
            }
        });
    }

    public void setExpandable(boolean expandable) {
        applyExpandable(this, expandable);
    }
}
