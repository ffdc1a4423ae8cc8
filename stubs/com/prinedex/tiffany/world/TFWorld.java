// Stand-in for the maker's 3D engine: keeps the scene state the app reads back, draws nothing.
package com.prinedex.tiffany.world;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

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
	private boolean mAntiAliasing = true;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TFModel mHit, mTouched;
	private int mHitFace, mTouchedFace, mDrags;
	private float mHitZ, mTouchedZ, mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved, mLongPressed;
	private final Runnable mLongPress = () -> {
		mLongPressed = true;
		if (mTouched != null && mTouched.mTouchListener != null)
			mTouched.mTouchListener.onLongPressdown(mTouched, mTouchedFace, mDownX, mDownY);
	};

	public TFWorld(Context context, GLSurfaceView view) {
		mContext = context;
		mView = view;
		mCamera.mDescription = "camera";
		mCamera.locate(0, 0, DEFAULT_CAMERA_Z);
	}

	public static void requestRender() {
	}

	/**
	 * Routes a gesture to the model under its DOWN point (view pixels, as are the listener's):
	 * down, drag (from the previous point), up, then select on a tap or long press after the
	 * timeout; a drag also scrolls the model's simple holder, bracketed by handleDown/handleUp.
	 */
	public void dispatchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mHandler.removeCallbacks(mLongPress);
			mTouched = getHitModel(x, y);
			mTouchedFace = mHitFace;
			mTouchedZ = mHitZ;
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDrags = 0;
			mMoved = mLongPressed = false;
		}
		TFModel m = mTouched;
		if (m == null)
			return;
		TFModel.OnTouchListener l = m.mTouchListener;
		TFSimpleHolder h = m.mParent instanceof TFSimpleHolder ? (TFSimpleHolder) m.mParent : null;
		if (!mMoved && action != MotionEvent.ACTION_DOWN) {
			float dx = x - mDownX, dy = y - mDownY, slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
			mMoved = dx * dx + dy * dy > slop * slop;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (h != null)
				h.handleDown(m, h.getSlotIndex(m), x, y);
			if (l != null)
				l.onTouchDown(m, mTouchedFace, x, y);
			mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMoved)
				mHandler.removeCallbacks(mLongPress);
			mDrags++;
			if (l != null)
				l.onTouchDrag(m, mTouchedFace, mLastX, mLastY, x, y, mDrags);
			float[] a = toWorld(mLastX, mLastY, mTouchedZ), b = toWorld(x, y, mTouchedZ);
			if (h != null && a != null && b != null) {
				float step = h.calcTouchVectorMagnitude(new float[] { a[0], a[1], mTouchedZ, 1, b[0], b[1], mTouchedZ, 1 }, mDrags);
				if (step != 0)
					h.moveHeadModelStep(step);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(mLongPress);
			mTouched = null;
			if (l != null)
				l.onTouchUp(m, mTouchedFace, x, y);
			if (h != null)
				h.handleUp(m, x, y);
			if (mMoved || mLongPressed)
				break;
			if (l != null)
				l.onSelected(m, mTouchedFace, x, y);
			if (m.mSelectListener != null)
				m.mSelectListener.onSelected(m, mTouchedFace);
			break;
		}
	}

	/**
	 * The model under view pixel (x, y): of the visible, unlocked, touchable models (not showing
	 * a hidden back face) whose rectangle, at its depth and ignoring rotation, holds the point, the
	 * nearest the camera; at equal depth the later drawn one.
	 */
	public TFModel getHitModel(float x, float y) {
		mHit = null;
		for (TFObject o : mRoots)
			findHit(o, x, y, 0, 0, 0, 0, 0);
		return mHit;
	}

	private void findHit(TFObject o, float x, float y, float px, float py, float pz, float parentAngleX, float parentAngleY) {
		if (o == null || !o.isVisible() || o.getLockStatus())
			return;
		float ax = px + o.getLocation(0), ay = py + o.getLocation(1), az = pz + o.getLocation(2);
		float angleX = parentAngleX + o.getAngle(0), angleY = parentAngleY + o.getAngle(1);
		if (o instanceof TFHolder) {
			for (TFObject c : ((TFHolder) o).mSlots)
				findHit(c, x, y, ax, ay, az, angleX, angleY);
			return;
		}
		if (!(o instanceof TFModel) || mHit != null && az < mHitZ)
			return;
		TFModel m = (TFModel) o;
		int face = Math.cos(Math.toRadians(angleX)) * Math.cos(Math.toRadians(angleY)) < 0 ? 1 : 0;
		float[] p = toWorld(x, y, az);
		if (m.mTouchable && (face == 0 || m.mBackFaceVisible) && p != null
				&& Math.abs(p[0] - ax) <= m.getWidth() / 2 && Math.abs(p[1] - ay) <= m.getHeight() / 2) {
			mHit = m;
			mHitFace = face;
			mHitZ = az;
		}
	}

	/** View pixel to world x, y on the plane at depth z, as RUtils.convertTo3DPosX/Y do; null behind the camera. */
	private float[] toWorld(float x, float y, float z) {
		int w = getViewWidth(), h = getViewHeight();
		float d = mCamera.getLocation(2) - z;
		if (w <= 0 || d <= 0)
			return null;
		float f = TFUtils.calcRealWorldFactor(this, w, h, d) * w;
		return new float[] { mCamera.getLocation(0) + (x / w - 0.5f) * f, mCamera.getLocation(1) + (h / 2 - y) / w * f };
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

	/** Smooths edges when drawing; kept as state, since nothing is drawn. */
	public void setAntiAliasing(boolean on) {
		mAntiAliasing = on;
	}

	public boolean isAntiAliasing() {
		return mAntiAliasing;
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
