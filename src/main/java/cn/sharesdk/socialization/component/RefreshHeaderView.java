/*
 * Draws the pull-to-refresh header: a rotating arrow and a hidden progress spinner beside a status
 * line and a last-refresh-time line. setPullProgress turns the arrow and switches the status text
 * while the user pulls. showRefreshing swaps the arrow for the spinner, and finishRefresh swaps
 * them back and records the time. The time is stored in SocializationPrefs under last_ref_time_
 * plus the key and read back by the constructor, so headers built with the same key show the same
 * last refresh.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.socialization.likes.SocializationPrefs;

import com.mob.tools.utils.ResHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** 下拉刷新头布局 */
public class RefreshHeaderView extends LinearLayout {
	private RotateArrowView arrowView;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView timeText;
	private String refreshKey;
	
	public RefreshHeaderView(Context context, String key) {
		super(context);
		this.refreshKey = key;
		setOrientation(VERTICAL);
		int res;
		
		LinearLayout row = new LinearLayout(context);
		LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowLp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(row, rowLp);
		
		// 箭头
		arrowView = new RotateArrowView(context);
		res = ResHelper.getBitmapRes(context, "ssdk_oks_ptr_ptr");
		if (res > 0) {
			arrowView.setImageResource(res);
		}
		res = ResHelper.dipToPx(context, 32);
		LayoutParams lpArrow = new LayoutParams(res, res);
		lpArrow.gravity = Gravity.CENTER_VERTICAL;
		row.addView(arrowView, lpArrow);
		
		// 进度
		progressBar = new ProgressBar(context);
		// The spinner reuses the arrow's 32dp params and starts gone, so the arrow and the spinner
		// take turns in the same slot.
		row.addView(progressBar, lpArrow);
		progressBar.setVisibility(GONE);
		
		// 文字说明
		LinearLayout textColumn = new LinearLayout(context);
		textColumn.setOrientation(VERTICAL);
		LayoutParams textColumnLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textColumnLp.gravity = Gravity.CENTER_VERTICAL;
		row.addView(textColumn, textColumnLp);
		
		statusText = new TextView(getContext());
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		statusText.setGravity(Gravity.CENTER);
		// The 10dp value is reused as padding for both text lines.
		res = ResHelper.dipToPx(getContext(), 10);
		statusText.setPadding(res, res, res, 0);
		statusText.setTextColor(0xff000000);
		LayoutParams lpText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpText.gravity = Gravity.CENTER_HORIZONTAL;
		textColumn.addView(statusText, lpText);
		
		timeText = new TextView(getContext());
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		timeText.setGravity(Gravity.CENTER);
		timeText.setPadding(res, 0, res, res);
		timeText.setTextColor(0xff7f7f7f);
		textColumn.addView(timeText, lpText);
		
		// A value of 0 means no time is stored for this key yet, and the current time is shown
		// instead.
		long lastTime = SocializationPrefs.getInstance(context).getLong("last_ref_time_" + refreshKey);
		if (lastTime == 0) {
			lastTime = System.currentTimeMillis();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastTime);
		// HH is the hour from 00 to 23.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
        
        res = ResHelper.getStringRes(context, "ssdk_socialization_last_refresh_time");
        if (res > 0) {
        	// The string resource takes the formatted time as its format argument.
        	timeText.setText(getContext().getString(res, time));
        }
	}
	
	/**
	 * 设置下拉进度 <br/>
	 * 超过100后箭头开始旋转，到120时旋转到180度
	 */
	public void setPullProgress(int level) {
		// Example: level 110 gives 10 * 180 / 20 = 90 degrees and 120 gives 180, while 130 would
		// give 270 and is clamped to 180. At 100 or below, the arrow stays at 0.
		if (level > 100) {
			// 计算旋转角度，范围0到180度
			int angle = (level - 100) * 180 / 20;
			if (angle > 180) {
				angle = 180;
			}
			if (angle < 0) {
				angle = 0;
			}
			arrowView.rotateTo(angle);
		} else {
			arrowView.rotateTo(0);
		}
		
		// The text switches at exactly 100, where the arrow is still at 0: below 100 it asks the
		// user to pull, and from 100 up to release.
		if (level < 100) {
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_pull_to_refresh");
	        if (res > 0) {
	        	statusText.setText(res);
	        }
		} else {
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_release_to_refresh");
	        if (res > 0) {
	        	statusText.setText(res);
	        }
		}
	}
	
	/** 显示正在刷新 */
	public void showRefreshing() {
		arrowView.setVisibility(GONE);
		progressBar.setVisibility(VISIBLE);
		
		int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_refreshing");
        if (res > 0) {
        	statusText.setText(res);
        }
	}
	
	/** 完成刷新 */
	public void finishRefresh() {
		progressBar.setVisibility(GONE);
		// The arrow is shown again at 180 degrees; the next setPullProgress call sets its angle
		// anew.
		arrowView.rotateTo(180);
		arrowView.setVisibility(VISIBLE);
		
		// The same now value is both shown and stored, so a header built later with this key shows
		// this time.
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		String time = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(cal.getTime());
        int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_last_refresh_time");
        if (res > 0) {
        	timeText.setText(getContext().getString(res, time));
        }
        
        // 记录本次刷新时间到缓存
        SocializationPrefs.getInstance(getContext()).putLong("last_ref_time_" + refreshKey, now);
	}
	
	/**
	 * ImageView whose drawing is turned by angle degrees around its center; rotateTo stores the
	 * angle, and invalidate schedules a redraw.
	 */
	private static class RotateArrowView extends ImageView {
		private int angle;
		public RotateArrowView(Context context) {
			super(context);
		}
		
		public void rotateTo(int angle) {
			this.angle = angle;
			invalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Rotating the canvas before super.onDraw turns the image without changing the view's
			// bounds or layout.
			canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
			super.onDraw(canvas);
		}
	}
}
