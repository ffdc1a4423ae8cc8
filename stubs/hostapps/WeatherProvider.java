// Stand-in for the weather server app's provider (com.prinedex.regina.weatherserver/weather): one row
// a city, written by the server stand-in (WeatherServer) when it answers a request.
package hostapps;

public class WeatherProvider extends TableProvider {
	public static final String AUTHORITY = "com.prinedex.regina.weatherserver";

	@Override
	protected String[] tables() {
		StringBuilder forecasts = new StringBuilder();
		for (int i = 0; i < 5; i++)
			forecasts.append(", for").append(i).append("_date INTEGER, for").append(i).append("_temp_high INTEGER, for")
					.append(i).append("_temp_low INTEGER, for").append(i).append("_weather INTEGER");
		return new String[] { "CREATE TABLE weather (_id INTEGER PRIMARY KEY, city_code TEXT UNIQUE, location TEXT,"
				+ " last_update INTEGER, temp_units INTEGER, cur_temp INTEGER, cur_weather INTEGER" + forecasts + ")" };
	}
}
