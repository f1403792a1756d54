/*
 * Creates socialization.db at schema version 2 with one table whose post_id column is unique. The
 * upgrade hook does nothing, so a version change leaves existing data and schema as they are.
 */
package cn.sharesdk.socialization.likes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{

	public DbHelper(Context context) {
		super(context.getApplicationContext(), "socialization.db", null, 2);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(" create table  socialization(_id integer primary key autoincrement,post_id integer not null unique);");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
    @Override
    public synchronized void close() {
        super.close();
    }

}
