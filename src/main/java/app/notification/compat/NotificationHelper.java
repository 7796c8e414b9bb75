/*
 * Builds and posts one ongoing summary notification under id 1000, using either a detail layout or
 * a normal layout depending on a setting. postNotification picks the mode; each mode cancels id
 * 1000 when given no packages or a non-positive count, otherwise makes sure the channel exists and
 * fills RemoteViews from the first stored notification in NotificationManager2 and from icons of
 * the listed packages. Clicks on the detail area go through NotificationRedirector with the
 * original package and content intent, clicks in normal mode open MainActivity, and the clean
 * button opens SplashActivity.
 */
package app.notification.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.midaza.notimanager.EnableMultiDex;
import com.midaza.notimanager.R;
import com.midaza.notimanager.activity.MainActivity;
import com.midaza.notimanager.activity.SplashActivity;
import com.midaza.notimanager.notification.NotificationRedirector;

import ads.AppUtils;
import app.notify.NotificationManager2;
import icons.NotificationIconLoader;
import cache.AppIconCache;
import time.TimeFormatter;
import settings.SettingsChecker;
import util.Logger;
import androidx.core.app.NotificationCompat;
import model.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
	/**
	 * View ids of six icon slots; slot i shows packageNames[i], but fillAppIcons always hides slot
	 * 0, so at most five icons (list indices 1 to 5) can appear.
	 */
	private static int[] notificationIconIds = new int[] {
			R.id.iv_app_icon_0,
			R.id.iv_app_icon_1,
			R.id.iv_app_icon_2,
			R.id.iv_app_icon_3,
			R.id.iv_app_icon_4,
			R.id.iv_app_icon_5
	};

	public static Context createContextForPackage(Context context, String packageName) {
		try {
			// On a missing package the error is logged and null is returned, so callers must
			// handle null.
			return context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log("myLog", "Failed to create notification's context");
			return null;
		}
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		int intrinsicWidth = 0;
		if (!drawable.getBounds().isEmpty()) {
			intrinsicWidth = drawable.getBounds().width();
		} else {
			intrinsicWidth = drawable.getIntrinsicWidth();
		}

		int intrinsicHeight = 0;
		if (!drawable.getBounds().isEmpty()) {
			intrinsicHeight = drawable.getBounds().height();
		} else {
			intrinsicHeight = drawable.getIntrinsicHeight();
		}

		Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth > 0 ? intrinsicWidth : 1, intrinsicHeight > 0 ? intrinsicHeight : 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This changes the caller's drawable, whose bounds afterwards match the bitmap size.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	private static PendingIntent getActivityPending(Context context, Intent intent) {
		Log.i("myLog", "NN::getActivityPending " + intent);
		// The request code is the current time in milliseconds cast to int. Intents that differ
		// only in extras count as equal, so a distinct code keeps FLAG_UPDATE_CURRENT from
		// overwriting the extras of a pending intent created earlier; two calls in the same
		// millisecond share one code.
		return PendingIntent.getActivity(context,
				(int)System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static PendingIntent getClickPending(Context context, String packageName, PendingIntent pendingIntent) {
		Log.i("myLog", "NN::getClickPending " + pendingIntent);
		// The original content intent travels as an extra under "extra_intent", next to its
		// package under "extra_package", and NotificationRedirector receives both; a null content
		// intent is passed on as a null extra.
		Intent intent = new Intent(context, NotificationRedirector.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_package", packageName);
		intent.putExtra("extra_intent", pendingIntent);

		return getActivityPending(context, intent);
	}

	private static NotificationInfo getCurrentItem(Context context) {
		// The current item is the first stored entry; null for a null or empty list, and callers
		// then leave the views unbound.
		List<NotificationInfo> list = NotificationManager2.getInstance(context).getNotifications();
		if (list != null && list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	private static void postDetailMode(Context context, ArrayList<String> packageNames, int size) {
		Log.i("myLog", "NN::postDetailMode");
		// An empty list or a count of 0 or less removes the summary instead of posting an empty
		// one.
		if (packageNames == null || packageNames.size() == 0 || size <= 0) {
			cancelNotification(context, 1000);
			return ;
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews expandedView = createDetailView(context, packageNames, size);
		// The collapsed view uses the same notification_3 layout as normal mode, while the
		// expanded notification_2 view comes from createDetailView.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_3);
		NotificationInfo ni = getCurrentItem(context);
		if (ni != null) {
			bindNormalViews(context, packageNames, size, contentView, ni);
			fillAppIcons(packageNames, contentView);
			setCleanClickIntent(context, contentView);
			// Unlike normal mode, tapping the collapsed body here redirects to the current item's
			// own content intent.
			contentView.setOnClickPendingIntent(R.id.notification_normal_rl, getClickPending(context, ni.getPackageName(), ni.getContentIntent()));
		}

		// On Android 8 and later the channel must exist before notify, or nothing is shown.
		createChannel(notificationManager);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "Notification manager channel");
		builder.setContent(expandedView);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setSmallIcon(R.drawable.icon_bell);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		Notification notification = builder.build();
		// These views are assigned after build(), so the builder's setContent(expandedView) is
		// replaced and the collapsed slot gets contentView.
		notification.bigContentView = expandedView;
		notification.contentView = contentView;
		// Both modes and the empty-input cancel use id 1000, so switching modes replaces the same
		// notification.
		notificationManager.notify(1000, notification);

	}

	/**
	 * The detail summary's expanded view, also shown by the lock screen's page; unbound without a
	 * current item.
	 */
	public static RemoteViews createDetailView(Context context, ArrayList<String> packageNames, int size) {
		RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_2);
		// The current item is read again here, separately from the read in postDetailMode.
		NotificationInfo ni = getCurrentItem(context);
		if (ni != null) {
			bindDetailViews(context, size, expandedView, ni);
			fillAppIcons(packageNames, expandedView);
			setDetailClickIntent(context, expandedView, ni);
			setCleanClickIntent(context, expandedView);
		}
		return expandedView;
	}

	/**
	 * Both modes post on this channel; from Android 8 a notification without one is not shown.
	 */
	private static void createChannel(NotificationManager notificationManager) {
		// Notification channels exist only from API 26, so older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				// Creating a channel whose id already exists does not reset its importance or the
				// user's settings, so doing this on every post is allowed; the id must match the
				// one the builders of both modes pass.
				NotificationChannel notificationChannel = new NotificationChannel("Notification manager channel", "CHANNEL Notifications", NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription("Channel description");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
				notificationChannel.enableVibration(true);
				notificationManager.createNotificationChannel(notificationChannel);
			} catch (Exception e) {
				// Failures are only printed, and posting goes on afterwards.
				e.printStackTrace();
			}
		}
	}

	private static void postNormalMode(Context context, ArrayList<String> packageNames, int size) {
		Log.i("myLog", "NN::postNormalMode");
		// Same empty-input rule as detail mode: cancel id 1000 and post nothing.
		if (packageNames == null || packageNames.size() == 0 || size <= 0) {
			cancelNotification(context, 1000);
			return ;
		}

		createChannel((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "Notification manager channel");

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_3);
		NotificationInfo ni = getCurrentItem(context);
		if (ni != null) {
			bindNormalViews(context, packageNames, size, contentView, ni);
			fillAppIcons(packageNames, contentView);
			setCleanClickIntent(context, contentView);

			contentView.setOnClickPendingIntent(R.id.notification_normal_rl, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}

		// The content intent is set even when there is no current item and the views stay unbound.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.setContent(contentView);
		builder.setSmallIcon(R.drawable.icon_bell);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1000, builder.build());
	}

	public static void postNotification(Context context, ArrayList<String> packageNames, int size) {
		Log.i("myLog", "NN::postNotification");
		// The setting is read on every post, so a change takes effect with the next call.
		if (SettingsChecker.isDetailMode(context)) {
			postDetailMode(context, packageNames, size);
		} else {
			postNormalMode(context, packageNames, size);
		}
	}

	private static void setCleanClickIntent(Context context, RemoteViews notificationView) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The clean button gets a pending intent with a time-based request code from
		// getActivityPending.
		notificationView.setOnClickPendingIntent(R.id.clean_rl, getActivityPending(context, intent));
	}

	private static void setDetailClickIntent(Context context, RemoteViews notificationView, NotificationInfo ni) {
		PendingIntent pi = ni.getContentIntent();
		// Tapping the detail area redirects to the current item's original content intent, which
		// may be null.
		PendingIntent intent = getClickPending(context, ni.getPackageName(), pi);
		Log.i("myLog", "NN::INTENT::+ " + ni.getPackageName() + ", " + pi);
		notificationView.setOnClickPendingIntent(R.id.notification_detail_rl, intent);
	}

	private static void fillAppIcons(ArrayList<String> packageNames, RemoteViews notificationView) {
		// Example: three packages show the icons of packages 1 and 2 in slots 1 and 2, and slots
		// 0, 3, 4 and 5 are hidden; package 0 is never shown.
		int size = packageNames.size();
		AppUtils.logDebug("----------" + packageNames.size());
		for (int i = 0; i < notificationIconIds.length; i++) {
			if (i < 1) {
				notificationView.setViewVisibility(notificationIconIds[i], View.GONE);
				AppUtils.logDebug("----- 1  -----");
				continue;
			}

			if (i >= size) {
				notificationView.setViewVisibility(notificationIconIds[i], View.GONE);
				AppUtils.logDebug("----- 2  -----");
			} else if (AppIconCache.getInstance().getIcon(packageNames.get(i), AppIconCache.IconSource.INSTALLED_APK) == null) {
				// On a cache miss the icon comes from the package manager via the app-wide context
				// and is not stored in the cache, so each post repeats the lookup.
				try {
					Bitmap bitmap = drawableToBitmap(EnableMultiDex.appContext.getPackageManager().getApplicationIcon(packageNames.get(i)));
					if (bitmap != null) {
						notificationView.setImageViewBitmap(notificationIconIds[i], bitmap);
					} else {
						notificationView.setViewVisibility(notificationIconIds[i], View.GONE);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// An uninstalled package hides its slot.
					notificationView.setViewVisibility(notificationIconIds[i], View.GONE);
					e.printStackTrace();
				}
				AppUtils.logDebug("----- 3  ----- " + packageNames.get(i));
			} else {
				// A cache hit fetches the icon a second time, then shows the slot.
				notificationView.setImageViewBitmap(notificationIconIds[i], AppIconCache.getInstance().getIcon(packageNames.get(i), AppIconCache.IconSource.INSTALLED_APK));
				notificationView.setViewVisibility(notificationIconIds[i], View.VISIBLE);
				AppUtils.logDebug("----- 4  -----" + packageNames.get(i));
			}
		}
	}

	private static void bindDetailViews(Context context, int size, RemoteViews notificationView, NotificationInfo notificationInfo) {
		notificationView.setImageViewBitmap(R.id.icon_iv, NotificationIconLoader.loadIcon(context, notificationInfo.getPackageName()));
		notificationView.setTextViewText(R.id.title_tv, notificationInfo.getTitle());
		notificationView.setTextViewText(R.id.post_time_tv, TimeFormatter.format(context, notificationInfo.getPostTime()));
		notificationView.setTextViewText(R.id.clean_tv, context.getString(R.string.lockscreen_notification_button));
		notificationView.setTextViewText(R.id.collection_count_text_tv, context.getString(R.string.lockscreen_collection_count_text));
		// Content is trimmed first, so null, empty or whitespace-only content hides the content
		// line.
		String content = nullSafeTrim(notificationInfo.getContent());
		if (!TextUtils.isEmpty(content)) {
			notificationView.setTextViewText(R.id.content_tv, content);
			notificationView.setViewVisibility(R.id.content_tv, View.VISIBLE);
		} else {
			notificationView.setViewVisibility(R.id.content_tv, View.GONE);
		}

		// The count is capped for display: 150 shows "99+", 42 shows "42", 99 shows "99".
		if (size > 99) {
			notificationView.setTextViewText(R.id.collection_count_tv, "99+");
		} else {
			notificationView.setTextViewText(R.id.collection_count_tv, "" + size);
		}
	}

	private static void bindNormalViews(Context context, ArrayList<String> packageNames, int size, RemoteViews notificationView, NotificationInfo notificationInfo) {
		notificationView.setImageViewBitmap(R.id.icon_iv, NotificationIconLoader.loadIcon(context, notificationInfo.getPackageName()));
		notificationView.setTextViewText(R.id.title_tv, notificationInfo.getTitle());
		// Normal mode sets content as given, untrimmed, and never hides the content line.
		notificationView.setTextViewText(R.id.content_tv, notificationInfo.getContent());
		notificationView.setTextViewText(R.id.post_time_tv, TimeFormatter.format(context, notificationInfo.getPostTime()));
		notificationView.setTextViewText(R.id.clean_tv, context.getString(R.string.lockscreen_notification_button));
		notificationView.setTextViewText(R.id.collection_count_text_tv, context.getString(R.string.lockscreen_collection_count_text));
		// Same cap as the detail view: above 99 the text is "99+".
		if (size > 99) {
			notificationView.setTextViewText(R.id.collection_count_tv, "99+");
		} else {
			notificationView.setTextViewText(R.id.collection_count_tv, "" + size);
		}
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static String nullSafeTrim(String source) {
		// Null passes through unchanged; any other string comes back without surrounding
		// whitespace.
		if (source != null) {
			source = source.trim();
		}

		return source;
	}
}
