/*
 * Shows installed apps in an expandable list split into an unmuted group and a muted group, with a
 * master switch and three header switches stored in PreferenceStore. Tapping an app flips its mute
 * state in MuteDbHelper. onCreate builds the views, then loadAppsAsync runs
 * AppMuteManager.loadAppInfo on a worker thread and posts message 10 to UpdateHandler, which
 * builds the groups on the main thread and hides the loading view. The search box re-filters both
 * groups on every text change, and empty text restores the full lists. The shared groups list is
 * read by index from the adapter, the filter and the click handlers.
 */
package com.midaza.notimanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midaza.notimanager.R;
import com.midaza.notimanager.view.ExpandListView;
import com.midaza.notimanager.view.SearchEditText;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import swipe.ChildItem;
import swipe.ExpandableGroupAdapter;
import swipe.GroupItem;
import ads.AdHelper;
import ads.AppUtils;
import base.BaseActivity;
import notification.store.MuteDbHelper;
import notification.store.NotificationDao;
import app.notify.AppMuteManager;
import app.notify.NotificationManager2;
import model.AppGroup;
import model.AppInfo;
import app.notification.compat.NotificationHelper;
import prefs.PreferenceStore;
import util.Logger;
import util.TextConverter;
import util.ToastUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class AppSettingActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Icon options shared by every list row: the default list icon is used while loading, on
     * failure and for an empty uri, and icons are cached in memory but not on disk.
     */
    public static DisplayImageOptions iconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_common_listdefault).showImageOnFail(R.drawable.ic_common_listdefault).showImageForEmptyUri(
            R.drawable.ic_common_listdefault).cacheInMemory(true).cacheOnDisk(false).build();
    /**
     * Created in initViews; it reads the groups field directly rather than holding its own copy of
     * the data.
     */
    public SettingListAdapter adapter;
    private CheckBox detailCheckBox;
    private SearchEditText searchEdit;
    private View emptyView;
    /**
     * Replaced in loadAppsAsync before the worker starts, so the worker's sendMessage always finds
     * a handler bound to the main thread.
     */
    public UpdateHandler handler;
    private InputMethodManager inputMethodManager;
    public ExpandListView listView;
    public View loadingView;
    private CheckBox lockscreenCheckBox;
    public CheckBox mutedCheckBox;
    /**
     * Filled by addGroups once loading ends; holds zero, one or two groups, with the unmuted group
     * (type 0) added before the muted group (type 1), so index 0 is the muted group when no app is
     * unmuted.
     */
    public ArrayList<AppGroup> groups = new ArrayList<>();
    private LinearLayout searchLayout;

    private View shadowView;
    private CheckBox soundCheckBox;

    /**
     * Returns the full list from AppMuteManager, not the group's current possibly filtered apps;
     * type 0 picks the unmuted list and any other type the muted list.
     */
    private ArrayList<AppInfo> getAppsForGroup(int position) {
        if (groups.get(position).getType() == 0) {
            return AppMuteManager.getInstance(getApplicationContext()).getUnmutedApps();
        }
        return AppMuteManager.getInstance(getApplicationContext()).getMutedApps();
    }

    /**
     * Adds the empty footer once while group 0 reports no children and removes it otherwise; with
     * an empty groups list the log line throws IndexOutOfBoundsException, which filterApps
     * catches.
     */
    private void updateEmptyView() {
        Log.i("AppSettingActivity", "handleEmptyView " + groups.get(0).getChildCount());
        listView.setVisibility(View.VISIBLE);
        if (groups.size() > 0 && groups.get(0).getChildCount() == 0) {
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(emptyView);
            }
        } else if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(emptyView);
        }
    }

    private void loadAppsAsync() {
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // handleMessage can touch views.
        handler = new UpdateHandler(this);
        new Thread() {
            public void run() {
                super.run();

                try {
                    // Clears the interrupted flag that finish() raises before loading starts
                    // again.
                    AppMuteManager.getInstance(AppSettingActivity.this).setInterrupted(false);
                    AppMuteManager.getInstance(AppSettingActivity.this).loadAppInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Message 10 is sent even when loading threw, so the loading view is still hidden
                // and groups are built from whatever lists the manager holds.
                Message message = Message.obtain();
                message.what = 10;
                AppSettingActivity.this.handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Builds the footer shown when the list has no apps, pushed down by a fifth and a half of the
     * screen height.
     */
    private void initEmptyView() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Example: a display 2200 px high gives 2200 / 5.5 = 400 px of top padding.
        int topPadding = (int) ((float) metrics.heightPixels / 5.5F);
        // Inflated without a parent; updateEmptyView attaches it later as a list footer.
        this.emptyView = this.getLayoutInflater().inflate(R.layout.setting_empty_view, null);
        this.emptyView.setVisibility(View.VISIBLE);
        this.emptyView.setPadding(0, topPadding, 0, 0);
    }

    private void initSearch() {
        searchLayout = findViewById(R.id.ll_app_search);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchEdit = findViewById(R.id.et_search_edit);
        findViewById(R.id.iv_search_back).setOnClickListener(this.clickListener);
        // Filtering runs on every text change, including the empty text set by showSearch,
        // hideSearch and onBackPressed, which restores the full groups.
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logger.log("AppSettingActivity", "onTextChanged");
                AppSettingActivity.this.filterApps(charSequence.toString());
            }
        });
    }

    /**
     * Order matters: refreshSwitches reads listView, shadowView, mutedCheckBox and the three
     * header check boxes, so it runs only after all of them are found.
     */
    private void initViews() {
        setTitleText(getString(R.string.app_name));
        showBackButton();

        listView = findViewById(R.id.lv_setting);
        adapter = new SettingListAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        shadowView = findViewById(R.id.view_shadow);
        initSearch();

        loadingView = findViewById(R.id.rl_app_loading);
        mutedCheckBox = findViewById(R.id.cb_muted);
        findViewById(R.id.rl_switch_setting).setOnClickListener(clickListener);
        // The header row holds the detail, sound and lockscreen switches and scrolls with the
        // list.
        View headerView = getLayoutInflater().inflate(R.layout.activity_setting_4, null);
        listView.addHeaderView(headerView);
        detailCheckBox = headerView.findViewById(R.id.detail_cb);
        soundCheckBox = headerView.findViewById(R.id.sound_cb);
        lockscreenCheckBox = headerView.findViewById(R.id.lockscreen_cb);
        refreshSwitches();
        headerView.findViewById(R.id.detail_setting_rl).setOnClickListener(clickListener);
        headerView.findViewById(R.id.sound_setting_rl).setOnClickListener(clickListener);
        headerView.findViewById(R.id.lockscreen_setting_rl).setOnClickListener(clickListener);
        // Returning false leaves the long press unconsumed.
        headerView.findViewById(R.id.lockscreen_setting_rl).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return false;
            }
        });
        initEmptyView();
    }

    /**
     * The master key drives the whole screen: on hides the shadow overlay, enables the list and
     * shows the search button; off shows the overlay, disables the list and hides search. The
     * other three keys only swap their switch drawable, using defaults from bool resources. Any
     * other key is ignored.
     */
    private void updateSwitchState(String key) {
        PreferenceStore pref = PreferenceStore.getInstance(getApplicationContext());
        if (key.equals("is_muted_enable")) {
            if (pref.getBoolean(key, false)) {
                shadowView.setVisibility(View.GONE);
                listView.setEnabled(true);
                showRightButton(R.drawable.ic_menu_search, clickListener);
                this.mutedCheckBox.setButtonDrawable(R.drawable.switch_on);
                this.mutedCheckBox.setChecked(true);
            } else {
                shadowView.setVisibility(View.VISIBLE);
                listView.setEnabled(false);
                hideRightButton();
                this.mutedCheckBox.setChecked(false);
                this.mutedCheckBox.setButtonDrawable(R.drawable.switch_off);
            }
        } else if (key.equals(getStringRes(R.string.spk_setting_detail_switch))) {
            boolean detailChecked = pref.getBoolean(key, getBooleanRes(R.bool.spv_setting_detail_switch_default));
            this.detailCheckBox.setButtonDrawable(!detailChecked ? R.drawable.switch_off : R.drawable.switch_on);
        } else if (key.equals(getStringRes(R.string.spk_setting_sound_switch))) {
            boolean soundChecked = pref.getBoolean(key, getBooleanRes(R.bool.spv_setting_sound_switch_default));
            soundCheckBox.setButtonDrawable(!soundChecked ? R.drawable.switch_off : R.drawable.switch_on);
        } else if (key.equals(getStringRes(R.string.spk_setting_lockscren_switch))) {
            boolean lockscreenChecked = pref.getBoolean(key, getBooleanRes(R.bool.spv_setting_lockscren_switch_default));
            lockscreenCheckBox.setButtonDrawable(!lockscreenChecked ? R.drawable.switch_off : R.drawable.switch_on);
        }
    }

    /**
     * Restores one group's full list and title from its type, undoing any filtering.
     */
    private void refreshGroup(int index) {
        AppGroup group = groups.get(index);
        if (group.getType() == 0) {
            group.setApps(AppMuteManager.getInstance(getApplicationContext()).getUnmutedApps());
            group.setTitle(getString(R.string.not_muted_apps));
        } else {
            group.setApps(AppMuteManager.getInstance(getApplicationContext()).getMutedApps());
            group.setTitle(getString(R.string.muted_apps));
        }
    }

    /**
     * The query and each app name both pass through TextConverter and are lowercased before a
     * substring match. Matches are packed so that a non-empty group sits at index 0, because the
     * adapter counts only non-empty groups but indexes groups directly. Example with both groups
     * and a query matching only muted apps: group 0 gets the muted matches and the muted title,
     * group 1 gets an empty list, and getGroupCount returns 1.
     */
    public void filterApps(String filterString) {
        // Before the lists have loaded there is no group to filter.
        if (!TextUtils.isEmpty(filterString) && groups.size() > 0) {
            filterString = TextConverter.getInstance().convert(filterString);
            Logger.log("AppSettingActivity", filterString);
            ArrayList<AppInfo> mutedApps = new ArrayList<>();
            ArrayList<AppInfo> unmutedApps = new ArrayList<>();
            // Index 0 follows group 0's type, so when only muted apps exist this loop collects
            // muted apps into the unmuted list.
            Iterator<AppInfo> iterator = getAppsForGroup(0).iterator();

            AppInfo info;
            while (iterator.hasNext()) {
                info = iterator.next();
                if (TextConverter.getInstance().convert(info.getName()).toLowerCase().contains(filterString.toLowerCase())) {
                    unmutedApps.add(info);
                }
            }

            if (groups.size() > 1) {
                iterator = getAppsForGroup(1).iterator();

                while (iterator.hasNext()) {
                    info = iterator.next();
                    if (TextConverter.getInstance().convert(info.getName()).toLowerCase().contains(filterString.toLowerCase())) {
                        mutedApps.add(info);
                    }
                }
            }

            // Each of the four branches below covers one mix of matches: both, unmuted only, muted
            // only, or none.
            if (unmutedApps.size() > 0 && mutedApps.size() > 0) {
                groups.get(0).setApps(unmutedApps);
                groups.get(0).setTitle(getString(R.string.not_muted_apps));
                groups.get(1).setApps(mutedApps);
            } else if (unmutedApps.size() > 0) {
                if (groups.size() > 1) {
                    groups.get(1).setApps(mutedApps);
                    groups.get(0).setApps(unmutedApps);
                    groups.get(0).setTitle(getString(R.string.not_muted_apps));
                } else {
                    groups.get(0).setApps(unmutedApps);
                    groups.get(0).setTitle(getString(R.string.not_muted_apps));
                }

                // With a single group whose type is 1, the matches are muted apps, so the title is
                // set again from the type.
                if (groups.get(0).getType() == 0) {
                    groups.get(0).setTitle(getString(R.string.not_muted_apps));
                } else {
                    groups.get(0).setTitle(getString(R.string.muted_apps));
                }
            } else if (mutedApps.size() > 0) {
                if (groups.size() > 1) {
                    // Group 1 is emptied and the muted matches move to index 0, keeping the
                    // non-empty group first; group 0 keeps type 0, and refreshGroup later restores
                    // it from that type.
                    groups.get(1).setApps(unmutedApps);
                    groups.get(0).setApps(mutedApps);
                    groups.get(0).setTitle(getString(R.string.muted_apps));
                } else {
                    groups.get(0).setApps(mutedApps);
                    groups.get(0).setTitle(getString(R.string.muted_apps));
                }
            } else {
                // No matches: every group is emptied, so getGroupCount returns 0 and
                // updateEmptyView shows the footer.
                groups.get(0).setApps(unmutedApps);
                if (groups.size() > 1) {
                    groups.get(1).setApps(mutedApps);
                }
            }
        } else {
            // Empty query: both groups are rebuilt from AppMuteManager; with no groups loaded yet
            // nothing happens.
            if (groups.size() == 1) {
                refreshGroup(0);
            } else if (groups.size() == 2) {
                refreshGroup(0);
                refreshGroup(1);
            }
        }

        // Every group is expanded so that matches are visible without tapping headers.
        adapter.expandAllGroups();
        adapter.notifyDataSetChanged();
        try {
            updateEmptyView();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called after the master preference has been written; when it is now off, it closes search,
     * shows a toast and cancels the notification with id 1000.
     */
    public void notifyMuteStateChanged() {
        if (!isMuteEnabled()) {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                hideSearch();
            }
            ToastUtils.show(getApplicationContext(), R.string.quiet_notification_off, Toast.LENGTH_LONG);
            NotificationHelper.cancelNotification(getApplicationContext(), 1000);
        } else {
            ToastUtils.show(getApplicationContext(), R.string.quiet_notification_on, Toast.LENGTH_LONG);
        }
    }

    /**
     * Setting empty text triggers filterApps, which restores the full groups before the keyboard
     * and search bar are hidden.
     */
    public void hideSearch() {
        searchEdit.setText("");
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Reapplies all four stored switch states to the screen; the master switch comes first because
     * it enables or disables the list.
     */
    public void refreshSwitches() {
        updateSwitchState("is_muted_enable");
        updateSwitchState(getStringRes(R.string.spk_setting_detail_switch));
        updateSwitchState(getStringRes(R.string.spk_setting_sound_switch));
        updateSwitchState(getStringRes(R.string.spk_setting_lockscren_switch));
    }

    /**
     * Null or empty lists produce no group, and the unmuted group is appended before the muted
     * one, which sets the index order the rest of the class relies on.
     */
    public void addGroups(ArrayList<AppInfo> mutedApps, ArrayList<AppInfo> unmutedApps) {
        if (unmutedApps != null && unmutedApps.size() > 0) {
            AppGroup unmutedGroup = new AppGroup(getString(R.string.not_muted_apps), 0);
            unmutedGroup.setApps(unmutedApps);
            groups.add(unmutedGroup);
        }

        if (mutedApps != null && mutedApps.size() > 0) {
            AppGroup mutedGroup = new AppGroup(getString(R.string.muted_apps), 1);
            mutedGroup.setApps(mutedApps);
            groups.add(mutedGroup);
        }
    }

    /**
     * Raises the interrupted flag on AppMuteManager after finishing; loadAppsAsync clears it again
     * before the next load.
     */
    public void finish() {
        super.finish();
        AppMuteManager.getInstance(this).setInterrupted(true);
    }

    /**
     * Focus is requested before toggleSoftInput so that the keyboard opens for the search field.
     */
    public void showSearch() {
        searchEdit.setText("");
        searchLayout.setVisibility(View.VISIBLE);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Four cases: an open search is closed only; with the master switch off, both this screen and
     * any recorded MainActivity are finished; with it on but no MainActivity recorded,
     * MainActivity is started and this screen finished; otherwise normal back runs and an
     * interstitial may follow.
     */
    public void onBackPressed() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            // Clearing the text resets the groups through filterApps; unlike hideSearch, the
            // keyboard is not hidden here.
            searchEdit.setText("");
            searchLayout.setVisibility(View.GONE);
        } else if (!isMuteEnabled()) {
            if (MainActivity.currentActivity != null) {
                MainActivity.currentActivity.finish();
                MainActivity.currentActivity = null;
            }
            this.finish();
        } else if (MainActivity.currentActivity == null) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
        } else {
            super.onBackPressed();
            // Unity Ads is tried only when tryShowInterstitial returns false and the Unity SDK is
            // initialized, using the placement id from R.string.INTER_UNI.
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
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                        AppUtils.logDebug("showInterstitial : UNITY onUnityAdsShowComplete: " + placementId);
                        // After an ad completes, the same placement is loaded again; the load
                        // callbacks do nothing.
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
    }

    /**
     * Writes 0 or 1 for the package to MuteDbHelper, and only when that call returns true updates
     * the in-memory flag, shows a toast and redraws. The app stays in its current group; only its
     * bell icon changes. Returning false leaves the list's default click handling in place.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // Positions index groups directly, which matches the adapter because non-empty groups are
        // kept first.
        AppInfo appInfo = groups.get(groupPosition).getApps().get(childPosition);
        if (appInfo != null) {
            if (appInfo.isMuted()) {
                if (MuteDbHelper.getInstance(getAppContext()).setMuteState(appInfo.getPackageName(), 0)) {
                    ToastUtils.showText(getApplicationContext(), getString(R.string.remove_muted_tip, appInfo.getName()), Toast.LENGTH_LONG);
                    appInfo.setMuted(false);
                    adapter.notifyDataSetChanged();
                }
            } else if (MuteDbHelper.getInstance(getAppContext()).setMuteState(appInfo.getPackageName(), 1)) {
                ToastUtils.showText(getApplicationContext(), getString(R.string.add_muted_tip, appInfo.getName()), Toast.LENGTH_LONG);
                appInfo.setMuted(true);
                adapter.notifyDataSetChanged();
            }
        }

        return false;
    }

    /**
     * The content view must be set before initBase and initViews look up views; loading starts
     * only after the adapter exists, since UpdateHandler notifies it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        AppUtils.initActivity(AppSettingActivity.this);
        initBase();
        initViews();
        loadAppsAsync();
        // Native and banner ads load only when the master switch is on at creation.
        if (PreferenceStore.getInstance(this).getBoolean("is_muted_enable", false)) {
            AdHelper.loadNativeAdSafely(findViewById(R.id.lnNative1), this, true);
            AdHelper.loadBannerAd(findViewById(R.id.lnNative), this, true);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        NotificationDao.getInstance().close();
    }

    /**
     * Returning false lets the list expand or collapse the group itself.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        return false;
    }

    public boolean getBooleanRes(int resId) {
        return this.getResources().getBoolean(resId);
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

    /**
     * The master switch; it defaults to off when never set.
     */
    public boolean isMuteEnabled() {
        return PreferenceStore.getInstance(this.getApplicationContext()).getBoolean("is_muted_enable", false);
    }

    public String getStringRes(int resId) {
        return this.getString(resId);
    }

    /**
     * View holder stored in each row's tag so that recycled rows skip repeated view lookups.
     */
    public class ChildHolder {
        public ImageView bell;
        public ImageView icon;
        public TextView name;
    }

    public class GroupHolder {
        public ImageView arrow;
        public TextView title;
    }

    /**
     * Holds the activity weakly so that a pending message does not keep a finished activity alive;
     * if it has been collected, the message is dropped.
     */
    private static class UpdateHandler extends Handler {
        private WeakReference<Activity> activityRef = null;

        public UpdateHandler(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void handleMessage(Message message) {
            super.handleMessage(message);
            AppSettingActivity activity = (AppSettingActivity) this.activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    // app lists finished loading
                    case 10:
                        // Runs on the main thread, so groups and the adapter are changed only on
                        // the thread that draws them.
                        activity.addGroups(AppMuteManager.getInstance(activity).getMutedApps(),
                                AppMuteManager.getInstance(activity).getUnmutedApps());
                        activity.adapter.notifyDataSetChanged();
                        // With two groups the muted group at index 1 is expanded; with one, that
                        // group; with none, index 0 is still requested.
                        if (activity.groups.size() > 1) {
                            activity.listView.expandGroup(1);
                        } else {
                            activity.listView.expandGroup(0);
                        }

                        activity.loadingView.setVisibility(View.GONE);
                    default:
                }
            }
        }
    }

    /**
     * Group positions map straight to indexes in groups while getGroupCount counts only non-empty
     * groups, so an empty group must never sit before a non-empty one.
     */
    private final class SettingListAdapter extends ExpandableGroupAdapter {
        /**
         * Expands positions 0 to getGroupCount() - 1, which is every non-empty group.
         */
        public void expandAllGroups() {
            int count = getGroupCount();
            for (int i = 0; i < count; i++) {
                listView.expandGroup(i);
            }
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(AppSettingActivity.this).inflate(R.layout.setting_list_item_app, null);
                holder = new ChildHolder();
                holder.name = convertView.findViewById(R.id.tv_app_name);
                holder.icon = convertView.findViewById(R.id.iv_app_icon);
                holder.bell = convertView.findViewById(R.id.iv_bell);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            // The row binds while holding the AppInfo's monitor, so binding is serialized with any
            // other code that locks the same item.
            AppInfo childItem = groups.get(groupPosition).getApps().get(childPosition);
            synchronized (childItem) {
                holder.name.setText(childItem.getName());
                // A muted app shows icon_bell and an unmuted app shows icon_bell_bule.
                if (childItem.isMuted()) {
                    holder.bell.setImageResource(R.drawable.icon_bell);
                } else {
                    holder.bell.setImageResource(R.drawable.icon_bell_bule);
                }

                holder.icon = convertView.findViewById(R.id.iv_app_icon);
                holder.bell = convertView.findViewById(R.id.iv_bell);
                loadIcon(holder.icon, childItem.getPackageName(), iconOptions, null);
                return convertView;
            }
        }

        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getApps().size();
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(AppSettingActivity.this).inflate(R.layout.setting_list_group, null);
                holder = new GroupHolder();
                holder.title = convertView.findViewById(R.id.tv_title_text);
                holder.arrow = convertView.findViewById(R.id.iv_title_arrow);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // Headers are recycled the same way child rows are.
            AppGroup groupItem = groups.get(groupPosition);
            // an empty group shows the header of the other group
            if (groupItem.getApps().size() == 0) {
                if (groupPosition == 0) {
                    groupItem = groups.get(1);
                } else {
                    groupItem = groups.get(0);
                }
            }

            synchronized (groupItem) {
                holder.title.setText(groupItem.getTitle());
                if (groupItem.isExpanded()) {
                    holder.arrow.setImageResource(R.drawable.arrow_list_up);
                } else {
                    holder.arrow.setImageResource(R.drawable.arrow_list_down);
                }

                return convertView;
            }
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Counts groups whose app list is non-null and non-empty; e.g. after a search that matched
         * only muted apps, group 0 holds them, group 1 is empty, and the count is 1.
         */
        public int getGroupCount() {
            Iterator iterator = groups.iterator();
            int count = 0;

            while (iterator.hasNext()) {
                AppGroup groupItem = (AppGroup) iterator.next();
                if (groupItem.getApps() != null) {
                    if (groupItem.getApps().size() > 0) {
                        count = count + 1;
                    }
                }
            }

            return count;
        }

        /**
         * Ids are plain positions, which is why hasStableIds returns false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public ChildItem getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getApps().get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public GroupItem getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }
    }


    /**
     * Handles the master switch, the search button and its back arrow, and the three header
     * switches; the header switches change only while the master switch is on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            PreferenceStore pref = PreferenceStore.getInstance(getApplicationContext());
            if (id == R.id.rl_switch_setting) {
                // Writes the opposite of the box's current state; refreshSwitches then re-checks
                // the box from the stored value, so the check below sees the new state.
                pref.putBoolean("is_muted_enable", !mutedCheckBox.isChecked());
                notifyMuteStateChanged();
                refreshSwitches();
                // Turning the master switch off clears all held notifications in
                // NotificationManager2 and posts a ClearEvent on the default EventBus.
                if (mutedCheckBox != null && !mutedCheckBox.isChecked()) {
                    NotificationManager2.getInstance(getAppContext()).clearAll();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MainActivity.ClearEvent());
                }
            } else if (id == R.id.title_right_iv) {
                // Groups are expanded after search opens so that filtered matches show at once.
                showSearch();
                adapter.expandAllGroups();
            } else if (id == R.id.iv_search_back) {
                hideSearch();
            } else if (id == R.id.detail_setting_rl) {
                if (isMuteEnabled()) {
                    pref.toggle(getStringRes(R.string.spk_setting_detail_switch),
                            getBooleanRes(R.bool.spv_setting_detail_switch_default));
                    refreshSwitches();
                    // The detail switch also makes MainActivity recount its notifications.
                    MainActivity.updateNotificationCount(getApplicationContext());
                }
            } else if (id == R.id.sound_setting_rl) {
                if (isMuteEnabled()) {
                    pref.toggle(getStringRes(R.string.spk_setting_sound_switch),
                            getBooleanRes(R.bool.spv_setting_sound_switch_default));
                    refreshSwitches();
                }
            } else if (id == R.id.lockscreen_setting_rl && isMuteEnabled()) {
                pref.toggle(getStringRes(R.string.spk_setting_lockscren_switch),
                        getBooleanRes(R.bool.spv_setting_lockscren_switch_default));
                refreshSwitches();
            }
        }
    };

}
