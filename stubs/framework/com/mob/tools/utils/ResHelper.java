// Stand-in for the host framework's resource and file helper (com.mob.tools.utils.ResHelper),
// written from how this library calls it.
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ResHelper {

	/** Id of the string resource of that name in the app package; 0 when there is none. */
	public static int getStringRes(Context context, String name) {
		return getResId(context, "string", name);
	}

	/** Id of the drawable resource of that name in the app package; 0 when there is none. */
	public static int getBitmapRes(Context context, String name) {
		return getResId(context, "drawable", name);
	}

	private static int getResId(Context context, String type, String name) {
		if (context == null || name == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A folder of that name under the cache dir, created, ending in a separator. */
	public static String getCachePath(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static boolean saveObjectToFile(String path, Object obj) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(obj);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static Object readObjectFromFile(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Cuts text to at most max, counting a character in U+4E00 to U+9FA5 as 1 and any other
	 * char as 0.5.
	 */
	public static String toWordText(String text, int max) {
		double len = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			len += (c >= '\u4e00' && c <= '\u9fa5') ? 1.0 : 0.5;
			if (len > max) {
				return text.substring(0, i);
			}
		}
		return text;
	}
}
