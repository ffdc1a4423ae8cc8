package com.prinedex.regina.widgets.appointment;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedList;

public class AppointmentDB {
	private static final String TAG = "AppointmentDB";

	private static final String COJ_AND = " AND ";

	private static final String CON_SELECTED = "selected=1";

	private static final String PATH_CALENDARS = "calendars";
	private static final String PATH_EVENTS = "events";
	private static final String PATH_INSTANCES = "instances";

	private static final String ANDROID_CALENDAR_URI = "content://calendar/";
	private static final String ANDROID_CALENDAR_URI_2 = "content://com.android.calendar/";

	private static final String FLD_ID = "_id";
	private static final String FLD_NAME = "name";

	private static final String FLD_TITLE = "title";
	private static final String FLD_DTSTART = "dtstart";
	private static final String FLD_DTEND = "end";
	private static final String FLD_DTBEGIN = "begin";

	private static final String FLD_ALLDAY = "allday";

	private Activity mActivity;

	/**
	 * Reused by every getCalendars call: it is cleared, refilled and returned as the same object,
	 * so a list a caller holds changes on the next call.
	 */
	private LinkedList<Calendar> mCalendars;

	/**
	 * One row of the calendars table, built from its _id and name columns.
	 */
	public class Calendar {
		private int mID;

		private String mName;

		public Calendar(int id, String name) {
			mID = id;
			mName = name;
		}

		public int getID() {
			return mID;
		}

		public String getName() {
			return mName;
		}		
	}

	/**
	 * One event instance: begin time from the begin column, start from dtstart, end from the end
	 * column.
	 */
	public class Appointment {
		private String mTitle;

		private long mBeginTime;
		private long mStartTime;
		private long mEndTime;
		private boolean mAllDay;

		public Appointment(String title, long beginTime, 
				long startTime, long endTime, boolean allDay) {

			mTitle = title;

			mBeginTime = beginTime;
			mStartTime = startTime;
			mEndTime = endTime;

			mAllDay = allDay;
		}

		public String getTitle() {
			return mTitle;
		}

		public long getBeginTime() {
			return mBeginTime;
		}

		public long getStartTime() {
			return mStartTime;
		}

		public long getEndTime() {
			return mEndTime;
		}

		public boolean isAllDay() {
			return mAllDay;
		}
	}

	public AppointmentDB(Activity activity) {
		mActivity = activity;
		mCalendars = new LinkedList<Calendar>();
	}

	/**
	 * isSelectedOnly adds the selected=1 filter; otherwise every calendar the provider returns is
	 * listed.
	 */
	public LinkedList<Calendar> getCalendars(boolean isSelectedOnly) {
		Cursor cursor = null;

		mCalendars.clear();

		String path= PATH_CALENDARS;
		String selection = null;
		if (isSelectedOnly)
			selection = CON_SELECTED;
		String[] projection = { FLD_ID, FLD_NAME };

		ContentResolver cr = mActivity.getContentResolver();

		cursor = prvGetCursor(ANDROID_CALENDAR_URI, projection, selection, path);

		Log.i(TAG, "try first");
		if (cursor != null) {
			setCalendarsToLinkedList(cursor, mCalendars);

			Uri uri = Uri.parse(ANDROID_CALENDAR_URI + path);

			if (uri != null) {
				// A client for the same URI is acquired and, if one is obtained, released at once;
				// nothing else is done with it.
				ContentProviderClient cpc = 
					cr.acquireContentProviderClient(uri.toString());

				if (cpc != null) {
					cpc.release();
				}
			}
			// The closed cursor stays non-null, so the second authority is queried only when the
			// first one did not answer.
			cursor.close();
		}

		if (null == cursor) {
			Log.i(TAG, "try second");
			cursor = prvGetCursor(ANDROID_CALENDAR_URI_2, projection, selection, path);
			if (cursor != null) {
				setCalendarsToLinkedList(cursor, mCalendars);

				Uri uri = Uri.parse(ANDROID_CALENDAR_URI_2 + path);				

				if (uri != null) {
					ContentProviderClient cpc = 
						cr.acquireContentProviderClient(uri.toString());

					if (cpc != null) {
						cpc.release();
					}
				}
				cursor.close();
			}
		}
		return mCalendars;
	}

	/**
	 * Appends rather than replaces, so getCalendars clears the list first; an empty cursor adds
	 * nothing.
	 */
	private void setCalendarsToLinkedList(
			Cursor cursor, LinkedList<Calendar> calendars) {

		if (null == cursor) {
			return;
		}

		if (cursor.moveToFirst()) {
			int idxID = cursor.getColumnIndex(FLD_ID);
			int idxName = cursor.getColumnIndex(FLD_NAME);

			do {								
				int calID = cursor.getInt(idxID);
				String calName = cursor.getString(idxName);

				Calendar calendar = new Calendar(calID, calName);				

				calendars.add(calendar);

			} while (cursor.moveToNext());			
		}
	}

	public LinkedList<Appointment> getAppointments(
			long startTime, int daySpan, int gmtOffsetInMillis) {

		LinkedList<Appointment> arrayAppointment = new LinkedList<Appointment>();

		long dtStart = startTime;
		// The end is the last millisecond of the span: daySpan 1 gives startTime + 86,399,999. The
		// 60L makes the product long, so large spans do not overflow int.
		long dtEnd = startTime + 60L * 60 * 1000 * 24 * daySpan - 1;

		ContentResolver cr = mActivity.getContentResolver();

		// Builds an instances URI of the form instances/when/<start>/<end>, both in epoch
		// milliseconds.
		String path = PATH_INSTANCES + "/when/" + dtStart + "/" + dtEnd;
		String[] projection = {
				FLD_TITLE, 				
				FLD_DTBEGIN,
				FLD_DTSTART,
				FLD_DTEND,
				FLD_ALLDAY,
		};
		// Only instances from selected calendars are requested.
		Cursor cursor = 
			prvGetCursor(ANDROID_CALENDAR_URI, null, CON_SELECTED, path);

		Log.i(TAG, "try first");
		if (cursor != null) {
			setAppointmentsToLinkedList(cursor, arrayAppointment, startTime, daySpan, gmtOffsetInMillis);

			Uri uri = Uri.parse(ANDROID_CALENDAR_URI + path);

			if (uri != null) {
				ContentProviderClient cpc = 
					cr.acquireContentProviderClient(uri.toString());

				if (cpc != null) {
					cpc.release();
				}
			}
			cursor.close();
		}

		// As in getCalendars, this branch runs only when the first authority did not answer.
		if (null == cursor) {
			Log.i(TAG, "try second");
			cursor = prvGetCursor(ANDROID_CALENDAR_URI_2, null, CON_SELECTED, path);
			if (cursor != null) {
				setAppointmentsToLinkedList(cursor, arrayAppointment, startTime, daySpan, gmtOffsetInMillis);

				Uri uri = Uri.parse(ANDROID_CALENDAR_URI_2 + path);

				if (uri != null) {
					ContentProviderClient cpc = 
						cr.acquireContentProviderClient(uri.toString());

					if (cpc != null) {
						cpc.release();
					}
				}
				cursor.close();
			}
		}

		return arrayAppointment;	
	}

	private void setAppointmentsToLinkedList(Cursor cursor, 
			LinkedList<Appointment> arrayAppointment, 
			long startTime, int daySpan, int gmtOffsetInMillis) {

		if (null == cursor) {
			return;
		}

		if (cursor.moveToFirst()) {
			int idxTitle = cursor.getColumnIndex(FLD_TITLE);
			int idxBeginTime = cursor.getColumnIndex(FLD_DTBEGIN);				
			int idxStartTime = cursor.getColumnIndex(FLD_DTSTART);
			int idxEndTime = cursor.getColumnIndex(FLD_DTEND);

			int idxAllDay = cursor.getColumnIndex(FLD_ALLDAY);

			do {								
				String title = cursor.getString(idxTitle);
				long beginTime = cursor.getLong(idxBeginTime);
				long startTimeT = cursor.getLong(idxStartTime);
				long endTimeT = cursor.getLong(idxEndTime);
				boolean allDay;
				// Only the value 1 counts as all-day; any other value is a timed event.
				if (cursor.getInt(idxAllDay) == 1)
				{
					allDay = true;
				}
				else
				{
					allDay = false;
				}

				// allday handling
				if (allDay) {
					startTimeT = startTimeT - gmtOffsetInMillis;							
					beginTime = beginTime - gmtOffsetInMillis;
					endTimeT = endTimeT - gmtOffsetInMillis;

					if (endTimeT < startTime) {
						// drop 
						continue;
					}
				}

				Appointment appointment = new Appointment(
						title, 							// title
						beginTime, 						// begin time
						startTimeT, 					// start time
						endTimeT, 						// end time
						allDay //allday status
				);
				prvAddAppointment(arrayAppointment, appointment);
			} while (cursor.moveToNext());			
		}
	}

	// Inserts keeping the list ordered by begin time
	private void prvAddAppointment(LinkedList<Appointment> array, Appointment newAppoint) {		
		// Scans for the first entry with a strictly later begin time and inserts before it, so
		// equal begin times keep arrival order. For example, with begins 10, 20, 20, 30 a new 20
		// goes to index 3. If no entry is later, it appends at count.
		int count = array.size();
		int nInsertIndex = count;

		long newBT = newAppoint.getBeginTime();
		if (0 < count) {
			int nCur;
			Appointment appOld;
			for (nCur = 0; nCur < count; ++nCur) {
				appOld = array.get(nCur);
				long curBT = appOld.getBeginTime();
				if (curBT > newBT) {
					nInsertIndex  = nCur;
					break;
				}
			}
		}
		array.add(nInsertIndex, newAppoint);
	}

	/**
	 * Returns null when the query throws and otherwise passes on what query returns, which may
	 * also be null; in either case the first-authority caller falls back to the second.
	 */
	private Cursor prvGetCursor(String uriString, String[] projection, 
			String selection, String path) {
		Cursor cursor = null;		

		try {
			Uri uri = Uri.parse(uriString + path);

			if (uri != null) {
				ContentResolver cr = mActivity.getContentResolver();
				cursor = cr.query(uri, projection, selection, null, null);
			}
		} catch(Exception e) {
			Log.i(TAG, "managedQuery() exception...");
			return null;
		}
		Log.i(TAG, "cursor = "+cursor);

		return cursor;
	}

	/**
	 * Logs every column of the cursor's current row as a string, labelled with nRecordNo; the
	 * cursor must already be on a row.
	 */
	private void dump(Cursor cursor, int nRecordNo) {
		int count = cursor.getColumnCount();
		Log.i(TAG, "** Record["+ nRecordNo +"] Start **");

		for (int cur = 0; cur < count; ++cur) {
			Log.i(TAG, cursor.getColumnName(cur)+":"+cursor.getString(cur));
		}
		Log.i(TAG, "** Record End **");
	}
}
