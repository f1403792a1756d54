// Stand-in for the host framework's share customizing callback
// (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
