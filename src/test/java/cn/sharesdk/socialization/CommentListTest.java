/*
 * Exercises the comment list under Robolectric, both on the list page opened from a bar's reply
 * button and as a CommentListView hosted directly. Comments are posted through the service first.
 * The tests then watch the adapter's row count and its comments list, tap rows and popups, and
 * compare the results with what the server reports. The adapter's count includes two rows before
 * the first comment, which sits at position 2, plus a loading row while more pages exist. So ten
 * shown comments count as 13, and an empty list counts as 2.
 */
package cn.sharesdk.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.component.CommentCallback;
import cn.sharesdk.socialization.component.CommentListView;
import cn.sharesdk.socialization.likes.SocializationDao;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentListTest extends SocialTestBase {
	private final ArrayList<String> events = new ArrayList<String>();
	private Activity listPage;

	/**
	 * Authorizes one account and posts in order, so every comment has the same author and "comment
	 * N" is the Nth, the newest last.
	 */
	private ArrayList<Comment> post(int count) {
		ShareSDK.getPlatform("SinaWeibo").authorize();
		ArrayList<Comment> posted = new ArrayList<Comment>();
		for (int i = 1; i <= count; i++) {
			posted.add(soc.replyTopic(1, "t1", "Topic one", "comment " + i));
		}
		return posted;
	}

	/** Opens the comment list page from a bar's reply button, as a user does. */
	private CommentCallback openList(OnekeyShare share) {
		// The bar sits in a host activity so that its reply button can start the list page.
		QuickCommentBar bar = new QuickCommentBar(hostActivity(new View(app)));
		bar.setTopic("t1", "Topic one", null, null);
		bar.setOnekeyShare(share);
		((View) get(bar, "replyButton")).performClick();
		listPage = openPage();
		CommentCallback adapter = get(get(get(listPage, "page"), "listView"), "adapter");
		// A count above two means at least one comment has arrived.
		waitUntil(() -> adapter.getCount() > 2);
		return adapter;
	}

	private static ArrayList<String> contents(CommentCallback adapter) {
		ArrayList<String> contents = new ArrayList<String>();
		for (Object comment : (ArrayList<?>) get(adapter, "comments")) {
			contents.add(((Comment) comment).getContent(null));
		}
		return contents;
	}

	/** The row the list shows at this position. */
	private static View row(CommentCallback adapter, int position) {
		ListView list = adapter.getListView();
		// Only on-screen rows exist as children, so the index is shifted by the first visible
		// position, after waiting for layout to reach that row.
		waitUntil(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Shows the loading row, which asks for the next page. */
	private static void loadNextPage(CommentCallback adapter, int expectedCount) {
		// Selecting the last row scrolls the loading row into view, which starts the next fetch.
		adapter.getListView().setSelection(adapter.getCount() - 1);
		waitUntil(() -> adapter.getCount() == expectedCount);
	}

	/** Taps the new tab and waits for its first page, which starts a new list. */
	private static void selectNewTab(CommentCallback adapter) {
		// A new first page replaces the comments list object, so waiting for a different reference
		// tells the new page from the old one.
		Object shown = get(adapter, "comments");
		((View) get(get(adapter, "sortBar"), "newTab")).performClick();
		waitUntil(() -> get(adapter, "comments") != shown);
	}

	@Test
	public void listPageShowsHotAndNewCommentsPageByPage() throws Exception {
		ArrayList<Comment> posted = post(12);
		// Liking comment 3 puts it first on the hot tab; the unliked rest fall back to newest
		// first.
		soc.likeComment("t1", "Topic one", posted.get(2).getId());
		CommentCallback adapter = openList(null);
		// hot: most liked first, then newest; 10 a page and a loading row while more exist, be
		// they on the server or left in the cache from a fetch of 15
		assertEquals(13, adapter.getCount());
		assertEquals("comment 3", contents(adapter).get(0));
		assertEquals("comment 12", contents(adapter).get(1));
		View first = row(adapter, 2);
		assertNotNull(findText(first, "SinaWeibo user"));
		assertNotNull(findText(first, "Just now"));
		assertNotNull(findText(first, "United States"));
		// 12 comments plus the two rows and no loading row make 14, and the set size shows that no
		// comment repeats across pages.
		loadNextPage(adapter, 14);
		assertEquals(12, new HashSet<String>(contents(adapter)).size());

		// the new tab starts again from its first page
		for (int i = 13; i <= 17; i++) {
			soc.replyTopic(1, "t1", "Topic one", "comment " + i);
		}
		selectNewTab(adapter);
		assertEquals(13, adapter.getCount());
		loadNextPage(adapter, 19);
		assertEquals("comment 1", contents(adapter).get(16));
		assertEquals(17, new HashSet<String>(contents(adapter)).size());

		// The bar's back button finishes the list page.
		find(listPage.getWindow().getDecorView(), QuickCommentBar.class).getBackButton().performClick();
		assertTrue(listPage.isFinishing());
	}

	@Test
	public void pullToRefreshShowsNewRepliesWithLongChainsFolded() throws Exception {
		// Five replies are chained after the list is already shown, each to the one before, so
		// only a refresh can bring them in.
		Comment parent = post(1).get(0);
		CommentCallback adapter = openList(null);
		assertEquals("[comment 1]", contents(adapter).toString());
		for (int i = 1; i <= 5; i++) {
			parent = soc.replyComment(1, "t1", "Topic one", parent.getId(), "reply " + i);
		}

		CommentListView list = (CommentListView) adapter.getParent();
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 down to y 700 and then a release pulls the list down to refresh it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 700, 0));
		// Six comments plus two rows make 8, with the newest reply first.
		waitUntil(() -> adapter.getCount() == 8);
		assertEquals("reply 5", contents(adapter).get(0));
		// The last refresh time is stored per topic, under a key ending in the topic id.
		assertTrue(SocializationPrefs.getInstance(app).getLong("last_ref_time_t1") > 0);

		// five floors: the first three, the row that unfolds the rest, and the last
		ViewGroup floors = get(row(adapter, 2), "floorsLayout");
		// Reply 5 has five ancestors, comment 1 and replies 1 to 4, so its floors are folded.
		assertEquals(5, floors.getChildCount());
		assertNotNull(findText(floors.getChildAt(0), "comment 1"));
		TextView unfold = findText(floors.getChildAt(3), "Tap to show hidden replies");
		assertNotNull(findText(floors.getChildAt(4), "reply 4"));
		((View) unfold.getParent()).performClick();
		// Unfolding swaps the fold row for the hidden reply, so the count stays five and reply 3
		// takes its place.
		assertEquals(5, floors.getChildCount());
		assertNotNull(findText(floors.getChildAt(3), "reply 3"));
	}

	@Test
	public void commentIsLikedOnceFromTheList() throws Exception {
		Socialization.setLikeListener(new LikeListener() {
			public void onSuccess(String topicId, String topicTitle, String commentId) {
				events.add(topicId + " " + topicTitle + " " + commentId);
			}

			public void onFail(String topicId, String topicTitle, String commentId, String error) {
				events.add("failed");
			}
		});
		String id = post(1).get(0).getId();
		CommentCallback adapter = openList(null);
		((View) get(row(adapter, 2), "likeView")).performClick();
		assertEquals("1", ((TextView) get(row(adapter, 2), "likeView")).getText().toString());
		// The like is stored on the device by comment id; waiting for it marks the end of the
		// request.
		waitUntil(() -> SocializationDao.containsPostId(app, id));
		assertEquals("[t1 Topic one " + id + "]", events.toString());
		((View) get(row(adapter, 2), "likeView")).performClick();
		assertEquals("1", ((TextView) get(row(adapter, 2), "likeView")).getText().toString());

		ArrayList<Comment> fromServer = new ArrayList<Comment>();
		// Reading the list back from the server checks the stored like count, not just the row's
		// text.
		soc.getCommentList("t1", null, "1", fromServer);
		assertEquals(1, fromServer.get(0).getLikeCount());
	}

	@Test
	public void commentPopupCopiesSharesAndReplies() throws Exception {
		String id = post(1).get(0).getId();
		CommentCallback adapter = openList(new OnekeyShare());
		// The popup is the adapter's reply bar, which a tap on a comment row shows.
		View popup = get(adapter, "replyBar");
		row(adapter, 2).performClick();
		assertTrue(popup.isShown());
		// back closes the popup before the page
		listPage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShown());
		assertFalse(listPage.isFinishing());

		row(adapter, 2).performClick();
		((View) get(popup, "copyView")).performClick();
		// Copy puts the comment text on the system clipboard, shows a toast and hides the popup.
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("comment 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isShown());

		row(adapter, 2).performClick();
		((View) get(popup, "shareView")).performClick();
		// Item 0 of the share dialog picks the first platform, and the share is counted on the
		// topic.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> Integer.valueOf(1).equals(soc.getTopicOutline("t1").get("sharecount")));

		// The new tab is used so that the reply, as the newest comment, comes first.
		selectNewTab(adapter);
		row(adapter, 2).performClick();
		((View) get(popup, "replyView")).performClick();
		Activity dialog = openPage();
		EditText input = get(get(dialog, "page"), "commentInput");
		// The reply dialog's hint names the author of the comment being answered.
		assertEquals("Reply to SinaWeibo user", input.getHint().toString());
		input.setText("me too");
		((View) get(get(dialog, "page"), "replyButton")).performClick();
		waitUntil(() -> "me too".equals(contents(adapter).get(0)));
		// The reply's floors hold just the id of the comment it answers, and the topic now has two
		// comments.
		assertEquals("[" + id + "]", adapter.getComment(2).getFloors().toString());
		assertEquals(2, soc.getTopicOutline("t1").get("comtcount"));
	}

	@Test
	public void commentListViewLoadsPagesOnTapPublishesAndReleases() throws Exception {
		Activity activity = hostActivity(new View(app));
		CommentListView list = new CommentListView(activity);
		activity.setContentView(list);
		list.setContentInfo("t1", "Topic one", null, null);
		// With auto loading off, a loading row kept in view for a second fetches nothing; only a
		// tap on it loads the next page.
		list.setAutoLoadMore(false);
		CommentCallback adapter = get(list, "adapter");
		list.loadComments();
		waitUntil(() -> adapter.getCount() == 2);
		// An empty topic shows only the two rows, with the empty view visible.
		assertEquals(View.VISIBLE, ((View) get(adapter, "emptyView")).getVisibility());

		post(17);
		list.reloadComments();
		// 17 comments: a first page of ten plus two rows and the loading row.
		waitUntil(() -> adapter.getCount() == 13);
		assertTrue(list.hasMore());
		adapter.getListView().setSelection(12);
		View loadingRow = row(adapter, 12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(13, adapter.getCount());
		loadingRow.performClick();
		waitUntil(() -> adapter.getCount() == 19);
		assertFalse(list.hasMore());

		Socialization.setCommentListener(new CommentListener() {
			public void onSuccess(Comment comment) {
				events.add("posted " + comment.getContent(null));
			}

			public void onFail(Comment comment) {
			}

			public void onError(Throwable error) {
			}
		});
		// publish posts through the service and reports to the comment listener, and the new tab
		// then lists the comment first.
		list.publish("fresh news", "t1", "Topic one", null);
		waitUntil(() -> events.size() == 1);
		selectNewTab(adapter);
		assertEquals("fresh news", contents(adapter).get(0));

		// This comment is added without the server, and the data source then finds it by its id.
		Comment local = new Comment();
		local.setId("local-1");
		local.setStatus(1);
		local.setContent("kept here");
		local.addFloor("not-cached");
		list.addComment(local);
		assertEquals("kept here", adapter.getDataSource().getComment("local-1").getContent(null));
		// its floor quotes a comment the list does not hold: tapping it does nothing
		list.loadComments();
		// Reloading keeps the locally added comment at the top.
		waitUntil(() -> "kept here".equals(contents(adapter).get(0)));
		((ViewGroup) get(row(adapter, 2), "floorsLayout")).getChildAt(0).performClick();
		assertFalse(adapter.isReplyBarShown());

		// release ends the adapter's worker thread, and the join gives it two seconds to stop.
		list.release();
		Thread worker = get(adapter, "worker");
		worker.join(2000);
		assertFalse(worker.isAlive());
	}
}
