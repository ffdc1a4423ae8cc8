/*
 * Places launcher elements on workspaces and drives scrolling between workspaces. It keeps two
 * parallel sets of state, indexed by MODE_NORMAL and MODE_SECRET: a holder, an item provider, a
 * switcher and a browser for each mode. The constructor loads workspace UIDs from preferences into
 * each provider, centres each holder on its middle workspace and attaches every workspace view to
 * that mode's ViewGroup. After that, distributeWorkspaceViews and the holder move listener keep
 * the neighbours of the current workspace attached, and mPrevWorkspaceIdx records the last index
 * seen in each mode. Placement works in 3D units: getPossibleLocation scans a grid of candidate
 * centres, availableSpace rejects candidates that overlap existing elements, and
 * availableSpaceExceptElement snaps a single element onto that grid.
 */
package com.prinedex.regina;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.prinedex.tiffany.world.TFAnimation;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFObjectProvider;
import com.prinedex.tiffany.world.TFSimpleHolder;
import com.prinedex.tiffany.world.TFUtils;
import com.prinedex.tiffany.world.TFWorld;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.DataFormatException;

public class ElementLocator{
	private static final String TAG = "ElementLocator";
	/**
	 * Per mode, the workspace index the view group was last arranged around. The move listener
	 * compares it with the holder's current index to decide which views to swap.
	 * distributeWorkspaceViews and addSecretWorkspaceViewAll overwrite it when they rebuild the
	 * views.
	 */
	private int[] mPrevWorkspaceIdx = new int[2];
	private static final float EPSILON = 0.0000001f;
	/**
	 * Multipliers applied to the base_margin dimension. The two MARGIN ratios pad an element's
	 * rectangle horizontally and vertically, and the two STEP ratios set the spacing of the
	 * placement grid. For example, a 40-unit margin gives grid steps of 20 horizontally and 10
	 * vertically.
	 */
	public static final float HMARGIN_RATIO = 1.0f;
	public static final float HSTEP_RATIO = 0.5f;
	public static final float VMARGIN_RATIO = 0.25f;
	public static final float VSTEP_RATIO = 0.25f;

	/**
	 * Times in milliseconds for the workspace name label: it fades in for 1000, stays for the 1000
	 * hide delay, then fades out for 1000.
	 */
	private static final int WORKSPACE_NAME_SHOW_DURATION = 1000;
	private static final int WORKSPACE_NAME_HIDE_DELAY = 1000;

	/**
	 * These values are used directly as indices into every two-element array in this class, so
	 * they must stay 0 and 1.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SECRET = 1;

	/**
	 * When run, clears mIsShowEndWorkspaceToast so that the next end-of-workspaces toast can
	 * appear.
	 */
	EndToastResetRunnable mEndToastResetRunnable;
	private ReginaLauncher mReginaLauncher;
	private TFWorld mWorld;
	private ReginaPreference mReginaPref;
	private ResourceCare mResCare;
	private Handler mHandler = new Handler();
	/**
	 * The z plane for zoomed elements; mDefaultZPos is the z plane an element returns to when it
	 * is zoomed out.
	 */
	private float mZoomZPos;
	private float mDefaultZPos;
	/**
	 * Negative until the first zoomElement call computes it. fillRectF divides a zoomed element's
	 * position by this value, so any placement check on a zoomed element needs it computed first.
	 */
	private float mZoomCorrectionRatio = -1;
	private int mScreenWidth, mScreenHeight;
	/**
	 * Holds SCROLL_STATE_ON or SCROLL_STATE_OFF. scrollWorkspaceToDir sets it to off when it
	 * refuses a scroll or stops at an end.
	 */
	private int mScrollState;
	/**
	 * While true, toastReachedEndWorkspace shows no further end toast; mEndToastResetRunnable
	 * clears it.
	 */
	private boolean mIsShowEndWorkspaceToast;
	private RGWorkspaceHolder[] mWorkspaceHolder = 
		new RGWorkspaceHolder[2];
	private TFObjectProvider[] mWorkspaceProvider = 
		new TFObjectProvider[2];
	/**
	 * A single runnable reused for every delayed directional scroll, so at most one such scroll is
	 * pending at a time.
	 */
	WorkspaceScrollRunnable mScrollRunnable;

	private ElementWorkspaceSwitcher[] mElementWorkspaceSwitcher =
		new ElementWorkspaceSwitcher[2];
	private WorkspaceBrowser[] mWorkspaceBrowser = 
		new WorkspaceBrowser[2];
	/**
	 * The 3D size of -1 pixel. Used as the margin in fillRectF, it shrinks each obstacle rectangle
	 * slightly, so an element whose edge only touches a neighbour does not count as overlapping
	 * it.
	 */
	private float mSafeMargin;
	private Toast mWorkspaceEndToast;
	/**
	 * Set when the switcher is opened from view 0. animateToWorkspace uses it to return to the
	 * same workspace by UID, even if its index has changed.
	 */
	private int mLastViewedWorkspaceUID;
	/**
	 * Makes showSecretWorkspace cache secret workspace thumbnails only the first time it runs.
	 */
	private boolean mIsSecretWorkspaceCached;
	
	public static final int SCROLL_STATE_OFF = 0;
	public static final int SCROLL_STATE_ON = 1;

	public ElementLocator(ReginaLauncher reginaLauncher, TFWorld world) {
		super();

		this.mReginaLauncher = reginaLauncher;
		this.mWorld = world;
		this.mIsShowEndWorkspaceToast = false;
		this.mEndToastResetRunnable = new EndToastResetRunnable();
		this.mScrollState = SCROLL_STATE_OFF;

		// Prepare workspace holder
		mResCare = ResourceCare.getResourceCare(mReginaLauncher);
		mReginaPref = reginaLauncher.getReginaPref();
		// Both z planes come from dimension resources, so zoom depth is set per device
		// configuration.
		mZoomZPos = mResCare.getDimensionD(R.dimen.element_zoom_z);
		mDefaultZPos = mResCare.getDimensionD(R.dimen.element_default_z);

		mScreenWidth = RUtils.getScreenWidthAvailable(mReginaLauncher);
		mScreenHeight = RUtils.getScreenHeightAvailable(mReginaLauncher);
		mScrollRunnable = new WorkspaceScrollRunnable();
		mSafeMargin = RUtils.convertTo3DSize(mReginaLauncher, -1);// Safe margin: -1 pixel
				
		// i = 0 builds the normal mode and i = 1 the secret mode. Within each pass the holder,
		// switcher, browser and provider must exist before addWorkspace runs, because addWorkspace
		// refreshes the holder and adds thumbnails to the switcher and the browser.
		for(int i = 0; i < 2; i ++)
		{
			mWorkspaceHolder[i] = new RGWorkspaceHolder(reginaLauncher, HMARGIN_RATIO);
			mWorkspaceHolder[i].mDescription = "Workspace holder id:" + i;
			mWorkspaceHolder[i].attachTo(mWorld);
			// Both modes take their endless setting from the normal-mode preference (argument
			// false). applyEndlessMode later sets them together.
			mWorkspaceHolder[i].setEndlessMode(reginaLauncher.getReginaPref().getWorkspaceEndless(false));
			mWorkspaceHolder[i].setFadingEffect(false);
			mWorkspaceHolder[i].getMoveAnimation().setInertia(0.8f);
			
			mElementWorkspaceSwitcher[i] = new ElementWorkspaceSwitcher(mReginaLauncher, mWorkspaceHolder[i], this);
			
			mWorkspaceBrowser[i] = new WorkspaceBrowser();
			mWorkspaceBrowser[i].setEnvironment(mReginaLauncher, mWorkspaceHolder[i], this, mReginaLauncher.getWorkspaceViewGroup(false));
			mWorkspaceBrowser[i].setEndlessMode(reginaLauncher.getReginaPref().getWorkspaceEndless(false));
			
			mWorkspaceProvider[i] = new TFObjectProvider();
			
			// Adding RGWorkspace from Preference
			boolean isSecretWorkspace = (i==0) ? false : true;
			// Workspaces are added in preference order, so a provider index equals the preference
			// index at load time.
			int workspaceCount = mReginaPref.getWorkspaceCount(isSecretWorkspace);
			
			for(int wsIdx = 0; wsIdx < workspaceCount; wsIdx ++)
			{
				final int uid = mReginaPref.getWorkspaceUID(wsIdx, isSecretWorkspace);
				RLog.d(TAG, "Loaded uid for index " + wsIdx + " is " + uid + " mode:" + i, true);
				addWorkspace(i, uid);
			}
			// Starts on the middle workspace: 5 workspaces give index 2, and 4 give index 1. At
			// least one workspace per mode is needed, because the modulo below divides by the
			// count.
			int initialWorkspaceIndex = (workspaceCount - 1) / 2;
			
			mWorkspaceHolder[i].setItemProvider(mWorkspaceProvider[i]);
			// The head index is set before refreshHolder so that the holder lays out around the
			// middle workspace.
			mWorkspaceHolder[i].setHeadItemIndex(initialWorkspaceIndex, false);
			mWorkspaceHolder[i].refreshHolder();
			// Both modes share the same shift and move listeners; these look up the active mode
			// when they run.
			mWorkspaceHolder[i].setObjectShiftListener(mHolderShiftListener);
			mWorkspaceHolder[i].setOnMoveListener(mHolderMoveListener);
			
			// Add Container
			ViewGroup viewGroup = mReginaLauncher.getWorkspaceViewGroup(isSecretWorkspace);
			
			// Views are added starting one workspace left of the centre. With 5 workspaces and a
			// centre of 2 the order is 1, 2, 3, 4, 0, so the centre is the second child, which
			// refreshLayout places on screen.
			int curViewIndex = (initialWorkspaceIndex -1 + workspaceCount) % workspaceCount;
			mPrevWorkspaceIdx[i] = initialWorkspaceIndex;

			for(int n = 0; n < workspaceCount; n ++)
			{
				viewGroup.addView(getWorkspaceView(i, curViewIndex), new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				curViewIndex = (curViewIndex + 1) % workspaceCount;
			}
			
			viewGroup.requestLayout();
			viewGroup.invalidate();
		}

		// The secret holder starts hidden; showSecretWorkspace makes it visible.
		mWorkspaceHolder[1].setVisibility(false);

		// Runs after both modes are loaded and aborts construction if the preferences hold a
		// repeated UID.
		checkWorkspaceUIDIntegrity();
	}

	/**
	 * Compares every pair of stored UIDs within each mode, reading both from preferences each
	 * time. Any duplicate throws IllegalStateException. UIDs are not compared across modes.
	 */
	private void checkWorkspaceUIDIntegrity()
	{
		RLog.d(TAG, "+++Check UID integrity+++", true);
		for(int i = 0; i < 2; i++)
		{
			boolean isSecretMode = (i==0) ? false : true;
			int workspaceCount = mReginaPref.getWorkspaceCount(isSecretMode);

			for(int j = 0; j < workspaceCount -1; j++)
			{
				for(int k = j+1; k < workspaceCount; k++)
				{
					int workspaceUID1 = mReginaPref.getWorkspaceUID(j, isSecretMode);
					int workspaceUID2 = mReginaPref.getWorkspaceUID(k, isSecretMode);

					if(workspaceUID1 == workspaceUID2)
					{
						throw new IllegalStateException("Workspace UID corrupted, uninstall launcher.");
					}
				}
			}
		}		
		RLog.d(TAG, "---Check UID integrity---");
	}

	/**
	 * Rebuilds the secret view group with every secret workspace view, in the same order the
	 * constructor uses: starting one left of the holder's current index and wrapping around.
	 */
	private void addSecretWorkspaceViewAll()
	{
		ViewGroup workspaceViewGroup = mReginaLauncher.getWorkspaceViewGroup(true);
		int workspaceCount = mWorkspaceProvider[MODE_SECRET].getItemCount();
		int initialWsIndex = mWorkspaceHolder[MODE_SECRET].getCurrentWorkspaceIndex();

		// Existing children are cleared first, so calling this repeatedly does not add a view
		// twice.
		if(workspaceViewGroup.getChildCount() > 0)
			workspaceViewGroup.removeAllViews();

		// Records the centre so that the move listener's next comparison starts from this layout.
		mPrevWorkspaceIdx[MODE_SECRET] = initialWsIndex;

		int curWsIndex = (initialWsIndex - 1 + workspaceCount) % workspaceCount;

		for(int i = 0; i < workspaceCount; i ++)
		{
			workspaceViewGroup.addView(getWorkspaceView(MODE_SECRET, curWsIndex), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			curWsIndex = (curWsIndex + 1) % workspaceCount;
		}
	}

	/**
	 * Computes the left, centre and right neighbours with wraparound; for 4 workspaces and a
	 * centre of 0 these are 3, 0 and 1. On the UI thread it then walks the child count captured
	 * here and removes the view of workspace i for every i outside those three.
	 */
	private void removeUselessWorkspaceViews(int centerIndex) 
	{
		final ViewGroup fWorkspaceViewGroup = mReginaLauncher.getWorkspaceViewGroup(mReginaLauncher.isSecretMode());
		final int fWorkspaceViewCount = fWorkspaceViewGroup.getChildCount();
		final int fWorkspaceCount = getWorkspaceCount();
		final int fCenterViewIndex = centerIndex;
		final int fLeftViewIndex = (centerIndex - 1 + fWorkspaceCount) % fWorkspaceCount;
		final int fRightViewIndex = (centerIndex + 1) % fWorkspaceCount;
		final int fMode = mReginaLauncher.getWorkspaceMode();

		mReginaLauncher.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				for(int i = 0; i < fWorkspaceViewCount; i ++)
				{
					if(i != fLeftViewIndex && i != fCenterViewIndex && i != fRightViewIndex)
						fWorkspaceViewGroup.removeView(getWorkspaceView(fMode, i));
				}
			}
		});
	}

	/**
	 * Applies the same endless flag to both modes' holders and browsers and refreshes each one, so
	 * the layouts pick up the change immediately.
	 */
	public void applyEndlessMode(boolean endless)
	{
		for(int i = 0; i < 2; i ++)
		{
			mWorkspaceHolder[i].setEndlessMode(endless);
			mWorkspaceHolder[i].refreshHolder();
			
			mWorkspaceBrowser[i].setEndlessMode(endless);
			mWorkspaceBrowser[i].refreshHolder();
		}
	}

	/**
	 * Posts to mHandler so the label work runs on the handler's thread. The name is looked up when
	 * the runnable runs, using the secret mode at that moment. The label fades in, and only when
	 * that fade ends is the delayed fade-out started; the label turns INVISIBLE when the fade-out
	 * finishes.
	 */
	public void showWorkspaceNameView(int wsIndex) 
	{
		final int index = wsIndex;
		final TextView workspaceNameView = mReginaLauncher.getWorkspaceName();

		mHandler.post(new Runnable(){
			@Override
			public void run() 
			{
				String name = mReginaLauncher.getReginaPref().getWorkspaceNameByIndex(index,
						mReginaLauncher.isSecretMode());
				workspaceNameView.setText(name);

				Animation animShow = new AlphaAnimation(0.0f, 1.0f);
				animShow.setDuration(WORKSPACE_NAME_SHOW_DURATION);
				
				workspaceNameView.setVisibility(View.VISIBLE);
				animShow.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						// The start offset keeps the label fully shown for
						// WORKSPACE_NAME_HIDE_DELAY before it fades out.
						Animation animHide = new AlphaAnimation(1.0f, 0.0f);
						animHide.setDuration(WORKSPACE_NAME_SHOW_DURATION);
						animHide.setStartOffset(WORKSPACE_NAME_HIDE_DELAY);
						animHide.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation) 
							{
								workspaceNameView.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationStart(Animation animation) {}
						});
						workspaceNameView.startAnimation(animHide);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
				});
				workspaceNameView.startAnimation(animShow);
			}
		});
	}

	/**
	 * clearAnimation stops any fade still running, so a pending fade-out cannot start later and
	 * the label stays hidden at once.
	 */
	public void hideWorkspaceNameView()
	{
		final TextView workspaceNameView = mReginaLauncher.getWorkspaceName();
		workspaceNameView.setVisibility(View.INVISIBLE);
		workspaceNameView.clearAnimation();
	}

	public void showSecretToast()
	{
		RUtils.showToast(mReginaLauncher, 
				mResCare.getString(R.string.toast_entering_secret));
	}

	/**
	 * Swaps holder visibility, rebuilds the secret views before making their group visible, and
	 * only then sets secret mode. addSecretWorkspaceViewAll uses MODE_SECRET explicitly, so it
	 * does not depend on the mode flag yet.
	 */
	public void showSecretWorkspace()
	{
		mWorkspaceHolder[MODE_NORMAL].setVisibility(false);
		mWorkspaceHolder[MODE_SECRET].setVisibility(true);

		mReginaLauncher.getWorkspaceViewGroup(false).setVisibility(View.INVISIBLE);
		addSecretWorkspaceViewAll();
		mReginaLauncher.getWorkspaceViewGroup(true).setVisibility(View.VISIBLE);
		mReginaLauncher.setSecretMode(true);

		if(!mIsSecretWorkspaceCached)
		{
			mReginaLauncher.cacheWorkspaceThumb(true);
			mIsSecretWorkspaceCached = true;
		}
	}

	/**
	 * Removes every secret workspace view on exit; showSecretWorkspace rebuilds them the next time
	 * it runs.
	 */
	public void hideSecretWorkspace()
	{
		RUtils.showToast(mReginaLauncher,
				mResCare.getString(R.string.toast_exiting_secret));
		
		mWorkspaceHolder[MODE_NORMAL].setVisibility(true);
		mWorkspaceHolder[MODE_SECRET].setVisibility(false);
		mReginaLauncher.getWorkspaceViewGroup(false).setVisibility(View.VISIBLE);
		mReginaLauncher.getWorkspaceViewGroup(true).setVisibility(View.INVISIBLE);
		mReginaLauncher.getWorkspaceViewGroup(true).removeAllViews();
		mReginaLauncher.setSecretMode(false);
	}
	
	/**
	 * Any int is stored as given; the class itself only sets SCROLL_STATE_OFF.
	 */
	public void setScrollState(int state){
		mScrollState = state;
	}
	
	public int getScrollState(){
		return mScrollState;
	}
	
	/**
	 * Carries a direction and a per-step delay into scrollWorkspaceToDir when posted. Its fields
	 * are overwritten before each post, so a pending run uses the latest values.
	 */
	private class WorkspaceScrollRunnable implements Runnable
	{
		private int moveDelay = 50;
		private int moveDir = 0;
		public WorkspaceScrollRunnable(){}

		public void setMoveDelay(int delay){
			moveDelay = delay;
		}

		public void setMoveDir(int dir){
			this.moveDir = dir;
		}

		/**
		 * MOVE_DIR_LEFT (1) makes scrollWorkspaceToDir go to the next higher index, and
		 * MOVE_DIR_RIGHT (-1) to the next lower index.
		 */
		public static final int MOVE_DIR_LEFT = 1;
		public static final int MOVE_DIR_RIGHT = -1;
		
		@Override
		public void run() {
			scrollWorkspaceToDir(moveDir, moveDelay);
		}
	}
	
	/**
	 * Posted by toastReachedEndWorkspace after 2000 or 500 ms to allow the end toast to show
	 * again.
	 */
	private class EndToastResetRunnable implements Runnable
	{
		private static final int RESET_TIME = 1000;
		public int getResetTime(){
			return 10000;
		}

		@Override
		public void run(){
			mIsShowEndWorkspaceToast = false;
		}
	}
	
	/**
	 * Posts a rebuild of the active mode's view group so it holds exactly three children: the left
	 * neighbour, the centre and the right neighbour, with wraparound. The indices are computed
	 * when the runnable runs, using the mode at that time.
	 */
	public void distributeWorkspaceViews(int centerIndex)
	{
		final int index = centerIndex;
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				boolean isSecretMode = mReginaLauncher.isSecretMode();
				int workspaceMode = mReginaLauncher.getWorkspaceMode();
				int workspaceCount = getWorkspaceCount();
	
				int leftViewIndex = (index - 1 + workspaceCount) % workspaceCount;
				int rightViewIndex = (index + 1) % workspaceCount;
	
				// Updating the previous index here means the move listener sees no index change
				// after the rebuild and does not swap views again.
				mPrevWorkspaceIdx[workspaceMode] = index;
				ViewGroup viewGroup = mReginaLauncher.getWorkspaceViewGroup(isSecretMode);
				viewGroup.removeAllViews();
				viewGroup.addView(getWorkspaceView(workspaceMode, leftViewIndex), 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.FILL_PARENT));
				viewGroup.addView(getWorkspaceView(workspaceMode, index), 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.FILL_PARENT));
				viewGroup.addView(getWorkspaceView(workspaceMode, rightViewIndex), 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.FILL_PARENT));
				viewGroup.requestLayout();
				viewGroup.invalidate();
			}
		});
	}

	/**
	 * Lays out the visible children side by side, each as wide as the group, starting one width to
	 * the left. With a width of 480 the children land at -480, 0, 480 and so on, so the second
	 * child is on screen at a scroll of 0. GONE children take no slot.
	 */
	public void refreshLayout()
	{		
		ViewGroup viewGroup = mReginaLauncher.getWorkspaceViewGroup(mReginaLauncher.isSecretMode());
		
		int viewGroupWidth = viewGroup.getMeasuredWidth();
		int viewGroupHeight = viewGroup.getMeasuredHeight();

		// The first child is laid out one screen to the left
		int left = 0 - viewGroupWidth;
		int top = viewGroup.getTop();
		int right;
		int bottom = viewGroup.getBottom();

		int count = viewGroup.getChildCount();

		// Measured sizes are read before the loop, so every child gets the group's size from its
		// last measure pass.
		for (int i = 0; i < count; i++) {
			View child = viewGroup.getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(viewGroupWidth, viewGroupHeight);
				right = left + viewGroupWidth;
				child.layout(left, top, right, bottom);
				left += viewGroupWidth;
			}
		}
	}

	/**
	 * Appends a new workspace with the given UID at the end of the mode's provider. Its index is
	 * the count before adding; for example, the fourth workspace gets index 3.
	 */
	public void addWorkspace(int workspaceType, int uid)
	{
		final int idx = mWorkspaceProvider[workspaceType].getItemCount();

		RLog.d("WorkspaceExploring", "Adding workspace - workspace index: "
				+ idx + " GUID: " + uid, true);
		
		RGWorkspace newWorkspace = new RGWorkspace(mWorld, 
				                                   mReginaLauncher, 
				                                   uid);

		newWorkspace.mDescription = "RGWorkspace " + idx + " [" + uid + "] type:" + workspaceType;
		
		newWorkspace.setWallPaper(RUtils.getWallpaperFileName(mReginaLauncher, uid));

		// The provider, the switcher thumbnails and the browser thumbnails all receive the same
		// index, so a workspace's index stays the same across all three.
		mWorkspaceProvider[workspaceType].addItemAt(idx, newWorkspace);
		mWorkspaceHolder[workspaceType].refreshHolder();

		mElementWorkspaceSwitcher[workspaceType].addWorkspaceThumb(idx, newWorkspace);
		
		mWorkspaceBrowser[workspaceType].addWorkspaceThumb(idx, newWorkspace);
	}

	/**
	 * Removes the workspace at idx from the given mode's provider and detaches its element panel
	 * from the world. It then removes each element, deletes the wallpaper files, the database
	 * rows, the preference entry and the name by UID, and finally removes the thumbnails at the
	 * same index.
	 */
	public void removeWorkspace(int workspaceMode, int idx)
	{
		RLog.d("WorkspaceExploring", "Removing workspace - workspace index: "
				+ idx + " GUID: " + getWorkspace(idx).getUID(), true);
		
		// Remove workspace from the holder
		RGWorkspace workspaceToRemove = (RGWorkspace) 
		mWorkspaceProvider[workspaceMode].removeItemAt(idx);

		// #### Clear the elements ####
		// Detach the ElementPanel of the RGWorkspace from the world.

		workspaceToRemove.getElementPanel().detachFrom(mWorld);

		// Elements in the workspace to be removed should be deleted entirely
		// from the workspace and also removed from the database.
		ArrayList<Element> elementList = workspaceToRemove.getElementList();
		// The count is taken once. Each pass takes whatever element is at index 0, so the loop
		// reaches every element only if removeElement drops the element from this list.
		int elementCount = elementList.size();
		Element element;

		for (int i = 0; i < elementCount; i++) {
			element = elementList.get(0);
			workspaceToRemove.removeElement(element);
		}

		// The UID is read after the elements are removed; all of the cleanup below is keyed by it
		// rather than by index.
		int removedUid = workspaceToRemove.getUID();
				
		RUtils.removeWallpaperFiles(mReginaLauncher, removedUid);
		mReginaLauncher.deleteElementsInWorkspaceFromDatabase(removedUid);
		mReginaLauncher.getReginaPref().removeWorkspace(removedUid);
		mReginaLauncher.getReginaPref().removeWorkspaceNameByUID(removedUid, workspaceMode == MODE_SECRET);

		mElementWorkspaceSwitcher[workspaceMode].removeWorkspaceThumb(idx);
		mWorkspaceBrowser[workspaceMode].removeWorkspaceThumb(idx, workspaceToRemove.getUID());
	}

	/**
	 * A null workspace means arrange picks the workspace from the element's type and the current
	 * index.
	 */
	public boolean arrange(Element element)
	{
		return arrange(element, null);
	}

	/**
	 * Returns true whenever a free location exists, but only the five listed element types are
	 * positioned and attached. Any other type gets true without being moved. When no location
	 * exists, it shows a toast, releases an Android widget's id and returns false.
	 */
	public boolean arrange(Element element, RGWorkspace workspace)
	{
		boolean result;	
		float[] newCenterPos = new float[2];

		if( getPossibleLocation(element, newCenterPos, workspace) )
		{
			int curWorkspaceIndex = getCurrentWorkspaceIndex();
			RLog.d(TAG, "arrange() getCurrentWorkspaceIndex()=" + curWorkspaceIndex, true);

			if((element instanceof ElementReginaWidget)||
					(element instanceof ElementShortcut) ||
					(element instanceof ElementTrash) ||
					(element instanceof ElementAndroidWidget) ||
					(element instanceof ElementFolder) ) 
			{
				RLog.d(TAG, "$$$ Found possible location at " + newCenterPos[0] + "," + newCenterPos[1] + " e:" + element, true);
				RGWorkspace ws = workspace;

				// Both the live position and the initial position are set to the found centre, at
				// z 0.
				element.locate(newCenterPos[0], newCenterPos[1], 
						0);
				element.setInitPos(newCenterPos[0], newCenterPos[1], 
						0);
				
				// The current index comes from the active mode's holder, and the same index is
				// used in whichever provider matches the element's type.
				if(ws == null)
				{
					switch(element.getWorkspaceType()){
					case MODE_NORMAL:
						ws = (RGWorkspace)mWorkspaceProvider[MODE_NORMAL]
						                                     .getItem(curWorkspaceIndex);
						break;
					case MODE_SECRET:
						ws = (RGWorkspace)mWorkspaceProvider[MODE_SECRET]
						                                     .getItem(curWorkspaceIndex);
						break;
					default:
						throw new IllegalStateException("The workspace type of element is WRONG !!!");
					}
				}
				
				element.setWorkspace(ws);

				// Now attach the element
				if (ws != null) {
					ws.attachElement(element);
				}
			}
			
			result = true;
		}
		else 
		{
			// The toast is shown through runOnUiThread, so it reaches the UI thread whatever
			// thread arrange is running on.
			final String msg = mResCare.getString(R.string.toast_no_more_room);
			mReginaLauncher.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					RUtils.showToast(mReginaLauncher, msg);
				}
			});

			result = false;
			
			// If you have requested binding app widget but it failed,
			// there should be an unused app widget id forgot somewhere.
			if (element instanceof ElementAndroidWidget) {
				// The widget id was allocated from the host; deleting it here keeps a widget that
				// could not be placed from leaving its id allocated.
				int appWidgetId = ((ElementAndroidWidget) element).getWidgetId();
				mReginaLauncher.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
			}
			
			Log.w(TAG, "$$$ Couldn't find possible parking lot!");
		}
		
		return result;
	}
	
	/**
	 * Refresh shortcut icons in all normal and secret workspaces.
	 */
	public void refreshElementShortcutInAllWorkspaces(){
		// Walks every workspace of both modes by index and asks each one to refresh its shortcut
		// icons.
		int normalSize = getWorkspaceCountByType(MODE_NORMAL);
		RGWorkspace ws;
		
		for(int i=0;i<normalSize;++i){
			ws = getWorkspace(MODE_NORMAL, i);
			ws.refreshElementShorcutIcon();//Refresh icon
		}
		
		int secretSize = getWorkspaceCountByType(MODE_SECRET);
		for(int i=0;i<secretSize;++i){
			ws = getWorkspace(MODE_SECRET, i);
			ws.refreshElementShorcutIcon();//Refresh icon
		}
	}

	/**
	 * Places the element at the given coordinates without any collision check and attaches it to
	 * the workspace it already references. Nothing is attached if that workspace is null.
	 */
	public void arrangeManual(Element element, float x, float y, float z)
	{
		element.locate(x, y, z);
		RGWorkspace ws = element.getWorkspace();
		
		// Now attach the element
		if (ws != null) {
			ws.attachElement(element);
		}
	}
	
	/**
	 * The count for the mode the launcher currently reports; most index-based calls below assume
	 * this same mode.
	 */
	public int getWorkspaceCount(){
		return mWorkspaceProvider[mReginaLauncher.getWorkspaceMode()].getItemCount();
	}

	public int getCurrentWorkspaceIndex() 
	{
		return mWorkspaceHolder[mReginaLauncher.getWorkspaceMode()].getCurrentWorkspaceIndex();
	}

	public boolean isWorkspaceEndlessMode()
	{
		return mWorkspaceHolder[mReginaLauncher.getWorkspaceMode()].isEndlessMode();
	}

	public float getZoomCorrectionRatio() {
		return mZoomCorrectionRatio;
	}

	/**
	 * Converts a screen-space drag (x, y) into world units at the zoom plane. The scale factor
	 * depends on the distance between the camera's z position and mZoomZPos. For example, a factor
	 * of 0.01 turns a 100-pixel drag into 1.0 world unit.
	 */
	public void elementMoveOnZoom(Element e, float x, float y)
	{
		// Camera z location minus the zoom plane gives the viewing distance
		float factor = TFUtils.calcRealWorldFactor(mWorld, 
				                                   mScreenWidth, 
				                                   mScreenHeight, 
				                                   mWorld.getCamera().getLocation(2) - mZoomZPos);
		float locX = x * factor;
		float locY = y * factor;
		RLog.d(TAG, "scrollElementBy() " +
				"factor=" + factor +
				" x=" + x +
				" y=" + y +
				" locX=" + locX + 
				" locY=" + locY);
		e.locateRelatively(locX, locY, mZoomZPos);
	}
	
	/**
	 * Any type other than the two modes throws IllegalStateException, so the initial -1 is never
	 * returned.
	 */
	public int getWorkspaceCountByType(int wsType){
		int cnt = -1;
		
		switch(wsType){
		case MODE_NORMAL:
			cnt = mWorkspaceProvider[MODE_NORMAL].getItemCount();
			break;
		case MODE_SECRET:
			cnt = mWorkspaceProvider[MODE_SECRET].getItemCount();
			break;
		default:
			throw new IllegalStateException("The workspace type of element is WRONG !!!");
		}
		
		return cnt;
	}

	/**
	 * Searches the normal provider and then the secret provider, returning the first workspace
	 * with that UID, or null if none has it.
	 */
	public RGWorkspace getWorkspaceByUID(int uid) 
	{
		RGWorkspace workspace;
		
		for(int i = 0; i < 2; i ++)
		{
			int count = mWorkspaceProvider[i].getItemCount();
			
			for(int j = 0; j < count; j ++)
			{
				workspace = (RGWorkspace) mWorkspaceProvider[i].getItem(j);
				
				if(workspace.getUID() == uid)
					return workspace;
			}
		}
		return null;
	}

	/**
	 * Wraps the index once: with 4 workspaces, -1 maps to 3 and 4 maps to 0. Indices below -count
	 * stay negative after the modulo, and an empty provider makes the modulo divide by zero.
	 */
	public RGWorkspace getWorkspace(int mode, int idx)
	{
		int count = mWorkspaceProvider[mode].getItemCount();
		int index = (idx + count) % count;

		return (RGWorkspace) mWorkspaceProvider[mode].getItem(index);
	}

	public RGWorkspace getWorkspace(int index) 
	{
		return getWorkspace(mReginaLauncher.getWorkspaceMode(), index);
	}

	/**
	 * Returns the workspace's index within whichever provider contains it, normal first. The
	 * result does not say which mode that is, and -1 means neither contains it.
	 */
	public int getWorkspaceIndexOf(RGWorkspace workspace)
	{
		int index = -1;

		for(int i = 0; i < 2; i ++)
		{
			index = mWorkspaceProvider[i].getItemList().indexOf(workspace);
			if(index != -1)
				return index;
		}
		
		return index;
	}

	/**
	 * Goes through getWorkspace, so out-of-range indices wrap the same way.
	 */
	public WorkspaceView getWorkspaceView(int mode, int idx){
		return getWorkspace(mode, idx).getWorkspaceView();
	}

	public ElementWorkspaceControlBtn getWorkspaceControlBtn() {
		return mReginaLauncher.getWorkspaceControlBtn();
	}

	public ElementWorkspaceSwitcher getWorkspaceSwitcher() {
		return mElementWorkspaceSwitcher[mReginaLauncher.getWorkspaceMode()];
	}

	public TFHolder getWorkspaceHolder() {
		return mWorkspaceHolder[mReginaLauncher.getWorkspaceMode()];
	}
		
	public TFObjectProvider[] getWorkspaceProvider() {
		return mWorkspaceProvider;
	}

	/**
	 * Combines the active mode with that mode's holder index.
	 */
	public RGWorkspace getCurrentWorkspace(){
		return getWorkspace(mReginaLauncher.getWorkspaceMode(), 
				            getCurrentWorkspaceIndex());
	}
	
	public int getCurrentWorkspaceUID(){
		return getCurrentWorkspace().getUID();
	}

	/**
	 * In view modes 0 and 4, checks in order the control button, the app list indicator, the app
	 * list and then the current workspace's elements, and the first owner found wins. In view
	 * modes 1 and 3, only the active mode's switcher is checked. In every other mode the result is
	 * null.
	 */
	public Element findElementByModel(TFObject object) {

		Element resultElement = null;

		if (mReginaLauncher.getViewMode() == 0
				|| mReginaLauncher.getViewMode() == 4) {
			if (mReginaLauncher.getWorkspaceControlBtn().isOwnerOf(object)) {
				resultElement = mReginaLauncher.getWorkspaceControlBtn();
			} else if (mReginaLauncher.getElementAppList().getAppListIndicator()
					.isOwnerOf(object)) {
				resultElement = mReginaLauncher.getElementAppList()
						.getAppListIndicator();
			} else if (mReginaLauncher.getElementAppList().isOwnerOf(object)) {
				resultElement = mReginaLauncher.getElementAppList();
			} else {
				RGWorkspace workSpace = getCurrentWorkspace();
				ArrayList<Element> elementArrList = workSpace.getElementList();

				for (Element e : elementArrList) {
					if (e.isOwnerOf(object)) {
						return e;
					}
				}
			}
		} else if (mReginaLauncher.getViewMode() == 1
				|| mReginaLauncher.getViewMode() == 3) {
			if (mElementWorkspaceSwitcher[mReginaLauncher.getWorkspaceMode()]
					.isOwnerOf(object)) {
				resultElement = mElementWorkspaceSwitcher[mReginaLauncher
						.getWorkspaceMode()];
			}
		}
		
		return resultElement;
	}

	/**
	 * Hit-tests only the Android widget elements of the given workspace in the active mode, using
	 * each host view's hit rectangle in pixel coordinates. x and y are truncated to int, and the
	 * first widget in list order that contains the point is returned, or null.
	 */
	public Element findHitElement(float x, float y, int wsIndex)
	{
		Element hitElement = null;
		Rect hitRect = new Rect();
		RGWorkspace ws = getWorkspace(mReginaLauncher.getWorkspaceMode(), wsIndex);
		ArrayList<Element> elementArrList = ws.getElementList();
		int len = elementArrList.size();

		for(int i = 0; i < len; i ++)
		{
			Element e = elementArrList.get(i);

			if(e instanceof ElementAndroidWidget)
			{
				((ElementAndroidWidget)e).getHostView().getHitRect(hitRect);
				if(hitRect.contains((int)x, (int)y))
				{
					hitElement = e;
					break;
				}
			}
		}

		return hitElement;
	}

	/**
	 * Computes the correction ratio on first use. Zooming in moves the element to mZoomZPos and
	 * scales it by the ratio; zooming out returns it to mDefaultZPos with the reciprocal, so a
	 * zoom in followed by a zoom out restores the original scale.
	 */
	public void zoomElement(Element e, boolean zoomIn) {

		if(mZoomCorrectionRatio < 0)
			mZoomCorrectionRatio = RUtils.calcCorrectionRatio(mReginaLauncher, mWorld, 0, mZoomZPos);
		
		if(zoomIn)
		{
			// The host view is released from its pressed state and the panel is refreshed before
			// the widget is lifted above other elements.
			if(e instanceof ElementAndroidWidget)
			{
				/* Before moving the widget above the other one, 
				 * we should release the touch to be cancelled 
				 */
				((ElementAndroidWidget) e).unPressHostView();
				((ElementAndroidWidget) e).forceUpdatePanel();
			}

			e.zoom(zoomIn, mZoomZPos, mZoomCorrectionRatio);
		}
		else {
			e.zoom(zoomIn, mDefaultZPos, 
					1.0f / mZoomCorrectionRatio);
		}
	}

	/**
	 * This is an auxiliary method for getPossibleLocation().
	 */
	private void fillRectF(RectF rect, Element e, float margin)
	{
		// Writes e's padded bounds, in 3D units, into rect. A zoomed element's position is divided
		// by the correction ratio to get its unzoomed position. If the element's size is zero or
		// negative, rect is left unchanged and the method returns, so callers then see whatever
		// the rect held before.
		float cx, cy;

		if( e.isZoomed() )
		{
			cx = e.getX() * (1.f / mZoomCorrectionRatio);
			cy = e.getY() * (1.f / mZoomCorrectionRatio);
		}
		else 
		{
			cx = e.getX();
			cy = e.getY();
		}

		float width, height;
		
		try
		{
			width = e.getWidth3D();
			height = e.getHeight3D();

			if(width<=0 || height <= 0){
				throw new DataFormatException("Invalid element size. Did you set width & height?");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		// Padding is added on both sides: margin times the horizontal ratio to each side of the
		// width, and margin times the vertical ratio to each side of the height. For example, w 2,
		// h 1 and margin 0.4 become 2.8 by 1.2.
		width +=  HMARGIN_RATIO * margin * 2.f;
		height +=  VMARGIN_RATIO * margin * 2.f;

		// The top field receives cy - h/2, the numerically smaller y value. Centre (0, 0) with
		// size 2.8 by 1.2 yields (-1.4, -0.6, 1.4, 0.6).
		rect.set(cx - width/2, cy + height/2 - height, 
				cx - width/2 + width, cy + height/2);
	}

	/**
	 * This is an auxiliary method for getMaxReginaWidgetSpace().
	 */
	private void fillRect(Rect rect, Element e)
	{
		// Builds a pixel rectangle centred on the element's converted 2D position, using its 2D
		// size. Zoom state is not taken into account here.
		float cx = e.getX();
		float cy = e.getY();
		int pixelWidth = e.getWidth2D();
		int pixelHeight = e.getHeight2D();
		
		int x = RUtils.convertTo2DPosX(mReginaLauncher, cx) - pixelWidth / 2;
		int y = RUtils.convertTo2DPosY(mReginaLauncher, cy) - pixelHeight / 2;
		
		rect.set(x, y, x + pixelWidth, y + pixelHeight);
	}

	/**
	 * This is an auxiliary method for getMaxReginaWidgetSpace().
	 */
	private int getSnappedPosition(int margin, int realPosition)
	{
		int snappedPosition;

		// Rounds a positive value up to the next multiple of margin. With margin 10, 23 becomes 30
		// and 30 stays 30. With integer division, 0 becomes 10, and a margin of 0 divides by zero.
		snappedPosition = ((realPosition - 1 ) / margin + 1) * margin;

		return snappedPosition;
	}

	/**
	 * Get the space in which a widget can be placed without overlapping
	 * other elements. The resizing of the target widget is not considered.
	 * 
	 * @param exceptionalElement : Element to ignore. This is also allowed to be null.
	 * @param targetWS : Workspace to check. The current workspace is used if null.
	 * @return Maximum space corresponding to possible size of the target widget.
	 */
	public Rect getMaxReginaWidgetSpace(Element exceptionalElement, RGWorkspace targetWS)
	{
		// All values here are in pixels. The vertical margin and step are truncated to int, so
		// with a base margin of 40 both are 10.
		int hMargin = mResCare.getDimensionI(R.dimen.base_margin);
		int vMargin = (int)(hMargin * VMARGIN_RATIO);
		int vStep = (int)(hMargin * VSTEP_RATIO);
		RGWorkspace workSpace;
		if(targetWS == null)
		{
			workSpace = getCurrentWorkspace();
		}
		else
		{
			workSpace = targetWS;
		}
		ArrayList<Element> elementList = workSpace.getElementList();
		// The initial space is the screen inset by hMargin on the left, top and right, and on the
		// bottom by the control bar height plus vMargin.
		Rect maximalSpace = new Rect(hMargin, hMargin, 
				                     mScreenWidth - hMargin, 
				                     mScreenHeight - mResCare.getWCBHeight() - vMargin);

		Rect rtElement = new Rect();

		// Elements are processed in list order. The space only shrinks, so an element that no
		// longer intersects after earlier cuts is skipped.
		for( Element e : elementList )
		{
			if( e == exceptionalElement )
			{
				continue;
			}

			fillRect(rtElement, e);

			if( Rect.intersects(maximalSpace, rtElement) )
			{
				// Keep the larger of the spaces above and below the element
				int upSide = rtElement.top - maximalSpace.top;
				int downSide = maximalSpace.bottom - rtElement.bottom;

				// Example: with space top 40 and bottom 700 and an element spanning 300 to 400,
				// the space above is 260 and below is 300. The top therefore moves to snap(10,
				// 410) = 410.
				if( upSide > downSide )
				{
					maximalSpace.set(maximalSpace.left, maximalSpace.top, maximalSpace.right,
							getSnappedPosition(vStep, (int)(rtElement.top - hMargin * VMARGIN_RATIO)));
				}
				else
				{
					maximalSpace.set(maximalSpace.left,
							getSnappedPosition(vStep, (int)(rtElement.bottom + hMargin * VMARGIN_RATIO)),
							maximalSpace.right, maximalSpace.bottom);
				}
			}
		}

		return maximalSpace;
	}

	/**
	 * Gets the possible location 
	 * for an element ws to be located without any overlapping with other elements.
	 * @param e
	 * @param position : Output parameter containing a possible position.
	 * @return If found.
	 */
	public boolean getPossibleLocation(Element e, float[] position, final RGWorkspace ws) 
	{
		// Non-widget elements first get a search that keeps a top margin and, if that finds
		// nothing, a second search without it. Android widgets get only the search without the top
		// margin.
		if (!(e instanceof ElementAndroidWidget))
		{
			if (prvGetPossibleLocation(e, position, false, ws))
			{
				return true;
			}
		}
		
		return prvGetPossibleLocation(e, position, true, ws);
	}
	
	/**
	 * All values here are in 3D units with the screen centred at 0. fillRectF is used only to get
	 * the padded size; the loop below overwrites the rectangle's position. Android widgets are
	 * padded by 0 rather than hMargin.
	 */
	private boolean prvGetPossibleLocation(Element e, float[] position, boolean bIgnoreTopMargin, final RGWorkspace ws) 
	{
		RLog.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$", false);
		float sl = RUtils.convertTo3DSize(mReginaLauncher, mScreenWidth);
		float st = RUtils.convertTo3DSize(mReginaLauncher, mScreenHeight);
		float wcbHeight = RUtils.convertTo3DSize(mReginaLauncher, mResCare.getWCBHeight());

		RectF rtNew = new RectF();
		float hMargin = RUtils.convertTo3DSize(mReginaLauncher, mResCare.getDimensionF(R.dimen.base_margin));
		float hStep = hMargin * HSTEP_RATIO;
		float vStep = hMargin * VSTEP_RATIO;

		float hMarginForFreeWidget = e instanceof ElementAndroidWidget ? 0 : hMargin;
		fillRectF(rtNew, e, hMarginForFreeWidget);

		float eW = rtNew.width();
		float eH = rtNew.height();

		// The leftmost candidate centre puts the element's left edge at -sl/2. An element wider
		// than the screen gets originLeft 0, so only the centre column x = 0 is tried.
		float originLeft = Math.min(0, (eW - sl) / 2);
		float originTop = (st - eH) / 2;
		// The top row puts the element's upper edge at st/2, lowered by 0.75 of a margin unless
		// bIgnoreTopMargin is set.
		float depthTop = originTop - (bIgnoreTopMargin ? 0 : 0.75f * hMargin);
		// The lowest row puts the element's lower edge on top of the control bar. If this is above
		// depthTop, the element cannot fit vertically, the loop never runs and the result is
		// false.
		float depthBottom = wcbHeight - originTop;

		// Scan rows from top to bottom and columns from left to right;
		// the last step of each is clamped to the boundary.
		for (float y = depthTop; y >= depthBottom; y -= ((y > depthBottom) && (y - vStep < depthBottom)) ? y - depthBottom : vStep) 
		{
			for (float x = originLeft; x <= -originLeft; x += ((x < -originLeft) && (x + hStep > -originLeft)) ? - originLeft - x : hStep) 
			{
				float x1 = x - eW / 2;
				float x2 = x1 + eW;
				float y1 = y - eH / 2;
				float y2 = y1 + eH;

				rtNew.left = x1;
				rtNew.right = x2;
				rtNew.top = y1;
				rtNew.bottom = y2;

				// Candidates are tried row by row from the top and left to right within a row, so
				// the first free spot is the highest and then the leftmost.
				RectF collisionRect = availableSpace(rtNew, null, ws);

				if (collisionRect == null) {
					// The position written out is the candidate's centre, not its corner.
					position[0] = x;
					position[1] = y;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A null workspace makes the full overload fall back to the current workspace and filter
	 * obstacles by the current index.
	 */
	private RectF availableSpace(RectF rt, Element exception) {
		return availableSpace(rt, exception, null);
	}
	
	private RectF availableSpace(RectF rt, Element exception, final RGWorkspace ws) {
		// Candidates are taken from ws's element list when ws is given, else from the current
		// workspace's. When ws is given, only elements whose workspace UID matches ws are kept as
		// obstacles.
		RGWorkspace workSpace = ws != null ? ws : getCurrentWorkspace();
		ArrayList<Element> elementList = workSpace.getElementList();
		RectF rtOld = new RectF();
		RectF intersectingArea = null;
		boolean checkWorkspace;
		int curWorkspace = getCurrentWorkspaceIndex();
		
		// Elements for which canBeRepositioned is false are skipped, so they never block a
		// candidate.
		for (Element e : elementList) {
			if (ws != null)
			{
				// Every element checked here must have a workspace, because its UID is read.
				checkWorkspace = (ws.getUID() == e.getWorkspace().getUID()) ? true : false;
			}
			else
			{
				// Now only the elements in currentWorkspace are counted as
				// Valid obstacles.
				checkWorkspace = (e.getWorkspaceIndex() == curWorkspace) ? true : false;
			}
			
			if (!e.canBeRepositioned() || !checkWorkspace) {
				continue;
			}

			// Check intersection only for elements in the same workspace.
			if (e != exception) {
				// Obstacles are padded by the -1 pixel safe margin, so edges that only touch do
				// not count as a collision.
				fillRectF(rtOld, e, mSafeMargin);
				// The first overlapping obstacle's rectangle is returned. rtOld is allocated per
				// call, so each call returns its own object.
				intersectingArea = RectF.intersects(rtOld, rt) ? rtOld : null;
				if (intersectingArea != null) {
					return intersectingArea;
				}
			}
		}
		return null;
	}

	/**
	 * Snaps exceptElement's padded rectangle onto the placement grid nearest its current spot,
	 * ignoring the element itself as an obstacle. It returns the unpadded rectangle if that spot,
	 * or one nudge to the right or bottom edge, is free, and null otherwise.
	 */
	public RectF availableSpaceExceptElement(Element exceptElement){
		float sl, st, hMargin, vMargin, wcbHeight;
		float halfHStep;
		float halfVStep;
		RectF snappedRect;

		// st is half the screen height and sl is minus half the screen width, so the screen spans
		// sl to -sl horizontally and -st to st vertically.
		st = RUtils.convertTo3DSize(mReginaLauncher, mScreenHeight) / 2.0f;
		sl = RUtils.convertTo3DSize(mReginaLauncher, mScreenWidth);
		sl = -sl/2;

		hMargin = RUtils.convertTo3DSize(mReginaLauncher, mResCare.getDimensionF(R.dimen.base_margin));
		vMargin = hMargin * VMARGIN_RATIO;
		wcbHeight = RUtils.convertTo3DSize(mReginaLauncher, mResCare.getWCBHeight());
		
		snappedRect = new RectF();
		fillRectF(snappedRect, exceptElement, exceptElement instanceof ElementAndroidWidget ? 0.0f : hMargin);
		float topSpace = st - snappedRect.bottom;
		float leftSpace = snappedRect.left - sl;

		halfHStep = hMargin * HSTEP_RATIO / 2;
		halfVStep = hMargin * VSTEP_RATIO / 2;

		// The distances from the top and left edges are rounded to the nearest whole step. For
		// example, with a step of 10 a top gap of 23 gives (23 + 5) / 10 = 2 steps, so fy = st -
		// 20.
		float fy = st - ((int)((topSpace + halfVStep)/ (halfVStep*2)) * (halfVStep*2));
		float fx = sl + ((int)((leftSpace + halfHStep) / (halfHStep*2)) * (halfHStep*2));
		
		// fy is the rectangle's upper y value (its bottom field). It is clamped so the rectangle
		// neither rises above the screen nor sinks into the control bar; fx is kept within the
		// screen width the same way.
		if(fy > st)
			fy = st;
		else if(fy - snappedRect.height() < -st + wcbHeight)
			fy = -st + wcbHeight + snappedRect.height();

		if(fx < sl)
			fx = sl;
		else if(fx + snappedRect.width() > -sl)
			fx = -sl - snappedRect.width();
		
		// The offset moves the rectangle so that its bottom field equals fy and its left edge
		// equals fx.
		snappedRect.offset(fx - snappedRect.left, fy - snappedRect.bottom);

		// If the snapped position is occupied, try snapping to the right and bottom edges.
		if (availableSpace(snappedRect, exceptElement) != null)
		{
			fx = snappedRect.left;
			fy = snappedRect.top;
			// If the right edge is less than one step short of the screen edge, the rectangle is
			// pushed flush against that edge.
			if(snappedRect.right < -sl && snappedRect.right + halfHStep*2 >= -sl)
			{
				Log.i(TAG, "snappaedRect:" + snappedRect.toString());
				Log.i(TAG, "sl:" + sl + " sr.width:" + snappedRect.width());
				
				fx = -sl - snappedRect.width();
				Log.i(TAG, "fx:" + fx + " snappedLeft:" + snappedRect.left);
			}
			// Likewise, if the lower edge is within one step above the control bar, it is set onto
			// the bar.
			if(snappedRect.top > wcbHeight - st && snappedRect.top - halfVStep*2 <= wcbHeight - st)
			{
				fy = wcbHeight - st;
				Log.i(TAG, "fy:" + fy + " snappedTop:" + snappedRect.top);
			}

			// The rectangle is moved and tested again only if one of the nudges changed fx or fy.
			// Otherwise there is no other spot to try and the result is null.
			if(fx != snappedRect.left || fy != snappedRect.top){
				snappedRect.offset(fx - snappedRect.left, 
						fy - snappedRect.top);					
				if (availableSpace(snappedRect, exceptElement) == null)
					Log.i(TAG, "Found location from third filtering. fx:" + fx + " fy:" + fy);
				else
					snappedRect = null;
			}
			else
				snappedRect = null;
		}

		if (snappedRect!=null)
		{
			if (! (exceptElement instanceof ElementAndroidWidget) )
			{
				// Insetting by hMargin and vMargin removes exactly the padding fillRectF added, so
				// callers get the element's own bounds. Android widgets were not padded, so they
				// are not inset.
				snappedRect.inset(hMargin, vMargin);
			}
		}

		return snappedRect;
	}

	/**
	 * Every event is forwarded to the world and reported as consumed.
	 */
	boolean dispatchTouchEvent(MotionEvent event) {
		mWorld.dispatchEvent(event);
		return true;
	}

	/**
	 * Sets the listener only on the active mode's holder animation.
	 */
	void setWorkspaceAnimationListener(TFAnimation.AnimationEventListener animationListener) {
		mWorkspaceHolder[mReginaLauncher.getWorkspaceMode()].getMoveAnimation().setAnimationEventListener(
				animationListener);
	}

	/**
	 * At most one delayed resume is pending; each shift cancels the previous one before posting a
	 * new one.
	 */
	private Runnable mObjectShiftDelayedTask;

	/**
	 * On every head change, optionally shows the workspace name and then schedules the new
	 * workspace for 1000 ms later. After that delay it is resumed if paused, and any event it held
	 * is dispatched. Rapid shifts cancel earlier tasks, so only the last workspace reached gets
	 * resumed.
	 */
	private TFHolder.OnObjectShiftListener mHolderShiftListener = new TFHolder.OnObjectShiftListener() {
		@Override
		public void onObjectShift(int newItemIndex) {
			RLog.d(TAG, "&&& onHeadModelChange " + newItemIndex, true);

			if (mReginaLauncher.getReginaPref().getWorkspaceName())
				showWorkspaceNameView(newItemIndex);
			
			// The workspace is resolved now, in the active mode, so a mode change during the delay
			// does not change which workspace resumes.
			final RGWorkspace fWorkspace = getWorkspace(newItemIndex);

			if (mObjectShiftDelayedTask != null) {
				mHandler.removeCallbacks(mObjectShiftDelayedTask);
			}
			mObjectShiftDelayedTask = new Runnable() {
				@Override
				public void run() {
					if (fWorkspace.isPaused()) {
						fWorkspace.resume();
						mObjectShiftDelayedTask = null;
					}
					if (fWorkspace.hasPendingEvent()) {
						fWorkspace.dispatchPendingEvent();
					}
		        }
		    };
			// Resume the new workspace after a short pause.
			mHandler.postDelayed(mObjectShiftDelayedTask, 1000);
		}
	};

	WorkspaceBrowser getWorkspaceBrowser()
	{
		return mWorkspaceBrowser[mReginaLauncher.getWorkspaceMode()];
	}
	
	/**
	 * Resets the move animation before setting the new head index, so the jump starts from the
	 * holder's current state rather than continuing a previous move.
	 */
	void scrollWorkspace(int wsIndex, int delay) {
		RGWorkspaceHolder workspaceHolder = (RGWorkspaceHolder)getWorkspaceHolder();

		workspaceHolder.getMoveAnimation().reset();
		workspaceHolder.setHeadItemIndex(wsIndex, delay);
	}
	
	/**
	 * Negates the pixel amount, converts it to 3D units and moves the head by that step. A locked
	 * holder ignores the call.
	 */
	void scrollWorkspace(float scrollValue){
		RGWorkspaceHolder holder = (RGWorkspaceHolder) getWorkspaceHolder();

		if (!holder.getLockStatus()) {
			int scrollPixel = (int) -scrollValue;
			float scrollTFUnit = RUtils.convertTo3DSize(mReginaLauncher.getApplicationContext(), scrollPixel);
			holder.getMoveAnimation().reset();
			holder.moveHeadModelStep(scrollTFUnit);
		}
	}
	
	/**
	 * Runs on the UI thread. It swaps one workspace view when the holder's index has changed since
	 * the last move, then scrolls the group by the holder's deviation, where a deviation of 0.25
	 * on a 480-pixel group scrolls 120 pixels. The swap logic assumes the index changed by one
	 * step.
	 */
	private TFSimpleHolder.OnMoveListener mHolderMoveListener = 
			new TFSimpleHolder.OnMoveListener()
			{
				@Override
				public void onMove(float delta)
				{	
					mReginaLauncher.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							final boolean fIsSecretMode = mReginaLauncher.isSecretMode();
							final int fWorkspaceMode;
							if(fIsSecretMode)
								fWorkspaceMode = MODE_SECRET;
							else
								fWorkspaceMode = MODE_NORMAL;
							final ViewGroup fViewGroup = mReginaLauncher.getWorkspaceViewGroup(fIsSecretMode);
							int workspaceCount = ElementLocator.this.getWorkspaceCount();
							int fCurWorkspaceIdx = mWorkspaceHolder[fWorkspaceMode]
							                         		.getCurrentWorkspaceIndex();
							int prevWsIdx = mPrevWorkspaceIdx[fWorkspaceMode];
		
							// No view changes are needed while the head stays on the same
							// workspace; only the scroll offset below is updated.
							if(prevWsIdx != fCurWorkspaceIdx)
							{		
								// A negative delta here means the index went down. For example,
								// with 5 workspaces, moving from 2 to 1 drops view 3 and inserts
								// view 0 as the first child, leaving the views of workspaces 0, 1
								// and 2.
								if(delta < 0) //  --> this direction
								{
									// Scroll left
									int fLeaveIndex = (prevWsIdx + 1) % workspaceCount;
									int fEnterIndex = (fCurWorkspaceIdx - 1 + workspaceCount) % workspaceCount;
									
									final View fLeaveView = getWorkspaceView(fWorkspaceMode, fLeaveIndex);
									final View fEnterView = getWorkspaceView(fWorkspaceMode, fEnterIndex);
									
									// The swap below assumes exactly three children, so any extra
									// views are pruned around the previous index first.
									if (fViewGroup.getChildCount() != 3) {
										removeUselessWorkspaceViews(prevWsIdx);
									}
									fViewGroup.removeView(fLeaveView);
									fViewGroup.addView(fEnterView, 0, 
											new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
													ViewGroup.LayoutParams.FILL_PARENT));

									refreshLayout();
									fViewGroup.invalidate();
								}
								else if (delta > 0) //  <-- this direction
								{
									// Scroll right
									int fLeaveIndex = (prevWsIdx - 1 + workspaceCount) % workspaceCount;
									// A positive delta means the index went up. For example,
									// moving from 2 to 3 drops view 1 and appends view 4, leaving
									// the views of workspaces 2, 3 and 4.
									int fEnterIndex = (fCurWorkspaceIdx + 1) % workspaceCount;
		
									final View fLeaveView = getWorkspaceView(fWorkspaceMode, fLeaveIndex);
									final View fEnterView = getWorkspaceView(fWorkspaceMode, fEnterIndex);
									
									if (fViewGroup.getChildCount() != 3) {
										removeUselessWorkspaceViews(prevWsIdx);
									}
									fViewGroup.removeView(fLeaveView);
									fViewGroup.addView(fEnterView, 
											new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

									// Re-laying out after the swap puts the new centre child back
									// at x 0 before the scroll offset is applied.
									refreshLayout();
									fViewGroup.invalidate();
								}
							}
							
							mReginaLauncher.getWorkspaceViewGroup(fIsSecretMode).scrollTo(
									(int)(mWorkspaceHolder[fWorkspaceMode].getDeviation() * 
											fViewGroup.getWidth()), 0);
							
							// Recorded last, so the next move compares against the layout just
							// built.
							mPrevWorkspaceIdx[fWorkspaceMode] = fCurWorkspaceIdx;
						}
				});
			}
	};

	Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * Display toast("..."). This toast prohibit continuous exposure.
	 * 
	 * @param direction Positive when the left end is reached, negative when
	 *                  the right end is reached, zero to cancel the toast.
	 */
	void toastReachedEndWorkspace(int direction){
		// A non-zero direction shows at most one toast until mEndToastResetRunnable runs 2000 ms
		// later; further calls in that window do nothing. A positive direction selects the
		// left-end message and a negative one the right-end message.
		if ( direction!=0 ){
			if(!mIsShowEndWorkspaceToast){
				if( direction>0 )
					mWorkspaceEndToast = RUtils.showToast(mReginaLauncher, 
							mResCare.getString(R.string.rls_toast_msg_end_left_workspace));
				else if( direction<0 )
					mWorkspaceEndToast = RUtils.showToast(mReginaLauncher,
							mResCare.getString(R.string.rls_toast_msg_end_right_workspace));
				
				mIsShowEndWorkspaceToast = true;
				mHandler.postDelayed(mEndToastResetRunnable, 2000);
			}
		}
		else {
			// If you swipe the opposite direction of scroll, toast will be disappeared.
			if( mWorkspaceEndToast!=null )
				mWorkspaceEndToast.cancel();
			
			// The earlier reset is replaced by a 500 ms one, so a new end toast is allowed sooner
			// after the user swipes away.
			mHandler.removeCallbacks(mEndToastResetRunnable);
			mHandler.postDelayed(mEndToastResetRunnable, 500);
		}
	}
	
	/**
	 * Scroll to the requested direction of workspace.
	 * @param dir
	 * @param moveDelay
	 */
	void scrollWorkspaceToDir(int dir, int moveDelay)
	{
		// Scrolling is honoured only in view mode 6. In any other mode the scroll state is turned
		// off and nothing moves.
		if(mReginaLauncher.getViewMode() != 6)
		{
			Log.w(TAG, "Workspace scroll requested but ignored due to invalid view mode");
			setScrollState(SCROLL_STATE_OFF);
			return;
		}
		
		int workspaceCount = getWorkspaceCount();
		int wsFirstIdx = 0;
		int wsLastIdx = workspaceCount - 1;
		int curWorkspaceIdx = getCurrentWorkspaceIndex();
		RGWorkspaceHolder workspaceHolder = (RGWorkspaceHolder)getWorkspaceHolder();
		boolean endless = workspaceHolder.isEndlessMode();
		
		// Render affinity is requested before the direction is examined, so it is set even when
		// the scroll stops at an end or dir matches neither case.
		mReginaLauncher.setRenderAffinity(true);
		
		switch (dir) {
		case WorkspaceScrollRunnable.MOVE_DIR_RIGHT:
			// MOVE_DIR_RIGHT moves to the lower index. At index 0 an endless holder jumps to the
			// last workspace; with 4 workspaces that is index 3. Otherwise the move stops, the
			// view mode goes to 0 and the left-end toast is shown.
			if (curWorkspaceIdx == wsFirstIdx) {
				if (endless)
				{
					// Endless mode(non rehearsal) may make the jump noticeable. (e.g, Random access)
					scrollWorkspace(wsLastIdx, moveDelay);
				}
				else {
					workspaceHolder.getMoveAnimation().reset(true);
					mReginaLauncher.setViewMode(0);
					toastReachedEndWorkspace(WorkspaceScrollRunnable.MOVE_DIR_LEFT);
					setScrollState(SCROLL_STATE_OFF);
				}
			}
			else {
				scrollWorkspace(curWorkspaceIdx - 1, moveDelay);
			}
			break;
		case WorkspaceScrollRunnable.MOVE_DIR_LEFT:
			// MOVE_DIR_LEFT moves to the higher index. At the last index an endless holder wraps
			// to 0; otherwise the move stops, the view mode goes to 0 and the right-end toast is
			// shown.
			if (curWorkspaceIdx == wsLastIdx) {
				if (endless)
				{
					// Endless mode(non rehearsal) may make the jump noticeable. (e.g, Random access)
					scrollWorkspace(wsFirstIdx, moveDelay);
				}
				else {
					workspaceHolder.getMoveAnimation().reset(true);
					mReginaLauncher.setViewMode(0);
					toastReachedEndWorkspace(WorkspaceScrollRunnable.MOVE_DIR_RIGHT);
					setScrollState(SCROLL_STATE_OFF);
				}
			}
			else {
				scrollWorkspace(curWorkspaceIdx + 1, moveDelay);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @param dir
	 * @param moveDelay delay time between each quanta.
	 * @param postDelay delay time before launching procedure.
	 */
	void scrollWorkspaceToDirWithPostDelay(int dir, int moveDelay, int postDelay)
	{
		// Shared by other browsing conditions.
		mHandler.removeCallbacks(mScrollRunnable);

		// A positive delay stores the direction and step delay in the shared runnable and posts
		// it; zero or negative scrolls at once. Either way, any earlier pending scroll has already
		// been cancelled.
		if( postDelay > 0 )
		{
			mScrollRunnable.setMoveDelay(moveDelay);
			mScrollRunnable.setMoveDir(dir);			
			mHandler.postDelayed(mScrollRunnable, postDelay);
		}
		else {
			scrollWorkspaceToDir(dir, moveDelay);
		}
	}		

	/**
	 * Repositions the active holder's objects with the value 100; any listener already set on the
	 * animation stays in place.
	 */
	void repositionWorkspace(){
		getWorkspaceHolder().getMoveAnimation().repositionObjects(100);
	}

	/**
	 * The listener is set before repositioning starts, so it is in place for the animation this
	 * call starts.
	 */
	void repositionWorkspace(TFAnimation.AnimationEventListener listener){
		RGWorkspaceHolder holder = (RGWorkspaceHolder)getWorkspaceHolder();
		holder.getMoveAnimation().setAnimationEventListener(listener);
		holder.getMoveAnimation().repositionObjects(100);
	}

	void animateToWorkspaceSwitcherFrom(int currentView) {
		// Animates to Workspace Switcher from the workspace view that is 
		// currently visible on the screen.

		mReginaLauncher.hideSelectedShortCut();

		int currentWorkspaceIndex;
		// The last viewed UID is recorded only when coming from view 0; from any other view the
		// previously recorded UID is kept.
		if (currentView == 0) {
			// Update Last Viewed Workspace UID with the currently viewed workspace.
			
			mLastViewedWorkspaceUID = getCurrentWorkspaceUID();
			currentWorkspaceIndex = getCurrentWorkspaceIndex();
			RLog.d("WorkspaceExploring", "Transition to WorkspaceSwitcher - Last workspace index: "
					+ currentWorkspaceIndex + " GUID: " + mLastViewedWorkspaceUID +
					", mWorld.isLocked=" + mReginaLauncher.getWorld().isLocked() +
					", VIEW_MODE=" + mReginaLauncher.convertViewModeToString(mReginaLauncher.getViewMode()), true);
		}
		
		mElementWorkspaceSwitcher[mReginaLauncher.getWorkspaceMode()].animateToWorkspaceSwitcherFrom(currentView);
	}

	/**
	 * Finds the workspace whose UID was recorded on the way into the switcher and sets both the
	 * holder and the browser to its index before the switcher animates back. If the UID is gone,
	 * the middle index is used instead, which is 1 for 4 workspaces.
	 */
	public void animateToWorkspace() 
	{
		int workspaceIdxToReturnTo = -1;

		// Find the index with Last Viewed Workspace UID
		RGWorkspaceHolder workspaceHolder = (RGWorkspaceHolder) getWorkspaceHolder();
		int count = workspaceHolder.getItemCount();
	
		for (int i = 0; i < count; i ++) {
			RGWorkspace workspace = (RGWorkspace) workspaceHolder.getItemProvider().getItem(i);
			
			if (workspace.getUID() == mLastViewedWorkspaceUID) {
				workspaceIdxToReturnTo = i;
				
				RLog.d("WorkspaceExploring",
						"Transition to Workspace - workspace to return is: " + i + " with GUID "
								+ mLastViewedWorkspaceUID, true);
				break;
			}
		}

		if (workspaceIdxToReturnTo == -1) {
			// Previous workspace with Last Viewed Workspace UID not found in
			// the workspace holder - may be it got deleted or something.
			// In this case, we should open the Workspace that is in the center.
			
			workspaceIdxToReturnTo =
				(workspaceHolder.getItemCount() - 1) / 2;

			RLog.d("WorkspaceExploring",
					"Transition to Workspace - workspace to return is: "
							+ workspaceIdxToReturnTo + " with GUID "
							+ getWorkspace(workspaceIdxToReturnTo).getUID(), true);
		}

		// The holder is refreshed after its head changes so that its layout matches the index the
		// switcher animates to.
		workspaceHolder.setHeadItemIndex(workspaceIdxToReturnTo, false);
		workspaceHolder.refreshHolder();
		getWorkspaceBrowser().setHeadItemIndex(workspaceIdxToReturnTo, false);

		mElementWorkspaceSwitcher[mReginaLauncher.getWorkspaceMode()].animateToWorkspaceFromWorkspaceSwitcher(workspaceIdxToReturnTo);
	}

	/**
	 * Searches the chosen mode's workspaces in index order for the widget id. The first match is
	 * removed from its workspace and from the database, and the search stops. Nothing happens if
	 * no workspace holds the id.
	 */
	public void removeElementByAppWidgetId(boolean isSecretMode, int appWidgetId) {
		
		int workspaceType = (isSecretMode) ? MODE_SECRET : MODE_NORMAL;
		int count = mWorkspaceProvider[workspaceType].getItemCount();
		
		for(int i = 0; i < count; i ++)
		{
			RGWorkspace workspace = (RGWorkspace) mWorkspaceProvider[workspaceType].getItem(i);
			
			Element element = workspace.findElementByAppWidgetId(appWidgetId);
			
			if( element != null )
			{
				workspace.removeElement(element);
				mReginaLauncher.deleteElementFromDatabase(element);
				break;
			}
		}
	}
	public int getScreenWidth(){
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Logs each workspace in the chosen mode's provider with its UID, view and provider index, in
	 * list order.
	 */
	public void logHolderHierarchy(boolean isSecretMode) 
	{
		int mode = (isSecretMode) ? MODE_SECRET : MODE_NORMAL;
		
		RLog.d(TAG, "################# TIFFANY HOLDER HIERARCHY MODE " + mode + " START #################", true);
		
		LinkedList<TFObject> workspaces = mWorkspaceProvider[mode].getItemList();
		
		int idx = 0;
		for(TFObject rgWs : workspaces)
		{
			RGWorkspace rgws = (RGWorkspace)rgWs;
			RLog.d(TAG, "RGWorkspace=" + rgWs + " uid=" + rgws.getUID() + " workspaceView=" + rgws.getWorkspaceView() + " workspaceIndex=" + idx, true);
			idx ++;
		}

		RLog.d(TAG, "################# TIFFANY HOLDER HIERARCHY END #################", true);
	}
}
