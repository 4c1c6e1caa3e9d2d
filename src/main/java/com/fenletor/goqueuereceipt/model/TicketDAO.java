/*
 * One queue ticket: prefix, call number, party size, creation time, called, seated and requeue
 * state, plus any special requests. Special requests travel as a comma-separated id string.
 * setSpecialRequestString resolves each id through SpecialRequestFacade into shared
 * SpecialRequestDAO objects, and getSpecialRequestString joins their ids back.
 */
package com.fenletor.goqueuereceipt.model;

import android.util.Log;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TicketDAO {
	static String TAG = "TicketDAO :: ";
	String ticketPrefix;

	Boolean ticketCalled;
	
	String ticketRequeue;
	String ticketCallNumber;
	String numberOfPeople;
	String ticketCreateDateTime;
	
	Boolean ticketSeated;
	List<SpecialRequestDAO> specialRequestList;// to be null if none

	ConfigManager configManager;

	/**
	 * New tickets start not called, not seated, with requeue "n" and no special-request list.
	 */
	public TicketDAO(ConfigManager configManager) {
		super();
		this.ticketCalled = false;
		this.ticketRequeue = "n";
		this.ticketSeated = false;
		specialRequestList = null;
		this.configManager = configManager;
	}

	/**
	 * True if any attached request has id srID; false for a null id or when there is no list.
	 */
	public boolean isSpecialRequestExist(String srID) {
		if (srID != null && specialRequestList != null) {
			for (SpecialRequestDAO sr : specialRequestList) {
				if (sr.getSpecialRequestID().equals(srID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @return the special request ids joined by ',', or "" if none
	 */
	public String getSpecialRequestString() {
		if (specialRequestList == null || specialRequestList.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		for (SpecialRequestDAO sr : specialRequestList) {
			if (sb.length() > 0) {
				//append separator for each len > 0 
				sb.append(',') ; 
			}
			sb.append( "" + sr.specialRequestID );
		}
		
		return sb.toString();
	}

	public void setSpecialRequestString(String specialRequestStr) {
		if (specialRequestStr != null && specialRequestStr.length() != 0) {
			// Splits on commas and the spaces around them, so "1, 2 ,9" gives "1", "2" and "9"; an
			// id with no match in the facade, say 9, is logged and skipped, which leaves requests
			// 1 and 2.
			List<String> itemList = Arrays.asList(specialRequestStr.split("\\s*,\\s*"));
			for (String data : itemList) {

				// The facade's option list must be loaded beforehand, otherwise every id is
				// skipped.
				SpecialRequestDAO sr = SpecialRequestFacade.getInstance(configManager).getSpecialRequestDaoByID(data);
				if (sr != null) {
					// The list is created only on the first match, so input with no known ids
					// leaves it null; matches are appended to any list already present rather than
					// replacing it.
					if (specialRequestList == null) {
						specialRequestList = new ArrayList<SpecialRequestDAO>();
					}

					specialRequestList.add( sr );
				}else {
					Log.d(TAG, "no match of sr item...for id : " + data);
				}
			}
		}
	}	
	
	
	
	public List<SpecialRequestDAO> getSpecialRequestList() {
		return specialRequestList;
	}

	public void setSpecialRequestList(List<SpecialRequestDAO> specialRequestList) {
		this.specialRequestList = specialRequestList;
	}

	public String getTicketPrefix() {
		return ticketPrefix;
	}

	public void setTicketPrefix(String ticketPrefix) {
		this.ticketPrefix = ticketPrefix;
	}

	public Boolean getTicketCalled() {
		return ticketCalled;
	}

	public void setTicketCalled(Boolean ticketCalled) {
		this.ticketCalled = ticketCalled;
	}

	public String getTicketRequeue() {
		return ticketRequeue;
	}

	public void setTicketRequeue(String ticketRequeue) {
		this.ticketRequeue = ticketRequeue;
	}

	public String getTicketCallNumber() {
		return ticketCallNumber;
	}

	public void setTicketCallNumber(String ticketCallNumber) {
		this.ticketCallNumber = ticketCallNumber;
	}

	public String getNumberOfPeople() {
		return numberOfPeople;
	}

	public void setNumberOfPeople(String numberOfPeople) {
		this.numberOfPeople = numberOfPeople;
	}

	public String getTicketCreateDateTime() {
		return ticketCreateDateTime;
	}

	public void setTicketCreateDateTime(String ticketCreateDateTime) {
		this.ticketCreateDateTime = ticketCreateDateTime;
	}

	public Boolean getTicketSeated() {
		return ticketSeated;
	}

	public void setTicketSeated(Boolean ticketSeated) {
		this.ticketSeated = ticketSeated;
	}
	
}
