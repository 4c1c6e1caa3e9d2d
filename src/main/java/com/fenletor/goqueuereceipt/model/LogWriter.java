/*
 * Appends time-stamped lines to a per-day file in ConfigManager.LOCAL_LOGS_DIR, named client_
 * followed by the yyyyMMdd date and .txt. After each successful write it hands that file to
 * WebServiceWorkflowHelper.AsyncUploadLogFileTask. One shared instance holds both date formats,
 * one for the file names and one for the line times.
 */
package com.fenletor.goqueuereceipt.model;

import android.annotation.SuppressLint;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat") public class LogWriter {

	private static LogWriter instance;

	
	SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat nowTime = new SimpleDateFormat("HH:mm:ss");

	
    /**
     * 
     * @return the instance of LogWriter which is singleton
     */
    public static LogWriter getInstance() {
        // The instance is created lazily on the first call, and later calls return that same
        // object.
        if (instance == null) {
            instance = new LogWriter();
        }
        return instance;
    }
	
    public void createTodaysLog(){
    	String fileName="";
		try {
			Calendar cal =  Calendar.getInstance();
			String dateString = fileFormat.format(cal.getTime());
			fileName ="client_"+dateString+".txt";
			
			File log = new File(ConfigManager. LOCAL_LOGS_DIR,fileName);
            if (!log.exists()) {
                log.createNewFile();
            }
		} catch (Exception e) {
		}
    }
    
    public void appendErrorToLog(String errorMsg){
    	// Any exception is caught and dropped, so a failed write leaves no line and also skips the
    	// upload.
    	try {
    		createTodaysLog();
    		
    		// THIS PART IS TO LOG IN LOCAL THEN UPLOAD LOCAL FILE TO SERVER 
			Calendar cal =  Calendar.getInstance();
			String dateString = nowTime.format(cal.getTime());
			// A call at 14:05:09 with message X writes the line "14:05:09:", two tabs, then X.
			String logRecord = dateString+":\t\t" +errorMsg;
			
			// The file name and the time come from the same Calendar, so a line always lands in
			// the file for the day of its stamp.
			String fileName ="client_"+fileFormat.format(cal.getTime())+".txt";
			File log = new File(ConfigManager. LOCAL_LOGS_DIR,fileName);
			// The true argument opens the stream in append mode, which also creates the file if it
			// does not exist yet.
			FileOutputStream fosLastStamp = new FileOutputStream(log,true);  
	        PrintWriter pw = new PrintWriter(fosLastStamp);
	        pw.println(logRecord);
	        pw.flush();
	        pw.close();
	        fosLastStamp.close();
	        
	        uploadFileLog(log);
            
		} catch (Exception e) {
		}
    }
    
    public void uploadFileLog(File file){
    	new WebServiceWorkflowHelper.AsyncUploadLogFileTask().execute(file);
    }
}
