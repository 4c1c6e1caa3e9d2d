/*
 * Holds one time window, with from and to as HH:mm strings, the days it applies to, and per-day
 * category lists, and answers whether a given moment falls inside that window.
 */
package com.fenletor.goqueuereceipt.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Period {

	private String code;
	private String label;
	private String from;
	private String to;
	private String date;
	private ArrayList<String>[] category;

	public Period() {

	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}	

	public void setDate(String date) {
		this.date = date;
	}
	
	public ArrayList<String> getCategoryForToday(){
		// Indexes by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so the
		// array needs at least eight slots and slot 0 is never read.
		return category[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
	}

	public void setCategory(ArrayList<String>[] cate) {
		this.category = cate;
	}
	
	public boolean periodIsToday(Calendar nowPeriod){
		// date is a comma list of day numbers, and an entry must equal the number exactly, so
		// "1,7" matches Sunday and Saturday but an entry with a space does not.
		String[] array = date.split(",");
		for(int i=0;i<array.length;i++ ){
			if(array[i].matches(""+nowPeriod.get(Calendar.DAY_OF_WEEK))){
				return true;
			}
		}
		return false;
	}

	public boolean isActivePeriod(Calendar nowPeriod){

		// Start and end are placed on the clock's current date, not on nowPeriod's date.
		Calendar istStartDay = Calendar.getInstance();
		String [] startArray = from.split(":");
		Integer startHour = Integer.parseInt(startArray[0]);
		istStartDay.set(Calendar.HOUR_OF_DAY, startHour);
		istStartDay.set(Calendar.MINUTE, Integer.parseInt(startArray[1]));
		istStartDay.set(Calendar.SECOND, 0);
		Calendar istEndDay = Calendar.getInstance();
		String [] endArray = to.split(":");
		Integer endHour = Integer.parseInt(endArray[0]);
		istEndDay.set(Calendar.HOUR_OF_DAY, endHour);
		istEndDay.set(Calendar.MINUTE, Integer.parseInt(endArray[1]));
		istEndDay.set(Calendar.SECOND, 0);

		// the period runs past midnight: after midnight it began the day before, else it ends the
		// next day
		if(startHour * 60 + istStartDay.get(Calendar.MINUTE) >= endHour * 60 + istEndDay.get(Calendar.MINUTE)){
			// For 22:00 to 02:00, at 01:00 the start moves back to yesterday 22:00, and at 23:00
			// the end moves on to tomorrow 02:00; equal start and end times give a full 24-hour
			// window.
			if(nowPeriod.before(istEndDay)){
				istStartDay.add(Calendar.DAY_OF_YEAR, -1);
			} else {
				istEndDay.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		// Both bounds are strict, so a moment exactly at the start or the end is not active.
		if(nowPeriod.before(istEndDay)&&nowPeriod.after(istStartDay)){
			return true;
		}
		return false;
	}

	public String getTimeRange(){
		// For from 22:00 and to 02:00 this returns 22:00-02:00.
		return from+"-"+to;
	}
}
