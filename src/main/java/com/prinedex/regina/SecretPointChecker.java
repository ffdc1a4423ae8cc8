/*
 * Detects taps in the four screen corners, shows a short-lived highlight image in the tapped
 * corner, and matches the sequence of tapped corners against a digit password. The owner passes
 * touch points to checkHighlight and calls drawHighlight from its draw pass. Each tap sets
 * mCornerSelect, invalidates the owner and arms a 500 ms Handler runnable that clears the
 * highlight. A complete password sets the entering flag and calls the listener's before-method;
 * the after-method runs when the highlight clears, and taps are ignored until then.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

public class SecretPointChecker {
    private static final String TAG = "SecretPointChecker";
    
    /**
     * Indexed by corner index 0 to 3, which is mCornerSelect minus one.
     */
    private static final int[] HIGHLIGHT_RES = {
    	R.drawable.secret_light_01_110x110, R.drawable.secret_light_02_110x110, R.drawable.secret_light_03_110x110, R.drawable.secret_light_04_110x110
	};
    
    private static final int CORNER_NUM = 4;
    /**
     * Highlight values are the corner index plus one, which leaves 0 free to mean no highlight;
     * LT, RT, LB and RB match rectangle slots 0 to 3.
     */
    public static final int HIGHLIGHT_NONE = 0;
    public static final int HIGHLIGHT_LT = 1;
    public static final int HIGHLIGHT_RT = 2;
    public static final int HIGHLIGHT_LB = 3;
    public static final int HIGHLIGHT_RB = 4;
    
    private static final int HIGHLIGHT_TOUCH_SIZE = 50;
    
    private final Handler mHandler = new Handler();
    
    private Rect[] mCornerTouchRect = new Rect[CORNER_NUM];
    private Rect[] mCornerImgRect = new Rect[CORNER_NUM];
    
    private int mCornerSelect = HIGHLIGHT_NONE;
    
    private boolean mSecretWsMode = false;
    private String mSecretPassStr;
    private int[] mSecretPass;
    /**
     * Position in mSecretPass of the next corner the attempt expects.
     */
    private int mSecretCheckIndex;
    /**
     * Time of the last counted tap; a long pause after it restarts the attempt.
     */
    private long mOldSecretCheckTick;
    // Clears the highlight and, once the password was entered, notifies the listener
    private Runnable mHighlightRemovable = new Runnable() {
		@Override
		public void run() {
			if(mSecretModeEntering && (mOnCheckPassListener != null)) {
			    mOnCheckPassListener.onCheckPassAfterHighlightDrawing();
		    	mSecretModeEntering = false;
			}
			mCornerSelect = HIGHLIGHT_NONE;
			mOwnerView.invalidate();
		}
	};

    
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    
    private Context mContext;
    private View mOwnerView;
    
    private boolean mSecretModeEntering;
    
    private OnCheckPassListener mOnCheckPassListener;
    
    public static interface OnCheckPassListener {
    	void onCheckPassBeforeHighlightDrawing();
    	void onCheckPassAfterHighlightDrawing();
    }
    
	public SecretPointChecker(Context context, View ownerView) {
		// The screen size must be set before the two setters below, because they build the corner
		// rectangles from it.
		mScreenWidth = RUtils.getScreenWidthAvailable(context);
        mScreenHeight = RUtils.getScreenHeightAvailable(context);
		
		mSecretModeEntering = false;
        
        mContext = context;
        mOwnerView = ownerView;

		int img_size = ResourceCare.getResourceCare(context).getDimensionI(R.dimen.highlight_img_size);
        
        setCornerImageSize(img_size);
        setCornerTouchSize(HIGHLIGHT_TOUCH_SIZE);
    }
    
    /**
     * Each character becomes its digit value, so digits 1 to 4 name LT, RT, LB and RB. For
     * example, "1423" asks for top-left, bottom-right, top-right, bottom-left. A null password is
     * ignored and the previous one stays in place.
     */
    public void setSecretPassword(String pass) {
    	if(pass != null) {
    		mSecretPassStr = pass;
            mSecretPass = new int[pass.length()];
            for(int i = 0; i < pass.length(); i++) {
            	mSecretPass[i] = pass.charAt(i) - '0';
            }
            mSecretCheckIndex = 0;
    	}
    }
    
    public void setOnCheckPassListener(OnCheckPassListener l) {
    	mOnCheckPassListener = l;
    }
    
    public void setSecretWsMode(boolean secretMode) {
    	mSecretWsMode = secretMode;
    }
    
    public boolean isSecretEnteringMode() {
    	return mSecretModeEntering;
    }
    
    /**
     * Builds square image rectangles flush with each corner of the screen size read in the
     * constructor; drawing uses only their left and top.
     */
    public void setCornerImageSize(int size) {
        mCornerImgRect[0] = new Rect(0, 0, size, size); // left - top
        mCornerImgRect[1] = new Rect(mScreenWidth - size, 0, mScreenWidth, size); // right - top
        mCornerImgRect[2] = new Rect(0, mScreenHeight - size, size, mScreenHeight); // left - bottom
        mCornerImgRect[3] = new Rect(mScreenWidth - size, mScreenHeight - size, mScreenWidth, mScreenHeight); // right - bottom
    }
    
    public void setCornerTouchSize(int size) {
        mCornerTouchRect[0] = new Rect(0, 0, size, size); // left - top
        mCornerTouchRect[1] = new Rect(mScreenWidth - size, 0, mScreenWidth, size); // right - top
        mCornerTouchRect[2] = new Rect(0, mScreenHeight - size, size, mScreenHeight); // left - bottom
        mCornerTouchRect[3] = new Rect(mScreenWidth - size, mScreenHeight - size, mScreenWidth, mScreenHeight); // right - bottom
    }
    
    public void checkHighlight(float x, float y) {
    	if(!mSecretModeEntering) {
	         int cnt = mCornerTouchRect.length;        
	         for (int i = 0; i < cnt; i ++) {
	             if (mCornerTouchRect[i].contains((int) x, (int) y)) {
	            	// In developer mode the bottom corners move the camera
	            	boolean isDeveloperMode = ((ReginaLauncher)mContext).getReginaPref().isDeveloperMode();
	            	if(isDeveloperMode) {
						if(i == 2) {
							((ReginaLauncher)mContext).getWorld().getCamera().move(1.5f, 1.5f, 3.603f, 300L);
						}
						else if(i == 3) {
							((ReginaLauncher)mContext).getWorld().getCamera().move(0, 0, 2.263f, 300L);
						}
	            	}
	            	mCornerSelect = i + 1;
	                 mOwnerView.invalidate();
	                 // Removing the pending runnable first restarts the timer, so the highlight
	                 // lasts 500 ms after the most recent tap.
	                 mHandler.removeCallbacks(mHighlightRemovable);
	                 mHandler.postDelayed(mHighlightRemovable, 500);
	                 
	                // Password matching is skipped in ws mode and while no password is set, but
	                // the highlight is still shown.
	                if((mSecretPassStr != null) && (!mSecretWsMode)) {
	                   	long cur_tick = System.currentTimeMillis();
	                   	// A gap of more than 10 seconds since the previous tap starts the attempt
	                   	// over.
	                   	if(cur_tick - mOldSecretCheckTick > 10000) {
	                       	mSecretCheckIndex = 0; // Hard Re-initialize 
	                   	}
	                   	mOldSecretCheckTick = cur_tick;
	                   	
	                   	RLog.d(TAG, "(" + mSecretCheckIndex + ")", true);
	                 		
	                    if((mSecretCheckIndex >= 0) && (mSecretCheckIndex <= (mSecretPass.length - 1))) { 		
	                        if(mCornerSelect == mSecretPass[mSecretCheckIndex]) { 
	                 			 // Password Input Correct. It's progressing...
	                            mSecretCheckIndex++;           		 
	                 		} else {
	                           	// On a miss the attempt restarts, but the tap itself may be the
	                           	// first step. With password "12", taps 1, 1, 2 take the index to
	                           	// 1, then the miss restarts it and matches it back to 1, then the
	                           	// 2 completes it.
	                           	mSecretCheckIndex = 0;
	                           	if(mCornerSelect == mSecretPass[mSecretCheckIndex]) {
	                           	    mSecretCheckIndex++;
	                           	}
	                        } 
	           			}
	                 			 
	            		// The length check keeps an empty password from ever completing, because
	            		// its index stays 0.
	            		if((mSecretPassStr.length() > 0) && (mSecretCheckIndex >= mSecretPassStr.length())) {
	                 		// Password Input is All-Correct
	                      	mSecretCheckIndex = 0;
	                      	mSecretModeEntering = true;
	                      	if(mOnCheckPassListener != null) {
	                      		mOnCheckPassListener.onCheckPassBeforeHighlightDrawing();
	                      	}
	            		}
	               	}
	             }
	         }
    	}
    }
    
    /**
     * Shows the highlight for corner index 0 to 3 without changing the password state.
     */
    public void selectHighlight(int corner) {
        mCornerSelect = corner + 1;
        mOwnerView.invalidate();
        mHandler.removeCallbacks(mHighlightRemovable);
        mHandler.postDelayed(mHighlightRemovable, 500);
    }

    public void drawHighlight(Canvas canvas) {
        if (mCornerSelect != HIGHLIGHT_NONE) {
            int idx = mCornerSelect - 1;
            // The bitmap is decoded on every draw and recycled right after drawing, so no bitmap
            // is kept between frames.
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), HIGHLIGHT_RES[idx]);
            canvas.drawBitmap(bmp, mCornerImgRect[idx].left, mCornerImgRect[idx].top, null);
            bmp.recycle();
        }
    }
}
