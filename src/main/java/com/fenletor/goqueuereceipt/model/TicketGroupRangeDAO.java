/*
 * Party-size range for one ticket prefix, with min, max and category as strings defaulting to "",
 * plus a bracketed description built with the context's people string resource.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;

import com.fenletor.goqueuereceipt.R;

public class TicketGroupRangeDAO {
	/**
	 * A max equal to this value marks an open-ended top range.
	 */
	public static final String GROUP_END_SYMBOL = "-1";

	private String prefixID;
	private String prefixLabel;
	private String min = "";
	private String max = "";
	private String category = "";
	
	Context context = null;
	
	public TicketGroupRangeDAO(Context c) {
		super();
		context = c;
	}
	
	public String getDescription() {
		String andAbove = "";

		// With min "5" and max "-1" the result is "[ 5+ " followed by the people text and " ]";
		// with min "1" and max "2" it is "[ 1 - 2 " followed by the people text and " ]".
		if (max.equals(GROUP_END_SYMBOL)) {
			andAbove = "+ ";
			return "[ " + min + andAbove + context.getResources().getString(R.string.people) + " ]";
		}else {
			return "[ " + min + " - " + max +" " + context.getResources().getString(R.string.people) + " ]";
		}
		
	}

	public String getPrefixID() {
		return prefixID;
	}
	public void setPrefixID(String prefixID) {
		this.prefixID = prefixID;
	}
	public String getPrefixLabel() {
		return prefixLabel;
	}
	public void setPrefixLabel(String prefixLabel) {
		this.prefixLabel = prefixLabel;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
}
