package com.prinedex.regina;

import static com.prinedex.regina.ReginaLauncherSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prinedex.regina.widgets.ReginaWidgetID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PickLauncherAndInstallTasksTest {
	private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

	private static int rowOf(AlertDialog dialog, String label) {
		ListAdapter rows = dialog.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			TextView text = rows.getView(i, null, dialog.getListView()).findViewById(R.id.pickLauncherText);
			if (label.equals(text.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError(label + " not offered");
	}

	@Test
	public void homeDuringTheFirstRunSetUpOffersTheHomeScreens() {
		ActivityController<ReginaLauncher> controller = Robolectric.buildActivity(ReginaLauncher.class).setup();
		ReginaLauncher launcher = controller.get();
		idle();
		ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
		shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(other).nonLocalizedLabel = "Other home";
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(other, filter);

		// Set up done: HOME asks nothing.
		assertEquals(1, launcher.getReginaPref().getInitializationStatus());
		Dialog shown = ShadowDialog.getLatestDialog();
		controller.newIntent(HOME);
		idle();
		assertSame(shown, ShadowDialog.getLatestDialog());

		// Still building the first-run caches.
		launcher.getReginaPref().setInitializationStatus(ReginaPreference.INITIALIZATION_FLAG_DEF);
		launcher.getReginaPref().commitPref();
		controller.newIntent(HOME);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(rowOf(dialog, "Other home"));
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(other, started.getComponent());
		assertEquals(ReginaPreference.INITIALIZATION_FLAG_DEF, launcher.getReginaPref().getInitializationStatus());

		controller.newIntent(HOME);
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(rowOf(dialog, launcher.getString(R.string.app_name)));
		assertEquals(ReginaLauncher.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, launcher.getReginaPref().getInitializationStatus());
		controller.pause().resume();
		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theTasksWidgetWithoutTheTasksAppSaysToInstallIt() {
		ReginaLauncher launcher = Robolectric.buildActivity(ReginaLauncher.class).setup().get();
		idle();
		launcher.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_regina_widget_btn).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(ReginaWidgetID.REGINA_WIDGET_TASKS);
		idle();

		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(launcher.getString(R.string.dialog_title_rgwidget_install_todo_title), shadowOf(info).getTitle().toString());
		assertEquals(launcher.getString(R.string.dialog_title_rgwidget_install_todo_message), shadowOf(info).getMessage().toString());
		assertEquals(0, launcher.getElementLocator().getCurrentWorkspace().getElementList().size());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(info.isShowing());
	}
}
