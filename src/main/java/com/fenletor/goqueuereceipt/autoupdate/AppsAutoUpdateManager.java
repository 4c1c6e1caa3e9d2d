/*
 * Keeps an installed app up to date by polling a remote revision on a timer and fetching a newer
 * APK when one exists. startProcessing schedules checkRevision, which reads a versionCode on a new
 * thread and, if it is higher than the installed one, calls downloadRemoteApkFile. The download
 * writes to a buffer path. Its post-execute hooks then move a newer, same-signed APK to the
 * download path and call checkApplicationUpdate, which posts either the same-version or
 * new-version listener callback on the main looper. installNewApkVersion hands the moved file to
 * the system installer. The singleton shares its activity context, listener and timer across all
 * of these steps.
 */
package com.fenletor.goqueuereceipt.autoupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.DownloadUrlPostExecuteInterface;
import com.fenletor.goqueuereceipt.model.DownloadUrlRequest;
import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.model.WebServiceWorkflowHelper;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AppsAutoUpdateManager {

	static final String TAG = "AppsAutoUpdateManager :: ";
	private static AppsAutoUpdateManager instance;

	Activity context = null;
	AppsAutoUpdateListener appsAutoUpdateListener = null;
	Timer apkCheckVersionTimer = null;

	Thread checkUpdateThread;

	public AppsAutoUpdateManager() {
	}

	/**
	 * There is one shared manager, but each call replaces its activity. All later checks,
	 * downloads and the install intent use the most recent caller's activity.
	 */
	public static synchronized AppsAutoUpdateManager getInstance(Activity context_) {
		if(instance == null)
			instance = new AppsAutoUpdateManager();
		instance.context = context_;
		return instance;
	}

	/**
	 * Returns true when either version code cannot be read (-1), so a missing downloaded APK
	 * counts as the same version.
	 */
	public boolean isApkVersionSame()
	{
		Log.d(TAG, "current app name : " + getCurrentAppPackageName());
		Log.d(TAG, "current apk path : " + getCurrentApkLocalPath());
		Log.d(TAG, "download apk path : " + getDownloadApkLocalPath());
		Log.d(TAG, "current apk version : " + getCurrentAppPackageVersionCode());
		if(new File(getDownloadApkLocalPath()).exists())
			Log.d(TAG, "download apk version : " + getApkPackageVersionCode(getDownloadApkLocalPath()));
		else
			Log.d(TAG, "download apk version : file not exists");

		int current_app_version_code = getCurrentAppPackageVersionCode();
		int remote_app_version_code = getApkPackageVersionCode(getDownloadApkLocalPath());

		if((current_app_version_code != -1) && (remote_app_version_code != -1))
			return current_app_version_code == remote_app_version_code;
		else 
			return true;
	}

	/**
	 * Returns -1 when the file is missing or cannot be parsed as a package archive.
	 */
	public int getApkPackageVersionCode(String osPath)
	{
		PackageInfo pkInfo = context.getPackageManager().getPackageArchiveInfo(osPath, 0);
		if(pkInfo == null)
			return -1;

		int ver_code = pkInfo.versionCode;
		Log.d(TAG, String.format("Apk package latest version & Current Code : %1$s(%2$d)!", pkInfo.versionName, ver_code));
		return ver_code;
	}

	public int getCurrentAppPackageVersionCode()
	{
		PackageManager pm = context.getPackageManager();
		String curr_app_pk_name = getCurrentAppPackageName();
		// Stays -1 if the lookup throws NameNotFoundException.
		int ver_code = -1;

		try {

			PackageInfo pi = pm.getPackageInfo(curr_app_pk_name, 0);
			ver_code = pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {}

		return ver_code;
	}


	public String getCurrentAppPackageName()
	{
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * An archive passes only when it parses, carries signatures, has the running app's package
	 * name, and has a signature set equal to the installed app's. Both sides become HashSets, so
	 * signature order is ignored.
	 */
	private boolean isSignedLikeCurrentApp(String osPath)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(osPath, PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
			return false;
		if (!getCurrentAppPackageName().equals(archiveInfo.packageName))
			return false;
		try {
			PackageInfo currentInfo = pm.getPackageInfo(getCurrentAppPackageName(), PackageManager.GET_SIGNATURES);
			if (currentInfo.signatures == null || currentInfo.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(currentInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getDownloadApkLocalPath()
	{
		// This is the path that checkApplicationUpdate and installNewApkVersion read.
		// getBufferedApkLocalPath uses the same file name in the download directory.
		return ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
	}

	public String getBufferedApkLocalPath()
	{
		return ConfigManager.LOCAL_DOWNLOAD_DIR + ConfigManager.APK_FILE_NAME;
	}

	public String getCurrentApkLocalPath()
	{
		String sourceDir = null;
		String curr_app_pk_name = getCurrentAppPackageName();

		// Scans every installed application and keeps the source directory of the matching
		// package. Returns null when none matches.
		List <ApplicationInfo> appinfo = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo info : appinfo) {
			if (info.packageName.equals(curr_app_pk_name))
				sourceDir = info.sourceDir;
		}

		return sourceDir;
	}

	public void checkApplicationUpdate() {
		int current_apk_version = getCurrentAppPackageVersionCode();
		int target_apk_version = getApkPackageVersionCode(getDownloadApkLocalPath());
		final String download_apk_path = getDownloadApkLocalPath();
		final File download_apk_file = new File(download_apk_path);

		// The same-version branch is taken when either code is unknown, the downloaded APK is not
		// newer, or its signatures differ. For example, installed 12 against downloaded 12 or 11
		// lands here. Only a strictly newer, same-signed APK reaches the else branch.
		if (current_apk_version == -1 || target_apk_version == -1 || current_apk_version >= target_apk_version
				|| !isSignedLikeCurrentApp(download_apk_path)) {
			Log.d(TAG, "SAME APK DETECTED...!!!");

			if(appsAutoUpdateListener != null) {
				// The callback is posted to the main looper, so it runs on the main thread
				// whichever thread calls this method. The downloaded file is deleted right after
				// the callback.
				Handler mainHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message message){
						appsAutoUpdateListener.sameApkVersionDetected();
						download_apk_file.delete();
						super.handleMessage(message);
					}
				};
				Message m = mainHandler.obtainMessage();
				mainHandler.sendMessage(m);
			}
		} else {
			Log.d(TAG, "NEW APK DETECTED...!!!");

			if(appsAutoUpdateListener != null) {
				Handler mainHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message message){
						appsAutoUpdateListener.newApkVersionDetected();
						super.handleMessage(message);
					}
				};
				Message m = mainHandler.obtainMessage();
				mainHandler.sendMessage(m);
			}
		}
	}

	public void checkRevision() {
		checkUpdateThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// A response that is not JSON, lacks versionCode or versionName, or fails the
				// package lookup falls into the empty catch. isNewVersionCodeFound then stays
				// false, so nothing is downloaded.
				String urlRepsonse = Utils.getUrlResponse(ConfigManager.getInstance(context).getRemoteRevisionURL());
				boolean isNewVersionCodeFound = false;

				int versionCode = 0;

				try {
					JSONObject remoteAppInfo = new JSONObject(urlRepsonse);
					versionCode = remoteAppInfo.getInt("versionCode");
					String versionName = remoteAppInfo.getString("versionName");


					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					// For example, a remote versionCode of 15 against an installed 14 starts a
					// download; 14 or lower does nothing.
					if (versionCode > pi.versionCode) {
						isNewVersionCodeFound = true;
					}
				} catch (Exception e) {
				}
				if(isNewVersionCodeFound) {
					downloadRemoteApkFile();
				}
			}
		});

		checkUpdateThread.start();
	}

	public void downloadRemoteApkFile() 
	{
		// checkUpdateThread is null until checkRevision has run once, so this method depends on
		// checkRevision being called first.
		if(checkUpdateThread.isAlive()) {
			checkUpdateThread.interrupt();
		}

		CommonUtils.getInstance().printToast(context, context.getResources().getString(R.string.checking_new_version));
		DownloadUrlRequest downloader = new DownloadUrlRequest();
		downloader.setRemoteFullURLPath(ConfigManager.getInstance(context).getRemoteApkURL());
		// The download goes to the buffer path. Only updateApkFileFromBufferFolderToDownloadFolder
		// moves the file to the path that checkApplicationUpdate and installNewApkVersion read.
		downloader.setLocalFullDestinationPath(getBufferedApkLocalPath());
		// These hooks chain the download to the buffer move and the version check.
		downloader.setDownloadUrlPostExecute(new DownloadUrlRequestPostExecute());
		Log.d(TAG, "RemoteFullURLPath : " + downloader.getRemoteFullURLPath());
		Log.d(TAG, "LocalFullDestinationPath : " + downloader.getLocalFullDestinationPath());
		new WebServiceWorkflowHelper.AsnycDownloadUrlWebServiceTask().execute(downloader);
	}

	public void updateApkFileFromBufferFolderToDownloadFolder()
	{
		String buffered_apk_file_path = getBufferedApkLocalPath();
		String download_apk_file_path = getDownloadApkLocalPath();
		File buffered_apk_file = new File(buffered_apk_file_path);
		
		// Nothing to do if the download left no file.
		if(!buffered_apk_file.exists())
		{
			return;
		}
		
		int current_apk_version_code = getCurrentAppPackageVersionCode();
		int buffered_apk_version_code = getApkPackageVersionCode(buffered_apk_file_path);
		
		// An unparseable buffered file gives -1, which is never above the installed code, so it is
		// deleted here as well.
		if(buffered_apk_version_code <= current_apk_version_code)
		{
			Log.d(TAG, "no need copy apk file to download folder");
			buffered_apk_file.delete();
		}
		else if(!isSignedLikeCurrentApp(buffered_apk_file_path))
		{
			Log.d(TAG, "apk signature does not match current app");
			buffered_apk_file.delete();
		}
		else 
		{
			Log.d(TAG, "need copy apk file to download folder");
			try 
			{
				// This moves the file, so on success the buffered copy no longer exists.
				buffered_apk_file.renameTo(new File(download_apk_file_path));
			} 
			catch (Exception e) 
			{
				Log.d(TAG, "copy apk file failed : " + e.toString());
			}
		}
		
		Log.d(TAG, "buffered_apk_file_path : " + buffered_apk_file_path);
		// This runs after the move, so a moved file reads -1 here while the download path shows
		// its version.
		Log.d(TAG, "buffered_apk_version_code : " + getApkPackageVersionCode(buffered_apk_file_path));
		Log.d(TAG, "download_apk_file_path : " + download_apk_file_path);
		Log.d(TAG, "download_apk_version_code : " + getApkPackageVersionCode(download_apk_file_path));
	}

	/**
	 * executeBackground moves the buffered APK; executeForeground runs the version check and
	 * listener callback.
	 */
	class DownloadUrlRequestPostExecute implements DownloadUrlPostExecuteInterface
	{
		@Override
		public void executeForeground() {
			checkApplicationUpdate();
		}

		@Override
		public void executeBackground() {
			updateApkFileFromBufferFolderToDownloadFolder();
		}
	}

	public void stopProcessing()
	{
		// Cancels only the timer. A check thread or download that is already running continues.
		if(apkCheckVersionTimer != null)
		{
			apkCheckVersionTimer.cancel();
			apkCheckVersionTimer = null;
		}
	}

	public void startProcessing(AppsAutoUpdateListener listener)
	{
		// Each call replaces apkCheckVersionTimer with a new Timer. An earlier timer is cancelled
		// only through stopProcessing.
		this.appsAutoUpdateListener = listener;
		apkCheckVersionTimer = new Timer();
		TimerTask checkTask = new TimerTask() {
			public void run() {
				checkRevision();
			}
		};
		// check every 10 minutes, first run after 10 minutes
		apkCheckVersionTimer.schedule(
				checkTask,
				ConfigManager.APK_VERSION_CHECKER_TIMER_INTERVAL, 
				ConfigManager.APK_VERSION_CHECKER_TIMER_INTERVAL);
	}

	public void installNewApkVersion()
	{
		// A missing file also fails this check, because its archive info is null.
		if(!isSignedLikeCurrentApp(getDownloadApkLocalPath()))
		{
			Log.d(TAG, "apk signature does not match current app");
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.parse("file://" + getDownloadApkLocalPath()), 
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public AppsAutoUpdateListener getAppsAutoUpdateListener() {
		return appsAutoUpdateListener;
	}

	public void setAppsAutoUpdateListener(
			AppsAutoUpdateListener appsAutoUpdateListener) {
		this.appsAutoUpdateListener = appsAutoUpdateListener;
	}
}
