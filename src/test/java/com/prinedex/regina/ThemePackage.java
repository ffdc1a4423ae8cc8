/*
 * Builds an APK from the theme sources with the aapt tool and registers it with Robolectric's
 * package manager. The theme is then found by its action, and its resources can be read as another
 * app's. install must run before anything queries the THEME action.
 */
package com.prinedex.regina;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the theme package stand-in (stubs/theme) for a test run, as Android installs another
 * app: aapt packs its manifest and drawables into an APK; Robolectric's package manager takes the
 * package read from that APK, with its activity answering the THEME action, and hands out the APK's
 * own resources from getResourcesForApplication.
 */
final class ThemePackage {
	/**
	 * The action the theme activity answers, matched together with the default category.
	 */
	static final String ACTION = "com.prinedex.regina.THEME";

	static void install(Context context) throws Exception {
		// The temporary APK is removed when the JVM exits; -f lets aapt overwrite the empty file
		// that createTempFile made.
		File apk = File.createTempFile("regina-theme", ".ap_");
		apk.deleteOnExit();
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "stubs/theme/AndroidManifest.xml", "-S", "stubs/theme/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		// A non-zero exit from aapt means there is no usable APK, so the install stops here.
		if (aapt.waitFor() != 0)
			throw new IllegalStateException("aapt could not pack stubs/theme");

		PackageManager pm = context.getPackageManager();
		ShadowPackageManager packages = shadowOf(pm);
		// Reads the package and its activities back from the built APK, so the package name and
		// activity names come from its manifest.
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
		// The activities are added after the package: Robolectric keeps intent filters only for
		// activities added that way.
		ActivityInfo[] activities = info.activities;
		// Cleared so that installPackage registers the package alone; the saved array is added
		// right after.
		info.activities = null;
		packages.installPackage(info);
		for (ActivityInfo activity : activities) {
			packages.addOrUpdateActivity(activity);
			IntentFilter filter = new IntentFilter(ACTION);
			// DEFAULT is added because implicit activity starts match only activities whose
			// filters list that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packages.addIntentFilterForActivity(new ComponentName(info.packageName, activity.name), filter);
		}

		// An AssetManager holding only the APK, combined with the app's display metrics and
		// configuration, gives the theme its own resources. Storing them under the package name is
		// what getResourcesForApplication hands out.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Resources own = context.getResources();
		ShadowPackageManager.resources.put(info.packageName, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
	}
}
