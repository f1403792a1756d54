/*
 * Lets an app plug its own login into ShareSDK as a platform for the social features. Constructing
 * a subclass stores the application context, puts the instance in a static field of
 * SocializationPlatform and registers that class with ShareSDK. As a result, the last instance
 * built is the one SocializationPlatform delegates to. SocializationPlatform saves the UserBrief
 * from doAuthorize into its db and reads it back when checking authorization.
 */
package cn.sharesdk.socialization;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.ShareSDK;

/** 用于开发者创建与社交相关的自定义平台 */
public abstract class SocializationCustomPlatform {
	private Context context;

	public SocializationCustomPlatform(Context context) {
		this.context = context.getApplicationContext();
		SocializationPlatform.setSocializationCustomPlatform(this);
		ShareSDK.registerPlatform(SocializationPlatform.class);
	}

	public Context getContext() {
		return context;
	}

	protected abstract String getName();

	protected abstract int getLogo();

	/**
	 * 判断是否已授权
	 * @param appId 授权检查时传入的参数
	 * @return false代表需要重新获取，true代表已授权
	 */
	protected abstract boolean checkAuthorize(int appId);

	/**
	 * 授权接口，开发者需要将用户的授权信息封装到UserBrief中返回
	 * @return 社交平台所需的用户信息
	 */
	protected UserBrief doAuthorize() {
		// This default has no user id, so SocializationPlatform rejects it; subclasses need to
		// override it.
		return new UserBrief();
	}

	public static class SocializationPlatform extends CustomPlatform {
		private static SocializationCustomPlatform platform;
		private static void setSocializationCustomPlatform(SocializationCustomPlatform plat) {
			platform = plat;
		}

		public SocializationPlatform(Context context) {
			super(context);
		}

		public String getName() {
			return platform.getName();
		}

		public int getLogo() {
			return platform.getLogo();
		}

		protected boolean checkAuthorize(int keyType, Object keyValue) {
			// When the subclass reports no authorization, login starts through innerAuthorize and
			// false is returned at once.
			if(!platform.checkAuthorize(keyType)) {
				innerAuthorize(keyType, keyValue);
				return false;
			}

			UserBrief user = new UserBrief();
			user.userId = db.getUserId();
			user.userNickname = db.getUserName();
			user.userAvatar = db.getUserIcon();

			String gender =db.getUserGender();
			// doAuthorize stores the gender by its numeric value.
			user.userGender =
				"0".equals(gender)? UserGender.Male:
				("1".equals(gender) ? UserGender.Female : UserGender.Unknown);
			String secretType = db.get("secretType");
			// Only a non-empty id and nickname decide the result. Here "1" maps to Verified, "0"
			// to Unverify, and anything else to Unknown.
			user.userVerifyType =
				"1".equals(secretType) ? UserVerifyType.Verified:
				("0".equals(secretType) ? UserVerifyType.Unverify : UserVerifyType.Unknown);
			if(TextUtils.isEmpty(user.userId)) {
				return false;
			}

			if(TextUtils.isEmpty(user.userNickname)) {
				return false;
			}

			return true;
		}

		protected void doAuthorize(String[] scope) {
			UserBrief userBrief = platform.doAuthorize();
			// Each rejection is reported to the listener if one is set, and nothing is stored.
			if(userBrief == null) {
				if (listener != null)
					listener.onError(this, ACTION_AUTHORIZING, new Throwable("user data is empty"));
				return;
			}

			if(TextUtils.isEmpty(userBrief.userId)) {
				if (listener != null)
					listener.onError(this, ACTION_AUTHORIZING, new Throwable("user id is needed"));
				return;
			}

			if(TextUtils.isEmpty(userBrief.userNickname)) {
				if (listener != null)
					listener.onError(this, ACTION_AUTHORIZING, new Throwable("nickname is needed"));
				return;
			}
			// The enum values are saved as strings so checkAuthorize can compare them with "0" and
			// "1".
			db.putUserId(userBrief.userId);
			db.put("nickname", userBrief.userNickname);
			db.put("icon", userBrief.userAvatar);
			db.put("secretType", String.valueOf(userBrief.userVerifyType.getValue()));
			db.put("gender", String.valueOf(userBrief.userGender.getValue()));

			afterRegister(ACTION_AUTHORIZING, null);
		}

		public boolean isValid() {
			if (TextUtils.isEmpty(db.getUserId())) {
				return false;
			}
			return true;
		}
	}

	public static class UserBrief {
		public String userId;
		public String userNickname;
		public String userAvatar;
		/**
		 * Both enums default to Unknown, so a brief that leaves them unset stores gender 2 and
		 * verify type -1.
		 */
		public UserGender userGender = UserGender.Unknown;
		public UserVerifyType userVerifyType = UserVerifyType.Unknown;
	}

	public enum UserVerifyType {
		Verified(1),
		Unverify(0),
		Unknown(-1);
		private final int value;
		private UserVerifyType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum UserGender {
		Male(0),
		Female(1),
		Unknown(2);
		private final int value;
		private UserGender(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
