// Stand-in for the weather server app (com.prinedex.regina.weatherserver), the part the launcher
// talks to by broadcast: REQUEST_WEATHER stores the city's report in the weather provider and answers
// WEATHERDATA_CHANGED (WEATHERDATA_EXIST when the stored row is already that report), or
// WEATHERDATA_ERROR: "Network is unavailable" while the device has no network,
// "Invalid Region Code" for a city it has no report of; REMOVE_WEATHER drops the city's row;
// UPDATE_PERIOD keeps the period. The reports (what the real server downloads) are the data a run
// gives it.
package hostapps;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class WeatherServer extends BroadcastReceiver {
	public static final String PACKAGE = "com.prinedex.regina.weatherserver";
	static final Uri WEATHER = Uri.parse("content://" + WeatherProvider.AUTHORITY + "/weather");

	private final Map<String, ContentValues> mReports = new HashMap<String, ContentValues>();
	private long mPeriod = -1;

	public static IntentFilter filter() {
		IntentFilter filter = new IntentFilter(PACKAGE + ".REQUEST_WEATHER");
		filter.addAction(PACKAGE + ".REMOVE_WEATHER");
		filter.addAction(PACKAGE + ".UPDATE_PERIOD");
		return filter;
	}

	/** The report the server gets for a city: the provider's columns but city_code. */
	public void setReport(String cityCode, ContentValues report) {
		mReports.put(cityCode, report);
	}

	public long getPeriod() {
		return mPeriod;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String cityCode = intent.getStringExtra("cityCode");
		if (action.endsWith(".UPDATE_PERIOD")) {
			mPeriod = intent.getLongExtra("period", -1);
		} else if (action.endsWith(".REMOVE_WEATHER")) {
			context.getContentResolver().delete(WEATHER, "city_code=?", new String[] { cityCode });
		} else if (!isConnected(context)) {
			context.sendBroadcast(new Intent(PACKAGE + ".WEATHERDATA_ERROR").putExtra("cityCode", cityCode)
					.putExtra("errorMsg", "Network is unavailable"));
		} else if (mReports.containsKey(cityCode)) {
			ContentValues row = new ContentValues(mReports.get(cityCode));
			row.put("city_code", cityCode);
			if (row.getAsLong("last_update").equals(storedUpdate(context, cityCode))) {
				context.sendBroadcast(new Intent(PACKAGE + ".WEATHERDATA_EXIST").putExtra("cityCode", cityCode));
				return;
			}
			context.getContentResolver().delete(WEATHER, "city_code=?", new String[] { cityCode });
			context.getContentResolver().insert(WEATHER, row);
			context.sendBroadcast(new Intent(PACKAGE + ".WEATHERDATA_CHANGED").putExtra("cityCode", cityCode));
		} else {
			context.sendBroadcast(new Intent(PACKAGE + ".WEATHERDATA_ERROR").putExtra("cityCode", cityCode)
					.putExtra("errorMsg", "Invalid Region Code"));
		}
	}

	/** The last_update of the city's stored row, or null. */
	private static Long storedUpdate(Context context, String cityCode) {
		Cursor c = context.getContentResolver().query(WEATHER, new String[] { "last_update" }, "city_code=?",
				new String[] { cityCode }, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	private static boolean isConnected(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
