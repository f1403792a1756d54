/*
 * Client for the comment server. It builds form-encoded POST requests for interactions, comments,
 * counts, comment pages and like lists, each sent to baseUrl plus a fixed path. Settings sent by
 * the server (post intervals, clock offset, server address, filter patterns, language version) are
 * cached in SocializationPrefs, and the getters here read them back. The constructor uses the
 * stored next-update time to decide whether to refresh configuration and language data on a
 * background thread. updateConfig may replace baseUrl, and later URL builders pick up the new
 * value.
 */
package cn.sharesdk.socialization.api;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.Service;
import cn.sharesdk.socialization.CommentFilter;
import cn.sharesdk.socialization.Socialization;
import cn.sharesdk.socialization.component.RegexFilterItem;
import cn.sharesdk.socialization.component.ResponseReader;
import cn.sharesdk.socialization.likes.SocializationPrefs;
import cn.sharesdk.socialization.model.CommentEvent;

import com.mob.tools.MobLog;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class  CommentApi {
	private CommentFilter commentFilter;
	private Socialization socialization;
	private NetworkHelper network;
	private SocializationPrefs prefs;
	/**
	 * Volatile because updateConfig rewrites it on a background thread while request methods read
	 * it on other threads; each URL builder appends its path to whatever value this holds at call
	 * time.
	 */
	private volatile String baseUrl;
	/**
	 * Public static switch: when true, failures print stack traces and a non-200 status is thrown
	 * and caught instead of returning quietly. It also makes updateConfig keep the current baseUrl
	 * rather than the host the server supplies.
	 */
	public static boolean debug = false;
	
	public CommentApi(Socialization socialization) {
		this.socialization = socialization;
		network = new NetworkHelper();
		prefs = SocializationPrefs.getInstance(socialization.getContext());
		// A server address saved by an earlier updateConfig wins over the built-in default below.
		baseUrl = prefs.getString("serverUrl");
		if (TextUtils.isEmpty(baseUrl)) {
			baseUrl = "http://api.comments.example:80";
		}
		
		// When no positive time is stored, a time one day ahead is saved. The check below still
		// compares the old value with now, so the refresh also starts on this run.
		long upconfTime = prefs.getLong("upconftime");
		if(upconfTime <= 0){
			prefs.putLong("upconftime", System.currentTimeMillis() + 24 * 60 * 60 * 1000);
		}
		
		if (upconfTime < System.currentTimeMillis()) {
			// Both updates make blocking network calls, so they run on a new thread. Config runs
			// first, so the language request already uses any baseUrl it just changed.
			new Thread(){
				public void run() {
					updateConfig();
					updateLanguage();
				}
			}.start();
		}
	}
	
	public long getLastShareTime(int platId){
		// Stored time of the last share on this platform plus the configured interval, e.g. last
		// share 50,000 ms plus shareinterval 3,000 gives 53,000.
		return prefs.getLong("last_share_time_" + platId) + prefs.getInt("shareinterval");
	}
	
	public void setLastShareTime(int platId){
		prefs.putLong("last_share_time_" + platId, System.currentTimeMillis());
	}
	
	public long getLastReplyTime(){
		// Same sum as for shares, but using the single global reply time and cmtinterval.
		return prefs.getLong("last_reply_time") + prefs.getInt("cmtinterval");
	}
	
	public void setLastReplyTime(){
		prefs.putLong("last_reply_time",System.currentTimeMillis());
	}

	public long getServerTime() {
		// timeDeff is local minus server time as measured in updateConfig, so subtracting it
		// estimates the server clock: local 10,500 with a saved offset of 500 gives 10,000.
		return System.currentTimeMillis() - prefs.getLong("timeDeff");
	}
	

	public CommentFilter getCommentFilter(){
		// Built once and cached; updateFilter clears the field so the next call rebuilds it from
		// prefs.
		if( null == commentFilter) {
			CommentFilter.Builder builder = new CommentFilter.Builder();
			boolean switcher = prefs.getBoolean("filterSwitcher");
			if(switcher) {
				// Patterns and codes are stored under paired keys filterRegular_i and filtercode_i
				// for i from 0 to size minus 1, and entries beyond the saved size are ignored.
				// With the switch off or a size of zero, the built filter has no items.
				int size = prefs.getInt("filterRegularSize");
				if(size > 0) {
					RegexFilterItem regItem = new RegexFilterItem();
					for(int i = 0; i<size; i++){
						regItem.addPattern(prefs.getString("filterRegular_"+i));
						regItem.addCode(prefs.getInt("filtercode_"+i));
					}
					builder.append(regItem);
				}
			}
			commentFilter = builder.build();
		}
		return commentFilter;
	}
	
	/**
	 * Stores the switch value. When the switch is on and the given version differs from filterVer,
	 * downloads the pattern list synchronously on the calling thread and saves it.
	 */
	public void updateFilter(int ver, boolean switcher) {
		prefs.putBoolean("filterSwitcher", switcher);
		if(switcher) { // only get regulars if switcher is on
			int localversion = prefs.getInt("filterVer");
			if(localversion != ver) { // only get regulars if version changed
						HashMap<String , String> res = new HashMap<String, String>();
						requestRegulars(res);
						String response = res.get("response");
						// A missing body is parsed as an empty object, whose status reads 0, so it
						// takes the error branch.
						if(TextUtils.isEmpty(response)) {
							response="{}";
						}
						try{
							JSONObject json = new JSONObject(response);
							if(json.optInt("status") != 200){ // error
								if(debug){
									throw new Throwable(response);
								}
								// Returning here also skips the cache reset at the end, so the
								// previous filter stays in use. In debug mode the throw is caught
								// below instead, and the reset still happens.
								return;
							}
							
							JSONObject regData = json.optJSONObject("res");
							int filterversion = regData.optInt("filterver");
							ArrayList <String> regulars = new ArrayList<String>();
							ArrayList <Integer> codes = new ArrayList<Integer>();
							if(regData.has("list")) {
								JSONArray regList = regData.optJSONArray("list");
								if(null != regList){
									int len = regList.length();
									for(int i=0;i<len;i++) {
										JSONObject item = regList.optJSONObject(i);
										// Items lacking either key are skipped, which keeps the
										// two lists the same length so index i pairs a pattern
										// with its code.
										if(null != item && item.has("regular") && item.has("filtercode")){
											regulars.add(item.optString("regular"));
											codes.add(item.optInt("filtercode"));
										}
									}
								}
							}
							// The new version is saved even when the list is empty, so a later
							// call with the same version skips the download.
							prefs.putInt("filterVer",filterversion);
							prefs.putInt("filterRegularSize", regulars.size());
							for(int i = 0; i< regulars.size(); i++) {
								prefs.putString("filterRegular_"+i, regulars.get(i));
								prefs.putInt("filtercode_"+i, codes.get(i));
							}
						}catch(Throwable t){
							if(debug){
								t.printStackTrace();
							}
						}
			}
		}
		// Clearing and rebuilding here makes a new switch value or pattern list take effect at
		// once.
		commentFilter = null;
		getCommentFilter();
	}
	
	/**
	 * Posts the app key to the pattern endpoint and hands the body to res, where updateFilter
	 * reads it under the response key. Network errors are printed only in debug mode and are not
	 * rethrown.
	 */
	public void requestRegulars(HashMap<String, String> res) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", socialization.getAppKey()));
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CMT_SHARESDK_COUNT_INTERACT"));
		try{
			network.httpPost(regularUrl(), params, null, headers, new ResponseReader(res),null);
		}catch(Throwable t) {
			if(debug)
				t.printStackTrace();
		}
	}
	
	/**
	 * Fetches server settings and caches them in prefs. A missing cmtinterval or shareinterval
	 * falls back to 3,000 ms, and a missing update interval schedules the next refresh one day
	 * ahead. A non-200 status returns without saving anything.
	 */
	@SuppressWarnings("deprecation")
	private void updateConfig() {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", socialization.getAppKey()));
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CmtConf"));
		try{
			String response = network.httpPost(confUrl(), params, null, headers, null);
			if(TextUtils.isEmpty(response))
				response="{}";
			JSONObject json = new JSONObject(response);
			if(json.optInt("status") != 200){ // error
				if(debug){
					throw new Throwable(response);
				}
				return;
			}
			
			JSONObject confData = json.optJSONObject("res");
			int cmtinterval = 3 * 1000; //3s
			if(confData.has("cmtinterval")){
				cmtinterval = confData.optInt("cmtinterval");
			}
			int shareinterval = 3 * 1000; //3s
			if(confData.has("shareinterval")){
				shareinterval = confData.optInt("shareinterval");
			}
			// The next refresh time is absolute: now plus upconfinterval. For example, now 1,000
			// with an interval of 60,000 stores 61,000, which the constructor later compares with
			// the current time.
			long upconftime = System.currentTimeMillis();
			if(confData.has("upconfinterval")){
				upconftime += confData.optLong("upconfinterval");
			}else{
				upconftime += 24 * 60 * 60 * 1000;
			}
			
			String requesthost = confData.optString("requesthost");
			String requestport = confData.optString("requestport");
			long serverTime = confData.optLong("timestamp");
			// Offset is local time minus server time, which getServerTime later subtracts from the
			// local clock.
			long deff = System.currentTimeMillis() - serverTime;
			if(!debug) {
				baseUrl = "http://"+requesthost+":"+requestport;
			}
			
			prefs.putInt("cmtinterval", cmtinterval);
			prefs.putInt("shareinterval", shareinterval); 
			prefs.putLong("upconftime", upconftime);
			prefs.putLong("timeDeff", deff);
			// Saving baseUrl lets the next constructor start from the address the server chose; in
			// debug mode the unchanged current address is saved.
			prefs.putString("serverUrl", baseUrl);
		}catch(Throwable t){
			if(debug){
				t.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateLanguage(){
		// The stored version comes from the last successful response; when nothing is stored, en-0
		// is sent instead.
		String version = prefs.getString("cmtLangVersion");
		
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", socialization.getAppKey()));
		if(TextUtils.isEmpty(version)){
			version="en-0"; // 初始化的时候 忽略语言
		}
		params.add(new KVPair<String>("version", version));
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CmtConf"));
		try{
			HashMap<String, String> res = new HashMap<String, String>();
			network.httpPost(regionLangUrl(), params, null, headers, new ResponseReader(res),null);
			String response = res.get("response");
			// With no body the JSONObject constructor throws, and the catch below only logs it.
			JSONObject json = new JSONObject(response);
			if(200 != json.optInt("status")){
				if(debug){
					throw new Throwable(response);
				}
				return;
			}
			JSONObject resobj = json.optJSONObject("res");
			if(null != resobj){
				// The version is saved before the list is checked, so a response without a list
				// still advances it.
				version = resobj.optString("version");
				prefs.putString("cmtLangVersion", version);
				JSONArray langArr = resobj.optJSONArray("list");
				if(null != langArr){
					String path = ResHelper.getCachePath(socialization.getContext(),
							"commentsLangData");
					// The list is written as JSON text to a commentsLangData file with a .scld
					// suffix in the cache directory; getCachedLanguageData reads the same path.
					ResHelper.saveObjectToFile(path + ".scld", langArr.toString());
				}
			}
			
		}catch(Throwable t) {
			MobLog.getInstance().d(t);
		}
	}
	
	/**
	 * Returns the language list saved by updateLanguage, or null when nothing is cached, the file
	 * holds empty text, or reading or parsing fails.
	 */
	public JSONArray getCachedLanguageData(){
		try{
			String path = ResHelper.getCachePath(socialization.getContext(),
					"commentsLangData");
			String langData = (String) ResHelper.readObjectFromFile(path + ".scld");
			if(TextUtils.isEmpty(langData)) {
				return null;
			}else{
				return new JSONArray(langData);
			}
		}catch(Exception e) {
			MobLog.getInstance().d(e);
		}
		return null;
	}
	
	/**
	 * 获取敏感词列表地址
	 */
	private synchronized String regularUrl() {
		// Every URL builder is synchronized and reads the volatile baseUrl once, so a request uses
		// the server address that was current when its URL was built.
		return baseUrl +"/cmtregular2";
	}
	
	/**
	 * 获取配置地址
	 */
	private synchronized String confUrl(){
		return baseUrl + "/cmtconf";
	}
	
	/**
	 * 获取交互地址
	 */
	private synchronized String interactUrl() {
		return baseUrl +"/interact";
	}
	
	/**
	 * 发表评论地址
	 */
	private synchronized String putComtUrl() {
		return baseUrl + "/putcomt";
	}
	
	/**
	 * 获取评论内容地址
	 */
	private synchronized String comtsUrl() {
		return baseUrl + "/comts";
	}
	
	
	/**
	 * 获取点赞、评论、分享数地址
	 */
	private synchronized String countInteractUrl() {
		return baseUrl + "/countInteract";
	}
	
	/**
	 * 获取评论ID列表地址
	 */
	private synchronized String comtIdsUrl() {
		return baseUrl + "/comtids2";
	}
	
	/**
	 * 获取语言地址
	 */
	private synchronized String regionLangUrl(){
		return baseUrl + "/impl/regionlang";
	}
	
	/**
	 * 更多点赞(点赞列表)
	 */
	private synchronized String likeListUrl() {
		return baseUrl + "/likelist";
	}
	
	
	/**
	 * Encrypts content with the given key through the AES helper, then Base64-encodes the bytes;
	 * returns null if either step throws.
	 */
	public static String encrypt(String content, String key) {
		String encrypt = null;
		try {
			// 加密
			byte[] returnByte = Data.AES128Encode(key, content);
			// Base64.DEFAULT wraps its output every 76 characters, so the line feeds are stripped
			// below to send the value as one unbroken form field.
			encrypt = Base64.encodeToString(returnByte, Base64.DEFAULT);
			
			// 去掉换行符
			if(encrypt.contains("\n")){
				encrypt = encrypt.replace("\n", "");
			}
		}catch(Throwable t){
			if(debug){
				t.printStackTrace();
			}
		}
		return encrypt;
	}
	
	/**
	 * 发送交互事件
	 */
	public String sendInteract(Service.ServiceEvent evt) {
		// The event's string form is encrypted and sent as the single m parameter. Unlike the
		// fetch methods with a result map, network errors propagate to the caller, and the raw
		// response body is returned.
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("m",encrypt(evt.toString(),"<AES_KEY>")));
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK Interact"));
		return network.httpPost(interactUrl(), params, null, headers, null);
	}
	
	/**
	 * 发送评论
	 */
	public String sendComment(CommentEvent evt) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		// Same encrypted m parameter as sendInteract, sent to the comment-posting path.
		params.add(new KVPair<String>("m",encrypt(evt.toString(),"<AES_KEY>")));
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK Interact"));
		return network.httpPost(putComtUrl(), params, null, headers, null);
	}
	
	/**
	 * 获取点赞,分享，评论数
	 */
	public String fetchInteractCount(String topic) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", socialization.getAppKey()));
		params.add(new KVPair<String>("topicid", topic));
		
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CMT_SHARESDK_COUNT_INTERACT"));
		// Returns the raw body unparsed; failures propagate to the caller.
		return network.httpPost(countInteractUrl(), params, null, headers, null);
	}
	
	/**
	 * 获取评论id列表
	 */
	public void fetchCommentIds(String topic, String startId, String sort,HashMap<String, String> res) {
		try{
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("appkey", socialization.getAppKey()));
			params.add(new KVPair<String>("topicid", topic));
			// Pages hold 15 ids. startid is sent only when non-empty, so a null or empty start
			// asks for the first page.
			params.add(new KVPair<String>("pagesize", "15"));
			params.add(new KVPair<String>("device", socialization.getDeviceKey()));
			params.add(new KVPair<String>("sort", sort));
			if(!TextUtils.isEmpty(startId)) {
				params.add(new KVPair<String>("startid", startId));
			}
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CMT_SHARESDK_COMTIDS"));
			// The body goes into res through the reader. Errors are printed only in debug mode and
			// never reach the caller, which then reads whatever res holds.
			network.httpPost(comtIdsUrl(), params, null, headers, new ResponseReader(res),null);
		}catch(Throwable t){
			if(debug){
				t.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 根据评论id列表获取评论
	 */
	public void fetchComments(String topic, ArrayList<String> cmtIds, HashMap<String, String> res) {
		try{
			ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
			params.add(new KVPair<String>("appkey", socialization.getAppKey()));
			params.add(new KVPair<String>("topicid", topic));
			params.add(new KVPair<String>("device", socialization.getDeviceKey()));
			// Each id becomes its own commentid parameter, so the form repeats that key once per
			// id; an empty list sends none.
			for(String id: cmtIds){
				params.add(new KVPair<String>("commentid",id));
			}
			// Language code of the device's default locale, for example en.
			params.add(new KVPair<String>("lang",Locale.getDefault().getLanguage()));
			ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
			headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CMT_SHARESDK_COMTS"));
			network.httpPost(comtsUrl(), params, null, headers, new ResponseReader(res),null);
		}catch(Throwable t){
			if(debug){
				t.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 获取点赞列表
	 */
	public String fetchLikeList(String topic, String startId) {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		params.add(new KVPair<String>("appkey", socialization.getAppKey()));
		params.add(new KVPair<String>("topicid", topic));
		params.add(new KVPair<String>("device", socialization.getDeviceKey()));
		// As with comment ids, startid is sent only when present. The raw body is returned and
		// errors propagate.
		if(!TextUtils.isEmpty(startId)) {
			params.add(new KVPair<String>("startid", startId));
		}
		ArrayList<KVPair<String>> headers = new ArrayList<KVPair<String>>();
		headers.add(new KVPair<String>("User-Agent", "Social ShareSDK CMT_SHARESDK_GETLIKELIST"));
		return network.httpPost(likeListUrl(), params, null, headers, null);
	}

}
