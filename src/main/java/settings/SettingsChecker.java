package settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.midaza.notimanager.R;

import prefs.PreferenceStore;

/**
 * The lock screen's second page. Also answers whether notifications are shown in detail.
 */
public class SettingsChecker extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock_screen_page, container, false);
    }

    /** The detail switch of the settings screen. */
    public static boolean isDetailMode(Context context) {
        return PreferenceStore.getInstance(context).getBoolean(
                context.getString(R.string.spk_setting_detail_switch),
                context.getResources().getBoolean(R.bool.spv_setting_detail_switch_default));
    }
}
