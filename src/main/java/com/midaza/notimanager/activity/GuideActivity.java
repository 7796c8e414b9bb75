/*
 * Walks the user through granting notification-listener access with a timed animation, then hands
 * off to the system settings. initViews registers one-time layout listeners that measure several
 * views into slide offsets, then starts the intro. In the intro a tip text fades in, three icons
 * fade in at 0, 900 and 1500 ms while a counter steps to 1, 2 and 3, an AnimatorSet slides and
 * fades sample items on the same schedule, and finally the access button rises from the bottom.
 * Tapping the button opens listener settings and, half a second later, AccessTipActivity; a
 * private Handler carries these delayed steps. On return, granted access moves on to
 * AppSettingActivity, and back presses are ignored.
 */
package com.midaza.notimanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.AppUtils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

import base.BaseActivity;

import com.midaza.notimanager.R;

import notification.PackageFilter;

import java.lang.ref.WeakReference;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared static object that onDestroy synchronizes on.
     */
    private static final byte[] lock = new byte[0];
    private AnimatorSet animatorSet;
    public int[] itemLocation3 = new int[2];
    public int[] itemLocation4 = new int[2];
    public int[] itemLocation5 = new int[2];
    public ImageView iconView1;
    public ImageView iconView2;
    public ImageView iconView3;
    public RelativeLayout itemLayout3;
    public RelativeLayout itemLayout4;
    public RelativeLayout itemLayout5;
    public TextView accessTipView;
    public TextView summaryView;
    public TextView tipNumberView;
    /**
     * The four offsets stay 0 until waitForLayout measures the views after a layout pass.
     * startItemAnimations reads them, so any slide built before that measurement would not move
     * its view.
     */
    public float notificationNameOffset;
    public float item3Offset;
    public float item4Offset;
    public float item5Offset;
    public TextView notificationNameView;
    public int[] notificationNameLocation = new int[2];
    /**
     * Holds the activity weakly, so delayed messages queued by fadeInView and onClick do not keep
     * a closed activity reachable.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    private boolean shouldShowGuide = true;

    /**
     * Moves the view along translationY from startTrans to endTrans while fading it from fully
     * opaque to invisible at a constant rate. No duration is set, so the ObjectAnimator default of
     * 300 ms applies, which matches the 300 ms given to createSlideAnimator.
     */
    private ObjectAnimator createFadeSlideAnimator(View view, float startTrans, float endTrans) {
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat("translationY", startTrans, endTrans);
        PropertyValuesHolder fade = PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, transY, fade);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * The layout listeners are registered before the intro starts. The item animations begin only
     * after the tip fade, 500 ms of offset plus 1000 ms of fade, and they read the offsets at that
     * point.
     */
    private void initViews() {
        findViewById(R.id.apply_access_tv).setOnClickListener(this);
        setTitleText(getString(R.string.app_name));
        setupWindow();
        initBase();
        notificationNameView = findViewById(R.id.tv_notification_name);
        summaryView = findViewById(R.id.tv_guide_summary);
        tipNumberView = findViewById(R.id.tv_guide_num);
        accessTipView = findViewById(R.id.apply_access_tv);
        iconView1 = findViewById(R.id.iv_guide_icon_1);
        iconView2 = findViewById(R.id.iv_guide_icon_2);
        iconView3 = findViewById(R.id.iv_guide_icon_3);
        itemLayout3 = findViewById(R.id.rl_anim_item_3);
        itemLayout4 = findViewById(R.id.rl_anim_item_4);
        itemLayout5 = findViewById(R.id.rl_anim_item_5);
        waitForLayout(notificationNameView);
        waitForLayout(itemLayout3);
        waitForLayout(itemLayout4);
        waitForLayout(itemLayout5);
        waitForLayout(accessTipView);
        playIntroAnimation();
    }

    /**
     * The tip text fades in after a 500 ms pause over one second. Only when that fade ends do the
     * counter, summary and icons fade in and the item animations start, so every later step is
     * timed from this point.
     */
    private void showTipText() {
        TextView tipTextView = findViewById(R.id.tv_guide_tip);
        AlphaAnimation tipAnim = new AlphaAnimation(0.0F, 1.0F);
        tipAnim.setStartOffset(500L);
        tipAnim.setDuration(1000L);
        tipAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                tipTextView.setVisibility(View.VISIBLE);
                fadeInView(tipNumberView, 300L, 0L, 0);
                fadeInView(summaryView, 300L, 0L, 0);
                // The icon delays of 0, 900 and 1500 ms match the after() delays in
                // startItemAnimations, so each icon appears as its item moves, and each call posts
                // its step number to the counter.
                fadeInView(iconView1, 300L, 0L, 1);
                fadeInView(iconView2, 300L, 900L, 2);
                fadeInView(iconView3, 300L, 1500L, 3);
                startItemAnimations();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        tipTextView.startAnimation(tipAnim);
    }

    /**
     * Final intro step, started by the AnimatorSet's end listener; the button becomes visible only
     * once its slide-in completes.
     */
    public void startAccessTipAnimation() {
        Animation bottomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_bottom_in);
        bottomInAnim.setDuration(1000L);
        bottomInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                accessTipView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        accessTipView.startAnimation(bottomInAnim);
    }

    /**
     * Besides fading the view in after startOffset and marking it VISIBLE at the end, it posts
     * message 3 carrying stepNumber for the same moment, and the handler writes that number into
     * tipNumberView. Example: the calls in showTipText post 0, 0 and 1 immediately, then 2 at 900
     * ms and 3 at 1500 ms. Messages posted in order with no delay are handled in that order, so
     * the counter first settles on 1.
     */
    public void fadeInView(View view, long duration, long startOffset, int stepNumber) {
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0F, 1.0F);
        alphaAnim.setDuration(duration);
        alphaAnim.setStartOffset(startOffset);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(alphaAnim);

        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.arg1 = stepNumber;
        handler.sendMessageDelayed(msg, startOffset);
    }

    /**
     * Builds one AnimatorSet from the measured offsets. At the start the name view fades down by
     * notificationNameOffset, item 3 fades up by item3Offset, and items 4 and 5 slide up by their
     * own offsets. At 900 ms item 4 fades further up and item 5 slides up one more step. At 1500
     * ms item 5 fades out above that point.
     */
    public void startItemAnimations() {
        animatorSet = new AnimatorSet();

        ObjectAnimator nameAnim = createFadeSlideAnimator(notificationNameView, 0.0F, notificationNameOffset);
        ObjectAnimator item3Anim = createFadeSlideAnimator(itemLayout3, 0.0F, item3Offset);
        ObjectAnimator item4Anim = createSlideAnimator(itemLayout4, 0.0F, 300L, item4Offset);
        ObjectAnimator item5Anim = createSlideAnimator(itemLayout5, 0.0F, 300L, item5Offset);

        // Example: height 120 and margin 16 give item5Offset -136 and item3Offset -90. This
        // animator then runs from -136 to -226, and item5ThirdAnim from -272 to -362.
        ObjectAnimator item4SecondAnim = createFadeSlideAnimator(itemLayout4, item5Offset, item5Offset + item3Offset);
        ObjectAnimator item5SecondAnim = createSlideAnimator(itemLayout5, item5Offset, 300L, item5Offset + item5Offset);
        ObjectAnimator item5ThirdAnim = createFadeSlideAnimator(itemLayout5, item5Offset + item5Offset, item3Offset + item5Offset * 2.0F);

        // with(nameAnim) makes the first four animators start together; after(long) starts each of
        // the others that many milliseconds after the set starts.
        animatorSet.play(nameAnim);
        animatorSet.play(item3Anim).with(nameAnim);
        animatorSet.play(item4Anim).with(nameAnim);
        animatorSet.play(item5Anim).with(nameAnim);

        animatorSet.play(item4SecondAnim).after(900L);
        animatorSet.play(item5SecondAnim).after(900L);
        animatorSet.play(item5ThirdAnim).after(1500L);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            // The set ends only when its last animator, the 1500 ms fade, has finished, and that
            // is when the access button starts rising.
            @Override
            public void onAnimationEnd(Animator animation) {
                startAccessTipAnimation();
            }
        });

        animatorSet.start();
    }

    /**
     * The result code is not checked; the current access state alone decides. With access granted
     * the guide is replaced by AppSettingActivity and finished, and otherwise it stays on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PackageFilter.isNotificationAccessEnabled(getApplicationContext())) {
            shouldShowGuide = false;
            startActivity(new Intent(this, AppSettingActivity.class));
            finish();
        }
    }

    /**
     * Swallowing back means the guide is not closed with the back key.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.apply_access_tv) {
            // Request code 100 returns the user through onActivityResult. Message 1 opens
            // AccessTipActivity 500 ms later, unless this activity is finishing by then.
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 100);
            handler.sendEmptyMessageDelayed(1, 500L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        AppUtils.initActivity(this);
        super.initBase();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            shouldShowGuide = false;
        }
    }

    /**
     * Unlike createFadeSlideAnimator, this keeps the view's alpha, uses the default interpolator
     * and takes an explicit duration.
     */
    public static ObjectAnimator createSlideAnimator(View view, float fromTrans, long duration, float toTrans) {
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat("translationY", fromTrans, toTrans);
        return ObjectAnimator.ofPropertyValuesHolder(view, transY).setDuration(duration);
    }

    /**
     * Returns a new two-element array holding the view's x and y in window coordinates.
     */
    public static int[] getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * Waits for the next global layout, reads the view's size once, then removes itself so later
     * layouts do not recompute. The height math is integer arithmetic: a 100 px name view gives
     * 100/3*2 = 66, and a 120 px item 3 gives -120*3/4 = -90. Items 4 and 5 move up by their full
     * height plus the anim_item_margin_top dimension.
     */
    private void waitForLayout(final View targetView) {
        ViewTreeObserver observer = targetView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = GuideActivity.getLocationInWindow(targetView);
                targetView.getWidth();
                if (targetView == notificationNameView) {
                    notificationNameLocation = location;
                    notificationNameOffset = (targetView.getHeight() / 3 * 2);
                } else if (targetView == itemLayout3) {
                    itemLocation3 = location;
                    item3Offset = (-targetView.getHeight() * 3 / 4);
                } else if (targetView == itemLayout4) {
                    itemLocation4 = location;
                    item4Offset = (-targetView.getHeight() - getResources().getDimension(R.dimen.anim_item_margin_top));
                } else if (targetView == itemLayout5) {
                    itemLocation5 = location;
                    item5Offset = (-targetView.getHeight() - getResources().getDimension(R.dimen.anim_item_margin_top));
                }
                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void playIntroAnimation() {
        showTipText();
    }

    private static class ActivityHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Does nothing when the activity has been collected or is finishing, which drops
            // messages still queued after the screen closes.
            GuideActivity guideActivity = (GuideActivity) this.activityRef.get();
            if (guideActivity != null && !guideActivity.isFinishing()) {
                switch (msg.what) {
                    case 1:
                        guideActivity.startActivity(new Intent(guideActivity, AccessTipActivity.class));
                        break;
                    case 3:
                        // The step number is shown as plain text, so step 0 displays "0".
                        guideActivity.tipNumberView.setText(msg.arg1 + "");
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
