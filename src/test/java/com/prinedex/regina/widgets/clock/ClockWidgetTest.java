/*
 * Robolectric tests of the weather clock widget against a test weather provider and a
 * WeatherServer receiver that hands out canned reports. Each test adds the clock through WidgetRun
 * and drives it as a user would. pickCity taps the text under the time, answers the started
 * weather app with a CITY_CHANGED broadcast carrying the widget's id, and idles. setOnBack taps
 * the gear, picks a row's dialog choice, and taps the gear again. mServer.setReport must run
 * before a city is picked for that city to have weather.
 */
package com.prinedex.regina.widgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.prinedex.regina.ElementLocator;
import com.prinedex.regina.Hand;
import com.prinedex.regina.widgets.ReginaWidgetID;
import com.prinedex.regina.widgets.WidgetRun;

import hostapps.WeatherProvider;
import hostapps.WeatherServer;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ClockWidgetTest {
	static final String SEOUL = "KSXX0037";
	/** Taps, from the widget's top-left: the text under the time (the city once one is set), the gear. */
	static final int TEXT_X = 20, CITY_X = 84, TEXT_Y = 35, GEAR_X = 393, GEAR_Y = 40;
	/** The back face's rows: temperature unit, clock app, hour mode, update period. */
	static final int[] BACK_ROW_Y = { 75, 118, 155, 195 };
	WeatherServer mServer = new WeatherServer();
	WidgetRun mRun;
	ClockWidget mClock;

	@Before
	public void installWeatherApps() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
		app.registerReceiver(mServer, WeatherServer.filter());
		PackageInfo server = new PackageInfo();
		server.packageName = WeatherServer.PACKAGE;
		server.versionCode = 508;
		ServiceInfo service = new ServiceInfo();
		service.packageName = WeatherServer.PACKAGE;
		service.name = WeatherServer.PACKAGE + ".WeatherService";
		server.services = new ServiceInfo[] { service };
		shadowOf(app.getPackageManager()).installPackage(server);
		Hand.install(new ComponentName("com.prinedex.regina.apps.weather", "com.prinedex.regina.apps.weather.WeatherApp"), "Weather", 700);
	}

	/** What the weather server reports for a city, in Fahrenheit; forecast day i is temp + 10 + i / temp - 10 - i. */
	static ContentValues report(String location, int temp, int weather) {
		ContentValues v = new ContentValues();
		v.put("location", location);
		v.put("last_update", 0L);
		v.put("temp_units", 0);
		v.put("cur_temp", temp);
		v.put("cur_weather", weather);
		// For Seoul at 72, day 0 is 82 / 62 and day 1 is 83 / 61, the pair the forecast assertions
		// look for.
		for (int i = 0; i < 5; i++) {
			v.put("for" + i + "_date", 0L);
			v.put("for" + i + "_temp_high", temp + 10 + i);
			v.put("for" + i + "_temp_low", temp - 10 - i);
			v.put("for" + i + "_weather", weather);
		}
		return v;
	}

	void addClock() {
		mRun = WidgetRun.start();
		mClock = mRun.add(ReginaWidgetID.REGINA_WIDGET_WEATHER_CLOCK);
	}

	/** A tap at (x, y) opens the weather app, where the user picks a city; the app answers with it. */
	void pickCity(int x, String code, String name, String gmt) {
		mRun.tap(mClock, x, TEXT_Y);
		// The tap must have started the weather app; its widgetId extra (-1 if absent) is sent
		// back unchanged, so the broadcast names this clock.
		Intent weatherApp = shadowOf(mRun.launcher).getNextStartedActivity();
		assertEquals("com.prinedex.regina.apps.weather.WeatherApp", weatherApp.getComponent().getClassName());
		mRun.launcher.sendBroadcast(new Intent("com.prinedex.regina.apps.weather.CITY_CHANGED")
				.putExtra("widgetId", weatherApp.getLongExtra("widgetId", -1)).putExtra("cityCode", code)
				.putExtra("cityName", name).putExtra("gmtValue", gmt));
		Hand.idle();
	}

	/** A back-face row, then the row of the dialog it opens. */
	void setOnBack(int row, String choice) {
		// The gear is tapped before the row and again after the choice, so callers read the widget
		// after the second gear tap.
		mRun.tap(mClock, GEAR_X, GEAR_Y);
		mRun.tap(mClock, 200, BACK_ROW_Y[row]);
		Hand.choose(choice);
		mRun.tap(mClock, GEAR_X, GEAR_Y);
	}

	String shown() {
		return WidgetRun.shown(mClock);
	}

	@Test
	public void showsTheWeatherOfTheCityPickedInTheWeatherAppAndIsBackAfterRestart() {
		mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
		addClock();
		assertTrue(shown().contains("Tap to set up the weather."));
		pickCity(TEXT_X, SEOUL, "Seoul, Korea", "Asia/Seoul");
		String shown = shown();
		// Code 32 is in WeatherTest's sunny group; the 300x280 icon is drawn at 88 by 88, and only
		// "Seoul" of "Seoul, Korea" is expected.
		assertTrue(shown.contains("clock_weather_sunny_300x280 at (0,0) with height=88 and width=88 taken from Rect(0, 0 - 300, 280)\nsunny"));
		assertTrue(shown.contains("72\u2109\nSeoul\n"));
		assertFalse(shown.contains("83\u2109"));

		mRun.tap(mClock, 272, 30);
		assertTrue(shown().contains("61\u2109\n/\n83\u2109"));

		mRun = mRun.restart();
		// The restarted clock is found as the first workspace element; both the current and the
		// forecast temperatures must come back without another tap.
		mClock = (ClockWidget) mRun.launcher.getElementLocator().getCurrentWorkspace().getElementList().get(0);
		shown = shown();
		assertTrue(shown.contains("72\u2109\nSeoul\n"));
		assertTrue(shown.contains("61\u2109\n/\n83\u2109"));
	}

	@Test
	public void backFaceSetsTheTemperatureUnitAndUpdatePeriodAndTheDigitsOpenTheChosenClockApp() {
		mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
		ComponentName alarm = Hand.install("com.example.alarm", "Alarm");
		addClock();
		pickCity(TEXT_X, SEOUL, "Seoul, Korea", "Asia/Seoul");

		setOnBack(0, "Celsius");
		// 72 °F minus 32 is 40, and 40 times 5/9 is 22.2, shown as 22 °C.
		assertTrue(shown().contains("22\u2103\nSeoul\n"));
		setOnBack(3, "2 Hour");
		// The chosen period reaches the server in milliseconds: 2 × 3,600,000.
		assertEquals(2 * 60 * 60 * 1000L, mServer.getPeriod());

		mRun.tap(mClock, 170, 160);
		// With no clock app chosen, a tap on the digits toasts; once Alarm is picked, the next tap
		// starts it.
		assertEquals("Select a clock application.", ShadowToast.getTextOfLatestToast());
		Hand.choose("Alarm");
		mRun.tap(mClock, 170, 160);
		assertEquals(alarm, shadowOf(mRun.launcher).getNextStartedActivity().getComponent());
	}

	/** A time zone whose hour is now the given one. */
	static String zoneAtHour(int hour) throws InterruptedException {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// In an hour's last ten seconds the hour could turn before the widget reads the time, so
		// the test waits into the next hour first.
		if (utc.get(Calendar.MINUTE) == 59 && utc.get(Calendar.SECOND) >= 50) {
			Thread.sleep(11000);
			utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		// Java's % can be negative, so 36 is added before the second % to land in -12..11.
		// Example: for hour 15 at 10 UTC, (5 + 36) % 24 - 12 = 5; for hour 0 at 20 UTC, (-20 + 36)
		// % 24 - 12 = 4.
		int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 36) % 24 - 12;
		// Etc/GMT names carry the inverse sign, so Etc/GMT-5 is five hours ahead of UTC; an offset
		// of 0 gives Etc/GMT+0.
		return offset > 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset;
	}

	static String hour(int tens, int ones) {
		return "clock_num" + tens + "_84x132 at (72,93) with height=132 and width=84 taken from Rect(0, 0 - 84, 132)\n"
				+ "Bitmap for resource:com.prinedex.regina:drawable/clock_num" + ones + "_84x132 at (129,93)";
	}

	@Test
	public void hourModeShowsTwelveOrTwentyFourHourDigits() throws InterruptedException {
		mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
		addClock();
		pickCity(TEXT_X, SEOUL, "Seoul, Korea", zoneAtHour(15));
		// At 15:00 the 12-hour face shows 0 and 3 with PM; 24-hour mode shows 1 and 5 and no PM.
		assertTrue(shown().contains(hour(0, 3)));
		assertTrue(shown().contains("\nPM\n"));
		setOnBack(2, "24 Hour mode");
		assertTrue(shown().contains(hour(1, 5)));
		assertFalse(shown().contains("\nPM\n"));

		// With a city set, the tap point moves to CITY_X. At 00:00, 24-hour mode shows 0 and 0,
		// and 12-hour mode shows 1, 2 and AM.
		pickCity(CITY_X, SEOUL, "Seoul, Korea", zoneAtHour(0));
		assertTrue(shown().contains(hour(0, 0)));
		setOnBack(2, "12 Hour mode");
		assertTrue(shown().contains(hour(1, 2)));
		assertTrue(shown().contains("\nAM\n"));
	}

	@Test
	public void aClockAddedToAFullWorkspaceIsOnlyToldThereIsNoRoom() {
		ComponentName notes = Hand.install("com.example.notes", "Notes");
		mRun = WidgetRun.start();
		ElementLocator locator = mRun.launcher.getElementLocator();
		// Shortcuts are placed until arrange returns false, leaving no cell for the clock.
		while (locator.arrange(mRun.launcher.getElementMaker().createShortcut(new Intent().setComponent(notes), false))) {
		}
		int placed = locator.getCurrentWorkspace().getElementList().size();
		mRun.add(ReginaWidgetID.REGINA_WIDGET_WEATHER_CLOCK);
		assertEquals("No more room on this workspace.", ShadowToast.getTextOfLatestToast());
		assertEquals(placed, locator.getCurrentWorkspace().getElementList().size());
	}

	@Test
	public void anUnknownRegionCodeLeavesNoWeatherOfTheCityBefore() {
		mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
		addClock();
		pickCity(TEXT_X, SEOUL, "Seoul, Korea", "Default");
		mRun.tap(mClock, 272, 30);
		assertTrue(shown().contains("61\u2109\n/\n83\u2109"));
		// The first city's forecast is left open, so the unknown code must clear both the current
		// 72 and the forecast's 83.
		pickCity(CITY_X, "XX000000", "Atlantis", "Default");
		assertEquals("Unknown region code.", ShadowToast.getTextOfLatestToast());
		assertFalse(shown().contains("72\u2109"));
		assertFalse(shown().contains("83\u2109"));
	}

	@Test
	public void weatherErrorsAreToastedAndTheWeatherComesBackWithTheNetwork() {
		mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
		addClock();
		pickCity(TEXT_X, "XX000000", "Atlantis", "Default");
		assertEquals("Unknown region code.", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) mRun.launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// The active network is saved so it can be put back below; with null here, the Seoul pick
		// fails with a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		pickCity(CITY_X, SEOUL, "Seoul, Korea", "Default");
		assertEquals("Network not available.", ShadowToast.getTextOfLatestToast());
		assertFalse(shown().contains("sunny"));

		shadowOf(cm).setActiveNetworkInfo(active);
		// No new pick is made: the connectivity broadcast alone must bring the weather back.
		mRun.launcher.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Hand.idle();
		assertTrue(shown().contains("sunny"));
	}

	@Test
	public void mixedRainAndHailIsDrawnAsSnowNotSun() {
		// Code 35 is in WeatherTest's snowy group, so the snowy icon is expected.
		mServer.setReport(SEOUL, report("Seoul, Korea", 40, 35));
		addClock();
		pickCity(TEXT_X, SEOUL, "Seoul, Korea", "Default");
		assertTrue(shown().contains("clock_weather_snowy_300x280 at (0,0)"));
	}

	/** The clock's package reads the run's clock, which SystemClock sets. */
	@Test
	@Config(instrumentedPackages = "com.prinedex.regina.widgets.clock")
	public void aNumericOffsetCityShowsItsHourWhileTheDeviceIsInSummerTime() {
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Year 140 counts from 1900. At 06:00 UTC Berlin is in summer time, and a +09:00 city
			// is at 15:00, drawn as 0 and 3 in 12-hour mode.
			SystemClock.setCurrentTimeMillis(Date.UTC(140, Calendar.JULY, 2, 6, 0, 0));
			mServer.setReport(SEOUL, report("Seoul, Korea", 72, 32));
			addClock();
			pickCity(TEXT_X, SEOUL, "Seoul, Korea", "+09:00");
			assertTrue(shown().contains(hour(0, 3)));
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void theDigitsTellThatAnUninstalledClockAppIsNotFound() {
		Hand.install("com.example.alarm", "Alarm");
		addClock();
		mRun.tap(mClock, 170, 160);
		Hand.choose("Alarm");
		shadowOf(mRun.launcher.getPackageManager()).removePackage("com.example.alarm");
		// checkActivities(true) makes Robolectric throw when no activity resolves, so the removed
		// Alarm app cannot start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		mRun.tap(mClock, 170, 160);
		assertEquals("Application not found.", ShadowToast.getTextOfLatestToast());
	}
}
