// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.graphics.Bitmap;

import java.util.LinkedList;

/** The items a simple holder scrolls through. */
public abstract class TFItemProvider<T> {
	public interface JitImageProvider {
		Bitmap getImage(int itemIndex, int faceIndex);
	}

	LinkedList<T> mItems = new LinkedList<T>();
	JitImageProvider mJit;

	public int getItemCount() {
		return mItems.size();
	}

	public T getItem(int index) {
		return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
	}

	/** The live list. */
	public LinkedList<T> getItemList() {
		return mItems;
	}

	public void setItemList(LinkedList<T> items) {
		mItems = items;
	}

	public void setJitImageProvider(JitImageProvider provider) {
		mJit = provider;
	}

	/** Shows the item on a slot object of the holder. */
	void apply(TFObject slotObject, int index) {
	}
}
