// Stand-in for the host framework's pull-to-refresh view (com.mob.tools.gui.PullToRequestView):
// the adapter's header above its body. Dragging down while the list is at its top pulls the
// header in and reports onPullDown; released past 100 it stays and onRefresh runs.
package com.mob.tools.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullToRequestView extends LinearLayout {
	private PullToRequestListAdapter adapter;
	private View header;
	private float downY;
	private int pullPercent;
	private boolean pulling;
	private boolean refreshing;

	public PullToRequestView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public PullToRequestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public PullToRequestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	public void setAdapter(PullToRequestListAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		header = null;
		View footer = adapter.getFooterView();
		if (footer != null) {
			adapter.getListView().addFooterView(footer);
		}
		adapter.getListView().setAdapter(adapter.rows);
		addView((View) adapter.getBodyView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The header is asked for once it is first needed, so it can use what was set after setAdapter. */
	private int headerHeight() {
		if (header == null) {
			header = adapter.getHeaderView();
			addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		header.measure(0, 0);
		return Math.max(1, header.getMeasuredHeight());
	}

	/** Shows the bottom shown pixels of the header. */
	private void showHeader(int shown) {
		int height = headerHeight();
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = Math.min(shown, height) - height;
		header.setLayoutParams(lp);
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adapter != null) {
			showHeader(refreshing ? headerHeight() : 0);
		}
	}

	private boolean isAtTop() {
		ListView list = adapter.getListView();
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (adapter == null || refreshing) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downY = ev.getY();
				pulling = false;
			} break;
			case MotionEvent.ACTION_MOVE: {
				int shown = (int) Math.max(0, ev.getY() - downY) / 2;
				if (!pulling && shown > 0 && isAtTop()) {
					// the rows below lose this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					pulling = true;
				}
				if (pulling) {
					pullPercent = shown * 100 / headerHeight();
					showHeader(shown);
					adapter.onPullDown(pullPercent);
					return true;
				}
			} break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (pulling) {
					pulling = false;
					if (pullPercent > 100) {
						performPullingDown(true);
					} else {
						showHeader(0);
					}
					return true;
				}
			} break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Shows the whole header as refreshing; with requestRefresh the adapter's onRefresh runs. */
	public void performPullingDown(boolean requestRefresh) {
		refreshing = true;
		showHeader(headerHeight());
		if (requestRefresh) {
			adapter.onRefresh();
		}
	}

	/** Ends a refresh in progress: the header goes back up and the adapter hears onReversed. */
	public void stopPulling() {
		if (!refreshing) {
			return;
		}
		refreshing = false;
		showHeader(0);
		adapter.onReversed();
	}
}
