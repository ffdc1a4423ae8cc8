/*
 * Tests the launcher's secret mode as a user reaches it. A pattern is set in settings with a
 * dialog of four corner buttons, and the same pattern is entered on the home screen by tapping the
 * screen's corners. start() sets mLauncher, which setPattern and tapCorners then read, so each
 * test calls start() before those helpers. The tests cover entering and leaving the secret
 * workspaces, a wrong confirmation or old pattern, hiding apps, the secret menu's visibility and
 * the developer-mode button sequence.
 */
package com.prinedex.regina;

import static com.prinedex.regina.ReginaLauncherSettingsTest.back;
import static com.prinedex.regina.ReginaLauncherSettingsTest.click;
import static com.prinedex.regina.ReginaLauncherSettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecretModeTest {
	/**
	 * Indexed by digit minus one: button 01 is digit 1 and button 04 is digit 4. A pattern string
	 * may hold only the characters '1' to '4'.
	 */
	private static final int[] CORNER_BUTTONS = { R.id.secret_workspace_btn01, R.id.secret_workspace_btn02,
			R.id.secret_workspace_btn03, R.id.secret_workspace_btn04 };

	/**
	 * Set by start() and read by setPattern and tapCorners, so those helpers need start() to have
	 * run earlier in the same test.
	 */
	private ActivityController<ReginaLauncher> mLauncher;

	private ReginaLauncher start() {
		mLauncher = Hand.start();
		return mLauncher.get();
	}

	/** Taps the pattern dialog's corner buttons (digits 1-4), without Done. */
	private static Dialog tapButtons(String digits) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (char c : digits.toCharArray()) {
			// c - '1' turns '1'..'4' into 0..3; any other character indexes outside the array and
			// throws.
			dialog.findViewById(CORNER_BUTTONS[c - '1']).performClick();
		}
		return dialog;
	}

	private static Dialog enterPattern(String digits) {
		Dialog dialog = tapButtons(digits);
		// Done submits the taps. Idling afterwards lets the dialog's reply, a new dialog or a
		// toast, appear before the caller looks for it.
		dialog.findViewById(R.id.secret_workspace_btn_done).performClick();
		Hand.idle();
		return dialog;
	}

	private static String titleOf(Dialog dialog) {
		// The second title line is what tells the new-pattern and old-pattern stages apart.
		return ((TextView) dialog.findViewById(R.id.dialog_secret_title2)).getText().toString();
	}

	/** Settings, secret password: new pattern, then the same again. */
	private ReginaLauncherSettings setPattern(String digits) {
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "secret_menu_password");
		// The first dialog takes the new pattern and the second asks for it again; only a matching
		// second entry stores it. This assumes nothing is stored yet, because with a stored
		// pattern the first dialog asks for the old one instead.
		enterPattern(digits);
		enterPattern(digits);
		return settings;
	}

	/** Taps screen corners on the home screen: 1 left top, 2 right top, 3 left bottom, 4 right bottom. */
	private void tapCorners(String digits) {
		Intercepter view = mLauncher.get().getIntercepter();
		for (char c : digits.toCharArray()) {
			int corner = c - '0';
			// Odd digits are on the left, and 1 and 2 are on the top, each 5 px in from the edges.
			// For '3', 3 % 2 == 1 gives x = 5 and 3 > 2 gives y = height - 5, the left bottom
			// corner.
			Hand.tap(mLauncher.get(), new int[] { (corner % 2 == 1) ? 5 : view.getWidth() - 5, (corner <= 2) ? 5 : view.getHeight() - 5 });
		}
	}

	@Test
	public void theSavedCornerPatternEntersTheSecretWorkspacesAndBackLeavesThem() {
		ReginaLauncher launcher = start();
		// back() returns from settings to the home screen with the pattern saved.
		back(mLauncher, setPattern("1423"));

		// The same four corners in another order must not unlock.
		tapCorners("1432");
		assertFalse(launcher.isSecretMode());

		tapCorners("1423");
		assertEquals(launcher.getString(R.string.toast_entering_secret), ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.isSecretMode());
		assertEquals(ElementLocator.MODE_SECRET, launcher.getWorkspaceMode());
		// Secret mode shows its own set of 3 workspaces; leaving it brings back the 5 normal ones.
		assertEquals(3, launcher.getElementLocator().getWorkspaceCount());

		// The Back key goes straight to onKeyDown, as from the hardware key. Idling lets the exit
		// finish before the toast is read.
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Hand.idle();
		assertEquals(launcher.getString(R.string.toast_exiting_secret), ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.isSecretMode());
		assertEquals(5, launcher.getElementLocator().getWorkspaceCount());
	}

	@Test
	public void aMismatchedPatternIsNotTakenAndTheDialogAsksAgain() {
		start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "secret_menu_password");
		// With nothing stored, the dialog opens at the new-pattern stage.
		assertEquals(settings.getString(R.string.secret_dialog_desc_new), titleOf(ShadowDialog.getLatestDialog()));
		enterPattern("12");
		// Done on the first entry opens a separate confirm dialog. It is kept here so the test can
		// check that the same dialog stays after a mismatch.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.secret_dialog_desc_head_confirm),
				((TextView) confirm.findViewById(R.id.dialog_secret_title1)).getText().toString());
		// '21' taps the same buttons as '12' in reverse, so the order counts and not only which
		// buttons are tapped.
		enterPattern("21");
		assertEquals(settings.getString(R.string.secret_dialog_check_incorrect), ShadowToast.getTextOfLatestToast());
		assertSame(confirm, ShadowDialog.getLatestDialog());
		// A mismatched confirmation stores nothing.
		assertNull(settings.getSecretPassword());
		enterPattern("12");
		assertEquals(settings.getString(R.string.secret_dialog_points_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals("12", settings.getSecretPassword());

		// Changing it: the old pattern first; a wrong one keeps that dialog.
		click(settings, "secret_menu_password");
		Dialog old = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.secret_dialog_desc_old), titleOf(old));
		// '11' does not match the stored '12', so the old-pattern dialog stays and the incorrect
		// toast shows.
		enterPattern("11");
		assertEquals(settings.getString(R.string.secret_dialog_check_incorrect), ShadowToast.getTextOfLatestToast());
		assertSame(old, ShadowDialog.getLatestDialog());
		enterPattern("12");
		// The flow moves on to the new-pattern stage only once the old pattern matches.
		assertEquals(settings.getString(R.string.secret_dialog_desc_new), titleOf(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void aMismatchedConfirmationKeepsThePatternStoredBefore() {
		start();
		ReginaLauncherSettings settings = setPattern("12");
		click(settings, "secret_menu_password");
		enterPattern("12");
		// The old pattern is right, the new one is '34' and its confirmation '43' is wrong. The
		// stored '12' must stay, because a new pattern replaces the old one only after a matching
		// confirmation.
		enterPattern("34");
		enterPattern("43");
		assertEquals("12", settings.getSecretPassword());
		// Cancel closes the confirm dialog that stayed open after the mismatch. Reopening then
		// asks for the old pattern, which shows a pattern is still stored.
		ShadowDialog.getLatestDialog().findViewById(R.id.secret_workspace_btn_cancel).performClick();
		click(settings, "secret_menu_password");
		assertEquals(settings.getString(R.string.secret_dialog_desc_old), titleOf(ShadowDialog.getLatestDialog()));
	}

	private static boolean inAppList(ReginaLauncher launcher, ComponentName app) {
		// Compares against the component of each app entry's launch intent; an entry whose intent
		// has no component never matches, since equals(null) is false.
		for (AppInfo info : launcher.getAppInfoManager().getAppInfo()) {
			if (app.equals(info.intent.getComponent())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hiddenAppsLeaveTheNormalListAndWorkspaces() throws Exception {
		// Notes is installed before the launcher starts, so it is in the app list from the first
		// load.
		ComponentName notes = Hand.install("com.example.notes", "Notes");
		ReginaLauncher launcher = start();
		ReginaPreference pref = launcher.getReginaPref();
		// One secret and one normal workspace each get a Notes shortcut row, written straight into
		// the favorites provider.
		int secretUid = pref.getWorkspaceUID(0, true);
		int normalUid = pref.getWorkspaceUID(1, false);
		for (int uid : new int[] { secretUid, normalUid }) {
			ContentValues values = new ContentValues();
			values.put(ReginaSettings.Favorites.ITEM_TYPE, ReginaSettings.Favorites.ITEM_TYPE_APPLICATION);
			values.put(ReginaSettings.Favorites.UID, uid);
			values.put(ReginaSettings.Favorites.TITLE, "Notes");
			values.put(ReginaSettings.Favorites.PACKAGE_NAME, notes.getPackageName());
			values.put(ReginaSettings.Favorites.CLASS_NAME, notes.getClassName());
			values.put(ReginaSettings.Favorites.INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes).toUri(0));
			launcher.getContentResolver().insert(ReginaSettings.Favorites.CONTENT_URI, values);
		}
		// The launcher is destroyed and started again so the rows are read back into workspaces;
		// the wait holds until Notes is in the app info.
		mLauncher.pause().stop().destroy();
		launcher = start();
		Hand.waitFor(() -> mLauncher.get().getAppInfoManager().isExistAppInfo(notes.getPackageName()));
		assertEquals(1, launcher.getElementLocator().getWorkspaceByUID(normalUid).getElementList().size());

		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "secret_menu_hide_app");
		Intent selectorIntent = shadowOf(settings).getNextStartedActivity();
		// The selector is built from the very intent that settings started, so it sees the same
		// extras.
		SecretAppSelector selector = Robolectric.buildActivity(SecretAppSelector.class, selectorIntent).setup().get();
		// Notes is the only app offered. Clicking item 0 checks it, and OK sends the choice.
		assertEquals(1, selector.getListAdapter().getCount());
		shadowOf(selector.getListView()).performItemClick(0);
		selector.findViewById(R.id.OK).performClick();
		Hand.idle();
		back(mLauncher, settings);

		// The hidden app is recorded by its class name in the secret component table.
		try (Cursor c = launcher.getContentResolver().query(ReginaSettings.SecretComponentNames.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(notes.getClassName(), c.getString(c.getColumnIndexOrThrow("className")));
		}
		// Hiding removes Notes from the app list and its shortcut from the normal workspace, while
		// the shortcut on the secret workspace stays.
		assertFalse(inAppList(launcher, notes));
		assertEquals(0, launcher.getElementLocator().getWorkspaceByUID(normalUid).getElementList().size());
		assertEquals(1, launcher.getElementLocator().getWorkspaceByUID(secretUid).getElementList().size());
	}

	@Test
	public void aHiddenAppStaysHiddenWhenItIsUpdatedAsAnotherAppIsInstalled() {
		ComponentName notes = Hand.install("com.example.notes", "Notes");
		ReginaLauncher launcher = Hand.startWithApps();
		// What the secret app selector sends when Notes is checked as hidden.
		launcher.sendBroadcast(new Intent(AppInfoManager.SET_SECRET_APPLIST)
				.putParcelableArrayListExtra(SecretAppSelector.ADDED_COMPONENTNAME_LIST, new ArrayList<ComponentName>(Arrays.asList(notes)))
				.putParcelableArrayListExtra(SecretAppSelector.REMOVED_COMPONENTNAME_LIST, new ArrayList<ComponentName>()));
		// Maps is installed after Notes is hidden, so its add broadcast arrives right after the
		// change broadcast for Notes.
		ComponentName maps = Hand.install("com.example.maps", "Maps");
		// The host's broadcasts for an update of Notes and an install of Maps, coming together.
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + notes.getPackageName())));
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + maps.getPackageName())));
		// Waits until Maps shows, which means the reload for both broadcasts has run, before Notes
		// is checked.
		Hand.waitForLoader(launcher, () -> inAppList(launcher, maps));

		// After the reload Notes must still be hidden, and the secret table must hold it only
		// once.
		assertFalse(inAppList(launcher, notes));
		try (Cursor c = launcher.getContentResolver().query(ReginaSettings.SecretComponentNames.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void hidingTheSecretMenuNeedsAPatternFirst() {
		ReginaLauncher launcher = start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		// With no pattern stored the switch is refused with a message, and the preference stays
		// true.
		click(settings, "secret_menu_visible");
		assertEquals("Set secret password first.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertTrue(settings.getSharedPref().getBoolean("secret_menu_visible", false));
		back(mLauncher, settings);

		// Once a pattern exists the same click turns the setting off, and settings opened
		// afterwards have no secret_menu preference.
		settings = setPattern("44");
		click(settings, "secret_menu_visible");
		assertFalse(settings.getSharedPref().getBoolean("secret_menu_visible", true));
		back(mLauncher, settings);
		assertNull(openSettings(mLauncher).findPreference("secret_menu"));

		// In secret mode the menu is there.
		launcher.getElementLocator().showSecretWorkspace();
		// The launcher goes through restart and resume with the secret workspaces showing;
		// settings opened after that show the menu even though its visibility setting is off.
		mLauncher.restart().resume();
		assertTrue(openSettings(mLauncher).findPreference("secret_menu") != null);
	}

	@Test
	public void theButtonSequenceInThePatternDialogTogglesDeveloperMode() {
		ReginaLauncher launcher = start();
		ReginaLauncherSettings settings = openSettings(mLauncher);
		click(settings, "secret_menu_password");
		// The sequence is tapped without Done. The toast and the preference show that it switched
		// developer mode on.
		tapButtons("131422134");
		assertEquals("Developer Mode On", ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.getReginaPref().isDeveloperMode());
		// Tapping the same sequence again in the same dialog leaves developer mode on.
		tapButtons("131422134");
		assertTrue(launcher.getReginaPref().isDeveloperMode());

		Dialog pattern = ShadowDialog.getLatestDialog();
		// Cancel has to close the pattern dialog before it is opened again.
		pattern.findViewById(R.id.secret_workspace_btn_cancel).performClick();
		assertFalse(pattern.isShowing());
		click(settings, "secret_menu_password");
		// In the freshly opened dialog, this longer string ending in the same sequence switches
		// developer mode off.
		tapButtons("2131422134");
		assertEquals("Developer Mode Off", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.getReginaPref().isDeveloperMode());
	}
}
