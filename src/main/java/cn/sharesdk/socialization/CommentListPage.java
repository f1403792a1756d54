/*
 * Builds a page that stacks a comment list above a quick comment bar, both for the same topic.
 * Call every setter before onCreate, because onCreate copies the topic, filter, share dialog and
 * account flag into the bar and the list once and never reads them again. The bar's back button
 * finishes the page, and finishing releases the list.
 */
package cn.sharesdk.socialization;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.component.CommentListView;

import com.mob.tools.FakeActivity;

/** 评论列表页：上方为主题的评论列表，下方为同一主题的快捷评论栏 */
public class CommentListPage extends FakeActivity {
	private String topicId;
	private String topicName;
	private String topicUrl;
	private String topicExtra;
	private CommentFilter commentFilter;
	private OnekeyShare oneKeyShare;
	/**
	 * Defaults to true, and it also decides whether the list lets the user comment.
	 */
	private boolean authedAccountChangeable = true;
	private CommentListView listView;

	public void setTopic(String id, String name, String url, String extra) {
		topicId = id;
		topicName = name;
		topicUrl = url;
		topicExtra = extra;
	}

	public void setCommentFilter(CommentFilter commentFilter) {
		this.commentFilter = commentFilter;
	}

	public void setOnekeyShare(OnekeyShare oneKeyShare) {
		this.oneKeyShare = oneKeyShare;
	}

	public void setAuthedAccountChangeable(boolean changeable) {
		authedAccountChangeable = changeable;
	}

	public void onCreate() {
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(0xffffffff);
		activity.setContentView(page);

		listView = new CommentListView(activity);
		// Height 0 with weight 1 lets the list fill whatever space the wrap-content bar leaves.
		page.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		QuickCommentBar bar = new QuickCommentBar(activity);
		bar.setTopic(topicId, topicName, topicUrl, topicExtra);
		bar.setCommentFilter(commentFilter);
		bar.setOnekeyShare(oneKeyShare);
		bar.setAuthedAccountChangeable(authedAccountChangeable);
		bar.getBackButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		page.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The list gets only the id and the name; the url and the extra go to the bar alone.
		listView.setContentInfo(topicId, topicName, null, null);
		// The list's comment switch follows the account-changeable flag rather than a setting of
		// its own.
		listView.setCommentEnabled(authedAccountChangeable);
		listView.setFilter(commentFilter);
		listView.setShare(oneKeyShare);
		listView.reloadComments();
	}

	/** Back closes an open reply popup first. */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && listView.isReplyBarShown()) {
			listView.hideReplyBar();
			return true;
		}
		return super.onKeyEvent(keyCode, event);
	}

	public boolean onFinish() {
		// The list is released before the page finishes, so its background work stops with the
		// page.
		listView.release();
		return super.onFinish();
	}
}
