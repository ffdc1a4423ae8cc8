package com.prinedex.regina.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prinedex.regina.DialogCare;
import com.prinedex.regina.Element;
import com.prinedex.regina.R;
import com.prinedex.regina.ReginaLauncher;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the launcher as a user does for the widget tests: starts it, adds a Regina widget through the
 * Add dialog and the picker, taps through the Intercepter view and reads what a widget shows.
 */
public class WidgetRun {
	private ActivityController<ReginaLauncher> mController;
	public ReginaLauncher launcher;

	public static WidgetRun start() {
		WidgetRun run = new WidgetRun();
		run.mController = Robolectric.buildActivity(ReginaLauncher.class).setup();
		run.launcher = run.mController.get();
		idle();
		return run;
	}

	/** Closes this launcher and starts a new one on the same stored data. */
	public WidgetRun restart() {
		mController.pause().stop().destroy();
		idle();
		return start();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Add dialog, "Regina widget", then the picker's row (a ReginaWidgetID value). */
	@SuppressWarnings("unchecked")
	public <T extends Element> T add(int pickerRow) {
		launcher.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_regina_widget_btn).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pickerRow);
		idle();
		ArrayList<Element> elements = launcher.getElementLocator().getCurrentWorkspace().getElementList();
		return (T) elements.get(elements.size() - 1);
	}

	/** A tap at (x, y) pixels from the element's top-left corner, on the element as last drawn. */
	public void tap(Element e, int x, int y) {
		e.getSnapShot();
		float sx = e.getLeft2D() + x, sy = e.getTop2D() + y;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0);
		launcher.getIntercepter().dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0);
		launcher.getIntercepter().dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		idle();
	}

	/** What the element shows: the text and images drawn into its snapshot. */
	public static String shown(Element e) {
		return shadowOf(e.getSnapShot()).getDescription();
	}

	/**
	 * Installs another app with one launcher activity (MAIN/LAUNCHER), as the package manager would
	 * list it.
	 */
	public static ComponentName installApp(String pkg, String activity, String label, int versionCode) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(pkg, activity);
		ActivityInfo info = pm.addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		pm.getInternalMutablePackageInfo(pkg).versionCode = versionCode;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** Clicks the row of the list dialog on top that shows the text. */
	public static void choose(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (shows(adapter.getView(i, null, dialog.getListView()), text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView)
			return text.equals(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
