// Stand-in base for the other programs' content providers (tasks app, calendar, call log, message
// inbox, weather server): the rows live in an in-memory SQLite table, filled by what a run inserts.
package hostapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** A URI reads the table named by its first path segment. */
public abstract class TableProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	/** The CREATE TABLE statements, with the columns the launcher reads. */
	protected abstract String[] tables();

	@Override
	public boolean onCreate() {
		// Rows live in memory and are lost with the process, unlike the stored databases of the
		// real providers.
		mDb = SQLiteDatabase.create(null);
		for (String sql : tables())
			mDb.execSQL(sql);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the first path segment is read, so a row id appended to the URI is ignored, where
		// Android's call log and SMS providers narrow to that row.
		return mDb.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Observers are never notified of inserts, updates or deletes, unlike Android's call log
		// and SMS providers.
		return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
