// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import java.util.LinkedList;

/** Holds the root objects and the camera for a GL view it never renders into. */
public class TFWorld {
	public interface OnSelectListener {
		boolean onSelected(TFModel model, int faceIndex);
	}

	public interface OnEffectFinishListener {
		void onEffectFinish(TFObject object);
	}

	/** Camera distance from the z = 0 plane at which one world unit spans the view width. */
	static final float DEFAULT_CAMERA_Z = 2.263f;

	final LinkedList<TFObject> mRoots = new LinkedList<TFObject>();
	private final Context mContext;
	private final GLSurfaceView mView;
	private final TFObject mCamera = new TFObject() {
	};
	private boolean mLocked;

	public TFWorld(Context context, GLSurfaceView view) {
		mContext = context;
		mView = view;
		mCamera.mDescription = "camera";
		mCamera.locate(0, 0, DEFAULT_CAMERA_Z);
	}

	public static void requestRender() {
	}

	public void dispatchEvent(MotionEvent event) {
	}

	/** No hit testing: every touch falls on empty space. */
	public TFModel getHitModel(float x, float y) {
		return null;
	}

	public TFObject getCamera() {
		return mCamera;
	}

	public int getViewWidth() {
		return mView != null && mView.getWidth() > 0 ? mView.getWidth()
				: mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getViewHeight() {
		return mView != null && mView.getHeight() > 0 ? mView.getHeight()
				: mContext.getResources().getDisplayMetrics().heightPixels;
	}

	public boolean isLocked() {
		return mLocked;
	}

	public void lock() {
		mLocked = true;
	}

	public void unlock() {
		mLocked = false;
	}

	public void addReflectingFloor(float y, float opacity) {
	}

	public void removeReflectingFloor() {
	}

	public void spreadFog(float start, float end) {
	}

	public void clearFog() {
	}

	/** Runs once "after the next frame", i.e. later on the main looper. */
	public void setPostDrawListener(Runnable r) {
		if (r != null)
			post(r, 0);
	}

	public void printWorldState() {
		printWorldState(false);
	}

	public void printWorldState(boolean verbose) {
		Log.d("TFWorld", "world locked=" + mLocked + " roots=" + mRoots.size());
		for (TFObject o : mRoots)
			print(o, "  ");
	}

	private static void print(TFObject o, String indent) {
		Log.d("TFWorld", indent + o + " visible=" + o.isVisible() + " opacity=" + o.getOpacity());
		if (o instanceof TFHolder) {
			for (TFObject c : ((TFHolder) o).mSlots)
				if (c != null)
					print(c, indent + "  ");
		}
	}

	static void post(Runnable r, long delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(r, Math.max(0, delayMs));
	}
}
