package com.prinedex.regina.announcement;

/**
 * One note of the announcement list, from the "id" and "message" fields of the graph's notes.
 */
public class AnnouncementItem {

	private final String mId;
	private final String mMessage;

	public AnnouncementItem(String id, String message) {
		mId = id;
		mMessage = message;
	}

	public String getId() {
		return mId;
	}

	public String getMessage() {
		return mMessage;
	}
}
