/*
 * One special-request option, an id and a title, with helpers that derive its image's remote URL
 * and local file path from the id and load the local copy as a Drawable.
 */
package com.fenletor.goqueuereceipt.model;

import android.graphics.drawable.Drawable;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.File;

public class SpecialRequestDAO {
	String specialRequestID;
	String specialRequestTitle;

	ConfigManager configManager;

	public SpecialRequestDAO(ConfigManager c) {
		configManager = c;
	}
	
	/**
	 * @return the full http url of special request image
	 */
	public String getSpecialRequestURL() {
		String path = configManager.getURL() + ConfigManager.LOCAL_SPECIALREQUEST_FOLDER + File.separator + specialRequestID + SpecialRequestFacade.SPECIAL_REQUEST_FILE_EXT;
		// For example, id "3" gives the configured URL, then the special-request folder, then
		// "/3.png"; HTTP_HEADER is put in front only when the configured URL does not already
		// start with it.
		if (!path.startsWith(ConfigManager.HTTP_HEADER)) {
			path = ConfigManager.HTTP_HEADER + path;
		}

		return path;
	}
	
	/**
	 * @return the local file path of special request image
	 */
	public String getSpecialRequestLocalPath() {
		String path = ConfigManager.LOCAL_SPECIALREQUEST_DIR + File.separator + specialRequestID + SpecialRequestFacade.SPECIAL_REQUEST_FILE_EXT;
		return path;
	}
	
	public Drawable getDrawable() {
		Drawable d = null;

		File f = new File(getSpecialRequestLocalPath());
		// Returns null when no file exists at the local path.
		if (f.exists()) {
			d = Drawable.createFromPath(getSpecialRequestLocalPath());
		}

		return d;
	}
	
	public String getSpecialRequestID() {
		return specialRequestID;
	}



	public void setSpecialRequestID(String specialRequestID) {
		this.specialRequestID = specialRequestID;
	}

	public String getSpecialRequestTitle() {
		return specialRequestTitle;
	}



	public void setSpecialRequestTitle(String specialRequestTitle) {
		this.specialRequestTitle = specialRequestTitle;
	}

}
