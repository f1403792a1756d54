// Stand-in for the host framework's account store of one platform (cn.sharesdk.framework.PlatformDb),
// kept in SharedPreferences per platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private final SharedPreferences prefs;

	public PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("sharesdk_platform_" + platformName, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getUserId() {
		return get("userID");
	}

	public void putUserId(String userId) {
		put("userID", userId);
	}

	public String getUserName() {
		return get("nickname");
	}

	public String getUserIcon() {
		return get("icon");
	}

	public String getUserGender() {
		return get("gender");
	}

	void removeAccount() {
		prefs.edit().clear().commit();
	}
}
