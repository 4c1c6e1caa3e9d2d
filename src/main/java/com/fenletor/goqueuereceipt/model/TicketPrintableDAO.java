/*
 * Data for one printable ticket: number, prefix id, party size, date, time, shop address, phone,
 * an uncalled count and a popup callback. Getters fill the gaps: the full call number uses the
 * group label from TicketFacade, party size defaults to "0" and a missing date comes from
 * CommonUtils.
 */
package com.fenletor.goqueuereceipt.model;

import android.util.Log;

public class TicketPrintableDAO {

	private String ticketNumber;
	private String ppl;
	private String ticketPrefixId;

	private String ticketDate = null;

	private String ticketTime;
	private String shopAddress;

	private String tel;
	private int uncalledNo;

	IPopupCallbackAfterRemoteService popupCallbackAfterRemoteService = null;

	public String getFullTicketCallNumber() {
		String fullTicketNumber = null;
		// Null unless both prefix id and number are set. A group with that prefix id must be
		// registered in TicketFacade, because its label is read directly: label "B" and number "7"
		// give "B7".
		if (ticketPrefixId != null && ticketNumber != null) {
			Log.d("ticketPrefixId", ticketPrefixId);
			Log.d("ticketNumber", ticketNumber);
			fullTicketNumber =
					TicketFacade.getInstance().getTicketGroupByPrefixId(this.ticketPrefixId).getTicketPrefixHeaderLabel() + ticketNumber;
		}
		return fullTicketNumber;
	}



	public String getPpl() {
        String s = "0";
		if (ppl != null) {
			s = ppl;
		}
		return s;
	}
	public String getTicketDate() {
		String s = ticketDate;
		// With no stored date, CommonUtils.getPrintTicketDate() is called on every call, and its
		// value is not saved.
		if (ticketDate == null) {
			s = CommonUtils.getPrintTicketDate();
		}
		return s;
	}

	public void setTicketDate(String ticketDate) {
		this.ticketDate = ticketDate;
	}

	public String getTicketTime() {
		return ticketTime;
	}
	public void setTicketTime(String ticketTime) {
		this.ticketTime = ticketTime;
	}
	public String getShopAddress() {
		return shopAddress;
	}
	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}
	public String getTicketPrefixId() {
		return ticketPrefixId;
	}
	public void setTicketPrefixId(String ticketPrefixId) {
		this.ticketPrefixId = ticketPrefixId;
	}
	
	public String getTicketNumber() {
		return ticketNumber;
	}
	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
	public void setPpl(String ppl) {
		this.ppl = ppl;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public int getUncalledNo() {
		return uncalledNo;
	}
	public void setUncalledNo(int uncalledNo) {
		this.uncalledNo = uncalledNo;
	}

	public IPopupCallbackAfterRemoteService getPopupCallbackAfterRemoteService() {
		return popupCallbackAfterRemoteService;
	}

	public void setPopupCallbackAfterRemoteService(IPopupCallbackAfterRemoteService popupCallbackAfterRemoteService) {
		this.popupCallbackAfterRemoteService = popupCallbackAfterRemoteService;
	}
}
