// Stand-in for the host framework's open HTTP answer (com.mob.tools.network.HttpConnection).
package com.mob.tools.network;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection {
	/** The answer's body as it came, still gzip-encoded when the server sent it so. */
	InputStream getInputStream() throws IOException;
}
