package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.midaza.notimanager.R;

import app.notification.compat.NotificationHelper;
import app.notify.NotificationManager2;
import prefs.PreferenceStore;

/**
 * The lock screen's second page. Also answers whether notifications are shown in detail.
 */
public class SettingsChecker extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.lock_screen_page, container, false);
        // With something held, the page shows the detail summary above the swipe tip.
        int size = NotificationManager2.getInstance(getContext()).getNotifications().size();
        if (size > 0) {
            ViewGroup held = page.findViewById(R.id.fl_lock_notification);
            held.addView(NotificationHelper.createDetailView(getContext(), NotificationManager2.recentPackageNames, size).apply(getContext(), held));
        }
        return page;
    }

    /** The detail switch of the settings screen. */
    public static boolean isDetailMode(Context context) {
        return PreferenceStore.getInstance(context).getBoolean(
                context.getString(R.string.spk_setting_detail_switch),
                context.getResources().getBoolean(R.bool.spv_setting_detail_switch_default));
    }
}
