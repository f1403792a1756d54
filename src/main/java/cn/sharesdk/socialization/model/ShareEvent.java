/*
 * Share event of type SHARE that also carries a share id taken from the filtered share content.
 */
package cn.sharesdk.socialization.model;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Service;

import java.util.HashMap;

public class ShareEvent extends SocialEvent {
	
	private String shareId;
	
	public ShareEvent(Service service) {
		super(service);
	}

	protected String getType() {
		return "SHARE";
	}
	
	/** 应用分享内容 */
	public void applyShareParams(Platform.ShareParams sp, HashMap original) {
		// The inherited filter runs for this event's platId, so setPlatId must be called first.
		// Its result supplies shareID and the content stored through setContent.
		HashMap result = filterShareContent(platId, sp, original);
		shareId = String.valueOf(result.get("shareID"));
		Object shareContent = result.get("shareContent");
		setContent(shareContent);
	}

	protected HashMap toMap() {
		HashMap map = super.toMap();
		// shareId is added only when non-empty.
		if (!TextUtils.isEmpty(shareId)) {
			map.put("shareId", shareId);
		}
		return map;
	}

}
