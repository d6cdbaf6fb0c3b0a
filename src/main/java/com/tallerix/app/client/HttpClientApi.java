/*
 * Wraps the server's form-post actions as static calls. Each public method names an action and its
 * parameters; post sends them as a UTF-8 form with 5-second connect and read timeouts and returns
 * the reply as JSON; small helpers turn that JSON into a boolean, a Channel or a CommonBean. Any
 * network, HTTP status or JSON failure comes back from post as null, which the callers turn into
 * null or false. Nothing is shared between calls, since each request builds and shuts down its own
 * client.
 */
package com.tallerix.app.client;

import android.util.Log;

import com.tallerix.app.bean.Channel;
import com.tallerix.app.bean.ChannelBean;
import com.tallerix.app.bean.CommonBean;
import com.tallerix.app.utils.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器接口：频道、成就、帖子、勾搭和匹配。都是阻塞的网络请求，不能在主线程调用
 */
public class HttpClientApi {

	private static final String TAG = "HttpClientApi";

	/**
	 * 获取已关注的频道和热门频道，失败时返回null
	 */
	public static Channel TagListAction(String userId) {
		// post returns null on any failure, so this one check covers network, status and parse
		// errors.
		JSONObject obj = post("TagListAction", "userId", userId);
		if (obj == null) return null;
		try {
			Channel channel = new Channel();
			// getJSONArray throws if either array is missing, which lands in the catch and makes
			// the whole result null rather than a half-filled Channel. Followed tags are passed
			// true, so each is marked followed whatever its own isConcern says.
			channel.setConcerns(parseTags(obj.getJSONArray("concernTag"), true));
			// Hot tags are passed false, so each keeps the value of its own isConcern flag.
			channel.setHots(parseTags(obj.getJSONArray("hotTag"), false));
			return channel;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 关注频道
	public static boolean SetTagConcernAction(String userId, String tagName) {
		// Like the other boolean actions, this is true only when the reply parses and its result
		// field is true; a failed request and a server refusal both give false.
		return result(post("SetTagConcernAction", "userId", userId, "tagName", tagName));
	}

	// 取消关注频道
	public static boolean CancelTagConcernAction(String userId, String tagName) {
		return result(post("CancelTagConcernAction", "userId", userId, "tagName", tagName));
	}

	// 完成成就（同时关注）
	public static boolean CompleteAchieveAction(String userId, String achieveId) {
		return result(post("CompleteAchieveAction", "userId", userId, "achieveId", achieveId));
	}

	// 取消完成成就（同时取消关注）
	public static boolean CancelCompleteAchieveAction(String userId, String achieveId) {
		return result(post("CancelCompleteAchieveAction", "userId", userId, "achieveId", achieveId));
	}

	// 关注成就
	public static boolean SetAchieveConcernAction(String userId, String achieveId) {
		return result(post("SetAchieveConcernAction", "userId", userId, "achieveId", achieveId));
	}

	/**
	 * 勾搭：获取自己和对方的共同点，失败时返回null
	 */
	public static CommonBean UserMeetAction(String userId, String meetUser) {
		// Returns null only if the request fails; a reply missing fields still gives a bean with
		// empty strings and false.
		return parseCommon(post("UserMeetAction", "userId", userId, "meetUser", meetUser));
	}

	/**
	 * 匹配：获取匹配到的用户，没有匹配到时getIfMatch()为false，原因在getMatchError()；失败时返回null
	 */
	public static CommonBean MatchAction(String userId) {
		return parseCommon(post("MatchAction", "userId", userId));
	}

	// 点赞帖子
	public static boolean PraiseApi(String userId, String postId) {
		return result(post("PraiseAction", "userId", userId, "postId", postId));
	}

	// 取消点赞
	public static boolean CancelPraiseApi(String userId, String postId) {
		return result(post("CancelPraiseAction", "userId", userId, "postId", postId));
	}

	private static boolean result(JSONObject obj) {
		// optBoolean reads false when the key is missing or not boolean-like, e.g.
		// {"result":"yes"} gives false, while {"result":true} or {"result":"true"} gives true.
		return obj != null && obj.optBoolean("result");
	}

	private static ArrayList<ChannelBean> parseTags(JSONArray array, boolean concerned) throws JSONException {
		ArrayList<ChannelBean> list = new ArrayList<ChannelBean>();
		// Each entry must be an object; otherwise getJSONObject throws, and the catch in
		// TagListAction turns the whole result into null.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			ChannelBean bean = new ChannelBean(obj.optString("tagImage"), obj.optString("tagName"),
					obj.optString("tagIntroduce"));
			// The OR means a tag from the followed list is always marked followed; for a hot tag
			// with isConcern absent, e.g., the result is false.
			bean.setIfConcern(concerned || obj.optBoolean("isConcern"));
			list.add(bean);
		}
		return list;
	}

	private static CommonBean parseCommon(JSONObject obj) {
		if (obj == null) return null;
		CommonBean bean = new CommonBean();
		bean.setAvatar(obj.optString("userImage"));
		bean.setName(obj.optString("userName"));
		// The other user's id comes from the key getUser, not from a key named like userId.
		bean.setUserId(obj.optString("getUser"));
		bean.setSex(obj.optString("userSex"));
		bean.setScl(obj.optString("userSchool"));
		bean.setGrade(obj.optString("userGrade"));
		bean.setScore(obj.optString("score"));
		bean.setIfMatch(obj.optBoolean("ifMatch"));
		// Absent string keys become empty strings through optString, so none of these fields end
		// up null.
		bean.setMatchError(obj.optString("matchError"));
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray commonArray = obj.optJSONArray("commonList");
		// The null check in the loop condition makes a missing or non-array commonList give an
		// empty list rather than an exception.
		for (int i = 0; commonArray != null && i < commonArray.length(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Only achieveTitle is kept from each entry, under the map key title; e.g.
			// [{"achieveTitle":"A"}] becomes a list with one map {title=A}.
			map.put("title", commonArray.optJSONObject(i).optString("achieveTitle"));
			list.add(map);
		}
		bean.setCommonList(list);
		return bean;
	}

	/**
	 * 向 <host>/WeBoth/action/<action>.php 发送表单，参数按名字、值依次给出；返回服务器的JSON，失败时返回null
	 */
	private static JSONObject post(String action, String... nameValues) {
		// The URL is the host, the fixed action directory, the action name and a .php suffix; e.g.
		// MatchAction makes the URL end in /MatchAction.php.
		String url = Constants.HOST + "/WeBoth/action/" + action + ".php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments are read as name, value pairs. The i + 1 bound drops a trailing name with no
		// value, e.g. three strings give one parameter.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		HttpPost httpPost = new HttpPost(url);
		// A fresh client is made for each call, and its connection manager is shut down in
		// finally, so nothing is reused between requests.
		HttpClient httpClient = new DefaultHttpClient();
		//请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		//读取超时
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			// The form body is UTF-8 encoded so non-ASCII text, such as tag names, reaches the
			// server intact.
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 skips parsing and falls through to return null, with
			// nothing logged.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				// The full reply body is logged at info level under this class's tag.
				Log.i(TAG, result);
				// A body that is not a JSON object, e.g. a top-level array or an HTML error page,
				// throws JSONException and also ends in null.
				return new JSONObject(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every failure, after the body has already been read into a
			// string.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
