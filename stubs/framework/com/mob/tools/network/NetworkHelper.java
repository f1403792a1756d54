// Stand-in for the host framework's HTTP client (com.mob.tools.network.NetworkHelper): a
// form-encoded POST with the given headers. The file and last arguments, always null here, are
// unused. A failed connection is thrown on unchanged.
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class NetworkHelper {

	/** Posts and returns the body as text, un-gzipped when the answer says so. */
	public String httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, Object unused) {
		try {
			HttpURLConnection conn = post(url, values, headers);
			InputStream in = body(conn);
			if ("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			in.close();
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Posts and hands the open connection to the callback. */
	public void httpPost(String url, ArrayList<KVPair<String>> values, KVPair<String> file,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, Object unused) {
		try {
			final HttpURLConnection conn = post(url, values, headers);
			callback.onResponse(new HttpConnection() {
				public InputStream getInputStream() throws IOException {
					return body(conn);
				}
			});
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private static HttpURLConnection post(String url, ArrayList<KVPair<String>> values,
			ArrayList<KVPair<String>> headers) throws IOException {
		StringBuilder form = new StringBuilder();
		for (KVPair<String> kv : values) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(kv.name, "UTF-8")).append('=')
					.append(URLEncoder.encode(kv.value == null ? "" : kv.value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (headers != null) {
			for (KVPair<String> kv : headers) {
				conn.setRequestProperty(kv.name, kv.value);
			}
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static InputStream body(HttpURLConnection conn) throws IOException {
		return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
