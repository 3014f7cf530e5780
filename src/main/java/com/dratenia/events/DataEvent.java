/*
 * Event type fired by BaseData.parseJSON after each parse attempt.
 */
package com.dratenia.events;

public class DataEvent extends Event {

	public static final String DATA_UPDATED = "dataUpdated"; 
	
	public DataEvent(String aType) {
		super(aType);
	}

}
