/*
 * Checks Weather's mapping for every condition code. getCode turns a raw code into a type, and
 * getResourceId and getForecastResourceId give that type's large and forecast icons, compared by
 * resource entry name against the table. getString takes the raw code directly and returns its
 * words.
 */
package com.prinedex.regina.widgets.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@Test
	public void everyConditionCodeHasTheIconsOfItsGroupAndItsWords() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[][] groups = { // codes, icon, forecast icon
				{ "0 1 2 23 24", "clock_weather_windy_300x280", "clock_weather_windy_140x130" },
				{ "3 4 37 38 39", "clock_weather_thunderstorm_300x280", "weather_thunderstorm_80x80" },
				{ "5 6 7 13 14 15 16 17 18 35 41 42 43 46", "clock_weather_snowy_300x280", "weather_snowy_80x80" },
				{ "8 9 10 11 12 40 45 47", "clock_weather_rain_300x280", "weather_rain_80x80" },
				{ "19 20 21 22", "clock_weather_foggy_300x280", "clock_weather_foggy_140x130" },
				{ "25 31 32 33 34 36", "clock_weather_sunny_300x280", "clock_weather_sunny_140x130" },
				{ "26 27 28 29 30 44", "clock_weather_cloudy_300x280", "clock_weather_cloudy_140x130" } };
		int codes = 0;
		for (String[] group : groups) {
			for (String code : group[0].split(" ")) {
				int type = Weather.getCode(Integer.parseInt(code));
				assertEquals(code, group[1], res.getResourceEntryName(Weather.getResourceId(type)));
				assertEquals(code, group[2], res.getResourceEntryName(Weather.getForecastResourceId(type)));
				codes++;
			}
		}
		// The groups list 0 to 47 once each, so a count of 48 catches a code dropped from the
		// table.
		assertEquals(48, codes);
		// The large icon must decode at its full 300 px width.
		assertEquals(300, BitmapFactory.decodeResource(res, Weather.getResourceId(Weather.getCode(32))).getWidth());
		// 3200 has no large icon and 48 has no forecast icon, both giving 0, yet each still has
		// words below.
		assertEquals(0, Weather.getResourceId(Weather.getCode(3200)));
		assertEquals(0, Weather.getForecastResourceId(Weather.getCode(48)));
		assertArrayEquals(new String[] { "tornado" }, Weather.getString(0));
		assertArrayEquals(new String[] { "partly cloudy" }, Weather.getString(44));
		assertArrayEquals(new String[] { "isolated", "thundershowers" }, Weather.getString(47));
		assertArrayEquals(new String[] { "not", "available" }, Weather.getString(3200));
		assertArrayEquals(new String[] { "invalid", "code" }, Weather.getString(48));
	}
}
