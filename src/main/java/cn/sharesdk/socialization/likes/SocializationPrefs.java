/*
 * Single wrapper around a key-value store opened under share_sdk_socialization, version 2,
 * offering typed get and put calls by key. CommentApi keeps its intervals, timestamps, server
 * address and filter patterns here.
 */
package cn.sharesdk.socialization.likes;

import android.content.Context;

import com.mob.tools.utils.SharePrefrenceHelper;

public class SocializationPrefs {

	private static SocializationPrefs instance;
	private Context context;
	private SharePrefrenceHelper prefs;
	
	private SocializationPrefs(Context context) {
		this.context = context.getApplicationContext();
		
		prefs = new SharePrefrenceHelper(this.context);
		prefs.open("share_sdk_socialization", 2);
	}
	
	/**
	 * The first call creates the instance from the application context; later calls return that
	 * instance and ignore their argument.
	 */
	public static SocializationPrefs getInstance(Context context){
		if(instance == null) {
			instance = new SocializationPrefs(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public void putString(String key, String val) {
		prefs.putString(key, val);
	}
	
	public String getString(String key){
		return prefs.getString(key);
	}
	
	public void putBoolean(String key, Boolean var) {
		prefs.putBoolean(key, var);
	}
	
	public boolean getBoolean(String key) {
		return prefs.getBoolean(key);
	}
	
	public void putLong(String key, Long val) {
		prefs.putLong(key, val);
	}
	
	public long getLong(String key){
		return prefs.getLong(key);
	}

	public void putInt(String key, int val) {
		prefs.putInt(key, val);
	}
	
	public int getInt(String key){
		return prefs.getInt(key);
	}
	
	public void setPlatId(int platId){
		prefs.putInt("platID",platId);
	}
	
	public Integer getPlatId() {
		// Read from the platID key and boxed on return.
		return prefs.getInt("platID");
	}
	
	/**
	 * Untyped access for values that have no typed method of their own.
	 */
	public Object getObject(String key){
		return prefs.get(key);
	}
	
	public void putObject(String key, Object val){
		prefs.put(key, val);
	}
}
