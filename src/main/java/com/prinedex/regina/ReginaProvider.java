package com.prinedex.regina;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.prinedex.regina.ReginaSettings.Favorites;

/**
 * Settings provider behind content://com.prinedex.regina.settings: the favorites table (one row
 * per placed element) and the secret_component_names table (apps hidden outside secret mode).
 * A "notify=false" query parameter suppresses the change notification of a write.
 */
public class ReginaProvider extends ContentProvider {
	private static final String AUTHORITY = "com.prinedex.regina.settings";
	private static final String DATABASE_NAME = "regina_launcher.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_FAVORITES = "favorites";
	private static final String TABLE_SECRET_COMPONENT_NAMES = "secret_component_names";
	private static final String PARAMETER_NOTIFY = "notify";

	private static final int MATCH_FAVORITES = 1;
	private static final int MATCH_FAVORITE_ID = 2;
	private static final int MATCH_SECRET_COMPONENT_NAMES = 3;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_FAVORITES, MATCH_FAVORITES);
		sUriMatcher.addURI(AUTHORITY, TABLE_FAVORITES + "/#", MATCH_FAVORITE_ID);
		sUriMatcher.addURI(AUTHORITY, TABLE_SECRET_COMPONENT_NAMES, MATCH_SECRET_COMPONENT_NAMES);
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case MATCH_FAVORITES:
			return "vnd.android.cursor.dir/" + TABLE_FAVORITES;
		case MATCH_FAVORITE_ID:
			return "vnd.android.cursor.item/" + TABLE_FAVORITES;
		case MATCH_SECRET_COMPONENT_NAMES:
			return "vnd.android.cursor.dir/" + TABLE_SECRET_COMPONENT_NAMES;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(getTable(uri), projection, getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) == MATCH_FAVORITE_ID)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(getTable(uri), null, values);
		if (rowId < 0)
			return null;
		Uri rowUri = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rowId);
		sendNotify(uri);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(getTable(uri), values, getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs));
		if (count > 0)
			sendNotify(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(getTable(uri), getSelection(uri, selection),
				getSelectionArgs(uri, selectionArgs));
		if (count > 0)
			sendNotify(uri);
		return count;
	}

	private static String getTable(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case MATCH_FAVORITES:
		case MATCH_FAVORITE_ID:
			return TABLE_FAVORITES;
		case MATCH_SECRET_COMPONENT_NAMES:
			return TABLE_SECRET_COMPONENT_NAMES;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * For /favorites/<id> the row id becomes the first argument, ahead of the caller's own.
	 */
	private static String getSelection(Uri uri, String selection) {
		if (sUriMatcher.match(uri) != MATCH_FAVORITE_ID)
			return selection;
		if (TextUtils.isEmpty(selection))
			return Favorites._ID + " = ?";
		return Favorites._ID + " = ? AND (" + selection + ")";
	}

	private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != MATCH_FAVORITE_ID)
			return selectionArgs;
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0)
			System.arraycopy(selectionArgs, 0, args, 1, count);
		return args;
	}

	private void sendNotify(Uri uri) {
		if (!"false".equals(uri.getQueryParameter(PARAMETER_NOTIFY)))
			getContext().getContentResolver().notifyChange(uri, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
					+ Favorites._ID + " INTEGER PRIMARY KEY,"
					+ Favorites.TITLE + " TEXT,"
					+ Favorites.INTENT + " TEXT,"
					+ Favorites.CONTAINER + " INTEGER,"
					+ Favorites.URI + " TEXT,"
					+ Favorites.DISPLAY_MODE + " INTEGER,"
					+ Favorites.ITEM_TYPE + " INTEGER,"
					+ Favorites.APPWIDGET_ID + " INTEGER NOT NULL DEFAULT -1,"
					+ Favorites.ROW_NUM + " INTEGER,"
					+ Favorites.UID + " INTEGER,"
					+ Favorites.ELEMENT_X + " REAL,"
					+ Favorites.ELEMENT_Y + " REAL,"
					+ Favorites.ELEMENT_Z + " REAL,"
					+ Favorites.ELEMENT_WIDTH_2D + " INTEGER,"
					+ Favorites.ELEMENT_HEIGHT_2D + " INTEGER,"
					+ Favorites.PACKAGE_NAME + " TEXT,"
					+ Favorites.CLASS_NAME + " TEXT,"
					+ Favorites.PACKAGE_PATH + " TEXT,"
					+ Favorites.ICON_TYPE + " INTEGER,"
					+ Favorites.ICON_PACKAGE + " TEXT,"
					+ Favorites.ICON_RESOURCE + " TEXT,"
					+ Favorites.ICON + " BLOB"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_SECRET_COMPONENT_NAMES + " ("
					+ Favorites.PACKAGE_NAME + " TEXT,"
					+ Favorites.CLASS_NAME + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 is the only schema so far.
		}
	}
}
