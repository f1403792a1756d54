/*
 * Callbacks for like outcomes; commentId is null when the topic itself was liked.
 */
package cn.sharesdk.socialization;

/** 点赞结果监听器，由应用实现 */
public interface LikeListener {
	void onSuccess(String topicId, String topicTitle, String commentId);

	void onFail(String topicId, String topicTitle, String commentId, String error);
}
