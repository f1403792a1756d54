/*
 * Shows a floating bar of reply, share and copy buttons over a comment list, placed just above
 * where the user last pressed. Touches pass through dispatchTouchEvent, which records the press
 * height and closes the bar on any touch outside it. show then stores the comment and topic and
 * moves the bar using that height, so a press must reach this view before show is called. onClick
 * sends each button to a reply dialog, a share through the configured OnekeyShare, or the
 * clipboard, and then hides the bar. The setters supply the share object, the filter and the reply
 * switch that these actions read.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.Comment;
import cn.sharesdk.socialization.CommentFilter;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** 评论列表中点击每个评论时出现的小弹窗 */
public class CommentPopupView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Set by each show; on completion the share listener sends it a UI message, and its parent
	 * view is treated as the CommentListView to refresh after a reply.
	 */
	private CommentCallback callback;
	private LinearLayout contentLayout;
	private TextView replyView;
	private TextView shareView;
	private TextView copyView;
	private RelativeLayout.LayoutParams contentLayoutParams;
	private Comment comment;
	private String topicId;
	private String topicTitle;
	private OnekeyShare oneKeyShare;
	private CommentFilter commentFilter;
	/**
	 * Measured once in the constructor and never updated, so show always offsets by the bar's
	 * initial natural height.
	 */
	private int contentHeight;
	/**
	 * Defaults to true and is passed to the reply dialog as its show-other-accounts switch.
	 */
	private boolean allowComment;
	private float touchY;

	/**
	 * Builds the three-button bar once, anchored to the top and centred; its height is measured
	 * here so show can place the bar above the touch point without waiting for a layout pass.
	 */
	public CommentPopupView(Context context) {
		super(context);
		allowComment = true;
		contentLayout = new LinearLayout(context);
		// Every resource lookup here is checked for resid > 0, so a missing drawable or string
		// leaves that part plain instead of throwing.
		int resid = ResHelper.getBitmapRes(context, "ssdk_social_cl_popview");
		if (resid > 0) {
			contentLayout.setBackgroundResource(resid);
		}
		contentLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(contentLayout, contentLayoutParams);

		replyView =  new TextView(context);
		replyView.setSingleLine();
		resid = ResHelper.getBitmapRes(context, "ssdk_social_cl_pop_reply");
		if (resid > 0) {
			replyView.setCompoundDrawablesWithIntrinsicBounds(0, resid, 0, 0);
		}
		int dp2 = ResHelper.dipToPx(context, 2);
		replyView.setCompoundDrawablePadding(dp2);
		replyView.setTextColor(0xffffffff);
		replyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		resid = ResHelper.getStringRes(getContext(), "ssdk_socialization_reply");
		if (resid > 0) {
			replyView.setText(resid);
		}
		replyView.setGravity(Gravity.CENTER_HORIZONTAL);
		int dp10 = ResHelper.dipToPx(context, 10);
		replyView.setPadding(dp10, 0, dp10, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int dp5 = ResHelper.dipToPx(context, 5);
		// Outer edges get 10dp and inner edges 5dp, so the gaps between buttons come to 10dp each
		// (reply right 5 plus share left 5, share right 5 plus copy left 5).
		lp.setMargins(dp10, dp10, dp5, dp10);
		replyView.setLayoutParams(lp);
		replyView.setOnClickListener(this);
		contentLayout.addView(replyView);

		shareView =  new TextView(context);
		shareView.setSingleLine();
		resid = ResHelper.getBitmapRes(context, "ssdk_social_cl_pop_share");
		if (resid > 0) {
			shareView.setCompoundDrawablesWithIntrinsicBounds(0, resid, 0, 0);
		}
		shareView.setCompoundDrawablePadding(dp2);
		shareView.setTextColor(0xffffffff);
		shareView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		resid = ResHelper.getStringRes(getContext(), "ssdk_socialization_share");
		if (resid > 0) {
			shareView.setText(resid);
		}
		shareView.setGravity(Gravity.CENTER_HORIZONTAL);
		shareView.setPadding(dp10, 0, dp10, 0);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(dp5, dp10, dp5, dp10);
		shareView.setLayoutParams(lp);
		shareView.setOnClickListener(this);
		contentLayout.addView(shareView);

		copyView =  new TextView(context);
		copyView.setSingleLine();
		resid = ResHelper.getBitmapRes(context, "ssdk_social_cl_pop_copy");
		if (resid > 0) {
			copyView.setCompoundDrawablesWithIntrinsicBounds(0, resid, 0, 0);
		}
		copyView.setCompoundDrawablePadding(dp2);
		copyView.setTextColor(0xffffffff);
		copyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		resid = ResHelper.getStringRes(getContext(), "ssdk_socialization_copy");
		if (resid > 0) {
			copyView.setText(resid);
		}
		copyView.setGravity(Gravity.CENTER_HORIZONTAL);
		copyView.setPadding(dp10, 0, dp10, 0);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(dp5, dp10, dp10, dp10);
		copyView.setLayoutParams(lp);
		copyView.setOnClickListener(this);
		contentLayout.addView(copyView);

		contentLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		contentHeight = contentLayout.getMeasuredHeight();
	}

	public void setOnekeyShare(OnekeyShare oneKeyShare) {
		this.oneKeyShare = oneKeyShare;
	}

	public void setCommentFilter(CommentFilter commentFilter) {
		this.commentFilter = commentFilter;
	}

	public void setAllowComment(boolean allowComment) {
		this.allowComment = allowComment;
	}

	/**
	 * touchY is recorded only on ACTION_DOWN, so a whole gesture is judged by where it started,
	 * and show later reads the same value to position the bar.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchY = ev.getY();
		}
		if (contentLayout.getVisibility() == VISIBLE) {
			float touchX = ev.getX();
			// The bar's edges are read in this container's frame, the same frame as the event
			// coordinates; the current x is mixed with the press-time y.
			if (touchX < contentLayout.getLeft() || touchX > contentLayout.getRight()
					|| touchY < contentLayout.getTop() || touchY > contentLayout.getBottom()) {
				// a touch outside the popup closes it and is consumed
				contentLayout.setVisibility(GONE);
				return true;
			}
		}
		// While the bar is hidden, or for touches inside it, events reach the buttons and the
		// views beneath as usual.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Only the inner bar is toggled; this container stays visible so it keeps receiving touches
	 * and can record touchY before the next show.
	 */
	public void setVisibility(int v) {
		contentLayout.setVisibility(v);
	}

	public void show(Comment comment, String topicId, String topicTitle, CommentCallback callback) {
		this.comment = comment;
		this.topicId = topicId;
		this.topicTitle = topicTitle;
		this.callback = callback;
		contentLayout.setVisibility(VISIBLE);

		// Puts the bar's bottom edge at the press point: a press at y = 300 px with a 120 px bar
		// gives topMargin 180.
		contentLayoutParams.topMargin = (int) (touchY - contentHeight);
		contentLayout.setLayoutParams(contentLayoutParams);
	}

	public void hide() {
		contentLayout.setVisibility(GONE);
	}

	public boolean isShown() {
		return contentLayout.getVisibility() == VISIBLE;
	}

	public void onClick(View v) {
		if (v.equals(replyView)) {
			// Replies are refused once the comment has 99 or more floors, while 98 still allows
			// one. The bar is hidden before this early return because the shared hide at the end
			// is skipped.
			if (comment.getFloors().size() >= 99) {
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_comment_floor_over_100");
				if (resId > 0) {
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				hide();
				return;
			}
			// show comment dialog.
			CommentDialog dlg = new CommentDialog();
			dlg.setShowOtherAccounts(allowComment);
			dlg.setReplyTo(comment);
			dlg.setTopic(topicId, topicTitle);
			dlg.setCommentFilter(commentFilter);
			// The dialog opens and the bar hides at once; onResult runs later and, when it returns
			// a comment, adds it and reloads through the parent of callback, which must be a
			// CommentListView.
			dlg.showForResult(getContext(), null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					if (data != null) {
						Object newComment = data.get("comment");
						if (newComment != null) {
							CommentListView listView = (CommentListView) callback.getParent();
							listView.addComment((Comment) newComment);
							listView.loadComments();
						}
					}
				}
			});
		} else if (v.equals(shareView)) {
			if (oneKeyShare != null) {
				// Wraps whatever callbacks oneKeyShare already holds so they still fire, then
				// installs itself as both of them; on completion it sends message 3 to callback
				// and reports the share under this comment's id.
				ShareActionListener listener = new ShareActionListener();
				listener.setActionListener(oneKeyShare.getCallback());
				listener.setCustomizeCallback(oneKeyShare.getShareContentCustomizeCallback());
				listener.setTopic(topicId, topicTitle);
				listener.setCommentId(comment.getId());
				listener.setUiCallback(3, callback);
				oneKeyShare.setText(comment.getContent(getContext()));
				oneKeyShare.setCallback(listener);
				oneKeyShare.setShareContentCustomizeCallback(listener);
				oneKeyShare.show(getContext());
			}
		} else if (v.equals(copyView)) {
			// Any failure getting the clipboard or setting the text is printed and returns early,
			// so neither the copied toast nor the final hide runs.
			try {
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(comment.getContent(getContext()));
			} catch (Throwable t) {
				t.printStackTrace();
				return;
			}
			int resId = ResHelper.getStringRes(
					getContext(), "ssdk_socialization_text_copied");
			if (resId > 0) {
				Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
			}
		}
		// Reached after reply, share and a successful copy; it does not clear the stored comment
		// or callback.
		hide();
	}

}
