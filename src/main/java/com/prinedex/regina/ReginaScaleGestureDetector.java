package com.prinedex.regina;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Two-finger pinch detection on top of android.view.ScaleGestureDetector, reporting to a
 * listener that receives this class. Quick scale (double tap and drag) is off, so only a pinch
 * counts as a scale gesture.
 */
public class ReginaScaleGestureDetector {

	public static abstract class SimpleOnScaleGestureListener {
		public abstract boolean onScale(ReginaScaleGestureDetector detector);

		public abstract boolean onScaleBegin(ReginaScaleGestureDetector detector);

		public abstract void onScaleEnd(ReginaScaleGestureDetector detector);
	}

	private final ScaleGestureDetector mDetector;

	public ReginaScaleGestureDetector(Context context, final SimpleOnScaleGestureListener listener) {
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return listener.onScale(ReginaScaleGestureDetector.this);
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return listener.onScaleBegin(ReginaScaleGestureDetector.this);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd(ReginaScaleGestureDetector.this);
			}
		});
		mDetector.setQuickScaleEnabled(false);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	public float getCurrentSpan() {
		return mDetector.getCurrentSpan();
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}
}
