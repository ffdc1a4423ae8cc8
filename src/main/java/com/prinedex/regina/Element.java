/*
 * Defines the shared base for workspace elements: a subclass supplies the internal 3D object, its
 * snapshots and its touch ownership, and this class handles position, size, workspace and pause
 * state on top of them. getObject() is the single way in to the scene object, so every move,
 * location and 2D conversion goes to a temporary TFCustomPanel while one is active, and to the
 * internal object otherwise. switchToAnimationObject() builds that panel from snapshot bitmaps,
 * hides the internal object and puts the panel in its place. switchToElementObject() reverses
 * this: it restores the internal object and detaches the panel. The two calls are meant to be used
 * as a pair.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;

import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFWorld;

import java.util.LinkedList;
import java.util.Stack;

/**
 *
 * Base class for all workspace elements.
 *
 */
public abstract class Element {
    private static final String TAG = "Element";
    private static boolean ELEMENT_TOUCH = false;

    public static final int CRUMPLE_COUNT = 6;
    public static final int WORKSPACE_NONE = -1;

    protected long mElementId;
    protected RGWorkspace mWorkspace;
    protected int mWorkspaceType = 0;

    protected int mWidth; // 2D pixel
    protected int mHeight; // 2D pixel
    protected float mElementInitPosX;
    protected float mElementInitPosY;
    protected float mElementInitPosZ;
    protected float mElementTouchEventPos2DX;
    protected float mElementTouchEventPos2DY;
    protected float mElementTouchedWidth2D;
    protected float mElementTouchedHeight2D;
    protected boolean mFromWorkspace = false;
    private TFCustomPanel mAnimationPanel;

    protected boolean mOverWSBtnApps = false;

    protected boolean mFailedArrange;
    protected boolean mIsZoomed;
    protected boolean mPaused;

    protected String mPackageName;
    protected String mClassName;
    protected String mPackagePath;
    protected int mElementType;
    protected int mCrumpleCount = 0;
    protected boolean mEnableLongClick = true;

    protected Context mContext;
    protected int mRowNum;

    protected boolean mIsJitImageProvideMode;

    protected Stack<float[]> mPanelVertexStack = new Stack<float[]>();
    
    /**
     * Not read or written by any method of this base class.
     */
    protected LinkedList<TFObject> mEventConsumerList = new LinkedList<TFObject>();

    /**
     * Ignores faceIndex and returns getSnapShot() for every face, so front and back are rendered
     * from the same image. It is installed on a new panel only if setJitImageProvideMode(true) was
     * called before the switch.
     */
    protected TFModel.JitImageProvider mJitImageProvider = new TFModel.JitImageProvider() {
        @Override
        public Bitmap getImage(int faceIndex) {
            return getSnapShot();
        }
    };

    public abstract TFObject getInternalObject();

    protected abstract boolean isObjectEventConsumer(TFObject object);
    
    public abstract Bitmap getSnapShot();
    
    public abstract Bitmap getSnapShot(int faceIndex);
    
    public abstract Bitmap getSnapShotOpposite();
    
    public abstract boolean isOwnerOf(TFObject object);
    
    /**
     * Goes through getObject(), so while an animation panel is active the panel moves, not the
     * internal object.
     */
    public void locate(float x, float y, float z) {
        getObject().locate(x, y, z);
    }
    
    public void setCrumpleCount(int count) {
        mCrumpleCount = count;
    }
    
    public int getCrumpleCount() {
        return mCrumpleCount;
    }
    
    /**
     * Moves the current object, which may be the animation panel, back to the stored initial
     * coordinates. Those coordinates are only what the setInitPos* methods last set, and are 0
     * until then.
     */
    public void locateInit() {
        getObject().locate(mElementInitPosX, mElementInitPosY, mElementInitPosZ);
    }
    
    /**
     * The caller supplies the array, which needs at least three slots for x, y and z.
     */
    public void getLocateFromObject(float[] xyz) {
        getObject().getLocation(xyz);
    }

    public void setFromWorkspace(boolean fromWorkspace) {
        mFromWorkspace = fromWorkspace;
    }
    public boolean isFromWorkspace() {
        return mFromWorkspace;
    }

    public void setInitPosX(float elementInitPosX) {
        mElementInitPosX = elementInitPosX;
    }

    public float getInitPosX() {
        return mElementInitPosX;
    }

    public void setInitPosY(float elementInitPosY) {
        mElementInitPosY = elementInitPosY;
    }

    public int getRowNum() {
        return mRowNum;
    }

    public void setRowNum(int rowNum) {
        mRowNum = rowNum;
    }

    public float getInitPosY() {
        return mElementInitPosY;
    }

    public void setInitPosZ(float elementInitPosZ) {
        mElementInitPosZ = elementInitPosZ;
    }

    public float getInitPosZ() {
        return mElementInitPosZ;
    }
    
    public void setEnableLongClick(boolean isEnable) {
        mEnableLongClick = isEnable;
    }
    
    public boolean getEnableLongClick() {
        return mEnableLongClick;
    }

    public void setInitPos(float initX, float initY, float initZ)  {
        setInitPosX(initX);
        setInitPosY(initY);
        setInitPosZ(initZ);
    }

    /**
     * The caller's array needs at least three slots; they are filled in x, y, z order.
     */
    public void getInitPos(float[] elementInitPos)  {
        elementInitPos[0] = mElementInitPosX;
        elementInitPos[1] = mElementInitPosY;
        elementInitPos[2] = mElementInitPosZ;
    }

    /**
     * Reads through getObject(), so during an animation this records the panel's position rather
     * than the hidden internal object's.
     */
    public void setInitPosFromCurPos() {
        setInitPos(getX(), getY(), getZ());
    }

    /**
     * @return false if this Element instance is the final location of arrangement.
     */
    public boolean canBeRepositioned() {
        return true;
    }

    /**
     * Returns the live stack rather than a copy, so callers push and pop the shared panel vertex
     * data directly.
     */
    public Stack<float[]> getPanelVertexStack() {
        return mPanelVertexStack;
    }

    public void setOverWSBtnApps(boolean overWSBtnApps) {
        mOverWSBtnApps = overWSBtnApps;
    }

    public boolean isOverWSBtnApps() {
        return mOverWSBtnApps;
    }


    public boolean isFailedArrange() {
        return mFailedArrange;
    }

    public void setFailedArrange(boolean failedArrange) {
        this.mFailedArrange =failedArrange;
    }
    
    public float getX() {
        return getObject().getLocation(0);
    }

    public float getY() {
        return getObject().getLocation(1);
    }

    public float getZ() {
        return getObject().getLocation(2);
    }
    
    /**
     * mWidth is kept in 2D pixels; the 3D size is converted on each call, so it follows any later
     * setWidth2D.
     */
    public float getWidth3D() {
        return RUtils.convertTo3DSize(mContext, mWidth);
    }

    public float getHeight3D() {
        return RUtils.convertTo3DSize(mContext, mHeight);
    }
    
    public int getWidth2D() {
        return mWidth;
    }
    
    public int getHeight2D() {
        return mHeight;
    }

    /**
     * Converts the center X to a 2D pixel position and subtracts half the width, which is halved
     * with integer division. The added 0.5f rounds before truncation: for a center of 100.3 and a
     * width of 51, 100.3 - 25 + 0.5 = 75.8 gives 75.
     */
    public int getLeft2D() {
        return (int) (RUtils._convertTo2DPosX(mContext, getX())
                - (getWidth2D() / 2) + 0.5f);
    }

    /**
     * Unlike getLeft2D there is no +0.5f, so the result is truncated toward zero rather than
     * rounded.
     */
    public int getTop2D() {
        return (int) (RUtils._convertTo2DPosY(mContext, getY()) - getHeight2D() / 2);
    }
    
    public int getCenterX2D() {
        return RUtils.convertTo2DPosX(mContext, getX());
    }

    public int getCenterY2D() {
        return RUtils.convertTo2DPosY(mContext, getY());
    }
    
    /**
     * Returns the stored touch X minus mElementTouchedWidth2D. Both values start at 0 and only the
     * touch position has a setter here, so the result is only meaningful after
     * setElementTouchEventPos2D.
     */
    public float getElementTouchedWidth2D() {
        return mElementTouchEventPos2DX - mElementTouchedWidth2D;
    }

    public float getElementTouchedHeight2D() {
        return mElementTouchEventPos2DY - mElementTouchedHeight2D;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public void setClassName(String className) {
        mClassName = className;
    }

    public String getPackagePath() {
        return mPackagePath;
    }

    public void setPackagePath(String packagePath) {
        mPackagePath = packagePath;
    }

    public void setWidth2D(int width) {
        mWidth = width;
    }

    public void setHeight2D(int height) {
        mHeight = height;
    }
    
    public void setWorkspace(RGWorkspace workspace) {
        mWorkspace = workspace;
    }
    
    public void setElementTouchEventPos2D(float posX, float posY) {
        mElementTouchEventPos2DX = posX;
        mElementTouchEventPos2DY = posY;
    }
    
    /**
     * If no workspace is set, it takes the current one from the element locator and keeps it in
     * mWorkspace, so later calls stick to that workspace. mContext must be a ReginaLauncher, or
     * the cast throws ClassCastException.
     */
    public int getWorkspaceIndex() {
        if (mWorkspace == null) {
            mWorkspace = ((ReginaLauncher)mContext).getElementLocator().getCurrentWorkspace();
        }

        return ((ReginaLauncher)mContext).getElementLocator().getWorkspaceIndexOf(mWorkspace);
    }

    /**
     * Falls back to WORKSPACE_NONE (-1) when no workspace is assigned, and does not do the lazy
     * lookup that getWorkspaceIndex does.
     */
    public int getWorkspaceUID() {
        return mWorkspace != null ? mWorkspace.getUID() : WORKSPACE_NONE;
    }

    public RGWorkspace getWorkspace() {
        return mWorkspace;
    }
    
    public long getElementId() {
        return mElementId;
    }
    
    public void setElementId(long id) {
        mElementId = id;
    }

    /**
     * Scales x and y by zoomCorrectionRatio and replaces z outright. For x=2, y=-1 and ratio 0.5
     * the object goes to (1, -0.5, zoomZPos). Each call scales the current position again, so
     * repeated calls compound. If getObject() returns null, only the zoom flag changes.
     */
    public void zoom(boolean zoomed, float zoomZPos, float zoomCorrectionRatio) {
        mIsZoomed = zoomed;

        TFObject obj = getObject();
        
        if (obj != null ) {
            obj.locate(obj.getLocation(0) * zoomCorrectionRatio,
                    obj.getLocation(1) * zoomCorrectionRatio, zoomZPos);
        }
    }
    
    public boolean isZoomed() {
        return mIsZoomed;
    }

    /**
     * x and y are offsets added to the current position, while z is set as an absolute value.
     * Unlike zoom(), this has no null check on getObject().
     */
    public void locateRelatively(float x, float y, float z) {
        TFObject obj = getObject();
        float cur[] = new float[3];
        obj.getLocation(cur);
        obj.locate(cur[0] + x, cur[1] + y, z);
        RLog.d(TAG, String.format("move() x=%f y=%f z=%f",
                cur[0] + x, cur[1] + y, z));
    }
    
    /**
     * Moves the same way as locateRelatively: x and y are added to the current location and z is
     * set as given. speed only appears in the log line.
     */
    public void locate(float x, float y, float z, float speed) {
        TFObject obj = getObject();
        float cur[] = new float[3];
        obj.getLocation(cur);
        obj.locate(cur[0] + x, cur[1] + y, z);
        RLog.d(TAG, String.format("move() x=%f y=%f z=%f speed=%f",
                cur[0] + x, cur[1] + y, z, speed));
    }

    /**
     * Unlike the locate variants, the coordinates are absolute and are passed with speed straight
     * to TFObject.move.
     */
    public void moveAbs(float x, float y, float z, float speed) {
        TFObject obj = getObject();
        obj.move(x, y, z, speed);
    }

    /**
     * Returns false at once if the object has no world or the touched object is null. A touched
     * object that is not a holder is replaced by its parent holder before isObjectEventConsumer
     * decides. When that subclass check accepts it, the whole MotionEvent is sent to the world and
     * true is returned.
     */
    public boolean onTouchEvent(MotionEvent ev, TFObject object) {
    	RLog.d(TAG, "Element::onTouchEvent() ======================== ");
        TFWorld world = getObject().getWorld(); 
        
        if (world == null || object == null) {
                return false;
        }

        if (!(object instanceof TFHolder)) {
        	object = object.getParentHolder();
        }
        
        if (isObjectEventConsumer(object)) {
	        RLog.d(TAG, "Element::onTouchEvent() action=" + RLog.touchEventToString(ev.getAction()),
	        		ELEMENT_TOUCH);
	        
	        world.dispatchEvent(ev);
	
	        return true;
        }
        else {
        	RLog.d(TAG, "Element::onTouchEvent() action=" + RLog.touchEventToString(ev.getAction()) + 
        			" not consumed : " + object, ELEMENT_TOUCH);
        	
        	return false;
        }
    }

    public int getItemType() {
        return mElementType;
    }

    public void setItemType(int elementType) {
        mElementType = elementType;
    }

    public int getWorkspaceType() {
        return mWorkspaceType;
    }

    public void setWorkspaceType(int workspaceType) {
        mWorkspaceType = workspaceType;
    }

    /**
     * The animation panel, when set, takes precedence. This is why locate, getX/Y/Z and the 2D
     * position methods all follow the panel during an animation.
     */
    public TFObject getObject() {
        return mAnimationPanel != null ? mAnimationPanel : getInternalObject();
    }
    
    public boolean isAnimationObject() {
        return getObject() instanceof TFCustomPanel;
    }

    public void resetAnimationPanel() {
        mAnimationPanel = null;
    }
    
    /**
     * If the internal object is already a TFCustomPanel, it is returned and mAnimationPanel is
     * left unchanged. Otherwise a panel from an earlier switch is detached first, so at most one
     * panel exists per element.
     */
    public TFCustomPanel switchToAnimationObject() {
        TFObject obj;
        Bitmap windowImg, backImg;
        TFCustomPanel panel;

        obj = getInternalObject();

        if ( obj instanceof TFCustomPanel ) {
            panel = (TFCustomPanel)obj;
        } else {
            if (mAnimationPanel != null) {
                mAnimationPanel.detachFrom(mAnimationPanel.getWorld());
                mAnimationPanel = null;
            }

            windowImg = getSnapShot();
            backImg = getSnapShotOpposite();

            // A missing front snapshot or context throws IllegalStateException, and the previous
            // panel has already been detached and cleared by then.
            if (windowImg == null || mContext == null) {
                mAnimationPanel = null;
                throw new IllegalStateException("Failed to get snap shot");
            }

            if  (windowImg != null && mContext != null) {
                int imgWidth, imgHeight;
                float fWidth, fHeight;

                imgWidth = windowImg.getWidth();
                imgHeight = windowImg.getHeight();

                // The panel is sized from the snapshot's pixel dimensions converted to 3D units,
                // not from mWidth/mHeight. For example, a 200x100 bitmap gives a panel of
                // convertTo3DSize(200) by convertTo3DSize(100).
                fWidth = RUtils.convertTo3DSize(mContext, imgWidth);
                fHeight = RUtils.convertTo3DSize(mContext, imgHeight);

                panel = new TFCustomPanel(fWidth, fHeight);

                // The panel stays hidden while it is attached, placed and given its images, and is
                // shown only after the internal object is hidden.
                panel.setVisibility(false);

                if (mIsJitImageProvideMode) {
                    panel.setJitImageProvider(mJitImageProvider);
                }
                
                panel.lockImageCache();
                
                // A terminal parent holder receives the panel directly. A workspace parent passes
                // it to its panel element holder instead. An object with no parent is attached
                // straight to the world.
                TFHolder parentHolder = obj.getParentHolder();
                if (parentHolder != null) {
                    if (parentHolder.isTerminalHolder()) {
                        panel.attachTo(parentHolder);
                    } else if (parentHolder instanceof RGWorkspace) {
                    	TFHolder terminalHolder = ((RGWorkspace)parentHolder).getPanelElementHolder();
                    	panel.attachTo(terminalHolder);
                    }
                } else {
                    panel.attachTo(obj.getWorld());
                }

                // Copies the internal object's current location so the swap happens in place.
                panel.locate(obj.getLocation(0), obj.getLocation(1), obj.getLocation(2));
                // Each bitmap is recycled only when setImageResource returns true. When it returns
                // false, the bitmap is left alone.
                if (panel.setImageResource(0, windowImg)) {
                    windowImg.recycle();
                }

                if (backImg != null && panel.setImageResource(1, backImg)) {
                    backImg.recycle();
                }

                // The internal object is hidden rather than detached, so switchToElementObject can
                // show it again at the panel's final position.
                obj.setVisibility(false);
                panel.setVisibility(true);
                panel.setBackFaceVisibility(true);

                mAnimationPanel = panel;

                Log.i(TAG, "Switched to animation object : " + mAnimationPanel + 
                		" parent holder:" + mAnimationPanel.getParentHolder());
            } else {
                panel = null;
            }
        }

        return panel;
    }
    
    /**
     * Does the same swap, but with snapshots for the given face indices. Failure is reported
     * differently: a null front image or context returns null instead of throwing, even though any
     * earlier panel has already been detached. This variant also never hides the new panel before
     * attaching it.
     */
    public TFCustomPanel switchToAnimationObject(int windowImgIndex, int backImgIndex) {
        TFObject obj;
        Bitmap windowImg, backImg;
        TFCustomPanel panel;

        obj = getInternalObject();

        if ( obj instanceof TFCustomPanel ) {
            panel = (TFCustomPanel)obj;
        } else {
            if (mAnimationPanel != null) {
                mAnimationPanel.detachFrom(mAnimationPanel.getWorld());
                mAnimationPanel = null;
            }

            windowImg = getSnapShot(windowImgIndex);
            backImg = getSnapShot(backImgIndex);

            if  (windowImg != null && mContext != null) {
                int imgWidth, imgHeight;
                float fWidth, fHeight;

                imgWidth = windowImg.getWidth();
                imgHeight = windowImg.getHeight();

                fWidth = RUtils.convertTo3DSize(mContext, imgWidth);
                fHeight = RUtils.convertTo3DSize(mContext, imgHeight);

                panel = new TFCustomPanel(fWidth, fHeight);

                if (mIsJitImageProvideMode)
                    panel.setJitImageProvider(mJitImageProvider);
                panel.lockImageCache();
                
                TFHolder parentHolder = obj.getParentHolder();
                if (parentHolder != null) {
                    if (parentHolder.isTerminalHolder()) {
                        panel.attachTo(parentHolder);
                    } else if (parentHolder instanceof RGWorkspace) {
                    	TFHolder terminalHolder = ((RGWorkspace)parentHolder).getPanelElementHolder();
                    	panel.attachTo(terminalHolder);
                    }
                } else {
                    panel.attachTo(obj.getWorld());
                }

                panel.locate(obj.getLocation(0), obj.getLocation(1), obj.getLocation(2));
                if (panel.setImageResource(0, windowImg)) {
                    windowImg.recycle();
                }

                if (backImg != null && panel.setImageResource(1, backImg)) {
                    backImg.recycle();
                }

                obj.setVisibility(false);
                panel.setVisibility(true);
                panel.setBackFaceVisibility(true);

                mAnimationPanel = panel;

                Log.i(TAG, "Switched to animation object : " + mAnimationPanel + 
                		" parent holder:" + mAnimationPanel.getParentHolder());
            } else {
                panel = null;
            }
        }

        return panel;
    }
    
    protected void setJitImageProvideMode(boolean provideMode) {
        mIsJitImageProvideMode = provideMode;
    }

    public Element switchToElementObject() {
        return switchToElementObject(true);
    }
    
    /**
     * Does nothing when no panel is active or the panel is the internal object itself. Otherwise
     * it sets the internal object's visibility and copies the panel's position back only when
     * making it visible. It then detaches the panel and clears it, so getObject() returns the
     * internal object again.
     */
    public Element switchToElementObject(boolean visibility) {
        TFObject obj = getInternalObject();

        if (mAnimationPanel == null || mAnimationPanel == obj)
            return this;

        obj.setVisibility(visibility);
        if (visibility) {
            obj.locate(mAnimationPanel.getLocation(0), mAnimationPanel.getLocation(1),
                    mAnimationPanel.getLocation(2));
        }
        Log.d(TAG, "parent for mAnimationPanel : " + mAnimationPanel + " parent:" + 
                mAnimationPanel.getParentHolder());
        mAnimationPanel.detachFrom(mAnimationPanel.getWorld());
        mAnimationPanel = null;

        Log.i(TAG, "Switched to element object");

        return this;
    }

    /**
     * The flag is set before the hook runs, so an onPause override already sees isPaused() return
     * true. resume() follows the same order with false.
     */
    public void pause() {
        mPaused = true;
        onPause();
    }

    public void resume() {
        mPaused = false;
        onResume();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /* Called from resume() */
    protected void onResume() {}

    /* Called from pause() */
    protected void onPause() {}

    protected void onDestroy() {};
}
