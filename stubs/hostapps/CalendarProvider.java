// Stand-in for the system calendar provider (authority com.android.calendar): event instances, read
// through instances/when/<begin>/<end> as the ones overlapping that span.
package hostapps;

import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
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
		if (path.size() < 4 || !"when".equals(path.get(1)))
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		String span = "begin <= ? AND end >= ?";
		String[] args = Arrays.copyOf(selectionArgs == null ? new String[0] : selectionArgs,
				(selectionArgs == null ? 0 : selectionArgs.length) + 2);
		args[args.length - 2] = path.get(3);
		args[args.length - 1] = path.get(2);
		return super.query(uri, projection, selection == null ? span : "(" + selection + ") AND " + span, args,
				sortOrder == null ? "begin" : sortOrder);
	}
}
