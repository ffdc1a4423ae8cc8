/*
 * Stores and reads the launcher's settings in one private SharedPreferences file. The settings
 * cover a normal and a secret workspace list, per-workspace wallpapers and names, per-widget clock
 * settings, quick-launch apps and theme wallpaper data. Normal and secret variants of a key differ
 * only by the ".s" suffix that getPrefKey adds. Every read goes to the committed store, while
 * every write is staged on one shared Editor. A staged value is therefore invisible to getters
 * until a commit, and any commit also flushes writes staged by other setters.
 */
package com.prinedex.regina;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.util.Log;

import java.util.UUID;

/**
 * Most setters only stage their value, and callers follow them with commitPref. addWorkspace,
 * removeWorkspace, setToDefaultsPref, setWorkspaceName and removeWorkspaceNameByUID commit on
 * their own.
 */
public class ReginaPreference {

	private static final String TAG = "ReginaPreference";

	/* Regina Launcher package name */
	public static final String REGINA_LAUNCHER_PACKAGE	= "com.prinedex.regina";

	/* Package names */
	public static final String PACKAGE_NAME_REGINA_LAUNCHER			= "com.prinedex.regina";
	public static final String PACKAGE_NAME_REGINA_DEFAULT_THEME	= "com.prinedex.regina.theme";
	public static final String PACKAGE_NAME_WEATHER_SERVER			= "com.prinedex.regina.weatherserver";
	public static final String PACKAGE_NAME_WEATHER					= "com.prinedex.regina.apps.weather";
	public static final String PACKAGE_NAME_TASKS					= "com.prinedex.regina.apps.tasks";

	/* Preference keys - Theme */
	public static final String KEY_THEME_WALLPAPER_FLAG				= "regina.theme.wallpaper.flag";
	/**
	 * Theme wallpaper keys are global, with no per-workspace id or secret suffix.
	 */
	public static final String KEY_THEME_WALLPAPER_PACKAGE			= "regina.theme.wallpaper.package";
	public static final String KEY_THEME_WALLPAPER_RESID			= "regina.theme.wallpaper.resid";
	public static final String KEY_THEME_WALLPAPER_WORKSPACE_INDEX	= "regina.theme.wallpaper.workspace.index";

	/* Preference keys - Worksapce */
	public static final String KEY_WORKSPACE_MIN_NO = "regina.workspace.min_no";
	public static final String KEY_WORKSPACE_MAX_NO = "regina.workspace.max_no";
	/**
	 * Per-index and per-uid keys are built by appending "." plus the index or uid, then ".s" for
	 * the secret list. For example, the uid of secret workspace 2 lives at
	 * "regina.workspace.uid.2.s".
	 */
	public static final String KEY_WORKSPACE_UID = "regina.workspace.uid";
	public static final String KEY_WORKSPACE_NAME = "regina.workspace.name";
	public static final String KEY_WORKSPACE_WALLPAPER_POSTFIX = "regina.workspace.background.postfix";
	public static final String KEY_WORKSPACE_WALLPAPER_PREFIX = "regina.workspace.background.prefix";
	/**
	 * Wallpaper entries are keyed only by uid, as "regina.workspace.wallpaper.<uid>", with no
	 * secret suffix, so normal and secret workspaces share this namespace.
	 */
	public static final String KEY_WORKSPACE_WALLPAPER = "regina.workspace.wallpaper";
	public static final String KEY_WORKSPACE_ENDLESS = "regina.workspace.endless";

	/* Preference keys - Launcher */
	public static final String KEY_RESTART_BY_RESTORE = "regina.launcher.restart";
	public static final String KEY_SECRET_PASSNUM = "regina.launcher.secret.passnum";
	/**
	 * Holds INITIALIZATION_FLAG_DEF until setInitializationStatus stores another value, and while
	 * it does the constructor re-runs its default-filling block.
	 */
	public static final String KEY_INITIALIZATION_FLAG = "regina.launcher.initialization";
	public static final String KEY_SET_TO_DEFAULTS = "regina.launcher.settodefaults";
	public static final String KEY_DEVELOPER_MODE = "regina.launcher.modev";
	public static final String KEY_APPLIST_SCROLL_EFFECT = "regina.applist.scroll.effect";

	/* Preference keys - Regina Widget */
	public static final String KEY_RGWIDGET_APPT_APP_PKG = "regina.widget.appt.pkg";
	public static final String KEY_RGWIDGET_APPT_APP_CLS = "regina.widget.appt.cls";

	/* Preference keys - Regina Clock Widget */
	public static final String KEY_CLOCK_WIDGET_CITY_DATA = "regina.widget.clock.city";
	/**
	 * Each of these clock widget keys except the update period and the app package and class names
	 * gets "." plus the widget id appended. For example, the GMT entry of widget "12" is
	 * "regina.widget.clock.gmt.12".
	 */
	public static final String KEY_CLOCK_WIDGET_CITY_NAME = "regina.widget.clock.city.name";
	public static final String KEY_CLOCK_WIDGET_CITY_CODE = "regina.widget.clock.city.code";
	public static final String KEY_CLOCK_WIDGET_GMT = "regina.widget.clock.gmt";
	public static final String KEY_CLOCK_WIDGET_TEMP_UNIT = "regina.widget.clock.temp.unit";
	public static final String KEY_CLOCK_WIDGET_HOUR_MODE = "regina.widget.clock.hour.mode";
	public static final String KEY_CLOCK_WIDGET_UPDATE_PERIOD = "regina.widget.clock.update.period";
	public static final String KEY_CLOCK_WIDGET_APP_PACKAGE_NAME = "regina.widget.clock.app.package.name";
	public static final String KEY_CLOCK_WIDGET_APP_CLASS_NAME = "regina.widget.clock.app.class.name";
	
	/* Preference keys - Quick application for a workspace */
	public static final String KEY_WORKSPACE_LEFT_APP_PACKAGE_NAME = "regina.workspace.left.app.package.name";
	public static final String KEY_WORKSPACE_LEFT_APP_CLASS_NAME = "regina.workspace.left.app.class.name";
	public static final String KEY_WORKSPACE_LEFT_APP_ICON = "regina.workspace.left.app.icon";
	public static final String KEY_WORKSPACE_LEFT_APP_INTENT_ACTION = "regina.workspace.left.app.intent.action";
	public static final String KEY_WORKSPACE_RIGHT_APP_PACKAGE_NAME = "regina.workspace.right.app.package.name";
	public static final String KEY_WORKSPACE_RIGHT_APP_CLASS_NAME = "regina.workspace.right.app.class.name";
	public static final String KEY_WORKSPACE_RIGHT_APP_ICON = "regina.workspace.right.app.icon";
	public static final String KEY_WORKSPACE_RIGHT_APP_INTENT_ACTION = "regina.workspace.right.app.intent.action";

	/* Preference keys - Regina Widget Preferences */
	public static final String KEY_RGWIDGET_APPT_PREF_ROW = "regina.widget.appt.pref.row";
	public static final String KEY_RGWIDGET_TASKS_PREF_ROW = "regina.widget.task.pref.row";
	public static final String KEY_RGWIDGET_APPMGR_PREF_ROW = "regina.widget.appmgr.pref.row";

	/* Backup wallpaper folder name */
	public static final String BACKUP_WALLPAPER_FOLDER_NAME = "ReginaBackup";

	/* Workspace value definitions */
	private static final int WORKSPACE_DEF_NO = 5;
	/**
	 * Seeded into the normal min and max count keys, and addWorkspace refuses to grow the normal
	 * list past the stored max.
	 */
	private static final int WORKSPACE_MIN_NO = 3;
	private static final int WORKSPACE_MAX_NO = 7;
	/**
	 * Secret default, min and max are all 3, so under the seeded limits the secret list holds
	 * three workspaces.
	 */
	private static final int WORKSPACE_SECRET_DEF_NO = 3;
	private static final int WORKSPACE_SECRET_MIN_NO = 3;
	private static final int WORKSPACE_SECRET_MAX_NO = 3;

	public static final int SECRET_CHECK_TICK = 10000;

	/*
	 * The number of cells in Workspace
	 */
	public static final int WORKSPACE_CELL_NO = 4;

	/**
	 * Seeded defaults for the wallpaper file name pieces, also returned by their getters when the
	 * keys are absent.
	 */
	private static final String WORKSPACE_WALLPAPER_POSTFIX	= "_wallpaper.png";
	private static final String WORKSPACE_WALLPAPER_PREFIX	= "wallpaper_";

	public static final int SECRET_NUM = 20;
	public static final String DEVOLOPER_MODE_PASSWORD = "<developer-mode-password>";
	/**
	 * Also the value getInitializationStatus returns when the key has never been written.
	 */
	public static final int INITIALIZATION_FLAG_DEF = -1;

	private Context mAppContext;
	/**
	 * Reads go through this object and see only committed data.
	 */
	private SharedPreferences mSharedPref;
	/**
	 * A single editor reused by every setter, whose pending changes accumulate across calls until
	 * a commit.
	 */
	private Editor mSharedEditor;
	private SharedPreferences mWeatherSharedPref;

	/**
	 * Runs the seeding block when the initialization flag is still INITIALIZATION_FLAG_DEF, or
	 * when both the set-to-defaults and restart-by-restore flags are true. Each step writes a key
	 * only if it is absent, so existing settings survive repeated runs.
	 */
	public ReginaPreference( final ReginaLauncher launcher ) {

		mAppContext = launcher.getApplicationContext();
		mSharedPref =
			mAppContext.getSharedPreferences(
				mAppContext.getString( R.string.regina_pref_name ),
				Context.MODE_PRIVATE );

		mSharedEditor = mSharedPref.edit();

		// Read before anything is staged, because the flag is cleared and committed later in this
		// constructor.
		boolean restartByRestore = getRestartByRestore();

		if(	( getInitializationStatus() == INITIALIZATION_FLAG_DEF ) ||
			( getSetToDefaults() == true && restartByRestore == true ) ) {

			// The workspace count keys come from string resources, while the min and max keys are
			// constants.
			if( !mSharedPref.contains( mAppContext.getString( R.string.rls_key_workspace_count ) ) )
				mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_workspace_count ), WORKSPACE_DEF_NO );

			if( !mSharedPref.contains( KEY_WORKSPACE_MIN_NO ) )
				mSharedEditor.putInt( KEY_WORKSPACE_MIN_NO, WORKSPACE_MIN_NO );

			if( !mSharedPref.contains( KEY_WORKSPACE_MAX_NO ) )
				mSharedEditor.putInt( KEY_WORKSPACE_MAX_NO, WORKSPACE_MAX_NO );

			if( !mSharedPref.contains( mAppContext.getString( R.string.rls_key_secret_workspace_count ) ) )
				mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_secret_workspace_count ), WORKSPACE_SECRET_DEF_NO );

			/* Prepare Secret workspace */
			{
				// The secret limits reuse the normal key names with the ".s" suffix from
				// getPrefKey.
				final String secretMinPrefKey = getPrefKey( KEY_WORKSPACE_MIN_NO, true );
				if( !mSharedPref.contains( secretMinPrefKey ) )
					mSharedEditor.putInt( secretMinPrefKey, WORKSPACE_SECRET_MIN_NO );

				final String secretMaxPrefKey = getPrefKey( KEY_WORKSPACE_MAX_NO, true );
				if( !mSharedPref.contains( secretMaxPrefKey ) )
					mSharedEditor.putInt( secretMaxPrefKey, WORKSPACE_SECRET_MAX_NO );
			}

			if( !mSharedPref.contains( KEY_WORKSPACE_WALLPAPER_POSTFIX ) )
				mSharedEditor.putString( KEY_WORKSPACE_WALLPAPER_POSTFIX, WORKSPACE_WALLPAPER_POSTFIX );

			if( !mSharedPref.contains( KEY_WORKSPACE_WALLPAPER_PREFIX ) )
				mSharedEditor.putString( KEY_WORKSPACE_WALLPAPER_PREFIX, WORKSPACE_WALLPAPER_PREFIX );

			// Android treats putString with a null value like remove, so these keys stay absent
			// and are staged again each time this block runs.
			if( !mSharedPref.contains( KEY_RGWIDGET_APPT_APP_PKG ) )
				mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_PKG, null );

			if( !mSharedPref.contains( KEY_RGWIDGET_APPT_APP_CLS ) )
				mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_CLS, null );

			if( !mSharedPref.contains( KEY_INITIALIZATION_FLAG ) )
				mSharedEditor.putInt( KEY_INITIALIZATION_FLAG, INITIALIZATION_FLAG_DEF );

			if( !mSharedPref.contains( KEY_THEME_WALLPAPER_PACKAGE ) )
				mSharedEditor.putString( KEY_THEME_WALLPAPER_PACKAGE, null );

			if( !mSharedPref.contains( KEY_THEME_WALLPAPER_RESID ) )
				mSharedEditor.putInt( KEY_THEME_WALLPAPER_RESID, 0 );

			if( !mSharedPref.contains( KEY_DEVELOPER_MODE ) )
				mSharedEditor.putBoolean( KEY_DEVELOPER_MODE, false );

			// The secret menu starts visible when its key has never been written.
			if( !mSharedPref.contains(
					launcher.getString( R.string.rls_key_secret_menu_visible ) ) ) {
				mSharedEditor.putBoolean(
					launcher.getString( R.string.rls_key_secret_menu_visible ), true );
			}

			if( !mSharedPref.contains( KEY_APPLIST_SCROLL_EFFECT ) )
				mSharedEditor.putBoolean( KEY_APPLIST_SCROLL_EFFECT, true );

			/*
			 * Make sure every normal and secret workspace has a uid.
			 */
			for( int i = 0; i < 2; i++ ) {

				// Pass 0 handles the normal list and pass 1 the secret list.
				boolean bSecret = ( i == 0 ? false : true );
				// Reads the committed count, so on a first run the staged count is not yet
				// visible. getInt then falls back to the same default, 5 for normal and 3 for
				// secret, so the loop still covers the right indexes.
				final int workspaceCount = getWorkspaceCount( bSecret );

				for( int wi = 0; wi < workspaceCount; wi++ ) {
					String wkspaceUidKey = getPrefKey( KEY_WORKSPACE_UID + "." + wi, bSecret );
					if( !mSharedPref.contains( wkspaceUidKey ) ) {
						// A fresh uid is the int hash of a random UUID.
						int uid = UUID.randomUUID().hashCode();
						setWorkspaceUID( wi, uid, bSecret );
					} else {
						// The result is discarded, and the call only throws if the index is past
						// the committed count or the stored uid is -1.
						getWorkspaceUID( wi, bSecret );
					}
				}
			}

			// Marks defaults as applied and commits everything staged above in one write.
			mSharedEditor.putBoolean( KEY_SET_TO_DEFAULTS, true );
			mSharedEditor.commit();
		}

		// Cleared and committed on every construction, so a restore request influences only the
		// next construction after it is set.
		setRestartByRestore( false );
		commitPref();

		// Registers the launcher itself as listener, so it gets a callback for each key changed in
		// this file, including commits made by this class.
		registerPreferenceChangeListener( launcher );
	}


	/**
	 * Overwrites the counts, limits, wallpaper postfix, appt widget names and initialization flag
	 * unconditionally, then commits. Resetting the flag to INITIALIZATION_FLAG_DEF makes the next
	 * construction run the seeding block again.
	 */
	public void setToDefaultsPref() {
		mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_workspace_count ), WORKSPACE_DEF_NO );
		mSharedEditor.putInt( KEY_WORKSPACE_MIN_NO, WORKSPACE_MIN_NO );
		mSharedEditor.putInt( KEY_WORKSPACE_MAX_NO, WORKSPACE_MAX_NO );
		mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_secret_workspace_count ), WORKSPACE_SECRET_DEF_NO );

		final String secretMinPrefKey = getPrefKey( KEY_WORKSPACE_MIN_NO, true );
		mSharedEditor.putInt( secretMinPrefKey, WORKSPACE_SECRET_MIN_NO );

		final String secretMaxPrefKey = getPrefKey( KEY_WORKSPACE_MAX_NO, true );
		mSharedEditor.putInt( secretMaxPrefKey, WORKSPACE_SECRET_MAX_NO );
		mSharedEditor.putString( KEY_WORKSPACE_WALLPAPER_POSTFIX, WORKSPACE_WALLPAPER_POSTFIX );
		// These null puts act as removals of the two keys.
		mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_PKG, null );
		mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_CLS, null );
		mSharedEditor.putInt( KEY_INITIALIZATION_FLAG, INITIALIZATION_FLAG_DEF );

		mSharedEditor.commit();
	}

	/**
	 * A registered listener is called per changed key after each commit to this file.
	 */
	public void registerPreferenceChangeListener(
			final OnSharedPreferenceChangeListener listener ) {

		mSharedPref.registerOnSharedPreferenceChangeListener( listener );
	}

	public void unregisterPreferenceChangeListener( final OnSharedPreferenceChangeListener callback ) {
		mSharedPref.unregisterOnSharedPreferenceChangeListener( callback );
	}

	/**
	 * Only stages the new count, and callers commit.
	 */
	private void setWorkspaceCount( int newCount, boolean bSecret ) {
		if( bSecret ) { 
			mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_secret_workspace_count ), newCount );
		} else {
			mSharedEditor.putInt( mAppContext.getString( R.string.rls_key_workspace_count ), newCount );
		}

	}

	/**
	 * Falls back to the default count when the key is absent, and sees committed data only.
	 */
	public int getWorkspaceCount( boolean bSecret ) {
		int count = 0;
		if( bSecret ) {
			count = mSharedPref.getInt(
				mAppContext.getString( R.string.rls_key_secret_workspace_count ),
				WORKSPACE_SECRET_DEF_NO );
		} else {
			count = mSharedPref.getInt(
				mAppContext.getString( R.string.rls_key_workspace_count ),
				WORKSPACE_DEF_NO );
		}
		
		return count;
	}

	/**
	 * Returns compile-time defaults, independent of anything stored.
	 */
	public int getDefWorkspaceCount( boolean bSecret ) {
		int count = 0;
		if( bSecret ) {
			count = WORKSPACE_SECRET_DEF_NO;
		} else {
			count = WORKSPACE_DEF_NO;
		}
		return count;
	}

	public boolean isDeveloperMode() {
		return mSharedPref.getBoolean( ReginaPreference.KEY_DEVELOPER_MODE, false );
	}

	/**
	 * Defaults to true when unset, matching the value seeded in the constructor.
	 */
	public boolean isAppListScrollEffectOn() {
		return mSharedPref.getBoolean(
				ReginaPreference.KEY_APPLIST_SCROLL_EFFECT, true );
	}

	/**
	 * Add a workspace.
	 * Max workspaces should not exceed.
	 * @return Returns unique id
	 */
	public int addWorkspace() {

		// Example with count 5 and max 7: the count becomes 6, the new uid goes to index 5,
		// wallpaper "1" is set for it, and all of it is committed together. The max is read with
		// default 0, so if the max key is absent every call throws.
		int uid = UUID.randomUUID().hashCode();

		final int workspaceCount = getWorkspaceCount( false );
		// Only the normal list can grow through this method.
		if( workspaceCount >= getWorkspaceMaxCount( false ) ) {
			throw new IllegalStateException( "Max workspace count exceeded" );
		}

		// Staged only, so the contains check below still reads the committed store.
		setWorkspaceCount( workspaceCount + 1, false );

		// The new workspace takes the index equal to the old count, the slot just past the end.
		final String workspaceUIDKey =	getPrefKey( KEY_WORKSPACE_UID + "." + workspaceCount, false );
		if( mSharedPref.contains( workspaceUIDKey ) ) {
			throw new IllegalStateException( "Adding workspace uid key already exists" );
		}
	
		setWorkspaceUID( workspaceCount, uid, false );
		Log.i( TAG, "New workspace uid " +uid + " has been recorded." );

		// The wallpaper is stored by uid, not index, so it stays with the workspace when indexes
		// shift on removal.
		setWallpaper( uid, "1" ); // default wallpaper

		commitPref();
		return uid;
	}

	/**
	 * Remove workspace of the given uid.
	 * Runtime exception if not existed.
	 */
	public void removeWorkspace( int uid ) {

		// Searches the normal list first, then the secret list, and the loop leaves bSecret naming
		// the list in which the uid was found.
		int index = -1;
		boolean bSecret = false; // Default is not Secret workspace.

		for( int i = 0; i < 2; i++ ) {
			bSecret = ( i == 0 ? false : true );
			index = getWorkspaceIndex( uid, bSecret );
			if( index != -1 )
				break;
		}

		Log.i( TAG, "Delete workspace of uid " +uid );

		if( index == -1 ) {
			throw new IllegalStateException( "Invalid uid" );
		}

		final int workspaceCount = getWorkspaceCount( bSecret );

		// Shifts every later uid down one slot. Example with count 4 and index 1: slot 1 gets the
		// uid from slot 2, slot 2 gets slot 3, slot 3 is removed, and the count becomes 3. Reads
		// see committed values, so the staged overwrites do not disturb the copy.
		for( int i = index; i < workspaceCount-1; i++ ) {
			int localid = getWorkspaceUID( i+1, bSecret );
			setWorkspaceUID( i, localid, bSecret );
		}

		/* Remove the last uid which has been shifted. */
		final String key = getPrefKey( ReginaPreference.KEY_WORKSPACE_UID + "." + (workspaceCount-1), bSecret );
		// Drops the last slot, whose uid now also sits one slot lower.
		mSharedEditor.remove( key );

		final String wallpaperKey = KEY_WORKSPACE_WALLPAPER + "." + uid;
		// The wallpaper entry is keyed by uid, so it is removed directly, with no shifting.
		mSharedEditor.remove( wallpaperKey );

		setWorkspaceCount( workspaceCount - 1, bSecret );
		commitPref();
	}

	/**
	 * Linear scan of the committed uid slots of one list, returning -1 when no slot holds the uid.
	 */
	private int getWorkspaceIndex( int uid, boolean bSecret ) {

		final int workspaceCount = getWorkspaceCount( bSecret );
		for( int i = 0; i < workspaceCount; i++ ) {
			String key = getPrefKey( KEY_WORKSPACE_UID + "." + i, bSecret );
			int localid = mSharedPref.getInt( key, -1 );
			if( uid == localid )
				return i;
		}
		return -1;
	}

	/**
	 * Returns the position within whichever list holds the uid, checking the normal list first.
	 * The result alone does not say which list, so isSecretWorkspace tells the two apart. Throws
	 * IllegalArgumentException when neither list has the uid.
	 */
	public int getWorkspaceIndex( int uid ) {
		boolean bSecret = false;

		for( int i = 0; i < 2; i++ ) {
			bSecret = ( i == 0 ? false : true );

			int index = getWorkspaceIndex( uid, bSecret );
			if( index != -1 ) {
				return index;
			}
		}
		Log.e( TAG, "Given uid " + uid );
		throw new IllegalArgumentException( "The given UID does not exist" );
	}
	
	/**
	 * Stages only, with no bounds check against the count.
	 */
	public void setWorkspaceUID( int index, int uid, boolean bSecret ) {
		String key = getPrefKey( KEY_WORKSPACE_UID + "." + index, bSecret );
		mSharedEditor.putInt( key, uid );	
	}

	/**
	 * Names are keyed by uid plus the secret suffix, so reads must pass the same bSecret. Commits
	 * at once, which also flushes other staged writes.
	 */
	public void setWorkspaceName( int uid, String name, boolean bSecret ) {
		String key = getPrefKey( KEY_WORKSPACE_NAME + "." + uid, bSecret );
		mSharedEditor.putString( key, name );
		commitPref();
	}

	public String getWorkspaceNameByUID( int uid, boolean bSecret ) {
		final String key = getPrefKey( KEY_WORKSPACE_NAME + "." + uid, bSecret );
		return mSharedPref.getString( key, null );
	}

	/**
	 * Throws through getWorkspaceUID if the index is out of range or its slot is empty.
	 */
	public String getWorkspaceNameByIndex( int index, boolean bSecret ) {
		final int uid = getWorkspaceUID( index, bSecret );
		return getWorkspaceNameByUID( uid, bSecret );
	}

	public void removeWorkspaceNameByUID( int uid, boolean bSecret ) {
		String key = getPrefKey( KEY_WORKSPACE_NAME + "." + uid, bSecret );
		mSharedEditor.remove( key );
		commitPref();
	}

	public void removeWorkspaceNameByIndex( int index, boolean bSecret ) {
		final int uid = getWorkspaceUID( index, bSecret );
		removeWorkspaceNameByUID( uid, bSecret );
	}

	/**
	 * Looks only in the secret list.
	 */
	public boolean isSecretWorkspace( int uid ) {
		return getWorkspaceIndex( uid, true ) != -1;
	}

	/**
	 * Get unique UID for the workspace.
	 */
	public int getWorkspaceUID( int index, boolean bSecret ) {
		// A negative index passes this check, finds no key, and ends in the IllegalStateException
		// below.
		if( index >= getWorkspaceCount( bSecret ) )
			throw new IllegalArgumentException( "Invalid index" );

		String key = getPrefKey( KEY_WORKSPACE_UID + "." + index, bSecret );
		int uid = mSharedPref.getInt( key, -1 );
		// -1 serves as the marker for a missing slot.
		if( uid == -1 )
			throw new IllegalStateException( "Couldn't find mathching uid" );
		return uid;
	}

	/**
	 * Defaults to 0 when the key has never been seeded.
	 */
	public int getWorkspaceMinCount( boolean bSecret ) {
		String key = getPrefKey( KEY_WORKSPACE_MIN_NO, bSecret );
		return mSharedPref.getInt( key, 0 );
	}

	public int getWorkspaceMaxCount( boolean bSecret ) {
		String key = getPrefKey( KEY_WORKSPACE_MAX_NO, bSecret );
		return	mSharedPref.getInt( key, 0 );
	}

	/**
	 * Falls back to the built-in postfix when unset.
	 */
	public String getWorkpaceWallpaperPostfix() {
		return	mSharedPref.getString(
					KEY_WORKSPACE_WALLPAPER_POSTFIX,
					WORKSPACE_WALLPAPER_POSTFIX );
	}

	public String getWorkpaceWallpaperPrefix() {
		return	mSharedPref.getString(
					KEY_WORKSPACE_WALLPAPER_PREFIX,
					WORKSPACE_WALLPAPER_PREFIX );
	}

	/**
	 * Also read by the constructor before it clears the flag.
	 */
	public boolean getRestartByRestore() {
		return	mSharedPref.getBoolean( KEY_RESTART_BY_RESTORE, false );
	}

	public void setRestartByRestore( final boolean restart ) {
		mSharedEditor.putBoolean( KEY_RESTART_BY_RESTORE, restart );
	}

	/**
	 * Set to true whenever the constructor's seeding block runs.
	 */
	public boolean getSetToDefaults() {
		return	mSharedPref.getBoolean( KEY_SET_TO_DEFAULTS, false );
	}

	public void setSetToDefaults( final boolean set ) {
		mSharedEditor.putBoolean( KEY_SET_TO_DEFAULTS, set );
	}

	/**
	 * Returns null when no value has been stored, and no method in this class writes this key.
	 */
	public String getSecretPassword() {
		return mSharedPref.getString( ReginaPreference.KEY_SECRET_PASSNUM, null );
	}

	/**
	 * The secret list never reports endless scrolling, whatever is stored.
	 */
	public boolean getWorkspaceEndless( boolean secret ) {
		return secret ? false :
			mSharedPref.getBoolean(
				mAppContext.getString( R.string.rls_key_workspace_endless ),
				false );
	}
	/**
	 * These display toggles read resource-string keys and default to true when unset.
	 */
	public boolean getWorkspaceName() {
		return mSharedPref.getBoolean(
					mAppContext.getString(
						R.string.rls_key_workspace_name_workspace ),
						true );
	}

	public boolean getBrowserName() {
		return mSharedPref.getBoolean(
					mAppContext.getString(
						R.string.rls_key_workspace_name_browser ),
						true );
	}
	public boolean getWorkspaceVibration() {
		return mSharedPref.getBoolean(
			mAppContext.getString( R.string.rls_key_workspace_vibration ),
			true );
	}
	public boolean getReflectionWsScroller() {
		return mSharedPref.getBoolean(
			mAppContext.getString( R.string.rls_key_reflection_wsscroller ),
			true );
	}

	public boolean getReflectionAppList() {
		return mSharedPref.getBoolean(
					mAppContext.getString( R.string.rls_key_reflection_applist ),
					true );
	}

	public boolean getShortCutExpansion() {
		return mSharedPref.getBoolean(
			mAppContext.getString( R.string.rls_key_shortcut_expansion ),
			true );
	}

	/**
	 * Defaults to true when unset.
	 */
	public boolean isAntiAliasing() {
		return mSharedPref.getBoolean( mAppContext.getString( R.string.rls_key_antialias ), true);
	}

	/**
	 * Logs the key and the stored value at debug level, then reads the value again for the result.
	 * Returns null when the workspace has no wallpaper entry.
	 */
	public String getWallpaper(int workspaceUID){
		final String wallpaperKey = KEY_WORKSPACE_WALLPAPER +"."+ workspaceUID;
		Log.d(TAG, "[getWallpaper()] wallpaperKEY="+ wallpaperKey );
		Log.d(TAG, "[getWallpaper()] mSharedPref.getString( key, null )="+mSharedPref.getString( wallpaperKey, null ));
		return mSharedPref.getString( wallpaperKey, null );
	}

	/**
	 * Stages only, and addWorkspace commits it as part of its own commit.
	 */
	public void setWallpaper( final int workspaceUID, final String wallpaperName) {
		Log.d(TAG, "[setWallPaper()] wallpaperKEY="+ KEY_WORKSPACE_WALLPAPER + "." + workspaceUID);
		Log.d(TAG, "[setWallPaper()] wallpaperName="+wallpaperName);
		mSharedEditor.putString( KEY_WORKSPACE_WALLPAPER + "." + workspaceUID, wallpaperName );
	}

	public String getReginaWidgetApptPackageName() {
		return mSharedPref.getString( KEY_RGWIDGET_APPT_APP_PKG, null );
	} 

	/**
	 * Stages only, and a null name acts as removing the key.
	 */
	public void setReginaWidgetApptPackageName( final String pkgName ) {
			mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_PKG, pkgName );
	} 

	public String getReginaWidgetApptClassName() {
		return mSharedPref.getString( ReginaPreference.KEY_RGWIDGET_APPT_APP_CLS, null );
	} 

	public void setReginaWidgetApptClassName( final String clsName ) {
			mSharedEditor.putString( KEY_RGWIDGET_APPT_APP_CLS, clsName );
	}

	/**
	 * Each widget row defaults to 0 when unset.
	 */
	public int getReginaWidgetApptPrefRow() {
		return mSharedPref.getInt( ReginaPreference.KEY_RGWIDGET_APPT_PREF_ROW, 0 );
	}

	public void setReginaWidgetApptPrefRow( final int rowNum ) {
		mSharedEditor.putInt( KEY_RGWIDGET_APPT_PREF_ROW, rowNum );
	}

	public int getReginaWidgetTasksPrefRow() {
		return mSharedPref.getInt( ReginaPreference.KEY_RGWIDGET_TASKS_PREF_ROW, 0 );
	}

	public void setReginaWidgetTasksPrefRow( final int rowNum ) {
		mSharedEditor.putInt( KEY_RGWIDGET_TASKS_PREF_ROW, rowNum );
	}

	public int getReginaWidgetAppmgrPrefRow() {
		return mSharedPref.getInt( ReginaPreference.KEY_RGWIDGET_APPMGR_PREF_ROW, 0 );
	}

	public void setReginaWidgetAppmgrPrefRow( final int rowNum ) {
		mSharedEditor.putInt( KEY_RGWIDGET_APPMGR_PREF_ROW, rowNum );
	}

	/**
	 * Returns null for widget ids with no stored city data.
	 */
	public String getClockWidgetCityData( String widgetId ) {
		return	mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_CITY_DATA+"."+widgetId, null );
	}

	public void setClockWidgetCityData( String widgetId, String cityData ) {
		mSharedEditor.putString(
						ReginaPreference.KEY_CLOCK_WIDGET_CITY_DATA+"."+widgetId, cityData );
	}

	/**
	 * Drops only the city-data entry, since name, code, GMT, unit and hour mode each have their
	 * own remove method.
	 */
	public void removeClockWidgetData( String widgetId ) {
		mSharedEditor.remove( ReginaPreference.KEY_CLOCK_WIDGET_CITY_DATA+"."+widgetId );
	}

	public String getClockWidgetCityName( String widgetId ) {
		return	mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_CITY_NAME+"."+widgetId, null );
	}

	public void setClockWidgetCityName( String widgetId, String cityName ) {
		mSharedEditor.putString(
						ReginaPreference.KEY_CLOCK_WIDGET_CITY_NAME+"."+widgetId, cityName );
	}

	public void removeClockWidgetCityName( String widgetId ) {
		mSharedEditor.remove(
						ReginaPreference.KEY_CLOCK_WIDGET_CITY_NAME+"."+widgetId );
	}

	public String getClockWidgetCityCode( String widgetId ) {
		return	mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_CITY_CODE+"."+widgetId, null );
	}

	public void setClockWidgetCityCode( String widgetId, String cityCode ) {
		mSharedEditor.putString(
						ReginaPreference.KEY_CLOCK_WIDGET_CITY_CODE+"."+widgetId, cityCode );
	}

	public void removeClockWidgetCityCode( String widgetId ) {
		mSharedEditor.remove(
						ReginaPreference.KEY_CLOCK_WIDGET_CITY_CODE+"."+widgetId );
	}

	public String getClockWidgetGmt( String widgetId ) {
		return	mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_GMT+"."+widgetId, null );
	}

	public void setClockWidgetGmt( String widgetId, String gmt ) {
		mSharedEditor.putString( ReginaPreference.KEY_CLOCK_WIDGET_GMT+"."+widgetId, gmt );
	}

	public void removeClockWidgetGmt( String widgetId ) {
		mSharedEditor.remove( ReginaPreference.KEY_CLOCK_WIDGET_GMT+"."+widgetId );
	}

	public void setClockWidgetTempUnit( String widgetId, int tempUnit ) {
		mSharedEditor.putInt(
						ReginaPreference.KEY_CLOCK_WIDGET_TEMP_UNIT+"."+widgetId, tempUnit );
	}

	/**
	 * Defaults to 0 when unset.
	 */
	public int getClockWidgetTempUnit( String widgetId ) {
		return	mSharedPref.getInt(
				ReginaPreference.KEY_CLOCK_WIDGET_TEMP_UNIT+"."+widgetId, 0 );
	}

	public void removeClockWidgetTempUnit( String widgetId ) {
		mSharedEditor.remove(
						ReginaPreference.KEY_CLOCK_WIDGET_TEMP_UNIT+"."+widgetId );
	}

	public void setClockWidgetHourMode( String widgetId, boolean hourMode ) {
		mSharedEditor.putBoolean( ReginaPreference.KEY_CLOCK_WIDGET_HOUR_MODE+"."+widgetId, hourMode);
	}

	/**
	 * Returns false when unset.
	 */
	public boolean getClockWidgetHourMode( String widgetId ) {
		return	mSharedPref.getBoolean( ReginaPreference.KEY_CLOCK_WIDGET_HOUR_MODE+"."+widgetId, false );
	}

	public void removeClockWidgetHourMode( String widgetId ) {
		mSharedEditor.remove( ReginaPreference.KEY_CLOCK_WIDGET_HOUR_MODE+"."+widgetId );
	}

	/**
	 * One period shared by all clock widgets, not keyed by widget id.
	 */
	public void setUpdatePeriod(long updatePeriod){
		mSharedEditor.putLong( ReginaPreference.KEY_CLOCK_WIDGET_UPDATE_PERIOD, updatePeriod);
	}
	
	/**
	 * -1 signals that no period has been stored.
	 */
	public long getUpdatePeriod(){
		return	mSharedPref.getLong( ReginaPreference.KEY_CLOCK_WIDGET_UPDATE_PERIOD, -1);
	}

	/**
	 * A null argument leaves the stored app unchanged.
	 */
	public void setClockWidgetApp( ComponentName componentName ) {
		if( componentName != null ) {
			mSharedEditor.putString( ReginaPreference.KEY_CLOCK_WIDGET_APP_PACKAGE_NAME, componentName.getPackageName() );
			mSharedEditor.putString( ReginaPreference.KEY_CLOCK_WIDGET_APP_CLASS_NAME, componentName.getClassName() );
		}
	}

	/**
	 * Returns null unless both package and class are stored and non-empty, and the empty-string
	 * defaults let absence be tested with equals.
	 */
	public ComponentName getClockWidgetApp() {
		final String pkgName =
			mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_APP_PACKAGE_NAME, "" );
		final String clsName =
			mSharedPref.getString(
				ReginaPreference.KEY_CLOCK_WIDGET_APP_CLASS_NAME, "" );
		ComponentName compName = null;
		if( !pkgName.equals( "" ) && !clsName.equals( "" ) ) {
			compName = new ComponentName(
						pkgName,
						clsName );
		}
		return compName;
	}

	/**
	 * Once a value other than INITIALIZATION_FLAG_DEF is committed, the constructor no longer
	 * re-seeds on that flag alone.
	 */
	public void setInitializationStatus( final int flag ) {
		mSharedEditor.putInt( KEY_INITIALIZATION_FLAG, flag ); 
	}

	public int getInitializationStatus() {
		return mSharedPref.getInt( KEY_INITIALIZATION_FLAG, INITIALIZATION_FLAG_DEF );
	}

	public void setWorkspaceLeftAppPackageName( final String pkgName ) {
		mSharedEditor.putString( KEY_WORKSPACE_LEFT_APP_PACKAGE_NAME, pkgName );
	}

	public String getWorkspaceLeftAppPackageName() {
		return mSharedPref.getString( KEY_WORKSPACE_LEFT_APP_PACKAGE_NAME, null );
	}

	public void setWorkspaceLeftAppClassName( final String clsName ) {
		mSharedEditor.putString( KEY_WORKSPACE_LEFT_APP_CLASS_NAME, clsName );
	}

	public String getWorkspaceLeftAppClassName() {
		return mSharedPref.getString( KEY_WORKSPACE_LEFT_APP_CLASS_NAME, null );
	}

	public void setWorkspaceLeftAppIcon( final String icon ) {
		mSharedEditor.putString( KEY_WORKSPACE_LEFT_APP_ICON, icon );
	}

	public String getWorkspaceLeftAppIcon() {
		return mSharedPref.getString( KEY_WORKSPACE_LEFT_APP_ICON, null );
	}

	public void setWorkspaceLeftAppIntentAction( final String intentAction ) {
		mSharedEditor.putString( KEY_WORKSPACE_LEFT_APP_INTENT_ACTION, intentAction );
	}

	/**
	 * The left action defaults to the call-button action when unset.
	 */
	public String getWorkspaceLeftAppIntentAction() {
		return mSharedPref.getString(
					KEY_WORKSPACE_LEFT_APP_INTENT_ACTION,
					Intent.ACTION_CALL_BUTTON );
	}

	public void setWorkspaceRightAppPackageName( final String pkgName ) {
		mSharedEditor.putString( KEY_WORKSPACE_RIGHT_APP_PACKAGE_NAME, pkgName );
	}

	/**
	 * The right app falls back to a fixed browser package name, while its class name defaults to
	 * null.
	 */
	public String getWorkspaceRightAppPackageName() {
		return mSharedPref.getString(
					KEY_WORKSPACE_RIGHT_APP_PACKAGE_NAME,
					"com.android.browser" );
	}

	public void setWorkspaceRightAppClassName( final String clsName ) {
		mSharedEditor.putString( KEY_WORKSPACE_RIGHT_APP_CLASS_NAME, clsName );
	}

	public String getWorkspaceRightAppClassName() {
		return mSharedPref.getString( KEY_WORKSPACE_RIGHT_APP_CLASS_NAME, null );
	}

	public void setWorkspaceRightAppIcon( final String icon ) {
		mSharedEditor.putString( KEY_WORKSPACE_RIGHT_APP_ICON, icon );
	}

	public String getWorkspaceRightAppIcon() {
		return mSharedPref.getString( KEY_WORKSPACE_RIGHT_APP_ICON, null );
	}

	public void setWorkspaceRightAppIntentAction( final String intentAction ) {
		mSharedEditor.putString( KEY_WORKSPACE_RIGHT_APP_INTENT_ACTION, intentAction );
	}

	/**
	 * The right action defaults to the main action.
	 */
	public String getWorkspaceRightAppIntentAction() {
		return mSharedPref.getString(
					KEY_WORKSPACE_RIGHT_APP_INTENT_ACTION,
					Intent.ACTION_MAIN );
	}

	public void setThemeWallpaperPackage( final String pkgName ) {
  		mSharedEditor.putString( KEY_THEME_WALLPAPER_PACKAGE, pkgName );
	}

	/**
	 * Returns null when unset or when seeded as null.
	 */
	public String getThemeWallpaperPackage() {
		return mSharedPref.getString( KEY_THEME_WALLPAPER_PACKAGE, null );
	}

	public void setThemeWallpaperResid( final int resId ) {
		mSharedEditor.putInt( KEY_THEME_WALLPAPER_RESID, resId );
	}

	public int getThemeWallpaperResid() {
		return mSharedPref.getInt( KEY_THEME_WALLPAPER_RESID, 0 );
	}

	public boolean getThemeWallpaperFlag() {
		return mSharedPref.getBoolean( KEY_THEME_WALLPAPER_FLAG, false );
	}

	public void setThemeWallpaperFlag( final boolean flag ) {
		mSharedEditor.putBoolean( KEY_THEME_WALLPAPER_FLAG, flag );
	}

	public void setThemeWallpaperWorkspaceIndex( int wsIndex ) {
		mSharedEditor.putInt( KEY_THEME_WALLPAPER_WORKSPACE_INDEX, wsIndex );
	};

	public int getThemeWallpaperWorkspaceIndex() {
		// -1 means no workspace index has been stored.
		return mSharedPref.getInt( KEY_THEME_WALLPAPER_WORKSPACE_INDEX, -1 );
	}

	/**
	 * Returns the result of Editor.commit, true when the write reached storage, and flushes every
	 * change staged through any setter.
	 */
	public boolean commitPref() {
		return mSharedEditor.commit();
	}

	/**
	 * Example: ("regina.workspace.min_no", true) gives "regina.workspace.min_no.s", and with false
	 * the key is returned unchanged.
	 */
	private String getPrefKey( final String key, boolean bSecret ) {
		return bSecret ? key + ".s" : key;
	}
}
