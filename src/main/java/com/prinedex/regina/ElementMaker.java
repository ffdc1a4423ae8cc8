/*
 * Builds the launcher's on-screen elements (app and shortcut icons, folders, the trash area, the
 * workspace control button, built-in widgets and Android app widgets) and attaches each to a panel
 * or holder. Shortcut creation has two stages: one of four setters fills the ElementShortcut's
 * icon, title, intent and package fields from either the Intent alone or a Cursor row. Then
 * initElementPanel sizes the panel and installs a lazy image provider that draws icon plus title
 * on demand. Icon and folder panels take their size from ImagePlater, while the trash takes it
 * from dimension resources. Shortcuts, folders and widgets are tagged secret or normal by the
 * launcher's mode at creation time.
 */
package com.prinedex.regina;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.prinedex.regina.ReginaSettings.Favorites;
import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.appmanager.AppManagerWidget;
import com.prinedex.regina.widgets.appointment.AppointmentWidget;
import com.prinedex.regina.widgets.clock.ClockWidget;
import com.prinedex.regina.widgets.missednoti.MissedNotiWidget;
import com.prinedex.regina.widgets.tasks.TasksWidget;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFPanel;
import com.prinedex.tiffany.world.TFWorld;

import java.util.List;

/**
 * Shortcut을 생성할 때 Shortcut에 아이콘을 붙이는 것과 같이 추가적으로 필요한 일들을 하는 클래스
 * 
 */
public class ElementMaker {
	private static final String TAG = "ElementMaker";
	private static final boolean LOG_FLAG = false;

	/**
	 * Title every new folder starts with; the folder panel's image provider reads the current
	 * title at draw time, so a rename shows on the next render.
	 */
	private static final String DEFAULT_FOLDER_TEXT = "Folder";
	private ReginaPreference mReginaPref;
	private ReginaLauncher mReginaLauncher;
	/**
	 * Shared instance; the panels for shortcuts, folders and the trash all come from it.
	 */
	private PanelMaker mPanelMaker;
	/**
	 * Draws shortcut bitmaps and the trash face, and supplies the shortcut cell size used for
	 * every icon and folder panel.
	 */
	private ImagePlater mImagePlater;
	private TFWorld mWorld;
	private ResourceCare mResCare;

	/**
	 * Instantiate a new ElementMaker for the given context, TFWorld and unit
	 * width.
	 * 
	 * @param context
	 *            The Context in which this instance lives
	 * @param worldIn
	 *            The TFWorld this instance will be applied to
	 * @param unitWidth
	 *            The device specific unit width for selecting dpi image
	 */
	public ElementMaker(ReginaLauncher context, TFWorld worldIn, float unitWidth) {

		mReginaLauncher = context;
		mWorld = worldIn;

		// get instances
		mPanelMaker = PanelMaker.getInstance();
		// ImagePlater is created for each maker, while PanelMaker and ResourceCare are shared
		// instances obtained from their factories.
		mImagePlater = new ImagePlater(context);
		mResCare = ResourceCare.getResourceCare(context);
		mReginaPref = context.getReginaPref();

	}

	/**
	 * Create the regina shortcut from Intent data only
	 * 
	 * @param intent
	 *            The intent data to construct the view
	 * @param isShortcut
	 * @return The Element associated with the new object, if any
	 */
	public Element createShortcut(Intent intent, boolean isShortcut) {
		// A null cursor routes to the Intent-only setters below.
		return createShortcutFromProvider(intent, isShortcut, null);
	}

	/**
	 * Create the regina shortcut from Intent data and detailed provider data
	 * 
	 * @param intent
	 *            The intent data to set the element data
	 * @param isShortcut
	 * @param cursor
	 *            If exist, it is used as an origin of icon bitmap
	 * @return The Element associated with the new object, if any
	 */
	public Element createShortcutFromProvider(Intent intent, boolean isShortcut, Cursor cursor) {
		final ElementShortcut element = new ElementShortcut(mReginaLauncher);

		// isShortcut picks the setter family. True reads the shortcut extras or the iconType
		// columns, and false resolves the Intent as an application activity. A non-null cursor
		// switches either family to its provider variant.
		if (isShortcut) {
			if (cursor == null) {
				setShortcutIconInfo(mReginaLauncher, element, intent);
			} else {
				setShortcutIconInfoFromProvider(mReginaLauncher, element, intent, cursor);
			}
		} else {
			if (cursor == null) {
				setAppIconInfo(mReginaLauncher, element, intent);
			} else {
				setAppIconInfoFromProvider(mReginaLauncher, element, intent, cursor);
			}
		}

		// Runs after the setters so the panel's image provider finds the element's intent, title
		// and icon already filled in.
		initElementPanel(element);

		// 1: secret workspace, 0: normal workspace
		if (mReginaLauncher.isSecretMode()) {
			element.setWorkspaceType(Favorites.WORKSPACE_TYPE_SECRET);
		} else {
			element.setWorkspaceType(Favorites.WORKSPACE_TYPE_NORMAL);
		}

		return element;
	}

	/**
	 * Set panel for element which already configured properties
	 * 
	 * @param element
	 */
	public void initElementPanel(final ElementShortcut element) {
		// Size comes from ImagePlater's shortcut cell, so every app and shortcut panel has the
		// same dimensions, which are also recorded below as the element's 2D area.
		int scWidth = mImagePlater.getShortcutWidth();
		int scHeight = mImagePlater.getShortcutHeight();
		TFPanel panel = mPanelMaker.createPanel(scWidth, scHeight);
		panel.banChiselFringe(true);

		// Make panel
		panel.setJitImageProvider(new TFModel.JitImageProvider() {
			@Override
			public Bitmap getImage(int faceIndex) {

			    Bitmap image;
	            // The image source is chosen in order: first the bitmap the app info manager holds
	            // for the full intent, then the element bitmap cached per ComponentName, and last
	            // the element's own Drawable. Each branch passes the title so the label is drawn
	            // into the same bitmap. faceIndex is ignored, so every face gets the same image.
	            // The lookups run inside getImage, so a cache entry added later is used the next
	            // time the panel asks for its image.
	            Bitmap cachedBitmap = mReginaLauncher.getAppInfoManager().getBitmap(element.getIntent());
                if (cachedBitmap != null) {
                    RLog.d(TAG, "create shortcut from cachedElementBitmap", LOG_FLAG);
                    image = mImagePlater.createShortCutImage(cachedBitmap, element.getTitle());
                } else {
                    cachedBitmap = mReginaLauncher.getAppInfoManager().getCachedElementBitmap(element.getIntent().getComponent());
                    if (cachedBitmap != null) {
                        RLog.d(TAG, "create shortcut from cachedBitmap", LOG_FLAG);
                        image = mImagePlater.createShortCutImage(cachedBitmap, element.getTitle());
                    } else {
                        RLog.d(TAG, "create shortcut from resource", LOG_FLAG);
                        image = mImagePlater.createShortCutImage(element.getIcon(), element.getTitle());
                    }
                }
				return image;
			}
		});

		// Empty informations are sufficient to activate image provider
		panel.setImageResource(0, null, null);

		// set element's 2D area
		element.setWidth2D(scWidth);
		element.setHeight2D(scHeight);
		element.setPanel(panel);
	}

	/**
	 * Builds the trash drop area. Its size comes from the trash_area dimension resources rather
	 * than the shortcut cell, ImagePlater paints its face directly with no lazy provider, and it
	 * gets no workspace type.
	 */
	public Element createTrash() {
		int trashWidth = mResCare.getDimensionI(R.dimen.trash_area_width);
		int trashHeight = mResCare.getDimensionI(R.dimen.trash_area_height);
		TFPanel panel = mPanelMaker.createPanel(trashWidth, trashHeight);
		mImagePlater.plateTrash(panel, trashWidth, trashHeight, false);

		ElementTrash element = new ElementTrash(mReginaLauncher);
		element.setPanel(panel);

		// set element's 2D area
		element.setWidth2D(trashWidth);
		element.setHeight2D(trashHeight);

		return element;
	}

	/** create workspace button
	 * 
	 * @return
	 */
    public Element createWorkspaceControlBtn() {
        // Only constructs the button; no panel, size or workspace type is set here.
        return new ElementWorkspaceControlBtn(mReginaLauncher);
    }

	/**
	 * Folders reuse the shortcut cell size and draw the folder icon resource under the stored
	 * title.
	 */
	public Element createFolder() {
		final ElementFolder elementFolder = new ElementFolder(mReginaLauncher);
		elementFolder.setItemType(Favorites.ITEM_TYPE_USER_FOLDER);
		
		int scWidth = mImagePlater.getShortcutWidth();
		int scHeight = mImagePlater.getShortcutHeight();
		TFPanel panel = mPanelMaker.createPanel(scWidth, scHeight);

		// Empty informations are sufficient to activate image provider
		elementFolder.setTitle(DEFAULT_FOLDER_TEXT);
		// Reads elementFolder.getTitle() on every call, so a renamed folder gets its new label
		// without a new panel.
		panel.setJitImageProvider(new TFModel.JitImageProvider() {
			@Override
			public Bitmap getImage(int faceIndex) {
				return mImagePlater.createShortCutImage(mResCare.getDrawable(R.drawable.ic_launcher_folder),
						elementFolder.getTitle());
			}
		});

		panel.setImageResource(0, null, null);

		// set element's 2D area
		elementFolder.setWidth2D(scWidth);
		elementFolder.setHeight2D(scHeight);
		elementFolder.setPanel(panel);

		// The workspace type follows the launcher's mode at creation, the same rule used for
		// shortcuts.
		if (mReginaLauncher.isSecretMode()) {
			elementFolder.setWorkspaceType(Favorites.WORKSPACE_TYPE_SECRET);
		} else {
			elementFolder.setWorkspaceType(Favorites.WORKSPACE_TYPE_NORMAL);
		}

		return elementFolder;
	}

	/**
	 * rowNum is only logged here. A null targetWS is forwarded, and it reaches
	 * getMaxReginaWidgetSpace when neither a positive row count nor an area is given.
	 */
	public Element createReginaWidget(ReginaWidgetID widgetID, Rect area, int rowNum, long widgetId) {
		RLog.d(TAG, "createReginaWidget rowNum = " + rowNum, LOG_FLAG);

		return createReginaWidget(widgetID, area, rowNum, widgetId, null);
	}

	public Element createReginaWidget(ReginaWidgetID widgetID, Rect area, int rowNum, long widgetId, RGWorkspace targetWS) {
		ElementReginaWidget reginaWidget = null;
		
		// Each ReginaWidgetID maps to one widget class and its matching Favorites item type; only
		// WEATHER_CLOCK receives widgetId and rowNum in its constructor.
		if (widgetID.isEqual(ReginaWidgetID.WEATHER_CLOCK)) {
			reginaWidget = new ClockWidget(mReginaLauncher, widgetId, rowNum);
			reginaWidget.setItemType(Favorites.ITEM_TYPE_REGINA_WIDGET_WEATHER_CLOCK);
		} else if (widgetID.isEqual(ReginaWidgetID.APPOINTMENT)) {
			reginaWidget = new AppointmentWidget(mReginaLauncher);
			reginaWidget.setItemType(Favorites.ITEM_TYPE_REGINA_WIDGET_APPOINTMENT);
		} else if (widgetID.isEqual(ReginaWidgetID.TASKS)) {
			reginaWidget = new TasksWidget(mReginaLauncher);
			reginaWidget.setItemType(Favorites.ITEM_TYPE_REGINA_WIDGET_TASKS);
		} else if (widgetID.isEqual(ReginaWidgetID.APP_MANAGER)) {
			reginaWidget = new AppManagerWidget(mReginaLauncher);
			reginaWidget.setItemType(Favorites.ITEM_TYPE_REGINA_WIDGET_APP_MANAGER);
		} else if (widgetID.isEqual(ReginaWidgetID.MISSED_NOTI)) {
			reginaWidget = new MissedNotiWidget(mReginaLauncher);
			reginaWidget.setItemType(Favorites.ITEM_TYPE_REGINA_WIDGET_MISSED_NOTI);
		}
		if (mReginaLauncher.isSecretMode()) {
			reginaWidget.setWorkspaceType(Favorites.WORKSPACE_TYPE_SECRET);
		} else {
			reginaWidget.setWorkspaceType(Favorites.WORKSPACE_TYPE_NORMAL);
		}
		// A positive rowNum sizes the widget by rows. Zero or negative falls back to the explicit
		// area, or, when that is null, to the maximum widget space the element locator reports for
		// targetWS. Example: rowNum 2 calls create(2) and ignores area entirely.
		if (rowNum > 0) {
			reginaWidget.create(rowNum);
		} else {

			reginaWidget.create((area!=null) ? area : mReginaLauncher.getElementLocator().getMaxReginaWidgetSpace(null, targetWS));

		}
		// update is called only after create has sized the widget.
		reginaWidget.update();

		// The internal object of a Regina widget is cast to TFHolder and its chisel fringe is
		// banned, while the clock allows it again for its digit holder only.
		TFHolder widgetHolder = (TFHolder) reginaWidget.getInternalObject();
		widgetHolder.banChiselFringe(true);
		if (reginaWidget instanceof ClockWidget) {
			((ClockWidget) reginaWidget).digitHolderBanChiselFringe(false);
		}

		return reginaWidget;
	}
	
	public Element createAndroidWidget(int widgetId) {
		ElementAndroidWidget awElement = new ElementAndroidWidget(mReginaLauncher, widgetId);
		// Returns null when the widget's internal object or host view could not be built, so
		// callers must check the result. Only a usable widget gets the APPWIDGET item type and a
		// workspace type.
		if (awElement.getInternalObject() == null || awElement.getHostView() == null) {
			RLog.d(TAG, "The AppWidget(" + awElement.mPackageName + ":" + awElement.mClassName + ") is not available", LOG_FLAG);
			awElement = null;
		} else {
			awElement.setItemType(Favorites.ITEM_TYPE_APPWIDGET);
			if (mReginaLauncher.isSecretMode()) {
				awElement.setWorkspaceType(Favorites.WORKSPACE_TYPE_SECRET);
			} else {
				awElement.setWorkspaceType(Favorites.WORKSPACE_TYPE_NORMAL);
			}
		}

		return awElement;
	}

	/**
	 * A helper method used to retrieve the corresponding resource object, and
	 * getting sourceDir to be saved(for restoring)
	 * 
	 * @param packageName
	 *            The desired application's ACTION_MAIN package
	 * @param className
	 *            The desired application's ACTION_MAIN class name
	 * @return The likely absolute path of source dir
	 */
	private String getPackageSourceDir(String packageName, String className) {
		String sourceDir = null;
		// Null or empty names give null. Otherwise an explicit ACTION_MAIN intent is queried and
		// the first match's ApplicationInfo.sourceDir is returned; no match also gives null.
		if (packageName != null && packageName.length() > 0 && className != null && className.length() > 0) {
			// query the desired ApplicationInfo
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			ResolveInfo ri = null;
			intent.setClassName(packageName, className);

			List<ResolveInfo> infos = mReginaLauncher.getPackageManager().queryIntentActivities(intent, 0);

			if (infos != null && infos.size() > 0) {
				ri = infos.get(0);
				sourceDir = ri.activityInfo.applicationInfo.sourceDir;
			}
		}
		return sourceDir;
	}

	/**
	 * Fills an application element from its component alone. When the activity is not found, the
	 * error is logged and the element is left as it was, keeping the empty Intent from its
	 * constructor.
	 */
	private void setAppIconInfo(Context c, ElementShortcut element, Intent data) {

		Intent i = data;

		ComponentName component = i.getComponent();
		PackageManager packageManager = c.getPackageManager();
		ActivityInfo info = null;
		String title;
		try {
			info = packageManager.getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			RLog.d(TAG, "Couldn't find ActivityInfo for selected application", e);
			info = null;
		}

		if (info != null) {
			title = info.loadLabel(packageManager).toString();
			if (title == null) {
				title = info.name;
			}

			// The stored intent is rebuilt as a standard launcher intent (MAIN plus LAUNCHER,
			// NEW_TASK | RESET_TASK_IF_NEEDED) instead of reusing the input, so only the input's
			// component is kept.
			i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setComponent(component);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			// set icon
			Drawable icon = info.loadIcon(packageManager);

			// set launcher element info
			element.setIcon(icon); // necessary to show icon from drawable not bitmap
			element.setTitle(title);
			element.setItemType(Favorites.ITEM_TYPE_APPLICATION);
			element.setIntent(i);
			element.setPackageName(component.getPackageName());
			element.setClassName(component.getClassName());
			// The package path is resolved again through queryIntentActivities and stays null if
			// that query finds nothing.
			element.setPackagePath(getPackageSourceDir(component.getPackageName(), component.getClassName()));
		}
	}

	/** @see #createShortcutFromProvider(Intent, boolean, Cursor) */
	private void setAppIconInfoFromProvider(Context c, ElementShortcut element, Intent intent, Cursor cursor) {
		// Cursor columns supply the title, package, class and package path. The live
		// PackageManager decides the icon and, when the app resolves, the package and class names.
		PackageManager packageManager = c.getPackageManager();

		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);

		// Each lookup throws IllegalArgumentException when the row lacks that column, so the
		// cursor must carry all five, including iconPackage.
		final int titleIndex = cursor.getColumnIndexOrThrow("title");
		cursor.getColumnIndexOrThrow("iconPackage");
		final int classIndex = cursor.getColumnIndexOrThrow("className");
		final int packageIndex = cursor.getColumnIndexOrThrow("packageName");
		final int packagepathIndex = cursor.getColumnIndexOrThrow("packagePath");

		String title = cursor.getString(titleIndex);
		String pkgPackageName = cursor.getString(packageIndex);
		String pkgClassName = cursor.getString(classIndex);
		String pkgPackagePath = cursor.getString(packagepathIndex);

		// If the application can't be found, set the default icon as temporary image
		if (resolveInfo == null) {
			// An unresolved app keeps the cursor's package and class names, so the element still
			// names the app it points to.
			element.setIcon(packageManager.getDefaultActivityIcon());
			element.setPackageName(pkgPackageName);
			element.setClassName(pkgClassName);
		} else {
			// make an icon cache
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			Drawable icon = activityInfo.loadIcon(packageManager);

			// The thumbnail is cached by ComponentName, while the element itself keeps the full
			// Drawable.
			final Bitmap iconBitmap = RUtils.createIconThumbnail(c, icon);
			ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
			mReginaLauncher.getAppInfoManager().putElementBitmapCache(componentName, iconBitmap);
			
			element.setIcon(icon);	// necessary to show icon from drawable not bitmap

			// An empty or null stored title falls back to the activity label.
			if (title == null || title.length() == 0) {
				title = activityInfo.loadLabel(packageManager).toString();
			}
			if (title == null) {
				title = "";
			}
			element.setPackageName(activityInfo.applicationInfo.packageName);
			element.setClassName(activityInfo.name);
		}

		// The title can still be null here when the app did not resolve and the row had none. The
		// package path always comes from the cursor, even for a resolved app.
		element.setTitle(title);
		element.setItemType(Favorites.ITEM_TYPE_APPLICATION);
		element.setIntent(intent);
		element.setPackagePath(pkgPackagePath);
	}

	/** @see #createShortcutFromProvider(Intent, boolean, Cursor) */
	private void setShortcutIconInfo(Context c, ElementShortcut element, Intent data) {

		// EXTRA_SHORTCUT_INTENT is the intent the shortcut launches; the outer data intent only
		// carries the shortcut's name and icon.
		Intent i = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		String title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Bitmap bitmap = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

		// a shortcut is made either from a bitmap or from an icon resource

		Drawable icon = null;
		boolean customIcon = false;
		Intent.ShortcutIconResource iconResource = null;

		// A bitmap extra takes priority and marks the icon as custom. Otherwise the icon is looked
		// up by resource name in the named package, and the ShortcutIconResource stays on the
		// element even if that lookup fails.
		if (bitmap != null) {
			icon = new BitmapDrawable(bitmap);
			customIcon = true;
		} else {
			Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null && extra instanceof Intent.ShortcutIconResource) {
				try {
					iconResource = (Intent.ShortcutIconResource) extra;
					PackageManager packageManager = c.getPackageManager();
					Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
					final int id = resources.getIdentifier(iconResource.resourceName, null, null);
					icon = resources.getDrawable(id);
				} catch (Exception e) {
					RLog.d(TAG, "Could not load shortcut icon: " + extra);
				}
			}
		}

		// Falls back to the system default activity icon when neither source produced a drawable,
		// so this path always sets a non-null icon.
		if (icon == null) {
			icon = c.getPackageManager().getDefaultActivityIcon();
		}

		element.setIsCustomIcon(customIcon);
		element.setIcon(icon);
		element.setTitle(title);
		element.setIconResource(iconResource);
		element.setItemType(Favorites.ITEM_TYPE_SHORTCUT);
		element.setIntent(i);
	}

	/** @see #createShortcutFromProvider(Intent, boolean, Cursor) */
	private void setShortcutIconInfoFromProvider(Context c, ElementShortcut element, Intent intent, Cursor cursor) {
        PackageManager packageManager = c.getPackageManager();

        // Init data
        final int titleIndex = cursor.getColumnIndexOrThrow("title");
        final int iconTypeIndex = cursor.getColumnIndexOrThrow("iconType");
        final int iconPackageIndex = cursor.getColumnIndexOrThrow("iconPackage");
        final int iconResourceIndex = cursor.getColumnIndexOrThrow("iconResource");
        final int iconIndex = cursor.getColumnIndexOrThrow("icon");

        String title = cursor.getString(titleIndex);
        int iconType = cursor.getInt(iconTypeIndex);

        // The iconPackage column names the package whose resources are searched for the icon.
        String packageName = cursor.getString(iconPackageIndex);
        // Get icon: 0 = resource, 1 = bitmap
        switch (iconType) {
        // Resource icons are looked up by name, and any failure falls back to the default activity
        // icon; the ShortcutIconResource is recorded either way.
        case Favorites.ICON_TYPE_RESOURCE:
            String resourceName = cursor.getString(iconResourceIndex);
            try {
                Resources resources = packageManager.getResourcesForApplication(packageName);
                final int id = resources.getIdentifier(resourceName, null, null);
                element.setIcon(resources.getDrawable(id));
            } catch (Exception e) {
                element.setIcon(packageManager.getDefaultActivityIcon());
            }

            Intent.ShortcutIconResource iconResource = new Intent.ShortcutIconResource();
            iconResource.packageName = packageName;
            iconResource.resourceName = resourceName;

            element.setIconResource(iconResource);
            element.setIsCustomIcon(false);
            break;
        // The blob is decoded into a custom icon. Any exception while decoding, including one from
        // a null blob, falls back to the default icon, but the icon is still flagged custom.
        case Favorites.ICON_TYPE_BITMAP:
            byte[] data = cursor.getBlob(iconIndex);
            try {
                Bitmap bitmapForElementIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
                element.setIcon(new BitmapDrawable(bitmapForElementIcon));
            } catch (Exception e) {
                element.setIcon(packageManager.getDefaultActivityIcon());
            }
            element.setIsCustomIcon(true);
            break;
        // Unknown icon types get the default icon and are not flagged custom.
        default:
            element.setIcon(packageManager.getDefaultActivityIcon());
            element.setIsCustomIcon(false);
        }
        
        element.setTitle(title);
		element.setItemType(Favorites.ITEM_TYPE_SHORTCUT);
		// Unlike the Intent-only variant, the incoming intent itself is stored as the launch
		// intent.
		element.setIntent(intent);
	}

}
