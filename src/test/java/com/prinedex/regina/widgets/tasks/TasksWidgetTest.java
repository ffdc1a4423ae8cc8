/*
 * Robolectric tests of the tasks widget over a test tasks provider that is set up before each
 * test. task inserts a row and returns the id parsed from the returned uri. sortBy writes the sort
 * settings the widget follows. endYn reads a task's done flag back, so a tap's effect is checked
 * in the provider and not only on screen.
 */
package com.prinedex.regina.widgets.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.prinedex.regina.Hand;
import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import hostapps.TasksProvider;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TasksWidgetTest {
	static final Uri TASKS = Uri.parse("content://" + TasksProvider.AUTHORITY + "/tasks");
	static final Uri SETTINGS = Uri.parse("content://" + TasksProvider.AUTHORITY + "/settings");
	/**
	 * UNSET and NONE are the largest int and long, written where a sort setting or a date is left
	 * out; every task gets end_date NONE, and a shown task with it reads "No due date".
	 */
	static final String UNSET = String.valueOf(Integer.MAX_VALUE);
	static final long NONE = Long.MAX_VALUE;
	/** Row centres: below the 72 px title, 60 px rows. */
	static final int ROW0 = 72 + 30, ROW1 = ROW0 + 60;
	ContentResolver mResolver;

	@Before
	public void installTasksApp() {
		Robolectric.setupContentProvider(TasksProvider.class, TasksProvider.AUTHORITY);
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	long task(String title, int priority, long start, int done) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("priority", priority);
		v.put("start_date", start);
		v.put("end_date", NONE);
		v.put("end_yn", done);
		return Long.parseLong(mResolver.insert(TASKS, v).getLastPathSegment());
	}

	void sortBy(String priority, String startDate, String endDate) {
		ContentValues v = new ContentValues();
		v.put("sort_priority", priority);
		v.put("sort_start_date", startDate);
		v.put("sort_end_date", endDate);
		mResolver.insert(SETTINGS, v);
	}

	int endYn(long id) {
		Cursor c = mResolver.query(TASKS, new String[] { "end_yn" }, "_id=?", new String[] { String.valueOf(id) }, null);
		c.moveToFirst();
		int v = c.getInt(0);
		c.close();
		return v;
	}

	@Test
	public void showsTheTasksAppsRowsAndTheirTapsToggleOrOpen() {
		Calendar march5 = Calendar.getInstance();
		march5.set(2024, Calendar.MARCH, 5, 12, 0);
		long milk = task("Buy milk", 1, march5.getTimeInMillis(), 0);
		task("Pay rent", 0, NONE, 1);
		WidgetRun run = WidgetRun.start();
		TasksWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_TASKS);
		// The numbers drawn are priority plus one (Pay rent's 0 gives 1, Buy milk's 1 gives 2),
		// and the check mark in the first row belongs to the done Pay rent.
		assertTrue(WidgetRun.shown(widget).contains("check_26x26 at (12,17)\n1\nPay rent\n2\nBuy milk\n2024/03/05~No due date"));

		// A tap at x 20 on the second row sets Buy milk's end_yn in the provider, and a check then
		// appears 60 px lower, at y 77.
		run.tap(widget, 20, ROW1);
		assertEquals(1, endYn(milk));
		assertTrue(WidgetRun.shown(widget).contains("check_26x26 at (12,77)\n2\nBuy milk"));

		// A tap further right on the same row opens the tasks app, with the task id passed as a
		// string extra.
		run.tap(widget, 200, ROW1);
		Intent started = shadowOf(run.launcher).getNextStartedActivity();
		assertEquals("com.prinedex.regina.apps.tasks/.TaskApp", started.getComponent().flattenToShortString());
		assertEquals(String.valueOf(milk), started.getStringExtra("ID"));

		run = run.restart();
		assertTrue(WidgetRun.shown(run.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0))
				.contains("check_26x26 at (12,77)\n2\nBuy milk"));
	}

	@Test
	public void sortsAsTheTasksAppsSettingsSayAndTogglesDoneBack() {
		sortBy("1", "0", UNSET);
		task("Plant", 0, 2000, 0);
		long water = task("Water", 1, 1000, 1);
		task("Dig", 0, 1000, 0);
		WidgetRun run = WidgetRun.start();
		TasksWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_TASKS);
		String shown = WidgetRun.shown(widget);
		// The expected order is Dig and Water at 1000, then Plant at 2000: start date first, with
		// priority breaking the tie. Priority first would put Plant before Water.
		assertTrue(shown.indexOf("Dig") < shown.indexOf("Water") && shown.indexOf("Water") < shown.indexOf("Plant"));

		// Water is in the second row and was done, so the tap clears its flag and no check mark
		// remains.
		run.tap(widget, 20, ROW1);
		assertEquals(0, endYn(water));
		assertFalse(WidgetRun.shown(widget).contains("check_26x26"));
	}

	@Test
	public void rowCountSetOnTheBackPagesTheRows() {
		for (int i = 1; i <= 5; i++)
			task("Task " + i, i, NONE, 0);
		WidgetRun run = WidgetRun.start();
		TasksWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_TASKS);
		run.tap(widget, 390, 36);
		run.tap(widget, 200, ROW0);
		Hand.choose("3");
		run.tap(widget, 390, 36);
		assertEquals(3, widget.getRowNum());
		String shown = WidgetRun.shown(widget);
		assertTrue(shown.contains("Task 2\nBitmap for resource:com.prinedex.regina:drawable/widgetbutton_prev_disable"));
		assertTrue(shown.contains("widgetbutton_next_normal"));

		// 72 + 180 - 30 = 222 is the centre of the third 60 px row, where the first page draws the
		// paging buttons after Task 2.
		run.tap(widget, 300, 72 + 180 - 30);
		shown = WidgetRun.shown(widget);
		// The next page begins with Task 3, and the previous button is now enabled.
		assertTrue(shown.contains("4\nTask 3\n5\nTask 4\nBitmap for resource:com.prinedex.regina:drawable/widgetbutton_prev_normal"));

		run = run.restart();
		assertEquals(3, run.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0).getRowNum());
	}
}
