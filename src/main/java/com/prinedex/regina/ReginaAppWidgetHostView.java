/*
 * Hosts an app widget and keeps its owning element's workspace refreshed as the widget changes.
 * After each update, checkView scans the widget's children for a ViewAnimator, keeping its in and
 * out animations, or for clock views. Later draws, measures and animation ends then ask the
 * owner's workspace for a redraw or a thumbnail update. Animations are removed while the view is
 * not visible and restored on the next visible draw or display change. Nothing reaches the
 * workspace until setOwner has been called.
 */
package com.prinedex.regina;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AnalogClock;
import android.widget.DigitalClock;
import android.widget.RemoteViews;
import android.widget.ViewAnimator;

/**
 * AppWidgetHostView customized for Regina
 * 
 */
public class ReginaAppWidgetHostView extends AppWidgetHostView {
    
    private static final String TAG = "rgdev";
    
    private static boolean LOG_FLAG = false;
    
    /**
     * Set by checkView and never cleared in this class, so once a clock is found every later
     * dispatchDraw asks the workspace to update.
     */
    private boolean mHasClock;

    /**
     * Records that a non-visible draw removed the animations, so that the first visible draw
     * afterwards restores them exactly once.
     */
    private boolean mIsRequestedAnimation;
    /**
     * Raised each time this view asks the workspace for an update; only setUpdated clears it.
     */
    private boolean mIsUpdated = false;

    private ElementAndroidWidget mOwner;
    
    private ViewAnimator mViewAnimator;
    /**
     * Captured when the animator is found, so setAnimation(true) can put them back after
     * setAnimation(false) has nulled them on the animator.
     */
    private Animation mInAnimation;
    private Animation mOutAnimation;

    public ReginaAppWidgetHostView(Context context) {
        super(context);
    }
    
    public void setOwner(ElementAndroidWidget owner) {
        mOwner = owner;
    }
    
    public ElementAndroidWidget getOwner() {
        return mOwner;
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        RLog.d(TAG, "updateAppWidget() called, id = " + this.getAppWidgetId(), true);
        super.updateAppWidget(remoteViews);
        
        // Runs after super.updateAppWidget because the new RemoteViews replace the child tree, and
        // a scan beforehand would see the old views.
        checkView(this);
        updateByViewMode();
    }

    public void setUpdated(boolean value){
        mIsUpdated = value;
    }
    
    public boolean isUpdated(){
        return mIsUpdated;
    }

    /**
     * Searches the view tree for a ViewAnimator or a clock widget.
     */
    public void checkView(View view) {
        if (view == null) {
            return;
        }
        // Only children are tested, not the root itself. ViewAnimator and clock children are not
        // searched further, and the whole scan stops at the first ViewAnimator, so a clock placed
        // after it is not found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof ViewAnimator) {
                    mViewAnimator = (ViewAnimator) child;
                    mInAnimation = mViewAnimator.getInAnimation();
                    mOutAnimation = mViewAnimator.getOutAnimation();
                    setAnimationListener(mInAnimation);
                    RLog.d(TAG, "found ViewAnimator!!!", LOG_FLAG);
                    return;
                }
                else  if (child instanceof AnalogClock || child instanceof DigitalClock) {
                    mHasClock = true;
                    RLog.d(TAG, "found Clock!!!", LOG_FLAG);
                }
                else {
                	checkView(child);
                }
            }            
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // An animator that is on screen is not refreshed here. Its updates come from
        // onAnimationEnd instead.
        if (mViewAnimator != null) {
            if (!isInScreen()) {
                updateByViewMode();
            }            
        }
        else {
            updateByViewMode();
        }
        
        RLog.d(TAG, "onMeasure() called!, visibility = " 
                + convertVisibilityToString(getVisibility())
                + ", id =" + this.getAppWidgetId(), LOG_FLAG);
    }

    public void setAnimation(boolean enable) {
        if (mViewAnimator != null) {
            if (enable) {
                // Restores only when both animations were captured as non-null; otherwise the
                // animator keeps whatever it has now.
                if (mInAnimation != null && mOutAnimation != null) {
                    mViewAnimator.setInAnimation(mInAnimation);
                    mViewAnimator.setOutAnimation(mOutAnimation);
                    RLog.d(TAG, "setAnimation true", LOG_FLAG);
                }
            }
            else {
                if (mViewAnimator != null) {
                    mViewAnimator.setInAnimation(null);
                    mViewAnimator.setOutAnimation(null);
                    RLog.d(TAG, "setAnimation false", LOG_FLAG);
                }         
            }   
        }
    }
    
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		RLog.d(TAG, "dispatchDraw, visibility = " 
                + convertVisibilityToString(getVisibility())
                + ", id =" + this.getAppWidgetId(), LOG_FLAG);
		// For example, a draw while INVISIBLE strips the animations and sets the flag. The next
		// VISIBLE draw restores them and clears the flag.
		if (getVisibility() != View.VISIBLE) {
		    setAnimation(false);
            mIsRequestedAnimation = true;
        }
		else {
		    if (mIsRequestedAnimation && getVisibility() == View.VISIBLE) {
		        setAnimation(true);
		        mIsRequestedAnimation = false;
		    }
		}
		// This path ignores the view mode and always calls requestUpdate, unlike updateByViewMode.
		if (mHasClock) {
		    if (mOwner != null) {
		        setUpdated(true);
		        mOwner.getWorkspace().requestUpdate();	
		    }
		}
	}

    protected void onDisplayVisibilityChanged(boolean change) {
        RLog.d(TAG, "onDisplayVisibilityChanged() called, visibility = " 
         + change + ", id =" + this.getAppWidgetId(), LOG_FLAG); 
        
        
        if (change) {
            if (mViewAnimator != null) {
                setAnimation(true);     
            }
            
            if (mOwner != null) {
                mOwner.forceUpdatePanel();         
                mOwner.getWorkspace().updateThumb(0.5f);
            }
        }
        else {
            setAnimation(false); 
        }
    }
    
    
    /**
     * Any value other than the three visibility constants yields null.
     */
    private String convertVisibilityToString(int visibility) {
        String result = null;
        
        switch(visibility) {
            case View.GONE:
                result = "Gone";
                break;
            case View.INVISIBLE:
                result = "Invisible";
                break;    
            case View.VISIBLE:
                result = "Visible";
                break;
            }
        return result;
    }
    
    /**
     * Requests a workspace update in normal view mode (0), otherwise a thumbnail update.
     */
    private void updateByViewMode() {
        if (mOwner != null) {
            // The flag is raised even when the workspace turns out to be null and no update is
            // sent.
            setUpdated(true);
            if (mOwner.getContext().getViewMode() == 0) {
                RGWorkspace workspace = mOwner.getWorkspace();
                if (workspace != null) 
                    workspace.requestUpdate();
            }
            else {
                RGWorkspace workspace = mOwner.getWorkspace();
                if (workspace != null) 
                    workspace.updateThumb(0.5f);
            }
        }
        else {
            RLog.d(TAG, "mOwner is null", LOG_FLAG);
        }
    }
    
    private void setAnimationListener(Animation animation) {
        if (animation != null) {
            animation.setAnimationListener(mAnimationListener);
        }
    }
    
    /**
     * Tests only the view's top-left corner against the available screen size. With a width of
     * 480, x = 479 counts as in screen and x = 480 or x = -1 counts as out, whatever the view's
     * own size.
     */
    private boolean isInScreen() {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        
        int width = RUtils.getScreenWidthAvailable(getContext());
        int height = RUtils.getScreenHeightAvailable(getContext());
        return (location[0] >= 0 && location[0] < width && location[1] >= 0 && location[1] < height);
    }

    /**
     * checkView attaches this listener only to the in-animation, so updateByViewMode runs when
     * each incoming transition ends.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation) {
            RLog.d(TAG, "ReginaAppwidgetHostView - onAnimationStart", LOG_FLAG);
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
            RLog.d(TAG, "ReginaAppwidgetHostView - onAnimationRepeat", LOG_FLAG);
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            updateByViewMode();
            RLog.d(TAG, "ReginaAppwidgetHostView - onAnimationEnd", LOG_FLAG);
        }
    };
}
