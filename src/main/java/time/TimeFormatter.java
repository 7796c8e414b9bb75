package time;

import android.content.Context;
import android.text.format.DateUtils;

public class TimeFormatter {

    /**
     * A time relative to now at minute resolution, such as "5 minutes ago". The main list
     * redraws its rows every minute, so the text stays current.
     */
    public static String format(Context context, long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
