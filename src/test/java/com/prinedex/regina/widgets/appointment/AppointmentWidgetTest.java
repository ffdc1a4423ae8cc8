/*
 * Robolectric tests of the appointment widget. Each test fills a test calendar provider with event
 * instances timed from local midnight on the device's clock, adds the widget through WidgetRun,
 * and checks three things: the rendered text and row taps, the row count kept across a restart,
 * and an event served under two authorities being shown once. instance writes through the
 * application's resolver, so the test must set up the provider first.
 */
package com.prinedex.regina.widgets.appointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.text.format.DateUtils;

import com.prinedex.regina.Hand;
import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import hostapps.CalendarProvider;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AppointmentWidgetTest {
	static final Uri INSTANCES = Uri.parse("content://" + CalendarProvider.AUTHORITY + "/instances");

	/**
	 * begin and dtstart get the same instant, and allday is stored as 1 or 0; each call inserts
	 * one more row.
	 */
	static void instance(String title, long begin, long end, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("begin", begin);
		v.put("dtstart", begin);
		v.put("end", end);
		v.put("allday", allDay ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(INSTANCES, v);
	}

	/** Local midnight, days from today on the device's clock. */
	static Calendar day(int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ShadowSystem.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c;
	}

	@Test
	public void showsTheNextSevenDaysAndOpensTheChosenCalendarApp() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		long today = day(0).getTimeInMillis();
		// Standup runs from 00:01 today until 1 ms before tomorrow's midnight, so it is expected
		// as "Today  AM 12:01". Dentist starts 15 h 30 min after tomorrow's midnight, which gives
		// "PM 3:30".
		instance("Standup", today + DateUtils.MINUTE_IN_MILLIS, day(1).getTimeInMillis() - 1, false);
		instance("Dentist", day(1).getTimeInMillis() + 15 * DateUtils.HOUR_IN_MILLIS + 30 * DateUtils.MINUTE_IN_MILLIS,
				day(1).getTimeInMillis() + 16 * DateUtils.HOUR_IN_MILLIS, false);
		// An all-day instance runs from midnight UTC of its date.
		Calendar holiday = day(3);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		// After clear, only the year, month and day are copied from the local date, so the instant
		// is that date's UTC midnight whatever the device's zone.
		utc.set(holiday.get(Calendar.YEAR), holiday.get(Calendar.MONTH), holiday.get(Calendar.DAY_OF_MONTH));
		instance("Holiday", utc.getTimeInMillis(), utc.getTimeInMillis() + DateUtils.DAY_IN_MILLIS, true);
		// Nine days ahead is past the seven days the test name gives, so it must not appear.
		instance("Far away", day(9).getTimeInMillis(), day(9).getTimeInMillis() + DateUtils.HOUR_IN_MILLIS, false);
		ComponentName calendarApp = Hand.install("com.example.calendar", "Agenda");

		WidgetRun run = WidgetRun.start();
		AppointmentWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_APPOINTMENT);
		String shown = WidgetRun.shown(widget);
		assertTrue(shown.contains("Today  AM 12:01\nStandup"));
		assertTrue(shown.contains(" (Tomorrow)  PM 3:30\nDentist"));
		assertTrue(shown.contains("All day\nHoliday"));
		assertFalse(shown.contains("Far away"));

		run.tap(widget, 200, 72 + 30);
		Hand.choose("Agenda");
		// The first row tap is followed by picking Agenda; the next tap, one 60 px row lower, must
		// then start that component.
		run.tap(widget, 200, 72 + 60 + 30);
		assertEquals(calendarApp, shadowOf(run.launcher).getNextStartedActivity().getComponent());

		shadowOf(run.launcher.getPackageManager()).removePackage("com.example.calendar");
		// With checkActivities(true), Robolectric throws when no activity resolves, so starting
		// the removed app fails and the widget's toast is checked.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		run.tap(widget, 200, 72 + 60 + 30);
		assertEquals("Could not start the application.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowCountSetOnTheBackIsKept() {
		WidgetRun run = WidgetRun.start();
		AppointmentWidget widget = run.add(ReginaWidgetID.REGINA_WIDGET_APPOINTMENT);
		// Taps at (390, 36) come before the row tap and again after the choice, as the clock
		// test's setOnBack does with its gear.
		run.tap(widget, 390, 36);
		run.tap(widget, 200, 72 + 30);
		Hand.choose("4");
		run.tap(widget, 390, 36);
		assertEquals(4, widget.getRowNum());
		// Four rows give 72 + 240 + 22 = 334.
		assertEquals(72 + 4 * 60 + 22, widget.getHeight2D());

		run = run.restart();
		// After restart the widget is read back as the first element of the current workspace, so
		// its row count must have been stored.
		assertEquals(4, run.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0).getRowNum());
	}

	@Test
	public void anEventServedUnderBothCalendarAuthoritiesIsShownOnce() {
		// The same provider instance is also registered under "calendar", so the one inserted row
		// is served under both authorities.
		ShadowContentResolver.registerProviderInternal("calendar",
				Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY));
		instance("Standup", day(0).getTimeInMillis() + DateUtils.MINUTE_IN_MILLIS, day(1).getTimeInMillis() - 1, false);
		String shown = WidgetRun.shown(WidgetRun.start().add(ReginaWidgetID.REGINA_WIDGET_APPOINTMENT));
		assertTrue(shown.contains("Standup"));
		assertEquals(shown.indexOf("Standup"), shown.lastIndexOf("Standup"));
	}
}
