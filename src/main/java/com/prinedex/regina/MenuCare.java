/*
 * Builds the launcher's options menu and turns item selections into ReginaLauncher calls.
 * onCreateOptionsMenu adds six items in one group, all with order 0, so they appear in the order
 * they are added. onOptionsItemSelected dispatches on the item ids defined here, and
 * onPrepareOptionsMenu changes nothing.
 */
package com.prinedex.regina;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/** Menu Care for Regina Launcher
 */
public class MenuCare {
	
	private static final String TAG = "MenuCare";

    private static final int MENU_GROUP_ID = Menu.FIRST;

    /**
     * These ids must stay distinct because onOptionsItemSelected switches on them.
     */
    private static final int MENU_ADD = 11;
    private static final int MENU_EDIT = 12;
    private static final int MENU_SETTINGS = 13;
    private static final int MENU_REGINA_SETTINGS = 14;
    private static final int MENU_WORKSPACES = 15;
    private static final int MENU_WALL_PAPER = 16;
    private static final int MENU_SEARCH = 17;
	
    private ReginaLauncher mReginaLauncher;
	
    public MenuCare(ReginaLauncher launcher) {
		mReginaLauncher = launcher;
	}

    public void onCreateOptionsMenu(Menu menu) {
        menu.add(MENU_GROUP_ID, MENU_ADD, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
        menu.add(MENU_GROUP_ID, MENU_WORKSPACES, 0, R.string.menu_workspaces).setIcon(
                android.R.drawable.ic_menu_manage);
        menu.add(MENU_GROUP_ID, MENU_WALL_PAPER, 0, R.string.menu_wall_paper).setIcon(android.R.drawable.ic_menu_gallery);

        // The system settings item carries its own Intent with the NEW_TASK and
        // RESET_TASK_IF_NEEDED flags, and it has no case in onOptionsItemSelected.
        final Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        menu.add(MENU_GROUP_ID, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(
                android.R.drawable.ic_menu_preferences).setIntent(settings);
        menu.add(MENU_GROUP_ID, MENU_SEARCH, 0, R.string.menu_search).setIcon(android.R.drawable.ic_menu_search);

        menu.add(MENU_GROUP_ID, MENU_REGINA_SETTINGS, 0, R.string.menu_regina_settings).setIcon(
                android.R.drawable.ic_menu_preferences);
    }
	
    public void onPrepareOptionsMenu(Menu menu) {
        return;
    }

    public void onOptionsItemSelected(final MenuItem item) {
        // Any id without a case, MENU_SETTINGS included, falls through with no action.
        switch (item.getItemId()) {
        case MENU_ADD:
        	mReginaLauncher.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
            break;
        case MENU_WALL_PAPER:
        	mReginaLauncher.showSelectDialog(DialogCare.DIALOG_TYPE_WALL_PAPER); // as my wallpaper!
            break;
        case MENU_WORKSPACES:
        	mReginaLauncher.processWorkspaces();
            break;
        case MENU_REGINA_SETTINGS:
        	// The settings activity gets the current secret mode as the IsSecret boolean extra.
        	// The launcher's settings-called flag is set only after the start request is made.
        	Intent intent = new Intent().setClass(mReginaLauncher, ReginaLauncherSettings.class);
        	intent.putExtra("IsSecret", mReginaLauncher.isSecretMode());
            mReginaLauncher.startActivitySafely(intent);
            mReginaLauncher.setSettingsCalled(true);
            break;
        case MENU_SEARCH:
            mReginaLauncher.onSearchRequested();
            break;
        }
    }

}
