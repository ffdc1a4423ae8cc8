/*
 * Keeps the launcher's list of launchable activities and a bounded, ordered cache of their icon
 * bitmaps, and keeps both in step with package installs, removals, updates, external-storage
 * changes and a broadcast that hides or reveals chosen components. All loading and package work
 * runs as runnables on one shared background looper thread. AppLoader queries launcher activities,
 * sorts them by title, reads the hidden components from a content provider and then queues
 * BitmapCacheLoader to fill the icon cache. ChangedPackageTask keeps reposting itself until both
 * loaders have finished, then edits the lists and cache in place. Observers learn of changes
 * through a DataSetObservable.
 */
package com.prinedex.regina;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.prinedex.tiffany.util.TFCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself for package and secret-list broadcasts from its constructor, so callers must
 * call unregisterReceiver with the same context when they are done with it.
 */
public class AppInfoManager extends BroadcastReceiver {
	private final static String TAG = "AppInfoManager";
	private final static boolean LOG_FLAG = false;
	private final static int LAUNCHER_ICON = R.drawable.tiffany_icon;
	/**
	 * Maximum number of icons held in mBitmapCache: BitmapCacheLoader loads at most this many, and
	 * addPackage only inserts at cache indices 0 to 319.
	 */
	private static final int MAXIMUM_BITMAP_CACHE_CAPACITY = 320;
	/**
	 * Message types that getNotificationMessage maps to string resources for the single ongoing
	 * notification.
	 */
	private static final int NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING = 0;
	private static final int NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING_DONE = 1;
	private static final int NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING = 2;
	private static final int NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING_DONE = 3;
	/**
	 * Example: with 8, BitmapCacheLoader calls sendNotify at i = 8, 16, 24 and so on, never at i =
	 * 0.
	 */
	private static final int UI_NOTIFICATION_RATE = 8;
	/**
	 * Broadcast action whose "AddComponentNameList" and "RemoveComponentNameList" extras hide and
	 * reveal components.
	 */
	public static final String SET_SECRET_APPLIST = "ACTION_SET_SECRET_APPLIST";
	// Signature-level, declared in the manifest: only this app may send the secret list.
	public static final String SET_SECRET_APPLIST_PERMISSION = "com.prinedex.regina.permission.SET_SECRET_APPLIST";
	private static final int NOTIFICATION_ID = 0;
	/**
	 * setScrollDirection maps LEFT to victim style 1 and any other value, including RIGHT, to 0.
	 */
	public static final int SCROLL_DIRECTION_RIGHT = 1;
	public static final int SCROLL_DIRECTION_LEFT = 0;

	private ReginaLauncher mReginaLauncher;
	private PackageManager mPackageManager;
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	private TFCache mBitmapCache = new TFCache(MAXIMUM_BITMAP_CACHE_CAPACITY);
	/**
	 * Every launchable activity, hidden ones included, sorted by title ignoring case.
	 */
	private List<AppInfo> mAppInfoData = new ArrayList<AppInfo>();
	/**
	 * mAppInfoData minus the components in mSecretComponentNameList, in the same order; getAppInfo
	 * returns this list outside secret mode.
	 */
	private List<AppInfo> mDisplayedAppInfoData = new ArrayList<AppInfo>();
	/**
	 * In-memory copy of the SecretComponentNames provider rows; the add and remove helpers change
	 * both together.
	 */
	private List<ComponentName> mSecretComponentNameList = new ArrayList<ComponentName>();
	/**
	 * Value handed to mBitmapCache.setVictimStyle on a getBitmap cache miss; addPackage restores
	 * it after inserting.
	 */
	private int mVictimStyle;
	/**
	 * Bitmaps handed in by other code, keyed by component; BitmapCacheLoader uses them instead of
	 * loading icons and then clears the map.
	 */
	private HashMap<ComponentName, Bitmap> mElementBitmapCache = new HashMap<ComponentName, Bitmap>();

	private BitmapCacheLoader mBitmapCacheLoader;
	private AppLoader mAppLoader;
	/**
	 * Set by AppLoader only after both lists are built; ChangedPackageTask defers while this or
	 * mAppBitmapLoaded is false.
	 */
	private boolean mAppInfoLoaded = false;
	private boolean mAppBitmapLoaded = false;
	/**
	 * While true, getBitmap does not write to mBitmapCache, so a package task's index-based
	 * inserts are not disturbed.
	 */
	private boolean mIsPackageUpdating = false;
	/**
	 * Set while a ChangedPackageTask is deferred; BitmapCacheLoader then skips its end-of-run
	 * wait.
	 */
	private boolean mPendingTask = false;
	private NotificationManager mNotificationManager;

	/**
	 * One loader thread shared by all instances; it is started in the static block before sWorker
	 * is built, because getLooper needs a started thread.
	 */
	private static final HandlerThread sWorkerThread = new HandlerThread("ReginaLauncher-Loader");

	static {
		sWorkerThread.start();
	}

	private static final Handler sWorker = new Handler(sWorkerThread.getLooper());

	/**
	 * Receivers are registered here, before any loader runs, so broadcasts can arrive early;
	 * ChangedPackageTask's deferral covers that case.
	 */
	public AppInfoManager(ReginaLauncher launcher) {
		mReginaLauncher = launcher;
		mPackageManager = mReginaLauncher.getPackageManager();
		registerReceiver(mReginaLauncher);
		mBitmapCache.setVictimStyle(0);
	}

	/**
	 * Three filters go to the same receiver. Package broadcasts carry a package: data URI, so
	 * their filter needs the "package" scheme; the external-application broadcasts carry no data,
	 * and a filter with a scheme would not match them, so they get their own filter.
	 */
	public void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);

		IntentFilter secretFilter = new IntentFilter();
		secretFilter.addAction(SET_SECRET_APPLIST);
		// Only senders holding this permission can deliver the secret-list broadcast.
		context.registerReceiver(this, secretFilter, SET_SECRET_APPLIST_PERMISSION, null);

		IntentFilter froyoFilter = new IntentFilter();
		froyoFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		froyoFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		context.registerReceiver(this, froyoFilter);
	}

	/**
	 * One call removes all three registrations made in registerReceiver.
	 */
	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(this);
	}

	/**
	 * All access to mElementBitmapCache through these methods is guarded by the map's own monitor.
	 */
	public void putElementBitmapCache(ComponentName componentName, Bitmap bitmap) {
		synchronized (mElementBitmapCache) {
			mElementBitmapCache.put(componentName, bitmap);
		}
	}

	public void clearElementBitmapCache() {
		synchronized (mElementBitmapCache) {
			mElementBitmapCache.clear();
		}
	}

	/**
	 * Returns null when no bitmap was stored for the component.
	 */
	public Bitmap getCachedElementBitmap(ComponentName componentName) {
		Bitmap bitmap;
		synchronized (mElementBitmapCache) {
			bitmap = mElementBitmapCache.get(componentName);
		}
		return bitmap;
	}

	/**
	 * stop() sets flags that each loader loop checks between items, so a running loop ends after
	 * its current item; removeCallbacks drops a post that has not started yet. Because mRunning
	 * starts true, a loader that was created but has not run yet also counts as running.
	 */
	public synchronized void abortLoader() {
		if (mAppLoader != null && mAppLoader.isRunning()) {
			mAppLoader.stop();
			sWorker.removeCallbacks(mAppLoader);
		}

		if (mBitmapCacheLoader != null && mBitmapCacheLoader.isRunning()) {
			mBitmapCacheLoader.stop();
			sWorker.removeCallbacks(mBitmapCacheLoader);
		}
	}

	public List<AppInfo> getAppInfo() {
		// Secret mode shows everything, hidden components included.
		return mReginaLauncher.isSecretMode()? mAppInfoData: mDisplayedAppInfoData;
	}

	/**
	 * Scans the full list, hidden entries included, and returns true at the first activity from
	 * the package; null returns false.
	 */
	public boolean isExistAppInfo(String schPackageName) {
		if (schPackageName == null)
			return false;

		int count = mAppInfoData.size();
		for (int i = 0; i < count; i++) {
			AppInfo appInfo = mAppInfoData.get(i);
			String packageName = appInfo.intent.getComponent().getPackageName();

			if (schPackageName.equals(packageName))
				return true;
		}
		return false;
	}

	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Takes effect on the next cache miss in getBitmap.
	 */
	public void setScrollDirection(int direction) {
		mVictimStyle = (direction == SCROLL_DIRECTION_LEFT) ? 1 : 0;
	}

	public boolean isBitmapLoaded() {
		return mAppBitmapLoaded;
	}

	public int getBitmapCachedCount() {
		return mBitmapCache.getCachedCount();
	}

	/**
	 * Looks up the cache by the flattened component name. On a miss it resolves the activity and
	 * builds a thumbnail, but stores it only after the initial bitmap load has finished, no
	 * package task is running, and the caller asked for it; otherwise the bitmap is returned
	 * uncached and rebuilt on the next call.
	 */
	public Bitmap getBitmap(AppInfo appInfo, boolean updateCache) {
		RLog.d(TAG, "getBitmap using by appInfo - class name : "
				+ appInfo.intent.getComponent().getClassName(), LOG_FLAG);
		Bitmap bitmap = null;
		bitmap = mBitmapCache.get(appInfo.intent.getComponent().flattenToString());

		if (bitmap == null) {
			ResolveInfo resolveInfo = mPackageManager.resolveActivity(appInfo.intent, 0);
			if (resolveInfo != null) {
				Drawable icon = resolveInfo.activityInfo.loadIcon(mPackageManager);
				// The style is set on every miss, even when the new bitmap is then not stored.
				mBitmapCache.setVictimStyle(mVictimStyle);
				bitmap = RUtils.createIconThumbnail(mReginaLauncher, icon);
				RLog.d(TAG, "cache miss!!!!, cache size : " + getBitmapCachedCount(), LOG_FLAG);
				if (mAppBitmapLoaded && !mIsPackageUpdating && updateCache) {
					RLog.d(TAG, "putting Bitmap cache in getBitmap()!", LOG_FLAG);
					synchronized (mBitmapCache) {
						mBitmapCache.put(appInfo.intent.getComponent().flattenToString(), bitmap);
					}
				}
			} else {
				// The activity could not be resolved. Use the system's default icon.
				Drawable icon = mPackageManager.getDefaultActivityIcon();
				bitmap = ((BitmapDrawable)icon).getBitmap();
			}
		} else {
			RLog.d(TAG, "cache hit!!!!, cache size : " + getBitmapCachedCount(), LOG_FLAG);
		}
		return bitmap;
	}

	/**
	 * Reads the cache only and never loads an icon, so it returns null on a miss or when the
	 * intent has no component.
	 */
	public Bitmap getBitmap(Intent intent) {
		Bitmap bitmap = null;
			if (intent.getComponent() != null) {
				RLog.d(TAG, "getBitmap using by intent - class name : "
						+ intent.getComponent().flattenToString(), LOG_FLAG);
				if (intent != null && intent.getComponent() != null &&
						intent.getComponent().flattenToString() != null) {
					bitmap = mBitmapCache
							.get(intent.getComponent().flattenToString());
				}
			}

		return bitmap;
	}

	/**
	 * Worker-thread code calls this; the post makes observers run on the UI thread.
	 */
	public void sendNotify() {
		mReginaLauncher.runOnUiThread(new Runnable() {

			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public boolean isAppInfoLoaded() {
		return mAppInfoLoaded;
	}

	/** Posts first, then wakes the worker, so a worker about to wait sees the post. */
	public void postRunnable(Runnable runnable) {
		sWorker.post(runnable);
		// notifyAll must hold sWorker's monitor, which is the same one the worker tasks wait on.
		synchronized (sWorker) {
			sWorker.notifyAll();
		}
	}

	public void removeCallbacks(Runnable runnable) {
		sWorker.removeCallbacks(runnable);
	}

	/**
	 * A single AppLoader is created lazily and the same instance is posted on every later start.
	 */
	public void startAppLoader() {
		if (mAppLoader == null)
			mAppLoader = new AppLoader();
		postRunnable(mAppLoader);
	}

	public void startBitmapCacheLoader() {
		if (mBitmapCacheLoader == null)
			mBitmapCacheLoader = new BitmapCacheLoader();
		postRunnable(mBitmapCacheLoader);
	}

	/**
	 * Every call uses NOTIFICATION_ID, so it replaces the previous notification. The flags make it
	 * ongoing and non-clearable, and tapping it relaunches the launcher's own intent.
	 */
	public void sendNotificationMessage(int messageType) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager)mReginaLauncher.getSystemService(Context.NOTIFICATION_SERVICE);

		ResourceCare res = ResourceCare.getResourceCare(mReginaLauncher);
		final CharSequence notificationTitle = res.getString(R.string.noti_title);
		final Notification notification = new Notification(R.drawable.tiffany_icon,
 getNotificationMessage(messageType),
				System.currentTimeMillis());

		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		PendingIntent contentIntent = PendingIntent.getActivity(mReginaLauncher, 0, new Intent(mReginaLauncher.getIntent()), 0);

		notification.setLatestEventInfo(mReginaLauncher, notificationTitle,
				getNotificationMessage(messageType), contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void cancelNotificationMessage() {
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Unknown types return null.
	 */
	private CharSequence getNotificationMessage(int type) {
		CharSequence t = null;
		ResourceCare res = ResourceCare.getResourceCare(mReginaLauncher);
		switch (type) {
		case NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING:
			t = res.getString(R.string.noti_internal_loading_desc);
			break;
		case NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING_DONE:
			t = res.getString(R.string.noti_internal_loading_done_desc);
			break;
		case NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING:
			t = res.getString(R.string.noti_external_loading_desc);
			break;
		case NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING_DONE:
			t = res.getString(R.string.noti_external_loading_done_desc);
			break;
		default:
		}
		return t;
	}

	/**
	 * Rebuilds from the full list, so the result stays sorted. For each hidden component it
	 * removes at most the first matching entry, because of the break.
	 */
	private void setDisplayedAppInfoData() {
		mDisplayedAppInfoData.clear();
		mDisplayedAppInfoData.addAll(mAppInfoData);

		for (int i = 0; i < mSecretComponentNameList.size(); i++) {
			ComponentName secretComponentName = mSecretComponentNameList.get(i);
			for (int j = 0; j < mDisplayedAppInfoData.size(); j++) {
				AppInfo appInfo = mDisplayedAppInfoData.get(j);
				if (secretComponentName.equals(appInfo.intent.getComponent())) {
					mDisplayedAppInfoData.remove(j);
					break;
				}
			}
		}
	}

	/**
	 * Removes the first entry with an equal component and reports whether one was found; false
	 * means it was hidden or absent.
	 */
	private boolean removeFromDisplayedAppInfoData(AppInfo removedAppInfo) {
		boolean removed = false;
		final ComponentName removedComponentName = removedAppInfo.intent.getComponent();
		for (int j = 0; j < mDisplayedAppInfoData.size(); j++) {
			final AppInfo appInfo = mDisplayedAppInfoData.get(j);
			if (removedComponentName.equals(appInfo.intent.getComponent())) {
				mDisplayedAppInfoData.remove(j);
				removed = true;
				break;
			}
		}
		return removed;
	}

	/**
	 * Inserts before the first entry whose title is not identical and compares greater ignoring
	 * case, otherwise appends. Example: with "Alarm", "Camera", "maps", adding "Browser" skips
	 * "Alarm" and goes in at index 1. A title equal ignoring case compares 0, so the new entry
	 * goes after such entries.
	 */
	private void addAtDisplayedAppInfoData(AppInfo addedAppInfo) {
		boolean isAdded = false;
		for (int i = 0; i < mDisplayedAppInfoData.size(); i++) {
			if (!mDisplayedAppInfoData.get(i).title.toString().equals(addedAppInfo.title.toString()) &&
					mDisplayedAppInfoData.get(i).title.toString().compareToIgnoreCase(addedAppInfo.title.toString()) > 0) {
				mDisplayedAppInfoData.add(i, addedAppInfo);
				isAdded = true;
				break;
			}
		}

		if (!isAdded)
			mDisplayedAppInfoData.add(addedAppInfo);
	}

	/**
	 * Removes only the first matching entry and its provider row matched on package and class. If
	 * the component is not listed, it returns false and does not touch the provider.
	 */
	private boolean removeFromSecretComponentNameList(ComponentName removedComponentName) {
		boolean isRemoved = false;
		for (int i = 0; i < mSecretComponentNameList.size(); i++) {
			final ComponentName removedName = mSecretComponentNameList.get(i);
			if (removedComponentName.equals(removedName)) {
				mSecretComponentNameList.remove(i);

				final ContentResolver resolver = mReginaLauncher.getContentResolver();
				resolver.delete(ReginaSettings.SecretComponentNames.CONTENT_URI,
						"packageName = ? and className = ?",
						new String[] { removedComponentName.getPackageName(), removedComponentName.getClassName() });
				isRemoved = true;
				break;
			}
		}
		return isRemoved;
	}

	/**
	 * The provider row is written before the in-memory entry. No duplicate check is made, so
	 * adding the same component twice yields two rows and two entries.
	 */
	private void addAtSecretComponentNameList(ComponentName addedComponentName) {
		final ContentValues values = new ContentValues();
		values.put("packageName", addedComponentName.getPackageName());
		values.put("className", addedComponentName.getClassName());

		final ContentResolver resolver = mReginaLauncher.getContentResolver();
		resolver.insert(ReginaSettings.SecretComponentNames.CONTENT_URI, values);

		mSecretComponentNameList.add(addedComponentName);
	}

	/**
	 * Matches are collected first and removed in a second pass, so no workspace list changes while
	 * it is iterated. Only ElementShortcut elements in normal-mode workspaces are checked, and a
	 * database row is deleted only when its workspace reports the removal.
	 */
	private void removeElementFromNormalWorkspace(ComponentName removedComponentName) {
		final ElementLocator locator = mReginaLauncher.getElementLocator();
		int workspaceCount = locator.getWorkspaceCountByType(ElementLocator.MODE_NORMAL);

		ArrayList<Element> removedElementList = new ArrayList<Element>();
		for (int i = 0; i < workspaceCount; i++) {
			RGWorkspace workspace = locator.getWorkspace(ElementLocator.MODE_NORMAL, i);
			ArrayList<Element> list = workspace.getElementList();
			for (int j = 0; j < list.size(); j++) {
				Element element = list.get(j);
				if (element instanceof ElementShortcut) {
					if (removedComponentName.getPackageName().equals(element.getPackageName()) &&
							removedComponentName.getClassName().equals(element.getClassName())) {
						removedElementList.add(element);
					}
				}
			}
		}

		for (int i = 0; i < removedElementList.size(); i++) {
			Element removedElement = removedElementList.get(i);
			RGWorkspace workspace = removedElement.getWorkspace();
			if (workspace.removeElement(removedElement))
				mReginaLauncher.deleteElementFromDatabase(removedElement);
		}
	}

	private void enqueueChangedPackageTask(ChangedPackageTask task) {
		postRunnable(task);
	}

	/**
	 * Same case-insensitive title order that the insertion helpers keep.
	 */
	static class AppInfoComparator implements Comparator<AppInfo> {
		@Override
		public final int compare(AppInfo a, AppInfo b) {
			return a.title.toString().compareToIgnoreCase(b.title.toString());
		}
	}

	/**
	 * Same launcher query AppLoader uses, limited to one package; it returns an empty list instead
	 * of null so callers can iterate directly.
	 */
	private static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {

		final PackageManager packageManager = context.getPackageManager();

		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);

		final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
		return apps != null ? apps : new ArrayList<ResolveInfo>();
	}

	private class AppLoader implements Runnable {
		/**
		 * Starts true so abortLoader treats a freshly created loader as running.
		 */
		private volatile boolean mRunning = true;
		private volatile boolean mStopped;

		AppLoader() {

		}

		public void stop() {
			mRunning = false;
			mStopped = true;
		}

		public boolean isRunning() {
			return mRunning;
		}

		@Override
		public void run() {
			// Resetting the flags lets the same instance run again after an earlier stop.
			mRunning = true;
			mStopped = false;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> apps;
			PackageManager manager = mPackageManager;

			apps = manager.queryIntentActivities(mainIntent, 0);

			// The flag and the list are cleared, and any queued bitmap load is dropped, before
			// rebuilding, so the bitmap loader never reads a half-built list; it is posted again
			// at the end of this run.
			mAppInfoLoaded = false;
			mAppInfoData.clear();
			if (mBitmapCacheLoader != null)
				sWorker.removeCallbacks(mBitmapCacheLoader);

			// On a null result or an early stop it returns with the list empty and mAppInfoLoaded
			// false, so ChangedPackageTasks keep deferring until a later load completes.
			if (apps == null || mStopped) {
				mRunning = false;
				mStopped = true;
				return;
			}

			AppInfo application = null;
			RLog.d(TAG, "=================== AppLoader start ===================" + " target size : " + apps.size(), LOG_FLAG);
			int count = apps.size();
			for (int i = 0; i < count; i++) {
				// Stop is checked per item; a partial list is still sorted and published below,
				// but the bitmap loader is not started.
				if (mStopped)
					break;
				ResolveInfo info = apps.get(i);
				application = new AppInfo();
				application.title = info.activityInfo.loadLabel(manager);
				ComponentName componentName = new ComponentName(
						info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				application.setActivity(componentName,
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				mAppInfoData.add(application);
			}
			RLog.d(TAG, "=================== AppLoader finished ===================", LOG_FLAG);
			// Sorted once after the loop instead of kept sorted on each add.
			Collections.sort(mAppInfoData, new AppInfoComparator());

			final ContentResolver contentResolver = mReginaLauncher.getContentResolver();
			final Cursor cursor = contentResolver.query(ReginaSettings.SecretComponentNames.CONTENT_URI, null, null,
					null, null);

			try {
				// getColumnIndexOrThrow throws before the secret list is cleared if a column is
				// missing, leaving the previous list in place; the finally block still closes the
				// cursor.
				final int packageNameIndex = cursor.getColumnIndexOrThrow("packageName");
				final int classNameIndex = cursor.getColumnIndexOrThrow("className");

				mSecretComponentNameList.clear();

				while (cursor.moveToNext()) {
					mSecretComponentNameList.add(new ComponentName(cursor.getString(packageNameIndex),
							cursor.getString(classNameIndex)));
				}
			}
			finally {
				cursor.close();
			}

			// This has to come after the secret list is read, because it filters by that list.
			setDisplayedAppInfoData();

			mAppInfoLoaded = true;

			// The bitmap loader is posted to this same thread, so it runs after this run returns.
			if (!mStopped)
				startBitmapCacheLoader();

			mRunning = false;
			mStopped = true;
		}
	};

	private class ChangedPackageTask implements Runnable {

		/**
		 * onReceive never enqueues OP_NONE; any other op not handled by the switch changes
		 * nothing.
		 */
		public static final int OP_NONE = 0;
		public static final int OP_ADD = 1;
		public static final int OP_UPDATE = 2;
		public static final int OP_REMOVE = 3;
		public static final int OP_AVAILABLE = 4;
		public static final int OP_UNAVAILABLE = 5;

		int mOp;
		String[] mPackages;

		public ChangedPackageTask(int op, String[] packages) {
			mOp = op;
			mPackages = packages;
		}

		@Override
		public void run() {
			// Instead of blocking, it posts itself again 500 ms later, so the loaders queued on
			// this same thread can finish first.
			if (!mAppInfoLoaded || !mAppBitmapLoaded) {
				mPendingTask = true;
				sWorker.postDelayed(this, 500);
				RLog.i(TAG, "tried to run ChangedPackageTask, but bitmap cache loading is not completed", true);
				return;
			}

			// Blocks getBitmap's cache writes while this task inserts and removes cache entries by
			// index.
			mIsPackageUpdating = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);

			final String[] packages = mPackages;
			final int N = packages.length;
			switch (mOp) {
			case OP_ADD:
				for (int i=0; i<N; i++) {
					addPackage(packages[i]);
				}
				break;
			case OP_UPDATE:
				for (int i=0; i<N; i++) {
					updatePackage(packages[i]);
				}
				break;
			case OP_REMOVE:
			// Unavailable packages are removed like uninstalled ones, but removePackage deletes
			// secret-list rows only for OP_REMOVE, so hidden apps stay hidden when the storage
			// returns.
			case OP_UNAVAILABLE:
				for (int i=0; i<N; i++) {
					removePackage(packages[i]);
				}
				break;
			case OP_AVAILABLE:
				// The loading notification is shown while packages are re-added, and the done
				// notification is posted and cancelled straight away.
				sendNotificationMessage(NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING);

				for (int i=0; i<N; i++) {
					addPackage(packages[i]);
				}

				cancelNotificationMessage();
				sendNotificationMessage(NOTIFICATION_MESSAGE_TYPE_EXTERNAL_LOADING_DONE);
				cancelNotificationMessage();

				// Workspace shortcuts are refreshed once the returning packages are back in the
				// lists.
				mReginaLauncher.getElementLocator().refreshElementShortcutInAllWorkspaces();
				break;
			}

			mPendingTask = false;
			mIsPackageUpdating = false;
			sendNotify();
			// hasMessages and wait run while holding sWorker's monitor, so a postRunnable that
			// posts after the check blocks at its own synchronized block until wait releases the
			// monitor, and its notifyAll then wakes this thread.
			synchronized (sWorker) {
				try {
					// posted runnables are messages with what 0; posts notify after posting
					if (!sWorker.hasMessages(0))
						sWorker.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Null or empty names are ignored. The loop runs backwards so removing by index does not
		 * skip the next entry. A component that was not in the displayed list was hidden, and only
		 * a real uninstall (OP_REMOVE) deletes its secret-list row.
		 */
		private void removePackage(String packageName) {
			if (packageName != null && packageName.length() > 0) {
				final int count = mAppInfoData.size();
				for (int i = count - 1; i >= 0; i--) {
					final AppInfo appInfo = mAppInfoData.get(i);
					final String pkgName = appInfo.intent.getComponent().getPackageName();
					if (packageName.equals(pkgName)) {
						RLog.d(TAG, "remove package : "
								+ appInfo.intent.getComponent().flattenToString(), LOG_FLAG);
						AppInfo removedAppInfo = mAppInfoData.remove(i);

						mBitmapCache.remove(removedAppInfo.intent.getComponent()
								.flattenToString());

						if (!removeFromDisplayedAppInfoData(appInfo) && mOp == OP_REMOVE)
							removeFromSecretComponentNameList(appInfo.intent.getComponent());
					}
				}
			}
		}

		/**
		 * For each launcher activity of the package it skips entries already present, inserts the
		 * new one in title order, adds it to the displayed list unless hidden, and inserts its
		 * icon into the cache next to its list neighbour so the cache order follows the list
		 * order.
		 */
		private void addPackage(String packageName) {
			if (packageName != null && packageName.length() > 0) {
				RLog.d(TAG, "addPackage called!! - " + packageName, LOG_FLAG);
				final List<ResolveInfo> matches = findActivitiesForPackage(mReginaLauncher, packageName);
				RLog.d(TAG, "mAppInfoData size : " + mAppInfoData.size(), LOG_FLAG);

				if (matches.size() > 0) {
					for (ResolveInfo info : matches) {
						final AppInfo appInfo = new AppInfo();
						appInfo.title = info.activityInfo.loadLabel(mPackageManager);
						ComponentName componentName = new ComponentName(
								info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
						appInfo.setActivity(componentName, Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

						if (mAppInfoData.contains(appInfo)) {
							RLog.w(TAG, "this application has already added, no need to add : " +
									appInfo.intent.getComponent().flattenToString(), LOG_FLAG);
							continue;
						}
						int index = mAppInfoData.indexOf(appInfo);
						RLog.w(TAG, "index = " + index, LOG_FLAG);
						RLog.w(TAG, "this application has not added : " +
								appInfo.intent.getComponent().flattenToString(), LOG_FLAG);
						boolean isAdded = false;
						AppInfo nextAppInfo = null;

						int size = mAppInfoData.size();
						// Same insertion rule as addAtDisplayedAppInfoData, applied to the full
						// list.
						for (int i = 0; i < size; i++) {
							if (!mAppInfoData.get(i).title.toString().equals(appInfo.title.toString()) &&
									mAppInfoData.get(i).title.toString().compareToIgnoreCase
									(appInfo.title.toString()) > 0) {
								nextAppInfo = mAppInfoData.get(i);
								mAppInfoData.add(i, appInfo);
								isAdded = true;
								break;
							}
						}

						if (!isAdded)
							mAppInfoData.add(appInfo);

						if (!mSecretComponentNameList.contains(componentName))
							addAtDisplayedAppInfoData(appInfo);

						// The new icon takes the cache slot of the entry that now follows it.
						// Example: if that entry is cached at index 5, the icon goes in at 5. It
						// is skipped when the neighbour is not cached or the slot is past
						// capacity.
						if (nextAppInfo != null) {
							int bitmapIndex = mBitmapCache.indexOf(nextAppInfo.intent.getComponent().
									flattenToString());

							if (bitmapIndex != -1 && bitmapIndex <= MAXIMUM_BITMAP_CACHE_CAPACITY - 1) {
								// Victim style 1 is used for this insert only, then the
								// scroll-based style is restored.
								mBitmapCache.setVictimStyle(1);
								Drawable icon = info.activityInfo.loadIcon(mPackageManager);
								Bitmap bitmap = RUtils.createIconThumbnail(mReginaLauncher, icon);
								RLog.d(TAG, "addPackage called - BitmapCache update! : " + appInfo.intent.getComponent().flattenToString(),LOG_FLAG);
								mBitmapCache.add(bitmapIndex, appInfo.intent.getComponent().
										flattenToString(), bitmap);
								mBitmapCache.setVictimStyle(mVictimStyle);
							}
						} else {
							// The app was appended at the end, so the entry before it is at size -
							// 2, and its slot is one past that entry's cache index. An uncached
							// previous entry gives -1 + 1 = 0, which the check rejects; index 319
							// gives 320, which is past capacity and also skipped.
							AppInfo prevAppInfo = mAppInfoData.get(mAppInfoData.size() - 2);

							int bitmapIndex = mBitmapCache.indexOf
									(prevAppInfo.intent.getComponent().flattenToString()) + 1;

							if (bitmapIndex != 0 && bitmapIndex <= MAXIMUM_BITMAP_CACHE_CAPACITY - 1) {
								mBitmapCache.setVictimStyle(1);
								Drawable icon = info.activityInfo.loadIcon(mPackageManager);
								Bitmap bitmap = RUtils.createIconThumbnail(mReginaLauncher, icon);
								RLog.d(TAG, "addPackage called - BitmapCache update! : " + appInfo.intent.getComponent().flattenToString(),LOG_FLAG);
								mBitmapCache.add(bitmapIndex, appInfo.intent.getComponent().
										flattenToString(), bitmap);
								mBitmapCache.setVictimStyle(mVictimStyle);
							}
						}
					}
				}
			}
		}

		/**
		 * Because mOp is OP_UPDATE here, removePackage never deletes secret-list rows, so hidden
		 * components stay hidden. The displayed list is not re-sorted because
		 * addAtDisplayedAppInfoData already inserts in order.
		 */
		private void updatePackage(String packageName) {
			removePackage(packageName);
			addPackage(packageName);
			Collections.sort(mAppInfoData, new AppInfoComparator());
		}
	}

	private class BitmapCacheLoader implements Runnable {
		private volatile boolean mRunning = true;
		private volatile boolean mStopped;

		public BitmapCacheLoader() {

		}

		public void stop() {
			mRunning = false;
			mStopped = true;
		}

		public boolean isRunning() {
			return mRunning;
		}

		@Override
		public void run() {
			// Background priority keeps icon loading below the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// Without loaded app info it loads nothing and only reaches the wait below.
			if (mAppInfoLoaded) {
				mRunning = true;
				mStopped = false;
				// Cleared for the whole load, so ChangedPackageTasks defer until it finishes.
				mAppBitmapLoaded = false;
				sendNotificationMessage(NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING);

				Intent intent;
				ResolveInfo resolveInfo;
				// The cache is refilled in displayed-list order, so its indices follow that list;
				// addPackage depends on this.
				mBitmapCache.clear();

				// load no more bitmaps than the cache can hold
				int itemCount = Math.min(mDisplayedAppInfoData.size(),
						MAXIMUM_BITMAP_CACHE_CAPACITY);
				RLog.d(TAG, "========== Bitmap Cache Loader start (target size : "
						+ itemCount + ") ==========", LOG_FLAG);

				for (int i = 0; i < itemCount; i++) {
					if (mStopped)
						break;

					final AppInfo appInfo = mDisplayedAppInfoData.get(i);
					 intent = appInfo.intent;

					resolveInfo = mPackageManager.resolveActivity(intent, 0);

					if (resolveInfo != null) {
						// Bitmaps already built by other code are reused instead of loading the
						// icon again.
						Bitmap bitmap = mElementBitmapCache.get(intent.getComponent());
						if (bitmap != null) {
							RLog.d(TAG, "loading - class name : " + intent.getComponent().flattenToString(), LOG_FLAG);
							RLog.d(TAG, "putting Bitmap cache created from element loader" +
									" in BitmapCacheLoader!", LOG_FLAG);
							mBitmapCache.put(intent.getComponent().flattenToString(),
									bitmap);
						} else {
							Drawable icon = resolveInfo.activityInfo.loadIcon(mPackageManager);
							Bitmap newBitmap = RUtils.createIconThumbnail(mReginaLauncher, icon);

							RLog.d(TAG, "loading - class name : " + intent.getComponent().flattenToString(), LOG_FLAG);
							RLog.d(TAG, "putting Bitmap cache in " +
									"BitmapCacheLoader!", LOG_FLAG);
							mBitmapCache.put(intent.getComponent().flattenToString(),
									newBitmap);
						}

						// send notification every eight times during loading
						if (i != 0 && i % UI_NOTIFICATION_RATE == 0) {
							sendNotify();
						}
					} else {
						// An unresolvable entry is skipped and gets no cache entry.
						Log.w(TAG, "application is removed while loading.");
					}
				}

				// The element bitmaps are only needed during this load and are dropped here.
				clearElementBitmapCache();
				cancelNotificationMessage();
				sendNotificationMessage(NOTIFICATION_MESSAGE_TYPE_INTERNAL_LOADING_DONE);
				cancelNotificationMessage();
				// Set even after an early stop, which releases deferred package tasks.
				mAppBitmapLoaded = true;
				sendNotify();
				RLog.d(TAG, "========== Bitmap Cache Loader finished ==========", LOG_FLAG);
				// The initialization status is recorded only when the load ran to the end.
				if (!mStopped) {
					ReginaPreference pref = mReginaLauncher.getReginaPref();
					pref.setInitializationStatus(1);
					pref.commitPref();
				}
			}

			mRunning = false;
			mStopped = true;

			// When a deferred ChangedPackageTask is pending, the thread does not wait, so the
			// task's retry is not held up.
			if (!mPendingTask) {
				synchronized (sWorker) {
					try {
						if (!sWorker.hasMessages(0))
							sWorker.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};

	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();

		if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			// Package broadcasts carry "package:<name>", so the scheme-specific part is the
			// package name.
			final String pkgName = intent.getData().getSchemeSpecificPart();
			final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			int op = ChangedPackageTask.OP_NONE;
			if (pkgName != null && !(pkgName.length() == 0)) {
				if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
					RLog.d(TAG, "Intent.ACTION_PACKAGE_CHANGED!! - package name : " + pkgName + "replace? = " + replacing, LOG_FLAG);
					op = ChangedPackageTask.OP_UPDATE;
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					RLog.d(TAG, "Intent.ACTION_PACKAGE_REMOVED!! - package name : " + pkgName + "replace? = " + replacing, LOG_FLAG);
					// A removal that is part of a replace is ignored; the ADDED broadcast with
					// replacing set, which follows it, becomes an update.
					if (!replacing)
						op = ChangedPackageTask.OP_REMOVE;
				} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					RLog.d(TAG, "Intent.ACTION_PACKAGE_ADDED!! - package name : " + pkgName + "replace? = " + replacing, LOG_FLAG);
					// When this package is added while clock widgets exist, the weather service is
					// started.
					if (pkgName.equals("com.prinedex.regina.weatherserver") &&
							mReginaLauncher.getClockWidgetCount() > 0) {
						mReginaLauncher.startWeatherService();
					}

					if (!replacing) {
						op = ChangedPackageTask.OP_ADD;
					} else {
						op = ChangedPackageTask.OP_UPDATE;
					}
				}

				if (op != ChangedPackageTask.OP_NONE) {
					enqueueChangedPackageTask(new ChangedPackageTask(op, new String[] { pkgName }));
				}
			}
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
			RLog.d(TAG, "Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE!!", LOG_FLAG);
			// External-storage broadcasts list all affected packages in one extra, handled by a
			// single task.
			String pkgList[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			enqueueChangedPackageTask(new ChangedPackageTask(ChangedPackageTask.OP_AVAILABLE, pkgList));
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
			RLog.d(TAG, "Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE!!", LOG_FLAG);
			String pkgList[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			enqueueChangedPackageTask(new ChangedPackageTask(ChangedPackageTask.OP_UNAVAILABLE, pkgList));
		} else if (SET_SECRET_APPLIST.equals(action)) {
			// Each component is persisted as hidden, dropped from the displayed list and removed
			// from normal-workspace shortcuts. The AppInfo is built only to carry the component
			// for matching.
			ArrayList<ComponentName> appList = intent.getParcelableArrayListExtra("AddComponentNameList");

			if (appList.size() > 0) {
				for (int i = 0; i < appList.size(); i++) {
					final ComponentName componentName = appList.get(i);
					addAtSecretComponentNameList(componentName);

					AppInfo appInfo = new AppInfo();
					appInfo.setActivity(componentName, Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					removeFromDisplayedAppInfoData(appInfo);
					removeElementFromNormalWorkspace(componentName);
				}
			}

			appList = intent.getParcelableArrayListExtra("RemoveComponentNameList");

			for (int i = 0; i < appList.size(); i++) {
				final ComponentName componentName = appList.get(i);

				// Only components that really were hidden are put back, with a title read from
				// their ActivityInfo; a component whose activity no longer exists is skipped.
				if (removeFromSecretComponentNameList(componentName)) {
					try {
						final ActivityInfo activityInfo = mPackageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
						AppInfo appInfo = new AppInfo();
						appInfo.title = activityInfo.loadLabel(mPackageManager);
						appInfo.setActivity(componentName, Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						addAtDisplayedAppInfoData(appInfo);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			// Receivers registered without a handler run on the main thread, so observers are
			// notified directly here rather than through sendNotify.
			notifyDataSetChanged();
		}
	}

}
