/*
 * Shows and hides four floating text panels in the launcher's 3D world, one for each message code:
 * delete, uninstall, left app and right app. showTrashMsg draws the message text into a bitmap,
 * attaches the matching panel to the world, and animates it forward from depth 2 while it fades
 * in. removeTrashMsg plays the reverse animation and detaches the panel once it is back at its
 * start point; resetTrashMsg detaches at once with no animation. Each panel has an int flag that
 * is ON only while its remove animation runs, so repeated remove calls do not restart it. The
 * Context must be a ReginaLauncher, because every attach and detach goes through its world.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFWorld;

public class PanelTrashMessage {
    private static final String TAG = "PanelTrashMessage";

    /**
     * Message codes taken by showTrashMsg, resetTrashMsg and removeTrashMsg. Each of their
     * switches handles codes 1 to 4 and does nothing for NONE or any other value.
     */
    public static final int TRASH_MSG_CODE_NONE = 0;
    public static final int TRASH_MSG_CODE_DELETE = 1;
    public static final int TRASH_MSG_CODE_UNINSTALL = 2;
    public static final int TRASH_MSG_CODE_LEFT_APP = 3;
    public static final int TRASH_MSG_CODE_RIGHT_APP = 4;

    /**
     * Start point of the show animation and end point of the remove animation. removeTrashMsg's
     * finish listener compares the panel location with these exact values to tell that the return
     * move has ended.
     */
    private static final float TRASH_MSG_INIT_POS_X = 0.0f;
    private static final float TRASH_MSG_INIT_POS_Y = 0.0f;
    private static final float TRASH_MSG_INIT_POS_Z = 2.0f;

    /**
     * Resting point the panel moves to while shown: slightly above centre, at depth 0.
     */
    private static final float TRASH_MSG_DEST_POS_X = 0.0f;
    private static final float TRASH_MSG_DEST_POS_Y = 0.1f;
    private static final float TRASH_MSG_DEST_POS_Z = 0.0f;

    /**
     * Passed as the first spin argument on every show; its unit is defined by TFPanel.
     */
    private static final float TRASH_MSG_SPIN_SPEED = 10.0f;

    /**
     * Durations given to both move and fade in the same transition, so position and opacity change
     * over the same span: 120 when showing, 100 when removing.
     */
    private static final long TRASH_MSG_FADE_IN_TIME = 120;
    private static final long TRASH_MSG_FADE_OUT_TIME = 100;
    
    /**
     * Panel size handed to each TFPanel, set apart from the screen-sized bitmap that makeMsgBitmap
     * draws onto it.
     */
    private static final float DEFAULT_PANEL_WIDTH = 1.0f;
    private static final float DEFAULT_PANEL_HEIGHT = 0.3f;

    private Context mContext;
    private TFPanel mUninstallMsgPanel;
    /**
     * Remove flag for each panel. It is ON from the start of removeTrashMsg's animation until its
     * finish listener detaches the panel, and OFF otherwise; showTrashMsg forces it OFF again when
     * it reattaches.
     */
    private int mUninstallMsgPanelState;
    private TFPanel mDeleteMsgPanel;
    private int mDeleteMsgPanelState;
    private TFPanel mLeftAppMsgPanel;
    private int mLeftAppMsgPanelState;
    private TFPanel mRightAppMsgPanel;
    private int mRightAppMsgPanelState;
    
    /**
     * Values of the four remove flags. ON stops a second removeTrashMsg from installing a new
     * listener and restarting the return move.
     */
    private static final int TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF = 0;
    private static final int TRASH_MSG_PANEL_REMOVE_ANI_STATE_ON = 1;
    
    private ResourceCare mRes;

    /**
     * Builds all four panels up front and reuses them for every show; each stays detached until
     * showTrashMsg attaches it.
     */
    public PanelTrashMessage(Context ctx) {
        mContext = ctx;
        // The cast throws ClassCastException unless ctx is a ReginaLauncher; the same cast is
        // repeated at every world access below.
        mRes = ResourceCare.getResourceCare((ReginaLauncher) mContext);
        
        // uninstall
        mUninstallMsgPanel = new TFPanel(DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
        // The JIT provider fields are set before this constructor body runs, since Java runs field
        // initializers first. They are therefore non-null here even though they are declared at
        // the end of the class.
        mUninstallMsgPanel.setJitImageProvider(mMsgPanelUninstallJit);
        mUninstallMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
        
        // delete
        mDeleteMsgPanel = new TFPanel(DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
        mDeleteMsgPanel.setJitImageProvider(mMsgPanelDeleteJit);
        mDeleteMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
        
        // left app
        mLeftAppMsgPanel = new TFPanel(DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
        mLeftAppMsgPanel.setJitImageProvider(mMsgPanelLeftAppJit);
        mLeftAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
        
        // right app
        mRightAppMsgPanel = new TFPanel(DEFAULT_PANEL_WIDTH, DEFAULT_PANEL_HEIGHT);
        mRightAppMsgPanel.setJitImageProvider(mMsgPanelRgithAppJit);
        mRightAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
    }

    /**
     * Shows the panel for kind only if it is not already in a world. Because a panel stays
     * attached until its remove animation ends, a call made during that animation does nothing.
     */
    public void showTrashMsg(int kind) {
        switch (kind) {
        case TRASH_MSG_CODE_DELETE:
            if (mDeleteMsgPanel.getWorld() == null) {
                // Clears any leftover ON flag, for example one left by resetTrashMsg detaching the
                // panel mid-removal and dropping its listener before the listener could set OFF.
                mDeleteMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                
                // A new bitmap is drawn on each show, so the text and font size follow the current
                // resources and available screen size.
                Bitmap bm = makeMsgBitmap(TRASH_MSG_CODE_DELETE);
                // The bitmap is recycled only when setImageResource returns true; on false it is
                // left untouched.
                if (mDeleteMsgPanel.setImageResource(0, bm)) {
                    bm.recycle();
                }
                
                mDeleteMsgPanel.attachTo(((ReginaLauncher) mContext).getWorld());
                // Opacity is zeroed and the panel is placed at the start point before move and
                // fade begin. The show therefore always starts invisible at depth 2, even if an
                // earlier removal left the panel elsewhere.
                mDeleteMsgPanel.setOpacity(0.0f);
                mDeleteMsgPanel.spin(TRASH_MSG_SPIN_SPEED, 0.0f, 0.0f, true);
                mDeleteMsgPanel.locate(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z);
                // Move and fade share the 120 duration, so the panel reaches (0, 0.1, 0) at the
                // same moment it reaches full opacity.
                mDeleteMsgPanel.move(TRASH_MSG_DEST_POS_X, TRASH_MSG_DEST_POS_Y,
                        TRASH_MSG_DEST_POS_Z, TRASH_MSG_FADE_IN_TIME);
                mDeleteMsgPanel.fade(1.0f, TRASH_MSG_FADE_IN_TIME);
            }
            break;

        case TRASH_MSG_CODE_UNINSTALL:
            // Same show sequence as the delete case, applied to the uninstall panel and its flag.
            if (mUninstallMsgPanel.getWorld() == null) {
                mUninstallMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                
                Bitmap bm = makeMsgBitmap(TRASH_MSG_CODE_UNINSTALL);
                if (mUninstallMsgPanel.setImageResource(0, bm)) {
                    bm.recycle();
                }

                mUninstallMsgPanel.attachTo(((ReginaLauncher) mContext).getWorld());
                mUninstallMsgPanel.setOpacity(0.0f);
                mUninstallMsgPanel.spin(TRASH_MSG_SPIN_SPEED, 0.0f, 0.0f, true);
                mUninstallMsgPanel.locate(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z);
                mUninstallMsgPanel.move(TRASH_MSG_DEST_POS_X, TRASH_MSG_DEST_POS_Y,
                        TRASH_MSG_DEST_POS_Z, TRASH_MSG_FADE_IN_TIME);
                mUninstallMsgPanel.fade(1.0f, TRASH_MSG_FADE_IN_TIME);
            }
            break;

        case TRASH_MSG_CODE_LEFT_APP:
            // Same show sequence, applied to the left-app panel.
            if (mLeftAppMsgPanel.getWorld() == null) {
                mLeftAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                
                Bitmap bm = makeMsgBitmap(TRASH_MSG_CODE_LEFT_APP);
                if (mLeftAppMsgPanel.setImageResource(0, bm)) {
                    bm.recycle();
                }

                mLeftAppMsgPanel.attachTo(((ReginaLauncher) mContext).getWorld());
                mLeftAppMsgPanel.setOpacity(0.0f);
                mLeftAppMsgPanel.spin(TRASH_MSG_SPIN_SPEED, 0.0f, 0.0f, true);
                mLeftAppMsgPanel.locate(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z);
                mLeftAppMsgPanel.move(TRASH_MSG_DEST_POS_X, TRASH_MSG_DEST_POS_Y,
                        TRASH_MSG_DEST_POS_Z, TRASH_MSG_FADE_IN_TIME);
                mLeftAppMsgPanel.fade(1.0f, TRASH_MSG_FADE_IN_TIME);
            }
            break;

        case TRASH_MSG_CODE_RIGHT_APP:
            // Same show sequence, applied to the right-app panel.
            if (mRightAppMsgPanel.getWorld() == null) {
                mRightAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                
                Bitmap bm = makeMsgBitmap(TRASH_MSG_CODE_RIGHT_APP);
                if (mRightAppMsgPanel.setImageResource(0, bm)) {
                    bm.recycle();
                }

                mRightAppMsgPanel.attachTo(((ReginaLauncher) mContext).getWorld());
                mRightAppMsgPanel.setOpacity(0.0f);
                mRightAppMsgPanel.spin(TRASH_MSG_SPIN_SPEED, 0.0f, 0.0f, true);
                mRightAppMsgPanel.locate(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z);
                mRightAppMsgPanel.move(TRASH_MSG_DEST_POS_X, TRASH_MSG_DEST_POS_Y,
                        TRASH_MSG_DEST_POS_Z, TRASH_MSG_FADE_IN_TIME);
                mRightAppMsgPanel.fade(1.0f, TRASH_MSG_FADE_IN_TIME);
            }
            break;
        }
    }
    
    /**
     * Draws one line of white, anti-aliased, centred sans-serif text onto a new ARGB_8888 bitmap.
     * The bitmap is as wide as the available screen and one fifth as tall. Returns null for any
     * code outside 1 to 4, before any bitmap is created.
     */
    private Bitmap makeMsgBitmap(int msgCode) {
        String msg;
        float fontSize;
        
        // Each code selects its own string and its own font-size dimension, so the four messages
        // can be sized independently.
        switch (msgCode) {
        case TRASH_MSG_CODE_DELETE:
            msg = mRes.getString(R.string.trash_delete_message);
            fontSize = mRes.getDimensionF(R.dimen.trash_msg_delete_font_size);
            break;

        case TRASH_MSG_CODE_UNINSTALL:
            msg = mRes.getString(R.string.trash_uninstall_message);
            fontSize = mRes.getDimensionF(R.dimen.trash_msg_uninstall_font_size);
            break;
            
        case TRASH_MSG_CODE_LEFT_APP:
            msg = mRes.getString(R.string.trash_left_app_message);
            fontSize = mRes.getDimensionF(R.dimen.trash_msg_left_app_font_size);
            break;
            
        case TRASH_MSG_CODE_RIGHT_APP:
            msg = mRes.getString(R.string.trash_right_app_message);
            fontSize = mRes.getDimensionF(R.dimen.trash_msg_right_app_font_size);
            break;
            
        default:
            return null;
        }
        
        final int width = RUtils.getScreenWidthAvailable(mContext);
        // Integer division: an available height of 1920 gives a bitmap 384 pixels high, and so
        // does 1921.
        final int height = RUtils.getScreenHeightAvailable(mContext) / 5;
        
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        // With CENTER alignment, the x passed to drawText marks the middle of the text, so width /
        // 2 centres it horizontally; a width of 1080 gives x = 540.
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        Bitmap bmpTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvTarget = new Canvas(bmpTarget);
        // The y value is the text baseline, not its top. For a bitmap 384 high it is 384 * 2 / 3 =
        // 256, leaving space above for ascenders and below for descenders.
        canvTarget.drawText(msg, width / 2, height * 2 / 3, p);
        return bmpTarget;
    }
    
    /**
     * Resets each panel at once through resetTrashMsg, in code order 1 to 4.
     */
    public void resetAllTrashMsg() {
        resetTrashMsg(TRASH_MSG_CODE_DELETE);
        resetTrashMsg(TRASH_MSG_CODE_UNINSTALL);
        resetTrashMsg(TRASH_MSG_CODE_LEFT_APP);
        resetTrashMsg(TRASH_MSG_CODE_RIGHT_APP);
    }
    
    /**
     * Hides a panel immediately with no animation. It detaches the panel if attached, then freezes
     * it and clears its finish listener, so a remove animation already under way never runs its
     * handler. The remove flag is left as it is; showTrashMsg clears it on the next show.
     */
    public void resetTrashMsg(int kind) {
        switch (kind) {
        case TRASH_MSG_CODE_DELETE:
            if (mDeleteMsgPanel.getWorld() != null) 
                mDeleteMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
            
            // freeze(2) runs whether or not the panel was attached; the meaning of the argument is
            // defined by TFPanel.
            mDeleteMsgPanel.freeze(2);
            mDeleteMsgPanel.setEffectFinishListener(null);
            break;
            
        case TRASH_MSG_CODE_UNINSTALL:
            if (mUninstallMsgPanel.getWorld() != null) 
                mUninstallMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
            
            mUninstallMsgPanel.freeze(2);
            mUninstallMsgPanel.setEffectFinishListener(null);
            break;
            
        case TRASH_MSG_CODE_LEFT_APP:
            if (mLeftAppMsgPanel.getWorld() != null) 
                mLeftAppMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
            
            mLeftAppMsgPanel.freeze(2);
            mLeftAppMsgPanel.setEffectFinishListener(null);
            break;
            
        case TRASH_MSG_CODE_RIGHT_APP:
            if (mRightAppMsgPanel.getWorld() != null) 
                mRightAppMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
            
            mRightAppMsgPanel.freeze(2);
            mRightAppMsgPanel.setEffectFinishListener(null);
            break;
        }
        
    }
    
    /**
     * Starts the remove animation on every panel except the one for type. A type outside 1 to 4
     * matches none of them, so all four are removed, just as with removeAllTrashMsg.
     */
    public void removeOthersTrashMsg(int type) {
        if (type != TRASH_MSG_CODE_DELETE) removeTrashMsg(TRASH_MSG_CODE_DELETE);
        if (type != TRASH_MSG_CODE_UNINSTALL) removeTrashMsg(TRASH_MSG_CODE_UNINSTALL);
        if (type != TRASH_MSG_CODE_LEFT_APP) removeTrashMsg(TRASH_MSG_CODE_LEFT_APP);
        if (type != TRASH_MSG_CODE_RIGHT_APP) removeTrashMsg(TRASH_MSG_CODE_RIGHT_APP);
    }

    /**
     * Starts the remove animation on all four panels. Inside removeTrashMsg, panels that are not
     * in a world or are already leaving are skipped.
     */
    public void removeAllTrashMsg() {
        removeTrashMsg(TRASH_MSG_CODE_DELETE);
        removeTrashMsg(TRASH_MSG_CODE_UNINSTALL);
        removeTrashMsg(TRASH_MSG_CODE_LEFT_APP);
        removeTrashMsg(TRASH_MSG_CODE_RIGHT_APP);
    }
    
    /**
     * Animates a shown panel back to its start point while fading it out, and detaches it from the
     * finish listener. It runs only when the panel is attached and its flag is OFF, so a second
     * call during the animation is ignored instead of restarting it.
     */
    public void removeTrashMsg(int kind) {
        switch (kind) {
        case TRASH_MSG_CODE_DELETE:
            if (mDeleteMsgPanel.getWorld() != null && mDeleteMsgPanelState == TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF) {
                // The flag is set before the listener and effects start, so any removeTrashMsg
                // call that arrives before the finish sees ON.
                mDeleteMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_ON;
                mDeleteMsgPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject object) {
                        // The finish listener can fire for either the move or the fade. It acts
                        // only once the panel sits at the start point, which is where the move
                        // ends; the check compares floats exactly against the same constants the
                        // move targets.
                        if (mDeleteMsgPanel.getLocation(0) == TRASH_MSG_INIT_POS_X
                                && mDeleteMsgPanel.getLocation(1) == TRASH_MSG_INIT_POS_Y
                                && mDeleteMsgPanel.getLocation(2) == TRASH_MSG_INIT_POS_Z) {
                            // Opacity is set to 0 directly, in case the move's finish arrives
                            // before the fade has ended.
                            mDeleteMsgPanel.setOpacity(0.0f);
                            // Checked again because resetTrashMsg may already have detached the
                            // panel.
                            if (mDeleteMsgPanel.getWorld() != null) {
                                mDeleteMsgPanel.freeze(2);
                                mDeleteMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
                            }
                            // The listener removes itself and sets the flag OFF, so the next show
                            // and remove cycle starts with OFF and no listener.
                            mDeleteMsgPanel.setEffectFinishListener(null);
                            mDeleteMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                        }
                    }
                });
                // Reverse of the show animation: back to depth 2 and opacity 0 over 100, shorter
                // than the 120 used for showing.
                mDeleteMsgPanel.move(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z, TRASH_MSG_FADE_OUT_TIME);
                mDeleteMsgPanel.fade(0.0f, TRASH_MSG_FADE_OUT_TIME);
            }
            break;

        case TRASH_MSG_CODE_UNINSTALL:
            // Same remove sequence as the delete case, applied to the uninstall panel and its
            // flag.
            if (mUninstallMsgPanel.getWorld() != null && mUninstallMsgPanelState == TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF) {
                mUninstallMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_ON;
                mUninstallMsgPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject object) {
                        if (mUninstallMsgPanel.getLocation(0) == TRASH_MSG_INIT_POS_X
                                && mUninstallMsgPanel.getLocation(1) == TRASH_MSG_INIT_POS_Y
                                && mUninstallMsgPanel.getLocation(2) == TRASH_MSG_INIT_POS_Z) {
                            mUninstallMsgPanel.setOpacity(0.0f);
                            if (mUninstallMsgPanel.getWorld() != null) {
                                mUninstallMsgPanel.freeze(2);
                                mUninstallMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
                            }
                            mUninstallMsgPanel.setEffectFinishListener(null);
                            mUninstallMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                        }
                    }
                });
                mUninstallMsgPanel.move(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z, TRASH_MSG_FADE_OUT_TIME);
                mUninstallMsgPanel.fade(0.0f, TRASH_MSG_FADE_OUT_TIME);
            }
            break;
            
        case TRASH_MSG_CODE_LEFT_APP:
            // Same remove sequence for the left-app panel; its listener sets the flag OFF before
            // clearing itself, within the same callback.
            if (mLeftAppMsgPanel.getWorld() != null && mLeftAppMsgPanelState == TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF) {
                mLeftAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_ON;
                mLeftAppMsgPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject object) {
                        if (mLeftAppMsgPanel.getLocation(0) == TRASH_MSG_INIT_POS_X
                                && mLeftAppMsgPanel.getLocation(1) == TRASH_MSG_INIT_POS_Y
                                && mLeftAppMsgPanel.getLocation(2) == TRASH_MSG_INIT_POS_Z) {
                            mLeftAppMsgPanel.setOpacity(0.0f);
                            if (mLeftAppMsgPanel.getWorld() != null) {
                                mLeftAppMsgPanel.freeze(2);
                                mLeftAppMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
                            }
                            mLeftAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                            mLeftAppMsgPanel.setEffectFinishListener(null);
                        }
                    }
                });
                mLeftAppMsgPanel.move(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z, TRASH_MSG_FADE_OUT_TIME);
                mLeftAppMsgPanel.fade(0.0f, TRASH_MSG_FADE_OUT_TIME);
            }
            break;
            
        case TRASH_MSG_CODE_RIGHT_APP:
            // Same remove sequence for the right-app panel, with the same order inside the
            // listener as the left-app case.
            if (mRightAppMsgPanel.getWorld() != null && mRightAppMsgPanelState == TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF) {
                mRightAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_ON;
                mRightAppMsgPanel.setEffectFinishListener(new TFWorld.OnEffectFinishListener() {
                    @Override
                    public void onEffectFinish(TFObject object) {
                        if (mRightAppMsgPanel.getLocation(0) == TRASH_MSG_INIT_POS_X
                                && mRightAppMsgPanel.getLocation(1) == TRASH_MSG_INIT_POS_Y
                                && mRightAppMsgPanel.getLocation(2) == TRASH_MSG_INIT_POS_Z) {
                            mRightAppMsgPanel.setOpacity(0.0f);
                            if (mRightAppMsgPanel.getWorld() != null) {
                                mRightAppMsgPanel.freeze(2);
                                mRightAppMsgPanel.detachFrom(((ReginaLauncher) mContext).getWorld());
                            }
                            mRightAppMsgPanelState = TRASH_MSG_PANEL_REMOVE_ANI_STATE_OFF;
                            mRightAppMsgPanel.setEffectFinishListener(null);
                        }
                    }
                });
                mRightAppMsgPanel.move(TRASH_MSG_INIT_POS_X, TRASH_MSG_INIT_POS_Y,
                        TRASH_MSG_INIT_POS_Z, TRASH_MSG_FADE_OUT_TIME);
                mRightAppMsgPanel.fade(0.0f, TRASH_MSG_FADE_OUT_TIME);
            }
            break;
        }
    }
    
    
//----------------------------------------------------------------------
// TFModel.JitImageProvider
//----------------------------------------------------------------------
    
    private TFModel.JitImageProvider mMsgPanelUninstallJit = new TFModel.JitImageProvider() {
        // getImage ignores pageId and builds the uninstall bitmap again on each call, giving the
        // same content that showTrashMsg sets directly. The result depends on mRes, which the
        // constructor assigns.
        @Override
        public Bitmap getImage(int pageId) {
            return makeMsgBitmap(TRASH_MSG_CODE_UNINSTALL);
        }
    };
    
    
    /**
     * Provider for the delete panel: draws the delete message on each call and ignores pageId.
     */
    private TFModel.JitImageProvider mMsgPanelDeleteJit = new TFModel.JitImageProvider() {
        @Override
        public Bitmap getImage(int pageId) {
            return makeMsgBitmap(TRASH_MSG_CODE_DELETE);
        }
    };
    
    /**
     * Provider for the left-app panel: draws the left-app message on each call and ignores pageId.
     */
    private TFModel.JitImageProvider mMsgPanelLeftAppJit = new TFModel.JitImageProvider() {
        @Override
        public Bitmap getImage(int pageId) {
            return makeMsgBitmap(TRASH_MSG_CODE_LEFT_APP);
        }
    };
    
    /**
     * Provider for the right-app panel: draws the right-app message on each call and ignores
     * pageId.
     */
    private TFModel.JitImageProvider mMsgPanelRgithAppJit = new TFModel.JitImageProvider() {
        @Override
        public Bitmap getImage(int pageId) {
            return makeMsgBitmap(TRASH_MSG_CODE_RIGHT_APP);
        }
    };
    
}
