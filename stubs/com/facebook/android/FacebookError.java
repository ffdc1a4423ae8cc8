// Stand-in for the Facebook Android SDK class of this name (the SDK is not available to this
// build). Only the members the app and the stand-in client use.
package com.facebook.android;

/**
 * An error answer from the graph server: its message and its error type (e.g. "OAuthException").
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String mErrorType;

	public FacebookError(String message, String errorType) {
		super(message);
		mErrorType = errorType;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
