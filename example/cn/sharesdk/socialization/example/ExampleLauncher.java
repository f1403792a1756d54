package cn.sharesdk.socialization.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.QuickCommentBar;
import cn.sharesdk.socialization.Socialization;

import commentserver.CommentServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the comment server stand-in and ExampleActivity under Robolectric, prints the counts the
 * bar shows, likes and shares through the bar while another user comments, and prints the counts
 * that a new bar then reads from the server. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		CommentServer server = new CommentServer(3000, 3000, 1, Map.of());
		System.out.println("Comment server stand-in at " + server.getUrl());
		QuickCommentBar bar = launch(server);
		print("Bar at start", bar);

		// the bar's children: back, input, then the like, share and reply frames (icon, count)
		((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
		((ViewGroup) bar.getChildAt(3)).getChildAt(0).performClick();
		// Lets the like request and the share dialog's opening run on the main looper before the
		// dialog is read.
		idle(200);
		// Item 0 is the first share target in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Posted through the service rather than the bar, as another user would comment.
		ShareSDK.getService(Socialization.class).replyTopic(0, ExampleActivity.TOPIC_ID, "An example topic",
				"Another user's comment");
		// Gives the like, share and comment requests a second to reach the server before a new bar
		// reads the counts.
		idle(1000);
		System.out.println("Liked and shared through the bar; another user commented.");

		// A second activity and bar read the counts afresh from the same server.
		print("New bar", launch(server));
		server.stop();
	}

	private static QuickCommentBar launch(CommentServer server) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("serverUrl", server.getUrl());
		// setup() runs create, start and resume, so onCreate has already built the bar that is
		// returned.
		return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get().bar;
	}

	/** Prints the bar's counts once they match the server's, or after 5 s. */
	private static void print(String title, QuickCommentBar bar) throws Exception {
		HashMap outline = ShareSDK.getService(Socialization.class).getTopicOutline(ExampleActivity.TOPIC_ID);
		String server = "likes " + outline.get("likecount") + ", shares " + outline.get("sharecount")
				+ ", comments " + outline.get("comtcount");
		String shown = "";
		// At most 50 polls of 100 ms, about 5 s; whatever is shown then is printed, matching or
		// not.
		for (int i = 0; i < 50 && !shown.equals(server); i++) {
			idle(100);
			shown = "likes " + count(bar, 2) + ", shares " + count(bar, 3) + ", comments " + count(bar, 4);
		}
		System.out.println(title + " for topic " + ExampleActivity.TOPIC_ID + " shows: " + shown);
	}

	private static String count(QuickCommentBar bar, int frame) {
		TextView count = (TextView) ((ViewGroup) bar.getChildAt(frame)).getChildAt(1);
		// The bar hides a count view when the count is zero, so a hidden view is read as 0.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
	}

	private static void idle(long millis) throws InterruptedException {
		// Real time has to pass so background threads can post their results; each idle runs what
		// they have posted so far.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle runs anything posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
