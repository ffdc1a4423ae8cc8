/*
 * Builds and drives the bottom control band of a 3D launcher scene. A placeholder, mBandAid,
 * carries a left app shortcut, an app-list button and a right app shortcut on its front face, and
 * delete and uninstall panels on the face reached by turning it 180 degrees about the x axis.
 * Dragging the band slides it sideways within the screen and, past a tenth of the half width,
 * scrolls the workspaces or the app list; releasing snaps it home. While an element is dragged,
 * showTrash(int) turns the band to its trash face and may undock the two app panels to the screen
 * edges, showElementStatus gives hover feedback, and showElementAction acts on the drop by
 * hit-testing 2D rectangles through contains2D. showBandAid turns the band back and docks the app
 * panels again, while the chosen left and right apps live in ReginaPreference, resolve through
 * PackageManager and reset when a package-removal broadcast names them.
 */
package com.prinedex.regina;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFCrumpleEffect;
import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFReverseEffect;
import com.prinedex.tiffany.world.TFUtils;
import com.prinedex.tiffany.world.TFWorld;

import java.util.ArrayList;
import java.util.List;

/**
 * Element whose internal object is mBandAid. All hit-testing, rotation and docking state lives in
 * the fields below and is changed from touch listeners, effect-finish callbacks and broadcast
 * receivers, so any change to one path has to keep mBandAniState, the panels' parent holders and
 * the hit rectangles consistent for the others.
 */
public class ElementWorkspaceControlBtn extends Element {

    private static final String      TAG                                = "ElementWorkspaceControlBtn";
    /**
     * Passed as the display flag to every RLog.d call in this class.
     */
    private static final boolean     DEBUG_LOG_DISPLAY                  = true;
    private ReginaLauncher           mReginaLauncher;
    private ReginaPreference         mReginaPref;

    /**
     * Codes stored in mTrashState by setTrashState and read by contains2D to pick which rectangles
     * are hit-tested. showTrash(int) takes the same codes but does not store them, so callers set
     * both.
     */
    public static final int          TRASH_STATE_NONE                   = -1;
    public static final int          TRASH_STATE_ALL                    = 0;
    public static final int          TRASH_STATE_DELETE_ONLY            = 1;
    public static final int          TRASH_STATE_DELETE_ONLY_UNDOCK_APPS = 2;
    public static final int          TRASH_STATE_UNINSTALL_ONLY         = 3;
    private int                      mTrashState;

    private static final int         FACE_INDEX_CONTROL_BTN             = 0;
    /**
     * Button image states for the switchBand*PanelImg methods. PRESS and LOCK share the value 2,
     * so a drag, which passes PRESS, takes the LOCK branch and gets the press drawables; any other
     * value falls to the default image.
     */
    public static final int          BAND_BUTTON_STATE_DEFAULT          = 0;
    public static final int          BAND_BUTTON_STATE_FOCUS            = 1;
    public static final int          BAND_BUTTON_STATE_LOCK             = 2;
    public static final int          BAND_BUTTON_STATE_PRESS            = 2;

    private static final int         FACE_INDEX_TRASH_BTN               = 1;
    /**
     * X-axis angles of mBandAid: 0 shows the front buttons, 180 shows the trash panels, which init
     * creates already turned to 180 so they face the viewer once the band has turned. ROTATE_SPEED
     * is the speed handed to rotate.
     */
    private static final int         FACE_BAND_XAXIS_ANGLE              = 0;
    private static final int         FACE_TRASH_XAXIS_ANGLE             = 180;
    private static final int         ROTATE_DURATION                    = 200;
    private static final float       ROTATE_SPEED                       = 1.2f;
    /**
     * State of the band turn. showTrash() starts only from STOP, showBandAid() does not restart
     * while ROTATE_BAND_START is set, and the turn-finish callbacks, dockLRApps and resetBandAid
     * set it back to STOP.
     */
    private static final int         BAND_ANI_STATE_STOP                = 0;
    private static final int         BAND_ANI_STATE_ROTATE_BAND_START   = 1;
    private static final int         BAND_ANI_STATE_ROTATE_TRASH_START  = 2;
    private int                      mBandAniState;

    /**
     * Hit codes returned by contains2D and handled by showElementStatus and showElementAction;
     * NOT_CONTAIN means no rectangle matched the point.
     */
    public static final int          BOUND_POSITION2D_NOT_CONTAIN       = 0;
    public static final int          BOUND_POSITION2D_DELETE_CONTAIN    = 1;
    public static final int          BOUND_POSITION2D_UNINSTALL_CONTAIN = 2;
    public static final int          BOUND_POSITION2D_DELETE_ONLY_CONTAIN = 3;
    public static final int          BOUND_POSITION2D_UNINSTALL_ONLY_CONTAIN = 4;
    public static final int          BOUND_POSITION2D_LEFT_APP_CONTAIN = 5;
    public static final int          BOUND_POSITION2D_RIGHT_APP_CONTAIN = 6;
    
    private static final String      PACKAGE_NAME_BAND_LEFT             = "com.android.contacts";
    private static final String      PACKAGE_NAME_BAND_RIGHT            = "com.android.browser";

    /**
     * Default slot actions. The left slot falls back to INTENT_ACTIOIN_BAND_LEFT with no class, so
     * whatever first resolves for that action fills it; the right slot falls back to
     * PACKAGE_NAME_BAND_RIGHT with INTENT_ACTION_BAND_RIGHT.
     */
    private static final String      INTENT_ACTIOIN_BAND_LEFT           = Intent.ACTION_CALL_BUTTON;
    private static final String      INTENT_ACTION_BAND_RIGHT           = Intent.ACTION_MAIN;

    /**
     * Speed given to move() when the app panels travel between the band and the screen edges, in
     * both undockLRApps and dockLRApps.
     */
    public static final int          LR_APPS_MOVE_SPEED                 = 130;
    /**
     * Config for every bitmap copied or composed here; icons from PackageManager are copied to
     * mutable bitmaps of this config before a panel receives them.
     */
    private static final Bitmap.Config BMP_CONFIG                       = Bitmap.Config.ARGB_8888;

    /**
     * Delay arguments for the locator's workspace scroll; WORKSPACE_MOVE_DELAY is also the delay
     * of each app-list scroll.
     */
    private static final int         WORKSPACE_MOVE_DELAY              = 50;
    private static final int         WORKSPACE_POST_DELAY              = 30;
                                                                             
    /**
     * Tilt passed as the second angle to look and rotate during both turns; init derives it from
     * the camera distance and the band's y.
     */
    private int                      mAngle;
    /**
     * Root of the control: every panel is created with it as parent, init adds it to
     * mEventConsumerList, and its x (getLocation(0)) is the band position that the drag limits and
     * scroll thresholds test.
     */
    private TFPlaceHolder            mBandAid;
    /**
     * Home position. x is 0; y lies below the screen centre by half the available height minus the
     * bottom margin, converted to 3D.
     */
    private float                    mInitXPos;
    private float                    mInitYPos;
    /**
     * Horizontal travel limits: half the available screen width converted to 3D, and its negative.
     * Example: 720 px available gives the 3D size of 360 px as mMaxXPos.
     */
    private float                    mMaxXPos;
    private float                    mMinXPos;
    /**
     * One tenth of each limit. scrollWorkspace and scrollAppList start a page scroll when band x
     * plus the drag passes them. Example: mMaxXPos 4.0 gives thresholds 0.4 and -0.4.
     */
    private float                    mScrollRightThreshold;
    private float                    mScrollLeftThreshold;
    private float					 mLRAppsPanelZoomPos;
    public static final float        BAND_AID_INIT_XPOS                 = 0;
    /**
     * Distance from the band centre to the outer edge of the left button: left width plus half the
     * apps width, in 3D. Drags keep band x plus or minus this inside the limits, on both sides.
     * Example: widths of 100 and 104 px give the 3D size of 152 px.
     */
    private float                    mPanelsHalfWidth;

    /**
     * Trash panels on the back face. Delete and uninstall sit side by side for the split mode; the
     * wider delete-only and uninstall-only panels sit centred for the single modes. All start
     * hidden and showTrash(int) reveals the matching ones.
     */
    private TFPanel                  mDeletePanel;
    private TFPanel                  mDeleteOnlyPanel;
    /**
     * Front-face panels. The left and right backgrounds and the centre button take touches; the
     * two app panels show the slots' icons and are the only ones detached from mBandAid, by
     * undockLRApps.
     */
    private TFPanel                  mLeftAppPanel;
    private TFPanel                  mBandLeftBgPanel;
    private TFPanel                  mBandAppsPanel;
    private TFPanel                  mBandRightBgPanel;
    private TFPanel                  mRightAppPanel;
    private TFPanel                  mUninstallPanel;
    private TFPanel                  mUninstallOnlyPanel;
    /**
     * Focus last drawn on each trash panel. switch*PanelImg decodes and replaces an image only
     * when the requested focus differs from this, so repeated hover calls cost nothing.
     */
    private boolean                  mIsFocusDelete;
    private boolean                  mIsFocusDeleteOnly;
    private boolean                  mIsFocusUninstall;
    private boolean                  mIsFocusUninstallOnly;
    private ResourceCare             mRC;
    /**
     * Docked sizes of the app panels, saved at creation and restored on dock or reset after
     * undockLRApps enlarged them by 1.2.
     */
    private float                    mInitLeftApp3DWidth;
    private float                    mInitLeftApp3DHeight;
    private float                    mInitRightApp3DWidth;
    private float                    mInitRightApp3DHeight;

    /**
     * Set on the locator for each workspace scroll that scrollWorkspace starts, and removed by
     * itself when that animation ends.
     */
    private WorkspaceScrollAniListener mScrollAniListener;
    /**
     * Receivers and filters registered with the launcher in the constructor; the getters return
     * the receivers.
     */
    private UninstallBroadcastReceiver mUninstallBroadcastReceiver;
    private IntentFilter             mUninstallIntentFilter;
    private UpdateBroadcastReceiver  mUpdateBroadcastReceiver;
    private IntentFilter             mUpdateIntentFilter;
    private SDStorageBroadcastReceiver mSDStorageBroadcastReceiver;
    private IntentFilter             mSDIntentFilter;

    /**
     * Screen-space hit rectangles of the trash panels, computed in init from getX(), getY() and
     * the composed bitmap sizes.
     */
    private Rect                     mDeleteBound;
    private Rect                     mUninstallBound;
    private Rect                     mDeleteOnlyBound;
    private Rect                     mUninstallOnlyBound;
    /**
     * Strip from half a band height above the band's home y down to the bottom of the screen,
     * across the full width; filled by initBandAidAreaBound.
     */
    private Rect                     mBandAidAreaBound;

    /**
     * Shows and clears the hover messages keyed by the hit codes.
     */
    private PanelTrashMessage        mTrashMessage;

    /**
     * Hit rectangles of the undocked app panels. Each is set when its undock move finishes and
     * emptied on dock or reset, so contains2D cannot match an app while it sits on the band.
     */
    private Rect                     mLeftAppBound;
    private Rect                     mRightAppBound;
    /**
     * Resolved activity and launch intent of each slot. A null ResolveInfo means nothing resolved,
     * and the panel then shows the platform default icon.
     */
    private ResolveInfo              mRightAppRI;
    private Intent                   mRightAppIntent;
    private ResolveInfo              mLeftAppRI;
    private Intent                   mLeftAppIntent;
    /**
     * Local x of each app panel on the band, where docking and resetting put it back.
     */
    private float                    mInitLeftAppPanel3DPosX;
	private float                    mInitRightAppPanel3DPosX;
    /**
     * Element and workspace of the last drop, recorded by showElementAction so that removal can
     * run later, from the crumple effect's finish callback or a slot replacement.
     */
    private Element                  mRemovedElement;
    private RGWorkspace              mRemovedWs;

    /**
     * Finish callback installed by showBandAid on mBandAid. It completes the band turn only if the
     * band's x-axis angle has returned to 0; other finishes are logged and ignored, apart from
     * releasing the world lock that showBandAid took.
     */
    public TFWorld.OnEffectFinishListener mShowBandAidFinisheListener     = new TFWorld.OnEffectFinishListener() {
                                                                        @Override
                                                                        public void onEffectFinish(TFObject modelObj) {
                                                                            RLog.d(
                                                                                    TAG,
                                                                                    "[showBandAid] CALL showBandAidEffectFinish()",
                                                                                    DEBUG_LOG_DISPLAY);
                                                                            float angle = mBandAid
                                                                                    .getAngle(0);
                                                                            if (angle == 0) {
                                                                                mBandAniState = BAND_ANI_STATE_STOP;
                                                                                // Release the band lock from showTrash(int), square
                                                                                // the band to the viewer with no tilt, then start
                                                                                // the animated dock of the app panels.
                                                                                modelObj
                                                                                        .unlock();
                                                                                mBandAid
                                                                                        .look(0,
                                                                                                0);
                                                                                dockLRApps();
                                                                                int workspaceIndex = mReginaLauncher
                                                                                        .getElementLocator()
                                                                                        .getCurrentWorkspaceIndex();
                                                                                // Hands the current workspace index to the intercept
                                                                                // view once the band is back on its front face.
                                                                                mReginaLauncher
                                                                                        .getInterceptView()
                                                                                        .convertToElementObjectAllWorkspace(
                                                                                                workspaceIndex,
                                                                                                null);
                                                                                
                                                                                // Detaches itself so later effects on mBandAid do
                                                                                // not rerun the docking.
                                                                                mBandAid.setEffectFinishListener(null);
                                                                            } else {
                                                                                RLog.d(
                                                                                        TAG,
                                                                                        "[showBandAid] CALL showBandAidEffectFinish() BUT Not execute",
                                                                                        DEBUG_LOG_DISPLAY);
                                                                            }
                                                                            
                                                                            // Runs in both branches so the world lock that
                                                                            // showBandAid took is always released by this
                                                                            // callback.
                                                                            mReginaLauncher.getWorld().unlock();
                                                                        }
                                                                    };

    /**
     * Passed with every app-list scroll. It locks the app list object while a page moves; at the
     * end it unlocks it, sets the scroll state OFF and re-checks with the band x, so a band still
     * held past a threshold scrolls another page.
     */
    private TFAnimation.AnimationEventListener mAppListAnimationEventListener = new TFAnimation.AnimationEventListener() {
                                                                                  @Override
                                                                                  public void onAnimationStart(
                                                                                          TFAnimation object) {
                                                                                      mReginaLauncher
                                                                                              .getElementAppList()
                                                                                              .getInternalObject()
                                                                                              .lock();
                                                                                  }

                                                                                  @Override
                                                                                  public void onAnimationEnd(
                                                                                          TFAnimation object) {
                                                                                      // unlock effects + events
                                                                                      ElementLocator locator = mReginaLauncher.getElementLocator();
                                                                                      mReginaLauncher
                                                                                              .getElementAppList()
                                                                                              .getInternalObject()
                                                                                              .unlock();
                                                                                      // Must be OFF before scrollAppList below, which
                                                                                      // starts a new scroll only from the OFF state.
                                                                                      locator.setScrollState(ElementLocator.SCROLL_STATE_OFF);
                                                                                      
                                                                                      // The band x stands in for the drag amount. Example:
                                                                                      // x 0.3 against a threshold of 0.4 gives 0.3 + 0.3 =
                                                                                      // 0.6, so scrolling continues; once a release has
                                                                                      // moved the band to x 0, neither branch fires.
                                                                                      float posX = mBandAid.getLocation(0);
                                                                                      scrollAppList(posX);
                                                                                  }
                                                                              };

    /**
     * Order matters: the preferences are read before initBandAidApps resolves the slot apps,
     * mInitYPos is set before init places the band, and init needs the resolved apps for the
     * icons.
     */
    public ElementWorkspaceControlBtn(ReginaLauncher reginaLauncher) {
        setEnableLongClick(false);
        mContext = reginaLauncher;
        mReginaLauncher = reginaLauncher;
        mReginaPref = mReginaLauncher.getReginaPref();
        mDeleteBound = new Rect();
        mUninstallBound = new Rect();
        mDeleteOnlyBound = new Rect();
        mUninstallOnlyBound = new Rect();
        mBandAidAreaBound = new Rect();
        mLeftAppBound = new Rect();
        mRightAppBound = new Rect();
        mTrashMessage = new PanelTrashMessage(mContext);
        mRC = ResourceCare.getResourceCare(mReginaLauncher);

        mBandAid = new TFPlaceHolder();
        mBandAid.mDescription = "[ElementWorspaceControlBtn]WorkspaceCtrl Pad";
        mInitXPos = BAND_AID_INIT_XPOS;
        // Negative, so the band sits below the screen centre. Example: 1200 px available height
        // and a 60 px bottom margin give the 3D size of 540 px below centre.
        mInitYPos = -RUtils.convertTo3DSize(mReginaLauncher,
                RUtils.getScreenHeightAvailable(mReginaLauncher) / 2
                        - mRC.getDimensionI(R.dimen.band_bottom_margin));
        mMaxXPos = RUtils.convertTo3DSize(mReginaLauncher,
                RUtils.getScreenWidthAvailable(mReginaLauncher) / 2);
        mMinXPos = -mMaxXPos;
        mScrollRightThreshold = mMaxXPos / 10;
        mScrollLeftThreshold = mMinXPos / 10;
        mLRAppsPanelZoomPos = mRC.getDimensionD(R.dimen.element_zoom_z);
        mPanelsHalfWidth = RUtils.convertTo3DSize(mReginaLauncher,
                mRC.getDimensionI(R.dimen.band_left_width)
                        + mRC.getDimensionI(R.dimen.band_apps_width) / 2);
        mScrollAniListener = new WorkspaceScrollAniListener();

        // package removed
        mUninstallBroadcastReceiver = new UninstallBroadcastReceiver();
        // Removal broadcasts carry a package: data URI, so the filter must declare the package
        // scheme to match them.
        mUninstallIntentFilter = new IntentFilter();
        mUninstallIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        mUninstallIntentFilter.addDataScheme("package");
        mReginaLauncher.registerReceiver(mUninstallBroadcastReceiver, mUninstallIntentFilter);

        // package replaced
        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        mUpdateIntentFilter = new IntentFilter();
        mUpdateIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        mUpdateIntentFilter.addDataScheme("package");
        mReginaLauncher.registerReceiver(mUpdateBroadcastReceiver, mUpdateIntentFilter);

        // external applications (SD card)
        mSDStorageBroadcastReceiver = new SDStorageBroadcastReceiver();
        mSDIntentFilter = new IntentFilter();
        // No data scheme on this filter; the external-application broadcasts carry their package
        // lists in extras rather than in a data URI.
        mSDIntentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        mSDIntentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mReginaLauncher.registerReceiver(mSDStorageBroadcastReceiver, mSDIntentFilter);

        // No trash mode yet, so contains2D uses its default branch until setTrashState is called.
        mTrashState = TRASH_STATE_NONE;
        // Must run before init(), which reads mLeftAppRI and mRightAppRI to choose the icons.
        initBandAidApps();
        init();
    }

    /**
     * Moves the band by the horizontal drag, converted to 3D, only when its outer edge stays
     * inside [mMinXPos, mMaxXPos]; the workspace scroll check runs whether or not the band moved.
     * Example: max 4.0, half width 1.5, x 2.3 and a drag of 0.3 give 4.1, so the band stays put
     * yet scrollWorkspace still sees +0.3. Vertical values and touchNum are not used, and the
     * result is always true.
     */
    private boolean onTouchDragListener(float startX, float startY,
            float endX, float endY, int touchNum) {
        // move
        float move2DPosX = endX - startX;
        float move3DPosX = RUtils.convertTo3DSize(mReginaLauncher, move2DPosX);
        float[] bandAid3DPos_XYZ = new float[3];
        mBandAid.getLocation(bandAid3DPos_XYZ);
        // A zero drag takes the leftward branch and relocates the band to its own position.
        if (move3DPosX > 0) {
            if (bandAid3DPos_XYZ[0] + Math.abs(move3DPosX) + mPanelsHalfWidth <= mMaxXPos) {
                mBandAid.locate(bandAid3DPos_XYZ[0] + Math.abs(move3DPosX),
                        bandAid3DPos_XYZ[1], bandAid3DPos_XYZ[2]);
            }
        } else {
            if (bandAid3DPos_XYZ[0] - Math.abs(move3DPosX) - mPanelsHalfWidth >= mMinXPos) {
                mBandAid.locate(bandAid3DPos_XYZ[0] - Math.abs(move3DPosX),
                        bandAid3DPos_XYZ[1], bandAid3DPos_XYZ[2]);
            }
        }
        // Passes the drag amount, not the new position; scrollWorkspace adds the band x itself.
        scrollWorkspace(move3DPosX);
        return true;
    }

    /**
     * Same clamped move as onTouchDragListener, but the drag goes to scrollAppList instead of
     * scrollWorkspace; always returns true.
     */
    private boolean onAppListTouchDragListener(float startX, float startY, float endX, float endY,
            int touchNum) {
        // move
        float move2DPosX = endX - startX;
        float move3DPosX = RUtils.convertTo3DSize(mReginaLauncher, move2DPosX);
        float[] bandAid3DPos_XYZ = new float[3];
        mBandAid.getLocation(bandAid3DPos_XYZ);
        if (move3DPosX > 0) {
            if (bandAid3DPos_XYZ[0] + Math.abs(move3DPosX) + mPanelsHalfWidth <= mMaxXPos) {
                mBandAid.locate(bandAid3DPos_XYZ[0] + Math.abs(move3DPosX),
                        bandAid3DPos_XYZ[1], bandAid3DPos_XYZ[2]);
            }
        } else {
            if (bandAid3DPos_XYZ[0] - Math.abs(move3DPosX) - mPanelsHalfWidth >= mMinXPos) {
                mBandAid.locate(bandAid3DPos_XYZ[0] - Math.abs(move3DPosX),
                        bandAid3DPos_XYZ[1], bandAid3DPos_XYZ[2]);
            }
        }
        scrollAppList(move3DPosX);
        return true;
    }

    /**
     * Touch handler of the centre button. Drags on face 1 are consumed with no movement; in view
     * mode 6 or 0 a drag moves the band and scrolls workspaces, in view mode 4 it scrolls the app
     * list, and in any other mode it is consumed without moving.
     */
    private class BandAidAppsOnTouchListener implements TFModel.OnTouchListener {

    /**
     * Shows the focus image on contact and returns false.
     */
    public boolean onTouchDown(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Put down
            switchBandAppsPanelImg(BAND_BUTTON_STATE_FOCUS);
            return false;
        }

    public boolean onTouchDrag(TFModel modelObj, int faceIndex,
                float beginHitX, float beginHitY, float endHitX, float endHitY,
                int touchNum) {
            boolean touchProcessed = true;

            if (1 == faceIndex) {
                touchProcessed = true;

            } else if ((mReginaLauncher.getViewMode() == 6 || mReginaLauncher
                    .getViewMode() == 0)) {
                // The press image is set again on every drag step while the band moves.
                switchBandAppsPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onTouchDragListener(beginHitX, beginHitY,
                        endHitX, endHitY, touchNum);

            } else if ((mReginaLauncher.getViewMode() == 4)) {
                switchBandAppsPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onAppListTouchDragListener(beginHitX,
                        beginHitY, endHitX, endHitY, touchNum);
            }

            return touchProcessed;
        }

    /**
     * Restores the button and snaps the band home only while the band shows its front face (angle
     * 0); during or after a turn to the trash face the release changes nothing. Moving the band to
     * x 0 also ends repeated scrolling, because the scroll-end listeners test the band's x.
     */
    public boolean onTouchUp(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Band aid to center position
            if (mBandAid.getAngle(0) == 0) {
                switchBandAppsPanelImg(BAND_BUTTON_STATE_DEFAULT);
                mBandAid.move(0, mInitYPos, 0, 0.01f);
            	// Only the centre button unlocks a locked world on release; the side buttons do
            	// not.
            	if(mReginaLauncher.getWorld().isLocked()){
            		mReginaLauncher.getWorld().unlock();
            	}
            }
            return false;
        }

    /**
     * A tap in view mode 0 or 4 toggles the app list through appListTransition and resets this
     * button, whose image set switchBandAppsPanelImg picks from isInAppList. Always returns true.
     */
    public boolean onSelected(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            if ((mReginaLauncher.getViewMode() == 0 || mReginaLauncher
                    .getViewMode() == 4)) {
            	mReginaLauncher.appListTransition();
                switchBandAppsPanelImg(BAND_BUTTON_STATE_DEFAULT); // set default bandbt image
            }
            return true;
        }

    /**
     * Long presses do nothing on any band button; all three handlers return false.
     */
    public boolean onLongPressdown(TFModel modelObj,
                int faceIndex, float hitX, float hitY) {
            return false;
        }
    };
    
    /**
     * Touch handler shared by the left background and the left app panel. Drag and release follow
     * the centre button's paths, but a tap launches the left slot's intent instead of toggling the
     * app list.
     */
    private class BandAidLeftOnTouchListener implements TFModel.OnTouchListener {

        public boolean onTouchDown(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Put down
            switchBandLeftPanelImg(BAND_BUTTON_STATE_FOCUS);
            return false;
        }

    public boolean onTouchDrag(TFModel modelObj, int faceIndex,
                float beginHitX, float beginHitY, float endHitX, float endHitY,
                int touchNum) {
            boolean touchProcessed = true;

            if (1 == faceIndex) {
                touchProcessed = true;

            } else if ((mReginaLauncher.getViewMode() == 6 || mReginaLauncher
                    .getViewMode() == 0)) {
                switchBandLeftPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onTouchDragListener(beginHitX, beginHitY,
                        endHitX, endHitY, touchNum);

            } else if ((mReginaLauncher.getViewMode() == 4)) {
                switchBandLeftPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onAppListTouchDragListener(beginHitX,
                        beginHitY, endHitX, endHitY, touchNum);
            }

            return touchProcessed;
        }

    /**
     * Snaps the band home on release while it shows its front face, without touching the world
     * lock.
     */
    public boolean onTouchUp(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Band aid to center position
            if (mBandAid.getAngle(0) == 0) {
                switchBandLeftPanelImg(BAND_BUTTON_STATE_DEFAULT);
                mBandAid.move(0, mInitYPos, 0, 0.01f);
            }
            return false;
        }

    /**
     * Launches mLeftAppIntent in view mode 0 or 4. The component is logged only when setAppIntent
     * could set one, which needs both a package and a class.
     */
    public boolean onSelected(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            if ((mReginaLauncher.getViewMode() == 0 || mReginaLauncher
                    .getViewMode() == 4)) {
            	mReginaLauncher.startActivitySafely(mLeftAppIntent);
            	// log
            	RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] LeftApp >>>>>>>>>>>>>>>>>", DEBUG_LOG_DISPLAY);
            	if(mLeftAppIntent.getComponent() != null){
            		RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] PackageName=" +mLeftAppIntent.getComponent().getPackageName(), DEBUG_LOG_DISPLAY);
            		RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] ClassName=" +mLeftAppIntent.getComponent().getClassName(), DEBUG_LOG_DISPLAY);
            	}            }
            return true;
        }

    public boolean onLongPressdown(TFModel modelObj,
                int faceIndex, float hitX, float hitY) {
            return false;
        }
    };

    /**
     * Right-side counterpart, shared by the right background and the right app panel; its tap
     * launches mRightAppIntent.
     */
    private class BandAidRightOnTouchListener implements TFModel.OnTouchListener {

    public boolean onTouchDown(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Put down
            switchBandRightPanelImg(BAND_BUTTON_STATE_FOCUS);
            return false;
        }

    public boolean onTouchDrag(TFModel modelObj, int faceIndex,
                float beginHitX, float beginHitY, float endHitX, float endHitY,
                int touchNum) {
            boolean touchProcessed = true;

            if (1 == faceIndex) {
                touchProcessed = true;

            } else if ((mReginaLauncher.getViewMode() == 6 || mReginaLauncher
                    .getViewMode() == 0)) {
                switchBandRightPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onTouchDragListener(beginHitX, beginHitY,
                        endHitX, endHitY, touchNum);

            } else if ((mReginaLauncher.getViewMode() == 4)) {
                switchBandRightPanelImg(BAND_BUTTON_STATE_PRESS);
                touchProcessed = onAppListTouchDragListener(beginHitX,
                        beginHitY, endHitX, endHitY, touchNum);
            }

            return touchProcessed;
        }

    public boolean onTouchUp(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            // Band aid to center position
            if (mBandAid.getAngle(0) == 0) {
                switchBandRightPanelImg(BAND_BUTTON_STATE_DEFAULT);
                mBandAid.move(0, mInitYPos, 0, 0.01f);
            }
            return false;
        }

    public boolean onSelected(TFModel modelObj, int faceIndex, float hitX,
                float hitY) {
            if ((mReginaLauncher.getViewMode() == 0 || mReginaLauncher
                    .getViewMode() == 4)) {
            	// log
            	RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] RightApp >>>>>>>>>>>>>>>>>", DEBUG_LOG_DISPLAY);
            	// The component is null when setAppIntent found no class and no resolved activity
            	// to supply one.
            	if(mRightAppIntent.getComponent() != null){
            		RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] PackageName=" +mRightAppIntent.getComponent().getPackageName(), DEBUG_LOG_DISPLAY);
            		RLog.d(TAG,"[BandAidLeftOnTouchListener.onSelected()] ClassName=" +mRightAppIntent.getComponent().getClassName(), DEBUG_LOG_DISPLAY);
            	}
                mReginaLauncher.startActivitySafely(mRightAppIntent);
            }
            return true;
        }

    public boolean onLongPressdown(TFModel modelObj,
                int faceIndex, float hitX, float hitY) {
            return false;
        }
    };

    /**
     * Return the receivers that the constructor registered with the launcher.
     */
    public BroadcastReceiver getUninstallBroadcastReceiver() {
        return mUninstallBroadcastReceiver;
    }

    public BroadcastReceiver getUpdateBroadcastReceiver() {
        return mUpdateBroadcastReceiver;
    }

    public BroadcastReceiver getSDStorageBroadcastReceiver() {
        return mSDStorageBroadcastReceiver;
    }

    /**
     * Clears every trash message, puts the band fully back into its idle front-facing state
     * through resetBandAid, and unlocks the world if it is still locked.
     */
    public void resetAni() {
        mTrashMessage.resetAllTrashMsg();
        resetBandAid();
        if (mReginaLauncher.getWorld().isLocked()) {
            mReginaLauncher.getWorld().unlock();
        }
    }

    /**
     * Fills slots that had no resolved app once external applications become available again. Only
     * the AVAILABLE action leads to any change; UNAVAILABLE is received but not handled.
     */
    private class SDStorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                /*
                 * If the left SD App is not present,
                 * 1. Get preference.
                 * 2. Get resolveinfo.
                 */
                if (mLeftAppRI == null) {
                    // A slot is retried only when it is unresolved and a package was saved for it;
                    // a newly resolved app gets its icon on the panel.
                    if(mReginaPref.getWorkspaceLeftAppPackageName() != null) {
                        String intentAction = mReginaPref.getWorkspaceLeftAppIntentAction();
                        String packageName = mReginaPref.getWorkspaceLeftAppPackageName();
                        String className = mReginaPref.getWorkspaceLeftAppClassName();
                        mLeftAppRI = getResolveInfo(packageName, className, intentAction);
                        if(mLeftAppRI != null) {
                            // The icon drawable is cast to BitmapDrawable, so this path assumes
                            // the app's icon is one; its bitmap is copied into a mutable ARGB
                            // bitmap before the panel takes it.
                            Bitmap icon = ((BitmapDrawable)mLeftAppRI.loadIcon(
                                    mReginaLauncher.getPackageManager())).getBitmap().copy(BMP_CONFIG, true);
                            mLeftAppPanel.setImageResource(0, icon);
                        }
                    }
                }
                // Same retry for the right slot.
                if(mRightAppRI == null) {
                    if(mReginaPref.getWorkspaceRightAppPackageName() != null) {
                        String intentAction = mReginaPref.getWorkspaceRightAppIntentAction();
                        String packageName = mReginaPref.getWorkspaceRightAppPackageName();
                        String className = mReginaPref.getWorkspaceRightAppClassName();
                        mRightAppRI = getResolveInfo(packageName, className, intentAction);
                        if(mRightAppRI != null) {
                            Bitmap icon = ((BitmapDrawable)mRightAppRI.loadIcon(
                                    mReginaLauncher.getPackageManager())).getBitmap().copy(BMP_CONFIG, true);
                            mRightAppPanel.setImageResource(0, icon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles package removal. A removal flagged EXTRA_REPLACING belongs to an update and is
     * ignored; otherwise every element of that package is removed from workspace types 0 and 1 and
     * any band slot holding the package is reset to its default.
     */
    private class UninstallBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RLog.d(TAG,
                    "[UninstallBroadcastReceiver.onReceive()] <<<<<<<<<<<<<<<<<<<<<<<",
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[UninstallBroadcastReceiver.onReceive()] intent.getAction()="
                            + intent.getAction(), DEBUG_LOG_DISPLAY);
            boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            RLog.d(TAG,
                    "[UninstallBroadcastReceiver.onReceive()] isReplace=" + isReplace,
                    DEBUG_LOG_DISPLAY);
            if(!isReplace) {
                // The data URI reads package:<name>, so its scheme-specific part is the bare
                // package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                RLog.d(TAG,
                        "[UninstallBroadcastReceiver.onReceive()] packageName=" + packageName,
                        DEBUG_LOG_DISPLAY);

                // remove from workspace
                removeElementInWorkspaces(0, packageName);
                removeElementInWorkspaces(1, packageName);
                // remove from left, right apps
                removeInApps(packageName);
            }
        }
    }

    /**
     * Logs replaced packages only; no state changes here.
     */
    private class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RLog.d(TAG,
                    "[UpdateBroadcastReceiver.onReceive()] <<<<<<<<<<<<<<<<<<<<<<<",
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[UpdateBroadcastReceiver.onReceive()] intent.getDataString()="
                            + intent.getDataString(), DEBUG_LOG_DISPLAY);
        }
    }


    /**
     * Loads both slot definitions from preferences. A slot missing its package or its action has
     * all three keys cleared and is given its default action with no class; the right slot also
     * gets PACKAGE_NAME_BAND_RIGHT. setAppIntent then resolves each slot and fills its new launch
     * intent.
     */
    private void initBandAidApps() {
        String leftIntentAction = mReginaPref.getWorkspaceLeftAppIntentAction();
        String leftPackageName = mReginaPref.getWorkspaceLeftAppPackageName();
        String leftClassName = mReginaPref.getWorkspaceLeftAppClassName();
        RLog.d(TAG, "[initBandAidApps()]===> leftInfo="+leftPackageName+", "+leftClassName, DEBUG_LOG_DISPLAY);

        // Example: no saved left app gives INTENT_ACTIOIN_BAND_LEFT with a null package and class,
        // so setAppIntent takes the first default handler of that action and builds the component
        // from it.
        if (leftPackageName == null || leftIntentAction == null) {
            leftIntentAction = INTENT_ACTIOIN_BAND_LEFT;
            leftClassName = null;

            // Clearing all three keys keeps the stored slot consistent when only one of them was
            // missing.
            mReginaPref.setWorkspaceLeftAppIntentAction(null);
            mReginaPref.setWorkspaceLeftAppPackageName(null);
            mReginaPref.setWorkspaceLeftAppClassName(null);
            mReginaPref.commitPref();
        }

        // A fresh intent each start; setAppIntent writes its action, category, flags and
        // component.
        mLeftAppIntent= new Intent();
        mLeftAppRI = setAppIntent(leftPackageName, leftClassName, leftIntentAction, mLeftAppIntent);

        String rightIntentAction = mReginaPref.getWorkspaceRightAppIntentAction();
        String rightPackageName = mReginaPref.getWorkspaceRightAppPackageName();
        String rightClassName = mReginaPref.getWorkspaceRightAppClassName();
        RLog.d(TAG, "[initBandAidApps()]===> rightInfo="+rightPackageName+", "+rightClassName, DEBUG_LOG_DISPLAY);

        if (rightPackageName == null || rightIntentAction == null) {
            rightPackageName = PACKAGE_NAME_BAND_RIGHT;
            rightIntentAction = INTENT_ACTION_BAND_RIGHT;
            rightClassName = null;

            mReginaPref.setWorkspaceRightAppIntentAction(null);
            mReginaPref.setWorkspaceRightAppPackageName(null);
            mReginaPref.setWorkspaceRightAppClassName(null);
            mReginaPref.commitPref();
        }
        
        mRightAppIntent= new Intent();
        mRightAppRI = setAppIntent(rightPackageName, rightClassName, rightIntentAction, mRightAppIntent);
    }

    /**
     * Clears the saved left slot and resolves the call-button action with no package into the
     * existing mLeftAppIntent, the same default initBandAidApps uses.
     */
    private void resetLeftAppIntent(){
        mReginaPref
                .setWorkspaceLeftAppIntentAction(null);
        mReginaPref.setWorkspaceLeftAppPackageName(null);
        mReginaPref.setWorkspaceLeftAppClassName(null);
        mReginaPref.commitPref();

        // resolveinfo
        mLeftAppRI = setAppIntent(null, null, Intent.ACTION_CALL_BUTTON, mLeftAppIntent);
    }
    
    /**
     * Puts the left slot back to its default and refreshes its icon, using the platform default
     * icon when nothing resolves. The bitmap is recycled only when setImageResource returns true.
     */
    private void resetLeftApp(){
        // re-set intent
        resetLeftAppIntent();
        
        // icon
        Bitmap icon;
        if(mLeftAppRI != null) {
            icon = ((BitmapDrawable) mLeftAppRI.loadIcon(mReginaLauncher.getPackageManager())).getBitmap()
                    .copy(BMP_CONFIG, true);
        } else {
            icon = RUtils.convertDrawableToBitmap(RUtils.getDefaultIcon(mReginaLauncher));
        }
        if(mLeftAppPanel.setImageResource(0, icon)) {
            icon.recycle();
        }
    }
    
    /**
     * Right-slot counterpart of resetLeftAppIntent, resolving PACKAGE_NAME_BAND_RIGHT with
     * INTENT_ACTION_BAND_RIGHT into mRightAppIntent.
     */
    private void resetRightAppIntent(){
        mReginaPref
                .setWorkspaceRightAppIntentAction(null);
        mReginaPref.setWorkspaceRightAppPackageName(null);
        mReginaPref.setWorkspaceRightAppClassName(null);
        
        mReginaPref.commitPref();
        
        // resolveinfo
        mRightAppRI = setAppIntent(PACKAGE_NAME_BAND_RIGHT, null, INTENT_ACTION_BAND_RIGHT, mRightAppIntent);
    }
    
    /**
     * Right-slot counterpart of resetLeftApp, with the same icon fallback and recycling rule.
     */
    private void resetRightApp(){
        // re-set intent
        resetRightAppIntent();
        
        // icon
        Bitmap icon;
        if(mRightAppRI != null) {
            icon = ((BitmapDrawable) mRightAppRI.loadIcon(mReginaLauncher.getPackageManager())).getBitmap()
                    .copy(BMP_CONFIG, true);            
        } else {
            icon = RUtils.convertDrawableToBitmap(RUtils.getDefaultIcon(mReginaLauncher));
        }
        if(mRightAppPanel.setImageResource(0, icon)) {
            icon.recycle();
        }
    }
    
    /**
     * Stores one of the TRASH_STATE_* codes; contains2D reads it on every hit test.
     */
    public void setTrashState(int trashState) {
        mTrashState = trashState;
    }

    /**
     * Returns true for a null element or an element without a package path; otherwise returns
     * whether that path contains "/system".
     */
    public boolean isUninstallableElement(Element element) {
        boolean isUninstallableElement = true;
        if (element != null) {
            String packagePath = element.getPackagePath();
            if (packagePath != null) {
                isUninstallableElement = packagePath.contains("/system");
            }
        }
        return isUninstallableElement;
    }

    /**
     * Logs each ResolveInfo's package, activity name, icon fields and source directory, one entry
     * per index.
     */
    private void dumpList(List<ResolveInfo> list) {
        RLog.d(TAG,
                "[dumpList() LIST SIZE=" + list.size()+  "] START OF DUMP<><><><><><><><><><><><><><><><><><><><><><><><><><><>",
                DEBUG_LOG_DISPLAY);
        for (int i = 0; i < list.size(); ++i) {
            ResolveInfo ri = list.get(i);
            RLog.d(TAG,
                    "[rowan] i=" + i + "--------------------------------------------------",
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[rowan] i=" + i + ", ri.activityInfo.packageName=" + ri.activityInfo.packageName,
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[rowan] i=" + i + ", ri.activityInfo.name=" + ri.activityInfo.name,
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[rowan] i=" + i + ", ri.icon=" + ri.icon, DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[rowan] i=" + i + ", ri.activityInfo.applicationInfo.sourceDir=" + ri.activityInfo.applicationInfo.sourceDir,
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG,
                    "[rowan] i=" + i + ", ri.getIconResource()=" + ri.getIconResource(),
                    DEBUG_LOG_DISPLAY);
        }
    }

    public TFPanel getDeletePanel() {
        return mDeletePanel;
    }

    public TFPanel getUninstallPanel() {
        return mUninstallPanel;
    }

    public TFPanel getBandLeftBgPanel() {
        return mBandLeftBgPanel;
    }

    public TFPanel getBandLeftAppPanel() {
        return mLeftAppPanel;
    }

    public TFPanel getBandAppsPanel() {
        return mBandAppsPanel;
    }

    public TFPanel getBandRightBgPanel() {
        return mBandRightBgPanel;
    }

    public TFPanel getBandRightAppPanel() {
        return mRightAppPanel;
    }

    public Rect getDeleteBound() {
        return mDeleteBound;
    }

    /**
     * Maps a screen point to a BOUND_POSITION2D code under the current trash state. Later checks
     * overwrite earlier ones, so where rectangles overlap the right app wins over the left app,
     * which wins over the trash panels. App rectangles stay empty while the apps are docked, and
     * Rect.contains never matches an empty rectangle, so those checks only count after an undock.
     */
    public int contains2D(int touchPos2DX, int touchPos2DY) {
        int conatinedPositionNum = BOUND_POSITION2D_NOT_CONTAIN;

        switch (mTrashState) {
        case ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY:
        case ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS:
            if (mDeleteOnlyBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_ONLY_CONTAIN;
            }
            if (mLeftAppBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_LEFT_APP_CONTAIN;
            }
            if (mRightAppBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_RIGHT_APP_CONTAIN;
            }
            break;
        // Uninstall-only tests the delete-only rectangle. Both rectangles are centred on getX()
        // and getY() and sized by bitmaps composed on the same background, so they are equal; no
        // app rectangles are tested in this state.
        case ElementWorkspaceControlBtn.TRASH_STATE_UNINSTALL_ONLY:
            if (mDeleteOnlyBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_ONLY_CONTAIN;
            }
            break;
        // TRASH_STATE_ALL, TRASH_STATE_NONE and any other value use the split delete and uninstall
        // rectangles plus the app rectangles.
        default:
            if (mDeleteBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN;
            }
            if (mUninstallBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN;
            }
            if (mLeftAppBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_LEFT_APP_CONTAIN;
            }
            if (mRightAppBound.contains(touchPos2DX, touchPos2DY)) {
                conatinedPositionNum = ElementWorkspaceControlBtn.BOUND_POSITION2D_RIGHT_APP_CONTAIN;
            }
            break;
        }

        return conatinedPositionNum;
    }

    /**
     * Hover feedback while an element is dragged over the band. It builds a crumple effect
     * anchored at the touch point within the element, then, by contains2D, tints the element,
     * focuses the matching trash image and shows one trash message. Over a trash panel the element
     * crumples further; over an app slot or nowhere, a stored vertex stack is replayed in reverse
     * to undo the crumples.
     */
    public void showElementStatus(int touchPos2DX, int touchPos2DY,
            Element element) {

        // Represent crumple/reverse effect
        TFCustomPanel crumpleObj = (TFCustomPanel) element.getObject();
        TFCrumpleEffect crumpleEff = new TFCrumpleEffect(crumpleObj);
        crumpleEff.setRemovable(false);
        crumpleEff.setVertexStack(element.getPanelVertexStack());
        crumpleEff.setEffectMode(2);
        // The blend budget is 6 minus the current stack size: a stack of 2 leaves 4. The size < 6
        // checks below start no crumple once the stack holds 6.
        crumpleEff.setMaxCrumpleBlendCount(6
                - element.getPanelVertexStack().size());
        crumpleEff.setCrumpleSizePerStep(1 / 48f);
        // Touch point as fractions of the element: x from the left, y measured up from the bottom
        // because 2D y grows downwards. Example: width 100 touched at 25 gives 0.25; height 120
        // touched 30 from the top gives 0.75.
        float touchPos2DX_Ratio = element.getElementTouchedWidth2D()
                / element.getWidth2D();
        float touchPos2DY_Ratio = (element.getHeight2D() - element.getElementTouchedHeight2D())
                / element.getHeight2D();
        crumpleEff.setTouchCoord(touchPos2DX_Ratio, touchPos2DY_Ratio);

        int conatinedPositionNum = contains2D(touchPos2DX, touchPos2DY);
        switch (conatinedPositionNum) {
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN:
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.YELLOW);
            switchDeletePanelImg(true);
            switchUninstallPanelImg(false);
            if (element.getPanelVertexStack().size() < 6) {
                crumpleObj.startBlender(crumpleEff);
            }
            mTrashMessage
                    .removeOthersTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN);
            mTrashMessage
                    .showTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN);
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN:
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.RED);
            switchDeletePanelImg(false);
            switchUninstallPanelImg(true);
            if (element.getPanelVertexStack().size() < 6) {
                crumpleObj.startBlender(crumpleEff);
            }
            mTrashMessage
                    .removeOthersTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN);
            mTrashMessage
                    .showTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN);
            break;
        // The delete-only panel reuses the DELETE message code, and uninstall-only below reuses
        // the UNINSTALL code, so messages stay keyed by the split codes.
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_ONLY_CONTAIN:
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.YELLOW);
            switchDeleteOnlyPanelImg(true);
            if (element.getPanelVertexStack().size() < 6) {
                crumpleObj.startBlender(crumpleEff);
            }
            mTrashMessage
                    .removeOthersTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN);
            mTrashMessage
                    .showTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN);
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_ONLY_CONTAIN:
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.RED);
            switchUninstallOnlyPanelImg(true);
            if (element.getPanelVertexStack().size() < 6) {
                crumpleObj.startBlender(crumpleEff);
            }
            mTrashMessage
                    .removeOthersTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN);
            mTrashMessage
                    .showTrashMsg(ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN);
            break;
        // Over an app slot: unfocus the trash images, undo any crumple by replaying the stack in
        // reverse, tint orange, and show only that slot's message.
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_LEFT_APP_CONTAIN:
            // Represent reverse effect
            switchDeletePanelImg(false);
            switchUninstallPanelImg(false);
            switchDeleteOnlyPanelImg(false);
            if (element.getPanelVertexStack().size() > 0) {
                TFReverseEffect reverseEff = new TFReverseEffect(crumpleObj,
                        element.getPanelVertexStack());
                crumpleObj.startBlender(reverseEff);
            }
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.ORANGE);
            mTrashMessage
                    .removeOthersTrashMsg(PanelTrashMessage.TRASH_MSG_CODE_LEFT_APP);
            mTrashMessage
                    .showTrashMsg(PanelTrashMessage.TRASH_MSG_CODE_LEFT_APP);
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_RIGHT_APP_CONTAIN:
            // Represent reverse effect
            switchDeletePanelImg(false);
            switchUninstallPanelImg(false);
            switchDeleteOnlyPanelImg(false);
            if (element.getPanelVertexStack().size() > 0) {
                TFReverseEffect reverseEff = new TFReverseEffect(crumpleObj,
                        element.getPanelVertexStack());
                crumpleObj.startBlender(reverseEff);
            }
            RUtils.setTouchedFaceColor(crumpleObj, TouchedColor.ORANGE);
            mTrashMessage
                    .removeOthersTrashMsg(PanelTrashMessage.TRASH_MSG_CODE_RIGHT_APP);
            mTrashMessage
                    .showTrashMsg(PanelTrashMessage.TRASH_MSG_CODE_RIGHT_APP);
            break; 
        // Outside every rectangle: the same undo, but all messages are removed and the tint is
        // left as it was.
        default:
            // Represent reverse effect
            switchDeletePanelImg(false);
            switchUninstallPanelImg(false);
            switchDeleteOnlyPanelImg(false);
            if (element.getPanelVertexStack().size() > 0) {
                TFReverseEffect reverseEff = new TFReverseEffect(crumpleObj,
                        element.getPanelVertexStack());
                crumpleObj.startBlender(reverseEff);
            }
            mTrashMessage.removeAllTrashMsg();
            break;
        }

    }

    /**
     * Spans the whole available width, from half a band height above the band's home y down to the
     * bottom of the available screen.
     */
    public void initBandAidAreaBound() {
        int boundLeft = 0;
        int boundRight = RUtils
                .getScreenWidthAvailable(mReginaLauncher);
        int height = mRC.getDimensionI(R.dimen.band_height);
        int boundTop = RUtils.convertTo2DPosY(mReginaLauncher, mInitYPos)
                - height / 2;
        int boundBottom = RUtils
                .getScreenHeightAvailable(mReginaLauncher);
        mBandAidAreaBound.set(boundLeft, boundTop, boundRight, boundBottom);
    }
    
    public Rect getBandAidAreaBound() {
        return mBandAidAreaBound;
    }
    
    /**
     * Delete rectangle: one panel width to the left of getX(), one panel height centred on getY().
     * 3D y grows upwards, so the +h/2 edge becomes the 2D top.
     */
    public void initDeleteBound(float panelWidth, float panelHeight) {
        int workspaceControlButtonLeft = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() - panelWidth);
        int workspaceControlButtonRight = RUtils.convertTo2DPosX(
                mReginaLauncher, getX());
        int workspaceControlButtonTop = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() + panelHeight / 2);
        int workspaceControlButtonBottom = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() - panelHeight / 2);
        mDeleteBound.set(workspaceControlButtonLeft, workspaceControlButtonTop,
                workspaceControlButtonRight, workspaceControlButtonBottom);
    }

    public Rect getUninstallBound() {
        return mUninstallBound;
    }

    /**
     * Uninstall rectangle: the mirror of the delete one, one panel width to the right of getX().
     */
    public void initUninstallBound(float panelWidth, float panelHeight) {
        int workspaceControlButtonLeft = RUtils.convertTo2DPosX(
                mReginaLauncher, getX());
        int workspaceControlButtonRight = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() + panelWidth);
        int workspaceControlButtonTop = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() + panelHeight / 2);
        int workspaceControlButtonBottom = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() - panelHeight / 2);
        mUninstallBound.set(workspaceControlButtonLeft,
                workspaceControlButtonTop, workspaceControlButtonRight,
                workspaceControlButtonBottom);
    }

    public Rect getDeleteOnlyBound() {
        return mDeleteOnlyBound;
    }

    /**
     * Delete-only rectangle: one panel width centred on getX(), one panel height centred on
     * getY().
     */
    public void initDeleteOnlyBound(float panelWidth, float panelHeight) {
        int workspaceControlButtonLeft = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() - panelWidth / 2);
        int workspaceControlButtonRight = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() + panelWidth / 2);
        int workspaceControlButtonTop = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() + panelHeight / 2);
        int workspaceControlButtonBottom = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() - panelHeight / 2);
        mDeleteOnlyBound.set(workspaceControlButtonLeft,
                workspaceControlButtonTop, workspaceControlButtonRight,
                workspaceControlButtonBottom);
    }

    public Rect getUninstallOnlyBound() {
        return mUninstallOnlyBound;
    }

    /**
     * Same formula as the delete-only rectangle.
     */
    public void initUninstallOnlyBound(float panelWidth, float panelHeight) {
        int workspaceControlButtonLeft = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() - panelWidth / 2);
        int workspaceControlButtonRight = RUtils.convertTo2DPosX(
                mReginaLauncher, getX() + panelWidth / 2);
        int workspaceControlButtonTop = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() + panelHeight / 2);
        int workspaceControlButtonBottom = RUtils.convertTo2DPosY(
                mReginaLauncher, getY() - panelHeight / 2);
        mUninstallOnlyBound.set(workspaceControlButtonLeft,
                workspaceControlButtonTop, workspaceControlButtonRight,
                workspaceControlButtonBottom);
    }
    
    /**
     * Resets each band slot whose saved package equals the removed one, comparing trimmed names,
     * so stray spaces in either string do not prevent a match. A null name does nothing.
     */
    private void removeInApps(String removedPackageName) {
        if(removedPackageName != null) {
            removedPackageName = removedPackageName.trim();
            
            // Remove In Left App
            String appPackageName = mReginaPref.getWorkspaceLeftAppPackageName();
            if(appPackageName != null) {
                appPackageName = appPackageName.trim();
                
                // A slot with no saved package already holds its default and is skipped.
                if(appPackageName.equals(removedPackageName)) {
                    resetLeftApp();
                }
            }
            
            // Remove In Right App
            appPackageName = mReginaPref.getWorkspaceRightAppPackageName();
            if(appPackageName != null) {
                appPackageName = appPackageName.trim();
                
                if(appPackageName.equals(removedPackageName)) {
                    resetRightApp();
                }
            }
        }
    }

    /**
     * Scans every workspace of the given type and removes each element whose package name equals
     * removedPackageName, also deleting it from the database. removedPackageName must be non-null
     * because equals is called on it.
     */
    private void removeElementInWorkspaces(int workspaceType,
            String removedPackageName) {
        ElementLocator elementLocator = mReginaLauncher.getElementLocator();
        int totalWorkspaces = elementLocator
                .getWorkspaceCountByType(workspaceType);
        for (int i = 0; i < totalWorkspaces; ++i) {
            RGWorkspace workspace = elementLocator.getWorkspace(workspaceType,
                    i);
            ArrayList<Element> elementList = workspace.getElementList();
            RLog.d(TAG,
                    "[removeElementInWorkspaces()] i=" + i
                            + "--------------------------- eleList.size()="
                            + elementList.size(),
                    DEBUG_LOG_DISPLAY);
            for (int j = 0; j < elementList.size(); ++j) {
                Element element = elementList.get(j);
                String packageName = element.getPackageName();
                RLog.d(TAG,
                        "[removeElementInWorkspaces() j=" + j + "] packageName=" + packageName + ", removedPackageName=" + removedPackageName,
                        DEBUG_LOG_DISPLAY);
                // Comparing from the removed name means elements with a null package name never
                // match.
                if (removedPackageName.equals(packageName)) {
                    removeElementInWorkspace(workspace, element);
                    // the list shrank, so look at the same index again
                    j--;
                }
            }
        }
    }

    /**
     * The database row is deleted only when the workspace reports the element removed from its
     * list.
     */
    public void removeElementInWorkspace(RGWorkspace removeWS, Element element) {
        boolean removeInElementList = removeWS.removeElement(element);
        if (removeInElementList) {
            // Delete from DB
            mReginaLauncher.deleteElementFromDatabase(element);
        }
    }

    /**
     * Moves the band back to x 0 at its home y, with the same 0.01 speed a touch release uses.
     */
    public void locateInitPos() {
        mBandAid.move(0, mInitYPos, 0, 0.01f);
    }

    /**
     * Removes the element recorded by showElementAction from its recorded workspace and clears the
     * record, so a second call does nothing.
     */
    private void removeElementInWorkspace(int workspaceType) {
        if(mRemovedElement != null) {
            removeElementInWorkspace(mRemovedWs, mRemovedElement);
            mRemovedElement = null;
        }
    }

    /**
     * Plays the final crumple of a dropped element and removes it when the crumple finishes. The
     * world stays locked from here until the band turn started by showBandAid finishes. The
     * crumple is aimed at the band's position in the element's normalized coordinates: 0 to 1
     * across the panel, below 0 or above 1 outside it.
     */
    private void showRemoveAnimation(final Element element, final int trashType) {
        mReginaLauncher.getWorld().lock();

        final TFCustomPanel panel = (TFCustomPanel) element
                .getObject();
        RUtils.setTouchedFaceColor(panel, TouchedColor.YELLOW);
        // Stops any hover blender before the removable crumple starts.
        panel.stopBlender();

        TFCrumpleEffect crumpleEff = new TFCrumpleEffect(panel);
        crumpleEff.setRemovable(true);
        crumpleEff.setEffectMode(1);

        float[] bandAidPosition = new float[3];
        mBandAid.getLocation(bandAidPosition);

        // bandAidposition in 3D
        float bandAidPosX = bandAidPosition[0];
        float bandAidPosY = bandAidPosition[1];
        float bandAidCrumpleX;
        float bandAidCrumpleY;
        float[] crumpleCoordPos = new float[3];
        panel.getLocation(crumpleCoordPos);

        // Edges of the element in 3D; its location is its centre.
        float left3DPos = crumpleCoordPos[0] - panel.getWidth() / 2;
        float right3DPos = crumpleCoordPos[0] + panel.getWidth() / 2;
        float top3DPos = crumpleCoordPos[1] + panel.getHeight() / 2;
        float bottom3DPos = crumpleCoordPos[1] - panel.getHeight() / 2;
        // Example: centre x 0, width 2 and band x 0.5 give 0.5 / 2 + 0.5 = 0.75; a band at x -1.5
        // lies left of the edge -1, giving 0 - 0.5 / 2 = -0.25.
        if ((bandAidPosX >= left3DPos) && (bandAidPosX <= right3DPos)) {
            if (bandAidPosX > crumpleCoordPos[0]) {
                bandAidCrumpleX = (bandAidPosX - crumpleCoordPos[0])
                        / panel.getWidth();
                // {touched coord.(normalized)} + {center}
                bandAidCrumpleX += 0.5f;

            } else {
                bandAidCrumpleX = (crumpleCoordPos[0] - bandAidPosX)
                        / panel.getWidth();
                // {touched coord.(normalized)} + {center}
                bandAidCrumpleX = 0.5f - bandAidCrumpleX;
            }
        } else if (bandAidPosX < left3DPos) {
            bandAidCrumpleX = (left3DPos - bandAidPosX) / panel.getWidth();
            bandAidCrumpleX = 0.0f - bandAidCrumpleX;
        } else {
            bandAidCrumpleX = (bandAidPosX - right3DPos) / panel.getWidth();
            bandAidCrumpleX = 1.0f + bandAidCrumpleX;
        }

        // Only the split delete and uninstall drops are shifted. Example: with 0.75 from above, a
        // delete panel 1 wide and an element 2 wide give 0.75 - 0.5 / 2 = 0.5.
        if ((trashType == ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN)
                || (trashType == ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN)) {
            // shift by half of the delete panel, normalized to the element width
            float adjustBandAidCrumpleX = mDeletePanel.getWidth() / 2;
            adjustBandAidCrumpleX /= panel.getWidth();
            bandAidCrumpleX -= adjustBandAidCrumpleX;
        }
        
        // elementObject panel's Y position is set center.
        float LeadingLostRatio = 0.01f;
        // Y uses the same mapping plus 0.01. Example: centre y 0, height 2 and band y -3, below
        // the bottom edge -1, give 0 - 2 / 2 + 0.01 = -0.99.
        if ((bandAidPosY >= bottom3DPos) && (bandAidPosY <= top3DPos)) {
            if (bandAidPosY >= crumpleCoordPos[1]) {
                bandAidCrumpleY = (bandAidPosY - crumpleCoordPos[1])
                        / panel.getHeight();
                bandAidCrumpleY = 0.5f + bandAidCrumpleY + LeadingLostRatio;
            } else {
                bandAidCrumpleY = (crumpleCoordPos[1] - bandAidPosY)
                        / panel.getHeight();
                bandAidCrumpleY = 0.5f - bandAidCrumpleY + LeadingLostRatio;
            }
        } else if (bandAidPosY < bottom3DPos) {
            bandAidCrumpleY = (bottom3DPos - bandAidPosY) / panel.getHeight();
            bandAidCrumpleY = 0.0f - bandAidCrumpleY + LeadingLostRatio;
        } else {
            bandAidCrumpleY = (bandAidPosY - top3DPos) / panel.getHeight();
            bandAidCrumpleY = 1.0f + bandAidCrumpleY + LeadingLostRatio;
        }

        crumpleEff.setCrumpleCoord(bandAidCrumpleX, bandAidCrumpleY);
        crumpleEff.setMaxCrumpleBlendCount(0); // Must be zero count

        panel.startBlender(crumpleEff);

        // When the crumple ends: remove the recorded element, turn the band back to its front, and
        // clear the tint.
        panel
                .setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject modelObj) {
                        removeElementInWorkspace(mReginaLauncher.getWorkspaceMode());
                        showBandAid();
                        
                        RUtils.setTouchedFaceColor((TFModel)modelObj, TouchedColor.NORMAL);
                    }
                });
        
    }

    /**
     * Acts on a drop at the given point and returns whether it was consumed. Delete plays a
     * removal animation; uninstall opens the uninstall screen and then removes or restores the
     * element; an app slot replaces that slot's app. Elsewhere nothing changes, the band turns
     * back, and false is returned.
     */
    public boolean showElementAction(int touchPos2DX, int touchPos2DY,
            Element element, RGWorkspace removeWS) {

        TFModel panel = (TFModel) element.getObject();
        RUtils.setTouchedFaceColor(panel, TouchedColor.NORMAL);

        boolean removeComplete = false;
        int conatinedPositionNum = contains2D(touchPos2DX, touchPos2DY);
        ElementShortcut shortcut = null;
        // Recorded before the switch because delete removes the element later, from
        // showRemoveAnimation's finish callback, and the slot cases remove it through the same
        // record.
        mRemovedElement = element;
        mRemovedWs = removeWS;
        switch (conatinedPositionNum) {
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_CONTAIN:
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_DELETE_ONLY_CONTAIN:
            mTrashMessage.removeAllTrashMsg();
            // Returns true at once even though the removal happens only after the animation.
            showRemoveAnimation(element, conatinedPositionNum);
            removeComplete = true;
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_CONTAIN:
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_UNINSTALL_ONLY_CONTAIN:
            // Uninstall removes here only an element dragged out of the app list (below). It opens
            // the platform uninstall screen for "package:<name>". The element leaves the workspaces when
            // UninstallBroadcastReceiver later sees the package removed without EXTRA_REPLACING.
            if(element.getPackageName() != null) {
                mReginaLauncher
                        .startActivitySafely(new Intent(
                                Intent.ACTION_DELETE, Uri
                                        .parse("package:"
                                                + element
                                                        .getPackageName())));
                // Element's vertex return effect
                if (element.getPanelVertexStack().size() > 0) {
                    TFCustomPanel crumpleObj = (TFCustomPanel) element
                            .getObject();
                    TFReverseEffect reverseEff = new TFReverseEffect(
                            crumpleObj, element.getPanelVertexStack());
                    crumpleObj.startBlender(reverseEff);
                }
            }
            // Uninstall does not animate the turn back: resetBandAid snaps the band to its front
            // face immediately.
            mTrashMessage.resetAllTrashMsg();
            resetBandAid();
            // This path requires the element to be an ElementShortcut; any other type fails the
            // cast.
            shortcut = (ElementShortcut) element;
            // One dragged out of the app list leaves; one from a workspace goes back to its place.
            if (shortcut.isDetachAppList() == true) {
                removeElementInWorkspace(mReginaLauncher.getWorkspaceMode());
            } else {
                element.setWorkspace(removeWS);
                removeWS.attachElement(element);
                element.locateInit();
            }
            removeComplete = true;
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_LEFT_APP_CONTAIN:
            RLog.d(TAG, "[showElementAction()] BOUND_POSITION2D_LEFT_APP_CONTAIN >>>>>>>>>>>>>>>",
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getPackageName()=" + element.getPackageName(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getClassName()=" + element.getClassName(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.isFromWorkspace()=" + element.isFromWorkspace(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getItemType()=" + element.getItemType(),
                    DEBUG_LOG_DISPLAY);
            
            mTrashMessage.removeAllTrashMsg();
            if(element.getPackageName() != null) {
                // A null action makes setAppIntent use ACTION_MAIN, and the dropped element's own
                // class name fixes the component.
                mLeftAppRI = setAppIntent(element.getPackageName(), element.getClassName(), null, mLeftAppIntent);
                
                if (mLeftAppRI != null) {
                    Bitmap icon = ((BitmapDrawable) mLeftAppRI.loadIcon(
                            mReginaLauncher.getPackageManager())).getBitmap()
                            .copy(BMP_CONFIG, true);
                    
                    if (mLeftAppPanel.setImageResource(0, icon)) {
                        icon.recycle();
                    }
                    
                    // save preference
                    mReginaPref
                            .setWorkspaceLeftAppIntentAction(Intent.ACTION_MAIN);
                    // The saved action is ACTION_MAIN, matching what setAppIntent used, so
                    // initBandAidApps resolves the same app on the next start.
                    mReginaPref.setWorkspaceLeftAppPackageName(element.getPackageName());
                    mReginaPref.setWorkspaceLeftAppClassName(element.getClassName());
                    mReginaPref.commitPref();
                   
                    // The dropped element leaves its workspace once it has become the slot's app.
                    removeElementInWorkspace(mReginaLauncher.getWorkspaceMode());
                    
                    RLog.d(TAG, "[showElementAction()] BOUND_POSITION2D_LEFT_APP_CONTAIN Complete >>>>>>>>>>>>>>>",
                            DEBUG_LOG_DISPLAY);
                } else {
                    RUtils.showToast(mReginaLauncher,
                            mRC.getString(R.string.rls_toast_msg_fail_replace_left_app));
                }
            }
            RUtils.setTouchedFaceColor(panel, TouchedColor.NORMAL);
            showBandAid();
            // Reports success only when this drop's left app resolved. On failure a toast is shown,
            // and the band rotates back either way.
            removeComplete = (element.getPackageName() != null && mLeftAppRI != null);
            break;
        case ElementWorkspaceControlBtn.BOUND_POSITION2D_RIGHT_APP_CONTAIN:
            RLog.d(TAG, "[showElementAction()] BOUND_POSITION2D_RIGHT_APP_CONTAIN >>>>>>>>>>>>>>>",
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getPackageName()=" + element.getPackageName(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getClassName()=" + element.getClassName(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.isFromWorkspace()=" + element.isFromWorkspace(),
                    DEBUG_LOG_DISPLAY);
            RLog.d(TAG, "[showElementAction()] element.getItemType()=" + element.getItemType(),
                    DEBUG_LOG_DISPLAY);
            mTrashMessage.removeAllTrashMsg();
            if(element.getPackageName() != null) {
                // Mirror of the left-slot path for the right slot, with its own toast on failure.
                mRightAppRI = setAppIntent(element.getPackageName(), element.getClassName(), null, mRightAppIntent);
                
                if (mRightAppRI != null) {
                    Bitmap icon = ((BitmapDrawable) mRightAppRI.loadIcon(
                            mReginaLauncher.getPackageManager())).getBitmap()
                            .copy(BMP_CONFIG, true);
                    
                    if (mRightAppPanel.setImageResource(0, icon)) {
                        icon.recycle();
                    }
                    
                    // save preference
                    mReginaPref
                            .setWorkspaceRightAppIntentAction(Intent.ACTION_MAIN);
                    mReginaPref.setWorkspaceRightAppPackageName(element.getPackageName());
                    mReginaPref.setWorkspaceRightAppClassName(element.getClassName());
                    mReginaPref.commitPref();
                    
                    removeElementInWorkspace(mReginaLauncher.getWorkspaceMode());
                    
                    RLog.d(TAG, "[showElementAction()] BOUND_POSITION2D_RIGHT_APP_CONTAIN Complete >>>>>>>>>>>>>>>",
                            DEBUG_LOG_DISPLAY);
                } else {
                    RUtils.showToast(mReginaLauncher,
                            mRC.getString(R.string.rls_toast_msg_fail_replace_right_app));
                }
            }
            RUtils.setTouchedFaceColor(panel, TouchedColor.NORMAL);
            showBandAid();
            removeComplete = (element.getPackageName() != null && mRightAppRI != null);
            break;
        default:
            // Dropped outside every rectangle: messages are cleared and the band turned back, and
            // the element is not removed.
            mTrashMessage.removeAllTrashMsg();
            showBandAid();
            break;  
        }

        return removeComplete;
    }

    /**
     * Looks up the first activity that handles intentAction by default. Both names given fix the
     * component; a package alone limits the query to that package; neither leaves an action-only
     * query. Returns null when nothing matches.
     */
    private ResolveInfo getResolveInfo(String packageName, String className, String intentAction) {
        Intent intent = new Intent(intentAction, null);
        if(packageName != null && className != null) {
            intent.setClassName(packageName, className);
        } else {
            if(packageName != null) {
                intent.setPackage(packageName);
            }
        }

        PackageManager pm = mReginaLauncher.getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo ri = null;
        if (appList != null && appList.size() > 0) {
            ri = appList.get(0);
        }
        
        return ri;
    }
    
    /**
     * Resolves the app and fills the caller's intent: launcher category, new-task and
     * reset-if-needed flags, the action, and a component completed from the resolved activity when
     * the caller gave no class or package. With no class and nothing resolved, only a given
     * package is set. Returns the ResolveInfo, or null when unresolved. The category is added
     * after resolving, so the lookup does not require it.
     */
    private ResolveInfo setAppIntent(String packageName, String className, String intentAction, Intent intent) {
        if(intentAction == null) intentAction = Intent.ACTION_MAIN;
        ResolveInfo ri = getResolveInfo(packageName, className, intentAction);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Example: package X with no class resolves X's first default activity for the action, and
        // the component becomes X plus that activity's name.
        if(className == null && ri != null) {
            className = ri.activityInfo.name;
        }
        if(packageName == null && ri != null) {
            packageName = ri.activityInfo.applicationInfo.packageName;
        }
        intent.setAction(intentAction);
        if(packageName != null && className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        } else {
            if(packageName != null) {
                intent.setPackage(packageName);
            }
        }
        
        return ri;
    }

    /**
     * Recomposes the uninstall panel image, its background plus a focused or plain uninstall icon,
     * only when the focus changes.
     */
    public void switchUninstallPanelImg(boolean isFocus) {
        if (mIsFocusUninstall != isFocus) {
            Bitmap buttonBg = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_deletebg_right_152x86);
            Bitmap buttonIcon;

            if (isFocus) {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(), R.drawable.bottom_icon_uninstall02_52x58);
            } else {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(), R.drawable.bottom_icon_uninstall01_52x58);
            }
            mUninstallPanel.setImageResource(0, makeBitmap(buttonBg, buttonIcon, 0, 0, 0));
            
            mIsFocusUninstall = isFocus;
        }
    }

    /**
     * Delete counterpart, on the left-hand background.
     */
    public void switchDeletePanelImg(boolean isFocus) {
        if (mIsFocusDelete != isFocus) {
            Bitmap buttonBg = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_deletebg_left_152x86);
            Bitmap buttonIcon = null;

            if (isFocus) {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(),
                        R.drawable.bottom_icon_delete02_52x58);
            } else {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(),
                        R.drawable.bottom_icon_delete01_52x58);
            }
            mDeletePanel.setImageResource(0, makeBitmap(buttonBg, buttonIcon, 0, 0, 0));
            
            mIsFocusDelete = isFocus;
        }
    }

    /**
     * Delete-only counterpart, on the wide background.
     */
    public void switchDeleteOnlyPanelImg(boolean isFocus) {
        if (mIsFocusDeleteOnly != isFocus) {
            Bitmap buttonBgLeftRight = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_default_304x86);
            Bitmap buttonIcon = null;

            if (isFocus) {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(),
                        R.drawable.bottom_icon_delete02_52x58);
            } else {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(),
                        R.drawable.bottom_icon_delete01_52x58);
            }
            mDeleteOnlyPanel.setImageResource(0, makeBitmap(buttonBgLeftRight, buttonIcon, 0, 0, 0));
            
            mIsFocusDeleteOnly = isFocus;
        }
    }

    /**
     * Uninstall-only counterpart, on the same wide background as delete-only.
     */
    public void switchUninstallOnlyPanelImg(boolean isFocus) {
        if (mIsFocusUninstallOnly != isFocus) {
            Bitmap buttonBgLeftRight = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_default_304x86);
            Bitmap buttonIcon;

            if (isFocus) {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(), R.drawable.bottom_icon_uninstall02_52x58);
            } else {
                buttonIcon = RUtils.decodeResource(mReginaLauncher
                        .getResources(), R.drawable.bottom_icon_uninstall01_52x58);
            }
            mUninstallOnlyPanel.setImageResource(0, makeBitmap(buttonBgLeftRight, buttonIcon, 0, 0, 0));
            
            mIsFocusUninstallOnly = isFocus;
        }
    }

    /**
     * Maps a band button state to the left background drawable; any unlisted value gets the
     * default image.
     */
    public void switchBandLeftPanelImg(int buttonState) {
        int buttonBgResId;

        switch (buttonState) {
        case BAND_BUTTON_STATE_FOCUS:
            buttonBgResId = R.drawable.bottom_button_left_focus_100x86;
            break;
        case BAND_BUTTON_STATE_LOCK:
            buttonBgResId = R.drawable.bottom_button_left_press_100x86;
            break;
        default:
            buttonBgResId = R.drawable.bottom_button_left_default_100x86;
            break;
        }

        Bitmap buttonBg = RUtils.decodeResource(mReginaLauncher.getResources(),
                buttonBgResId);

        mBandLeftBgPanel.setImageResource(0, buttonBg);
    }

    /**
     * Applies one state to all three front buttons.
     */
    public void switchBandImg(int buttonState) {
        switchBandAppsPanelImg(buttonState);
        switchBandRightPanelImg(buttonState);
        switchBandLeftPanelImg(buttonState);

    }

    /**
     * The centre button has two image sets, chosen by whether the app list is showing: the home
     * set inside the list, the app set outside it.
     */
    public void switchBandAppsPanelImg(int buttonState) {
        int buttonBgResId;
        if (mReginaLauncher.getElementAppList().isInAppList()) {
            switch (buttonState) {
            case BAND_BUTTON_STATE_FOCUS:
                buttonBgResId = R.drawable.bottom_button_center_home_focus_104x86;
                break;
            case BAND_BUTTON_STATE_LOCK:
                buttonBgResId = R.drawable.bottom_button_center_home_press_104x86;
                break;
            default:
                buttonBgResId = R.drawable.bottom_button_center_home_default_104x86;
                break;
            }
        }else{
            switch (buttonState) {
            case BAND_BUTTON_STATE_FOCUS:
                buttonBgResId = R.drawable.bottom_button_center_app_focus;
                break;
            case BAND_BUTTON_STATE_LOCK:
                buttonBgResId = R.drawable.bottom_button_center_app_press;
                break;
            default:
                buttonBgResId = R.drawable.bottom_button_center_app_default;
                break;
            }
        }


        mBandAppsPanel.setImageResource(0, mReginaLauncher.getResources(),
                buttonBgResId);
    }

    /**
     * Right-side counterpart of switchBandLeftPanelImg.
     */
    public void switchBandRightPanelImg(int buttonState) {
        int buttonBgResId;

        switch (buttonState) {
        case BAND_BUTTON_STATE_FOCUS:
            buttonBgResId = R.drawable.bottom_button_right_focus_100x86;
            break;
        case BAND_BUTTON_STATE_LOCK:
            buttonBgResId = R.drawable.bottom_button_right_press_100x86;
            break;
        default:
            buttonBgResId = R.drawable.bottom_button_right_default_100x86;
            break;
        }

        Bitmap buttonBg = RUtils.decodeResource(mReginaLauncher.getResources(),
                buttonBgResId);

        mBandRightBgPanel.setImageResource(0, buttonBg);
    }

    /**
     * Starts the turn to the trash face when no turn is running; a call during another turn does
     * nothing. The band is set to its current x angle with the mAngle tilt and rotated to 180. The
     * finish callback marks STOP, snaps the band to exactly 180 with no tilt, and removes itself.
     */
    private void showTrash() {
        RLog.d(TAG, "[showTrash] CALL showTrash() mBandAniState=" + mBandAniState, DEBUG_LOG_DISPLAY);
        if (mBandAniState == BAND_ANI_STATE_STOP) {
            mBandAniState = BAND_ANI_STATE_ROTATE_TRASH_START;
            float angle = mBandAid.getAngle(0);

            mBandAid
                    .setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                        @Override
                        public void onEffectFinish(TFObject modelobj) {
                            RLog.d(TAG,
                                    "[showTrash] CALL showTrashEffectFinish()",
                                    DEBUG_LOG_DISPLAY);
                            mBandAniState = BAND_ANI_STATE_STOP;
                            mBandAid.look(FACE_TRASH_XAXIS_ANGLE, 0);

                            mBandAid.setEffectFinishListener(null);
                        }
                    });
            
            mBandAid.look(angle, mAngle);
            mBandAid.rotate(FACE_TRASH_XAXIS_ANGLE, mAngle, ROTATE_SPEED,
                    0,
                    0);
        }

    }

    /**
     * Prepares the trash face for a drag: locks the band, shows the panels matching trashType, and
     * turns it. TRASH_STATE_ALL and any unlisted value show the split delete and uninstall pair
     * and undock the apps.
     */
    public void showTrash(int trashType) {

        RLog.d(TAG, "[showTrash] -------------------------------------- trashType=" + trashType, DEBUG_LOG_DISPLAY);
        setLockStatus(true);
        switch (trashType) {
        case ElementWorkspaceControlBtn.TRASH_STATE_ALL:
        default:
            mDeleteOnlyPanel.setVisibility(false);
            mUninstallOnlyPanel.setVisibility(false);
            mDeletePanel.setVisibility(true);
            mUninstallPanel.setVisibility(true);
            // Here the turn starts from the right app panel's undock-finish callback, not
            // directly; if that panel is already detached, undockLRApps starts no turn.
            undockLRApps();
            break;
        case ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY:
        case ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS: // DELETE and UNDOCK
            mDeleteOnlyPanel.setVisibility(true);
            mUninstallOnlyPanel.setVisibility(false);
            mDeletePanel.setVisibility(false);
            mUninstallPanel.setVisibility(false);
            // Plain delete-only turns at once with the apps kept on the band; the UNDOCK_APPS
            // variant undocks them and turns when the right panel arrives.
            if(trashType == ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY) {
                showTrash();
                break;
            } else {
                undockLRApps();
            }
            break;
        case ElementWorkspaceControlBtn.TRASH_STATE_UNINSTALL_ONLY:
            mDeleteOnlyPanel.setVisibility(false);
            mUninstallOnlyPanel.setVisibility(true);
            mDeletePanel.setVisibility(false);
            mUninstallPanel.setVisibility(false);
            showTrash();
            break;
        // No panel is shown, but the band still turns and stays locked.
        case ElementWorkspaceControlBtn.TRASH_STATE_NONE:
            mDeleteOnlyPanel.setVisibility(false);
            mUninstallOnlyPanel.setVisibility(false);
            mDeletePanel.setVisibility(false);
            mUninstallPanel.setVisibility(false);
            showTrash();
            break;
        }

    }

    /**
     * Detaches each still-attached app panel from the band, moves it to its screen edge at the
     * band's height, and enlarges it by 1.2. When each move finishes, its 2D hit rectangle is
     * built from its final centre and enlarged size. The target x uses the width read before
     * enlarging: a 0.5-wide left panel goes to mMinXPos + 0.5.
     */
    private void undockLRApps() {
        if (mLeftAppPanel.getParentHolder() != null) {
            mLeftAppPanel.detachFrom(mBandAid, false);
            mLeftAppPanel.locate(1, mBandAid.getLocation(1), false);
            mLeftAppPanel.move(mMinXPos + mLeftAppPanel.getWidth(), mBandAid.getLocation(1), 0,
                    LR_APPS_MOVE_SPEED);
            mLeftAppPanel.setSize(mLeftAppPanel.getWidth() * 1.2f, mLeftAppPanel.getHeight() * 1.2f);
            mLeftAppPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                @Override
                public void onEffectFinish(TFObject modelobj) {
                    // left, top, right, bottom
                    int appBoundLeft = RUtils.convertTo2DPosX(mReginaLauncher,
                            mLeftAppPanel.getLocation(0) - mLeftAppPanel.getWidth() / 2);
                    int appBoundTop = RUtils.convertTo2DPosY(mReginaLauncher,
                            mLeftAppPanel.getLocation(1) + mLeftAppPanel.getHeight() / 2);
                    int appBoundRight = RUtils.convertTo2DPosX(mReginaLauncher,
                            mLeftAppPanel.getLocation(0) + mLeftAppPanel.getWidth() / 2);
                    int appBoundBottom = RUtils.convertTo2DPosY(mReginaLauncher,
                            mLeftAppPanel.getLocation(1) - mLeftAppPanel.getHeight() / 2);

                    mLeftAppBound.set(appBoundLeft,
                            appBoundTop, appBoundRight,
                            appBoundBottom);
                    mLeftAppPanel.setEffectFinishListener(null);
                }
            });
        }

        if (mRightAppPanel.getParentHolder() != null) {
            mRightAppPanel.detachFrom(mBandAid, false);
            mRightAppPanel.locate(1, mBandAid.getLocation(1), false);
            mRightAppPanel.move(mMaxXPos - mRightAppPanel.getWidth(), mBandAid.getLocation(1), 0,
                    LR_APPS_MOVE_SPEED);
            mRightAppPanel.setSize(mRightAppPanel.getWidth() * 1.2f,
                    mRightAppPanel.getHeight() * 1.2f);
            mRightAppPanel.banChiselFringe(false);
            mRightAppPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                @Override
                public void onEffectFinish(TFObject modelobj) {
                    // Only the right panel's arrival starts the trash turn, and only it refreshes
                    // the intercepter's front selected element.
                    showTrash();

                    // left, top, right, bottom
                    int appBoundLeft = RUtils.convertTo2DPosX(
                            mReginaLauncher, mRightAppPanel.getLocation(0)
                                    - mRightAppPanel.getWidth() / 2);
                    int appBoundTop = RUtils.convertTo2DPosY(
                            mReginaLauncher, mRightAppPanel.getLocation(1)
                                    + mRightAppPanel.getHeight() / 2);
                    int appBoundRight = RUtils.convertTo2DPosX(
                            mReginaLauncher, mRightAppPanel.getLocation(0)
                                    + mRightAppPanel.getWidth() / 2);
                    int appBoundBottom = RUtils.convertTo2DPosY(
                            mReginaLauncher, mRightAppPanel.getLocation(1)
                                    - mRightAppPanel.getHeight() / 2);

                    mRightAppBound.set(appBoundLeft,
                            appBoundTop, appBoundRight,
                            appBoundBottom);
                    mRightAppPanel.setEffectFinishListener(null);
                    
                    mReginaLauncher.getIntercepter().setFrontSelectedElement();
                }
            });
        }
    }

    /**
     * Turns the band back to its front face unless that turn is already running. It locks the
     * world, clears the finish callbacks of the band and both app panels so pending undock or
     * trash-turn callbacks cannot fire, rotates to angle 0, installs mShowBandAidFinisheListener,
     * and unfocuses all trash images.
     */
    public void showBandAid() {

        if (mBandAniState != BAND_ANI_STATE_ROTATE_BAND_START) {
            if(!mReginaLauncher.getWorld().isLocked()) {
                mReginaLauncher.getWorld().lock();
            }
            mBandAid.setEffectFinishListener(null);
            mRightAppPanel.setEffectFinishListener(null);
            mLeftAppPanel.setEffectFinishListener(null);
            mBandAniState = BAND_ANI_STATE_ROTATE_BAND_START;
            // Starts from the band's current x angle, so the turn runs from wherever a trash turn
            // left it.
            mBandAid.look(mBandAid.getAngle(0), mAngle);
            mBandAid.rotate(FACE_BAND_XAXIS_ANGLE, mAngle, ROTATE_SPEED,
                    0,
                    0);
            mBandAid.setEffectFinishListener(mShowBandAidFinisheListener);
            initTrash();
        }
    }

    /**
     * Immediate, unanimated dock of the left panel: restores its docked size, reattaches it at its
     * band x if detached, empties its hit rectangle and drops any pending callback.
     */
    private void resetLeftBand() {
        RLog.d(TAG, "[resetLeftBand()] CALL resetLeftBand()", DEBUG_LOG_DISPLAY);
        mLeftAppPanel.setSize(mInitLeftApp3DWidth, mInitLeftApp3DHeight);
        if (mLeftAppPanel.getParentHolder() == null) {
            mLeftAppPanel.attachTo(mBandAid);
            mLeftAppPanel.locate(mInitLeftAppPanel3DPosX, 0, 0);
        }
        mLeftAppBound.setEmpty();
        mLeftAppPanel.setEffectFinishListener(null);
    }
    
    /**
     * Right-side counterpart of resetLeftBand.
     */
    private void resetRightBand() {
        RLog.d(TAG, "[resetRightBand()] CALL resetRightBand()", DEBUG_LOG_DISPLAY);
        mRightAppPanel.setSize(mInitRightApp3DWidth, mInitRightApp3DHeight);
        if (mRightAppPanel.getParentHolder() == null) {
            mRightAppPanel.attachTo(mBandAid);
            mRightAppPanel.locate(mInitRightAppPanel3DPosX, 0, 0);
        }
        mRightAppBound.setEmpty();
        mRightAppPanel.setEffectFinishListener(null);
    }
    
    /**
     * Puts the band into its idle front-facing state at once: no callback, trash images unfocused
     * and hidden, band unlocked and facing front, apps docked, default button images, back at its
     * home position, and state STOP.
     */
    public void resetBandAid() {
        RLog.d(TAG, "[resetBandAid()]", DEBUG_LOG_DISPLAY);
        mBandAid.setEffectFinishListener(null);
        initTrash();
        mDeleteOnlyPanel.setVisibility(false);
        mUninstallOnlyPanel.setVisibility(false);
        mDeletePanel.setVisibility(false);
        mUninstallPanel.setVisibility(false);
        mBandAid.freeze(3);
        setLockStatus(false);
        mBandAid.look(FACE_BAND_XAXIS_ANGLE, 0);
        resetLeftBand();
        resetRightBand();
        switchBandImg(BAND_BUTTON_STATE_DEFAULT); // set default bandbt image
        locateInitPos();
        mBandAniState = BAND_ANI_STATE_STOP; // reset band transition
    }

    /**
     * Animated dock. Each detached app panel moves back to its band x at the band's height; on
     * arrival it is shrunk to its docked size, reattached, relocated in band coordinates and its
     * rectangle emptied. The right panel's arrival, or finding it already attached, sets STOP.
     */
    private void dockLRApps() {
        if (mLeftAppPanel.getParentHolder() == null) {
            mLeftAppPanel.move(mInitLeftAppPanel3DPosX, mBandAid.getLocation(1), 0,
                    LR_APPS_MOVE_SPEED);
            mLeftAppPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                @Override
                public void onEffectFinish(TFObject modelobj) {
                    mLeftAppPanel.setSize(mInitLeftApp3DWidth, mInitLeftApp3DHeight);
                    mLeftAppPanel.attachTo(mBandAid);
                    mLeftAppPanel.locate(mInitLeftAppPanel3DPosX, 0, 0);
                    mLeftAppBound.setEmpty();
                    mLeftAppPanel.setEffectFinishListener(null);
                }
            });
        } else {
            RLog.d(TAG, "[dockLRApps()] Error(Left App) ==> Parent Holder must be null !!!",
                    DEBUG_LOG_DISPLAY);
        }
        if (mRightAppPanel.getParentHolder() == null) {
            mRightAppPanel.move(mInitRightAppPanel3DPosX, mBandAid.getLocation(1), 0,
                    LR_APPS_MOVE_SPEED);
            mRightAppPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                @Override
                public void onEffectFinish(TFObject modelobj) {
                    mRightAppPanel.setSize(mInitRightApp3DWidth, mInitRightApp3DHeight);
                    mRightAppPanel.attachTo(mBandAid);
                    mRightAppPanel.locate(mInitRightAppPanel3DPosX, 0, 0);
                    mRightAppBound.setEmpty();
                    mRightAppPanel.setEffectFinishListener(null);

                    mBandAniState = BAND_ANI_STATE_STOP;
                }
            });
        } else {
            // With no right panel to wait for, the state goes to STOP at once.
            mBandAniState = BAND_ANI_STATE_STOP;
            RLog.d(TAG, "[dockLRApps()] Error(Right App) ==> Parent Holder must be null !!!",
                    DEBUG_LOG_DISPLAY);
        }
    }

    /**
     * Clears the focus image of all four trash panels; each call only redraws a panel that is
     * currently focused.
     */
    private void initTrash() {
        switchUninstallOnlyPanelImg(false);
        switchDeleteOnlyPanelImg(false);
        switchDeletePanelImg(false);
        switchUninstallPanelImg(false);
    }

    /**
     * Creates all panels under mBandAid and their hit rectangles. Each trash panel is sized by its
     * composed bitmap, which takes the background's size, converted to 3D; it is placed relative
     * to the band and turned to 180 so it shows only on the trash face. Front buttons run left
     * background, centre, right background, with app icons offset inward from the outer buttons'
     * centres. It ends by registering mBandAid as the event consumer and computing mAngle.
     */
    private void init() {

        // Placed first: the mAngle calculation at the end reads this y.
        mBandAid.locate(mInitXPos, mInitYPos, 0);

        Bitmap buttonBg = RUtils.decodeResource(mReginaLauncher.getResources(),
                R.drawable.bottom_button_deletebg_left_152x86);
        Bitmap buttonIcon = RUtils.decodeResource(mReginaLauncher
                .getResources(), R.drawable.bottom_icon_delete01_52x58);
        Bitmap bitmap = null;
        bitmap = makeBitmap(buttonBg, buttonIcon, 0, 0, 0);

        float panelWidth = RUtils.convertTo3DSize(mReginaLauncher, bitmap
                .getWidth());
        float panelHeight = RUtils.convertTo3DSize(mReginaLauncher, bitmap
                .getHeight());
        // The rectangle uses getX() and getY() as they are at this point.
        initDeleteBound(panelWidth, panelHeight);

        mDeletePanel = new TFPanel(mBandAid, panelWidth, panelHeight);
        mDeletePanel.mDescription = "[ElementWorkspaceControlBtn] Band back delete Panel";
        mDeletePanel.setImageResource(0, bitmap);
        mDeletePanel.look(FACE_TRASH_XAXIS_ANGLE, 0);
        // Delete at +w/2 and uninstall at -w/2 in band coordinates, so each has one edge on the
        // band centre.
        mDeletePanel.locate(panelWidth / 2, 0, 0);
        mDeletePanel.setBackFaceVisibility(false);
        mDeletePanel.setVisibility(false); // default false
        mIsFocusDelete = false;

        Bitmap buttonUninstallBg = RUtils.decodeResource(mReginaLauncher
                .getResources(),
                R.drawable.bottom_button_deletebg_right_152x86);
        Bitmap buttonUninstallIcon = RUtils.decodeResource(mReginaLauncher
                .getResources(),
                R.drawable.bottom_icon_uninstall01_52x58);
        bitmap = makeBitmap(buttonUninstallBg, buttonUninstallIcon, 0, 0, 0);

        panelWidth = RUtils.convertTo3DSize(mReginaLauncher, bitmap.getWidth());
        panelHeight = RUtils
                .convertTo3DSize(mReginaLauncher, bitmap.getHeight());
        initUninstallBound(panelWidth, panelHeight);

        mUninstallPanel = new TFPanel(mBandAid, panelWidth, panelHeight);
        mUninstallPanel.mDescription = "[ElementWorkspaceControlBtn] Band back uninstall panel";
        mUninstallPanel.setImageResource(0, bitmap);
        mUninstallPanel.look(FACE_TRASH_XAXIS_ANGLE, 0);
        mUninstallPanel.locate(-panelWidth / 2, 0, 0);
        mUninstallPanel.setBackFaceVisibility(false);
        mUninstallPanel.setVisibility(false); // default false
        mIsFocusUninstall = false;

        Bitmap buttonBgLeftRight = RUtils.decodeResource(mReginaLauncher
                .getResources(),
                R.drawable.bottom_button_default_304x86);
        buttonIcon = RUtils.decodeResource(mReginaLauncher.getResources(),
                R.drawable.bottom_icon_delete01_52x58);
        bitmap = makeBitmap(buttonBgLeftRight, buttonIcon, 0, 0, 0);

        panelWidth = RUtils.convertTo3DSize(mReginaLauncher, bitmap.getWidth());
        panelHeight = RUtils
                .convertTo3DSize(mReginaLauncher, bitmap.getHeight());
        initDeleteOnlyBound(panelWidth, panelHeight);

        mDeleteOnlyPanel = new TFPanel(mBandAid, panelWidth, panelHeight);
        mDeleteOnlyPanel.mDescription = "[ElementWorkspaceControlBtn] Band back delete only panel";
        mDeleteOnlyPanel.setImageResource(0, bitmap);
        mDeleteOnlyPanel.look(FACE_TRASH_XAXIS_ANGLE, 0);
        mDeleteOnlyPanel.locate(0, 0, 0);
        mDeleteOnlyPanel.setBackFaceVisibility(false);
        mDeleteOnlyPanel.setVisibility(false); // default false
        mIsFocusDeleteOnly = false;

        buttonIcon = RUtils.decodeResource(mReginaLauncher.getResources(),
                R.drawable.bottom_icon_uninstall01_52x58);
        bitmap = makeBitmap(buttonBgLeftRight, buttonIcon, 0, 0, 0);

        panelWidth = RUtils.convertTo3DSize(mReginaLauncher, bitmap.getWidth());
        panelHeight = RUtils
                .convertTo3DSize(mReginaLauncher, bitmap.getHeight());
        initUninstallOnlyBound(panelWidth, panelHeight);

        mUninstallOnlyPanel = new TFPanel(mBandAid, panelWidth, panelHeight);
        mUninstallOnlyPanel.mDescription = "[ElementWorkspaceControlBtn] Band back uninstall only panel";
        mUninstallOnlyPanel.setBeautyReflection(false);
        mUninstallOnlyPanel.setImageResource(0, bitmap);
        mUninstallOnlyPanel.look(FACE_TRASH_XAXIS_ANGLE, 0);
        mUninstallOnlyPanel.locate(0, 0, 0);
        mUninstallOnlyPanel.setBackFaceVisibility(false);
        mUninstallOnlyPanel.setVisibility(false); // default false
        mIsFocusUninstallOnly = false;

        float bandAppBtnWidth = RUtils.convertTo3DSize(mReginaLauncher,
                mRC.getDimensionI(R.dimen.band_apps_width));
        float bandLeftBtnWidth = RUtils.convertTo3DSize(mReginaLauncher,
                mRC.getDimensionI(R.dimen.band_left_width));
        float bandRightBtnWidth = RUtils.convertTo3DSize(mReginaLauncher,
                mRC.getDimensionI(R.dimen.band_right_width));
        float bandHeight = RUtils.convertTo3DSize(mReginaLauncher, mRC.getDimensionI(R.dimen.band_height));
        float bandAppIconX = RUtils.convertTo3DSize(mReginaLauncher, mRC.getDimensionI(R.dimen.element_icon_offset_x));
        
        // One listener instance serves both the left background and the left app panel.
        BandAidLeftOnTouchListener bandLeftTouchListener = new BandAidLeftOnTouchListener();
        // 1. LEFT BG
            Bitmap buttonLeftBg = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_left_default_100x86);

            mBandLeftBgPanel = new TFPanel(mBandAid, bandLeftBtnWidth,
                    bandHeight);
            mBandLeftBgPanel.mDescription = "[ElementWorkspaceControlBtn] Bnad left bg panel";
            mBandLeftBgPanel.setImageResource(0, buttonLeftBg);
            // The left background sits just left of the centre button. Example: apps width 104 px
            // and left width 100 px give an offset of -102 px in 3D units.
            mBandLeftBgPanel.locate(-(bandAppBtnWidth / 2 + bandLeftBtnWidth / 2), 0,
                    0);
            mBandLeftBgPanel.setOnTouchListener(bandLeftTouchListener);
            mBandLeftBgPanel.setBackFaceVisibility(false);
        // 2. LEFT APP ICON
            Bitmap icon;
            if(mLeftAppRI != null) {
                icon = ((BitmapDrawable)mLeftAppRI.loadIcon(
                        mReginaLauncher.getPackageManager())).getBitmap().copy(BMP_CONFIG, true);
            } else {
                icon = RUtils.convertDrawableToBitmap(RUtils.getDefaultIcon(mReginaLauncher));
            }
            
            panelWidth = RUtils.convertTo3DSize(mReginaLauncher, mRC
                    .getDimensionI(R.dimen.band_app_icon_width));
            panelHeight = RUtils.convertTo3DSize(mReginaLauncher, mRC
                    .getDimensionI(R.dimen.band_app_icon_height));

            // App panels are two thirds of the configured icon size, and that size is saved as the
            // docked size.
            mLeftAppPanel = new TFPanel(mBandAid, panelWidth * 2 / 3,
                    panelHeight * 2 / 3);
            mLeftAppPanel.mDescription = "[ElementWorkspaceControlBtn] Bnad left app panel";
            mLeftAppPanel.setOnTouchListener(bandLeftTouchListener);
            mLeftAppPanel.banChiselFringe(false);
            mInitLeftApp3DWidth = mLeftAppPanel.getWidth();
            mInitLeftApp3DHeight = mLeftAppPanel.getHeight();
            // The left icon sits at the left background's centre moved right by the icon offset;
            // the right icon at 1947 mirrors it.
            mInitLeftAppPanel3DPosX = -(bandAppBtnWidth / 2 + bandLeftBtnWidth / 2)
            		+ bandAppIconX;
            mLeftAppPanel.locate(mInitLeftAppPanel3DPosX, 0, 0);
            mLeftAppPanel.setImageResource(0, icon);
            mLeftAppPanel.setBackFaceVisibility(false);
        // 3. CENTER BG
            mBandAppsPanel = new TFPanel(mBandAid, bandAppBtnWidth, bandHeight);
            mBandAppsPanel.mDescription = "[ElementWorkspaceControlBtn] Bnad center app list panel";
            mBandAppsPanel.setImageResource(0, mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_center_app_default);
            mBandAppsPanel.locate(0, 0, 0);
            mBandAppsPanel.setOnTouchListener(new BandAidAppsOnTouchListener());
            mBandAppsPanel.setBackFaceVisibility(false);
        // 4. RIGHT BG
            BandAidRightOnTouchListener bandRightTouchListener = new BandAidRightOnTouchListener();
            Bitmap buttonRightBg = RUtils.decodeResource(mReginaLauncher
                    .getResources(),
                    R.drawable.bottom_button_right_default_100x86);

            mBandRightBgPanel = new TFPanel(mBandAid, bandRightBtnWidth,
                    bandHeight);
            mBandRightBgPanel.mDescription = "[ElementWorkspaceControlBtn] Bnad right bg panel";
            mBandRightBgPanel.setImageResource(0, buttonRightBg);
            mBandRightBgPanel.locate(bandAppBtnWidth / 2 + bandRightBtnWidth / 2,
                    0, 0);
            mBandRightBgPanel.setOnTouchListener(bandRightTouchListener);
            mBandRightBgPanel.setBackFaceVisibility(false);
        // 5.RIGHT APP ICON
            if(mRightAppRI != null) {
                icon = ((BitmapDrawable)mRightAppRI.loadIcon(
                        mReginaLauncher.getPackageManager())).getBitmap().copy(BMP_CONFIG, true);
            } else {
                icon = RUtils.convertDrawableToBitmap(RUtils.getDefaultIcon(mReginaLauncher));
            }
            
            panelWidth = RUtils.convertTo3DSize(mReginaLauncher, mRC
                    .getDimensionI(R.dimen.band_app_icon_width));
            panelHeight = RUtils.convertTo3DSize(mReginaLauncher, mRC
                    .getDimensionI(R.dimen.band_app_icon_height));
            mInitRightAppPanel3DPosX = bandAppBtnWidth / 2 + bandRightBtnWidth / 2 - bandAppIconX;

            mRightAppPanel = new TFPanel(mBandAid, panelWidth * 2 / 3,
                    panelHeight * 2 / 3);
            mRightAppPanel.mDescription = "[ElementWorkspaceControlBtn] Bnad right app panel";
            mRightAppPanel.banChiselFringe(false);
            mInitRightApp3DWidth = mRightAppPanel.getWidth();
            mInitRightApp3DHeight = mRightAppPanel.getHeight();
            mRightAppPanel.setOnTouchListener(bandRightTouchListener);
            mRightAppPanel.locate(mInitRightAppPanel3DPosX, 0, 0);
            mRightAppPanel.setImageResource(0, icon);
            mRightAppPanel.setBackFaceVisibility(false);
            
            initBandAidAreaBound();
            
        // mBandAid is the object this class adds as an event consumer; isObjectEventConsumer
        // checks this list.
        mEventConsumerList.add(mBandAid);
        
        // Default Trash angle
        float dist = Math.abs(mReginaLauncher.getWorld().getCamera()
                .getLocation(2));
        float y = mBandAid.getLocation(1);
        // Tilt for the turns from the camera distance and the band y, then reduced by 7.
        mAngle = TFUtils.calcOrthoDeviationAngle(dist, y);
        mAngle = mAngle - 7;
        mBandAid.setPriorAxis(1);
    }

    // WORKSPACES SCROLL
    private void scrollWorkspace(float position3DX) {
        // Starts one workspace scroll when band x plus the drag passes a threshold and no scroll
        // is running: rightward past mScrollRightThreshold with direction -1, leftward past
        // mScrollLeftThreshold with 1. Example: threshold 0.4, band 0.3 and drag 0.2 give 0.5 >
        // 0.4. Starting sets the scroll state ON, installs mScrollAniListener and sets view mode
        // 6, which the listener undoes at the end.
        ElementLocator elementLocator = mReginaLauncher.getElementLocator();
        float bandPos3DX = mBandAid.getLocation(0);
        // A zero drag takes the leftward branch and fires only if the band already lies left of
        // the threshold.
        if (position3DX > 0) { // Next scroll
            if (mScrollRightThreshold < Math.abs(position3DX) + bandPos3DX) {
                if (elementLocator.getScrollState() == ElementLocator.SCROLL_STATE_OFF) {
                    elementLocator
                            .setScrollState(ElementLocator.SCROLL_STATE_ON);
                    elementLocator.setWorkspaceAnimationListener(mScrollAniListener);
                    elementLocator.scrollWorkspaceToDirWithPostDelay(-1, WORKSPACE_MOVE_DELAY, WORKSPACE_POST_DELAY);
                    mReginaLauncher
                            .setViewMode(6);
                }
            }
        } else {
            if (mScrollLeftThreshold > bandPos3DX - Math.abs(position3DX)) {
                if (elementLocator.getScrollState() == ElementLocator.SCROLL_STATE_OFF) {
                    elementLocator
                            .setScrollState(ElementLocator.SCROLL_STATE_ON);
                    elementLocator.setWorkspaceAnimationListener(mScrollAniListener);
                    elementLocator.scrollWorkspaceToDirWithPostDelay(1, WORKSPACE_MOVE_DELAY, WORKSPACE_POST_DELAY);
                    mReginaLauncher
                            .setViewMode(6);
                }
            }
        }
    }
    
    // APP LIST SCROLL
    private void scrollAppList(float position3DX) {
        // App-list version with the same thresholds and directions; the launcher runs the scroll
        // with mAppListAnimationEventListener, which sets the scroll state back to OFF.
        ElementLocator elementLocator = mReginaLauncher.getElementLocator();
        float bandPos3DX = mBandAid.getLocation(0);
        if (position3DX > 0) { // Next scroll
            if (mScrollRightThreshold < Math.abs(position3DX) + bandPos3DX) {
                if (elementLocator.getScrollState() == ElementLocator.SCROLL_STATE_OFF) {
                    elementLocator
                            .setScrollState(ElementLocator.SCROLL_STATE_ON);
                    mReginaLauncher.scrollAppListToDir(-1, WORKSPACE_MOVE_DELAY, mAppListAnimationEventListener);
                }
            }
        } else {
            if (mScrollLeftThreshold > bandPos3DX - Math.abs(position3DX)) {
                if (elementLocator.getScrollState() == ElementLocator.SCROLL_STATE_OFF) {
                    elementLocator
                            .setScrollState(ElementLocator.SCROLL_STATE_ON);
                    mReginaLauncher.scrollAppListToDir(1, WORKSPACE_MOVE_DELAY, mAppListAnimationEventListener);
                }
            }
        }
    }
    
    /**
     * Listens to workspace scrolls started by scrollWorkspace. At the end it restores view mode 0
     * unless the mode is 4, removes itself from the locator, drops render affinity, sets scrolling
     * OFF, and re-checks with the band x so a band held past a threshold keeps scrolling page
     * after page.
     */
    private class WorkspaceScrollAniListener implements
            TFAnimation.AnimationEventListener {
        @Override
        public void onAnimationStart(TFAnimation object) {
            // Render affinity is on only while a workspace scroll animation runs.
            mReginaLauncher.setRenderAffinity(true);
        }

        @Override
        public void onAnimationEnd(TFAnimation object) {

            // reset view mode
            if (mReginaLauncher.getViewMode() != 4) {
                mReginaLauncher.setViewMode(0);
            }

            // unlock effects + events
            ElementLocator elementLocator = mReginaLauncher.getElementLocator();
            elementLocator.setWorkspaceAnimationListener(null);
            mReginaLauncher.setRenderAffinity(false);
            elementLocator.setScrollState(ElementLocator.SCROLL_STATE_OFF);

            float bandAidPos3DX = mBandAid.getLocation(0);
            // The band x stands in for the drag amount: x 0.3 against threshold 0.4 gives 0.6, so
            // another scroll starts; after a release the band is at 0 and the chain stops.
            scrollWorkspace(bandAidPos3DX);
        }
    }

    /**
     * Composes an icon centred on a background into a new ARGB bitmap the size of the background;
     * scale adds that many pixels to each icon side and the offsets shift it. Example: a 152x86
     * background and a 52x58 icon with scale 0 put the icon at (50, 14).
     */
    private Bitmap makeBitmap(Bitmap bg, Bitmap icon, int scale, float iconXPosOffset, float iconYPosOffset) {
        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, icon.getWidth() + scale,
                icon.getHeight() + scale, true);
        int iconWidth = scaledIcon.getWidth();
        int iconHeight = scaledIcon.getHeight();
        Bitmap bmpTarget = Bitmap.createBitmap(bgWidth, bgHeight, BMP_CONFIG);
        Canvas canvas = new Canvas(bmpTarget);
        canvas.drawBitmap(bg, 0, 0, null);
        // icon centered on the background
        canvas.drawBitmap(scaledIcon, bgWidth / 2 - iconWidth / 2 + iconXPosOffset,
                bgHeight / 2 - iconHeight / 2 + iconYPosOffset, null);
        return bmpTarget;
    }

    public TFPlaceHolder getPlaceHolder() {
        return mBandAid;
    }

    /**
     * Band's current x in 3D.
     */
    public float getPos() {
        return mBandAid.getLocation(0);
    }

    @Override
    public TFObject getInternalObject() {
        return mBandAid;
    }

    /**
     * This element provides no snapshot; each snapshot method returns null.
     */
    @Override
    public Bitmap getSnapShot() {
        return null;
    }

    /**
     * True only for objects in mEventConsumerList.
     */
    @Override
    protected boolean isObjectEventConsumer(TFObject eventObject) {
        return mEventConsumerList.contains(eventObject);
    }

    /**
     * Owns any object found under mBandAid, which includes each panel created in init and the app
     * panels while attached.
     */
    @Override
    public boolean isOwnerOf(TFObject object) {
        return (mBandAid.searchForChildObject(object) != null);
    }
    
    /**
     * Visibility, opacity and fades apply to mBandAid.
     */
    public void setVisibility(boolean visibility) {
    	mBandAid.setVisibility(visibility);
    }
    
    public void setOpacity(float alpha) {
    	mBandAid.setOpacity(alpha);
    }
    
    public void fade(float alpha, long duration) {
    	mBandAid.fade(alpha, duration);
    }
    
    /**
     * Locks or unlocks mBandAid itself. showTrash(int) locks it; resetBandAid and the band-turn
     * finish listener unlock it.
     */
    public void setLockStatus(boolean isLock){
    	if(isLock){
    		mBandAid.lock();
    	} else {
    		mBandAid.unlock();
    	}
    }
    
	@Override
	public Bitmap getSnapShotOpposite() {
		return null;
	}

	@Override
	public Bitmap getSnapShot(int face) {
		
		return null;
	}

    /**
     * The control cannot be repositioned.
     */
    @Override
    public boolean canBeRepositioned() { return false; }
}
