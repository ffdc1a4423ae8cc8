// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.opengl.Matrix;

import java.util.ArrayDeque;

/** A stack of column-major 4x4 matrices, identity at start. */
public class MatrixStack {
	private final ArrayDeque<float[]> mStack = new ArrayDeque<float[]>();
	private float[] mTop = new float[16];

	public MatrixStack() {
		Matrix.setIdentityM(mTop, 0);
	}

	public void glPushMatrix() {
		mStack.push(mTop.clone());
	}

	public void glPopMatrix() {
		mTop = mStack.pop();
	}

	public void glTranslatef(float x, float y, float z) {
		Matrix.translateM(mTop, 0, x, y, z);
	}

	public void getMatrix(float[] m, int offset) {
		System.arraycopy(mTop, 0, m, offset, 16);
	}
}
