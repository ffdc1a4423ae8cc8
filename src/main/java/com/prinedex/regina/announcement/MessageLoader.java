package com.prinedex.regina.announcement;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinedex.regina.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one note's likes and comments for AnnouncementMessageActivity and shows them.
 *
 * The constructor, on the caller's thread, sets the activity's objectId from the "ID" extra, so the
 * buttons' handlers have it from the first load on. run(), off the UI thread, fetches the likes and
 * (except for request 2) the comments, refreshes userId and liked when signed in (liked through
 * isLikedByUser), and then fills R.layout.announcement_message on the UI thread: the note's
 * "MESSAGE" text (R.id.note_message), the like count (R.id.like_count), the like button's selected
 * state, and one row per comment (R.id.comment_list), with a delete button on the user's own.
 *
 * The request id is one of the activity's codes and selects the follow-up of the load:
 * 0 (load): show everything; 1 (after a comment was posted): show everything and scroll to the
 * newest comment; 2 (after a like was toggled): refresh the likes only, leaving the comments shown.
 */
public class MessageLoader implements Runnable {

	private static final String TAG = "MessageLoader";

	private static final int REQUEST_COMMENT = 1;
	private static final int REQUEST_LIKE = 2;

	private final AnnouncementMessageActivity mActivity;
	private final int mRequestId;
	private final String mMessage;

	/** One comment as shown. */
	private static class CommentRow {
		final String mId;
		final String mFromId;
		final String mFromName;
		final String mMessage;

		CommentRow(String id, String fromId, String fromName, String message) {
			mId = id;
			mFromId = fromId;
			mFromName = fromName;
			mMessage = message;
		}
	}

	public MessageLoader(AnnouncementMessageActivity activity, int requestId) {
		mActivity = activity;
		mRequestId = requestId;
		Intent intent = activity.getIntent();
		activity.objectId = intent.getStringExtra(AnnouncementListActivity.EXTRA_ID);
		mMessage = intent.getStringExtra(AnnouncementListActivity.EXTRA_MESSAGE);
	}

	@Override
	public void run() {
		com.facebook.android.Facebook facebook = mActivity.facebook;
		String objectId = mActivity.objectId;

		int likeCount = -1;
		try {
			likeCount = new JSONObject(facebook.request(objectId + "/likes")).getJSONArray("data").length();
		} catch (IOException e) {
			Log.w(TAG, "Could not load the likes", e);
		} catch (JSONException e) {
			Log.w(TAG, "Could not read the likes", e);
		}

		List<CommentRow> comments = null;
		if (mRequestId != REQUEST_LIKE) {
			try {
				JSONArray data = new JSONObject(facebook.request(objectId + "/comments")).getJSONArray("data");
				comments = new ArrayList<CommentRow>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject comment = data.getJSONObject(i);
					JSONObject from = comment.optJSONObject("from");
					comments.add(new CommentRow(comment.getString("id"),
							from == null ? null : from.optString("id", null),
							from == null ? "" : from.optString("name", ""),
							comment.optString("message", "")));
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not load the comments", e);
				comments = null;
			} catch (JSONException e) {
				Log.w(TAG, "Could not read the comments", e);
				comments = null;
			}
		}

		if (facebook.isSessionValid()) {
			try {
				mActivity.userId = new JSONObject(facebook.request("me")).getString("id");
			} catch (IOException e) {
				Log.w(TAG, "Could not load the user", e);
			} catch (JSONException e) {
				Log.w(TAG, "Could not read the user", e);
			}
			mActivity.liked = mActivity.userId != null && mActivity.isLikedByUser();
		} else {
			mActivity.userId = null;
			mActivity.liked = false;
		}

		final String userId = mActivity.userId;
		final boolean liked = mActivity.liked;
		final int likes = likeCount;
		final List<CommentRow> rows = comments;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.isFinishing()) {
					show(likes, liked, rows, userId);
				}
			}
		});
	}

	/**
	 * On the UI thread. likes < 0 or comments == null: that part could not be loaded (or, for
	 * comments, was not asked for) and keeps what it shows.
	 */
	private void show(int likes, boolean liked, List<CommentRow> comments, String userId) {
		TextView note = (TextView) mActivity.findViewById(R.id.note_message);
		note.setText(mMessage == null ? "" : mMessage);

		mActivity.findViewById(R.id.like_button).setSelected(liked);
		if (likes >= 0) {
			((TextView) mActivity.findViewById(R.id.like_count)).setText(String.valueOf(likes));
		}

		if (comments == null) {
			return;
		}
		LinearLayout list = (LinearLayout) mActivity.findViewById(R.id.comment_list);
		list.removeAllViews();
		View last = null;
		for (CommentRow comment : comments) {
			last = makeRow(comment, userId != null && userId.equals(comment.mFromId));
			list.addView(last);
		}

		if (mRequestId == REQUEST_COMMENT && last != null) {
			final View newest = last;
			newest.post(new Runnable() {
				@Override
				public void run() {
					newest.requestRectangleOnScreen(new Rect(0, 0, newest.getWidth(), newest.getHeight()));
				}
			});
		}
	}

	/**
	 * A row with the author's name in bold, the message below it and, for the user's own comment,
	 * a delete button. The row's tag is the comment id.
	 */
	private View makeRow(final CommentRow comment, boolean own) {
		LinearLayout row = new LinearLayout(mActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(comment.mId);

		SpannableStringBuilder text = new SpannableStringBuilder(comment.mFromName);
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.append('\n').append(comment.mMessage);
		TextView body = new TextView(mActivity);
		body.setText(text);
		row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		if (own) {
			Button delete = new Button(mActivity);
			delete.setText(R.string.alert_dialog_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// deleteComment runs its request off the UI thread, then shows a toast and
					// reloads.
					mActivity.deleteComment(comment.mId);
				}
			});
			row.addView(delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return row;
	}
}
