/*
 * Static helpers that store and look up post ids in the socialization table through
 * DatabaseManager. All methods except countPosts are synchronized on the class, so those reads and
 * writes run one at a time across threads.
 */
package cn.sharesdk.socialization.likes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SocializationDao {

	public synchronized static long insertPostId(Context context, String postId) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		ContentValues values = new ContentValues();
		// Stored through replace, so an existing post id is replaced rather than duplicated, and
		// the new row id is returned.
		values.put("post_id", postId);
		
		return dm.replace("socialization", values);
	}
	
	/**
	 * Elements must be Strings. Because post_id is unique, ids already present are rejected by the
	 * plain insert while the rest are committed.
	 */
	public synchronized static void insertPostIds(Context context, HashSet postIds) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		ArrayList inserts = new ArrayList();
		
		Iterator itr = postIds.iterator();
		while(itr.hasNext()) {
			String s = (String) itr.next();
			ContentValues cv = new ContentValues();
			cv.put("post_id", s);
			inserts.add(cv);
		}
		dm.insertAll("socialization", inserts);
	}
	
	public synchronized static boolean containsPostId(Context context, 
			String postId) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		String selections = "post_id= ?";
		String[] selectionArgs = new String[] { postId };
		Cursor cursor = dm.query("socialization", new String[]{"_id"}, selections, selectionArgs, null);
		
		if (cursor == null) {
			return false;
		}
		
		// True when at least one row matches; the cursor is closed before returning.
		boolean exist = cursor.moveToFirst();
		cursor.close();
		cursor=null;
		
		return exist;
	}
	
	public static int countPosts(Context context) {
		return DatabaseManager.getInstance(context).count("socialization");
	}
	
	/**
	 * Collects every stored post id into a new set; a failed query yields an empty set.
	 */
	public synchronized static HashSet getPostIds(Context context) {
		HashSet set = new HashSet();
		
		DatabaseManager dm = DatabaseManager.getInstance(context);
		Cursor cursor = dm.query("socialization", new String[]{"post_id"}, null, null, null);
		
		while (cursor != null && cursor.moveToNext()) {
			String postId = cursor.getString(0);
			set.add(postId);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;
		return set;
	}

}
