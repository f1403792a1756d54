/*
 * Drives the comment dialog and the account choice page under Robolectric, checking what a user
 * sees and what reaches the server. Each test opens the dialog for topic t1, types into its input
 * and taps send. It then checks the toasts, whether the page finished, the topic's comment count
 * on the server and the events the listeners record. The cases cover local refusals, a block by
 * the server, posting with no account, picking between signed-in accounts, and platforms defined
 * by the app.
 */
package cn.sharesdk.socialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.component.AccountSelectActivity;
import cn.sharesdk.socialization.component.CommentDialog;
import cn.sharesdk.socialization.component.RegexFilterItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentDialogTest extends SocialTestBase {
	/**
	 * Outcomes are kept in the order the listeners fire and compared as a whole through toString.
	 */
	private final ArrayList<String> events = new ArrayList<String>();

	/**
	 * The dialog is shown from the app context with no parent; openPage returns the page it
	 * opened, whose inner page object holds the input and the buttons.
	 */
	private Activity openDialog(CommentFilter filter) {
		CommentDialog dialog = new CommentDialog();
		dialog.setTopic("t1", "Topic one");
		dialog.setCommentFilter(filter);
		dialog.show(app, null);
		return openPage();
	}

	/**
	 * Fills the dialog's input and taps its send button as a user would; results arrive later, so
	 * callers wait on events or on isFinishing.
	 */
	private static void send(Activity page, String text) {
		Object dialog = get(page, "page");
		((EditText) get(dialog, "commentInput")).setText(text);
		((View) get(dialog, "replyButton")).performClick();
	}

	/**
	 * Reads the label inside the account view: the chosen account's nickname or the not-signed-in
	 * text.
	 */
	private static String account(Activity page) {
		View accountView = get(get(page, "page"), "accountView");
		return find(accountView, android.widget.TextView.class).getText().toString();
	}

	private void listen() {
		Socialization.setCommentListener(new CommentListener() {
			public void onSuccess(Comment comment) {
				events.add("posted");
			}

			public void onFail(Comment comment) {
				events.add("blocked " + comment.getFilterCode());
			}

			public void onError(Throwable error) {
				events.add("error");
			}
		});
	}

	@Test
	public void emptyTooLongAndFilteredCommentsAreRefusedAndA140CommentIsPosted() throws Exception {
		ShareSDK.getPlatform("SinaWeibo").authorize();
		RegexFilterItem spam = new RegexFilterItem();
		spam.addPattern("spam");
		spam.addCode(5);
		Activity page = openDialog(new CommentFilter.Builder().append(spam).build());
		// Text of spaces only counts as empty.
		send(page, "   ");
		assertEquals("Please write something first", ShadowToast.getTextOfLatestToast());
		// 141 Chinese characters are one over the limit, while 140 pairs of ASCII letters later
		// weigh exactly 140 and are accepted.
		send(page, "中".repeat(141));
		assertEquals("A comment can be at most 140 characters", ShadowToast.getTextOfLatestToast());
		// The regex item matches "spam" anywhere in the text and carries code 5, but here the
		// dialog only shows a toast: the page stays open and nothing is posted.
		send(page, "buy spam now");
		assertEquals("This comment is not allowed", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertEquals(0, soc.getTopicOutline("t1").get("comtcount"));

		// a share target tapped before sign-in is shared to once sign-in completes
		Platform tencent = ShareSDK.getPlatform("TencentWeibo");
		((View) page.getWindow().getDecorView().findViewWithTag(tencent)).performClick();
		// The listener only has to be in place before the post, since the share to the tapped
		// target comes after it; a single "shared to" event shows the tap was kept.
		tencent.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				events.add("shared to " + platform.getName());
			}

			public void onError(Platform platform, int action, Throwable t) {
			}

			public void onCancel(Platform platform, int action) {
			}
		});

		// two ASCII characters weigh as one Chinese character
		send(page, "ab".repeat(140));
		// A successful post closes the dialog, so isFinishing marks the end of the send.
		waitUntil(page::isFinishing);
		assertEquals(1, soc.getTopicOutline("t1").get("comtcount"));
		assertEquals("[shared to TencentWeibo]", events.toString());
	}

	@Test
	public void commentBlockedByTheServerGoesToTheListenerWithItsCode() throws Exception {
		// The server is started with a rule that blocks text containing "spam" with code 7.
		start(0, 0, Map.of("spam", 7));
		listen();
		ShareSDK.getPlatform("SinaWeibo").authorize();
		Activity page = openDialog(null);
		send(page, "cheap spam");
		// No local filter is set, so the block has to come from the server, and onFail receives
		// the server's code.
		waitUntil(() -> events.size() == 1);
		assertEquals("[blocked 7]", events.toString());
		assertFalse(page.isFinishing());
		assertEquals(0, soc.getTopicOutline("t1").get("comtcount"));
	}

	@Test
	public void withoutAnAccountTheAccountChoiceOpensAndTheChosenAccountPosts() throws Exception {
		listen();
		// With no authorized platform, the first send opens the account choice instead of posting.
		Activity page = openDialog(null);
		assertEquals("Not signed in", account(page));
		send(page, "hello");
		Activity choice = openPage();
		ListView platforms = find(choice.getWindow().getDecorView(), ListView.class);
		assertNotNull(findText(platforms, "Sina Weibo"));
		assertNotNull(findText(platforms, "Bind account"));
		// Picking the first platform authorizes it, closes the choice and fills the dialog's
		// account label, but posts nothing.
		platforms.performItemClick(null, 0, 0);
		waitUntil(choice::isFinishing);
		assertEquals("SinaWeibo user", account(page));
		assertEquals(0, soc.getTopicOutline("t1").get("comtcount"));

		// Only this second send posts, so exactly one "posted" event appears.
		send(page, "hello");
		waitUntil(page::isFinishing);
		assertEquals("[posted]", events.toString());
	}

	@Test
	public void accountPanelOffersTheSignedInAccountsAndRemembersTheChoice() throws Exception {
		ShareSDK.getPlatform("SinaWeibo").authorize();
		ShareSDK.getPlatform("TencentWeibo").authorize();
		// two signed-in accounts and no earlier choice: the user has to pick one
		Activity page = openDialog(null);
		assertEquals("Not signed in", account(page));
		((View) get(get(page, "page"), "accountView")).performClick();
		View panel = get(get(page, "page"), "accountPanel");
		assertNotNull(findText(panel, "Another account…"));
		((View) findText(panel, "TencentWeibo user").getParent()).performClick();
		assertEquals("TencentWeibo user", account(page));

		// A fresh dialog starts on the account picked earlier, so the choice is stored and not
		// held by the first dialog.
		assertEquals("TencentWeibo user", account(openDialog(null)));
	}

	@Test
	public void appPlatformIsListedAndAuthorizedThroughTheApp() throws Exception {
		// Creating this subclass is enough for the platform to appear in the account list, and the
		// user that doAuthorize returns supplies the nickname used on later posts.
		new SocializationCustomPlatform(app) {
			protected String getName() {
				return "MyForum";
			}

			protected int getLogo() {
				return ResHelper.getBitmapRes(app, "ssdk_social_cl_default_icon");
			}

			protected boolean checkAuthorize(int appId) {
				return false;
			}

			protected UserBrief doAuthorize() {
				UserBrief user = new UserBrief();
				user.userId = "u1";
				user.userNickname = "Forum Fan";
				user.userGender = UserGender.Female;
				return user;
			}
		};
		HashMap<String, Object> chosen = new HashMap<String, Object>();
		// showForResult reports the pick through onResult, with the chosen platform under the
		// "platform" key.
		new AccountSelectActivity().showForResult(app, null, new FakeActivity() {
			public void onResult(HashMap<String, Object> data) {
				chosen.putAll(data);
			}
		});
		Activity choice = openPage();
		ListView platforms = find(choice.getWindow().getDecorView(), ListView.class);
		assertNotNull(findText(platforms, "MyForum"));
		platforms.performItemClick(null, 2, 2);
		waitUntil(choice::isFinishing);
		Platform forum = (Platform) chosen.get("platform");
		assertEquals("MyForum", forum.getName());

		// Posting under this platform's id carries the nickname that doAuthorize gave.
		Comment posted = soc.replyTopic(ShareSDK.platformNameToId("MyForum"), "t1", "Topic one", "hi");
		assertEquals("Forum Fan", posted.getNickName(app));

		// an app platform that gives no nickname fails, and the choice stays open
		new SocializationCustomPlatform(app) {
			protected String getName() {
				return "NoName";
			}

			protected int getLogo() {
				return 0;
			}

			protected boolean checkAuthorize(int appId) {
				return false;
			}

			// This user has an id but no nickname, so choosing it fails: a toast shows, the page
			// stays open and no nickname is stored.
			protected UserBrief doAuthorize() {
				UserBrief user = new UserBrief();
				user.userId = "u2";
				return user;
			}
		};
		new AccountSelectActivity().show(app, null);
		Activity second = openPage();
		find(second.getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
		waitUntil(() -> "Authorization failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
		assertNull(ShareSDK.getPlatform("NoName").getDb().get("nickname"));
	}
}
