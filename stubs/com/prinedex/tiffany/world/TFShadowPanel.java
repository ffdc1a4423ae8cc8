// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

/** A panel with per-vertex colours; the arrays are kept as given (live). */
public class TFShadowPanel extends TFPanel {
	private float[] mMeshColor;
	private float[] mMeshVertex;

	public TFShadowPanel(float width, float height, int meshColumns, int meshRows) {
		super(width, height);
	}

	public void setMeshColor(float[] rgba) {
		mMeshColor = rgba;
	}

	public float[] getMeshColor() {
		return mMeshColor;
	}

	public void setMeshVertex(float[] xyz) {
		mMeshVertex = xyz;
	}

	public float[] getVertex() {
		return mMeshVertex;
	}
}
