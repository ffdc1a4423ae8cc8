/*
 * Each test starts the launcher with five workspaces, at index 2, and acts through gesture
 * helpers. Every gesture idles 2000 ms before and after, so animations finish between gestures.
 * start() replaces mController, mLauncher and mLocator on every call, so a second call works as a
 * restart that reloads what was stored. screenOf maps a 3D object to screen pixels, which lets the
 * tests tap thumbs and icons.
 */
package com.prinedex.regina;

import static com.prinedex.regina.ReginaLauncherSettingsTest.back;
import static com.prinedex.regina.ReginaLauncherSettingsTest.click;
import static com.prinedex.regina.ReginaLauncherSettingsTest.openSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.prinedex.regina.ReginaSettings.Favorites;
import com.prinedex.tiffany.world.TFHolder;
import com.prinedex.tiffany.world.TFModel;
import com.prinedex.tiffany.world.TFObject;
import com.prinedex.tiffany.world.TFWorld;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The workspace jobs of the home screen, each from where a user starts it: touches on the touch
 * layer (drags, a two-finger pinch, long presses, taps on what the 3D world shows), the options
 * menu, the Add/Edit dialog and the wallpaper dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspacesTest {
	/**
	 * All three are replaced together by each start(); a second start() in a test reads back what
	 * the first one saved.
	 */
	private ActivityController<ReginaLauncher> mController;
	private ReginaLauncher mLauncher;
	private ElementLocator mLocator;

	private ReginaLauncher start() {
		mController = Hand.start();
		mLauncher = mController.get();
		mLocator = mLauncher.getElementLocator();
		return mLauncher;
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(long down, int action, float x, float y) {
		// The down time ties all events of one gesture together. The event time is the current
		// uptime, so the idles between events set how long the gesture takes.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		mLauncher.getIntercepter().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * One finger down, ten moves, up. Each gesture starts once the name shown on the last switch
	 * has faded: while that view animation runs, Robolectric's clock can jump ahead (a long press
	 * would fire early).
	 */
	private void drag(float[] from, float[] to) {
		idle(2000);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, from[0], from[1]);
		for (int i = 1; i <= 10; i++) {
			idle(16);
			// The steps are linear. For flick(-100) from x 160, move i lands on 160 - 10 i, so the
			// tenth move is at 60, where the finger lifts.
			touch(down, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
		}
		touch(down, MotionEvent.ACTION_UP, to[0], to[1]);
		idle(2000);
	}

	/** A quick horizontal drag across the middle of the empty workspace. */
	private void flick(float dx) {
		// A negative dx drags left, which the tests show moves to the next workspace index.
		drag(new float[] { 160, 200 }, new float[] { 160 + dx, 200 });
	}

	private void press(float[] at, long ms) {
		idle(2000);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// The hold time decides the gesture: 50 ms makes a tap and 1000 ms a long press.
		idle(ms);
		touch(down, MotionEvent.ACTION_UP, at[0], at[1]);
		idle(2000);
	}

	private void tap(float[] at) {
		press(at, 50);
	}

	private void longPress(float[] at) {
		press(at, 1000);
	}

	/** Two fingers from opposite corners of the screen towards its centre. */
	private void pinchIn() {
		idle(2000);
		View view = mLauncher.getIntercepter();
		// The fingers start 90% of the way from the centre towards opposite corners.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, dx = cx * 0.9f, dy = cy * 0.9f;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, cx - dx, cy - dy);
		// At i = 0 the second finger goes down at full spread. After that f shrinks by 0.035 per
		// step, from 1 down to 0.3 at i = 20.
		for (int i = 0; i <= 20; i++) {
			float f = 1 - i * 0.035f;
			// ACTION_POINTER_DOWN with index 1 shifted in marks the second pointer going down; the
			// first went down alone just before.
			int action = (i == 0) ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			twoFingers(down, action, cx, cy, dx * f, dy * f);
			idle(16);
		}
		// The second finger lifts at 30% spread, then the first ends the gesture at its own last
		// place.
		twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, dx * 0.3f, dy * 0.3f);
		touch(down, MotionEvent.ACTION_UP, cx - dx * 0.3f, cy - dy * 0.3f);
		idle(2000);
	}

	/**
	 * Pointer 0 sits at the centre minus the offset and pointer 1 at the centre plus it, so they
	 * always mirror each other.
	 */
	private void twoFingers(long down, int action, float cx, float cy, float dx, float dy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = (i == 0) ? cx - dx : cx + dx;
			coords[i].y = (i == 0) ? cy - dy : cy + dy;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		mLauncher.getIntercepter().dispatchTouchEvent(event);
		event.recycle();
	}

	/** Where the object's centre shows on the screen, through the world's camera. */
	private float[] screenOf(TFObject object) {
		float[] at = new float[3];
		object.getAbsLocation(at);
		TFWorld world = mLauncher.getWorld();
		TFObject camera = world.getCamera();
		// The world units the view's width spans at the object's depth.
		float span = (camera.getLocation(2) - at[2]) / camera.getLocation(2);
		// Example: with the camera at z 2 and the object at z 1, span is 0.5, so an object 0.25
		// right of the camera lands at width × (0.5 + 0.5), the right edge. Screen y grows
		// downward, so height above the camera moves up, scaled by the width just as x is.
		return new float[] { world.getViewWidth() * (0.5f + (at[0] - camera.getLocation(0)) / span),
				world.getViewHeight() / 2f - (at[1] - camera.getLocation(1)) * world.getViewWidth() / span };
	}

	private TFHolder thumb(int slot) {
		// The switcher's object holds one thumb per slot, and each thumb is itself a holder of
		// panels; the tests use slots 0 to 4 for the workspaces and the next slot for adding one.
		return (TFHolder) ((TFHolder) mLocator.getWorkspaceSwitcher().getObject()).getObjectInSlot(slot);
	}

	/** The delete icon, the last panel of a workspace thumb. */
	private float[] deleteIcon(int slot) {
		return screenOf(thumb(slot).getObjectInSlot(thumb(slot).getSlotCount() - 1));
	}

	/** Menu "Launcher settings", a tap on that checkbox, back to the home screen. */
	private void toggleSetting(int keyId) {
		ReginaLauncherSettings settings = openSettings(mController);
		// click takes the preference key, which is read from the string resource.
		click(settings, settings.getString(keyId));
		back(mController, settings);
	}

	private int[] uids() {
		// Listed in the locator's current order, so a reorder shows up as a permuted array.
		int[] uids = new int[mLocator.getWorkspaceCount()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = mLocator.getWorkspace(i).getUID();
		}
		return uids;
	}

	private static File writeImage(File file, int color) throws IOException {
		// 64 by 94 pixels filled with one colour and saved as lossless PNG, so any pixel read back
		// later is exactly that colour.
		Bitmap image = Bitmap.createBitmap(64, 94, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The colour the workspace's background panel shows. */
	private static int shownColor(RGWorkspace workspace) {
		// Reads pixel (5, 5) of face 0; the wallpapers are single-coloured, so one pixel is
		// enough.
		return workspace.getBackgroundPanel().getFaceImage(0).getPixel(5, 5);
	}

	@Test
	public void draggingTheEmptyWorkspaceOrTheBandScrollsOneWorkspace() {
		start();
		// Five workspaces, starting at the middle index 2.
		assertEquals(2, mLocator.getCurrentWorkspaceIndex());
		flick(-100);
		assertEquals(3, mLocator.getCurrentWorkspaceIndex());
		float[] band = screenOf(mLauncher.getWorkspaceControlBtn().getPlaceHolder());
		// The band is the workspace control's placeholder. Dragging it 60 px right goes back one
		// workspace, the opposite way from a left flick.
		drag(band, new float[] { band[0] + 60, band[1] });
		assertEquals(2, mLocator.getCurrentWorkspaceIndex());
		// The drags change only the workspace; the view mode stays 0, the mode outside the thumb
		// view.
		assertEquals(0, mLauncher.getViewMode());
	}

	@Test
	public void theEndsStopWithAToastUnlessEndlessIsOnThenTheyWrapAround() {
		start();
		// From index 2, two left flicks reach the last index 4; the third finds no workspace and
		// shows the right-end toast.
		flick(-100);
		flick(-100);
		flick(-100);
		assertEquals(4, mLocator.getCurrentWorkspaceIndex());
		assertEquals(mLauncher.getString(R.string.rls_toast_msg_end_right_workspace), ShadowToast.getTextOfLatestToast());
		// Of five right flicks, four reach index 0 and the fifth shows the left-end toast.
		for (int i = 0; i < 5; i++) {
			flick(100);
		}
		assertEquals(0, mLocator.getCurrentWorkspaceIndex());
		assertEquals(mLauncher.getString(R.string.rls_toast_msg_end_left_workspace), ShadowToast.getTextOfLatestToast());

		// With endless on, a right flick from 0 wraps to 4 and a left flick from 4 wraps back to
		// 0.
		toggleSetting(R.string.rls_key_workspace_endless);
		flick(100);
		assertEquals(4, mLocator.getCurrentWorkspaceIndex());
		flick(-100);
		assertEquals(0, mLocator.getCurrentWorkspaceIndex());
	}

	@Test
	public void pinchingInShowsEveryWorkspaceAsAThumbAndATapGoesThere() {
		start();
		pinchIn();
		// View mode 1 is the thumb view. Reserved param 0 of each thumb holds the UID of the
		// workspace in that slot.
		assertEquals(1, mLauncher.getViewMode());
		for (int i = 0; i < 5; i++) {
			assertTrue(thumb(i).isVisible());
			assertEquals(mLocator.getWorkspace(i).getUID(), thumb(i).getReservedParam(0));
		}
		assertFalse("the add thumb shows in edit mode only", thumb(5).isVisible());
		// A tap on a thumb leaves the thumb view on that thumb's workspace.
		tap(screenOf(thumb(4)));
		assertEquals(0, mLauncher.getViewMode());
		assertEquals(4, mLocator.getCurrentWorkspaceIndex());
	}

	@Test
	public void editModeAddsWorkspacesUpToSevenAndDeletesThemDownToThree() {
		start();
		pinchIn();
		// A long press near the top of the thumb view enters edit mode, view mode 3.
		longPress(new float[] { 160, 20 });
		assertEquals(3, mLauncher.getViewMode());
		// Taps on slot 5 and then slot 6 add the sixth and seventh workspaces, and the count is
		// saved to preferences as well.
		tap(screenOf(thumb(5)));
		tap(screenOf(thumb(6)));
		assertEquals(7, mLocator.getWorkspaceCount());
		assertEquals(7, mLauncher.getReginaPref().getWorkspaceCount(false));
		// At seven workspaces slot 7 stays hidden, and a tap on it adds nothing.
		assertFalse(thumb(7).isVisible());
		tap(screenOf(thumb(7)));
		assertEquals(7, mLocator.getWorkspaceCount());

		// Deletes the first workspace each time, counting down from 7: 6, 5, 4, 3.
		for (int count = 6; count >= 3; count--) {
			tap(deleteIcon(0));
			assertEquals(count, mLocator.getWorkspaceCount());
		}
		// At three workspaces the delete is refused with an alert, and the stored count stays 3.
		tap(deleteIcon(0));
		assertEquals(3, mLocator.getWorkspaceCount());
		assertEquals(3, mLauncher.getReginaPref().getWorkspaceCount(false));
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(refusal.isShowing());
		assertTrue(shadowOf(refusal).getMessage().toString().contains("at least three workspaces"));
	}

	@Test
	public void deletingAWorkspaceWithElementsAsksFirstThenTakesItsElementsWallpaperAndNameAlong() throws IOException {
		start();
		// Workspace 1 gets a shortcut row, a wallpaper file and a name, all keyed by its UID;
		// calling start() again reads them back.
		int uid = mLocator.getWorkspace(1).getUID();
		Hand.saveShortcut(mLauncher, uid, "Maps");
		File wallpaper = writeImage(new File(mLauncher.getFilesDir(), "wallpaper_" + uid + "_wallpaper.png"), 0xff808000);
		mLauncher.getReginaPref().setWallpaper(uid, wallpaper.getPath());
		mLauncher.getReginaPref().setWorkspaceName(uid, "Old", false);
		start();
		assertEquals(1, mLocator.getWorkspace(1).getElementList().size());

		pinchIn();
		longPress(new float[] { 160, 20 });
		tap(deleteIcon(1));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// The negative button cancels the delete, and all five workspaces stay.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(2000);
		assertEquals(5, mLocator.getWorkspaceCount());

		tap(deleteIcon(1));
		// Once confirmed, the workspace is deleted together with its favorites rows, wallpaper
		// file and stored name.
		Hand.confirm();
		assertEquals(4, mLocator.getWorkspaceCount());
		for (int other : uids()) {
			assertTrue(other != uid);
		}
		Cursor rows = mLauncher.getContentResolver().query(Favorites.CONTENT_URI, null, Favorites.UID + "=?",
				new String[] { String.valueOf(uid) }, null);
		assertEquals(0, rows.getCount());
		rows.close();
		assertFalse(wallpaper.exists());
		assertNull(mLauncher.getReginaPref().getWallpaper(uid));
		assertNull(mLauncher.getReginaPref().getWorkspaceNameByUID(uid, false));
	}

	@Test
	public void theAddThumbsPlusIsSizedFromTheWorkspaceThumbs() {
		start();
		pinchIn();
		longPress(new float[] { 160, 20 });
		// Slot 1 of the add thumb must be 0.4 times as wide as slot 0 of the first workspace
		// thumb.
		float width = ((TFModel) thumb(0).getObjectInSlot(0)).getWidth();
		assertEquals(0.4f * width, ((TFModel) thumb(5).getObjectInSlot(1)).getWidth(), 1e-6f);
	}

	@Test
	public void aThumbDraggedInEditModeKeepsItsNewPlaceAfterARestart() {
		start();
		int[] before = uids();
		pinchIn();
		longPress(new float[] { 160, 20 });
		// Dropping thumb 0 on slot 3 moves that workspace to index 3 and shifts indices 1 to 3
		// down by one, giving [b1, b2, b3, b0, b4].
		drag(screenOf(thumb(0)), screenOf(thumb(3)));
		int[] expected = { before[1], before[2], before[3], before[0], before[4] };
		assertArrayEquals(expected, uids());
		// Both the switcher thumbs and the browser slots must follow the new order.
		WorkspaceBrowser browser = mLocator.getWorkspaceBrowser();
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], thumb(i).getReservedParam(0));
			assertEquals(expected[i], browser.getObjectInSlot(i).getReservedParam(0));
		}
		// Calling start() again reloads everything, so the new order must have been stored.
		start();
		assertArrayEquals(expected, uids());
	}

	@Test
	public void theSecretWorkspacesRefuseEditing() {
		start();
		// In the secret workspaces the thumb view opens, but the edit long press keeps view mode 1
		// and shows a toast instead.
		mLocator.showSecretWorkspace();
		pinchIn();
		assertEquals(1, mLauncher.getViewMode());
		longPress(new float[] { 160, 20 });
		assertEquals(1, mLauncher.getViewMode());
		assertEquals(mLauncher.getString(R.string.toast_secret_workspace_edit_prevent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingAndHoldingBrowsesTheWorkspacesWithTheirNames() {
		start();
		idle(2000);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, 160, 200);
		// Five moves of 4 px leave the finger 20 px left of where it went down. Holding it there
		// for 1000 ms enters browsing, view mode 5, with every workspace's name panel showing.
		for (int i = 1; i <= 5; i++) {
			idle(16);
			touch(down, MotionEvent.ACTION_MOVE, 160 - i * 4, 200);
		}
		idle(1000);
		WorkspaceBrowser browser = mLocator.getWorkspaceBrowser();
		assertEquals(5, mLauncher.getViewMode());
		assertEquals(WorkspaceBrowser.POSITION_BROWSING_ZONE, browser.getFunctionalZone());
		for (int uid : uids()) {
			assertTrue(browser.mNamePanelMap.get(String.valueOf(uid)).isVisible());
		}
		// Ten moves of 10 px to the left, from 130 to 40, bring the head item to index 4.
		for (int i = 1; i <= 10; i++) {
			idle(16);
			touch(down, MotionEvent.ACTION_MOVE, 140 - i * 10, 200);
		}
		assertEquals(4, browser.getHeadItemIndex());
		// Lifting the finger ends browsing on the head item's workspace.
		touch(down, MotionEvent.ACTION_UP, 40, 200);
		idle(2000);
		assertEquals(0, mLauncher.getViewMode());
		assertEquals(4, mLocator.getCurrentWorkspaceIndex());
	}

	@Test
	public void aNameGivenInTheEditTabIsStoredAndShownOnASwitchWhileThatSettingIsOn() {
		start();
		// A long press on an empty spot of the workspace opens the Add/Edit dialog.
		longPress(new float[] { 160, 150 });
		Dialog addEdit = ShadowDialog.getLatestDialog();
		addEdit.findViewById(R.id.dialog_edit_tab).performClick();
		addEdit.findViewById(R.id.edit_name_btn).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.et_wsname)).setText("Office");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short idle lets the name dialog close after OK.
		idle(100);
		assertFalse(name.isShowing());
		// The name is stored under the UID of the current workspace.
		assertEquals("Office", mLauncher.getReginaPref().getWorkspaceNameByUID(mLocator.getCurrentWorkspaceUID(), false));

		TextView shown = mLauncher.getWorkspaceName();
		// Flicking away and back shows the stored name in the launcher's name view when the
		// workspace comes into view.
		flick(-100);
		flick(100);
		assertEquals("Office", shown.getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());

		// With that setting turned off, the name view is invisible after the next switch.
		toggleSetting(R.string.rls_key_workspace_name_workspace);
		flick(-100);
		assertEquals(View.INVISIBLE, shown.getVisibility());
	}

	@Test
	public void aNameGivenFromTheEditDialogIsStored() {
		start();
		// Opens the edit dialog directly, without going through the Add tab.
		mLauncher.showSelectDialog(DialogCare.DIALOG_TYPE_EDIT);
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_name_btn).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.et_wsname)).setText("Home");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Home", mLauncher.getReginaPref().getWorkspaceNameByUID(mLocator.getCurrentWorkspaceUID(), false));
	}

	@Test
	public void aGalleryCropBecomesTheCurrentWorkspacesWallpaper() throws IOException {
		start();
		longPress(new float[] { 160, 150 });
		Dialog addEdit = ShadowDialog.getLatestDialog();
		addEdit.findViewById(R.id.dialog_edit_tab).performClick();
		addEdit.findViewById(R.id.edit_wallpaper_btn).performClick();
		// Item 0 of the wallpaper choice is the gallery.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult crop = shadowOf(mLauncher).getNextStartedActivityForResult();
		// The launcher asks for content with crop set to "true", under request code 9.
		assertEquals(9, crop.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, crop.intent.getAction());
		assertEquals("true", crop.intent.getStringExtra("crop"));

		// The host's part: the gallery crops a picture and hands it back.
		File cropped = writeImage(new File(mLauncher.getCacheDir(), "cropped.png"), 0xff336699);
		// The result carries the file URI. The launcher stores the image in its files directory
		// under the workspace's UID and points the preference at that absolute path.
		shadowOf(mLauncher).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
		idle(2000);
		RGWorkspace workspace = mLocator.getCurrentWorkspace();
		File wallpaper = new File(mLauncher.getFilesDir(), "wallpaper_" + workspace.getUID() + "_wallpaper.png");
		assertTrue(wallpaper.exists());
		assertEquals(wallpaper.getAbsolutePath(), mLauncher.getReginaPref().getWallpaper(workspace.getUID()));
		// The background panel then shows the cropped image's colour.
		assertEquals(0xff336699, shownColor(workspace));
	}

	@Test
	public void aThemesWallpaperGoesToTheWorkspaceShownWhenItWasChosen() throws Exception {
		start();
		// Installs the theme APK so the theme selector can find it.
		ThemePackage.install(mLauncher);
		// A left flick makes workspace 3 the one showing when the wallpaper menu opens.
		flick(-100);
		Hand.menu(mLauncher, R.string.menu_wall_paper);
		// Item 1 of the wallpaper choice opens the theme selector.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent themesIntent = shadowOf(mLauncher).getNextStartedActivity();
		// Paused and stopped, as when the theme selector covers the launcher.
		mController.pause().stop();

		ReginaThemeSelector themes = Robolectric.buildActivity(ReginaThemeSelector.class, themesIntent).setup().get();
		ListView list = themes.getListView();
		// populateItems lays out the list rows, so child 0 exists to be read.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("Regina Theme", ((TextView) list.getChildAt(0).findViewById(R.id.theme_name)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent wallpapersIntent = shadowOf(themes).getNextStartedActivity();

		ReginaWallpaperSelector wallpapers = Robolectric.buildActivity(ReginaWallpaperSelector.class, wallpapersIntent).setup().get();
		Gallery gallery = wallpapers.findViewById(R.id.wallpaperGallery);
		// The theme offers two wallpapers, and index 1 is the one chosen.
		assertEquals(2, gallery.getCount());
		gallery.setSelection(1);
		wallpapers.findViewById(R.id.setWallpaperButton).performClick();
		assertEquals(wallpapers.getString(R.string.theme_wallpaper_setting_done_msg), ShadowToast.getTextOfLatestToast());
		wallpapers.finish();
		themes.finish();

		// The launcher restarts and reads the choice. Only workspace 3 gets a wallpaper file;
		// workspace 2 keeps none.
		mController.restart().resume();
		idle(2000);
		assertEquals(0xffc04020, shownColor(mLocator.getWorkspace(3)));
		assertTrue(new File(mLauncher.getReginaPref().getWallpaper(mLocator.getWorkspace(3).getUID())).exists());
		assertNull(mLauncher.getReginaPref().getWallpaper(mLocator.getWorkspace(2).getUID()));
	}

	@Test
	public void aThemeRemovedWhileListedShowsNoWallpapersAndSetsNone() throws Exception {
		start();
		ThemePackage.install(mLauncher);
		Hand.menu(mLauncher, R.string.menu_wall_paper);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ReginaThemeSelector themes = Robolectric.buildActivity(ReginaThemeSelector.class, shadowOf(mLauncher).getNextStartedActivity()).setup().get();
		// The package is removed after the selector has opened but before its list is populated,
		// so the list still offers the theme.
		shadowOf(mLauncher.getPackageManager()).removePackage("com.prinedex.regina.theme");
		shadowOf(themes.getListView()).populateItems();
		shadowOf(themes.getListView()).performItemClick(0);

		ReginaWallpaperSelector wallpapers = Robolectric.buildActivity(ReginaWallpaperSelector.class, shadowOf(themes).getNextStartedActivity()).setup().get();
		// The wallpaper selector then finds nothing, and Set writes no theme wallpaper flag to the
		// launcher's preferences.
		assertEquals(0, ((Gallery) wallpapers.findViewById(R.id.wallpaperGallery)).getCount());
		wallpapers.findViewById(R.id.setWallpaperButton).performClick();
		assertFalse(mLauncher.getSharedPreferences(mLauncher.getString(R.string.regina_pref_name), Context.MODE_PRIVATE).contains("regina.theme.wallpaper.flag"));
	}

	@Test
	@Config(shadows = ShadowSearchHost.class)
	public void theOptionsMenuOpensWhatEachItemNames() {
		start();
		ShadowActivity launcher = shadowOf(mLauncher);
		Hand.menu(mLauncher, R.string.menu_add);
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue(add.isShowing());
		// The Add dialog is recognised by its Add tab.
		assertTrue(add.findViewById(R.id.dialog_add_tab) != null);
		add.dismiss();

		Hand.menu(mLauncher, R.string.menu_wall_paper);
		AlertDialog wallpaper = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(wallpaper.isShowing());
		// Two wallpaper sources are offered: item 0 opens the gallery and item 1 the themes, as
		// the other tests use them.
		assertEquals(2, wallpaper.getListView().getAdapter().getCount());
		wallpaper.dismiss();

		Hand.menu(mLauncher, R.string.menu_settings);
		// The system settings item starts Settings.ACTION_SETTINGS.
		assertEquals(Settings.ACTION_SETTINGS, launcher.getNextStartedActivity().getAction());

		// Cleared so that the check sees only this call's request.
		ShadowSearchHost.sSearchFor = null;
		Hand.menu(mLauncher, R.string.menu_search);
		assertEquals(mLauncher.getComponentName(), ShadowSearchHost.sSearchFor);

		Hand.menu(mLauncher, R.string.menu_regina_settings);
		Intent settings = launcher.getNextStartedActivity();
		assertEquals(ReginaLauncherSettings.class.getName(), settings.getComponent().getClassName());
		// Opened from the normal home screen, settings get IsSecret set to false; the default of
		// true would show only if the extra were missing.
		assertFalse(settings.getBooleanExtra("IsSecret", true));
		// Returns from settings before the next menu item is tried.
		mController.pause().resume();
		idle(2000);

		Hand.menu(mLauncher, R.string.menu_workspaces);
		// The workspaces item opens the thumb view, view mode 1.
		assertEquals(1, mLauncher.getViewMode());
	}
}
