package com.prinedex.regina;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the theme package stand-in (stubs/theme) for a test run, as Android would install
 * another app: aapt packs its manifest and drawables, Robolectric's package manager takes the
 * package read from that APK, with its THEME activity's intent filter, and gives out the APK's own
 * resources for getResourcesForApplication.
 */
final class ThemePackage {
	static final String PACKAGE = "com.prinedex.regina.theme";
	static final String ACTION = "com.prinedex.regina.THEME";

	static void install(Context context) throws Exception {
		File apk = File.createTempFile("regina-theme", ".ap_");
		apk.deleteOnExit();
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "stubs/theme/AndroidManifest.xml", "-S", "stubs/theme/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0)
			throw new IllegalStateException("aapt failed on stubs/theme");
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
		ShadowPackageManager spm = shadowOf(pm);
		ActivityInfo[] activities = info.activities;
		info.activities = null;
		spm.installPackage(info);
		for (ActivityInfo activity : activities) {
			System.out.println("act pkg=" + activity.packageName + " name=" + activity.name + " label=" + activity.nonLocalizedLabel + "/" + activity.labelRes + " app=" + activity.applicationInfo);
			spm.addOrUpdateActivity(activity);
			IntentFilter filter = new IntentFilter(ACTION);
			filter.addCategory("android.intent.category.DEFAULT");
			spm.addIntentFilterForActivity(new ComponentName(info.packageName, activity.name), filter);
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		Resources own = context.getResources();
		ShadowPackageManager.resources.put(info.packageName, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
	}
}
