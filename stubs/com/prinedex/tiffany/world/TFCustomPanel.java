// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** A panel with a mesh that blender effects deform. */
public class TFCustomPanel extends TFPanel {
	private final float[] mVertex = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0 };
	private int mBlender;

	public TFCustomPanel(float width, float height) {
		super(width, height);
	}

	public void lockImageCache() {
	}

	/** An effect: applies its end state at once and reports after its duration, unless stopped. */
	public void startBlender(TFEffect effect) {
		final int blender = ++mBlender;
		final int gen = mEffectGen;
		effect.apply(this);
		TFWorld.post(() -> {
			if (blender == mBlender)
				finishEffect(gen);
		}, effect.mDuration);
	}

	public void stopBlender() {
		mBlender++;
	}

	public float[] getVertex() {
		return mVertex;
	}

	public void requestUpdateVertex() {
	}
}
