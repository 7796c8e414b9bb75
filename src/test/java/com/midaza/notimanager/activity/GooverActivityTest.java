/*
 * Tests the more-apps screen, which builds its grid from JSON stored through
 * PrefsStore.setMoreAppsJson. Each test stores a payload, builds the activity, then idles the main
 * looper so posted work runs before the assertions.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.PrefsStore;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GooverActivityTest extends AppTestCase {

    /**
     * One JSON entry with name "App i" and package com.example.appi; pathImage is empty, and
     * stateInstall and isLive are fixed.
     */
    private static String app(int i) {
        return "{\"name\":\"App " + i + "\",\"pathImage\":\"\",\"packageName\":\"com.example.app" + i
                + "\",\"stateInstall\":\"0\",\"isLive\":true}";
    }

    /**
     * The JSON is stored before the activity is built, so the screen sees it during setup.
     */
    private static GooverActivity open(String stored) {
        PrefsStore.setMoreAppsJson(app(), stored);
        GooverActivity goover = Robolectric.buildActivity(GooverActivity.class).setup().get();
        idleMain();
        return goover;
    }

    private static int visibility(GooverActivity goover, int id) {
        return goover.findViewById(id).getVisibility();
    }

    @Test
    public void storedAppsFillTheThreeColumnGridThatHideAndExpandToggle() {
        GooverActivity goover = open("[" + app(0) + "," + app(1) + "," + app(2) + "," + app(3) + "]");
        RecyclerView grid = goover.findViewById(R.id.rvListMoregame);
        // An exact 900x1600 layout gives the RecyclerView room to bind all four items.
        grid.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 1600);

        assertEquals(4, grid.getChildCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("App 3", ((TextView) grid.getChildAt(3).findViewById(R.id.tv_game_name)).getText().toString());
        // Item 3 sharing item 0's left edge shows that the three-column grid wrapped onto a second
        // row.
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(3).getLeft());
        assertEquals(View.GONE, visibility(goover, R.id.lnNoData));
        grid.getChildAt(1).performClick();
        // Tapping an item opens a market: URI for that item's package.
        assertEquals("market://details?id=com.example.app1", shadowOf(goover).getNextStartedActivity().getDataString());

        TextView toggle = goover.findViewById(R.id.tvHideMoreGame);
        // The toggle hides the grid, shows the no-data view and relabels itself; a second tap
        // reverses all three.
        toggle.performClick();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, visibility(goover, R.id.lnNoData));
        assertEquals("Expand", toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, visibility(goover, R.id.lnNoData));
        assertEquals("Hide", toggle.getText().toString());

        goover.findViewById(R.id.tvMoreGame).performClick();
        assertEquals("market://search?q=pub:Example Developer", shadowOf(goover).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmptyListShowsNoDataAndFalseAlsoLoadsNoAd() {
        GooverActivity empty = open("[]");
        assertEquals(View.VISIBLE, visibility(empty, R.id.lnNoData));
        assertEquals(View.GONE, visibility(empty, R.id.lnMoregame));

        // A stored value of "false" instead of a JSON array leads to the same empty state as "[]",
        // while both native containers stay visible.
        GooverActivity off = open("false");
        assertEquals(View.VISIBLE, visibility(off, R.id.lnNoData));
        assertEquals(View.GONE, visibility(off, R.id.lnMoregame));
        assertEquals(View.VISIBLE, visibility(off, R.id.lnNative));
        assertEquals(View.VISIBLE, visibility(off, R.id.lnNative1));
    }
}
