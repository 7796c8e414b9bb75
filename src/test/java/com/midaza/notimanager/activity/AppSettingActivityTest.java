/*
 * Drives the per-app mute settings screen against a fake package manager. install() registers
 * launcher activities and installApps() seeds a mixed set. open() and loaded() build the activity
 * and wait for its background load, and rows() lays out the expandable list to read what a user
 * would see. The tests cover grouping and sorting, search, tapping to flip an app's mute state,
 * the master switch and its three sub-switches, and where back leads. Mute state is read from
 * MuteDbHelper and the master switch from the is_muted_enable preference.
 */
package com.midaza.notimanager.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;
import com.midaza.notimanager.view.ExpandListView;
import com.midaza.notimanager.view.SearchEditText;

import java.util.ArrayList;
import java.util.List;

import app.notify.AppMuteManager;
import app.notify.NotificationManager2;
import model.NotificationInfo;
import notification.store.MuteDbHelper;
import notification.store.NotificationDao;
import prefs.PreferenceStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppSettingActivityTest extends AppTestCase {
    /**
     * These are the rows after installApps() with both groups expanded. Sorting ignores case,
     * which is why lowercase alpha comes before Beta.
     */
    private static final List<String> ALL = asList("Apps not muted", "Calendar", "WhatsApp", "Zed",
            "Muted apps", "alpha muted", "Beta muted");
    /**
     * Counts ClearEvents posted on the default EventBus; it only changes in tests that register
     * this instance.
     */
    private int clearEvents;

    @Subscribe
    public void onClear(MainActivity.ClearEvent event) {
        clearEvents++;
    }

    /**
     * Registers a MAIN activity with the launcher category, named pkg + ".Main", so the screen
     * finds the package and shows label as its name.
     */
    private static void install(String pkg, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    /** Seeding leaves Calendar (a calendar), WhatsApp (exempt) and Zed (set to 0) unmuted. */
    private static void installApps() {
        // Zed's state is written before any app is installed, so when the screen seeds mute states
        // it finds an explicit 0 for Zed.
        MuteDbHelper.getInstance(app()).setMuteState("com.example.zed", 0);
        install("com.example.beta", "Beta");
        install("com.example.zed", "Zed");
        install("com.whatsapp", "WhatsApp");
        install("com.example.alpha", "alpha");
        install("com.example.calendar", "Calendar");
    }

    private static void muting(boolean on) {
        // Sets the master switch straight in the preference store; the tests call this before
        // building the screen.
        PreferenceStore.getInstance(app()).putBoolean("is_muted_enable", on);
    }

    private static AppSettingActivity open() throws InterruptedException {
        return loaded(Robolectric.buildActivity(AppSettingActivity.class).setup().get());
    }

    /**
     * The list loads off the main thread, and the loading view hides once the result is posted
     * back. So this alternates 5 ms sleeps with idling the main looper until the view is GONE,
     * failing after 10 s.
     */
    private static AppSettingActivity loaded(AppSettingActivity screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (screen.loadingView.getVisibility() != View.GONE) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            idleMain();
        }
        return screen;
    }

    private static void layout(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The laid-out rows: group titles, app names (" muted" for a muted bell), the empty text. */
    private static List<String> rows(AppSettingActivity screen) {
        ExpandListView list = screen.listView;
        // An exact layout 8000 px tall gives every row a child view, so getChildAt covers the
        // whole list rather than one screenful.
        layout(list, 480, 8000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_title_text);
            TextView name = row.findViewById(R.id.tv_app_name);
            // Group headers carry tv_title_text and app rows carry tv_app_name. A row with neither
            // that is itself a TextView is the empty-search message.
            if (title != null) {
                rows.add(title.getText().toString());
            } else if (name != null) {
                assertNotNull(((ImageView) row.findViewById(R.id.iv_app_icon)).getDrawable());
                // The bell's source resource decides the state: icon_bell means muted and anything
                // else unmuted, so a muted alpha row reads "alpha muted".
                boolean muted = resId(((ImageView) row.findViewById(R.id.iv_bell)).getDrawable()) == R.drawable.icon_bell;
                rows.add(name.getText() + (muted ? " muted" : ""));
            } else if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            }
        }
        return rows;
    }

    private static void tap(AppSettingActivity screen, int group, int child) {
        ExpandListView list = screen.listView;
        layout(list, 480, 8000);
        // Converts (group, child) to a flat list position, then to a child index by subtracting
        // the first visible position, which is 0 with the tall layout. For example, with group 0
        // collapsed, group 1 child 0 is flat position 2: header 0 is at 0 and header 1 is at 1.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
    }

    private static void heldNotification() {
        // The assertions below look up this held notification's system notification by id 1000,
        // the same number as its post time.
        NotificationInfo info = new NotificationInfo();
        info.setKey("k1");
        info.setPackageName("com.example.alpha");
        info.setTitle("title");
        info.setContent("content");
        info.setPostTime(1000);
        NotificationManager2.getInstance(app()).addNotification(info);
    }

    @Test
    public void listsLauncherAppsInSortedGroupsWithTheMutedOneExpanded() throws Exception {
        installApps();
        AppSettingActivity screen = open();

        // Only the muted group starts expanded, so the unmuted header shows alone until
        // expandGroup(0).
        assertEquals(asList("Apps not muted", "Muted apps", "alpha muted", "Beta muted"), rows(screen));
        screen.listView.expandGroup(0);
        assertEquals(ALL, rows(screen));
    }

    @Test
    public void withEveryAppMutedOnlyTheMutedGroupShowsAndFilters() throws Exception {
        install("com.example.beta", "Beta");
        install("com.example.alpha", "alpha");
        muting(true);
        AppSettingActivity screen = open();

        assertEquals(asList("Muted apps", "alpha muted", "Beta muted"), rows(screen));
        // The title icon reveals the search field. Filtering is case-insensitive, so "be" matches
        // only Beta.
        screen.findViewById(R.id.title_right_iv).performClick();
        ((TextView) screen.findViewById(R.id.et_search_edit)).setText("be");
        assertEquals(asList("Muted apps", "Beta muted"), rows(screen));
    }

    @Test
    public void searchTypedBeforeTheListsLoadLeavesThemWhole() throws Exception {
        installApps();
        muting(true);
        AppSettingActivity screen;
        // The search text goes in before any list data exists. The assertion below expects the
        // full, unfiltered list once loading ends, so that early query is not applied.
        synchronized (AppMuteManager.class) { // holds the loading thread back
            screen = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
            screen.findViewById(R.id.title_right_iv).performClick();
            ((TextView) screen.findViewById(R.id.et_search_edit)).setText("a");
        }
        loaded(screen).listView.expandGroup(0);
        assertEquals(ALL, rows(screen));
    }

    @Test
    public void tapFlipsMuteStateAndBellAndTheAppMovesOnlyOnReload() throws Exception {
        installApps();
        muting(true);
        AppSettingActivity screen = open();
        MuteDbHelper db = MuteDbHelper.getInstance(app());

        // A tap flips the mute state in the database and the bell icon at once, but the row stays
        // in its group. Group 1 child 0 is alpha, and group 0 child 1 is the exempt package.
        tap(screen, 1, 0);
        assertEquals("alpha no longer muted", ShadowToast.getTextOfLatestToast());
        assertTrue(db.queryPackages(0).contains("com.example.alpha"));
        screen.listView.expandGroup(0);
        tap(screen, 0, 1);
        assertEquals("WhatsApp muted", ShadowToast.getTextOfLatestToast());
        assertTrue(db.queryPackages(1).contains("com.whatsapp"));
        assertEquals(asList("Apps not muted", "Calendar", "WhatsApp muted", "Zed", "Muted apps", "alpha", "Beta muted"),
                rows(screen));

        // A new screen regroups from the database, so alpha joins the unmuted group and the exempt
        // package sorts into the muted one.
        screen.finish();
        screen = open();
        screen.listView.expandGroup(0);
        assertEquals(asList("Apps not muted", "alpha", "Calendar", "Zed", "Muted apps", "Beta muted", "WhatsApp muted"),
                rows(screen));
    }

    @Test
    public void masterSwitchCoversListAndOffClearsHeldNotifications() throws Exception {
        install("com.example.alpha", "alpha");
        muting(true);
        // Registering lets onClear count the ClearEvent posted when the master switch is turned
        // off.
        EventBus.getDefault().register(this);
        heldNotification();
        AppSettingActivity screen = open();
        View shadow = screen.findViewById(R.id.view_shadow);
        View search = screen.findViewById(R.id.title_right_iv);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1000));

        // Muting was on when the screen opened, so this first click turns the master switch off.
        // That disables the list under the shadow view, hides search, and removes the held
        // notification from the system, from memory and from the store.
        screen.findViewById(R.id.rl_switch_setting).performClick();
        assertEquals("Notifications are no longer held back", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shadow.getVisibility());
        assertFalse(screen.listView.isEnabled());
        assertEquals(View.GONE, search.getVisibility());
        assertNull(shadowOf(nm).getNotification(1000));
        assertTrue(NotificationManager2.getInstance(app()).getNotifications().isEmpty());
        // The store deletes on its worker thread, so the test waits before reading it back.
        awaitStore();
        assertTrue(NotificationDao.getInstance().loadAll().isEmpty());
        assertEquals(1, clearEvents);

        screen.findViewById(R.id.rl_switch_setting).performClick();
        assertEquals("Notifications of muted apps are held back", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shadow.getVisibility());
        assertTrue(screen.listView.isEnabled());
        assertEquals(View.VISIBLE, search.getVisibility());
        assertTrue(PreferenceStore.getInstance(app()).getBoolean("is_muted_enable", false));
    }

    @Test
    public void subSwitchesFlipFromDefaultsOnlyWhileMutingIsOn() throws Exception {
        // Muting is never turned on here, so the master switch starts off; sub-switch clicks must
        // then leave each preference at its default.
        install("com.example.alpha", "alpha");
        heldNotification();
        AppSettingActivity screen = open();
        layout(screen.listView, 480, 8000);
        int[] switches = {R.id.detail_setting_rl, R.id.sound_setting_rl, R.id.lockscreen_setting_rl};
        String[] keys = {app().getString(R.string.spk_setting_detail_switch),
                app().getString(R.string.spk_setting_sound_switch), app().getString(R.string.spk_setting_lockscren_switch)};
        // Defaults in the same order as switches: detail on, sound off and lock screen off. Once
        // muting is on, each click must store the opposite value.
        boolean[] defaults = {true, false, false};
        PreferenceStore prefs = PreferenceStore.getInstance(app());

        for (int i = 0; i < 3; i++) {
            screen.findViewById(switches[i]).performClick();
            assertEquals(defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
        // Turns the master switch on; from here, each sub-switch click flips its preference.
        screen.findViewById(R.id.rl_switch_setting).performClick();
        for (int i = 0; i < 3; i++) {
            screen.findViewById(switches[i]).performClick();
            assertEquals(!defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
        // Detail was on by default, so after one flip its checkbox draws switch_off.
        assertEquals(R.drawable.switch_off, resId(((CheckBox) screen.findViewById(R.id.detail_cb)).getButtonDrawable()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With detail off, the held notification has no expanded view. After detail is turned back
        // on, the notification with the same id carries a bigContentView.
        assertNull(shadowOf(nm).getNotification(1000).bigContentView);
        screen.findViewById(R.id.detail_setting_rl).performClick();
        assertNotNull(shadowOf(nm).getNotification(1000).bigContentView);
    }

    @Test
    public void searchFiltersBothGroupsAndClearingRestoresThem() throws Exception {
        installApps();
        muting(true);
        AppSettingActivity screen = open();
        screen.findViewById(R.id.title_right_iv).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_app_search).getVisibility());
        SearchEditText field = screen.findViewById(R.id.et_search_edit);
        assertEquals(ALL, rows(screen));

        field.setText("E");
        assertEquals(asList("Apps not muted", "Calendar", "Zed", "Muted apps", "Beta muted"), rows(screen));
        field.setText("lph");
        assertEquals(asList("Muted apps", "alpha muted"), rows(screen));
        field.setText("a");
        assertEquals(asList("Apps not muted", "Calendar", "WhatsApp", "Muted apps", "alpha muted", "Beta muted"), rows(screen));
        field.setText("qq");
        assertEquals(asList(app().getString(R.string.no_apps)), rows(screen));
        field.setText("");
        assertEquals(ALL, rows(screen));

        field.setText("Ze");
        layout(field, 400, 100);
        // The touch lands in the middle of the right compound drawable, the clear icon: field
        // width minus right padding minus half the icon width. For example, 400 - 10 - 24/2 = 378
        // for 10 px of padding and a 24 px icon.
        int x = 400 - field.getPaddingRight() - field.getCompoundDrawables()[2].getIntrinsicWidth() / 2;
        field.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 50, 0));
        assertEquals("", field.getText().toString());
        assertEquals(ALL, rows(screen));

        field.setText("Ze");
        // While search is open, back closes it and drops the filter instead of leaving the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_app_search).getVisibility());
        assertEquals(ALL, rows(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backFinishesOrOpensMainByTheMasterSwitch() throws Exception {
        install("com.example.alpha", "alpha");
        // A created MainActivity lets the test check whether back finishes it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        muting(true);
        AppSettingActivity screen = open();
        // With muting on and MainActivity still open, back only finishes this screen and starts
        // nothing.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        muting(false);
        screen = open();
        // With muting off, back also finishes the open MainActivity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(main.isFinishing());

        muting(true);
        screen = open();
        // Muting is on again, but MainActivity is now finishing, so back starts a new one.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
