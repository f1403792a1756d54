/*
 * Checks the Socialization service end to end against the local CommentServer that SocialTestBase
 * starts fresh before each test. Tests that need other comment or share intervals, or server
 * filter rules, call start again to rebuild the server and service. Most tests post through the
 * service, then read back counts, lists and errors; several stop the server partway to show what
 * the device keeps and answers without it.
 */
package cn.sharesdk.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.component.CommentListCache;
import cn.sharesdk.socialization.component.RegexFilterItem;
import cn.sharesdk.socialization.component.ReplyTooFrequentlyException;
import cn.sharesdk.socialization.component.ShareTooFrequentlyException;
import cn.sharesdk.socialization.likes.SocializationDao;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SocializationTest extends SocialTestBase {

	@Test
	public void timeToStrNamesFourRanges() {
		long now = System.currentTimeMillis();
		// The start time is taken once, so each offset sits well inside its range. 60 s gives
		// "Just now", and 630 s (10.5 min) is cut down to 10 minutes.
		assertEquals("Just now", soc.timeToStr(now - 60_000));
		assertEquals("10 minutes ago", soc.timeToStr(now - 630_000));
		// 5,400 s is 1.5 h and gives "1 hour ago"; 11,000 s is about 3.06 h and gives "3 hours
		// ago".
		assertEquals("1 hour ago", soc.timeToStr(now - 5_400_000));
		assertEquals("3 hours ago", soc.timeToStr(now - 11_000_000));
		// Two days back falls outside the relative ranges, so the day is written as a date.
		long before = now - 2 * 86_400_000;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(before)), soc.timeToStr(before));
	}

	@Test
	public void repliesKeepTheirFloorsAndListsArePagedByNextId() throws Exception {
		// Signing in gives the account the nickname "SinaWeibo user", which the comment then
		// shows; SinaWeibo is platform id 1, the first in the list.
		ShareSDK.getPlatform("SinaWeibo").authorize();
		Comment root = soc.replyTopic(1, "t1", "Topic one", "root");
		assertEquals(1, root.getStatus());
		assertEquals("SinaWeibo user", root.getNickName(app));
		Comment reply = soc.replyComment(1, "t1", "Topic one", root.getId(), "reply");
		assertEquals("[" + root.getId() + "]", reply.getFloors().toString());
		for (int i = 0; i < 15; i++) {
			soc.replyTopic(1, "t1", "Topic one", "more " + i);
		}
		// The count is 17: the root, its reply and 15 more.
		assertEquals(17, soc.getTopicOutline("t1").get("comtcount"));

		ArrayList<Comment> list = new ArrayList<Comment>();
		// A first page has 15 comments and returns the id from which the next page starts.
		String next = soc.getCommentList("t1", null, "0", list);
		assertEquals(15, list.size());
		// Listed comments are deficient until getCommentDetails fills them in.
		assertTrue(list.get(0).isDeficient());
		// The second page adds the last 2 comments, and the empty next id means no pages are left.
		assertEquals("", soc.getCommentList("t1", next, "0", list));
		assertEquals(17, list.size());
		// The list is newest first, so index 15 holds the reply and index 16 the root.
		assertEquals("[" + root.getId() + "]", list.get(15).getFloors().toString());

		assertTrue(soc.getCommentDetails("t1", list));
		assertEquals("reply", list.get(15).getContent(app));
		assertEquals("美国", list.get(16).getRegion());

		// With the server stopped, a page fetch gives back the id it was given, and a details
		// fetch reports false.
		server.stop();
		assertEquals(next, soc.getCommentList("t1", next, "0", new ArrayList<Comment>()));
		assertFalse(soc.getCommentDetails("t1", list));
	}

	@Test
	public void likesCountOncePerDeviceAndComeBackInTheLikeList() throws Exception {
		Comment comment = soc.replyTopic(0, "t1", "Topic one", "like me");
		// The second like of the same topic from this device is refused with status 400.
		assertEquals(200, new JSONObject(soc.likeTopic("t1", "Topic one")).getInt("status"));
		assertEquals(400, new JSONObject(soc.likeTopic("t1", "Topic one")).getInt("status"));
		assertEquals(200, new JSONObject(soc.likeComment("t1", "Topic one", comment.getId())).getInt("status"));
		// Liking the comment does not raise the topic's likecount.
		assertEquals(1, soc.getTopicOutline("t1").get("likecount"));

		// The like list holds both liked ids, the topic and the comment.
		assertEquals(2, soc.getLikeList("t1").size());
		// another topic's list is fetched, not taken from the first one's
		soc.likeTopic("t2", "Topic two");
		assertTrue(soc.getLikeList("t2").contains("t2"));
		assertTrue(SocializationDao.containsPostId(app, "t1"));
		assertTrue(SocializationDao.containsPostId(app, comment.getId()));
	}

	@Test
	public void tooFrequentRepliesAndSharesAreRefused() throws Exception {
		// Both intervals are 60 s, so a second post right away falls inside the wait.
		start(60_000, 60_000, Map.of());
		soc.replyTopic(0, "t1", "Topic one", "first");
		assertThrows(ReplyTooFrequentlyException.class, () -> soc.replyTopic(0, "t1", "Topic one", "second"));

		Platform.ShareParams params = new Platform.ShareParams();
		params.setText("look");
		HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("id", "post-1");
		soc.shareTopic(1, "t1", "Topic one", params, answer);
		assertThrows(ShareTooFrequentlyException.class,
				() -> soc.shareTopic(1, "t1", "Topic one", params, answer));
		// the wait is kept per platform
		soc.shareComment(2, "t1", "Topic one", "1000", params, answer);
		// sharecount is 2 because the refused share is not counted; comtcount is 1 for the same
		// reason.
		assertEquals(2, soc.getTopicOutline("t1").get("sharecount"));
		assertEquals(1, soc.getTopicOutline("t1").get("comtcount"));
	}

	@Test
	public void serverFilterRulesAreFetchedAndApplyOnTheDevice() throws Exception {
		LinkedHashMap<String, Integer> rules = new LinkedHashMap<String, Integer>();
		rules.put("bad\\s*word", 3);
		rules.put("spam", 7);
		start(0, 0, rules);
		// The rules are fetched while the server runs, so after it stops they still apply on the
		// device.
		soc.getReplyFilterConf();
		server.stop();
		Comment blocked = soc.replyTopic(0, "t1", "Topic one", "more spam");
		// Status -1 marks a reply blocked on the device. Its filter code is that of the matching
		// rule, 7 for "spam".
		assertEquals(-1, blocked.getStatus());
		assertEquals(7, blocked.getFilterCode());
		// "bad\s*word" also matches the two spaces in "a bad  word", so the reply gets code 3.
		assertEquals(3, soc.replyTopic(0, "t1", "Topic one", "a bad  word").getFilterCode());
		// The region names fetched at start stay available with the server stopped.
		assertEquals("United States", soc.getRegionlangData().getJSONObject(0).getString("美国"));
	}

	@Test
	public void appFilterAnswersTheCodeOfTheFirstMatchingItem() {
		RegexFilterItem links = new RegexFilterItem();
		links.addPattern("http://");
		links.addPattern("www\\.");
		links.addCode(11);
		links.addCode(12);
		RegexFilterItem words = new RegexFilterItem();
		words.addPattern("spam");
		words.addCode(20);
		CommentFilter filter = new CommentFilter.Builder().append(links).append(words).build();
		assertFalse(filter.filter("a fine comment"));
		// The links item comes first and matches through its second pattern, so the answer is its
		// second code, 12, not 20.
		assertTrue(filter.filter("spam at www.example.com"));
		assertEquals(12, filter.getFilterCode());
		assertTrue(filter.filter("just spam"));
		assertEquals(20, filter.getFilterCode());
	}

	@Test
	public void commentCacheFetchesWhenEmptyAndKeepsTopicsApart() throws Exception {
		soc.replyTopic(0, "t1", "Topic one", "one");
		soc.replyTopic(0, "t1", "Topic one", "two");
		CommentListCache first = new CommentListCache(app, "t1");
		// loadCache is false when nothing has been stored yet; getHotComments then fetches from
		// the server.
		assertFalse(first.loadCache());
		ArrayList<?> hot = first.getHotComments(0, 10);
		assertEquals("two", ((Comment) hot.get(0)).getContent(app));

		CommentListCache other = new CommentListCache(app, "t2");
		assertFalse(other.loadCache());
		// A topic with no comments gives an empty page, not t1's comments.
		assertEquals(0, other.getHotComments(0, 10).size());

		// a page that takes three fetches of 15 is served whole
		for (int i = 0; i < 31; i++) {
			soc.replyTopic(0, "t3", "Topic three", "c" + i);
		}
		// At 15 per fetch, 31 comments take fetches of 15, 15 and 1.
		assertEquals(31, new CommentListCache(app, "t3").getNewComments(0, 31).size());

		// what was fetched is kept for the next time the topic's list is opened
		server.stop();
		CommentListCache again = new CommentListCache(app, "t1");
		// With the server stopped, the comments stored earlier for t1 are loaded.
		assertTrue(again.loadCache());
		assertEquals(2, again.getHotComments(0, 10).size());
	}

	@Test
	public void serverConfigIsFetchedOnlyWhenItIsDue() throws Exception {
		SocializationPrefs prefs = SocializationPrefs.getInstance(app);
		// The first start put the next config fetch more than an hour ahead.
		assertTrue(prefs.getLong("upconftime") > System.currentTimeMillis() + 3_600_000);
		prefs.putInt("cmtinterval", 12345);
		ShareSDK.initSDK(app, "test-app");
		ShareSDK.getService(Socialization.class);
		// The wait gives a config fetch time to run. The changed cmtinterval surviving it shows
		// that none was made, since the fetch was not yet due.
		Thread.sleep(500);
		assertEquals(12345, prefs.getInt("cmtinterval"));
	}
}
