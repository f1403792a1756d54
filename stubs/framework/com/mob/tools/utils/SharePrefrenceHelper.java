// Stand-in for the host framework's preferences helper (com.mob.tools.utils.SharePrefrenceHelper):
// typed values on SharedPreferences, objects kept as Base64 of their Java serialization. A null
// value removes the key.
package com.mob.tools.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharePrefrenceHelper {
	private Context context;
	private SharedPreferences prefs;

	public SharePrefrenceHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public void open(String name, int version) {
		prefs = context.getSharedPreferences(name + "_" + version, Context.MODE_PRIVATE);
	}

	private void save(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}

	public void putString(String key, String value) {
		save(key, value);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void putBoolean(String key, Boolean value) {
		save(key, value);
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void putLong(String key, Long value) {
		save(key, value);
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void putInt(String key, Integer value) {
		save(key, value);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void put(String key, Object value) {
		if (value == null) {
			save(key, null);
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			save(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Object get(String key) {
		String text = getString(key);
		if (text == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
