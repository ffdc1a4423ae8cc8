/*
 * Removes every stored trace of an uninstalled package when a package broadcast arrives, ignoring
 * broadcasts flagged EXTRA_REPLACING, which mark an update rather than a removal. Database rows go
 * first, then the launcher and its apps controller drop the package. The databases are taken from
 * the launcher in the constructor, so the launcher must have them ready before this receiver is
 * created.
 */
package com.prinedex.regina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UninstallBroadcastReceiver extends BroadcastReceiver {
	//! 클래스명
	private static final String TAG = "UninstallBroadcastReceiver";
	//! 디버깅 출력 용
	private static final boolean DEBUG = false;
	
	/**
	 * Supplies the databases and the in-memory views that are told of removed packages.
	 */
	private ReginaLauncher launcher;

	private ItemDatabase itemDatabase;
	private FavoriteDatabase favoriteDatabase;
	
    /**
     * 생성자
     * @param launcher
     */
    public UninstallBroadcastReceiver(ReginaLauncher launcher) {
    	
    	this.launcher = launcher;
    	
    	this.itemDatabase = this.launcher.getItemDatabase();
    	this.favoriteDatabase = this.launcher.getFavoriteDatabase();
    }

	/* (비Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(TAG, "[UninstallBroadcastReceiver.onReceive()] <<<<<<<<<<<<<<<<<<<<<<<", DEBUG);
		Logger.log(TAG, "[UninstallBroadcastReceiver.onReceive()] intent.getAction()=" + intent.getAction(), DEBUG);
		Logger.log(TAG, "[ElementWorkspaceControlBtn.UninstallBroadcastReceiver.onReceive()] isReplace=" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false), DEBUG);
		
		//! 1. 제거 이벤트 인지 판단
		boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		// When the extra is missing, the default false treats the broadcast as a removal.
		if(!isReplace) {
			//! 2. 패키지 명을 가져온다.
			String packageName = intent.getData().getSchemeSpecificPart();
			Logger.log(TAG, "[ElementWorkspaceControlBtn.UninstallBroadcastReceiver.onReceive()] packageName=" + packageName, DEBUG);
			
			//! 3. 아이콘에 대한 작업들을 수행한다.
			//! 3.1 데이터베이스에서 관련 정보를 삭제한다.
			this.favoriteDatabase.deleteByPackage(0, packageName);
			this.favoriteDatabase.deleteByPackage(1, packageName);
			this.itemDatabase.deleteByPackage(packageName);
			//! 3.2 그 외 작업
			this.launcher.removePackage(packageName);
	        this.launcher.getAppsController().removePackage(packageName);
    	}
	}

}
