/*
 * Tests the notification-access guide: the intro counter, and the button that opens the system
 * listener settings followed by a tip screen. It also tests the result handling, which moves on to
 * the app settings screen only once access has been granted.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class GuideActivityTest extends AppTestCase {

    @Test
    public void introCountsStepsThenSlidesInTheAccessButton() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TextView number = guide.findViewById(R.id.tv_guide_num);
        View button = guide.findViewById(R.id.apply_access_tv);
        List<String> shown = new ArrayList<>();
        // Records each number shown and whether the access button was visible at that moment, so
        // the order of counter and button can be checked.
        number.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                shown.add(s + (button.getVisibility() == View.VISIBLE ? " with button" : ""));
            }
        });
        // Back is pressed during the intro; the last assertion shows this does not finish the
        // guide.
        guide.onBackPressed();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Only the last three entries are compared, since earlier text changes may come first.
        // Plain "3" also shows the button was still hidden when the counter reached 3.
        assertEquals(Arrays.asList("1", "2", "3"), shown.subList(shown.size() - 3, shown.size()));
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(guide.isFinishing());
    }

    @Test
    public void accessButtonOpensListenerSettingsThenTipAndLeavesOnceGranted() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(guide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        guide.findViewById(R.id.apply_access_tv).performClick();

        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        // The tip opens after a 500 ms delay. At 499 ms the settings intent is still next in the
        // queue, and one more millisecond starts AccessTipActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(settings.intent, shadow.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(AccessTipActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clearNextStartedActivities();

        // The result code is not what decides the outcome: the same RESULT_CANCELED keeps the
        // guide open here, but leads to the app settings screen once access is set.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(guide.isFinishing());

        grantNotificationAccess();
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(AppSettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void accessTipClosesOnATapOfItsRoot() {
        AccessTipActivity tip = Robolectric.buildActivity(AccessTipActivity.class).setup().get();
        tip.findViewById(R.id.rl_tip_root).performClick();
        assertTrue(tip.isFinishing());
    }
}
