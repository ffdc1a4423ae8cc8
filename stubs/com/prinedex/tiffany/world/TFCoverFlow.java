// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** A simple holder without item provider: its slots are the items and the head slot is the head item. */
public abstract class TFCoverFlow extends TFSimpleHolder {
	private final float mLength;
	private float mLeaningAngle;

	public TFCoverFlow(float length) {
		mLength = length;
	}

	public void setLeaningAngle(float degrees) {
		mLeaningAngle = degrees;
	}

	public float getLeaningAngle() {
		return mLeaningAngle;
	}

	public float getLength() {
		return mLength;
	}

	@Override
	public int getHeadSlotIndex(int slotCount) {
		return getHeadItemIndex();
	}

	@Override
	protected void onAddModel(TFObject object, int slot) {
	}

	@Override
	protected void onRemoveModel(TFObject object, int slot) {
	}

	@Override
	protected float calcTouchVectorMagnitude(float[] touchVector, int tick) {
		return 0;
	}
}
