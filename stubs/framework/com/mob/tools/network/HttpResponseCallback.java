// Stand-in for the host framework's HTTP answer callback (com.mob.tools.network.HttpResponseCallback).
package com.mob.tools.network;

public interface HttpResponseCallback {
	void onResponse(HttpConnection conn);
}
