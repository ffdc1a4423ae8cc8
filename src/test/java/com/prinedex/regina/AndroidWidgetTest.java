package com.prinedex.regina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidWidgetTest {
	/** The host's part: another app's widget provider, with a configure activity or none. */
	static AppWidgetProviderInfo installProvider(ReginaLauncher launcher, String packageName, boolean configure) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(packageName, packageName + ".Widget");
		info.providerInfo = new ActivityInfo();
		info.providerInfo.packageName = packageName;
		info.providerInfo.name = info.provider.getClassName();
		info.providerInfo.applicationInfo = new ApplicationInfo();
		info.providerInfo.applicationInfo.packageName = packageName;
		info.minWidth = 100;
		info.minHeight = 60;
		info.initialLayout = android.R.layout.simple_list_item_1;
		if (configure) {
			info.configure = new ComponentName(packageName, packageName + ".Configure");
		}
		shadowOf(launcher.getAppWidgetManager()).addInstalledProvider(info);
		return info;
	}

	/**
	 * Add dialog, Android widget; the host's widget picker binds the new id to the provider, and
	 * its configure activity, where it has one, finishes.
	 */
	static int addWidget(ReginaLauncher launcher, AppWidgetProviderInfo info) {
		ShadowActivity shadow = shadowOf(launcher);
		launcher.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
		Hand.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_android_widget_btn).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
		int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(launcher.getAppWidgetManager()).bindAppWidgetId(id, info.provider);
		Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
		if (info.configure != null) {
			ShadowActivity.IntentForResult configure = shadow.getNextStartedActivityForResult();
			assertEquals(info.configure, configure.intent.getComponent());
			assertEquals(id, configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			shadow.receiveResult(configure.intent, Activity.RESULT_OK, picked);
		}
		Hand.idle();
		return id;
	}

	@Test
	public void addedWidgetIsConfiguredShownSavedAndBackAfterRestart() {
		ReginaLauncher launcher = Hand.start().get();
		AppWidgetProviderInfo info = installProvider(launcher, "com.example.news", true);

		int id = addWidget(launcher, info);

		RGWorkspace ws = launcher.getElementLocator().getCurrentWorkspace();
		assertEquals(1, ws.getElementList().size());
		ElementAndroidWidget widget = (ElementAndroidWidget) ws.getElementList().get(0);
		assertEquals(id, widget.getWidgetId());
		assertSame(widget.getHostView(), ws.getWorkspaceView().getChildAt(0));
		Cursor c = launcher.getContentResolver().query(ReginaSettings.Favorites.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(ReginaSettings.Favorites.ITEM_TYPE_APPWIDGET, c.getInt(c.getColumnIndexOrThrow(ReginaSettings.Favorites.ITEM_TYPE)));
		assertEquals(id, c.getInt(c.getColumnIndexOrThrow(ReginaSettings.Favorites.APPWIDGET_ID)));
		assertEquals(ws.getUID(), c.getInt(c.getColumnIndexOrThrow(ReginaSettings.Favorites.UID)));
		c.close();

		ReginaLauncher again = Hand.start().get();
		RGWorkspace back = again.getElementLocator().getWorkspaceByUID(ws.getUID());
		assertEquals(1, back.getElementList().size());
		ElementAndroidWidget restored = (ElementAndroidWidget) back.getElementList().get(0);
		assertEquals(id, restored.getWidgetId());
		assertSame(restored.getHostView(), back.getWorkspaceView().getChildAt(0));
	}

	@Test
	public void aWidgetDroppedOnTheTrashLeavesWithItsViewAndRow() {
		ReginaLauncher launcher = Hand.start().get();
		addWidget(launcher, installProvider(launcher, "com.example.clock", false));
		RGWorkspace ws = launcher.getElementLocator().getCurrentWorkspace();
		Element widget = ws.getElementList().get(0);

		Hand.longDrag(launcher, Hand.at(launcher, widget),
				Hand.centre(launcher.getWorkspaceControlBtn().getDeleteOnlyBound()));

		assertEquals(0, ws.getElementList().size());
		assertEquals(0, ws.getWorkspaceView().getChildCount());
		assertEquals(0, Hand.rows(launcher));
	}

	@Test
	public void theImageThePanelGotOutlivesTheNextCapture() {
		ReginaLauncher launcher = Hand.start().get();
		addWidget(launcher, installProvider(launcher, "com.example.clock", false));
		ElementAndroidWidget widget = (ElementAndroidWidget) launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0);
		widget.prepareDrawingCache();

		Bitmap shown = widget.mJitImageProvider.getImage(0); // as the engine asks for the face
		widget.prepareDrawingCache();

		assertFalse(shown.isRecycled());
	}

	@Test
	public void aWidgetDraggedWithoutALongPressGetsEveryTouchInItsOwnPlace() {
		ReginaLauncher launcher = Hand.start().get();
		AppWidgetProviderInfo info = installProvider(launcher, "com.example.clock", false);
		addWidget(launcher, info);
		addWidget(launcher, info); // placed beside the first, away from the corner
		ElementAndroidWidget widget = (ElementAndroidWidget) launcher.getElementLocator().getCurrentWorkspace().getElementList().get(1);
		View host = widget.getHostView();
		List<float[]> seen = new ArrayList<>();
		host.setOnTouchListener((v, e) -> seen.add(new float[] { e.getX(), e.getY() }));
		int[] at = Hand.at(launcher, widget);

		Hand.touch(launcher, MotionEvent.ACTION_DOWN, at[0], at[1]);
		Hand.touch(launcher, MotionEvent.ACTION_MOVE, at[0], at[1] + 20);
		Hand.touch(launcher, MotionEvent.ACTION_UP, at[0], at[1] + 20);

		assertEquals(3, seen.size());
		float x = at[0] - host.getLeft(), y = at[1] - host.getTop();
		assertArrayEquals(new float[] { x, y }, seen.get(0), 0f);
		assertArrayEquals(new float[] { x, y + 20 }, seen.get(1), 0f);
		assertArrayEquals(new float[] { x, y + 20 }, seen.get(2), 0f);
	}
}
