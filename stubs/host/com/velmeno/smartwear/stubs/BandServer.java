package com.velmeno.smartwear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own band server (which can't be had here): an HTTP server on 127.0.0.1
 * answering POST /BandServer/server/req.action as RequestManager and DownloadFileRunnable ask it.
 * It keeps accounts (passwords checked by decrypting what the app's Utils.encrypt made), profiles,
 * targets, step rows per user and band, and the files it is given (an apk and a band firmware zip),
 * and computes every answer from them.
 */
public class BandServer {

	public static final String PATH = "/BandServer/server/req.action";
	public static final String APK_FILE_NAME = "VendorSmartWear.apk";
	public static final String BAND_FILE_NAME = "mband.zip";

	// the key Utils.encrypt uses (Utils.SECRET_KEY); DESKeySpec takes its first 8 bytes, as in the app
	private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

	private static final int OK = 100;
	private static final int EMAIL_EXISTS = 102;
	private static final int LOGIN_FAIL = 120;
	private static final int EMAIL_NOT_REGISTER = 140;
	private static final int APK_IS_NEW = 200;
	private static final int NO_DATA = 220;
	private static final int EXCEPTION = -2;
	private static final int CONTENT_NULL = -3;
	private static final int CTRL_NAME_NULL = -4;
	private static final int UNDEFIND_CTRL_NAME = -5;
	private static final int PARAMETER_ERROR = -6;

	private static final String[] PROFILE_KEYS = {"sex", "fullName", "avatar", "height", "weight", "birthday", "targetSteps"};

	private HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextUserId = 1;
	private final Map<Integer, Account> mAccounts = new HashMap<Integer, Account>();
	private final Map<String, Account> mAccountsByEmail = new HashMap<String, Account>();
	private final Map<String, Account> mAccountsByThird = new HashMap<String, Account>();
	private Release mApk;
	private Release mBand;

	private static class Account {
		int mUserId;
		String mPassword;
		// the profile keys as the app sends them; sex present means the full profile was given
		JSONObject mProfile = new JSONObject();
		// serial -> rows keyed by runDate, startTime and runType, so they come out sorted
		Map<String, TreeMap<String, JSONObject>> mSteps = new HashMap<String, TreeMap<String, JSONObject>>();
	}

	private static class Release {
		String mVerno;
		String mFileName;
		byte[] mBytes;
		int mMustUpgrade;
		String mComments;
	}

	/** Starts serving on a free port. */
	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** The value for the app's "server_url" setting. */
	public synchronized String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	/** The apk that b_check_newestapk offers to an app whose version is older than verno. */
	public synchronized void setApk(String verno, byte[] apk, int mustUpgrade, String comments) {
		mApk = release(APK_FILE_NAME, verno, apk, mustUpgrade, comments);
	}

	/** The firmware zip that b_check_newestband offers to a band whose firmware is older than verno. */
	public synchronized void setBandFirmware(String verno, byte[] zip, int mustUpgrade, String comments) {
		mBand = release(BAND_FILE_NAME, verno, zip, mustUpgrade, comments);
	}

	/** An account as b_register_by_email makes it; returns its userid. */
	public synchronized int addAccount(String email, String password) {
		Account account = newAccount();
		account.mPassword = password;
		mAccountsByEmail.put(email, account);
		return account.mUserId;
	}

	/** The password the account with this email holds now (decrypted), or null if there is none. */
	public synchronized String getPassword(String email) {
		Account account = mAccountsByEmail.get(email);
		return account == null ? null : account.mPassword;
	}

	/** The userid of the account b_login_by_third made for this userType and thirdPartno, or -1. */
	public synchronized int getUserId(int userType, String thirdPartno) {
		Account account = mAccountsByThird.get(userType + ":" + thirdPartno);
		return account == null ? -1 : account.mUserId;
	}

	/** A copy of the profile keys stored for the user (those b_input_personal_info sent), or null. */
	public synchronized JSONObject getProfile(int userid) {
		Account account = mAccounts.get(userid);
		try {
			return account == null ? null : new JSONObject(account.mProfile.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The step rows stored for the user and band, sorted by runDate and startTime. */
	public synchronized List<JSONObject> getSteps(int userid, String serial) {
		Account account = mAccounts.get(userid);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (account != null && account.mSteps.containsKey(serial)) {
			rows.addAll(account.mSteps.get(serial).values());
		}
		return rows;
	}

	private void serve(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			Http.send(exchange, 405, "text/plain", new byte[0]);
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		JSONObject reply;
		if (body.isEmpty()) {
			reply = reply(CONTENT_NULL);
		} else {
			try {
				JSONObject request = new JSONObject(body);
				String name = request.optString("name", "");
				JSONObject details = request.optJSONObject("details");
				if (details == null) {
					details = new JSONObject();
				}
				if (name.isEmpty()) {
					reply = reply(CTRL_NAME_NULL);
				} else if ("b_download_version".equals(name)) {
					download(exchange, details);
					return;
				} else {
					reply = answer(name, details);
				}
			} catch (JSONException e) {
				reply = reply(EXCEPTION);
			}
		}
		Http.send(exchange, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized JSONObject answer(String name, JSONObject details) throws JSONException {
		try {
			switch (name) {
			case "b_checkEmail":
				return reply(mAccountsByEmail.containsKey(details.getString("email")) ? EMAIL_EXISTS : OK);
			case "b_register_by_email":
				return register(details.getString("email"), decrypt(details.getString("password")));
			case "b_login_by_email":
				return login(details.getString("email"), decrypt(details.getString("password")));
			case "b_login_by_third":
				return loginByThird(details.getInt("userType") + ":" + details.getString("thirdPartno"));
			case "b_resetpwd_by_email":
				return resetPassword(details.getString("email"));
			case "b_input_personal_info":
				return inputPersonalInfo(user(details), details);
			case "b_get_personal_info":
				return personalInfo(user(details));
			case "b_get_step_date":
				return stepDate(rows(user(details), details));
			case "b_record_steps":
				return recordSteps(rows(user(details), details), details.getJSONArray("infos"));
			case "b_get_steps":
				return steps(rows(user(details), details), details.getString("startTime"), details.getString("endTime"));
			case "b_record_band_statistics":
				System.out.println("BandServer: band statistics " + details);
				return reply(OK);
			case "b_check_newestapk":
				return newest(mApk, details.optString("verno", ""));
			case "b_check_newestband":
				return newest(mBand, details.optString("verno", ""));
			default:
				return reply(UNDEFIND_CTRL_NAME);
			}
		} catch (JSONException e) {
			// a missing or mistyped field, or an unknown userid
			return reply(PARAMETER_ERROR);
		}
	}

	private JSONObject register(String email, String password) throws JSONException {
		if (password == null) {
			return reply(PARAMETER_ERROR);
		}
		if (mAccountsByEmail.containsKey(email)) {
			return reply(EMAIL_EXISTS);
		}
		addAccount(email, password);
		return reply(OK);
	}

	private JSONObject login(String email, String password) throws JSONException {
		Account account = mAccountsByEmail.get(email);
		if (account == null || password == null || !password.equals(account.mPassword)) {
			return reply(LOGIN_FAIL);
		}
		return logged(account);
	}

	private JSONObject loginByThird(String key) throws JSONException {
		Account account = mAccountsByThird.get(key);
		if (account == null) {
			account = newAccount();
			mAccountsByThird.put(key, account);
		}
		return logged(account);
	}

	private JSONObject logged(Account account) throws JSONException {
		JSONObject details = new JSONObject();
		details.put("userid", account.mUserId);
		details.put("logged", account.mProfile.has("sex") ? 1 : 0);
		return reply(OK).put("details", details);
	}

	private JSONObject resetPassword(String email) throws JSONException {
		Account account = mAccountsByEmail.get(email);
		if (account == null) {
			return reply(EMAIL_NOT_REGISTER);
		}
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			password.append(PASSWORD_CHARS.charAt(mRandom.nextInt(PASSWORD_CHARS.length())));
		}
		account.mPassword = password.toString();
		// the mail the real server would send
		System.out.println("BandServer: new password for " + email + ": " + account.mPassword);
		return reply(OK);
	}

	private JSONObject inputPersonalInfo(Account account, JSONObject details) throws JSONException {
		for (String key : PROFILE_KEYS) {
			if (details.has(key)) {
				account.mProfile.put(key, details.get(key));
			}
		}
		return reply(OK);
	}

	private JSONObject personalInfo(Account account) throws JSONException {
		JSONObject profile = account.mProfile;
		JSONObject details = new JSONObject();
		details.put("sex", profile.optString("sex", "M"));
		details.put("fullName", profile.optString("fullName", ""));
		details.put("avatar", profile.has("avatar") ? profile.get("avatar") : JSONObject.NULL);
		details.put("height", profile.optInt("height", 170));
		details.put("weight", profile.optInt("weight", 60));
		details.put("birthday", profile.optString("birthday", ""));
		details.put("targetSteps", profile.optInt("targetSteps", 10000));
		return reply(OK).put("details", details);
	}

	private JSONObject stepDate(TreeMap<String, JSONObject> rows) throws JSONException {
		JSONObject latest = null;
		for (JSONObject row : rows.values()) {
			if (latest == null || row.getString("runDate").compareTo(latest.getString("runDate")) > 0
					|| row.getString("runDate").equals(latest.getString("runDate"))
							&& row.getInt("endTime") > latest.getInt("endTime")) {
				latest = row;
			}
		}
		if (latest == null) {
			return reply(NO_DATA);
		}
		JSONObject details = new JSONObject();
		details.put("runDate", latest.getString("runDate"));
		details.put("endTime", latest.getInt("endTime"));
		return reply(OK).put("details", details);
	}

	private JSONObject recordSteps(TreeMap<String, JSONObject> rows, JSONArray infos) throws JSONException {
		for (int i = 0; i < infos.length(); i++) {
			JSONObject info = infos.getJSONObject(i);
			JSONObject row = new JSONObject();
			row.put("runDate", info.getString("runDate"));
			row.put("statusNum", info.getInt("statusNum"));
			row.put("statusIndex", info.getInt("statusIndex"));
			row.put("runType", info.getInt("runType"));
			row.put("startTime", info.getInt("startTime"));
			row.put("endTime", info.getInt("endTime"));
			row.put("steps", info.getInt("steps"));
			rows.put(String.format("%s/%04d/%d", row.getString("runDate"), row.getInt("startTime"), row.getInt("runType")), row);
		}
		return reply(OK);
	}

	private JSONObject steps(TreeMap<String, JSONObject> rows, String startDate, String endDate) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject row : rows.values()) {
			String date = row.getString("runDate");
			if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) < 0) {
				found.put(row);
			}
		}
		if (found.length() == 0) {
			return reply(NO_DATA);
		}
		return reply(OK).put("details", found);
	}

	private JSONObject newest(Release release, String verno) throws JSONException {
		if (release == null || compareVersions(release.mVerno, verno.trim()) <= 0) {
			return reply(APK_IS_NEW);
		}
		JSONObject details = new JSONObject();
		details.put("mustUpgrade", release.mMustUpgrade);
		details.put("fileName", release.mFileName);
		details.put("filePath", "upgrade/" + release.mFileName);
		details.put("createComments", release.mComments);
		details.put("fileMd5", md5(release.mBytes));
		details.put("verno", release.mVerno);
		details.put("fileSize", (long) release.mBytes.length);
		return reply(OK).put("details", details);
	}

	private void download(HttpExchange exchange, JSONObject details) throws IOException {
		String fileName = details.optString("fileName", "");
		Release release = null;
		synchronized (this) {
			if (mApk != null && mApk.mFileName.equals(fileName)) {
				release = mApk;
			} else if (mBand != null && mBand.mFileName.equals(fileName)) {
				release = mBand;
			}
		}
		if (release == null) {
			Http.send(exchange, 404, "text/plain", new byte[0]);
		} else {
			Http.send(exchange, 200, "application/octet-stream", release.mBytes);
		}
	}

	private Account newAccount() {
		Account account = new Account();
		account.mUserId = mNextUserId++;
		mAccounts.put(account.mUserId, account);
		return account;
	}

	private Account user(JSONObject details) throws JSONException {
		Account account = mAccounts.get(details.getInt("userid"));
		if (account == null) {
			throw new JSONException("no user " + details.getInt("userid"));
		}
		return account;
	}

	private static TreeMap<String, JSONObject> rows(Account account, JSONObject details) {
		String serial = details.optString("serial", "");
		TreeMap<String, JSONObject> rows = account.mSteps.get(serial);
		if (rows == null) {
			rows = new TreeMap<String, JSONObject>();
			account.mSteps.put(serial, rows);
		}
		return rows;
	}

	private static Release release(String fileName, String verno, byte[] bytes, int mustUpgrade, String comments) {
		Release release = new Release();
		release.mFileName = fileName;
		release.mVerno = verno;
		release.mBytes = bytes.clone();
		release.mMustUpgrade = mustUpgrade;
		release.mComments = comments;
		return release;
	}

	private static JSONObject reply(int code) {
		return new JSONObject(Collections.singletonMap("code", code));
	}

	/** Undoes Utils.encrypt: DES (ECB, PKCS5) with the app's key, Base64; null if it doesn't decrypt. */
	private static String decrypt(String data) {
		if (data.isEmpty()) {
			return null;
		}
		try {
			DESKeySpec keySpec = new DESKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8));
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** The MD5 as the app's Utils.getFileMD5 writes it: lowercase hex, leading zeros dropped. */
	private static String md5(byte[] bytes) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Compares versions by their runs of digits ("1.0.10" is newer than "1.0.9"); an empty one is oldest. */
	private static int compareVersions(String a, String b) {
		String[] as = a.replaceAll("^\\D+", "").split("\\D+");
		String[] bs = b.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			long x = i < as.length && !as[i].isEmpty() ? Long.parseLong(as[i]) : -1;
			long y = i < bs.length && !bs[i].isEmpty() ? Long.parseLong(bs[i]) : -1;
			if (x != y) {
				return Long.compare(x, y);
			}
		}
		return 0;
	}
}
