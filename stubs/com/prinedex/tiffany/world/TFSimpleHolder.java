// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/**
 * A scrolling strip. Its position is head item + deviation (item units). Slot s shows item
 * head + s - headSlot; without an item provider the slots are the items.
 */
public abstract class TFSimpleHolder extends TFHolder {
	public interface OnMoveListener {
		void onMove(float delta);
	}

	public static class SimpleMoveAnimation extends TFHolder.MoveAnimation {
	}

	private final SimpleMoveAnimation mAnimation = new SimpleMoveAnimation();
	private TFItemProvider<?> mProvider;
	private int mHead;
	private float mDeviation;
	private int mHeadSlot = -1;
	private boolean mEndless;
	private boolean mFixedSlots;
	private OnMoveListener mMoveListener;
	private OnObjectShiftListener mShiftListener;

	public TFSimpleHolder() {
		this(true);
	}

	public TFSimpleHolder(boolean terminal) {
		super(terminal);
		mAnimation.mHolder = this;
	}

	@Override
	public SimpleMoveAnimation getMoveAnimation() {
		return mAnimation;
	}

	public void setOnMoveListener(OnMoveListener listener) {
		mMoveListener = listener;
	}

	public void setObjectShiftListener(OnObjectShiftListener listener) {
		mShiftListener = listener;
	}

	public void setUpdateHolderListener(OnUpdateHolderListener listener) {
	}

	public void setItemProvider(TFItemProvider<?> provider) {
		mProvider = provider;
		refreshHolder();
	}

	@SuppressWarnings("unchecked")
	@Override
	public TFItemProvider<TFObject> getItemProvider() {
		return (TFItemProvider<TFObject>) mProvider;
	}

	public int getItemCount() {
		return mProvider != null ? mProvider.getItemCount() : mSlots.size();
	}

	/** Empty slots to be filled with the items of an object provider. */
	public void addSlots(int count) {
		mFixedSlots = true;
		for (int i = 0; i < count; i++)
			mSlots.add(null);
	}

	public TFObject getObjectInSlotByItemIndex(int item) {
		for (TFObject o : mSlots) {
			if (o != null && o.mItemIndex == item)
				return o;
		}
		return mProvider instanceof TFObjectProvider && item >= 0 && item < getItemCount()
				? (TFObject) mProvider.getItem(item) : null;
	}

	public TFHolder getHolderInSlot(int slot) {
		TFObject o = getObjectInSlot(slot);
		return o instanceof TFHolder ? (TFHolder) o : null;
	}

	public TFModel getHeadModel() {
		return getModelInSlot(getHeadSlotIndex());
	}

	@Override
	public int getHeadItemIndex() {
		return mHead;
	}

	@Override
	public float getDeviation() {
		return mDeviation;
	}

	public void setDeviation(float deviation) {
		mDeviation = deviation;
		requestLayout();
	}

	public int getHeadSlotIndex() {
		return mHeadSlot >= 0 ? mHeadSlot : getHeadSlotIndex(getSlotCount());
	}

	public void setHeadSlotIndex(int slot) {
		mHeadSlot = slot;
	}

	/** Jumps to the item; the shift listener hears of a changed head. */
	public void setHeadItemIndex(int item, boolean animate) {
		int n = getItemCount();
		if (n <= 0)
			return;
		item = mEndless ? Math.floorMod(item, n) : Math.max(0, Math.min(item, n - 1));
		boolean shifted = item != mHead;
		mHead = item;
		mDeviation = 0;
		fill();
		requestLayout();
		if (shifted && mShiftListener != null)
			mShiftListener.onObjectShift(item);
	}

	/** Scrolls to the item through the move animation, the short way round in endless mode. */
	public void setHeadItemIndex(int item, int ms) {
		int n = Math.max(1, getItemCount());
		int diff = (mEndless ? Math.floorMod(item, n) : Math.max(0, Math.min(item, n - 1))) - mHead;
		if (mEndless) {
			diff = Math.floorMod(diff, n);
			if (diff > n / 2)
				diff -= n;
		}
		mAnimation.run(mHead + diff, ms);
	}

	public void moveHeadModelStep(float step) {
		moveTo(position() + step);
	}

	@Override
	public boolean isEndlessMode() {
		return mEndless;
	}

	public void setEndlessMode(boolean endless) {
		mEndless = endless;
	}

	public void setFadingEffect(boolean on) {
	}

	public void setDelayedSetItemMode(boolean on) {
	}

	public void setIgnoreMovementOnSelect(boolean on) {
	}

	/** Re-fills the slots from the item provider and lays them out; a no-op without one. */
	@Override
	public void refreshHolder() {
		if (mProvider == null)
			return;
		int n = getItemCount();
		if (mHead >= n)
			mHead = mEndless && n > 0 ? Math.floorMod(mHead, n) : Math.max(0, n - 1);
		fill();
		requestLayout();
	}

	/** Places every occupied slot, interpolating towards the neighbour slot by the deviation. */
	public void requestLayout() {
		for (int s = 0; s < mSlots.size(); s++) {
			TFObject o = mSlots.get(s);
			if (o == null)
				continue;
			float pos = getModelPosition(s);
			if (mDeviation > 0)
				pos += mDeviation * (getModelPosition(s - 1) - pos);
			else if (mDeviation < 0)
				pos -= mDeviation * (getModelPosition(s + 1) - pos);
			locateObject(o, pos, s);
		}
	}

	protected void handleDown(TFModel model, int slot, float x, float y) {
	}

	/** A touch on one of its models ended: a holder dragged between items snaps to the nearest. */
	protected void handleUp(TFModel model, float x, float y) {
		if (mDeviation != 0)
			mAnimation.repositionObjects(100);
	}

	public abstract int getHeadSlotIndex(int slotCount);

	protected abstract float getModelPosition(int slot);

	protected abstract void locateObject(TFObject object, float position, int slot);

	protected abstract void onAddModel(TFObject object, int slot);

	protected abstract void onRemoveModel(TFObject object, int slot);

	protected abstract float calcTouchVectorMagnitude(float[] touchVector, int tick);

	float position() {
		return mHead + mDeviation;
	}

	/** Sets the position: wraps in endless mode, else clamps; notifies shift and move listeners. */
	void moveTo(float p) {
		int n = getItemCount();
		if (n <= 0)
			return;
		float old = position();
		if (!mEndless)
			p = Math.max(0, Math.min(p, n - 1));
		int head = Math.round(p);
		mDeviation = p - head;
		head = Math.floorMod(head, n);
		boolean shifted = head != mHead;
		mHead = head;
		if (shifted)
			fill();
		requestLayout();
		if (shifted && mShiftListener != null)
			mShiftListener.onObjectShift(head);
		if (mMoveListener != null && p != old)
			mMoveListener.onMove(p - old);
	}

	/** Gives each slot its item: the item objects themselves, or content applied to the slot models. */
	private void fill() {
		if (mProvider == null)
			return;
		int n = mProvider.getItemCount();
		int count = mSlots.size();
		int headSlot = getHeadSlotIndex();
		boolean objects = mProvider instanceof TFObjectProvider;
		TFObject[] items = new TFObject[count];
		for (int s = 0; s < count; s++) {
			int item = mHead + s - headSlot;
			if (n > 0 && (mEndless || objects && n >= count))
				item = Math.floorMod(item, n);
			if (item < 0 || item >= n)
				continue;
			if (!objects) {
				TFObject o = mSlots.get(s);
				if (o != null) {
					o.mItemIndex = item;
					mProvider.apply(o, item);
				}
				continue;
			}
			TFObject o = (TFObject) mProvider.getItem(item);
			if (o != null && !contains(items, o)) {
				items[s] = o;
				o.mItemIndex = item;
			}
		}
		if (!objects)
			return;
		for (int s = 0; s < count; s++) {
			TFObject old = mSlots.get(s);
			if (old != null && !contains(items, old)) {
				old.mParent = null;
				onRemoveModel(old, s);
			}
			mSlots.set(s, null);
		}
		for (int s = 0; s < count; s++) {
			TFObject o = items[s];
			if (o != null) {
				boolean added = o.mParent != this;
				o.unlink();
				o.mParent = this;
				if (mWorld != null)
					o.setWorld(mWorld);
				if (added)
					onAddModel(o, s);
			}
			mSlots.set(s, o);
		}
	}

	private static boolean contains(TFObject[] items, TFObject o) {
		for (TFObject i : items) {
			if (i == o)
				return true;
		}
		return false;
	}

	@Override
	void childAdded(TFObject child, int slot) {
		if (mProvider == null)
			renumber();
		onAddModel(child, slot);
	}

	@Override
	void removeChild(TFObject child) {
		int slot = mSlots.indexOf(child);
		if (slot < 0)
			return;
		if (mFixedSlots)
			mSlots.set(slot, null);
		else
			mSlots.remove(slot);
		if (mProvider == null) {
			renumber();
			mHead = Math.max(0, Math.min(mHead, mSlots.size() - 1));
		}
		onRemoveModel(child, slot);
	}
}
