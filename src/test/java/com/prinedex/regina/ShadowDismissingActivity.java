/*
 * Makes removeDialog dismiss the managed dialog before dropping it, so a dialog removed by id no
 * longer counts as showing in tests.
 */
package com.prinedex.regina;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Android's Activity.removeDialog dismisses the managed dialog of that id, then
 * forgets it. Robolectric's own activity only forgets it, so the dialog stays showing.
 */
@Implements(Activity.class)
public class ShadowDismissingActivity extends ShadowActivity {
	@Implementation
	protected void removeDialog(int id) {
		// Looked up before super.removeDialog, which forgets the id. Null means no dialog was made
		// for that id, and then only the removal runs.
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
