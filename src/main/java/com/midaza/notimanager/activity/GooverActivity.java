/*
 * Shows a three-column grid of other apps built from a JSON array held in PrefsStore, with a
 * native and a banner ad above it, or a no-data view when the stored value is "false", empty or
 * fails to parse. onCreate sets the layout, then the toolbar, then initViews. initViews parses the
 * list, attaches the adapter and installs two click handlers: one opens a developer page and the
 * other collapses or expands the grid. Leaving by back or by the toolbar arrow runs the back
 * action and then tries an interstitial, with a Unity ad as the fallback.
 */
package com.midaza.notimanager.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.GameAdapter;
import adapter.GameItem;

import ads.AdHelper;
import ads.AppUtils;
import ads.PrefsStore;

import base.BaseActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.midaza.notimanager.R;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are filled in initViews and read later by the click handlers; gameAdapter is only set
 * when at least one item was parsed.
 */
public class GooverActivity extends BaseActivity {
    Toolbar toolbar;
    LinearLayout moreGameLayout;
    LinearLayout noDataLayout;
    RecyclerView moreGameList;
    TextView moreGameText;
    TextView hideMoreGameText;
    GameAdapter gameAdapter;
    ArrayList<GameItem> gameItems;
    LottieAnimationView noDataAnimation;

    /**
     * Looks up every view by id, so it must run after setContentView. The literal "false" in the
     * stored JSON slot turns the feature off: no ads are requested and only the no-data view
     * shows. Otherwise the ad requests and the JSON parse sit in separate try blocks, so an ad
     * failure still lets the list load.
     */
    private void initViews() {
        noDataAnimation = findViewById(R.id.lottieNodata);
        noDataLayout = findViewById(R.id.lnNoData);
        noDataLayout.setVisibility(View.GONE);
        moreGameLayout = findViewById(R.id.lnMoregame);
        moreGameText = findViewById(R.id.tvMoreGame);
        hideMoreGameText = findViewById(R.id.tvHideMoreGame);
        moreGameList = findViewById(R.id.rvListMoregame);
        moreGameList.setHasFixedSize(true);
        // Three columns: for example, eight items fill two full rows and two cells of a third.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        moreGameList.setLayoutManager(gridLayoutManager);
        moreGameList.setNestedScrollingEnabled(false);
        if (!PrefsStore.getMoreAppsJson(this).equals("false")) {
            try {

                    AdHelper.loadNativeAdSafely(findViewById(R.id.lnNative), this, false);
                    AdHelper.loadBannerAd(findViewById(R.id.lnNative1), this, true);



            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.gameItems = new ArrayList<>();
                // Every element needs string keys name, pathImage, packageName and stateInstall,
                // plus a boolean isLive. One missing or mistyped key throws, no adapter is set and
                // the catch below shows the no-data view.
                JSONArray appsJson = new JSONArray(PrefsStore.getMoreAppsJson(this));
                for (int i = 0; i < appsJson.length(); i++) {
                    JSONObject appJson = appsJson.getJSONObject(i);
                    GameItem gameItem = new GameItem();

                    // The index is the item's position i in the stored array, which is also its
                    // position in gameItems.
                    gameItem.setIndex(i);
                    gameItem.setName(appJson.getString("name"));
                    gameItem.setImagePath(appJson.getString("pathImage"));
                    gameItem.setPackageName(appJson.getString("packageName"));
                    gameItem.setStateInstall(appJson.getString("stateInstall"));
                    gameItem.setLive(appJson.getBoolean("isLive"));
                    this.gameItems.add(gameItem);
                }
                // An empty array such as "[]" parses without error but yields no items, so it
                // lands here and shows the no-data view just as a parse failure does.
                if (this.gameItems == null || this.gameItems.size() <= 0) {
                    this.noDataLayout.setVisibility(View.VISIBLE);
                    this.moreGameLayout.setVisibility(View.GONE);
                } else {
                    // This is the only place gameAdapter is set, and it receives the same list
                    // that was just filled.
                    this.gameAdapter = new GameAdapter(this.gameItems, this, false);
                    this.moreGameList.setAdapter(this.gameAdapter);
                    this.noDataLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.noDataLayout.setVisibility(View.VISIBLE);
                this.moreGameLayout.setVisibility(View.GONE);
            }
        } else {
            this.noDataLayout.setVisibility(View.VISIBLE);
            this.moreGameLayout.setVisibility(View.GONE);
        }

        // The toggle label is made visible in every branch, including when the grid was never
        // filled.
        this.hideMoreGameText.setVisibility(View.VISIBLE);

        this.moreGameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openDeveloperPage(GooverActivity.this, GooverActivity.this.getString(R.string.PLAY_STORE_DEV_NAME));
            }
        });
        this.hideMoreGameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle reads the label itself instead of a flag. A label equal to "hide" in
                // any letter case collapses the grid and shows the no-data view. Any other label
                // expands the grid, hides the no-data view and sets the text back to "Hide".
                if (GooverActivity.this.hideMoreGameText.getText().toString().toLowerCase().equals("hide")) {
                    GooverActivity.this.moreGameList.setVisibility(View.GONE);
                    GooverActivity.this.hideMoreGameText.setText("Expand");
                    GooverActivity.this.noDataLayout.setVisibility(View.VISIBLE);
                    return;
                }
                GooverActivity.this.moreGameList.setVisibility(View.VISIBLE);
                GooverActivity.this.noDataLayout.setVisibility(View.GONE);
                GooverActivity.this.hideMoreGameText.setText("Hide");
            }
        });
    }

    /**
     * Must follow setContentView. Once setSupportActionBar has run, getSupportActionBar returns
     * this toolbar's bar, so the title and up-arrow calls act on it. The background colour is the
     * resource that AppUtils.getThemeColorRes picks.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, AppUtils.getThemeColorRes(this)));
        getSupportActionBar().setTitle("Discovery");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // The inherited back action runs first and the ad attempt follows it.
        super.onBackPressed();

        // The Unity interstitial placement is shown only when MainActivity.tryShowInterstitial
        // returns false and the Unity SDK has finished initializing.
        if (!MainActivity.tryShowInterstitial(this)) {
            if (UnityAds.isInitialized()) {
                UnityAds.show(
                        this,
                        this.getString(R.string.INTER_UNI),
                        new IUnityAdsShowListener() {
                            @Override
                            public void onUnityAdsShowFailure(
                                    String arg0,
                                    UnityAds.UnityAdsShowError arg1,
                                    String arg2) {
                                // A failed show is only logged and not retried.
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowFailure: " + arg2);
                            }

                            @Override
                            public void onUnityAdsShowStart(String arg0) {
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowStart: " + arg0);
                            }

                            @Override
                            public void onUnityAdsShowClick(String arg0) {
                                AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowClick: " + arg0);
                            }

                            @Override
                            public void onUnityAdsShowComplete(
                                    String placementId,
                                    UnityAds.UnityAdsShowCompletionState state) {
                                AppUtils.logDebug(
                                        "showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);

                                // Preload ad cho lần tiếp
                                UnityAds.load(
                                        placementId,
                                        new IUnityAdsLoadListener() {
                                            // Both load callbacks are empty, so the outcome of the
                                            // reload is not tracked here.
                                            @Override
                                            public void onUnityAdsAdLoaded(String placementId) {}

                                            @Override
                                            public void onUnityAdsFailedToLoad(
                                                    String placementId,
                                                    UnityAds.UnityAdsLoadError error,
                                                    String message) {}
                                        });
                            }
                        });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initToolbar and initViews find views by id, so they must follow setContentView.
        setContentView(R.layout.activity_goover);
        AppUtils.initActivity(this);
        super.initBase();
        initToolbar();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed so the same ad logic runs.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The item is still passed to the superclass after the back handling, and the return value
        // comes from there.
        return super.onOptionsItemSelected(item);
    }
}
