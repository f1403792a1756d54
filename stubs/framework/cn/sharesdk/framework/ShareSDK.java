// Stand-in for the host framework's entry point (cn.sharesdk.framework.ShareSDK): the host start
// call, one service instance per class, and the platforms. SinaWeibo and TencentWeibo, the
// built-in platforms this library names, are the local stand-ins of Platform.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareSDK {
	private static Context context;
	private static String appKey;
	private static final HashMap<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private static final ArrayList<Class<? extends Platform>> platformClasses = new ArrayList<Class<? extends Platform>>();
	private static final ArrayList<Platform> platforms = new ArrayList<Platform>();

	/** The host's start call: a fresh framework for this app. */
	public static synchronized void initSDK(Context ctx, String key) {
		context = ctx.getApplicationContext();
		appKey = key;
		services.clear();
		platforms.clear();
		platformClasses.clear();
		platformClasses.add(SinaWeibo.class);
		platformClasses.add(TencentWeibo.class);
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T getService(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			try {
				service = type.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			service.context = context;
			service.appKey = appKey;
			services.put(type, service);
			service.onBind();
		}
		return (T) service;
	}

	/** The platforms are made again, so a class registered again is made with its new state. */
	public static synchronized void registerPlatform(Class<? extends CustomPlatform> type) {
		if (!platformClasses.contains(type)) {
			platformClasses.add(type);
		}
		platforms.clear();
	}

	public static synchronized Platform[] getPlatformList() {
		if (platforms.isEmpty()) {
			for (Class<? extends Platform> type : platformClasses) {
				try {
					platforms.add(type.getConstructor(Context.class).newInstance(context));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return platforms.toArray(new Platform[0]);
	}

	public static Platform getPlatform(String name) {
		for (Platform p : getPlatformList()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** Ids count from 1 in the order the platforms were added. */
	public static int platformNameToId(String name) {
		Platform[] list = getPlatformList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().equals(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	public static String platformIdToName(int id) {
		Platform[] list = getPlatformList();
		return id > 0 && id <= list.length ? list[id - 1].getName() : null;
	}

	public static class SinaWeibo extends Platform {
		public SinaWeibo(Context context) {
			super(context);
		}

		public String getName() {
			return "SinaWeibo";
		}
	}

	public static class TencentWeibo extends Platform {
		public TencentWeibo(Context context) {
			super(context);
		}

		public String getName() {
			return "TencentWeibo";
		}
	}
}
