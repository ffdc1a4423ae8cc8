/*
 * Follows shortcut creation from end to end on the home screen. A long press opens the Add dialog,
 * and the system picker and the shortcut activity are answered by hand through the launcher's
 * activity shadow. The tests then check that a tap launches the shortcut, that a long drag moves
 * it and saves its new place, and that an icon resource saved in the database survives loading.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	@Test
	public void addedShortcutLaunchesOnTapAndALongPressDragMovesIt() {
		// Registers an activity that answers ACTION_CREATE_SHORTCUT, so the picker's query finds
		// exactly one choice.
		Hand.addActivity(new ComponentName("com.example.maps", "com.example.maps.Shortcut"), "Map place",
				new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
		ActivityController<ReginaLauncher> controller = Hand.start();
		ReginaLauncher launcher = controller.get();
		ShadowActivity shadow = shadowOf(launcher);

		// Long press on the empty workspace: the Add dialog, its shortcut button.
		int[] empty = { 160, 300 };
		// The press and the separate up event make a long press on an empty spot; idling lets the
		// Add dialog show.
		Hand.press(launcher, empty);
		Hand.touch(launcher, MotionEvent.ACTION_UP, empty[0], empty[1]);
		Hand.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut_btn).performClick();

		// The host's part: the system's picker lists the shortcut activities and returns the
		// chosen one; that activity returns its shortcut.
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		// The picker intent carries the intent to pick for as EXTRA_INTENT; the first matching
		// activity is the one registered above.
		Intent wanted = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		List<ResolveInfo> offered = launcher.getPackageManager().queryIntentActivities(wanted, 0);
		Intent chosen = new Intent(wanted).setClassName(offered.get(0).activityInfo.packageName, offered.get(0).activityInfo.name);
		// Answering the pick makes the launcher start the chosen activity for a result. That
		// request is answered with the shortcut's target intent and name.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, chosen);
		ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
		Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.maps", "com.example.maps.Home");
		shadow.receiveResult(create.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home map"));
		Hand.idle();
		RGWorkspace ws = launcher.getElementLocator().getCurrentWorkspace();
		// The workspace started empty, so exactly one element means the shortcut was added.
		assertEquals(1, ws.getElementList().size());
		Element shortcut = ws.getElementList().get(0);

		Hand.tap(launcher, Hand.at(launcher, shortcut));
		assertEquals(target.getComponent(), shadow.getNextStartedActivity().getComponent());
		// Pausing and resuming brings the launcher back to the front, as after leaving the
		// launched app.
		controller.pause().resume(); // back from the app

		int[] from = Hand.at(launcher, shortcut);
		// The shortcut is dragged 100 px right and 150 px down, and the changed y shows it moved.
		Hand.longDrag(launcher, from, new int[] { from[0] + 100, from[1] + 150 });
		assertEquals(1, ws.getElementList().size());
		assertNotEquals(from[1], Hand.at(launcher, shortcut)[1]);
		// The single favorites row must hold the element's new x and y, which shows the move was
		// saved and not only drawn.
		Cursor c = launcher.getContentResolver().query(ReginaSettings.Favorites.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(shortcut.getX(), c.getFloat(c.getColumnIndexOrThrow(ReginaSettings.Favorites.ELEMENT_X)), 1e-6f);
		assertEquals(shortcut.getY(), c.getFloat(c.getColumnIndexOrThrow(ReginaSettings.Favorites.ELEMENT_Y)), 1e-6f);
		c.close();
	}

	@Test
	public void aSavedShortcutKeepsItsIconResourceWhenLoaded() {
		ReginaLauncher launcher = Hand.start().get();
		int uid = launcher.getElementLocator().getCurrentWorkspace().getUID();
		// The returned row id lets the icon columns be set on that one row.
		long id = Hand.saveShortcut(launcher, uid, "Maps");
		ContentValues icon = new ContentValues();
		icon.put(ReginaSettings.Favorites.ICON_TYPE, ReginaSettings.Favorites.ICON_TYPE_RESOURCE);
		icon.put(ReginaSettings.Favorites.ICON_PACKAGE, "com.example.maps");
		icon.put(ReginaSettings.Favorites.ICON_RESOURCE, "com.example.maps:drawable/map");
		launcher.getContentResolver().update(ReginaSettings.Favorites.getContentUri(id, false), icon, null, null);

		// A second launcher start reads the workspace back from the database, so this element is
		// built from what was stored.
		ElementShortcut shortcut = (ElementShortcut) Hand.start().get().getElementLocator().getWorkspaceByUID(uid).getElementList().get(0);

		assertEquals("com.example.maps", shortcut.getIconResource().packageName);
		assertEquals("com.example.maps:drawable/map", shortcut.getIconResource().resourceName);
	}
}
