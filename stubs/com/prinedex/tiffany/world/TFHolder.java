// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.util.SparseIntArray;

import java.util.ArrayList;

/** An ordered container: children keep their slots in attach order. */
public abstract class TFHolder extends TFObject {
	public interface OnObjectShiftListener {
		void onObjectShift(int newItemIndex);
	}

	public interface OnUpdateHolderListener {
		void onUpdateHolder(boolean updated);
	}

	public interface ImageProvider {
		void setImage(TFModel model, int itemIndex);
		void cancelImage(int itemIndex);
		int getTotalImageCount();
	}

	/** The scroll animation of a simple holder; the position change is applied when it starts. */
	public static class MoveAnimation extends TFAnimation {
		TFSimpleHolder mHolder;
		private boolean mAutoReposition;
		private float mStep;
		private int mStepTime;
		private int mDuration;
		private long mStart;
		private int mRun;

		public void setInertia(float inertia) {
		}

		public void setAutoRepositionMode(boolean on) {
			mAutoReposition = on;
		}

		public void setAutoRepositionMode(boolean on, int ms) {
			mAutoReposition = on;
		}

		/** Cancels the running animation without an end event. */
		public void reset() {
			mRun++;
			mDuration = 0;
		}

		public void reset(boolean unused) {
			reset();
		}

		public void setMoveStep(float step, int ms) {
			mStep = step;
			mStepTime = ms;
		}

		public void start() {
			run(mHolder.position() + mStep, mStepTime);
		}

		public void startMoveAnimation(float speed, int ms) {
			run(mHolder.position() + speed * ms, ms);
		}

		public void repositionObjects(int ms) {
			run(Math.round(mHolder.position()), ms);
		}

		public int getDuration() {
			return mDuration;
		}

		public long getTime() {
			return mDuration == 0 ? 0 : Math.min(mDuration, android.os.SystemClock.uptimeMillis() - mStart);
		}

		void run(float target, int ms) {
			final int run = ++mRun;
			mDuration = Math.max(0, ms);
			mStart = android.os.SystemClock.uptimeMillis();
			fireStart();
			mHolder.moveTo(mAutoReposition ? Math.round(target) : target);
			TFWorld.post(() -> {
				if (run == mRun) {
					mDuration = 0;
					fireEnd();
				}
			}, mDuration);
		}
	}

	ArrayList<TFObject> mSlots = new ArrayList<TFObject>();
	private boolean mTerminal;
	private float mWidth;

	TFHolder(boolean terminal) {
		mTerminal = terminal;
	}

	public int getSlotCount() {
		return mSlots.size();
	}

	public TFObject getObjectInSlot(int slot) {
		return slot >= 0 && slot < mSlots.size() ? mSlots.get(slot) : null;
	}

	public TFModel getModelInSlot(int slot) {
		TFObject o = getObjectInSlot(slot);
		return o instanceof TFModel ? (TFModel) o : null;
	}

	public int getSlotIndex(TFObject child) {
		return child == null ? -1 : mSlots.indexOf(child);
	}

	/** The object itself when it is this holder or lies anywhere beneath it, else null. */
	public TFObject searchForChildObject(TFObject object) {
		for (TFObject o = object; o != null; o = o.mParent) {
			if (o == this)
				return object;
		}
		return null;
	}

	public boolean isTerminalHolder() {
		return mTerminal;
	}

	public void setTerminalHolder(boolean terminal) {
		mTerminal = terminal;
	}

	public MoveAnimation getMoveAnimation() {
		return null;
	}

	public int getHeadItemIndex() {
		return 0;
	}

	public float getDeviation() {
		return 0;
	}

	public TFItemProvider<TFObject> getItemProvider() {
		return null;
	}

	public void refreshHolder() {
	}

	public boolean isEndlessMode() {
		return false;
	}

	public float getWidth() {
		return mWidth;
	}

	public void setWidth(float width) {
		mWidth = width;
	}

	public void setHeight(float height) {
	}

	public void setPriorAxis(int axis) {
	}

	protected void onSetDrawOrder(SparseIntArray drawOrder, int headModelIndex) {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		TFHolder o = (TFHolder) super.clone();
		o.mSlots = new ArrayList<TFObject>();
		return o;
	}

	@Override
	void setWorld(TFWorld world) {
		super.setWorld(world);
		for (TFObject o : mSlots) {
			if (o != null)
				o.setWorld(world);
		}
	}

	void childAdded(TFObject child, int slot) {
		renumber();
	}

	void removeChild(TFObject child) {
		int slot = mSlots.indexOf(child);
		if (slot >= 0) {
			mSlots.remove(slot);
			renumber();
		}
	}

	/** A child's item index is its slot index. */
	void renumber() {
		for (int i = 0; i < mSlots.size(); i++) {
			if (mSlots.get(i) != null)
				mSlots.get(i).mItemIndex = i;
		}
	}
}
