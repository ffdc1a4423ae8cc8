// Stand-in for the Facebook Android SDK class of this name (the SDK is not available to this
// build). Only the members the app and the stand-in client use.
package com.facebook.android;

/**
 * An error answer from the graph server, with its message.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
