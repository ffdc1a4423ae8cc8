/*
 * Records which activity asked for search instead of opening anything, so a test can check the
 * menu's search item.
 */
package com.prinedex.regina;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The host's part: the platform's search, which opens for the activity that asks. Robolectric's
 * search manager knows no searchable activity and shows nothing, so the request is kept here.
 */
@Implements(SearchManager.class)
public class ShadowSearchHost extends ShadowSearchManager {
	/**
	 * Static and never reset here, so a test clears it before the call it checks, as
	 * WorkspacesTest does.
	 */
	static ComponentName sSearchFor;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
			Bundle appSearchData, boolean globalSearch) {
		// Only the launching component is kept; the query, the selection flag, the app data and
		// the global flag are dropped.
		sSearchFor = launchActivity;
	}
}
