/*
 * Shows the list of announcements, loaded by an AnnouncementLoader on a new background thread, and
 * opens AnnouncementMessageActivity for a tapped entry. The entry's id and message go under
 * EXTRA_ID and EXTRA_MESSAGE, the keys the polling service also uses. Facebook login results that
 * come back to this activity are passed on to the shared Facebook object.
 */
package com.prinedex.regina.announcement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.prinedex.regina.R;

public class AnnouncementListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	protected static final String TAG = "AnnouncementListActivity";
	/**
	 * Extra keys read by AnnouncementMessageActivity and also used by AnnouncementPollingService
	 * for its notification intent.
	 */
	public static final String EXTRA_ID = "ID";
	public static final String EXTRA_MESSAGE = "MESSAGE";
	
	com.facebook.android.Facebook facebook;
	String appId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.announcement_list);
        
        this.facebook = FacebookConfig.getFacebook();
        this.appId = FacebookConfig.getAppId();
        
        ImageButton refreshButton = (ImageButton) findViewById(R.id.list_refresh);
        refreshButton.setOnClickListener(this);
        loadAnnouncements();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The shared Facebook object needs the result to finish a login started from this
		// activity.
		this.facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
    @Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
        // View의 Adater의 getItem으로 해당 Object를 가져오도록 함.
        AnnouncementItem item = (AnnouncementItem) parent.getAdapter().getItem(position);
        
        Intent intent = new Intent(this, AnnouncementMessageActivity.class);
        intent.putExtra(EXTRA_ID, item.getId());
        intent.putExtra(EXTRA_MESSAGE, item.getMessage());
        startActivity(intent);
	}
	
	public void loadAnnouncements() {
		// Each call starts a separate thread, so loads are not serialised against each other.
		new Thread(new AnnouncementLoader(this)).start();
	}

	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		Intent intent;
		
		switch(id) {
			case R.id.list_refresh:
				// Refresh starts this activity again through an intent, and the activity that
				// starts loads the list in its onCreate.
				intent = new Intent(this, AnnouncementListActivity.class);
				startActivity(intent);
				break;
		}
	}
}
