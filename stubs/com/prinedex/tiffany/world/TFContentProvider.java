// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** Items are contents applied to the holder's own slot objects. */
public abstract class TFContentProvider extends TFItemProvider<TFObject> {
	protected abstract void applyContent(TFObject slotObject, int index);

	@Override
	void apply(TFObject slotObject, int index) {
		applyContent(slotObject, index);
	}
}
