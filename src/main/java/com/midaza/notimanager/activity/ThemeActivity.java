/*
 * Lets the user pick one of eight colour swatches and shows the result on the same screen.
 * onCreate binds the views, wires every swatch to onClick, and then calls selectTheme with the
 * stored level, so the saved choice is highlighted when the screen opens. onClick maps a swatch id
 * to a level from 1 to 8, logs it, and passes it to selectTheme. selectTheme stores the level,
 * repaints the swatches, whitens the chosen one and recolours the preview. Leaving through back or
 * the toolbar home arrow may show an interstitial, with Unity Ads as the fallback.
 */
package com.midaza.notimanager.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ads.AdHelper;
import ads.AppUtils;
import ads.PrefsStore;

import analytics.AdImpressionTracker;

import com.midaza.notimanager.R;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import base.BaseActivity;

/**
 * Screen for picking one of eight app colours. The pick is stored as a level from 1 to 8 through
 * PrefsStore.setThemeLevel, and the swatches and preview are updated on this screen.
 */
public class ThemeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The real toolbar is coloured once in setupViews and is not touched by selectTheme, so it
     * keeps its colour until the screen is created again.
     */
    Toolbar toolbar;
    /**
     * Swatch N matches level N in both onClick and selectTheme. previewImage is tinted with the
     * colour of the current theme.
     */
    ImageView colorImage1, colorImage2, colorImage3, colorImage4, colorImage5, colorImage6, colorImage7,
            colorImage8, previewImage;
    /**
     * A mock toolbar whose background follows each new pick, because the real toolbar is not
     * recoloured while the screen is open.
     */
    LinearLayout toolbarPreview;

    /**
     * All eight swatches share the activity's onClick, which tells them apart by view id. This
     * must run after setupViews, because before that the fields are still null.
     */
    private void setupClickListeners() {
        colorImage1.setOnClickListener(this);
        colorImage2.setOnClickListener(this);
        colorImage3.setOnClickListener(this);
        colorImage4.setOnClickListener(this);
        colorImage5.setOnClickListener(this);
        colorImage6.setOnClickListener(this);
        colorImage7.setOnClickListener(this);
        colorImage8.setOnClickListener(this);
    }

    /**
     * Both preview views read AppUtils.getThemeColorRes when called, so this must run after the
     * new level has been stored.
     */
    private void applyPreviewColor() {
        // The image gets a tint list and the mock toolbar gets a plain background colour. Both use
        // whatever resource AppUtils.getThemeColorRes returns for the level stored now.
        this.previewImage.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, AppUtils.getThemeColorRes(this))
        ));

        this.toolbarPreview.setBackgroundColor(
                ContextCompat.getColor(this, AppUtils.getThemeColorRes(this))
        );

    }

    /**
     * Every swatch goes back to its own palette colour so that only the new pick ends up white.
     * Without this, an earlier pick would stay white next to the new one.
     */
    private void resetColorFilters() {
        this.colorImage1.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_1));
        this.colorImage2.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_2));
        this.colorImage3.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_3));
        this.colorImage4.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_4));
        this.colorImage5.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_5));
        this.colorImage6.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_6));
        this.colorImage7.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_7));
        this.colorImage8.setColorFilter(ContextCompat.getColor(this, R.color.color_theme_8));
    }

    /**
     * The order matters: the level is saved before applyPreviewColor reads it back. For example,
     * selectTheme(3) stores 3, resets all eight swatches, whitens colorImage3, and then tints the
     * preview with the resource that getThemeColorRes gives for level 3.
     */
    private void selectTheme(int selectedTheme) {
        PrefsStore.setThemeLevel(this, selectedTheme);
        resetColorFilters();

        // Highlight the selected theme
        switch (selectedTheme) {
            case 1:
                this.colorImage1.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 2:
                this.colorImage2.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 3:
                this.colorImage3.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 4:
                this.colorImage4.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 5:
                this.colorImage5.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 6:
                this.colorImage6.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 7:
                this.colorImage7.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
            case 8:
                this.colorImage8.setColorFilter(ContextCompat.getColor(this, R.color.white));
                break;
        }

        // Update the preview color
        applyPreviewColor();
    }

    /**
     * Must run after setContentView, because findViewById would find nothing without the layout.
     * getSupportActionBar is non-null here only because setSupportActionBar was called just
     * before.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, AppUtils.getThemeColorRes(this)));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("App Color");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        colorImage1 = findViewById(R.id.imgColor1);
        colorImage2 = findViewById(R.id.imgColor2);
        colorImage3 = findViewById(R.id.imgColor3);
        colorImage4 = findViewById(R.id.imgColor4);
        colorImage5 = findViewById(R.id.imgColor5);
        colorImage6 = findViewById(R.id.imgColor6);
        colorImage7 = findViewById(R.id.imgColor7);
        colorImage8 = findViewById(R.id.imgColor8);
        previewImage = findViewById(R.id.imgPreview);
        this.toolbarPreview = findViewById(R.id.lnToolbarPreview);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The Unity fallback runs only when tryShowInterstitial returns false and the Unity SDK
        // reports that it is initialized. Otherwise no ad is shown here.
        if (!MainActivity.tryShowInterstitial(this) && UnityAds.isInitialized()) {
            // The placement id comes from the INTER_UNI string resource. The failure, start and
            // click callbacks only write debug logs.
            UnityAds.show(ThemeActivity.this, getString(R.string.INTER_UNI), new IUnityAdsShowListener() {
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
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);
                    // Once a show completes, the same placement is loaded again so that a later
                    // show has an ad ready. Both load callbacks are empty, so the load result is
                    // not acted on.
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
    }

    @Override
    public void onClick(View view) {
        // Each case logs the label colorN under "Theme" and then calls selectTheme(N). An id that
        // matches no case does nothing.
        switch (view.getId()) {
            case R.id.imgColor1:
                AdImpressionTracker.logEvent(this, "Theme", "color1");
                selectTheme(1);
                break;
            case R.id.imgColor2:
                AdImpressionTracker.logEvent(this, "Theme", "color2");
                selectTheme(2);
                break;
            case R.id.imgColor3:
                AdImpressionTracker.logEvent(this, "Theme", "color3");
                selectTheme(3);
                break;
            case R.id.imgColor4:
                AdImpressionTracker.logEvent(this, "Theme", "color4");
                selectTheme(4);
                break;
            case R.id.imgColor5:
                AdImpressionTracker.logEvent(this, "Theme", "color5");
                selectTheme(5);
                break;
            case R.id.imgColor6:
                AdImpressionTracker.logEvent(this, "Theme", "color6");
                selectTheme(6);
                break;
            case R.id.imgColor7:
                AdImpressionTracker.logEvent(this, "Theme", "color7");
                selectTheme(7);
                break;
            case R.id.imgColor8:
                AdImpressionTracker.logEvent(this, "Theme", "color8");
                selectTheme(8);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setupViews, and setupViews before setupClickListeners
        // and selectTheme, because those read the view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        AppUtils.initActivity(this);
        super.initBase();
        setupViews();
        setupClickListeners();

        // Set the selected state based on stored theme level
        selectTheme(PrefsStore.getThemeLevel(this));
        // The banner ad goes into the lnNative container of this layout.
        AdHelper.loadBannerAd(findViewById(R.id.lnNative), this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow reuses onBackPressed, so it follows the same ad logic as the back button.
        // The super result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
