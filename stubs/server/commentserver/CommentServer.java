// Stand-in for the comment server that CommentApi posts to: a small in-process HTTP server on
// 127.0.0.1 and a free port that keeps comments, replies, likes, shares and counts in memory.
// Point the client at getUrl() through the SocializationPrefs string "serverUrl".
package commentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentServer {
	/** The key as CommentApi passes it to its encrypt call. */
	private static final String EVENT_KEY = "<AES_KEY>";

	private final HttpServer http;
	private final int commentInterval;
	private final int shareInterval;
	private final int filterVersion;
	private final Map<String, Integer> rules;
	private final HashMap<String, Topic> topics = new HashMap<String, Topic>();
	private final HashMap<String, Comment> comments = new HashMap<String, Comment>();
	private long nextId = 1000;

	/**
	 * @param commentInterval ms a device waits between comments
	 * @param shareInterval ms a device waits between shares to one platform
	 * @param filterVersion version of the filter rules
	 * @param rules filter rules: a regular expression and the code that a match answers
	 */
	public CommentServer(int commentInterval, int shareInterval, int filterVersion,
			Map<String, Integer> rules) throws IOException {
		this.commentInterval = commentInterval;
		this.shareInterval = shareInterval;
		this.filterVersion = filterVersion;
		this.rules = new LinkedHashMap<String, Integer>(rules);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static class Topic {
		final ArrayList<String> commentIds = new ArrayList<String>();
		final HashSet<String> likers = new HashSet<String>();
		int shares;
	}

	private static class Comment {
		JSONObject detail;
		ArrayList<String> floors = new ArrayList<String>();
		final HashSet<String> likers = new HashSet<String>();

		JSONObject toJson() throws Exception {
			return new JSONObject(detail.toString()).put("likecount", likers.size());
		}
	}

	private Topic topic(String id) {
		Topic t = topics.get(id);
		if (t == null) {
			t = new Topic();
			topics.put(id, t);
		}
		return t;
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			HashMap<String, List<String>> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject res;
			synchronized (this) {
				res = answer(ex.getRequestURI().getPath(), form);
			}
			if (res == null) {
				status = 400;
			} else {
				answer.put("res", res);
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] body;
		try {
			answer.put("status", status);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				gz.write(answer.toString().getBytes(StandardCharsets.UTF_8));
			}
			body = bytes.toByteArray();
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.getResponseHeaders().set("Content-Encoding", "gzip");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static HashMap<String, List<String>> parseForm(String body) {
		HashMap<String, List<String>> form = new HashMap<String, List<String>>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
				form.computeIfAbsent(name, k -> new ArrayList<String>())
						.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String field(HashMap<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? "" : values.get(0);
	}

	/** The event in field m: Base64 of AES/ECB/PKCS5 with the key's bytes zero-padded to 16. */
	private static JSONObject event(HashMap<String, List<String>> form) throws Exception {
		byte[] key = Arrays.copyOf(EVENT_KEY.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(field(form, "m")));
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}

	/** The answer's res, or null for bad input. */
	private JSONObject answer(String path, HashMap<String, List<String>> form) throws Exception {
		switch (path) {
			case "/cmtconf":
				return new JSONObject().put("cmtinterval", commentInterval).put("shareinterval", shareInterval)
						.put("upconfinterval", 24 * 60 * 60 * 1000).put("requesthost", "127.0.0.1")
						.put("requestport", http.getAddress().getPort()).put("timestamp", System.currentTimeMillis());
			case "/cmtregular2": {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Integer> rule : rules.entrySet()) {
					list.put(new JSONObject().put("regular", rule.getKey()).put("filtercode", rule.getValue()));
				}
				return new JSONObject().put("filterver", filterVersion).put("list", list);
			}
			case "/impl/regionlang":
				return regionNames(field(form, "version"));
			case "/putcomt":
				return putComment(event(form));
			case "/interact":
				return interact(event(form));
			case "/countInteract": {
				String topicId = field(form, "topicid");
				if (topicId.isEmpty()) {
					return null;
				}
				Topic t = topic(topicId);
				return new JSONObject().put("likecount", t.likers.size()).put("sharecount", t.shares)
						.put("comtcount", t.commentIds.size());
			}
			case "/comtids2":
				return commentIds(form);
			case "/comts": {
				JSONArray list = new JSONArray();
				List<String> ids = form.get("commentid");
				for (String id : ids == null ? new ArrayList<String>() : ids) {
					if (comments.containsKey(id)) {
						list.put(comments.get(id).toJson());
					}
				}
				return new JSONObject().put("list", list);
			}
			case "/likelist": {
				String device = field(form, "device");
				Topic t = topic(field(form, "topicid"));
				JSONArray list = new JSONArray();
				if (t.likers.contains(device)) {
					list.put(field(form, "topicid"));
				}
				for (String id : t.commentIds) {
					if (comments.get(id).likers.contains(device)) {
						list.put(id);
					}
				}
				return new JSONObject().put("list", list).put("startid", "");
			}
			default:
				return null;
		}
	}

	/** version is "<language>-<n>": each region name as stored on comments, in that language. */
	private static JSONObject regionNames(String version) throws Exception {
		String language = version.contains("-") ? version.substring(0, version.indexOf('-')) : "en";
		Locale target = new Locale(language);
		JSONObject names = new JSONObject();
		for (String country : Locale.getISOCountries()) {
			Locale region = new Locale("", country);
			names.put(region.getDisplayCountry(Locale.CHINESE), region.getDisplayCountry(target));
		}
		return new JSONObject().put("version", language + "-1").put("list", new JSONArray().put(names));
	}

	private JSONObject putComment(JSONObject ev) throws Exception {
		String topicId = ev.optString("topicid");
		String content = ev.optString("content");
		if (topicId.isEmpty() || content.trim().isEmpty()) {
			return null;
		}
		JSONObject res = new JSONObject().put("cmtfilter", !rules.isEmpty()).put("filterver", filterVersion);
		for (Map.Entry<String, Integer> rule : rules.entrySet()) {
			if (Pattern.compile(rule.getKey()).matcher(content).find()) {
				return res.put("filtercode", rule.getValue());
			}
		}
		Comment c = new Comment();
		Comment parent = comments.get(ev.optString("commentid"));
		if (parent != null) {
			c.floors = new ArrayList<String>(parent.floors);
			c.floors.add(parent.detail.getString("id"));
		}
		// snsUserData: URL-encoded fields joined by "|": nickname, icon, gender, ..., secretType, ...
		String[] user = (ev.optString("snsUserData") + "||||||").split("\\|", -1);
		String id = String.valueOf(nextId++);
		c.detail = new JSONObject().put("id", id)
				.put("nickname", URLDecoder.decode(user[0], StandardCharsets.UTF_8))
				.put("datetime", System.currentTimeMillis()).put("snsplat", ev.optInt("snsplat"))
				.put("icon", URLDecoder.decode(user[1], StandardCharsets.UTF_8))
				.put("verifytype", user[5].isEmpty() ? -1 : Integer.parseInt(user[5]))
				.put("gender", user[2].isEmpty() ? 2 : Integer.parseInt(user[2]))
				.put("region", new Locale("", ev.optString("country")).getDisplayCountry(Locale.CHINESE))
				.put("cmtstatus", 1).put("content", content);
		comments.put(id, c);
		topic(topicId).commentIds.add(id);
		return res.put("cmt", c.toJson());
	}

	private JSONObject interact(JSONObject ev) throws Exception {
		String topicId = ev.optString("topicid");
		if (topicId.isEmpty()) {
			return null;
		}
		Topic t = topic(topicId);
		if ("SHARE".equals(ev.optString("type"))) {
			t.shares++;
			return new JSONObject();
		}
		if (!"LIKE".equals(ev.optString("type"))) {
			return null;
		}
		HashSet<String> likers = t.likers;
		if (ev.has("commentid")) {
			Comment c = comments.get(ev.optString("commentid"));
			if (c == null) {
				return null;
			}
			likers = c.likers;
		}
		// once per device
		return likers.add(ev.optString("deviceid")) ? new JSONObject() : null;
	}

	/** sort "1": most liked first, "0": newest first; pages of pagesize from startid. */
	private JSONObject commentIds(HashMap<String, List<String>> form) throws Exception {
		String topicId = field(form, "topicid");
		if (topicId.isEmpty()) {
			return null;
		}
		ArrayList<String> ids = new ArrayList<String>(topic(topicId).commentIds);
		Collections.reverse(ids);
		if ("1".equals(field(form, "sort"))) {
			ids.sort((a, b) -> comments.get(b).likers.size() - comments.get(a).likers.size());
		}
		int start = field(form, "startid").isEmpty() ? 0 : Integer.parseInt(field(form, "startid"));
		int end = Math.min(ids.size(), start + Integer.parseInt(field(form, "pagesize")));
		JSONArray list = new JSONArray();
		for (String id : ids.subList(Math.min(start, end), end)) {
			Comment c = comments.get(id);
			list.put(new JSONObject().put("id", id).put("likecount", c.likers.size())
					.put("comtindex", String.join("-", c.floors)));
		}
		return new JSONObject().put("list", list).put("nextid", end < ids.size() ? String.valueOf(end) : "");
	}
}
