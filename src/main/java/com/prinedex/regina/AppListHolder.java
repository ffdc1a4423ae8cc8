/*
 * Places app-list pages side by side along the x axis for the holder base class: each model's
 * position is its slot index minus the head slot index, and it is located at that x with y and z
 * at zero. The reported width is the fixed value passed to the constructor.
 */
package com.prinedex.regina;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFSimpleHolder;

/**
 * App list holder class.
 */
public class AppListHolder extends TFSimpleHolder {
	private static final String TAG = "AppListHolder";
	private static final boolean LOG_FLAG = false;

	private float mAppListWidth = 0.0f;

	public AppListHolder( float appListWidth ) {

		super(true);

		mDescription = "AppListHolder";
		mAppListWidth = appListWidth;

		setDelayedSetItemMode(true);
		getMoveAnimation().setInertia(1.0f);
		getMoveAnimation().setAutoRepositionMode(true, 100);
	}

	@Override
	public float getWidth() {
		// only return the expected width
		return mAppListWidth;
	}

	@Override
	public int getHeadSlotIndex(int numOfSlots) {

		// Zero or one slot puts the head at slot 0; any larger count makes slot 1 the head.
		if( numOfSlots <= 1 )
			return 0;

		return 1;
	}

	@Override
	protected void onAddModel(TFObject model, int index) {

	}

	@Override
	protected void onRemoveModel(TFObject model, int index) {

	}

	@Override
	protected float getModelPosition(int index) {

		// With head slot 1, index 2 gives position 1 and index 0 gives -1.
		return index - getHeadSlotIndex();
	}

	@Override
	protected void locateObject(TFObject model, float location, int index) {

		float x = location;
		float y = 0.0f;
		float z = 0.0f;

		model.locate(x, y, z);
	}

	@Override
	protected float calcTouchVectorMagnitude(float[] tapRatio, int dragCount)
	{
		return 0.0f;
	}	
}
