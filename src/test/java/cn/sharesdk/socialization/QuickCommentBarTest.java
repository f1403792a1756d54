/*
 * Checks the quick comment bar's counts and buttons against the server for topic t1, and for t_2
 * to cover underscores. The bar helper sets the topic on a bar in a host activity and waits for
 * the outline before any count is read. A hidden count view reads as empty, meaning zero. The
 * tests cover stored counts for each topic, a like that counts once and is kept on the device, a
 * share through the app's share dialog, and a comment written in the dialog that the input opens.
 */
package cn.sharesdk.socialization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.likes.SocializationDao;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class QuickCommentBarTest extends SocialTestBase {
	private final ArrayList<String> events = new ArrayList<String>();

	private QuickCommentBar bar(String topicId) {
		QuickCommentBar bar = new QuickCommentBar(hostActivity(new View(app)));
		bar.setTopic(topicId, "Topic one", null, null);
		// Waiting for the outline lets the server's counts reach the bar before the test reads
		// them.
		waitForOutline(topicId);
		return bar;
	}

	private static String shown(QuickCommentBar bar, String countView) {
		TextView count = get(bar, countView);
		// A zero count leaves the view hidden, so a hidden view reads as empty.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void barShowsTheTopicCountsAndKeepsThemPerTopic() throws Exception {
		soc.replyTopic(1, "t1", "Topic one", "first!");
		soc.likeTopic("t1", "Topic one");
		QuickCommentBar bar = bar("t1");
		assertEquals("1", shown(bar, "likeCountView"));
		assertEquals("1", shown(bar, "replyCountView"));
		// There are no shares yet, so the share count stays hidden.
		assertEquals("", shown(bar, "shareCountView"));

		// a new bar shows the stored counts of its own topic at once, before the server answers
		QuickCommentBar again = new QuickCommentBar(app);
		// This bar uses the app context and is never added to a view, so its count can only come
		// from the stored outline.
		again.setTopic("t1", "Topic one", null, null);
		assertEquals("1", shown(again, "likeCountView"));
		QuickCommentBar other = new QuickCommentBar(app);
		other.setTopic("t2", "Topic two", null, null);
		// Nothing is stored for t2, so its like count stays hidden.
		assertEquals("", shown(other, "likeCountView"));
	}

	@Test
	public void topicIsLikedOnceAndTheLikeListenerHearsIt() throws Exception {
		Socialization.setLikeListener(new LikeListener() {
			public void onSuccess(String topicId, String topicTitle, String commentId) {
				events.add("liked " + topicId + " " + topicTitle + " " + commentId);
			}

			public void onFail(String topicId, String topicTitle, String commentId, String error) {
				events.add("failed " + error);
			}
		});
		QuickCommentBar bar = bar("t1");
		View like = get(bar, "likeButton");
		like.performClick();
		// The count rises on the tap, before the request returns.
		assertEquals("1", shown(bar, "likeCountView"));
		waitUntil(() -> events.size() == 1);
		// A topic like passes a null comment id.
		assertEquals("liked t1 Topic one null", events.get(0));
		// A second tap on the same bar does not count again.
		like.performClick();
		assertEquals("1", shown(bar, "likeCountView"));

		// the like is kept on the device, so a new bar for the topic does not count it again
		waitUntil(() -> SocializationDao.containsPostId(app, "t1"));
		QuickCommentBar again = bar("t1");
		waitUntil(() -> "1".equals(shown(again, "likeCountView")));
		((View) get(again, "likeButton")).performClick();
		assertEquals("1", shown(again, "likeCountView"));
		assertEquals(1, soc.getTopicOutline("t1").get("likecount"));
		assertEquals(1, events.size());

		// ids and names may hold underscores
		((View) get(bar("t_2"), "likeButton")).performClick();
		waitUntil(() -> events.size() == 2);
		assertEquals("liked t_2 Topic one null", events.get(1));
	}

	@Test
	public void shareFromTheBarIsCountedAndReachesTheAppCallback() throws Exception {
		OnekeyShare share = new OnekeyShare();
		share.setCallback(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				events.add("shared to " + platform.getName());
			}

			public void onError(Platform platform, int action, Throwable t) {
			}

			public void onCancel(Platform platform, int action) {
			}
		});
		QuickCommentBar bar = bar("t1");
		bar.setOnekeyShare(share);
		// This text goes to the share dialog, whose item 0 then picks the first platform.
		bar.setTextToShare("look at this");
		((View) get(bar, "shareButton")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Both the bar's count and the server's outline reach one, and the callback set on the
		// share hears the completion.
		waitUntil(() -> "1".equals(shown(bar, "shareCountView")));
		waitUntil(() -> Integer.valueOf(1).equals(soc.getTopicOutline("t1").get("sharecount")));
		assertEquals("[shared to SinaWeibo]", events.toString());
	}

	@Test
	public void commentWrittenFromTheBarIsPostedAndCounted() throws Exception {
		Socialization.setCommentListener(new CommentListener() {
			public void onSuccess(Comment comment) {
				events.add("posted " + comment.getContent(null) + " by " + comment.getNickName(null));
			}

			public void onFail(Comment comment) {
			}

			public void onError(Throwable error) {
			}
		});
		ShareSDK.getPlatform("SinaWeibo").authorize();
		QuickCommentBar bar = bar("t1");
		((View) get(bar, "commentInput")).performClick();
		Activity page = openPage();
		Object dialog = get(page, "page");
		((EditText) get(dialog, "commentInput")).setText("  nice topic ");
		((View) get(dialog, "replyButton")).performClick();
		waitUntil(page::isFinishing);
		// The bar's reply count and the server both show the new comment, and a toast confirms it.
		assertEquals("1", shown(bar, "replyCountView"));
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals("[posted nice topic by SinaWeibo user]", events.toString());
		assertEquals(1, soc.getTopicOutline("t1").get("comtcount"));
	}
}
