/*
 * Checks the launcher's own start-up: the workspace count and band, the first-run progress dialog
 * closing once apps load, and a shortcut picked through the two-step system flow. The shortcut is
 * stored in the favourites provider and shown again on a later start. The picker's and the
 * shortcut activity's results are fed in by hand through the activity shadow.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReginaLauncherTest {
	@Test
	public void startsWithItsWorkspacesAndTheBand() {
		ReginaLauncher launcher = Hand.start().get();
		// The workspace count on screen follows the stored count, five by default.
		assertEquals(launcher.getReginaPref().getWorkspaceCount(false), launcher.getElementLocator().getWorkspaceCount());
		assertEquals(5, launcher.getElementLocator().getWorkspaceCount());
		assertNotNull(launcher.getWorkspaceControlBtn().getPlaceHolder().getWorld());
		assertEquals(0, launcher.getViewMode());
	}

	@Test
	public void theFirstRunDialogClosesWhenTheAppsAreLoaded() {
		// Built directly, so the first-run progress dialog is the latest dialog when it is
		// checked.
		ReginaLauncher launcher = Robolectric.buildActivity(ReginaLauncher.class).setup().get();
		Dialog setup = ShadowDialog.getLatestDialog();
		assertTrue(setup instanceof ProgressDialog);
		Hand.waitForApps(launcher);
		// Status 1 marks the first run done, and the dialog closes with it.
		assertEquals(1, launcher.getReginaPref().getInitializationStatus());
		assertFalse(setup.isShowing());
	}

	@Test
	public void pickedShortcutIsSavedAndBackAfterRestart() {
		ReginaLauncher launcher = Hand.start().get();
		ShadowActivity shadow = shadowOf(launcher);
		// Step one: the launcher starts the shortcut picker for a result, and the reply names the
		// activity that creates the chosen shortcut.
		launcher.executePickShortcut();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		Intent shortcutActivity = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.maps", "com.example.maps.Shortcut");
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, shortcutActivity);
		// Step two: the launcher starts that activity for a result, and its reply carries the
		// target and the label in the standard shortcut extras.
		ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
		assertEquals(shortcutActivity.getComponent(), create.intent.getComponent());
		Intent target = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.example.maps", "com.example.maps.Home"));
		shadow.receiveResult(create.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home map"));
		// Idling lets the launcher finish adding the shortcut before the workspace and provider
		// are read.
		Hand.idle();
		int uid = launcher.getElementLocator().getCurrentWorkspaceUID();
		assertEquals(1, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());

		Cursor c = launcher.getContentResolver().query(ReginaSettings.Favorites.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		// The stored row keeps the UID of the workspace that was current and the shortcut's name.
		assertEquals(uid, c.getInt(c.getColumnIndexOrThrow(ReginaSettings.Favorites.UID)));
		assertEquals("Home map", c.getString(c.getColumnIndexOrThrow(ReginaSettings.Favorites.TITLE)));
		c.close();

		// A second start finds the shortcut in the same workspace, with the same target component.
		ReginaLauncher again = Hand.start().get();
		RGWorkspace ws = again.getElementLocator().getWorkspaceByUID(uid);
		assertEquals(1, ws.getElementList().size());
		assertEquals(target.getComponent(), ((ElementShortcut) ws.getElementList().get(0)).getIntent().getComponent());
	}
}
