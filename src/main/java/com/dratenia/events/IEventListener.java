/*
 * Callback that EventDispatcher calls for each event type it was registered under.
 */
package com.dratenia.events;

public interface IEventListener {
	void onEvent(Event event);
}
