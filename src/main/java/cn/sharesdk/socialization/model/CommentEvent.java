/*
 * Comment event that reports type COMMENT but removes the type key from the map SocialEvent
 * builds, so serialized comments carry no type field.
 */
package cn.sharesdk.socialization.model;

import cn.sharesdk.framework.Service;

import java.util.HashMap;

public class CommentEvent extends SocialEvent {

	public CommentEvent(Service service) {
		super(service);
	}
	
	protected String getType() {
		return "COMMENT";
	}
	
	protected HashMap toMap() {
		HashMap map = super.toMap();
		map.remove("type");
		return map;
	}
	
}
