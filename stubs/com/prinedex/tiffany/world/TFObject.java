// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/**
 * A node of the scene. Effects (move, rotate, fade, ...) take their final state at once and report
 * to the finish listener set at completion time, later, through the main looper.
 */
public abstract class TFObject implements Cloneable {
	public String mDescription;
	protected TFWorld mWorld;

	TFHolder mParent;
	int mItemIndex = -1;
	int mEffectGen;
	private float[] mLocation = new float[3];
	private float[] mAngle = new float[3];
	private float mOpacity = 1f;
	private boolean mVisible = true;
	private boolean mLocked;
	private int[] mReserved;
	private TFWorld.OnEffectFinishListener mEffectListener;

	public void locate(float x, float y, float z) {
		mLocation[0] = x;
		mLocation[1] = y;
		mLocation[2] = z;
	}

	public void locate(int axis, float value, boolean relative) {
		mLocation[axis] = relative ? mLocation[axis] + value : value;
	}

	public float getLocation(int axis) {
		return mLocation[axis];
	}

	public void getLocation(float[] xyz) {
		System.arraycopy(mLocation, 0, xyz, 0, 3);
	}

	public void getAbsLocation(float[] xyz) {
		getLocation(xyz);
		for (TFObject p = mParent; p != null; p = p.mParent) {
			for (int i = 0; i < 3; i++)
				xyz[i] += p.mLocation[i];
		}
	}

	/** Moves over a time in ms. */
	public void move(float x, float y, float z, long ms) {
		locate(x, y, z);
		startEffect(ms);
	}

	/** Moves at a speed in world units per ms. */
	public void move(float x, float y, float z, float speed) {
		float dx = x - mLocation[0], dy = y - mLocation[1], dz = z - mLocation[2];
		locate(x, y, z);
		startEffect(time((float) Math.sqrt(dx * dx + dy * dy + dz * dz), speed));
	}

	public void move(int axis, float value, float speed, boolean relative) {
		float from = mLocation[axis];
		locate(axis, value, relative);
		startEffect(time(mLocation[axis] - from, speed));
	}

	public void look(float angleX, float angleY) {
		mAngle[0] = angleX;
		mAngle[1] = angleY;
	}

	public float getAngle(int axis) {
		return mAngle[axis];
	}

	/** Rotates over a time in ms. */
	public void rotate(float angleX, float angleY, long ms, int mode1, int mode2) {
		look(angleX, angleY);
		startEffect(ms);
	}

	/** Rotates at a speed in degrees per ms. */
	public void rotate(float angleX, float angleY, float speed, int mode1, int mode2) {
		float d = Math.max(Math.abs(angleX - mAngle[0]), Math.abs(angleY - mAngle[1]));
		look(angleX, angleY);
		startEffect(time(d, speed));
	}

	public void rotate(float angleX, float angleY, float speed, int mode) {
		rotate(angleX, angleY, speed, mode, mode);
	}

	public void fade(float opacity, long ms) {
		mOpacity = opacity;
		startEffect(ms);
	}

	public void setOpacity(float opacity) {
		mOpacity = opacity;
	}

	public float getOpacity() {
		return mOpacity;
	}

	public void freeze(int what) {
	}

	public void setVisibility(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	public boolean getLockStatus() {
		return mLocked;
	}

	public void setEffectFinishListener(TFWorld.OnEffectFinishListener listener) {
		mEffectListener = listener;
	}

	public int getItemIndex() {
		return mItemIndex;
	}

	public void setItemIndex(int index) {
		mItemIndex = index;
	}

	public TFHolder getParentHolder() {
		return mParent;
	}

	public TFWorld getWorld() {
		return mWorld;
	}

	/** Appends to the holder's slots, leaving any previous parent or world root. */
	public void attachTo(TFHolder holder) {
		if (holder != null)
			attachTo(holder, holder.mSlots.size());
	}

	public void attachTo(TFHolder holder, int slot) {
		if (holder == null)
			return;
		unlink();
		slot = Math.max(0, Math.min(slot, holder.mSlots.size()));
		holder.mSlots.add(slot, this);
		mParent = holder;
		setWorld(holder.mWorld);
		holder.childAdded(this, slot);
	}

	public void attachTo(TFWorld world) {
		if (world == null)
			return;
		unlink();
		world.mRoots.add(this);
		setWorld(world);
	}

	public void detachFrom(TFHolder holder) {
		detachFrom(holder, false);
	}

	/** Leaves the holder but stays in the world as a root object. */
	public void detachFrom(TFHolder holder, boolean unused) {
		if (holder == null || mParent != holder)
			return;
		unlink();
		if (mWorld != null)
			mWorld.mRoots.add(this);
	}

	/** Leaves the scene entirely; pending effects of the subtree are dropped. */
	public void detachFrom(TFWorld world) {
		unlink();
		setWorld(null);
	}

	public void prepareReservedParam(int count) {
		mReserved = new int[count];
	}

	public void setReservedParam(int index, int value) {
		if (mReserved != null && index >= 0 && index < mReserved.length)
			mReserved[index] = value;
	}

	public int getReservedParam(int index) {
		return mReserved != null && index >= 0 && index < mReserved.length ? mReserved[index] : 0;
	}

	/** An unattached copy without listeners. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		TFObject o = (TFObject) super.clone();
		o.mParent = null;
		o.mWorld = null;
		o.mEffectListener = null;
		o.mLocation = mLocation.clone();
		o.mAngle = mAngle.clone();
		if (mReserved != null)
			o.mReserved = mReserved.clone();
		return o;
	}

	public void banChiselFringe(boolean ban) {
	}

	public void handleTextureMemory(boolean release) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + mDescription + "]";
	}

	void unlink() {
		if (mParent != null) {
			mParent.removeChild(this);
			mParent = null;
		}
		if (mWorld != null)
			mWorld.mRoots.remove(this);
	}

	void setWorld(TFWorld world) {
		if (world == null && mWorld != null)
			mEffectGen++;
		mWorld = world;
	}

	private static long time(float distance, float speed) {
		return speed > 0 ? (long) (Math.abs(distance) / speed) : 0;
	}

	/** Reports the end of an effect later on the main looper, unless the object left the world. */
	void startEffect(long ms) {
		final int gen = mEffectGen;
		TFWorld.post(() -> finishEffect(gen), ms);
	}

	void finishEffect(int gen) {
		if (gen == mEffectGen && mEffectListener != null)
			mEffectListener.onEffectFinish(this);
	}
}
