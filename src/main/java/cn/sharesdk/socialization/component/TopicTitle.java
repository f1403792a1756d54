/*
 * Builds a horizontal header from a colored vertical bar and a text column. The column holds a
 * bold single-line title above a row of time, author label and author. That row and its three
 * texts start hidden. setPublishTime and setAuthor each show their own text only when it is
 * non-empty, then recompute the row's visibility from both. The row therefore appears once either
 * value is set and disappears when both are empty, and the author label always follows the
 * author's visibility.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.tools.utils.ResHelper;

/** 主题信息栏视图 */
public class TopicTitle extends LinearLayout {
	private TextView titleView;
	private TextView authorLabelView;
	private TextView authorView;
	private TextView timeView;

	public TopicTitle(Context context) {
		super(context);
		init(context);
	}

	public TopicTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int padding = ResHelper.dipToPx(context, 16);
		setPadding(0, padding, 0, padding);

		View bar = new View(context);
		bar.setBackgroundColor(0xffc92621);
		int barWidth = ResHelper.dipToPx(context, 4);
		// The MATCH_PARENT height makes the bar span the whole header, whose height comes from the
		// text column.
		LayoutParams barLp = new LayoutParams(barWidth, LayoutParams.MATCH_PARENT);
		bar.setLayoutParams(barLp);
		addView(bar);

		LinearLayout content = new LinearLayout(context);
		padding = ResHelper.dipToPx(context, 9);
		content.setPadding(padding, 0, 0, 0);
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutParams contentLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(contentLp);
		addView(content);

		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setTextColor(0xff000000);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		content.addView(titleView);

		LinearLayout timeLayout = new LinearLayout(context);
		padding = ResHelper.dipToPx(context, 6);
		// This 6dp is set as the title's top padding; the time row itself gets none.
		titleView.setPadding(0, padding, 0, 0);
		// Hidden until a time or author is set, so a header with neither shows only the title.
		timeLayout.setVisibility(View.GONE);
		content.addView(timeLayout);

		timeView = new TextView(context);
		padding = ResHelper.dipToPx(context, 8);
		timeView.setPadding(0, 0, padding, 0);
		timeView.setTextColor(0xff9b9b9b);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		timeView.setVisibility(View.GONE);
		timeLayout.addView(timeView);

		authorLabelView = new TextView(context);
		authorLabelView.setTextColor(0xff9b9b9b);
		authorLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		int strRes = ResHelper.getStringRes(getContext(),
				"ssdk_socialization_comment_like_author_title");
		if (strRes > 0) {
			authorLabelView.setText(strRes);
		}
		authorLabelView.setVisibility(View.GONE);
		timeLayout.addView(authorLabelView);

		authorView = new TextView(context);
		authorView.setTextColor(0xff9b9b9b);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		authorView.setVisibility(View.GONE);
		timeLayout.addView(authorView);
	}

	/** 设置标题 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	/** 设置时间 */
	public void setPublishTime(String time) {
		timeView.setText(time);
		boolean visible = !TextUtils.isEmpty(time);
		timeView.setVisibility(visible ? View.VISIBLE : View.GONE);

		// The row is reached through the view's parent rather than a field; both texts live in
		// that same row.
		ViewGroup timeLayout = (ViewGroup) timeView.getParent();
		// Both checks are needed: for example, clearing the time while an author is shown must
		// keep the row visible.
		if (timeView.getVisibility() != View.VISIBLE &&
				authorView.getVisibility() != View.VISIBLE) {
			timeLayout.setVisibility(View.GONE);
		} else {
			timeLayout.setVisibility(View.VISIBLE);
		}
	}

	/** 设置作者信息 */
	public void setAuthor(String author) {
		authorView.setText(author);
		boolean visible = !TextUtils.isEmpty(author);
		authorView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The label has no text of its own to check, so it mirrors the author's visibility.
		authorLabelView.setVisibility(authorView.getVisibility());

		ViewGroup timeLayout = (ViewGroup) authorView.getParent();
		// Same rule as in setPublishTime: the row hides only when neither the time nor the author
		// is visible.
		if (timeView.getVisibility() != View.VISIBLE &&
				authorView.getVisibility() != View.VISIBLE) {
			timeLayout.setVisibility(View.GONE);
		} else {
			timeLayout.setVisibility(View.VISIBLE);
		}
	}

}
