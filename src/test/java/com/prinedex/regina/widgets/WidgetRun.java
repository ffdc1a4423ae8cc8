/*
 * Wraps one ReginaLauncher run so that widget tests act through the same dialogs and taps a user
 * would, idling through Hand after each step so the next step sees its effect. restart tears the
 * current activity down and starts another that reloads the stored workspace.
 */
package com.prinedex.regina.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.prinedex.regina.DialogCare;
import com.prinedex.regina.Element;
import com.prinedex.regina.Hand;
import com.prinedex.regina.R;
import com.prinedex.regina.ReginaLauncher;

import java.util.ArrayList;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the launcher as a user does for the widget tests: starts it, adds a Regina widget through the
 * Add dialog and the picker, taps a widget and reads what it shows.
 */
public class WidgetRun {
	/**
	 * Kept so that restart can take the old activity through pause, stop and destroy.
	 */
	private ActivityController<ReginaLauncher> mController;
	public ReginaLauncher launcher;

	public static WidgetRun start() {
		WidgetRun run = new WidgetRun();
		run.mController = Hand.start();
		run.launcher = run.mController.get();
		return run;
	}

	/** Closes this launcher and starts a new one on the same stored data. */
	public WidgetRun restart() {
		mController.pause().stop().destroy();
		// Lets work left pending by the teardown finish before the new launcher reads the stored
		// data.
		Hand.idle();
		return start();
	}

	/** Add dialog, "Regina widget", then the picker's row (a ReginaWidgetID value): the widget placed, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Element> T add(int pickerRow) {
		launcher.showSelectDialog(DialogCare.DIALOG_TYPE_ADD);
		Hand.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.add_regina_widget_btn).performClick();
		Hand.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pickerRow);
		Hand.idle();
		ArrayList<Element> elements = launcher.getElementLocator().getCurrentWorkspace().getElementList();
		// The new widget is taken to be the last element of the current workspace; an empty
		// workspace gives null.
		return elements.isEmpty() ? null : (T) elements.get(elements.size() - 1);
	}

	/** A tap at (x, y) pixels from the element's top-left corner, on the element as last drawn. */
	public void tap(Element e, int x, int y) {
		e.getSnapShot();
		Hand.tap(launcher, new int[] { e.getLeft2D() + x, e.getTop2D() + y });
	}

	/** What the element shows: the text and images drawn into its snapshot. */
	public static String shown(Element e) {
		return shadowOf(e.getSnapShot()).getDescription();
	}
}
