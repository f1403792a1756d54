/*
 * Keeps one content item's comments in memory and on disk, paging the hot and newest lists out of
 * held data and asking the Socialization service for more when a page runs past what is held. Each
 * tab has an ordered list and a server cursor, stored in SocializationPrefs under keys ending in
 * the content id. commentMap merges every comment by id and is written to a file after each
 * change. fetchComments appends a server page and advances the cursor; the page getters call it
 * until they have enough, then fillDeficientComments completes partial entries and drops empty
 * ones. loadCache restores the lists, the map and the like marks from these stores.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.Comment;
import cn.sharesdk.socialization.Socialization;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import com.mob.tools.MobLog;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** 评论列表缓存 */
public class CommentListCache {
	/**
	 * Counts consecutive fetches made by one getHotComments or getNewComments call chain; both
	 * getters share it, and it goes back to 0 once a page is served.
	 */
	private int retryCount;
	private String contentId;
	private Context context;
	/**
	 * Every comment seen, keyed by comment id; an existing entry is updated in place through
	 * Comment.update rather than replaced. It is the only structure saveCache writes to the file.
	 */
	private HashMap commentMap;
	/**
	 * Hot-tab comments in server order, each fetched page appended after the last; mirrored to
	 * prefs under hotComList_ plus the content id.
	 */
	private ArrayList hotComments;
	/**
	 * Newest-tab comments, with new posts put at the front by addNewComment; mirrored to prefs
	 * under newComList_ plus the content id.
	 */
	private ArrayList newComments;
	/**
	 * Preferences store holding both cursors, the list copies and the likeCacheList set of ids the
	 * user liked.
	 */
	private SocializationPrefs cache;
	
	public CommentListCache(Context context, String contentId) {
		this.context = context;
		this.contentId = contentId;
		commentMap = new HashMap();
		hotComments = new ArrayList();
		newComments = new ArrayList();
		cache = SocializationPrefs.getInstance(context);
	}
	
	/** 刷新指定类型的列表 */
	public void refresh(Object type) {
    	// Any type other than HOT_TAG counts as the newest tab. Clearing the list and nulling the
    	// cursor makes the fetch below begin a fresh list instead of continuing after the last
    	// page held.
    	if (type == CommentTabView.HOT_TAG) {
    		hotComments.clear();
    		cache.putString("reqHotComListStartID_" + contentId, null);
    	} else {
    		newComments.clear();
    		cache.putString("reqNewComListStartID_" + contentId, null);
    	}
    	fetchComments(type);
	}
	
	/** 获取评论列表 */
	public void fetchComments(Object type) {
		// Reads the tab's stored cursor and asks the service for the page after it; the hot branch
		// passes "1", the other "0". The next cursor is returned while the page is written into
		// comments. The page is appended to the tab list and the list copy in prefs is rewritten.
		// Each comment is then marked liked if its id is in likeCacheList and merged into
		// commentMap, and the map is saved.
		Socialization socialization = ShareSDK.getService(Socialization.class);
		ArrayList comments = new ArrayList();
		
		try {
			if (type == CommentTabView.HOT_TAG) {
				// 请求热评列表
				String startID = cache.getString("reqHotComListStartID_" + contentId);
				startID = socialization.getCommentList(contentId, startID, "1", comments);
				if (comments != null) {
					hotComments.addAll(comments);
					cache.putObject("hotComList_" + contentId, hotComments);
				}
				// The next-page cursor is stored even when the request fails and returns nothing;
				// an empty cursor is what hasMore and the getters read as "no more pages on the server".
				cache.putString("reqHotComListStartID_" + contentId, startID);
			} else {
				// 请求新评列表
				String startID = cache.getString("reqNewComListStartID_" + contentId);
				startID = socialization.getCommentList(contentId, startID, "0", comments);
				if (comments != null) {
					newComments.addAll(comments);
					cache.putObject("newComList_" + contentId, newComments);
				}
				cache.putString("reqNewComListStartID_" + contentId, startID);
			}
		} catch(Throwable t) {
			// A failure is only logged; comments keeps whatever it holds by then, possibly
			// nothing, and the merge below still runs.
			MobLog.getInstance().d(t);
		}
		
		if (comments != null) {
			HashSet likeCache = (HashSet) cache.getObject("likeCacheList");
			for (Object c : comments) {
				Comment comment = (Comment) c;
				
				// 读取点赞缓存
				String commId = comment.getId();
				if (likeCache != null && likeCache.contains(commId)) {
					comment.setMyLike(true);
				}
				
				// A known id updates the cached object in place; a new id is stored as it came
				// from the server.
				if (commentMap.containsKey(commId)) {
					Comment cached = (Comment) commentMap.get(commId);
					cached.update(comment);
				} else {
					commentMap.put(commId, comment);
				}
			}
		}
		// Runs after every fetch, even when no comment arrived; saveCache itself skips an empty
		// map.
		saveCache();
	}
	
	// 填充不完整的评论
	private ArrayList fillDeficientComments(ArrayList comments) {
		// 将commentMap中已有缓存的数据更新到comments中
		HashMap queued = new HashMap();
		// Works on the page slice a getter passes in and returns that same list. Each comment
		// first takes the fuller data already in commentMap. The still-deficient ones, together
		// with the comments named in their floors, then go out in a single getCommentDetails call;
		// on success the results are merged back into the map and saved.
		ArrayList result = new ArrayList();
		if (commentMap != null) {
			for (Object o : comments) {
				Comment comment = (Comment) o;
				if (commentMap.containsKey(comment.getId())) {
					comment.update((Comment) commentMap.get(comment.getId()));
				}
			}
		}
		
		for (Object o : comments) {
			Comment comment = (Comment) o;
			// Ids already queued are recorded, so each comment or floor is requested at most once
			// per call.
			if (queued.containsKey(comment.getId()) || !comment.isDeficient()) {
				continue;
			}
			
			queued.put(comment.getId(), null);
			result.add(comment);
			
			// 补全评论的楼层
			ArrayList floors = comment.getFloors();
			if (floors != null) {
				for (Object fId : floors) {
					String floorId = (String) fId;
					// Floors are ids of other comments. One not yet in the map is requested
					// through a new Comment carrying only its id, and after a successful request
					// it joins commentMap like any other result.
					Comment floor = (Comment) commentMap.get(floorId);
					if (floor == null) {
						// 指定的评论数据还没有被加载
						floor = new Comment();
						floor.setId(floorId);
					}
					if (queued.containsKey(floor.getId())) {
						continue;
					}
					
					if (comment.isDeficient()) {
						queued.put(floor.getId(), null);
						result.add(floor);
					}
				}
			}
		}
		
		if (result.size() > 0) {
			try {
				Socialization socialization = ShareSDK.getService(Socialization.class);
				// The results are read back from result after the call. When it returns false,
				// nothing is merged or saved, and the page keeps the data it already had.
				if (socialization.getCommentDetails(contentId, result)) {
					HashSet likeCache = (HashSet) cache.getObject("likeCacheList");
					for (Object o : result) {
						Comment comment = (Comment) o;
						
						// 读取点赞缓存
						String commId = comment.getId();
						if (likeCache != null && likeCache.contains(commId)) {
							comment.setMyLike(true);
						}
						
						// 将完整的评论存入缓存
						if (commentMap.containsKey(commId)) {
							Comment cached = (Comment) commentMap.get(commId);
							cached.update(comment);
						} else {
							commentMap.put(commId, comment);
						}
					}
					saveCache();
				}
			} catch(Throwable t) {
				// A failure is logged, and the page is still returned with whatever data it holds.
				MobLog.getInstance().w(t);
			}
		}
		
		// 判断评论内容是否为空，若为空，则丢弃
		ArrayList data = (ArrayList) comments.clone();
		for (Object o : data) {
			Comment comment = (Comment) o;
			String content = comment.getContent(context);
			if (TextUtils.isEmpty(content)) {
				comments.remove(comment);
			}
		}
		return comments;
	}
	
	/** 
	* 返回热门评论，并把返回的评论中的数据补齐，
	* 若没有数据则直接从远程读取
	*/
	public ArrayList getHotComments(int page, int size) {
		ArrayList result = new ArrayList();
		
		// Guards the recursion below, which stops after three fetches in a row and serves the page
		// from what they brought; a count left at three here gives an empty page and resets.
		if (retryCount >= 3) {
			// 最多只尝试3次
			retryCount = 0;
			return result;
		}
		// Example: page 1 with size 10 gives start 10 and end 20.
		int start = page * size;
		int end = start + size;

		String startID = cache.getString("reqHotComListStartID_" + contentId);
		// Fetches when nothing is held, or when the page runs past the list and the cursor shows
		// the server has more. With an empty cursor, what is held is served as it is.
		if (hotComments.size() == 0 || (end > hotComments.size() && !TextUtils.isEmpty(startID))) {
			// 数据为空或不足，则读取数据
			retryCount ++;
			fetchComments(CommentTabView.HOT_TAG);
			if (retryCount < 3) {
				return getHotComments(page, size);
			}
		}
		
		retryCount = 0;
		int hotCount = hotComments == null ? 0 : hotComments.size();
		// Clamps to the held count. With 12 held, page 1 of size 10 yields items 10 and 11. A page
		// starting at or past the end yields an empty list.
		end = Math.min(end, hotCount);
		for (int i = start; i < end; i++) {
			result.add(hotComments.get(i));
		}
		
		if (result.size() > 0) {
			result = fillDeficientComments(result);
		}
		
		return result;
	}
	
	/** 
	*  返回最新评论，并把返回的评论中的数据补齐，
	*  若没有数据则直接从远程读取
	*/
	public ArrayList getNewComments(int page, int size) {
		// Mirrors getHotComments for the newest list, using the newest cursor and the same shared
		// retryCount.
		ArrayList result = new ArrayList();
		
		if (retryCount >= 3) {
			// 最多只尝试3次
			retryCount = 0;
			return result;
		}
		int start = page * size;
		int end = start + size;
		
		String startID = cache.getString("reqNewComListStartID_" + contentId);
		if (newComments.size() == 0 || (end > newComments.size() && !TextUtils.isEmpty(startID))) {
			// 数据为空或不足，则读取数据
			retryCount ++;
			fetchComments(CommentTabView.NEW_TAG);
			if (retryCount < 3) {
				return getNewComments(page, size);
			}
		}
		
		retryCount = 0;
		int newCount = newComments == null ? 0 : newComments.size();
		end = Math.min(end, newCount);
		for (int i = start; i < end; i++) {
			result.add(newComments.get(i));
		}
		if (result.size() > 0) {
			result = fillDeficientComments(result);
		}
		
		return result;
	}
	
	/** 返回指定id的评论 */
	public Comment getComment(String commentID) {
		return (Comment) commentMap.get(commentID);
	}
	
	// 保存cache到文件
	private boolean saveCache() {
		// Writes only commentMap, to a file named by the MD5 of the content id followed by 2,
		// inside the comments cache directory; loadCache builds the same path. An empty map is
		// never written, so an earlier file stays in place, and the method returns false.
		if (commentMap != null && commentMap.size() != 0) {
			int suffix = 2;
			String path = null;
			try {
				String dir = ResHelper.getCachePath(context, "comments");
				String fileName = Data.MD5(contentId) + suffix;
				path = dir + fileName;
			} catch(Throwable t) {
				MobLog.getInstance().d(t);
			}
			return ResHelper.saveObjectToFile(path, commentMap);
		}
		return false;
	}
	
	/**
	 * 读取缓存数据（含点赞数据）
	 */
	public boolean loadCache() {
		// A prefs copy replaces a list only while that list is empty, so comments already fetched
		// in memory are kept.
		try {
			ArrayList data = (ArrayList) cache.getObject("hotComList_" + contentId);
			if (data != null && hotComments.size() == 0) {
				hotComments = data;
			}
			data = (ArrayList) cache.getObject("newComList_" + contentId);
			if (data != null && newComments.size() == 0) {
				newComments = data;
			}
		}catch(Throwable t){
			MobLog.getInstance().d(t);
		}
		int suffix = 2;
		String path = null; 
		try {
			String dir = ResHelper.getCachePath(context, "comments");
			String fileName = Data.MD5(contentId) + suffix;
			path = dir + fileName;
		} catch(Throwable t) {
			t.printStackTrace();
		}
		// The file map replaces commentMap only when it holds entries; otherwise the current map
		// stays.
		Object o = ResHelper.readObjectFromFile(path);
		if (o != null) {
			HashMap temp = (HashMap) o;
			if (temp != null && temp.size() > 0) {
				commentMap = temp;
			}
		}
		
		// 读取点赞缓存
		HashSet likeCache = (HashSet) cache.getObject("likeCacheList");
		// Ids in the like set mark matching cached comments as liked; ids with no cached comment
		// are ignored.
		if (likeCache != null && commentMap != null) {
			for (Object i : likeCache) {
				if (commentMap.containsKey(i)) {
					((Comment) commentMap.get(i)).setMyLike(true);
				}
			}
		}
		
		// True only when the map ends up non-empty, whether it came from the file or from earlier
		// fetches.
		if (commentMap != null && commentMap.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/** 将新发表的评论加入列表缓存  */
	public void addNewComment(Comment comment) {
		if (comment.getStatus() != 1) {
			// 非正常的评论不缓存
			return;
		}
		
		if (TextUtils.isEmpty(comment.getContent(context).trim())) {
			// 内容为空的评论不缓存
			return;
		}
		
		if (commentMap.containsKey(comment.getId())) {
			// 已经缓存，则更新
			((Comment) commentMap.get(comment.getId())).update(comment);
		} else {
			// 添加新数据
			if (comment.getFloors().size() > 0) {
				// 评论的楼层，补齐
				String fID = (String) comment.getFloors().get(0);
				// Only the first floor id is looked up. If that comment is cached, its own floor
				// chain goes before this comment's floors. Example: cached comment A has floors
				// [X] and the new comment has floors [A], so the new comment ends with [X, A].
				Comment floor = (Comment) commentMap.get(fID);
				if (floor != null) {
					// Copies A's list, so the addAll below leaves A's floors unchanged.
					ArrayList temp = (ArrayList) floor.getFloors().clone();
					temp.addAll(comment.getFloors());
					comment.setFloors(temp);
				}
			}
			commentMap.put(comment.getId(), comment);
			// An empty in-memory list is first reloaded from prefs, so the stored list is not
			// overwritten by a list holding only the new comment.
			if (newComments == null || newComments.size() == 0) {
				ArrayList data = (ArrayList) cache.getObject("newComList_" + contentId);
				if (data != null && data.size() > 0) {
					newComments = data;
				}
			}
			// Index 0 puts the newest post first; the hot list is left as it is.
			newComments.add(0, comment);
			cache.putObject("newComList_" + contentId, newComments);
		}
		saveCache();
	}

	/** 判断是否还有更多评论：缓存中还有列表未显示的（shown为已显示的条数），或服务器还有下一页 */
	public boolean hasMore(Object type, int shown) {
		ArrayList comments = newComments;
		String startID = cache.getString("reqNewComListStartID_" + contentId);
		if (type == CommentTabView.HOT_TAG) {
			comments = hotComments;
			startID = cache.getString("reqHotComListStartID_" + contentId);
		}
		// False only when the cursor is empty and every held comment has been shown. Example: with
		// 15 held and an empty cursor, shown 15 gives false and shown 10 gives true. Any type
		// other than HOT_TAG reads the newest list.
		if (TextUtils.isEmpty(startID) && comments.size() <= shown) {
			return false;
		} else {
			return true;
		}
	}
}
