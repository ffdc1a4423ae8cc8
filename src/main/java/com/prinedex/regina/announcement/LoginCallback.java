package com.prinedex.regina.announcement;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Runs, after a sign-in started by AnnouncementMessageActivity.authorize, the action the user asked
 * for. The request type is one of the activity's codes: 0 (menu login) reloads the note, 1 (add
 * comment) posts the comment typed before signing in, 2 (like) likes the note. Each action then
 * reloads the note itself.
 */
public class LoginCallback implements Facebook.DialogListener {

	private static final String TAG = "LoginCallback";

	private static final int REQUEST_LOAD = 0;
	private static final int REQUEST_COMMENT = 1;
	private static final int REQUEST_LIKE = 2;

	private final AnnouncementMessageActivity mActivity;
	private final int mRequestType;

	public LoginCallback(AnnouncementMessageActivity activity, int requestType) {
		mActivity = activity;
		mRequestType = requestType;
	}

	@Override
	public void onComplete(Bundle values) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (mRequestType) {
					case REQUEST_COMMENT:
						mActivity.postComment();
						break;
					case REQUEST_LIKE:
						mActivity.toggleLike();
						break;
					case REQUEST_LOAD:
					default:
						mActivity.loadMessages(REQUEST_LOAD);
						break;
				}
			}
		});
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.w(TAG, "Sign-in refused", e);
		showError(e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		Log.w(TAG, "Sign-in failed", e);
		showError(e.getMessage());
	}

	private void showError(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, String.valueOf(message), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
