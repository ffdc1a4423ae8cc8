/*
 * Element for the trash drop area. It wraps the panel built by ElementMaker.createTrash, reports
 * that it cannot be repositioned, and keeps a bound rectangle that callers set and read.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;

public class ElementTrash extends Element {
	private static final String TAG = "ElementTrash";

	protected TFPanel mPanel;
	protected Drawable mIcon;
	/**
	 * Created once and changed in place by setBound, so getBound returns the live Rect and anyone
	 * holding it sees later updates.
	 */
	protected Rect mBound = new Rect();

	public ElementTrash(Context context) {
		mContext = context;
	}


	public void setPanel(TFPanel panel) {
		mPanel = panel;
	}

	public Rect getBound() {
		return mBound;
	}


	public void setBound(int l, int t, int r, int b){
		mBound.set(l, t, r, b);
	}

	@Override
	public TFObject getInternalObject() {
		return mPanel;
	}

	@Override
	public boolean isOwnerOf(TFObject object) {
		return object.equals(mPanel);
	}

	@Override
	public boolean isObjectEventConsumer(TFObject object) {
		return false;
	}

	@Override
	public boolean canBeRepositioned() {
		// Keeps the trash fixed in place; the other snapshot variants below return null and only
		// face 0 is offered.
		return false;
	}

	@Override
	public Bitmap getSnapShot() {
		return mPanel != null ? mPanel.getFaceImage(0) : null;
	}

	@Override
	public Bitmap getSnapShotOpposite() {
		return null;
	}

	@Override
	public Bitmap getSnapShot(int facePosition) {
		return null;
	}

}
