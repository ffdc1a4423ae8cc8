/*
 * Sends Android's HOME intent to the running launcher while a second home activity is registered.
 * It checks that the home chooser appears only while the first-run set-up is unfinished, and what
 * each choice does to the set-up status. It also adds the tasks widget without the tasks app and
 * checks the install prompt. Dialogs are compared through the latest dialog the shadow recorded.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PickLauncherAndInstallTasksTest {
	/**
	 * newIntent delivers this intent to the launcher that is already running, as a repeated Home
	 * press would.
	 */
	private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

	@Test
	public void homeDuringTheFirstRunSetUpOffersTheHomeScreens() {
		ActivityController<ReginaLauncher> controller = Hand.start();
		ReginaLauncher launcher = controller.get();
		ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		Hand.addActivity(other, "Other home", filter);

		// Set up done: HOME asks nothing.
		assertEquals(1, launcher.getReginaPref().getInitializationStatus());
		Dialog shown = ShadowDialog.getLatestDialog();
		controller.newIntent(HOME);
		Hand.idle();
		// The same dialog object as before means pressing Home showed nothing new.
		assertSame(shown, ShadowDialog.getLatestDialog());

		// Still building the first-run caches.
		launcher.getReginaPref().setInitializationStatus(ReginaPreference.INITIALIZATION_FLAG_DEF);
		// The status is committed before HOME is sent, so it holds when the intent is handled.
		launcher.getReginaPref().commitPref();
		controller.newIntent(HOME);
		Hand.idle();
		Hand.choose("Other home");
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(other, started.getComponent());
		// Picking the other home leaves the status unchanged, so the chooser comes back on the
		// next Home.
		assertEquals(ReginaPreference.INITIALIZATION_FLAG_DEF, launcher.getReginaPref().getInitializationStatus());

		controller.newIntent(HOME);
		Hand.idle();
		Hand.choose(launcher.getString(R.string.app_name));
		assertEquals(ReginaLauncher.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// Picking this launcher marks the set-up done (status 1). The next pause and resume then
		// finish the activity and kill the process.
		assertEquals(1, launcher.getReginaPref().getInitializationStatus());
		controller.pause().resume();
		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theTasksWidgetWithoutTheTasksAppSaysToInstallIt() {
		WidgetRun run = WidgetRun.start();
		// Null means no widget was placed; with the tasks app not installed, an install dialog
		// shows instead.
		assertNull(run.add(ReginaWidgetID.REGINA_WIDGET_TASKS));
		ReginaLauncher launcher = run.launcher;
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(launcher.getString(R.string.dialog_title_rgwidget_install_todo_title), shadowOf(info).getTitle().toString());
		assertEquals(launcher.getString(R.string.dialog_title_rgwidget_install_todo_message), shadowOf(info).getMessage().toString());
		Hand.confirm();
		assertFalse(info.isShowing());
	}
}
