/*
 * Holds a launcher icon's data (title, icon Drawable, launch intent, optional icon resource
 * reference) together with the TFPanel that displays it, and exposes that panel as its internal
 * object. Only face 0 of the panel is offered as a snapshot. refreshIcon resolves the icon again
 * from the stored intent and resets the panel's image.
 */
package com.prinedex.regina;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFPanel;

public class ElementShortcut extends Element {
	private static final String TAG = "ElementShortcut";

	protected TFPanel mPanel;
	protected boolean mIsDetachAppList;

	protected boolean mCustomIcon;
	protected Drawable mIcon;
	protected String mTitle;
	protected Intent mIntent;
	/**
	 * Set for resource-based shortcut icons; ElementMaker leaves it null for application icons and
	 * bitmap icons.
	 */
	protected Intent.ShortcutIconResource mIconResource;
	protected String mResourceName;

	public ElementShortcut(Context context) {
		mContext = context;

		mIsDetachAppList = false;
		// Starts with an empty Intent, and setIntent always stores a clone, so getIntent never
		// returns null.
		mIntent = new Intent();
	}

	public void setDetachAppList(boolean detachfromAppList) {
		mIsDetachAppList = detachfromAppList;
	}
	public boolean isDetachAppList() {
		return mIsDetachAppList;
	}

	public boolean getIsCustomIcon() {
		return mCustomIcon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}

	public Intent.ShortcutIconResource getIconResource() {
		return mIconResource;
	}

	public void setIsCustomIcon(boolean customIcon) {
		mCustomIcon = customIcon;
	}

	public void setIcon(Drawable iconDrawable) {
		mIcon = iconDrawable;
	}

	public void setTitle(String iconName) {
		mTitle = iconName;
	}

	public void setIconResource(Intent.ShortcutIconResource iconResource) {
		mIconResource = iconResource;
	}

	public void setPanel(TFPanel panel) {
		mPanel = panel;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public void setIntent(Intent i) {
		// Stores a copy, so later edits to the caller's Intent do not change the element.
		mIntent = (Intent) i.clone();
	}

	@Override
	public TFObject getInternalObject() {
		return mPanel;
	}

	@Override
	public boolean isOwnerOf(TFObject object) {
		return object.equals(mPanel);
	}

	@Override
	public boolean isObjectEventConsumer(TFObject object) {
		return false;
	}

	@Override
	public Bitmap getSnapShot() {
		// Face 0 is the only face offered; the other snapshot variants return null.
		return mPanel != null ? mPanel.getFaceImage(0) : null;
	}

	@Override
	public Bitmap getSnapShotOpposite() {
		return null;
	}

	@Override
	public Bitmap getSnapShot(int facePosition) {
		return null;
	}

	public void setResourceName(String resourceName) {
		mResourceName = resourceName;
	}

	public String getResourceName() {
		return mResourceName;
	}
	// update icon image
	public void refreshIcon(final Context context){

		// Resolves the stored intent again, and an intent that no longer resolves gets the default
		// activity icon. The panel's provider prefers cached bitmaps, so the new Drawable is drawn
		// only when neither cache has an entry for this intent.
		if (mIntent != null) {
			PackageManager packageManager = context.getPackageManager();

			ResolveInfo resolveInfo = packageManager.resolveActivity(mIntent, 0);
			Drawable icon;
			
			if(resolveInfo != null){
				icon = resolveInfo.activityInfo.loadIcon(packageManager);
			}else{
				icon = packageManager.getDefaultActivityIcon();
			}
			setIcon(icon);

			if (mPanel != null) {
				mPanel.setImageResource(0, null, null);
			}
		}
    }


}
