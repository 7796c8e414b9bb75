/*
 * Keeps notification records in a SQLite database, handing each insert or delete to one background
 * thread through a Handler while loads run on the caller's thread. The constructor starts that
 * thread, which publishes handler once its Looper exists. Each enqueue method polls every 50 ms
 * until then and posts a message whose what code picks the action and whose obj carries the
 * record, key or package name. Most statements on the shared database, queued or direct,
 * synchronize on the static lock that also guards the singleton.
 */
package notification.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.midaza.notimanager.EnableMultiDex;

import app.notify.AppMuteManager;
import util.Logger;
import notification.PackageFilter;
import model.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

public class NotificationDao
{

  /**
   * Cleared by close, so the next getInstance builds a fresh object with a new worker thread and
   * connection.
   */
  private static NotificationDao instance;

  private static Object lock = new Object();


  /**
   * Null until the worker thread has run Looper.prepare; volatile so callers polling it see the
   * write made on that thread.
   */
  public volatile WorkerHandler handler;

  private NotificationDao(Context context)
  {
    startWorkerThread();
    // The helper's getWritableDatabase may delete and recreate the file if the first open fails.
    database = new NotificationDbHelper(context.getApplicationContext()).getWritableDatabase();
  }

  public static NotificationDao getInstance()
  {
    synchronized (lock)
    {
      if (instance == null)
        instance = new NotificationDao(EnableMultiDex.getAppContext());
      return instance;
    }
  }

  /**
   * 启动工作线程,通知的增删改查是在后台线程进行的
   */
  private void startWorkerThread()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        // prepare must come before WorkerHandler is built, since the handler binds to this
        // thread's Looper; loop then handles messages until quitSafely.
        Looper.prepare();
        handler = new WorkerHandler();
        Looper.loop();
      }
    }.start();
  }

  /**
   * 将通知插入数据库操作加入消息队列
   */
  public void enqueueInsert(NotificationInfo info)
  {
    // Blocks the caller, waking every 50 ms and ignoring interrupts, until the worker has created
    // handler.
    while (handler == null)
      try
      {
        Thread.sleep(50);
      } catch (InterruptedException ignored)
      {
      }
    Message msg = handler.obtainMessage();
    // Code 1 makes the worker call insertRecord with info.
    msg.what = 1;
    msg.obj = info;
    handler.sendMessage(msg);
  }


  public void clearTable(String tableName)
  {
    synchronized (lock)
    {
      // tableName is pasted into the SQL text, so it must be a bare table name.
      database.execSQL("delete from " + tableName);
    }
  }

  public void clearNotifications()
  {

    while (handler == null)

      try
      {

        Thread.sleep(50);

      } catch (InterruptedException ignored)
      { }

    Message msg = handler.obtainMessage();
    // Code 3 empties the notifications table on the worker.
    msg.what = 3;

    handler.sendMessage(msg);

  }

  public void close()
  {
    // The worker first runs what is already queued, then its thread ends, so no queued message
    // reaches the closed database.
    if (handler != null)
    {
      handler.getLooper().quitSafely();
      try
      {
        handler.getLooper().getThread().join();
      } catch (InterruptedException ignored)
      { }
    }
    synchronized (lock)
    {
      if ((this.database == null) || (!this.database.isOpen()))
        return;
      this.database.close();
      // Reached only after a real close; if the database was already closed the method returns
      // early and instance stays set.
      instance = null;
    }
  }

  public void removeByKey(String key)
  {

    while (this.handler == null)

      try
      {

        Thread.sleep(50);

      } catch (InterruptedException ignored)
      { }

    Message msg = this.handler.obtainMessage();
    // Code 2 deletes the notifications row whose key equals key.
    msg.what = 2;
    msg.obj = key;

    this.handler.sendMessage(msg);
  }


  public void removeByPackage(String pkgName)
  {

    while (this.handler == null)

      try
      {

        Thread.sleep(50);

      } catch (InterruptedException ignored)
      { }

    Message msg = this.handler.obtainMessage();
    // Code 4 deletes every row of the package.
    msg.what = 4;
    msg.obj = pkgName;

    this.handler.sendMessage(msg);

  }


  /**
   * Returns true only when exactly one row goes; deleting a package's three rows returns false, as
   * does any exception, which is swallowed.
   */
  public boolean deleteWhere(String tableName, String whereColumn, String value)
  {

    synchronized (lock)
    {
      try
      {

        int deletedRows = database.delete(tableName, whereColumn + "=?", new String[]{value});
        if (deletedRows == 1)
          return true;

        return false;

      } catch (Exception ignored)
      {
        return false;
      }

    }

  }

  /**
   * Returns false for null n or when SQLite rejects the row, such as a second record with an
   * existing key.
   */
  public boolean insertRecord(NotificationInfo n)
  {


    if (n == null)
      return false;

    ContentValues values = new ContentValues();
    values.put("notification_id", n.getNotificationId());
    values.put("key", n.getKey());
    values.put("pkg_name", n.getPackageName());
    values.put("ticker", n.getTicker());
    values.put("title", n.getTitle());
    values.put("content", n.getContent());
    values.put("tag", n.getTag());
    values.put("time", n.getPostTime());

    synchronized (lock)
    {
      return database.insert("notifications", null, values) != -1;
    }

  }

  /**
   * Sets state 1 for each app's package unless MuteDbHelper already stores state 0 for it or one
   * of three exemption checks holds; the state-0 list is read once, before the loop.
   */
  public void initMutedApps(Context context, List<ResolveInfo> apps)
  {
    Log.i("App", "MUTE::initMutedApp");
    List<String> unmutedPackages = MuteDbHelper.getInstance(context).queryPackages(0);

    for (ResolveInfo app : apps)
    {

      String pkgName = app.activityInfo.packageName;
      if(unmutedPackages.contains(pkgName) )
        continue;
      if(AppMuteManager.exemptPackages.contains(pkgName))
        continue;
      if(PackageFilter.isDefaultImmune(context, pkgName))
        continue;
      if(AppMuteManager.getInstance(context).isExempt(pkgName))
        continue;
      MuteDbHelper.getInstance(context).setMuteState(pkgName, 1);

    }
  }

  /**
   * Rows with null or empty pkg_name are dropped, e.g. three rows with one null pkg_name give a
   * list of two.
   */
  public ArrayList<NotificationInfo> loadAll()
  {
    ArrayList<NotificationInfo> list = new ArrayList<NotificationInfo>();
    Cursor cursor;

    synchronized (lock)
    {
      cursor = database.query("notifications", null, null, null, null, null, null);

      if (cursor != null)
      {
        // An empty table closes the cursor here; otherwise the cursor moves to the first row again
        // before reading.
        if (!cursor.moveToFirst())
        {

          cursor.close();

        } else if (cursor.moveToFirst())
        {

          do
          {

            NotificationInfo n = new NotificationInfo();

            final int id = cursor.getInt(cursor.getColumnIndex("notification_id"));
            final long time = cursor.getLong(cursor.getColumnIndex("time"));
            final String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
            final String tag = cursor.getString(cursor.getColumnIndex("tag"));
            final String ticker = cursor.getString(cursor.getColumnIndex("ticker"));
            final String title = cursor.getString(cursor.getColumnIndex("title"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final String key = cursor.getString(cursor.getColumnIndex("key"));

            n.setNotificationId(id);
            n.setKey(key);
            n.setPackageName(pkgName);
            n.setTicker(ticker);
            n.setTitle(title);
            n.setPostTime(time);
            n.setTag(tag);
            n.setContent(content);

            if (!TextUtils.isEmpty(pkgName))
              list.add(n);

          } while (cursor.moveToNext());

          cursor.close();

        }
      }


    }


    Logger.log("NotificationDbDao", list.size() + "");
    return list;
  }


  /**
   * Reads pkg_name from every muted_app row, in cursor order, without taking lock.
   */
  public List<String> loadMutedPackages()
  {
    final List<String> mutedPkgList = new ArrayList<String>();
    Cursor cursor = database.query("muted_app", null, null, null, null, null, null);
    while (cursor.moveToNext())
    {
      mutedPkgList.add(cursor.getString(cursor.getColumnIndex("pkg_name")));
    }
    cursor.close();
    return mutedPkgList;
  }

  private SQLiteDatabase database;


  /**
   * Built on the worker thread, so its no-argument constructor binds it to that thread's Looper
   * and messages run one at a time, in queue order.
   */
  private class WorkerHandler extends Handler
  {
    private WorkerHandler()
    {
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        // Unknown codes are ignored, and the results of the calls below are discarded.
        default:
          return;
        case 1: //插入一条通知记录进数据库中..
          NotificationDao.this.insertRecord((NotificationInfo) msg.obj);
          return;
        case 2: // 按key删除通知记录
          NotificationDao.this.deleteWhere("notifications", "key", (String) msg.obj);
          return;
        case 4:
          NotificationDao.this.deleteWhere("notifications", "pkg_name", (String) msg.obj);
          return;
        case 3:
          NotificationDao.this.clearTable("notifications");
          return;
      }
    }
  }

}
