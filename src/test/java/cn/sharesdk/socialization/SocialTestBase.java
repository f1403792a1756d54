package cn.sharesdk.socialization;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.likes.DatabaseManager;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import com.mob.tools.FakeActivity;

import commentserver.CommentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh app, framework and comment server stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialTestBase {
	protected Application app;
	protected CommentServer server;
	protected Socialization soc;

	@Before
	public void setUp() throws Exception {
		// Tests that never call start themselves get a server with zero intervals and no filter
		// rules.
		start(0, 0, Map.of());
	}

	/** (Re)starts everything with a server that has these intervals and filter rules. */
	protected void start(int commentInterval, int shareInterval, Map<String, Integer> rules) throws Exception {
		// This runs first so a second start within one test waits for the old worker threads and
		// stops the old server before a new one is made. On the first call the server is still
		// null.
		tearDown();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("share_sdk_socialization_2", 0).edit().clear().commit();
		// These static singletons outlive a Robolectric test. Clearing them keeps the previous
		// test's instances out of this test's app.
		setStatic(SocializationPrefs.class, "instance", null);
		setStatic(DatabaseManager.class, "instance", null);
		// Listeners are static too, and would otherwise carry over between tests.
		Socialization.setCommentListener(null);
		Socialization.setLikeListener(null);
		server = new CommentServer(commentInterval, shareInterval, 1, rules);
		ShareSDK.initSDK(app, "test-app");
		// The server URL must be in prefs before getService, because that call binds the service
		// and the service fetches its config at start.
		SocializationPrefs.getInstance(app).putString("serverUrl", server.getUrl());
		soc = ShareSDK.getService(Socialization.class);
		// the service fetches the server's config and region names once at start
		waitUntil(() -> soc.getRegionlangData() != null);
	}

	/** Lets the worker threads the library started end before the next test's app starts. */
	@After
	public void tearDown() throws InterruptedException {
		// Unnamed threads get default names of the form "Thread-N". The join is up to 5 s for each
		// thread, so the total wait can be longer.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-")) {
				thread.join(5000);
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper, its clock going with real time, until the condition holds, for at most 10 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Advancing the fake clock by 10 ms and then sleeping 10 ms of real time keeps the
			// main looper's clock roughly in step with real time. It also lets worker threads make
			// progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The limit is 10 s of wall time, not of looper time.
		fail("timed out");
	}

	/** Waits until a bar has stored the counts the server gave for this topic. */
	protected void waitForOutline(String topicId) {
		waitUntil(() -> app.getSharedPreferences("share_sdk_socialization_2", 0).contains("like_count_" + topicId));
	}

	/** Shows the page that was last opened through FakeActivity. */
	protected Activity openPage() {
		// This takes the intent off the queue, so each call opens the next activity that was
		// started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(FakeActivity.Host.class, intent).setup().get();
	}

	protected Activity hostActivity(View content) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(content);
		// Runs whatever the views posted while being attached, before the test looks at them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Object owner, String name) {
		try {
			Class<?> c = owner.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return (T) f.get(owner);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only fields declared on c itself are found, with no superclass walk.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The first view under root of this type, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		return find(root, type, view -> true);
	}

	/** The first view under root that shows this text, or null. */
	protected static TextView findText(View root, String text) {
		return find(root, TextView.class, view -> text.contentEquals(view.getText()));
	}

	/**
	 * Depth-first in pre-order, so root itself wins if it matches.
	 */
	private static <T extends View> T find(View root, Class<T> type, Predicate<T> wanted) {
		if (type.isInstance(root) && wanted.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
