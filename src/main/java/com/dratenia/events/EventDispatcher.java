/*
 * Keeps listeners per event type and calls them synchronously on dispatchEvent, in the caller's
 * thread. Each type maps to a HashSet, so adding the same listener twice registers it once, and
 * the order in which listeners are called is not defined.
 */
package com.dratenia.events;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class EventDispatcher {

	private HashMap<String, HashSet<IEventListener>> eventsMap = new HashMap<String, HashSet<IEventListener>>();

	public EventDispatcher() {
	}

	public void addEventListener(String type, IEventListener listener) {
		HashSet<IEventListener> listenerSet = new HashSet<IEventListener>();
		if (!this.eventsMap.containsKey(type)) {
			this.eventsMap.put(type, listenerSet);
		} else {
			listenerSet = this.eventsMap.get(type);
		}

		listenerSet.add(listener);
	}

	public void dispatchEvent(Event aEvent) {
		if (this.eventsMap.containsKey(aEvent.getType())) {
			HashSet<IEventListener> listenerSet = this.eventsMap.get(aEvent.getType());
			if (listenerSet != null && listenerSet.size() > 0) {
				// The target is set only when at least one listener exists for the type.
				aEvent.setTarget(this);
				Iterator<IEventListener> listenerSetIterator = listenerSet.iterator();
				while (listenerSetIterator.hasNext()) {
					IEventListener listener = listenerSetIterator.next();
					listener.onEvent(aEvent);
				}
			}
		}
	}

	/**
	 * The type's set stays in the map even when emptied; dispatchEvent then skips it through its
	 * size check.
	 */
	public void removeEventListener(String type, IEventListener listener) {
		if (this.eventsMap.containsKey(type)) {
			HashSet<IEventListener> listenerSet = this.eventsMap.get(type);
			if (listenerSet.contains(listener)) {
				listenerSet.remove(listener);
			}
		}
	}

	public Boolean hasEventListener(String type, IEventListener listener) {
		if (this.eventsMap.containsKey(type)) {
			HashSet<IEventListener> listenerSet = this.eventsMap.get(type);
			if (listenerSet.contains(listener)) {
				return true;
			}
		}
		return false;
	}
}
