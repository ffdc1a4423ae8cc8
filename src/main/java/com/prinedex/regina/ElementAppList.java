/*
 * Drives the 3D app list screen: a holder with three page slots fed by a provider, a page
 * indicator, a strip of cloned workspace thumbnails behind it, and an optional panel that follows
 * a selected icon. A four-value animation state gates the transitions. animateToAppList starts
 * only from the plain workspace state, and both return methods start only from the settled list
 * state; effect-finish listeners move the state on when each animation ends. Finger scrolling
 * builds up an offset in mTotalTFUnitScrolled, which the page-index scroll methods and
 * repositionAppList consume and reset, optionally tilting both holders as it grows. A data-set
 * observer rebuilds the pages when the app set changes, and createShortcutFromAppList turns the
 * icon under a touch point into a workspace shortcut.
 */
package com.prinedex.regina;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFWorld;

import java.util.List;

/**
 * 
 * This class manages objects associated with the app list. It shows the list
 * of applications and moves its pages smoothly, using an AppListHolder whose
 * pages are AppList objects.
 * 
 */

public class ElementAppList extends Element {

    private TFPanel mSelectedPanel;

    final static boolean DEBUG_MOVE = false;
    private final static String TAG = "ElementAppList";
    /**
     * Depths for the workspace view. The list and indicator sit at 3.0, in front of the thumbs.
     * animateToAppList places them there as the start of their move back, and
     * returnToWorkspaceWithoutAnimation snaps them back to these values.
     */
    private final static float WORKSPACE_VIEW_WORKSPACE_THUMB_Z = 0.0f;
    private final static float WORKSPACE_VIEW_APPLIST_Z = 3.0f;
    private final static float WORKSPACE_VIEW_APPLIST_INDICATOR_Z = 3.0f;

    /**
     * Depths in the app list view. The list and indicator settle at 0, while the thumb strip is
     * pushed back to -4 behind them.
     */
    private final static float APPLIST_VIEW_WORKSPACE_THUMB_Z = -4.0f;
    private final static float APPLIST_VIEW_APPLIST_Z = 0.0f;
    private final static float APPLIST_VIEW_APPLIST_INDICATOR_Z = 0.0f;
    /**
     * Used as the end depth of the thumb strip on return and as the start depth of the real
     * workspace holder, which then moves from here to 0.
     */
    private final static float PSEUDO_ZERO = -0.1f;//필연적으로 Workspace View에서 모든 유닛이 사라져야 되는 관계로 -0.1로 줌.

    /**
     * On return, the thumb strip moves for 250 while the list fades for 200. The thumb strip's
     * finish listener drives the rest of the return, so this longer value decides when it runs.
     */
    private final static int ANIMATION_TIME_OF_WORKSPACE_RETURN = 250;
    /**
     * Workspace is shown and no animation is running.
     */
    private final static int ANIMATION_NONE_WORKSPACE = 0;
    
    /**
     * App list is shown and no animation is running.
     */
    private final static int ANIMATION_NONE_APPLIST = 1;
    /**
     * isInAppList treats ANIMATION_TO_APPLIST and ANIMATION_NONE_APPLIST as inside the list, and
     * ANIMATION_TO_WORKSPACE as already out.
     */
    private final static int ANIMATION_TO_APPLIST = 3;
    private final static int ANIMATION_TO_WORKSPACE = 2;
    private final static int ANIMATION_TIME_OF_APPLIST_FADE = 200;

    private final static int ANIMATION_TIME_OF_APPLIST = 400;

    private final static int ANIMATION_TIME_OF_WORKSPACE = 200;
    /**
     * Duration of the real workspace holder's move from PSEUDO_ZERO to 0 after the thumb strip has
     * arrived.
     */
    private final static int ANIMATION_TIME_REAL_WORKSPACE_GREETING = 100;


    /**
     * MOVE_DURATION serves warpPage and finishing a drag toward a new page index;
     * REPOSITION_DURATION serves the snap after a drag. Each also divides a distance to give the
     * speed passed to startMoveAnimation.
     */
    private final static int MOVE_DURATION = 200;
    private final static int REPOSITION_DURATION = 200;

    /**
     * A page holds ROW_IN_APPLIST * COL_IN_APPLIST = 16 apps; getAppPageCount divides by this, and
     * the image maker and every page get the same grid.
     */
    private final static int ROW_IN_APPLIST = 4;
    private final static int COL_IN_APPLIST = 4;

    
    /**
     * Fog range spread over the world while the list is open; both return paths clear it.
     */
    private final static float FOG_START = -0.5f;
    private final static float FOG_END = -6.0f;
    /**
     * Animation status of the App List view
     */
    private int mAnimationState;
    /**
     * Whether closing the App List view has been requested
     */
    private boolean mIsRequestClose;
    private ReginaLauncher mReginaLauncher;
    private Handler mHandler;
    private ElementLocator mElementLocator;
    private AppListImageMaker mAppListImageMaker;
    private AppListHolder mAppListHolder;
    private AppListProvider mAppListProvider;
    private ElementMaker mElementMaker;
    /**
     * Read only in animateToAppList, to decide whether a reflecting floor is added under the list.
     */
    private boolean mAddReflectingFloor;
    /**
     * Set by setLongPressedFlag. While it is true, the return path skips converting the workspace
     * back to element objects; the return clears it either way.
     */
    private boolean mLongPressedFlag;
    private AppListIndicator mAppListIndicator;
    // width of one app list page (TFUnit)
    private float mAppListWidth;
    /**
     * Screen height over width, computed once. Half of it, less 0.1, is the floor height: for an
     * 800 by 480 area this is 1.67, giving a floor at about -0.93.
     */
    private float mReflectionOffset;

    /**
     * Holds clones of the background and element panels of the workspaces around the current one.
     * prepareWorkspaceThumbholder refills it each time the list opens.
     */
    private TFPlaceHolder mWorkspaceThumbHolder;

    /**
     * Tilt input in radians, built from scroll deltas by rotateHolderAngle and kept within plus or
     * minus LIMIT_AMOUNT; returnToOriginAngle zeroes it.
     */
    public float mAccumulatedScrolledAmount;
    
    /**
     * Peak tilts, reached when the accumulated amount hits PI/2, since sin(PI/2) is 1. The full
     * value applies only while mReadyForFullLeaning is set.
     */
    public final float HALF_LIMIT_ANGLE= 25.0f;
    public final float FULL_LIMIT_ANGLE= 40.0f;
    private final float LIMIT_AMOUNT = (float) (Math.PI/2.0);
    private final long THRESHOLD_FLICK_TICK = 1000L;
	protected long mLastShiftTick = 0L;
	/**
	 * Set by a smooth returnToOriginAngle and cleared by that rotation's finish listener or by an
	 * immediate return.
	 */
	private boolean mReadyForFullLeaning = false;

    /**
     * 	저장된 shortcut Icon의 정상적인(축소되지 않은, 축소된 이미지가 아닌) 사이즈(TFUnit)
     */
    private float mShortCutWidth;
    private float mShortCutHeight;
    /**
     * 상태 값을 저장하기 위한 변수
     */
    private float mTotalTFUnitScrolled;
    /**
     * Most recent finger delta in TF units, kept beside the running total. Its sign decides which
     * way the page-index scroll finishes a partial drag.
     */
    private float mLastScrolled;
    
	/**
	 * Registered with the app info manager in the constructor. On each change it resizes the
	 * indicator, reloads the app list and refreshes the pages.
	 */
	private DataSetObserver mDataSetObserver;

	/**
	 * Target page of the last long warp, read by mWarpListener at both animation start and end.
	 */
	private int mLastWarpIndex;

	/**
	 * Parent of the selected panel, attached to the world once in the constructor.
	 */
	private TFPlaceHolder mSelectedPanelHolder;

	/**
     * ElementAppList constructor
     * 
     * @param reginaLauncher [IN]
     * 			launcher that owns the world, element maker and element locator.
     */
    public ElementAppList(ReginaLauncher reginaLauncher) {
        super();
        mTotalTFUnitScrolled = 0.0f;
        mLastScrolled = 0.0f;
      
        // One page is one TF unit wide; the drag and snap arithmetic measures scroll totals
        // against this width.
        mAppListWidth = 1.0f;
        mLastWarpIndex = 0;
        //하부 클래스를 생성/접근할 때 사용하는 mReginaLauncher 설정
        mReginaLauncher = reginaLauncher;

        TFWorld world = reginaLauncher.getWorld();

        mHandler = new Handler();
        mElementMaker = mReginaLauncher.getElementMaker();
        mElementLocator = mReginaLauncher.getElementLocator();
        
        mAddReflectingFloor = false;

        mLongPressedFlag = false;
        //Makes workspace thumb holder(it has background panel, element panel)
        mWorkspaceThumbHolder = new TFPlaceHolder(true);
        mWorkspaceThumbHolder.mDescription = "WorkspaceThumbHolder for Applist";
        // Available screen size, used only to derive mReflectionOffset.
        int screenWidth = RUtils.getScreenWidthAvailable(mReginaLauncher);
        int screenHeight = RUtils.getScreenHeightAvailable(mReginaLauncher);
        mReflectionOffset = (float)screenHeight/screenWidth;
        mWorkspaceThumbHolder.attachTo(world);
        mWorkspaceThumbHolder.setVisibility(false);
        RLog.d(TAG, "WorkspaceThumbHolder setvisibility(false)", false);

        //holder of the app list pages
        mAppListHolder = new AppListHolder(mAppListWidth);
        mAppListHolder.attachTo(mReginaLauncher.getWorld());
        // Pages stop at the first and last index instead of wrapping, and the holder's fading
        // effect is off.
        mAppListHolder.setEndlessMode(false);
        mAppListHolder.setFadingEffect(false);
        mAppListHolder.getMoveAnimation().setInertia(0.8f);
        mAppListHolder.setVisibility(false);

        // The provider reads app data through this element. It is created before the pages but set
        // on the holder only after all three pages are attached.
        mAppListProvider = new AppListProvider(this);
        //event routing, using x, y value.
        mEventConsumerList.add(mAppListHolder);
        // to make application icons
        mAppListImageMaker = new AppListImageMaker(mReginaLauncher, ROW_IN_APPLIST, COL_IN_APPLIST);
        // Full-size icon dimensions in 3D units; createSelectedPanel sizes its panel with them.
        mShortCutWidth = RUtils.convertTo3DSize(mReginaLauncher, mAppListImageMaker.getShortcutWidth());
        mShortCutHeight = RUtils.convertTo3DSize(mReginaLauncher, mAppListImageMaker.getShortcutHeight());

        // three page slots in the holder
        for (int i = 0; i < 3; i++) {
            // Three pages give the holder a head slot with one neighbour on each side. Each page
            // is added as an event consumer so touches routed by position reach it.
            AppList newAppList = new AppList(mReginaLauncher, this, ROW_IN_APPLIST, COL_IN_APPLIST);
            newAppList.setPageIndex(i);
            mEventConsumerList.add(newAppList);
            // attach page to the app list holder
            newAppList.attachTo(mAppListHolder);
        }
        // Only the head page stays visible until the list has finished opening.
        setSidePageVisibility(false);
        
        mSelectedPanelHolder = new TFPlaceHolder(true);
        mSelectedPanelHolder.mDescription = "Select Panel's Holder";
        mSelectedPanelHolder.attachTo(mReginaLauncher.getWorld());
        
        // With all slots attached, the holder starts on page 0 without animating.
        mAppListHolder.setItemProvider(mAppListProvider);
        mAppListHolder.setHeadItemIndex(0, false);

        mAppListIndicator = new AppListIndicator(mReginaLauncher, 1);
        mAppListIndicator.getHolder().mDescription = "AppList Indicator's Holder";
        mAppListIndicator.getHolder().attachTo(mReginaLauncher.getWorld());
        mAppListIndicator.rotateIndicator(0, 180.0f);
        // The indicator holder sits directly in the world and stays hidden until animateToAppList
        // fades it in.
        mAppListIndicator.getHolder().setVisibility(false);

       

        // Whenever the holder shifts to a new head item, the indicator follows, unless its holder
        // is locked during a warp.
        mAppListHolder.setObjectShiftListener(mAppListShiftListener);
        
        mDataSetObserver = new DataSetObserver(){
        	@Override
        	public void onChanged(){
				mAppListIndicator.setIndicatorSize(getAppPageCount());
				mAppListProvider.loadAppList();
				int pageCount = getAppPageCount();
				int currentIndex = mAppListHolder.getHeadItemIndex();
				mAppListHolder.refreshHolder();
				// Keeps the head within the new page count. For example, 33 apps give 3 pages, so
				// a head of 2 or more is set to 2 without animation.
				if(currentIndex >= pageCount-1){
					mAppListHolder.setHeadItemIndex(pageCount-1, false);
				}
			}
        };
        mReginaLauncher.getAppInfoManager().registerDataSetObserver(mDataSetObserver);
    }
    
    public void setIgnoreMovementOnSelect(boolean ignore){
    	mAppListHolder.setIgnoreMovementOnSelect(ignore);
    }

    /**
     * Replaces any earlier selected panel with a hidden, untouchable one showing the app's icon at
     * the given size type. The panel is returned to the caller, and the field keeps it for
     * destroySelectedPanel.
     */
    public TFPanel createSelectedPanel(AppInfo info, int sizeType){
    	destroySelectedPanel();
    	mSelectedPanel = new TFPanel(mShortCutWidth, mShortCutHeight);
    	mSelectedPanel.mDescription = "Select Panel";
    	mSelectedPanel.setVisibility(false);
    	mSelectedPanel.setTouchable(false);
    	mSelectedPanel.setImageResource(0, mAppListImageMaker.getAppIcon(info, sizeType));
    	mSelectedPanel.attachTo(mSelectedPanelHolder);
    	return mSelectedPanel;
    }
    
    /**
     * Detaches and forgets the panel only when it belongs to a world; otherwise the field keeps
     * it. Runs before each scroll, shortcut creation and new selected panel, and on pause.
     */
    public void destroySelectedPanel(){
    	if(mSelectedPanel != null){
    		if(mSelectedPanel.getWorld() == null);
    		else{
	    	mSelectedPanel.detachFrom(mReginaLauncher.getWorld());
	    	mSelectedPanel = null;
    		}
    	}
    }

    public AppListIndicator getAppListIndicator() {
        return mAppListIndicator;
    }
    
    public List<AppInfo> getAppInfos(){
        return mReginaLauncher.getAppInfoManager().getAppInfo();
    }
    
    public AppListImageMaker getAppListImageMaker(){
    	return mAppListImageMaker;
    }

    /**
     * While icons are still loading, the count comes from the bitmap cache. Once loaded, it is the
     * app info list's size, with a null or empty list counting as 0.
     */
    public int getAppCount(){
    	int totalCount = 0;
    	if(!mReginaLauncher.getAppInfoManager().isBitmapLoaded()){
    		totalCount = mReginaLauncher.getAppInfoManager().getBitmapCachedCount();
    	}else{
        	List<AppInfo> appInfos = mReginaLauncher.getAppInfoManager().getAppInfo();
        	if(appInfos == null || appInfos.size() <= 0){
        		totalCount = 0;
        	}else{
        		totalCount = appInfos.size();
        	}
    	}
    	return totalCount;
    }
    
    /**
     * Ceiling division by 16. For example, 33 apps give 33 / 16 = 2, plus 1 for the remainder, so
     * 3 pages; exactly 32 apps give 2, and 0 apps give 0.
     */
    public int getAppPageCount(){
    	int pageCount = 0;
    	int totalCount = getAppCount();
    	pageCount = totalCount / (ROW_IN_APPLIST * COL_IN_APPLIST);
    	if((totalCount%(ROW_IN_APPLIST * COL_IN_APPLIST)) > 0) pageCount++;
    	return pageCount;
    }
    
    public boolean isRequestClose() {
        return mIsRequestClose;
    }

    /**
     * Only sets the flag; returnToWorkspaceWithoutAnimation clears it, and isRequestClose reports
     * it.
     */
    public void requestClose() {
        this.mIsRequestClose = true;
    }

    /**
     * The opening animation already counts as inside, and the list counts as left as soon as a
     * return starts.
     */
    public boolean isInAppList() {
        if (mAnimationState == ANIMATION_NONE_WORKSPACE || mAnimationState == ANIMATION_TO_WORKSPACE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Do processing to return AppList view to Workspace
     */
    public void returnToWorkspace() {
        // Ignored unless the list is settled, so a call while opening or during a return does
        // nothing.
        if (mAnimationState == ANIMATION_NONE_APPLIST) {
            RLog.d(TAG, "------------Returning to Workspace-----------------", false);
            mAnimationState = ANIMATION_TO_WORKSPACE;
            //1. Locks movement of screen
            mAppListHolder.getWorld().lock();
            RLog.d(TAG, "world locked", false);
            //2. dissolve out applist holder.
            mAppListHolder.fade(0.0f, ANIMATION_TIME_OF_APPLIST_FADE);
            //3. applist holder moves forward.
            mAppListHolder.move(0.0f, 0.0f, WORKSPACE_VIEW_APPLIST_Z, ANIMATION_TIME_OF_APPLIST_FADE);
            RLog.d(TAG, "moving forward AppListHolder", false);
            //4. applist indicator disappears.
            mAppListIndicator.getHolder().setVisibility(false);
            // 5. Workspace comes closer. like as showing real workspace.
            mWorkspaceThumbHolder.move(0.0f, 0.0f, PSEUDO_ZERO, ANIMATION_TIME_OF_WORKSPACE_RETURN);
            // With the scroll effect on, any tilt is dropped at once so the thumbs come back
            // level.
            if (mReginaLauncher.getReginaPref().isAppListScrollEffectOn()) {
                returnToOriginAngle(false);
            }
            RLog.d(TAG, "moving forward WorkspaceThumb", false);
            // The listener sits on the thumb strip, so the rest of the return waits for its 250
            // move, not the list's 200 fade.
            mWorkspaceThumbHolder.setEffectFinishListener(mReturnToWorkspaceFinishListener);
        }
    }

    /**
     * Do animating to see AppList view
     */
    public void animateToAppList() {
        // Starts only from the plain workspace state. Touch is off and the world locked until the
        // list holder's fade and move finish.
        if (mAnimationState == ANIMATION_NONE_WORKSPACE) {
            RLog.d(TAG, "------Animating to AppList----------", false);  
            mReginaLauncher.setTouchable(false);

            RGWorkspaceHolder workspaceHolder = (RGWorkspaceHolder)mElementLocator.getWorkspaceHolder();
            
            //1. lock workspace holder to stop auto screen shift
            workspaceHolder.getWorld().lock();
            workspaceHolder.getWorld().spreadFog(FOG_START, FOG_END);
            RLog.d(TAG, "world locked", false);

            //2. change system status
            mAnimationState = ANIMATION_TO_APPLIST;
            mReginaLauncher.setViewMode(4);
            
            //3 차기 화면 구조를 구성 한다.
            //3.1 모든 facet 이동을 멈춘다. facet와 tiffany world lock과 다른 의미 이다.
            repositionAppList();
            mAppListHolder.locate(0.0f, 0.0f, WORKSPACE_VIEW_APPLIST_Z);//animation 시작 주소
            // Together with the depth of 3 set just above, this half opacity is the start of a 400
            // move to depth 0 and fade to full.
            mAppListHolder.setOpacity(0.5f);
            mAppListHolder.setVisibility(true);
            ((TFPanel)mAppListHolder.getObjectInSlot(mAppListHolder.getHeadSlotIndex())).setVisibility(true);

            // The indicator keeps its x and y; only its depth is animated, from 3 to 0.
            float[] location = new float[3];
            mAppListIndicator.getHolder().getLocation(location);
            mAppListIndicator.getHolder().locate(location[0], location[1], WORKSPACE_VIEW_APPLIST_INDICATOR_Z);//animation 시작 주소
            mAppListIndicator.getHolder().setOpacity(0.5f);
            mAppListIndicator.getHolder().setVisibility(true);

            //4. draw applistpage from the background.
            mAppListHolder.fade(1.0f, ANIMATION_TIME_OF_APPLIST);
            mAppListHolder.move(0.0f, 0.0f, APPLIST_VIEW_APPLIST_Z, ANIMATION_TIME_OF_APPLIST);
            RLog.d(TAG, "moving back AppListHolder", false);
            mAppListIndicator.getHolder().fade(1.0f, ANIMATION_TIME_OF_APPLIST);
            mAppListIndicator.getHolder().move(location[0], location[1], APPLIST_VIEW_APPLIST_INDICATOR_Z, ANIMATION_TIME_OF_APPLIST);
            RLog.d(TAG, "moving back AppListIndicator", false);

            // Off Workspace Element Panels.
            ((RGWorkspace)workspaceHolder.getObjectInSlot(1)).getWorkspaceView().dispatchDisplayVisibility(false);
            mReginaLauncher.setForegroundVisibility(false, false);

            //5. Activate workspace thumb view.
            prepareWorkspaceThumbholder(workspaceHolder.getCurrentWorkspaceIndex());
            mWorkspaceThumbHolder.setVisibility(true);
            RLog.d(TAG, "WorkspaceThumbHolder setvisibility(true)", false);
            mWorkspaceThumbHolder.setOpacity(1.0f);
            // The thumb strip recedes to -4 within 200, before the list's 400 move ends.
            mWorkspaceThumbHolder.move(0.0f, 0.0f, APPLIST_VIEW_WORKSPACE_THUMB_Z, ANIMATION_TIME_OF_APPLIST_FADE);
            //6. farther workspace view
            RLog.d(TAG, "moving back WorkspaceThumb", false);
            // The floor goes at half of mReflectionOffset below centre, less 0.1.
            if(mAddReflectingFloor)
            {
                mReginaLauncher.getWorld().addReflectingFloor(-mReflectionOffset/2f - 0.1f, 0.8f/*opacity*/);
            }

            // The finish listener clears itself, sets the settled state, restores touch, unlocks
            // the world and shows the side pages so neighbouring pages can scroll in.
            mAppListHolder.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                public void onEffectFinish(TFObject obj) {
                	obj.setEffectFinishListener(null);
                	mAnimationState = ANIMATION_NONE_APPLIST;
                    mReginaLauncher.setTouchable(true);
                    obj.getWorld().unlock();
                    setSidePageVisibility(true);
                    RLog.d(TAG, "world unlocked", false);
                    RLog.d(TAG, "onEffectFinish - to AppList", false);
                	RLog.d(TAG, "--------------Animating to AppList END---------------", false);
                }
            });
        }
    }

    /** Switches straight back to the workspace without animation. **/
    public void returnToWorkspaceWithoutAnimation() {
        // Settled-list only. Cancels running moves and sets every part straight to its workspace
        // position, visibility and state, with no finish listeners involved.
        if (mAnimationState == ANIMATION_NONE_APPLIST) {
			RLog.d(TAG, "------------Returning to Workspace Without Animation-----------------", false);
            TFHolder workspaceHolder = mElementLocator.getWorkspaceHolder();

            // 애니메이션 등 효과를 리셋 시킴.
    		if(mAppListHolder.getMoveAnimation() != null) mAppListHolder.getMoveAnimation().reset();
            if(mWorkspaceThumbHolder.getMoveAnimation() != null) mWorkspaceThumbHolder.getMoveAnimation().reset();
            // These are the same positions the animated open starts from, so a later
            // animateToAppList begins from matching places.
            mAppListHolder.locate(0.0f, 0.0f, WORKSPACE_VIEW_APPLIST_Z);
            mAppListIndicator.getHolder().setVisibility(false);
            mWorkspaceThumbHolder.locate(0.0f, 0.0f, WORKSPACE_VIEW_WORKSPACE_THUMB_Z);
            mReginaLauncher.setTouchable(true);
            //2D layout
            mReginaLauncher.set2DViewVisibility(true, null);
            mAppListHolder.setVisibility(false);
            workspaceHolder.setVisibility(true);
        	((RGWorkspace)workspaceHolder.getObjectInSlot(1)).getWorkspaceView().dispatchDisplayVisibility(true);
            setSidePageVisibility(false);
            RLog.d(TAG, "Left/right side panel setvisibility(false)", false);
            mWorkspaceThumbHolder.setVisibility(false);
            // Floor and fog are removed whether or not they were added.
            mReginaLauncher.getWorld().removeReflectingFloor();

            mReginaLauncher.getWorld().clearFog();
            mAnimationState = ANIMATION_NONE_WORKSPACE;
            // Clears the request set by requestClose.
            mIsRequestClose = false;
            
            mReginaLauncher.setViewMode(0);
            mReginaLauncher.getWorkspaceControlBtn().switchBandAppsPanelImg(ElementWorkspaceControlBtn.BAND_BUTTON_STATE_DEFAULT);

			RLog.d(TAG, "------------Returning to Workspace Without Animation END-----------------", false);
        }
    }

    /**
     * Fills the workspace thumb holder with copies of the workspace thumbs
     * around the given workspace.
     * @param currentWorkspaceIndex
     */
    private void prepareWorkspaceThumbholder(int currentWorkspaceIndex) {
        // Reads slot 0 once per slot, detaching whatever is there, to empty out the clones added
        // on the previous open.
        int slotCount = mWorkspaceThumbHolder.getSlotCount();

        for(int i = 0; i < slotCount; i++){
        		TFModel child = mWorkspaceThumbHolder.getModelInSlot(0);
        		if(child != null){
        			child.detachFrom(child.getWorld());
        		}
            }
        TFHolder workspaceHolder = mElementLocator.getWorkspaceHolder();
        // Offsets run from -holderCount/2. With 3 slots and current index 2, workspaces 1, 2 and 3
        // are cloned and placed at x = -1.2, 0 and 1.2.
        int holderCount = workspaceHolder.getSlotCount();

        for (int i = 0; i < holderCount; i++) {
            RGWorkspace ws = mElementLocator.getWorkspace(currentWorkspaceIndex + i - holderCount / 2);
            // Outside endless mode, the left neighbour of the first workspace and the right
            // neighbour of the last are skipped, leaving that edge of the strip empty.
            if (workspaceHolder.isEndlessMode() || !((currentWorkspaceIndex == 0 && i == 0) || (currentWorkspaceIndex == mElementLocator.getWorkspaceCount() - 1 && i == holderCount - 1))) {
                // Thumbnails flagged for update are redrawn at 0.5 before cloning.
                if (ws.isRequestedUpdate()) {
                    ws.updateThumb(0.5f);
                }

                try {
                    // Clones go into the strip, so the workspace's own panels stay where they are.
                    // Each workspace contributes a background clone attached before its element
                    // panel clone, both at the same x.
                    TFPanel newWorkspaceBackgroundThumbPanel = (TFPanel) ws.getBackgroundThumbPanel().clone();
                    newWorkspaceBackgroundThumbPanel.setVisibility(true);
                    newWorkspaceBackgroundThumbPanel.setOpacity(1.0f);

                    TFPanel newWorkspaceThumbPanel = (TFPanel) ws.getElementPanel().clone();
                    newWorkspaceThumbPanel.setVisibility(true);
                    newWorkspaceThumbPanel.setOpacity(1.0f);

                    newWorkspaceBackgroundThumbPanel.attachTo(mWorkspaceThumbHolder);

                    newWorkspaceThumbPanel.attachTo(mWorkspaceThumbHolder);

                    newWorkspaceBackgroundThumbPanel.locate((i - holderCount / 2) * 1.2f, 0, 0);
                    newWorkspaceThumbPanel.locate((i - holderCount / 2) * 1.2f, 0, 0);
                    
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Drops the selected panel when this element pauses.
        destroySelectedPanel();
    }
    
    public int getCurrentAppListIndex() {
        return mAppListHolder.getHeadItemIndex();
    }

    @Override
    public boolean canBeRepositioned() {
        return true;
    }

    /**
     * Runs when the thumb strip reaches PSEUDO_ZERO. It hands the workspace views back, hides the
     * list and thumbs, then moves the real workspace holder from PSEUDO_ZERO to 0 with its side
     * slots hidden. Only when that move ends are the world unlocked, touch restored and the
     * workspace state set.
     */
    private TFWorld.OnEffectFinishListener mReturnToWorkspaceFinishListener = new TFWorld.OnEffectFinishListener() {
        public void onEffectFinish(TFObject obj) {
        	obj.setEffectFinishListener(null);
            // The real workspace holder's head item decides which workspace the views are
            // distributed around and converted.
            int workspaceIndex = mElementLocator.getWorkspaceHolder().getHeadItemIndex();
            mElementLocator.distributeWorkspaceViews(workspaceIndex);
            RGWorkspace ws = mElementLocator.getWorkspace(workspaceIndex);
            ws.convertToAnimationObjects(false);
            obj.getWorld().removeReflectingFloor();
            obj.getWorld().clearFog();
            
            mAppListHolder.setVisibility(false);
            mWorkspaceThumbHolder.setVisibility(false);
            RLog.d(TAG, "WorkspaceThumbHolder setvisibility(false)", false);
            ElementAppList.this.setSidePageVisibility(false);
            RLog.d(TAG, "Left/right side panel setvisibility(false)", false);

            final TFHolder wsHolder = mElementLocator.getWorkspaceHolder();
            wsHolder.setVisibility(true);
            // The side slots stay hidden during the greeting move so only the current workspace
            // comes forward; they are shown again when it ends.
            wsHolder.getObjectInSlot(0).setVisibility(false);
            wsHolder.getObjectInSlot(2).setVisibility(false);
            wsHolder.locate(0.0f, 0.0f, PSEUDO_ZERO);

            wsHolder.move(0.0f, 0.0f, 0.0f, ANIMATION_TIME_REAL_WORKSPACE_GREETING);
            wsHolder.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                public void onEffectFinish(TFObject obj) {
                	obj.setEffectFinishListener(null);
					mReginaLauncher.set2DViewVisibility(true, null);
                	
                    if (!mLongPressedFlag) { //롱 터치식 Element 생성이 아닌 경우에만.
                        ws.convertToElementObjects(false);
                    }
                    // Cleared after every return, so one long-press skip covers one return only.
                    mLongPressedFlag = false;
                    wsHolder.getObjectInSlot(0).setVisibility(true);
                    ((RGWorkspace)wsHolder.getObjectInSlot(1)).getWorkspaceView().dispatchDisplayVisibility(true);
                    wsHolder.getObjectInSlot(2).setVisibility(true);

                    // A touch release held back while a shortcut was dragged from the list is
                    // completed here, once the workspace is back.
                    if (mReginaLauncher.getInterceptView().isPendingActionUpEvent()) {
                        mReginaLauncher.getInterceptView().finishCreateShortCutFromAppList();
                        mReginaLauncher.getInterceptView().setCreatingShortcutFromAppList(false);
                    }

                	obj.getWorld().unlock();

					RLog.d(TAG, "world unlocked", false);

					mReginaLauncher.setTouchable(true);

					mReginaLauncher.setViewMode(0);
                    // The state is set last, so animateToAppList and returnToWorkspace both refuse
                    // to run until the whole return has finished.
                    mAnimationState = ANIMATION_NONE_WORKSPACE;
                    RLog.d(TAG, "------------Returning to Workspace END-----------------", false);
                }
            });
        }
    };


    public TFObject getInternalObject() {
        return mAppListHolder;
    }


    /**
     * An object belongs to this element when the list holder's child search finds it. The
     * indicator, thumb strip and selected panel holders hang from the world, so they are not
     * found.
     */
    public boolean isOwnerOf(TFObject obj) {
        return (mAppListHolder.searchForChildObject(obj) != null);
    }


    /**
     * Consumers are the list holder and its three pages, added in the constructor.
     */
    protected boolean isObjectEventConsumer(TFObject obj) {
        if (mEventConsumerList.contains(obj)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each TF unit scrolled adds PI radians, within plus or minus PI/2, and the tilt is the limit
     * angle times the sine. For example, a 0.1 step adds 0.314, giving 25 * sin(0.314) = about
     * 7.7. Half a page or more saturates at 25, or at 40 when full leaning is ready. Both holders
     * rotate together over 100.
     */
    public void rotateHolderAngle(float scrolledInTFUnit) {
        mAccumulatedScrolledAmount += (float)(scrolledInTFUnit*Math.PI);
        if(mAccumulatedScrolledAmount > LIMIT_AMOUNT)
        {
            mAccumulatedScrolledAmount = LIMIT_AMOUNT;
        }
        else if(mAccumulatedScrolledAmount < -LIMIT_AMOUNT)
        {
            mAccumulatedScrolledAmount = -LIMIT_AMOUNT;
        }
        long duration = 100;
        float angle;
        if(mReadyForFullLeaning)
        	angle = (float)(FULL_LIMIT_ANGLE*Math.sin(mAccumulatedScrolledAmount));
        else
        	angle = (float)(HALF_LIMIT_ANGLE*Math.sin(mAccumulatedScrolledAmount));
        mAppListHolder.rotate(angle, 0, duration, 2, 2);
        mAppListHolder.setEffectFinishListener(null);
        	
        mWorkspaceThumbHolder.rotate(angle, 0, duration, 2, 2);
    }
    /**
     * Either way the accumulated amount restarts at 0. Smoothly, both holders rotate back to 0
     * over 1000, with full leaning allowed until the list holder's rotation ends; otherwise both
     * snap level and full leaning is cleared.
     */
    public void returnToOriginAngle(boolean smoothly)
    {
    	mAccumulatedScrolledAmount = 0.0f;
    	if(smoothly)
    	{
        	mReadyForFullLeaning = true;
	    	mAppListHolder.rotate(0.0f, 0.0f, 1000, 2, 2);
	    	mAppListHolder.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
	            public void onEffectFinish(TFObject obj) {
	            	mReadyForFullLeaning = false;
	            }
	    	});
	        mWorkspaceThumbHolder.rotate(0.0f, 0.0f, 1000, 2, 2);
    	}
    	else
    	{
	    	mReadyForFullLeaning = false;
	        mAppListHolder.look(0.0f, 0.0f);
	        mWorkspaceThumbHolder.look(0.0f, 0.0f);
    	}
    }
    
    /**
     * Do animate frame of app list view according to scrolling amount of input
     * 
     * @param scrollAmountInPixel [IN]
     * 			scrolled amount in pixels
     */
    public void scrollAppList(float scrollAmountInPixel) {
    	// Drags are ignored while the holder is locked, for example during a warp.
    	if(mAppListHolder.getLockStatus()) {
			return;
		}
    	destroySelectedPanel();
        // The pixel delta is negated before conversion, so the head model steps opposite to the
        // delta's sign.
        int scrollAmountInInt = (int) (-scrollAmountInPixel);
        float scrollAmountInTFUnit = RUtils.convertTo3DSize(mReginaLauncher.getApplicationContext(), scrollAmountInInt);
        // The delta and running total let a later index scroll or repositionAppList finish or undo
        // this drag.
        mLastScrolled = scrollAmountInTFUnit;
        mTotalTFUnitScrolled += scrollAmountInTFUnit;
        // Cancels any running move so the finger drives the holder directly.
        mAppListHolder.getMoveAnimation().reset();
        mAppListHolder.moveHeadModelStep(scrollAmountInTFUnit);
        if (mReginaLauncher.getReginaPref().isAppListScrollEffectOn()) {
            rotateHolderAngle(scrollAmountInTFUnit);
        }
    }


    /**
     * Do m_appList's inner target index modify
     * 
     * @param newHeadItemIndex
     */
    public void scrollAppList(int newHeadItemIndex, final TFAnimation.AnimationEventListener listener) {
	  	if(mAppListHolder.getLockStatus()) {
				Log.d("AppListDebug", "applist is locked");
          } else {
      	destroySelectedPanel();
      	mAppListHolder.getMoveAnimation().reset();
      	mAppListHolder.getMoveAnimation().setAnimationEventListener(listener);
        // With a partial drag pending, remainToMove is the rest of a page in the drag's direction,
        // with its sign then forced to match the last delta. For example, a total of 0.3 with a
        // positive last delta gives 1 - 0.3 = 0.7.
        if (0.0f < Math.abs(mTotalTFUnitScrolled)) {
            	float remainToMove;
	  		if (mTotalTFUnitScrolled > 0.0f) {
	  			remainToMove = mAppListWidth - mTotalTFUnitScrolled;
	  		} else {
	  			remainToMove = -(mAppListWidth + mTotalTFUnitScrolled);
	  		}
	  		if (mLastScrolled > 0.0f) {
	  				remainToMove = Math.abs(remainToMove);
	  		} else {
	  				remainToMove = -Math.abs(remainToMove);
				}
	  		// When the target index lies ahead of the current head in the direction of the
	  		// accumulated drag, the page finishes its move at remainToMove / MOVE_DURATION;
	  		// otherwise the list snaps to the nearest page.
	  		if( ((getCurrentAppListIndex()) - (newHeadItemIndex) < 0 && mTotalTFUnitScrolled > 0.0f) ||
	  			((getCurrentAppListIndex()) - (newHeadItemIndex) > 0 && mTotalTFUnitScrolled < 0.0f)) {
	            	mAppListHolder.getMoveAnimation().startMoveAnimation(remainToMove / MOVE_DURATION,
	                        MOVE_DURATION);
	            } else {
	                    repositionAppList();
	            }
            
            } else {
				// With no drag pending, the head moves to the new index over REPOSITION_DURATION
				// before repositionAppList runs with the zero total.
				mAppListHolder.setHeadItemIndex(newHeadItemIndex, REPOSITION_DURATION);
                    repositionAppList();
			}
			// Cleared on every unlocked path, so the next drag starts from zero.
			mTotalTFUnitScrolled = 0.0f;
        }
    }
      
    /**
     * Do m_appList's inner target index modify
     * 
     * @param newHeadItemIndex
     * @param dur
     */
    public void scrollAppList(int newHeadItemIndex, int dur, final TFAnimation.AnimationEventListener listener) {
        // This variant uses neither the pending drag total nor mLastScrolled and leaves
        // mTotalTFUnitScrolled unchanged.
        if (mAppListHolder.getLockStatus()) {
            return;
        }
        destroySelectedPanel();
        mAppListHolder.getMoveAnimation().reset();
        mAppListHolder.getMoveAnimation().setAnimationEventListener(listener);
        mAppListHolder.setHeadItemIndex(newHeadItemIndex, dur);
    }

    /**
     * 
     * Moves the app list back to the nearest page after scrolling
     * 
     */
    public void repositionAppList() {
        if (mAppListHolder.getLockStatus())return;

        	// cancel our last animation before changing it with the new one
        mAppListHolder.getMoveAnimation().reset();

        // A drag of half a page or more completes to the next page, and less springs back. With
        // width 1, a total of 0.6 moves a further 0.4, -0.7 moves -0.3, and 0.2 moves -0.2, each
        // over REPOSITION_DURATION.
        if (mAppListWidth / 2.0f <= Math.abs(mTotalTFUnitScrolled)) {
            float remainToMove;
            if (mTotalTFUnitScrolled > 0.0f) {
                remainToMove = mAppListWidth - mTotalTFUnitScrolled;
            } else {
                remainToMove = -(mAppListWidth + mTotalTFUnitScrolled);
            }
            mAppListHolder.getMoveAnimation().startMoveAnimation(remainToMove / REPOSITION_DURATION,
                    REPOSITION_DURATION);
            	} else {
			mAppListHolder.getMoveAnimation().startMoveAnimation(-mTotalTFUnitScrolled / REPOSITION_DURATION,
                    REPOSITION_DURATION);
        }

        // Reset so each drag offset is consumed only once.
        mTotalTFUnitScrolled = 0.0f;
    }


    @Override
    public Bitmap getSnapShot() {
        return null;
    }

    public void setReflectingFloor(boolean set) {
        mAddReflectingFloor = set;
    }

    public void setLongPressedFlag(boolean flag) {
        mLongPressedFlag = flag;
    }


    @Override
    public Bitmap getSnapShotOpposite() {
        return null;
    }

    TFHolder.OnObjectShiftListener mAppListShiftListener = new TFHolder.OnObjectShiftListener() {
        public void onObjectShift(int newItemIndex) {
        	RLog.d(TAG, "object shift!!, deviation is -> " + mAppListHolder.getDeviation(), false);
        	if(!mAppListIndicator.getHolder().getLockStatus()){
        		mAppListIndicator.moveIndicator(newItemIndex);
        	}
        }
    };

    /**
     * Set side pages of applist visible or invisible to show animation fluently
     * @param visibility : if visibility is true it set visible. otherwise set invisible.
     */
    private void setSidePageVisibility(boolean visibility) {
        // Changes every slot except the head; with three slots, that means the two neighbours.
        // Skipped while the holder is still null.
        if (mAppListHolder != null) {
            final int count = mAppListHolder.getSlotCount();
            final int head = mAppListHolder.getHeadSlotIndex();
            for (int i = 0; i < count; i++) {
                if (i != head) {
                    mAppListHolder.getObjectInSlot(i).setVisibility(visibility);
                    RLog.d(TAG, "slot index " + i + " object's visibility set " + visibility, false);
                }
            }
        }

    }

    @Override
    public Bitmap getSnapShot(int effectIndex) {
        return null;
    }

    
	/**
	 * At start the indicator jumps to the target. At the end the head is set to the target without
	 * animation, the holder is refreshed, this listener is removed and both holders unlock.
	 */
	TFAnimation.AnimationEventListener mWarpListener = new TFAnimation.AnimationEventListener() {
		public void onAnimationEnd(TFAnimation animation) {
			mAppListHolder.setHeadItemIndex(mLastWarpIndex, false);
			mAppListHolder.refreshHolder();
			mAppListHolder.getMoveAnimation().setAnimationEventListener(null);
			mAppListHolder.unlock();
			mAppListIndicator.getHolder().unlock();
		}
		public void onAnimationStart(TFAnimation animation) {
			mAppListIndicator.moveIndicator(mLastWarpIndex);
		}
	};
    
    /**
     * The same index does nothing, and an adjacent index uses an ordinary animated head change. A
     * farther target is loaded into the neighbouring slot in the travel direction, slot 2 forward
     * and slot 0 back, and the holder slides one page width. A jump from page 0 to 5 therefore
     * looks like a single-page move.
     */
    public void warpPage(int newIndex){
    	int signum = Integer.signum(newIndex - mAppListHolder.getHeadItemIndex());
    	if(newIndex == mAppListHolder.getHeadItemIndex()) {
			return;
		} else if(newIndex == mAppListHolder.getHeadItemIndex() - 1
        		|| newIndex == mAppListHolder.getHeadItemIndex() + 1) {
			mAppListHolder.setHeadItemIndex(newIndex, MOVE_DURATION);
        	return;
        }
		//락킹 필요
    	mAppListHolder.lock();
    	// Both holders stay locked until mWarpListener's end callback, so drags and indicator
    	// shifts are ignored in between.
    	mAppListIndicator.getHolder().lock();
		// put the target page into the side slot in the moving direction
		if (signum > 0) {
			mAppListHolder.getObjectInSlot(2).setItemIndex(newIndex);
			((TFModel) mAppListHolder.getObjectInSlot(2)).setImageResource(0, null, null);
		} else {
			mAppListHolder.getObjectInSlot(0).setItemIndex(newIndex);
			((TFModel) mAppListHolder.getObjectInSlot(0)).setImageResource(0, null, null);
		}
        mLastWarpIndex = newIndex;
        
        // cancel our last animation before changing it with the new one
        mAppListHolder.getMoveAnimation().reset();
        mAppListHolder.getMoveAnimation().setAnimationEventListener(mWarpListener);
        // Speed is one page width over MOVE_DURATION, signed by direction: a width of 1 over 200
        // gives 0.005 per time unit.
        mAppListHolder.getMoveAnimation().startMoveAnimation(signum*mAppListWidth/MOVE_DURATION, MOVE_DURATION);
    }

    /*----------------------------------------------------------------------------------------------------
     * Shortcut methods.
     * ---------------------------------------------------------------------------------------------------
     */
    public Element createShortcutFromAppList(float x, float y) {
		// ----------------------------------------------------------------
		// 1. create a shortcut
		// ----------------------------------------------------------------
    	destroySelectedPanel();
        // The intent comes from the head page at the touch point. A null intent means no app is
        // there, and null is returned.
        AppList appList = (AppList)mAppListHolder.getHeadModel();
        final Intent shortCutIntent = appList.getSelectedAppIntent(x, y);
    	Element shortcut = null;
        if (shortCutIntent != null) {
            shortcut = mElementMaker.createShortcut(shortCutIntent, false);
            shortcut.setWorkspace(mElementLocator.getCurrentWorkspace());
            ((ElementShortcut)shortcut).setDetachAppList(true);
            // ----------------------------------------------------------------
            // 2. find a possible location to place a created shortcut.
            // ----------------------------------------------------------------
            float[] location = new float[2];
            // location receives a free workspace spot and nearestLocation the icon's position,
            // where the shortcut is first located.
            float[] nearestLocation = new float[2];
            //takes appIcon position and set it to nearestLocation.
            appList.getNearestAppLocation(nearestLocation, x, y);

            // With no room, a toast is shown and the shortcut is marked failed and placed at the
            // icon but not stored. With room, the free spot becomes its initial position and it is
            // added to the database. In both cases its panel is attached directly to the world.
            if (!mElementLocator.getPossibleLocation(shortcut, location, null)) { // if we failed to place element in workspace, we create element to ...
                String toastMsg = ResourceCare.getResourceCare(mReginaLauncher).getString(R.string.toast_no_more_room);
                RUtils.showToast(mReginaLauncher,toastMsg);
                shortcut.setFailedArrange(true);
                shortcut.locate(nearestLocation[0], nearestLocation[1], 0.0f);
                final TFPanel shortCutPanel = (TFPanel)(shortcut.getObject());
                shortCutPanel.attachTo(mReginaLauncher.getWorld());
            }else{
				shortcut.setInitPos(location[0], location[1], 0.0f);
				shortcut.locate(nearestLocation[0], nearestLocation[1], 0.0f);
                final TFPanel shortCutPanel = (TFPanel)(shortcut.getObject());
                shortCutPanel.attachTo(mReginaLauncher.getWorld());
                mReginaLauncher.addElementToDatabase(shortcut);
            }
        } else {
        	RLog.d(TAG, "LastSelectedAppIntent is null", false);
        	shortcut = null;
        }
        return shortcut;
    }
}
