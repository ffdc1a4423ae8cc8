// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.view.animation.Interpolator;

/** A mesh effect run by TFCustomPanel.startBlender. */
public abstract class TFEffect {
	/** How long the effect runs before the panel's finish listener is told, in ms. */
	int mDuration = 300;

	void apply(TFCustomPanel panel) {
	}

	public static class TwistParam {
		private final int mDuration;

		public TwistParam(int durationMs, int a, int b, int angle, Interpolator interpolator) {
			mDuration = durationMs;
		}

		public void setParam(TFTwistEffect effect) {
			effect.mDuration = mDuration;
		}
	}
}
