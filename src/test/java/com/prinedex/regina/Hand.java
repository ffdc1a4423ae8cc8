/*
 * Simulates the device and the user for the launcher tests. Apps are registered on Robolectric's
 * shadow package manager before or after start. start runs the activity through setup and then
 * idles the main looper, and startWithApps also waits for the app list loader. Because the loader
 * runs on its own thread, waitForLoader polls that thread's state and the main looper until both
 * settle, whereas idle only advances the looper clock. Touches are built as MotionEvents and
 * dispatched straight to the Intercepter view at screen points derived from 3D positions or the
 * app list layout.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prinedex.tiffany.world.TFObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the user's hand and the host do in the tests: the launcher started as Android starts it,
 * other apps installed on the device, touches on its Intercepter view at the screen place of a 3D
 * object, the options menu and dialogs; and the favorites rows the launcher saves.
 */
public final class Hand {
	private Hand() {
	}

	public static ActivityController<ReginaLauncher> start() {
		// setup moves the activity through create, start and resume; the idle then lets work it
		// posted, such as delayed animations, run.
		ActivityController<ReginaLauncher> controller = Robolectric.buildActivity(ReginaLauncher.class).setup();
		idle();
		return controller;
	}

	/** Started, with its app list loaded, icons and all. */
	static ReginaLauncher startWithApps() {
		ReginaLauncher launcher = start().get();
		waitForApps(launcher);
		return launcher;
	}

	public static void idle() {
		// Advances the looper clock by 2 s and runs every task due by then, so posts delayed by up
		// to 2 s run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Runs the main looper, up to 10 s, until the condition holds (work on other threads posts to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s; each round runs what other threads posted
		// meanwhile, and the final assertion fails with "timed out" if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The host's part: an installed app (apk under /data/app, not a system app) with one
	 * MAIN/LAUNCHER activity. Its icon is a PNG, as the apps of the launcher's time had.
	 */
	public static ComponentName install(String packageName, String label) {
		// The main activity class is the package name plus ".Main", with version code 0.
		return install(new ComponentName(packageName, packageName + ".Main"), label, 0);
	}

	public static ComponentName install(ComponentName main, String label, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = main.getPackageName();
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = main.getPackageName();
		// sourceDir is under /data/app and no system flag is set, as with a user-installed app.
		info.applicationInfo.sourceDir = "/data/app/" + main.getPackageName() + ".apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		addActivity(main, label, filter);
		return main;
	}

	/** The host's part: an activity of an installed app that answers the filter. */
	static void addActivity(ComponentName component, String label, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Returns the existing ActivityInfo when the component is already registered, which lets a
		// later call, or a test, change its label.
		ActivityInfo activity = pm.addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.icon = android.R.drawable.ic_menu_add;
		try {
			// Its checked exception is rethrown unchecked so callers need no throws clause.
			pm.addIntentFilterForActivity(component, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The host's part: the package broadcast the system sends after an install, change or removal. */
	static void broadcast(ReginaLauncher launcher, String action, String packageName) {
		// The idle afterwards only handles the broadcast itself; the work it hands to the loader
		// needs waitForLoader.
		launcher.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
		idle();
	}

	/**
	 * Waits, up to 10 s, until the condition holds and the app loader's thread has nothing to run
	 * (the package broadcasts hand their work to it).
	 */
	static void waitForLoader(ReginaLauncher launcher, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		int parked = 0;
		// Requires three polls in a row, each at least 20 ms apart, in which the loader thread is
		// not RUNNABLE and the condition holds. Any failing poll resets the count to 0, so a
		// loader that pauses briefly between steps is not taken as finished. The test fails after
		// 10 s.
		while (parked < 3) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app loader did not finish");
			}
			shadowOf(Looper.getMainLooper()).idle();
			parked = (loaderParked() && holds(condition)) ? parked + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Runs, for 2 s of looper time, whatever the loader posted in its last step.
		idle();
	}

	/** Waits until the app list is loaded, icons and all. */
	static void waitForApps(ReginaLauncher launcher) {
		// isBitmapLoaded holding means the icons are loaded as well as the entries.
		waitForLoader(launcher, () -> launcher.getAppInfoManager().isBitmapLoaded());
	}

	/** The lists read may be changing under the loader's thread; a read that fails is a no. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			// A RuntimeException from the read, such as a list modified during iteration, counts
			// as false and so resets the count in waitForLoader.
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean loaderParked() {
		// A thread named "ReginaLauncher-Loader" counts as busy only while RUNNABLE; a waiting or
		// blocked one, or no such thread at all, counts as parked.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("ReginaLauncher-Loader".equals(t.getName()) && t.getState() == Thread.State.RUNNABLE) {
				return false;
			}
		}
		return true;
	}

	/* ---------------- menu and dialogs ---------------- */

	/** MENU, then the item with that title, as the window's options panel runs it. */
	static void menu(ReginaLauncher launcher, int titleId) {
		// The menu is filled by the launcher's own onCreateOptionsMenu, so the item is looked up
		// by the title it actually shows.
		RoboMenu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		int id = menu.findMenuItem(launcher.getString(titleId)).getItemId();
		// Running the item through the window's options panel dispatches it as a real menu
		// selection would, rather than calling the handler directly.
		launcher.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	/** OK on the dialog on top. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Clicks the row of the list dialog on top that shows the text. */
	public static void choose(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Each row view is built from the adapter and searched for a TextView whose whole text
		// equals the given text; the first match is clicked, and if none matches an AssertionError
		// names the text.
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (shows(adapter.getView(i, null, dialog.getListView()), text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(View view, String text) {
		// Searches depth-first: a TextView matches only on its entire text, a ViewGroup matches if
		// any child does, and any other view never matches.
		if (view instanceof TextView)
			return text.equals(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/* ---------------- saved rows ---------------- */

	/** A shortcut row in the favorites provider, as the launcher saves one; its id. */
	static long saveShortcut(ReginaLauncher launcher, int uid, String title) {
		ContentValues values = new ContentValues();
		// Only the type, UID, title and a VIEW intent built from the title are put into the row.
		values.put(ReginaSettings.Favorites.ITEM_TYPE, ReginaSettings.Favorites.ITEM_TYPE_SHORTCUT);
		values.put(ReginaSettings.Favorites.UID, uid);
		values.put(ReginaSettings.Favorites.TITLE, title);
		values.put(ReginaSettings.Favorites.INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/" + title)).toUri(0));
		// The insert returns the new row's URI; its last segment is parsed as the row id, which
		// throws NumberFormatException if it is not numeric.
		return Long.parseLong(launcher.getContentResolver().insert(ReginaSettings.Favorites.CONTENT_URI, values).getLastPathSegment());
	}

	/** How many rows the favorites provider holds. */
	static int rows(ReginaLauncher launcher) {
		// try-with-resources closes the cursor once it has been counted.
		try (Cursor c = launcher.getContentResolver().query(ReginaSettings.Favorites.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/* ---------------- touches ---------------- */

	static void touch(ReginaLauncher launcher, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, with meta state 0; the event goes to the
		// Intercepter directly, not through the window, and is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		launcher.getIntercepter().dispatchTouchEvent(event);
		event.recycle();
	}

	public static void tap(ReginaLauncher launcher, int[] at) {
		// Down and up come at the same time and place, then a 2 s idle lets the tap's effects
		// finish.
		touch(launcher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(launcher, MotionEvent.ACTION_UP, at[0], at[1]);
		idle();
	}

	/** Presses until the long press fires; the finger stays down. */
	static void press(ReginaLauncher launcher, int[] at) {
		touch(launcher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// Advances 500 ms past the long-press timeout so the long press fires; no UP is sent, so
		// dragTo must follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
	}

	/** Long press, drag in steps and lift. */
	static void longDrag(ReginaLauncher launcher, int[] from, int[] to) {
		press(launcher, from);
		dragTo(launcher, from, to);
	}

	/** With the finger down at from (after press), drags in steps to to and lifts. */
	static void dragTo(ReginaLauncher launcher, int[] from, int[] to) {
		for (int i = 1; i <= 4; i++) {
			// Four moves at quarter steps: from (100, 200) to (130, 260) passes (107.5, 215),
			// (115, 230), (122.5, 245) and (130, 260), with 100 ms of looper time after each so
			// the drag handling can keep up.
			touch(launcher, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 4f, from[1] + (to[1] - from[1]) * i / 4f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The final UP at to drops whatever the drag carries.
		touch(launcher, MotionEvent.ACTION_UP, to[0], to[1]);
		idle();
	}

	/* ---------------- screen places ---------------- */

	/** The screen place of a 3D object (its centre), in the launcher's own 3D-to-screen mapping. */
	static int[] at(ReginaLauncher launcher, TFObject object) {
		float[] xyz = new float[3];
		// getAbsLocation fills x, y and z; only x and y are mapped to the screen, through the same
		// RUtils conversion the launcher uses.
		object.getAbsLocation(xyz);
		return new int[] { RUtils.convertTo2DPosX(launcher, xyz[0]), RUtils.convertTo2DPosY(launcher, xyz[1]) };
	}

	static int[] at(ReginaLauncher launcher, Element element) {
		// Uses the element's own X and Y, not an absolute location, in the same conversion.
		return new int[] { RUtils.convertTo2DPosX(launcher, element.getX()), RUtils.convertTo2DPosY(launcher, element.getY()) };
	}

	static int[] centre(android.graphics.Rect rect) {
		return new int[] { rect.centerX(), rect.centerY() };
	}

	/** The centre of cell i (row by row, 4 x 4) of the app list page shown. */
	static int[] appCell(ReginaLauncher launcher, int i) {
		AppListImageMaker maker = launcher.getElementAppList().getAppListImageMaker();
		ResourceCare res = ResourceCare.getResourceCare(launcher);
		int width = maker.getShortcutWidth(), height = maker.getShortcutHeight();
		// The list is centred in the available screen area, so left and top are each half of the
		// spare width and height.
		int left = (RUtils.getScreenWidthAvailable(launcher) - maker.getAppListWidth()) / 2;
		int top = (RUtils.getScreenHeightAvailable(launcher) - maker.getAppListHeight()) / 2;
		// The column is i % 4 and the row i / 4, each stepped by the cell size plus the inner
		// padding; for example i = 5 gives column 1, row 1, so x = left + (width + side padding) +
		// width / 2. Only indices 0 to 15 fall inside the 4 x 4 page.
		return new int[] { left + (i % 4) * (width + res.getDimensionI(R.dimen.applist_inner_side_padding)) + width / 2,
				top + (i / 4) * (height + res.getDimensionI(R.dimen.applist_inner_top_padding)) + height / 2 };
	}
}
