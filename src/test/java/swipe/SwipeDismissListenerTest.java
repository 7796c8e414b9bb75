/*
 * Checks that SwipeDismissListener sends no ACTION_CANCEL to the list when a down it did not claim
 * is followed by a move of 3 px. The anonymous ListView records every action it receives.
 */
package swipe;

import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.widget.ListView;

import com.midaza.notimanager.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SwipeDismissListenerTest extends AppTestCase {

    @Test
    public void aSmallMoveAfterAnUnclaimedDownLeavesTheListItsGesture() {
        List<Integer> seen = new ArrayList<>();
        ListView list = new ListView(app()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                seen.add(event.getActionMasked());
                return super.onTouchEvent(event);
            }
        };
        // No rows, so the down is outside any row and not claimed.
        SwipeDismissListener listener = new SwipeDismissListener(list, null);

        listener.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // A move 10 ms later that shifts x from 200 to 203, with y unchanged.
        listener.onTouch(list, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 203, 100, 0));

        assertFalse(seen.contains(MotionEvent.ACTION_CANCEL));
    }
}
