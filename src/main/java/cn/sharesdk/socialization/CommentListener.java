package cn.sharesdk.socialization;

/** 评论结果监听器，由应用实现 */
public interface CommentListener {
	void onSuccess(Comment comment);

	/** The comment was blocked; it carries status -1 and the filter code. */
	void onFail(Comment comment);

	/**
	 * Called for failures other than a blocked comment.
	 */
	void onError(Throwable error);
}
