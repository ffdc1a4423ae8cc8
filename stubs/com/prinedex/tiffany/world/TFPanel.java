// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

public class TFPanel extends TFModel {
	public interface OnPanelMorphListener {
		void onPanelMorph(float widthDiff, float heightDiff);
	}

	private OnPanelMorphListener mMorphListener;

	public TFPanel() {
	}

	public TFPanel(float width, float height) {
		setSize(width, height);
	}

	public TFPanel(TFWorld world, float width, float height) {
		this(width, height);
		attachTo(world);
	}

	public TFPanel(TFHolder holder, float width, float height) {
		this(width, height);
		attachTo(holder);
	}

	public void setSize(float width, float height) {
		mSizeW = width;
		mSizeH = height;
	}

	/** An effect: takes the new size at once and reports the whole change to the morph listener. */
	public void morph(float width, float height, long ms) {
		float dw = width - mSizeW, dh = height - mSizeH;
		setSize(width, height);
		if (mMorphListener != null)
			mMorphListener.onPanelMorph(dw, dh);
		startEffect(ms);
	}

	public void setOnPanelMorphListener(OnPanelMorphListener listener) {
		mMorphListener = listener;
	}

	/** A continuous spin that never finishes. */
	public void spin(float speed, float a, float b, boolean on) {
	}
}
