package com.prinedex.regina.widgets.missednoti;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.prinedex.regina.ElementReginaWidget;
import com.prinedex.regina.R;
import com.prinedex.regina.RUtils;

/**
 * Two rows: new missed calls from the call log and unread messages in the inbox, each an icon
 * and a count. A row tap opens the call log or the messaging app. The counts are read again on
 * every update, and so on every resume.
 */
public class MissedNotiWidget extends ElementReginaWidget {
	private static final String TAG = "MissedNotiWidget";

	private static final int ITEM_MISSED_CALL = 0;
	private static final int ITEM_COUNT = 2;

	private int mMissedCallCount;
	private int mUnreadMessageCount;

	public MissedNotiWidget(Context context) {
		super(context, false);
	}

	@Override
	protected void onCreate() {
		createWidget(ITEM_COUNT);
	}

	@Override
	protected boolean onUpdate() {
		mMissedCallCount = queryCount(CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
		mUnreadMessageCount = queryCount(Telephony.Sms.Inbox.CONTENT_URI,
				Telephony.Sms.READ + " = ?", new String[] { "0" });
		return true;
	}

	@Override
	protected void onResume() {
		update();
	}

	@Override
	protected boolean onUpdateTitle() {
		return true;
	}

	@Override
	protected void onDrawFrontTitle(Bitmap bitmap, Rect rect) {
		drawTitle(bitmap, rect, mRC.getString(R.string.pw_regina_missed_noti));
	}

	@Override
	protected void onDrawBackTitle(Bitmap bitmap, Rect rect) {
		drawTitle(bitmap, rect, mRC.getString(R.string.pw_regina_missed_noti) + " Settings");
	}

	@Override
	protected void onDrawBackItem(Bitmap bitmap, Rect rect, int nIndex) {
	}

	@Override
	protected void onDrawFrontItem(Bitmap bitmap, Rect rect, int nIndex) {
		if (nIndex >= ITEM_COUNT) {
			return;
		}
		boolean isCall = nIndex == ITEM_MISSED_CALL;

		int hMargin = mRC.getDimensionI(R.dimen.rg_row_h_margin);
		int rowHeight = Math.min(rect.height(), mRC.getDimensionI(R.dimen.missed_row_height));
		int iconHeight = mRC.getDimensionI(R.dimen.missed_icon_height);
		int spaceWidth = mRC.getDimensionI(R.dimen.missed_icon_space_width);
		int countWidth = mRC.getDimensionI(R.dimen.missed_icon_count_width);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Bitmap icon = RUtils.decodeResource(mResources,
				isCall ? R.drawable.icon_missedcall_38x38 : R.drawable.icon_missedsms_38x38);
		int iconWidth = icon.getWidth() * iconHeight / icon.getHeight();
		int iconTop = rect.top + (rowHeight - iconHeight) / 2;
		Rect iconRect = new Rect(hMargin, iconTop, hMargin + iconWidth, iconTop + iconHeight);
		canvas.drawBitmap(icon, null, iconRect, paint);

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(mRC.getDimensionI(R.dimen.missed_count_font_size));
		paint.setColor(mRC.getColor(R.color.missed_count));
		paint.setShadowLayer(0.5f, 1f, 1f, Color.BLACK);
		String count = RUtils.getEllipsisString(
				String.valueOf(isCall ? mMissedCallCount : mUnreadMessageCount), paint, countWidth);
		Rect bounds = new Rect();
		paint.getTextBounds(count, 0, count.length(), bounds);
		canvas.drawText(count, iconRect.right + spaceWidth, rect.top + rowHeight / 2 - bounds.centerY(), paint);

		Gadget gadget = new Gadget(new Rect(rect.left + 5, rect.top, rect.right - 5, rect.bottom), null);
		gadget.setIntent(isCall ? new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI)
				: Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
		gadget.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
		addGadget(WIDGET_FACE_FRONT, gadget);
	}

	/**
	 * Zero when the provider is absent or the read permission is not granted.
	 */
	private int queryCount(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, new String[] { BaseColumns._ID },
					selection, selectionArgs, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (SecurityException e) {
			Log.w(TAG, "cannot read " + uri, e);
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
