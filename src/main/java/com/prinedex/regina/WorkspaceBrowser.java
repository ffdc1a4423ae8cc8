/*
 * Shows workspace thumbnails in a 3D holder that moves between three poses: the origin, where the
 * real workspace is shown, the flicking zone and the tilted browsing zone with name panels. show()
 * places the browser at a head index. originToFlickingZone() then either leads into handleFlick(),
 * which moves one slot and returns to the origin, or, if no flick clears its listener, continues
 * to the browsing zone. Each transition is chained through effect-finish listeners that replace
 * one another, while mZone records where the browser is. Returning to the origin hands the display
 * back to the workspace holder and replays any flick reserved meanwhile.
 */
package com.prinedex.regina;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFWorld;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkspaceBrowser extends WorkspaceBrowserHolder {
	public static final boolean DEBUG_WORKSPACE_BROWSER = false;
	public static final String TAG = "WorkspaceBrowser";

	/**
	 * Durations passed to move(), rotate() and the holder's move animation for each kind of
	 * transition.
	 */
	public static final int ANIMATION_TIME_WORKSPACE_FLICK = 150;
	public static final int ANIMATION_TIME_WORKSPACE_TO_BROWSER = 250;
	public static final int ANIMATION_TIME_REAL_WORKSPACE_GREETING = 200;

	/**
	 * Zone codes kept in mZone and exposed by getFunctionalZone(); BEYOND_FLICKING_ZONE is the
	 * transient state while the browser animates from the flicking pose to the browsing pose.
	 */
	public static final int POSITION_ORIGIN = 0;
	public static final int POSITION_FLICKING_ZONE = 1;
	public static final int POSITION_BEYOND_FLICKING_ZONE = 2;
	public static final int POSITION_BROWSING_ZONE = 3;

	/**
	 * Static, so a value set through setReflectingFloor() on any instance applies to all of them;
	 * it is read only in show().
	 */
	private static boolean mAddReflectingFloor;

	/**
	 * Z positions of the browser in the flicking and browsing poses; the browsing pose is far
	 * deeper so that several thumbs fit on screen.
	 */
	private static final float POSITION_RG_FLICK = -0.5f;
	private static final float POSITION_RG_SWITCHER_SWITCHER = -3f;

	/**
	 * Rotation used by the browsing pose and by the flicking pose; the two are passed in different
	 * argument positions of rotate().
	 */
	private static final float ANGLE_RG_SWITCHER = 25f;
	private static final float ANGLE_RG_FLICK = 0f;

	/**
	 * Origin depth slightly behind zero, used for the browser's origin pose and as the start of
	 * the real workspace's greeting move to 0.
	 */
	static final float PSEUDO_ZERO = -0.1f;

	WorkspaceNamePanelJit mNamePanelJit = new WorkspaceNamePanelJit();

	private float mWorkspaceWidth;
	private float mWorkspaceHeight;
	private float mNamePanel3DWidth;
	private float mNamePanel3DHeight;

	private ReginaLauncher mReginaLauncher;
	private RGWorkspaceHolder mWorkspaceHolder;
	private ElementLocator mElementLocator;

	/**
	 * Current zone code, updated at each transition step and on flick handling.
	 */
	private int mZone;

	/**
	 * Last head index reported by the shift listener; -1 means no shift seen yet, so the first
	 * callback only records the index and does not vibrate.
	 */
	private int mCurHeadItemIndex;

	/**
	 * Name panels keyed by workspace UID as a string, filled in addWorkspaceThumb() and pruned in
	 * removeWorkspaceThumb().
	 */
	HashMap<String, TFPanel> mNamePanelMap;

	/**
	 * mFlicking stays true from handleFlick() until the browsing zone is reached or the return to
	 * origin ends with no reserved flick; mFlickDirection holds a reserved direction, with 0
	 * meaning none; mFlickEndIndex is the wrapped or clamped target of the last flick.
	 */
	private boolean mFlicking = false;
	private int mFlickDirection;
	private int mFlickEndIndex;

	/**
	 * Runs when the move into the flicking zone finishes and nothing has cleared this listener,
	 * meaning no flick arrived, so the browser carries on to the browsing zone.
	 */
	private TFWorld.OnEffectFinishListener mFlickZoneFallbackListener = new TFWorld.OnEffectFinishListener() {
		@Override
		public void onEffectFinish(TFObject currentObject) {
			RLog.d(TAG, "flick fallback finished", DEBUG_WORKSPACE_BROWSER);
			flickingZoneToBrowsingZone();
		}
	};

	/**
	 * Completes browsingZoneToFlickingZone() by continuing to the origin.
	 */
	private TFWorld.OnEffectFinishListener mFlickZoneReturnListener = new TFWorld.OnEffectFinishListener() {
		@Override
		public void onEffectFinish(TFObject currentObject) {
			RLog.d(TAG, "flick return finished", DEBUG_WORKSPACE_BROWSER);
			flickingZoneToOrigin();
		}
	};

	/**
	 * Last step of every return: hides the browser and brings the real workspace at the final head
	 * index back with a short greeting move.
	 */
	private TFWorld.OnEffectFinishListener mReturnToWorkspaceListener = new TFWorld.OnEffectFinishListener() {
		@Override
		public void onEffectFinish(TFObject currentObject) {
			RLog.d(TAG, "return to origin finished", DEBUG_WORKSPACE_BROWSER);

			// The listener clears itself first, so later effects on the browser cannot re-enter
			// this teardown.
			mZone = POSITION_ORIGIN;
			setEffectFinishListener(null);
			getWorld().removeReflectingFloor();

			setVisibility(false);
			setNamePanelVisibility(false);

			int headItemIndex = getHeadItemIndex();
			RLog.d(TAG, "final head index:" + headItemIndex, DEBUG_WORKSPACE_BROWSER);

			// Views are redistributed around the chosen head before the workspace holder becomes
			// visible again.
			mElementLocator.distributeWorkspaceViews(headItemIndex);

			final RGWorkspace workspace = mElementLocator.getWorkspace(headItemIndex);
			// The head workspace stays an animation object for the greeting move and is converted
			// back to element objects in the nested listener.
			workspace.convertToAnimationObjects(false);

			mWorkspaceHolder.setVisibility(true);
			mWorkspaceHolder.setHeadItemIndex(headItemIndex, false);
			// Only the centre slot is shown during the greeting; the neighbours are made visible
			// again once it finishes.
			mWorkspaceHolder.getObjectInSlot(0).setVisibility(false);
			mWorkspaceHolder.getObjectInSlot(1).setVisibility(true);
			mWorkspaceHolder.getObjectInSlot(2).setVisibility(false);

			mWorkspaceHolder.locate(0, 0, PSEUDO_ZERO);
			mWorkspaceHolder.move(0, 0, 0, ANIMATION_TIME_REAL_WORKSPACE_GREETING);
			// Locking keeps the holder from updating until the nested listener unlocks it.
			mWorkspaceHolder.lock();// do not update workspace holder
			mWorkspaceHolder.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
				@Override
				public void onEffectFinish(TFObject currentObject) {
					RLog.d(TAG, "onEffectFinishListener of mReturnToWorkspaceListener fired", DEBUG_WORKSPACE_BROWSER);

					currentObject.setEffectFinishListener(null);
					currentObject.unlock();

					mReginaLauncher.setForegroundVisibility(true);
					workspace.convertToElementObjects(false);
					mReginaLauncher.setViewMode(0);

					mIdle = true;

					mWorkspaceHolder.getObjectInSlot(0).setVisibility(true);
					mWorkspaceHolder.getObjectInSlot(2).setVisibility(true);

					((RGWorkspace) mWorkspaceHolder.getObjectInSlot(1)).getWorkspaceView()
							.dispatchDisplayVisibility(true);

					// A flick reserved while returning is replayed on a later message-loop turn,
					// after this listener has returned: show at the flick's end index, go to the
					// flicking zone, then flick again in the reserved direction.
					if (mFlickDirection != 0) {
						RLog.d(TAG, "Found reserved flicking after final end", DEBUG_WORKSPACE_BROWSER);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								RLog.d(TAG,
										"!!!!!!!!!!!!!!!Running runnable!!!!!!!!!!!!!!!!!! mFlickEndIndex = "
												+ mFlickEndIndex,
										DEBUG_WORKSPACE_BROWSER);
								show(mFlickEndIndex);
								originToFlickingZone();
								handleFlick(mFlickDirection);
							}
						});
					} else {
						mFlicking = false;
					}
				}
			});
		}
	};

	/**
	 * Fires when a flick's move animation ends; it clears the reserved direction and its own
	 * registration, then returns to the origin.
	 */
	private TFAnimation.AnimationEventListener mFlickEndListener = new TFAnimation.AnimationEventListener() {
		@Override
		public void onAnimationStart(TFAnimation animation) {
			RLog.d(TAG, "flick start", DEBUG_WORKSPACE_BROWSER);
		}

		@Override
		public void onAnimationEnd(TFAnimation animation) {
			RLog.d(TAG, "flick end", DEBUG_WORKSPACE_BROWSER);
			mFlickDirection = 0;
			getMoveAnimation().setAnimationEventListener(null);
			flickingZoneToOrigin();
		}
	};

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that builds the
	 * browser.
	 */
	private Handler mHandler = new Handler();

	private boolean mIdle;

	/**
	 * Auto-repositioning is off, so each transition calls repositionObjects() itself; inertia 1 is
	 * applied to manual moves.
	 */
	public WorkspaceBrowser() {
		super(3.50f, 6.00f);
		getMoveAnimation().setAutoRepositionMode(false);
		getMoveAnimation().setInertia(1);
		mIdle = true;
		mCurHeadItemIndex = -1;
		mNamePanelMap = new HashMap<String, TFPanel>();
	}

	/**
	 * Renders a thumb's name bitmap on demand for one workspace UID; the no-argument form keeps
	 * UID -1.
	 */
	private class WorkspaceNamePanelJit implements TFModel.JitImageProvider {
		private int mWsUid = -1;
		private int mIdx;

		public WorkspaceNamePanelJit() {
			mWsUid = -1;
		}

		public WorkspaceNamePanelJit(int wsUid, int idx) {
			this.mWsUid = wsUid;
			mIdx = idx;
		}

		@Override
		public Bitmap getImage(int faceIndex) {
			return drawNameBitmap(mWsUid, mIdx);
		}
	}

	/**
	 * Bitmap size comes from the 3D name-panel size converted to pixels. A null name leaves the
	 * new ARGB_8888 bitmap blank and transparent. Otherwise the name, ellipsized to the panel
	 * width, is centred horizontally with its baseline at two thirds of the height; for a 300x120
	 * bitmap the text is drawn at x 150, y 80.
	 */
	private Bitmap drawNameBitmap(int wsUid, int idx) {
		int bitmapWidth = RUtils.convertTo2DSize(mReginaLauncher, mNamePanel3DWidth);
		int bitmapHeight = RUtils.convertTo2DSize(mReginaLauncher, mNamePanel3DHeight);
		Bitmap target = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(target);

		String wsName = mReginaLauncher.getReginaPref().getWorkspaceNameByUID(wsUid, mReginaLauncher.isSecretMode());

		if (wsName != null) {
			Paint paint = new Paint();

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.SANS_SERIF);

			int fontSizeDim = ResourceCare.getResourceCare(mReginaLauncher)
					.getDimensionI(R.dimen.ws_browser_name_large_font_size);
			paint.setTextSize(fontSizeDim);

			wsName = RUtils.getEllipsisString(wsName, paint, RUtils.convertTo2DSize(mReginaLauncher, mNamePanel3DWidth));
			canvas.drawText(wsName, bitmapWidth / 2, bitmapHeight * 2 / 3, paint);
		}
		return target;
	}

	/**
	 * Must run before thumbs are added or any transition is started, since those rely on the
	 * launcher, holder and locator stored here.
	 */
	public void setEnvironment(ReginaLauncher reginaLauncher, RGWorkspaceHolder workspaceHolder,
			ElementLocator elementLocator, ViewGroup workspaceViewGroup) {

		mReginaLauncher = reginaLauncher;
		mWorkspaceHolder = workspaceHolder;
		mElementLocator = elementLocator;
		mDescription = "RGWorkspaceBrowser";

		setVisibility(false);
		attachTo(mReginaLauncher.getWorld());

		// -1 marks the workspace size as unknown until the first thumb supplies it.
		mWorkspaceWidth = -1;
		mWorkspaceHeight = -1;
		mNamePanel3DWidth = 1f;
		// Name panels are one unit wide and a fifth of the available screen height tall, measured
		// in 3D units.
		mNamePanel3DHeight = RUtils.convertTo3DSize(mReginaLauncher,
				RUtils.getScreenHeightAvailable(mReginaLauncher)) / 5f;
		setNamePanelVisibility(false);
	}

	/**
	 * Builds one thumb holder from clones of the workspace's panels and inserts it at idx. Slot
	 * order matters: the full background is slot 0 and the thumb background slot 1, which is what
	 * setThumbQuality() reads. If cloning throws, the stack trace is printed and no thumb is
	 * attached.
	 */
	public void addWorkspaceThumb(int idx, final RGWorkspace workspace) {
		try {
			Log.i(TAG, "Adding workspace thumb idx:" + idx + " uid:" + workspace.getUID() + " workspace:" + workspace);

			TFPlaceHolder thumbHolder = new TFPlaceHolder(true);
			thumbHolder.mDescription = "workspace thumb idx:" + idx + " workspace:" + workspace;
			thumbHolder.prepareReservedParam(1);
			// Reserved parameter 0 carries the workspace UID on the holder.
			thumbHolder.setReservedParam(0, workspace.getUID());

			TFPanel workspaceBackgroundPanel = (TFPanel) workspace.getBackgroundPanel().clone();
			workspaceBackgroundPanel.setVisibility(true);
			workspaceBackgroundPanel.setOpacity(1);

			TFPanel workspaceBackgroundThumbPanel = (TFPanel) workspace.getBackgroundThumbPanel().clone();
			workspaceBackgroundThumbPanel.setVisibility(false);
			workspaceBackgroundThumbPanel.setOpacity(1);

			TFPanel workspaceElementsPanel = (TFPanel) workspace.getElementPanel().clone();
			workspaceElementsPanel.setVisibility(true);
			workspaceElementsPanel.setOpacity(1);

			workspaceBackgroundPanel.attachTo(thumbHolder);
			workspaceBackgroundThumbPanel.attachTo(thumbHolder);
			workspaceElementsPanel.attachTo(thumbHolder);

			if (mWorkspaceWidth == -1 || mWorkspaceHeight == -1) {
				mWorkspaceWidth = workspaceBackgroundPanel.getWidth();
				mWorkspaceHeight = workspaceBackgroundPanel.getHeight();
			}

			TFPanel namePanel = new TFPanel(mNamePanel3DWidth, mNamePanel3DHeight);
			namePanel.mDescription = "workspace thumb name panel uid: " + workspace.getUID() + " workspace: "
					+ workspace;

			namePanel.setJitImageProvider(new WorkspaceNamePanelJit(workspace.getUID(), idx));
			namePanel.setImageResource(0, null, null);
			// Places the name panel above the workspace, its y being half the workspace height
			// plus one panel height.
			namePanel.locate(0, mWorkspaceHeight / 2f + namePanel.getHeight(), 0);
			namePanel.setImageResource(0, null, null);
			namePanel.setOpacity(1);
			namePanel.setVisibility(false);
			namePanel.attachTo(thumbHolder);
			mNamePanelMap.put(String.valueOf(workspace.getUID()), namePanel);

			thumbHolder.setWidth(mWorkspaceWidth);
			// The holder spans the workspace plus the name strip above it.
			thumbHolder.setHeight(mWorkspaceHeight + namePanel.getHeight());

			thumbHolder.attachTo(this, idx);

			refreshHolder();
			// Replaced on every add; vibration fires only for a real head change while browsing
			// and with the vibration preference on.
			setObjectShiftListener(new TFHolder.OnObjectShiftListener() {
				@Override
				public void onObjectShift(int newItemIndex) {

					if (mCurHeadItemIndex == -1) {
						mCurHeadItemIndex = newItemIndex;
						return;
					}

					if (mCurHeadItemIndex == newItemIndex) {
						return;
					}

					mCurHeadItemIndex = newItemIndex;

					if (mZone == POSITION_BROWSING_ZONE) {
						if (mReginaLauncher.getReginaPref().getWorkspaceVibration()) {
							mReginaLauncher.vibrateShort();
						}
					}
				}
			});
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The uid must match the thumb at index, or the wrong name panel is dropped from the map.
	 */
	public void removeWorkspaceThumb(int index, int uid) {
		TFPlaceHolder thumbHolder = (TFPlaceHolder) getHolderInSlot(index);
		thumbHolder.detachFrom(thumbHolder.getWorld());
		mNamePanelMap.remove(String.valueOf(uid));
	}

	/**
	 * Name opacity fades with horizontal distance from centre: the head thumb gets 1, others get
	 * 1.2 - |x|, so a thumb at x 0.5 gets 0.7.
	 */
	@Override
	protected void locateObject(TFObject object) {
		float thumbPosX = object.getLocation(0);
		RGWorkspace rgWorkspace = mReginaLauncher.getElementLocator().getWorkspace(mReginaLauncher.getWorkspaceMode(),
				getSlotIndex(object));
		int wsUid = rgWorkspace.getUID();
		int headWsUid = mReginaLauncher.getElementLocator().getWorkspace(mReginaLauncher.getWorkspaceMode(),
				getHeadItemIndex()).getUID();

		if (wsUid == headWsUid) {
			setNamePanelOpacity(wsUid, 1f);
		} else {
			setNamePanelOpacity(wsUid, 1.2f - Math.abs(thumbPosX));
		}
	}

	/**
	 * Pose helpers that move and rotate the browser together over the same duration.
	 */
	private void animateToOrigin(long duration) {
		move(0, 0, PSEUDO_ZERO, duration);
		rotate(0, 0, duration, 2, 2);
	}

	private void animateToFlickingPosition(long duration) {
		move(0, 0, POSITION_RG_FLICK, duration);
		rotate(ANGLE_RG_FLICK, 0, duration, 2, 2);
	}

	private void animateToBrowsingPosition(long duration) {
		move(0, 0, POSITION_RG_SWITCHER_SWITCHER, duration);
		rotate(0, ANGLE_RG_SWITCHER, duration, 2, 2);
	}

	/**
	 * All thumbs switch to low-quality backgrounds (index -1 covers every slot) and the fallback
	 * listener is armed; handleFlick() clears it if a flick arrives before the move finishes.
	 */
	public void originToFlickingZone() {
		setBackgroundQuality(false, false, -1);
		mZone = POSITION_FLICKING_ZONE;
		setEffectFinishListener(mFlickZoneFallbackListener);
		animateToFlickingPosition(ANIMATION_TIME_WORKSPACE_FLICK);
	}

	/**
	 * The zone reads BEYOND_FLICKING_ZONE until the move ends, then becomes BROWSING_ZONE, ends
	 * flicking, shows name panels and resets the move animation.
	 */
	public void flickingZoneToBrowsingZone() {
		RLog.d(TAG, " - moving to browsing zone from " + getLocation(2), DEBUG_WORKSPACE_BROWSER);
		mZone = POSITION_BEYOND_FLICKING_ZONE;
		animateToBrowsingPosition(ANIMATION_TIME_WORKSPACE_TO_BROWSER);
		setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
			@Override
			public void onEffectFinish(TFObject currentObject) {
				mZone = POSITION_BROWSING_ZONE;

				mFlicking = false;
				setBackgroundQuality(false, false, -1);
				setEffectFinishListener(null);
				mReginaLauncher.setRenderAffinity(true);
				setNamePanelVisibility(true);
				getMoveAnimation().reset();
			}
		});
	}

	/**
	 * Only the head thumb returns to its high-quality background, thumbs snap back into their
	 * slots, and the return listener continues to the origin.
	 */
	public void browsingZoneToFlickingZone() {
		RLog.d(TAG, " - moving to flicking zone from " + getLocation(2), DEBUG_WORKSPACE_BROWSER);
		mIdle = false;
		mReginaLauncher.setRenderAffinity(false);
		setBackgroundQuality(true, false, getHeadItemIndex());
		setEffectFinishListener(mFlickZoneReturnListener);
		animateToFlickingPosition(ANIMATION_TIME_WORKSPACE_TO_BROWSER);
		getMoveAnimation().repositionObjects(ANIMATION_TIME_WORKSPACE_TO_BROWSER);
	}

	public void flickingZoneToOrigin() {
		RLog.d(TAG, " - moving to origin from flicking zone " + getLocation(2), DEBUG_WORKSPACE_BROWSER);
		setEffectFinishListener(mReturnToWorkspaceListener);
		getMoveAnimation().repositionObjects(ANIMATION_TIME_WORKSPACE_FLICK);
		animateToOrigin(ANIMATION_TIME_WORKSPACE_FLICK);
	}

	public boolean isFlicking() {
		return mFlicking;
	}

	public int getFlickEndIndex() {
		return mFlickEndIndex;
	}

	/**
	 * Picks the neighbour slot as target and moves by the distance from the current fractional
	 * position. With head 2, deviation 0.3 and direction +1, the target is 3 and the step is 0.7.
	 * Outside endless mode an out-of-range target is clamped and the step stays 0. In endless mode
	 * the step is computed before wrapping, so flicking left from slot 0 moves toward -1 while the
	 * end index becomes the last slot. A direction of 0 keeps the previous end index.
	 */
	public void handleFlick(int direction) {
		RLog.d(TAG, "handling flick", DEBUG_WORKSPACE_BROWSER);
		mIdle = true;
		mFlicking = true;
		// Clearing the listener stops the fallback from pushing on to the browsing zone.
		setEffectFinishListener(null);
		animateToFlickingPosition(ANIMATION_TIME_WORKSPACE_FLICK);
		TFHolder.MoveAnimation animation = getMoveAnimation();

		int headOffset = getHeadItemIndex();
		float currentPosition = headOffset + getDeviation();
		float step = 0;

		if (direction < 0) {
			mFlickEndIndex = headOffset - 1;
		} else if (direction > 0) {
			mFlickEndIndex = headOffset + 1;
		}

		if (!isEndlessMode()) {
			if (mFlickEndIndex >= 0 && mFlickEndIndex < getSlotCount()) {
				mElementLocator.toastReachedEndWorkspace(0);
				step = mFlickEndIndex - currentPosition;
			} else if (mFlickEndIndex < 0) {
				mElementLocator.toastReachedEndWorkspace(1);
				mFlickEndIndex = 0;
			} else if (mFlickEndIndex > getSlotCount() - 1) {
				mElementLocator.toastReachedEndWorkspace(-1);
				mFlickEndIndex = getSlotCount() - 1;
			}
		} else {
			step = mFlickEndIndex - currentPosition;
			if (mFlickEndIndex < 0) {
				mFlickEndIndex = getSlotCount() - 1;
			} else if (mFlickEndIndex >= getSlotCount()) {
				mFlickEndIndex = 0;
			}
		}

		animation.setAnimationEventListener(mFlickEndListener);
		animation.reset(false);
		animation.setMoveStep(step, ANIMATION_TIME_WORKSPACE_FLICK);
		RLog.d(TAG, "flick step:" + step, DEBUG_WORKSPACE_BROWSER);
		animation.start();

		mZone = POSITION_FLICKING_ZONE;
	}

	/**
	 * With the browser-name preference off, every panel is hidden whatever the argument; when
	 * showing, the image resource is re-set on each panel.
	 */
	public void setNamePanelVisibility(boolean visibility) {
		ArrayList<TFPanel> namePanelList = new ArrayList<TFPanel>(mNamePanelMap.values());
		int thumbSize = namePanelList.size();
		for (int i = 0; i < thumbSize; i++) {
			TFPanel namePanel = namePanelList.get(i);

			if (mReginaLauncher.getReginaPref().getBrowserName()) {
				namePanel.setVisibility(visibility);
				if (visibility)
					namePanel.setImageResource(0, null, null);
			} else {
				if (namePanel.isVisible()) {
					namePanel.setVisibility(false);
				}
			}
		}
	}

	public void setNamePanelOpacity(int uid, float opacity) {
		TFPanel namePanel = mNamePanelMap.get(String.valueOf(uid));
		if (namePanel != null) {
			namePanel.setOpacity(opacity);
		}
	}

	/**
	 * Slot 0 holds the full background and slot 1 the thumb background, as built in
	 * addWorkspaceThumb().
	 */
	private void setThumbQuality(TFHolder thumbHolder, boolean isHigh) {
		TFModel highQualityPanel = thumbHolder.getModelInSlot(0);
		TFModel lowQualityPanel = thumbHolder.getModelInSlot(1);

		if (isHigh) {
			highQualityPanel.setVisibility(true);
			lowQualityPanel.setVisibility(false);
		} else {
			highQualityPanel.setVisibility(false);
			lowQualityPanel.setVisibility(true);
		}
	}

	/**
	 * Three modes. Triple marks the slots one to three before index as isHigh and gives the others
	 * the opposite: with 5 slots and index 1 these are slots 0, 4 and 3. Otherwise index -1 sets
	 * every slot to isHigh, and any other index sets only that slot.
	 */
	private void setBackgroundQuality(boolean isHigh, boolean isTriple, int index) {
		int slotCount = getSlotCount();

		int[] troica = null;
		boolean highQuality = isHigh;

		if (isTriple) {
			troica = new int[3];
			for (int i = 0; i < 3; i++) {
				troica[i] = (index + slotCount - i - 1) % slotCount;
			}
		}

		for (int i = 0; i < slotCount; i++) {
			if (troica != null) {
				if (i == troica[0] || i == troica[1] || i == troica[2]) {
					highQuality = isHigh;
				} else {
					if (!isHigh)
						highQuality = true;
					else
						highQuality = false;
				}
			} else {
				if (index != -1) {
					if (i != index)
						continue;
				}
			}
			TFHolder thumbHolder = (TFHolder) getObjectInSlot(i);
			setThumbQuality(thumbHolder, highQuality);
		}

	}

	/**
	 * The stored direction is read after the return to origin and replayed there.
	 */
	public void reserveFlick(int direction) {
		RLog.d(TAG, "Reserve flick direction :" + direction, DEBUG_WORKSPACE_BROWSER);
		mFlickDirection = direction;
	}

	public int getReservedFlick() {
		return mFlickDirection;
	}

	public int getFunctionalZone() {
		return mZone;
	}

	public boolean isIdle() {
		return mIdle;
	}

	/**
	 * Resets the browser to the given head with no deviation at the origin pose and puts the
	 * launcher in view mode 5. The workspace holder is locked so it stays still while the browser
	 * is shown.
	 */
	public void show(int workspaceIdx) {
		RLog.d(TAG, "show rgworkspace browser", DEBUG_WORKSPACE_BROWSER);
		RLog.d(TAG, "Workspace browser workspaceIndex set to: " + workspaceIdx, true);
		setHeadItemIndex(workspaceIdx, false);
		setDeviation(0);
		requestLayout();
		locate(0, 0, 0);
		look(0, 0);
		setEffectFinishListener(null);
		setVisibility(true);
		mReginaLauncher.setForegroundVisibility(false);
		mReginaLauncher.setViewMode(5);

		RGWorkspace workspace = (RGWorkspace) mWorkspaceHolder.getObjectInSlotByItemIndex(workspaceIdx);
		WorkspaceView workspaceView = workspace.getWorkspaceView();

		if (workspaceView != null)
			workspaceView.dispatchDisplayVisibility(false);

		mWorkspaceHolder.lock();// do not update workspace holder

		// The floor sits 0.1 below the bottom edge of the thumbs.
		if (mAddReflectingFloor)
			getWorld().addReflectingFloor(-mWorkspaceHeight / 2f - 0.1f, 0.6f);

		unlock();
	}

	public void setReflectingFloor(boolean set) {
		mAddReflectingFloor = set;
	}

	/**
	 * Refreshes the thumb of the workspace whose item index matches and of any workspace that
	 * requested an update.
	 */
	public void updateThumbs(int workspaceIdx) {
		RGWorkspace workspace = null;
		int size = mElementLocator.getWorkspaceCount();
		for (int index = 0; index < size; index++) {
			workspace = mElementLocator.getWorkspace(index);

			if (workspace.getItemIndex() == workspaceIdx || workspace.isRequestedUpdate())
				workspace.updateThumb(RGWorkspace.THUMB_SHRINK_RATIO);
		}
	}
}
