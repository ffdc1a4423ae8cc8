// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A drawable object with two faces. A face holds its own bitmap copy, a resource, a file path, or
 * nothing, in which case its image comes from the JIT provider (the model's, else the item
 * provider's of the parent holder, asked with the model's item index).
 */
public abstract class TFModel extends TFObject {
	public interface OnTouchListener {
		boolean onTouchDown(TFModel model, int faceIndex, float x, float y);
		boolean onTouchDrag(TFModel model, int faceIndex, float startX, float startY, float endX, float endY, int dragCount);
		boolean onTouchUp(TFModel model, int faceIndex, float x, float y);
		boolean onSelected(TFModel model, int faceIndex, float x, float y);
		boolean onLongPressdown(TFModel model, int faceIndex, float x, float y);
	}

	public interface JitImageProvider {
		Bitmap getImage(int faceIndex);
	}

	float mSizeW, mSizeH;
	private Object[] mFace = new Object[2];
	private Resources mRes;
	private JitImageProvider mJit;
	private int mTouchedFace = -1;
	OnTouchListener mTouchListener;
	TFWorld.OnSelectListener mSelectListener;
	boolean mTouchable = true;
	boolean mBackFaceVisible = true;

	/** Keeps a copy, so true: the caller may recycle its bitmap. */
	public boolean setImageResource(int face, Bitmap bitmap) {
		Bitmap copy = copy(bitmap);
		return setFace(face, copy) && copy != null;
	}

	public boolean setImageResource(int face, Resources res, int resId) {
		mRes = res;
		return setFace(face, resId);
	}

	/** Only called as (face, null, null): drops the face image so the JIT provider is asked again. */
	public boolean setImageResource(int face, Bitmap bitmap, String key) {
		return setFace(face, null);
	}

	public boolean setImageResource(int face, String pngPath) {
		return setFace(face, pngPath);
	}

	/** A fresh bitmap the caller owns, or null. */
	public Bitmap getFaceImage(int face) {
		if (face < 0 || face >= mFace.length)
			return null;
		Object f = mFace[face];
		try {
			if (f instanceof Bitmap)
				return copy((Bitmap) f);
			if (f instanceof Integer)
				return BitmapFactory.decodeResource(mRes, (Integer) f);
			if (f instanceof String)
				return BitmapFactory.decodeFile((String) f);
		} catch (RuntimeException e) {
			return null;
		}
		if (mJit != null)
			return copy(mJit.getImage(face));
		TFItemProvider<TFObject> p = mParent != null ? mParent.getItemProvider() : null;
		TFItemProvider.JitImageProvider jit = p != null ? p.mJit : null;
		return jit != null ? copy(jit.getImage(getItemIndex(), face)) : null;
	}

	public void setJitImageProvider(JitImageProvider provider) {
		mJit = provider;
	}

	public void setOnTouchListener(OnTouchListener listener) {
		mTouchListener = listener;
	}

	public void setSelectListener(TFWorld.OnSelectListener listener) {
		mSelectListener = listener;
	}

	public float getWidth() {
		return mSizeW;
	}

	public float getHeight() {
		return mSizeH;
	}

	public void setTouchedFace(int face) {
		mTouchedFace = face;
	}

	public int getTouchedFace() {
		return mTouchedFace;
	}

	public void setColorMasking(float r, float g, float b) {
	}

	public void unsetColorMasking() {
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}

	/** A model showing its back face while that is hidden cannot be hit. */
	public void setBackFaceVisibility(boolean visible) {
		mBackFaceVisible = visible;
	}

	public void setBeautyReflection(boolean on) {
	}

	public void handleTextureMemory(int face, boolean release) {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		TFModel o = (TFModel) super.clone();
		o.mFace = mFace.clone();
		o.mTouchListener = null;
		o.mSelectListener = null;
		return o;
	}

	private boolean setFace(int face, Object image) {
		if (face < 0 || face >= mFace.length)
			return false;
		mFace[face] = image;
		return true;
	}

	private static Bitmap copy(Bitmap b) {
		if (b == null || b.isRecycled())
			return null;
		return b.copy(b.getConfig() != null ? b.getConfig() : Bitmap.Config.ARGB_8888, true);
	}
}
