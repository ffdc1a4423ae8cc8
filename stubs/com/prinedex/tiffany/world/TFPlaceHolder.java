// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** A plain ordered container; a child's item index is its slot index. */
public class TFPlaceHolder extends TFHolder {
	public TFPlaceHolder() {
		super(true);
	}

	public TFPlaceHolder(boolean terminal) {
		super(terminal);
	}
}
