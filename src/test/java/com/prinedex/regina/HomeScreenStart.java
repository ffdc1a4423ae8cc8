/*
 * Starts the launcher, then prints its view mode, which workspace is current, each workspace's
 * UID, stored name and element class names, whether the band's place holder sits in a world, and
 * how many apps the app info manager holds; it asserts nothing.
 */
package com.prinedex.regina;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (starts the launcher as Android would) and prints what the
 * home screen holds. Run with: mvn -B -q test -Dtest=HomeScreenStart
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart {
	@Test
	public void start() {
		ReginaLauncher launcher = Hand.start().get();
		ElementLocator locator = launcher.getElementLocator();
		ReginaPreference pref = launcher.getReginaPref();
		// Indexes are zero-based, so one is added before printing: the workspace at index 0 of 5
		// prints as workspace 1 of 5.
		System.out.println("Regina home screen, view mode " + launcher.getViewMode()
				+ ", workspace " + (locator.getCurrentWorkspaceIndex() + 1) + " of " + locator.getWorkspaceCount());
		for (int i = 0; i < locator.getWorkspaceCount(); i++) {
			RGWorkspace ws = locator.getWorkspace(i);
			StringBuilder elements = new StringBuilder();
			for (Element e : ws.getElementList()) {
				elements.append(' ').append(e.getClass().getSimpleName());
			}
			System.out.println("  workspace " + (i + 1) + " (uid " + ws.getUID() + ") name: "
					+ pref.getWorkspaceNameByUID(ws.getUID(), false) + ", elements:" + elements);
		}
		System.out.println("  band attached: " + (launcher.getWorkspaceControlBtn().getPlaceHolder().getWorld() != null)
				+ ", apps in the list: " + launcher.getAppInfoManager().getAppInfo().size());
	}
}
