/*
 * Builds a paged widget that lists running third-party apps, under a title that shows free memory
 * and a refresh icon. The constructor, onResume and userDefActor each reload mRunningAppList and
 * mFreeMem. onResume and userDefActor then resize the pages to the list length, so a null list
 * gives zero pages. onDrawFrontTitle and onDrawFrontItem paint into the bitmaps they are handed
 * and register gadgets over the tappable areas. onUpdate refreshes mAppRIList, the launcher
 * activities that getClassNameFromResolveInfo searches by package name.
 */
package com.prinedex.regina.widgets.appmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.prinedex.regina.ElementReginaWidget;
import com.prinedex.regina.R;
import com.prinedex.regina.RUtils;
import com.prinedex.regina.ReginaAppFilter;

import java.util.List;

/**
 * Lists the apps returned by mAppFilter.getInstalledApps(FILTER_APPS_RUNNING_THIRD_PARTY, true),
 * one front item per app. Tapping an item opens that app's system details screen, and the title
 * shows free memory in whole megabytes.
 */
public class AppManagerWidget extends ElementReginaWidget {
	private static final String TAG = "AppManagerWidget";
	
	// Title
	private static final String APP_MANAGER_WIDGET_TITLE = "App Manager";
	/**
	 * The %d takes mFreeMem, so 512 renders as "App Manager - 512M free".
	 */
	private static final String APP_MANAGER_WIDGET_TITLE_INCLUDE_MEMINFO = "App Manager - %dM free";
	
	// Morph Time
	private static final int APP_MANAGER_MORPH_TIME = 200;
	
	// Fold, Extend State
	public static final int WIDGET_DISPLAY_STATE_FOLD = 0;
	public static final int WIDGET_DISPLAY_STATE_EXTEND = 1;
	int mWidgetDisplayState;
	
	float mWidget3DYBeforeMorph;
	
	ReginaAppFilter mAppFilter;
	
	/**
	 * Field initialisers run after the base constructor returns, so this relies on that
	 * constructor having set mContext; icons and labels for each row are loaded through it.
	 */
	PackageManager mPkgMgr = mContext.getPackageManager();
	
	/**
	 * Holds one entry per front item and may be null; onResume and userDefActor turn null into
	 * zero pages, and onDrawFrontItem then draws nothing.
	 */
	List<ApplicationInfo> mRunningAppList;
	
	/**
	 * Available memory in whole megabytes, truncated, e.g. an availMem of 1,572,863 bytes gives 1.
	 */
	int mFreeMem;
	
	List<ResolveInfo> mAppRIList;
	
	public AppManagerWidget(Context context) {
		super(context, true);
		
		mAppFilter = new ReginaAppFilter(context);
		// onCreate sizes its pages from this list without reloading it, so the list must be loaded
		// here.
		mRunningAppList = mAppFilter.getInstalledApps(ReginaAppFilter.FILTER_APPS_RUNNING_THIRD_PARTY, true);
		
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = mContext.getPackageManager();
		mAppRIList = pm.queryIntentActivities(mainIntent, 0);
		
		// Dividing by 1024 * 1024 turns bytes into megabytes with integer truncation, e.g.
		// 536,870,912 bytes gives 512.
		mFreeMem = (int)(getMemoryInfo().availMem / (1024 * 1024));
	}	

	@Override
	protected void onCreate() {
		// The page count comes from the list loaded in the constructor, which must be non-null at
		// this point.
		createWidget(mRunningAppList.size());
		
		getTitlePanel().mDescription = "App Manager Widget Title Panel";
		getCenterPanel().mDescription = "App Manager Widget Center Panel";
		getBottomPanel().mDescription = "App Manager Widget Bottom Panel";
		getFrontCenterItemPanel().mDescription = "App Manager Widget Center Item Panel";
	}

	@Override
	protected boolean onUpdate() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = mContext.getPackageManager();
		// Refreshes the launcher activities that getClassNameFromResolveInfo searches; the method
		// always returns true.
		mAppRIList = pm.queryIntentActivities(mainIntent, 0);		
		
		return true;
	}

	@Override
	protected void onResume() {
		mRunningAppList = mAppFilter.getInstalledApps(ReginaAppFilter.FILTER_APPS_RUNNING_THIRD_PARTY, true);	
		
		mFreeMem = (int)(getMemoryInfo().availMem / (1024 * 1024));

		if(mRunningAppList != null) {
			// Pages are resized to the reloaded list before update(), so apps that have stopped
			// since the last load get no page.
			resetPages(mRunningAppList.size());
		} else {
			resetPages(0);
		}		
		
		update();
	}	

	@Override
	protected void onDrawFrontTitle(Bitmap bitmap, Rect titlePanelRect) {
		StringBuffer titleStrBuf = new StringBuffer();
		
		titleStrBuf.append(String.format(APP_MANAGER_WIDGET_TITLE_INCLUDE_MEMINFO, mFreeMem));

		Bitmap icon = RUtils.decodeResource(mResources, R.drawable.icon_refresh_30x30);
		
		Canvas iconBitmapCanvas = new Canvas(bitmap);
		Paint contentPaint = new Paint();
		Rect contentBounds = new Rect();
		
		contentPaint.setAntiAlias(true);
		contentPaint.setTextAlign(Paint.Align.LEFT);	
		
		contentPaint.setTextSize(mRC.getDimensionI(R.dimen.widget_title_font_size));
		contentPaint.setColor(mRC.getColor(R.color.widget_title_color));
		contentPaint.setShadowLayer(0.5f, 1, 1,	Color.BLACK);
		
		// Width is capped at the panel width minus the icon width, so the text ends before the
		// refresh icon at the right edge.
		String eString = RUtils.getEllipsisString(titleStrBuf.toString(), contentPaint, 
				titlePanelRect.width() - icon.getWidth());
		contentPaint.getTextBounds(eString, 0, eString.length(), contentBounds);
		// The top offset centres the text bounds vertically using integer division, e.g. a 40 px
		// panel and 15 px text give 12. Adding ceil(-ascent) then moves from the top of the text
		// to its baseline, because drawText places text by baseline.
		float contentLength = (titlePanelRect.height() - contentBounds.height()) / 2;
		
		int baseLinePosition = (int) Math.ceil(-contentPaint.ascent());

		iconBitmapCanvas.drawText(eString, titlePanelRect.left,
				titlePanelRect.top + contentLength + baseLinePosition,
				contentPaint);
		
	    // The icon sits flush right and is centred vertically: its top is centerY minus half the
	    // icon height.
	    iconBitmapCanvas.drawBitmap(icon, 
	    		titlePanelRect.right - icon.getWidth(), titlePanelRect.centerY() - (icon.getHeight() / 2), null);
	    
		// The gadget gets a copy of the whole title panel rect, so later changes to titlePanelRect
		// do not move it.
		Gadget gadget = new Gadget(new Rect(titlePanelRect), null);
		gadget.setGadgetType(Gadget.GADGET_TYPE_USER_DEF);
		addGadget(WIDGET_FACE_FRONT_TITLE, gadget);
	}

	@Override
	protected boolean onUpdateTitle() {
		return true;
	}

	@Override
	protected void onDrawFrontItem(Bitmap frontItemBitmap, Rect rect, int nIndex) {
		// An index beyond the list draws nothing and adds no gadget.
		if(mRunningAppList == null || nIndex >= mRunningAppList.size()) {
			return;
		}
			
        Canvas iconBitmapCanvas = new Canvas(frontItemBitmap);
        Paint iconPaint = new Paint();
        Rect boundsLabel = new Rect();
        
		int iconMarginHeight = mRC.getDimensionI(R.dimen.rg_row_v_margin);
		int iconMarginWidth = mRC.getDimensionI(R.dimen.rg_row_h_margin);
		int iconWidth = mRC.getDimensionI(R.dimen.app_mgr_row_icon_size);
		int iconHeight = iconWidth;
		int iconAreaHeight = rect.height();
		int iconAreaWidth = rect.width();
		// Integer half of the row height, e.g. a 61 px row gives 30, used below as the text
		// baseline offset.
		float iconAreaHalfLength = (rect.bottom - rect.top) / 2;
		
		ApplicationInfo appInfo = mRunningAppList.get(nIndex);
		Bitmap appIcon = getDrawableToBitmap(iconWidth, iconHeight, appInfo.loadIcon(mPkgMgr));
		String appLabel = getAppLabel(appInfo);			

		// Draw app icon & label
		iconPaint.setAntiAlias(true);
		iconPaint.setTextAlign(Paint.Align.LEFT);

		iconPaint.setShadowLayer(0.5f, 1f, 1f, 0xff000000);
		iconPaint.setTextSize(mRC.getDimensionI(R.dimen.app_mgr_row_title_font_size));   
		// The first clip fits the label into the row width less both margins, keeping room for
		// "..".
		CharSequence label = getEllipsisString(iconPaint, appLabel, iconAreaWidth - iconMarginWidth * 2);
		// label Bound
		iconPaint.setTextSize(mRC.getDimensionI(R.dimen.app_mgr_row_title_font_size));
		iconPaint.getTextBounds(label.toString(), 0, label.length(), boundsLabel);
		float iconPosY = rect.top + iconMarginHeight;
		// textPosY is a baseline: row top plus margin plus half the row height, which puts the
		// label in the lower half of the row.
		float textPosY = rect.top + iconMarginHeight + iconAreaHalfLength;

		iconBitmapCanvas.drawBitmap(appIcon, iconMarginWidth, iconPosY, iconPaint);
		
		iconPaint.setColor(mRC.getColor(R.color.app_mgr_row_title));
		iconPaint.setTypeface(Typeface.DEFAULT);
		
		// The second clip uses the widget width less three margins and the icon: the text starts
		// at two margins plus the icon width, leaving one margin on the right.
		String eString = RUtils.getEllipsisString(label.toString(), iconPaint, 
				mWidget2DWidth - (iconMarginWidth * 3) - iconWidth);

		iconBitmapCanvas.drawText(eString, 
		        				  iconMarginWidth * 2 + iconWidth, 
		        				  textPosY,
		        				  iconPaint);			
		
		// The tap area covers the row inset by 5 px on each side.
		Gadget appForceStopGadget = 
			new Gadget(new Rect(rect.left + 5, rect.top, rect.right - 5, rect.bottom), null);
		
		Intent installedAppDetailsIntent;
		
		// Before Gingerbread there is no ACTION_APPLICATION_DETAILS_SETTINGS, so the Settings
		// activity is named explicitly and the package name goes under three extra keys. Later
		// releases use that action with a package: URI.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			installedAppDetailsIntent = new Intent(Intent.ACTION_VIEW);

			installedAppDetailsIntent.setClassName( "com.android.settings",
					"com.android.settings.InstalledAppDetails" );
			
			installedAppDetailsIntent.putExtra("package", appInfo.packageName );
			installedAppDetailsIntent.putExtra("pkg", appInfo.packageName );
			installedAppDetailsIntent.putExtra("com.android.settings.ApplicationPkgName", appInfo.packageName);
		} else {
			installedAppDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + appInfo.packageName));
		}
		
		appForceStopGadget.setIntent(installedAppDetailsIntent);
		appForceStopGadget.setGadgetType(Gadget.GADGET_TYPE_START_ACTIVITY);
		addGadget(WIDGET_FACE_FRONT, appForceStopGadget);
        		
	}
	
	/**
	 * Renders the drawable scaled into a new width x height ARGB_8888 bitmap; setBounds changes
	 * the drawable's own bounds, and they stay changed after the call.
	 */
	private Bitmap getDrawableToBitmap(int width, int height, Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected boolean hasBack() {		
		return true;
	}

	@Override
	protected void onDrawBackTitle(Bitmap titleBitmap, Rect rect) {
		drawTitle(titleBitmap, rect, "App Manager Settings");
	}		
	
	@Override
	protected void onDrawBackItem(Bitmap itemBitmap, Rect rect, int nIndex) {
	}

	@Override
	protected void userDefActor() {
		// Does the same reload as onResume, but then refreshes only the title and front center
		// instead of calling update().
		mRunningAppList = mAppFilter.getInstalledApps(ReginaAppFilter.FILTER_APPS_RUNNING_THIRD_PARTY, true);
		
		mFreeMem = (int)(getMemoryInfo().availMem / (1024 * 1024));

		if(mRunningAppList != null) {
			resetPages(mRunningAppList.size());
		} else {
			resetPages(0);
		}
				
		updateTitle();
		refreshFrontCenter();
	}
	
	/**
	 * Fills a new MemoryInfo from ActivityManager; callers here read only availMem.
	 */
	private ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
				
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		
		return mi;
	}
	
	/**
	 * Reserves the width of ".." and keeps as many leading characters as breakText fits. If every
	 * character fits, the text comes back unchanged, empty text included. For example, if only 7
	 * of 12 characters fit, the result is the first 7 plus "..".
	 */
	private String getEllipsisString(Paint paint, String text, float length) {
		String fnString = text;	
		
		Rect boundsSub = new Rect();
		paint.getTextBounds("..", 0, 2, boundsSub);
		float strLen = length - boundsSub.width();

		int n = paint.breakText(text, true, strLen, null);
		
		if (n != text.length()) {
			fnString = text.substring(0, n);
			fnString += "..";
		}
		return fnString;
	}	

	// Returns the launcher activity class name of the given package, or null if none
	private String getClassNameFromResolveInfo(String pkgName) {
		int size = mAppRIList.size();
		for (int i = 0; i < size; i++) {
			ResolveInfo resolveInfo = mAppRIList.get(i);
			if (pkgName.equals(resolveInfo.activityInfo.packageName)) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	private String getAppLabel(ApplicationInfo appInfo) {
		return appInfo.loadLabel(mPkgMgr).toString();	
	}

}
