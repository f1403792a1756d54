// Stand-in for the host framework's page class (com.mob.tools.FakeActivity): a page hosted by the
// small Activity FakeActivity$Host, which the manifest declares.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;

public class FakeActivity {
	private static final HashMap<Integer, FakeActivity> PENDING = new HashMap<Integer, FakeActivity>();
	private static int nextId;

	protected Activity activity;
	private FakeActivity parent;
	private HashMap<String, Object> result;

	public void onCreate() {
	}

	public void show(Context context, Intent intent) {
		showForResult(context, intent, null);
	}

	/** Starts the host activity for this page; receiver gets the page's result when it finishes. */
	public void showForResult(Context context, Intent intent, FakeActivity receiver) {
		parent = receiver;
		Intent i = intent == null ? new Intent() : intent;
		i.setClass(context, Host.class);
		synchronized (PENDING) {
			PENDING.put(++nextId, this);
			i.putExtra("page", nextId);
		}
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	public FakeActivity getParent() {
		return parent;
	}

	public Context getContext() {
		return activity;
	}

	public void setResult(HashMap<String, Object> res) {
		result = res;
	}

	public void onResult(HashMap<String, Object> data) {
	}

	/** Asked before the page closes; true keeps it open. */
	public boolean onFinish() {
		return false;
	}

	public void finish() {
		if (onFinish()) {
			return;
		}
		if (parent != null && result != null) {
			parent.onResult(result);
		}
		activity.finish();
	}

	/** Gets key presses first; true means handled. */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public static class Host extends Activity {
		private FakeActivity page;

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			synchronized (PENDING) {
				page = PENDING.remove(getIntent().getIntExtra("page", 0));
			}
			if (page == null) {
				finish();
				return;
			}
			page.activity = this;
			page.onCreate();
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (page.onKeyEvent(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				page.finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}
}
