/*
 * Carries a type string that selects listeners, plus the dispatcher that sent it, which
 * dispatchEvent fills in.
 */
package com.dratenia.events;

public class Event {

	private String type;
	private EventDispatcher target;
	
	public Event (String aType) {
		this.type = aType;
	}

	public String getType() {
		return type;
	}
	
	public EventDispatcher getTarget() {
		return target;
	}

	public void setTarget(EventDispatcher target) {
		this.target = target;
	}
	
}
