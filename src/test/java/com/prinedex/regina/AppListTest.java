/*
 * Checks the launcher's app list from the outside. Apps are registered on the shadow package
 * manager through Hand and the launcher is started with its list loaded. The tests then send taps,
 * long drags, back keys and package broadcasts, and read back the titles in list order, the
 * workspace elements, the favorites rows and the intents started. Apps installed after the
 * launcher starts reach the list only once a package broadcast is sent and the loader has
 * finished. BandTest reuses the two static helpers.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	private static final String LAUNCHER = "Regina Launcher";

	/**
	 * Titles come in the order the list holds its AppInfos, so the equality checks test the sort
	 * order as well as the content.
	 */
	static List<String> titles(ReginaLauncher launcher) {
		List<String> titles = new ArrayList<String>();
		for (AppInfo app : launcher.getElementAppList().getAppInfos()) {
			titles.add(app.title.toString());
		}
		return titles;
	}

	/**
	 * Taps the band's apps panel at its screen place; Hand.tap idles the looper afterwards, and
	 * the assertions that follow rely on that.
	 */
	static void openAppList(ReginaLauncher launcher) {
		Hand.tap(launcher, Hand.at(launcher, launcher.getWorkspaceControlBtn().getBandAppsPanel()));
	}

	@Test
	public void centreButtonShowsEveryAppByLabelInPagesAndATapLaunchesIt() {
		// 19 apps installed out of order, some labels lower case; with the launcher itself 20,
		// so 16 on page 1 and 4 on page 2.
		String[] labels = { "sun", "Rose", "quay", "Pear", "oak", "Nut", "mint", "Lime", "kiwi", "Jam", "ivy",
				"Hop", "gum", "Fig", "elm", "Date", "cane", "Bean", "apple" };
		List<ComponentName> apps = new ArrayList<ComponentName>();
		for (int i = 0; i < labels.length; i++) {
			apps.add(Hand.install("com.example.app" + i, labels[i]));
		}
		ReginaLauncher launcher = Hand.startWithApps();

		openAppList(launcher);
		// View mode 4 together with isInAppList is what the tests expect of an open list; the back
		// test expects 0 once it is closed.
		assertEquals(4, launcher.getViewMode());
		assertTrue(launcher.getElementAppList().isInAppList());
		// Sorting ignores case, so "apple" precedes "Bean", and the launcher's own label falls
		// between "quay" and "Rose" because "Re" sorts before "Ro".
		assertEquals(Arrays.asList("apple", "Bean", "cane", "Date", "elm", "Fig", "gum", "Hop", "ivy", "Jam", "kiwi",
				"Lime", "mint", "Nut", "oak", "Pear", "quay", LAUNCHER, "Rose", "sun"), titles(launcher));
		assertEquals(2, launcher.getElementAppList().getAppPageCount());
		AppListIndicator indicator = launcher.getElementAppList().getAppListIndicator();
		assertEquals(2, indicator.getHolder().getSlotCount());

		// Tapping the second indicator slot turns to the second page, index 1.
		Hand.tap(launcher, Hand.at(launcher, indicator.getHolder().getModelInSlot(1)));
		assertEquals(1, launcher.getElementAppList().getCurrentAppListIndex());
		// A point 3 px past the midpoint between the centres of cells 0 and 1; a tap there must
		// start nothing.
		int[] gap = Hand.appCell(launcher, 0);
		gap[0] += (Hand.appCell(launcher, 1)[0] - gap[0]) / 2 + 3;
		Hand.tap(launcher, gap);
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// Page 2 holds entries 17 to 20, so its cell 0 is the 17th, "quay", which was installed
		// third, hence apps.get(2).
		Hand.tap(launcher, Hand.appCell(launcher, 0));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(apps.get(2), started.getComponent()); // "quay", the 17th
	}

	@Test
	public void backWhileTheListOpensIsIgnoredThenBackClosesIt() {
		ReginaLauncher launcher = Hand.startWithApps();
		int[] at = Hand.at(launcher, launcher.getWorkspaceControlBtn().getBandAppsPanel());
		// Raw touches are used rather than Hand.tap, which would idle the looper and let the list
		// finish opening before back arrives.
		Hand.touch(launcher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Hand.touch(launcher, MotionEvent.ACTION_UP, at[0], at[1]);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// This back arrives while the list is still opening and must leave it open.
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Hand.idle();
		assertEquals(4, launcher.getViewMode());
		assertTrue(launcher.getElementAppList().isInAppList());
		// With the list fully open, the second back closes it and returns the view mode to 0.
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Hand.idle();
		assertEquals(0, launcher.getViewMode());
	}

	@Test
	public void longPressPlacesTheAppOnTheCurrentWorkspace() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		openAppList(launcher);

		// Zeta's index in the title list is its cell on page 1, since two apps fill only one page.
		int[] cell = Hand.appCell(launcher, titles(launcher).indexOf("Zeta"));
		// The long press on the cell picks the app up, and the 30, 60 px drag drops it onto the
		// workspace.
		Hand.longDrag(launcher, cell, new int[] { cell[0] + 30, cell[1] + 60 });

		assertEquals(0, launcher.getViewMode());
		RGWorkspace ws = launcher.getElementLocator().getCurrentWorkspace();
		assertEquals(1, ws.getElementList().size());
		ElementShortcut shortcut = (ElementShortcut) ws.getElementList().get(0);
		assertEquals(zeta, shortcut.getIntent().getComponent());
		// The drop must also save exactly one favorites row carrying the workspace UID, the title
		// and the element's X position.
		Cursor c = launcher.getContentResolver().query(ReginaSettings.Favorites.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(ws.getUID(), c.getInt(c.getColumnIndexOrThrow(ReginaSettings.Favorites.UID)));
		assertEquals("Zeta", c.getString(c.getColumnIndexOrThrow(ReginaSettings.Favorites.TITLE)));
		assertEquals(shortcut.getInitPosX(), c.getFloat(c.getColumnIndexOrThrow(ReginaSettings.Favorites.ELEMENT_X)), 1e-6f);
		c.close();
	}

	@Test
	public void longPressBetweenIconsPlacesNothing() {
		Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		openAppList(launcher);

		// This is the same point between cells 0 and 1 as in the page test; a long drag from there
		// must add neither an element nor a row.
		int[] gap = Hand.appCell(launcher, 0);
		gap[0] += (Hand.appCell(launcher, 1)[0] - gap[0]) / 2 + 3;
		Hand.longDrag(launcher, gap, new int[] { gap[0] + 30, gap[1] + 60 });

		assertEquals(0, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		assertEquals(0, Hand.rows(launcher));
	}

	@Test
	public void longPressOnAFullWorkspaceSaysSoAndPlacesNothing() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();
		int placed = 0;
		// Fills the current workspace: each shortcut that arrange accepts is saved, and the first
		// refused one ends the loop unsaved, so placed counts both the elements and the rows.
		while (true) {
			Element e = launcher.getElementMaker().createShortcut(new Intent().setComponent(zeta), false);
			if (!launcher.getElementLocator().arrange(e)) {
				break;
			}
			launcher.addElementToDatabase(e);
			placed++;
		}
		Hand.idle();
		// Clears earlier toasts so the latest toast can only come from the drop below.
		ShadowToast.reset();
		openAppList(launcher);

		int[] cell = Hand.appCell(launcher, titles(launcher).indexOf("Zeta"));
		Hand.longDrag(launcher, cell, new int[] { cell[0] + 30, cell[1] + 60 });

		// The refused drop shows the no-room toast and leaves both the element count and the row
		// count at placed.
		assertEquals(launcher.getString(R.string.toast_no_more_room), ShadowToast.getTextOfLatestToast());
		assertEquals(placed, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		assertEquals(placed, Hand.rows(launcher));
	}

	@Test
	public void installedChangedAndRemovedAppsUpdateTheList() {
		Hand.install("com.example.zeta", "Zeta");
		ReginaLauncher launcher = Hand.startWithApps();

		Hand.install("com.example.beta", "Beta");
		Hand.broadcast(launcher, Intent.ACTION_PACKAGE_ADDED, "com.example.beta");
		// waitForLoader is used rather than idle because the broadcast hands its work to the
		// loader's thread.
		Hand.waitForLoader(launcher, () -> titles(launcher).size() == 3);
		assertEquals(Arrays.asList("Beta", LAUNCHER, "Zeta"), titles(launcher));

		// Relabels Beta's existing activity to "Yak", since addActivityIfNotPresent returns the
		// one install registered; the change broadcast then makes the list reload it, and "Yak"
		// now sorts after the launcher.
		shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.beta", "com.example.beta.Main"))
				.nonLocalizedLabel = "Yak";
		Hand.broadcast(launcher, Intent.ACTION_PACKAGE_CHANGED, "com.example.beta");
		Hand.waitForLoader(launcher, () -> titles(launcher).contains("Yak"));
		assertEquals(Arrays.asList(LAUNCHER, "Yak", "Zeta"), titles(launcher));

		// The package is removed from the package manager first and then broadcast, as the system
		// does.
		shadowOf(launcher.getPackageManager()).removePackage("com.example.zeta");
		Hand.broadcast(launcher, Intent.ACTION_PACKAGE_REMOVED, "com.example.zeta");
		Hand.waitForLoader(launcher, () -> titles(launcher).size() == 2);
		assertEquals(Arrays.asList(LAUNCHER, "Yak"), titles(launcher));
	}

	@Test
	public void secretAppsAreLeftOutUnlessInSecretMode() {
		ComponentName zeta = Hand.install("com.example.zeta", "Zeta");
		Hand.install("com.example.beta", "Beta");
		ReginaLauncher launcher = Hand.startWithApps();

		// What the secret app selector sends when Zeta is checked as hidden.
		launcher.sendBroadcast(new Intent(AppInfoManager.SET_SECRET_APPLIST)
				.putParcelableArrayListExtra(SecretAppSelector.ADDED_COMPONENTNAME_LIST, new ArrayList<ComponentName>(Arrays.asList(zeta)))
				.putParcelableArrayListExtra(SecretAppSelector.REMOVED_COMPONENTNAME_LIST, new ArrayList<ComponentName>()));
		Hand.idle();
		// Once the broadcast with Zeta in the added list has been handled, Zeta is left out of the
		// list.
		assertEquals(Arrays.asList("Beta", LAUNCHER), titles(launcher));

		// Secret mode lists the hidden apps too.
		launcher.getElementLocator().showSecretWorkspace();
		Hand.idle();
		assertEquals(Arrays.asList("Beta", LAUNCHER, "Zeta"), titles(launcher));

		// A fresh launcher starts outside secret mode yet still leaves Zeta out, so the hidden set
		// outlives the instance that received it.
		ReginaLauncher again = Hand.startWithApps();
		assertEquals(Arrays.asList("Beta", LAUNCHER), titles(again));
	}
}
