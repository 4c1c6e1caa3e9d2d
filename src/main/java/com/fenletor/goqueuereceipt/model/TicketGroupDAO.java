/*
 * One ticket group shown on screen: header labels and prefix id, a party-size range, a background
 * drawable, a header layout, a review-mode flag and the group's tickets, from which it counts
 * those still waiting.
 */
package com.fenletor.goqueuereceipt.model;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import java.util.List;

public class TicketGroupDAO {
	private Drawable backgroundDrawable;
    private String ticketGroupHeaderLabel;
    /**
     * Key matched by TicketFacade.getTicketGroupByPrefixId, which TicketPrintableDAO uses when it
     * builds a full call number.
     */
    private String ticketPrefixHeaderID;
    /**
     * Label that TicketPrintableDAO puts in front of a ticket number.
     */
    private String ticketPrefixHeaderLabel;
    private int numberOfPeopleFrom;
    private int numberOfPeopleTo;
    
    private List<TicketDAO> ticketList;
    private RelativeLayout groupHeaderRelativeLayout;
    
    private boolean isInReviewMode = false;
    
	/**
	 * Counts tickets, not people: five tickets with two called gives 3. setTicketList must be
	 * called first, since the list starts null, and each ticket's called flag is unboxed, so it
	 * must be non-null; TicketDAO starts it as false.
	 */
	public int getNumOfWaitingPeople() {
    	int waitingCount = 0;
    	
    	for (int i=0; i<ticketList.size(); i++) {
    		if (!ticketList.get(i).getTicketCalled()) {
    			waitingCount++;
    		}
    	}
    	
    	return waitingCount;
    }
	
	public RelativeLayout getGroupHeaderRelativeLayout() {
		return groupHeaderRelativeLayout;
	}

	public void setGroupHeaderRelativeLayout(
			RelativeLayout groupHeaderRelativeLayout) {
		this.groupHeaderRelativeLayout = groupHeaderRelativeLayout;
	}
	
	public Drawable getBackgroundDrawable() {
		return backgroundDrawable;
	}
	
	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
	}

	public boolean isInReviewMode() {
		return isInReviewMode;
	}

	public void setInReviewMode(boolean isInReviewMode) {
		this.isInReviewMode = isInReviewMode;
	}
	
	public List<TicketDAO> getTicketList() {
		return ticketList;
	}

	public void setTicketList(List<TicketDAO> ticketList) {
		this.ticketList = ticketList;
	}

	public String getTicketGroupHeaderLabel() {
		return ticketGroupHeaderLabel;
	}

	public void setTicketGroupHeaderLabel(String ticketGroupHeaderLabel) {
		this.ticketGroupHeaderLabel = ticketGroupHeaderLabel;
	}

	public String getTicketPrefixHeaderLabel() {
		return ticketPrefixHeaderLabel;
	}

	public void setTicketPrefixHeaderLabel(String ticketPrefixHeaderLabel) {
		this.ticketPrefixHeaderLabel = ticketPrefixHeaderLabel;
	}

	public int getNumberOfPeopleFrom() {
		return numberOfPeopleFrom;
	}

	public void setNumberOfPeopleFrom(int numberOfPeopleFrom) {
		this.numberOfPeopleFrom = numberOfPeopleFrom;
	}

	public int getNumberOfPeopleTo() {
		return numberOfPeopleTo;
	}

	public void setNumberOfPeopleTo(int numberOfPeopleTo) {
		this.numberOfPeopleTo = numberOfPeopleTo;
	}

	public String getTicketPrefixHeaderID() {
		return ticketPrefixHeaderID;
	}

	public void setTicketPrefixHeaderID(String ticketPrefixHeaderID) {
		this.ticketPrefixHeaderID = ticketPrefixHeaderID;
	}
	
	
}
