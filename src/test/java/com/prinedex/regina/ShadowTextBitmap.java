/*
 * Carries a bitmap's description into its copy, so text recorded on a bitmap by ShadowTextCanvas
 * can still be read after copy().
 */
package com.prinedex.regina;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part, with ShadowTextCanvas: a copy of a bitmap shows what the bitmap shows. Robolectric's
 * legacy bitmap drops the description in copy().
 */
@Implements(Bitmap.class)
public class ShadowTextBitmap extends ShadowLegacyBitmap {
	@Implementation
	protected Bitmap copy(Bitmap.Config config, boolean isMutable) {
		// Robolectric makes the copy first; the copy's shadow is then given this bitmap's whole
		// description, replacing whatever it had.
		Bitmap copy = super.copy(config, isMutable);
		((ShadowLegacyBitmap) Shadow.extract(copy)).setDescription(getDescription());
		return copy;
	}
}
