package com.fenletor.goqueuereceipt.model;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.Serializable;

/**
 * A ticket to print on the older print path. It travels in a Bundle, so it is Serializable.
 */
public class QueueResponseDAO implements Serializable {

	String date;
	String time;
	String ppl;
	String numberX;
	String shopAddress;
	String tel;
	int uncalledNo;

	/**
	 * The printable form of this ticket. The group id is the one whose range holds the number of
	 * people.
	 */
	public TicketPrintableDAO getTicketPrintableDAO(ConfigManager cm) {
		TicketPrintableDAO dao = new TicketPrintableDAO();
		dao.setTicketNumber(numberX);
		dao.setPpl(ppl);
		dao.setTicketPrefixId(cm.getTicketGroupFromNumberOfPeople(Integer.parseInt(ppl)).getTicketPrefixHeaderID());
		dao.setTicketDate(date);
		dao.setTicketTime(time);
		dao.setShopAddress(shopAddress);
		dao.setTel(tel);
		dao.setUncalledNo(uncalledNo);
		return dao;
	}

	public String getPpl() {
		return ppl;
	}

	public void setPpl(String ppl) {
		this.ppl = ppl;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setNumberX(String numberX) {
		this.numberX = numberX;
	}

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setUncalledNo(int uncalledNo) {
		this.uncalledNo = uncalledNo;
	}
}
