/*
 * Holds one comment as a serializable bean, including the ids of the comments it replies to and
 * whether the current user liked it. A comment can be built in stages: a record with no content is
 * reported by isDeficient, and update merges a second copy into this one field by field. The merge
 * takes only the other copy's set values, so known data is never cleared by a partial record.
 */
package cn.sharesdk.socialization;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/** 评论 */
public class Comment implements Serializable {
	/**
	 * The UID is fixed so serialized comments stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String nickName;
	private long publishTime;
	private int platformId;
	private String icon;
	private int verifyType;
	private int gender;
	private int likeCount;
	private String region;
	private int status;
	private String content;
	/** Ids of the comments this one replies to, the direct parent last. */
	private ArrayList floors = new ArrayList();
	private boolean myLike;
	private int filterCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The context is not used; the stored nickname comes back as is, so callers may pass null.
	 */
	public String getNickName(Context context) {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(int verifyType) {
		this.verifyType = verifyType;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * As with the nickname, the context is ignored and null is accepted.
	 */
	public String getContent(Context context) {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes show up in this comment.
	 */
	public ArrayList getFloors() {
		return floors;
	}

	/**
	 * A null list becomes an empty one, so floors is never null and addFloor and update need no
	 * checks.
	 */
	public void setFloors(ArrayList floors) {
		this.floors = floors == null ? new ArrayList() : floors;
	}

	@SuppressWarnings("unchecked")
	public void addFloor(String floor) {
		// Floors go on the end in call order, so to keep the direct parent last, add the earliest
		// ancestor first.
		floors.add(floor);
	}

	public boolean isMyLike() {
		return myLike;
	}

	public void setMyLike(boolean myLike) {
		this.myLike = myLike;
	}

	public int getFilterCode() {
		return filterCode;
	}

	public void setFilterCode(int filterCode) {
		this.filterCode = filterCode;
	}

	/** The details (nickname, content and the rest) were never filled in. */
	public boolean isDeficient() {
		// Only the content decides this: a comment with a nickname but null content still counts
		// as deficient, while an empty string counts as filled in.
		return content == null;
	}

	/** Takes every field that the other comment holds: non-null, non-zero or true. */
	public void update(Comment other) {
		// Zero, null, false and an empty floor list all mean "not set", so a real zero (a like
		// count back at 0) never overwrites a non-zero value, and myLike can only turn true here.
		if (other.id != null) {
			id = other.id;
		}
		if (other.nickName != null) {
			nickName = other.nickName;
		}
		if (other.publishTime != 0) {
			publishTime = other.publishTime;
		}
		if (other.platformId != 0) {
			platformId = other.platformId;
		}
		if (other.icon != null) {
			icon = other.icon;
		}
		if (other.verifyType != 0) {
			verifyType = other.verifyType;
		}
		if (other.gender != 0) {
			gender = other.gender;
		}
		if (other.likeCount != 0) {
			likeCount = other.likeCount;
		}
		if (other.region != null) {
			region = other.region;
		}
		if (other.status != 0) {
			status = other.status;
		}
		if (other.content != null) {
			content = other.content;
		}
		if (!other.floors.isEmpty()) {
			// The other comment's list object itself is taken, so later addFloor calls on either
			// comment change both.
			floors = other.floors;
		}
		if (other.myLike) {
			myLike = true;
		}
		if (other.filterCode != 0) {
			filterCode = other.filterCode;
		}
	}
}
