// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

public class TFTwistEffect extends TFEffect {
	public TFTwistEffect(TFCustomPanel panel) {
	}
}
