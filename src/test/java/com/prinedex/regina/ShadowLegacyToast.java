/*
 * Gives every toast made with makeText a TextView that holds its text, so code reading the toast's
 * view finds the text.
 */
package com.prinedex.regina;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: an app that targets an old SDK gets its text toasts with a view, which
 * RUtils.showToast reads. Robolectric's own toast has none.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Robolectric's own makeText still records the toast, so ShadowToast.getTextOfLatestToast
		// keeps working; the view is only added on top.
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		return toast;
	}
}
