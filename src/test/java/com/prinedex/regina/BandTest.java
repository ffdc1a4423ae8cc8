/*
 * Checks the band below the workspace: its left and right side panels, each of which launches an
 * app, and its trash and uninstall areas, which take dragged elements. Shortcuts are set up with
 * place, which goes through the same maker, locator and database calls as the app list's drop, so
 * the element lists and favorites rows the tests read back start out consistent. Touches go
 * through Hand at the screen places of the band's 3D objects. A second start of the launcher shows
 * what was saved.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BandTest {
	/** An app shortcut placed on a workspace as the app list places it, and saved. */
	static Element place(ReginaLauncher launcher, ComponentName app, RGWorkspace ws) {
		Element e = launcher.getElementMaker().createShortcut(new Intent().setComponent(app), false);
		// Fails the test at once if arrange finds no room on ws, rather than saving an element
		// that was never placed.
		assertTrue(launcher.getElementLocator().arrange(e, ws));
		launcher.addElementToDatabase(e);
		return e;
	}

	@Test
	public void sideButtonsLaunchTheirApps() {
		// The dialer answers only ACTION_CALL_BUTTON with DEFAULT, not MAIN/LAUNCHER, so the left
		// panel has to find it by that action.
		IntentFilter call = new IntentFilter(Intent.ACTION_CALL_BUTTON);
		call.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName dialer = new ComponentName("com.android.contacts", "com.android.contacts.Dialer");
		Hand.addActivity(dialer, "Phone", call);
		// With nothing set, the right panel starts this browser package, and the last test relies
		// on that too.
		ComponentName browser = Hand.install("com.android.browser", "Browser");
		ActivityController<ReginaLauncher> controller = Hand.start();
		ReginaLauncher launcher = controller.get();
		ElementWorkspaceControlBtn band = launcher.getWorkspaceControlBtn();

		Hand.tap(launcher, Hand.at(launcher, band.getBandLeftAppPanel()));
		Intent left = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL_BUTTON, left.getAction());
		assertEquals(dialer, left.getComponent());
		controller.pause().resume(); // back from the app

		Hand.tap(launcher, Hand.at(launcher, band.getBandRightAppPanel()));
		assertEquals(browser, shadowOf(launcher).getNextStartedActivity().getComponent());
	}

	@Test
	public void anAppDroppedOnASidePanelReplacesItsAppAndStays() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		ElementWorkspaceControlBtn band = launcher.getWorkspaceControlBtn();
		Element e = place(launcher, zeta, launcher.getElementLocator().getCurrentWorkspace());

		// from is read before the press, but the left panel's place is read after it, because the
		// press moves the side apps.
		int[] from = Hand.at(launcher, e);
		Hand.press(launcher, from); // the side apps leave the band
		Hand.dragTo(launcher, from, Hand.at(launcher, band.getBandLeftAppPanel()));

		// The dropped shortcut leaves both the workspace and its saved row.
		assertEquals(0, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		assertEquals(0, Hand.rows(launcher));
		// A second launcher reads the panel's app back from what was saved, so its left panel
		// starts Zeta.
		ReginaLauncher again = Hand.start().get();
		Hand.tap(again, Hand.at(again, again.getWorkspaceControlBtn().getBandLeftAppPanel()));
		assertEquals(zeta, shadowOf(again).getNextStartedActivity().getComponent());
	}

	@Test
	public void anElementDroppedOnTheTrashIsDeletedWithItsRow() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		ElementWorkspaceControlBtn band = launcher.getWorkspaceControlBtn();
		// Two shortcuts of the same app, so the check shows that the trash deletes only the
		// dropped element, not every shortcut of its package.
		Element kept = place(launcher, zeta, launcher.getElementLocator().getCurrentWorkspace());
		Element e = place(launcher, zeta, launcher.getElementLocator().getCurrentWorkspace());

		Hand.longDrag(launcher, Hand.at(launcher, e), Hand.centre(band.getDeleteBound()));

		assertEquals(1, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		assertEquals(kept, launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0));
		assertEquals(1, Hand.rows(launcher));
	}

	@Test
	public void anAppDroppedOnUninstallAsksTheSystemToDeleteIt() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		ElementWorkspaceControlBtn band = launcher.getWorkspaceControlBtn();
		RGWorkspace ws = launcher.getElementLocator().getCurrentWorkspace();
		Element e = place(launcher, zeta, ws);

		// Dropping on the uninstall area starts the system's delete activity with a package: URI
		// naming Zeta's package.
		Hand.longDrag(launcher, Hand.at(launcher, e), Hand.centre(band.getUninstallBound()));
		Intent delete = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.zeta", delete.getDataString());
		assertEquals(1, ws.getElementList().size()); // until the system has removed it
	}

	@Test
	public void anAppDraggedFromTheAppListOntoUninstallLeavesNoShortcut() {
		Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		AppListTest.openAppList(launcher);

		int[] cell = Hand.appCell(launcher, AppListTest.titles(launcher).indexOf("Zeta"));
		// Drags from the list cell straight onto the uninstall area without ever releasing over
		// the workspace.
		Hand.longDrag(launcher, cell, Hand.centre(launcher.getWorkspaceControlBtn().getUninstallBound()));
		assertEquals("package:com.example.zeta", shadowOf(launcher).getNextStartedActivity().getDataString());
		// No shortcut and no row remain, so the drag placed nothing on its way.
		assertEquals(0, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		assertEquals(0, Hand.rows(launcher));
	}

	@Test
	public void aRemovedPackageLeavesEveryWorkspaceAndSidePanelButAReplacedOneStays() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ComponentName beta = Hand.install("com.example.beta", "Beta");
		ComponentName browser = Hand.install("com.android.browser", "Browser");
		// Zeta on the right side panel, as a drop leaves it (the launcher reads it when it starts).
		ActivityController<ReginaLauncher> first = Hand.start();
		Hand.waitForApps(first.get());
		ReginaPreference pref = first.get().getReginaPref();
		pref.setWorkspaceRightAppIntentAction(Intent.ACTION_MAIN);
		pref.setWorkspaceRightAppPackageName(zeta.getPackageName());
		pref.setWorkspaceRightAppClassName(zeta.getClassName());
		pref.commitPref();
		first.pause().stop().destroy();
		ReginaLauncher launcher = Hand.startWithApps();
		ElementLocator locator = launcher.getElementLocator();
		RGWorkspace ws0 = locator.getWorkspace(ElementLocator.MODE_NORMAL, 0);
		RGWorkspace ws2 = locator.getWorkspace(ElementLocator.MODE_NORMAL, 2);
		// Normal workspaces 0 and 2 and secret workspace 1, so a removal must also reach
		// workspaces that are not shown.
		RGWorkspace secret = locator.getWorkspace(ElementLocator.MODE_SECRET, 1);
		place(launcher, zeta, ws0);
		Element other = place(launcher, beta, ws0);
		place(launcher, zeta, ws2);
		place(launcher, zeta, secret);

		// A removal flagged EXTRA_REPLACING, as sent during an update, must change nothing.
		Intent replacing = new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.example.zeta"))
				.putExtra(Intent.EXTRA_REPLACING, true);
		launcher.sendBroadcast(replacing);
		Hand.idle();
		// All four shortcuts remain: Zeta and Beta on ws0, Zeta on ws2, and Zeta on the secret
		// workspace.
		assertEquals(2 + 1 + 1, ws0.getElementList().size() + ws2.getElementList().size() + secret.getElementList().size());
		assertEquals(zeta.getPackageName(), launcher.getReginaPref().getWorkspaceRightAppPackageName());

		// A real removal: the package is taken out of the package manager, then the broadcast is
		// sent.
		shadowOf(launcher.getPackageManager()).removePackage("com.example.zeta");
		Hand.broadcast(launcher, Intent.ACTION_PACKAGE_REMOVED, "com.example.zeta");
		// Waits until the app info manager no longer knows the package, which happens on the
		// loader's thread.
		Hand.waitForLoader(launcher, () -> !launcher.getAppInfoManager().isExistAppInfo("com.example.zeta"));
		// Every Zeta shortcut is gone from all three workspaces, Beta and its single row remain,
		// and the right panel falls back to the browser.
		assertEquals(1, ws0.getElementList().size());
		assertEquals(other, ws0.getElementList().get(0));
		assertEquals(0, ws2.getElementList().size());
		assertEquals(0, secret.getElementList().size());
		assertEquals(1, Hand.rows(launcher));
		Hand.tap(launcher, Hand.at(launcher, launcher.getWorkspaceControlBtn().getBandRightAppPanel()));
		assertEquals(browser, shadowOf(launcher).getNextStartedActivity().getComponent()); // the default again
	}
}
