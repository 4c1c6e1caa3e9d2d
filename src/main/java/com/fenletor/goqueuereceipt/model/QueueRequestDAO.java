package com.fenletor.goqueuereceipt.model;

import android.content.Context;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one ticket request. The special requests are not set here; they are read from the
 * choices SpecialRequestFacade holds when the request is sent.
 */
public class QueueRequestDAO {

	ConfigManager cm = null;

	String id;
	String shopCode;
	String tel;
	String ppl;
	String ticket_column;
	String ivrsLang;
	String category;

	public QueueRequestDAO(Context c) {
		cm = ConfigManager.getInstance(c);
	}

	/**
	 * The ids of the special requests chosen in SpecialRequestFacade, joined by ',' as TicketDAO
	 * writes them, or "" if none is chosen.
	 */
	public String getSpecialRequestString() {
		SpecialRequestFacade facade = SpecialRequestFacade.getInstance(cm);
		List<SpecialRequestDAO> list = facade.getSpecialRequestList();
		List<SpecialRequestDAO> chosen = new ArrayList<SpecialRequestDAO>();
		for (int i = 0; i < list.size(); i++) {
			if (facade.getCurrentSpecialRequestChoice()[i]) {
				chosen.add(list.get(i));
			}
		}
		TicketDAO ticketDAO = new TicketDAO(cm);
		ticketDAO.setSpecialRequestList(chosen);
		return ticketDAO.getSpecialRequestString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShopCode() {
		return shopCode;
	}

	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPpl() {
		return ppl;
	}

	public void setPpl(String ppl) {
		this.ppl = ppl;
	}

	public String getTicket_column() {
		return ticket_column;
	}

	public void setTicket_column(String ticket_column) {
		this.ticket_column = ticket_column;
	}

	public String getIvrsLang() {
		return ivrsLang;
	}

	public void setIvrsLang(String ivrsLang) {
		this.ivrsLang = ivrsLang;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
