/*
 * Exposes the comment, like and share features as a service. Each public method builds a request
 * or query and hands it to the CommentApi created in onBind. It then turns the JSON reply, which
 * must carry status 200 and a res object, into counts, id sets, Comment objects or raw strings.
 * Reply and share calls first check a wait time kept by the API client, and they record the new
 * time before sending. Like-list pages are cached through SocializationDao and SocializationPrefs,
 * and the platform id of the last reply is kept in prefs for later likes.
 */
package cn.sharesdk.socialization;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Service;
import cn.sharesdk.socialization.api.CommentApi;
import cn.sharesdk.socialization.component.ReplyTooFrequentlyException;
import cn.sharesdk.socialization.component.ShareTooFrequentlyException;
import cn.sharesdk.socialization.likes.SocializationDao;
import cn.sharesdk.socialization.likes.SocializationPrefs;
import cn.sharesdk.socialization.model.CommentEvent;
import cn.sharesdk.socialization.model.LikeEvent;
import cn.sharesdk.socialization.model.ShareEvent;

import com.mob.tools.MobLog;
import com.mob.tools.utils.ResHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 社交服务，包括评论、点赞和转发 */
public class Socialization extends Service {

	/** 评论服务的版本号 */
	protected int getServiceVersionInt() { return 10009; }

	/** 评论服务的版本名称 */
	public String getServiceVersionName() { return "1.10.0"; }
	
	/**
	 * Both listener slots are static, so every instance and caller shares them, and setting a new
	 * one replaces the old.
	 */
	private static CommentListener commentListener;
	private static LikeListener likeListener;
	/**
	 * Created in onBind; every other instance method dereferences it, so onBind must have run
	 * before any of them.
	 */
	private CommentApi apiClient;

	/** 设置点赞监听器 */
	public static void setLikeListener(LikeListener l) {
		likeListener = l;
	}
	
	/** 获取点赞监听器 */
	public static LikeListener getLikeListener() {
		return likeListener;
	}

	/** 设置回复监听器 */
	public static void setCommentListener(CommentListener e) {
		commentListener = e;
	}
	
	/** 获取回复监听器 */
	public static CommentListener getCommentListener() {
		return commentListener;
	}

	public void onBind() {
		apiClient = new CommentApi(this);
	}

	/**
	 * 设置自定义的社交平台（当前为空实现）
	 * @param platform 自定义的社交平台信息
	 */
	public void setCustomPlatform(SocializationCustomPlatform platform) {
	}

	/**
	 * 将时间转换为友好的时间表示
	 * @param time 毫秒数
	 * @return 代表时间意义的文案，参考：刚刚1分钟前3小时前xxxx-xx-xx
	 */
	public String timeToStr(long time) {
		String timeStr = "";
		// Elapsed seconds are measured against the time returned by apiClient.getServerTime(), not
		// System.currentTimeMillis().
		long curr = apiClient.getServerTime();
		curr = (curr - time) / 1000;
		// Anything under 300 seconds gets the just-now label, including a future time where the
		// difference is negative. A missing string resource leaves the result empty in every
		// branch except the date one.
		if (curr < 300) { // five min
			int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_right_now");
			if (resId > 0) {
				timeStr = getContext().getString(resId);
			}
		} else if (curr < 3600) { // one hour
			int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_xx_min_before");
			if (resId > 0) {
				// Minutes are truncated: 299 s is just now, and 3599 s gives 59.
				timeStr = getContext().getString(resId, curr/60);
			}
		} else if (curr < 86400) { // one day
			long hours = curr/3600;
			// Example: 5400 s ago gives hours 1 and the single-hour string; 9000 s gives hours 2
			// and the numbered string.
			if (hours >= 2) {
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_xx_hour_before");
				if (resId > 0) {
					timeStr = getContext().getString(resId, hours);
				}
			} else {
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_one_hour_before");
				if (resId > 0) {
					timeStr = getContext().getString(resId, hours);
				}
			}
		} else { // earlier
			// Times a day or more old are shown as a date in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			timeStr = sdf.format(cal.getTime());
		}
		return timeStr;
	}

	/**
	 * 获取某一条微博的点赞数、转发数和评论数
	 * @param weiboId 微博的ID
	 * @return 返回值为点赞数、转发数和评论数；status不为200时抛出异常；没有数据时返回null
	 */
	public HashMap getTopicOutline(String weiboId) {
		try {
			String weiboData = apiClient.fetchInteractCount(weiboId);
			// An empty reply or a missing res object returns null. A status other than 200 is
			// thrown with the whole reply text as its message.
			if (TextUtils.isEmpty(weiboData)) {
				return null;
			}

			JSONObject jp = new JSONObject(weiboData);
			int status = jp.optInt("status");
			if (200 != status) {
				throw new Throwable(weiboData);
			}

			JSONObject jpWb = jp.optJSONObject("res");
			if (jpWb == null) {
				return null;
			}

			// 点赞数
			int likeCount = jpWb.optInt("likecount");
			// 转发数
			int shareCount = jpWb.optInt("sharecount");
			// 评论数
			int commentCount = jpWb.optInt("comtcount");

			// Keys match the JSON field names, and a missing field becomes 0 through optInt.
			HashMap res = new HashMap();
			res.put("likecount", likeCount);
			res.put("sharecount", shareCount);
			res.put("comtcount", commentCount);
			return res;
		} catch(Throwable e) {
			// Any failure, including JSON parse errors, reaches the caller unchanged but
			// undeclared through sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 获取某一条微博被点赞的点赞列表
	 * @param weiboId 要查看的微博的id
	 * @return 当返回结果为null时候表明出错，0个item代表没有赞
	 *   由于返回结果是增量式设计，因此会在本地缓存
	 */
	public HashSet getLikeList(String weiboId) {
		try {
			// Collects only the ids fetched in this call, whereas the cached branch returns every
			// id stored in the local table.
			HashSet likedIds = new HashSet();
			SocializationPrefs prefs = SocializationPrefs.getInstance(getContext());

			// Once this topic's list has been read to its end, the cache of all ids this device
			// liked is returned, and no request is made.
			if(prefs.getBoolean("likeListRead_" + weiboId) && SocializationDao.countPosts(getContext())>0){
				return SocializationDao.getPostIds(getContext());
			}

			boolean readMore = true;
			String nextId = "";
			do {
				// The first request sends an empty cursor, and each reply's startid becomes the
				// next cursor. An empty startid ends the loop after that page is processed.
				String weiboData = apiClient.fetchLikeList(weiboId, nextId);
				if (TextUtils.isEmpty(weiboData)) {
					// An empty or null page aborts the whole fetch with null; pages already cached
					// are kept, and the next call fetches the list again.
					return null;
				}

				JSONObject jp = new JSONObject(weiboData);
				int status = jp.optInt("status");
				if (200 != status) {
					throw new Throwable(weiboData);
				}

				JSONObject jpWb = jp.optJSONObject("res");
				if (jpWb == null) {
					return null;
				}

				nextId = jpWb.optString("startid");
				if (TextUtils.isEmpty(nextId)) {
					readMore = false;
				}

				JSONArray arr = jpWb.optJSONArray("list");
				if (arr != null) {
					HashSet<String> ids = new HashSet<String>();
					for (int j = 0; j < arr.length(); j++) {
						ids.add(arr.getString(j));
					}
					if (ids.size() > 0) {
						likedIds.addAll(ids);
						// Each page is cached as it arrives; the topic counts as read only after
						// its last page.
						SocializationDao.insertPostIds(getContext(), ids);
					}
				}
			} while (readMore);
			// Reached only after the last page, so an aborted or failed fetch leaves the flag
			// unset.
			prefs.putBoolean("likeListRead_" + weiboId, true);
			if(likedIds.size()>0){
				// The set is stored only when non-empty, so a topic with no likes leaves any
				// earlier saved set in place.
				prefs.putObject("likeCacheList",likedIds);
			}
			return likedIds;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 对微博发表评论<br>
	 * 当返回异常的时候表明调用失败，失败原因在异常的信息中；返回值代表微博的评论包括的一些必要的字段信息<br>
	 * @param platformType 发表评论的平台类型
	 * @param weiboId 微博的ID
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @param text 评论文本
	 * @return 返回微博评论对象
	 * @see #replyComment(int, String, String, String, String)
	 */
	public Comment replyTopic(int platformType, String weiboId, String fUID, String text) {
		// A topic reply is a comment reply with no floor, so no comment id is set on the request.
		return this.replyComment(platformType, weiboId, fUID, null, text);
	}
	
	/**
	 * 获取评论屏蔽规则
	 */
	public void getReplyFilterConf() {
		apiClient.updateFilter(-1, true);
	}

	/**
	 * 评论某一条微博层楼下的某一条评论<br>
	 * 当返回异常的时候表明调用失败，失败原因在异常的信息中；返回值代表微博的评论包括的一些必要的字段信息<br>
	 * @param platformType 发表评论的平台类型
	 * @param weiboId 评论所属微博的ID
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @param floor 楼
	 * @param text 评论文本
	 * @return 返回微博评论对象
	 * @throws ReplyTooFrequentlyException 过于频繁评论的异常
	 */
	public Comment replyComment(int platformType, String weiboId, String fUID, String floor, String text) {
		try {
			// The stored value is treated as the earliest time another reply is allowed; calling
			// earlier throws ReplyTooFrequentlyException before anything is sent.
			long limitTime = apiClient.getLastReplyTime();
			if (System.currentTimeMillis() < limitTime) {
				throw new ReplyTooFrequentlyException();
			}

			Comment comment = new Comment();
			// Local filtering runs before the reply time is recorded, so text rejected here starts
			// no new wait and is never sent. The returned Comment carries only the filter code and
			// status -1.
			if (apiClient.getCommentFilter().filter(text)) {
				comment.setFilterCode(apiClient.getCommentFilter().getFilterCode());
				// 设置客户端显示状态
				comment.setStatus(-1);
				return comment;
			}


			// Recorded before the network call, so a send that fails still counts toward the wait.
			apiClient.setLastReplyTime();

			CommentEvent req = new CommentEvent(this);
			req.setContent(text);
			req.setTopicId(weiboId);
			req.setTitle(fUID);
			req.setPlatId(platformType);

			if (!TextUtils.isEmpty(floor)) {
				req.setCommentId(floor);
			}
			// 缓存上一个回复的类型
			SocializationPrefs.getInstance(getContext()).setPlatId(platformType);

			// The platform id stored just above is what likeComment later sends. A null reply
			// becomes an error, and the status and res object are then checked as in the other
			// calls.
			String commentData = apiClient.sendComment(req);
			if (commentData == null) {
				throw new Throwable("empty respons");
			}
			JSONObject jp = new JSONObject(commentData);
			int status = jp.optInt("status");
			if (status != 200) {
				throw new Throwable(commentData);
			}

			JSONObject jpRet = jp.optJSONObject("res");
			if (jpRet == null) {
				throw new Throwable("error response: \n" + commentData);
			}

			final boolean filterVerChanged = jpRet.optBoolean("cmtfilter");
			final int newFilterVer = jpRet.optInt("filterver");
			// The filter update runs on its own thread so the reply returns without waiting for
			// it; the values are copied into final locals for the anonymous class.
			new Thread() {
				public void run() {
					apiClient.updateFilter(newFilterVer, filterVerChanged);
				}
			}.start();

			// A server filter code means the comment was rejected after sending: only the code and
			// status -1 are returned, and the wait already recorded stays in effect.
			if (jpRet.has("filtercode")) {
				comment.setFilterCode(jpRet.optInt("filtercode"));
				// 设置客户端显示状态
				comment.setStatus(-1);
				return comment;
			}

			JSONObject jpCmt = jpRet.optJSONObject("cmt");
			if (jpCmt == null) {
				throw new Throwable("error response: \n" + commentData);
			}

			// id
			comment.setId(jpCmt.optString("id"));

			// nickname
			comment.setNickName(jpCmt.optString("nickname"));

			// datetime
			long datetime = jpCmt.optLong("datetime");
			comment.setPublishTime(datetime);

			// snsplat
			comment.setPlatformId(jpCmt.optInt("snsplat"));

			// icon
			comment.setIcon(jpCmt.optString("icon"));

			// verify
			comment.setVerifyType(jpCmt.optInt("verifytype"));

			// gender
			comment.setGender(jpCmt.optInt("gender"));

			// likecount
			comment.setLikeCount(jpCmt.optInt("likecount"));

			// region
			comment.setRegion(jpCmt.optString("region"));

			//status
			comment.setStatus(jpCmt.optInt("cmtstatus"));

			//设置评论内容
			comment.setContent(jpCmt.optString("content"));

			// 楼
			if (!TextUtils.isEmpty(floor)) {
				comment.addFloor(floor);
			}

			return comment;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 为某条微博点赞
	 * @param weiboId 某一条微博的id
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @return 服务端的返回结果
	 * @see #likeComment(String, String, String)
	 */
	public String likeTopic(String weiboId, String fUID) {
		return this.likeComment(weiboId, fUID, null);
	}
	
	/**
	 * 为某条微博下面的评论点赞<br>
	 * @param weiboId 被点赞的微博的ID
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @param floor 楼
	 * @return 服务端的返回结果
	 */
	public String likeComment(String weiboId, String fUID, String floor) {
		LikeEvent req = new LikeEvent(this);
		req.setTopicId(weiboId);
		req.setTitle(fUID);

		if (!TextUtils.isEmpty(floor)) {
			req.setCommentId(floor);
		}
		// A like has no platform argument, so it uses the platform id saved by the most recent
		// replyComment.
		int type = SocializationPrefs.getInstance(getContext()).getPlatId();
		req.setPlatId(type);

		// The raw server reply is returned unparsed, and likes are not rate limited here.
		return apiClient.sendInteract(req);
	}
	
	/**
	 * 转发微博
	 * @param platformType 发表评论的平台类型
	 * @param weiboId 微博的ID
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @param params 分享参数
	 * @param deliverData 由回调过来的内容
	 * @return 服务端的返回结果
	 * @see #shareComment(int, String, String, String, Platform.ShareParams, HashMap)
	 */
	public String shareTopic(int platformType, String weiboId, String fUID, Platform.ShareParams params, HashMap deliverData) {
		return this.shareComment(platformType, weiboId, fUID, null, params, deliverData);
	}

	/**
	 * 转发某一条微博层楼下的某一条评论<br>
	 * @param type 发表评论的平台类型
	 * @param weiboId 评论所属微博的ID
	 * @param fUID 当type为QQ微博是为fuid参数，其他平台可以为null
	 * @param floor 楼
	 * @param params 分享参数
	 * @param deliverData 由回调过来的内容
	 * @return 服务端的返回结果
	 * @throws ShareTooFrequentlyException 过于频繁转发的异常
	 */
	public String shareComment(int type, String weiboId, String fUID, String floor, Platform.ShareParams params, HashMap deliverData) {
		// 判断是否过频繁
		long limitTime = apiClient.getLastShareTime(type);
		// Wait times are kept per platform type, so a share on one platform does not block
		// another.
		if (System.currentTimeMillis() < limitTime) {
			throw new ShareTooFrequentlyException();
		}
		
		// As with replies, the new time is recorded before sending, so a failed share still
		// counts.
		apiClient.setLastShareTime(type);
		
		ShareEvent req = new ShareEvent(this);
		req.setTopicId(weiboId);
		req.setTitle(fUID);
		req.setPlatId(type);
		req.applyShareParams(params, deliverData);

		if (!TextUtils.isEmpty(floor)) {
			req.setCommentId(floor);
		}

		return apiClient.sendInteract(req);
	}

	/**
	 * 拉取某条微博的评论列表<br>
	 * @param weiboId 某一条微博的id
	 * @param curId 增量拉取的起始id
	 * @param filter 评论的过滤条件
	 * @param weiboList 用于接收拉取到的评论
	 * @return 下一次拉取的起始id；出错时返回curId
	 */
	@SuppressWarnings({ "unchecked" })
	public String getCommentList(String weiboId, String curId, String filter, ArrayList weiboList) {
		HashMap weiboData = new HashMap();

		String res = null;
		try {
			// The API client puts the reply text into weiboData under the key response.
			apiClient.fetchCommentIds(weiboId, curId, filter, weiboData);
			res = (String) weiboData.get("response");
			if (TextUtils.isEmpty(res)) {
				// Every failure path returns curId unchanged, so the caller can retry from the
				// same cursor. Comments added before an exception stay in weiboList.
				return curId;
			}

			// {"res":{"nextid":"MTU1Mjk5NQ==","list":[{"id":"710579356929","likecount":0},{"id":"784478309697","likecount":0}]} }
			JSONObject jp = new JSONObject(res);
			int status = jp.optInt("status");
			if (200 != status) {
				return curId;
			}

			JSONObject jpRes = jp.optJSONObject("res");
			if (jpRes == null) {
				return curId;
			}

			JSONArray lstJson = jpRes.optJSONArray("list");
			if (lstJson == null) {
				return curId;
			}

			for (int i = 0; i < lstJson.length(); i ++) {
				JSONObject jo = lstJson.optJSONObject(i);
				if (jo == null) {
					continue;
				}
				Comment comment = new Comment();
				comment.setId(jo.optString("id"));
				comment.setLikeCount(jo.optInt("likecount"));
				String comtindex = jo.optString("comtindex");
				if (!TextUtils.isEmpty(comtindex)) {
					// comtindex is a dash-separated floor chain; for example "12-40" becomes
					// floors ["12", "40"].
					String[] comtindexArr = comtindex.split("-");
					ArrayList floors = new ArrayList();
					for (String e : comtindexArr) {
						floors.add(e);
					}
					comment.setFloors(floors);
				}
				weiboList.add(comment);
			}

			// optString yields an empty string when nextid is absent.
			return jpRes.optString("nextid");
		} catch(Throwable e) {
			MobLog.getInstance().w(e);
		}

		return curId;
	}


	/**
	 * 补全评论的详细信息
	 * @param weiboId 评论所属微博的ID
	 * @param detailList 需要补全详细信息的评论
	 * @return 获取成功返回true,否则返回false
	 */
	@SuppressWarnings({ "rawtypes" })
	public boolean getCommentDetails(String weiboId, ArrayList detailList) {
		HashMap commentMap = new HashMap();
		ArrayList paramList = new ArrayList();
		// Ids index the caller's Comment objects so details are written into them in place. With
		// duplicate ids only the last object is updated, though every id is still sent.
		for (Iterator it = detailList.iterator(); it.hasNext(); ) {
			Comment e = (Comment) it.next();
			commentMap.put(e.getId(), e);
			paramList.add(e.getId());
		}

		HashMap detailData = new HashMap();
		apiClient.fetchComments(weiboId, paramList, detailData);

		String res = (String) detailData.get("response");
		try {
			// A reply that doesn't parse, has a status other than 200 or has no res ends in the
			// catch and returns false; a missing list also returns false.
			JSONObject jp = new JSONObject(res);
			int status = jp.optInt("status");
			if (200 != status) {
				throw new Throwable(res);
			}

			JSONObject jpRes = jp.optJSONObject("res");
			if (jpRes == null) {
				throw new Throwable(res);
			}

			JSONArray lstJson = jpRes.optJSONArray("list");
			if (lstJson == null) {
				return false;
			}

			for (int i = 0, sz = lstJson.length(); i < sz; i ++) {
				JSONObject item = lstJson.optJSONObject(i);
				if (item == null) {
					continue;
				}

				String id = item.optString("id");
				if (id == null) {
					continue;
				}

				// Items whose id was not requested are skipped, and requested comments absent from
				// the reply keep their old fields.
				Comment comment = (Comment) commentMap.get(id);
				if (comment == null) {
					continue;
				}
				try {
					// id is exists
					comment.setPlatformId(item.optInt("snsplat"));
					comment.setNickName(item.optString("nickname"));
					comment.setLikeCount(item.optInt("likecount"));
					comment.setIcon(item.optString("icon"));
					// Missing verifytype and gender default to -1 and 2, the values of Unknown in
					// the enums of SocializationCustomPlatform.
					comment.setVerifyType(item.optInt("verifytype", -1));
					comment.setGender(item.optInt("gender", 2));
					comment.setRegion(item.optString("region"));

					comment.setPublishTime(item.optLong("datetime"));
					comment.setStatus(item.optInt("cmtstatus"));
					comment.setContent(item.optString("content"));
				} catch (Throwable t) {
					// A failing item is only printed, so the rest of the list is still applied and
					// the method still returns true.
					t.printStackTrace();
				}
			}
			return true;
		} catch(Throwable e) {
			MobLog.getInstance().w(e);
			return false;
		}
	}

	/** 获取国家及地区代码所对应的名字数据 */
	public JSONArray getRegionlangData() {
		return apiClient.getCachedLanguageData();
	}

	/** 不声明受检异常地重新抛出异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original Throwable, checked or not, is thrown as-is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e) so the
		// compiler sees the path end.
		throw (T) thrown;
	}

}
