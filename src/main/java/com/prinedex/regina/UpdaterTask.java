/*
 * Downloads a list of APK records into a folder on external storage and then opens the package
 * installer for each file. doInBackground first sums the content lengths to size a progress
 * dialog, which it creates on the UI thread. It then streams each URL to a file named from the app
 * name and server version, publishing chunk sizes that onProgressUpdate adds to the dialog. The
 * shared updateList also serves as the success flag: any failure clears it, which ends the loops
 * and sends onPostExecute to the failure toast and cancel broadcast. On success, older files of
 * each app and its reset files are deleted before the installers start.
 */
package com.prinedex.regina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

class UpdaterTask  extends AsyncTask<Void, Integer, Void>{
	private ArrayList<XMLRecord> updateList;
	private static final String TAG = "UpdaterTask";
	private ProgressDialog dialog;
	private Activity parent;
	/**
	 * Download folder; every file path below is built relative to it.
	 */
	private static final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.prinedex.regina/";
	private boolean isLog = true;
	/**
	 * Request code passed with each installer intent.
	 */
	public static int PACKAGE_INSTALLATION = 0;

	public UpdaterTask(ArrayList<XMLRecord> updateList, Activity parent){

		this.updateList = updateList;
		this.parent = parent;
	}//UpdaterTask

	@Override
	protected void onPreExecute() {	
		// An empty list only shows the failure toast here; the background pass then has nothing to
		// do, and onPostExecute reports the failure again.
		if(updateList.isEmpty()){
			if(dialog != null){
				dialog.dismiss();
			}
			
			RLog.d(TAG, "Failed to download", isLog);
			RUtils.showToast(parent.getApplicationContext(), parent.getString(R.string.ru_download_failed));
		}
		
		else{
			File file = new File(filePath);
			if(!file.isDirectory())
			{
				if(file.mkdirs())
					RLog.d(TAG, "Directory created", isLog);
			}
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The sizes are read here, off the UI thread, and the dialog is made on the UI thread.
		int total = 0;
		
		for(int index=0; index<this.updateList.size(); index++){
	
			XMLRecord record = updateList.get(index);
			URL u;
			try{
				u = new URL(record.getUrl());
				URLConnection uc = u.openConnection();
				// getContentLength gives -1 when the server sends no length, and that counts as a
				// failure.
				int contentLength = uc.getContentLength();
		
				if(contentLength>0){
					total += contentLength;
				}
			
				else{
					// Clearing the list also stops this loop, because the loop's bound is the list
					// size.
					updateList.clear();
				}
			}
			
			catch(MalformedURLException e){
				updateList.clear();
				e.printStackTrace();
			}
			
			catch(IOException e){
				updateList.clear();
				e.printStackTrace();
			}
		
		}//for
		
		if(this.updateList.isEmpty()){
			RLog.d(TAG, "Failed to connect to server", isLog);
		}
		
		else{
			final int max = total;
			// runOnUiThread only queues the dialog creation, so progress updates that arrive
			// before the dialog exists are dropped by the null check in onProgressUpdate.
			parent.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					dialog = new ProgressDialog(parent);
					dialog.setTitle("Regina Updater");
					dialog.setMessage(parent.getString(R.string.ru_downloading));
					dialog.setProgress(0);
					dialog.setMax(max);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setCancelable(true);
					dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, parent.getString(R.string.ru_btn_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							// cancel(true) interrupts the background work, and AsyncTask then
							// calls onCancelled instead of onPostExecute.
							cancel(true);
						}
					});
			
					dialog.show();
					RLog.d(TAG, "ProgressDialog created", isLog);
				}
			});
		}//else
		
		RLog.d(TAG, "Downloading started", isLog);
		
		for(int index=0; index<updateList.size(); index++){
			XMLRecord record = updateList.get(index);
			
			URL u;
			InputStream in = null;
			OutputStream out = null;
			
			try {
				// The name goes through resolveInDownloadDir, so a name that points outside the
				// folder throws IOException and fails the whole update.
				File apkFile = resolveInDownloadDir(record.getAppName() + "_" + record.getServerVersionName() + ".apk");
				u = new URL(record.getUrl());
				URLConnection uc = u.openConnection();
				uc.setDoInput(true);
				// A read that stalls for more than 3 seconds throws, which clears the list like
				// any other IOException.
				uc.setReadTimeout(3000);
				in = uc.getInputStream();
				out = new FileOutputStream(apkFile);
			
				byte buf[] = new byte[1024];
				int len;

				RLog.d(TAG, "Read Time Out Limit : " + uc.getReadTimeout() + "ms", isLog);
				    
				// read returns -1 at the end of the stream, which ends the loop.
				while(( len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
					// The byte count of each chunk, at most 1024, is published to the dialog.
					publishProgress(len);
				}
			
				out.close();
				in.close();
			}

			catch(MalformedURLException e)
			{
				updateList.clear();
				e.printStackTrace();
			}
			catch(IOException e)
			{
				updateList.clear();
				e.printStackTrace();
			}
			// Closes what a failed download left open; a second close after success does nothing.
			finally
			{
				try {
					if(out != null) out.close();
					if(in != null) in.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}//for
		return null;
	}//doInBackground
	
	@Override
	protected void onProgressUpdate(Integer... values){
		if(dialog != null){
			// Progress is cumulative: each value is added to the dialog's current progress, whose
			// maximum is the sum of the content lengths.
			dialog.setProgress(dialog.getProgress() + values[0]);
		}
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if(dialog != null){
			dialog.dismiss();
		}
		
		if(updateList.isEmpty()){
			RLog.d(TAG, "Failed to download", isLog);
			RUtils.showToast(parent.getApplicationContext(), parent.getString(R.string.ru_download_failed));
			// Clears the targeted flags, so that a later update-all can start again.
			parent.sendBroadcast(new Intent("ACTION_REGINA_UPDATER_CANCEL"));
		}
		
		else{
			RLog.d(TAG, "Success to download", isLog);
			for(int index=0; index<updateList.size(); index++){
				XMLRecord record = updateList.get(index);
				final String appName = record.getAppName();
				final String version = record.getServerVersionName();
		
				File file = new File(filePath);
				
				// Older downloads of the same app
				FilenameFilter filter = new FilenameFilter(){
					@Override
					public boolean accept(File file, String name) {
	
						// For app Foo at version 1.2, Foo_1.1.apk is deleted and Foo_1.2.apk is
						// kept; any other Foo_ name that contains 1.2 is kept as well.
						return name.startsWith(appName+"_") && !name.contains(version);

					}
				};
			
				File[] list = file.listFiles(filter);
				
				if(list != null){
					for(int j = 0; j<list.length; j++){
						RLog.d(TAG, "fileName : "+list[j].getName()+" j : "+j+" length : "+list.length, isLog);
						list[j].delete();
					}//for
				}
				
				file = new File(filePath+appName+"_"+version+".apk");
				
				ArrayList<String > resetList = record.getResetList();
	
				if(resetList != null){
					for(int j = 0; j<resetList.size(); j++){
						File resetFile = null;
						try{
							// Reset names are also resolved inside the folder; a name that escapes
							// it is skipped with a stack trace.
							resetFile = resolveInDownloadDir(resetList.get(j));
							resetFile.delete();
						}
						catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}//for
			
			RLog.d(TAG, "Old files deleted", isLog);
			
			for(int index=0; index<updateList.size(); index++){
				XMLRecord record = updateList.get(index);
				// Rebuilds the name used when downloading, so the intent points at the file just
				// written.
				File file = new File(filePath+record.getAppName()+"_"+record.getServerVersionName()+".apk");	
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		
				parent.startActivityForResult(intent, PACKAGE_INSTALLATION);

			}//for
			RLog.d(TAG, "Installation started", isLog);
		}//else
		
		super.onPostExecute(result);
	}
	
	/**
	 * Canonicalizes both paths, so ".." and links are resolved before the comparison. For a base
	 * folder d, the name ../a.apk resolves to d's parent, which lacks the prefix d plus separator,
	 * so it is rejected. Requiring the separator also rejects the base itself and sibling folders
	 * whose names begin with the base name.
	 */
	private static File resolveInDownloadDir(String name) throws IOException {
		File base = new File(filePath).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if(!target.getPath().startsWith(base.getPath() + File.separator)){
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	@Override
	protected void onCancelled(){
		RLog.d("ReginaUpdater", "Downloading canceled", isLog);
		
		if(dialog != null){
			dialog.dismiss();
		}
		
		RUtils.showToast(parent.getApplicationContext(), parent.getString(R.string.ru_download_cancelled));
		// The same broadcast that onPostExecute sends on failure.
		Intent intent = new Intent("ACTION_REGINA_UPDATER_CANCEL");
		parent.sendBroadcast(intent);
		
		super.onCancelled();
	}
}
