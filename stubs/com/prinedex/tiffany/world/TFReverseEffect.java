// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import java.util.Stack;

/** Undoes the crumples: restores the first saved vertices and empties the stack. */
public class TFReverseEffect extends TFEffect {
	private final Stack<float[]> mStack;

	public TFReverseEffect(TFCustomPanel panel, Stack<float[]> vertexStack) {
		mStack = vertexStack;
	}

	@Override
	void apply(TFCustomPanel panel) {
		if (mStack == null || mStack.isEmpty())
			return;
		float[] v = panel.getVertex();
		System.arraycopy(mStack.get(0), 0, v, 0, Math.min(v.length, mStack.get(0).length));
		mStack.clear();
	}
}
