/*
 * Folder launcher element holding a title and the TFPanel that stands for it in the 3D world,
 * which must be set with setPanel. The panel is its internal object and the only object it owns.
 */
package com.prinedex.regina;

import android.content.Context;
import android.graphics.Bitmap;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;

public class ElementFolder extends Element {
  private static final String TAG = "ElementFolder";
  
  protected String mTitle;
  protected TFPanel mPanel;
  
  public ElementFolder(Context context) {
    mContext = context;
  }
  
  public String getTitle() {
    return mTitle;
  }
  
  public void setTitle(String title) {
    mTitle = title;
  }
  
  public void setPanel(TFPanel p) {
    mPanel = p;
  }

  public TFObject getInternalObject() {
    return mPanel;
  }

  public boolean isOwnerOf(TFObject tfObject) {
    return tfObject.equals(mPanel);
  }

  protected boolean isObjectEventConsumer(TFObject tfObject) {
    return false;
  }

  public Bitmap getSnapShot(int faceIndex) {
    return null;
  }
  
  public Bitmap getSnapShot() {
    // Uses face 0 of the panel as the snapshot; returns null until a panel is set.
    if(mPanel != null)
      return mPanel.getFaceImage(0);
    else
      return null;
  }
  
  public Bitmap getSnapShotOpposite() {
    return null;
  }

}
