/*
 * Routes every touch on this layout to one of several handlers, chosen by the activity's view
 * mode, and draws alignment guides over its children while an element is dragged. The touch
 * listener keeps a none/down/move state with a slop threshold and a pinch check. On down it
 * hit-tests the world to pick the touched model and its element, then hands each event to the mode
 * handler. The long-click listener turns on long-press mode and dispatches a synthetic down, so
 * the handlers run their drag-start branch: the element is detached and zoomed, follows the
 * finger, and on up is either attached to a workspace or handed to the control button. Near the
 * screen edges a delayed runnable scrolls workspaces, and an animation listener re-arms that
 * scroll when the scroll animation ends. setMainActivity must run before any touch, since almost
 * every path goes through the activity.
 */
package com.prinedex.regina;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFSimpleHolder;
import com.prinedex.tiffany.world.TFWorld;

import java.util.ArrayList;

/**
 * Subclasses LinearLayout so its children keep normal layout; init registers this view's own touch
 * and long-click listeners, which replace the default touch handling.
 */
public class Intercepter extends LinearLayout {

    private static final String TAG = "Intercepter";

	/**
	 * Passed as the last argument to RLog calls to switch on verbose logs; while false those logs
	 * stay off.
	 */
	private static boolean LOG_FLAG = false;

    static final boolean DEBUG_TOUCH = false;
    private static final boolean DEBUG_RECT = false;

    /**
     * Duration passed to locator.scrollWorkspace by ScrollRunnable for a normal edge scroll; the
     * FAST value below is used once the finger sits inside the outer scroll zone.
     */
    private static final int WS_SCROLL_DELAY = 80;

    private static final int WS_SCROLL_DELAY_FAST = 50;

    /**
     * Opacity that turnElementTrackDrawing gives the dragged element, so it looks lifted; the
     * UNSELECTED value is restored when it is dropped.
     */
    private static final float SELECTED_ELEMENT_OPACITY = 0.7f;
    private static final float UNSELECTED_ELEMENT_OPACITY = 1.0f;

    /**
     * Values of mTouchArea; ELEMENT means the gesture started on an element, which decides whether
     * an up ends a drop or a tap.
     */
    public static final int TOUCH_AREA_WORKSPACE = 0;
    public static final int TOUCH_AREA_TAB = 1;
    public static final int TOUCH_AREA_ELEMENT = 2;
    private static final int TOUCH_AREA_ANDROID_WIDGET = 3;

    private static final float DRAG_SCALE = 24f;
    /**
     * Smallest horizontal displacement, in pixels, of the last app-list move that pages the app
     * list on up; a last move of 12 px left pages forward, a move of 6 px only repositions.
     */
    private static final float DRAG_SENSITIVITY = 10f;

    /**
     * mTouchState values: NONE between gestures, DOWN from the down until the finger passes the
     * touch slop, MOVE after that; long press is accepted only in DOWN.
     */
    private static final int TOUCH_STATE_NONE = 10;
    private static final int TOUCH_STATE_DOWN = 12;
    private static final int TOUCH_STATE_MOVE = 13;

    /**
     * Return codes of drawElementGuide; BOTH (3) means the element is aligned on both axes at
     * once.
     */
    private static final int GUIDE_LINE_NONE = 0;
    private static final int GUIDE_LINE_VERT = 1;
    private static final int GUIDE_LINE_HORZ = 2;
    private static final int GUIDE_LINE_BOTH = 3;

    /**
     * Pixels of finger travel, summed per axis, that a guide-aligned element stays put before it
     * follows the finger again.
     */
    private static final int GUIDE_THRESHOLD = 20;

    /**
     * Set on the first move of a non-long-press gesture and kept until the next down; it decides
     * whether the moves drive the workspace browser or go to the touched element.
     */
    private static final int DRAG_TO_ELEMENT = 0;
    private static final int DRAG_TO_BROWSER = 1;
    private static final int DRAG_TO_NONE = -1;

    /**
     * Direction handed to ScrollRunnable: LEFT goes to the previous workspace index, RIGHT to the
     * next, both wrapping.
     */
    private static final int SCROLL_LEFT = 0;
    private static final int SCROLL_RIGHT = 1;

    /**
     * WAITING_IN_ZONE means a ScrollRunnable has been posted; no further scroll is posted until
     * the workspace animation end, or an up, sets OUTSIDE_ZONE again.
     */
    private static final int SCROLL_OUTSIDE_ZONE = 0;
    private static final int SCROLL_WAITING_IN_ZONE = 1;

    /**
     * SCROLL_ZONE is the edge strip, in pixels, where a dragged element starts a workspace scroll;
     * shortcuts and folders use the narrower SHORTCUT strip. SCROLL_DELAY is the wait before the
     * scroll, cut to the FAST value while the finger is inside the outer strip.
     */
    private static final int SCROLL_DELAY_FAST = 50;
    private static final int SCROLL_ZONE = 50;
    private static final int SCROLL_ZONE_SHORTCUT = 20;
    private static final int SCROLL_DELAY = 600;

    private static final int SNAP_VELOCITY = 1000;

    /** Workspace Browser */
    public static final int WS_BROWSER_AT_ORIGIN = 0;
    public static final int WS_BROWSER_AT_FLICK_ZONE = 1;
    public static final int WS_BROWSER_AT_SCROLL_ZONE = 2;

    /** Workspace Browser reposition time between origin and flick */
    static final int WS_BROWSER_REPOSITION_TIME = 500;

    static final int THRESHOLD_REPOSITION_WAIT_TIME = 300;
	static final float THRESHOLD_DRAG = 15f;
	static final float THRESHOLD_FLICK = 25f;
	static final long THRESHOLD_TIME = 150;

    private ReginaLauncher mMainActivity;
    private ReginaPreference mReginaPref;
    private ResourceCare mResCare;

    private Toast mAppLaunchingToast;

    private TFHolder[] mClonedWS;

    /**
     * Host view of an Android widget element that is getting forwarded events in this gesture;
     * when set, the up is forwarded to it instead of running tap handling, and it is cleared after
     * every up.
     */
    private View mAndroidTouchHostView;

    /**
     * Screen-space rectangle of the free spot where the dragged element would land; empty means no
     * spot, and then no guide is drawn or snapped to.
     */
    private Rect mSelectedElementRect = new Rect();
    /**
     * Guide drawing and track-rect updates run only while this is 0; every up resets it to 0.
     */
    private int  mElementBoundPosition = 0;

	private RectF mElementRectTemp = new RectF();
	private ImagePlater mImagePlater;

    /**
     * Workspace the element belonged to when the drag began; used as the drop target when no free
     * spot is found, and when an interrupted drag is undone.
     */
    private RGWorkspace mWidgetMovingStartWorkspace;
	/**
	 * Model hit at the latest down; element onTouchEvent calls receive it together with the event.
	 */
	private TFObject mSelectedObject;
	private Element mSelectedElement;

	/**
	 * mOldTouchX/Y hold the previous dispatched position and are updated after each accepted move.
	 * The long-click move pair is updated only inside the drag branches, so drag deltas are
	 * measured from the last drag step.
	 */
	private float mOldTouchX;
	private float mOldTouchY;
	private float mOldLongClickMoveX;
	private float mOldLongClickMoveY;
    private float mTouchDownX;

    /**
     * Horizontal delta of the most recent move, read on up by the app list to decide whether to
     * page.
     */
    private float mFinalDragDisplacement;

    /**
     * Finger travel summed while the element is held on a guide line; released into one jump when
     * it exceeds GUIDE_THRESHOLD.
     */
    private float mAccTouchX;
    private float mAccTouchY;

    /**
     * Offsets the next drag move passes to elementMoveOnZoom; the move handler applies the values
     * left by the previous step, then showElementGuide recomputes them from the current delta.
     */
    private float mElementXWithGuide;
    private float mElementYWithGuide;

	private int mScrollState = SCROLL_OUTSIDE_ZONE;
	private ScrollRunnable mScrollRunnable = new ScrollRunnable();
	private int mScrollDelay = SCROLL_DELAY;
	private final Handler mHandler = new Handler();
    private VelocityTracker mVelocityTracker;
	private Paint mPaintGuideLine;
	/**
	 * Set by the long-click listener and cleared on each down; it selects the drag branches in
	 * every handler and turns off pinch detection.
	 */
	private boolean mLongPressMode;
    /**
     * Workspace or app-list page index at touch down; the app list compares it on up to see if the
     * page already changed during the drag.
     */
    private int mTouchDownIndex;
	private int mTouchArea;
	private int mTouchState;
    private int mMaximumVelocity;
    private int mTouchSlop;
    private Rect mDebugRect = new Rect();

	private int mGuideGreenColor;
	private int mGuideYellowColor;
	/**
	 * Set when an up arrives while touches are locked during app-list shortcut creation, and
	 * cleared by finishCreateShortCutFromAppList.
	 */
	private boolean mPendingActionUpEvent;
	private boolean mCreatingShortcutFromAppList;

    private ReginaScaleGestureDetector mScaleDetector;
    /**
     * Pinch tracking: the reference is the span at the first in-progress scale event, the span is
     * the latest one; the reference is reset to -1 whenever no scale is in progress.
     */
    private float mPinchSpan;
    private float mPinchReference;
    /**
     * Workspace that was current before ScrollRunnable scrolled away; the animation-end listener
     * converts it back to element objects.
     */
    private int mPrevWorkspaceIndex;
    /**
     * True from each down until the first browser move, which then records the start X and resets
     * the step state.
     */
    private boolean mWorkspaceBrowserFirstMove;
    private float mWorkspaceBrowserInitialX;
    /**
     * Logs the reposition animation and removes itself from the animation when it ends, so it
     * reports only one run.
     */
    private TFAnimation.AnimationEventListener mWorkspaceBrowserRepositionListener = new TFAnimation.AnimationEventListener() {
            @Override
            public void onAnimationStart(TFAnimation animation) {
                Log.i(TAG, "onAminationStart+++");
            }

            @Override
            public void onAnimationEnd(TFAnimation animation) {
                Log.i(TAG, "onAminationEnd+++");
                animation.setAnimationEventListener(null);
            }

        };
    private int mDragDirection = DRAG_TO_NONE;
    /**
     * True after a browser move and cleared on a browser up; when the workspace handler gets an up
     * with it still true, it issues the flick itself.
     */
    private boolean mWorkspaceBrowserNeedFollowingEvent;
    /**
     * Direction of the last browser drag: -1 when the finger moved right, 1 when it moved left, 0
     * with no movement; passed to the flick calls.
     */
    private int mWorkspaceBrowserStepSign;
    private float mWorkspaceBrowserPrevStep;
    private Bitmap mDetachElementBitmap;
	private boolean mBrowsingWorkspaceStart;
	private SecretPointChecker mSecretPointChecker;
	/**
	 * When bound debugging is on, a true value makes dispatchDraw outline the whole canvas in
	 * blue.
	 */
	private boolean mDebugMovedToTrash;
	private boolean mDebugBound;

	/**
	 * Both constructors end in init, which wires the listeners; the activity still has to be
	 * supplied by setMainActivity before touches can be handled.
	 */
	public Intercepter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public Intercepter(Context context) {
        this(context, null);
    }

    public SecretPointChecker getSecretPointChecker() {
        return mSecretPointChecker;
    }

    public boolean isLongClick() {
        return mLongPressMode;
    }

    public boolean isPendingActionUpEvent() {
        return mPendingActionUpEvent;
    }

    public void setCreatingShortcutFromAppList(boolean value) {
        mCreatingShortcutFromAppList = value;
    }

    public boolean getCreatingShortcutFromAppList() {
        return mCreatingShortcutFromAppList;
    }

    /**
     * Locks or unlocks the activity's world; isTouchable reads that lock, and the touch listener
     * ignores gestures while it is set.
     */
    public void setTouchable(boolean value) {
        if (mMainActivity == null) {
            Log.w(TAG, "setTouchable ignored since mMainActivity is null");
            return;
        }

        TFWorld world = mMainActivity.getWorld();
        if (world == null) {
            Log.w(TAG, "setTouchable ignored due to null world");
            return;
        }

        if (value) {
            world.unlock();
        } else {
            world.lock();
        }
    }

    /**
     * Returns false before the activity or its world exists, so touches that arrive during setup
     * are ignored rather than dispatched.
     */
    public boolean isTouchable() {
        if (mMainActivity == null) {
            Log.i(TAG, "isTouchable returns false since mMainActivity is null");
            return false;
        }

        TFWorld world = mMainActivity.getWorld();
        if (world == null) {
            Log.i(TAG, "isTouchable returns false due to null world");
            return false;
        }

        return !world.isLocked();
    }

    public void cancelToast() {
        if (mAppLaunchingToast != null) {
            mAppLaunchingToast.cancel();
        }
    }

    /**
     * Gives a state code a readable name for log lines; codes other than the three touch states
     * become "WHAT?".
     */
    private String stateConverter(int state) {
        String result;
        switch (state) {
        case TOUCH_STATE_NONE:
            result = "TOUCH_STATE_NONE";
            break;
        case TOUCH_STATE_DOWN:
            result = "TOUCH_STATE_DOWN";
            break;
        case TOUCH_STATE_MOVE:
            result = "TOUCH_STATE_MOVE";
            break;
        default:
            result = "WHAT?";
            break;
        }
        return result;
    }

    /**
     * An empty rectangle turns off both drawing and snapping, since drawElementGuide requires a
     * non-empty rectangle.
     */
    public void clearGuideLine() {
        mSelectedElementRect.setEmpty();
        invalidate();
    }

    /**
     * Undoes an unfinished drag of a widget or shortcut. An element marked as failed arrange is
     * removed from its workspace; any other goes back to its initial position and is reattached to
     * the workspace where the drag began. Other element types stay selected.
     */
    public void resetSelectedElement() {
        if (mSelectedElement != null) {
        	 // Synchronizes on the element object, as finishCreateShortCutFromAppList does, so the
        	 // two never run on the same element at once.
        	 synchronized (mSelectedElement) {
	            if (mSelectedElement instanceof ElementReginaWidget
	                    || mSelectedElement instanceof ElementAndroidWidget
	                    || mSelectedElement instanceof ElementShortcut) {
	                if (mSelectedElement.isFailedArrange()) {
	                    mMainActivity.getWorkspaceControlBtn().removeElementInWorkspace(
	                            mSelectedElement.getWorkspace(), mSelectedElement);
	                } else {
	                    mSelectedElement.locateInit();
	                    if (mWidgetMovingStartWorkspace != null) {
	                        mSelectedElement.setWorkspace(mWidgetMovingStartWorkspace);
	                        mWidgetMovingStartWorkspace.attachElement(mSelectedElement);
	                    }
	                }
	                mSelectedElement = null;
	            }
        	 }
        }
    }

    /**
     * Completes a shortcut drag that started in the app list, like the drop branch of the
     * workspace up handler: clears the detach flag, restores opacity and object modes, places the
     * element, and saves it. It acts only on a repositionable shortcut.
     */
    public void finishCreateShortCutFromAppList() {
        if (mSelectedElement != null) {
        	synchronized (mSelectedElement) {
	            if (mSelectedElement != null && mSelectedElement instanceof ElementShortcut
	                    && mSelectedElement.canBeRepositioned()) {
	                if (((ElementShortcut) mSelectedElement).isDetachAppList()) {
	                    ((ElementShortcut) mSelectedElement).setDetachAppList(false);
	                }

	                ElementWorkspaceControlBtn elementWSControlBtn = mMainActivity
	                        .getWorkspaceControlBtn();

	                // Restores the band-aid view before the element is placed; the debug trash
	                // flag is cleared for the same reason as on a normal drop.
	                mDebugMovedToTrash = false;

	                elementWSControlBtn.showBandAid();

	                // A shortcut that could not be arranged is never placed: its neighbours return
	                // to element mode and its model is detached from the world.
	                if (mSelectedElement.isFailedArrange()) {

	                    convertToElementObjectAllWorkspace(mSelectedElement.getWorkspaceIndex(),
	                            mSelectedElement);
	                    turnElementTrackDrawing(mSelectedElement, false);
	                    ((TFModel) mSelectedElement.getObject()).detachFrom(mMainActivity.getWorld());
	                } else {
	                    ElementLocator locator = mMainActivity.getElementLocator();
	                    locator.zoomElement(mSelectedElement, false);

	                    // The starting workspace was taken from the shortcut when the app list
	                    // created it, so the shortcut is attached there.
	                    RGWorkspace attachWorkspace = mWidgetMovingStartWorkspace;

	                    attachWorkspace.attachElement(mSelectedElement);

	                    convertToElementObjectAllWorkspace(mSelectedElement.getWorkspaceIndex(),
	                            mSelectedElement);
	                    turnElementTrackDrawing(mSelectedElement, false);

	                    // A free spot places the element at the spot's centre and makes that the
	                    // new initial position, then refreshes the thumbnail; with no spot the
	                    // element returns to its recorded initial position.
	                    RectF movedSpace = mMainActivity.getElementLocator().availableSpaceExceptElement(
	                            mSelectedElement);
	                    if (movedSpace != null) {
	                        mSelectedElement.locate(movedSpace.centerX(), movedSpace.centerY(), 0);
	                        mSelectedElement
	                                .setInitPos(movedSpace.centerX(), movedSpace.centerY(), 0);
	                        locator.getWorkspace(mSelectedElement.getWorkspaceIndex())
	                                .updateThumb(0.5f);
	                    } else {
	                        mSelectedElement.locateInit();
	                    }


	                    TFObject object = mSelectedElement.getObject();
					    if (object instanceof TFModel) {
				            TFModel model = (TFModel)object;
	        				// Face -1 clears the touched-face highlight that the drag start set
	        				// with face 0.
	        				model.setTouchedFace(-1);
					    }

	                    mMainActivity.updateItemDatabase(mSelectedElement);

	                    locator.getWorkspace(mSelectedElement.getWorkspaceIndex()).updateThumb(0.5f);
	                }
	                // Any up that arrived while touches were locked has been handled by this
	                // completion, so the pending flag is cleared with the selection.
	                mPendingActionUpEvent = false;
	                mSelectedElement = null;
	            }
        	}
        }
    }

    /**
     * Drives the workspace browser with horizontal drags: moves steer it or its head model, and an
     * up flicks it. It ignores the event while the browser is busy and always returns true, so the
     * event counts as consumed.
     */
    private boolean workspaceBrowserTouchHandler(View v, MotionEvent event, boolean longPressed) {
		ElementLocator locator = mMainActivity.getElementLocator();
		WorkspaceBrowser workspaceBrowser = locator.getWorkspaceBrowser();
		TFSimpleHolder.SimpleMoveAnimation moveAnimation = workspaceBrowser.getMoveAnimation();
	    float x =  event.getX();
        int action = event.getAction();
        // Captured before this event changes anything, so a repeated flick can restart from where
        // the previous flick ends.
        int flickStartIndex = workspaceBrowser.getFlickEndIndex();
        boolean isFlicking = workspaceBrowser.isFlicking();
        if (!workspaceBrowser.isIdle()) {
            RLog.w("TOUCH", "WorkspaceBrowser is busy, touch ignored", DEBUG_TOUCH);
            return true;
        }
        int nZone = workspaceBrowser.getFunctionalZone();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE: {
        	mWorkspaceBrowserNeedFollowingEvent = true;
            // On the first move the start X is the stored down position, because mOldTouchX is
            // updated only after a move has been dispatched.
            if (mWorkspaceBrowserFirstMove) {
        		locator.hideWorkspaceNameView();
	            RLog.d(TAG, "------------------------------first move -------------------------", DEBUG_TOUCH);
	            mWorkspaceBrowserInitialX = mOldTouchX;
	            mWorkspaceBrowserStepSign = 0;
	            mWorkspaceBrowserFirstMove = false;
	            mWorkspaceBrowserPrevStep = 0.0f;
	        }

            // A drag that starts with the browser at its origin refreshes the thumbnails, shows
            // the browser and moves it to the flicking zone, unless a flick is still running.
            if (nZone == WorkspaceBrowser.POSITION_ORIGIN) {
                RLog.w(TAG, "isFlicking:" + isFlicking, DEBUG_TOUCH);
                if (!isFlicking) {
	    	        workspaceBrowser.updateThumbs(locator.getCurrentWorkspaceIndex());
                    workspaceBrowser.show(locator.getCurrentWorkspaceIndex());
                    workspaceBrowser.originToFlickingZone();
                }
            }

            // The zone is read again here: in the browsing zone the step is the delta since the
            // last event, in any other zone it is the total distance since the first move.
            float trueX;
            if (workspaceBrowser.getFunctionalZone() == WorkspaceBrowser.POSITION_BROWSING_ZONE) {
                trueX = x - mOldTouchX;
            } else {
                trueX = x - mWorkspaceBrowserInitialX;
            }
	        float currentStep;
	        // The sign is the opposite of the finger direction: a drag to the right gives -1,
	        // which the flick calls later receive.
	        if (trueX > 0) {
	            mWorkspaceBrowserStepSign = -1;
	        } else if (trueX < 0) {
	            mWorkspaceBrowserStepSign = 1;
	        } else {
	            mWorkspaceBrowserStepSign = 0;
	        }
	        // One workspace step equals the screen width divided by the slot count plus two; with
	        // a 1080 px screen and 7 slots that is 120 px, so a 60 px drag to the left gives a
	        // step of 0.5.
	        float widthPerWorkspace = mMainActivity.getElementLocator().getScreenWidth() / (workspaceBrowser.getSlotCount() + 2);
	        currentStep = -trueX / widthPerWorkspace;

            if (nZone == WorkspaceBrowser.POSITION_BROWSING_ZONE) {
                workspaceBrowser.moveHeadModelStep(currentStep);
            } else if (nZone == WorkspaceBrowser.POSITION_BEYOND_FLICKING_ZONE) {
	        	int duration = moveAnimation.getDuration();
	        	if (duration > 0) {
	        		float passedPortion = (float) moveAnimation.getTime() / duration;
	        		currentStep -= passedPortion;
	        	}
	        	moveAnimation.reset(false);
	        	mWorkspaceBrowserPrevStep = currentStep;

	            moveAnimation.setMoveStep(currentStep,
	                    (int) (80.0f * workspaceBrowser.getLocation(2) + 540.0f));

	            moveAnimation.start();
	        }
            break;
        }
        // Clears the listener first so an earlier move animation reports nothing after the flick
        // starts.
        case MotionEvent.ACTION_UP: {
            mWorkspaceBrowserNeedFollowingEvent = false;
            RLog.w(TAG, "workspaceBrowserTouchHandler -up, zone:" + nZone, DEBUG_TOUCH);

            moveAnimation.setAnimationEventListener(null);

            // An up in the browsing zone only returns the browser to the flicking zone; in other
            // zones the gesture becomes a flick.
            if (nZone == WorkspaceBrowser.POSITION_BROWSING_ZONE) {
	            RLog.d(TAG, "Touch up in workspace browser", DEBUG_TOUCH);
            	workspaceBrowser.browsingZoneToFlickingZone();
            } else {
	        	locator.hideWorkspaceNameView();
                RLog.d(TAG, "current flick end index : " + flickStartIndex, DEBUG_TOUCH);

	            // A first flick starts from the current head item. If a flick is still running,
	            // the head is snapped to that flick's end index first, so fast repeated flicks add
	            // up instead of restarting from a position halfway through.
	            if (!isFlicking) {
	                flickStartIndex = workspaceBrowser.getHeadItemIndex();
	            } else {
                    RLog.w(TAG, "Repeated flick", DEBUG_TOUCH);
	                workspaceBrowser.setHeadItemIndex(flickStartIndex, false);
	            }

                RLog.d(TAG, "New flick start index : " + flickStartIndex, DEBUG_TOUCH);

                // If the browser has already drifted back near its origin, the flick is reserved
                // instead of run immediately.
                if (workspaceBrowser.getFunctionalZone() == WorkspaceBrowser.POSITION_ORIGIN) {
                    RLog.d(TAG, "Reserve flick since browser has come to around POSITION_ORIGIN already", DEBUG_TOUCH);
                    workspaceBrowser.reserveFlick(mWorkspaceBrowserStepSign);
                } else {
                    RLog.d(TAG, "Handle normal & fast repeating flick, new flick start index:" + flickStartIndex, DEBUG_TOUCH);
			        workspaceBrowser.setHeadItemIndex(flickStartIndex, false);
                    workspaceBrowser.handleFlick(mWorkspaceBrowserStepSign);
                }

            }
            break;
	    }
	    default:
	    	break;
        }
        return true;
    }

    /**
     * Works out the offsets the next drag step should apply, holding the element in place while it
     * is aligned with a guide. The track rectangle is refreshed first, because drawElementGuide
     * measures alignment against it. Y is stored with the opposite sign, the same way the app-list
     * drag passes -deltaY to elementMoveOnZoom.
     */
    private void showElementGuide(float deltaX, float deltaY) {
		updateElementTrackRect();
    	int nGuide = drawElementGuide(false, null);

        mElementXWithGuide = deltaX;
        mElementYWithGuide = -deltaY;

        // Worked example for a vertical guide and moves of 8 px: the first three moves give offset
        // 0 and build the sum to 24. The fourth sees 24 > 20, so it releases 24 + 8 = 32 and
        // resets the sum to 0.
        if (!mSelectedElementRect.isEmpty()) {
            if (nGuide == GUIDE_LINE_VERT || nGuide == GUIDE_LINE_BOTH) {
                float absAccTouchX = Math.abs(mAccTouchX);
                if (absAccTouchX <= GUIDE_THRESHOLD) {
                    mElementXWithGuide = 0.0f;
                    mAccTouchX += deltaX;
                } else {
                    if (absAccTouchX > 0.0f) {
                        mElementXWithGuide = mAccTouchX + deltaX;
                        mAccTouchX = 0.0f;
                    } else {
                        mElementXWithGuide = deltaX;
                    }
                }
            }

            // The vertical axis uses the same hold-and-release rule as X, with the sign flipped.
            if (nGuide == GUIDE_LINE_HORZ || nGuide == GUIDE_LINE_BOTH) {
                float absAccTouchY = Math.abs(mAccTouchY);
                if (Math.abs(mAccTouchY) <= GUIDE_THRESHOLD) {
                    mElementYWithGuide = 0.0f;
                    mAccTouchY += -deltaY;
                } else {
                    if (absAccTouchY > 0.0f) {
                        mElementYWithGuide = mAccTouchY + -deltaY;
                        mAccTouchY = 0.0f;
                    } else {
                        mElementYWithGuide = -deltaY;
                    }
                }
            }
        }
    }

    /**
     * Workspace-mode handler. A long-press down lifts the element and an up after it drops it. A
     * plain down selects the element, and a plain up runs it as a tap. Plain moves either drive
     * the workspace browser or go to the element. It returns true only for plain moves and false
     * for every other event.
     */
    private boolean workspaceTouchHandler(View v, MotionEvent event, boolean longPressed) {

        ElementLocator locator = mMainActivity.getElementLocator();
        TFWorld world = mMainActivity.getWorld();

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A long press over empty space opens the add dialog; over an element it starts a drag
            // if the element can be moved and is not an animation object.
            if (longPressed) {

                mMainActivity.setDebuggingInfo(false);
                mMainActivity.hideSelectedShortCut();

                if (mSelectedElement != null) {
                    if (mSelectedElement.canBeRepositioned()
                            && !mSelectedElement.isAnimationObject()) {
                        mMainActivity.setRenderAffinity(true);

                        mMainActivity.vibrateShort();
                        // The start position is saved so that a drop with no free spot can return
                        // the element there with locateInit.
                        mSelectedElement.setInitPos(mSelectedElement.getX(),
                                                    mSelectedElement.getY(), 0);
                        mWidgetMovingStartWorkspace = mSelectedElement.getWorkspace();

                        // The element leaves its workspace and its model leaves its parent holder,
                        // so it can move freely over all workspaces; it is set visible because a
                        // detached model could otherwise be hidden.
                        locator.getCurrentWorkspace().detachElement(mSelectedElement);

                        TFModel detachModel = (TFModel)mSelectedElement.getObject();
                        TFHolder parentHolder = detachModel.getParentHolder();
                        if (parentHolder != null) {
                        	detachModel.detachFrom(parentHolder, false);
                        }
                        mSelectedElement.getObject().setVisibility(true);

                        // The widget's host view is hidden so that only its model is shown while
                        // it is dragged; both branches then zoom the element and draw the first
                        // guide with no offset.
                        if (mSelectedElement instanceof ElementAndroidWidget) {

                            if (mSelectedElement != null
                                    && mSelectedElement instanceof ElementAndroidWidget) {
                                View hostView = ((ElementAndroidWidget) mSelectedElement)
                                        .getHostView();
                                hostView.setVisibility(View.INVISIBLE);
                            }
                            locator.zoomElement(mSelectedElement, true);
                            showElementGuide(0, 0);
                        } else {
                            locator.zoomElement(mSelectedElement, true);
                            showElementGuide(0, 0);
                        }

                        // Widget drawing caches are prepared before the workspace's other elements
                        // switch to animation objects, with the dragged one left out.
                        prepareDrawingCacheInWorkspace(mSelectedElement.getWorkspaceIndex());
                        convertToAnimationObjectAll(mSelectedElement.getWorkspaceIndex(), mSelectedElement);

                        turnElementTrackDrawing(mSelectedElement, true);

                        mTouchArea = TOUCH_AREA_ELEMENT;
                        TFObject object = mSelectedElement.getObject();
                    	if (object instanceof TFModel) {
                    		TFModel model = (TFModel)object;
        					model.setTouchedFace(0);
                    	}

                        // The trash buttons depend on the element: an uninstallable application
                        // gets the undock-app variant, other uninstallable elements get
                        // delete-only, and the rest get the full trash state.
                        if (mMainActivity.getWorkspaceControlBtn().isUninstallableElement(
                                mSelectedElement)) {
                            if (mSelectedElement.getItemType() == ReginaSettings.Favorites.ITEM_TYPE_APPLICATION) {
                                mMainActivity.getWorkspaceControlBtn().setTrashState(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS);
                                mMainActivity.getWorkspaceControlBtn().showTrash(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS);
                            } else {
                                mMainActivity.getWorkspaceControlBtn().setTrashState(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY);
                                mMainActivity.getWorkspaceControlBtn().showTrash(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY);
                            }
                        } else {
                            mMainActivity.getWorkspaceControlBtn().setTrashState(ElementWorkspaceControlBtn.TRASH_STATE_ALL);
                            mMainActivity.getWorkspaceControlBtn().showTrash(ElementWorkspaceControlBtn.TRASH_STATE_ALL);
                        }
                    }
                    RLog.d("TOUCH", "onLongClick - TOUCH_AREA_ELEMENT - " + mSelectedElement, true);
                } else {
                    mMainActivity.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
                    mTouchArea = TOUCH_AREA_WORKSPACE; // default
                    RLog.d("TOUCH", "onLongClick - TOUCH_AREA_WORKSPACE - ", true);
                }
            } else {
                // A plain down resets the drag direction and records the page index and every
                // stored coordinate, since both the browser and the drag branches measure from
                // them.
                mDragDirection = DRAG_TO_NONE;

                mTouchDownIndex = locator.getCurrentWorkspaceIndex();

                mOldTouchX = x;
                mOldLongClickMoveX = x;

                mOldTouchY = y;
                mOldLongClickMoveY = y;

                mTouchDownX = mOldTouchX;

                if (mSelectedElement != null) {
                    mSelectedElement.setElementTouchEventPos2D(event.getX(),
                                                               event.getY());

                    // A widget gets the event in its host view's own coordinates; the location is
                    // then set back so the later handlers, which read screen coordinates, see the
                    // original event.
                    if (mSelectedElement instanceof ElementAndroidWidget) {
                        View hostView = ((ElementAndroidWidget) mSelectedElement).getHostView();
                        if (hostView != null) {
                            mAndroidTouchHostView = hostView;
                            event.setLocation(mOldTouchX - hostView.getLeft(), mOldTouchY
                                    - hostView.getTop());
                            hostView.dispatchTouchEvent(event);
                            event.setLocation(mOldTouchX, mOldTouchY); // revert
                        }
                    } else {
                        if (mSelectedElement instanceof ElementShortcut) {
                            mMainActivity.showSelectedShortCut(mSelectedElement);
                        }

                        mSelectedElement.onTouchEvent(event, mSelectedObject);
                    }

                    mTouchArea = TOUCH_AREA_ELEMENT;

                    RLog.d("TOUCH", "onDown - TOUCH_AREA_ELEMENT - " + mSelectedElement, true);
                } else {
                    mTouchArea = TOUCH_AREA_WORKSPACE; // default

                    RLog.d("TOUCH", "onDown - TOUCH_AREA_WORKSPACE - not really", true);
                }
            }
            break; /* MotionEvent.ACTION_DOWN */

        // Removes any pending edge scroll so the workspace does not change after the finger lifts.
        case MotionEvent.ACTION_UP:
            mMainActivity.hideSelectedShortCut();
            if (mScrollRunnable != null) {
                removeCallbacks(mScrollRunnable);
            }

            if (longPressed) {
                RLog.d(TAG, "onTouchEvent() long click start mSelectedElement=" + mSelectedElement, true);
                if (mTouchArea == TOUCH_AREA_ELEMENT) {
                    if (mSelectedElement != null && mSelectedElement.canBeRepositioned()) {
                        locator.zoomElement(mSelectedElement, false);
                        ElementWorkspaceControlBtn elementWSControlBtn = mMainActivity
                                .getWorkspaceControlBtn();
                        // When the control button takes the drop through showElementAction, the
                        // element only gets its opacity and object modes back and is released; it
                        // is not attached here.
                        if (elementWSControlBtn.showElementAction((int) x, (int) y,
                                                                  mSelectedElement,
                                                                  mWidgetMovingStartWorkspace)) {
                            mDebugMovedToTrash = false;

                            convertToElementObjectAllWorkspace(mSelectedElement.getWorkspaceIndex(), mSelectedElement);
                            turnElementTrackDrawing(mSelectedElement, false);
                            mSelectedElement = null;
                        } else {
                            elementWSControlBtn.showBandAid();

                            // With a free spot the element joins the workspace on screen. With no
                            // spot, an element marked as failed arrange is discarded; its break
                            // also skips the scroll-state reset below. Any other element goes back
                            // to the workspace where the drag began.
                            RectF movedSpace = mMainActivity.getElementLocator().availableSpaceExceptElement(
                                    mSelectedElement);
                            RGWorkspace attachWorkspace;
                            if (movedSpace != null) {
                                attachWorkspace = locator.getCurrentWorkspace();
                            } else {
                                if (mSelectedElement.isFailedArrange()) {

                                    convertToElementObjectAllWorkspace(mSelectedElement.getWorkspaceIndex(), mSelectedElement);
                                    turnElementTrackDrawing(mSelectedElement, false);
                                    ((TFModel) mSelectedElement.getObject()).detachFrom(world);
                                    mSelectedElement = null;
                                    break;
                                }
                                attachWorkspace = mWidgetMovingStartWorkspace;
                            }

                            mSelectedElement.setWorkspace(attachWorkspace);

                            if (mSelectedElement instanceof ElementShortcut) {
                                if (((ElementShortcut) mSelectedElement).isDetachAppList()) {
                                    ((ElementShortcut) mSelectedElement)
                                            .setDetachAppList(false);
                                }
                            }
                            RLog.d(TAG, "attachWorkspace=" + attachWorkspace
                                    + " mSelectedElement.getWorkspaceIndex()="
                                    + mSelectedElement.getWorkspaceIndex(), LOG_FLAG);
                            // The widget's host view is removed from the starting workspace's view
                            // before the element is attached to its target workspace.
                            if (mSelectedElement instanceof ElementAndroidWidget) {
                                ElementAndroidWidget aWidget = (ElementAndroidWidget) mSelectedElement;
                                WorkspaceView wsScreen = mWidgetMovingStartWorkspace
                                        .getWorkspaceView();
                                wsScreen.removeView(aWidget.getHostView());
                            }
                            attachWorkspace.attachElement(mSelectedElement);
                            Log.d(TAG, "attachWorkspace=" + attachWorkspace
                                    + " mSelectedElement.getWorkspaceIndex()="
                                    + mSelectedElement.getWorkspaceIndex());
                            Log.d(TAG, "attachWorkspace.getElementList().size()="
                                    + attachWorkspace.getElementList().size());

                            convertToElementObjectAllWorkspace(mSelectedElement.getWorkspaceIndex(), mSelectedElement);
                            turnElementTrackDrawing(mSelectedElement, false);

                            TFObject object = mSelectedElement.getObject();
						    if (object instanceof TFModel) {
					            TFModel model = (TFModel)object;
		        				model.setTouchedFace(-1);
						    }

                            RLog.d(TAG, String.format("workspaceindex=%d is ElementMode", mSelectedElement.getWorkspaceIndex()), LOG_FLAG);

                            // The drop position is the centre of the free spot, which also becomes
                            // the new initial position; with no spot the element returns to its
                            // saved start.
                            if (movedSpace != null) {

                                mSelectedElement.locate(movedSpace.centerX(),
                                        movedSpace.centerY(), 0);
                                mSelectedElement.setInitPos(
                                        movedSpace.centerX(),
                                        movedSpace.centerY(), 0);
                                locator.getWorkspace(
                                        mSelectedElement.getWorkspaceIndex()).updateThumb(0.5f);
                            } else {
                                mSelectedElement.locateInit();
                            }

                            // An element that had failed to arrange has no database record yet, so
                            // it is added; any other element is updated.
                            if (mSelectedElement.isFailedArrange()) {
                                mSelectedElement.setFailedArrange(false);
                                mMainActivity.addElementToDatabase(mSelectedElement);
                            } else {
                                mMainActivity.updateItemDatabase(mSelectedElement);
                            }
                        }
                        RLog.d(TAG,
                                RLog.touchEventToString(action)
                                        + " TOUCH_STATE_ELEMENT_LONGCLICK", true);

                    } else if (mSelectedElement != null
                            && mSelectedElement instanceof ElementWorkspaceControlBtn) {
                        mSelectedElement.onTouchEvent(event, mSelectedObject);
                    }

                    // Makes the next drag able to post an edge scroll again, even if one was
                    // pending when the finger lifted.
                    mScrollState = SCROLL_OUTSIDE_ZONE;
                    mScrollDelay = SCROLL_DELAY;
                }
            } else {
                // If an Android widget took part in this gesture, the up goes only to its host
                // view and tap handling is skipped, since the widget handles its own clicks.
                if (mAndroidTouchHostView != null) {
                	event.setLocation(x - mAndroidTouchHostView.getLeft(), y - mAndroidTouchHostView.getTop());
        	        mAndroidTouchHostView.dispatchTouchEvent(event);
                	event.setLocation(x, y); // revert
                	mAndroidTouchHostView = null;
                	break;
                } else if (mTouchState == TOUCH_STATE_DOWN) {
                	mSecretPointChecker.checkHighlight(x, y);
                    if (mTouchArea == TOUCH_AREA_ELEMENT) {
                        RLog.d("TOUCH", "onUp - TOUCH_AREA_ELEMENT - " + mSelectedElement, true);
                        if (mSelectedElement instanceof ElementShortcut) {
                            mMainActivity.executeShortcutElement((ElementShortcut) mSelectedElement);
                        } else if (mSelectedElement instanceof ElementFolder) {
                            mMainActivity.executeFolderElement((ElementFolder) mSelectedElement);
                        }
                    }
                } else if (mTouchState == TOUCH_STATE_MOVE && mWorkspaceBrowserNeedFollowingEvent) {
    		        RLog.w("TOUCH", "workspaceBrowserNeedFollowing detected", DEBUG_TOUCH);
    		    	WorkspaceBrowser workspaceBrowser = locator.getWorkspaceBrowser();
    	    	    workspaceBrowser.updateThumbs(locator.getCurrentWorkspaceIndex());
                    workspaceBrowser.show(locator.getCurrentWorkspaceIndex());
                    workspaceBrowser.originToFlickingZone();
                    workspaceBrowser.handleFlick(mWorkspaceBrowserStepSign);
                }

                if (mSelectedElement != null) {
                    mSelectedElement.onTouchEvent(event, mSelectedObject);
                }
            }
            break; /* MotionEvent.ACTION_UP */

        // The last move's horizontal delta is stored before the branch because the app-list up
        // reads it. Any shortcut highlight is hidden as soon as the finger moves.
        case MotionEvent.ACTION_MOVE:
            float deltaX = x - mOldTouchX;
            float deltaY = y - mOldTouchY;
            mFinalDragDisplacement = deltaX;
            mMainActivity.hideSelectedShortCut();
            if (longPressed) {
                if (mSelectedElement != null && mSelectedElement.canBeRepositioned()) {

                    // Drag deltas are measured from the last drag step, not from the last
                    // dispatched event.
                    deltaX = x - mOldLongClickMoveX;
                    deltaY = y - mOldLongClickMoveY;

                    RLog.d(TAG,
                            RLog.touchEventToString(action)
                            +  " TOUCH_STATE_ELEMENT_LONGCLICK"
                            + " deltaX=" + deltaX
                            + " deltaY=" + -deltaY, DEBUG_TOUCH);

                    // First applies the guide offsets from the previous step, then recomputes them
                    // from this step's delta.
                    locator.elementMoveOnZoom(mSelectedElement,
                                              mElementXWithGuide,
                                              mElementYWithGuide);

                    showElementGuide(deltaX, deltaY);

                    RLog.d(TAG,
                            "mSelectedElement location x="
                                    + mSelectedElement.getX() + " y="
                                    + mSelectedElement.getY() + " z="
                                    + mSelectedElement.getZ());

                    mOldLongClickMoveX = x;
                    mOldLongClickMoveY = y;

                    ElementWorkspaceControlBtn elementWSControlBtn = mMainActivity.getWorkspaceControlBtn();
                    elementWSControlBtn.showElementStatus((int) x, (int) y,
                                                          mSelectedElement);

                    // An edge scroll is posted only when none is pending and the finger is above
                    // the band-aid area. The delay is set after posting, so it applies to the next
                    // post. Inside the outer 50 px strip it becomes 50 ms.
                    if (mScrollState == SCROLL_OUTSIDE_ZONE
                            && elementWSControlBtn.getBandAidAreaBound().top > (int) y) {
                        scrollWorkspaceDelayed(x);
                        if (x < SCROLL_ZONE || x >= getWidth() - SCROLL_ZONE) {
                            mScrollDelay = SCROLL_DELAY_FAST;
                        } else {
                            mScrollDelay = SCROLL_DELAY;
                        }
                    }

                    // Over the band-aid area the guide rectangle is hidden; elsewhere it follows
                    // the free spot.
                    if (elementWSControlBtn.getBandAidAreaBound().contains((int) x, (int) y)) {
                        mSelectedElementRect.setEmpty();
                        invalidate();
                    } else {
                        updateElementTrackRect();
                        invalidate();
                    }
                } else if (mSelectedElement != null
                        && mSelectedElement instanceof ElementWorkspaceControlBtn) {
                    mSelectedElement.onTouchEvent(event, mSelectedObject);
                }
            } else {
                // Before the drag direction is judged, a Regina widget's highlight panel is hidden
                // and an Android widget gets the move in host coordinates.
                if (mSelectedElement != null) {
                    if (mSelectedElement instanceof ElementReginaWidget) {
                    	((ElementReginaWidget) mSelectedElement).forceHideHighLightPanel();
                    } else if (mSelectedElement instanceof ElementAndroidWidget) {
                        View hostView = ((ElementAndroidWidget) mSelectedElement).getHostView();
                        if (hostView != null) {
                            mAndroidTouchHostView = hostView;
                            event.setLocation(x - hostView.getLeft(), y - hostView.getTop());
        			        hostView.dispatchTouchEvent(event);
                            event.setLocation(x, y); // revert
                        }
                    }
                }

                // The first move decides the direction. With no element it browses. The control
                // button, or a mostly vertical move, goes to the element. Otherwise the element is
                // dropped from selection and the gesture browses. For example dx 30 and dy 10
                // browses, and the later up then runs no tap.
                if (mDragDirection == DRAG_TO_NONE) {
                    if (mSelectedElement == null) mDragDirection = DRAG_TO_BROWSER;
                    else if (mSelectedElement instanceof ElementWorkspaceControlBtn
                            || Math.abs(deltaY) > Math.abs(deltaX)) mDragDirection = DRAG_TO_ELEMENT;
                    else {
                        mDragDirection = DRAG_TO_BROWSER;
                        // workspace browse mode to be proceeded
                        mSelectedElement = null;
                    }
                }
                if (mDragDirection == DRAG_TO_BROWSER) {
                    // The browser is driven only in view mode 0; view mode 6 also reaches this
                    // handler but does not browse.
                    if (mMainActivity.getViewMode() == 0) {
                        mTouchArea = TOUCH_AREA_WORKSPACE;
                        workspaceBrowserTouchHandler(v, event, longPressed);
                    }
                } else if (mDragDirection == DRAG_TO_ELEMENT){
                    if (mSelectedElement != null) mSelectedElement.onTouchEvent(event, mSelectedObject);
                }

                return true;
            }
            break; /* MotionEvent.ACTION_MOVE */

        }
        return false;
    }

	/**
	 * Handler for view modes 1 and 3. A long press in mode 1 opens workspace editing unless secret
	 * mode is on, which shows a toast instead. Other events go to the touched element, and moves
	 * and ups return true only when there is one.
	 */
	private boolean workspaceSwitcherTouchHandler(View v, MotionEvent event, boolean longPressed) {
        mMainActivity.getElementLocator();
        mMainActivity.getWorld();

        boolean ret = false;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        ElementWorkspaceSwitcher workspaceSwitcher = mMainActivity.getElementLocator().getWorkspaceSwitcher();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
			    if (longPressed) {
                    if (mMainActivity.getViewMode() == 1) {
                        if (mMainActivity.isSecretMode()) {
                            RUtils.showToast(mMainActivity, mMainActivity.getApplicationContext().
                                    getString(R.string.toast_secret_workspace_edit_prevent));
                        } else {
                            workspaceSwitcher.animateToWorkspaceEditFromWorkspaceSwitcher();
                            ret = true;
                        }
                    }
			    } else {
                    if (mSelectedElement != null) {
                        mSelectedElement.setElementTouchEventPos2D(x, y);
				        mSelectedElement.onTouchEvent(event, mSelectedObject);
                    }
			    }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mSelectedElement != null) {
		            mSelectedElement.onTouchEvent(event, mSelectedObject);
                    ret = true;
                }
                break;
            default:
                break;
        }
        return ret;
	}

    /**
     * App-list handler. A long press makes a shortcut from the touched app and starts dragging it.
     * Plain moves scroll the list, and a plain up pages it or returns it to position. It always
     * returns false.
     */
    private boolean applistTouchHandler(View v, MotionEvent event, boolean longPressed) {
        ElementLocator locator = mMainActivity.getElementLocator();
        TFWorld world = mMainActivity.getWorld();

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (longPressed) {
                    // Touches are locked during shortcut creation, so further events take the
                    // untouchable path in the touch listener. If creation gives no element the
                    // lock is lifted again; otherwise the drag is finished later by
                    // finishCreateShortCutFromAppList.
                    if (mSelectedElement != null && mSelectedElement.canBeRepositioned()) {
                        mMainActivity.vibrateShort();
                        mMainActivity.setTouchable(false);

                        // The stored down coordinates are used because the long-click event is
                        // synthetic and carries position 0,0.
                        mSelectedElement = mMainActivity.getElementAppList()
                                .createShortcutFromAppList(mOldTouchX, mOldTouchY);

                        if (mSelectedElement != null) {
                        	 synchronized (mSelectedElement) {
	                            mWidgetMovingStartWorkspace = mSelectedElement.getWorkspace();
	                            locator.zoomElement(mSelectedElement, true);

	                            mSelectedElement.switchToAnimationObject();
	                            prepareDrawingCacheInWorkspace(mSelectedElement.getWorkspaceIndex());
	                            convertToAnimationObjectAll(mSelectedElement.getWorkspaceIndex(), mSelectedElement);
	                            mMainActivity.getElementAppList().setLongPressedFlag(true);

	                            turnElementTrackDrawing(mSelectedElement, true);
	                            mSelectedElement.getObject().setVisibility(true);
	                            mTouchArea = TOUCH_AREA_ELEMENT;

	                            TFObject object = mSelectedElement.getObject();
	                        	if (object instanceof TFModel) {
	                        		TFModel model = (TFModel)object;
	            					model.setTouchedFace(0);
	                        	}

	                            if (mMainActivity.getWorkspaceControlBtn().isUninstallableElement(
	                                    mSelectedElement)) {
	                                mMainActivity.getWorkspaceControlBtn().setTrashState(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS);
	                                mMainActivity.getWorkspaceControlBtn().showTrash(ElementWorkspaceControlBtn.TRASH_STATE_DELETE_ONLY_UNDOCK_APPS);
	                            } else {
	                                mMainActivity.getWorkspaceControlBtn().setTrashState(ElementWorkspaceControlBtn.TRASH_STATE_ALL);
	                                mMainActivity.getWorkspaceControlBtn().showTrash(ElementWorkspaceControlBtn.TRASH_STATE_ALL);
	                            }

	                            // Marks the creation as running so that an up arriving during the
	                            // lock is recorded as pending.
	                            mCreatingShortcutFromAppList = true;
	                            mMainActivity.appListTransition();
	                            RLog.d("TOUCH", "onLongClick - TOUCH_AREA_ELEMENT - " + mSelectedElement, true);
                        	}
                        } else {
                            mMainActivity.setTouchable(true);
                        }

                        mTouchArea = TOUCH_AREA_ELEMENT;
                    }
                } else {
                    // Records the page index at down and hit-tests again at the down position.
                    mTouchDownIndex = mMainActivity.getElementAppList().getCurrentAppListIndex();
            		mSelectedObject = world.getHitModel(mOldTouchX, mOldTouchY);

                    if (mSelectedElement != null) {
                        mSelectedElement.setElementTouchEventPos2D(event.getX(), event.getY());

                        if (mSelectedElement instanceof ElementAndroidWidget) {
                            View hostView = ((ElementAndroidWidget) mSelectedElement).getHostView();
                            if (hostView != null) {
                                mAndroidTouchHostView = hostView;
                                event.setLocation(mOldTouchX - hostView.getLeft(), mOldTouchY
                                        - hostView.getTop());
                                hostView.dispatchTouchEvent(event);
                                event.setLocation(mOldTouchX, mOldTouchY); // revert
                            }
                        } else {
                            mSelectedElement.onTouchEvent(event, mSelectedObject);
                        }

                        mTouchArea = TOUCH_AREA_ELEMENT;

                        RLog.d("TOUCH", "onDown - TOUCH_AREA_ELEMENT - " + mSelectedElement, true);
                    } else {
                        mTouchArea = TOUCH_AREA_WORKSPACE; // default

                        RLog.d("TOUCH", "onDown - TOUCH_AREA_WORKSPACE - not really", true);
                    }
                }
                break; /* MotionEvent.ACTION_DOWN */

            case MotionEvent.ACTION_UP:
                if (!longPressed) {
                    ElementAppList elementAppList = mMainActivity.getElementAppList();

                    // After a drag still on the same page, a last move of at least 10 px pages the
                    // list: leftward (negative) goes to +1, rightward to -1. A smaller move, a
                    // page change during the drag, or any other state only repositions the list; a
                    // tap leaves it as is.
                    if (mTouchState != TOUCH_STATE_DOWN) {
                        if (mTouchState == TOUCH_STATE_MOVE) {
                            if (mTouchDownIndex == elementAppList.getCurrentAppListIndex()
                                    && Math.abs(mFinalDragDisplacement) >= DRAG_SENSITIVITY) {
                                if (mFinalDragDisplacement < 0) {
                                    mMainActivity.scrollAppListToDir(1, null);
                                } else {
                                    mMainActivity.scrollAppListToDir(-1, null);
                                }
                            } else {
                                elementAppList.repositionAppList();
                            }
                        } else {
                            elementAppList.repositionAppList();
                        }
                    }

                    // With the scroll effect preference on, the list's tilt angle is returned to
                    // its origin.
                    if (mReginaPref.isAppListScrollEffectOn()) {
                        elementAppList.returnToOriginAngle(true);
                    }
                }

                if (mSelectedElement != null) {
                    mSelectedElement.onTouchEvent(event, mSelectedObject);
                }
                break; /* MotionEvent.ACTION_UP */

            case MotionEvent.ACTION_MOVE:
                float deltaX = x - mOldTouchX;
                float deltaY = y - mOldTouchY;
                mFinalDragDisplacement = deltaX;
                // In the app list the element follows the raw drag delta directly, without guide
                // snapping, and the scroll delay is not changed here.
                if (longPressed) {
                    if (mSelectedElement != null && mSelectedElement.canBeRepositioned()) {

                        deltaX = x - mOldLongClickMoveX;
                        deltaY = y - mOldLongClickMoveY;

                        RLog.d(TAG,
                                RLog.touchEventToString(action)
                                + " TOUCH_STATE_ELEMENT_LONGCLICK" + " deltaX="
                                + deltaX, DEBUG_TOUCH);

                        locator.elementMoveOnZoom(mSelectedElement, deltaX, -deltaY);

                        RLog.d(TAG,
                                "mSelectedElement location x="
                                        + mSelectedElement.getX() + " y="
                                        + mSelectedElement.getY() + " z="
                                        + mSelectedElement.getZ());

                        mOldLongClickMoveX = x;
                        mOldLongClickMoveY = y;

                        ElementWorkspaceControlBtn elementWSControlBtn = mMainActivity
                                .getWorkspaceControlBtn();
                        elementWSControlBtn.showElementStatus((int) x, (int) y,
                                mSelectedElement);

                        if (elementWSControlBtn.getBandAidAreaBound().contains((int) x, (int) y)) {
                            mSelectedElementRect.setEmpty();
                        } else {
                            updateElementTrackRect();
                            invalidate();
                        }

                        if (mScrollState == SCROLL_OUTSIDE_ZONE) {
                            scrollWorkspaceDelayed(x);
                        }
                    }
                } else {
                    if (mSelectedElement != null
                            && mSelectedElement instanceof ElementWorkspaceControlBtn) {
                        mSelectedElement.onTouchEvent(event, mSelectedObject);
                    } else {
                        // Scrolls by the delta since the previous dispatched move, since
                        // mOldTouchX is updated after each move.
                        mMainActivity.getElementAppList().scrollAppList(deltaX);
                    }
                }
                break; /* MotionEvent.ACTION_MOVE */

        }
        return false;
    }

    /**
     * Picks a handler by view mode: 1 and 3 go to the switcher, 4 to the app list, 0 and 6 to the
     * workspace, 5 to the browser. Any other mode drops the event and returns false. This is an
     * overload taking a View and does not override the framework method.
     */
    private boolean dispatchTouchEvent(View v, MotionEvent event) {
        boolean ret = false;
        switch (mMainActivity.getViewMode()) {
            case 1:
            case 3:
                ret = workspaceSwitcherTouchHandler(v, event, isLongClick());
                break;
            case 4:
                ret = applistTouchHandler(v, event, isLongClick());
                break;
            case 0:
            case 6:
                ret = workspaceTouchHandler(v, event, isLongClick());
                break;
            case 5:
                ret = workspaceBrowserTouchHandler(v, event, isLongClick());
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Sets the selected element's opacity to 0.7 while it is tracked and back to 1.0 after, then
     * requests a redraw through postInvalidate, which works from any thread.
     */
    private void turnElementTrackDrawing(Element element, boolean trackDrawing) {
        if (trackDrawing) {
            mSelectedElement.getObject().setOpacity(SELECTED_ELEMENT_OPACITY);
        } else {
            mSelectedElement.getObject().setOpacity(UNSELECTED_ELEMENT_OPACITY);
        }
        postInvalidate();
    }

    /**
     * Converts the free spot next to the dragged element into screen coordinates. The spot's
     * bottom maps to the screen top because the two y axes run in opposite directions. With no
     * free spot the rectangle is emptied and the touched face turns orange.
     */
    private void updateElementTrackRect() {
        if (mSelectedElement != null && isLongClick() && mElementBoundPosition == 0) {
            RectF availableRect = mMainActivity.getElementLocator().availableSpaceExceptElement(
                    mSelectedElement);

            TFObject object = mSelectedElement.getObject();
            if (availableRect == null) {
                mSelectedElementRect.setEmpty();
        		if (object instanceof TFModel) RUtils.setTouchedFaceColor((TFModel)object, TouchedColor.ORANGE);
            } else {
                mSelectedElementRect.set(
                        RUtils.convertTo2DPosX(mMainActivity, availableRect.left),
                        RUtils.convertTo2DPosY(mMainActivity, availableRect.bottom),
                        RUtils.convertTo2DPosX(mMainActivity, availableRect.right),
                        RUtils.convertTo2DPosY(mMainActivity, availableRect.top));
        		if (object instanceof TFModel) RUtils.setTouchedFaceColor((TFModel)object, TouchedColor.NORMAL);

            }
        }
    }

    /**
     * Posts a workspace scroll when x is inside an edge strip: 20 px for shortcuts and folders, 50
     * px otherwise. Without endless mode, the first or last workspace shows a reached-end toast
     * instead. For example x = 30 scrolls a widget left but not a shortcut.
     */
    private void scrollWorkspaceDelayed(float x) {
        boolean doScroll = false;
        int direction = 0;

        int scrollZone = SCROLL_ZONE;
        if (mSelectedElement != null) {
            if (mSelectedElement instanceof ElementShortcut
                    || mSelectedElement instanceof ElementFolder) {
                scrollZone = SCROLL_ZONE_SHORTCUT;
            }
        }
        if (x < scrollZone) {
            ElementLocator locator = mMainActivity.getElementLocator();
            boolean isEndlessWS = locator.isWorkspaceEndlessMode();
            int prevWSIndex = locator.getCurrentWorkspaceIndex();
            if (!isEndlessWS) {
                if (prevWSIndex > 0) {
                    doScroll = true;
                    direction = SCROLL_LEFT;
                } else {
                    if (!locator.isWorkspaceEndlessMode()) {
                        locator.toastReachedEndWorkspace(1);
                    }
                }
            } else { // endless
                doScroll = true;
                direction = SCROLL_LEFT;
            }
        } else if (x > getWidth() - scrollZone) {
            ElementLocator locator = mMainActivity.getElementLocator();
            boolean isEndlessWS = locator.isWorkspaceEndlessMode();
            int prevWSIndex = locator.getCurrentWorkspaceIndex();
            int workspaceCount = locator.getWorkspaceCount();
            if (!isEndlessWS) {
                if (prevWSIndex < workspaceCount - 1) {
                    doScroll = true;
                    direction = SCROLL_RIGHT;
                } else {
                        if (!locator.isWorkspaceEndlessMode()) {
                            locator.toastReachedEndWorkspace(-1);
                        }
                }
            } else { // endless
                doScroll = true;
                direction = SCROLL_RIGHT;
            }
        }

        // The animation listener is registered first so its end callback can reset the scroll
        // state, which is set to waiting here; the fast flag makes the runnable use the shorter
        // scroll time.
        if (doScroll) {
            if (doScroll) {
                mMainActivity.getElementLocator().setWorkspaceAnimationListener(
                        mWorkspaceAnimationListener);
                mScrollState = SCROLL_WAITING_IN_ZONE;
                RLog.d(TAG, "ACTION_MOVE Set mScrollState=SCROLL_WAITING_IN_ZONE", true);
                mScrollRunnable.setDirection(direction);
                mScrollRunnable.setFastScrolling(mScrollDelay == SCROLL_DELAY_FAST);
                postDelayed(mScrollRunnable, mScrollDelay);
            }
        }
    }

    /**
     * Works on the given workspace and its wrapped neighbours. With 5 workspaces and index 0 the
     * neighbours are 4 and 1; with only one workspace all three calls use index 0. Only the centre
     * workspace leaves out the given element.
     */
    public void convertToElementObjectAllWorkspace(int workspaceIndex, Element elementExcept) {
    	int nWorkspaceCount = mMainActivity.getElementLocator().getWorkspaceCount();
        int beforeIndex = (workspaceIndex - 1 + nWorkspaceCount) % nWorkspaceCount;
        int afterIndex = (workspaceIndex + 1) % nWorkspaceCount;

        convertToElementObjectAll(workspaceIndex, elementExcept);
        convertToElementObjectAll(beforeIndex, null);
        convertToElementObjectAll(afterIndex, null);
    }

    /**
     * Same wrapping as convertToElementObjectAllWorkspace, switching the three workspaces to
     * animation objects instead.
     */
    public void convertToAnimationObjectAllWorkspace(int workspaceIndex, Element elementExcept) {
        int nWorkspaceCount = mMainActivity.getElementLocator().getWorkspaceCount();
        int beforeIndex = (workspaceIndex - 1 + nWorkspaceCount) % nWorkspaceCount;
        int afterIndex = (workspaceIndex + 1) % nWorkspaceCount;

        convertToAnimationObjectAll(workspaceIndex, elementExcept);
        convertToAnimationObjectAll(beforeIndex, null);
        convertToAnimationObjectAll(afterIndex, null);
    }

    private void convertToElementObjectAll(int workspaceIndex, Element elementExcept) {
        mMainActivity.getElementLocator().getWorkspace(workspaceIndex).
                convertToElementObjects(false, elementExcept);
    }

    private void convertToAnimationObjectAll(int workspaceIndex, Element elementExcept) {
        mMainActivity.getElementLocator().getWorkspace(workspaceIndex).
                convertToAnimationObjects(false, elementExcept);
    }

    /**
     * Sets the visibility of every child view of the 2D workspace view for the activity's current
     * workspace mode.
     */
    public void setElementVisibilityWorkspace(int workspaceIndex, int visibility) {
        WorkspaceView ws2d = mMainActivity.getElementLocator().getWorkspaceView(mMainActivity.getWorkspaceMode(), workspaceIndex);
        int cnt = ws2d.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = ws2d.getChildAt(i);
            v.setVisibility(visibility);
        }
    }

    /**
     * Must be called before the first touch: it stores the activity and creates the helpers that
     * read from it. The secret checker's listener locks the world and shows a toast before its
     * highlight is drawn. After the highlight it unlocks the world, shows the secret workspace,
     * returns to view mode 0 and resets the band-aid.
     */
    public void setMainActivity(ReginaLauncher mainActivity) {
        this.mMainActivity = mainActivity;
        mImagePlater = new ImagePlater(mainActivity);
        mReginaPref = mainActivity.getReginaPref();
        mResCare = ResourceCare.getResourceCare(mMainActivity);

        mSecretPointChecker = new SecretPointChecker(mainActivity, this);
        mSecretPointChecker.setOnCheckPassListener(new SecretPointChecker.OnCheckPassListener() {
			@Override
			public void onCheckPassBeforeHighlightDrawing() {
		        mMainActivity.getWorld().lock();
		        mMainActivity.getElementLocator().showSecretToast();
			}
			@Override
			public void onCheckPassAfterHighlightDrawing() {
		        mMainActivity.getWorld().unlock();
				mMainActivity.getElementLocator().showSecretWorkspace();
				mMainActivity.setViewMode(0);
				mMainActivity.getWorkspaceControlBtn().resetBandAid();
			}
        });

    }

    /**
     * Entry point for all touches. It checks pinches, updates the touch state and drops moves
     * within the slop, then dispatches by view mode and clears the per-gesture state after an up.
     * While the world is locked, events show a launching toast or record a pending up instead.
     */
    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean bRet = false;
            if (isTouchable()) {
                // Pinches are checked only outside long press. The first in-progress event stores
                // the reference span; in mode 0, a span below 40% of it opens the workspace
                // switcher. For example 190 over 500 is 0.38. Events during a pinch return false
                // and reach no handler.
                if (!isLongClick()) {
                    mScaleDetector.onTouchEvent(event);
                    if (mScaleDetector.isInProgress()) {
                        if (mPinchReference <= 0) {
                            mPinchReference = mScaleDetector.getCurrentSpan();
                        } else {
                            mPinchSpan = mScaleDetector.getCurrentSpan();
                            if (mMainActivity.getViewMode() == 0
                                    && mPinchSpan / mPinchReference < 0.4f) {
                                final ElementLocator locator = mMainActivity.getElementLocator();
                                locator.animateToWorkspaceSwitcherFrom(0);
                            }
                        }

                        return false;
                    }

                    // No pinch is in progress, so the next one records a fresh reference span.
                    mPinchReference = -1.0f;
                }

                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();

                ElementLocator locator = mMainActivity.getElementLocator();
                TFWorld world = mMainActivity.getWorld();

                switch (action & MotionEvent.ACTION_MASK) {
                    // Each down starts a new gesture: long press is cleared and all stored
                    // coordinates are set to the down point. A model that is locked, or no model,
                    // counts as empty workspace.
                    case MotionEvent.ACTION_DOWN:
                	    Log.i(TAG, "KKK touch Down!");
                        if (mTouchState != TOUCH_STATE_NONE) Log.e(TAG, "Current touch state : " + mTouchState);
                        mTouchState = TOUCH_STATE_DOWN;
                        mLongPressMode = false;

                        mOldTouchX = mOldLongClickMoveX = x;
                        mOldTouchY = mOldLongClickMoveY = y;

                        mTouchDownX = mOldTouchX;

                        mWorkspaceBrowserFirstMove = true;

                        mSelectedObject = world.getHitModel(mOldTouchX, mOldTouchY);

                        if (mSelectedObject != null && !mSelectedObject.getLockStatus()) {
                            mSelectedElement = locator.findElementByModel(mSelectedObject);
                        } else {
                            mTouchArea = TOUCH_AREA_WORKSPACE; // default
                            mSelectedElement = null;
                            RLog.d("TOUCH", "onDown - TOUCH_AREA_WORKSPACE", true);
                        }

                        break;
                    // After a move, an Android widget host loses focus and pressed state, so it
                    // does not stay highlighted once the finger lifts.
                    case MotionEvent.ACTION_UP:
                    	Log.i(TAG, "KKK-- touch up >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
                        if (mTouchState == TOUCH_STATE_MOVE && mAndroidTouchHostView != null) {
                        	mAndroidTouchHostView.clearFocus();
                			mAndroidTouchHostView.setPressed(false);
                			mAndroidTouchHostView.invalidate();
                        }
                        break;
                    // In DOWN state, moves within the touch slop are dropped entirely, so the
                    // stored coordinates stay at the down point. Squared distances avoid a square
                    // root: with slop 8, dx 5 and dy 6 give 61, which is not above 64, so the move
                    // is ignored.
                    case MotionEvent.ACTION_MOVE:
                        if (mTouchState == TOUCH_STATE_DOWN) {
                    		float dx = x - mOldTouchX;
                    		float dy = y - mOldTouchY;
                        	if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) { // when exceeds touch sensitivity
                                mTouchState = TOUCH_STATE_MOVE;
                        	    Log.i(TAG, "KKK touch Move: move accepted");
                        	} else {
                                return false; // ignore
                        	}
                        }
                        break;
                }

                bRet = dispatchTouchEvent(v, event);

                // After an up, the shared per-gesture state is cleared and the guide is removed;
                // an up always returns false, whatever the handler returned.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        mMainActivity.setRenderAffinity(false);
                        if (mTouchState != TOUCH_STATE_DOWN && mTouchState != TOUCH_STATE_MOVE)
                            Log.e(TAG, "Current touch state : " + mTouchState);
                        mTouchState = TOUCH_STATE_NONE;
                        mSelectedElement = null;
                        mAndroidTouchHostView = null;
                	    mElementBoundPosition = 0;
                	    mSelectedElementRect.setEmpty();
                        invalidate();
                        RLog.d(TAG, "onTouchEvent() mSelectedElement=" + mSelectedElement, LOG_FLAG);
                        if (bRet) {
                            bRet = false;
                        }
                        break;
                    // Stored only after dispatch, so each handler's delta is measured from the
                    // previous accepted move.
                    case MotionEvent.ACTION_MOVE:
                        mOldTouchX = x;
                        mOldTouchY = y;
                        break;
                }
            } else {
            	// While touches are locked, an app launch shows a toast and consumes the event.
            	// During app-list shortcut creation, an up is remembered so the creation flow can
            	// tell the finger already lifted.
            	Log.w(TAG, "Touch event with non touchable state");
            	if (mMainActivity.isLaunchingApp()) {
                    mAppLaunchingToast = RUtils.showToast(mMainActivity, mMainActivity.getApplicationContext().
                            getString(R.string.app_launching_message));
                    bRet = true;
            	} else if (mCreatingShortcutFromAppList) {
                    int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                    	    mPendingActionUpEvent = true;
                            break;
                    }
            	}
            }
            return bRet;
        }
    };

    /**
     * A long click counts only while the state is still DOWN, meaning the finger has not passed
     * the slop. The dispatched down is synthetic, at 0,0 and time 0, so handlers take positions
     * from the stored fields, not from this event.
     */
    OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean bRet = false;
            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0);

            if (mTouchState == TOUCH_STATE_DOWN) {
	            mLongPressMode = true;
	    	    Log.i(TAG, "KKK longClick detected and valid");
	            bRet = dispatchTouchEvent(v, event);
            } else {
	    	    Log.i(TAG, "KKK longClick detected but ignored since current touch state is " + stateConverter(mTouchState));
            }
            return bRet;
        }
    };

    /**
     * Keeps render affinity on for the length of a workspace scroll. When the scroll ends during
     * an element drag, the previous workspace goes back to element objects, the listener is
     * removed, and the next edge scroll is allowed.
     */
    private TFAnimation.AnimationEventListener mWorkspaceAnimationListener = new TFAnimation.AnimationEventListener() {
        @Override
        public void onAnimationStart(TFAnimation animation) {
            mMainActivity.setRenderAffinity(true);
        }

        @Override
        public void onAnimationEnd(TFAnimation animation) {
        	RLog.d(TAG, "mWorkspaceAnimationListener onAnimationEnd()", true);
            mMainActivity.setRenderAffinity(false);
            if (mTouchArea == TOUCH_AREA_ELEMENT && isLongClick()) {
                convertToElementObjectAll(mPrevWorkspaceIndex, null);
                RLog.d(TAG, String.format("workspaceindex=%d is ElementMode", mPrevWorkspaceIndex), LOG_FLAG);
                mMainActivity.getElementLocator().setWorkspaceAnimationListener(null);
                mScrollState = SCROLL_OUTSIDE_ZONE;
                RLog.d(TAG, "Set mScrollState=SCROLL_OUTSIDE_ZONE", true);
            }
        }
    };

    /**
     * Only logs the scale callbacks; the pinch-to-switcher decision is made in the touch listener
     * from the detector's current span.
     */
    private class ScaleListener extends ReginaScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ReginaScaleGestureDetector rgDetector) {
        	RLog.d(TAG, "[ScaleListener().onScaleBegin() Multitouch Begin Detect", true);
            return true;
        }

        @Override
        public boolean onScale(ReginaScaleGestureDetector rgDetector) {
            float scaleFactor = rgDetector.getScaleFactor();

            RLog.d(TAG, "[ScaleListener.onScale() Multitouch Move Detect ==> mScaleFactor=" + scaleFactor, true);

            return true;
        }

        @Override
        public void onScaleEnd(ReginaScaleGestureDetector rgDetector) {
            RLog.d(TAG, "[ScaleListener().onScaleEnd() Multitouch End Detect", true);
        }
    }

    /**
     * Posted by scrollWorkspaceDelayed. It scrolls one workspace in the set direction and moves
     * the dragged element along with it. With no element selected by the time it runs, it does
     * nothing beyond recording the current index.
     */
    private class ScrollRunnable implements Runnable {
        private int mDirection;
    	private boolean mFastScrolling = false;
        ScrollRunnable() {
        }

        @Override
        public void run() {
            ElementLocator  locator = mMainActivity.getElementLocator();
            int workspaceMax = locator.getWorkspaceCount();
            int wsCurIndex = locator.getCurrentWorkspaceIndex();
            mPrevWorkspaceIndex = wsCurIndex;
            if (mSelectedElement != null) {
	            int targetIndex;
	            // Indices wrap both ways: with 4 workspaces, left from 0 goes to 3 and right from
	            // 3 goes to 0.
	            if (mDirection == SCROLL_LEFT) {
	                targetIndex = (wsCurIndex - 1 + workspaceMax) % workspaceMax;
	            } else {
	                targetIndex = (wsCurIndex + 1) % workspaceMax;
	            }
	            // The target's widget caches are prepared and its elements made animation objects
	            // before scrolling; the element's workspace is changed last, to the target.
	            prepareDrawingCacheInWorkspace(targetIndex);
	            convertToAnimationObjectAll(targetIndex, null);
                RLog.d(TAG, String.format("workspaceindex=%d is AnimationMode", targetIndex), LOG_FLAG);
	            if (mFastScrolling) {
	            	locator.scrollWorkspace(targetIndex, WS_SCROLL_DELAY_FAST);
	            } else {
	            	locator.scrollWorkspace(targetIndex, WS_SCROLL_DELAY);
	            }
	            mSelectedElement.setWorkspace(locator.getWorkspace(targetIndex));
            }
        }

        void setDirection(int direction) {
            this.mDirection = direction;
        }

        void setFastScrolling(boolean fastScrolling) {
        	this.mFastScrolling = fastScrolling;
        }
    }

    /**
     * Registers the long-click and touch listeners on this view and reads the slop, velocity and
     * guide colours. The touch slop read here decides when a down turns into a move.
     */
    private void init(Context context) {
        mTouchState = TOUCH_STATE_NONE;
        mPaintGuideLine = new Paint(Paint.ANTI_ALIAS_FLAG);

    	setLongClickable(true);
        setOnLongClickListener(mLongClickListener);
        setOnTouchListener(mTouchListener);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();

        mDebugBound = false;

        mScaleDetector = new ReginaScaleGestureDetector(context, new ScaleListener());

        Resources res = context.getResources();

        mGuideGreenColor = res.getColor(R.color.element_guide_green);
        mGuideYellowColor = res.getColor(R.color.element_guide_yellow);
    }

    /**
     * True when the finger is more than half the available screen width from the down X; with 1080
     * px that means over 540 px.
     */
    private boolean isPageHorzScrollOver(float x) {
        boolean scrollOver = false;

        int screen_width = RUtils.getScreenWidthAvailable(mMainActivity);

        if (Math.abs(x - mTouchDownX) > screen_width / 2) {
            scrollOver = true;
        }
        return scrollOver;
    }

    /**
     * Prints the state of the activity's world.
     */
    public void log() {
        mMainActivity.getWorld().printWorldState();
    }

    /**
     * Only a shortcut whose object has no parent holder is affected: it is attached to a temporary
     * visible placeholder in the world, detached at once, and the placeholder is then detached
     * from its world.
     */
    public void setFrontSelectedElement() {
        if (mSelectedElement != null && mSelectedElement instanceof ElementShortcut) {
            if (mSelectedElement.getObject().getParentHolder() == null) {
                TFPlaceHolder dummyHolder = new TFPlaceHolder(true);
                dummyHolder.attachTo(mMainActivity.getWorld());
                dummyHolder.setVisibility(true);
                mSelectedElement.getObject().attachTo(dummyHolder);
                mSelectedElement.getObject().detachFrom(dummyHolder);
                dummyHolder.detachFrom(dummyHolder.getWorld());
            }
        }
    }

    /**
     * Works out whether the dragged element lines up with other shortcuts or folders; when
     * needDrawing is true it also draws the guides. Centres count as aligned within 1 px, so a
     * guide centre of 300 matches an element centre of 299 to 301. Only shortcut or folder drags
     * are compared, so other elements get the green rectangle but no guide.
     */
    private int drawElementGuide(boolean needDrawing, Canvas canvas) {
        int screenWidth = RUtils.getScreenWidthAvailable(mMainActivity);
        int screenHeight = RUtils.getScreenHeightAvailable(mMainActivity);
        int controlBtnHeight = mMainActivity.getWorkspaceControlBtn().getHeight2D();

        boolean drawVerticalGuideLine = false;
        boolean drawHorizontalGuideLine = false;

        if (!mSelectedElementRect.isEmpty() &&
                mSelectedElement.getWorkspace() != null) {
            int compareCenterX = mSelectedElementRect.centerX();
            int compareCenterY = mSelectedElementRect.centerY();

            // The paint is reset on each drawing pass so earlier settings do not carry over;
            // matching elements are outlined in yellow.
            if (needDrawing) {
                mPaintGuideLine.reset();
                mPaintGuideLine.setAntiAlias(true);
                mPaintGuideLine.setStyle(Paint.Style.STROKE);
                mPaintGuideLine.setStrokeWidth(3);
                mPaintGuideLine.setColor(mGuideYellowColor);
            }

            ArrayList<Element> elementArrList = mSelectedElement.getWorkspace().getElementList();

            for (Element e : elementArrList) {
                if (mSelectedElement instanceof ElementFolder || mSelectedElement instanceof ElementShortcut) {
                    if (e instanceof ElementShortcut || e instanceof ElementFolder) {
                        int centerX = e.getLeft2D() + e.getWidth2D() / 2;
                        int centerY = e.getTop2D() + e.getHeight2D() / 2;

                        if (compareCenterX >= centerX - 1 && compareCenterX <= centerX + 1) {
                            if (needDrawing) {
                                canvas.drawRect(
                                        e.getLeft2D(),
                                        e.getTop2D(),
                                        e.getLeft2D() + e.getWidth2D(),
                                        e.getTop2D() + e.getHeight2D(),
                                        mPaintGuideLine);
                            }
                            drawVerticalGuideLine = true;
                        }
                        if (compareCenterY >= centerY - 1 && compareCenterY <= centerY + 1) {
                            if (needDrawing) {
                                canvas.drawRect(
                                        e.getLeft2D(),
                                        e.getTop2D(),
                                        e.getLeft2D() + e.getWidth2D(),
                                        e.getTop2D() + e.getHeight2D(),
                                        mPaintGuideLine);
                            }
                            drawHorizontalGuideLine = true;
                        }
                    }
                }
            }

            // The vertical guide stops at the top of the control button; the free-spot rectangle
            // is then outlined in green.
            if (needDrawing) {
                if (drawVerticalGuideLine) {
                    canvas.drawLine(compareCenterX, 0, compareCenterX, screenHeight
                            - controlBtnHeight, mPaintGuideLine);
                }
                if (drawHorizontalGuideLine) {
                    canvas.drawLine(0, compareCenterY, screenWidth, compareCenterY, mPaintGuideLine);
                }

                mPaintGuideLine.setStrokeWidth(3);
                mPaintGuideLine.setColor(mGuideGreenColor);

                canvas.drawRect(mSelectedElementRect, mPaintGuideLine);

                // For shortcuts, a margin line is drawn at whichever screen edge the free spot
                // reaches.
                if (mSelectedElement instanceof ElementShortcut) {
                    int margin = mResCare.getDimensionI(R.dimen.base_margin);
                    if (mSelectedElementRect.left <= margin) {
                        canvas.drawLine(margin, 0, margin, screenHeight, mPaintGuideLine);
                    } else if (mSelectedElementRect.right + 1 >= screenWidth - margin) {
                        canvas.drawLine(screenWidth - margin, 0, screenWidth - margin,
                                screenHeight, mPaintGuideLine);
                    }
                }
            }

            if (drawVerticalGuideLine && drawHorizontalGuideLine) {
                return GUIDE_LINE_BOTH;
            }
            if (drawVerticalGuideLine) {
                return GUIDE_LINE_VERT;
            }
            if (drawHorizontalGuideLine) {
                return GUIDE_LINE_HORZ;
            }
        }
        return GUIDE_LINE_NONE;
    }

    /**
     * Draws after the children so the secret highlight, guides and debug outlines appear on top of
     * them; the highlight is drawn only outside secret mode.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (!mMainActivity.isSecretMode()) {
        	mSecretPointChecker.drawHighlight(canvas);
        }

        if (mSelectedElement != null && isLongClick() && mElementBoundPosition == 0) {
            drawElementGuide(true, canvas);
        }

        // Debug outline of the selected element's bounds in screen coordinates, centred on its
        // position and sized from its 3D width and height.
        if (mDebugBound && mSelectedElement != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);

            Rect rect = mDebugRect;
            int elementX = RUtils.convertTo2DPosX(mMainActivity, mSelectedElement.getX());
            int elementY = RUtils.convertTo2DPosY(mMainActivity, mSelectedElement.getY());
            int elementWidth = RUtils.convertTo2DSize(mMainActivity, mSelectedElement.getWidth3D());
            int elementHeight = RUtils.convertTo2DSize(mMainActivity, mSelectedElement.getHeight3D());

            rect.set(elementX - elementWidth / 2, elementY - elementHeight / 2, elementWidth / 2
                    + elementX, elementHeight / 2 + elementY);
            canvas.drawRect(rect, paint);

            if (mDebugMovedToTrash) {
                paint.setColor(Color.BLUE);
                rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(rect, paint);
            }
        }
    }

    /**
     * Turns the red debug outline drawn by dispatchDraw around the selected element on or off.
     */
    public void setDebugBound(boolean debugBound, RGWorkspace currentWorkspace) {
        mDebugBound = debugBound;
    }

    /**
     * Prepares drawing caches for the Android widget elements of the given workspace; other
     * element types are skipped.
     */
    private void prepareDrawingCacheInWorkspace(int targetIndex) {
        RGWorkspace ws = mMainActivity.getElementLocator().getWorkspace(targetIndex);

        ArrayList<Element> elementArrList = ws.getElementList();
        RLog.d(TAG,"updatePanelsInWorkspace() elementArrList size="+elementArrList.size(), LOG_FLAG);
        for (Element e : elementArrList) {
            if (e instanceof ElementAndroidWidget) {
                ElementAndroidWidget aElement = (ElementAndroidWidget) e;
                aElement.prepareDrawingCache();
            }
        }
    }
}
