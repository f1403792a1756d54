package cn.sharesdk.socialization;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class QuickCommentBarTest extends SocialTestBase {

	@Test
	public void barShowsTheTopicCountsAndKeepsThemPerTopic() throws Exception {
		soc.replyTopic(1, "t1", "Topic one", "first!");
		soc.likeTopic("t1", "Topic one");
		QuickCommentBar bar = new QuickCommentBar(app);
		hostActivity(bar);
		bar.setTopic("t1", "Topic one", null, null);
		TextView likes = get(bar, "likeCountView");
		TextView replies = get(bar, "replyCountView");
		waitUntil(() -> likes.getVisibility() == View.VISIBLE);
		assertEquals("1", likes.getText().toString());
		assertEquals("1", replies.getText().toString());
		assertEquals(View.GONE, ((View) get(bar, "shareCountView")).getVisibility());
	}
}
