/*
 * Converts density-independent pixels to pixels, using the display metrics of the given context's
 * resources, without rounding.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
