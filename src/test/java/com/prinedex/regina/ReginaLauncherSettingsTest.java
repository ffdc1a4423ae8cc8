/*
 * Tests the settings screen opened from the launcher's menu: home-screen checkboxes, backup and
 * restore to the card, set to defaults, restart, uninstall, manual links and the version item.
 * openSettings, click and back replay the system's steps around the screen. The launcher is paused
 * and stopped while settings are open, each tap runs its queued work, and leaving restarts and
 * resumes the launcher. After actions that kill the process, startNewProcess recreates the
 * provider and starts again, so the data comes back from the stored files.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDataDirectory.class)
public class ReginaLauncherSettingsTest {
	/**
	 * Set by start, so the helpers pause, stop, restart and resume the same launcher.
	 */
	private ActivityController<ReginaLauncher> mLauncher;

	@Before
	public void mountCard() {
		// Backup and restore use the external storage directory, so every test starts with it
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Menu, "Regina settings": the launcher goes to the background behind the settings. */
	static ReginaLauncherSettings openSettings(ActivityController<ReginaLauncher> launcher) {
		Hand.menu(launcher.get(), R.string.menu_regina_settings);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		// Pausing and stopping before the settings are built follows the order Android uses when a
		// new activity covers the launcher.
		launcher.pause().stop();
		return Robolectric.buildActivity(ReginaLauncherSettings.class, intent).setup().get();
	}

	/** What the preference list does on a tap. */
	static void click(ReginaLauncherSettings settings, String key) {
		PreferenceScreen root = settings.getPreferenceScreen();
		settings.findPreference(key).performClick(root);
		// Idling runs the work the tap posted, so its effects can be checked right after.
		Hand.idle();
	}

	/** Back from the settings: the launcher comes to the front again. */
	static void back(ActivityController<ReginaLauncher> launcher, ReginaLauncherSettings settings) {
		settings.finish();
		// The checkbox test looks at the home screen only after this restart and resume.
		launcher.restart().resume();
		Hand.idle();
	}

	private ReginaLauncher start() {
		mLauncher = Hand.start();
		return mLauncher.get();
	}

	/**
	 * A new process after the launcher killed its own: the provider opens the database file anew
	 * (the host's part), then the home activity starts.
	 */
	private ReginaLauncher startNewProcess() {
		// The authority must match the provider's, or the launcher's queries would not reach the
		// new instance.
		Robolectric.setupContentProvider(ReginaProvider.class, "com.prinedex.regina.settings");
		return start();
	}

	@Test
	public void eachCheckboxTakesEffectOnTheHomeScreen() {
		ReginaLauncher launcher = start();
		ReginaPreference pref = launcher.getReginaPref();
		assertFalse(launcher.getElementLocator().isWorkspaceEndlessMode());
		assertTrue(launcher.getWorld().isAntiAliasing());

		ReginaLauncherSettings settings = openSettings(mLauncher);
		// Each checkbox is tapped once, flipping it from its default: endless mode ends up on,
		// antialiasing and the rest end up off.
		for (int key : new int[] { R.string.rls_key_workspace_endless, R.string.rls_key_workspace_name_workspace,
				R.string.rls_key_workspace_name_browser, R.string.rls_key_workspace_vibration,
				R.string.rls_key_reflection_wsscroller, R.string.rls_key_reflection_applist,
				R.string.rls_key_shortcut_expansion, R.string.rls_key_antialias, R.string.rls_key_applist_scroll_effect }) {
			click(settings, settings.getString(key));
		}
		back(mLauncher, settings);

		assertTrue(launcher.getElementLocator().isWorkspaceEndlessMode());
		assertFalse(launcher.getWorld().isAntiAliasing());
		assertFalse(pref.getWorkspaceName());
		assertFalse(pref.getBrowserName());
		assertFalse(pref.getWorkspaceVibration());
		assertFalse(pref.getReflectionWsScroller());
		assertFalse(pref.getReflectionAppList());
		assertFalse(pref.getShortCutExpansion());
		assertFalse(pref.isAppListScrollEffectOn());
	}

	@Test
	public void backupOnAFreshInstallSucceeds() throws Exception {
		start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "backup");
		Hand.confirm();
		// The backup runs in the background, so the success toast is the sign that it finished.
		Hand.waitFor(() -> settings.getString(R.string.rls_toast_msg_backup_success).equals(ShadowToast.getTextOfLatestToast()));
		File card = Environment.getExternalStorageDirectory();
		assertTrue(new File(card, "regina_launcher.db").isFile());
		assertTrue(new File(card, "regina_preferences.xml").isFile());
		// Even a fresh install yields the database, the preferences file and a .nomedia marker in
		// the backup folder.
		assertTrue(new File(card, "ReginaBackup/.nomedia").isFile());

		// A second backup in the same visit closes its progress dialog too.
		ShadowToast.reset();
		click(settings, "backup");
		Hand.confirm();
		Hand.waitFor(() -> settings.getString(R.string.rls_toast_msg_backup_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backupThenRestoreBringsBackTheHomeScreenAfterTheRestart() throws Exception {
		ReginaLauncher launcher = start();
		ReginaPreference pref = launcher.getReginaPref();
		// UID of the workspace at index 1. Its wallpaper file is named from the stored prefix,
		// this UID and the stored postfix.
		int uid = pref.getWorkspaceUID(1, false);
		long kept = Hand.saveShortcut(launcher, uid, "kept");
		pref.setWorkspaceName(uid, "Work", false);
		File wallpaper = new File(launcher.getFilesDir(), pref.getWorkpaceWallpaperPrefix() + uid + pref.getWorkpaceWallpaperPostfix());
		Files.write(wallpaper.toPath(), new byte[] { 1, 2, 3 });

		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "backup");
		Hand.confirm();
		// Nothing changes until the marker file exists, so the later edits cannot end up in the
		// backup.
		Hand.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "ReginaBackup/.nomedia").exists());

		// Changed after the backup: one more shortcut, another name, the wallpaper gone.
		Hand.saveShortcut(launcher, uid, "later");
		pref.setWorkspaceName(uid, "Games", false);
		assertTrue(wallpaper.delete());

		click(settings, "restore");
		Hand.confirm();
		Hand.waitFor(() -> settings.getString(R.string.rls_toast_msg_restore_success).equals(ShadowToast.getTextOfLatestToast()));
		back(mLauncher, settings);
		// Leaving settings after a restore finishes the launcher and kills its process, so only a
		// fresh start reads the restored files.
		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ReginaLauncher again = startNewProcess();
		assertEquals("Work", again.getReginaPref().getWorkspaceNameByUID(uid, false));
		List<Long> ids = new ArrayList<Long>();
		for (Element e : again.getElementLocator().getWorkspaceByUID(uid).getElementList()) {
			ids.add(e.getElementId());
		}
		// Only the shortcut saved before the backup comes back; the one added after it is gone.
		assertEquals(List.of(kept), ids);
		// The wallpaper deleted after the backup is back in the files folder.
		assertTrue(wallpaper.isFile());
		assertFalse(again.isFinishing());
	}

	@Test
	public void aRestoreWhoseBackupWentMissingKeepsTheDataAndSaysSo() throws Exception {
		start();
		File card = Environment.getExternalStorageDirectory();
		File backupPrefs = new File(card, "regina_preferences.xml");
		// One-byte files on the card give restore backup copies to offer.
		Files.write(new File(card, "regina_launcher.db").toPath(), new byte[] { 1 });
		Files.write(backupPrefs.toPath(), new byte[] { 1 });
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "restore");
		assertTrue(backupPrefs.delete()); // the card's copy goes while the dialog asks
		Hand.confirm();
		Hand.waitFor(() -> settings.getString(R.string.rls_toast_msg_restore_file_not_found).equals(ShadowToast.getTextOfLatestToast()));
		// The failure closes the progress dialog too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(settings.getDatabasePath("regina_launcher.db").isFile());
		// The app's own database and preferences are still present, so the failed restore removed
		// nothing.
		assertTrue(new File(settings.getDataDir(), "shared_prefs/regina_preferences.xml").isFile());
	}

	@Test
	public void setToDefaultsClearsTheHomeScreen() throws Exception {
		ReginaLauncher launcher = start();
		ReginaPreference pref = launcher.getReginaPref();
		int uid = pref.getWorkspaceUID(0, false);
		Hand.saveShortcut(launcher, uid, "gone");
		pref.setWorkspaceName(uid, "Work", false);
		File wallpaper = new File(launcher.getFilesDir(), "wallpaper_" + uid + "_wallpaper.png");
		Files.write(wallpaper.toPath(), new byte[] { 1 });

		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "settodef_launcher");
		Hand.confirm();
		// Confirming finishes the settings screen and deletes the wallpaper at once, before the
		// launcher comes back.
		assertTrue(settings.isFinishing());
		assertFalse(wallpaper.exists());
		back(mLauncher, settings);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ReginaLauncher again = startNewProcess();
		assertEquals(0, Hand.rows(again));
		assertNull(again.getReginaPref().getWorkspaceNameByUID(uid, false));
		// After the new start there are no rows and no stored name, and the five workspaces are
		// back.
		assertEquals(5, again.getElementLocator().getWorkspaceCount());
		assertFalse(again.isFinishing());
	}

	@Test
	public void restartEndsTheLauncherSoItStartsAgain() {
		ReginaLauncher launcher = start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "restart_launcher");
		// Restart needs no confirmation: the tap alone finishes the settings screen.
		assertTrue(settings.isFinishing());
		back(mLauncher, settings);
		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// A new start after the kill comes up without finishing.
		assertFalse(start().isFinishing());
	}

	@Test
	public void uninstallOffersTheInstalledSiblingsAndItself() {
		ReginaLauncher launcher = start();
		// Both sibling packages are registered so the uninstall offers them.
		for (String pkg : new String[] { ReginaPreference.PACKAGE_NAME_WEATHER_SERVER, ReginaPreference.PACKAGE_NAME_TASKS }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(launcher.getPackageManager()).installPackage(info);
		}
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "uninstall_launcher");
		Hand.confirm();
		List<String> deleted = new ArrayList<String>();
		for (Intent i; (i = shadowOf(settings).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, i.getAction());
			// The data is a package URI whose scheme-specific part is the package name. Each one
			// goes to the front, reversing the order the shadow hands them out.
			deleted.add(0, i.getData().getSchemeSpecificPart());
		}
		// The siblings come first and the launcher's own package comes last.
		assertEquals(List.of(ReginaPreference.PACKAGE_NAME_WEATHER_SERVER, ReginaPreference.PACKAGE_NAME_TASKS,
				ReginaPreference.PACKAGE_NAME_REGINA_LAUNCHER), deleted);
	}

	@Test
	public void manualLinksOpenInTheBrowserAndTheVersionItemChecksForUpdates() {
		start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "manual_gettingstarted");
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(settings.getString(R.string.rls_manual_gettingstarted_link), started.getDataString());
		click(settings, "manual_faq");
		assertEquals(settings.getString(R.string.rls_manual_faq_link), shadowOf(settings).getNextStartedActivity().getDataString());

		// The version item's title carries the installed version name.
		assertEquals("Version 1.0.0", settings.findPreference("launcher_updater").getTitle());
		click(settings, "launcher_updater");
		assertEquals(ReginaCheckForUpdate.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
