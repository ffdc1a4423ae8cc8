package com.prinedex.regina;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 *  This class handles filtering operation on Application List 
 * 
 */
public class ReginaAppFilter {
	private static final String TAG = "ReginaAppFilter"; 

    //Options Menu Base Id
    private final static int MENU_OPTIONS_BASE = 0;
    
	//=================================
    //Filtering Options
    //=================================
    public final static int FILTER_APPS_ALL = MENU_OPTIONS_BASE;
    public final static int FILTER_APPS_RUNNING = MENU_OPTIONS_BASE +1;
    public final static int FILTER_APPS_THIRD_PARTY = MENU_OPTIONS_BASE +2;
    public final static int FILTER_APPS_SDCARD = MENU_OPTIONS_BASE +3;
    public final static int FILTER_APPS_RUNNING_THIRD_PARTY = MENU_OPTIONS_BASE +4;
    /**
     * getInstalledApps has no case for this value, so it falls to default and yields an empty
     * list.
     */
    public final static int FILTER_APPS_ACTIVITY_MAIN = MENU_OPTIONS_BASE +5;

	/**
	 * Static so the static comparators below can read it. Each constructor call replaces it, and
	 * sorting before any instance is built would dereference null.
	 */
	private static PackageManager mPkgManager;
	private ReginaLauncher mReginaLauncher;

	//Constructor
	public ReginaAppFilter(Context launcher) {
		// The context must be a ReginaLauncher, otherwise this cast throws ClassCastException.
		mReginaLauncher = (ReginaLauncher)launcher;
		mPkgManager = mReginaLauncher.getPackageManager();		
	}
	
	/**
	 * This method is to query the running process list from ActivityManager  
	 **/
	private List<RunningAppProcessInfo> getRunningAppProcessesList(){
		ActivityManager am = (ActivityManager) mReginaLauncher.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningAppProcesses();
	}
	
	/**
	 * This method is to get Main Application List by matching "MAIN"-"LAUNCHER"
	 **/
	public List<ResolveInfo> getMainAppList(boolean bNeedToSort) {
		List<ResolveInfo> appListRes = null;
		Intent mainIntentML = new Intent(Intent.ACTION_MAIN);
		mainIntentML.addCategory(Intent.CATEGORY_LAUNCHER);
		// The returned list is handed back as is, so sorting below reorders the PackageManager's
		// own list in place.
		List<ResolveInfo> mainActivityList =  mPkgManager.queryIntentActivities(mainIntentML, 0);   
		if(mainActivityList == null){
			appListRes = new ArrayList<ResolveInfo>();
		}else{
			appListRes = mainActivityList;
			if(bNeedToSort){
				Collections.sort(appListRes, new ResolveInfoComparator());
			}
		}
		return appListRes;
	}
	
	/**
	 * This method is to get installed application list filtered by the given option,
	 * optionally sorted by label. Never returns null.
	 **/
	public List<ApplicationInfo> getInstalledApps(int iOption, boolean bNeedToSort) {
		List<ApplicationInfo> appListRes = null;		
		// Any option without a case leaves appListRes null, which becomes an empty list below.
		switch(iOption) {
		case FILTER_APPS_ALL: { // All applications, which are installed in mobileDevice 
			appListRes = mReginaLauncher.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			break;
		}
		case FILTER_APPS_RUNNING: { // Running applications in mobileDevice
			appListRes = getRunningAppList();// it returns "ApplicationInfo" type, not "RunningAppProcessInfo" 
			break;
		}
		case FILTER_APPS_THIRD_PARTY: { // Third-Party applications 
			List<ApplicationInfo> appList = mReginaLauncher.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			if (appList != null) {
				appListRes = getThirdPartyAppList(appList);				
			}
			break;
		}
		case FILTER_APPS_SDCARD: { // Apps on the SDCard
			List<ApplicationInfo> appList = mReginaLauncher.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				
			if (appList != null) {
				appListRes = getSDCardAppList(appList);				
			}
			break;
		}
		case FILTER_APPS_RUNNING_THIRD_PARTY: { // Third-party running applications
			// getRunningAppList never returns null, so unlike the other cases no null check is
			// needed here.
			List<ApplicationInfo> appList = getRunningAppList();// it returns "ApplicationInfo" type, not "RunningAppProcessInfo" 
			appListRes = getThirdPartyAppList(appList);
			break;
		}
		default: {
			break;
		}
		}

		// The caller always gets a list, empty when nothing matched or the option is unknown; an
		// empty result is never sorted.
		if (appListRes == null) { // To prevent the exception - "java.lang.NullPointerException" occur 
			appListRes = new ArrayList<ApplicationInfo>();						
		} 
		else{ //Make the application list according to order we need
			if(bNeedToSort){
				Collections.sort(appListRes, new AppInfoComparator());
			}
		}
		return appListRes;		
	}
	
	private void dumpAppListRes(List<ApplicationInfo> appList) {
		String log = "[dumpAppListRes(), SIZE=" + appList.size() + "] Dump AppList Result =======================";
		Log.d(TAG, log);				
		for (ApplicationInfo ai : appList) {
			log = "" + ai.loadLabel(mPkgManager).toString();
			Log.d(TAG, log);
		}		
	}
	
	//Get the filtered running application list from ActivityManager 
	private List<ApplicationInfo> getRunningAppList() {
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();		
		List<RunningAppProcessInfo> procList = getRunningAppProcessesList();
		//NOTES: Sometimes runningAppProcessInfo has duplicated list of applications, 
		// which is from 'pkgList' field of 'RunningAppProcess'
		//Hash Map to handle already processed apps 
		HashMap<String, String> appsMap = new HashMap<String, String>(); 
				
		// A package can be listed in the pkgList of several processes, so results are keyed by
		// package name and the first occurrence wins, keeping first-seen order.
		for (RunningAppProcessInfo appProcInfo : procList) {
			if ((appProcInfo != null) && (appProcInfo.pkgList != null)) {
				int pkgListSize = appProcInfo.pkgList.length;
				for (int index = 0; index < pkgListSize; index++) {
					ApplicationInfo appInfo = null;	
					//Get Application Info using getApplicationInfo() 
					try {						
						appInfo = mReginaLauncher.getPackageManager().
							getApplicationInfo(appProcInfo.pkgList[index], 
									   PackageManager.GET_UNINSTALLED_PACKAGES);
					} catch (NameNotFoundException e) {
						// An unresolvable package is logged and skipped; the remaining packages
						// are still processed.
						Log.w(TAG, "Error retrieving ApplicationInfo for pkg:" + appProcInfo.pkgList[index]);
					}
						
					if (appInfo != null
						&& !appsMap.containsKey(appInfo.packageName)) {							
						appList.add(appInfo);
						//Add into Hash Map to skip duplicated apps
						appsMap.put(appInfo.packageName, appInfo.packageName);									
					}			
				}
			}
		}
		return appList;
	}

	//Get the filtered third-party application list: updated system apps and non-system apps
	private List<ApplicationInfo> getThirdPartyAppList(List<ApplicationInfo> iAppList) {
		boolean bThirdPartyFlag = false;
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();		
		for (ApplicationInfo appInfo : iAppList) {
			bThirdPartyFlag = false;			
			// An updated system app carries FLAG_SYSTEM too, so it has to be tested first. With
			// both flags set the app is kept, with FLAG_SYSTEM alone it is dropped, and with
			// neither it is kept.
			if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				bThirdPartyFlag = true;
			} else {
				// ApplicationInfo.FLAG_SYSTEM means the system application
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					bThirdPartyFlag = true;
				}				
			}
			
			if (bThirdPartyFlag) {
				appList.add(appInfo);				
			}							
		}
		return appList;		
	}	
	
	// This method is to filter SDcard installed application list 
	private List<ApplicationInfo> getSDCardAppList(List<ApplicationInfo> iAppList) {
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();		

		// Mask = FLAG_EXTERNAL_STORAGE
		for (ApplicationInfo appInfo : iAppList) {
			// Only apps whose flags include FLAG_EXTERNAL_STORAGE are kept; input order is
			// preserved.
			if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				appList.add(appInfo);	
			}			
		}				
		return appList;		
	}

	/*
	 * Returns the activities matching the Main action with the Home category,
	 * including their intent filters.
	 */
	public List<ResolveInfo> getLauncherAppList() {
		Intent schIntent = new Intent(Intent.ACTION_MAIN);
		schIntent.addCategory(Intent.CATEGORY_HOME);
    	// GET_INTENT_FILTERS also fills in each ResolveInfo's filter field.
    	return mReginaLauncher.getPackageManager().queryIntentActivities(schIntent,  PackageManager.GET_INTENT_FILTERS);
	}
	
	//This is in order to use Collections.sort method only
	//Need to implement inherited "compare" method from Comparator
	static class AppInfoComparator implements Comparator<ApplicationInfo> {
		/**
		 * Labels are loaded again on every comparison, and the ordering ignores case, so "apple"
		 * sorts before "Banana".
		 */
		public final int compare(ApplicationInfo a, ApplicationInfo b) {
			return a.loadLabel(mPkgManager).toString().compareToIgnoreCase(b.loadLabel(mPkgManager).toString());
		}
	}
	
	//This is to sort application list with ResolveInfo class
	static class ResolveInfoComparator implements Comparator<ResolveInfo> {
		public final int compare(ResolveInfo a, ResolveInfo b) {
			return a.loadLabel(mPkgManager).toString().compareToIgnoreCase(b.loadLabel(mPkgManager).toString());
		}
	}
}
