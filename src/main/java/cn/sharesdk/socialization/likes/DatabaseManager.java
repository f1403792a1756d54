/*
 * Process-wide gateway to the socialization SQLite database. One lazily created instance owns a
 * DbHelper and opens the writable database for every operation. Exceptions are printed and turned
 * into a null, -1 or 0 result.
 */
package cn.sharesdk.socialization.likes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DatabaseManager {
	
	private static DatabaseManager instance = null;
	private Context appContext;
	private DbHelper dbHelper;
	
	/**
	 * Keeps only the application context, so the singleton never holds on to an activity.
	 */
	private DatabaseManager(Context context) {
		this.appContext = context.getApplicationContext();
		dbHelper = new DbHelper(appContext);
	}
	
	public synchronized static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Returns null if the query throws; otherwise the caller owns the cursor and must close it.
	 */
	public Cursor query(String table, String[] projection, String selections,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor c = null;
		try {
			c = db.query(table, projection, selections, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	public long replace(String table, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		long row = -1;
		try {
			// Returns the new row id, or -1 on failure. A row that clashes on a unique column
			// replaces the old row instead of adding a duplicate.
			row = db.replace(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return row;
	}
	
	/**
	 * All rows go into one transaction. A thrown exception leaves it unmarked, so endTransaction
	 * rolls everything back. A row that insert merely rejects returns -1, and the rest still
	 * commit. Elements must be ContentValues.
	 */
	public void insertAll(String table, List inserts) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			db.beginTransaction();
			for (int i=0; i<inserts.size(); i++) {
				ContentValues cv = (ContentValues) inserts.get(i);
				db.insert(table, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	public int count(String table) {
		Cursor cursor = null;
		int count = 0;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Returns 0 for an empty table and also when the query fails.
			String sql = "select count(*) from " + table;
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return 0;
	}
	
}
