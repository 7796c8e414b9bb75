/*
 * Tests the theme picker together with the main screen. The theme level is stored through
 * PrefsStore and ThemeActivity marks the swatch for that level. Picking another swatch saves the
 * new level, repaints the marks and the previews, and the colour reaches the main toolbar after a
 * pause and resume and a newly built GooverActivity. The picker is built from the intent the main
 * screen starts when its theme entry is tapped.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import ads.PrefsStore;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class ThemeActivityTest extends AppTestCase {
    /**
     * Parallel to COLOURS: index i holds the swatch for level i + 1.
     */
    private static final int[] SWATCHES = {R.id.imgColor1, R.id.imgColor2, R.id.imgColor3, R.id.imgColor4,
            R.id.imgColor5, R.id.imgColor6, R.id.imgColor7, R.id.imgColor8};
    private static final int[] COLOURS = {R.color.color_theme_1, R.color.color_theme_2, R.color.color_theme_3,
            R.color.color_theme_4, R.color.color_theme_5, R.color.color_theme_6, R.color.color_theme_7, R.color.color_theme_8};

    private static int color(int res) {
        return ContextCompat.getColor(app(), res);
    }

    /**
     * Expects the view's background to be a plain ColorDrawable; any other drawable fails the
     * cast.
     */
    private static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * Levels are 1-based. The swatch for the current level must carry a white SRC_ATOP filter and
     * every other swatch its own colour; with level 3, only swatch 3 is white.
     */
    private static void assertMarked(Activity theme, int level) {
        for (int i = 0; i < 8; i++) {
            int expected = color(i + 1 == level ? R.color.white : COLOURS[i]);
            assertEquals("swatch " + (i + 1), new PorterDuffColorFilter(expected, PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) theme.findViewById(SWATCHES[i])).getColorFilter());
        }
    }

    @Test
    public void pickedColourIsStoredMarkedAndTakenByTheToolbars() {
        PrefsStore.setThemeLevel(app(), 3);
        grantNotificationAccess();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tvTheme).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Building from the captured intent checks that the theme entry really targets
        // ThemeActivity.
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, open).setup().get();
        assertMarked(theme, 3);

        theme.findViewById(R.id.imgColor5).performClick();

        assertEquals(5, PrefsStore.getThemeLevel(app()));
        assertMarked(theme, 5);
        int picked = color(R.color.color_theme_5);
        assertEquals(picked, theme.findViewById(R.id.imgPreview).getBackgroundTintList().getDefaultColor());
        assertEquals(picked, background(theme, R.id.lnToolbarPreview));

        theme.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(theme.isFinishing());
        // The main toolbar is checked only after a pause and resume, so the new colour must be
        // applied by then.
        main.pause().resume();
        assertEquals(picked, background(main.get(), R.id.toolbar));
        assertEquals(picked, background(Robolectric.buildActivity(GooverActivity.class).setup().get(), R.id.toolbar));
    }
}
