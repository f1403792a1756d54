/*
 * Flags content that matches any of its regular expressions and reports the code paired with that
 * expression by insertion order.
 */
package cn.sharesdk.socialization.component;

import cn.sharesdk.socialization.CommentFilter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 基于正则表达式的过滤条目 */
public class RegexFilterItem implements CommentFilter.FilterItem {
	private ArrayList filterPatterns;
	private ArrayList filterCodes;
	private int currentIndex = -1;
	
	public RegexFilterItem() {
		filterPatterns = new ArrayList();
		filterCodes = new ArrayList();
	}
	
	public void addPattern(String p) {
		filterPatterns.add(p);
	}
	
	public void addCode(int c) {
		filterCodes.add(c);
	}
	
	/**
	 * Patterns are compiled on every call and tried in order. find matches anywhere, so pattern
	 * "abc" flags "xxabcxx". currentIndex stays on the first match for getFilterCode.
	 */
	public boolean onFilter(String content) {
		currentIndex = -1;
		for (Object o : filterPatterns) {
			String p = (String) o;
			++currentIndex;
			Pattern pattern = Pattern.compile(p);
			Matcher m = pattern.matcher(content);
			if (m.find()) {
				return true;
			}
		}
		return false;
	}
	
	public int getFilterCode() {
		int c = 0;
		if (filterCodes.size() > 0) {
			c = (Integer) filterCodes.get(currentIndex);
		}
		return c;
	}
	
}
