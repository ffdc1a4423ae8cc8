/*
 * Polls the app's Facebook notes on a background HandlerThread every eight hours and posts a
 * notification when the newest note's id differs from the one saved in shared preferences. onStart
 * schedules the first poll only while running is false, and each poll schedules the next one while
 * running stays true. onDestroy clears running, so the next scheduled run stops the service with
 * the latest start id and quits its looper instead of polling.
 */
package com.prinedex.regina.announcement;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.prinedex.regina.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementPollingService extends Service implements Runnable {

	private static final String TAG = "AnnouncementPollingService";
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * 3,600,000 ms per hour times 8 gives 28,800,000 ms between polls.
	 */
	private static final long POLL_INTERVAL_MS = AlarmManager.INTERVAL_HOUR * 8;
			
	private Handler handler; 
    /**
     * Volatile because onStart and onDestroy write these fields on the main thread while run reads
     * them on the handler thread.
     */
    private volatile boolean running; 
    private volatile int startId;
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "Regina Announcement Polling Service was created.");
		super.onCreate(); 
		// run() is posted to this handler, so polling runs on its own thread, off the main thread.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		this.handler = new Handler(thread.getLooper()); 
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Regina Announcement Polling Service was destoried.");
		super.onDestroy();
		this.running = false;
	}
	
	@Override 
    public void onStart(Intent intent, int startId) { 
        super.onStart(intent, startId);
        Log.d(TAG, "Regina Announcement Polling Service was started.");
        this.startId = startId; 
        // Repeated starts only update startId, and even the first poll waits a full interval.
        if (!this.running) {
            this.handler.postDelayed(this, POLL_INTERVAL_MS);
            this.running = true; 
        } 
    }

	@Override
	public void run() {
		Log.d(TAG, "Regina Announcement Polling Service was run.");
		
		if (this.running) {
			try {
				com.facebook.android.Facebook facebook = FacebookConfig.getFacebook();
				String appId = FacebookConfig.getAppId();
				// limit=1 asks only for the newest note, with the suffix from FacebookConfig added
				// to the query.
				JSONObject json = new JSONObject(facebook.request(appId + "/notes" + "?limit=1" + FacebookConfig.getQuerySuffix(this)));
				// An empty data array throws JSONException, which is caught, so nothing is shown
				// and the next poll is still scheduled.
				JSONObject announcement = json.getJSONArray("data").getJSONObject(0);
				String noteId = announcement.getString("id");
				
				// Preference에 저장되어 있지 않거나, 다른 값이면 Note가 새로 등록된 것이다.
				SharedPreferences preference = this.getSharedPreferences(getString(R.string.regina_pref_name), Context.MODE_PRIVATE);
				// With the default "-1", the first poll that finds any note counts it as new and
				// notifies.
				String prevNoteId = preference.getString(getString(R.string.announcement_recent_note_id), "-1");
				
				// Any difference counts as new; ids are not compared by order.
				if (noteId.compareTo(prevNoteId) != 0) {
					Log.d(TAG, "Regina Announcement Polling Service found a new note.");
					
					Notification notification = new Notification();
					notification.icon = R.drawable.tiffany_icon;
					notification.tickerText = "New Announcement has posted!";
					notification.when = new Date().getTime();
					notification.number = 1;
					// Auto-cancel removes the notification once it is tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
		            notification.defaults |= Notification.DEFAULT_VIBRATE;
		            
		            Intent intent = new Intent(getApplicationContext(), AnnouncementMessageActivity.class);
		            intent.putExtra(AnnouncementListActivity.EXTRA_ID, noteId);
		            intent.putExtra(AnnouncementListActivity.EXTRA_MESSAGE, announcement.getString("message"));
					// FLAG_UPDATE_CURRENT updates an existing pending intent's extras, so tapping
					// opens the latest note; the fixed NOTIFICATION_ID replaces any earlier
					// notification.
					notification.setLatestEventInfo(this, "Regina Launcher", "New Announcement has posted!", PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_ID, notification);
					
					SharedPreferences.Editor editor = preference.edit();
					editor.putString(getString(R.string.announcement_recent_note_id), noteId);
					// The id is saved only after the notification is posted, so a failed poll is
					// retried next time.
					editor.commit();
					
				} else {
					Log.d(TAG, "Regina Announcement Polling Service could not find a new note.");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			// The next poll is scheduled even after a failed request.
			this.handler.postDelayed(this, POLL_INTERVAL_MS);
		
		} else {
			Log.d(TAG, "Regina Announcement Polling Service was stopped.");
			// stopSelf(int) stops the service only if startId is still the latest start request.
			stopSelf(this.startId);	
			// The polling thread ends with the last poll.
			this.handler.getLooper().quit();
		}
	}
}
