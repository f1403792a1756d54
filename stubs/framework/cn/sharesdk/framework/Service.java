// Stand-in for the host framework's service base (cn.sharesdk.framework.Service): the context, app
// key and device key that ShareSDK.getService gives a service, and the event it reports with.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public abstract class Service {
	Context context;
	String appKey;

	public Context getContext() {
		return context;
	}

	public String getAppKey() {
		return appKey;
	}

	/** A random id made once and kept in prefs. */
	public String getDeviceKey() {
		SharedPreferences prefs = context.getSharedPreferences("sharesdk_service", Context.MODE_PRIVATE);
		String key = prefs.getString("deviceKey", null);
		if (key == null) {
			key = UUID.randomUUID().toString();
			prefs.edit().putString("deviceKey", key).commit();
		}
		return key;
	}

	public void onBind() {
	}

	protected abstract int getServiceVersionInt();

	public abstract String getServiceVersionName();

	public static class ServiceEvent {
		private final Service service;

		public ServiceEvent(Service service) {
			this.service = service;
		}

		protected HashMap<String, Object> toMap() {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("appkey", service.getAppKey());
			map.put("deviceid", service.getDeviceKey());
			map.put("country", Locale.getDefault().getCountry());
			map.put("time", System.currentTimeMillis());
			return map;
		}

		public String toString() {
			return new JSONObject(toMap()).toString();
		}

		/** The post id that the platform answered and the text that was shared. */
		protected HashMap<String, Object> filterShareContent(int platId, Platform.ShareParams params,
				HashMap<String, Object> result) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("shareID", result == null ? null : result.get("id"));
			map.put("shareContent", params == null ? null : params.getText());
			return map;
		}
	}
}
