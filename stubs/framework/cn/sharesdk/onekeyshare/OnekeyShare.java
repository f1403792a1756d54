// Stand-in for the host framework's share dialog (cn.sharesdk.onekeyshare.OnekeyShare): a list of
// the platforms; the one picked gets the text, through the customize callback, as a share.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	private String text;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setText(String text) {
		this.text = text;
	}

	public PlatformActionListener getCallback() {
		return callback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public ShareContentCustomizeCallback getShareContentCustomizeCallback() {
		return customizeCallback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Platform platform = platforms[which];
				Platform.ShareParams params = new Platform.ShareParams();
				params.setText(text);
				if (customizeCallback != null) {
					customizeCallback.onShare(platform, params);
				}
				platform.setPlatformActionListener(callback);
				platform.share(params);
			}
		}).show();
	}
}
