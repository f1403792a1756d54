/*
 * Base for comment, like and share events. Subclasses name their type, callers set the topic,
 * title, comment id, content and platform id, and toMap turns these into the field map. When the
 * platform id resolves to a platform name, the map also gets that id, the user's id on the
 * platform, and a packed string of fifteen profile fields read from the platform's local store.
 */
package cn.sharesdk.socialization.model;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.Service;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.api.CommentApi;

import com.mob.tools.utils.Data;

import java.util.HashMap;

public abstract class SocialEvent extends Service.ServiceEvent {
	protected int platId;
	private String topicId;
	private String commentId;
	private String title;
	private Object content;

	/**
	 * Subclasses return the value that toMap writes under type.
	 */
	protected abstract String getType();
	
	public SocialEvent(Service service) {
		super(service);
	}
	
	public void setPlatId(int platId) {
		this.platId = platId;
	}
	
	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
	
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setContent(Object content) {
		this.content = content;
	}
	
	/**
	 * Returns null if reading or encoding any field throws.
	 */
	protected final String getSnsUserData(Platform plat){
		PlatformDb db = plat.getDb();
		String snsUserData = null;
		try{
			String[] fields = new String[]{"nickname","icon","gender","snsUserUrl","resume","secretType","secret",
					"birthday","followerCount","favouriteCount","shareCount","snsregat","snsUserLevel",
					"educationJSONArrayStr","workJSONArrayStr"};
			snsUserData = encodeUserFields(db,fields);
		}catch(Throwable t){
			if(CommentApi.debug){
				t.printStackTrace();
			}
		}
		return snsUserData;
	}
	
	private String encodeUserFields(PlatformDb db,String[] fields){
		 /** 使用 | 连接各字段，字段值经 URL 编码，值中的 | 变为 %7C */
		StringBuilder joinBuilderOri = new StringBuilder();
		StringBuilder joinBuilder = new StringBuilder();
		int i = 0;
		// Fields are joined in array order, and an empty value leaves an empty slot. For example,
		// values x, empty and m start the result as x||m, and fifteen fields always give fourteen
		// separators.
		for(String f : fields){
			if(i>0){
				joinBuilder.append('|');
				joinBuilderOri.append('|');
			}
			i = 1;
			String value = db.get(f);
			if(!TextUtils.isEmpty(value)){
				joinBuilderOri.append(value);
				joinBuilder.append(Data.urlEncode(value, "utf-8"));
			}
		}
		return joinBuilder.toString();
	}
	
	protected HashMap toMap() {
		HashMap map = super.toMap();
		// Topic id and title are put even when null; comment id and content below are added only
		// when set.
		map.put("type", getType());
		map.put("topicid", topicId);
		map.put("title", title);
		String platName = ShareSDK.platformIdToName(platId);
		// An id that maps to no platform name adds no platform fields.
		if(!TextUtils.isEmpty(platName)){
				map.put("snsplat",platId);
				Platform p = ShareSDK.getPlatform(platName);
				// The one platform named here supplies its name field as the user id; all others
				// use the stored user id, which is added only when non-empty.
				String snsUid = "TencentWeibo".equals(p.getName())?
										p.getDb().get("name"):p.getDb().getUserId();
				if(!TextUtils.isEmpty(snsUid)){
					map.put("snsuid", snsUid);
				}
			
			map.put("snsUserData", getSnsUserData(p));
		}
		
		if (!TextUtils.isEmpty(commentId)) {
			map.put("commentid", commentId);
		}
		if (content != null) {
			map.put("content", content);
		}
		
		return map;
	}
	
}
