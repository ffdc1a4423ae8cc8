/*
 * Replaces the static Environment.getDataDirectory with a temporary root that is cached across
 * calls. The root is rebuilt only when the running test application has a different data
 * directory. The two static fields hold the root and the app directory it was linked for.
 */
package com.prinedex.regina;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: on a device, Environment.getDataDirectory() + "/data/" + the package is the
 * app's own data directory, which the settings' backup, restore and set-to-defaults name that
 * way. Here it is a temporary directory whose data/com.prinedex.regina links to the data
 * directory Robolectric gives the app.
 */
@Implements(Environment.class)
public class ShadowDataDirectory extends ShadowEnvironment {
	/**
	 * The root last handed out, paired with the app data directory its link points at.
	 */
	private static File sDataDirectory;
	private static File sAppDataDirectory;

	@Implementation
	protected static File getDataDirectory() {
		// Made anew for each test's application; Robolectric resets no static state here.
		File appDataDir = RuntimeEnvironment.getApplication().getDataDir();
		// A new test application has a different data directory, so a fresh root and link are
		// made; otherwise the cached root is returned.
		if (!appDataDir.equals(sAppDataDirectory)) {
			try {
				File dir = RuntimeEnvironment.getTempDirectory().create("android-data").toFile();
				File appDir = new File(dir, "data/" + RuntimeEnvironment.getApplication().getPackageName());
				// The data/ parent has to exist before the link can be created inside it.
				appDir.getParentFile().mkdirs();
				Files.createSymbolicLink(appDir.toPath(), appDataDir.toPath());
				sDataDirectory = dir;
				sAppDataDirectory = appDataDir;
			} catch (IOException e) {
				// Rethrown unchecked because the overridden method declares no checked exceptions.
				throw new UncheckedIOException(e);
			}
		}
		return sDataDirectory;
	}
}
