/*
 * Overrides AppWidgetHost.startAppWidgetConfigureActivityForResult so that the launcher's call
 * starts the widget's configure activity on the given activity. The test can then read it from
 * that activity's started-for-result intents.
 */
package com.prinedex.regina;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

/**
 * The host's part: the app widget service opens a bound widget's configure activity for the
 * launcher, as ACTION_APPWIDGET_CONFIGURE with the widget id. Robolectric's own host has no
 * service behind it and starts nothing.
 */
@Implements(AppWidgetHost.class)
public class ShadowConfiguringAppWidgetHost extends ShadowAppWidgetHost {
	@Implementation
	protected void startAppWidgetConfigureActivityForResult(Activity activity, int appWidgetId, int intentFlags,
			int requestCode, Bundle options) {
		// The provider info for the bound id names the configure activity. If no widget is bound
		// or it has no configure activity, ActivityNotFoundException is thrown, as the platform
		// call can throw.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId);
		if (info == null || info.configure == null) {
			throw new ActivityNotFoundException();
		}
		// The caller's flags and options pass through, and the request code is kept so the result
		// returns to onActivityResult with it.
		activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).addFlags(intentFlags), requestCode, options);
	}
}
