/*
 * Returns the current local year, month, day, hour, minute and second as six doubles in a new
 * list. The month comes from Time, so it is counted from 0.
 */
package com.gallatec.iwencin;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class getDate {

	private Time time = new Time();
	private List<Double> list;

	public List<Double> get(){
		time.setToNow();
		list = new ArrayList<Double>();

		 list.add((double) time.year);
		 list.add((double) time.month);
		 list.add((double)time.monthDay);
		 list.add((double)time.hour);
		 list.add((double)time.minute);
		 list.add((double)time.second);
		
		return list;
	}
	
	
}
