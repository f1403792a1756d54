/*
 * Wraps a pull-to-refresh list whose CommentCallback adapter holds all comment state, so the
 * public methods here forward to that adapter. Every constructor calls init, which creates and
 * attaches the adapter before any other method can run. loadComments reads the first page from the
 * adapter's cache and posts it to the adapter as a message with what set to 1.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.Comment;
import cn.sharesdk.socialization.CommentFilter;

import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.UIHandler;

/** 本类封装了以一个评论列表视图的所有操作 */
public class CommentListView extends PullToRequestView {
	private CommentCallback adapter;

	public CommentListView(Context context) {
		super(context);
		init(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		adapter = new CommentCallback(this);
		setAdapter(adapter);
	}

	/** 设置是否需要自动加载下一页。true为需要自动加载下一页，false为需要手动加载下一页 */
	public void setAutoLoadMore(boolean autoLoadMore) {
		adapter.setAutoLoadMore(autoLoadMore);
	}

	/** 设置一个快速分享用的对象 */
	public void setShare(OnekeyShare share) {
		adapter.setOneKeyShare(share);
	}

	/** 设置评论的过滤器 */
	public void setFilter(CommentFilter filter) {
		adapter.setFilter(filter);
	}

	/** 发布一条评论到指定的主题 */
	public void publish(String content, String topicId, String topicTitle,
			String topicUrl) {
		// The text and topic are stored first because publish() itself takes no arguments.
		adapter.setPublishInfo(content, topicId, topicTitle, topicUrl);
		adapter.publish();
	}

	/** 直接将评论添加到列表缓存中，并不请求接口发布 */
	public void addComment(Comment comment) {
		adapter.getDataSource().addNewComment(comment);
	}

	/** 开始加载第一页的评论 */
	public void loadComments() {
		Message msg = new Message();
		msg.what = 1;

		CommentListCache cache = adapter.getDataSource();
		// The sort mode decides which cached list fills the page: the hot-tag mode reads hot
		// comments and any other mode reads the newest. Both take 10 items from offset 0.
		Object tag = adapter.getSortMode();
		if (CommentTabView.HOT_TAG.equals(tag)) {
			msg.obj = cache.getHotComments(0, 10);
		} else {
			msg.obj = cache.getNewComments(0, 10);
		}
		UIHandler.sendMessage(msg, adapter);
	}

	/** 是否有更多内容 */
	public boolean hasMore() {
		return adapter.hasMore();
	}

	/** 设置评论所属的主题 */
	public void setContentInfo(String contentId, String title, String publishTime, String author) {
		adapter.setContentInfo(contentId, title, publishTime, author);
	}

	/** 设置是否允许切换评论账号 */
	public void setCommentEnabled(boolean enabled) {
		adapter.setCommentEnabled(enabled);
	}

	/** 重新加载评论：先读缓存，缓存为空时从网络刷新 */
	public void reloadComments() {
		adapter.reloadComments();
	}

	/** 评论的小弹窗是否显示 */
	public boolean isReplyBarShown() {
		return adapter.isReplyBarShown();
	}

	/** 隐藏评论的小弹窗 */
	public void hideReplyBar() {
		adapter.hideReplyBar();
	}

	/** 释放资源 */
	public void release() {
		adapter.release();
	}

}
