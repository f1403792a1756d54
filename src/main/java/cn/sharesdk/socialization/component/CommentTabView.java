/*
 * Builds a two-tab header: a hot tab and a newest tab, each a LinearLayout holding a label,
 * followed by a filler that takes the remaining width. Clicking either tab or its label restyles
 * both tabs, records the choice, and then forwards the click to the listener given to the
 * constructor. setSelectedTab applies the same styling without calling that listener. HOT_TAG and
 * NEW_TAG identify the tabs and are compared by identity, here and in CommentListCache.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.tools.utils.ResHelper;

/** 评论页标签 */
public class CommentTabView extends LinearLayout implements View.OnClickListener {
	/**
	 * Plain Object sentinels, so equals and == both mean identity, and only these exact instances
	 * match.
	 */
	public static final Object HOT_TAG = new Object();
	public static final Object NEW_TAG = new Object();
	private View.OnClickListener listener;
	/**
	 * Starts as HOT_TAG, matching the styling the constructor applies.
	 */
	private Object selected;
	private LinearLayout hotTab;
	private LinearLayout newTab;
	private TextView hotText;
	private TextView newText;
	
	public CommentTabView(Context context, View.OnClickListener l) {
		super(context);
		listener = l;
		
		hotTab = new LinearLayout(context);
		// The ssdk_social_cl_tabbg background marks the selected tab and ssdk_social_cl_tabbg_1
		// the unselected one. A missing resource (id 0) leaves the default background.
		int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg");
		if (resId != 0) {
			hotTab.setBackgroundResource(resId);
		}
		hotTab.setOnClickListener(this);
		hotTab.setTag(HOT_TAG);
		addView(hotTab);
		
		hotText = new TextView(context);
		hotText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Red 0xffcc0000 marks the selected label and grey 0xff979797 the other; onClick and
		// setSelectedTab swap the two.
		hotText.setTextColor(0xffcc0000);
		hotText.setGravity(Gravity.CENTER_HORIZONTAL);
        resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_hot_list");
        if (resId > 0) {
        	hotText.setText(resId);
        }
		int padding = ResHelper.dipToPx(context, 5);
		hotText.setPadding(padding, padding, padding, 0);
		// Label clicks are handled as well, and onClick treats them like a click on their tab.
		hotText.setOnClickListener(this);
		hotTab.addView(hotText);
		
		newTab = new LinearLayout(context);
		resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
		if (resId != 0) {
			newTab.setBackgroundResource(resId);
		}
		newTab.setOnClickListener(this);
		newTab.setTag(NEW_TAG);
		addView(newTab);
		
		newText = new TextView(context);
		newText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		newText.setTextColor(0xff979797);
		newText.setGravity(Gravity.CENTER_HORIZONTAL);
        resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_new_list");
        if (resId > 0) {
        	newText.setText(resId);
        }
		newText.setPadding(padding, padding, padding, 0);
		newText.setOnClickListener(this);
		newTab.addView(newText);
		
		TextView filler = new TextView(context);
		resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
		if (resId != 0) {
			filler.setBackgroundResource(resId);
		}
		// Weight 1 lets the filler take all the width left after the two wrap-content tabs,
		// carrying the unselected background across the rest of the row.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		filler.setLayoutParams(lp);
		addView(filler);
		selected = HOT_TAG;
	}

	/**
	 * Returning false means the layout never intercepts, so touches reach the tabs, the labels and
	 * their click listeners.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 此处重写，使点击事件传到子view
		return false;
	}
	public void onClick(View v) {
		if (v.equals(hotTab) || v.equals(hotText)) {
			int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg");
			if (resId != 0) {
				hotTab.setBackgroundResource(resId);
			}
			resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
			if (resId != 0) {
				newTab.setBackgroundResource(resId);
			}
			hotText.setTextColor(0xffcc0000);
			newText.setTextColor(0xff979797);
			selected = HOT_TAG;
		} else if (v.equals(newTab) || v.equals(newText)) {
			int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg");
			if (resId != 0) {
				newTab.setBackgroundResource(resId);
			}
			resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
			if (resId != 0) {
				hotTab.setBackgroundResource(resId);
			}
			newText.setTextColor(0xffcc0000);
			hotText.setTextColor(0xff979797);
			selected = NEW_TAG;
		}
		
		// The listener gets the clicked view itself, which may be a label; only the two tab
		// layouts carry a HOT_TAG or NEW_TAG tag.
		if (listener != null) {
			listener.onClick(v);
		}
	}
	
	/** 设置当前选中的栏目 */
	public void setSelectedTab(Object tag) {
		// The tag is stored even when it is neither constant; in that case no styling changes, and
		// getSelectedTab returns that value.
		selected = tag;
		
		if (HOT_TAG.equals(tag)) {
			int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg");
			if (resId != 0) {
				hotTab.setBackgroundResource(resId);
			}
			resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
			if (resId != 0) {
				newTab.setBackgroundResource(resId);
			}
			hotText.setTextColor(0xffcc0000);
			newText.setTextColor(0xff979797);
		} else if (NEW_TAG.equals(tag)) {
			int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg");
			if (resId != 0) {
				newTab.setBackgroundResource(resId);
			}
			resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_tabbg_1");
			if (resId != 0) {
				hotTab.setBackgroundResource(resId);
			}
			newText.setTextColor(0xffcc0000);
			hotText.setTextColor(0xff979797);
		}
	}
	
	/** 获取当前选中的栏目 */
	public Object getSelectedTab() {
		return selected;
	}
}
