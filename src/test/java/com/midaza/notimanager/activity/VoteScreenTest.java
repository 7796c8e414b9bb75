/*
 * Tests the rating screen. Submit stays disabled and faded until a star is tapped, and tapping
 * star n fills the first n stars. Submitting finishes the screen and starts a feedback mail for 3
 * stars or the store page for 4. Opened with the "isExit" extra, the screen also shows an exit
 * button whose broadcast finishes the main screen.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VoteScreenTest extends AppTestCase {
    private static final int[] STARS = {R.id.imgStarLight1Rate, R.id.imgStarLight2Rate, R.id.imgStarLight3Rate,
            R.id.imgStarLight4Rate, R.id.imgStarLight5Rate};

    /**
     * Builds a fresh screen and checks its untouched state: submit disabled at alpha 0.4 and exit
     * hidden without the extra. It then taps star number stars (1 to 5), checks each star's
     * drawable and the enabled submit, and returns the intent submit started.
     */
    private static Intent rateAndSubmit(int stars) {
        VoteScreen vote = Robolectric.buildActivity(VoteScreen.class).setup().get();
        View submit = vote.findViewById(R.id.tvSubmitRate);
        assertFalse(submit.isEnabled());
        assertEquals(0.4f, submit.getAlpha(), 0.01f);
        assertEquals(View.GONE, vote.findViewById(R.id.tvExitAppRate).getVisibility());

        vote.findViewById(STARS[stars - 1]).performClick();
        for (int i = 0; i < 5; i++) {
            int drawable = i < stars ? R.drawable.ic_star_selected : R.drawable.ic_star_un_selected;
            ImageView star = vote.findViewById(STARS[i]);
            // getCreatedFromResId reports which drawable resource the star currently shows.
            assertEquals("star " + (i + 1), drawable, shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        assertTrue(submit.isEnabled());
        assertEquals(1f, submit.getAlpha(), 0.01f);
        submit.performClick();
        assertTrue(vote.isFinishing());
        return shadowOf(vote).getNextStartedActivity();
    }

    @Test
    public void submitWaitsForAStarThenSendsLowRatingsToFeedbackAndHighToTheStore() {
        Intent feedback = rateAndSubmit(3);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@example.com", feedback.getDataString());

        Intent store = rateAndSubmit(4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
    }

    @Test
    public void exitFromTheExitPromptClosesTheMainScreen() {
        grantNotificationAccess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent fromExit = new Intent(app(), VoteScreen.class).putExtra("isExit", true);
        VoteScreen vote = Robolectric.buildActivity(VoteScreen.class, fromExit).setup().get();
        View exit = vote.findViewById(R.id.tvExitAppRate);
        assertEquals(View.VISIBLE, exit.getVisibility());

        exit.performClick();
        // The broadcast is delivered on the main looper, which must be drained before the main
        // screen is finishing.
        idleMain();

        assertTrue(vote.isFinishing());
        assertEquals("exitFromRateApp", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(main.isFinishing());
    }
}
