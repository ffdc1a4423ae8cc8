package com.prinedex.regina;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.animation.OvershootInterpolator;

import com.prinedex.tiffany.world.MatrixStack;
import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFEffect;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFTwistEffect;
import com.prinedex.tiffany.world.TFWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Panel fields stay null until createWidget or createWidgetWithOneRow builds them, and most
 * methods here dereference them without checks, so one of those builders has to run before touch,
 * update or morph code is reached.
 */
public abstract class ElementReginaWidget extends Element {
	private static final String TAG = "ElementReginaWidget";
	/**
	 * Duration passed to every fade() call in this class; MORPHING_TIME is the matching duration
	 * for every center-panel morph() call.
	 */
	public static final int FADING_TIME = 150;
	public static final int MORPHING_TIME = 300;
	/**
	 * The WIDGET_FACE_* values index mGadgetList, so they must match the order in which the
	 * constructor adds the four lists; getSnapShot(int) also receives them as faceIndex, where 0
	 * and 1 select panel faces.
	 */
	public static final int WIDGET_FACE_FRONT = 0; 
	public static final int WIDGET_FACE_BACK = 1;
	public static final int WIDGET_FACE_FRONT_TITLE = 2; 
	public static final int WIDGET_FACE_BACK_TITLE = 3;
	/**
	 * PANEL_FACE_* select one side of a single TFPanel: the title, center and bottom backgrounds
	 * carry both sides, while item and highlight panels use only the front side and hide their
	 * back face.
	 */
	public static final int PANEL_FACE_FRONT = 0; 
	public static final int PANEL_FACE_BACK = 1;
	/**
	 * States for the touch listeners: DOWN arms the gadget under the finger, DRAG or LONG_DOWN
	 * disarms it, and onTouchUp runs the gadget only while the state is still DOWN, then resets to
	 * NONE.
	 */
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_DRAG = 1;
	private static final int TOUCH_STATE_DOWN = 2;
	private static final int TOUCH_STATE_LONG_DOWN = 3;
	/**
	 * Smallest row count a paging widget may have; at exactly this count isDrawPaging returns
	 * false, so a one-row paging widget shows one item per page and draws no prev/next bar.
	 */
	private static final int PAGING_WIDGET_MIN_ROW = 1;
	private final boolean DEBUG_LOG_DISPLAY = true;

    protected WidgetPlaceHolder mMainHolder;
    protected WidgetPlaceHolder mBackMainHolder;
    protected TFHolder mWidget;
    protected TFPanel mTitlePanel;
    protected TFPanel mCenterPanel;
    protected TFPanel mFrontHighLightPanel;
    protected TFPanel mFrontCenterItemPanel;
    protected TFPanel mFrontCenterPrevHighLightPanel;
    protected TFPanel mFrontCenterNextHighLightPanel;
    protected TFPanel mBackHighLightPanel;
    protected TFPanel mBackCenterItemPanel;
    protected TFPanel mFrontTitleItemPanel;
    protected TFPanel mBackTitleItemPanel;
    protected TFPanel mBottomPanel;
    /**
     * Provider for the front item panel; it renders only the front face, through
     * drawFrontCenterItemBitmap.
     */
    FrontCenterItemPanelJit mFrontCenterItemPanelJit = new FrontCenterItemPanelJit();
	
	/**
	 * Each size is kept twice: a pixel value for bitmaps and hit tests, and a 3D value from
	 * RUtils.convertTo3DSize for panel geometry. Code that changes one has to recompute the other,
	 * as updateCenterPanel and morphWidget do.
	 */
	protected float mWidget3DWidth;
    protected int mWidget2DWidth;
	protected float mTitle3DHeight;
	protected int mTitle2DHeight;
	protected float mCenter3DHeight;
	protected int mCenter2DHeight;
	protected float mBackCenterMin3DHeight;
	protected float mBottom3DHeight;
	protected int mBottom2DHeight;
	/**
	 * Vertical pixel offset applied to the first row rectangle in the center bitmaps; it is 0 for
	 * full widgets and a density-scaled 15 after createWidgetWithOneRow.
	 */
	private int mTouchAreaStartOffset;
	protected int mOneRow2DHeight;
	/**
	 * Height of the prev-button bitmap, read once in the constructor.
	 */
	protected int mPaging2DHeight;
	/**
	 * Back-face center height used while the back is extended. Both values are computed on the
	 * first morphExtWidgetBack call and reused while they are non-zero, so a later change in the
	 * settings count does not resize them.
	 */
	protected int mBackCenterMorph2DHeight;
	protected float mBackCenterMorph3DHeight;
	protected float mBackTitle3DHeight;
	protected int mBackTitle2DHeight;
	protected float mBackCenter3DHeight;
	protected int mBackCenter2DHeight;
	/**
	 * True while the center panel is stretched to the back-face height. updateCenterPanel and
	 * updateBackCenterItemPanel then keep that height, and mActorShowFront shrinks the center back
	 * before flipping.
	 */
	protected boolean mBackMorph;
	protected boolean mHasPaging;
	/**
	 * Item total used for paging; initPageCountList overwrites it with its own itemCount argument.
	 */
	protected int mTotalItemNum;
	/**
	 * Requested row count, from the row dialog or from create(int). It is -1 after createWidget
	 * derived the rows from an area, and a value of 0 or below makes morphWidget skip unless
	 * forced.
	 */
	protected int mPrefRowNum;
	/**
	 * Zero-based page shown on the front. The prev/next gadgets change it, and morphWidget and
	 * refreshFrontCenter remap it so that the first visible item stays on screen.
	 */
	protected int mCurrPage;
	/**
	 * Number of back-face settings rows. drawBackItemBitmap resets it to 1 for the row-count
	 * entry, and mActorShowBack passes it to morphExtWidgetBack as the row count for the extended
	 * back.
	 */
	protected int mSettingsNum;
	protected String mWidgetCaption;
	/**
	 * Item count per page, e.g. [2,2,2,1]. It is created only in createWidget when paging is on,
	 * so the paging helpers and resetPages require mHasPaging.
	 */
	private ArrayList<Integer> mItemNumPerPageList;
	private static final int MORPH_MODE_SHRINK = 0;
	private static final int MORPH_MODE_EXT = 1;
	protected Resources mResources;
	protected ResourceCare mRC;
	/**
	 * The runnable captures mElementId as it is when field initializers run, which is before the
	 * constructor body executes.
	 */
	Runnable mActorRowSetting = new RowSettingRunnable(mElementId);
	
	/** Area used by createWidget() to compute the initial row count */
	private Rect mInitAreaRect;

	public ElementReginaWidget(Context context, boolean hasPaging) {
		mContext = context;
		mTouchAreaStartOffset = 0;
		// The paging mode fixed here decides whether the front list is split into pages;
		// createWidgetWithOneRow turns it off again.
		mHasPaging = hasPaging;
		mBackMorph = false;
		mBackCenterMorph3DHeight = 0;
		mBackCenterMorph2DHeight = 0;
		mCurrPage = 0;
		mSettingsNum = 0;
		mResources = context.getApplicationContext().getResources();
		mRC = ResourceCare.getResourceCare(context);

		setJitImageProvideMode(true);

		// Every center size is derived from this pixel row height; mBackCenterMin3DHeight is three
		// such rows converted to 3D.
		mOneRow2DHeight = mRC.getDimensionI(R.dimen.rg_row_height);
		Bitmap pagingBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_prev_190x64);
		mPaging2DHeight = pagingBitmap.getHeight();
		mBackCenterMin3DHeight = RUtils.convertTo3DPosY(mContext, mOneRow2DHeight * 3);

		// mWidget is the outer holder that the element exposes through getInternalObject;
		// createWidget attaches the front and back main holders beneath it.
		mWidget = new TFPlaceHolder(false);
		mWidget.mDescription = "ElementReginaWidget Widget Holder";
		mMainHolder = new WidgetPlaceHolder(true);
		mMainHolder.mDescription = "ElementReginaWidget Main Holder";
		mBackMainHolder = new WidgetPlaceHolder(true);
		mBackMainHolder.mDescription = "ElementReginaWidget Back Main Holder";
		
		// The back holder is turned 180 degrees so that its panels face away from the front ones;
		// mActorShowBack turns mWidget to bring them into view.
		mBackMainHolder.look(180.0f, 0.0f);
		
		/**
		 * Gadget list implementation 
		 * 
		 * index0 : FRONT_FACE_CENTER
		 * index1 : BACK_FACE_CENTER 
		 * index2 : FRONT_FACE_TITLE
		 * index3 : BACK_FACE_TITLE
		 */
		mGadgetList = new ArrayList<LinkedList<Gadget>>();
		
		// The add order below must stay in step with the WIDGET_FACE_* values, since addGadget,
		// resetGadgets and all four touch listeners index mGadgetList by them.
		mFrontGadgetList = new LinkedList<Gadget>();
		mGadgetList.add(mFrontGadgetList);
		
		mBackGadgetList = new LinkedList<Gadget>();
		mGadgetList.add(mBackGadgetList);
		
		mFrontTitleGadgetList = new LinkedList<Gadget>();
		mGadgetList.add(mFrontTitleGadgetList);
		
		mBackTitleGadgetList = new LinkedList<Gadget>();
		mGadgetList.add(mBackTitleGadgetList);
	}

	@Override
	public TFObject getInternalObject() {
		return mWidget;
	}

	/**
	 * 현재 보고있는 face만 snapshot을 찍는다. 
	 */
	@Override
	public Bitmap getSnapShot() {
		// Highlight panels are hidden first so that a pressed-state overlay is not painted into
		// the snapshot.
		forceHideHighLightPanel();
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		MatrixStack matrixStack = new MatrixStack();
		
		if (hasBack()) {
			// mActorShowBack turns the widget with look(180, 0), so an angle of 180 or more
			// selects the back face and anything lower selects the front.
			if (mWidget.getAngle(0) < 180)
				getSnapShot(WIDGET_FACE_FRONT, mWidget, canvas, matrixStack);
			else
				getSnapShot(WIDGET_FACE_BACK, mWidget, canvas, matrixStack);
		} else {
			getSnapShot(WIDGET_FACE_FRONT, mWidget, canvas, matrixStack);
		}
		
		return bmp;	
	}
	
	/**
	 * faceIndex에 해당하는 snapshot을 그림.
	 */
	@Override
	public Bitmap getSnapShot(int faceIndex) {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		MatrixStack matrixStack = new MatrixStack();
		getSnapShot(faceIndex, mWidget, canvas, matrixStack);
		
		return bmp;
	}
	
	/**
	 * 현재 보고있는 face의 반대편 snapshot을 그림.
	 */
	@Override
	public Bitmap getSnapShotOpposite() {
		// A widget without a back has no opposite face, so callers get null instead of a bitmap.
		if (!hasBack()) {
			return null;	
		} else {					
			Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			
			MatrixStack matrixStack = new MatrixStack();
			getSnapShotOpposite(mWidget, canvas, matrixStack);
			
			return bmp;
		}
	}
	
	/**
	 * Walks the holder tree depth-first, keeping the accumulated translation on matrixStack, and
	 * paints the face bitmap of each visible model into the canvas at its projected position.
	 * Objects that are invisible or have zero opacity are skipped together with everything beneath
	 * them.
	 */
	protected void getSnapShot(int faceIndex, TFHolder holder, Canvas canvas, MatrixStack matrixStack) {
		int itemCount = holder.getSlotCount();
		for (int i = 0; i < itemCount; i++) {
			TFObject o = holder.getObjectInSlot(i);
			if (!o.isVisible() || o.getOpacity() == 0)
				continue;
			
			matrixStack.glPushMatrix();
			// For any faceIndex other than 0 the x offset is mirrored, because a back face is seen
			// from behind; y and z are used as stored.
			matrixStack.glTranslatef((faceIndex == 0? 1: -1) * o.getLocation(0), o.getLocation(1), o.getLocation(2));	
		
			if (o instanceof TFHolder) {
				if (((TFHolder)o).isVisible()) {
					if (o.equals(mBackMainHolder)) {
						// back holder는 반대 face로 그린다: faceIndex 0이면 1로, 1이면 0으로 바꿔준다.
						if (faceIndex == 0)
							faceIndex = 1;
						else
							faceIndex = 0;
					}
					getSnapShot(faceIndex, (TFHolder)o, canvas, matrixStack);
				}
			} else {				
				TFModel m = (TFModel)o;
				
				/*
				 * 만일 faceIndex < 0이면, 현재 보고 있는 face에 대한 snapshot을 생성.
				 */
				int snapshotFace = faceIndex;
				if (snapshotFace < 0) {
					snapshotFace = m.getTouchedFace();
					// A model whose touched face is negative falls back to the front face.
					if (snapshotFace < 0)
						snapshotFace = 0;
				}

				float matrix[] = new float[16];
				float location[] = new float[3];
				// In this GL-style 4x4 matrix, elements 12 to 14 hold the translation, which is
				// the accumulated position of the model.
				matrixStack.getMatrix(matrix, 0);
				System.arraycopy(matrix, 12, location, 0, 3);
					
				// Width and height are both scaled by the available screen width, so one factor
				// maps 3D units to pixels; for example, a model 0.5 wide on a 480-pixel screen
				// becomes 240 pixels wide.
				int modelWidthPixel = (int)(m.getWidth() * RUtils.getScreenWidthAvailable(mContext));
				int modelHeightPixel = (int)(m.getHeight() * RUtils.getScreenWidthAvailable(mContext));
				Bitmap modelBitmap = null;
				
				Bitmap faceBitmap = m.getFaceImage(snapshotFace);
				
				if (faceBitmap != null) {			
					modelBitmap = Bitmap.createBitmap(faceBitmap);
				}
					
				if (modelBitmap != null) {
					int originalBitmapWidth = modelBitmap.getWidth();
					int originalBitmapHeight = modelBitmap.getHeight();
		
					// Projects the model center into bitmap pixels, with y flipped because 3D y
					// grows upward. For example, mWidth 418, x 0.1, scale 480 and a model width of
					// 240 give a left edge of 209 + 48 - 120 = 137.
					int x2d = (int)(mWidth / 2.0f + location[0] * RUtils.getScreenWidthAvailable(mContext) - modelWidthPixel / 2.0f);
					int y2d = (int)(mHeight / 2.0f - location[1] * RUtils.getScreenWidthAvailable(mContext) - modelHeightPixel / 2.0f);
					
					Rect src = new Rect(0, 0, originalBitmapWidth, originalBitmapHeight);
					Rect dest = new Rect(x2d, y2d, x2d + modelWidthPixel, y2d + modelHeightPixel);
	
					// The face bitmap is stretched from its own size into dest, so its resolution
					// does not have to match the model's pixel size.
					canvas.drawBitmap(modelBitmap, src, dest, null);
				}
			}
			
			matrixStack.glPopMatrix();
		}	
	}
 
	/**
	 * Works like getSnapShot, except that every model paints the face opposite its touched face, x
	 * is never mirrored, and nested holders are always descended into.
	 */
	protected void getSnapShotOpposite(TFHolder holder, Canvas canvas, MatrixStack matrixStack) {
		int itemCount = holder.getSlotCount();
		for (int i = 0; i < itemCount; i++) {
			TFObject o = holder.getObjectInSlot(i);
			if (!o.isVisible() || o.getOpacity() == 0)
				continue;
			
			matrixStack.glPushMatrix();
			matrixStack.glTranslatef(o.getLocation(0), o.getLocation(1), o.getLocation(2));	
		
			if (o instanceof TFHolder) {
				getSnapShotOpposite((TFHolder)o, canvas, matrixStack);
			} else {				
				TFModel m = (TFModel)o;
				
				float matrix[] = new float[16];
				float location[] = new float[3];
				
				matrixStack.getMatrix(matrix, 0);
				System.arraycopy(matrix, 12, location, 0, 3);
				
				int modelWidthPixel = (int)(m.getWidth() * RUtils.getScreenWidthAvailable(mContext));
				int modelHeightPixel = (int)(m.getHeight() * RUtils.getScreenWidthAvailable(mContext));

				// A touched face of PANEL_FACE_FRONT selects the back image; any other value,
				// including a negative one, selects the front image.
				Bitmap faceBmp = m.getFaceImage(m.getTouchedFace() == PANEL_FACE_FRONT? PANEL_FACE_BACK: PANEL_FACE_FRONT);
				if (faceBmp != null) {			
					Bitmap modelBitmap = Bitmap.createBitmap(faceBmp);
					if (modelBitmap != null) {
						int originalBitmapWidth = modelBitmap.getWidth();
						int originalBitmapHeight = modelBitmap.getHeight();
			
						int x2d = (int)(mWidth / 2.0f + location[0] * RUtils.getScreenWidthAvailable(mContext) - modelWidthPixel / 2.0f);
						int y2d = (int)(mHeight / 2.0f - location[1] * RUtils.getScreenWidthAvailable(mContext) - modelHeightPixel / 2.0f);
						
						Rect src = new Rect(0, 0, originalBitmapWidth, originalBitmapHeight);
						Rect dest = new Rect(x2d, y2d, x2d + modelWidthPixel, y2d + modelHeightPixel);
		
						canvas.drawBitmap(modelBitmap, src, dest, null);		
					}
				}
			}
			
			matrixStack.glPopMatrix();
		}		
	}

	@Override
	protected boolean isObjectEventConsumer(TFObject object) {
		// Only the holders registered by createWidget or createWidgetWithOneRow count as event
		// consumers.
		return mEventConsumerList.contains(object);
	}
	
	@Override
	public boolean isOwnerOf(TFObject object) {
		return (mWidget.searchForChildObject(object) != null);
	}
	
	/**
	 * Overridable feature switches. The defaults give a titled, two-sided widget with horizontal
	 * row lines and no vertical lines.
	 */
	protected boolean hasTitle() {
		return true;
	}
	protected boolean hasMorphing() {
		return true;
	}
	protected boolean hasBack() {
		return true;
	}
	
	protected void setSettingsNum(int num) {
		mSettingsNum = num;
	}
	protected void incSettingsNum() {
		mSettingsNum++;
	}
	protected int getSettingsNum() {
		return mSettingsNum;
	}
	
	/**
	 * The database is written only when the count actually changes, so repeated calls with the
	 * same value do nothing.
	 */
	protected void saveRowNum(int rowCount) {
		if (getRowNum() != rowCount) {
			setRowNum(rowCount);
			((ReginaLauncher)mContext).updateRowNumDatabase(this);
		}
	}
	
	/**
	 * Only a request above the current row count is clamped. The room for the center is the
	 * maximum widget space minus the back-title and bottom heights, split into whole rows. For
	 * example, a 500-pixel area with title 72, bottom 20 and rows of 60 allows 408 / 60 = 6 rows,
	 * so a request of 8 becomes 6 and a request of 5 stays 5. A result of 0 leaves the request
	 * unclamped.
	 */
	public void setMaxAvailablePrefRowNum(int prefRowNum) {
		RLog.d(TAG, "[setMaxAvailablePrefRowNum] prefRowNum="+prefRowNum+", getRowNum()="+getRowNum(), DEBUG_LOG_DISPLAY);
		if (prefRowNum > getRowNum()) {
			Rect maxArea = ((ReginaLauncher)mContext).getElementLocator().
					getMaxReginaWidgetSpace(this, null);
			int centerAreaHeight = maxArea.height() - mBackTitle2DHeight - mBottom2DHeight;
			int maxAvailableRowCount = getAvailableMorphRowCount(centerAreaHeight);
			setPrefRowNum(maxAvailableRowCount > 0 && maxAvailableRowCount < prefRowNum?
					maxAvailableRowCount: prefRowNum);
			RLog.d(TAG, "[setMaxAvailablePrefRowNum] maxAvailableRowCount="+maxAvailableRowCount, DEBUG_LOG_DISPLAY);
		} else {
			setPrefRowNum(prefRowNum);
		}
	}
	/**
	 * Hook run by GADGET_TYPE_USER_DEF gadgets on any face; it does nothing by default.
	 */
	protected void userDefActor() {
		
	}
	public void setPrefRowNum(int prefRowNum) {
		mPrefRowNum = prefRowNum;
	}
	public int getPrefRowNum() {
		return mPrefRowNum; 
	}
	protected boolean hasHorLine() {
		return true;
	}
	protected boolean hasVertLine() {
		return false;
	}
	protected TFPanel getTitlePanel() {
		return mTitlePanel;
	}
	protected TFPanel getCenterPanel() {
		return mCenterPanel;
	}
	protected TFPanel getBottomPanel() {
		return mBottomPanel;
	}
	protected TFPanel getFrontCenterItemPanel() {
		return mFrontCenterItemPanel;
	}	
	protected TFPanel getBackCenterItemPanel() {
		return mBackCenterItemPanel;
	}
	
	/**
	 * Hides each highlight panel that exists and is showing; the null checks let it run before
	 * createWidget has built the panels.
	 */
	public void forceHideHighLightPanel() {
		if (mFrontCenterNextHighLightPanel != null && mFrontCenterNextHighLightPanel.isVisible()) {
			mFrontCenterNextHighLightPanel.setVisibility(false);
		}
		if (mFrontCenterPrevHighLightPanel != null && mFrontCenterPrevHighLightPanel.isVisible()) {
			mFrontCenterPrevHighLightPanel.setVisibility(false);
		}
		if (mFrontHighLightPanel != null && mFrontHighLightPanel.isVisible()) {
			mFrontHighLightPanel.setVisibility(false);
		}
		if (mBackHighLightPanel != null && mBackHighLightPanel.isVisible()) {
			mBackHighLightPanel.setVisibility(false);
		}
	}
		
	/**
	 * Grows the center panel to fit rowNum back-face rows. If that height is not taller than the
	 * front center, nothing morphs and mBackMorph is cleared. Otherwise the steps run with the
	 * widget locked: fade the back item panel out, morph the center and set the element height,
	 * then resize, redraw and relocate the back item panel and fade it in before unlocking. For
	 * example, with rows of 60 and a 180-pixel center, rowNum 1 gives 60 and stops, while rowNum 4
	 * gives 240 and morphs.
	 */
	private void morphExtWidgetBack(int rowNum) {
		if (mBackCenterMorph2DHeight == 0) {
			mBackCenterMorph2DHeight = mOneRow2DHeight * rowNum;
		}
		if (mBackCenterMorph3DHeight == 0) {
			mBackCenterMorph3DHeight = RUtils.convertTo3DSize(mContext, mBackCenterMorph2DHeight);
		}
		if (mBackCenterMorph2DHeight <= mCenter2DHeight) {
			((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
			if (mBackMorph)
				mBackMorph = false;
			return;
		}

		mBackMorph = true;
		mWidget.lock();
		// This listener is registered before the fade starts, but it fires only when the center
		// morph queued by the fade listener below completes. It then removes itself so that later
		// center effects do not run it again.
		mCenterPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
			@Override
			public void onEffectFinish(TFObject object) {									
				mBackCenterItemPanel.setSize(mWidget3DWidth, mBackCenterMorph3DHeight);
				mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
				mBackCenterItemPanel.locate(mCenterPanel.getLocation(0), mCenterPanel.getLocation(1), mCenterPanel.getLocation(2));
				mBackCenterItemPanel.fade(1.0f, FADING_TIME);
				mBackCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
					@Override
					public void onEffectFinish(TFObject object) {
						mWidget.unlock();
						mBackCenterItemPanel.setEffectFinishListener(null);
					}
				});
	       		((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
				
				mCenterPanel.setEffectFinishListener(null);
			}
		});
       	// First step of the chain: when this fade finishes, its listener starts the morph that the
       	// center listener above waits for.
       	mBackCenterItemPanel.fade(0.0f, FADING_TIME);
       	mBackCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {				
			@Override
			public void onEffectFinish(TFObject object) {
				mCenterPanel.morph(mWidget3DWidth, mBackCenterMorph3DHeight, MORPHING_TIME);
				setHeight2D(mTitle2DHeight + mBackCenterMorph2DHeight + mBottom2DHeight);
				mBackCenterItemPanel.setEffectFinishListener(null);
			}
		});
	}
	
	/**
	 * Applies the preferred row count to the front. Unless force is set, a preference of 0 or
	 * below, or one equal to the current row count, only requests a redraw. Otherwise the steps
	 * run with the widget locked: fade the front item panel out, morph the center to the new
	 * height, and when the morph ends save the rows, rebuild paging, redraw and fade in the item
	 * panel, resize the back item panel and store the new element size.
	 */
	protected void morphWidget(final boolean force) {
		if (!force && (getPrefRowNum() <= 0 || getPrefRowNum() == getRowNum())) {
			((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
			return;
		}
		
		mWidget.lock();
		mCenterPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
			@Override
			public void onEffectFinish(TFObject object) {
				// A preference of -1 marks rows that came from the initial area, and then no row
				// count is saved.
				if (getPrefRowNum() != -1) {
					saveRowNum(getPrefRowNum());
				}
	       		if (mHasPaging) {
	       			// The first item of the current page is captured under the old row split and
	       			// mapped to its page under the new one. For example, with 10 items going from
	       			// 4 rows to 3, pages [3,3,3,1] become [2,2,2,2,2]; page 1 started at item 3,
	       			// and getPageInItem(3) returns page 1.
	       			int startItemIndexCurPage = getStartItemIndex(mCurrPage);
	       			initPageCountList(mTotalItemNum, getRowNum(), mItemNumPerPageList);
	       			mCurrPage = getPageInItem(startItemIndexCurPage);
	       			Log.d(TAG,"************** mCurrPage="+mCurrPage+", startItemIndexCurPage="+startItemIndexCurPage);	       			
	       		}				
	
				mCenterPanel.setImageResource(PANEL_FACE_FRONT, null, null);
				mCenterPanel.setEffectFinishListener(null);
	
				mFrontCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
				mFrontCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
				mFrontCenterItemPanel.locate(mCenterPanel.getLocation(0), mCenterPanel.getLocation(1), mCenterPanel.getLocation(2));
				mFrontCenterItemPanel.fade(1.0f, FADING_TIME);
				mFrontCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
					@Override
					public void onEffectFinish(TFObject object) {
						mWidget.unlock();
						mFrontCenterItemPanel.setEffectFinishListener(null);
					}
				});
				
				mBackCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
				mBackCenterItemPanel.locate(mCenterPanel.getLocation(0), mCenterPanel.getLocation(1), mCenterPanel.getLocation(2));
				mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);				
				
				((ReginaLauncher)mContext).updateElementSizeToDatabase(ElementReginaWidget.this);		
		       	((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
				mCenterPanel.setEffectFinishListener(null);
			}
		});
			
		mFrontCenterItemPanel.fade(0.0f, FADING_TIME);
		mFrontCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
			@Override
			public void onEffectFinish(TFObject object) {		
				// The background is drawn before mCenter2DHeight changes, so it has the old height
				// and the center morph stretches it; it carries no separator lines.
				Bitmap centerBitmap = drawFrontCenterNoSepLineBgBitmap();
				
				// With force set and no positive preference, the current row count is kept, so the
				// morph redraws at the same height.
				int centerRowNum = getPrefRowNum() <= 0? getRowNum(): getPrefRowNum();
				mCenter3DHeight = RUtils.convertTo3DSize(mContext, mOneRow2DHeight * centerRowNum);
				RLog.d(TAG, "[morphWidget()] ####### getPrefRowNum()="+getPrefRowNum()+", centerRowNum="+centerRowNum, DEBUG_LOG_DISPLAY);
				mCenter2DHeight = RUtils.convertTo2DSize(mContext, mCenter3DHeight);
				if (mCenterPanel.setImageResource(PANEL_FACE_FRONT, centerBitmap)) {
					centerBitmap.recycle();
				}
				mCenterPanel.morph(mWidget3DWidth, mCenter3DHeight, MORPHING_TIME);
				setHeight2D(mTitle2DHeight + mCenter2DHeight + mBottom2DHeight);
				mFrontCenterItemPanel.setEffectFinishListener(null);
			}
		});
		
	}
	
	/**
	 * Redraws the front list in place without morphing: fade out, save a positive preference,
	 * remap the page, then resize, redraw and fade the item panel back in before unlocking and
	 * requesting a workspace redraw.
	 */
	protected void refreshFrontCenter() {
		mWidget.lock();
		mCenterPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		mFrontCenterItemPanel.fade(0.0f, FADING_TIME);
		mFrontCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
			@Override
			public void onEffectFinish(TFObject object) {	
				if (getPrefRowNum() > 0)
					saveRowNum(getPrefRowNum());
	       		if (mHasPaging) {
	       			int startItemIndexCurPage = getStartItemIndex(mCurrPage);
	       			initPageCountList(mTotalItemNum, getRowNum(), mItemNumPerPageList);
	       			mCurrPage = getPageInItem(startItemIndexCurPage);
	       		}				
	
				mFrontCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
				mFrontCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
				mFrontCenterItemPanel.locate(mCenterPanel.getLocation(0), mCenterPanel.getLocation(1), mCenterPanel.getLocation(2));
				mFrontCenterItemPanel.fade(1.0f, FADING_TIME);
				mFrontCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
					@Override
					public void onEffectFinish(TFObject object) {
						mWidget.unlock();
						mFrontCenterItemPanel.setEffectFinishListener(null);
						((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
					}
				});				
			}
		});
	}
	
	/**
	 * Called for each morph step with the change in center height. The widget and bottom panel get
	 * -heightDiff/2 on axis 1 and the title panels get +heightDiff/2, so the title's offset
	 * counters the widget's along the same axis.
	 */
	private void morphShift(final float heightDiff) {
		mWidget.locate(1, -heightDiff / 2f, true);
		mTitlePanel.locate(1, heightDiff / 2f, true);
		mFrontTitleItemPanel.locate(1, heightDiff / 2f, true);
		mBackTitleItemPanel.locate(1, heightDiff / 2f, true);
		mBottomPanel.locate(1, -heightDiff / 2f, true);
	}
	
	/**
	 * Compact build: one center panel sized from its background bitmap is attached straight to
	 * mWidget together with a highlight panel and an item panel. There is no title, bottom, paging
	 * or back holder, and the element height is the center height alone.
	 */
	public void createWidgetWithOneRow() {
		// no paging
		mHasPaging = false;
		setRowNum(1);
		
		mTouchAreaStartOffset = RUtils.convertPixelByDensity(mContext, 15);
		Bitmap bgBitmap = RUtils.decodeResource(mResources, R.drawable.oneline_widget_418x72);
		mWidget2DWidth = bgBitmap.getWidth();
		mWidget3DWidth = RUtils.convertTo3DSize(mContext, mWidget2DWidth);
		
		mCenter2DHeight = bgBitmap.getHeight();
		mCenter3DHeight = RUtils.convertTo3DSize(mContext, mCenter2DHeight);
		
		mCenterPanel = new TFPanel(mWidget3DWidth, mCenter3DHeight);
		mCenterPanel.setJitImageProvider(mOneRowCenterPanelJit);
		mCenterPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		
		mWidget.setTerminalHolder(true);
		
		mCenterPanel.attachTo(mWidget);
		
		initFrontHighLightPanel();
		mFrontHighLightPanel.attachTo(mWidget);
		
		initFrontCenterItemPanel();
		mFrontCenterItemPanel.attachTo(mWidget);		
		
		setWidth2D(mWidget2DWidth);
		setHeight2D(mCenter2DHeight);
		
		mEventConsumerList.add(mWidget);
		mEventConsumerList.add(mMainHolder);			
	}
	
	protected void dumpRectArea(String tag, Rect area) {
		RLog.d(tag, "[ElementReginaWidget.dumpRectArea()]---------------------------",
				DEBUG_LOG_DISPLAY);
		RLog.d(tag, "[ElementReginaWidget.dumpRectArea()]" +
				" area.width()="+area.width()+", area.height()="+area.height(),
				DEBUG_LOG_DISPLAY);
		RLog.d(tag, "[ElementReginaWidget.dumpRectArea()]" +
				" area.left="+area.left+", area.top="+area.top,
				DEBUG_LOG_DISPLAY);
		RLog.d(tag, "[ElementReginaWidget.dumpRectArea()]" +
				" area.right="+area.right+", area.bottom="+area.bottom,
				DEBUG_LOG_DISPLAY);
	}
	
	/**
	 * Builds the full panel set. The title and bottom come first because getAvailableRowCount
	 * needs their heights, and the width of the title bitmap sets the widget width used by every
	 * panel built after it.
	 */
	public void createWidget(int totalItemCount) {
		mTotalItemNum = totalItemCount;
		initTitleBgPanel();
		initFrontTitleItemPanel();
		initBottomPanel();
		
		// Set by create(Rect). The area is turned into a row count once, the preference is marked
		// -1 and the rect is dropped, so a later createWidget keeps the rows. For example, 500
		// pixels with title 72, bottom 20 and rows of 60 gives 6 rows.
		if (mInitAreaRect != null) {
			int rowNum = getAvailableRowCount(mInitAreaRect);
			RLog.d(TAG, "[createWidget()] >>>>>>>>>>> getAvailableRowCount()="+rowNum+", mTotalItemNum="+mTotalItemNum, DEBUG_LOG_DISPLAY);
			setRowNum(rowNum);
			setPrefRowNum(-1);
			mInitAreaRect = null;
		}
		
		if (mHasPaging) {
			// A paging widget needs at least one row, because initPageCountList splits the items
			// by the row count.
			if (getRowNum() < 1 ) {
				setRowNum(PAGING_WIDGET_MIN_ROW);
			}
			/*
			 * update a pagecount list of every page
			 */
			mItemNumPerPageList = new ArrayList<Integer>();
			initPageCountList(mTotalItemNum, getRowNum(), mItemNumPerPageList);
		}

		RLog.d(TAG, "[createWidget()] >>>>>>>>>>>>>>>>>>>> getRowNum()="+getRowNum()
				+", getPrefRowNum()="+getPrefRowNum(), DEBUG_LOG_DISPLAY);
		
		initCenterPanel();
		initFrontCenterItemPanel();
		initFrontHighLightPanel();
		
		initFrontCenterNextHighLightPanel();
		initFrontCenterPrevHighLightPanel();
		
		if (hasBack()) {
			// initBackCenterItemPanel also touches mFrontHighLightPanel, so it has to stay after
			// initFrontHighLightPanel.
			initBackCenterItemPanel();
			initBackTitleItemPanel();
			initBackHighLightPanel();
		}
		
		initPanelsToMainHolder();
		
		// Both main holders hang under mWidget; the back one stays hidden until mActorShowBack
		// shows it.
		mMainHolder.attachTo(mWidget);
		mBackMainHolder.attachTo(mWidget);
		mBackMainHolder.setVisibility(false);
		
		setWidth2D(mWidget2DWidth);
		// The element height in pixels is the sum of the three stacked strips, matching the 3D
		// stacking done in arrangePanelsInMainHolder.
		setHeight2D(mTitle2DHeight + mCenter2DHeight + mBottom2DHeight);
		
		mEventConsumerList.add(mWidget);
		mEventConsumerList.add(mMainHolder);	

		// The back holder consumes events only when the widget has a back.
		if (hasBack()) {
			mEventConsumerList.add(mBackMainHolder);
		}
	}
	
	/**
	 * Only stores the area; createWidget turns it into a row count if it runs while the field is
	 * set.
	 */
	public void create(Rect area) {
		mInitAreaRect = area;
		create();
	}
	
	/**
	 * Sets a fixed row count: rows and preference are equal, so a later non-forced morphWidget
	 * does nothing until the preference changes.
	 */
	public void create(int rowNum) {
		setRowNum(rowNum);
		setPrefRowNum(rowNum);
		
		create();
	}
	
	/**
	 * Runs the subclass onCreate hook first and resume after it.
	 */
	private void create() {
		onCreate();
		resume();
	}
	
	/**
	 * The item panel hides its back face and sends touches to
	 * WidgetFrontCenterItemOnTouchListener, which hit-tests the WIDGET_FACE_FRONT gadget list.
	 */
	private void initFrontCenterItemPanel() {
		mWidgetCenterOnTouchListener = new WidgetFrontCenterItemOnTouchListener();
		
		mFrontCenterItemPanel = new TFPanel(mWidget3DWidth, mCenter3DHeight);
		mFrontCenterItemPanel.mDescription = "Front Center Item Panel";
		mFrontCenterItemPanel.setJitImageProvider(mFrontCenterItemPanelJit);
		mFrontCenterItemPanel.setBackFaceVisibility(false);	
		mFrontCenterItemPanel.setOnTouchListener(mWidgetCenterOnTouchListener);
	}
	
	private void initFrontHighLightPanel()
	{
		// The panel starts one row high and 20 converted pixels narrower than the widget;
		// showClickedHighLightArea later resizes it to the area of the touched gadget.
		mFrontHighLightPanel = new TFPanel(mWidget3DWidth - RUtils.convertTo3DSize(mContext, 20), 
				RUtils.convertTo3DSize(mContext, mOneRow2DHeight));
		mFrontHighLightPanel.mDescription = "Front Center Select Panel";
		mFrontHighLightPanel.setVisibility(false);
		mFrontHighLightPanel.setBackFaceVisibility(false);
		mFrontHighLightPanel.setJitImageProvider(mFrontHighLightPanelJit);
		mFrontHighLightPanel.setImageResource(PANEL_FACE_FRONT, null, null);
	}

	private void initFrontCenterPrevHighLightPanel(){
		// The bitmap is decoded here only to size the panel in 3D; the panel's image comes from
		// mFrontCenterPrevHighLightPanelJit.
		Bitmap prevBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_prev_select_190x60);
		
		mFrontCenterPrevHighLightPanel = new TFPanel(
				RUtils.convertTo3DSize(mContext, prevBitmap.getWidth()), 
				RUtils.convertTo3DSize(mContext, prevBitmap.getHeight()));
		mFrontCenterPrevHighLightPanel.mDescription = "Front Prev Select Panel";
		mFrontCenterPrevHighLightPanel.setJitImageProvider(mFrontCenterPrevHighLightPanelJit);
		mFrontCenterPrevHighLightPanel.setVisibility(false);		
		mFrontCenterPrevHighLightPanel.setBackFaceVisibility(false);	
	}
	
	private void initFrontCenterNextHighLightPanel(){
		Bitmap nextBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_next_select_190x60);
		
		mFrontCenterNextHighLightPanel = new TFPanel(
				RUtils.convertTo3DSize(mContext, nextBitmap.getWidth()), 
				RUtils.convertTo3DSize(mContext, nextBitmap.getHeight()));
		mFrontCenterNextHighLightPanel.mDescription = "Front Next Select Panel";
		mFrontCenterNextHighLightPanel.setJitImageProvider(mFrontCenterNextHighLightPanelJit);
		mFrontCenterNextHighLightPanel.setVisibility(false);		
		mFrontCenterNextHighLightPanel.setBackFaceVisibility(false);	
	}

	/**
	 * Call this after mCenter3DHeight changes, so that the item panel matches the center height
	 * and is redrawn.
	 */
	protected void updateFrontCenterItemPanel() {
		mFrontCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
		mFrontCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
	}
	
	/**
	 * The back item panel starts locked; mActorShowBack unlocks it and locks the front item panels
	 * when the back is shown.
	 */
	private void initBackCenterItemPanel() {
		mWidgetBackCenterOnTouchListener = new WidgetBackCenterItemOnTouchListener();
		
		mBackCenterItemPanel = new TFPanel(mWidget3DWidth, mCenter3DHeight);
		mBackCenterItemPanel.setJitImageProvider(mBackCenterItemPanelJit);
		mFrontHighLightPanel.setVisibility(false);
		mBackCenterItemPanel.setBackFaceVisibility(false);
		mBackCenterItemPanel.lock();
		mBackCenterItemPanel.setOnTouchListener(mWidgetBackCenterOnTouchListener);
	}
	
	/**
	 * Flips to the back: swaps which item panels are locked, shows the back holder, turns mWidget
	 * to 180 and runs a 180-degree twist on the panel returned by switchToAnimationObject. When
	 * the twist ends, that panel is detached, the widget is made visible and the center is
	 * extended for getSettingsNum() rows.
	 */
	private Runnable mActorShowBack = new Runnable() {
		public void run() {
			mBackCenterItemPanel.unlock();
			mBackTitleItemPanel.unlock();
			
			mFrontCenterItemPanel.lock();
			mFrontTitleItemPanel.lock();
			
			mBackMainHolder.setVisibility(true);
	
			mWidget.look(180, 0);
			
			TFCustomPanel cusPanel = ElementReginaWidget.this.switchToAnimationObject(PANEL_FACE_FRONT, PANEL_FACE_BACK);
			TFTwistEffect tw = new TFTwistEffect(cusPanel);
			TFEffect.TwistParam param = new TFEffect.TwistParam(1000, 900, 0, 180, new OvershootInterpolator());
			param.setParam(tw);
			cusPanel.lock();
			cusPanel.startBlender(tw);
			cusPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
				@Override
				public void onEffectFinish(TFObject object) {
					TFCustomPanel cusPanel = (TFCustomPanel)object;
					cusPanel.unlock();
					cusPanel.detachFrom(cusPanel.getWorld());
					resetAnimationPanel();
					mWidget.setVisibility(true);
					
					morphExtWidgetBack(getSettingsNum());
				}
			});
		};
	};
	
    private Runnable mActorShowFront = new Runnable() {    	
    	// Mirrors mActorShowBack: the back panels are locked, the front ones unlocked, the widget
    	// is turned to 0 and the title is redrawn before a -180 twist. After the twist the back
    	// holder is hidden and morphWidget(false) applies any row count chosen on the back.
    	private void showTwistEffect() {
    		// showing front layout
        	mBackCenterItemPanel.lock();
        	mBackTitleItemPanel.lock();
        	
        	mFrontCenterItemPanel.unlock();
        	mFrontTitleItemPanel.unlock();
        	
        	TFCustomPanel cusPanel = ElementReginaWidget.this.switchToAnimationObject(PANEL_FACE_BACK,
        			PANEL_FACE_FRONT);
        	mWidget.look(0, 0);
        	updateTitle();

			TFTwistEffect tw = new TFTwistEffect(cusPanel);
			TFEffect.TwistParam param = new TFEffect.TwistParam(1000, 900, 0, -180, new OvershootInterpolator());
			param.setParam(tw);

			cusPanel.lock();
			cusPanel.startBlender(tw);
			cusPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
				@Override
				public void onEffectFinish(TFObject object) {
					TFCustomPanel cusPanel = (TFCustomPanel)object;
					cusPanel.unlock();
            		cusPanel.detachFrom(cusPanel.getWorld());
            		resetAnimationPanel();
            		mBackMainHolder.setVisibility(false);
            		mWidget.setVisibility(true);
            		
					RLog.d(TAG, "[mActorShowFront] ########### mRowNum="+ElementReginaWidget.this.getRowNum()
							+", mPrefRowNum="+mPrefRowNum);
					
            		morphWidget(false);
				}
			});       			                       
    	}
    	
		@Override
		public void run() {
			// If the back had extended the center, that is reversed first: fade the back item
			// panel out, morph the center to mCenter3DHeight, then resize the back item panel and
			// fade it in at that size; the twist starts only from the final listener.
			if (mBackMorph) {
				mBackMorph = false;
				
				mWidget.lock();
				
				mCenterPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
					@Override
					public void onEffectFinish(TFObject object) {
						mBackCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
						mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
						mBackCenterItemPanel.locate(mCenterPanel.getLocation(0), mCenterPanel.getLocation(1), mCenterPanel.getLocation(2));
						mBackCenterItemPanel.fade(1.0f, FADING_TIME);
						
						mBackCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
							@Override
							public void onEffectFinish(TFObject object) {
								mWidget.unlock();
								mBackCenterItemPanel.setEffectFinishListener(null);
								showTwistEffect();
							}
						});
						
			       		((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
									                        
						mCenterPanel.setEffectFinishListener(null);
					}
				});
			
				mBackCenterItemPanel.fade(0.0f, FADING_TIME);
				mBackCenterItemPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {					
					@Override
					public void onEffectFinish(TFObject object) {
						mCenterPanel.morph(mWidget3DWidth, mCenter3DHeight, MORPHING_TIME);
						setHeight2D(mTitle2DHeight + mCenter2DHeight + mBottom2DHeight);
						mBackCenterItemPanel.setEffectFinishListener(null);
					}
				});               				

			} else {
				showTwistEffect();
			}
		}
	};

    /**
     * Touchable rectangle in the pixel space of one panel's bitmap, with an action chosen by its
     * type: a Runnable, an Intent, paging, or the userDefActor hook. The draw methods rebuild the
     * gadgets each time a face bitmap is drawn, so their rectangles match the image on screen.
     */
    public class Gadget {
    	public static final int GADGET_TYPE_NONE = 0;
    	public static final int GADGET_TYPE_RUNNABLE = 1;
    	public static final int GADGET_TYPE_START_ACTIVITY = 2;
    	public static final int GADGET_TYPE_PREV = 3;
    	public static final int GADGET_TYPE_NEXT = 4;
    	public static final int GADGET_TYPE_MORPH = 5;
    	public static final int GADGET_TYPE_RUN_ON_UI_THREAD = 6;
    	public static final int GADGET_TYPE_USER_DEF = 7;
    	private Runnable mActor;
    	private Intent mIntent;
    	private Bitmap mOriginBitmap;
    	private Rect mTouchedIconArea;
    	private Rect mTouchedArea;
    	private HashMap<String, Object> mTagHash;
    	private int mGadgetType;
    	
    	public Gadget (int gadgetImageLeft, int gadgetImageTop, Rect touchedIconArea, 
    			Bitmap gadgetImage) {
    		Rect area = new Rect();
    		// Without an icon area, the touch area is the image bounds widened to the left by the
    		// title margin. With one, the touch area takes a copy of its values, while
    		// mTouchedIconArea keeps the caller's object.
    		if(touchedIconArea == null){
	    		area.left = gadgetImageLeft - mRC.getDimensionI(R.dimen.widget_title_margin_hor);
	    		area.top = gadgetImageTop;
	    		area.right = gadgetImage.getWidth() + gadgetImageLeft;
	    		area.bottom = gadgetImage.getHeight() + gadgetImageTop;
    		}else{
    			area.set(touchedIconArea);
    		}
    		createGadget(area, touchedIconArea);
		}
    	
    	public Gadget(Rect touchedArea, Rect touchedIconArea) {
			createGadget(touchedArea, touchedIconArea);
    	}
    	
    	public void putTag (String key, Object value) {
    		// The tag map is created on the first put; until then getTag returns null for every
    		// key.
    		if (mTagHash == null) {
    			mTagHash = new HashMap<String, Object>();
    		}
    		mTagHash.put(key, value);
    	}
    	
    	public Object getTag (String key) {
    		return mTagHash == null? null: mTagHash.get(key);
    	}
    	
    	public Rect touchedArea() {
    		return mTouchedArea;
    	}
    	
    	private void createGadget (Rect area, Rect touchedIconArea) {
    		mTouchedArea = area;
    		mTouchedIconArea = touchedIconArea;
    	}
    	
    	public void setActor (Runnable actor) {
    		mActor = actor;
    	}
    	
    	public void setIntent (Intent intent) {
    		mIntent = intent;
    	}
    	
    	public Intent getIntent () {
    		return mIntent;
    	}
    	
    	/**
    	 * x and y must be in the same bitmap pixel space as the rectangle; the listeners produce
    	 * that by subtracting the widget's 2D left and top.
    	 */
    	public boolean contains (int x, int y) {
    		return mTouchedArea.contains(x, y);
    	}
    	
    	/**
    	 * With no actor set, the start-error toast is shown instead of running anything.
    	 */
    	public void runActorByGadget () {
    		if (mActor != null) {
    			mActor.run();
    		} else {
				String msg = mRC.getString(R.string.toast_start_err);
				RUtils.showToast(mContext, msg);
			}
    	}
    	
    	/**
    	 * Posts the actor through the launcher activity; Activity.runOnUiThread runs it at once
    	 * when the caller is already on the UI thread.
    	 */
    	public void runActorOnUIThreadByGadget () {
    		if (mActor != null) {
    			((ReginaLauncher)mContext).runOnUiThread(mActor);
    		} else {
				String msg = mRC.getString(R.string.toast_start_err);
				RUtils.showToast(mContext, msg);
			}
    	}
    	
    	public Rect getTouchedArea() {
    		return mTouchedArea;
    	}
    	
    	/**
    	 * The task flags are added to the stored intent on every call, and OR-ing the same bits
    	 * again changes nothing. A missing intent and an unresolved activity both end in the same
    	 * toast.
    	 */
    	public void startActivityByGadget () {
    		if (mIntent != null) {
    			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    			try {
    				mContext.startActivity(mIntent);
    			} catch (ActivityNotFoundException e) {
    				RUtils.showToast(mContext, mRC.getString(R.string.toast_start_err));
    			}
    		} else {
				String msg = mRC.getString(R.string.toast_start_err);
				RUtils.showToast(mContext, msg);
			}
		}

	/**
	 * Does nothing when no intent is set.
	 */
	public void sendBroadcastByGadget () {
		if (mIntent != null)
			mContext.sendBroadcast(mIntent);
	}
    
	public int getGadgetType() {
		return mGadgetType;
	}

	public void setGadgetType(int gadgetType) {
		mGadgetType = gadgetType;
	}	
	
	/**
	 * Paints a pressed state into the panel face. It copies the current face into mOriginBitmap,
	 * draws the face into a new bitmap, tints the touched area inset by 5 pixels on each side when
	 * clickedColor is non-zero, overlays clickedBitmap at the icon area or at the touched area's
	 * corner, and sets the result. The face image must already exist, because getFaceImage is
	 * dereferenced directly.
	 */
	public void showClickedGadget(int faceIndex, final TFPanel panel,
								  int clickedColor, Bitmap clickedBitmap){
		
	        	mOriginBitmap = panel.getFaceImage(faceIndex).copy(Bitmap.Config.ARGB_8888, false); 
				
	        	Bitmap clickedPanelBitmap = Bitmap.createBitmap(
	        			mOriginBitmap.getWidth(), 
	        			mOriginBitmap.getHeight(), 
	        			Bitmap.Config.ARGB_8888);
				Canvas clickedPanelCanvas = new Canvas(clickedPanelBitmap);
				
				clickedPanelCanvas.drawBitmap(panel.getFaceImage(faceIndex), 0, 0, null);
				
				if(clickedColor != 0){
					clickedPanelCanvas.clipRect(mTouchedArea.left + 5, mTouchedArea.top, 
							mTouchedArea.right - 5, mTouchedArea.bottom);
					// Within the clip, DST_ATOP keeps the face pixels where the face is opaque and
					// shows the color where the face is transparent, taking the color's alpha for
					// the result.
					clickedPanelCanvas.drawColor(clickedColor, PorterDuff.Mode.DST_ATOP);
				}

				if(clickedBitmap != null){
					if(mTouchedIconArea != null){
						clickedPanelCanvas.drawBitmap(clickedBitmap, 
								mTouchedIconArea.left, 
								mTouchedIconArea.top, null);
					}else{
						clickedPanelCanvas.drawBitmap(clickedBitmap, 
								mTouchedArea.left, 
								mTouchedArea.top, null);
					}
				}					
				
				// The composed bitmap is recycled only when setImageResource returns true.
				if (panel.setImageResource(faceIndex, clickedPanelBitmap)) {
					clickedPanelBitmap.recycle();
				}		
    }
	
    /**
     * Attaches the prev highlight to mMainHolder on first use, then aligns its bottom edge with
     * the bottom edge of the item panel and centers it at one quarter of the panel's width, where
     * drawFrontCenterItemBitmap centers the prev button.
     */
    public void showClickedPrev(){
    	if(mFrontCenterPrevHighLightPanel.getParentHolder() == null){
    		mFrontCenterPrevHighLightPanel.attachTo(mMainHolder);		
    		mFrontCenterPrevHighLightPanel.setImageResource(PANEL_FACE_FRONT, null, null);
    	}
    	
		float posY = mFrontCenterItemPanel.getLocation(1) - 
				(mFrontCenterItemPanel.getHeight() / 2.0f);
		posY += (mFrontCenterPrevHighLightPanel.getHeight() / 2.0f);
		
		float posX = mFrontCenterItemPanel.getLocation(0) - 
				(mFrontCenterItemPanel.getWidth() / 2.0f);
		posX += (mFrontCenterItemPanel.getWidth() / 2.0f / 2.0f);
		
		mFrontCenterPrevHighLightPanel.locate(posX, posY, 0);
		mFrontCenterPrevHighLightPanel.setVisibility(true);
    }
    
    /**
     * Hides the prev highlight and detaches it from its world when it is attached; does nothing
     * while the panel is not built.
     */
    public void showOriginPrev(){
        if(mFrontCenterPrevHighLightPanel != null){
        	mFrontCenterPrevHighLightPanel.setVisibility(false);
        	if(mFrontCenterPrevHighLightPanel.getWorld() != null){
        		mFrontCenterPrevHighLightPanel.detachFrom(mFrontCenterPrevHighLightPanel.getWorld());
        	}
        }		
    }
    
    /**
     * Mirror of showClickedPrev: bottom-aligned, but centered at three quarters of the item
     * panel's width, where the next button is drawn.
     */
    public void showClickedNext(){
    	if(mFrontCenterNextHighLightPanel.getParentHolder() == null){
    		mFrontCenterNextHighLightPanel.attachTo(mMainHolder);
        	mFrontCenterNextHighLightPanel.setImageResource(PANEL_FACE_FRONT, null, null);
    	}
    	
		float posY = mFrontCenterItemPanel.getLocation(1) - 
				(mFrontCenterItemPanel.getHeight() / 2.0f);
		posY += (mFrontCenterNextHighLightPanel.getHeight() / 2.0f);
		
		float posX = mFrontCenterItemPanel.getLocation(0) + 
				(mFrontCenterItemPanel.getWidth() / 2.0f);
		posX -= (mFrontCenterItemPanel.getWidth() / 2.0f / 2.0f);
		
		mFrontCenterNextHighLightPanel.locate(posX, posY, 0);
		mFrontCenterNextHighLightPanel.setVisibility(true);
    }
        
    public void showOriginNext(){
        if(mFrontCenterNextHighLightPanel != null){
        	mFrontCenterNextHighLightPanel.setVisibility(false);
        	if(mFrontCenterNextHighLightPanel.getWorld() != null){
        		mFrontCenterNextHighLightPanel.detachFrom(mFrontCenterNextHighLightPanel.getWorld());
        	}
        }		
    }
    
    /**
     * Converts a pixel rectangle inside touchedPanel's bitmap into a 3D center. From the panel's
     * top edge (y + h/2) it steps down to the rectangle's middle, and from the left edge (x - w/2)
     * it steps right to the rectangle's middle, then sizes the highlight to the rectangle. For
     * example, a rectangle at top 60 with height 60 puts the highlight 90 converted pixels below
     * the panel top.
     */
    public void showClickedHighLightArea(TFPanel touchedPanel, TFPanel highLightPanel, Rect clickedArea){
		float yPosTop = touchedPanel.getLocation(1) 
				   + (touchedPanel.getHeight() / 2.0f);
		
		float yPos = yPosTop - RUtils.convertTo3DSize(mContext, 
				clickedArea.top + clickedArea.height()/ 2);
		
		float xPosLeft = touchedPanel.getLocation(0) 
			 - (touchedPanel.getWidth() / 2.0f);
		
		float xPos = xPosLeft + RUtils.convertTo3DSize(mContext, 
					clickedArea.left + clickedArea.width()/ 2);
	
		highLightPanel.setSize(RUtils.convertTo3DSize(mContext, clickedArea.width()), 
				RUtils.convertTo3DSize(mContext, clickedArea.height()));
	
		highLightPanel.locate(xPos, yPos, 0);
		highLightPanel.setVisibility(true);

    }
    
	/**
	 * Undoes showClickedGadget by refreshing the face. The saved copy is recycled only when the
	 * refresh returns true, and the field is cleared in both cases.
	 */
	public void showOriginGadget(int faceIndex, final TFPanel panel) {					
        if (mOriginBitmap != null) {
        	if (panel.setImageResource(faceIndex, null, null)) {
        		mOriginBitmap.recycle();
        	}
        	mOriginBitmap = null;
        }
	}
	
	public void hideClickedHighLightArea(final TFPanel highLightPanel){
		if(highLightPanel != null){
			highLightPanel.setVisibility(false);
		}
	}
  
}
	/**
	 * Opens the row-count dialog for this widget; the dialog type depends on whether the widget
	 * pages.
	 */
	private class RowSettingRunnable implements Runnable {
		private long mId;
		public RowSettingRunnable(long elementId) {
			mId = elementId;
		}
		@Override
		public void run () {
			int type = mHasPaging? DialogCare.DIALOG_TYPE_SELECT_RG_WIDGET_ROW_HAS_PAGE: DialogCare.DIALOG_TYPE_SELECT_RG_WIDGET_ROW;
			((ReginaLauncher)mContext).showRGWidgetRowSettingDialog(ElementReginaWidget.this, type);
		}
	}
  
    private WidgetBackCenterItemOnTouchListener mWidgetBackCenterOnTouchListener;
    /**
     * Hit-tests the back-center gadgets in bitmap pixels: x is taken relative to the widget's
     * left, and y relative to its top minus the title strip, because the center bitmap starts
     * below the title.
     */
    private class WidgetBackCenterItemOnTouchListener implements TFModel.OnTouchListener {
    	private Gadget clickedGadget;
    	private int beforeTouchState;
    	
		@Override
		public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
			return false;
		}
		
		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float x,
				float y) {			
			beforeTouchState = TOUCH_STATE_DOWN;
			
			LinkedList<Gadget> gadgetList = mGadgetList.get(WIDGET_FACE_BACK);
			float rx = x - getLeft2D();
			float ry = y - getTop2D() - mTitle2DHeight;
			
			gadgetLoop:
			for (int i = 0; i < gadgetList.size(); i ++) {
				Gadget gadget = gadgetList.get(i);
				// The first matching gadget in list order wins.
				if(gadget.contains((int)rx, (int)ry)){
					clickedGadget = gadget;
					clickedGadget.showClickedHighLightArea(mBackCenterItemPanel, mBackHighLightPanel, gadget.getTouchedArea());
				    break gadgetLoop;
				}		
			}
			return false;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex,
							float ey, int tickPassed) {
			beforeTouchState = TOUCH_STATE_DRAG;
			
			if(clickedGadget != null){
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
			}
			return false;
		}

		@Override
		public boolean onTouchUp(TFModel model, int faceIndex, float x,
				float y) {
			// Only a tap fires: a drag or long press in between changes the state and drops the
			// action. Only RUNNABLE, RUN_ON_UI_THREAD and USER_DEF gadgets act here.
			if ((clickedGadget != null) && beforeTouchState == TOUCH_STATE_DOWN) {
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
				
				switch(clickedGadget.getGadgetType()){
				case Gadget.GADGET_TYPE_RUNNABLE:
					clickedGadget.runActorByGadget();
					break;
				case Gadget.GADGET_TYPE_RUN_ON_UI_THREAD:
					clickedGadget.runActorOnUIThreadByGadget();
					break;
				case Gadget.GADGET_TYPE_USER_DEF:
					userDefActor();
					break;
				default:
					break;
				}
				clickedGadget = null;
				beforeTouchState = TOUCH_STATE_NONE;
			} else {
				beforeTouchState = TOUCH_STATE_NONE;
			}		

			return false;
		}

		@Override
		public boolean onLongPressdown(TFModel model, int faceIndex, float x,
				float y) {
			beforeTouchState = TOUCH_STATE_LONG_DOWN;
			if(clickedGadget != null){
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
			}
			return false;
		}	
    
	}
	
	private WidgetFrontCenterItemOnTouchListener mWidgetCenterOnTouchListener;
    /**
     * Front-center counterpart of the back listener, with the same coordinate mapping; it also
     * handles the prev/next paging gadgets.
     */
    private class WidgetFrontCenterItemOnTouchListener implements TFModel.OnTouchListener {
    	private int beforeTouchState; 
    	private Gadget clickedGadget;
    	
		@Override
		public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
			return false;
		}

		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float x,
				float y) {			
			beforeTouchState = TOUCH_STATE_DOWN;
			LinkedList<Gadget> gadgetList;
			float rx, ry;

			rx = x - getLeft2D();
			ry = y - getTop2D() - mTitle2DHeight;
			gadgetList = mGadgetList.get(WIDGET_FACE_FRONT);
			RLog.d(TAG, "[WidgetCenterOnTouchListener.onTouchDown() gadgetIndex="+WIDGET_FACE_FRONT+"]" +
					" gadgetList.size()="+gadgetList.size(), DEBUG_LOG_DISPLAY);
			gadgetLoop:
				for (int i = 0; i < gadgetList.size(); i ++) {
					Gadget gadget = gadgetList.get(i);				
					if(gadget.contains((int)rx, (int)ry)){
						clickedGadget = gadget;
						// Prev and next use their own button highlight panels; every other gadget
						// gets the row highlight sized to its area.
						switch(clickedGadget.getGadgetType()){
						case Gadget.GADGET_TYPE_PREV:
							clickedGadget.showClickedPrev();
							break;
						case Gadget.GADGET_TYPE_NEXT:
							clickedGadget.showClickedNext();
							break;
						default:
							clickedGadget.showClickedHighLightArea(mFrontCenterItemPanel, 
									mFrontHighLightPanel, clickedGadget.getTouchedArea());						
							break;
						}
						break gadgetLoop;
					}		
			
			}

			return false;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex,
							float ey, int tickPassed) {
			beforeTouchState = TOUCH_STATE_DRAG;
			if(clickedGadget != null){
				clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
				// Both paging highlights are cleared as well, since the press may have been on
				// either button.
				clickedGadget.showOriginNext();
				clickedGadget.showOriginPrev();
			}
			return false;
		}
		
		/**
		 * touch된 gadget에 따라서 처리를 달리함.
		 * runnable인경우 그냥 runnable func를 호출하고, 
		 * activity 인경우 mIntent를 이용해서 startActivity를 호출하고,
		 * next/prev인경우, 페이지를 이동한다. 
		 */
		@Override
		public boolean onTouchUp(TFModel model, int faceIndex, float x,
				float y) {
			
			RLog.d(TAG, "[WidgetCenterOnTouchListener.onTouchUp()] touchState="
					+beforeTouchState, DEBUG_LOG_DISPLAY);
			
			if (clickedGadget != null && beforeTouchState == TOUCH_STATE_DOWN) {
				switch(clickedGadget.getGadgetType()){
				case Gadget.GADGET_TYPE_START_ACTIVITY:	
					clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
					clickedGadget.startActivityByGadget();
					break;
				case Gadget.GADGET_TYPE_RUNNABLE:
					clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
					clickedGadget.runActorByGadget();
					break;
				case Gadget.GADGET_TYPE_PREV:
					clickedGadget.showOriginPrev();
					// The page moves by one, and update() lays out the front again when the
					// subclass's onUpdate reports a change.
					mCurrPage--;
					update();
					break;
				case Gadget.GADGET_TYPE_NEXT:
					clickedGadget.showOriginNext();
					mCurrPage++;
					update();
					break;
				case Gadget.GADGET_TYPE_RUN_ON_UI_THREAD:
					clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
					clickedGadget.runActorOnUIThreadByGadget();
					break;
				case Gadget.GADGET_TYPE_USER_DEF:
					clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
					userDefActor();
					break;
				default:
					break;
				}
				beforeTouchState = TOUCH_STATE_NONE;
				clickedGadget = null;
			} else {
				beforeTouchState = TOUCH_STATE_NONE;
			}
			
			return false;
		}

		@Override
		public boolean onLongPressdown(TFModel model, int faceIndex, float x,
				float y) {
			beforeTouchState = TOUCH_STATE_LONG_DOWN;
			if(clickedGadget != null){
				clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
				clickedGadget.showOriginNext();
				clickedGadget.showOriginPrev();
			}
			return false;
		}
		    	
    }
   
	/**
	 * The title listeners measure y from the widget top without removing the title height, because
	 * the title bitmap starts at the widget top. The back title shows the back highlight over
	 * mTitlePanel.
	 */
	private class WidgetBackTitleItemOnTouchListener implements TFModel.OnTouchListener {
		private Gadget clickedGadget;
		private int beforeTouchState;

		@Override
		public boolean onTouchUp(TFModel model, int faceIndex, float x,
				float y) {
			if (clickedGadget != null && beforeTouchState == TOUCH_STATE_DOWN) {
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
				
				switch(clickedGadget.getGadgetType()){
				case Gadget.GADGET_TYPE_START_ACTIVITY:
					clickedGadget.startActivityByGadget();
					break;								
				case Gadget.GADGET_TYPE_RUNNABLE:
					clickedGadget.runActorByGadget();
					break;
				case Gadget.GADGET_TYPE_USER_DEF:
					userDefActor();
					break;
				default:
					break;
				}
				
				beforeTouchState = TOUCH_STATE_NONE;
				clickedGadget = null;
			} else {
				beforeTouchState = TOUCH_STATE_NONE;
			}
			return false;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex,
				float ey, int tickPassed) {
			beforeTouchState = TOUCH_STATE_DRAG;
			if (clickedGadget != null)
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
			return false;
		}

		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float x,
				float y) {
			float rx = x - getLeft2D();
			float ry = y - getTop2D();
		
			LinkedList<Gadget> gadgetList = mGadgetList.get(WIDGET_FACE_BACK_TITLE);
			beforeTouchState = TOUCH_STATE_DOWN;
			RLog.d(TAG, "[WidgetTitleOnTouchListener.onTouchDown() gadgetIndex="+WIDGET_FACE_BACK_TITLE+"]" +
					" gadgetList.size()="+gadgetList.size(), DEBUG_LOG_DISPLAY);
			for (Gadget gadget: gadgetList) {
				if(gadget.contains((int)rx, (int)ry)){
					clickedGadget = gadget;								
					clickedGadget.showClickedHighLightArea(mTitlePanel, mBackHighLightPanel, clickedGadget.getTouchedArea());
					break;
				}		
			}
			return false;
		}

		@Override
		public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
			return false;
		}

		@Override
		public boolean onLongPressdown(TFModel model, int faceIndex, float x,
				float y) {
			beforeTouchState = TOUCH_STATE_LONG_DOWN;
			if (clickedGadget != null)
				clickedGadget.hideClickedHighLightArea(mBackHighLightPanel);
			return false;
		}
		
	}    
    
	/**
	 * Front-title counterpart, using mFrontHighLightPanel; it handles START_ACTIVITY, RUNNABLE and
	 * USER_DEF gadgets.
	 */
	private class WidgetFrontTitleItemOnTouchListener implements TFModel.OnTouchListener {
		private Gadget clickedGadget;
		private int beforeTouchState;

		@Override
		public boolean onTouchUp(TFModel model, int faceIndex, float x,
				float y) {
			if (clickedGadget != null && beforeTouchState == TOUCH_STATE_DOWN) {
				
				clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
				
				switch(clickedGadget.getGadgetType()){
				case Gadget.GADGET_TYPE_START_ACTIVITY:
					clickedGadget.startActivityByGadget();
					break;								
				case Gadget.GADGET_TYPE_RUNNABLE:
					clickedGadget.runActorByGadget();
					break;
				case Gadget.GADGET_TYPE_USER_DEF:
					userDefActor();
					break;
				default:
					break;
				}
				beforeTouchState = TOUCH_STATE_NONE;
				clickedGadget = null;
			} else {
				beforeTouchState = TOUCH_STATE_NONE;
			}
			return false;
		}

		@Override
		public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex,
				float ey, int tickPassed) {
			beforeTouchState = TOUCH_STATE_DRAG;
			if (clickedGadget != null)
				clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
			return false;
		}

		@Override
		public boolean onTouchDown(TFModel model, int faceIndex, float x,
				float y) {
			float rx = x - getLeft2D();
			float ry = y - getTop2D();
		
			LinkedList<Gadget> gadgetList = mGadgetList.get(WIDGET_FACE_FRONT_TITLE);
			beforeTouchState = TOUCH_STATE_DOWN;
			RLog.d(TAG, "[WidgetTitleOnTouchListener.onTouchDown() gadgetIndex="+WIDGET_FACE_FRONT_TITLE+"]" +
					" gadgetList.size()="+gadgetList.size(), DEBUG_LOG_DISPLAY);
			for (Gadget gadget: gadgetList) {
				if(gadget.contains((int)rx, (int)ry)){
					clickedGadget = gadget;								
					clickedGadget.showClickedHighLightArea(mTitlePanel, mFrontHighLightPanel, clickedGadget.getTouchedArea());
					break;
				}		
			}
			return false;
		}

		@Override
		public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
			return false;
		}

		@Override
		public boolean onLongPressdown(TFModel model, int faceIndex, float x,
				float y) {
			beforeTouchState = TOUCH_STATE_LONG_DOWN;
			if(clickedGadget != null){
				clickedGadget.hideClickedHighLightArea(mFrontHighLightPanel);
			}
			return false;
		}
		
	}    
	
	/**
	 * Only the front face is drawn; any other index logs an error and returns null.
	 */
	private class FrontCenterItemPanelJit implements TFModel.JitImageProvider {
		@Override
		public Bitmap getImage(int faceIndex) {
			if (faceIndex == PANEL_FACE_FRONT) {
				return drawFrontCenterItemBitmap();
			} else {
				RLog.e(TAG, "[Front Center Item Panel JIT]faceIndex is greater than 0, faceIndex="
				+faceIndex);
			}
			return null;
		}		
	}

    /**
     * Both faces use the same decoded title background, and the back face is served only when
     * hasBack() is true.
     */
    private TFModel.JitImageProvider mTitlePanelJit = new TFModel.JitImageProvider() {		
		
		@Override
		public Bitmap getImage(int faceIndex) {	
			Bitmap bitmap=null;
			
			if (faceIndex == PANEL_FACE_FRONT) {
				RLog.d(TAG, "[Title Panel JIT] CALL mTitlePanelJit.getImage()", DEBUG_LOG_DISPLAY);
				bitmap = RUtils.decodeResource(mResources, R.drawable.nine_patch_top2_418x72);
			} else if (faceIndex == PANEL_FACE_BACK && hasBack()) {				
				bitmap = RUtils.decodeResource(mResources, R.drawable.nine_patch_top2_418x72);
			} else {
				RLog.e(TAG, "[Title Panel JIT]faceIndex is greater than 1, faceIndex="+faceIndex);
			}
			
			return bitmap;
		}
	};
	
    private TFModel.JitImageProvider mFrontTitleItemPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap bitmap = null;			
			if (faceIndex == PANEL_FACE_FRONT) {
				bitmap = drawFrontTitleItemBitmap();
			} else {
				RLog.e(TAG, "[mFrontTitleItemPanel JIT]faceIndex is greater than 0, faceIndex="+faceIndex);
			}					
			return bitmap;
		}		
	};
	
	private TFModel.JitImageProvider mBackTitleItemPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap bitmap = null;
			if (faceIndex == PANEL_FACE_FRONT) {
				bitmap = drawBackTitleItemBitmap();
			} else {
				RLog.e(TAG, "[mBackTitleItemPanelJit JIT]faceIndex is greater than 0, faceIndex="+faceIndex);
			}					
			return bitmap;
		}		
	};
	
	/**
	 * The front face is the stretched center background with row separator lines; the back face is
	 * the plain center drawable.
	 */
	private TFModel.JitImageProvider mCenterPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {			
			if (faceIndex == PANEL_FACE_FRONT) {				
				return drawFrontCenterBgBitmap();
			} else if (faceIndex == PANEL_FACE_BACK && hasBack()) {
				return drawBackCenterBgBitmap();
			} else {
				RLog.e(TAG, "[Center Panel JIT]faceIndex is greater than 1");
				return null;
			}					
		}		
	};
	
	/**
	 * Front face for the single panel built by createWidgetWithOneRow.
	 */
	private TFModel.JitImageProvider mOneRowCenterPanelJit =  new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {			
			if (faceIndex == PANEL_FACE_FRONT) {				
				return drawFrontOneRowCenterBgBitmap();
			} else {
				RLog.e(TAG, "[Center Panel JIT]faceIndex is greater than 1");
				return null;
			}					
		}		
	};
	
	private TFModel.JitImageProvider mBottomPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			if (faceIndex == PANEL_FACE_FRONT) {
				return drawFrontBottomBitmap();
			} else if (faceIndex == PANEL_FACE_BACK && hasBack()) {
				return drawBackBottomBitmap();
			} else {
				RLog.e(TAG, "[Bottom Panel JIT]faceIndex is greater than 1");
				return null;
			}					
		}		
	};
	
	private TFModel.JitImageProvider mBackCenterItemPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap bitmap = null;
			if (faceIndex == PANEL_FACE_FRONT) {
				RLog.d(TAG, "[Back Center Item Panel JIT] CALL mBackCenterItemPanelJit()", DEBUG_LOG_DISPLAY);
				bitmap = drawBackItemBitmap();
			} else {
				RLog.e(TAG, "[Back Center Item Panel JIT]faceIndex is greater than 0, faceIndex="+faceIndex);
			}				
			return bitmap;
		}		
	};
	
	/**
	 * Makes a bitmap one widget wide and one row high, filled with a fixed color: on a fresh,
	 * fully transparent bitmap, DST_ATOP leaves the source color. mBackHighLightPanel uses the
	 * same provider.
	 */
	private TFModel.JitImageProvider mFrontHighLightPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap clickedPanelBitmap = Bitmap.createBitmap(
					mWidget2DWidth, 
					mOneRow2DHeight, 
					Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(clickedPanelBitmap);
			clickedPanelCanvas.drawColor(
					0xFF888888,
					PorterDuff.Mode.DST_ATOP);				
			return clickedPanelBitmap;
		}		
	};

	/**
	 * Same fill as the highlight provider, but drawn with LIGHTEN mode.
	 */
	private TFModel.JitImageProvider mTitleItemSelectPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {
			Bitmap clickedPanelBitmap = Bitmap.createBitmap(
					mWidget2DWidth, 
					mOneRow2DHeight, 
					Bitmap.Config.ARGB_8888);
			Canvas clickedPanelCanvas = new Canvas(clickedPanelBitmap);
			clickedPanelCanvas.drawColor(
					0xFF888888,
					PorterDuff.Mode.LIGHTEN);
			return clickedPanelBitmap;
		}		
	};	
	
	/**
	 * The prev and next highlight faces are the decoded pressed-button drawables, whatever
	 * faceIndex is requested.
	 */
	private TFModel.JitImageProvider mFrontCenterPrevHighLightPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {				
			return RUtils.decodeResource(mResources, R.drawable.widgetbutton_prev_select_190x60);
		}		
	};
	
	private TFModel.JitImageProvider mFrontCenterNextHighLightPanelJit = new TFModel.JitImageProvider() {
		@Override
		public Bitmap getImage(int faceIndex) {				
			return RUtils.decodeResource(mResources, R.drawable.widgetbutton_next_select_190x60);
		}		
	};
	
	/**
	 * Attaches every panel to its holder, then stacks the panels vertically.
	 */
	private void initPanelsToMainHolder() {
		attachPanelsToMainHolder();
		arrangePanelsInMainHolder();
	}
	
	/**
	 * Front item and highlight panels go under mMainHolder and their back counterparts under the
	 * turned mBackMainHolder, while the title, center and bottom backgrounds sit only in
	 * mMainHolder and carry both faces themselves.
	 */
	private void attachPanelsToMainHolder() {		
		mTitlePanel.attachTo(mMainHolder);
		mCenterPanel.attachTo(mMainHolder);
		mFrontHighLightPanel.attachTo(mMainHolder);
		
		mFrontTitleItemPanel.attachTo(mMainHolder);
		mFrontCenterItemPanel.attachTo(mMainHolder);
		if (hasBack()) {
			mBackHighLightPanel.attachTo(mBackMainHolder);
			
			mBackTitleItemPanel.attachTo(mBackMainHolder);
			mBackCenterItemPanel.attachTo(mBackMainHolder);
		}
		mBottomPanel.attachTo(mMainHolder);
	}
	
	/**
	 * Stacks title, center and bottom centered on the holder origin, with 3D y growing upward. For
	 * example, heights of 0.2, 0.6 and 0.1 give a total of 0.9 and a top of 0.45, so the title
	 * sits at 0.35, the center at about -0.05 and the bottom at -0.40. Item panels share the
	 * positions of their backgrounds.
	 */
	private void arrangePanelsInMainHolder() {
		float height = mTitlePanel.getHeight() + mCenterPanel.getHeight() + mBottomPanel.getHeight();
		float yReminder = height / 2.0f; 
		mTitlePanel.locate(0, yReminder - mTitlePanel.getHeight() / 2.0f, 0);
		
		mFrontTitleItemPanel.locate(0, yReminder - mTitlePanel.getHeight() / 2.0f, 0);
		if (hasBack()) {
			mBackTitleItemPanel.locate(0, yReminder - mTitlePanel.getHeight() / 2.0f, 0);
		}
		
		// The center is lowered by 1e-05, leaving that gap below the title, and the +1e-05 below
		// restores the unshifted stack position, so the bottom panel overlaps the center's lower
		// edge by 1e-05.
		yReminder = yReminder - mTitlePanel.getHeight() - 1e-05f;
		mCenterPanel.locate(0, yReminder - mCenterPanel.getHeight() / 2.0f, 0);

		mFrontCenterItemPanel.locate(0, yReminder - mCenterPanel.getHeight() / 2.0f, 0);
		if (hasBack()) {
			mBackCenterItemPanel.locate(0, yReminder - mCenterPanel.getHeight() / 2.0f, 0);
		}
		
		yReminder = yReminder - mCenterPanel.getHeight() +1e-05f;
		mBottomPanel.locate(0, yReminder - mBottomPanel.getHeight() / 2.0f, 0);
	}
	
	/**
	 * The width of the title background sets the widget width for all later panels, so this has to
	 * run first in createWidget; the back title height is copied from the front one.
	 */
	private void initTitleBgPanel() {
		Bitmap titleBgBitmap = RUtils.decodeResource(mResources, R.drawable.nine_patch_top2_418x72);
		
		mWidget2DWidth = titleBgBitmap.getWidth();
		mWidget3DWidth = RUtils.convertTo3DSize(mContext, mWidget2DWidth);
		
		mTitle2DHeight = titleBgBitmap.getHeight();
		mTitle3DHeight = RUtils.convertTo3DSize(mContext, mTitle2DHeight);
		
		mTitlePanel = new TFPanel(mWidget3DWidth, mTitle3DHeight);
		mTitlePanel.setOnTouchListener(mWidgetFrontTitleOnTouchListener);
		mTitlePanel.setJitImageProvider(mTitlePanelJit);		
		mTitlePanel.setImageResource(PANEL_FACE_FRONT, null, null);
		if (hasBack()) {
			mTitlePanel.setImageResource(PANEL_FACE_BACK, null, null);

			mBackTitle3DHeight = mTitle3DHeight;			
			mBackTitle2DHeight = mTitle2DHeight;
		}
	}	
	
	private WidgetFrontTitleItemOnTouchListener mWidgetFrontTitleOnTouchListener; 
	/**
	 * Creates the front-title listener and refreshes the face here only when onUpdateTitle returns
	 * false.
	 */
	private void initFrontTitleItemPanel() {
		mWidgetFrontTitleOnTouchListener = new WidgetFrontTitleItemOnTouchListener();
		mFrontTitleItemPanel = new TFPanel(mWidget3DWidth, mTitle3DHeight);
		mFrontTitleItemPanel.mDescription = "Front Title Item Panel";
		mFrontTitleItemPanel.setJitImageProvider(mFrontTitleItemPanelJit);
		mFrontTitleItemPanel.setBackFaceVisibility(false);
		mFrontTitleItemPanel.setOnTouchListener(mWidgetFrontTitleOnTouchListener);
		
		if (!onUpdateTitle()) {
			mFrontTitleItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		}
	}
	
	/**
	 * The back title panel starts locked, like the back center panel, until mActorShowBack unlocks
	 * it.
	 */
	private void initBackTitleItemPanel() {
		mWidgetTitleBackOnTouchListener = new WidgetBackTitleItemOnTouchListener();
		mBackTitleItemPanel = new TFPanel(mWidget3DWidth, mTitle3DHeight);
		mBackTitleItemPanel.mDescription = "Back Title Item Panel";
		mBackTitleItemPanel.setJitImageProvider(mBackTitleItemPanelJit);
		mBackTitleItemPanel.setBackFaceVisibility(false);	
		mBackTitleItemPanel.lock();
		mBackTitleItemPanel.setOnTouchListener(mWidgetTitleBackOnTouchListener);
		
		if (!onUpdateTitle()) {
			mBackTitleItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		}
	}
	
	private void initBackHighLightPanel()
	{
		mBackHighLightPanel = new TFPanel(mWidget3DWidth - RUtils.convertTo3DSize(mContext, 20), 
				RUtils.convertTo3DSize(mContext, mOneRow2DHeight));
		mBackHighLightPanel.mDescription = "Back Select Panel";
		mBackHighLightPanel.setVisibility(false);
		mBackHighLightPanel.setBackFaceVisibility(false);
		mBackHighLightPanel.setJitImageProvider(mFrontHighLightPanelJit);
		mBackHighLightPanel.setImageResource(PANEL_FACE_FRONT, null, null);
	}
	
	/**
	 * Keeps the extended back height while mBackMorph is set; otherwise the panel follows the
	 * front center height.
	 */
	private void updateBackCenterItemPanel() {
		if (mBackMorph)
			mBackCenterItemPanel.setSize(mWidget3DWidth, mBackCenterMorph3DHeight);
		else
			mBackCenterItemPanel.setSize(mWidget3DWidth, mCenter3DHeight);
		
		refreshBackCenterItemPanel();
	}
	
	public void refreshBackCenterItemPanel() {
		mBackCenterItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace().requestUpdate();
	}
	
	/**
	 * The morph listener passes each height change to morphShift, so the strips around the center
	 * move with it.
	 */
	private void initCenterPanel() {
		mCenterPanel = new TFPanel();
		mCenterPanel.setJitImageProvider(mCenterPanelJit);
		mCenterPanel.setOnPanelMorphListener(new TFPanel.OnPanelMorphListener() {
			@Override
			public void onPanelMorph(float widthDiff, final float heightDiff) {	
				morphShift(heightDiff);
			};
		});		
		updateCenterPanel();		
	}
	
	/**
	 * The height comes from whole rows; for example, 4 rows of 60 give 240 pixels.
	 */
	private void updateCenterPanel() {		
		mCenter2DHeight = mOneRow2DHeight * getRowNum();
		mCenter3DHeight = RUtils.convertTo3DSize(mContext, mCenter2DHeight);
		if (mBackMorph)
			mCenterPanel.setSize(mWidget3DWidth, mBackCenterMorph3DHeight);
		else
			mCenterPanel.setSize(mWidget3DWidth, mCenter3DHeight);
		
		mCenterPanel.setImageResource(PANEL_FACE_FRONT, null, null);
		
		if (hasBack()) {
			mCenterPanel.setImageResource(PANEL_FACE_BACK, null, null);
		}
	}
	
	private WidgetBackTitleItemOnTouchListener mWidgetTitleBackOnTouchListener;

	private Bitmap drawFrontBottomBitmap() {
		return RUtils.decodeResource(mResources, R.drawable.widget_bottom);
	}
	
	private Bitmap drawBackBottomBitmap() {
		return RUtils.decodeResource(mResources, R.drawable.widget_bottom);
	}
	
	/**
	 * The bottom height is read from the decoded bitmap, and both faces use the same drawable.
	 */
	private void initBottomPanel() {
		Bitmap bitmap = drawFrontBottomBitmap();
		
		float bottomBitmap3DHeight = RUtils.convertTo3DSize(mContext, bitmap.getHeight());
		mBottomPanel = new TFPanel(mWidget3DWidth, bottomBitmap3DHeight);
		mBottomPanel.setJitImageProvider(mBottomPanelJit);
		
		mBottomPanel.setImageResource(PANEL_FACE_FRONT, null, null);

		mBottom3DHeight = bottomBitmap3DHeight;
		mBottom2DHeight = bitmap.getHeight();
		
		if (hasBack()) {
			bitmap = drawBackBottomBitmap();
			mBottomPanel.setImageResource(PANEL_FACE_BACK, null, null);
		}
	}
	
	/**
	 * Refreshes the front title panel, and the back one if present, only when the subclass reports
	 * a title change, and returns that result; update() uses it to decide on a workspace redraw.
	 */
	public boolean updateTitle() {
		if (onUpdateTitle()) {
			mFrontTitleItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			if (hasBack()) {
				mBackTitleItemPanel.setImageResource(PANEL_FACE_FRONT, null, null);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the settings icon at the right, vertically centered, and registers a gadget that runs
	 * mActorShowBack. The touch area extends 10 pixels up, down and left. For example, width 400,
	 * icon 32 and margin 10 give x = 358 and a touch area from 348 to 358 + 32 + 10 - 10 = 390.
	 */
	private Bitmap drawFrontTitleItemBitmap() {
		Bitmap titleItemBitmap;
		if (hasTitle()) {
			titleItemBitmap = Bitmap.createBitmap(mWidget2DWidth, mTitle2DHeight, Bitmap.Config.ARGB_8888);
			int titleHor2DMargin = mRC.getDimensionI(R.dimen.widget_title_margin_hor);
			new Rect();
			int titleRectRight = mWidget2DWidth;
			if (hasBack()) {
				Canvas titleItemCanvas = new Canvas(titleItemBitmap);
				Bitmap icon = RUtils.decodeResource(mResources, R.drawable.icon_settings03_30x30);
				int x = mWidget2DWidth - icon.getWidth() - titleHor2DMargin;
				int y = titleItemBitmap.getHeight() / 2 - icon.getHeight() / 2;
				titleItemCanvas.drawBitmap(icon, x, y, null);
				// The title gadgets are cleared because this draw registers the settings gadget
				// again; without the clear, each redraw would add another copy.
				resetGadgets(WIDGET_FACE_FRONT_TITLE);
				
				Rect touchedIconArea = new Rect();
				int widthOffset = 10;
				int heightOffset = 10;
				touchedIconArea.left = x - widthOffset;
				touchedIconArea.top = y - heightOffset;
				touchedIconArea.right = icon.getWidth() + x 
						+ mRC.getDimensionI(R.dimen.widget_title_margin_hor) - widthOffset;
				touchedIconArea.bottom = icon.getHeight() + y + heightOffset;
				
				Gadget showBackGadget = new Gadget(x, y, touchedIconArea, icon);
				showBackGadget.setActor(mActorShowBack);
				showBackGadget.setGadgetType(Gadget.GADGET_TYPE_RUNNABLE);
				mFrontTitleGadgetList.add(showBackGadget);
				
				Rect area = showBackGadget.getTouchedArea();
				titleRectRight = area.left;
			}
			// The title text area runs from the left margin to the left edge of the gadget's touch
			// area, 10 pixels in from the top and bottom; without a back it extends to the full
			// width.
			Rect titleRect = new Rect(titleHor2DMargin, 10, titleRectRight, titleItemBitmap.getHeight() - 10);
			onDrawFrontTitle(titleItemBitmap, titleRect);
		} else {
			// In the no-title case no gadget is registered, so the title face has nothing to
			// touch.
			titleItemBitmap = RUtils.decodeResource(mResources, R.drawable.nine_patch_top_notitle_418x22);
		}
		return titleItemBitmap;
	}
	
	/**
	 * Back counterpart of drawFrontTitleItemBitmap with the same icon geometry; its gadget runs
	 * mActorShowFront, and a titled back always draws the icon.
	 */
	private Bitmap drawBackTitleItemBitmap() {
		Bitmap titleItemBitmap;
		if (hasTitle()) {
			titleItemBitmap = Bitmap.createBitmap(mWidget2DWidth, mTitle2DHeight, Bitmap.Config.ARGB_8888);
			int titleHor2DMargin = mRC.getDimensionI(R.dimen.widget_title_margin_hor);
			Canvas titleItemCanvas = new Canvas(titleItemBitmap);
			Bitmap icon = RUtils.decodeResource(mResources, R.drawable.icon_settings04_30x30);
			int x = mWidget2DWidth - icon.getWidth() - titleHor2DMargin;
			int y = titleItemBitmap.getHeight() / 2 - icon.getHeight() / 2;
			titleItemCanvas.drawBitmap(icon, x, y, null);
			resetGadgets(WIDGET_FACE_BACK_TITLE);
			
			Rect touchedIconArea = new Rect();
			int widthOffset = 10;
			int heightOffset = 10;
			touchedIconArea.left = x - widthOffset;
			touchedIconArea.top = y - heightOffset;
			touchedIconArea.right = icon.getWidth() + x 
					+ mRC.getDimensionI(R.dimen.widget_title_margin_hor) - widthOffset;
			touchedIconArea.bottom = icon.getHeight() + y + heightOffset;
			
			Gadget showFrontGadget = new Gadget(x, y, touchedIconArea, icon);
			showFrontGadget.setGadgetType(Gadget.GADGET_TYPE_RUNNABLE);
			showFrontGadget.setActor(mActorShowFront);
			mBackTitleGadgetList.add(showFrontGadget);
			
			Rect area = showFrontGadget.getTouchedArea();
			Rect titleRect = new Rect(titleHor2DMargin, 10, area.left, titleItemBitmap.getHeight() - 10);
			onDrawBackTitle(titleItemBitmap, titleRect);
		} else {
			titleItemBitmap = RUtils.decodeResource(mResources, R.drawable.nine_patch_top_notitle_418x22);
		}
		return titleItemBitmap;
	}

	/**
	 * Draws one row per item of the current page into a bitmap of the center's height and
	 * registers the prev/next gadgets. The gadget list is cleared first, so subclass code in
	 * onDrawFrontItem can add item gadgets afresh.
	 */
	protected Bitmap drawFrontCenterItemBitmap() {		
		Bitmap itemBitmap = Bitmap.createBitmap(mWidget2DWidth, mCenter2DHeight, Bitmap.Config.ARGB_8888);
		
		resetGadgets(WIDGET_FACE_FRONT);
		
		int dispItemNum;		
		int startItemIndex = 0;
   		// When a paging bar is drawn, it takes the last row, so one item fewer is shown.
   		if (mHasPaging)
		{
	   		startItemIndex = getStartItemIndex(mCurrPage);
	   		
			dispItemNum = getRowNum();
			if (isDrawPaging())
				dispItemNum--;
		} else
		{
			dispItemNum = getRowNum();
		}		

		Rect rtArea = new Rect();

		rtArea.set(0, mTouchAreaStartOffset + 0, itemBitmap.getWidth(), mOneRow2DHeight);
		// Indices run from the page start over a fixed row count, so on a short last page
		// onDrawFrontItem receives indices at or past mTotalItemNum. For example, with pages
		// [2,2,2,1], page 3 asks for items 6 and 7 out of 7, and the hook has to handle index 7.
		for (int i = startItemIndex; i < startItemIndex + dispItemNum; i++)
		{
			onDrawFrontItem(itemBitmap, rtArea, i);
			rtArea.offset(0, mOneRow2DHeight);
		}
    	
        if (isDrawPaging())
        {
            Bitmap prevBitmap;
            if (isPrevPage())
                prevBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_prev_normal_190x60);
            else
                prevBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_prev_disable_190x60);
    
            Bitmap nextBitmap;
            if (isNextPage())
                nextBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_next_normal_190x60);
            else
                nextBitmap = RUtils.decodeResource(mResources, R.drawable.widgetbutton_next_disable_190x60);
    
        	// The bar occupies the bottom of the bitmap, one prev-button height tall. The prev
        	// icon is centered at a quarter of the width and the next icon at three quarters, e.g.
        	// centers at 100 and 300 for a width of 400, and each button's touch area is its half
        	// of the bar.
        	rtArea.set(0, itemBitmap.getHeight() - prevBitmap.getHeight(), 
        			itemBitmap.getWidth(), 
        			itemBitmap.getHeight());
        	
        	Canvas canvas = new Canvas(itemBitmap);
        	
        	int prevBitmapLeft = rtArea.centerX() / 2 - prevBitmap.getWidth() / 2;
        	int prevBitmapTop =  rtArea.centerY() - prevBitmap.getHeight() / 2;        	
            canvas.drawBitmap(prevBitmap, prevBitmapLeft, prevBitmapTop, null);
        	
            int nextBitmapLeft = rtArea.centerX() + rtArea.centerX() / 2 - nextBitmap.getWidth() / 2;
            int nextBitmapTop = rtArea.centerY() - nextBitmap.getHeight() / 2;
            canvas.drawBitmap(nextBitmap, nextBitmapLeft, nextBitmapTop, null);
            
        	// Disabled buttons are drawn but get no gadget, so touches on them do nothing.
        	if (isPrevPage()) {
        		Rect touchedAreaRt = new Rect(rtArea.left, rtArea.top, rtArea.centerX(), rtArea.bottom);
        		Rect touchedIconAreaRt = new Rect(prevBitmapLeft, prevBitmapTop, prevBitmapLeft + prevBitmap.getWidth(), 
        				prevBitmapTop + prevBitmap.getHeight());
        		Gadget gadget = new Gadget(touchedAreaRt, touchedIconAreaRt);
        		gadget.setGadgetType(Gadget.GADGET_TYPE_PREV);
        		addGadget(WIDGET_FACE_FRONT, gadget);
        	}
        	if (isNextPage()) {
        		Rect touchedAreaRt = new Rect(rtArea.centerX(), rtArea.top, rtArea.right, rtArea.bottom);
        		Rect touchedIconAreaRt = new Rect(nextBitmapLeft, nextBitmapTop, nextBitmapLeft + nextBitmap.getWidth(), 
        				nextBitmapTop + nextBitmap.getHeight());
        		
        		Gadget gadget = new Gadget(touchedAreaRt, touchedIconAreaRt);
        		gadget.setGadgetType(Gadget.GADGET_TYPE_NEXT);
        		addGadget(WIDGET_FACE_FRONT, gadget);        		
        	}
        }

		return itemBitmap;
	}
	
	/**
	 * Builds the back face: a row-count line that opens the row dialog, then the subclass settings
	 * below it.
	 */
	private Bitmap drawBackItemBitmap() { 
		// The height follows the center panel's current 3D height, so after the back extends, the
		// bitmap covers the taller area.
		Bitmap itemBitmap = Bitmap.createBitmap(mWidget2DWidth, RUtils.convertTo2DSize(mContext, mCenterPanel.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas itemCanvas = new Canvas(itemBitmap);
		resetGadgets(WIDGET_FACE_BACK);
		// The row-count entry counts as the first setting; subclasses can add more through
		// incSettingsNum.
		setSettingsNum(0);
		incSettingsNum();

		Rect rtArea = new Rect();
		rtArea.set(0, mTouchAreaStartOffset + 0, itemBitmap.getWidth(), mOneRow2DHeight);

		final int settingsIconBitmapId = R.drawable.icon_settings01_30x30;
		int yOffset;

		mRC.getDimensionI(R.dimen.rg_row_v_margin);
		int hMargin = mRC.getDimensionI(R.dimen.rg_row_h_margin);
		int drawXOffset = hMargin;
		Bitmap settingIconBitmap = RUtils.decodeResource(mResources, settingsIconBitmapId);
		yOffset = mOneRow2DHeight/ 2 - settingIconBitmap.getHeight() / 2;
		itemCanvas.drawBitmap(settingIconBitmap, drawXOffset, yOffset, 
				new Paint());	
		drawXOffset += settingIconBitmap.getWidth();
		
		// Draw Row Number Text
        int textSize = mRC.getDimensionI(R.dimen.rg_row_setting_font_size);
		Paint infoPaint = new Paint();
		infoPaint.setAntiAlias(true);			
        infoPaint.setTextAlign(Paint.Align.LEFT);
        infoPaint.setTextSize(textSize);
        infoPaint.setColor(mRC.getColor(R.color.widget_title_color));
        infoPaint.setShadowLayer(0.5f, 1, 1, 0xFF000000);
        
		Rect textRt = new Rect();
		
	    // Shows the pending preference when it is positive; otherwise the current row count.
	    int rowNumber = getPrefRowNum() > 0? getPrefRowNum(): getRowNum();
	    String rowSetting = mResources.getString(R.string.rg_widget_row_setting) + " : " + String.valueOf(rowNumber);
		
		infoPaint.getTextBounds(rowSetting, 0, rowSetting.length(), textRt);
		
		// Places the baseline just below the middle of the row; for example, a row of 60 and a
		// text height of 18 give 30 + 6 = 36.
		yOffset = mOneRow2DHeight/ 2 + textRt.height() / 3;
		itemCanvas.drawText(rowSetting, drawXOffset + hMargin, yOffset, infoPaint);
		
		// The row-count gadget spans the first row, inset 5 pixels on each side, and runs on the
		// UI thread because it opens a dialog.
		Rect settingAreaRt = new Rect(rtArea.left + 5, rtArea.top, rtArea.right - 5, rtArea.bottom);
		Gadget gadget = new Gadget(settingAreaRt, null);
		gadget.setGadgetType(Gadget.GADGET_TYPE_RUN_ON_UI_THREAD);
		
		gadget.setActor(mActorRowSetting);
		
		addGadget(WIDGET_FACE_BACK, gadget);
		rtArea.offset(0, mOneRow2DHeight);
		
		// The subclass draws the remaining settings from one row down, with item index 0.
		onDrawBackItem(itemBitmap, new Rect(0, mOneRow2DHeight, itemBitmap.getWidth(), itemBitmap.getHeight()), 0);
		return itemBitmap;
	}
	
	/**
	 * onDrawBackItem receives the back bitmap area below the row-count line. onDrawFrontItem is
	 * called once per row, with the row rectangle and the absolute item index.
	 */
	protected abstract void onDrawBackItem(Bitmap itemBitmap, Rect rect, int itemIndex);
	protected abstract void onDrawFrontItem(Bitmap itemBitmap, Rect rtArea, int pos);
	protected abstract void onDrawFrontTitle(Bitmap bitmap, Rect rtArea);
	protected abstract void onDrawBackTitle(Bitmap bitmap, Rect rtArea);
	protected abstract void onCreate();
	/**
	 * onUpdate returning true makes update() recompute sizes and redraw the center; onUpdateTitle
	 * returning true makes updateTitle refresh the title faces.
	 */
	protected abstract boolean onUpdate();
	protected abstract boolean onUpdateTitle();
	
	/**
	 * Refreshes the title, and the body when onUpdate reports a change: center size, item panels,
	 * stacking and element height. A workspace redraw is requested when either one changed.
	 */
	public void update() {
		boolean isUpdateThumb = updateTitle();
		
		if (onUpdate()) {
			updateCenterPanel();
			updateFrontCenterItemPanel();
			if (hasBack()) {
				updateBackCenterItemPanel();
			}
			
			arrangePanelsInMainHolder();
			setHeight2D(mTitle2DHeight + mCenter2DHeight + mBottom2DHeight);	
			isUpdateThumb = true;
		}

		if (isUpdateThumb) {
			RGWorkspace workspace = getWorkspace();
			if (workspace != null) {
				workspace.requestUpdate();
			}
		}
	}
	
	protected int getAvailableRowCount(Rect area) {
		return getAvailableRowCount(area.height());
	}
	
	public int getAvailableRowCount(int height) {
		// Rows that fit under the title and above the bottom, never fewer than 1. For example, 500
		// pixels with title 72, bottom 20 and rows of 60 give 408 / 60 = 6, and 100 pixels give 1.
		return Math.max(1, (height - mTitle2DHeight - mBottom2DHeight) / mOneRow2DHeight); 
	}
	
	/**
	 * Unlike getAvailableRowCount, the area passed here already excludes the title and bottom, and
	 * the result can be 0.
	 */
	protected int getAvailableMorphRowCount(int areaHeight) {
		return areaHeight / mOneRow2DHeight; 
	}
	
	/**
	 * Draws the title ellipsized to the area width and vertically centered; a null or empty title
	 * draws nothing.
	 */
	protected void drawTitle(Bitmap faceBitmap, Rect area, String title) {
		if (title != null && title.length() > 0) {
	    	Canvas canvas = new Canvas(faceBitmap);
			
	    	Paint paint = new Paint();
	        Rect bounds = new Rect();
	        
			paint.setAntiAlias(true);
	        paint.setTextAlign(Paint.Align.LEFT);
	        paint.setTextSize(mRC.getDimensionI(R.dimen.widget_title_font_size));
	        
	        paint.setColor(mRC.getColor(R.color.widget_title_color));
	        paint.setShadowLayer(0.5f, 1, 1, 0xFF000000);
	        
			String ellipsisString = RUtils.getEllipsisString(title, paint, area.width());
			paint.getTextBounds(ellipsisString, 0, ellipsisString.length(), bounds);
	
			// Both operands are ints, so the centering offset is truncated before it becomes a
			// float; the ceiled ascent is then added to place the baseline. For example, an area
			// 52 high, text bounds 20 high and an ascent of 19 give a baseline at top + 16 + 19.
			float offset = (area.height() - bounds.height()) / 2;
			int ascent = (int)Math.ceil(-paint.ascent());
			
			canvas.drawText(ellipsisString, area.left, area.top + offset + ascent, paint);
		}
	}
	
	private ArrayList<LinkedList<Gadget>> mGadgetList;
	private LinkedList<Gadget> mFrontGadgetList;
	private LinkedList<Gadget> mBackGadgetList;
	private LinkedList<Gadget> mFrontTitleGadgetList;
	private LinkedList<Gadget> mBackTitleGadgetList;
	
	/**
	 * widgetFace must be one of the WIDGET_FACE_* indices 0 to 3; any other value makes
	 * ArrayList.get throw.
	 */
	public void addGadget (int widgetFace, Gadget gadget) {
		mGadgetList.get(widgetFace).add(gadget);
	}
	public void resetGadgets (int widgetFace) {
		LinkedList<Gadget> list = mGadgetList.get(widgetFace);
		if (list != null) {
			list.clear();
		}
	}
	
	/**
	 * Center Panel 배경에 현재 Row 수에 맞춰 구분선을 그린 bitmap을 생성한다.
	 */
	private Bitmap drawFrontCenterBgBitmap() {
		return drawSeperateLines(drawFrontCenterNoSepLineBgBitmap());
	}
		
	private Bitmap drawFrontOneRowCenterBgBitmap() {
		Bitmap bgBitmap = RUtils.decodeResource(mResources, R.drawable.oneline_widget_418x72);
		
		Bitmap bitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bgBitmap, 0, 0, null);
		
		return bgBitmap;
	}
	
	/**
	 * Stretches the widget_center drawable over the full widget width and the current
	 * mCenter2DHeight.
	 */
	private Bitmap drawFrontCenterNoSepLineBgBitmap() {
		Bitmap centerBitmap = Bitmap.createBitmap(mWidget2DWidth, mCenter2DHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(centerBitmap);
		
		Bitmap centerBgBitmap = RUtils.decodeResource(mResources, R.drawable.widget_center);
		
		canvas.drawBitmap(centerBgBitmap, new Rect(0, 0, centerBgBitmap.getWidth(), centerBgBitmap.getHeight()),
				new Rect(0, 0, centerBitmap.getWidth(), centerBitmap.getHeight()), null);
		
		return centerBitmap;
	}
	
	/**
	 * Draws one line between each pair of rows, and drops the line above the paging bar. For
	 * example, 240 pixels with rows of 60 give lines at 60, 120 and 180; with paging, only 60 and
	 * 120.
	 */
	private Bitmap drawSeperateLines(Bitmap bitmap) {
		if (hasHorLine()) {
			int count = bitmap.getHeight() / mOneRow2DHeight - 1;
			if (isDrawPaging()) {
				count--;
			}
			for (int i = 1; i <= count; i++)
				drawSeperateLine(bitmap, mOneRow2DHeight * i);
		}
		
		return bitmap;
	}
	
	private Bitmap drawBackCenterBgBitmap() {
		return RUtils.decodeResource(mResources, R.drawable.widget_center);
	}
	
	/**
	 * Center Panel bitmap의 y 위치에 Horizontal Line을 그린다.
	 */
	protected void drawSeperateLine(Bitmap bitmap, int y) {
    	mRC.getDimensionI(R.dimen.widget_separate_line_margin);
		RUtils.drawHLine(mContext, bitmap, 0, y, bitmap.getWidth());
	}
	
	/**
	 * Splits itemCount into pages of at most rowCount items, using one row fewer when a paging bar
	 * is drawn. For example, 7 items and 3 rows with paging give 2 per page: [2,2,2,1].
	 */
	private void initPageCountList(int itemCount, int rowCount, List<Integer> list) {
		RLog.d(TAG, "[initPageCountList()] ############################## itemCount="
				+itemCount+", rowCount="+rowCount, DEBUG_LOG_DISPLAY);
		if(list.size() > 0)
		{
			list.clear();
		}
		
		// The total is stored before isDrawPaging runs, so the bar decision uses the new item
		// count.
		mTotalItemNum = itemCount;		
		
		if(isDrawPaging(rowCount))
			rowCount--;		

		// A row count of 0 builds no pages, and 0 items give an empty list.
		if(rowCount > 0){
			while(itemCount > 0)
			{
				if(itemCount > rowCount)
				{
					itemCount -= rowCount;
					list.add(rowCount);
				}
				else
				{
					list.add(itemCount);
					itemCount = 0;
				}
			}
		}
	}

	/**
	 * Returns the page holding item index. For example, with [2,2,2,1], index 4 reaches a running
	 * total of 6 on page 2; an index past every page returns the list size.
	 */
	private int getPageInItem(int index)
	{
		int itemCount = 0;
		int i;		
		for(i = 0; i < mItemNumPerPageList.size(); i++){
			itemCount += mItemNumPerPageList.get(i);
			if(itemCount - 1 >= index){
				break;
			}
		}
		
		return i;
	}
	
	/**
	 * Sums the sizes of the pages before page; for example, page 2 of [2,2,2,1] starts at 4.
	 * Because the loop stops before the last page, a page past the end returns the start of the
	 * last page.
	 */
	private int getStartItemIndex(int page)
	{
		if(mItemNumPerPageList.size() <= 0 || page == 0)
			return 0;
		
		int index = 0;
		for(int i = 0; i < page && i < mItemNumPerPageList.size() - 1; i++)
			index += mItemNumPerPageList.get(i);

		return index;
	}

	/**
	 * An empty list gives a last page of -1, so there is no next page.
	 */
	private boolean isNextPage()
	{
		return getLastPageNum() > mCurrPage;
	}
	
	private boolean isPrevPage()
	{
		return mCurrPage > 0;
	}
	
	private boolean isDrawPaging(){
		return isDrawPaging(getRowNum());
	}
	
	/**
	 * Paging needs more items than rows, and never applies at the minimum row count.
	 */
	private boolean isDrawPaging(int rowCount){
		if (mHasPaging) {
			if (rowCount == PAGING_WIDGET_MIN_ROW) {
				return false;
			} else
				return mTotalItemNum > rowCount;
		} else {
			return false;
			
		}
	}
	
	/**
	 * Splits the items again using the current rows; the list exists only for paging widgets built
	 * by createWidget.
	 */
	protected void resetPages(int itemCount)
	{
		initPageCountList(itemCount, getRowNum(), mItemNumPerPageList);
	}
	
	private int getLastPageNum()
	{
		return mItemNumPerPageList.size() - 1;
	}
	
	/**
	 * Item count of a page: 0 for a negative page, the last page's count for pages beyond it, and
	 * 0 when there are no pages.
	 */
	private int getDispItemCount(int page) {
	    int rCount = 0;
	    
	    if(page < 0)
	    	rCount =  0;
	    else if(page > getLastPageNum())
	        if(getLastPageNum() >= 0)
	        	rCount = mItemNumPerPageList.get(getLastPageNum());
	        else
	        	rCount = 0;
	    else
	        rCount = mItemNumPerPageList.get(page);
	    
	    return rCount;
	}	
    
    /**
     * Adds nothing to TFPlaceHolder; the two main holders are created as this named type.
     */
    protected class WidgetPlaceHolder extends TFPlaceHolder {
    	public WidgetPlaceHolder(boolean isTerminal) {
    		super(isTerminal);
    	}
    }
    
}
