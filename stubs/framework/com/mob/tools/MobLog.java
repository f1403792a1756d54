// Stand-in for the host framework's logger (com.mob.tools.MobLog): writes to android.util.Log.
package com.mob.tools;

import android.util.Log;

public class MobLog {
	private static final MobLog INSTANCE = new MobLog();

	public static MobLog getInstance() {
		return INSTANCE;
	}

	public int w(Throwable t) {
		return Log.w("MobLog", t);
	}

	public int d(Throwable t) {
		return Log.d("MobLog", "", t);
	}
}
