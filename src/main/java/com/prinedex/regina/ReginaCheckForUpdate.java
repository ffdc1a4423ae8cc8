package com.prinedex.regina;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Regina 구성요소 목록과 업데이트 상태를 보여주는 화면
 */
public class ReginaCheckForUpdate extends ListActivity {
	/** debug log tag and switch (true: print logs) */
	private static final String TAG = "ReginaCheckForUpdate";
	private boolean mIsLog = true;
	
	/** parsing result */
	protected static final int READ_SUCCESS = 0;
	protected static final int READ_FAIL = 1;
	
	/** application install status */
	static final int NOT_INSTALLED_YET = 0;
	
	/** server XML read result */
	private int mReadXMLResult;
	
	/** user selected item on the list view */
	private static final int SELECTED_ONE_ITEM = 0;
	
	/** item index of selected list view */
	private int mSelectedPostion;
	
	/** whether records are currently targeted for update */
	private boolean mIsTarget;
	
	/** developer mode */
	private boolean mDeveloperMode;
	
	/** warning about mobile data charges, empty on Wi-Fi and until a network connects */
	private String mWarn3gCharge = "";
	
	/** list view content, empty until the read list is set on the UI thread */
	private ArrayList<XMLRecord> mList = new ArrayList<XMLRecord>();
	private XMLRecordAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_for_update);
        setTitle(getString(R.string.ru_title));
        
        Button updateAll = (Button)findViewById(R.id.updateAll);
        updateAll.setOnClickListener(updateAllListener);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.regina_pref_name), Context.MODE_PRIVATE);
        mDeveloperMode = prefs.getBoolean("regina.launcher.modev", false);
        if (mDeveloperMode == false) {
        	updateAll.setVisibility(View.GONE);
        }
        mIsTarget = false;
        // Starts the list load on a worker thread; mList and mListAdapter are assigned on the UI
        // thread once that thread has read the list, not before onCreate returns.
        readServerXML();
	}
	
	/** 
	 * <p>stop receive network connection.</p>
	 * <p>stop receive cancel action.</p>
	 * <p>stop receive package added.</p>
	 */
	@Override
	protected void onPause() {
		// Each receiver registered in onResume is unregistered here, so the two methods must add
		// and remove the same three receivers.
		unregisterReceiver(mNetworkInfoReceiver);
		unregisterReceiver(mCancelReceiver);
		unregisterReceiver(mAppUpdatedReceiver);
		
		super.onPause();
	}
	
	/** 
	 * <p>register network connection receiver.</p>
	 * <p>register cancel action.</p>
	 * <p>register package added.</p>
	 */
	@Override
	protected void onResume() {		
		registerReceiver(mNetworkInfoReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mCancelReceiver, new IntentFilter("ACTION_REGINA_UPDATER_CANCEL"));
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_CHANGED");
		// Package broadcasts carry a "package:" data URI, and a filter with actions only would not
		// match them.
		filter.addDataScheme("package");
		registerReceiver(mAppUpdatedReceiver, filter);
		
		super.onResume();
	}
	
	/**
	 * Check network(3G) status
	 */
	private BroadcastReceiver mNetworkInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only connected networks change the warning; a disconnect or another network type
			// keeps the previous text.
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE :
					mWarn3gCharge = getString(R.string.ru_warning_3g);
					break;
				case ConnectivityManager.TYPE_WIFI :
					mWarn3gCharge = "";
					break;
				}
			}
		}
	};
	
	
	/**
	 * Check whether new packages are installed
	 */
	private BroadcastReceiver mAppUpdatedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_CHANGED")) {
				// For data "package:a.b" this yields "a.b".
				String packageName = intent.getData().getSchemeSpecificPart();
				XMLRecord record = findRecordByPackageName(packageName);
				if (record != null) {
					
					// The record still holds the version read before this install, so 0 here means
					// a first install rather than an update.
					switch (record.getCurrentVersionCode()) {
					case NOT_INSTALLED_YET :
						RLog.d(TAG, record.getAppName() + " was installed successfully", mIsLog);
						RUtils.showToast(ReginaCheckForUpdate.this, String.format(getString(R.string.ru_install_success), record.getAppName()));
						break;
					default :
						RLog.d(TAG, record.getAppName() + " was updated successfully", mIsLog);
						RUtils.showToast(ReginaCheckForUpdate.this, String.format(getString(R.string.ru_update_success), record.getAppName()));
						break;
					}
					
					// Refreshed only after the message is chosen, since the choice above depends
					// on the old value.
					record.setCurrentVersion(getCurrentVersion(packageName));
					record.setTargeted(false);
					mIsTarget = false;
					mListAdapter.notifyDataSetChanged();
					setStatus(getAvailableUpdateItem());
				}
			}
		}
	};
	
	/**
	 * Update cancelled
	 */
	private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_REGINA_UPDATER_CANCEL")) {
				mIsTarget = false;
				// Clearing every flag lets the next update-all batch start; mIsTarget alone would
				// not reset the rows.
				for (int i=0; i<mList.size(); i++) {
					XMLRecord record = mList.get(i);
					record.setTargeted(false);
				}
			}	
		}
	};
	
	/** 
	 * <p>UpdateAll Button event handling</p>
	 * If the UpdateAll button is not targeted
	 * make updating list(ArrayList) related with needed items and
	 * give it to the UpdaterTask thread.  
	 */
	private View.OnClickListener updateAllListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ReginaCheckForUpdate.this)
				.setIcon(R.drawable.tiffany_icon)
				.setTitle(getString(R.string.ru_alert_title))
				.setMessage(mWarn3gCharge + getString(R.string.ru_update_all))
				.setPositiveButton(getString(R.string.ru_btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// While a batch is targeted, a second confirmation starts nothing.
						if(mIsTarget == false) {
							mIsTarget = true;
							ArrayList<XMLRecord> updateList = new ArrayList<XMLRecord>();
							for (int i=0; i<mList.size(); i++) {
								XMLRecord record = mList.get(i);
								if (record.canUpdated()) {
									updateList.add(record);
									RLog.d(TAG, record.getAppName() + " will be updated", mIsLog);
									record.setTargeted(true);
								}
							}
							// The task runs only with at least one updatable record and mounted
							// external storage; without storage the flags are cleared again so a
							// later confirmation can start.
							if (updateList.size() > 0) {
								if (isMediaMounted()) {
									UpdaterTask task = new UpdaterTask(updateList, ReginaCheckForUpdate.this);
									task.execute();
								} else {
									mIsTarget = false;
									for (int i=0; i<updateList.size(); i++) {
										updateList.get(i).setTargeted(false);
									}
									RUtils.showToast(ReginaCheckForUpdate.this, getString(R.string.ru_warning_sdcard));
								}
							}
						}	
					}
				})
				.setNegativeButton(getString( R.string.ru_btn_cancel), null);
				
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/**
	 * Find a XMLRecord object whose package name to be matched with given package name
	 * @param packageName
	 * @return record
	 */
	protected XMLRecord findRecordByPackageName(String packageName) {
		// With duplicate package names the last match wins; null when none matches.
		XMLRecord target = null;
		for (int i=0; i<mList.size(); i++) {
			if (packageName.equals(mList.get(i).getPackageName())) {
				target = mList.get(i);
			}
		}
		return target;
	}
	
	/**
	 * Check if the SD card is mounted
	 */
	protected boolean isMediaMounted() {
		String sdStatus = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(sdStatus);
	}
	
	/** 
	 * <p>get current version of a specific package with the
	 * given package name and return the versionCode.</p>
	 * 
	 * @return versionCode, 0 if the package is not installed
	 * */
	public int getCurrentVersion(String packageName) {
		// Stays 0 when the package is missing, which is the value NOT_INSTALLED_YET checks for.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode; 
	}
	
	/**
	 * <p>Counts the items in the list which can be updated.
	 * @return numberOfGoodToGo
	 */
	public int getAvailableUpdateItem() {
		int numberOfGoodToGo = 0;
		for (int i=0; i<mListAdapter.getCount(); i++) {
			if(mListAdapter.getItem(i).canUpdated()) {
				numberOfGoodToGo++;
			}
		}
		return numberOfGoodToGo;
	}
	
	/**
	 * update a record
	 * @param l
	 * @param v
	 * @param position
	 * @param id
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mSelectedPostion = position;
		XMLRecord record = (XMLRecord) l.getItemAtPosition(mSelectedPostion);
		if (mDeveloperMode) {
			RLog.d(TAG, record.getAppName() + " will be updated", mIsLog);
			record.setTargeted(true);
			mIsTarget = true;
			Intent intent = new Intent(this, ReginaUpdater.class);
			intent.putExtra("XMLRECORD", record);
			// The result comes back in onActivityResult, which ignores requestCode and checks
			// every targeted record.
			startActivityForResult(intent, SELECTED_ONE_ITEM);
			
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id=" + record.getPackageName()));
			startActivity(intent);
		}
	}
	
	/**
	 * After an update attempt, compares the installed version of each targeted
	 * record with the server's version, reports success or cancellation,
	 * and refreshes the list and status.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** only handled while records are targeted in developer mode */
		if (mIsTarget && mDeveloperMode) {
			for (int i=0; i<mList.size(); i++) {
				XMLRecord record = mList.get(i);
				if(record.isTargeted()) {
					int serverVersionCode = record.getServerVersionCode();
					int currentVersionCode = getCurrentVersion(record.getPackageName());
					// Cleared before the check so a failed or cancelled record is not retried on
					// the next result.
					record.setTargeted(false);
					
					/** the installed version matches the server's only if the update was installed */
					if(serverVersionCode == currentVersionCode) {
						
						// The stored version is still the pre-update one here; it is replaced only
						// at the end of this branch.
						switch (record.getCurrentVersionCode()) {
						case NOT_INSTALLED_YET :
							RLog.d(TAG, record.getAppName() + " was installed successfully", mIsLog);
							RUtils.showToast(this, String.format(getString(R.string.ru_install_success), record.getAppName()));
							break;
						default :
							RLog.d(TAG, record.getAppName() + " was updated successfully", mIsLog);
							RUtils.showToast(this, String.format(getString(R.string.ru_update_success), record.getAppName()));
							break;
						}
						record.setCurrentVersion(currentVersionCode);
						
					} else {
						RLog.d(TAG, record.getAppName() + " was not updated", mIsLog);
						RUtils.showToast(this, String.format(getString(R.string.ru_install_cancelled), record.getAppName()));
					}
				}
			}
			mListAdapter.notifyDataSetChanged();
			setStatus(getAvailableUpdateItem());
			// Reset after the loop so the whole targeted set is handled in one pass.
			mIsTarget = false;
		} 
	}
	
	/**
	 * Run XML Parsing thread
	 */
	public void readServerXML() {
		new Thread() {
			public void run() {
				// Runs off the UI thread; the list is read into a list of its own and reaches the
				// UI only through runOnUiThread and hViewSwitcher.
				mReadXMLResult = READ_SUCCESS;
				final ArrayList<XMLRecord> list = new ArrayList<XMLRecord>();
				InputStream is = null;
				try {
					XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
					parserFactory.setNamespaceAware(true);
					XmlPullParser xpp = parserFactory.newPullParser();
					
					// Developer mode reads version.xml, otherwise market.xml.
					URL u = new URL("https://updates.example/" + (mDeveloperMode ? "version.xml" : "market.xml"));
					is = u.openStream();
					xpp.setInput(is,"utf-8");
					
					int eventType = xpp.getEventType();
					XMLRecord record = null;
					RLog.d(TAG, "Start Parsing XML", mIsLog);
					// Child tags fill the record opened by the latest <item>; a record joins the list
					// only at its closing </item>.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String sTag = xpp.getName();
							if (sTag.equals("item")) {
								record = new XMLRecord();
							} else if (sTag.equals("name")) {
								record.setAppName(xpp.nextText());
							} else if (sTag.equals("package")) {
								record.setPackageName(xpp.nextText());
							} else if (sTag.equals("ver")) {
								record.setServerVersion(xpp.nextText());
							} else if (sTag.equals("date")) {
								record.setDate(xpp.nextText());
							} else if (sTag.equals("path")) {
								record.setUrl(xpp.nextText());
							} else if (sTag.equals("reset_target_path")) {
								// reset_target_path may repeat, and each occurrence is added.
								record.addResetItem(xpp.nextText());
							} else if (sTag.equals("changelog")) {
								record.setChangeLog(xpp.nextText());
							} else if (sTag.equals("appid")) {
								record.setAppid(xpp.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if (xpp.getName().equals("item")) {
								// The installed version is read once, at parse time, for each
								// record.
								record.setCurrentVersion(getCurrentVersion(record.getPackageName()));
								record.setTargeted(false);
								list.add(record);
							}
							break;
						default:
							break;
						}
						eventType = xpp.next();
					}
					RLog.d(TAG, "Finish parsing XML", mIsLog);
				} catch (Exception e) {
					/** 서버 XML을 읽지 못한 경우 자기 자신만 리스트에 추가한다. */
					list.clear();
					XMLRecord record = new XMLRecord();
					record.setAppName("ReginaLauncher");
					record.setPackageName("com.prinedex.regina");
					
					record.setCurrentVersion(getCurrentVersion(record.getPackageName()));
					list.add(record);
					mReadXMLResult = READ_FAIL;
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mList = list;
						mListAdapter = new XMLRecordAdapter(ReginaCheckForUpdate.this, R.layout.record, mList);
						setListAdapter(mListAdapter);
					}
				});
				// msg.what carries READ_SUCCESS or READ_FAIL to the handler.
				hViewSwitcher.sendEmptyMessage(mReadXMLResult);
			}
		}.start();
	}
	
	/**
	 * Handle to manage the ViewSwitcher
	 */
	protected Handler hViewSwitcher = new Handler() {
		public void handleMessage(Message msg) {
			ViewSwitcher vs = (ViewSwitcher)findViewById(R.id.profileSwitcher); 
			// The switcher advances once per read, whether it succeeded or failed.
			vs.showNext();
			switch (msg.what) {
			case READ_SUCCESS :
				RLog.d(TAG, "Show Regina components which can be updated.", mIsLog);
				setStatus(getAvailableUpdateItem());
				break;
			case READ_FAIL :
				RLog.d(TAG, "Failed to parse XML!!", mIsLog);
				TextView tv_m = (TextView)findViewById(R.id.statustext);
				tv_m.setText(R.string.ru_status_network_disable);
				Button bt = (Button)findViewById(R.id.updateAll);
				bt.setEnabled(false);
				break;
			}
		}
	};
	
	/**
	 * Manage the status information of the read parsing results
	 * @param numberOfAvailableUpdate
	 */
	public void setStatus(int numberOfAvailableUpdate) {
		TextView tv = (TextView)findViewById(R.id.statustext);
		Button updateAll = (Button)findViewById(R.id.updateAll);
		// 0 shows the empty text and disables the button; exactly 1 uses the singular string, e.g.
		// 3 updatable records use ru_status_updates with 3.
		switch (numberOfAvailableUpdate) {
		case 0 :
			tv.setText(getString(R.string.ru_status_empty));
			updateAll.setEnabled(false);
			break;
		default :
			tv.setText(String.format(getString(getAvailableUpdateItem() == 1 ? R.string.ru_status_update : R.string.ru_status_updates), getAvailableUpdateItem()));
			updateAll.setEnabled(true);
			break;
		}
	}
}
