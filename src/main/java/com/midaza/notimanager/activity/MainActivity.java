/*
 * Shows captured notifications in a list and lets the user open, swipe away or clear them, with
 * ads around those actions. The list comes from the NotificationManager2 singleton: a background
 * thread reads it, and MainHandler hands it to the main thread. Add, remove and clear events land
 * there too, before the adapter redraws and updateCleanButton syncs the clean button. Ads wait on
 * consent, whose result picks personalized or non-personalized requests, and tryShowInterstitial
 * falls back to Unity Ads when no interstitial is ready. Each overlay sends "ads_showing" when it
 * opens and "ads_dismiss" when it closes.
 */
package com.midaza.notimanager.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.midaza.notimanager.EnableMultiDex;
import com.midaza.notimanager.R;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import app.notify.NotificationManager2;


import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import base.BaseActivity;

import ads.AdHelper;
import ads.AppUtils;
import ads.PrefsStore;
import analytics.AdImpressionTracker;
import time.TimeFormatter;
import notification.PackageFilter;
import util.ToastUtils;
import app.notification.compat.NotificationHelper;
import config.RemoteConfigManager;
import model.NotificationInfo;
import swipe.SwipeDismissListener;

/**
 * Main screen activity, registered as the store's notification listener, the list's row click
 * handler and the drawer menu handler.
 */
public class MainActivity extends BaseActivity implements NotificationManager2.NotificationListener, AdapterView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in loadNotifications, whose only caller here is onCreate, so every update routed
     * through it runs on the main thread in the order it was posted.
     */
    public MainHandler mainHandler;
    public Button cleanButton;
    public NotificationAdapter notificationAdapter;
    /**
     * True from the moment the clean animation starts until its end handler runs; it blocks a
     * second clean from starting meanwhile.
     */
    public boolean isCleaning = false;
    /**
     * Shown list, read directly by the adapter; message 1 replaces it wholesale, while message 3
     * and ClearEvent clear it in place.
     */
    public ArrayList<NotificationInfo> notifications = new ArrayList<>();
    /**
     * Set in loadNotifications and cleared in onDestroy, giving static code a handle on the live
     * screen.
     */
    public static Activity currentActivity;
    ImageView settingIcon, moreGameIcon;
    LinearLayout nativeAdContainer, exitDialogLayout;
    TextView confirmExitText, cancelExitText;
    ConsentForm consentForm;
    NavigationView mNavigationView;
    Toolbar toolbar;
    private RefreshHandler refreshHandler;
    private RelativeLayout cleanLayout;
    private SwipeDismissListener swipeTouchListener;
    /**
     * Holds the activity only weakly so queued messages don't keep a destroyed activity in memory;
     * messages that arrive after it has been collected are dropped.
     */
    private static class MainHandler extends Handler {
        private WeakReference<Activity> activityRef = null;

        public MainHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = (MainActivity) activityRef.get();
            if (activity != null) {
                // Message codes: 1 replaces the list with msg.obj, 3 finishes a clean, 4 redraws
                // and syncs the button after an add, and 5 only redraws after a remove.
                switch (msg.what) {
                    case 1:
                        activity.notifications = (ArrayList<NotificationInfo>) msg.obj;
                        activity.notificationAdapter.notifyDataSetChanged();
                        activity.updateCleanButton();
                        break;
                    // Sent by the clean animation's end handler; the shown list is emptied and
                    // redrawn first, then the tip toast shows and the store itself is cleared.
                    case 3: {
                        activity.notifications.clear();
                        activity.notificationAdapter.notifyDataSetChanged();
                        ToastUtils.show(activity.getApplicationContext(), R.string.notification_clear_tip, Toast.LENGTH_LONG);
                        NotificationManager2.getInstance(activity.getApplicationContext()).clearAll();
                        break;
                    }
                    case 4: {
                        activity.notificationAdapter.notifyDataSetChanged();
                        activity.updateCleanButton();
                        break;
                    }
                    case 5: {
                        activity.notificationAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set to true only when onCreate finds POST_NOTIFICATIONS held on API 33 and up, or when
     * request 352 is granted; nothing here sets it back to false.
     */
    public static boolean notificationPermissionGranted = false;
    /**
     * Shared by all instances; it is non-null only between a successful load and the next show,
     * which nulls it.
     */
    public static InterstitialAd interstitialAd;
    BroadcastReceiver exitReceiver;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isAlive;
    public ListView notificationListView;

    /**
     * Swipe callbacks for the list: every row may be swiped and the list may scroll at any
     * position.
     */
    private SwipeDismissListener.DismissCallback swipeCallbacks = new SwipeDismissListener.DismissCallback() {

        @Override
        public void onDismiss(ListView listview, int[] reverseSortedPositions) {
            // Positions arrive highest first, so removing one does not shift the index of those
            // still to come; e.g. [5, 2] removes row 5, then row 2. A position past the end
            // returns at once, skipping any smaller positions left.
            for (int position : reverseSortedPositions) {
                if (notificationAdapter != null) {
                    if (position >= notifications.size()) {
                        return;
                    }
                    NotificationInfo n = notifications.get(position);
                    Log.i("TAg", "TOUCH::onDismiss " + n.getTitle());
                    // The item leaves the store first and its system notification is cancelled
                    // after; updateNotificationCount then reposts or cancels the summary to match
                    // the new count.
                    NotificationManager2.getInstance(getApplicationContext()).removeNotification(n);
                    notificationAdapter.notifyDataSetChanged();
                    NotificationManager2.getInstance(getApplicationContext()).cancelNotification(n);
                    updateNotificationCount(getApplicationContext());
                    // So the screen is correct right after the last swipe.
                    updateCleanButton();
                }
            }
        }

        @Override
        public boolean isDismissEnabled() {
            return true;
        }

        @Override
        public boolean canScroll(int position) {
            return true;
        }

        @Override
        public boolean canDismiss(int position) {
            return true;
        }
    };

    /**
     * Asks the consent SDK for the user's status under the app's publisher id and turns the answer
     * into ad loading. A known status applies directly. UNKNOWN shows the consent form only when
     * the request is located in the EEA or its location is unknown, and applies personalized
     * consent otherwise. On failure neither apply method runs, so no ads are loaded through this
     * path.
     */
    private void requestConsentInfo() {
        try {
            String publisherId = getString(R.string.ID_PUBLISHER);
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            consentInformation.requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            applyPersonalizedConsent();
                            break;
                        case NON_PERSONALIZED:
                            applyNonPersonalizedConsent();
                            break;
                        case UNKNOWN:
                            if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                                loadConsentForm();
                            } else {
                                applyPersonalizedConsent();
                            }
                            break;
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                }
            });
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reads the store's list off the main thread and posts it as message 1, where the handler
     * swaps it into notifications and refreshes the list and button. It also records this activity
     * as currentActivity and makes a new MainHandler on each call.
     */
    private void loadNotifications() {
        currentActivity = this;
        mainHandler = new MainHandler(this);
        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<NotificationInfo> notifications = NotificationManager2.getInstance(getApplicationContext()).getNotifications();
                Message message = mainHandler.obtainMessage();
                message.what = 1;
                message.obj = notifications;
                mainHandler.sendMessage(message);

            }
        }.start();
    }

    /**
     * Returns whether the caller should skip the Unity fallback. It is true when no ad is due
     * (PrefsStore.shouldRefresh is false) or the stored flag is set, and also after showing a
     * loaded interstitial. It is false only when an ad is due but none is loaded; e.g. due, flag
     * clear and interstitialAd null gives false, and callers may then show Unity instead.
     */
    public static boolean tryShowInterstitial(Activity activity) {
        if (!PrefsStore.shouldRefresh(EnableMultiDex.appContext) || PrefsStore.isStoredFlagSet(EnableMultiDex.appContext)) {
            return true;
        } else if (interstitialAd != null) {
            interstitialAd.show(activity);
            // An ad shows once; the next one comes from the reload on dismissal.
            interstitialAd = null;
            return true;
        }
        return false;
    }

    /**
     * Loads one AdMob interstitial into the static slot. After each dismissal it loads the next
     * one. A load failure leaves the slot null with no further attempt made here, and any
     * exception while building the request is logged and dropped.
     */
    private void loadInterstitialAd() {
        try {
            AdRequest adRequest;
            // Compares statuses by their string form; e.g. NON_PERSONALIZED inside the EEA gets
            // the non-personalized extras, while PERSONALIZED anywhere gets a plain request.
            if (!ConsentInformation.getInstance(this).getConsentStatus().toString().equals(ConsentStatus.PERSONALIZED.toString())
                    && ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, AdHelper.createNonPersonalizedBundle())
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            InterstitialAd.load(this, getString(R.string.INTER_G), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    Log.d("myLog", "onAdLoaded");
                    // Published to the static slot so tryShowInterstitial can show it for any
                    // caller.
                    interstitialAd = ad;
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            Log.d("myLog", "onAdDismissedFullScreenContent");
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            Log.d("myLog", "onAdFailedToShowFullScreenContent");
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            Log.d("myLog", "onAdImpression");
                            // Counts each impression through AdImpressionTracker, with this
                            // activity as context.
                            AdImpressionTracker.trackImpression(MainActivity.this);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            Log.d("myLog", "onAdShowedFullScreenContent");
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("myLog", "onAdFailedToLoad " + loadAdError.toString());
                    interstitialAd = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the toolbar, drawer and navigation menu; the list with its adapter, empty view, row
     * clicks and swipe handling; and the clean, settings and more-games buttons. It also
     * subscribes this activity to the store, whose callbacks post to mainHandler. The native ad
     * container starts hidden until updateCleanButton finds rows to show.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar colour follows the chosen theme; onResume reapplies it so a theme change
        // shows on return.
        int colorResId = AppUtils.getThemeColorRes(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, colorResId));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        nativeAdContainer = findViewById(R.id.lnContainerNative);
        nativeAdContainer.setVisibility(View.GONE);

        notificationListView = findViewById(R.id.lv_notification);
        notificationAdapter = new NotificationAdapter();
        notificationListView.setAdapter(notificationAdapter);
        notificationListView.setOnItemClickListener(this);
        // tv_empty shows in place of the list whenever the adapter reports zero rows.
        notificationListView.setEmptyView(findViewById(R.id.tv_empty));
        cleanButton = findViewById(R.id.tv_clean);
        cleanButton.setOnClickListener(clickListener);
        NotificationManager2.getInstance(getApplicationContext()).addListener(this);

        /* swipe */
        swipeTouchListener = new SwipeDismissListener(notificationListView, swipeCallbacks);
        // Touches go to the swipe listener, which calls swipeCallbacks.onDismiss with the swiped
        // positions.
        notificationListView.setOnTouchListener(swipeTouchListener);
        cleanLayout = findViewById(R.id.clean_rl);

        settingIcon = findViewById(R.id.imgSetting);
        settingIcon.setOnClickListener(clickListener);

        moreGameIcon = findViewById(R.id.imgMoregame);
        moreGameIcon.setOnClickListener(clickListener);

    }

    /**
     * Sets up the in-layout exit panel and a receiver that closes this screen. Tapping the
     * backdrop or cancel hides the panel and sends "ads_dismiss"; confirm does the same and then
     * finishes the activity. The receiver finishes on an "exitFromRateApp" broadcast and is
     * unregistered in onDestroy. A failure in the panel setup is logged, but the receiver is still
     * registered.
     */
    private void initExitDialog() {
        try {
            exitDialogLayout = findViewById(R.id.lnDialogExitApp);
            confirmExitText = findViewById(R.id.tvYesExitApp);
            cancelExitText = findViewById(R.id.tvCancelExitApp);
            // One intent instance is reused by all three click handlers.
            Intent intent = new Intent("ads_dismiss");
            exitDialogLayout.setVisibility(View.GONE);
            exitDialogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialogLayout.setVisibility(View.GONE);
                    MainActivity.this.sendBroadcast(intent);

                }
            });

            cancelExitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialogLayout.setVisibility(View.GONE);
                    MainActivity.this.sendBroadcast(intent);
                }
            });
            confirmExitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialogLayout.setVisibility(View.GONE);
                    MainActivity.this.sendBroadcast(intent);
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter("exitFromRateApp");
        registerReceiver(exitReceiver, filter);

    }

    /**
     * Builds the consent form with the policy URL and personalized, non-personalized and ad-free
     * options, loads it, and shows it as soon as loading finishes. If the URL string is malformed,
     * the error is logged and the builder receives null. Closing the form without the ad-free
     * choice applies a consent status; choosing ad-free applies neither, so no ads load.
     */
    private void loadConsentForm() {
        try {
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(getString(R.string.LINK_POLICY));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            consentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            showConsentForm();
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // UNKNOWN after the form is treated the same as NON_PERSONALIZED.
                            if (!userPrefersAdFree) {
                                switch (consentStatus) {
                                    case PERSONALIZED:
                                        applyPersonalizedConsent();
                                        break;
                                    case NON_PERSONALIZED:
                                        applyNonPersonalizedConsent();
                                        break;
                                    case UNKNOWN:
                                        applyNonPersonalizedConsent();
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                        }

                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build();
            consentForm.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the form was never built.
     */
    private void showConsentForm() {
        if (consentForm != null) {
            consentForm.show();
        }
    }

    /**
     * Stores NON_PERSONALIZED, loads the interstitial and fills the native slots; it differs from
     * applyPersonalizedConsent only in the stored status. The lnNative slot is filled only when
     * the remote config flag "show_app_open_ads" is true, while lnNative2 is always filled.
     */
    private void applyNonPersonalizedConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        loadAds();
        LinearLayout nativeAdView = findViewById(R.id.lnNative);
        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("show_app_open_ads")) {
            AdHelper.loadBannerAd(nativeAdView, this, true);
        }
        LinearLayout nativeAdView2 = findViewById(R.id.lnNative2);
        AdHelper.loadNativeAdSafely(nativeAdView2, this, true);

        try {
            mNavigationView.getHeaderView(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as applyNonPersonalizedConsent, but it stores PERSONALIZED, so later interstitial
     * loads build plain requests.
     */
    private void applyPersonalizedConsent() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        loadAds();
        LinearLayout nativeAdView = findViewById(R.id.lnNative);
        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("show_app_open_ads")) {
            AdHelper.loadBannerAd(nativeAdView, this, true);
        }
        LinearLayout nativeAdView2 = findViewById(R.id.lnNative2);
        AdHelper.loadNativeAdSafely(nativeAdView2, this, true);

        try {
            mNavigationView.getHeaderView(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a summary notification in step with the store. With at least one stored item it posts
     * one carrying the recent package names and the count; with none it cancels the notification
     * with id 1000. It is static so it can be called with any context.
     */
    public static void updateNotificationCount(Context context) {
        List<NotificationInfo> notifications = NotificationManager2.getInstance(context).getNotifications();
        if (notifications.size() > 0) {
            NotificationHelper.postNotification(context, NotificationManager2.recentPackageNames, notifications.size());
        } else {
            NotificationHelper.cancelNotification(context, 1000);
        }
    }

    /**
     * Handles the toolbar icons and the clean button by view id: more games opens GooverActivity,
     * and clean opens the confirm dialog.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imgMoregame) {
                startActivity(new Intent(MainActivity.this, GooverActivity.class));
            } else if (id == R.id.imgSetting) {
                // Settings opens first, then an ad is tried. Unity Ads shows only when
                // tryShowInterstitial returns false and the Unity SDK is initialized. After a
                // Unity ad completes, the same placement is loaded again for next time.
                Intent intent = new Intent(EnableMultiDex.getAppContext(), AppSettingActivity.class);
                startActivity(intent);
                if (!tryShowInterstitial(MainActivity.this) && UnityAds.isInitialized()) {
                    UnityAds.show(MainActivity.this, getString(R.string.INTER_UNI), new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowFailure: " + message);
                        }

                        @Override
                        public void onUnityAdsShowStart(String placementId) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowStart: " + placementId);

                        }

                        @Override
                        public void onUnityAdsShowClick(String placementId) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowClick: " + placementId);

                        }

                        @Override
                        public void onUnityAdsShowComplete(final String placementId, UnityAds.UnityAdsShowCompletionState state) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);
                            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                                @Override
                                public void onUnityAdsAdLoaded(String placementId) {

                                }

                                @Override
                                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                                }
                            });
                        }
                    });
                }
            } else if (id == R.id.tv_clean) {
                showCleanDialog();
            }
        }
    };

    /**
     * Builds the row exit animation used by a clean. Each row fades from opaque to clear while
     * sliding left by one parent width, both over 500 ms with a decelerating curve. A row delay of
     * 0 starts every row at once. The end handler in the listener performs the actual clear.
     */
    public LayoutAnimationController createLayoutAnimation() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        set.addAnimation(animation);
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);
        set.setInterpolator(new DecelerateInterpolator());

        LayoutAnimationController controller = new LayoutAnimationController(set, 0);
        set.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Data is cleared only after the animation ends. Clearing it first would empty the
            // list before the rows could animate out. Resetting isCleaning here is what allows the
            // next clean; each row runs its own copy of the animation, so only the first end acts.
            public void onAnimationEnd(Animation animation) {
                if (!isCleaning) {
                    return;
                }
                // Shows the empty state straight away: grey disabled button, with the ad container
                // and list hidden.
                cleanButton.setBackgroundResource(R.drawable.r_btn_disable_clean);
                cleanButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.button_disable)));
                cleanButton.setEnabled(false);
                nativeAdContainer.setVisibility(View.GONE);
                notificationListView.setVisibility(View.GONE);
                // The data clear goes through message 3, so it runs in handler order with the
                // other list updates.
                mainHandler.sendEmptyMessage(3);
                isCleaning = false;
            }
        });
        return controller;
    }

    /**
     * Store callback for a new item; it is posted as message 4, so the redraw and button sync run
     * on mainHandler's thread.
     */
    @Override
    public void onNotificationAdded(NotificationInfo notification) {
        Message message = mainHandler.obtainMessage();
        message.what = 4;
        message.obj = notification;
        mainHandler.sendMessage(message);
    }

    /**
     * Posted as message 5, which only redraws the list; the button is not resynced by this path.
     */
    @Override
    public void onNotificationRemoved(NotificationInfo notification) {
        Message message = mainHandler.obtainMessage();
        message.what = 5;
        mainHandler.sendMessage(message);
    }

    /**
     * Most recent dialog built by showCleanDialog or showPostNotificationDialog.
     */
    AlertDialog dialog = null;

    /**
     * Shows a non-cancelable confirm dialog with a native ad. Accept starts the clean animation
     * when there are rows and no clean is running, tries an interstitial with the Unity fallback,
     * and closes the dialog; cancel only closes it. "ads_showing" goes out once the dialog shows,
     * and "ads_dismiss" on every dismissal.
     */
    void showCleanDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_clean, null);
        TextView tvAccept = view.findViewById(R.id.tvAccept);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        LinearLayout lnNative2 = view.findViewById(R.id.lnNative2);
        AdHelper.loadNativeAdSafely(lnNative2, this, true);
        builder.setCancelable(false);
        builder.setView(view);
        dialog = builder.create();
        tvAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list skips the animation, since with no rows no end callback would run
                // to clear isCleaning again.
                if (notifications != null && notifications.size() != 0) {
                    if (!isCleaning) {
                        isCleaning = true;
                        notificationListView.setLayoutAnimation(createLayoutAnimation());
                        notificationListView.startLayoutAnimation();
                    }
                }
                if (!MainActivity.tryShowInterstitial(MainActivity.this) && UnityAds.isInitialized()) {
                    UnityAds.show(MainActivity.this, getString(R.string.INTER_UNI), new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowFailure: " + message);
                        }

                        @Override
                        public void onUnityAdsShowStart(String placementId) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowStart: " + placementId);

                        }

                        @Override
                        public void onUnityAdsShowClick(String placementId) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowClick: " + placementId);

                        }

                        @Override
                        public void onUnityAdsShowComplete(final String placementId, UnityAds.UnityAdsShowCompletionState state) {
                            AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);
                            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                                @Override
                                public void onUnityAdsAdLoaded(String placementId) {

                                }

                                @Override
                                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                                }
                            });
                        }

                    });
                }

                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Intent intentDialog = new Intent("ads_dismiss");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainActivity.this.sendBroadcast(intentDialog);
            }
        });
        dialog.show();
        MainActivity.this.sendBroadcast(new Intent("ads_showing"));
    }

    /**
     * Explains the notification permission in a non-cancelable dialog, shown after 2000 ms, or at
     * once when showNow is true. Start now asks for POST_NOTIFICATIONS with request code 352,
     * handled in onRequestPermissionsResult, and closes the dialog. The native ad is loaded when
     * the view is built and again just before the delayed show. Any exception in the delayed show
     * is swallowed, and the dialog then doesn't appear.
     */
    void showPostNotificationDialog(boolean showNow) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_permission_post_noti, null);
        TextView tvAccept = view.findViewById(R.id.tvStartNow);
        LinearLayout lnNative2 = view.findViewById(R.id.lnNative2);
        AdHelper.loadNativeAdSafely(lnNative2, this, true);
        builder.setCancelable(false);
        builder.setView(view);
        // Kept both locally for the listeners and in the shared dialog field.
        AlertDialog dialog = this.dialog = builder.create();
        Intent intentDialog = new Intent("ads_dismiss");
        tvAccept.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS, 352);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainActivity.this.sendBroadcast(intentDialog);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout lnNative2 = view.findViewById(R.id.lnNative2);
                    AdHelper.loadNativeAdSafely(lnNative2, MainActivity.this, true);
                    dialog.show();
                    MainActivity.this.sendBroadcast(new Intent("ads_showing"));
                } catch (Exception ignore) {

                }


            }
        }, showNow ? 0 : 2000);

    }

    /**
     * Syncs the clean button and native ad container with the list. With rows, the button is
     * enabled, tinted with the theme colour, and the ad shows; with none, it is disabled and grey
     * and the ad is hidden. A null list leaves both unchanged.
     */
    public void updateCleanButton() {
        if (notifications != null) {
            if (notifications.size() > 0) {
                cleanButton.setBackgroundResource(R.drawable.r_btn);
                cleanButton.setBackgroundTintList(ColorStateList.valueOf
                        (ContextCompat.getColor(this, AppUtils.getThemeColorRes(this))));
                cleanButton.setEnabled(true);
                nativeAdContainer.setVisibility(View.VISIBLE);
            } else {
                cleanButton.setBackgroundResource(R.drawable.r_btn_disable_clean);
                cleanButton.setBackgroundTintList(ColorStateList.valueOf
                        (ContextCompat.getColor(this, R.color.button_disable)));
                cleanButton.setEnabled(false);
                nativeAdContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Back press runs these steps in order, stopping at the first that applies: close an open
     * drawer, hide a visible exit panel, maybe open the rating screen, or else show the exit
     * panel. Each opening step sends "ads_showing" at once and delays its screen change by 200 ms.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exitDialogLayout.getVisibility() == View.VISIBLE) {
                exitDialogLayout.setVisibility(View.GONE);
                sendBroadcast(new Intent("ads_dismiss"));
                return;
            }
            // The rating screen is possible only while the stored rating count is 0 to 3, and then
            // half the time. E.g. count 2 with nextInt(2) returning 1 opens VoteScreen with isExit
            // set; a return of 0, or a count of 4, falls through to the exit panel.
            int count = PrefsStore.getRating(this);
            if (exitDialogLayout.getVisibility() == View.GONE && (count == 0 || count == 1 || count == 2 || count == 3) && new Random().nextInt(2) == 1) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, VoteScreen.class);
                        intent.putExtra("isExit",true);
                        MainActivity.this.startActivity(intent);
                    }
                },200);
                sendBroadcast(new Intent("ads_showing"));
                return;
            }
            if (exitDialogLayout.getVisibility() == View.GONE) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitDialogLayout.setVisibility(View.VISIBLE);
                        LinearLayout nativeContainer = findViewById(R.id.lnNative1);
                        AdHelper.loadNativeAdSafely(nativeContainer, MainActivity.this, true);
                    }
                },200);

                sendBroadcast(new Intent("ads_showing"));
            } else {
                exitDialogLayout.setVisibility(View.GONE);
                sendBroadcast(new Intent("ads_dismiss"));
                return;
            }


        }
    }

    /**
     * Order matters: initViews creates the adapter and button that loadNotifications' handler
     * touches, so it must come first. On API 33 and up, notificationPermissionGranted is set when
     * POST_NOTIFICATIONS is held, and otherwise the permission dialog is queued with the 2000 ms
     * delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.initActivity(this);
        super.initBase();
        requestConsentInfo();
        initViews();
        loadNotifications();
        EventBus.getDefault().register(this);
        isAlive = true;
        initExitDialog();

        if (AppUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionGranted = true;
        }
        if (!AppUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            showPostNotificationDialog(false);
        }
        // On API 33 and up, discovery and theme both need the notification permission first;
        // without it they show the permission dialog at once instead of opening their screen.
        findViewById(R.id.tvDiscovery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.hasPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showPostNotificationDialog(true);
                } else {
                    startActivity(new Intent(MainActivity.this, GooverActivity.class));
                }
            }
        });
        findViewById(R.id.tvTheme).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.hasPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showPostNotificationDialog(true);
                } else {
                    startActivity(new Intent(MainActivity.this, ThemeActivity.class));
                }


            }
        });
    }

    /**
     * Undoes onCreate and onPostCreate: stops store callbacks, cancels the one-minute refresh
     * loop, clears the static screen handle and alive flag, and unregisters from EventBus and the
     * exit receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager2.getInstance(getApplicationContext()).removeListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
        MainActivity.currentActivity = null;
        EventBus.getDefault().unregister(this);
        isAlive = false;
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
        }
    }

    /**
     * Runs on the main thread for each posted ClearEvent, clearing the shown list in place and
     * redrawing it; any error is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClearEvent event) {
        try {
            this.notifications.clear();
            this.notificationAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
        }
    }

    /**
     * Empty marker event; its arrival alone triggers the clear.
     */
    static class ClearEvent {
    }

    /**
     * Opening a row also dismisses it. If PackageFilter allows the package, its content intent is
     * sent, or the app's details page opens when there is none; a cancelled intent is ignored. In
     * every case the item then leaves the store, its notification is cancelled, the summary count
     * is updated and the button is synced.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        NotificationInfo n = notifications.get(position);
        if (n != null) {
            if (PackageFilter.isEnabledForPackage(n.getPackageName())) {
                PendingIntent pIntent = n.getContentIntent();
                if (pIntent != null) {
                    try {
                        pIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                } else {
                    PackageFilter.openAppDetails(getApplicationContext(), n.getPackageName());
                }
            }
            NotificationManager2.getInstance(getApplicationContext()).removeNotification(n);
            notificationAdapter.notifyDataSetChanged();
            NotificationManager2.getInstance(getApplicationContext()).cancelNotification(n);
            updateNotificationCount(getApplicationContext());
            updateCleanButton();
        }
    }

    /**
     * Drawer menu actions. Rate opens VoteScreen after 200 ms and sends "ads_showing" at once.
     * Settings tries an ad first, with the Unity fallback, then opens AppSettingActivity. The
     * drawer closes after any item, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_rate_us) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, VoteScreen.class);
                    startActivity(intent);
                }
            },200);
            sendBroadcast(new Intent("ads_showing"));
        } else if (id == R.id.nav_feedback) {
            AppUtils.sendFeedbackEmail(this);

        } else if (id == R.id.nav_discovery) {
            startActivity(new Intent(this, GooverActivity.class));

        } else if (id == R.id.nav_theme) {
            startActivity(new Intent(this, ThemeActivity.class));

        } else if (id == R.id.nav_setting) {

            Intent intent = new Intent(this, AppSettingActivity.class);
            if (!MainActivity.tryShowInterstitial(this) && UnityAds.isInitialized()) {
                UnityAds.show(this, getString(R.string.INTER_UNI), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                        AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowFailure: " + message);
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowStart: " + placementId);

                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                        AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowClick: " + placementId);

                    }

                    @Override
                    public void onUnityAdsShowComplete(final String placementId, UnityAds.UnityAdsShowCompletionState state) {
                        AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);
                        UnityAds.load(placementId, new IUnityAdsLoadListener() {
                            @Override
                            public void onUnityAdsAdLoaded(String placementId) {

                            }

                            @Override
                            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                            }
                        });
                    }
                });
            }
            startActivity(intent);
        } else if (id == R.id.nav_policy) {
            startActivity(new Intent(this, SecureActivity.class));

        } else if (id == R.id.nav_share) {
            AppUtils.shareApp(this);

        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Starts the refresh loop; the first message, -1, is handled at once.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.refreshHandler = new RefreshHandler();
        this.refreshHandler.sendEmptyMessage(-1);
    }

    /**
     * Only code 352, from showPostNotificationDialog, is handled. An empty result array counts as
     * a denial and shows the explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 352: {
                try {
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        notificationPermissionGranted = true;
                    } else {
                        AppUtils.showPermissionDialog(this, getString(R.string.permission_noti_title), getString(R.string.permission_noti_message));
                    }
                } catch (Exception ignore) {

                }


                break;
            }
        }
    }


    /**
     * Redraws the list once a minute so each row's time text, formatted in getView, stays current.
     * It reschedules itself before redrawing, so the loop runs until onDestroy removes its
     * messages.
     */
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(-1, 60000);
            if (notificationAdapter != null) {
                notificationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Without notification listener access, the guide screen opens and this one finishes, though
     * the rest of this method still runs. It then redraws the list, syncs the button and reapplies
     * the theme colour, picking up a change made on another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!PackageFilter.isNotificationAccessEnabled(getApplicationContext())) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
        }
        if (notificationAdapter != null) {
            notificationAdapter.notifyDataSetChanged();
        }
        updateCleanButton();

        try {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, AppUtils.getThemeColorRes(this)));
            AppUtils.initActivity(this);
        }catch (Exception ignore){}

    }

    private void loadAds() {
        loadInterstitialAd();
    }

    /**
     * Asks for one permission; the result arrives in onRequestPermissionsResult under the same
     * code.
     */
    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }


    /**
     * Cached row views, kept in the row's tag so reused rows skip findViewById.
     */
    private class ViewHolder {
        TextView contentView;
        ImageView iconView;
        TextView timeView;
        TextView titleView;
    }

    /**
     * Reads the activity's notifications field directly, so swapping or clearing that list and
     * then calling notifyDataSetChanged is all a redraw needs.
     */
    private class NotificationAdapter extends BaseAdapter {
        public int getCount() {
            return notifications.size();
        }

        public Object getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            if (notifications.size() > position) {
                return notifications.get(position);
            }
            return null;
        }

        /**
         * The row position doubles as the id, so ids change when rows before it are removed.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views cached only when there is no view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.notification_item, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.contentView = convertView.findViewById(R.id.tv_content);
                holder.timeView = convertView.findViewById(R.id.tv_time);
                holder.iconView = convertView.findViewById(R.id.iv_notification_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NotificationInfo n = notifications.get(position);
            try {
                // Loads the app icon, looked up by package name, through Glide at 150x150 with no
                // disk cache, using the Android icon as placeholder and on error. If the lookup
                // throws, the error is logged and the row still gets its text.
                Glide.with(MainActivity.this).load(getPackageManager().getApplicationIcon(n.getPackageName()))
                        .apply(new RequestOptions().placeholder(R.drawable.ic_android).error(R.drawable.ic_android).override(150, 150).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(holder.iconView);

            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.titleView.setText(n.getTitle());
            holder.contentView.setText(n.getContent());
            // The post time is formatted by TimeFormatter; RefreshHandler re-runs this every
            // minute.
            holder.timeView.setText(TimeFormatter.format(EnableMultiDex.getAppContext(), n.getPostTime()));
            return convertView;
        }
    }
}
