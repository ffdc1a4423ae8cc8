// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import java.util.Stack;

/** Each run saves a copy of the panel's vertices on the stack, if its blend count allows. */
public class TFCrumpleEffect extends TFEffect {
	private Stack<float[]> mStack;
	private int mMaxBlendCount;

	public TFCrumpleEffect(TFCustomPanel panel) {
	}

	public void setRemovable(boolean removable) {
	}

	public void setEffectMode(int mode) {
	}

	public void setVertexStack(Stack<float[]> stack) {
		mStack = stack;
	}

	public void setMaxCrumpleBlendCount(int max) {
		mMaxBlendCount = max;
	}

	public void setCrumpleSizePerStep(float size) {
	}

	public void setTouchCoord(float x, float y) {
	}

	public void setCrumpleCoord(float x, float y) {
	}

	@Override
	void apply(TFCustomPanel panel) {
		if (mStack != null && mMaxBlendCount > 0)
			mStack.push(panel.getVertex().clone());
	}
}
