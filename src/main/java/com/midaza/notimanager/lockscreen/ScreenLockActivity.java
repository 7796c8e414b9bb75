/*
 * Shows a full-screen, two-page swipe screen over the keyguard that is dismissed by swiping to a
 * blank first page. show() starts it from any context as a new task. onCreate sets the layout,
 * then the window flags, then the pager. When page 0 is selected, the pager listener clears the
 * shared lock-pending preference and finishes. The other page holds a SettingsChecker and the
 * pager starts there, so the user must swipe back to page 0 to leave.
 */
package com.midaza.notimanager.lockscreen;

import prefs.PreferenceStore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.midaza.notimanager.R;

import settings.SettingsChecker;

@SuppressWarnings("WeakerAccess")
public class ScreenLockActivity extends FragmentActivity {

    private static final String TAG = ScreenLockActivity.class.getSimpleName();

    /**
     * Only onPageSelected acts; the two scroll callbacks are deliberately empty.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Page 0 is the blank page. Clearing the pending flag before finishing stops
            // ScreenLockServices from showing this screen again on the next screen-off.
            if (i == 0) {
                PreferenceStore.getInstance(getAppContext()).setLockPending(false);
                finish();
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public static void show(Context context) {
        Log.i(TAG, "NN::LK::show");
        Intent intent = new Intent(context, ScreenLockActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because callers pass a service or application context,
        // not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void setupWindowFlags() {
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SHOW_WHEN_LOCKED draws this window above the keyguard, and DISMISS_KEYGUARD lets a
        // non-secure keyguard go away with it.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void setupPager() {
        ViewPager viewPager = findViewById(R.id.viewpager_vp);
        ScreenPagerAdapter adapter = new ScreenPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Index 2 is past the last page because getCount is 2. ViewPager clamps it to index 1, so
        // the screen opens on the SettingsChecker page.
        viewPager.setCurrentItem(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_activity);
        setupWindowFlags();
        setupPager();
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

    class ScreenPagerAdapter extends FragmentPagerAdapter {

        public ScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Page 0 is an empty Fragment whose only role is to be the swipe target that ends the
            // screen; every other position gets a SettingsChecker.
            if (i == 0) {
                return new Fragment();
            } else {
                return new SettingsChecker();
            }

        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
