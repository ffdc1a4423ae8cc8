/*
 * Shows the launcher's settings screen and stores each choice in one named SharedPreferences file.
 * onCreate points both the preference manager and the mSharedPref/mSharedEditor pair at that file,
 * inflates the XML screen, then attaches click listeners. The listeners commit checkbox states,
 * open dialogs through DialogCareSecret, or start other activities. Hiding the secret menu depends
 * on a password stored in the same file. Backup and restore run backupFiles on a worker thread,
 * copying the database, the preferences XML and the files folder between internal and external
 * storage, and report back on the main thread through mHandler.
 */
package com.prinedex.regina;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Every listener, the worker thread and the DialogCareSecret callbacks share one SharedPreferences
 * instance and one Editor, both held in fields set by updateSharedPref.
 */
public class ReginaLauncherSettings extends PreferenceActivity {

	/**
	 * Builds, shows and closes every dialog this screen uses; onCreateDialog hands dialog creation
	 * to it, so it must exist before any dialog is requested.
	 */
	private DialogCareSecret mDialogCareSecret;
	private Context mAppContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppContext = getApplicationContext();
		// Created before any listener is attached, because the password, backup and restore
		// listeners call popDialog on it.
		mDialogCareSecret = new DialogCareSecret(this);

		// The name has to be set before addPreferencesFromResource, so that the inflated
		// checkboxes read and persist their state in the same file that mSharedPref opens.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.regina_pref_name));
		// Fills mSharedPref and mSharedEditor, which the code below reads right away to seed
		// checkbox states.
		updateSharedPref();

		addPreferencesFromResource(R.xml.regina_launcher_settings);

		// The secret section shows if the caller passed IsSecret=true, or if the stored visible
		// flag is set; that flag defaults to true when it has never been written.
		boolean isSecret = getIntent().getExtras().getBoolean("IsSecret");
		mVisibleSecretMenu = mSharedPref.getBoolean(getString(R.string.rls_key_secret_menu_visible), true);

		PreferenceCategory workspaceSettings = (PreferenceCategory) findPreference(getString(R.string.rls_key_workspace_category));

		if (isSecret || mVisibleSecretMenu) {
			Preference secretMenu = findPreference(getString(R.string.rls_key_secret_menu_hide_app));
			secretMenu.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getApplicationContext(), SecretAppSelector.class));
					return true;
				}
			});

			// The checkbox means "hide", so it is shown checked when mVisibleSecretMenu is false.
			mHideSecretMenu = (CheckBoxPreference) findPreference(getString(R.string.rls_key_secret_menu_visible));
			mHideSecretMenu.setChecked(!mVisibleSecretMenu);
			mHideSecretMenu.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					String pwd = mSharedPref.getString(ReginaPreference.KEY_SECRET_PASSNUM, null);

					// A null password means none was ever stored. The toggle is undone, the user
					// is told to set a password first, and the menu is forced visible again.
					if (pwd == null) {
						mHideSecretMenu.setChecked(!mVisibleSecretMenu);

						AlertDialog.Builder builder = new AlertDialog.Builder(ReginaLauncherSettings.this)
								.setIcon(R.drawable.tiffany_icon)
								.setTitle(getString(R.string.ru_alert_title)).setMessage("Set secret password first.")
								.setPositiveButton("OK", null);

						builder.create().show();

						mSharedEditor.putBoolean(getString(R.string.rls_key_secret_menu_visible), true);
						mSharedEditor.commit();
					} else if (pwd.length() > 0) {
						// Flips the in-memory flag and stores it; the checkbox has already toggled
						// itself, and it now shows the inverse of the new visible state.
						mVisibleSecretMenu = !mVisibleSecretMenu;
						mSharedEditor.putBoolean(getString(R.string.rls_key_secret_menu_visible), mVisibleSecretMenu);
						mSharedEditor.commit();
					}

					return false;
				}
			});

			Preference secretPassword = findPreference(getString(R.string.rls_key_secret_menu_password));
			secretPassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					String pwd = mSharedPref.getString(ReginaPreference.KEY_SECRET_PASSNUM, null);

					// With no stored password the first-time dialog opens; otherwise the old
					// password is checked first through DIALOG_TYPE_SECRET_CHECK_OLD.
					if (pwd == null) {
						mDialogCareSecret.popDialog(DialogCareSecret.DIALOG_TYPE_SECRET_WORKSPACE);
					} else if (pwd.length() > 0) {
						mDialogCareSecret.popDialog(DialogCareSecret.DIALOG_TYPE_SECRET_CHECK_OLD);
					}

					return true;
				}
			});

		} else {
			// Takes the whole secret category out of the workspace category, so none of the secret
			// listeners above get attached.
			workspaceSettings.removePreference(findPreference(getString(R.string.rls_key_secret_menu)));
		}

		mWorkspaceEndlessPref = (CheckBoxPreference) findPreference(getString(R.string.rls_key_workspace_endless));
		// Checkbox preferences toggle themselves before the click listener runs, so each listener
		// below stores the new isChecked() value under its key and commits right away.
		mWorkspaceEndlessPref.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_workspace_endless), false));
		mWorkspaceEndlessPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(ReginaPreference.KEY_WORKSPACE_ENDLESS, mWorkspaceEndlessPref.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mWorkspaceName = (CheckBoxPreference) findPreference(getString(R.string.rls_key_workspace_name_workspace));
		mWorkspaceName.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_workspace_name_workspace), true));
		mWorkspaceName.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(getString(R.string.rls_key_workspace_name_workspace), mWorkspaceName.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mBrowserName = (CheckBoxPreference) findPreference(getString(R.string.rls_key_workspace_name_browser));
		mBrowserName.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_workspace_name_browser), true));
		mBrowserName.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(getString(R.string.rls_key_workspace_name_browser), mBrowserName.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mWorkspaceVibration = (CheckBoxPreference) findPreference(getString(R.string.rls_key_workspace_vibration));
		mWorkspaceVibration.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_workspace_vibration), true));
		mWorkspaceVibration.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(getString(R.string.rls_key_workspace_vibration), mWorkspaceVibration.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mBackupPref = findPreference(getString(R.string.rls_key_backup));
		mBackupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The confirmation only appears when RUtils reports the SD card ready; otherwise
				// this listener shows nothing.
				if (RUtils.isSDCardPrepared(ReginaLauncherSettings.this)) {
					AlertDialog alertDialog = new AlertDialog.Builder(ReginaLauncherSettings.this).create();
					alertDialog.setTitle(mAppContext.getString(R.string.rls_dialog_title_backup));
					alertDialog.setMessage(mAppContext.getString(R.string.rls_dialog_msg_backup));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mAppContext.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The progress dialog opens before the worker starts;
									// BackupAndRestoring.run closes it by the same type when
									// backupFiles returns.
									mDialogCareSecret.popDialog(DialogCareSecret.DIALOG_TYPE_BACKUP_PROGRESS);

									// true selects the backup direction; the restore listener
									// passes false to the same Runnable.
									mBackupAndRestoring = new BackupAndRestoring(ReginaLauncherSettings.this, true);
									mBackupAndRestoringThread = new Thread(mBackupAndRestoring);
									mBackupAndRestoringThread.start();
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAppContext.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					alertDialog.show();
				}
				return true;
			}
		});

		mRestorePref = findPreference(getString(R.string.rls_key_restore));
		mRestorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The backup file is checked first, so a missing backup gives its own toast before
				// storage readiness is tested.
				if (!RUtils.existBackupFile(ReginaLauncherSettings.this)) {
					RUtils.showToast(ReginaLauncherSettings.this,
							getString(R.string.rls_toast_msg_backup_file_not_exist), Toast.LENGTH_LONG);
				} else if (RUtils.isSDCardPrepared(ReginaLauncherSettings.this)) {
					AlertDialog alertDialog = new AlertDialog.Builder(ReginaLauncherSettings.this).create();
					alertDialog.setTitle(mAppContext.getString(R.string.rls_dialog_title_restore));
					alertDialog.setMessage(mAppContext.getString(R.string.rls_dialog_msg_restore));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mAppContext.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mDialogCareSecret.popDialog(DialogCareSecret.DIALOG_TYPE_RESTORE_PROGRESS);

									mBackupAndRestoring = new BackupAndRestoring(ReginaLauncherSettings.this, false);
									mBackupAndRestoringThread = new Thread(mBackupAndRestoring);
									mBackupAndRestoringThread.start();
								}
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAppContext.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					alertDialog.show();
				}
				return true;
			}
		});

		PackageManager pm = getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo("com.prinedex.regina", 0);
			// versionCode is encoded as major * 10000 + minor * 100 + micro
			int majorVersion = info.versionCode / 10000;
			// Worked example: versionCode 20304 gives major 2, minor (20304 - 20000) / 100 = 3,
			// and micro 20304 - 20000 - 300 = 4, shown as "2.3.4".
			int minorVersion = (info.versionCode - majorVersion * 10000) / 100;
			int microVersion = info.versionCode - majorVersion * 10000 - minorVersion * 100;
			String version = String.format(getString(R.string.regina_current_version), majorVersion + "."
					+ minorVersion + "." + microVersion);

			mVersionCheckPref = findPreference(getString(R.string.rls_key_regina_launcher_updater));
			// The version string becomes the title and the updater label becomes the summary, the
			// reverse of the usual layout.
			mVersionCheckPref.setTitle(version);
			mVersionCheckPref.setSummary(getString(R.string.rls_title_regina_launcher_updater));
			mVersionCheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getApplicationContext(), ReginaCheckForUpdate.class));
					// Returning false lets default click handling go on after ReginaCheckForUpdate
					// has started.
					return false;
				}
			});
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		mRestartPref = findPreference(getString(R.string.rls_key_restart_launcher));
		mRestartPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sets the same flag a finished restore writes, then closes the screen; whatever
				// reads KEY_RESTART_BY_RESTORE is expected to restart the launcher.
				mSharedEditor.putBoolean(ReginaPreference.KEY_RESTART_BY_RESTORE, true);
				mSharedEditor.commit();
				finish();
				return true;
			}
		});

		mSetToDefPref = findPreference(getString(R.string.rls_key_settodef_launcher));
		mSetToDefPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(ReginaLauncherSettings.this).create();
				alertDialog.setTitle(mAppContext.getString(R.string.rls_dialog_title_settodef));
				alertDialog.setMessage(mAppContext.getString(R.string.rls_dialog_msg_settodef));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mAppContext.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mSharedEditor.commit();
								mSharedEditor.clear();
								// The screen closes only when setToDefaluts reports success;
								// otherwise it stays open.
								if (RUtils.setToDefaluts(ReginaLauncherSettings.this, mSharedEditor)) {
									finish();
								}
							}
						});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAppContext.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				alertDialog.show();
				return true;
			}
		});

		mUninstallPref = findPreference(getString(R.string.rls_key_uninstall_launcher));
		mUninstallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog alertDialog = new AlertDialog.Builder(ReginaLauncherSettings.this).create();
				alertDialog.setTitle(mAppContext.getString(R.string.rls_dialog_title_uninstall));
				alertDialog.setMessage(mAppContext.getString(R.string.rls_dialog_msg_uninstall));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mAppContext.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Each installed companion package gets its own system uninstall
								// request, and the launcher's own package is requested last. Every
								// startActivity opens a separate confirmation.
								PackageManager pm = getPackageManager();

								if (RUtils.existPackage(pm, "com.prinedex.regina.weatherserver", 0)) {
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:com.prinedex.regina.weatherserver")));
								}
								if (RUtils.existPackage(pm, "com.prinedex.regina.theme", 0)) {
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:com.prinedex.regina.theme")));
								}
								if (RUtils.existPackage(pm, "com.prinedex.regina.apps.weather", 0)) {
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:com.prinedex.regina.apps.weather")));
								}
								if (RUtils.existPackage(pm, "com.prinedex.regina.apps.tasks", 0)) {
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:com.prinedex.regina.apps.tasks")));
								}
								if (RUtils.existPackage(pm, "com.prinedex.regina", 0)) {
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:com.prinedex.regina")));
								}
							}
						});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAppContext.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				alertDialog.show();
				return true;
			}
		});

		mReflectionWsScroller = (CheckBoxPreference) findPreference(getString(R.string.rls_key_reflection_wsscroller));
		mReflectionWsScroller.setChecked(mSharedPref
				.getBoolean(getString(R.string.rls_key_reflection_wsscroller), true));
		mReflectionWsScroller.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mReflectionWsScroller.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_reflection_wsscroller),
						true));
				mSharedEditor.putBoolean(getString(R.string.rls_key_reflection_wsscroller), mReflectionWsScroller.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mReflectionAppList = (CheckBoxPreference) findPreference(getString(R.string.rls_key_reflection_applist));
		mReflectionAppList.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_reflection_applist), true));
		mReflectionAppList.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(getString(R.string.rls_key_reflection_applist), mReflectionAppList.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		mExpansion = (CheckBoxPreference) findPreference(getString(R.string.rls_key_shortcut_expansion));
		mExpansion.setChecked(mSharedPref.getBoolean(getString(R.string.rls_key_shortcut_expansion), true));
		mExpansion.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(getString(R.string.rls_key_shortcut_expansion), mExpansion.isChecked());
				mSharedEditor.commit();
				return true;
			}
		});

		final String keyAntiAliasing = getString(R.string.rls_key_antialias);
		final CheckBoxPreference preferenceAntiAliasing = (CheckBoxPreference) findPreference(keyAntiAliasing);
		preferenceAntiAliasing.setChecked(mSharedPref.getBoolean(keyAntiAliasing, true));
		preferenceAntiAliasing.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(keyAntiAliasing, preferenceAntiAliasing.isChecked());
				mSharedEditor.commit();
				// Returning false lets default click handling continue; the value is already
				// committed either way.
				return false;
			}
		});

		final String keyAppListScrollEffect = getString(R.string.rls_key_applist_scroll_effect);
		final CheckBoxPreference preferenceAppListScrollEffect = (CheckBoxPreference) findPreference(keyAppListScrollEffect);
		preferenceAppListScrollEffect.setChecked(mSharedPref.getBoolean(keyAppListScrollEffect, true));
		preferenceAppListScrollEffect.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				mSharedEditor.putBoolean(keyAppListScrollEffect, preferenceAppListScrollEffect.isChecked());
				mSharedEditor.commit();
				return false;
			}
		});

		mGettingStartedPref = findPreference(getString(R.string.rls_key_manual_gettingstarted));

		// These two preferences get an intent and no listener, so the default click opens the link
		// from the string resource with ACTION_VIEW.
		String url = getString(R.string.rls_manual_gettingstarted_link);
		mGettingStartedPref.setIntent(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));

		mFAQPref = findPreference(getString(R.string.rls_key_manual_faq));

		url = getString(R.string.rls_manual_faq_link);
		mFAQPref.setIntent(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}

	private static final String TAG = "ReginaLauncherSettings";

	/**
	 * Uses the application context and the same file name as the preference manager. A fresh
	 * editor is taken each time, which the restore path relies on after it has replaced the
	 * preferences file on disk.
	 */
	private void updateSharedPref() {
		mSharedPref = mAppContext.getSharedPreferences(getString(R.string.regina_pref_name), MODE_PRIVATE);
		mSharedEditor = mSharedPref.edit();
	}

	/**
	 * Gives outside callers, such as the dialog helper, the same preferences instance the
	 * listeners use.
	 */
	public SharedPreferences getSharedPref() {
		return mSharedPref;
	}

	private Preference mVersionCheckPref;

	private Preference mRestartPref;

	private Preference mSetToDefPref;

	private Preference mUninstallPref;

	private Preference mFAQPref;

	private Preference mGettingStartedPref;

	private CheckBoxPreference mWorkspaceEndlessPref;

	private CheckBoxPreference mWorkspaceName;

	private CheckBoxPreference mBrowserName;

	private CheckBoxPreference mWorkspaceVibration;

	private CheckBoxPreference mExpansion;

	private CheckBoxPreference mHideSecretMenu;
	/**
	 * Mirrors the stored secret-menu visible flag; the hide checkbox always shows its inverse.
	 */
	private boolean mVisibleSecretMenu;

	private Preference mBackupPref;

	private Preference mRestorePref;

	private SharedPreferences mSharedPref;

	private SharedPreferences.Editor mSharedEditor;

	private CheckBoxPreference mPersistentPref;

	private CheckBoxPreference mReflectionWsScroller;

	private CheckBoxPreference mReflectionAppList;

	private BackupAndRestoring mBackupAndRestoring;

	/**
	 * Keeps a reference to the last backup or restore worker; it is never joined or interrupted.
	 */
	private Thread mBackupAndRestoringThread = null;

	/**
	 * Created during construction on the main thread, so runnables posted from the worker run on
	 * the UI thread, where toasts may be shown.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Runs one backup or restore off the UI thread, closes the matching progress dialog, and posts
	 * a success toast; failure toasts are posted from inside backupFiles.
	 */
	private class BackupAndRestoring implements Runnable {

		private boolean mIsBackup;

		private Context mContext;

		public BackupAndRestoring(Context c, boolean isBackup) {
			// Keeps the application context, which the success toast and backupFiles' failure
			// messages use.
			mContext = c.getApplicationContext();
			mIsBackup = isBackup;
		}

		@Override
		public void run() {
			boolean result = backupFiles(mContext, mIsBackup);

			// The dialog type must match the one the listener opened (backup or restore progress),
			// or the progress dialog would stay on screen.
			int type = DialogCareSecret.DIALOG_TYPE_BACKUP_PROGRESS;
			if (!mIsBackup) {
				type = DialogCareSecret.DIALOG_TYPE_RESTORE_PROGRESS;
			}

			// The dialog is closed whether the copy succeeded or not; only success adds a toast
			// here.
			mDialogCareSecret.closeDialogByType(type);

			if (result) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mIsBackup) {
							RUtils.showToast(mContext, mContext.getString(R.string.rls_toast_msg_backup_success),
									Toast.LENGTH_LONG);
						} else {
							RUtils.showToast(mContext, mContext.getString(R.string.rls_toast_msg_restore_success),
									Toast.LENGTH_LONG);
						}
					}
				});
			}
		}
	}

	/**
	 * Copies the database, the preferences XML and the files folder in the direction given by
	 * isBackup. It returns true only when every step ran without an IOException.
	 */
	private boolean backupFiles(Context context, boolean isBackup) {
		// The internal paths are built from the data directory and the fixed package name, not
		// from the context, so they assume the default data location.
		File dbFileInternal = new File(Environment.getDataDirectory()
				+ "/data/com.prinedex.regina/databases/regina_launcher.db");
		File dbFileExternal = new File(Environment.getExternalStorageDirectory(), "regina_launcher.db");

		String prefFileName = getString(R.string.regina_pref_name) + ".xml";
		File prefFileInternal = new File(Environment.getDataDirectory() + "/data/" + "com.prinedex.regina"
				+ "/shared_prefs/" + prefFileName);
		File prefFileExternal = new File(Environment.getExternalStorageDirectory(), prefFileName);

		// The trailing slashes matter, because these strings are passed straight to
		// RUtils.deleteFiles and copyFiles as folder paths.
		String wallpapersPathInternal = String.format("%s/data/%s/files/", Environment.getDataDirectory(),
				"com.prinedex.regina");
		String wallpapersPathExternal = String.format("%s/%s/", Environment.getExternalStorageDirectory(),
				"ReginaBackup");

		// An empty .nomedia file in the backup folder, created on every backup.
		File nomediaFile = new File(String.format("%s/%s", wallpapersPathExternal, ".nomedia"));

		// Message ids for the three failure kinds; they are chosen below by direction, so the same
		// checks give backup- or restore-specific wording.
		int fileNotExistId = 0;
		int fileNotReadableId = 0;
		int failId = 0;
		File sourceDBFile = null;
		File targetDBFile = null;
		File sourcePrefFile = null;
		File targetPrefFile = null;

		boolean result = false;

		/* determine source and target */
		if (isBackup) {
			fileNotExistId = R.string.rls_toast_msg_backup_file_not_found;
			fileNotReadableId = R.string.rls_toast_msg_backup_file_not_readable;
			failId = R.string.rls_toast_msg_backup_fail;
			sourceDBFile = dbFileInternal;
			targetDBFile = dbFileExternal;
			sourcePrefFile = prefFileInternal;
			targetPrefFile = prefFileExternal;
		} else {
			fileNotExistId = R.string.rls_toast_msg_restore_file_not_found;
			fileNotReadableId = R.string.rls_toast_msg_restore_file_not_readable;
			failId = R.string.rls_toast_msg_restores_fail;
			sourceDBFile = dbFileExternal;
			targetDBFile = dbFileInternal;
			sourcePrefFile = prefFileExternal;
			targetPrefFile = prefFileInternal;
		}

		/* copy source to target */
		if (sourceDBFile.exists() && sourcePrefFile.exists()) {
			if (sourceDBFile.canRead() && sourcePrefFile.canRead()) {
				try {
					/* delete target files */
					if (targetDBFile.exists()) {
						// Targets are removed first, so a copy that later throws can leave the
						// target missing rather than holding the old contents.
						targetDBFile.delete();
					}
					if (targetPrefFile.exists()) {
						targetPrefFile.delete();
					}

					/* create and copy files */
					targetDBFile.createNewFile();
					RUtils.copyFile(sourceDBFile, targetDBFile);
					targetPrefFile.createNewFile();
					RUtils.copyFile(sourcePrefFile, targetPrefFile);

					if (isBackup) {
						// A backup first empties the external backup folder (the null filter
						// passes everything to deleteFiles), so stale files from an older backup
						// don't survive.
						RUtils.deleteFiles(wallpapersPathExternal, null);
						RUtils.copyFiles(wallpapersPathInternal, wallpapersPathExternal);
						// With no wallpaper set there is no files folder, and copyFiles makes no backup folder.
						nomediaFile.getParentFile().mkdirs();
						nomediaFile.createNewFile();
					} else {
						FilenameFilter filter = new FilenameFilter() {

							@Override
							public boolean accept(File dir, String filename) {
								return filename.endsWith(".png");
							}
						};
						// A restore removes only .png files from the internal files folder before
						// copying back, so other files there are kept.
						RUtils.deleteFiles(wallpapersPathInternal, filter);
						RUtils.copyFiles(wallpapersPathExternal, wallpapersPathInternal);
					}

					if (!isBackup) {
						// The preferences XML was just overwritten on disk, so prefs and editor
						// are fetched again before the restart flag is written. That way the flag
						// is written through a fresh editor taken after the copy.
						updateSharedPref();
						mSharedEditor.putBoolean(ReginaPreference.KEY_RESTART_BY_RESTORE, true);
						mSharedEditor.commit();
					}

					// Set only after every copy step returned; any IOException skips it and posts
					// the generic failure message.
					result = true;
				} catch (IOException ex) {
					showFailure(context, failId);
				}
			} else {
				showFailure(context, fileNotReadableId);
			}
		} else {
			showFailure(context, fileNotExistId);
		}

		return result;
	}

	/** Logs a backup or restore failure and tells the user. */
	private void showFailure(final Context context, final int msgId) {
		// Runs on the worker thread: the log is written there, and the toast is posted to the main
		// thread through mHandler.
		RLog.d(TAG, context.getString(msgId), true);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				RUtils.showToast(context, context.getString(msgId), Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Returns null when no password was ever stored; the secret listeners treat null as "no
	 * password" and only act on a non-empty value.
	 */
	public String getSecretPassword() {
		return mSharedPref.getString(ReginaPreference.KEY_SECRET_PASSNUM, null);
	}

	/**
	 * Null or empty arrays are ignored, so a password can't be cleared through this method; a
	 * non-empty array is stored in the string form from RUtils.convertIntArrayToString.
	 */
	public void setSecretPassword(int[] password) {
		if (password != null && password.length > 0) {
			mSharedEditor.putString(ReginaPreference.KEY_SECRET_PASSNUM, RUtils.convertIntArrayToString(password));
			mSharedEditor.commit();
		}
	}

	/**
	 * Same rule as the array overload: null or empty strings leave the stored password unchanged.
	 */
	public void setSecretPassword(String pwd) {
		if (pwd != null && pwd.length() > 0) {
			mSharedEditor.putString(ReginaPreference.KEY_SECRET_PASSNUM, pwd);
			mSharedEditor.commit();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(TAG, "onCreateDialog() id=" + id);

		return mDialogCareSecret.createDialog(id);
	}

	@Override
	protected void onDestroy() {
		RLog.d(TAG, "ReginaLauncherSettings onDestroy()", false);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		RLog.d(TAG, "ReginaLauncherSettings onStop()", false);

		super.onStop();
	}

	@Override
	protected void onPause() {
		RLog.d(TAG, "ReginaLauncherSettings onPause()", true);

		/* close the currently shown dialog */
		mDialogCareSecret.closeCurrentDialog();

		super.onPause();
	}

	@Override
	protected void onResume() {
		RLog.d(TAG, "ReginaLauncherSettings onResume()", false);

		super.onResume();
	}

	@Override
	protected void onStart() {
		RLog.d(TAG, "ReginaLauncherSettings onStart()", false);

		super.onStart();
	}
}
