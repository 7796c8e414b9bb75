/*
 * Opens notification_db.db at version 1 and creates the notifications and muted_app tables that
 * NotificationDao reads and writes.
 */
package notification.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper
{
  private Context context;
  private SQLiteDatabase writableDb;

  public NotificationDbHelper(Context context)
  {
    super(context, "notification_db.db", null, 1);

    this.context = context;
  }

  /**
   * If opening throws, the file is deleted and opened once more, so onCreate builds empty tables;
   * a second failure propagates. Synchronized, so two callers cannot both run the
   * delete-and-retry.
   */
  @Override
  public synchronized SQLiteDatabase getWritableDatabase()
  {
    try {
      writableDb = super.getWritableDatabase();
    }
    catch (Exception e) {
      context.deleteDatabase("notification_db.db");
      writableDb = super.getWritableDatabase();
    }
    return writableDb;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    createNotificationsTable(db);
    createMutedAppTable(db);
  }

  public void createMutedAppTable(SQLiteDatabase db)
  {
    StringBuffer sb = new StringBuffer();
    // _id numbers rows automatically; pkg_name, app_name and time are stored as given.
    sb.append("CREATE TABLE IF NOT EXISTS ").append("muted_app").append("(")
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append("pkg_name TEXT,")
            .append("app_name TEXT,")
            .append("time INTEGER")
            .append(")");
    db.execSQL(sb.toString());
  }

  public void createNotificationsTable(SQLiteDatabase db)
  {
    StringBuffer sb = new StringBuffer();
    // key is the primary key, so each notification key has at most one row.
    sb.append("CREATE TABLE IF NOT EXISTS ").append("notifications").append("(")
            .append("notification_id INTEGER,")
            .append("pkg_name TEXT,")
            .append("key TEXT PRIMARY KEY,")
            .append("app_name TEXT,")
            .append("tag TEXT,")
            .append("ticker TEXT,")
            .append("title TEXT,")
            .append("content TEXT,")
            .append("time INTEGER")
            .append(")");
    db.execSQL(sb.toString());
  }

  /**
   * Empty; with version 1 fixed in the constructor, an existing file's schema is never changed.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
