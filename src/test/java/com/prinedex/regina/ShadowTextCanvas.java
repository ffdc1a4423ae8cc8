/*
 * Records each string drawn on a canvas in the description of the bitmap behind it, one line per
 * drawText call. Tests can then find the text on a rendered bitmap.
 */
package com.prinedex.regina;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The host's part: text drawn on a bitmap becomes part of that bitmap, as on a device. Robolectric's
 * legacy canvas keeps it only on the canvas, so here it is added to the bitmap's description, which
 * follows the bitmap into copies and into the bitmaps it is drawn on (such as a widget's snapshot).
 */
@Implements(Canvas.class)
public class ShadowTextCanvas extends ShadowLegacyCanvas {
	@Implementation
	protected void drawText(String text, float x, float y, Paint paint) {
		super.drawText(text, x, y, paint);
		// Each string goes on a new line after the existing description, so the drawn texts read
		// in the order they were drawn.
		appendDescription("\n" + text);
	}

	@Implementation
	protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
		super.drawText(text, start, end, x, y, paint);
		// Only the characters from start up to end are drawn, so only that substring is recorded.
		// For example, 'Maps app' drawn with 0 and 4 records 'Maps'.
		appendDescription("\n" + text.substring(start, end));
	}
}
