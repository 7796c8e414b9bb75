/*
 * A rating prompt with five stars and a submit button. Each star click stores its number and calls
 * updateStars, which reads the stored rating back, fills that many stars, and enables or disables
 * submit through updateSubmitState. Submit reads the stored rating again to choose between a
 * feedback email and the store page. When started with the "isExit" extra set to true, an extra
 * exit button appears that finishes the screen and broadcasts "exitFromRateApp". onDestroy always
 * broadcasts "ads_dismiss", and a native ad loads 200 ms after onCreate.
 */
package com.midaza.notimanager.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ads.AdHelper;
import ads.AppUtils;
import ads.PrefsStore;

import analytics.AdImpressionTracker;

import com.midaza.notimanager.R;

import base.BaseActivity;

/**
 * Rating prompt. The star choice is kept in PrefsStore.setRating rather than only in a field.
 * On submit, ratings below 4 go to a feedback email and 4 or 5 go to the app's store page.
 */
public class VoteScreen extends BaseActivity {
    LinearLayout ratingDialogLayout, exitLayout;
    ImageView starImage1, starImage2, starImage3, starImage4, starImage5;
    TextView submitButton, exitButton;
    /**
     * Set from the intent in onCreate before setupViews runs, because setupViews reads it to
     * decide whether to show exitButton.
     */
    boolean fromExit = false;
    /**
     * Holds a copy of the stored rating and is updated only in updateStars. It starts at 0, so
     * submit stays disabled until the user clicks a star.
     */
    int selectedRating = 0;

    /**
     * Each star stores a fixed value, so a later click replaces an earlier one: clicking star 2
     * after star 4 lowers the rating to 2. exitLayout closes the screen without sending any
     * broadcast.
     */
    private void setupListeners() {
        this.starImage1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "1star");
                PrefsStore.setRating(VoteScreen.this, 1);
                VoteScreen.this.updateStars();
            }
        });
        this.starImage2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "2star");
                PrefsStore.setRating(VoteScreen.this, 2);
                VoteScreen.this.updateStars();
            }
        });
        this.starImage3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "3star");
                PrefsStore.setRating(VoteScreen.this, 3);
                VoteScreen.this.updateStars();
            }
        });
        this.starImage4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "4star");
                PrefsStore.setRating(VoteScreen.this, 4);
                VoteScreen.this.updateStars();
            }
        });
        this.starImage5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "5star");
                PrefsStore.setRating(VoteScreen.this, 5);
                VoteScreen.this.updateStars();
            }
        });
        this.exitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VoteScreen.this.closeScreen();
            }
        });
    }

    /**
     * exitButton is hidden first and shown again only when fromExit is true. The submit button is
     * tinted with the current theme colour, and updateSubmitState dims it because selectedRating
     * is still 0.
     */
    private void setupViews() {
        this.ratingDialogLayout = findViewById(R.id.lnDialogRateApp);
        this.starImage1 = findViewById(R.id.imgStarLight1Rate);
        this.starImage2 = findViewById(R.id.imgStarLight2Rate);
        this.starImage3 = findViewById(R.id.imgStarLight3Rate);
        this.starImage4 = findViewById(R.id.imgStarLight4Rate);
        this.starImage5 = findViewById(R.id.imgStarLight5Rate);
        this.exitLayout = findViewById(R.id.lnExitRateApp);
        this.exitButton = findViewById(R.id.tvExitAppRate);
        this.exitButton.setVisibility(View.GONE);
        this.exitLayout = findViewById(R.id.lnExitRateApp);
        this.submitButton = findViewById(R.id.tvSubmitRate);
        this.submitButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, AppUtils.getThemeColorRes(this))));

// Initial state
        updateSubmitState();

        // Only screens opened from the exit flow show the extra exit button.
        if (this.fromExit) {
            this.exitButton.setVisibility(View.VISIBLE);
        }
        this.exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The screen finishes first and then the broadcast goes out, only when opened from
                // the exit flow. Any exception thrown while sending is printed and not rethrown.
                VoteScreen.this.finish();
                try {
                    if (VoteScreen.this.fromExit) {
                        VoteScreen.this.sendBroadcast(new Intent("exitFromRateApp"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdImpressionTracker.logEvent(VoteScreen.this, "Rate", "submit");
                // The rating is read from PrefsStore, not from selectedRating. For example, a
                // rating of 3 opens the feedback email and 4 opens the store page for this app's
                // own package. Both paths then finish the screen.
                int rating = PrefsStore.getRating(VoteScreen.this);
                if (rating < 4) {
                    AppUtils.sendFeedbackEmail(VoteScreen.this);
                    VoteScreen.this.finish();
                } else {
                    AppUtils.openAppStore(VoteScreen.this, VoteScreen.this.getPackageName());
                    VoteScreen.this.finish();
                }

            }
        });
    }


    /**
     * selectedRating is set before updateSubmitState runs, because that method reads the field.
     * For a rating of 3, stars 1 to 3 show as selected and stars 4 and 5 as unselected. A stored
     * value outside 0 to 5 leaves the images as they were, while a non-zero value still enables
     * submit.
     */
    private void updateStars() {
        selectedRating = PrefsStore.getRating(this);
        updateSubmitState();

        if (PrefsStore.getRating(this) == 0) {
            this.starImage1.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_un_selected);
        } else if (PrefsStore.getRating(this) == 1) {
            this.starImage1.setImageResource(R.drawable.ic_star_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_un_selected);
        } else if (PrefsStore.getRating(this) == 2) {
            this.starImage1.setImageResource(R.drawable.ic_star_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_un_selected);
        } else if (PrefsStore.getRating(this) == 3) {
            this.starImage1.setImageResource(R.drawable.ic_star_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_un_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_un_selected);
        } else if (PrefsStore.getRating(this) == 4) {
            this.starImage1.setImageResource(R.drawable.ic_star_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_un_selected);
        } else if (PrefsStore.getRating(this) == 5) {
            this.starImage1.setImageResource(R.drawable.ic_star_selected);
            this.starImage2.setImageResource(R.drawable.ic_star_selected);
            this.starImage3.setImageResource(R.drawable.ic_star_selected);
            this.starImage4.setImageResource(R.drawable.ic_star_selected);
            this.starImage5.setImageResource(R.drawable.ic_star_selected);
        }
    }

    /**
     * Submit stays dimmed and disabled while no star has been chosen. Any non-zero value makes it
     * fully opaque and clickable.
     */
    void updateSubmitState() {
        if (selectedRating == 0) {
            submitButton.setAlpha(0.4f);   // dim
            submitButton.setEnabled(false);
        } else {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_app);
        super.initBase();
        AppUtils.setStatusBarColor(this, R.color.translucent_3);
        // The native ad is posted to the main looper with a 200 ms delay, so it loads after
        // onCreate has finished binding the views.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AdHelper.loadNativeAdSafely(VoteScreen.this.findViewById(R.id.lnNative), VoteScreen.this, true);
            }
        }, 200);

        try {
            // When the extra is missing, fromExit keeps its default of false.
            if (getIntent().hasExtra("isExit")) {
                this.fromExit = getIntent().getBooleanExtra("isExit", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception thrown during setup is printed and not rethrown, so the screen can be left
        // only partly wired.
        try {
            setupViews();
            setupListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent every time the screen is destroyed, whether it closed through submit, exit, the
        // exit layout or the system.
        sendBroadcast(new Intent("ads_dismiss"));
    }

    /**
     * Ends the screen the same way as finish() alone, with no "exitFromRateApp" broadcast, unlike
     * the exit button.
     */
    private void closeScreen() {
        finish();
    }
}
