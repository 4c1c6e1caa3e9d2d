/*
 * Response holder for a ticket table: the tickets it lists, plus show-late, queue length and total
 * page values kept as strings.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.List;

public class TableResponseDAO {
	String showLate;
	
	List<TicketDAO> ticketList = new ArrayList<TicketDAO>();
	String queueLen;
	String totalPage;

	public String getShowLate() {
		return showLate;
	}

	public void setShowLate(String showLate) {
		this.showLate = showLate;
	}
	
	/**
	 * Returns the live list, so callers' changes affect this object; addTicketList appends to it
	 * and removeTableList clears it.
	 */
	public List<TicketDAO> getTicketList() {
		return ticketList;
	}

	public void addTicketList(TicketDAO ticketDAO) {
		this.ticketList.add(ticketDAO);
	}
	
	public void removeTableList(){
		this.ticketList.clear();
	}

	public String getQueueLen() {
		return queueLen;
	}

	public void setQueueLen(String queueLen) {
		this.queueLen = queueLen;
	}

	public String getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	
}
