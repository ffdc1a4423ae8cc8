// Stand-in for the Facebook Android SDK class of this name (the SDK is not available to this
// build). Only the members the app and the stand-in client use.
package com.facebook.android;

/**
 * The sign-in could not be carried out, e.g. the server could not be reached.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message here; the SDK's constructor also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
