/*
 * Robolectric tests that drive the main screen end to end. Each test puts notifications into the
 * shared NotificationManager2 or writes them straight to NotificationDao, then builds the activity
 * with start(). It then clicks rows, swipes, uses the clean button and its dialog, presses back or
 * posts events. The checks cover the list adapter, the stored record count, the summary
 * notification with id 1000 and which activity was launched next. Helpers reach app-wide state
 * through app(), so each test seeds packages and notifications before calling start().
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.notify.NotificationStoreTest.held;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.time.Duration;

import ads.PrefsStore;
import app.notify.NotificationManager2;
import model.NotificationInfo;
import notification.store.NotificationDao;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** Rows are drawn for real (native graphics) so that the clean's layout animation runs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestCase {
    /**
     * Layout animations only advance when views are really drawn, so real draw traversals are
     * switched on before each test.
     */
    @Before
    public void drawFrames() {
        ShadowView.setUseRealDrawTraversals(true);
    }

    /**
     * The flag is static, so it is reset after each test and later tests start from the default.
     */
    @After
    public void stopDrawing() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /**
     * Each call is stamped with the current time; the tap test relies on the last one held being
     * shown first in the list.
     */
    static void hold(String key, String pkg, PendingIntent intent) {
        NotificationManager2.getInstance(app()).addNotification(held(key, pkg, System.currentTimeMillis(), intent));
    }

    /**
     * Registers an installed package with a red-and-white adaptive icon. The list test waits for
     * that icon type to know the real app icon has reached a row, and the tap test needs an
     * installed package to open its app-details screen.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg,
                new AdaptiveIconDrawable(new ColorDrawable(Color.RED), new ColorDrawable(Color.WHITE)));
    }

    /**
     * Listener access is granted before building, because without it the activity opens the guide
     * and finishes; canPost also grants POST_NOTIFICATIONS.
     */
    static MainActivity start(boolean canPost) throws InterruptedException {
        grantNotificationAccess();
        if (canPost) {
            shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list arrives after setup. The loop waits until the activity's notifications field is
        // the very same object the manager returns (identity, not equality). Each try sleeps 10 ms
        // and drains the main looper, and the test fails after 500 tries.
        for (int i = 0; activity.notifications != NotificationManager2.getInstance(app()).getNotifications(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
            idleMain();
        }
        // One more drain so the adapter lays out rows for the loaded list.
        idleMain();
        return activity;
    }

    /**
     * Advances the main looper clock by the given span, running every delayed task that falls due
     * within it; timers, animations and the delayed dialogs below depend on this.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Inflates the RemoteViews of the posted summary notification, id 1000, and reads its count
     * text. A null result means no summary is posted, which tests use to check that it was
     * cancelled.
     */
    static String summaryCount() {
        Notification summary = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1000);
        if (summary == null) {
            return null;
        }
        View view = summary.contentView.apply(app(), null);
        return ((TextView) view.findViewById(R.id.collection_count_tv)).getText().toString();
    }

    /**
     * Rows are found by child index, so position is the on-screen row and must currently be laid
     * out.
     */
    static String text(MainActivity activity, int position, int id) {
        return ((TextView) activity.notificationListView.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Both the enabled flag and the background tint must have switched to the disabled state.
     */
    static void assertCleanDisabled(MainActivity activity) {
        assertFalse(activity.cleanButton.isEnabled());
        assertEquals(ContextCompat.getColor(app(), R.color.button_disable),
                activity.cleanButton.getBackgroundTintList().getDefaultColor());
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Waits for pending background store work before counting records, so deletes made by the
     * activity are visible.
     */
    static int stored() throws InterruptedException {
        awaitStore();
        return NotificationDao.getInstance().loadAll().size();
    }

    @Test
    public void listShowsStoredNotificationsNewestFirstAndRedrawsEachMinute() throws Exception {
        install("com.example.a");
        // Records go straight to the DAO, one 3 hours old and one 1 minute old, so the activity
        // must load them itself and order them newest first.
        long now = System.currentTimeMillis();
        NotificationDao.getInstance().insertRecord(held("old", "com.example.a", now - 3 * 3600_000L, null));
        NotificationDao.getInstance().insertRecord(held("new", "com.example.a", now - 60_000L, null));
        MainActivity activity = start(true);

        assertEquals("title new", text(activity, 0, R.id.tv_title));
        assertEquals("content new", text(activity, 0, R.id.tv_content));
        assertEquals("1 minute ago", text(activity, 0, R.id.tv_time));
        assertEquals("title old", text(activity, 1, R.id.tv_title));
        assertEquals("3 hours ago", text(activity, 1, R.id.tv_time));
        ImageView icon = activity.notificationListView.getChildAt(0).findViewById(R.id.iv_notification_icon);
        // The row icon is loaded asynchronously; this polls up to 300 times until the installed
        // adaptive icon has replaced whatever was shown first.
        for (int i = 0; !(icon.getDrawable() instanceof AdaptiveIconDrawable); i++) {
            assertTrue(i < 300);
            Thread.sleep(10);
            idleMain();
        }
        assertTrue(activity.cleanButton.isEnabled());
        assertEquals(ContextCompat.getColor(app(), R.color.color_theme_1),
                activity.cleanButton.getBackgroundTintList().getDefaultColor());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // Counts adapter change notifications: none within the first 59 s, one at 60 s and a
        // second at 120 s, so texts like "1 minute ago" are refreshed once a minute.
        int[] redraws = {0};
        activity.notificationListView.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        idleFor(59_000);
        assertEquals(0, redraws[0]);
        idleFor(1000);
        assertEquals(1, redraws[0]);
        idleFor(60_000);
        assertEquals(2, redraws[0]);
    }

    @Test
    public void emptyListShowsEmptyViewUntilANotificationIsHeld() throws Exception {
        install("com.example.a");
        MainActivity activity = start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertCleanDisabled(activity);

        // Holding through the manager, not the DAO, must update the open list without restarting
        // the activity.
        hold("a1", "com.example.a", null);
        idleMain();

        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("title a1", text(activity, 0, R.id.tv_title));
        assertTrue(activity.cleanButton.isEnabled());
    }

    @Test
    public void tapSendsTheIntentOrOpensDetailsThenDropsTheNotification() throws Exception {
        install("com.example.a");
        install("com.example.b");
        // One immutable PendingIntent that opens the policy screen, given to an installed package
        // and to one that is not installed.
        PendingIntent open = PendingIntent.getActivity(app(), 1, new Intent(app(), SecureActivity.class), PendingIntent.FLAG_IMMUTABLE);
        hold("a1", "com.example.a", open);
        hold("b1", "com.example.b", null);
        hold("c1", "com.example.gone", open);
        MainActivity activity = start(true);
        ListView list = activity.notificationListView;

        // Rows show the last held first. c1, from the uninstalled package, starts nothing despite
        // its intent yet is still dropped, leaving a summary count of 2. b1 has no intent, so its
        // app-details settings page opens. a1 sends its PendingIntent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(nextStarted());
        assertEquals("2", summaryCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.b", details.getDataString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(SecureActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Each tap removed its row from memory and from the store, and the last one also cancelled
        // the summary.
        assertEquals(0, NotificationManager2.getInstance(app()).getNotifications().size());
        assertEquals(0, stored());
        assertNull(summaryCount());
        assertCleanDisabled(activity);
    }

    /**
     * Drags row 0 from 10 px inside the list's right edge, at the row's vertical middle, by dx and
     * dy in one move. It then idles 1 s so the dismiss or spring-back animation finishes.
     */
    private static void swipe(ListView list, float dx, float dy) {
        View row = list.getChildAt(0);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + list.getWidth() - 10;
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (MotionEvent event : new MotionEvent[]{
                MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0),
                MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0)}) {
            list.dispatchTouchEvent(event);
        }
        idleFor(1000);
    }

    @Test
    public void swipeLeftPastThreeEighthsDismissesTheRowElseItSpringsBack() throws Exception {
        install("com.example.a");
        hold("a1", "com.example.a", null);
        MainActivity activity = start(true);
        ListView list = activity.notificationListView;
        // For example, a list 480 px wide gives a threshold of 180 px; tolerance is 70 dp of
        // vertical drift converted to pixels.
        int threshold = list.getWidth() * 3 / 8;
        float tolerance = 70 * app().getResources().getDisplayMetrics().density;

        // A drag of exactly the threshold does not dismiss. One pixel past it still fails when the
        // vertical drift equals the tolerance, and the row must spring back to translationX 0 and
        // stay stored.
        swipe(list, -threshold, 0);
        swipe(list, -threshold - 1, tolerance);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0f, list.getChildAt(0).findViewById(R.id.rl_item_layout).getTranslationX(), 0f);
        assertEquals(1, stored());

        // One pixel past the threshold with drift one pixel under the tolerance dismisses the row
        // and removes it everywhere.
        swipe(list, -threshold - 1, tolerance - 1);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, NotificationManager2.getInstance(app()).getNotifications().size());
        assertEquals(0, stored());
        assertNull(summaryCount());
        assertCleanDisabled(activity);
    }

    @Test
    public void cleanAcceptSlidesOutThenClearsOnceCancelKeepsAll() throws Exception {
        install("com.example.a");
        hold("a1", "com.example.a", null);
        hold("a2", "com.example.a", null);
        MainActivity activity = start(true);
        ListView list = activity.notificationListView;

        // Cancel closes the dialog and clears nothing.
        activity.cleanButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        idleFor(1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, stored());

        activity.cleanButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAccept).performClick();
        // Accept starts a layout animation but leaves the rows in place until it ends.
        Object animation = list.getLayoutAnimation();
        assertNotNull(animation);
        assertEquals(2, list.getAdapter().getCount());
        // A second Accept during the animation must reuse the running one. After it ends the list
        // is cleared once, shown by the single toast.
        activity.cleanButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAccept).performClick();
        assertSame(animation, list.getLayoutAnimation());
        idleFor(1000);

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, stored());
        assertNull(summaryCount());
        assertCleanDisabled(activity);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.notification_clear_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsAndIconsOpenTheirScreens() throws Exception {
        MainActivity activity = start(true);
        NavigationView nav = activity.findViewById(R.id.nav_view);

        // The rating screen is checked only after 200 ms of idling; every other entry is checked
        // at once.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rate_us));
        idleFor(200);
        assertEquals(VoteScreen.class.getName(), nextStarted().getComponent().getClassName());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_feedback));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app().getString(R.string.feedback_email), mail.getDataString());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // Parallel arrays. The first four ids are drawer menu items chosen through
        // onNavigationItemSelected, and the rest are views in the activity layout clicked
        // directly. Each must start the class at the same index.
        int[] items = {R.id.nav_discovery, R.id.nav_theme, R.id.nav_setting, R.id.nav_policy,
                R.id.imgSetting, R.id.imgMoregame, R.id.tvDiscovery, R.id.tvTheme};
        Class<?>[] screens = {GooverActivity.class, ThemeActivity.class, AppSettingActivity.class, SecureActivity.class,
                AppSettingActivity.class, GooverActivity.class, GooverActivity.class, ThemeActivity.class};
        for (int i = 0; i < items.length; i++) {
            if (i < 4) {
                activity.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            } else {
                activity.findViewById(items[i]).performClick();
            }
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void withoutPostPermissionTheDialogAsksAndADenialExplains() throws Exception {
        // Uptime is taken on both sides of start(), so the 2 s delay of the permission prompt can
        // be checked against both ends.
        long before = SystemClock.uptimeMillis();
        MainActivity activity = start(false);
        long after = SystemClock.uptimeMillis();
        idleFor(1000);
        activity.cleanButton.performClick();
        Dialog clean = ShadowDialog.getLatestDialog();
        clean.findViewById(R.id.tvCancel).performClick();
        // idleFor takes a span, so subtracting the current uptime lands the clock at an absolute
        // time. 10 ms before the earliest possible 2 s mark the clean dialog is still the latest;
        // by the latest mark the prompt is showing and the clean dialog is not.
        idleFor(before + 1990 - SystemClock.uptimeMillis());
        assertSame(clean, ShadowDialog.getLatestDialog());
        idleFor(after + 2000 - SystemClock.uptimeMillis());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(clean.isShowing());

        // Start now issues the runtime request for POST_NOTIFICATIONS with request code 352.
        ask.findViewById(R.id.tvStartNow).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertEquals(352, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back by hand and must show a dialog with the permission message.
        activity.onRequestPermissionsResult(352, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.permission_noti_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // While the permission is missing, Discovery and Theme show the asking dialog instead of
        // starting their screens.
        for (int id : new int[]{R.id.tvDiscovery, R.id.tvTheme}) {
            activity.findViewById(id).performClick();
            idleMain();
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tvStartNow) != null);
            assertNull(nextStarted());
        }
    }

    @Test
    public void backClosesDrawerThenOverlayElseShowsOverlayWhoseYesFinishes() throws Exception {
        // With a stored rating of 4, no back press in this test opens the rating screen; the exit
        // overlay appears instead.
        PrefsStore.setRating(app(), 4);
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View overlay = activity.findViewById(R.id.lnDialogExitApp);

        // With the drawer open, back only closes it and the overlay stays hidden.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        idleFor(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(View.GONE, overlay.getVisibility());

        // Ten rounds of back to show the overlay (after 200 ms) and back to hide it at once; no
        // round may start an activity.
        for (int i = 0; i < 10; i++) {
            activity.onBackPressed();
            idleFor(200);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            activity.onBackPressed();
            assertEquals(View.GONE, overlay.getVisibility());
        }
        assertNull(nextStarted());
        activity.onBackPressed();
        idleFor(200);
        activity.findViewById(R.id.tvYesExitApp).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithALowRatingOpensTheRatingScreenOnACoinFlip() throws Exception {
        // With rating 3 a back press may open the rating screen instead. The loop retries up to 40
        // times, pressing back again to hide the overlay whenever nothing started.
        PrefsStore.setRating(app(), 3);
        MainActivity activity = start(true);
        Intent rate = null;
        for (int i = 0; rate == null; i++) {
            assertTrue(i < 40);
            activity.onBackPressed();
            idleFor(200);
            rate = nextStarted();
            if (rate == null) {
                activity.onBackPressed();
            }
        }
        assertEquals(VoteScreen.class.getName(), rate.getComponent().getClassName());
        // The extra marks the rating screen as opened from exit, which VoteScreenTest shows makes
        // its exit button visible.
        assertTrue(rate.getBooleanExtra("isExit", false));
    }

    @Test
    public void exitBroadcastFinishesAndClearEventEmptiesTheList() throws Exception {
        install("com.example.a");
        hold("a1", "com.example.a", null);
        MainActivity activity = start(true);

        // ClearEvent empties only the displayed list; the stored record stays.
        EventBus.getDefault().post(new MainActivity.ClearEvent());
        idleMain();
        assertEquals(0, activity.notificationListView.getAdapter().getCount());
        assertEquals(1, stored());

        // This is the broadcast the rating screen's exit button sends, and it must finish this
        // activity.
        app().sendBroadcast(new Intent("exitFromRateApp"));
        idleMain();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNotificationAccessItOpensTheGuideAndFinishes() {
        // Unlike start(), no access is granted here, so the activity opens the guide and finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
