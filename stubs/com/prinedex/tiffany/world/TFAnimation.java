// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

public class TFAnimation {
	public interface AnimationEventListener {
		void onAnimationStart(TFAnimation animation);
		void onAnimationEnd(TFAnimation animation);
	}

	private AnimationEventListener mListener;

	public void setAnimationEventListener(AnimationEventListener listener) {
		mListener = listener;
	}

	void fireStart() {
		if (mListener != null)
			mListener.onAnimationStart(this);
	}

	void fireEnd() {
		if (mListener != null)
			mListener.onAnimationEnd(this);
	}
}
