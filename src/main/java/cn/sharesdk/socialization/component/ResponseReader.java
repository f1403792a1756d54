/*
 * Reads a gzip-compressed HTTP response body as text and puts it in the caller's map under
 * "response".
 */
package cn.sharesdk.socialization.component;

import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/** 读取服务器的返回数据 */
public class ResponseReader implements HttpResponseCallback {
	private HashMap resultMap;
	
	public ResponseReader(HashMap resultMap) {
		this.resultMap = resultMap;
	}

	@SuppressWarnings("resource")
	public void onResponse(HttpConnection conn) {
		try {
			if (conn == null) {
				return;
			}
			
			GZIPInputStream gis = null;
			try {
				// The body is read as gzip. If it cannot be opened that way, gis stays null, the
				// reader built on it fails into the outer catch, and the map is left unchanged.
				gis = new GZIPInputStream(conn.getInputStream());
			} catch(Throwable t) {
				t.printStackTrace();
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(gis));
			StringBuffer sb = new StringBuffer();
			// readLine drops line breaks, so the lines are joined without them.
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			String res = sb.toString();
			if (resultMap != null) {
				resultMap.put("response", res);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
