/*
 * A FrameLayout that creates a SecretPointChecker with itself as the owner view and paints that
 * checker's corner highlight in dispatchDraw. Child views are drawn after the highlight, so they
 * appear on top of it.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SecretDialogFrame extends FrameLayout{
	private static final String TAG = "SecretDialogFrame";

	private SecretPointChecker mSecretPointChecker = null;
	
	public SecretDialogFrame(Context context) {
		this(context, null);
	}

	public SecretDialogFrame(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public SecretDialogFrame(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		
		mSecretPointChecker = new SecretPointChecker(context, this);
	}
	
	public SecretPointChecker getSecretPointChecker() {
    	return mSecretPointChecker;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mSecretPointChecker != null)
			mSecretPointChecker.drawHighlight(canvas);
		super.dispatchDraw(canvas);
	}
}
