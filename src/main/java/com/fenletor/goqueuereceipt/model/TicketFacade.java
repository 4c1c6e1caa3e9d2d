/*
 * Singleton registry of ticket groups, held in a static list and searchable by prefix id.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.List;

public class TicketFacade {
	private static TicketFacade instance = null;
	
	private static List<TicketGroupDAO> ticketGroupList;
	
	public synchronized static TicketFacade getInstance() {
		if (instance == null) {
			instance = new TicketFacade();
		}
		
		// Recreated whenever it is null, including after setTicketGroupList(null), so instance
		// methods reached through getInstance always see a list.
		if (ticketGroupList == null) {
			ticketGroupList = new ArrayList<TicketGroupDAO>();
		}
		
		return instance;
	}
	
	/**
	 * Returns the first group whose header id equals prefixID, or null if none does.
	 */
	public TicketGroupDAO getTicketGroupByPrefixId(String prefixID) {
		for (int i=0; i<ticketGroupList.size(); i++) {
			if (ticketGroupList.get(i).getTicketPrefixHeaderID().equals(prefixID)) {
				return ticketGroupList.get(i);
			}
		}
		return null;
	}
	
	public void addTicketGroup(TicketGroupDAO tGroup) {
		ticketGroupList.add(tGroup);
	}

	public static List<TicketGroupDAO> getTicketGroupList() {
		return ticketGroupList;
	}

	public static void setTicketGroupList(List<TicketGroupDAO> ticketGroupList) {
		TicketFacade.ticketGroupList = ticketGroupList;
	}
}
