/*
 * Shows a row of numbered page panels for the app list and marks the current page by turning its
 * panel to 180 degrees about the X axis while the others sit at 0. The constructor and
 * setIndicatorSize build, lay out and trim the panels on one placeholder holder, centring a row of
 * at most mMaximumPageNumInRow slots. Pages past a row lie further right and are reached by
 * sliding the holder one whole row at a time. moveIndicator turns the old and new panels, or, when
 * they are more than one apart and the holder is visible, turns each panel in between in turn
 * through an effect-finish listener. Tapping a panel warps the app list to that page.
 */
package com.prinedex.regina;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFWorld;

public class AppListIndicator extends Element {
    static final String TAG = "AppListIndicator";
    static final boolean LOG_FLAG = false;

	private static final int MOVE_DURATION = 200;
	public static final int ROTATE_DURATION = 200;
	private static final float ROTATE_SPEED = 1.0f;
	public static final  int FACE_FRONT_AXIS_X_ANGLE = 0;
	public static final  int FACE_BACK_AXIS_X_ANGLE = 180;

	private TFPlaceHolder mHolder;
	private float mHolderLocationY;
    ResourceCare mRes;

	private ReginaLauncher mReginaLauncher;
    private int mPageIndicatorMargin;		// margin inside of PageIndicatorPanel
	private int mPageIndicatorWidth;
	private int mPageIndicatorHeight;
	private int mPageIndicatorPadding;
    private int mMaximumPageNumInRow;
    private int mPageNum;
    private int mCurPageIndex;
    private int mNextPageIndex;
    private int mHolderIndex;
    private int mTargetIndex;
    private long mRotateTick;

    public AppListIndicator(ReginaLauncher launcher, int pageNum) {
        mReginaLauncher = launcher;
		mHolder = new TFPlaceHolder();
        int width = RUtils.getScreenWidthAvailable(mReginaLauncher);
		int height = RUtils.getScreenHeightAvailable(mReginaLauncher);
		mHolder.mDescription = "AppList Indicator Holder";
        mRes = ResourceCare.getResourceCare(mReginaLauncher);

        mPageIndicatorMargin = mRes.getDimensionI(R.dimen.appindicator_inner_margin);
		// Both sizes start from the background drawable's intrinsic width plus the inner margin;
		// the width comes out 2 pixels larger than the height.
		mPageIndicatorWidth = mRes.getDrawable(R.drawable.app_list_numbg_30x29).getIntrinsicWidth() + 1 + mPageIndicatorMargin;
		mPageIndicatorHeight = mRes.getDrawable(R.drawable.app_list_numbg_30x29).getIntrinsicWidth() - 1 + mPageIndicatorMargin;
		mPageIndicatorPadding = mRes.getDimensionI(R.dimen.appindicator_padding);
		// Counts how many slots (panel plus padding) fit after one leading padding; e.g. screen
		// 400, padding 10, panel 40 gives 390 / 50 = 7 panels per row.
		mMaximumPageNumInRow = (width - mPageIndicatorPadding) / (mPageIndicatorWidth + mPageIndicatorPadding);
		// The holder's Y is half the available screen height less the top margin, converted to 3D
		// units, and every later locate or move keeps it.
		mHolderLocationY = RUtils.convertTo3DSize(mReginaLauncher, height / 2 - mRes.getDimensionI(R.dimen.appindicator_top_margin));
		mPageNum = pageNum;
        mCurPageIndex = 0;
        mNextPageIndex = 1;
        mHolderIndex = 0;

        int startXposition = calcStartPosition(mPageNum);

        // create Panels and set icons
        for (int i = 0; i < mPageNum; i++) {
        	TFPanel pagePanel = createPageIndicatorPanel(startXposition, i);
        	pagePanel.setSelectListener(mSelectListener);
            pagePanel.attachTo(mHolder);
            mEventConsumerList.add(pagePanel);
        }
        // The holder starts at row 0 (x = 0), matching mHolderIndex.
        mHolder.locate(0, mHolderLocationY, 0);
		// add pageIndicator Holder at last
		mEventConsumerList.add(mHolder);
    }

    /**
     * Builds one panel sized to a slot in 3D units and places it at its slot's X offset. Face 1
     * gets the number drawn on the select background and face 0 the number on the plain one. The
     * caller attaches it to the holder.
     */
    public TFPanel createPageIndicatorPanel(int startXposition, int pageIndex) {
        TFPanel panel = new TFPanel(
        					RUtils.convertTo3DSize(mReginaLauncher, mPageIndicatorWidth),
                            RUtils.convertTo3DSize(mReginaLauncher, mPageIndicatorHeight));
        panel.mDescription = "AppList Indicator Panel";
        panel.setSelectListener(mSelectListener);
		mEventConsumerList.add(panel);
		panel.banChiselFringe(false);

		Bitmap frontBitmap = makeBitmapByNum(pageIndex);
		Bitmap backBitmap = makeBackBitmap(pageIndex);
    	// Each bitmap is recycled only when setImageResource returns true; otherwise it is not
    	// recycled here.
    	if(panel.setImageResource(0, backBitmap)){
    		backBitmap.recycle();
    	}
    	if(panel.setImageResource(1, frontBitmap)){
    		frontBitmap.recycle();
    	}

		panel.locate(getPageIndicatorPosition(startXposition, pageIndex), 0, 0);

		return panel;
    }

    /**
     * Returns how far slot 0 sits left of centre. With panel 40 and padding 10 (slot 50): 4 pages
     * give 50 * 1 + 20 + 5 = 75, so slots sit at -75, -25, 25, 75; 3 pages give 50, so -50, 0, 50.
     */
    public int calcStartPosition(int pageNum) {
        int startXposition;
		if (pageNum <= mMaximumPageNumInRow) {
			// In case pageNum is even number, Panels are shifted by half a slot so the row stays centered.
			// Otherwise the middle Panel sits at the center.
			if (pageNum % 2 == 0) {
				startXposition = (mPageIndicatorWidth + mPageIndicatorPadding) * ((pageNum - 2) / 2) + (mPageIndicatorWidth / 2 + mPageIndicatorPadding / 2);
			} else {
				startXposition = (mPageIndicatorWidth + mPageIndicatorPadding) * ((pageNum - 1) / 2);
			}
		} else {
			// a full row is laid out like mMaximumPageNumInRow pages
			startXposition = calcStartPosition(mMaximumPageNumInRow);
		}
        return startXposition;
    }

	private float getPageIndicatorPosition(int startXposition, int pageIndex) {
		// Each index moves one slot further right from -startXposition. With 7 per row and slot
		// 50, page 7 lands at -150 + 350 = 200, which one holder scroll of 350 brings back to page
		// 0's spot.
		return RUtils.convertTo3DSize(mReginaLauncher, -startXposition + (mPageIndicatorWidth + mPageIndicatorPadding) * pageIndex);
	}

    /**
     * mHolderIndex is set before the move starts, so later row checks see the new row even while
     * the animation runs. isMovable chooses an animated move over MOVE_DURATION instead of an
     * immediate locate.
     */
    private void scrollHolder(int holderIndex, boolean isMovable) {
        float distance = (-holderIndex) * getHolderScrollUnit(mMaximumPageNumInRow);
        mHolderIndex = holderIndex;
        if (isMovable) {
            mHolder.move(distance, mHolderLocationY, 0, MOVE_DURATION);
		} else {
            mHolder.locate(distance, mHolderLocationY, 0);
		}
    }

    /**
     * Re-centres the existing panels for newPageNum, then creates any missing ones or detaches
     * surplus ones and drops them from the event consumers. Afterwards the current page is clamped
     * into range, the holder jumps without animation to that page's row, and the current panel is
     * turned to the selected angle.
     */
    public void setIndicatorSize(int newPageNum) {

		if (newPageNum > mPageNum) {
            int startXposition = calcStartPosition(newPageNum);

            for (int i = 0; i < newPageNum; i++) {
				if (i < mPageNum) {
					TFModel panel = mHolder.getModelInSlot(i);
					panel.locate(getPageIndicatorPosition(startXposition, i), 0, 0);
				} else {
					TFPanel pagePanel = createPageIndicatorPanel(startXposition, i);
					pagePanel.attachTo(mHolder);
				}
			}
		} else if (newPageNum < mPageNum) {
            int startXposition = calcStartPosition(newPageNum);
			for (int i = 0; i < newPageNum; i++) {
				TFModel panel = mHolder.getModelInSlot(i);
				panel.locate(getPageIndicatorPosition(startXposition, i), 0, 0);
			}
			// Walks from the highest slot down; empty slots are skipped by the null check.
			for (int i = mPageNum - 1; i >= newPageNum; i--) {
				TFModel panel = mHolder.getModelInSlot(i);
				if (panel != null) {
                    mEventConsumerList.remove(panel);
					panel.detachFrom(mHolder.getWorld());
				}
			}
        }
        mPageNum = newPageNum;

		if (mCurPageIndex >= mPageNum) {
			mCurPageIndex = mPageNum - 1;
		}
        // With no pages the clamp above yields -1, so it is reset to 0.
        if(mPageNum == 0) mCurPageIndex = 0;

		// E.g. 7 per row and current page 9 gives row 1.
		int holderIndex = mCurPageIndex / mMaximumPageNumInRow;
		if (holderIndex != mHolderIndex) {
			scrollHolder(holderIndex, false);
		}
		rotateIndicator(mCurPageIndex, FACE_BACK_AXIS_X_ANGLE);
    }

    private float getHolderScrollUnit(int maximumPageNumInRow) {
        return RUtils.convertTo3DSize(mReginaLauncher,
                maximumPageNumInRow * (mPageIndicatorWidth + mPageIndicatorPadding));
    }

    /**
     * Acts only when the destination differs from the current index. The destination is wrapped by
     * mPageNum, so with 5 pages a destination of 5 selects page 0. mPageNum must be non-zero, or
     * the modulo throws.
     */
    public void moveIndicator(int destinationPageIndex) {
		if (destinationPageIndex != mCurPageIndex) {
			// The row is that of the wrapped destination, the page the modulo below gives.
			int holderIndex = (destinationPageIndex % mPageNum) / mMaximumPageNumInRow;
			if (holderIndex != mHolderIndex) {
				scrollHolder(holderIndex, true);
			}
			// circulation page index
			mNextPageIndex = destinationPageIndex % mPageNum;
			// Pages more than one apart are walked panel by panel; e.g. from 0 to 4 gives count 4
			// and a 50 ms tick per step, so the walk spans ROTATE_DURATION.
			if(Math.abs(mCurPageIndex - mNextPageIndex) > 1){
				if(mHolder.isVisible()){
					// set next page index as target
					mTargetIndex = mNextPageIndex;
					// sequentially rotate indicators
					int count = Math.abs(mCurPageIndex - mNextPageIndex);
					// Integer division: 3 steps give 66 ms each.
					mRotateTick = ROTATE_DURATION / count;
					serialRotateIndicator(mCurPageIndex, mTargetIndex, mRotateTick);
				} else {
					// turn current and next indicator without animation sequence
					rotateIndicator(mCurPageIndex, FACE_FRONT_AXIS_X_ANGLE);
					rotateIndicator(mNextPageIndex, FACE_BACK_AXIS_X_ANGLE);
					mCurPageIndex = mNextPageIndex;
				}
			} else {
				// turn current indicator to front side and next indicator to back side
				rotateIndicator(mCurPageIndex, FACE_FRONT_AXIS_X_ANGLE);
				rotateIndicator(mNextPageIndex, FACE_BACK_AXIS_X_ANGLE);
				// set next page index as current
				mCurPageIndex = mNextPageIndex;
			}
    	}
    }

    /*
     * EffectFinishListener
     */
    TFWorld.OnEffectFinishListener mRotateEffectFinishListener = new TFWorld.OnEffectFinishListener(){
    	@Override
    	public void onEffectFinish(TFObject object) {
            RLog.d(TAG, "onEffectFinish - rotate", LOG_FLAG);
    		// The listener is cleared first so this panel does not restart the chain when a later
    		// rotation on it finishes; the walk resumes from its item index toward mTargetIndex.
    		object.setEffectFinishListener(null);
    		int currentIndex = object.getItemIndex();
			// run recursive rotation
    		serialRotateIndicator(currentIndex, mTargetIndex, mRotateTick);
    	}
    };

    /**
     * One step of the walk turns the panel at currentIndex to 0 and its neighbour toward
     * targetIndex to 180, both over tick, and listens for the neighbour's finish to take the next
     * step. mCurPageIndex follows each step and becomes mNextPageIndex once the target is reached.
     * A neighbour outside the holder's slots ends the walk without that final assignment.
     */
    private void serialRotateIndicator(int currentIndex, int targetIndex, long tick){
        RLog.d(TAG, "serialRotateIndicator - start = " + currentIndex + ", end = " + targetIndex, LOG_FLAG);
		if(Math.abs(targetIndex - currentIndex) < 1){
			// target reached, set next page index as current
			mCurPageIndex = mNextPageIndex;
			return;
		}

		int nextIndex = currentIndex;
		if(targetIndex - currentIndex > 0){		// ascending
			nextIndex++;
		} else if(targetIndex - currentIndex < 0){	// descending
			nextIndex--;
		} else {
			// set next page index as current
			mCurPageIndex = mNextPageIndex;
			return;
		}

		final int count = mHolder.getSlotCount();
		if(nextIndex < 0 || nextIndex >= count){
			return;
		}
		TFModel currentIndicator = mHolder.getModelInSlot(currentIndex);
    	TFModel nextIndicator = mHolder.getModelInSlot(nextIndex);

		currentIndicator.setEffectFinishListener(null);
		nextIndicator.setEffectFinishListener(mRotateEffectFinishListener);
        currentIndicator.rotate(FACE_FRONT_AXIS_X_ANGLE, 0, tick, 0, 0);
        nextIndicator.rotate(FACE_BACK_AXIS_X_ANGLE, 0, tick, 0, 0);

    	// set next page index as current
    	mCurPageIndex = nextIndex;
    }

    /**
     * Turns one panel to angleX unless it is already there; an empty slot is ignored.
     */
    public void rotateIndicator(int pageIndex, float angleX) {
        TFModel indicator = mHolder.getModelInSlot(pageIndex);
        if(indicator != null){
            float curAngle = indicator.getAngle(0);
            if (curAngle != angleX) {
                indicator.rotate(angleX, 0, ROTATE_SPEED, 0);
            }
        }
    }

    /**
     * Draws the select background inset by margin / 2 + 1 pixels, then the 1-based page number in
     * white at size 20, centred horizontally with its baseline 8 pixels below the vertical centre.
     */
    private Bitmap makeBitmapByNum(int pageNo) {
		Bitmap bmp;
		Canvas canvas;
		Paint paint;

		bmp = Bitmap.createBitmap(mPageIndicatorWidth, mPageIndicatorHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
		paint = new Paint();
		paint.setAntiAlias(true);

		BitmapDrawable bitmapDrawable = (BitmapDrawable) mRes.getDrawable(R.drawable.app_list_numbg_select_30x29);
		Bitmap indicatorBackBitmap = bitmapDrawable.getBitmap();
		canvas.drawBitmap(indicatorBackBitmap, mPageIndicatorMargin / 2 + 1, mPageIndicatorMargin / 2 + 1, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(20);
		canvas.drawText(Integer.toString(pageNo + 1), mPageIndicatorWidth/2, mPageIndicatorHeight/2 + 8, paint);
		return bmp;
	}

	/**
	 * Same layout as makeBitmapByNum, but on the plain background.
	 */
	private Bitmap makeBackBitmap(int pageIndex) {
		Bitmap bmp;
		Canvas canvas;
		Paint paint;

		bmp = Bitmap.createBitmap(mPageIndicatorWidth, mPageIndicatorHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmp);
		paint = new Paint();
		paint.setAntiAlias(true);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) mRes.getDrawable(R.drawable.app_list_numbg_30x29);
		Bitmap indicatorBackBitmap = bitmapDrawable.getBitmap();
		canvas.drawBitmap(indicatorBackBitmap, mPageIndicatorMargin / 2 + 1, mPageIndicatorMargin / 2 + 1, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(20);
		canvas.drawText(Integer.toString(pageIndex + 1), mPageIndicatorWidth/2, mPageIndicatorHeight/2 + 8, paint);

		return bmp;
	}

	/*
	* internal definition
	*/
	TFWorld.OnSelectListener mSelectListener = new TFWorld.OnSelectListener(){
		@Override
		public boolean onSelected(TFModel model, int faceIndex) {
			// The app list warps to the page given by the tapped panel's item index.
			int pageIndex = model.getItemIndex();
			mReginaLauncher.getElementAppList().warpPage(pageIndex);
			return true;
		}
	};

    public TFPlaceHolder getHolder() {
        return mHolder;
    }

	/*
	 * Overrides
	 */
	@Override
	public TFObject getInternalObject() {
		return mHolder;
	}

	@Override
	public boolean isOwnerOf(TFObject tfObject) {
        // Any object found under the holder, the panels included, counts as owned.
        return mHolder.searchForChildObject(tfObject) != null;
	}

    @Override
    protected boolean isObjectEventConsumer(TFObject tfObject) {
        // Only objects listed in mEventConsumerList receive events.
        return mEventConsumerList.contains(tfObject);
    }

	@Override
	public boolean canBeRepositioned() {
		return false;
	}

	@Override
	public Bitmap getSnapShot() {
        // No snapshot is provided for this element.
        return null;
	}

	@Override
	public Bitmap getSnapShot(int faceIndex) {
		return null;
	}

	@Override
	public Bitmap getSnapShotOpposite() {
        return null;
	}

}
