/*
 * Plain JUnit test of EventDispatcher. A listener receives only events of the type it was added
 * for, with the dispatcher set as the event's target, and receives nothing after it is removed.
 */
package com.dratenia;

import static org.junit.Assert.*;

import com.dratenia.events.Event;
import com.dratenia.events.EventDispatcher;
import com.dratenia.events.IEventListener;
import com.dratenia.events.StreamEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventsTest {

	@Test
	public void addDispatchRemove() {
		EventDispatcher dispatcher = new EventDispatcher();
		List<Event> got = new ArrayList<Event>();
		IEventListener listener = got::add;
		dispatcher.addEventListener(StreamEvent.BROADCAST_CREATED, listener);
		// Adding the same listener twice still delivers the event once: got holds one event after
		// one matching dispatch.
		dispatcher.addEventListener(StreamEvent.BROADCAST_CREATED, listener);
		assertTrue(dispatcher.hasEventListener(StreamEvent.BROADCAST_CREATED, listener));
		assertFalse(dispatcher.hasEventListener(StreamEvent.CHUNK_SENDED, listener));

		StreamEvent event = new StreamEvent(StreamEvent.BROADCAST_CREATED, "s1");
		dispatcher.dispatchEvent(event);
		dispatcher.dispatchEvent(new StreamEvent(StreamEvent.CHUNK_SENDED));
		assertEquals(1, got.size());
		assertSame(dispatcher, got.get(0).getTarget());
		assertEquals("s1", ((StreamEvent) got.get(0)).getStreamId());

		// A single remove is enough even though the listener was added twice.
		dispatcher.removeEventListener(StreamEvent.BROADCAST_CREATED, listener);
		assertFalse(dispatcher.hasEventListener(StreamEvent.BROADCAST_CREATED, listener));
		dispatcher.dispatchEvent(event);
		assertEquals(1, got.size());
	}
}
