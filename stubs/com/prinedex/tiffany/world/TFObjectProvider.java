// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** Items are objects that the holder places in its slots. */
public class TFObjectProvider extends TFItemProvider<TFObject> {
	public TFObjectProvider() {
	}

	public void addItemAt(int index, TFObject item) {
		mItems.add(index, item);
	}

	public TFObject removeItemAt(int index) {
		return mItems.remove(index);
	}
}
