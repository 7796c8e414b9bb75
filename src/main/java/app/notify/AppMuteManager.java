/*
 * Decides which installed apps may be marked muted, and splits the launcher-visible apps into
 * muted and unmuted lists for display. addApp runs a package name through a chain of exclusions:
 * empty name, stored state 0, the fixed exempt list, clock or calendar substrings, and the
 * default-immune filter. Only a name that passes all of them is stored with state 1 through
 * MuteDbHelper. loadAppInfo reads launcher activities, seeds the store once on first run, then
 * rebuilds both lists from the packages stored with state 1 and sorts each by label. Callers read
 * the lists by reference after loadAppInfo returns, and can stop a running load with
 * setInterrupted(true).
 */
package app.notify;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import prefs.PreferenceStore;

import notification.store.MuteDbHelper;
import notification.store.NotificationDao;

import notification.PackageFilter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.AppInfo;

/**
 * 应用静音管理类
 */
public class AppMuteManager {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static AppMuteManager instance;

	public static final Object lock = new Object(); 
	
	private Context context;

	/**
	 * Both lists are cleared and refilled in place by loadAppInfo, and the getters hand out these
	 * same objects, so a caller's reference sees each reload.
	 */
	private ArrayList<AppInfo> mutedApps;
	private ArrayList<AppInfo> unmutedApps;
	
	/**
	 * Checked before each app in loadAppInfo and never reset by this class. While it stays true,
	 * every later load clears both lists and returns at once, leaving them empty.
	 */
	private boolean interrupted;
	
	private AppMuteManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to whatever
		// component was passed in.
		this.context = context.getApplicationContext();
		mutedApps = new ArrayList<AppInfo>();
		unmutedApps = new ArrayList<AppInfo>();
	}

	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static AppMuteManager getInstance(Context context) {
		synchronized (AppMuteManager.class) {
			synchronized (AppMuteManager.class) {
				if (instance == null) {
					instance = new AppMuteManager(context.getApplicationContext());
				}
				return instance;
			}
		}
	}

	public void addApp(String pkgName) {
		Log.i("App", "MUTE::addApp "+pkgName);
		// 判断合法性
		if (TextUtils.isEmpty(pkgName)) {
			return;
		}
		// 已在状态0列表中的package不处理
		if (MuteDbHelper.getInstance(context).queryPackages(0).contains(pkgName)) {
			// A package already stored with state 0 is never switched to state 1 here.
			return;
		}
		// 非特殊列表中存在的package
		if (exemptPackages.contains(pkgName)) {
			// Exact, case-sensitive match against the fixed list below.
			return;
		}
		// 非时钟、日历类的package
		if( isExempt(pkgName)){
			return;
		}

		// 非默认免疫列表中的package
		if (PackageFilter.isDefaultImmune(context.getApplicationContext(), pkgName)) {
			return;
		}

		// Reached only when all checks above pass; the stored value 1 is what loadAppInfo later
		// reads as muted.
		MuteDbHelper.getInstance(context).setMuteState(pkgName, 1);

	}
	
	/**
	 * Case-sensitive substring test anywhere in the name, so "org.example.calendarwidget" returns
	 * true. A null or empty name returns false.
	 */
	public boolean isExempt(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return false;
		}

		if ( pkgName.indexOf("alarmclock") >= 0
			|| pkgName.indexOf("deskclock") >= 0
			|| pkgName.indexOf("calendar") >= 0){

			return true;
		}
		
		return false;
	}

	/**
	 * Public and mutable, so entries added elsewhere at runtime also take effect in addApp.
	 */
	public static final List<String> exemptPackages = new ArrayList<String>();
	static{
		exemptPackages.add("imoblife.toolbox.full");
		exemptPackages.add("com.android.phone");      // 电话
		exemptPackages.add("com.android.alarmclock"); //闹钟
		exemptPackages.add("com.android.mms");
		exemptPackages.add("com.tencent.mm");
		exemptPackages.add("com.tencent.mobileqq");
		exemptPackages.add("com.google.android.talk");
		exemptPackages.add("com.android.email");
		exemptPackages.add("com.google.android.gms");

		exemptPackages.add("com.facebook.katana"); //Facebook
		exemptPackages.add("com.android.dialer");
		exemptPackages.add("com.whatsapp"); //WhatsApp
		exemptPackages.add("com.viber.voip");      //Viber
		exemptPackages.add("com.instagram.android"); //Instagram
		exemptPackages.add("com.snapchat.android");  //Snapchat
		exemptPackages.add("com.twitter.android"); //Twitter
		exemptPackages.add("com.google.android.apps.messaging"); //Messages
		exemptPackages.add("jp.naver.line.android"); // Line
		exemptPackages.add("com.skype.raider");   // Skype
	}

	/**
	 * Orders by label with the default locale's Collator, so labels sort in the user's language
	 * order rather than by raw character codes.
	 */
	Comparator<AppInfo> labelComparator = new Comparator<AppInfo>() {
		
		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			return Collator.getInstance().compare(lhs.getName(),rhs.getName());
		}
		
	};
	
	public void loadAppInfo() {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

		// The flag is written before the store is seeded, so seeding runs at most once even if
		// initMutedApps throws.
		boolean isInit = PreferenceStore.getInstance(context).getBoolean("is_package_mute_state_db_initialized",false);
		// 初始化数据库
		if(!isInit){
			PreferenceStore.getInstance(context).putBoolean("is_package_mute_state_db_initialized", true);
			NotificationDao.getInstance().initMutedApps(context, resolveInfos);
		}

		// Packages with state 1 are the muted ones; every other launcher app lands in unmutedApps.
		List<String> mutedPackages = MuteDbHelper.getInstance(context).queryPackages(1);
		Log.i("App", "MUTE::SIZE::loadAppInfo muted.size "+mutedPackages.size());
		
		boolean hasMutedPackages = false;
		
		if (mutedPackages.size() > 0){
			hasMutedPackages = true;
		}
		
		mutedApps.clear();
		unmutedApps.clear();
		
		// One entry per launcher activity, so a package with two launcher activities yields two
		// AppInfo entries.
		for (ResolveInfo resolveInfo : resolveInfos) {
			// Stopping here leaves both lists partly filled and unsorted.
			if (isInterrupted()) return;
			
			String packageName = resolveInfo.activityInfo.packageName;
			// One fixed package name is left out of both lists.
			if (packageName.equals("com.midaza.notimanager")) continue;
			String label = resolveInfo.loadLabel(pm).toString();								

			AppInfo appInfo = new AppInfo();
			appInfo.setName(label);
			appInfo.setPackageName(packageName);
			
			// With no muted packages every app is unmuted, the same outcome the else branch would
			// give.
			if (!hasMutedPackages) {
				unmutedApps.add(appInfo);
				appInfo.setMuted(false);
			}else {
				if (mutedPackages.contains(packageName)) {
					appInfo.setMuted(true);
					mutedApps.add(appInfo);
				} else {
					unmutedApps.add(appInfo);
					appInfo.setMuted(false);
				}
			}
		}

		// Sorting runs only after a full pass; an interrupted load skips it.
		Collections.sort(mutedApps, labelComparator);
		Collections.sort(unmutedApps, labelComparator);
	}
	
	public ArrayList<AppInfo> getMutedApps() {
		return mutedApps;
	}
	
	public ArrayList<AppInfo> getUnmutedApps() {
		return unmutedApps;
	}
	
	public boolean isInterrupted() {
		return interrupted;
	}
	
	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
