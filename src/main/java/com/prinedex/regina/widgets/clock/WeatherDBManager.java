/*
 * Talks to a separate weather service through broadcasts and a content provider. Three static
 * senders post request, removal and refresh-period intents, and getWeatherData reads one city's
 * stored row back into a WeatherData object. sendBroadcast returns nothing, so results are read
 * later through getWeatherData.
 */
package com.prinedex.regina.widgets.clock;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class WeatherDBManager {
	/**
	 * Broadcasts the city code under the extra "cityCode", the same key the removal request uses.
	 */
	public static void sendRequest(Context con, String cityCode) {
		Intent i = new Intent("com.prinedex.regina.weatherserver.REQUEST_WEATHER");
		i.putExtra("cityCode", cityCode);
		con.sendBroadcast(i);
	}
	
	public static void sendRequestRemove(Context con, String cityCode) {
		Intent i = new Intent("com.prinedex.regina.weatherserver.REMOVE_WEATHER");
		i.putExtra("cityCode", cityCode);
		con.sendBroadcast(i);
	}
	
	/**
	 * The period travels as a long extra named "period".
	 */
	public static void sendChangePeriod(Context con, long val) {
		Intent i = new Intent("com.prinedex.regina.weatherserver.UPDATE_PERIOD");
		i.putExtra("period", val);
		con.sendBroadcast(i);
	}
	
	/**
	 * Returns null when the query gives no cursor, no rows, or a first row whose city code differs
	 * from the argument ignoring case; only the first row is read. A missing column makes
	 * getColumnIndexOrThrow throw IllegalArgumentException after the finally block has closed the
	 * cursor.
	 */
	public static WeatherData getWeatherData(Context con, String cityCode) {
		WeatherData weatherData = null;
		
	    final ContentResolver resolver = con.getContentResolver();    
	    
	    final String selQuery = WeatherData.CITY_CODE + "=?";
	    final String[] selArgs = { String.valueOf(cityCode) };
	    final Cursor cursor = resolver.query(WeatherData.CONTENT_URI, null, selQuery, selArgs, null);
	    	    
	    if ( cursor != null && cursor.moveToFirst() ) {
	    	if ( cursor.getCount() > 0 ) {	    	
	    		try {
		    		final int cityCodeIndex = cursor.getColumnIndexOrThrow(WeatherData.CITY_CODE);
		    		final String citycode = cursor.getString(cityCodeIndex);		    		
		    		
		    		if ( cityCode.equalsIgnoreCase(citycode) ) {
		    			weatherData = new WeatherData();  		
		    			weatherData.setCode(citycode);
		    			weatherData.setLocation(cursor.getString(cursor.getColumnIndexOrThrow(WeatherData.LOCATION)));
		    			weatherData.setLastUpdateTime(cursor.getLong(cursor.getColumnIndexOrThrow(WeatherData.LAST_UPDATE)));
		    			weatherData.setUnits(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.TEMP_UNITS)));    		
		    			weatherData.getCurrentCondition().setTemp(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.CUR_TEMP)));
		    			weatherData.getCurrentCondition().setWeather(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.CUR_WEATHER)));        		    			
		    			for ( int i=0; i<WeatherData.FORECASTS_NUM; i++) {
		    				// Forecast columns are named prefix + index + suffix, running from
		    				// "for0_date" to "for4_weather" across the five forecasts.
		    				weatherData.getForeCast(i).setDate(cursor.getLong(cursor.getColumnIndexOrThrow(WeatherData.FORECAST_PREF+i+WeatherData.FORECAST_SUF_DATE)));
		    				weatherData.getForeCast(i).setTempHigh(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.FORECAST_PREF+i+WeatherData.FORECAST_SUF_TEMP_HIGH)));
		    				weatherData.getForeCast(i).setTempLow(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.FORECAST_PREF+i+WeatherData.FORECAST_SUF_TEMP_LOW)));
		    				weatherData.getForeCast(i).setWeather(cursor.getInt(cursor.getColumnIndexOrThrow(WeatherData.FORECAST_PREF+i+WeatherData.FORECAST_SUF_WEATHER)));        		    				
		    			}
		    		}	    		
	    		} finally {
	    			cursor.close();
	    		}
	    	}
		} else {
			if ( cursor != null ) {
				cursor.close();
			}
			weatherData = null;
		}		
		
		return weatherData;
	}
}
