/*
 * Stores one integer mute state per package name in its own SQLite file. The package name is the
 * primary key, so each package has at most one row. setMuteState is the write path: it checks for
 * a row with hasPackage, then inserts or updates, all under the monitor of the shared instance.
 * Every call opens the database, runs one statement, closes it again, and locks on instance, so
 * getInstance must have run first.
 */
package notification.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MuteDbHelper extends SQLiteOpenHelper
{
  /**
   * Set lazily by getInstance; it is also the object every read and write synchronizes on.
   */
  private static MuteDbHelper instance;
  private static final String TABLE_NAME = "package_mute_state_table";
  private static final String PACKAGE_NAME = "key_package";
  private static final String MUTE_STATE = "key_mute_state";
  private static final String createTableSql;
  private static final String dropTableSql;
  private static final String DB_NAME = "package_mute_state.db";
  private static final int VERSION = 1;
  private static final String TAG;
  


  /**
   * Returns true when the package's row changed. Since the package is the primary key at most one
   * row matches, so false means no row existed.
   */
  private boolean updateMuteState(String pkgName, int state)
  {
    Log.i(TAG, "MUTE::update " + pkgName);
    synchronized(instance)
    {
      SQLiteDatabase db = null;
      try
      {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MUTE_STATE, state);
        boolean updated = db.update(TABLE_NAME, values, (new StringBuilder()).append(PACKAGE_NAME).append("=?").toString(), new String[] {
            pkgName
        }) > 0;
        db.close();
        return updated; 
      }
      catch(Throwable ep)
      {
        // On failure the database is closed before the same throwable is rethrown unchanged.
        if(db != null)
          db.close();
        throw ep;
      }
    }

  }



  /**
   * Builds the helper with the first caller's context; later calls ignore their context and return
   * the same object.
   */
  public static MuteDbHelper getInstance(Context context)
  {

    if(instance == null)
      instance = new MuteDbHelper(context);
    return instance;

  }

  /**
   * Returns false when SQLite rejects the row, which insert reports as -1, e.g. a second row for a
   * package already stored.
   */
  private boolean insertMuteState(String pkgName, int state)
  {
    Log.i(TAG, "MUTE::insert " + pkgName);
    synchronized (instance)
    {
      SQLiteDatabase db = null;
      try
      {
        db = getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(PACKAGE_NAME, pkgName);
        values.put(MUTE_STATE, state);
        boolean isSuccess = db.insert(TABLE_NAME, null, values) != -1;
        db.close();
        return isSuccess;
        
        
      }catch(Throwable ep)
      {
        if(db != null)
          db.close();
        throw ep;
      }
    }

  }

  /**
   * Returns the packages whose stored state equals state, or an empty list; state is bound as
   * decimal text, so 0 becomes "0".
   */
  public List<String> queryPackages(int state)
  {
    Log.i(TAG, "MUTE::queryPackage " + state);
    List<String> packageList = new ArrayList<String>();
    
    // Reads take the writers' lock too, since every call closes the shared database.
    synchronized (instance)
    {
      SQLiteDatabase db = getReadableDatabase();
      
      Cursor cursor = db.query(TABLE_NAME, new String[] {
          PACKAGE_NAME
      }, (new StringBuilder()).append(MUTE_STATE).append("=?").toString(), new String[] {
           ""+ state
      }, null, null, null);

      while(cursor.moveToNext()) 
      {
        String pkgName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
        packageList.add(pkgName);
        Log.i(TAG, "MUTE::queryPackage "+pkgName);
      }
      cursor.close();
      db.close();
    }
    

    return packageList;
  }

  /**
   * The cursor and database are closed on both the normal and the failing path, and the result is
   * logged after the lock is released.
   */
  public boolean hasPackage(String pkgName)
  {
    SQLiteDatabase db = null;
    Cursor cursor = null;
    boolean isExist = false;
    
    synchronized (instance)
    {
      try
      {
        db = getReadableDatabase();
        cursor = db.query(TABLE_NAME, new String[] {PACKAGE_NAME}, (new StringBuilder()).append(PACKAGE_NAME).append("=?").toString(), new String[] { pkgName }, null, null, null);
        isExist = cursor.getCount() > 0;
        cursor.close();
        db.close();
        
      }catch(Throwable ep)
      {
        if(cursor != null)
          cursor.close();
        if(db != null)
          db.close();
        throw ep;
      }
    }
    
    Log.i(TAG, "MUTE::queryPackageExist "+pkgName+", " + isExist);
    return isExist;
  }

  public boolean setMuteState(String pkgName, int state)
  {
    // The check and the write hold one lock, so two first writes of a package cannot both insert.
    synchronized (instance)
    {
      // hasPackage and the write below take the same monitor again, which Java allows because the
      // lock is reentrant.
      if(!hasPackage(pkgName))
        return insertMuteState(pkgName, state);
      else 
        return updateMuteState(pkgName, state);
    }
  }


  @Override
  public void onCreate(SQLiteDatabase db)
  {
    Log.i(TAG, "DB::onCreate " + db);
    db.execSQL(createTableSql);
  }

  /**
   * Drops and recreates the table, losing every stored state; it runs only when VERSION is raised
   * above an existing file's version.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL(dropTableSql);
    db.execSQL(createTableSql);
  }
  
  MuteDbHelper(Context context)
  {
    super(context, DB_NAME, null, VERSION);
  }

  
  static 
  {
    TAG = MuteDbHelper.class.getSimpleName();
    
    // The three constants fill the placeholders by position, giving a text key column and an
    // integer state column.
    createTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s INTEGER);", new Object[] {
      TABLE_NAME, PACKAGE_NAME, MUTE_STATE
     });
    dropTableSql = String.format("DROP TABLE IF EXISTS %1$s", new Object[] {
      TABLE_NAME 
    });
  }
}
