/*
 * Checks the App Manager widget against a faked package manager and activity manager: install
 * registers packages with chosen flags, running sets the running processes and free memory, and
 * the test reads what the widget draws and where its taps lead. The widget must list running apps
 * that are not plain system apps, refresh on a tap, and show the same state after a launcher
 * restart.
 */
package com.prinedex.regina.widgets.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AppManagerWidgetTest {
	/**
	 * flags decide how the widget treats the app: 0 is a third-party app, FLAG_SYSTEM alone a
	 * system app, and FLAG_SYSTEM with FLAG_UPDATED_SYSTEM_APP an updated system app.
	 */
	static void install(String pkg, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The system's running processes, one a package, and its free memory. */
	static void running(long freeMegabytes, String... packages) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String pkg : packages) {
			// Process ids count up from 100 in order, so each package gets its own pid.
			processes.add(new ActivityManager.RunningAppProcessInfo(pkg, processes.size() + 100,
					new String[] { pkg }));
		}
		shadowOf(am).setProcesses(processes);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// availMem is in bytes: 512 becomes 536870912, which the widget's header shows back as
		// 512M.
		memory.availMem = freeMegabytes * 1024 * 1024;
		shadowOf(am).setMemoryInfo(memory);
	}

	@Test
	public void listsRunningThirdPartyAppsOpensTheirDetailsAndRefreshes() {
		install("com.example.maps", "Maps", 0);
		install("com.example.notes", "Notes", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		// Phone runs but is a system app, and Radio is installed but not running; neither may
		// appear.
		install("com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.radio", "Radio", 0);
		running(512, "com.example.maps", "com.example.phone");
		WidgetRun run = WidgetRun.start();
		AppManagerWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_APP_MANAGER);
		String shown = WidgetRun.shown(widget);
		assertTrue(shown.contains("App Manager - 512M free"));
		assertTrue(shown.contains("\nMaps"));
		assertFalse(shown.contains("Phone"));
		assertFalse(shown.contains("Radio"));

		// This point falls on the first row, Maps, whose details screen opens with a package: URI.
		run.tap(widget, 200, 72 + 30);
		Intent details = shadowOf(run.launcher).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());

		// Notes now runs too, and as an updated system app it is listed.
		running(256, "com.example.notes", "com.example.maps", "com.example.phone");
		// This tap refreshes the widget, which then reads the new memory figure and process list.
		run.tap(widget, 100, 36);
		shown = WidgetRun.shown(widget);
		assertTrue(shown.contains("App Manager - 256M free"));
		// Notes runs before Maps yet is drawn below it, so the rows do not follow process order.
		assertTrue(shown.indexOf("\nMaps") < shown.indexOf("\nNotes"));

		// After the restart, the restored widget shows the latest state, 256M.
		run = run.restart();
		assertTrue(WidgetRun.shown(run.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0))
				.contains("App Manager - 256M free"));
	}
}
