package cn.sharesdk.socialization;

import java.util.ArrayList;

/** 评论过滤器：由多个过滤条目组成，任一条目命中即屏蔽评论 */
public class CommentFilter {
	private ArrayList<FilterItem> items;
	/**
	 * Code of the last item that matched; a later call that matches nothing leaves it as it was.
	 */
	private int filterCode;

	private CommentFilter(ArrayList<FilterItem> items) {
		this.items = items;
	}

	/** true when an item matches; that item's code is then kept for getFilterCode. */
	public boolean filter(String text) {
		// Items are tried in append order and the first match wins, so its code is the one kept.
		for (FilterItem item : items) {
			if (item.onFilter(text)) {
				filterCode = item.getFilterCode();
				return true;
			}
		}
		return false;
	}

	public int getFilterCode() {
		return filterCode;
	}

	public static class Builder {
		private ArrayList<FilterItem> items = new ArrayList<FilterItem>();

		public Builder append(FilterItem item) {
			items.add(item);
			return this;
		}

		public CommentFilter build() {
			// A copy, so appending to the builder later does not change filters already built.
			return new CommentFilter(new ArrayList<FilterItem>(items));
		}
	}

	/** 过滤条目 */
	public interface FilterItem {
		/** true when the content is to be blocked */
		boolean onFilter(String content);

		int getFilterCode();
	}
}
