package com.fenletor.goqueuereceipt.model;

import android.app.Activity;
import android.content.Context;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.File;

public class LogoUpdater{
	
	private static LogoUpdater instance;
	
	/**
	 * Index i in curModifiedDate matches the same index in logos.
	 */
	static String[] logos = new String[]{"logo_main.png","logo_receipt.bmp","logo_square.png","background.png","promotion.bmp" ,"footer_receipt.bmp"};
	long[] curModifiedDate = new long[logos.length];
	static Context mContext;
	ConfigManager cm;
	
	/**
	 * mContext is static, so each new instance replaces the context seen by all instances.
	 */
	public LogoUpdater(Context context) {
		mContext = context;
	}
	/**
	 * Returns the one instance; each call hands it the activity given, which a reload then uses.
	 */
	public static synchronized LogoUpdater getInstance(Activity activity) {
		if (instance == null) {
			instance = new LogoUpdater(activity);
		}
		mContext = activity;
		return instance;
	}
	
	public void downloadLogo(){
		cm =  ConfigManager.getInstance(mContext);
		for(int i=0 ; i<logos.length ; i++){
			LogoImageDAO logoDAO = new LogoImageDAO(cm);
			logoDAO.setLogoName(logos[i]);
			File defaultImage = new File(logoDAO.getLogoLocalPath());
			// java.io.File.lastModified gives 0 for a missing file, so any downloaded file counts
			// as newer.
			curModifiedDate[i] = defaultImage.lastModified();
			DownloadUrlRequest requestDownloadLogo = new DownloadUrlRequest();
			requestDownloadLogo.setRemoteFullURLPath(logoDAO.getLogoURL());
			requestDownloadLogo.setLocalFullDestinationPath(logoDAO.getLogoLocalPath());
			requestDownloadLogo.setDownloadUrlPostExecute(new DownloadUrlRequestPostExecute());
			// Each task receives the stamp taken before it started.
			WebServiceWorkflowHelper.AsnycDownloadUrlWebServiceTask taskDownloadLogo = new WebServiceWorkflowHelper.AsnycDownloadUrlWebServiceTask(curModifiedDate[i]);
			taskDownloadLogo.execute(requestDownloadLogo);
		}
    }
	
	/**
	 * Reloads if any logo's local file is newer than its stamp, and takes the newer stamps, so a
	 * later download reloads only for a file that changed since; while mContext is finishing it
	 * does not reload again. mContext must be a MainActivity for the cast below.
	 */
	public void reloadActivity(){
		boolean isOutDated=false;
		for(int i=0 ; i<logos.length ; i++){
			LogoImageDAO logoDAO = new LogoImageDAO(cm);
			logoDAO.setLogoName(logos[i]);
			File up2dateFile = new File(logoDAO.getLogoLocalPath());
			if( curModifiedDate[i] < up2dateFile.lastModified()){
				isOutDated=true;
				curModifiedDate[i] = up2dateFile.lastModified();
			}
		}
		if(isOutDated && !((MainActivity)mContext).isFinishing()){
			((MainActivity)mContext).reloadActivity();
		}
	}
	
	class DownloadUrlRequestPostExecute implements
			DownloadUrlPostExecuteInterface {

		@Override
		public void executeForeground() {
			reloadActivity();
		}

		@Override
		public void executeBackground() {
		}

	}
}
