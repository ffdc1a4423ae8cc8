// Stand-in for the old Facebook Android SDK client (the SDK is not available to this build).
// Only the members the app calls. Sign-in asks the graph server for a token instead of showing a
// dialog; requests are plain HTTPS calls to https://graph.facebook.com/ (in tests the name resolves
// to GraphServer on this machine through the run's hosts file and trust store).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session and graph client. One instance keeps one session (an access token).
 */
public class Facebook {

	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
	private static final String TOKEN = "access_token";

	private final String mAppId;
	private volatile String mAccessToken = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in and tells the listener, on the calling thread, before returning: onComplete with a
	 * Bundle holding "access_token" once the session is valid, onFacebookError when the server
	 * refuses, onError when it cannot be reached.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", mAppId);
		params.putString("type", "user_agent");
		if (permissions != null && permissions.length > 0) {
			params.putString("scope", String.join(",", permissions));
		}
		String body;
		try {
			body = open(GRAPH_BASE_URL + "oauth/access_token", "GET", params);
		} catch (IOException e) {
			listener.onError(new DialogError(String.valueOf(e)));
			return;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (json.has("error")) {
				JSONObject error = json.getJSONObject("error");
				listener.onFacebookError(new FacebookError(error.optString("message")));
				return;
			}
			mAccessToken = json.getString(TOKEN);
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError("Unreadable sign-in answer: " + body));
			return;
		}
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Sign-in finishes inside authorize, so no activity result is waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Forgets the session; returns "true".
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		// No request is made, unlike the SDK, which also clears cookies and asks the server to
		// expire the session and returns that answer.
		mAccessToken = null;
		return "true";
	}

	public boolean isSessionValid() {
		// No expiry time is kept, unlike the SDK, which also counts a token past its expiry as
		// invalid.
		return mAccessToken != null;
	}

	/**
	 * GET https://graph.facebook.com/graphPath (graphPath may carry its own query).
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Calls https://graph.facebook.com/graphPath with the HTTP method given. params go in the
	 * query for GET and DELETE and form-encoded in the body for POST; access_token is added when
	 * signed in. Returns the answer's body, also for an error status (the graph's error JSON).
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		// The caller's bundle is copied rather than filled in as the SDK does, and no format=json
		// parameter is added.
		Bundle all = new Bundle(params);
		String token = mAccessToken;
		if (token != null) {
			all.putString(TOKEN, token);
		}
		return open(GRAPH_BASE_URL + graphPath, httpMethod, all);
	}

	private static String open(String url, String method, Bundle params) throws IOException {
		String encoded = encode(params);
		boolean post = "POST".equals(method);
		if (!post && encoded.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + encoded;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (post) {
				byte[] body = encoded.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			return in == null ? "" : read(in);
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(Bundle params) {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			String value = params.getString(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = is.read(buf); n >= 0; n = is.read(buf)) {
				out.write(buf, 0, n);
			}
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Told how a sign-in ended.
	 */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);
	}
}
