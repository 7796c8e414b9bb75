package swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Base of the app's expandable list views.
 */
public class SwipeExpandableListView extends ExpandableListView {

    public SwipeExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
