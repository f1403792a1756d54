// Stand-in for the host framework's social platform (cn.sharesdk.framework.Platform). The sign-in
// and posting services behind a platform are not rebuilt: authorize signs in a local account and
// share answers onComplete with a new post id.
package cn.sharesdk.framework;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	protected PlatformDb db;
	protected PlatformActionListener listener;

	public Platform(Context context) {
		db = new PlatformDb(context, getName());
	}

	public abstract String getName();

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return !TextUtils.isEmpty(db.getUserId());
	}

	public void removeAccount(boolean removeCookie) {
		db.removeAccount();
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/** Signs in a local account named after the platform. */
	public void authorize() {
		db.putUserId("local-" + getName());
		db.put("nickname", getName() + " user");
		db.put("name", getName() + " user");
		if (listener != null) {
			listener.onComplete(this, ACTION_AUTHORIZING, userMap());
		}
	}

	protected HashMap<String, Object> userMap() {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", db.getUserId());
		user.put("nickname", db.getUserName());
		user.put("icon", db.getUserIcon());
		user.put("gender", db.getUserGender());
		return user;
	}

	/** Posts nothing anywhere: answers onComplete with a new post id. */
	public void share(ShareParams params) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", UUID.randomUUID().toString());
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}

	public static class ShareParams {
		private String text;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
