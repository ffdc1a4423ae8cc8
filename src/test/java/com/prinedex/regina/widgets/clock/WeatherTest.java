package com.prinedex.regina.widgets.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@Test
	public void conditionCodesGiveTheirIconsAndWords() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("clock_weather_thunderstorm_300x280", res.getResourceEntryName(Weather.getResourceId(Weather.getCode(4))));
		assertEquals("clock_weather_cloudy_300x280", res.getResourceEntryName(Weather.getResourceId(Weather.getCode(44))));
		assertEquals("weather_rain_80x80", res.getResourceEntryName(Weather.getForecastResourceId(Weather.getCode(47))));
		Bitmap icon = BitmapFactory.decodeResource(res, Weather.getResourceId(Weather.getCode(32)));
		assertEquals(300, icon.getWidth());
		assertEquals(0, Weather.getResourceId(Weather.getCode(3200)));
		assertArrayEquals(new String[] { "not", "available" }, Weather.getString(3200));
		assertArrayEquals(new String[] { "tornado" }, Weather.getString(0));
	}
}
