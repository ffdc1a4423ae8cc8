// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.content.res.Resources;

/** Items are drawables shown on face 0 of the holder's slot models. */
public class TFResourceProvider extends TFItemProvider<Integer> {
	private final Resources mRes;

	public TFResourceProvider(Resources res, int[] drawableIds) {
		mRes = res;
		for (int id : drawableIds)
			mItems.add(id);
	}

	@Override
	void apply(TFObject slotObject, int index) {
		if (slotObject instanceof TFModel)
			((TFModel) slotObject).setImageResource(0, mRes, getItem(index));
	}
}
