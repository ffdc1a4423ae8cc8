/*
 * Wraps an Android app widget as a launcher element that can be drawn either as its live host view
 * or as a flat panel in the 3D world. The constructor sizes the host view from the widget's
 * minimum size on a four-by-four cell grid and creates a transparent panel of the same size. The
 * panel's image is a bitmap captured from the host view's drawing cache on the handler. To
 * animate, the panel is made opaque and the host view hidden after the next world draw; switching
 * back shows the view and then hides the panel again.
 */
package com.prinedex.regina;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.prinedex.tiffany.world.TFCustomPanel;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFUtils;
import com.prinedex.tiffany.world.TFWorld;

public class ElementAndroidWidget extends Element {
  private static final String TAG = "ElementAndroidWidget";
  private static final boolean LOG_FLAG = false;
  protected ReginaLauncher mMainActivity;
  protected ReginaAppWidgetHostView mHostView;
  /**
   * Widget id from the AppWidgetManager; the constructor looks up the provider info with it.
   */
  protected int mWidgetId;
  /**
   * Pixel size of the host view computed in the constructor; used for the panel, the 2D size and
   * the layout params.
   */
  protected int mHostViewWidth;
  protected int mHostViewHeight;
  protected TFCustomPanel mPanel;
  protected Resources mResources;
  protected boolean mIsScrollableWidget;
  /**
   * Last image captured from the host view's drawing cache, or null before the first capture;
   * replaced under the TFWorld class lock.
   */
  protected Bitmap mBitmap;
  
  /**
   * Created with no looper argument, so posted runnables run on the looper of the thread that
   * built this element.
   */
  private Handler mHandler = new Handler();
  
  public ElementAndroidWidget(ReginaLauncher mainActivity, int widgetId) {
    mMainActivity = mainActivity;
    mContext = mMainActivity;
    mResources = mContext.getResources();
    mWidgetId = widgetId;
    setJitImageProvideMode(true);
    
    AppWidgetManager awm = mMainActivity.getAppWidgetManager();
    AppWidgetHost awh = mMainActivity.getAppWidgetHost();
    
    AppWidgetProviderInfo appWidgetInfo = awm.getAppWidgetInfo(widgetId);
    // With no provider info no view or panel is made and mHostView stays null, which most methods
    // check before using it.
    if(appWidgetInfo != null) {
      mHostView = (ReginaAppWidgetHostView)awh.createView(mainActivity, widgetId, appWidgetInfo);
      mHostView.setAppWidget(widgetId, appWidgetInfo);
      mHostView.setTag(this);
      mHostView.setOwner(this);
      
      ResourceCare rc = ResourceCare.getResourceCare(mainActivity);
      int screenWidth = mainActivity.getWindowManager().getDefaultDisplay().getWidth();
      int screenHeight = mainActivity.getWindowManager().getDefaultDisplay().getHeight();
      int actualWidth = rc.getDimensionI(R.dimen.cell_width);
      int actualHeight = rc.getDimensionI(R.dimen.cell_height);
      int tabBarHeight = ResourceCare.getResourceCare(mainActivity).getWCBHeight();
      
      int smallerSize = Math.min(actualWidth, actualHeight);
      // Span is minimum size rounded up to whole cells plus one when exact, using the smaller cell
      // side for both axes; e.g. cell 80, minWidth 146 gives (146+80)/80 = 2, minWidth 0 gives 1.
      int spanX = (appWidgetInfo.minWidth + smallerSize) / smallerSize;
      int spanY = (appWidgetInfo.minHeight + smallerSize) / smallerSize;
      
      // Leftover screen width after four cells is shared by the three gaps; e.g. 480 wide with
      // 80-pixel cells gives 160/3 = 53, so a 2-span widget is 80 + 133 = 213 wide.
      int spaceWidth = screenWidth - (actualWidth * 4);
      
      if(spaceWidth > 0)
        spaceWidth /= (4 - 1);
      else
        spaceWidth = 0;
      
      mHostViewWidth = actualWidth + (spanX - 1) * (actualWidth + spaceWidth);
      // Height also subtracts the tab bar and status bar before sharing the remainder over three
      // gaps.
      int spaceHeight = screenHeight - tabBarHeight - TFUtils.getStatusBarHeight(mainActivity) - (actualHeight * 4);
      if(spaceHeight > 0)
        spaceHeight /= (4 - 1);
      else
        spaceHeight = 0;
      
      mHostViewHeight = actualHeight + (spanY - 1) * (actualHeight + spaceHeight);
      
      setWidth2D(mHostViewWidth);
      setHeight2D(mHostViewHeight);
      
      PanelMaker panelMaker = PanelMaker.getInstance();
      mPanel = panelMaker.createCustomPanel(mHostViewWidth, mHostViewHeight);
      mPanel.mDescription = "Panel for android widget";
      mPanel.setJitImageProvider(mJitImageProvider);
      // Panel starts with no image resource and fully transparent, so only the live host view is
      // seen until an animation begins.
      mPanel.setImageResource(0, null, null);
      mPanel.setOpacity(0f);
    } else {
      mHostView = null;
    }
  }

  protected TFModel.JitImageProvider mJitImageProvider = new TFModel.JitImageProvider() {
    // Returns a fresh copy of the captured bitmap for the panel, or null while starting an
    // asynchronous capture when none exists yet.
    public Bitmap getImage(int faceIndex) {
      Bitmap bitmap = null;
      if (mBitmap == null) {
        forceUpdatePanel();
      } else {
        bitmap = mBitmap.copy(mBitmap.getConfig(), false);
      }
      return bitmap;
    }
  };
  
  private Runnable mCachedBitmapGetter = new Runnable() {
    
    // Does nothing when the drawing cache is null beyond logging, leaving mBitmap unchanged.
    public void run() {
      if (mHostView != null) {
        Bitmap cachedBit = mHostView.getDrawingCache();
        if (cachedBit != null) {
          synchronized (TFWorld.class) {
            if (mBitmap != null) {
              // Old bitmap is recycled before replacement; copies handed out by the image provider
              // are separate bitmaps.
              mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(cachedBit);
            mPanel.setImageResource(0, null, null);
            // Clears the host view's updated flag so updatePanel skips recapture until the widget
            // changes again.
            mHostView.setUpdated(false);
            
            mWorkspace.updateThumb(1f/2f);
          }
        } else {
          Log.e("CachedBitmapGetter", "Couldn't get cached bitmap from widget host view");
        }
      }
    }
  };
  
  private Runnable mDelayHider = new Runnable() {
    public void run() {
      mPanel.setOpacity(0f);
      // Restores the panel's first saved vertex set, pushes it to the world only if the panel is
      // attached, and empties the stack.
      if (mPanelVertexStack.size() > 0) {
        System.arraycopy(mPanelVertexStack.get(0), 0, mPanel.getVertex(), 0, mPanel.getVertex().length);
        if (mPanel.getWorld() != null) {
          mPanel.requestUpdateVertex();
        }
        mPanelVertexStack.clear();
      }
    }
  };
  
  private Runnable mShowHostView = new Runnable() {
    public void run() {
      // Cancels a hide still queued from the post-draw listener so it cannot run after the view is
      // shown.
      mHandler.removeCallbacks(mHideHostView);
      getHostView().setVisibility(View.VISIBLE);
      mHandler.post(mDelayHider);
    }
  };
  
  private Runnable mHideHostView = new Runnable() {
    public void run() {
      getHostView().setVisibility(View.INVISIBLE);
    }
  };
  
  private Runnable mHideHostViewHelper = new Runnable() {
    
    // Registered as the world's post-draw listener; it reposts to mHandler so the visibility
    // change runs on this element's handler thread.
    public void run() {
      mHandler.post(mHideHostView);
    }
  };

  public AppWidgetHostView getHostView() {
    return mHostView;
  }

  public int getWidgetId() {
    return mWidgetId;
  }

  public ReginaLauncher getContext() {
    return mMainActivity;
  }

  public boolean isScrollableWidget() {
    return mIsScrollableWidget;
  }

  public void setScrollableWidget(boolean sw) {
    this.mIsScrollableWidget = sw;
  }

  public void addHostViewToWorkspace() {
    ViewGroup widgetContainer = getWorkspace().getWorkspaceView();
    // Only adds the view when it has no parent, so repeated calls just make it visible again.
    if (mHostView.getParent() == null) {
      widgetContainer.addView(mHostView, new ViewGroup.LayoutParams(mHostViewWidth, mHostViewHeight));
    }
    mHostView.setVisibility(View.VISIBLE);
  }
  
  public void unPressHostView() {
    if (mHostView != null) {
      mHostView.setPressed(false);
    }
  }

  public void forceUpdatePanel() {
    // Capture is asynchronous; mBitmap is not yet updated when this method returns.
    mHandler.post(new Runnable() {
      public void run() {
        if (mHostView != null) {
          prepareDrawingCache();
        }
      }
    });
  }
  
  public void updatePanel() {
    
    if (mHostView != null && mHostView.isUpdated()) {
      forceUpdatePanel();
    }
  }
  
  public TFCustomPanel switchToAnimationObject()
  {
    mPanel.setImageResource(0, null, null);
    mPanel.setOpacity(1f);
    mPanel.getWorld().setPostDrawListener(mHideHostViewHelper);
    return mPanel;
  }
  
  public Element switchToElementObject()
  {
    mHandler.post(mShowHostView);
    return this;
  }

  public TFObject getInternalObject() {
    return mPanel;
  }
  
  public boolean isAnimationObject() {
    // True only while the panel is fully opaque, as set by switchToAnimationObject.
    return mPanel.getOpacity() == 1f;
  }
  
  protected Bitmap getBitmap() {
    return mBitmap;
  }

  public boolean isOwnerOf(TFObject tfObject) {
    return tfObject.equals(mPanel);
  }

  public boolean isObjectEventConsumer(TFObject tfObject) {
    return false;
  }

  public Bitmap getSnapShot(int faceIndex) {
    return null;
  }

  public Bitmap getSnapShot() {
    // Returns the shared bitmap itself, not a copy, and may return null while a capture is queued.
    if (mBitmap == null) {
      forceUpdatePanel();
    }
    return mBitmap;
  }
  
  public Bitmap getSnapShotOpposite() {
    return null;
  }
  
  public void prepareDrawingCache() {
    if (mHostView != null) {
      // Destroying first makes buildDrawingCache render the current widget state instead of
      // reusing a stale cache.
      mHostView.destroyDrawingCache();
      mHostView.buildDrawingCache();
      
      mCachedBitmapGetter.run();
      
      // Retries once on the handler only when no bitmap has ever been captured; an earlier bitmap
      // is kept if this capture fails.
      if (mBitmap == null) {
        Log.w(TAG, "ForcueUpdatePanel failed to get cached image, try again");
        mHandler.post(mCachedBitmapGetter);
      }
    }
  }
}
