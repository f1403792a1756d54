// Stand-in for the host framework's image view (com.mob.tools.gui.AsyncImageView): shows the
// default image, then the url's image once a worker thread has loaded it.
package com.mob.tools.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {
	private String url;

	public AsyncImageView(Context context) {
		super(context);
	}

	public void execute(final String url, int defaultRes) {
		this.url = url;
		if (defaultRes > 0) {
			setImageResource(defaultRes);
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Bitmap cached = BitmapProcessor.getBitmapFromCache(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		new Thread() {
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bm = BitmapFactory.decodeStream(in);
					if (bm != null) {
						BitmapProcessor.CACHE.put(url, bm);
						post(new Runnable() {
							public void run() {
								if (url.equals(AsyncImageView.this.url)) {
									setImageBitmap(bm);
								}
							}
						});
					}
				} catch (Throwable t) {
					// the default image stays
				}
			}
		}.start();
	}
}
