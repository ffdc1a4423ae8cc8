// Stand-in for the system calendar provider (authority com.android.calendar): event instances, read
// through instances/when/<begin>/<end> as the ones overlapping that span.
package hostapps;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class CalendarProvider extends TableProvider {
	public static final String AUTHORITY = "com.android.calendar";

	@Override
	protected String[] tables() {
		return new String[] { "CREATE TABLE instances (_id INTEGER PRIMARY KEY, title TEXT, begin INTEGER, end INTEGER,"
				+ " dtstart INTEGER, allday INTEGER DEFAULT 0, selected INTEGER DEFAULT 1)" };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Ignores the caller's selectionArgs and sortOrder, always sorting by begin; the real
		// calendar provider applies both.
		return super.query(uri, projection, "(" + selection + ") AND begin <= ? AND end >= ?",
				new String[] { path.get(3), path.get(2) }, "begin");
	}
}
