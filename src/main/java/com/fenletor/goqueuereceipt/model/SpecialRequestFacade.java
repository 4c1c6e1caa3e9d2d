/*
 * Singleton that holds the loaded special-request options and a parallel array of on/off choices
 * for them. setSpecialRequestList replaces the options and resizes the choice array to match, with
 * every choice unselected; the choices are then read back as a comma-joined string of positions or
 * logged. getSpecialRequestDaoByID resolves ids against the list, and TicketDAO uses it to parse
 * its stored ids.
 */
package com.fenletor.goqueuereceipt.model;

import android.util.Log;

import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.List;

public class SpecialRequestFacade {

	public static final String SPECIAL_REQUEST_FILE_EXT = ".png";

	private volatile static SpecialRequestFacade instance = null;

	private volatile List<SpecialRequestDAO> specialRequestList = null;

	/**
	 * Four fixed titles, paired by index with the four icon resources below, which all point to
	 * the same drawable.
	 */
	static String[] specialRequestTitleServerList = new String[]{ "有 BB 車" , "要 BB 椅" , "要 BB 餐具" , "坐較出的位置" };

	static int[] specialRequestIconServerList = new int[]{  R.drawable.babycaricon ,
			R.drawable.babycaricon,
			R.drawable.babycaricon,
			R.drawable.babycaricon
	};
	ConfigManager configManager = null;
	/**
	 * Null until setSpecialRequestList runs, so resetSpecialRequestChoiceUnselected and
	 * printCurrentSelectedChoice need that call first; index i matches specialRequestList.get(i).
	 */
	private Boolean[] currentSpecialRequestChoice;

	public synchronized static SpecialRequestFacade getInstance(ConfigManager c) {
		if (instance == null) {
			instance = new SpecialRequestFacade();

			if (instance.specialRequestList == null) {
				instance.specialRequestList = new ArrayList<SpecialRequestDAO>();
			}
		}
		instance.configManager = c;
		return instance;
	}


	public String getSpecialRequestBaseFolder() {
		return configManager.getURL() + ConfigManager.LOCAL_SPECIALREQUEST_FOLDER;
	}


	/**
	 * Linear search that returns the first option whose id equals srID, or null for a null id or
	 * no match.
	 */
	public SpecialRequestDAO getSpecialRequestDaoByID(String srID) {
		if (srID != null) {
			for (SpecialRequestDAO sr : specialRequestList) {
				if (sr.getSpecialRequestID().equals(srID)) {
					return sr;
				}
			}
		}
		return null;
	}

	public List<SpecialRequestDAO> getSpecialRequestList() {
		return specialRequestList;
	}

	public void resetSpecialRequestChoiceUnselected() {
		for (int i =0; i < currentSpecialRequestChoice.length; i++) {
			currentSpecialRequestChoice[i] = false;
		}
	}

	public void setSpecialRequestList(List<SpecialRequestDAO> specialRequestList) {
		this.specialRequestList = specialRequestList;
		currentSpecialRequestChoice = new Boolean[this.specialRequestList.size()];
		//assume no selected
		resetSpecialRequestChoiceUnselected();
	}


	public String getCurrentSpecialRequestChoiceAsString() {
		if (specialRequestList != null && specialRequestList.size() > 0) {

			StringBuilder sb = new StringBuilder();
			// Positions are written, not ids: choices [true, false, true] give "0,2".
			for (int i = 0; i < specialRequestList.size(); i++) {
				if (currentSpecialRequestChoice[i]) {
					if (sb.length() > 0) {
						//append separator for each len > 0
						sb.append(',') ;
					}
					sb.append( "" + i );
				}
			}
			return sb.toString();
		}else {
			return "";
		}

	}


	public Boolean[] getCurrentSpecialRequestChoice() {
		return currentSpecialRequestChoice;
	}

	public void printCurrentSelectedChoice() {
		for (int i =0; i < currentSpecialRequestChoice.length; i++) {
			if (currentSpecialRequestChoice[i]) {
				Log.d("special request selected : ", i + " : " + specialRequestList.get(i).specialRequestTitle);
			}
		}

	}
}
