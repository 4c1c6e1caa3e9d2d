/*
 * Request settings for refreshing the ticket panel: a show-late flag held as a string, "false" by
 * default, and the ConfigManager obtained from the context.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

public class UpdateTicketPanelRequestDAO {

	ConfigManager cm = null;
	String showLate = "false";

	public UpdateTicketPanelRequestDAO(Context c) {
		cm = ConfigManager.getInstance(c);
	}

	public String getShowLate() {
		return showLate;
	}

	public void setShowLate(String showLate) {
		this.showLate = showLate;
	}
	

	
}
