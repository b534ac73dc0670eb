package com.velmeno.smartwear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for WeChat's HTTP API (which can't be had here), on 127.0.0.1: GET
 * /sns/oauth2/access_token exchanges the auth code of a sign-in for an access token and the openid of
 * the WeChat user signed in on this phone, as login.WechatLogin asks. Each app id gets its own openid,
 * made at its first exchange and kept; a code is taken once. A missing appid, secret or code, another
 * grant_type or a code used before is answered with WeChat's errcode and errmsg.
 */
public class WechatServer {

	public static final String PATH = "/sns/oauth2/access_token";

	// seconds an access token lasts, as WeChat gives it
	private static final int EXPIRES_IN = 7200;

	private HttpServer mServer;
	private final Map<String, String> mOpenIds = new HashMap<String, String>();
	private final Set<String> mUsedCodes = new HashSet<String>();

	/** Starts serving on a free port. */
	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** The value for the app's "wechat_url" setting. */
	public synchronized String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The openid the app with this app id was given, or null before its first exchange. */
	public synchronized String getOpenId(String appId) {
		return mOpenIds.get(appId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			body = exchange(Http.query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Http.send(exchange, 200, "application/json; charset=utf-8", body);
	}

	private synchronized JSONObject exchange(Map<String, String> query) throws JSONException {
		String appId = query.get("appid");
		String code = query.get("code");
		if (appId == null || appId.isEmpty()) {
			return error(41002, "appid missing");
		}
		if (query.get("secret") == null || query.get("secret").isEmpty()) {
			return error(41004, "appsecret missing");
		}
		if (code == null || code.isEmpty()) {
			return error(41008, "missing code");
		}
		if (!"authorization_code".equals(query.get("grant_type"))) {
			return error(40002, "invalid grant_type");
		}
		if (!mUsedCodes.add(code)) {
			return error(40163, "code been used");
		}
		String openId = mOpenIds.get(appId);
		if (openId == null) {
			openId = "o" + UUID.randomUUID().toString().replace("-", "");
			mOpenIds.put(appId, openId);
		}
		JSONObject answer = new JSONObject();
		answer.put("access_token", UUID.randomUUID().toString().replace("-", ""));
		answer.put("expires_in", EXPIRES_IN);
		answer.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		answer.put("openid", openId);
		answer.put("scope", "snsapi_userinfo");
		return answer;
	}

	private static JSONObject error(int errCode, String errMsg) throws JSONException {
		return new JSONObject().put("errcode", errCode).put("errmsg", errMsg);
	}
}
