// Stand-in for the host framework's image cache (com.mob.tools.gui.BitmapProcessor): bitmaps that
// AsyncImageView loaded, by url.
package com.mob.tools.gui;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

public class BitmapProcessor {
	static final ConcurrentHashMap<String, Bitmap> CACHE = new ConcurrentHashMap<String, Bitmap>();

	public static Bitmap getBitmapFromCache(String url) {
		return url == null ? null : CACHE.get(url);
	}
}
