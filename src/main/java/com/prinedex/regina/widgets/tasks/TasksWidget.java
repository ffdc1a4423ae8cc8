/*
 * Loads tasks and a sort setting from the task app's content provider and draws each task as a row
 * on the widget's front face, with a checkbox, a priority number, a title and a date range.
 * getTaskListFromDb fills mTaskList, which onDrawFrontItem then reads by row index, so the list
 * must be loaded before rows are drawn. Each drawn row registers touch gadgets: one flips the
 * task's completion flag through TaskGadgetRunnable and then redraws, and the other opens the task
 * app on that task. onResume reloads the list, resizes the pages to the new count and redraws, in
 * that order.
 */
package com.prinedex.regina.widgets.tasks;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import com.prinedex.regina.ElementReginaWidget;
import com.prinedex.regina.R;
import com.prinedex.regina.RUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class TasksWidget extends ElementReginaWidget {

	private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	/**
	 * Compared as a string with the end_yn column to tell whether a task is completed.
	 */
	private static final String STR_TASK_END = "1";
	
	private static final String TASK_DEFAULT_SORT_ORDER = "priority ASC";
	private static final String SETTINGS_DEFAULT_SORT_ORDER = "_id ASC";
	private static final String STR_NO_DUE_DATE = "No due date";
	private static final String SORT_ORDER_ASC = "ASC";
	/**
	 * The string "2147483647" marks a sort column as unused in the settings row; any other value
	 * is read as that column's position in the ORDER BY.
	 */
	private static final String TASK_SETTINGS_UNSET_VALUE_SORT_ORDER = String.valueOf(Integer.MAX_VALUE);
	
	private static final String TASK_APP_PACKAGE_NAME = "com.prinedex.regina.apps.tasks";
	private static final String TASK_APP_CLASS_NAME = "com.prinedex.regina.apps.tasks.TaskApp";
	
	private static final String TASK_DB_AUTHORITY = "com.prinedex.regina.apps.tasks.Task";
	private static final String TASK_DB_COLUMN_ID = "_id";
	private static final String TASK_DB_COLUMN_PRIORITY = "priority";
	private static final String TASK_DB_COLUMN_TITLE = "title";
	private static final String TASK_DB_COLUMN_START_DATE = "start_date";
	private static final String TASK_DB_COLUMN_END_DATE = "end_date";
	private static final String TASK_DB_COLUMN_END_YN = "end_yn";
	private static final String TASK_DB_VALUE_INCOMPLETE = "0";
	
	private static final String TASK_SETTINGS_DB_COLUMN_ID = "_id";
	private static final String TASK_SETTINGS_DB_COLUMN_FILTER_COMPLETE = "filter_complete";
	private static final String TASK_SETTINGS_DB_COLUMN_FILTER_INCOMPLETE = "filter_incomplete";
	private static final String TASK_SETTINGS_DB_COLUMN_SORT_PRIORITY = "sort_priority";
	private static final String TASK_SETTINGS_DB_COLUMN_SORT_START_DATE = "sort_start_date";
	private static final String TASK_SETTINGS_DB_COLUMN_SORT_END_DATE = "sort_end_date";
	
	private static final String TAG = "TasksWidget";
	
	private static final String TASK_WIDGET_TITLE = "ToDo";
	
	private static final Uri TASK_CONTENT_URI = Uri
			.parse("content://" + TASK_DB_AUTHORITY + "/tasks");
	
	private static final Uri TASK_SETTINGS_URI = Uri
			.parse("content://" + TASK_DB_AUTHORITY + "/settings");
	
	/**
	 * The number of slots in the ORDER BY built by makeOrderBy, one for each sortable column:
	 * priority, start date and end date.
	 */
	private static final int TASKS_ORDER_COL_SIZE = 3;
	
	/**
	 * Only _id is fetched, because getTaskCount needs just the row count.
	 */
	private static final String[] COUNT_TASK_PROJECTION = new String[] {
			TASK_DB_COLUMN_ID
	};
	
	private static final String[] SHORT_TASK_PROJECTION = new String[] {
			TASK_DB_COLUMN_ID, TASK_DB_COLUMN_PRIORITY,
			TASK_DB_COLUMN_TITLE, TASK_DB_COLUMN_START_DATE,
			TASK_DB_COLUMN_END_DATE, TASK_DB_COLUMN_END_YN
	};
	
	private static final String[] TASK_SETTINGS_PROJECTION = new String[] {
		TASK_SETTINGS_DB_COLUMN_ID, TASK_SETTINGS_DB_COLUMN_FILTER_COMPLETE, TASK_SETTINGS_DB_COLUMN_FILTER_INCOMPLETE,
		TASK_SETTINGS_DB_COLUMN_SORT_PRIORITY, TASK_SETTINGS_DB_COLUMN_SORT_START_DATE, TASK_SETTINGS_DB_COLUMN_SORT_END_DATE
	};
	
	private int mUID;
	/**
	 * Cached rows shared by the loader and the drawing code; a row index passed to onDrawFrontItem
	 * indexes this list.
	 */
	private LinkedList<TaskInfo> mTaskList;
	
	/**
	 * One task row as read by getTaskListFromDb. mPriority already holds the display value, which
	 * is the stored priority plus one. Long.MAX_VALUE in either millis field means that date is
	 * unset, and mEndYn equal to "1" means the task is done.
	 */
	private class TaskInfo {
		public int     mTaskId;
		public String  mPriority;
		public String  mTitle;
		public long    mStartMillis;
		public long    mEndMillis;
		public String  mEndYn;
	}
	
	public TasksWidget(Context context) {
		super(context, true);
		
		mTaskList = new LinkedList<TaskInfo>();
	}
	
	/**
	 * With get_from_db true, counts rows by querying the provider for _id only. With false, it
	 * returns the size of the cached list and does not touch the provider. Any provider failure is
	 * caught and gives 0.
	 */
	private int getTaskCount(boolean get_from_db) {
		int count = 0;
		
		if(get_from_db) {
			Cursor cursor = null;
			
			try {
				ContentResolver cr = mContext.getContentResolver();
				
				cursor = cr.query(TASK_CONTENT_URI, COUNT_TASK_PROJECTION,
						null, null, null);
				count = cursor.getCount();
				
				// When release() reports true, RUtils.forceStopPackage is called with the task
				// app's package.
				ContentProviderClient client = cr.acquireContentProviderClient(TASK_CONTENT_URI);
				if(client.release()) {
					RUtils.forceStopPackage(mContext, TASK_APP_PACKAGE_NAME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else {
			count = (mTaskList == null) ? 0 : mTaskList.size();
		}
		
		return count;
	}

	@Override
	protected void onCreate() {
		// Sizes the widget from a direct provider count rather than from mTaskList, which is still
		// empty after the constructor.
		createWidget(getTaskCount(true));
		
		getTitlePanel().mDescription = "Task Widget Title Panel";
		getCenterPanel().mDescription = "Task Widget Center Panel";
		getBottomPanel().mDescription = "Task Widget Bottom Panel";
		getFrontCenterItemPanel().mDescription = "Task Widget Center Item Panel";
	}

	@Override
	protected void onDrawFrontTitle(final Bitmap bitmap, final Rect bound) {
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect size = new Rect();
		
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(mRC.getDimensionI(R.dimen.widget_title_font_size));
		paint.setColor(mRC.getColor(R.color.widget_title_color));
		paint.setShadowLayer(0.5f, 1, 1, 0xff000000);
		
		// The title is cut to fit the bound width before it is measured, so the vertical centring
		// uses the text that is actually drawn.
		String title = RUtils.getEllipsisString(TASK_WIDGET_TITLE, paint, bound.width());
		paint.getTextBounds(title, 0, title.length(), size);
		// Centres the text's height in the bound; adding the ascent then turns the top offset into
		// a baseline for drawText.
		float align_y = (bound.height() - size.height()) / 2;
		int baseline = (int) Math.ceil(-paint.ascent());
		canvas.drawText(title, bound.left, bound.top+align_y+baseline, paint);
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(TASK_APP_PACKAGE_NAME, TASK_APP_CLASS_NAME);
		
		// The whole title area becomes one tap target that opens the task app without a task ID.
		Gadget activity_launcher = new Gadget(new Rect(bound), null);
		activity_launcher.setIntent(intent);
		activity_launcher.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
		addGadget(WIDGET_FACE_FRONT_TITLE, activity_launcher);
	}

	@Override
	protected void onDrawFrontItem(Bitmap bitmap, final Rect bound, int data_index) {
		
		int margin = 8;
		// An index past the end of the list draws nothing and gets only a launcher gadget, inset
		// by margin on each side.
		if(data_index >= mTaskList.size()) { //empty row launches the task app
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(TASK_APP_PACKAGE_NAME, TASK_APP_CLASS_NAME);
			
			Rect gadget_rec = new Rect(margin, bound.top, bound.right-margin, bound.bottom);
			
			Gadget activity_launcher = new Gadget(new Rect(gadget_rec), null);
			activity_launcher.setIntent(intent);
			activity_launcher.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
			addGadget(WIDGET_FACE_FRONT, activity_launcher);
			
			return;
		}

		TaskInfo task = mTaskList.get(data_index);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Rect title_bound = new Rect();
		Rect date_bound = new Rect();
		int base_y = 0;
		
		int vgap = mRC.getDimensionI( R.dimen.rg_row_v_margin );
		int hgap = mRC.getDimensionI( R.dimen.rg_row_h_margin );
		int cb_size = mRC.getDimensionI( R.dimen.tasks_row_checkbox_size );
		int bound_height = bound.height();
		int bound_width = bound.width();
		
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setShadowLayer(0.5f, 1, 1, 0xff000000);
		
		//get date text
		String date = makeDateText(task.mStartMillis, task.mEndMillis);
		// The date paint and bounds are set only when makeDateText returned text; otherwise
		// date_bound stays empty and adds no height.
		if(date.length() > 0) {
			paint.setTextSize( mRC.getDimensionI( R.dimen.tasks_row_date_font_size ) );
			paint.getTextBounds(date, 0, date.length(), date_bound);
		}
		
		//vertical base point
		float top = bound.top + (bound_height-title_bound.height()-date_bound.height()-vgap)/2;
		
		//draw checkbox and check sign if task is completed
		float left = hgap;
		// The checkbox is drawn in white, 1 px stroke, at x = hgap, and centred on the row's
		// vertical middle.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		RectF cb_rect = new RectF(left, bound.centerY()-cb_size/2,
				left+cb_size, bound.centerY()-cb_size/2+cb_size);
		canvas.drawRect(cb_rect, paint);
		
		// A completed task gets the check bitmap drawn at the checkbox's top-left corner.
		if(task.mEndYn.equals(STR_TASK_END)) {
			Bitmap sign = RUtils.decodeResource(mResources, R.drawable.check_26x26);
			canvas.drawBitmap(sign, left, bound.centerY()-cb_size/2, null);
		}
		
		//draw priority next to the checkbox
		left += hgap + cb_size;
		// Pushes the title baseline down by half the checkbox height from the centred start point.
		top += cb_size/2;
		paint.setTextSize( mRC.getDimensionI( R.dimen.tasks_row_priority_font_size ) );
		paint.setColor(mRC.getColor(R.color.tasks_row_priority));
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		Rect prio_rect = new Rect();
		paint.getTextBounds(task.mPriority, 0, task.mPriority.length(), prio_rect);
		// Adding a third of the text size to centerY puts the digits roughly in the middle of the
		// row.
		canvas.drawText(task.mPriority, left, bound.centerY() + paint.getTextSize()/3, paint);
		
		// The area from the left margin through the priority text toggles completion. The rest of
		// the row opens the task app on this task.
		Rect inr_rec = new Rect(margin, bound.top, (int)left, bound.bottom);

		// For example, with hgap 10 and cb_size 26, the priority is drawn at x = 46, so this
		// toggle area spans x 8 to 46.
		Gadget gadget = new Gadget(new Rect(inr_rec), null);
		gadget.setActor(new TaskGadgetRunnable(task.mTaskId));
		gadget.setGadgetType(Gadget.GADGET_TYPE_RUNNABLE);
		addGadget(WIDGET_FACE_FRONT, gadget);
		
		//set title text, measured in its own font from where it is drawn
		paint.setTextSize( mRC.getDimensionI( R.dimen.tasks_row_title_font_size ) );
		paint.setTypeface(Typeface.DEFAULT);
		// The width allowed for the title is the row width less the x where the title starts,
		// which is left plus 1.5 × hgap.
		String title = RUtils.getEllipsisString(task.mTitle, paint,
				bound_width-(int)left-(hgap/2 + hgap));
		paint.getTextBounds(title, 0, title.length(), title_bound);
		
		//draw title
		left += (hgap/2 + hgap);
		// The title size and typeface were already set for measuring. They are set again here with
		// the title colour, so the drawn text matches the measured bounds.
		paint.setTextSize( mRC.getDimensionI( R.dimen.tasks_row_title_font_size ) );
		paint.setColor( mRC.getColor(R.color.tasks_row_title) );
		paint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(title, 0, title.length(), left, top, paint);
		
		//strike through the title if it's end task
		if(task.mEndYn.equals(STR_TASK_END)) {
			// title_bound is relative to the baseline, so its centerY is negative and places the
			// line through the middle of the glyphs. The line ends 2 px lower than it starts.
			paint.setColor(Color.RED);
			canvas.drawLine(left, top+title_bound.centerY(),
					left + title_bound.right, title_bound.centerY()+top+2, paint);
		}
		
		//draw date
		if(date.length() > 0) {
			// base_y is still 0 at this point, so top is unchanged.
			top += base_y;
			// The ascent is taken while the paint still has the title font size, before it
			// switches to the date size.
			base_y = (int)Math.ceil(-paint.ascent());
			paint.setColor( mRC.getColor(R.color.tasks_row_date) );
			paint.setTextSize( mRC.getDimensionI( R.dimen.tasks_row_date_font_size ) );
			canvas.drawText(date, left, top+base_y, paint);
		}
		
		//create gadget to launch task app
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(TASK_APP_PACKAGE_NAME, TASK_APP_CLASS_NAME);
		// The task app receives the task's _id as a string extra named "ID".
		intent.putExtra("ID", String.valueOf(task.mTaskId));
		
		// This launcher starts at the title's x and runs to the right edge less margin, so it does
		// not overlap the toggle area.
		inr_rec = new Rect((int)left, bound.top, bound.right-margin, bound.bottom);
		
		Gadget activity_launcher = new Gadget(new Rect(inr_rec), null);
		activity_launcher.setIntent(intent);
		activity_launcher.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
		addGadget(WIDGET_FACE_FRONT, activity_launcher);
	}

	@Override
	protected void onDrawBackTitle(final Bitmap bitmap, final Rect bound) {
		super.drawTitle(bitmap, bound, "ToDo Settings");
	}

	@Override
	protected void onDrawBackItem(Bitmap bitmap, final Rect bound, int data_index) {

	}

	@Override
	protected boolean onUpdate() {
		// Reloads mTaskList from the provider each time the widget is updated.
		getTaskListFromDb();
		
		return true;
	}
	
	/**
	 * Toggles one task's completion when its checkbox area is tapped. The row is read by _id, and
	 * an end_yn of 0 becomes 1 while any other value becomes 0. The result is written back and
	 * update() redraws the widget.
	 */
	private class TaskGadgetRunnable implements Runnable {
		int mTaskId;
		
		public TaskGadgetRunnable(int task_id) {
			mTaskId = task_id;
		}
		
		public void run() {
			Cursor cursor = null;
			try {
				// mContext must be an Activity here; any other context throws a
				// ClassCastException, which the catch below absorbs.
				cursor = ((Activity)mContext).getContentResolver().query(TASK_CONTENT_URI, SHORT_TASK_PROJECTION,
						TASK_DB_COLUMN_ID + "=" + String.valueOf(mTaskId), null,
						null);
				
				if(cursor != null) {
					cursor.moveToFirst();
					
					// If no row matched the ID, moveToFirst finds nothing and this read throws, so
					// nothing is written.
					int end_yn = cursor.getInt(cursor.getColumnIndex(TASK_DB_COLUMN_END_YN));
					ContentValues values = new ContentValues();
					if(end_yn == 0) {
						values.put(TASK_DB_COLUMN_END_YN, 1);
					}
					else {
						values.put(TASK_DB_COLUMN_END_YN, 0);
					}
					
					((Activity)mContext).getContentResolver().update(TASK_CONTENT_URI,
							values,
							"_ID=" + String.valueOf(mTaskId), null);
					
					// Redraws so the checkbox and strike line reflect the new value.
					update();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	@Override
	protected boolean hasTitle() {
		return true;
	}
	
	@Override
	protected boolean onUpdateTitle() {
		//do not update title even though recieved widget update.
		return false;
	}	
	
	/**
	 * Clears the list, builds the sort order from the first settings row, then appends one
	 * TaskInfo per task row. Any exception stops the loop, leaving the rows read so far, and the
	 * finally block closes both cursors.
	 */
	private void getTaskListFromDb() {
		Cursor cursor = null;
		Cursor settings_cursor = null;
		
		// The list is cleared before the query, so a failed load leaves it empty instead of stale.
		if(mTaskList.size() > 0) {
			mTaskList.clear();
		}
		
		try {
			String orderby = TASK_DEFAULT_SORT_ORDER;
			ContentResolver cr = mContext.getContentResolver();
			
			settings_cursor = cr.query(TASK_SETTINGS_URI, TASK_SETTINGS_PROJECTION,
					null, null, SETTINGS_DEFAULT_SORT_ORDER);
			
			// makeOrderBy returns null only when there is no settings row. When the row has every
			// column unset it returns an empty string, which is passed to the query as is.
			orderby = makeOrderBy(settings_cursor);
			if(orderby == null)
				orderby = TASK_DEFAULT_SORT_ORDER;
			
			// This client on the settings URI is released right after it is acquired, and its
			// release result is ignored.
			ContentProviderClient client = cr.acquireContentProviderClient(TASK_SETTINGS_URI);
			client.release();
			
			cursor = cr.query(TASK_CONTENT_URI, SHORT_TASK_PROJECTION, null, null,
					orderby);
			
			// The early return still runs the finally block, so both cursors get closed.
			if(cursor.getCount() <= 0)
				return;
			
			cursor.moveToFirst();
			do {
				TaskInfo task_info = new TaskInfo();
				
				task_info.mTaskId = cursor.getInt(cursor.getColumnIndex(TASK_DB_COLUMN_ID));
				
				String temp_priority = cursor
						.getString(cursor.getColumnIndex(TASK_DB_COLUMN_PRIORITY));
				// Stored priorities are shown one-based, so "0" becomes "1". A non-numeric value
				// throws NumberFormatException and ends the load.
				task_info.mPriority = String.valueOf(1 + Integer.parseInt(temp_priority));
				task_info.mTitle = cursor.getString(cursor.getColumnIndex(TASK_DB_COLUMN_TITLE));
				task_info.mEndYn = cursor.getString(cursor.getColumnIndex(TASK_DB_COLUMN_END_YN));
				task_info.mStartMillis = cursor.getLong(cursor.getColumnIndex(TASK_DB_COLUMN_START_DATE));
				task_info.mEndMillis = cursor.getLong(cursor.getColumnIndex(TASK_DB_COLUMN_END_DATE));
				
				mTaskList.add(task_info);
			} while (cursor.moveToNext());
			
			// Same release check as in getTaskCount: a true result leads to forceStopPackage being
			// called on the task app package.
			if(cr.acquireContentProviderClient(TASK_CONTENT_URI).release()) {
				RUtils.forceStopPackage(mContext, TASK_APP_PACKAGE_NAME);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (settings_cursor != null) {
				settings_cursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Builds "start~end" with dates in yyyy/MM/dd, treating Long.MAX_VALUE as no date. If only the
	 * start is set, the end shows as "No due date". If only the end is set, the result starts with
	 * "~". If neither is set, it returns "", and the row then draws no date line.
	 */
	private String makeDateText(long start_millis, long end_millis) {
		StringBuffer date_buff = new StringBuffer();
		StringBuffer date_start = new StringBuffer();
		StringBuffer date_end = new StringBuffer();
		
		if(start_millis != Long.MAX_VALUE) {
			date_start.append(getFormattedDateStr(start_millis, DEFAULT_DATE_FORMAT));
		}
		
		if(end_millis != Long.MAX_VALUE) {
			date_end.append(getFormattedDateStr(end_millis, DEFAULT_DATE_FORMAT));
		}
		else {
			// "No due date" is added only when a start date exists, so a task with no dates yields
			// an empty string.
			if(date_start.length() > 0) {
				date_end.append(STR_NO_DUE_DATE);
			}
		}
		
		if(date_end.length() > 0) {
			date_buff.append(date_start.toString());
			date_buff.append("~");
			date_buff.append(date_end.toString());
		}
		
		return date_buff.toString();
	}
	
	/**
	 * Wraps the whole title in a StrikethroughSpan, running from index 0 to its length.
	 */
	private SpannableString makeEndTitle(CharSequence title) {
		SpannableString spTitle = new SpannableString(title);
		spTitle.setSpan(new StrikethroughSpan(), 0, spTitle.length(), 0);
		
		return spTitle;
	}
	
	/**
	 * Reserves the width of ".." first, then keeps as many characters as breakText fits in what is
	 * left. For example, with max_width 100 and ".." measuring 8, the text must fit in 92.
	 */
	private String getEllipsisString(Paint paint, String src, float max_width) {
		int filtered_len;
		Rect bound = new Rect();
		
		paint.getTextBounds("..", 0, 2, bound);
		filtered_len = paint.breakText(src, true, max_width - bound.width(), null);
		
		return (filtered_len == src.length()) ? src : (src.substring(0, filtered_len) + "..");
	}
	
	private String getFormattedDateStr(long millisec, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date(millisec);
		
		return sdf.format(date);
	}
	
	/**
	 * Each settings column gives its slot in order_columns, for example sort_priority "1",
	 * sort_start_date "0" and sort_end_date unset give "start_date,priority ASC". A slot outside 0
	 * to 2 throws ArrayIndexOutOfBoundsException, which the caller's catch absorbs.
	 */
	private String makeOrderBy(Cursor cursor) {
		String orderby = null;
		
		if(cursor == null || cursor.getCount() <= 0)
			return orderby;
		
		cursor.moveToFirst();
		
		StringBuffer buff = new StringBuffer();
		String[] order_columns = new String[TASKS_ORDER_COL_SIZE];
		int col_index = -1;
		int order_index = -1;
		String col_order = null;
		col_index = cursor.getColumnIndex(TASK_SETTINGS_DB_COLUMN_SORT_PRIORITY);
		col_order = cursor.getString(col_index);
		
		
		// Two columns given the same slot leave only the one assigned later.
		if(!col_order.equals(TASK_SETTINGS_UNSET_VALUE_SORT_ORDER)) {
			order_index = Integer.parseInt(col_order);
			order_columns[order_index] = TASK_DB_COLUMN_PRIORITY;
		}
		
		col_index = cursor.getColumnIndex(TASK_SETTINGS_DB_COLUMN_SORT_START_DATE);
		col_order = cursor.getString(col_index);
		
		if(!col_order.equals(TASK_SETTINGS_UNSET_VALUE_SORT_ORDER)) {
			order_index = Integer.parseInt(col_order);
			order_columns[order_index] = TASK_DB_COLUMN_START_DATE;
		}
		
		col_index = cursor.getColumnIndex(TASK_SETTINGS_DB_COLUMN_SORT_END_DATE);
		col_order = cursor.getString(col_index);
		
		if(!col_order.equals(TASK_SETTINGS_UNSET_VALUE_SORT_ORDER)) {
			order_index = Integer.parseInt(col_order);
			order_columns[order_index] = TASK_DB_COLUMN_END_DATE;
		}
		
		// Joining stops at the first empty slot, so if slots 0 and 2 are set but 1 is not, only
		// slot 0 is used.
		for(int i=0; i<order_columns.length; i++) {
			if(order_columns[i] == null)
				break;
			
			if(buff.length() > 0) {
				buff.append(",");
			}
			
			buff.append(order_columns[i]);
		}
		// " ASC" is appended once, after the last column, and only when at least one column was
		// added.
		if(buff.length() > 0) {
			buff.append(" ");
			buff.append(SORT_ORDER_ASC);
		}
		
		orderby = buff.toString();
		
		return orderby;
	}
	
	/**
	 * The list is reloaded first so that resetPages sees the fresh count through
	 * getTaskCount(false). update() then redraws the rows from that list.
	 */
	protected void onResume() {
		
		getTaskListFromDb();
		
		resetPages(getTaskCount(false));
		update();
	}
	
	private void displayToast(Context context, String text) {
		RUtils.showToast(context, text);
	}
}
