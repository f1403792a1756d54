// Stand-in for the host framework's base of app-made platforms (cn.sharesdk.framework.CustomPlatform):
// authorization goes through the subclass's checkAuthorize and doAuthorize.
package cn.sharesdk.framework;

import android.content.Context;

public abstract class CustomPlatform extends Platform {

	public CustomPlatform(Context context) {
		super(context);
	}

	/** true: already authorized; false: innerAuthorize has been started. */
	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doAuthorize(String[] permissions);

	public abstract boolean isValid();

	public boolean isAuthValid() {
		return isValid();
	}

	public void authorize() {
		if (checkAuthorize(ACTION_AUTHORIZING, null)) {
			afterRegister(ACTION_AUTHORIZING, null);
		}
	}

	protected void innerAuthorize(int action, Object extra) {
		doAuthorize(null);
	}

	protected void afterRegister(int action, Object extra) {
		if (listener != null) {
			listener.onComplete(this, action, userMap());
		}
	}
}
