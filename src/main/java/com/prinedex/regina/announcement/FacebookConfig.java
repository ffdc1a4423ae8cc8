package com.prinedex.regina.announcement;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The Facebook client shared by the announcement screens and the polling service, so one sign-in
 * serves all of them, and the settings of their graph queries.
 */
public final class FacebookConfig {

	/** Id of the app whose notes are the announcements: a placeholder until the app is registered. */
	private static final String APP_ID = "regina-app-id";

	private static com.facebook.android.Facebook sFacebook = null;

	private FacebookConfig() {
	}

	public static synchronized com.facebook.android.Facebook getFacebook() {
		if (sFacebook == null) {
			sFacebook = new com.facebook.android.Facebook(APP_ID);
		}
		return sFacebook;
	}

	public static String getAppId() {
		return APP_ID;
	}

	/**
	 * Parameters appended to a graph query that already has a "?" part: empty, or "&locale=xx_YY"
	 * with the locale of the context's configuration.
	 */
	@SuppressWarnings("deprecation")
	public static String getQuerySuffix(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale == null || locale.toString().length() == 0) {
			return "";
		}
		return "&locale=" + URLEncoder.encode(locale.toString(), StandardCharsets.UTF_8);
	}
}
