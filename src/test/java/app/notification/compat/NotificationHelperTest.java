/*
 * Tests the summary notification posted for held notifications, in both detail and normal mode, by
 * inflating its RemoteViews under Robolectric and clicking its views. Notifications are added
 * through NotificationManager2, and the tests then read the summary from the shadow
 * NotificationManager under id 1000. The count display is also checked by calling
 * NotificationHelper.postNotification directly with a count of 100.
 */
package app.notification.compat;

import static app.notify.NotificationStoreTest.held;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;
import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.activity.SplashActivity;
import com.midaza.notimanager.notification.NotificationRedirector;

import app.notify.NotificationManager2;
import prefs.PreferenceStore;

import org.junit.Test;

public class NotificationHelperTest extends AppTestCase {

    /**
     * Reads the notification with id 1000 from the Robolectric shadow and inflates its expanded or
     * normal RemoteViews into a throwaway FrameLayout, so child views can be found by id.
     */
    public static View summary(boolean expanded) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        RemoteViews views = expanded ? n.bigContentView : n.contentView;
        return views.apply(app(), new FrameLayout(app()));
    }

    public static String text(View summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    /**
     * Fires the view's click and returns the next activity the application started; the tests read
     * its component to see where a tap leads.
     */
    private static Intent click(View summary, int id) {
        summary.findViewById(id).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void detailSummaryShowsTheNewestAndTheOtherAppsIconsAndOpensTheRedirector() {
        // Both packages are installed with a small bitmap icon, so an icon can be loaded for each
        // app.
        for (String pkg : new String[]{"com.example.a", "com.example.b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app().getPackageManager()).installPackage(info);
            shadowOf(app().getPackageManager()).setApplicationIcon(pkg,
                    new BitmapDrawable(app().getResources(), Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
        }
        PendingIntent open = PendingIntent.getActivity(app(), 7, new Intent("com.example.b.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        long now = System.currentTimeMillis();
        NotificationManager2 manager = NotificationManager2.getInstance(app());
        // a1 is ten minutes old (600000 ms) and b1 two minutes old (120000 ms), so b1 is the
        // newest and supplies the title, the content and "2 minutes ago"; only b1 carries a
        // content intent.
        manager.addNotification(held("a1", "com.example.a", now - 600000));
        manager.addNotification(held("b1", "com.example.b", now - 120000, open));

        View big = summary(true);
        assertEquals("title b1", text(big, R.id.title_tv));
        assertEquals("content b1", text(big, R.id.content_tv));
        assertEquals("2 minutes ago", text(big, R.id.post_time_tv));
        assertEquals("2", text(big, R.id.collection_count_tv));
        // Of the three icon slots, only slot 1 is expected to be visible with a drawable, while
        // slots 0 and 2 stay gone.
        assertEquals(View.GONE, big.findViewById(R.id.iv_app_icon_0).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.iv_app_icon_1).getVisibility());
        assertNotNull(((ImageView) big.findViewById(R.id.iv_app_icon_1)).getDrawable());
        assertEquals(View.GONE, big.findViewById(R.id.iv_app_icon_2).getVisibility());
        // Tapping the detail area is expected to start NotificationRedirector, with the newest
        // app's package and its content intent as extras.
        Intent tap = click(big, R.id.notification_detail_rl);
        assertEquals(NotificationRedirector.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.example.b", tap.getStringExtra("extra_package"));
        assertEquals(open, tap.getParcelableExtra("extra_intent"));
        assertEquals(SplashActivity.class.getName(), click(big, R.id.clean_rl).getComponent().getClassName());
        assertEquals(NotificationRedirector.class.getName(), click(summary(false), R.id.notification_normal_rl).getComponent().getClassName());

        // A count of 100 posted directly is expected to show as 99+ in both the expanded and the
        // normal layout.
        NotificationHelper.postNotification(app(), NotificationManager2.recentPackageNames, 100);
        assertEquals("99+", text(summary(true), R.id.collection_count_tv));
        assertEquals("99+", text(summary(false), R.id.collection_count_tv));
    }

    @Test
    public void normalSummaryShowsTheNewestAndOpensTheMainScreen() {
        // Turns detail mode off through the same key that SettingsChecker.isDetailMode reads, so
        // the normal summary is posted.
        PreferenceStore.getInstance(app()).putBoolean(app().getString(R.string.spk_setting_detail_switch), false);
        long now = System.currentTimeMillis();
        NotificationManager2.getInstance(app()).addNotification(held("a1", "com.example.a", now - 120000));

        View view = summary(false);
        assertEquals("title a1", text(view, R.id.title_tv));
        assertEquals("content a1", text(view, R.id.content_tv));
        assertEquals("2 minutes ago", text(view, R.id.post_time_tv));
        assertEquals("1", text(view, R.id.collection_count_tv));
        // In normal mode the body is expected to open MainActivity instead of the redirector,
        // while the clean area still opens SplashActivity.
        assertEquals(MainActivity.class.getName(), click(view, R.id.notification_normal_rl).getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), click(view, R.id.clean_rl).getComponent().getClassName());

        NotificationHelper.postNotification(app(), NotificationManager2.recentPackageNames, 100);
        assertEquals("99+", text(summary(false), R.id.collection_count_tv));
    }
}
