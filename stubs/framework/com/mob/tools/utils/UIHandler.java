// Stand-in for the host framework's UI message helper (com.mob.tools.utils.UIHandler): runs
// callback.handleMessage(msg) on the main looper.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	private static Handler handler(Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback);
	}

	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		return handler(callback).sendMessage(msg);
	}

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		return handler(callback).sendEmptyMessage(what);
	}

	public static boolean sendMessageDelayed(Message msg, long delayMillis, Handler.Callback callback) {
		return handler(callback).sendMessageDelayed(msg, delayMillis);
	}
}
