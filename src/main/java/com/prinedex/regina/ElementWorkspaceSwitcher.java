/*
 * Runs a 3D workspace switcher. It is a placeholder holder with one thumb per workspace, plus a
 * trailing "add workspace" thumb that is built first and kept in the last slot. Thumbs are laid
 * out on grids from mWorkspaceThumbMaps, scaled by the first thumb's size.
 * animateToWorkspaceSwitcherFrom shows the grid (view 1).
 * animateToWorkspaceEditFromWorkspaceSwitcher adds the add thumb and delete icons (view 3).
 * animateToWorkspaceFromWorkspaceSwitcher returns to a workspace through two chained effect-finish
 * listeners and a posted runnable, and mIdle blocks re-entry meanwhile. In view 3, thumbs are
 * dragged through mNearestIndex, mGapX/mGapY and mWithAddPanel, and syncWorkspaceOrder saves the
 * new order by workspace UID.
 */
package com.prinedex.regina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFItemProvider;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFPlaceHolder;
import com.prinedex.tiffany.world.TFWorld;

import java.util.Iterator;
import java.util.LinkedList;

public class ElementWorkspaceSwitcher extends Element {
    private static final boolean DEBUG_ELEMENT_WORKSPACE_SWITCHER = false;

    private static final String TAG = "ElementWorkspaceSwitcher";

    private static final int ANIMATION_TIME_WORKSPACE_TO_SWITCHER = 180;

    private static final int ANIMATION_TIME_REARRANGE = 200;

    private static final int ANIMATION_TIME_REAL_WORKSPACE_GREETING = 100;

    private static final int WS_SWITCHER_EFF_FINISH_STATE_NONE = -1;

    private static final int WS_SWITCHER_EFF_FINISH_STATE_WORKSPACE = 0;

    private static final int WS_SWITCHER_EFF_FINISH_STATE_SWITCHER = 1;

    private static final int ANIMATION_TIME_SWITCHER_TO_WORKSPACE = 220;

    private static final float POSITION_WORKSPACE_SWITCHER_WORKSPACE = 0.0f;

    /**
     * Depth the switcher moves to when shown; animateToWorkspaceSwitcherFrom animates it from z 0
     * to this value.
     */
    private static final float POSITION_WORKSPACE_SWITCHER_SWITCHER = -6.5f;

    private static final float POSITION_POTENTIAL_WORKSPACE_EDIT = 0.0f;

    private static final float POSITION_POTENTIAL_WORKSPACE_SWITCHER = -6.0f;

    /**
     * Depth the switcher moves to when returning to a workspace. mAnimateToWorkspaceFinishListener
     * acts only when the switcher's z equals this value. Within this class, only
     * animateToWorkspaceFromWorkspaceSwitcher moves the switcher here, so finishes at 0 or -6.5
     * are ignored.
     */
    private static final float PSEUDO_ZERO = -0.1f;

    /**
     * Height above the switcher plane at which a dragged thumb floats; also the depth at which
     * screen touches are converted to 3D.
     */
    private static final float HOVER_HEIGHT = 2.0f;

    /**
     * Marks a thumb as being dragged. onTouchDrag compares a holder's opacity against this exact
     * value to tell whether onTouchDown has already set up the drag.
     */
    private static final float HOVER_OPACITY = 0.7f;

    private static final int ANIMATION_TIME_WORKSPACE_DELETE = 200;

    private static final int ANIMATION_TIME_POTENTIAL_WORKSPACE_APPEAR = 200;

    /**
     * Row count-1 holds the positions for count thumbs, from 1 to 9, in units of thumb width and
     * height. For example, with 4 thumbs, index 2 is (-0.6, -0.6), which is -0.6*width,
     * -0.6*height. Callers must pass a count between 1 and 9, or the row lookup goes outside the
     * array.
     */
    private float[][][] mWorkspaceThumbMaps = {
            { { 0f, 0f } },
            { { -0.6f, 0f }, { 0.6f, 0f } },
            { { -1.2f, 0f }, { 0f, 0f }, { 1.2f, 0f } },
            { { -0.6f, 0.6f }, { 0.6f, 0.6f }, { -0.6f, -0.6f }, { 0.6f, -0.6f } },
            { { -0.6f, 1.2f }, { 0.6f, 1.2f }, { 0f, 0f }, { -0.6f, -1.2f }, { 0.6f, -1.2f } },
            { { -0.6f, 1.2f }, { 0.6f, 1.2f }, { -0.6f, 0f }, { 0.6f, 0f }, { -0.6f, -1.2f }, { 0.6f, -1.2f } },
            { { -0.6f, 1.2f }, { 0.6f, 1.2f }, { -1.2f, 0f }, { 0f, 0f }, { 1.2f, 0f }, { -0.6f, -1.2f }, { 0.6f, -1.2f } },
            { { -1.2f, 1.2f }, { 0f, 1.2f }, { 1.2f, 1.2f }, { -0.6f, 0f }, { 0.6f, 0f }, { -1.2f, -1.2f }, { 0f, -1.2f }, { 1.2f, -1.2f } },
            { { -1.2f, 1.2f }, { 0f, 1.2f }, { 1.2f, 1.2f }, { -1.2f, 0f }, { 0f, 0f }, { 1.2f, 0f }, { -1.2f, -1.2f }, { 0f, -1.2f }, { 1.2f, -1.2f } }
    };

    /**
     * Stays -1 until addWorkspaceThumb adds the first thumb and copies its panel size here; layout
     * coordinates are this value times the map factors.
     */
    private float mWorkspaceWidth;

    private float mWorkspaceHeight;

    private ReginaLauncher mReginaLauncher;

    private ElementLocator mElementLocator;

    private RGWorkspaceHolder mWorkspaceHolder;

    /**
     * Root of the switcher scene. Each slot is a thumb holder, and the last slot is the add thumb.
     * Slot order is the workspace order that syncWorkspaceOrder persists.
     */
    private workspaceSwitcherHolder mWorkspaceSwitcher;

    /**
     * Offset from the thumb centre to the touch point, measured at touch down. onTouchDrag
     * subtracts it so the thumb does not jump its centre to the finger.
     */
    private float mGapX;

    private float mGapY;

    private Resources mResources;

    /**
     * Captured at touch down from doWeNeedAddPanel. It decides whether the add thumb counts as a
     * slot when finding the nearest slot during a drag.
     */
    private boolean mWithAddPanel;

    /**
     * Switcher holder whose only change is the draw order of its children.
     */
    private class workspaceSwitcherHolder extends TFPlaceHolder {
        public workspaceSwitcherHolder(boolean isTerminal) {
            super(isTerminal);
        }

        // The dragged thumb is drawn last so that it stays on top of the others
        @Override
        protected void onSetDrawOrder(SparseIntArray drawOrderList, int modelIndex) {
            // Example with 4 children and mNearestIndex 1: the loop puts 0, 2 and 3 into positions
            // 0 to 2, skipping 1, and then position 3 gets 1. The order becomes 0, 2, 3, 1. When
            // no drag is active (-1) or the index is out of range, the order stays the identity.
            int listSize = drawOrderList.size();
            if (mNearestIndex >= 0 && mNearestIndex < listSize) {
                int seq = 0;
                int i;
                for (i = 0; i < listSize - 1; i++) {
                    if (seq == mNearestIndex) seq++;
                    drawOrderList.put(i, seq++);
                }
                drawOrderList.put(i, mNearestIndex);
            } else {
                for (int i = 0; i < listSize; i++)
                    drawOrderList.put(i, i);
            }
        }
    }

    /**
     * Slot of the thumb being dragged. It is -1 when no drag is active, and onTouchUp refuses to
     * act in that state.
     */
    private int mNearestIndex = -1;

    /**
     * Negative until computed. onTouchDown computes it once, from the absolute depth of the first
     * touched thumb, and reuses it for every later drag.
     */
    private float mCorrectionRatio = -1f;

    // Action listener for workspace switcher, drag position and opacity
    // is aware
    TFModel.OnTouchListener mWorkspaceSwitcherTouchListener = new TFModel.OnTouchListener() {
        @Override
        public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex, float ey, int tickPassed) {
            boolean consumed = false;

            // view mode 3: workspace edit
            if (mReginaLauncher.getViewMode() != 3) return false;

            TFHolder holder = model.getParentHolder();

            // The opacity is not HOVER_OPACITY when a drag arrives without a handled touch down,
            // or after onTouchUp reset it to 1. Running onTouchDown here sets the gap, slot and
            // add-panel flag first.
            if (holder.getOpacity() != HOVER_OPACITY) {
                onTouchDown(model, faceIndex, sx, sy);
            }

            Context context = mReginaLauncher;
            TFWorld world = holder.getWorld();

            // The screen point is converted at the hover plane, then shifted by the grab offset,
            // so the thumb keeps the same point under the finger.
            float hoverZ = mWorkspaceSwitcher.getLocation(2) + HOVER_HEIGHT;
            float nextX = RUtils.convertTo3DPosX(context, world, (int) ex, hoverZ) - mGapX;
            float nextY = RUtils.convertTo3DPosY(context, world, (int) ey, hoverZ) - mGapY;

            holder.setOpacity(HOVER_OPACITY);
            holder.locate(nextX, nextY, HOVER_HEIGHT);

            // The returned slot indexes the same layout row that rearrangeWorkspaceThumbs uses, so
            // moving into it matches where the other thumbs settle.
            int newIndex = findNearestSlot(nextX, nextY, mWithAddPanel);

            // The thumb is reslotted only when the nearest slot changes. A slot equal to the add
            // thumb's position, while that thumb is counted, is never taken, so the add thumb
            // stays last.
            if ((mNearestIndex != newIndex)
                    && !(newIndex == mWorkspaceSwitcher.getSlotCount() - 1 && mWithAddPanel)) {
                Log.i(TAG, "Found new nearest slot : " + newIndex);
                RLog.d("WorkspaceExploring", "Dragging workspace - nearest index: " + newIndex, true);
                mNearestIndex = newIndex;
                // Detaching and reattaching at the new index shifts the other thumbs' slots. The
                // rearrange call then animates every thumb except the dragged one to its new grid
                // spot.
                holder.detachFrom(mWorkspaceSwitcher, false);
                holder.attachTo(mWorkspaceSwitcher, mNearestIndex);
                rearrangeWorkspaceThumbs(holder);
            }

            consumed = true;
            return consumed;
        }

        @Override
        public boolean onTouchDown(TFModel model, int faceIndex, float x, float y) {
            boolean consumed = false;

            // view mode 3: workspace edit
            if (mReginaLauncher.getViewMode() != 3) return false;

            // Remember touched Holder
            Context context = mReginaLauncher;
            TFHolder holder = model.getParentHolder();
            TFWorld world = holder.getWorld();

            // Calculate ratio for being placed on head of 3D object, computed once
            if (mCorrectionRatio < 0f) {
                // Absolute location is used because the ratio depends on the thumb's depth in the
                // world, not relative to its parent.
                float[] location = new float[3];
                holder.getAbsLocation(location);
                mCorrectionRatio = RUtils.calcCorrectionRatio(mReginaLauncher, holder.getWorld(), location[2], HOVER_HEIGHT);
            }
            // Let's move the thumb to hovering place
            holder.locate(holder.getLocation(0) * mCorrectionRatio, holder.getLocation(1) * mCorrectionRatio, HOVER_HEIGHT);

            float hoverZ = mWorkspaceSwitcher.getLocation(2) + HOVER_HEIGHT;
            float grappleX = RUtils.convertTo3DPosX(context, world, (int) x, hoverZ);
            float grappleY = RUtils.convertTo3DPosY(context, world, (int) y, hoverZ);
            float centerX = holder.getLocation(0);
            float centerY = holder.getLocation(1);

            holder.setOpacity(HOVER_OPACITY);

            // The thumb is reattached at its own index, so slot order is unchanged when a drag
            // starts.
            mNearestIndex = mWorkspaceSwitcher.getSlotIndex(holder);
            holder.detachFrom(mWorkspaceSwitcher, false);
            holder.attachTo(mWorkspaceSwitcher, mNearestIndex);

            mGapX = grappleX - centerX;
            mGapY = grappleY - centerY;

            Log.i(TAG, "Nearest index on touch down is " + mNearestIndex);
            RLog.d("WorkspaceExploring", "Dragging workspace start on - workspace index: " + mNearestIndex, true);

            // Fixed for the whole drag so the slot count used by findNearestSlot cannot change
            // mid-gesture.
            mWithAddPanel = doWeNeedAddPanel();

            consumed = true;
            return consumed;
        }

        @Override
        public boolean onTouchUp(TFModel model, int faceIndex, float x, float y) {
            boolean consumed = false;

            if (mReginaLauncher.getViewMode() != 3) return false;
            // A touch up with no drag in progress is not consumed.
            if (mNearestIndex == -1) return false;

            // Normalizing view state
            model.getParentHolder().setOpacity(1f);

            // Passing null moves every thumb, including the dropped one, onto its grid position.
            rearrangeWorkspaceThumbs(null);

            // Persists the new slot order to the workspace holder, the workspace browser and the
            // preferences.
            syncWorkspaceOrder();

            // Ending the drag also returns onSetDrawOrder to the identity order.
            mNearestIndex = -1;

            consumed = true;
            return consumed;
        }

        @Override
        public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
            boolean consumed = false;

            // view mode 1: workspace switcher
            if (mReginaLauncher.getViewMode() == 1) {
                int selectedWorkspace = mWorkspaceSwitcher.getSlotIndex(model.getParentHolder());

                // A negative index means the holder is not in the switcher; such selections are
                // reported as not consumed.
                if (selectedWorkspace >= 0 && mWorkspaceSwitcher.getSlotCount() > selectedWorkspace) {
                    Log.d(TAG, "workspace selected " + selectedWorkspace);
                    animateToWorkspaceFromWorkspaceSwitcher(selectedWorkspace);
                    consumed = true;
                } else {
                    Log.d(TAG, "workspace selected fail " + selectedWorkspace);
                    consumed = false;
                }
            } else if (mReginaLauncher.getViewMode() == 3) {
                consumed = false;
            }

            return consumed;
        }

        @Override
        public boolean onLongPressdown(TFModel model, int faceIndex, float x, float y) {
            return false;
        }
    };

    /**
     * Runs when a switcher effect finishes and completes the return to a workspace. It shows the
     * real workspace holder, moves it from PSEUDO_ZERO to 0, and on that finish restores the views
     * and posts mDelayHidingHandler.
     */
    TFWorld.OnEffectFinishListener mAnimateToWorkspaceFinishListener = new TFWorld.OnEffectFinishListener() {
        @Override
        public void onEffectFinish(TFObject object) {
            if (mWorkspaceSwitcher.getLocation(2) == PSEUDO_ZERO) {
                // From here until mDelayHidingHandler runs, animateToWorkspaceSwitcherFrom returns
                // at once.
                mIdle = false;
                mWorkspaceSwitcher.setEffectFinishListener(null);
                mWorkspaceSwitcher.setVisibility(false);
                mWorkspaceSwitcher.lock();
                // The head item index was set by animateToWorkspaceFromWorkspaceSwitcher, so this
                // is the selected workspace.
                int currentWorkspace = mElementLocator.getWorkspaceHolder().getHeadItemIndex();
                mElementLocator.distributeWorkspaceViews(currentWorkspace);

                // Find target workspace
                final RGWorkspace workspace = mElementLocator.getWorkspace(currentWorkspace);

                // The workspace is converted to animation objects for the greeting move and
                // converted back to element objects in the nested listener once the move ends.
                workspace.convertToAnimationObjects(false);

                // Only the middle slot of the workspace holder is visible during the greeting
                // move; slots 0 and 2 are shown again when it finishes.
                mWorkspaceHolder.setVisibility(true);
                mWorkspaceHolder.getObjectInSlot(1).setVisibility(true);
                mWorkspaceHolder.getObjectInSlot(0).setVisibility(false);
                mWorkspaceHolder.getObjectInSlot(2).setVisibility(false);

                mWorkspaceHolder.locate(0f, 0f, PSEUDO_ZERO);
                mWorkspaceHolder.move(0f, 0f, 0f, ANIMATION_TIME_REAL_WORKSPACE_GREETING);
                mWorkspaceHolder.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject object) {
                        RLog.d(TAG, "RGWorkspaceHolder unlocked", false);

                        // then dispatch display visibility
                        mReginaLauncher.setForegroundVisibility(true);

                        workspace.convertToElementObjects(false);

                        mWorkspaceHolder.getObjectInSlot(0).setVisibility(true);
                        ((RGWorkspace) mWorkspaceHolder.getObjectInSlot(1)).getWorkspaceView().dispatchDisplayVisibility(true);
                        mWorkspaceHolder.getObjectInSlot(2).setVisibility(true);

                        RLog.d(TAG, "foreground O", false);

                        // Posting runs the mode reset and unlock after this finish callback
                        // returns, on the thread whose looper mHandler was created with.
                        mHandler.post(mDelayHidingHandler);
                    }
                });
            }
        }
    };

    private boolean mIdle = true;

    /**
     * Ends the return to a workspace. It sets view mode 0 unless the mode is 4, unlocks the
     * workspace holder, and clears the busy state set in mAnimateToWorkspaceFinishListener.
     */
    private Runnable mDelayHidingHandler = new Runnable() {
        @Override
        public
        void run() {
            if(mReginaLauncher.getViewMode() != 4){
                mReginaLauncher.setViewMode(0);
            }
            mWorkspaceHolder.unlock();

            mIdle = true;
        }
    };

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this element.
     */
    private Handler mHandler = new Handler();

    /**
     * Attached to both the background and the plus panel of the add thumb; only a touch up does
     * anything.
     */
    private TFModel.OnTouchListener mAddWorkspaceListener = new TFModel.OnTouchListener() {
        @Override
        public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex, float ey, int tickPassed) {
            return false;
        }

        @Override
        public boolean onTouchDown(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

        @Override
        public boolean onTouchUp(TFModel model, int faceIndex, float x, float y) {
            int workspaceCount = mElementLocator.getWorkspaceCount();
            ReginaPreference pref = mReginaLauncher.getReginaPref();

            // update workspace array
            mElementLocator.addWorkspace(mReginaLauncher.getWorkspaceMode(), pref.addWorkspace());
            // After the add, the code reads slot workspaceCount (the old count plus one) as the
            // add thumb, still last, and the slot before it as the new workspace's thumb.
            workspaceCount++;

            TFPlaceHolder addWorkspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(workspaceCount);
            // At the maximum count the add thumb is hidden and made transparent, so a later fade
            // in rearrangeWorkspaceThumbs starts from 0.
            boolean visibility = doWeNeedAddPanel();
            addWorkspaceThumb.setVisibility(visibility);
            if (!visibility) {
                addWorkspaceThumb.setOpacity(0f);
            }
            TFPlaceHolder newWorkspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(workspaceCount - 1);

            rearrangeWorkspaceThumbs(null);

            // In thumbs built by addWorkspaceThumb, slot 2 is the delete icon. It is faded in and
            // made touchable because this listener only fires in edit mode.
            newWorkspaceThumb.getObjectInSlot(2).fade(1f, ANIMATION_TIME_POTENTIAL_WORKSPACE_APPEAR);
            newWorkspaceThumb.fade(1f, ANIMATION_TIME_POTENTIAL_WORKSPACE_APPEAR);

            ((TFPanel) newWorkspaceThumb.getObjectInSlot(2)).setTouchable(true);

            // The touch is always consumed, even when the add panel becomes hidden.
            return true;
        }

        @Override
        public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

        @Override
        public boolean onLongPressdown(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

    };

    /**
     * Handles taps on a thumb's delete icon. Deletion is allowed only above the minimum workspace
     * count for the current secret mode. Non-empty workspaces need confirmation, and the touch is
     * always consumed.
     */
    TFModel.OnTouchListener mDeleteIconTouchListener = new TFModel.OnTouchListener() {
        @Override
        public boolean onTouchDrag(TFModel model, int faceIndex, float sx, float sy, float ex, float ey, int tickPassed) {
            return false;
        }

        @Override
        public boolean onTouchDown(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

        @Override
        public boolean onTouchUp(TFModel model, int faceIndex, float x, float y) {

            boolean isSecretMode = mReginaLauncher.isSecretMode();

            if(mElementLocator.getWorkspaceCount() > mReginaLauncher.getReginaPref().getWorkspaceMinCount(isSecretMode)){

                final TFHolder workspaceToDelete = model.getParentHolder();
                // The switcher slot index doubles as the workspace index, which holds because
                // syncWorkspaceOrder keeps both in the same order.
                int workspaceIndex = mWorkspaceSwitcher.getSlotIndex(workspaceToDelete);

                // Deletion starts at once for an empty workspace; otherwise only the dialog's Yes
                // button starts it, and No just cancels the dialog.
                if(mElementLocator.getWorkspace(workspaceIndex).getElementList().size() > 0) {

                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mReginaLauncher);


                    dlgBuilder.setTitle("Warning !!!")
                        .setMessage("The workspace you are about to delete is not empty. Everything on the workspace will be removed when deleted. Delete workspace?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                    startRemoveWorkspaceEffect(workspaceToDelete);
                                }
                            })
                            .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                });

                    dlgBuilder.create().show();

                } else {

                    startRemoveWorkspaceEffect(workspaceToDelete);

                }
            } else {

                // Below or at the minimum count, nothing is removed and only an error dialog is
                // shown.
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mReginaLauncher);

                dlgBuilder.setTitle("Error !!!")
                    .setMessage("Workspace cannot be removed. You need at least three workspaces.")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                            }
                        });

                dlgBuilder.create().show();

            }
            return true;
        }

        @Override
        public boolean onSelected(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

        @Override
        public boolean onLongPressdown(TFModel model, int faceIndex, float x, float y) {
            return false;
        }

    };



    /**
     * Runs when the delete effect ends. It removes the workspace from the locator and closes the
     * gap in the grid.
     */
    TFWorld.OnEffectFinishListener mDeleteWorkspaceThumbEffectListener = new TFWorld.OnEffectFinishListener() {
        @Override
        public void onEffectFinish(TFObject object) {
            // The slot index is read while the thumb is still in the switcher, before
            // removeWorkspace changes the slots.
            int workspaceIdxToDelete = mWorkspaceSwitcher.getSlotIndex(object);
            // Releases the world lock taken in startRemoveWorkspaceEffect.
            object.getWorld().unlock();
            object.setEffectFinishListener(null);

            // remove selected workspace
            mElementLocator.removeWorkspace(mReginaLauncher.getWorkspaceMode(), workspaceIdxToDelete);

            // arrange
            rearrangeWorkspaceThumbs(null);
        }
    };



    // Constructor
    public ElementWorkspaceSwitcher(ReginaLauncher reginaLauncher, RGWorkspaceHolder workspaceHolder, ElementLocator locator) {
        mReginaLauncher = reginaLauncher;
        mResources = mReginaLauncher.getResources();
        mWorkspaceHolder = workspaceHolder;
        mElementLocator = locator;

        // The switcher starts hidden; animateToWorkspaceSwitcherFrom makes it visible.
        mWorkspaceSwitcher = new workspaceSwitcherHolder(false);
        mWorkspaceSwitcher.mDescription = "WorkspaceSwitcher";
        mWorkspaceSwitcher.setVisibility(false);
        mWorkspaceSwitcher.attachTo(mReginaLauncher.getWorld());

        mWorkspaceWidth = -1f;
        mWorkspaceHeight = -1f;

        // thumb used to add a new workspace
        TFPlaceHolder thumbHolder = new TFPlaceHolder(true);

        // The add panel and its plus start at the -1 placeholder size. addWorkspaceThumb resizes
        // both once the first real thumb exists.
        TFPanel potentialWorkspaceBG = new TFPanel(mWorkspaceWidth, mWorkspaceHeight);
        potentialWorkspaceBG.mDescription = "potential bg";
        potentialWorkspaceBG.setImageResource(0, mResources, R.drawable.ws_add_bg_106x176);

        potentialWorkspaceBG.setOnTouchListener(mAddWorkspaceListener);
        potentialWorkspaceBG.attachTo(thumbHolder);

        float plusPanelSizeDimension = mWorkspaceWidth * 0.4f;

        TFPanel potentialWorkspacePlus = new TFPanel(plusPanelSizeDimension, plusPanelSizeDimension);
        potentialWorkspacePlus.mDescription = "potential plus panel";
        potentialWorkspacePlus.setImageResource(0, mResources, R.drawable.ws_add_icon_38x38);

        potentialWorkspacePlus.setOnTouchListener(mAddWorkspaceListener);
        potentialWorkspacePlus.attachTo(thumbHolder);

        // Stays hidden until edit mode; doWeNeedAddPanel decides when it is shown.
        thumbHolder.setVisibility(false);
        thumbHolder.mDescription = "potential workspace thumb";
        thumbHolder.attachTo(mWorkspaceSwitcher);
    }

    // Find workspace view having given UID matched, null if there is none
    private TFObject findWorkspaceOfGivenUID(LinkedList<TFObject> itemList, int givenUID) {
        TFObject object;
        Iterator<TFObject> i = itemList.iterator();
        while (i.hasNext()) {
            object = i.next();
            if (object.getReservedParam(0) == givenUID)
                return object;
        }

        return null;
    }

    private void syncWorkspaceOrder() {
        boolean isSecret = mReginaLauncher.isSecretMode();
        ReginaPreference prefs = mReginaLauncher.getReginaPref();

        // The last switcher slot is the add thumb, so only the slots before it are workspaces.
        int count = mWorkspaceSwitcher.getSlotCount()-1;
        Log.d(TAG, "syncWorkspaceOrder count : " + count + " isSecret:" + isSecret);

        TFHolder rgWorkspaceHolder = mReginaLauncher.getElementLocator().getWorkspaceHolder();
        TFItemProvider<TFObject> rgItemProvider = rgWorkspaceHolder.getItemProvider();

        LinkedList<TFObject> originItemList = rgItemProvider.getItemList();
        LinkedList<TFObject> newItemList = new LinkedList<TFObject>();

        WorkspaceBrowser wsBrowser = mReginaLauncher.getElementLocator().getWorkspaceBrowser();
        LinkedList<TFObject> originThumbList = new LinkedList<TFObject>();

        // detach thumb panels from the workspace browser so they can be reattached in the new order
        if(count != wsBrowser.getSlotCount()) {
            throw new IllegalStateException("Workspace count mismatch");
        }

        int i = 0;
        // Slot 0 is taken each time because detaching shifts the rest down; with a count of 3,
        // three passes empty the browser.
        for (i = 0; i < count; i++) {
            TFObject thumbPanel = wsBrowser.getObjectInSlot(0);

            originThumbList.add(thumbPanel);
            thumbPanel.detachFrom(wsBrowser, false);
        }

        // object order of RGWorkspaceHolder is rearranged
        for (i = 0; i < count; i++) {
            TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(i);
            int uid = workspaceThumb.getReservedParam(0);

            Log.d(TAG, "syncWorkspaceOrder uid of index " + i + " is " + uid);

            TFObject object = findWorkspaceOfGivenUID(originItemList, uid);
            Log.d(TAG, "syncWorkspaceOrder object for the uid was " + object.mDescription);
            newItemList.add(object);

            TFObject thumb = findWorkspaceOfGivenUID(originThumbList, uid);
            thumb.attachTo(wsBrowser);

            prefs.setWorkspaceUID(i, uid, isSecret);
        }
        // The holder's item list is replaced as a whole and refreshed. The preferences are
        // committed once after every UID is written.
        rgItemProvider.setItemList(newItemList);
        rgWorkspaceHolder.refreshHolder();

        prefs.commitPref();
    }

    // Find nearest slot index by comparing center coordinate of item
    private int findNearestSlot(float centerX, float centerY, boolean withAddPanel) {
        // Squared distances are compared, and the strict comparison keeps the lower index on ties.
        // Example: 3 slots give x of -1.2w, 0 and 1.2w; a centre at 0.7w scores 3.61w², 0.49w² and
        // 0.25w², so slot 2 is chosen. The result is -1 only when count is 0.
        int result = -1;
        float nearestDistance = 0f;
        // The count includes the add thumb only when withAddPanel is true, which also selects the
        // layout row.
        int count = mWorkspaceSwitcher.getSlotCount() + (withAddPanel ? 0 : -1);
        float[] coord = new float[2];

        for (int i = 0; i < count; i++) {
            getMappedCoordinates(count, i, coord);

            // DO NOT use sqrt() function to enhance performance
            float diff = (coord[0] - centerX) * (coord[0] - centerX) + (coord[1] - centerY) * (coord[1] - centerY);
            if (i == 0 || nearestDistance > diff) {
                nearestDistance = diff;
                result = i;
            }
        }
        return result;
    }

    /**
     * Reads the map row for count thumbs and scales it by the thumb size. Example: count 2, index
     * 1 gives (0.6*width, 0).
     */
    private void getMappedCoordinates(int count, int index, float[] result) {
        result[0] = mWorkspaceThumbMaps[count - 1][index][0] * mWorkspaceWidth;
        result[1] = mWorkspaceThumbMaps[count - 1][index][1] * mWorkspaceHeight;
    }

    @Override
    public TFObject getObject() {
        return mWorkspaceSwitcher;
    }

    @Override
    public Bitmap getSnapShot() {
        return null;
    }

    /**
     * Every object is reported as consumed by this element.
     */
    @Override
    protected boolean isObjectEventConsumer(TFObject object) {
        return true;
    }

    @Override
    public boolean isOwnerOf(TFObject object) {
        RLog.d(TAG, "searching for " + object, true);
        // Ownership covers the whole switcher tree: thumbs, their panels and the add thumb.
        return mWorkspaceSwitcher.searchForChildObject(object) != null;
    }

    public void addWorkspaceThumb(int idx, RGWorkspace workspace) {
        try {
            // Each thumb holds a cloned background, a cloned element panel and a delete icon, in
            // that order. Other code relies on the delete icon being the last slot, slot 2.
            TFPlaceHolder thumbHolder = new TFPlaceHolder(true);

            TFPanel workspaceBackgroundPanel = (TFPanel) workspace.getBackgroundThumbPanel().clone();
            workspaceBackgroundPanel.setVisibility(true);
            workspaceBackgroundPanel.setOpacity(1f);
            workspaceBackgroundPanel.setOnTouchListener(mWorkspaceSwitcherTouchListener);

            // Example: a background 2.2 units wide gives a 1 by 1 delete icon, placed at the
            // thumb's top-left corner (-width/2, +height/2).
            float deletePanelDimension = workspaceBackgroundPanel.getWidth()/2.2f;

            TFPanel deleteIconPanel = new TFPanel(deletePanelDimension, deletePanelDimension);
            deleteIconPanel.setImageResource(0, mResources, R.drawable.ws_delete_43x43);
            deleteIconPanel.setVisibility(true);
            // The icon is transparent and untouchable until
            // animateToWorkspaceEditFromWorkspaceSwitcher fades it in.
            deleteIconPanel.setOpacity(0f);
            deleteIconPanel.setTouchable(false);
            deleteIconPanel.locate(-workspaceBackgroundPanel.getWidth() * 0.5f, workspaceBackgroundPanel.getHeight() * 0.5f, 0f);
            deleteIconPanel.setOnTouchListener(mDeleteIconTouchListener);
            deleteIconPanel.mDescription = "deletion icon on thumb";

            RLog.d(TAG, "deletePanel: " + deleteIconPanel, true);

            TFPanel workspaceElementsPanel = (TFPanel) workspace.getElementPanel().clone();
            workspaceElementsPanel.setVisibility(true);
            workspaceElementsPanel.setOpacity(1f);
            workspaceElementsPanel.setOnTouchListener(mWorkspaceSwitcherTouchListener);

            mEventConsumerList.add(workspaceBackgroundPanel);
            mEventConsumerList.add(workspaceElementsPanel);
            mEventConsumerList.add(deleteIconPanel);

            workspaceBackgroundPanel.attachTo(thumbHolder);
            workspaceElementsPanel.attachTo(thumbHolder);
            deleteIconPanel.attachTo(thumbHolder);

            thumbHolder.mDescription = "workspace thumb " + idx + "for workspace switcher ";

            banChiselFringeOnWorkspaceThumb(thumbHolder, false);

            // Reserved parameter 0 carries the workspace UID that syncWorkspaceOrder and
            // findWorkspaceOfGivenUID match on.
            thumbHolder.prepareReservedParam(1);
            thumbHolder.setReservedParam(0, workspace.getUID());

            thumbHolder.attachTo(mWorkspaceSwitcher, idx);

            // the first thumb decides the thumb size, also for the add panel
            if (mWorkspaceWidth == -1f || mWorkspaceHeight == -1f) {
                mWorkspaceWidth = workspaceBackgroundPanel.getWidth();
                mWorkspaceHeight = workspaceBackgroundPanel.getHeight();

                TFPlaceHolder addThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(mWorkspaceSwitcher.getSlotCount() - 1);
                TFPanel addPanel = (TFPanel) addThumb.getObjectInSlot(0);
                addPanel.setSize(mWorkspaceWidth, mWorkspaceHeight);
                ((TFPanel) addThumb.getObjectInSlot(1)).setSize(mWorkspaceWidth * 0.4f, mWorkspaceWidth * 0.4f);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }


    // pass the workspace to be removed
    private void startRemoveWorkspaceEffect(TFHolder workspaceToDelete) {

        // The world stays locked until mDeleteWorkspaceThumbEffectListener unlocks it. The third
        // argument is 6 divided by the deletion time, 0.03, and the thumb fades out over the same
        // time.
        workspaceToDelete.getWorld().lock();
        workspaceToDelete.move(2, -6.0f, Math.abs(-6.0f) / ANIMATION_TIME_WORKSPACE_DELETE, false);
        workspaceToDelete.fade(0.0f, ANIMATION_TIME_WORKSPACE_DELETE);
        workspaceToDelete.setEffectFinishListener(mDeleteWorkspaceThumbEffectListener);

    }


    public void removeWorkspaceThumb(int index) {
        TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(index);
        workspaceThumb.detachFrom(mReginaLauncher.getWorld());
    }

    /**
     * True only in edit mode (3) while the workspace count is below the non-secret maximum.
     */
    private boolean doWeNeedAddPanel() {
        return mReginaLauncher.getViewMode() == 3 && (mElementLocator.getWorkspaceCount() < mReginaLauncher.getReginaPref().getWorkspaceMaxCount(false));
    }

    /**
     * The passed holder, normally the thumb being dragged, is left where it is. All other thumbs
     * animate to the layout row for the counted thumbs. Example: 3 workspaces with the add panel
     * visible give 4 slots, and the add thumb goes to (0.6w, -0.6h).
     */
    public void rearrangeWorkspaceThumbs(TFHolder hoveringWorkspace) {
        // Arrange other panels, none of grabbed panels
        float[] coord = new float[2];
        boolean visibility = doWeNeedAddPanel();
        int totalCount = mWorkspaceSwitcher.getSlotCount() + (visibility ? 0 : -1);

        for (int idx = 0; idx < totalCount; idx++) {
            TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(idx);
            if (workspaceThumb != hoveringWorkspace) {
                getMappedCoordinates(totalCount, idx, coord);
                workspaceThumb.move(coord[0], coord[1], 0f, ANIMATION_TIME_REARRANGE);
                // When the add thumb is counted, it is the last index; it is made visible and
                // faded in, with any finish listener cleared.
                if (idx == totalCount - 1 && visibility) {
                    workspaceThumb.setVisibility(true);
                    workspaceThumb.setEffectFinishListener(null);
                    workspaceThumb.fade(1f, ANIMATION_TIME_POTENTIAL_WORKSPACE_APPEAR);
                }
            }
        }
    }

    public void animateToWorkspaceEditFromWorkspaceSwitcher() {

        // Only the switcher view can enter edit mode; other modes return without change.
        if(mReginaLauncher.getViewMode() != 1){
            RLog.d(TAG, "View mode must be ReginaLauncher.VIEW_WORKSPACE_SWITCHER to enter VIEW_WORKSPACE_EDIT");
            return;
        }

        // The mode must be set before doWeNeedAddPanel, which only returns true in mode 3.
        mReginaLauncher.setViewMode(3);

        boolean needAddPanel = doWeNeedAddPanel();
        float[] coord = new float[2];
        int totalCount = mWorkspaceSwitcher.getSlotCount() + (needAddPanel ? 0 : -1);
        for (int idx = 0; idx < totalCount; idx++) {
            TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(idx);

            getMappedCoordinates(totalCount, idx, coord);

            // The add thumb appears in place, fading in from 0. Workspace thumbs move to the new
            // layout and their delete icons become touchable.
            if (needAddPanel && idx == totalCount - 1) {
                workspaceThumb.locate(coord[0], coord[1], 0f);
                workspaceThumb.setOpacity(0f);
                workspaceThumb.setVisibility(true);
                workspaceThumb.fade(1f, 360L);
            } else {
                workspaceThumb.move(coord[0], coord[1], 0f, ANIMATION_TIME_WORKSPACE_TO_SWITCHER);
                TFPanel deleteIconPanel = (TFPanel) workspaceThumb.getModelInSlot(workspaceThumb.getSlotCount() - 1);
                deleteIconPanel.setTouchable(true);
                deleteIconPanel.fade(1f, 150L);
            }
        }
    }

    @Override
    public TFObject getInternalObject() {
        return mWorkspaceSwitcher;
    }

    /**
     * Every slot is cast to TFPanel, so the holder must contain only panels.
     */
    private void banChiselFringeOnWorkspaceThumb(TFPlaceHolder workspaceThumb, boolean ban) {
        int modelCount = workspaceThumb.getSlotCount();
        for (int i = 0; i < modelCount; i++) {
            ((TFPanel) workspaceThumb.getObjectInSlot(i)).banChiselFringe(ban);
        }
    }

    /*
     *  Switches to the workspace switcher view from the workspace view (0)
     *  or the workspace edit view (3).
     *  - From the workspace view the foreground is hidden and the switcher
     *    moves back to its switcher position.
     *  - From the edit view the add panel and the delete icons are hidden.
     */
    public void animateToWorkspaceSwitcherFrom(int currentView) {
        // Returns while a return-to-workspace is finishing, from the first finish callback until
        // mDelayHidingHandler runs.
        if(mIdle == false) return;

        mWorkspaceSwitcher.setEffectFinishListener(null);

        int currentWorkspaceIdx = mElementLocator.getCurrentWorkspaceIndex();
        int realWorkspaceCount = mElementLocator.getWorkspaceCount();

        updateThumbs(currentWorkspaceIdx);

        // From the workspace view, display visibility and the foreground are turned off, and the
        // switcher moves from z 0 back to its switcher depth.
        if(currentView == 0){
            // dispatch display invisibility and hide foreground UI
            ((RGWorkspace) mWorkspaceHolder.getObjectInSlotByItemIndex(currentWorkspaceIdx)).getWorkspaceView().dispatchDisplayVisibility(false);
            mReginaLauncher.setForegroundVisibility(false);

            mWorkspaceSwitcher.locate(0f, 0f, 0f);
            mWorkspaceSwitcher.move(0f, 0f, POSITION_WORKSPACE_SWITCHER_SWITCHER, ANIMATION_TIME_WORKSPACE_TO_SWITCHER);
        }
        else if(currentView == 3){
            TFPlaceHolder potentialWorkspace = (TFPlaceHolder)mWorkspaceSwitcher.getObjectInSlot(mWorkspaceSwitcher.getSlotCount()-1);

            potentialWorkspace.setVisibility(false);
        }

        float[] coord = new float[2];
        int slotCount = mWorkspaceSwitcher.getSlotCount();

        for (int idx = 0; idx < slotCount; idx++) {
            TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(idx);

            banChiselFringeOnWorkspaceThumb(workspaceThumb, false);

            // Slots at or beyond the workspace count, which is the add thumb, are not laid out.
            if (idx >= realWorkspaceCount) {
                break;
            } else {
                if(currentView == 0){
                    // From the workspace view, thumbs start in a row before moving to the grid.
                    // Example: with current index 2, thumbs 0 and 1 start at -1.2w, thumb 2 at the
                    // centre, and thumb 3 at +1.2w.
                    if (idx == currentWorkspaceIdx) {
                        workspaceThumb.locate(POSITION_WORKSPACE_SWITCHER_WORKSPACE, POSITION_WORKSPACE_SWITCHER_WORKSPACE, 0f);
                    } else {
                        if (currentWorkspaceIdx > idx) {
                            workspaceThumb.locate(-mWorkspaceWidth * 1.2f, 0f, 0f);
                        } else {
                            workspaceThumb.locate(mWorkspaceWidth * 1.2f, 0f, 0f);
                        }
                    }
                }
                else if(currentView == 3){
                    if(idx >= realWorkspaceCount){
                        break;
                    }
                    else{
                        TFPanel deleteIconPanel = (TFPanel) workspaceThumb.getModelInSlot(workspaceThumb.getSlotCount() - 1);
                        deleteIconPanel.setTouchable(false);
                        deleteIconPanel.fade(0f, 150L);
                    }
                }
                // The layout row uses the real workspace count, so the add thumb is not counted in
                // the switcher view.
                getMappedCoordinates(realWorkspaceCount, idx, coord);

                workspaceThumb.move(coord[0], coord[1], 0f, ANIMATION_TIME_WORKSPACE_TO_SWITCHER);
            }
        }

        mWorkspaceSwitcher.setVisibility(true);
        RLog.d(TAG, "workspace switcher O, foreground X", false);

        mReginaLauncher.setViewMode(1);
        RLog.d(TAG, "VIEW_WORKSPACE_SWITCHER", false);

        // The workspace holder is locked while the switcher is unlocked for input.
        mWorkspaceHolder.lock();
        mWorkspaceSwitcher.unlock();
    }

    /*
     *  Returns from the workspace switcher to the selected workspace
     *  (the current one when the index is negative).
     */
    public void animateToWorkspaceFromWorkspaceSwitcher(int selectedWorkspace) {
        // Mode 2 holds for the whole return animation, until mDelayHidingHandler sets mode 0.
        mReginaLauncher.setViewMode(2);

        mWorkspaceSwitcher.setEffectFinishListener(null);
        int realWorkspaceCount = mElementLocator.getWorkspaceCount();

        if(selectedWorkspace<0){
            selectedWorkspace = mElementLocator.getCurrentWorkspaceIndex();
        }

        RLog.d(TAG, "animateToWorkspaceEffect(int " + selectedWorkspace, true);

        // back to foreground
        mWorkspaceHolder.setHeadItemIndex(selectedWorkspace, false);
        mWorkspaceHolder.refreshHolder();

        mElementLocator.distributeWorkspaceViews(selectedWorkspace);

        int slotCount = mWorkspaceSwitcher.getSlotCount();
        for (int idx = 0; idx < slotCount; idx++) {

            // Instead of changing value directly, move is used for applying move effect
            TFPlaceHolder workspaceThumb = (TFPlaceHolder) mWorkspaceSwitcher.getObjectInSlot(idx);

            if (idx >= realWorkspaceCount) {
                break;
            } else {
                // The selected thumb moves to the centre; earlier thumbs move to x -1.1 and later
                // ones to +1.1.
                if (idx == selectedWorkspace) {
                    workspaceThumb.move(0f, 0f, 0f, ANIMATION_TIME_SWITCHER_TO_WORKSPACE);
                } else if (idx < selectedWorkspace) {
                    workspaceThumb.move(-1.1f, 0f, 0f, ANIMATION_TIME_SWITCHER_TO_WORKSPACE);
                } else {
                    workspaceThumb.move(1.1f, 0f, 0f, ANIMATION_TIME_SWITCHER_TO_WORKSPACE);
                }
            }
        }
        // Reaching PSEUDO_ZERO is what makes mAnimateToWorkspaceFinishListener continue the
        // return.
        mWorkspaceSwitcher.move(0f, 0f, PSEUDO_ZERO, ANIMATION_TIME_SWITCHER_TO_WORKSPACE);

        // hiding the switcher will occur in
        // mAnimateToWorkspaceFinishListener
        mWorkspaceSwitcher.setEffectFinishListener(mAnimateToWorkspaceFinishListener);

        RLog.d(TAG, "VIEW_WORKSPACE", false);

        // Locking the switcher ends its input until animateToWorkspaceSwitcherFrom unlocks it.
        mWorkspaceSwitcher.lock();
    }

    /**
     * Rebuilds, at scale 0.5, only the thumbs of workspaces that flag a requested update.
     */
    private void updateThumbs(int curWorkspace) {
        int size = mElementLocator.getWorkspaceCount();
        for (int i = 0; i < size; i++) {
            RGWorkspace workspace = mElementLocator.getWorkspace(i);
            if (workspace.isRequestedUpdate()) {
                workspace.updateThumb(0.5f);
            }
        }
    }

    @Override
    public Bitmap getSnapShotOpposite() {
        return null;
    }

    @Override
    public Bitmap getSnapShot(int faceIndex) {
        return null;
    }

}
