/*
 * Holds one application's update entry. String setters trim their input, the server version code
 * is parsed from text, and the installed version code is set as an int. canUpdated compares the
 * two codes, and convertCodeToName renders a code as dotted text for display.
 */
package com.prinedex.regina;

import java.io.Serializable;
import java.util.ArrayList;

class XMLRecord implements Serializable {
	private String appid;
	private String appName;
	private String packageName;
	private int serverVersion;
	private int currentVersion;
	private String date;
	private String url;
	private boolean targeted = false;
	private String changeLog;
	/**
	 * Stays null until the first addResetItem, so getResetList can return null.
	 */
	private ArrayList<String> resetList; 
	public XMLRecord() {
		targeted = false;
	}
	public boolean isTargeted() {
		return targeted;
	}
	public void setTargeted(boolean targeted) {
		this.targeted = targeted;
	}
	public String getChangeLog() {
		return changeLog;
	}
	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		// Setters that call trim throw NullPointerException when given null.
		this.appName = appName.trim();
	}
	public String getPackageName() {
		return packageName;
	}		
	public void setPackageName(String packageName) {
		this.packageName = packageName.trim();
	}
	public int getServerVersionCode() {
		return serverVersion;
	}
	public String getServerVersionName() {
		return convertCodeToName(serverVersion);
	}	
	public void setServerVersion(String ver) {
		// Surrounding whitespace is removed before parsing; non-numeric text throws
		// NumberFormatException.
		this.serverVersion = Integer.parseInt(ver.trim());
	}
		
	public int getCurrentVersionCode() {
		return currentVersion;
	}
	public String getCurrentVersionName() {
		return convertCodeToName(currentVersion);
	}
	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}
		
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date.trim();
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url.trim();
	}
	
	public ArrayList<String> getResetList() {
		return resetList;
	}
	
	public void addResetItem(String resetPath) {
		if (resetList == null) {
	        resetList = new ArrayList<String>();
		}
		resetList.add(resetPath.trim());
	}
	
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		// Stored as given, without the trimming the other string setters apply.
		this.appid = appid;
	}
	
	/**
	 * The record can be updated only when server version larger than current version.
	 * @return true if the server version is newer than the current version
	 */
	public boolean canUpdated() {
		// Equal versions give false, so only a strictly newer server build counts.
		return (serverVersion > currentVersion);
	}
	
	
	/**
	 * Convert integer version code to String version name
	 * @param code version code
	 * @return version name as "major.minor.point", or "--.--.--" for code 0
	 */
	static String convertCodeToName(int code) {
		
		String ver;
		// Code 0 has no version to show and yields the placeholder instead.
		if (code != 0) {
			String major, minor, point;
		
			// parsing integer to string
			major = Integer.toString(code / 10000);
			// Subtracting the major part leaves the remainder below 10000 for the minor and point
			// digits.
			code = code - Integer.parseInt(major) * 10000;
			minor = Integer.toString(code / 100);
			code = code - Integer.parseInt(minor) * 100;
			point = Integer.toString(code);
		
			// concatenate versionName
			ver = major + "." + minor + "." + point;
		}
		else {
			ver = "--.--.--";
		}
		return ver;
	}
}
