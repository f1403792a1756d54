// Stand-in for the host framework's pull-to-refresh list adapter
// (com.mob.tools.gui.PullToRequestListAdapter): owns the ListView that PullToRequestView shows and
// asks the subclass for its rows, header and footer.
package com.mob.tools.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class PullToRequestListAdapter {
	private final PullToRequestView parent;
	private final ScrollableListView listView;
	private boolean fling;
	final BaseAdapter rows = new BaseAdapter() {
		public int getCount() {
			return PullToRequestListAdapter.this.getCount();
		}

		public Object getItem(int position) {
			return PullToRequestListAdapter.this.getItem(position);
		}

		public long getItemId(int position) {
			return PullToRequestListAdapter.this.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return PullToRequestListAdapter.this.getView(position, convertView, parent);
		}
	};

	public PullToRequestListAdapter(PullToRequestView parent) {
		this.parent = parent;
		listView = new ScrollableListView(parent.getContext());
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				fling = scrollState == SCROLL_STATE_FLING;
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				PullToRequestListAdapter.this.onScroll(listView, first, visible, total);
			}
		});
	}

	public PullToRequestView getParent() {
		return parent;
	}

	public Context getContext() {
		return parent.getContext();
	}

	public ListView getListView() {
		return listView;
	}

	public Scrollable getBodyView() {
		return listView;
	}

	public boolean isFling() {
		return fling;
	}

	/** Redraws the rows and ends a refresh in progress. */
	public void notifyDataSetChanged() {
		rows.notifyDataSetChanged();
		parent.stopPulling();
	}

	/** Called when the header has gone back up after a refresh. */
	public void onReversed() {
	}

	public void onScroll(Scrollable view, int firstVisibleItem, int visibleItemCount, int totalCount) {
	}

	public abstract View getHeaderView();

	public abstract View getFooterView();

	/** progress is the share of the header pulled into view, 100 when all of it shows. */
	public abstract void onPullDown(int progress);

	public abstract void onRefresh();

	public abstract int getCount();

	public abstract Object getItem(int position);

	public abstract long getItemId(int position);

	public abstract View getView(int position, View convertView, ViewGroup parent);

	private static class ScrollableListView extends ListView implements Scrollable {
		ScrollableListView(Context context) {
			super(context);
		}
	}
}
