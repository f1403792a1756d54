/*
 * Like event whose only addition is the type LIKE, which SocialEvent writes into the map.
 */
package cn.sharesdk.socialization.model;

import cn.sharesdk.framework.Service;

/**
 * 点赞事件
 *
 */
public class LikeEvent extends SocialEvent {

	public LikeEvent(Service service) {
		super(service);
	}
	
	protected String getType() {
		return "LIKE";
	}
}
