/*
 * Defines the weather provider's URI, MIME types and column names, and holds one city's weather as
 * a plain object. The constructor creates the current condition and all five forecasts, so
 * getCurrentCondition and getForeCast(0..4) never return null and WeatherDBManager can fill them
 * directly.
 */
package com.prinedex.regina.widgets.clock;

import android.net.Uri;
import android.provider.BaseColumns;

public class WeatherData implements BaseColumns {

	public static final String AUTHORITY = "com.prinedex.regina.weatherserver";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/weather");
	public static final String CONTENT_TYPE = "vnd.prinedex.regina.cursor.dir/vnd.regina.weather";
	public static final String CONTENT_TYPE_ITEM = "vnd.prinedex.regina.cursor.item/vnd.regina.weather";
	/**
	 * _ID comes from BaseColumns and is "_id".
	 */
	public static final String ID = _ID;
	public static final String CITY_CODE = "city_code";
	public static final String LOCATION = "location";
	public final static String CUR_TEMP = "cur_temp";
	public final static String CUR_WEATHER = "cur_weather";
	public final static String LAST_UPDATE = "last_update";
	public final static String TEMP_UNITS = "temp_units";
	/**
	 * Forecast columns join this prefix, an index from 0 to FORECASTS_NUM-1 and a suffix, as in
	 * "for2_temp_low".
	 */
	public final static String FORECAST_PREF = "for";
	public final static String FORECAST_SUF_DATE = "_date";
	public final static String FORECAST_SUF_TEMP_HIGH = "_temp_high";
	public final static String FORECAST_SUF_TEMP_LOW = "_temp_low";
	public final static String FORECAST_SUF_WEATHER = "_weather";
	
	/**
	 * Values stored in the temp_units column and returned by getUnits.
	 */
	public static final int FAHRENHEIT = 0;
	public static final int CELSIUS = 1;
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing WeatherData; its boxed date
	 * stays null until set.
	 */
	public class ForeCast {
		private int temperatureHigh = 0;
		private int temperatureLow = 0;
		private int weather = 0;
		private Long mDate;
		
		public int getTempHigh() { return temperatureHigh; }
		public int getTempLow() { return temperatureLow; }
		public int getWeather() { return weather; }
		public Long getDate() { return mDate; }
		
		public void setTempHigh(int tempVal) { temperatureHigh = tempVal; }
		public void setTempLow(int tempVal) { temperatureLow = tempVal; }
		public void setWeather(int weatherVal) { weather = weatherVal; }
		public void setDate(Long dateVal) { mDate = dateVal; }
		
	}
	
	public class CurrentCondition {
		private int temperature = 0;
		private int weather = 0;
		private Long mDate;
		
		public int getTemp() { return temperature; }
		public int getWeather() { return weather; }
		public Long getDate() { return mDate; }
		
		public void setTemp(int tempVal) { temperature = tempVal; }
		public void setWeather(int weatherVal) { weather = weatherVal; }
		public void setDate(Long dateVal) { mDate = dateVal; }
	}
	
	public static final int FORECASTS_NUM = 5;
	
	private String mCityCode = "";
	private Long mLastUpdateTime;
	private String mLocation;
	private CurrentCondition mCurrentCondition;	
	private ForeCast[] mForeCasts = new ForeCast[FORECASTS_NUM];
	private int mUnitsForTemp;
	
	public WeatherData() {
		mCurrentCondition = new CurrentCondition();
		for( int i=0; i<FORECASTS_NUM; i++ ) {
			mForeCasts[i] = new ForeCast();
		}
	} 	
	
	public String getCode() {
		return mCityCode;
	}
	
	public Long getLastUpdateTime() {
		return mLastUpdateTime;
	}
	
	/**
	 * Returns the value just stored, so the call can be used as an expression.
	 */
	public Long setLastUpdateTime(Long dateVal) {
		return mLastUpdateTime = dateVal;
	}
	
	public void setCode(String code) {
		this.mCityCode = code;
	}
	
	public void setUnits(int units) {
		this.mUnitsForTemp = units;
	}
	
	public int getUnits() {
		return this.mUnitsForTemp;
	}
	
	public String getLocation() {
		return mLocation;
	}
	
	public void setLocation(String location) {
		this.mLocation = location;
	}
	
	public CurrentCondition getCurrentCondition() {
		return mCurrentCondition;
	}
	
	/**
	 * Returns the internal array itself, so changes made through it alter this object.
	 */
	public ForeCast[] getForeCasts() {
		return mForeCasts;
	}
	
	/**
	 * The index must be 0 to FORECASTS_NUM-1; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ForeCast getForeCast(int i) {
		return mForeCasts[i];
	}	
	
	/**
	 * Scans all five forecasts without stopping, so when several share the date the last match
	 * wins; a null argument matches forecasts whose date is still null, and no match returns null.
	 */
	public ForeCast getDesignatedDateForeCast(Long designatedDate) {
		ForeCast returnVal = null;
		for( int i=0; i<FORECASTS_NUM; i++ ) {
			Long date = mForeCasts[i].getDate();
			if (designatedDate == null ? date == null : designatedDate.equals(date)) {
				returnVal = mForeCasts[i];
			}
		}
		return returnVal;
	}
}
