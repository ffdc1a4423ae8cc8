package com.prinedex.regina;

import android.content.Intent;

import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFPanel;

import java.util.List;

/**
 * One page of the app grid as a touchable panel. Taps are mapped from screen pixels to a slot in
 * the current page, and slot plus mStartIndex indexes mAppInfos.
 */
public class AppList extends TFPanel {

	private static final String TAG = "AppList";
	private static final boolean LOG_FLAG = false;
	
	/**
	 * The selected overlay is shown only while the parent holder's deviation is within 0.05 of
	 * zero, so nothing is highlighted while the pages are still moving.
	 */
	private static final float MAXIMUM_DEVIATION_TO_DISPALY_SELECTED_IMAGE = 0.05f;

	// app list components
	// set by constructor
	private int mAppListRow = 4; // the number of row
	private int mAppListCol = 4; //  the number of column

	// members
	private int mLastSelectedAppIndex = -1;// the index of the app selected the last time in the list
	private int mStartIndex = -1;	// the index of the startig app
	private int mPageIndex = -1;	// the index of the page
	private int mAvailableSize; // the size of the application not zero, except hidden icons
	private float mLastSelectedAppLocationX;
	private float mLastSelectedAppLocationY;
	private List<AppInfo> mAppInfos;	// the reference of the list containing app info 

	// references
	private ElementAppList mElementAppList;	// the referenece of the app list
	private ReginaLauncher mReginaLauncher;	// the reference of the application
	private ResourceCare mRes;				// the reference of resource
	private AppListImageMaker mAppListImageMaker;

	// variables
	private int mScreenWidth;
	private int mScreenHeight;

	private int mShortCutSidePadding;
	private int mShortCutTopPadding;

	private int mWidth;
	private int mHeight;

	private int mShortCutWidth;
	private int mShortCutHeight;

	private int mAppListLeft;	// the left position of the AppList
	private int mAppListTop; 	// the top position of the AppList

	/**
	 * the constructor
	 * 
	 * @param reginaLauncher the main-activity
	 * @param elementAppList the reference of the elementapplist which holds this app-list
	 * @param row the number of row
	 * @param col the number of column
	 */
	public AppList(ReginaLauncher reginaLauncher, ElementAppList elementAppList, int row, int col) {
		super();

		banChiselFringe(true);

		mReginaLauncher = reginaLauncher;
		mRes = ResourceCare.getResourceCare(mReginaLauncher);

		mAppListRow = row;
		mAppListCol = col;

		mDescription = "AppList Panel";

		mElementAppList = elementAppList;
		mAppListImageMaker = mElementAppList.getAppListImageMaker();

		mScreenWidth = RUtils.getScreenWidthAvailable(mReginaLauncher);
		mScreenHeight = RUtils.getScreenHeightAvailable(mReginaLauncher);

		mShortCutSidePadding = mRes.getDimensionI(R.dimen.applist_inner_side_padding);
		mShortCutTopPadding = mRes.getDimensionI(R.dimen.applist_inner_top_padding);

		mWidth = mAppListImageMaker.getAppListWidth();
		mHeight = mAppListImageMaker.getAppListHeight();
		mShortCutWidth = mAppListImageMaker.getShortcutWidth();
		mShortCutHeight = mAppListImageMaker.getShortcutHeight();
		// Centers the list on the available screen. For example, a 480 wide screen with a 440 wide
		// list gives a left of 20.
		mAppListLeft = (mScreenWidth - mWidth) / 2;
		mAppListTop = (mScreenHeight - mHeight) / 2;

		setSize(RUtils.convertTo3DSize(mReginaLauncher, mWidth), 
				RUtils.convertTo3DSize(mReginaLauncher, mHeight));		

		setOnTouchListener(mOnTouchListener);
	}

	TFModel.OnTouchListener mOnTouchListener = new TFModel.OnTouchListener() {

		@Override
		public boolean onLongPressdown(TFModel model,int faceIndex, float locationX, float locationY) {

			mElementAppList.destroySelectedPanel();

			return true;
		}

		@Override
		public boolean onSelected(TFModel model, int faceIndex, float locationX, float locationY) {
			
			RLog.d(TAG, "panel in applist - onSelected!!", LOG_FLAG);
			
			// Slots past mAvailableSize on a partly filled last page are ignored, so tapping an
			// empty cell launches nothing.
			int index  = getIndexOfAppInfo(locationX, locationY);

			if(index >= 0 && 
					mStartIndex + index < mAvailableSize)
			{
				//	그림 없애기	
				mElementAppList.destroySelectedPanel();
				//	change status
				mElementAppList.requestClose();
				// The selection overlay is removed and the list closed before the activity starts.
				if( mReginaLauncher.getReginaPref().isAppListScrollEffectOn() )
				{
					//	return to origin angle
					mElementAppList.returnToOriginAngle(false);
				}

				mReginaLauncher.startActivitySafely(mAppInfos.get(mStartIndex + index).intent);
			}

			return true;
		}

		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float locationX, float locationY) {

			RLog.d(TAG, "panel in applist - onTouchDown!!", LOG_FLAG);

			int indexOfAppList = getIndexOfAppInfo( locationX, locationY);
			float deviation = getParentHolder().getDeviation();

			// Same bounds and deviation test as getNearestAppLocation, so the overlay and the
			// nearest location agree on which slot is hit.
			if( indexOfAppList >= 0 && mStartIndex + indexOfAppList < mAvailableSize && Math.abs(deviation) <= MAXIMUM_DEVIATION_TO_DISPALY_SELECTED_IMAGE  )
			{				
				{				
					// Remembered as an absolute index into mAppInfos, not a slot, so
					// getLastSelectedAppIntent can check it against the current page.
					mLastSelectedAppIndex = mStartIndex + indexOfAppList;

					TFPanel panel = mElementAppList.createSelectedPanel(mAppInfos.get(mStartIndex + indexOfAppList), 0);

					int xY[] = new int[2];
					calcLocation(indexOfAppList, xY);				

					// Turns the cell's top-left pixel into the cell center relative to the screen
					// center, with y pointing up. For example, on a 480x800 screen with a 100x150
					// shortcut at left 20 and top 50, this gives x = 50 - 240 + 20 = -170 and y =
					// -75 + 400 - 50 = 275.
					xY[0] = mShortCutWidth/2 - mScreenWidth/2 + xY[0];
					xY[1] = -mShortCutHeight/2 + mScreenHeight/2 - xY[1];

					mLastSelectedAppLocationX = RUtils.convertTo3DSize(mReginaLauncher, xY[0]);
					mLastSelectedAppLocationY = RUtils.convertTo3DSize(mReginaLauncher, xY[1] );

					panel.locate(mLastSelectedAppLocationX, mLastSelectedAppLocationY, 0.0f);
					panel.setVisibility(true);
				}
			}

			return true;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float startLocationX,
				float startLocationY, float currentLocationX, float currentLocationY,
				int dragCount) {

			RLog.d(TAG, "panel in applist - onTouchDrag!!", LOG_FLAG);

			mElementAppList.destroySelectedPanel();

			return true;
		}

		@Override
		public boolean onTouchUp(TFModel model,int faceIndex, float locationX, float locationY) {
			RLog.d(TAG, "panel in applist - onTouchUp!!", LOG_FLAG);

			mElementAppList.destroySelectedPanel();

			return true;
		}

	};

	/**
	 * Fills the caller's array and returns it when a slot with an app is hit and the list is at
	 * rest. Otherwise it returns null and leaves the array untouched.
	 */
	public float[] getNearestAppLocation( float[] location, float x, float y )
	{
		float[] result = null;

		int indexOfAppList = getIndexOfAppInfo( x, y );
		float deviation = getParentHolder().getDeviation();

		if( indexOfAppList >= 0 && mStartIndex + indexOfAppList < mAvailableSize && Math.abs(deviation) <= MAXIMUM_DEVIATION_TO_DISPALY_SELECTED_IMAGE )
		{				
			int xY[] = new int[2];
			calcLocation(indexOfAppList, xY);				

			xY[0] = mShortCutWidth/2 - mScreenWidth/2 + xY[0];
			xY[1] = -mShortCutHeight/2 + mScreenHeight/2 - xY[1];

			location[0] = RUtils.convertTo3DSize(mReginaLauncher, xY[0]);
			location[1] = RUtils.convertTo3DSize(mReginaLauncher, xY[1] );

			result = location;
		}


		return result;
	}	

	public Intent getLastSelectedAppIntent() {

		Intent intent = null;

		// Returns null when the remembered index lies before the current page start or at or after
		// mAvailableSize.
		if( mLastSelectedAppIndex >= mStartIndex && mLastSelectedAppIndex < mAvailableSize )
		{
			intent = mAppInfos.get(mLastSelectedAppIndex).intent;
		}

		return intent;
	}
	
	public Intent getSelectedAppIntent(float x, float y) {

		Intent intent = null;

		int indexOfAppList = getIndexOfAppInfo(x, y) + mStartIndex;

		// Returns null for a location that misses every slot and for slots past the last available app.
		if( indexOfAppList >= mStartIndex && indexOfAppList < mAvailableSize )
		{
			intent = mAppInfos.get(indexOfAppList).intent;
		}

		return intent;
	}

	public float getLastSelectedAppLocationX() {

		return mLastSelectedAppLocationX;
	}

	public float getLastSelectedAppLocationY() {

		return mLastSelectedAppLocationY;
	}	

	/**
	 * Converts a slot index within the page to the pixel top-left of its cell. On a 4x4 grid, slot
	 * 6 gives row 1, column 2.
	 */
	private void calcLocation( int whereComp, int[] locationXY )
	{
		int whereRow = whereComp / mAppListCol;
		int whereCol = whereComp % mAppListCol;

		int left = (mShortCutWidth + mShortCutSidePadding)*whereCol + mAppListLeft;
		int top = (mShortCutHeight + mShortCutTopPadding)*whereRow + mAppListTop;

		locationXY[0] = left;
		locationXY[1] = top;			
	}	

	/**
	 * return the index of the shortcut on the display 
	 * by using the location of app-list
	 * @param parmX the x value
	 * @param parmY the y value
	 * @return the index of the application
	 */
	private int getIndexOfAppInfo(float parmX, float parmY)
	{
		// Coordinates are screen pixels. They are shifted to the list origin and then divided by
		// the cell stride, which is shortcut size plus padding.
		int x = (int)Math.floor(parmX - mAppListLeft);
		int y = (int)Math.floor(parmY - mAppListTop);

		int index = -1;

		int col = x/(mShortCutWidth + mShortCutSidePadding);

		int tempX = col*(mShortCutWidth + mShortCutSidePadding) + mShortCutWidth;

		if(x < tempX && x >= 0 && col < mAppListCol)
			index = col;

		if(index < 0 )
			return -1;

		int row = y/(mShortCutHeight + mShortCutTopPadding);

		int tempY = row*(mShortCutHeight + mShortCutTopPadding) + mShortCutHeight;

		// The result is column plus mAppListCol times row. A row outside the grid gives -1.
		if(y < tempY && y >= 0 && row < mAppListRow)
			index += mAppListCol*row;
		else 
			index = -1;

		return index;
	}

	public int getPageIndex()
	{
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		mPageIndex = pageIndex;

		// Page 2 of a 4x4 grid starts at 32. Until this is called, mStartIndex stays at -1.
		mStartIndex = mPageIndex*mAppListCol*mAppListRow;
	}

	public void setAppInfos( List<AppInfo> infos, int availableSize )
	{
		// Keeps the caller's list by reference, so later changes to it are seen here.
		// availableSize bounds every lookup.
		mAppInfos = infos;
		mAvailableSize = availableSize;
	}
}
